/*
 * Lets the user pick a pickup point on a map and send it on as a street address. Each
 * MapAddressEvent received over EventBus fills a read-only address field, and its tags keep the
 * full address and coordinates. The confirm button splits that text and tag into city, street and
 * house for DetailSource. The my-location button either offers the location settings, when both
 * providers are off, or posts an EmptyHolder event. The activity is registered on EventBus only
 * between onStart and onStop, so it receives address events only in that window.
 */
package com.syrelio.aist.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.syrelio.aist.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.events.EmptyHolder;
import app.events.MapAddressEvent;
import app.helper.AddressNormalizer;
import app.location.MapFragmentFactory;

public class MapActivity extends AppCompatActivity {

    /**
     * Default shared preferences, reassigned in every onCreate. The click handler reads
     * "switchGps" again at click time, so a change made after creation still takes effect.
     */
    public static SharedPreferences preferences;
    private EditText addressField;

    //GPS enable-disable toggle controller start
    public boolean isLocationOff() {
        // Returns true only when both the GPS and the network providers are disabled. Either one
        // being enabled counts as location on.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean loc_gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean loc_network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return !loc_gps && !loc_network;
    }

    /**
     * Default method onCreate
     * Setting up layout, button listeners and the map fragment
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_find_map));
        setSupportActionBar(toolbar);
        //showing back arrow for toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addressField = findViewById(R.id.source_address);
        // With the field disabled and not focusable, the user cannot type in it, so its text and
        // tags change only through onEvent.
        addressField.setEnabled(false);
        addressField.setFocusable(false);
        //Hide my location button if GPS is disabled in Preference pane START
        ImageButton myLocButton = findViewById(R.id.button_mylocation_map);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean switchposition = preferences.getBoolean("switchGps", true); //var for button (dis)enable positioning
        // "switchGps" defaults to true, so the button is hidden only when the preference was
        // explicitly set to false.
        if (!switchposition) {
            myLocButton.setVisibility(View.GONE);
        }
        //Hide GPS-marker center button if preference = false END


        //Open DetailSource on confirming the address BUTTON START--------
        final Button confirmButton = (Button) findViewById(R.id.btn_confirm_map);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Запуск DetailSource ---
                if (addressField.getText().toString().equals("определяется…")) {
                    MainActivity.showBottomToast(getApplicationContext(), "Укажите точку в пределах города");
                } else {
                    if (!addressField.getText().toString().trim().isEmpty()) {
                        // The city comes from the first comma-separated part of the full-address
                        // tag, and the street from the first part of the shown text. This relies
                        // on onEvent having set the tags together with the text.
                        String[] fullAdress = addressField.getTag(R.id.tag_source).toString().split(",");
                        String[] littleAdress = addressField.getText().toString().trim().split(",");
                        Intent DetailsIntent = new Intent(getApplicationContext(), DetailSource.class);
                        DetailsIntent.putExtra("source_city", fullAdress[0]);
                        DetailsIntent.putExtra("source_street", littleAdress[0]);
                        DetailsIntent.putExtra("type_source", "street");
                        DetailsIntent.putExtra("lat_source", addressField.getTag(R.id.tag_source_lat).toString());
                        DetailsIntent.putExtra("lon_source", addressField.getTag(R.id.tag_source_lon).toString());
                        // Housing and building are parsed by AddressNormalizer from the whole
                        // shown text, not from the split parts.
                        DetailsIntent.putExtra("source_housing", new AddressNormalizer().extractCorpus(addressField.getText().toString()));
                        DetailsIntent.putExtra("source_building", new AddressNormalizer().extractStructure(addressField.getText().toString()));
                        DetailsIntent.putExtra("source_porch", "");
                        DetailsIntent.putExtra("source_apart", "");
                        DetailsIntent.putExtra("act", "to");
                        DetailsIntent.putExtra("act_from", "false");
                        // The house is the second comma part when there is one. For example,
                        // "Lenina, 5" gives street "Lenina" and house "5", while "Lenina" alone
                        // gives house "".
                        if (littleAdress.length > 1) {
                            DetailsIntent.putExtra("source_house", littleAdress[1].trim());
                        } else {
                            DetailsIntent.putExtra("source_house", "");
                        }
                        startActivity(DetailsIntent);
                    } else {
                        MainActivity.showBottomToast(getApplicationContext(), "Не удалось определить адрес,\nвоспользуйтесь поиском");
                    }
                }
            }
        });
        //Open DetailSource on confirming the address BUTTON END---

        //Red location mark BUTTON START---
        myLocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferences.getBoolean("switchGps", true)) {
                    // Settings are offered only when every provider is off. Otherwise an
                    // EmptyHolder with no data is posted, and its subscribers react to it.
                    if (isLocationOff()) {
                        new GpsDisabledDialog(MapActivity.this).show();
                    } else {
                        EventBus
                                .getDefault()
                                .post(new EmptyHolder());
                    }
                } else {
                    MainActivity.showBottomToast
                            (getApplicationContext()
                                    , "Определение местоположения отключено, включите в меню профиль");

                }
            }
        });
        //RED Location Marker BUTTON END---

        //Initializing Map Fragment Replacement START----
        Fragment mapFragment = MapFragmentFactory.create(getApplicationContext());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Each onCreate replaces the container's content with a fresh fragment from
        // MapFragmentFactory, tagged "MapActivityTag".
        fragmentTransaction.replace(R.id.mapContainerB, mapFragment, "MapActivityTag");
        fragmentTransaction.commit();
        //Initializing Map Fragment Replacement END----
    }

    /**
     * Inner class, so it can call the activity's getString and startActivity. The dialog is built
     * once in the constructor and only displayed by show.
     */
    public class GpsDisabledDialog {
        Dialog dialog;

        public GpsDisabledDialog(Context context) {
            dialog = new Dialog(MapActivity.this);
            dialog.setContentView(R.layout.dialog_exit);
            TextView text = (TextView) dialog.findViewById(R.id.text_question2);
            text.setText(getString(R.string.text_gps_off));

            Button dialogButton = (Button) dialog.findViewById(R.id.yes_btn);
            Button dialogNoButton = (Button) dialog.findViewById(R.id.no_btn);
            dialogButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the system location settings and closes the dialog. The provider state
                    // is not checked again on return, so the user has to press the button once
                    // more.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                }
            });
            dialogNoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Back and outside touches close the dialog, just as the No button does.
            dialog.setCancelable(true); // back button
            dialog.setCanceledOnTouchOutside(true); // touch outside
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        public void show() {
            dialog.show();
        }

    }

    //GPS toggle controller end

    //Showing top Toolbar start
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    //Show top Toolbar end

    // EventBUS Adress updater
    @Subscribe
    public void onEvent(MapAddressEvent adresDetails) {
        // The text is what the user sees. The three tags carry the full address, latitude and
        // longitude that the confirm handler reads.
        addressField.setText(adresDetails.getFirst());
        addressField.setTag(R.id.tag_source, adresDetails.getSecond());
        addressField.setTag(R.id.tag_source_lat, adresDetails.getThird());
        addressField.setTag(R.id.tag_source_lon, adresDetails.getFourth());
    }


    //Selecting proper Toolbar menu option start
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up arrow acts as back, and the item is still passed on to the superclass.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    //Selecting proper Toolbar menu option end----

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the subscriber is not left registered after the
        // activity stops.
        EventBus
                .getDefault()
                .register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus
                .getDefault()
                .unregister(this);
    }
}
