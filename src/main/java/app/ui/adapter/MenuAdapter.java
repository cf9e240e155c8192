/*
 * Backs a menu list whose first row is a fixed header and whose other rows come from items. Each
 * item is a String array holding an image resource id as text at index 0 and a label at index 1.
 * Each adapter position above 0 maps to items index position minus 1, and the row at the position
 * given to setSelected is drawn highlighted.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syrelio.aist.R;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

    Context context;
    ArrayList<String[]> items;
    LayoutInflater inflater;
    /**
     * Adapter position of the highlighted row; 1 is the first real item, because 0 is the header.
     */
    private int selected = 1;

    public MenuAdapter(Context context, ArrayList<String[]> items) {
        this.context = context;
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only stores the position; nothing here notifies the list, so the highlight changes on the
     * next getView pass.
     */
    public void setSelected(int selected){
        this.selected = selected;
    }

    @Override
    public int getCount() {
        // One extra row for the header, so three items give a count of 4.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // convertView is ignored and each row is inflated anew, so the header layout and the item
        // layout never get mixed.
        if (position == 0) {
            v = inflater.inflate(R.layout.detail_list_menu_header, parent, false);
            v.setEnabled(false);
            v.setOnClickListener(null);
        } else {

            v = inflater.inflate(R.layout.detail_list_menu, parent, false);

            ImageView imgMenu = (ImageView) v.findViewById(R.id.menu_item_img);
            TextView txtMenuItem = (TextView) v.findViewById(R.id.menu_item);

            imgMenu.setImageResource(Integer.valueOf(items.get(position -1)[0]));
            txtMenuItem.setText(items.get(position -1)[1]);

            txtMenuItem.setTextColor(Color.parseColor("#000000"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) txtMenuItem.setTextAppearance(R.style.FontLight);

            v.setEnabled(true);
            if (position == selected) {
                Log.d("Logos", "7 " + position);
                v.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_item_back));
                txtMenuItem.setTypeface(Typeface.DEFAULT_BOLD);

            } else{
                v.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                txtMenuItem.setTypeface(Typeface.DEFAULT);
            }
        }
        return v;
    }
}
