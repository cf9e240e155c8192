/*
 * Lets the user rate an order and leave a comment, then posts the review to the server through an
 * ErrorDialogController. On create, the order is looked up in OrderStore by the "order_id" intent
 * extra. The save button builds the request from the rating bar, the comment field and the extras
 * "from", "to", "name", "phone" and "order_id", all of which must be present. When the server
 * answers, onResponse sets the order's aux13 field, saves the order and opens OrderInfo for the
 * same order id.
 */
package com.syrelio.aist.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syrelio.aist.R;

import app.database.OrderStore;
import app.model.RouteDraft;
import app.network.ErrorDialogController;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself as the result listener of its own ErrorDialogController, so the addReview
 * response comes back to onResponse.
 */
public class Review extends AppCompatActivity implements ErrorDialogController.ResultListener {
    private Button saveButton;
    private ErrorDialogController apiClient;
    private EditText commentField;
    private RatingBar ratingBar;

    private OrderStore orderQuery;
    /**
     * Assigned in onCreate from the first OrderStore match; onResponse changes this object and
     * saves it back.
     */
    private RouteDraft order; // the order being reviewed


    @Override
    public void onResponse(JSONObject response, String endpoint) {
        // The change is made on the in-memory order first, so updateOrder must follow for the
        // stored record to carry the "true" value.
        order.setAux13("true");
        orderQuery.updateOrder(order);

        Intent i = new Intent(getApplicationContext(), OrderInfo.class);
        // The same order_id extra this screen received is passed on, so OrderInfo shows the order
        // that was just reviewed.
        i.putExtra("order_id", getIntent().getExtras().getString("order_id"));
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review);

        // configure activity toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_review));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.commentField = (EditText) findViewById(R.id.review);
        this.ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        this.saveButton = (Button) findViewById(R.id.btn_review_save);
        this.apiClient = new ErrorDialogController(this, this);
        this.orderQuery = new OrderStore(getApplicationContext());


        // get details of the current order based on the passed ID
        List<RouteDraft> orders = orderQuery.findOrders("orderid", getIntent().getExtras().getString("order_id"));
        // Only the first match is used; if no order matches, get(0) throws
        // IndexOutOfBoundsException before the save button is wired.
        this.order = orders.get(0);

        setupSaveButton();
    }

    // send review to server
    private void setupSaveButton () {
        this.saveButton.setOnClickListener (
            new Button.OnClickListener() {
                public void onClick(View view) {
                    RequestParams params = new RequestParams();

                    // prepare review data for POST
                    params.put("grade", String.valueOf(ratingBar.getRating()));
                    try {
                        // The free-text fields are URL-encoded before they go into RequestParams,
                        // while phone and order id are sent unencoded. UTF-8 is always supported,
                        // so the catch branch is not reached in practice.
                        params.put("comment", URLEncoder.encode(commentField.getText().toString(), "UTF-8"));
                        params.put("from", URLEncoder.encode(getIntent().getExtras().getString("from"), "UTF-8"));
                        params.put("to", URLEncoder.encode(getIntent().getExtras().getString("to"), "UTF-8"));
                        params.put("clientName", URLEncoder.encode(getIntent().getExtras().getString("name"), "UTF-8"));
                        params.put("clientPhone", getIntent().getExtras().getString("phone"));
                        params.put("orderId", getIntent().getExtras().getString("order_id"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // mark the request as sent from the mobile app
                    params.put("isMobile", "1");

                    // post data to server
                    apiClient.post("addReview", params);

                    // The confirmation toast appears right after the post is issued, before any
                    // server response has arrived.
                    MainActivity.showBottomToast(getApplicationContext(), getResources().getString(R.string.text_btn_reviewconfirm));
                }
            }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    // toolbar home button: return to order info page
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent in = new Intent(this, OrderInfo.class);
            // Starts a new OrderInfo with the order id rather than finishing this screen.
            in.putExtra("order_id", getIntent().getExtras().getString("order_id"));
            startActivity(in);
        }

        return super.onOptionsItemSelected(item);
    }
}
