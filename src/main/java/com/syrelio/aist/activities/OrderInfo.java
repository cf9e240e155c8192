/*
 * Shows one stored order, found by the "order_id" intent extra, as cost, status, start and end
 * addresses, driver, time and service rows, and offers actions on it. onCreate loads the first
 * matching record into the order field, and onResume and every button handler read that field
 * afterwards. Repeat and reverse write the order into OrderPrefs before opening Source, while
 * review passes selected fields as extras to Review. When no record matches, the screen runs its
 * back logic and finishes before anything is filled in.
 */
package com.syrelio.aist.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.syrelio.aist.R;

import app.database.OrderStore;
import app.helper.OrderPrefs;
import app.model.RouteDraft;

import java.util.ArrayList;
import java.util.List;

public class OrderInfo  extends AppCompatActivity {

    /**
     * Draft-order store that repeatOrder and reverseOrder write to before Source is opened.
     */
    private OrderPrefs preferences;
    private OrderStore orderDao;
    /**
     * Loaded once in onCreate. onResume and the click handlers depend on it being set.
     */
    private RouteDraft order;

    /**
     * The shared text is three resource strings followed by the package name, sent as plain text
     * through a chooser so the user picks the target app.
     */
    public void clickShare(View v){

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_sharing)+getString(R.string.app_name)+getString(R.string.text_sharing2) + "com.syrelio.aist");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_title)));
    }

    /**
     * Deletes the local record, then starts MainActivity. This activity is not finished, so it
     * stays in the back stack.
     */
    public void deleteOrder(View v){
        orderDao.deleteOrder(order);
        startActivity(new Intent(OrderInfo.this, MainActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Only a "back" extra equal to "FragmentOrders" gives the normal back behaviour. Any other
        // value, or none, starts MainActivity with a fade transition. getExtras() must be non-null
        // here.
        String typeBack = getIntent().getExtras().getString("back");
        if (typeBack != null && typeBack.equals("FragmentOrders")) {
            super.onBackPressed();
        } else {
            startActivity(new Intent(OrderInfo.this, MainActivity.class));
            // анимация перехода
            OrderInfo.this.overridePendingTransition(R.anim.fade_in,
                    R.anim.right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title ends with the order_id extra after a "№" sign.
        toolbar.setTitle(getString(R.string.title_order)+" №"+getIntent().getExtras().getString("order_id"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button btn_review = (Button)findViewById(R.id.btn_review);
        // Clearing the transformation method drops any text transformation from the theme, so the
        // label shows as written. The same is done for each of the five buttons.
        btn_review.setTransformationMethod(null);

        Button btn_share = (Button)findViewById(R.id.btn_order_share);
        btn_share.setTransformationMethod(null);

        Button btn_repeat = (Button)findViewById(R.id.btn_repeat_order);
        btn_repeat.setTransformationMethod(null);

        Button btn_reverse = (Button)findViewById(R.id.btn_reverse);
        btn_reverse.setTransformationMethod(null);

        Button btn_delete = (Button)findViewById(R.id.btn_delete_order);
        btn_delete.setTransformationMethod(null);

        preferences = new OrderPrefs(getApplicationContext());
        LinearLayout list_dop = (LinearLayout) findViewById(R.id.list_dopservice);

        orderDao = new OrderStore(getApplicationContext());

        List<RouteDraft> listCurrentTable = new ArrayList<RouteDraft>();

        // A NullPointerException from missing extras is swallowed and leaves the list empty, so
        // the check below closes the screen.
        try {
            listCurrentTable = orderDao.findOrders(
                    "orderid", getIntent().getExtras().getString("order_id"));
        } catch (NullPointerException ignore) {
        }

        // An empty result or a null first entry sends the user back and closes this screen.
        // Otherwise only the first matching record is used.
        if (listCurrentTable.size() == 0|| listCurrentTable.get(0) == null) {
            onBackPressed();
            finish();
            return;
        } else {
            order = listCurrentTable.get(0);
        }

        // стоимость
        if(order.getTag().length()>0 && !order.getTag().equals("0")) {
            TextView info_cost = (TextView) findViewById(R.id.info_cost);
            info_cost.setText(Html.fromHtml("<b><big><big><big><big>"+order.getTag() + "</big></big></big></big></b><big> " + getString(R.string.text_cost_currency)+"</big>"));
        }else{
            findViewById(R.id.info_source_layout).setVisibility(View.GONE);
        }

        // Only "completed" leaves the cost block visible. Every other status hides it too, so the
        // cost appears only for completed orders that have one. Both cases show aux3 as the status
        // label.
        if (order.getStatus().equals("completed")) {
            findViewById(R.id.status_image).setBackgroundResource(R.drawable.done);
            TextView status = (TextView) findViewById(R.id.status_text);
            status.setText(Html.fromHtml("<big>"+order.getAux3()+"</big>"));
            status.setTextColor(Color.parseColor("#009C4C"));

        } else {
            findViewById(R.id.status_image).setBackgroundResource(R.drawable.cancel);
            TextView status = (TextView) findViewById(R.id.status_text);
            status.setText(Html.fromHtml("<big>"+order.getAux3()+"</big>"));
            status.setTextColor(Color.parseColor("#E50023"));

            findViewById(R.id.info_source_layout).setVisibility(View.GONE);
        }

        TextView source_a = (TextView) findViewById(R.id.order_source_a);
        source_a.setText(Html.fromHtml("<font color='#000000'>"+order.getFromStreet() + " " + order.getFromHouse() +"</font>"
                +"<br><small><font color='#818181'>"+order.getFromCity()+"</font></small>"));
        // An empty destination street hides the second address block. The reverse button is hidden
        // further down on the same condition.
        if (order.getToStreet().isEmpty()) {
            findViewById(R.id.order_source_b_layout).setVisibility(View.GONE);
        } else {
            TextView source_b = (TextView) findViewById(R.id.order_source_b);
            source_b.setText(Html.fromHtml("<font color='#000000'>"+order.getToStreet() + " " + order.getToHouse()+"</font>"
                    +"<br><small><font color='#818181'>"+order.getToCity()+"</font></small>"));
        }

        //водитель
        if (order.getAux6().isEmpty()) {
        // An empty aux6 hides the driver block. Otherwise aux7 fills the name line and aux6 the
        // car line.
        findViewById(R.id.order_source_driver).setVisibility(View.GONE);
        }else {
            TextView driver_name = (TextView) findViewById(R.id.driver_name);
            driver_name.setText(order.getAux7());

            TextView car_type = (TextView) findViewById(R.id.car_type);
            car_type.setText(order.getAux6());
        }
        // время
        TextView time = (TextView) findViewById(R.id.order_source_time);
        // aux11 is preferred and aux10 is the fallback. replace changes every space into " в ", so
        // a two-part value gets that word between its parts.
        if (order.getAux11().length()>0) {
            time.setText(getString(R.string.text_orderinfo_time) + "\n" + order.getAux11().replace(" ", " в "));
        }else{
            time.setText(getString(R.string.text_orderinfo_time) + "\n" + order.getAux10().replace(" ", " в "));
        }
        // остальные данные по заказу
        LayoutInflater layoutInflater = getLayoutInflater();
        //тариф
        if (!order.getTabTariffRadio().isEmpty()) {
            // The tariff row comes first, then one row per ';'-separated part of aux5. "A;B;"
            // gives two rows, because split drops trailing empty strings.
            View view = layoutInflater.inflate(R.layout.item_service, null, false);
            TextView textView = (TextView) view.findViewById(R.id.item_service);
            textView.setText(order.getTabTariffRadio());
            list_dop.addView(view);
        }
        //доп услуги
        if (order.getAux5().length() > 0) {
            String[] tab_tariff = order.getAux5().split(";");
            for (String dservice :tab_tariff){
                View view = layoutInflater.inflate(R.layout.item_service, null, false);
                TextView textView = (TextView) view.findViewById(R.id.item_service);
                textView.setText(dservice);
                list_dop.addView(view);
            }
        }
        // Reversing needs a destination, so the button is hidden when there is none.
        if (order.getToStreet().isEmpty())
            findViewById(R.id.btn_reverse).setVisibility(View.GONE);

        View src = findViewById(R.id.line_point);
        // Only the X tile mode is set to REPEAT, so the dotted bitmap repeats across the view's
        // width.
        BitmapDrawable bd=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.line_point));
        bd.setTileModeX(Shader.TileMode.REPEAT);
        src.setBackgroundDrawable(bd);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed, and super is still called afterwards.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume but reads the order loaded once in onCreate. When aux13 is
        // "true", the review button is disabled, greyed and relabelled.
        if (order.getAux13().equals("true")){
            findViewById(R.id.btn_review).setEnabled(false);
            Button btnReview=(Button) findViewById(R.id.btn_review);
            btnReview.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_grey));
            btnReview.setText(getString(R.string.text_btn_reviewconfirm));

        }
    }

    public void repeatOrder(View v){
        // The whole order is saved as the current draft before Source is opened.
        preferences.saveOrderState(order);
        startActivity(new Intent(OrderInfo.this, Source.class));
    }

    /**
     * Swaps start and destination: city, street, house, coordinates, housing, building, porch,
     * apartment and the public-place flags, then opens Source.
     */
    public void reverseOrder(View v){
        // The swap writes below come after saveOrderState, so they win over anything it stored
        // under the same keys.
        preferences.saveOrderState(order);
        preferences.writeValue("from_city", order.getToCity());
        preferences.writeValue("from_street", order.getToStreet());
        preferences.writeValue("from_house", order.getToHouse());
        preferences.writeValue("from_lat", order.getToLat());
        preferences.writeValue("from_lon", order.getToLon());

        preferences.writeValue("to_lat", order.getFromLat());
        preferences.writeValue("to_lon", order.getFromLon());
        preferences.writeValue("to_city", order.getFromCity());
        preferences.writeValue("to_street", order.getFromStreet());
        preferences.writeValue("to_house", order.getFromHouse());

        preferences.writeValue("from_housing", order.getToHousing());
        preferences.writeValue("from_building", order.getToBuilding());
        preferences.writeValue("from_porch", order.getToPorch());
        preferences.writeValue("from_apart", order.getToApart());

        preferences.writeValue("to_housing", order.getFromHousing());
        preferences.writeValue("to_building", order.getFromBuilding());
        preferences.writeValue("to_porch", order.getFromPorch());
        preferences.writeValue("to_apart", order.getFromApart());

        preferences.writeValue("public_place", order.getPublicPlaceTo());
        preferences.writeValue("public_place_to", order.getPublicPlace());

        startActivity(new Intent(OrderInfo.this, Source.class));

        }

    public void sendReview(View v){
        Intent intent = new Intent(OrderInfo.this, Review.class);
        // Review receives the marker as its order id, both street names, the flag as the name and
        // the note as the phone.
        intent.putExtra("order_id", order.getMarker());
        intent.putExtra("from", order.getFromStreet());
        intent.putExtra("to", order.getToStreet());
        intent.putExtra("name", order.getFlag());
        intent.putExtra("phone", order.getNote());
        startActivity(intent);
    }

}
