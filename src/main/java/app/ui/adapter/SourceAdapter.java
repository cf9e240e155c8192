/*
 * Shows saved addresses as rows with a text button and a checkbox, and writes each checkbox change
 * back to storage through AddressDao. getView copies the address fields into view tags. The
 * checkbox click handler rebuilds an AddressDetails from those tags alone, so the tags must hold
 * every field that updateAddress needs. The checked state is kept on AddressDetails as the strings
 * "true" and "false".
 */
package app.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syrelio.aist.R;

import app.database.AddressDao;
import app.helper.Md5Util;
import app.model.AddressDetails;

import java.util.List;

public class SourceAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<AddressDetails> sources;

    public SourceAdapter(Context context, List<AddressDetails> sources){
        this.context  = context;
        this.sources = sources;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return sources.size();
    }

    @Override
    public Object getItem(int position) {
        return sources.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if(convertView == null) {
            view = inflater.inflate(R.layout.detail_list_source, parent, false);
        }else{
            view = convertView;
        }

        final TextView btnSource = (TextView) view.findViewById(R.id.btn_source);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.box_source);

        // Clearing the transformation method shows the text as given, without the all-caps or
        // other transformation the button style would apply.
        btnSource.setTransformationMethod(null);

        // Separator between city and house: a comma when a house is present, otherwise a single
        // space.
        String spaceBetw = " ";
        if(sources.get(position).getHouse().length() > 0) spaceBetw = ", ";

        btnSource.setText(Html.fromHtml("<big><font color='#000000'>" +
                sources.get(position).getCity() + spaceBetw + sources.get(position).getHouse() + "</font></big>" + "<br>" +
                "<font color='#818181'>" + sources.get(position).getStreet() + "</font>"));

        // The city and street tags are crossed: tag_source_city holds getStreet() and
        // tag_source_street holds getCity(). The click handler reads them back crossed the same
        // way, so the street and city each reach updateAddress in their own field.
        btnSource.setTag(R.id.tag_source_city, sources.get(position).getStreet());
        btnSource.setTag(R.id.tag_source_street, sources.get(position).getCity());
        btnSource.setTag(R.id.tag_source_house, sources.get(position).getHouse());
        btnSource.setTag(R.id.tag_source_housing, sources.get(position).getHousing());
        btnSource.setTag(R.id.tag_source_building, sources.get(position).getBuilding());
        btnSource.setTag(R.id.tag_source_porch, sources.get(position).getPorch());
        btnSource.setTag(R.id.tag_source_apart, sources.get(position).getApart());
        // tag_source_id holds getNumber(), which the click handler parses back with
        // Integer.valueOf, so it must be numeric text.
        btnSource.setTag(R.id.tag_source_id, sources.get(position).getNumber());
        // The hash, type and coordinates are tagged on the button only; the checkbox gets just the
        // fields the click handler reads.
        btnSource.setTag(R.id.tag_source_hash, sources.get(position).getNote());
        btnSource.setTag(R.id.tag_source_type, sources.get(position).getRegion());
        btnSource.setTag(R.id.tag_source_lat, sources.get(position).getLat());
        btnSource.setTag(R.id.tag_source_lon, sources.get(position).getLon());

        checkBox.setTag(R.id.tag_source_city, sources.get(position).getStreet());
        checkBox.setTag(R.id.tag_source_street, sources.get(position).getCity());
        checkBox.setTag(R.id.tag_source_house, sources.get(position).getHouse());
        checkBox.setTag(R.id.tag_source_housing, sources.get(position).getHousing());
        checkBox.setTag(R.id.tag_source_building, sources.get(position).getBuilding());
        checkBox.setTag(R.id.tag_source_porch, sources.get(position).getPorch());
        checkBox.setTag(R.id.tag_source_apart, sources.get(position).getApart());
        checkBox.setTag(R.id.tag_source_id, sources.get(position).getNumber());

        // Only the exact strings "true" and "false" set the box. Any other value leaves it as the
        // reused view had it, and an exception such as a null getChecked() is printed and ignored.
        try {
            if (sources.get(position).getChecked().equals("true")) {
                checkBox.setChecked(true);
            } else if (sources.get(position).getChecked().equals("false")) {
                checkBox.setChecked(false);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }


        // A new listener is attached on every bind, replacing the one set for the row this view
        // showed before. It reads only the view's own tags, not the position.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The DAO is created on each click from the adapter's context.
                AddressDao source = new AddressDao(context);

                AddressDetails address = new AddressDetails();
                address.setNumber(Integer.valueOf(v.getTag(R.id.tag_source_id).toString()));
                address.setStreet(v.getTag(R.id.tag_source_city).toString());
                address.setCity(v.getTag(R.id.tag_source_street).toString());
                address.setHouse(v.getTag(R.id.tag_source_house).toString());

                address.setHousing(v.getTag(R.id.tag_source_housing).toString());
                address.setBuilding(v.getTag(R.id.tag_source_building).toString());
                address.setPorch(v.getTag(R.id.tag_source_porch).toString());
                address.setApart(v.getTag(R.id.tag_source_apart).toString());

                // The note is the MD5 hex of the tag fields joined with "|" in this order.
                // Changing the order or the set of fields changes the hash.
                address.setNote(Md5Util.md5Hex(v.getTag(R.id.tag_source_city).toString() + "|" +
                        v.getTag(R.id.tag_source_street).toString() + "|" +
                        v.getTag(R.id.tag_source_house).toString() + "|" +
                        v.getTag(R.id.tag_source_housing).toString() + "|" +
                        v.getTag(R.id.tag_source_building).toString() + "|" +
                        v.getTag(R.id.tag_source_porch).toString() + "|" +
                        v.getTag(R.id.tag_source_apart).toString()));

                // By the time onClick runs, the box has already toggled, so isChecked() is the new
                // state. It is mirrored into the string field and set on the box again before the
                // update.
                CheckBox cb = ((CheckBox) v);

                if(!cb.isChecked()){
                    address.setChecked("false");
                    cb.setChecked(false);
                }else {
                    address.setChecked("true");
                    cb.setChecked(true);
                }
                source.updateAddress(address);
            }
        });

        return view;
    }
}
