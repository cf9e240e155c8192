/*
 * Supplies address rows from a list given to setStreets and narrows them by prefix through
 * StreetFilter. streets is what the list shows, and allStreets is the full list the filter always
 * starts from. setStreets sets both to the same list and must run before the adapter is asked for
 * its count. In "autoComplete" mode each row hides its address icon.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.syrelio.aist.R;

import app.model.AddressDetails;

import java.util.ArrayList;

public class StreetAdapter  extends BaseAdapter implements Filterable {

    private ArrayList<AddressDetails> streets;
    private ArrayList<AddressDetails> allStreets;
    private LayoutInflater inflater;
    private StreetFilter filter;
    private String mode;


    public StreetAdapter(Context context, String mode){
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mode = mode;
    }

    /**
     * Both fields refer to the one list passed in, and filtering only reassigns streets, so
     * allStreets keeps the full list.
     */
    public void setStreets(ArrayList<AddressDetails> streets){
        this.streets = streets;
        this.allStreets = streets;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return streets.size();
    }

    @Override
    public Filter getFilter() {
        // One filter instance is created on first use and reused for every later filtering call.
        if(this.filter == null) {
            this.filter = new StreetFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return streets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEmpty() {
        return streets.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each row is inflated anew rather than reusing convertView.
        View v = inflater.inflate(R.layout.detail_list_street, parent, false);

        final TextView txtStreetItem = (TextView) v.findViewById(R.id.street_item);
        if(mode.equals("autoComplete"))v.findViewById(R.id.addr_icon).setVisibility(View.GONE);

        TextView txtCityItem = (TextView) v.findViewById(R.id.city_item);
        // The small secondary line shows getStreet(), while the main line is built from getCity().
        txtCityItem.setText(Html.fromHtml("<small>" + streets.get(position).getStreet() + "</small>"));

        String street = streets.get(position).getCity();

        // For any region other than "public_place", a non-empty house is appended after a comma,
        // so city text "X" with house "5" shows "X, 5". Public places show the city text alone.
        if(!streets.get(position).getRegion().equals("public_place"))street+=streets.get(position).getHouse().equals("")?"":", "+streets.get(position).getHouse();
        txtStreetItem.setText(street);

        // As in SourceAdapter, tag_source_city holds getStreet() and tag_source_street holds
        // getCity().
        txtStreetItem.setTag(R.id.tag_source_city, streets.get(position).getStreet());
        txtStreetItem.setTag(R.id.tag_source_street,   streets.get(position).getCity());
        txtStreetItem.setTag(R.id.tag_source_house,    streets.get(position).getHouse());
        txtStreetItem.setTag(R.id.tag_source_type,     streets.get(position).getRegion());
        txtStreetItem.setTag(R.id.tag_source_lat,      streets.get(position).getLat());
        txtStreetItem.setTag(R.id.tag_source_lon,      streets.get(position).getLon());


        return v;
    }

    /**
     * Filter runs performFiltering off the UI thread and publishResults on it, so streets is only
     * reassigned on the UI thread.
     */
    private class StreetFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The match is a case-insensitive prefix test on getCity() over the whole list given to
            // setStreets. A null or empty constraint returns that whole list.
            if (constraint != null && constraint.length() != 0) {
                ArrayList<AddressDetails> tempList = new ArrayList<>();
                for (AddressDetails address : allStreets) {
                    // Both the city text and the constraint are lower-cased with the default
                    // locale before the prefix test.
                    if (address.getCity().toLowerCase().startsWith(constraint.toString().toLowerCase())) tempList.add(address);
                    results.values = tempList;
                    results.count = tempList.size();
                }
            } else {
                results.values = allStreets;
                results.count = allStreets.size();
            }
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null && results.count > 0) {
                // streets shows the filtered list; the next filter starts again from the whole
                // list. An empty result leaves streets as it was and only invalidates the view.
                streets = (ArrayList<AddressDetails>) results.values;
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
