/*
 * Renders a list of RouteDraft entries in one recycled layout, either as section header rows or as
 * order rows. A negative getMode() marks a header, which shows only its title text. Any other
 * entry fills in the address, city, status, date and time, and stores its marker, mode and a
 * derived type as tags on the address view for other code to read. Because rows are reused, each
 * branch sets the visibility of every view it depends on.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrelio.aist.R;

import app.model.RouteDraft;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderAdapter extends BaseAdapter {

    LayoutInflater inflater;
    List<RouteDraft> orders;
    Locale locale;

    public OrderAdapter(Context context, List<RouteDraft> orders) {
        this.orders = orders;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new Locale built from the default language and country, used for the month names in
        // each order row's date.
        locale = new Locale(Locale.getDefault().getLanguage(),  Locale.getDefault().getCountry());
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        // A recycled row may last have shown the other kind of entry, which is why both branches
        // below reset visibility explicitly.
        if(convertView == null) {
            view = inflater.inflate(R.layout.detail_list_order, parent, false);
        }else{
            view = convertView;
        }

        if(orders.get(position).getMode() < 0){
            //заголовок
            view.findViewById(R.id.detail_order_image).setVisibility(View.GONE);
            view.findViewById(R.id.detail_layout_field1).setVisibility(View.GONE);
            view.findViewById(R.id.detail_layout_field3).setVisibility(View.GONE);
            view.findViewById(R.id.detail_order_title).setVisibility(View.VISIBLE);
            view.findViewById(R.id.source_order_time).setVisibility(View.GONE);
            view.findViewById(R.id.source_order_city).setVisibility(View.GONE);


            ((TextView)view.findViewById(R.id.detail_order_title)).setText(orders.get(position).getFromStreet());
            ((TextView)view.findViewById(R.id.detail_order_title)).setTextColor(Color.parseColor("#000000"));

            // Header rows store the mode under tag_order_field as an Integer, while order rows
            // store it as a String.
            view.findViewById(R.id.source_order_list).setTag(R.id.tag_order_field, orders.get(position).getMode());
            view.findViewById(R.id.source_order_status).setVisibility(View.GONE);
        }else {

            view.findViewById(R.id.detail_order_title).setVisibility(View.GONE);
            view.findViewById(R.id.source_order_time).setVisibility(View.VISIBLE);
            view.findViewById(R.id.source_order_city).setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.source_order_list)).setTextColor(Color.parseColor("#000000"));
            view.findViewById(R.id.detail_order_image).setVisibility(View.VISIBLE);
            view.findViewById(R.id.detail_layout_field1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.detail_layout_field3).setVisibility(View.VISIBLE);

            String type;
            // For the type tag, "rejected" covers both rejected and completed orders and
            // everything else is "now". A memo of "true" overrides either with "prior", so a
            // completed order with memo "true" is tagged "prior".
            if (orders.get(position).getStatus().equals("rejected") || orders.get(position).getStatus().equals("completed") ) {
                type = "rejected";
            }else {
                type = "now";
            }

            if(orders.get(position).getMemo().equals("true")) type = "prior";

            ((TextView) view.findViewById(R.id.source_order_list)).setTypeface(null, Typeface.NORMAL);

            ((TextView) view.findViewById(R.id.source_order_list))
                    .setText(Html.fromHtml("<b><big>" + orders.get(position).getFromStreet() + " " + orders.get(position).getFromHouse() + "</big></b>"));

            view.findViewById(R.id.source_order_list).setTag(R.id.tag_order_id, orders.get(position).getMarker());
            view.findViewById(R.id.source_order_list).setTag(R.id.tag_order_field, String.valueOf(orders.get(position).getMode()));
            view.findViewById(R.id.source_order_list).setTag(R.id.tag_order_type, type);

            ((TextView) view.findViewById(R.id.source_order_city)).setText(orders.get(position).getFromCity());

            view.findViewById(R.id.source_order_status).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.source_order_status)).setText(orders.get(position).getAux3());
            ((TextView) view.findViewById(R.id.source_order_status)).setTextColor(Color.parseColor("#000000"));

            // Status text is black by default, red for rejected and green for completed.
            if (orders.get(position).getStatus().equals("rejected")) {
                ((TextView) view.findViewById(R.id.source_order_status)).setTextColor(Color.parseColor("#D72028"));
            }else if (orders.get(position).getStatus().equals("completed")) {
                ((TextView) view.findViewById(R.id.source_order_status)).setTextColor(Color.parseColor("#1D9245"));
            }

            ((TextView) view.findViewById(R.id.source_order_time)).setTextColor(Color.parseColor("#000000"));

            String[] arrOrder;

            // The date and time come from getAux11 when it is non-empty, otherwise from getAux10.
            // The text is split on spaces: the first part is a day.month.year date and the second
            // is the time.
            if(orders.get(position).getAux11().length() > 0) {
                arrOrder = orders.get(position).getAux11().split(" ");
            }else{
                arrOrder = orders.get(position).getAux10().split(" ");
            }

            String[] arrDate = arrOrder[0].split("\\.");

            String month = arrDate[1];
            // A leading zero is dropped from the month, so "03" becomes "3", before it is parsed
            // and reduced by one for the zero-based month of the Date constructor.
            if(arrDate[1].substring(0, 1).equals("0")) month = arrDate[1].substring(1, 2);

            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM", locale);
            TextView txtDetailOrderTime = (TextView) view.findViewById(R.id.source_order_time);
            // The day and abbreviated month are formatted in the stored locale, followed by a
            // fixed literal and the time part of the split text.
            txtDetailOrderTime.setText(Html.fromHtml("<big>" + formatter.format(new Date(Integer.valueOf(arrDate[2]), Integer.valueOf(month) - 1, Integer.valueOf(arrDate[0]))) + " в " + arrOrder[1] + "</big>"));
        }

        return view;
    }
}
