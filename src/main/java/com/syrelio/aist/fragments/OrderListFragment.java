/*
 * Lists the stored orders in two groups, active ones first and then completed or rejected ones,
 * each led by a header row, and opens a detail screen for a tapped order. onCreateView binds the
 * views once, and onResume rebuilds the whole list from OrderStore on each return to the screen. A
 * tap is routed by tags on the row's source_order_list view: a mode above zero marks an order, and
 * its type picks the activity to start.
 */
package com.syrelio.aist.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.OrderStore;
import app.helper.OrderPrefs;
import app.model.RouteDraft;
import app.ui.adapter.OrderAdapter;

import com.syrelio.aist.R;
import com.syrelio.aist.activities.OrderInfo;
import com.syrelio.aist.activities.ReserveOrder;
import com.syrelio.aist.activities.TrackingOrder;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Kept from onCreateView so onResume can reach the views; onResume therefore relies on
     * onCreateView having run.
     */
    private View rootView;

    private ListView lvOrders;
    private FrameLayout layMessage;

    public OrderListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();

        // Three nested big tags enlarge the empty-list message text.
        TextView text_list_order_fail = rootView.findViewById(R.id.text_list_order_fail);
        text_list_order_fail.setText(Html.fromHtml("<big><big><big>" + getString(R.string.text_list_order_fail1) + "</big></big></big>"));

        // A new store is opened and read on each resume, so changes made on other screens show up
        // here.
        OrderStore storage = new OrderStore(getActivity().getApplicationContext());
        List<RouteDraft> orders = storage.getOrders();
        List<RouteDraft> archive = new ArrayList<>();
        List<RouteDraft> all = new ArrayList<>();
        int activeCount = 0;
        int archiveCount = 0;

        // Header rows are RouteDraft objects with mode -1 whose title is carried in fromStreet.
        RouteDraft zero_order = new RouteDraft();
        RouteDraft zero_order_archive = new RouteDraft();
        zero_order.setMode(-1);
        zero_order.setFromStreet(getString(R.string.title__order_list_new));

        zero_order_archive.setMode(-1);
        zero_order_archive.setFromStreet(getString(R.string.title__order_list_rejected));

        all.add(zero_order);
        for (RouteDraft order : orders) {
            // Any status other than "completed" or "rejected" counts as active.
            if (!order.getStatus().equals("completed") && !order.getStatus().equals("rejected")) {
                all.add(order);
                activeCount++;
            }
        }
        // A header with no orders under it is dropped: with 3 active and 0 finished orders, the
        // list holds a header and 3 orders, and archive is cleared.
        if (activeCount == 0) all.clear();

        archive.add(zero_order_archive);
        for (RouteDraft order : orders) {
            if (order.getStatus().equals("rejected") || order.getStatus().equals("completed")) {
                archive.add(order);
                archiveCount++;
            }
        }
        if (archiveCount == 0) archive.clear();
        all.addAll(archive);

        // With no orders at all, the list is emptied and layMessage is shown.
        if (all.size() > 0) {
            layMessage.setVisibility(View.GONE);
            // A new adapter is built on each resume from the list that was just assembled.
            OrderAdapter adapter = new OrderAdapter(getActivity().getApplicationContext(), all);
            lvOrders.setAdapter(adapter);
        } else {
            layMessage.setVisibility(View.VISIBLE);
            lvOrders.setAdapter(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_list, container, false);
        layMessage = rootView.findViewById(R.id.layout_list_order);
        lvOrders = rootView.findViewById(R.id.list_order);
        lvOrders.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View v, int i, long l) {
        TextView src = v.findViewById(R.id.source_order_list);
        // Rows whose tag_order_field parses to 0 or below do nothing when tapped.
        int mode = Integer.valueOf(src.getTag(R.id.tag_order_field).toString());
        if (mode > 0) {
            // The id is written to "order_id" before the type is checked, so it is saved even when
            // the type matches none of the three cases below.
            new OrderPrefs(getActivity()).writeValue("order_id", src.getTag(R.id.tag_order_id).toString());
            // "now" opens TrackingOrder, "rejected" opens OrderInfo and "prior" opens
            // ReserveOrder.
            if (src.getTag(R.id.tag_order_type).toString().equals("now")) {
                Intent intent = new Intent(getActivity().getApplicationContext(), TrackingOrder.class);
                intent.putExtra("order_id", src.getTag(R.id.tag_order_id).toString());
                // Every extra here, the street and house ones included, is filled from
                // tag_order_id.
                intent.putExtra("from_street", src.getTag(R.id.tag_order_id).toString());
                intent.putExtra("from_house", src.getTag(R.id.tag_order_id).toString());
                intent.putExtra("to_street", src.getTag(R.id.tag_order_id).toString());
                intent.putExtra("to_house", src.getTag(R.id.tag_order_id).toString());
                // "back" is set to FragmentOrders for the target activity to read.
                intent.putExtra("back", "FragmentOrders");
                startActivity(intent);
            } else if (src.getTag(R.id.tag_order_type).toString().equals("rejected")) {
                // This case passes no "to_house" extra.
                Intent intent = new Intent(getActivity().getApplicationContext(), OrderInfo.class);
                intent.putExtra("order_id", src.getTag(R.id.tag_order_id).toString());
                intent.putExtra("from_street", src.getTag(R.id.tag_order_id).toString());
                intent.putExtra("from_house", src.getTag(R.id.tag_order_id).toString());
                intent.putExtra("to_street", src.getTag(R.id.tag_order_id).toString());
                intent.putExtra("back", "FragmentOrders");
                startActivity(intent);
            } else if (src.getTag(R.id.tag_order_type).toString().equals("prior")) {
                Intent intent = new Intent(getActivity().getApplicationContext(), ReserveOrder.class);
                intent.putExtra("order_id", src.getTag(R.id.tag_order_id).toString());
                intent.putExtra("from_street", src.getTag(R.id.tag_order_id).toString());
                intent.putExtra("from_house", src.getTag(R.id.tag_order_id).toString());
                intent.putExtra("to_street", src.getTag(R.id.tag_order_id).toString());
                intent.putExtra("back", "FragmentOrders");
                startActivity(intent);
            }
        }
    }
}
