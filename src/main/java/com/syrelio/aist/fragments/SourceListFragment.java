/*
 * Lists the saved addresses from AddressDao, with checked entries before unchecked ones. The user
 * can delete an entry by swiping, add one through AddAddressFragment, or pick one for the current
 * order. The fromIntent argument decides what a pick does. For "from", the address is saved under
 * the from_ preference keys and shown in DetailSource. For "to", it is saved under the to_ keys
 * and Source is opened. The loaded list and its ordered copy are shared by view creation, deletion
 * and item clicks.
 */
package com.syrelio.aist.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syrelio.aist.R;
import com.syrelio.aist.activities.DetailSource;
import com.syrelio.aist.activities.Source;

import app.ui.adapter.SourceAdapter;
import app.database.AddressDao;
import app.helper.OrderPrefs;
import app.model.AddressDetails;

import java.util.ArrayList;
import java.util.List;

public class SourceListFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    public SourceListFragment() {
    }

    /**
     * filteredSources is the list object handed to the adapter, so it is cleared and refilled in
     * place rather than replaced.
     */
    private List<AddressDetails> sources;
    private List<AddressDetails> filteredSources;
    private SourceAdapter adapter;
    private SwipeMenuListView listView;
    private String sourceType;
    private OrderPrefs prefs;
    private LinearLayout emptyLayout;
    private AddressDao database;

    /**
     * The source is expected to be "from" or "to"; with any other value, item clicks do nothing.
     */
    public static SourceListFragment newInstance(String source) {

        Bundle args = new Bundle();
        args.putString("fromIntent", source);
        SourceListFragment fragment = new SourceListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Scales by the display density; for example, 90 dp becomes 270 px at density 3.0.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_addresses, container, false);

        // The toolbar belongs to the host activity, so that activity's layout must contain this
        // id.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_my_address));

        sourceType = getArguments().getString("fromIntent");
        prefs = new OrderPrefs(getActivity().getApplicationContext());

        listView = (SwipeMenuListView) rootView.findViewById(R.id.list_source);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.layout_list_source);

        TextView emptyText = (TextView) rootView.findViewById(R.id.text_list_source_fail);
        emptyText.setText(Html.fromHtml("<big><big><big>" + getString(R.string.text_list_source_fail1) + "</big></big></big>"));

        database = new AddressDao(getActivity().getApplicationContext());
        sources = database.getAddresses();

        filteredSources = new ArrayList<>();

        // Checked addresses go first, then the unchecked ones
        for (AddressDetails address : sources) {
            // Only the exact strings "true" and "false" are placed, so an address with any other
            // checked value is left out of the shown list. The size check below counts the full
            // list.
            if (address.getChecked().equals("true")) {
                filteredSources.add(address);
            }
        }

        for (AddressDetails address : sources) {
            if (address.getChecked().equals("false")) {
                filteredSources.add(address);
            }
        }

        // The adapter is created only when at least one address exists; otherwise the empty-state
        // layout stays visible.
        if (sources.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            adapter = new SourceAdapter(getActivity().getApplicationContext(), filteredSources);
            listView.setAdapter(adapter);
        }

        // Every row gets the same two items: index 0 deletes, and index 1 is a white spacer that
        // the click handler ignores.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                deleteItem.setBackground(R.color.color_orange);
                deleteItem.setWidth(dpToPx(90));
                deleteItem.setIcon(R.drawable.garbage);
                menu.addMenuItem(deleteItem);

                // Blank item used as padding after the delete button
                SwipeMenuItem spacerItem = new SwipeMenuItem(getActivity().getApplicationContext());
                spacerItem.setBackground(R.color.color_white);
                spacerItem.setWidth(dpToPx(45));
                menu.addMenuItem(spacerItem);
            }
        };

        listView.setMenuCreator(creator);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                switch (index) {

                    case 0:

                        // The adapter position is converted to a child index relative to the first
                        // visible row. For example, position 7 with row 5 at the top gives child
                        // 2. The address id is then read from that row's tag.
                        View layout = listView.getChildAt(position - listView.getFirstVisiblePosition());
                        final TextView tv = (TextView) layout.findViewById(R.id.btn_source);

                        AddressDetails address = new AddressDetails();
                        // Deletion needs only the number, so a fresh AddressDetails carrying just
                        // that id is passed to the DAO.
                        address.setNumber(Integer.valueOf(tv.getTag(R.id.tag_source_id).toString()));

                        database.deleteAddress(address);

                        // After each delete, the list is reloaded from the database and sorted
                        // again instead of dropping one row locally.
                        sources.clear();
                        filteredSources.clear();
                        sources = database.getAddresses();

                        for (AddressDetails adr : sources) {
                            if (adr.getChecked().equals("true")) {
                                filteredSources.add(adr);
                            }
                        }

                        for (AddressDetails adr : sources) {
                            if (adr.getChecked().equals("false")) {
                                filteredSources.add(adr);
                            }
                        }

                        if (sources.size() > 0) {
                            emptyLayout.setVisibility(View.GONE);
                            // notifyDataSetChanged works here because the adapter holds the same
                            // filteredSources object that was just refilled.
                            adapter.notifyDataSetChanged();
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }

                        break;
                    default:
                        break;
                }

                // Returning false lets the swipe menu close after the click.
                return false;
            }
        });

        listView.setOnItemClickListener(this);

        FloatingActionButton btnAdd = (FloatingActionButton) rootView.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Swaps adr_container's content and records the change on the back stack, so
                // pressing back returns to this list.
                FragmentTransaction fTrans = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                fTrans.replace(R.id.adr_container, AddAddressFragment.newInstance());
                fTrans.addToBackStack(null);
                fTrans.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // All address data comes from tags on the row's text view, not from filteredSources.
        final TextView tv = (TextView) view.findViewById(R.id.btn_source);

        // For a pickup, seven address parts are written to the from_ preference keys. Along with
        // the type and coordinates, they are also passed to DetailSource, and act_from "false" is
        // sent too.
        if (sourceType.equals("from")) {

            prefs.writeValue("from_city", tv.getTag(R.id.tag_source_city).toString());
            prefs.writeValue("from_street", tv.getTag(R.id.tag_source_street).toString());
            prefs.writeValue("from_house", tv.getTag(R.id.tag_source_house).toString());
            prefs.writeValue("from_housing", tv.getTag(R.id.tag_source_housing).toString());
            prefs.writeValue("from_building", tv.getTag(R.id.tag_source_building).toString());
            prefs.writeValue("from_porch", tv.getTag(R.id.tag_source_porch).toString());
            prefs.writeValue("from_apart", tv.getTag(R.id.tag_source_apart).toString());

            Intent intent = new Intent(getActivity()
                    .getApplicationContext(), DetailSource.class);
            intent.putExtra("act", sourceType);
            intent.putExtra("act_from", "false");
            intent.putExtra("source_city", tv.getTag(R.id.tag_source_city).toString());
            intent.putExtra("source_street", tv.getTag(R.id.tag_source_street).toString());
            intent.putExtra("source_house", tv.getTag(R.id.tag_source_house).toString());
            intent.putExtra("source_housing", tv.getTag(R.id.tag_source_housing).toString());
            intent.putExtra("source_building", tv.getTag(R.id.tag_source_building).toString());
            intent.putExtra("source_porch", tv.getTag(R.id.tag_source_porch).toString());
            intent.putExtra("source_apart", tv.getTag(R.id.tag_source_apart).toString());
            intent.putExtra("type_source", tv.getTag(R.id.tag_source_type).toString());
            intent.putExtra("lat_source", tv.getTag(R.id.tag_source_lat).toString());
            intent.putExtra("lon_source", tv.getTag(R.id.tag_source_lon).toString());
            startActivity(intent);

        } else if (sourceType.equals("to")) {

            prefs.writeValue("to_city", tv.getTag(R.id.tag_source_city).toString());
            prefs.writeValue("to_street", tv.getTag(R.id.tag_source_street).toString());
            prefs.writeValue("to_house", tv.getTag(R.id.tag_source_house).toString());
            prefs.writeValue("to_housing", tv.getTag(R.id.tag_source_housing).toString());
            prefs.writeValue("to_building", tv.getTag(R.id.tag_source_building).toString());
            prefs.writeValue("to_porch", tv.getTag(R.id.tag_source_porch).toString());
            prefs.writeValue("to_apart", tv.getTag(R.id.tag_source_apart).toString());
            prefs.writeValue("to_lat", tv.getTag(R.id.tag_source_lat).toString());
            prefs.writeValue("to_lon", tv.getTag(R.id.tag_source_lon).toString());

            // Stores whether the chosen address has the type "public_place", as the string "true"
            // or "false".
            if (tv.getTag(R.id.tag_source_type).toString().equals("public_place")) {
                prefs.writeValue("public_place_to", "true");
            } else {
                prefs.writeValue("public_place_to", "false");
            }

            startActivity(new Intent(getActivity()
                    .getApplicationContext(), Source.class));
        }
    }
}
