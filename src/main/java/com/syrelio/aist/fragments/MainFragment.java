/*
 * Hosts the main pickup screen: a read-only address field filled from map events, a confirm button
 * that passes the parsed address on to DetailSource, and shortcuts to saved addresses and address
 * search. The fragment is subscribed to the default EventBus between onStart and onStop. onEvent
 * copies each MapAddressEvent's text, and its city, latitude and longitude tags, into the field.
 * onCreateView also places a map from MapFragmentFactory into the map container.
 */
package com.syrelio.aist.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.syrelio.aist.R;
import com.syrelio.aist.activities.AddressList;
import com.syrelio.aist.activities.DetailSource;
import com.syrelio.aist.activities.FindSource;
import com.syrelio.aist.activities.MainActivity;

import app.events.EmptyHolder;
import app.events.MapAddressEvent;
import app.helper.AddressNormalizer;
import app.location.MapFragmentFactory;

public class MainFragment extends Fragment {

    /**
     * This field is static, so the location button's lambda reads it through the class name. It is
     * reassigned on each onCreateView.
     */
    public static SharedPreferences prefs;
    private EditText sourceAddress;

    public MainFragment() {
    }

    public static Fragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps map events away while the
        // fragment is stopped. The two calls must stay paired.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main,
                container, false);

        LinearLayout btnAddress = rootView.findViewById(R.id.main_myadress);
        LinearLayout btnSearchAddress = rootView.findViewById(R.id.main_search);
        sourceAddress = rootView.findViewById(R.id.source_address);

        // The field is display-only; its text and tags are set only in onEvent.
        sourceAddress.setEnabled(false);
        sourceAddress.setFocusable(false);

        ImageButton myLocBtn = rootView.findViewById(R.id.button_mylocation_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The GPS switch defaults to true, so the button is hidden only when that preference has
        // been explicitly set to false.
        if (!prefs.getBoolean("switchGps", true)) {
            myLocBtn.setVisibility(View.GONE);
        }

        Button btnConfirm = (Button) rootView.findViewById(R.id.button_mainconfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A field still showing this exact literal text gets a hint toast. The check runs
                // first, so that text never reaches DetailSource.
                if (sourceAddress.getText().toString().equals("определяется…")) {
                    MainActivity.showBottomToast(getContext(), "Укажите точку в пределах города");
                } else if (sourceAddress.getText() != null && sourceAddress.getTag(R.id.tag_source)!= null && sourceAddress.getText().toString().trim().length() > 0) {
                    // Only the first comma-separated part of each value is used. For text "Lenina,
                    // 12" and tag "Springfield, Region", the street is "Lenina", the city is
                    // "Springfield", and "12" becomes the house.
                    String[] city_arr = sourceAddress.getTag(R.id.tag_source).toString().split(",");
                    String[] street = sourceAddress.getText().toString().trim().split(",");

                    Intent intent = new Intent(getActivity(), DetailSource.class);
                    intent.putExtra("source_city", city_arr[0]);
                    intent.putExtra("source_street", street[0]);
                    intent.putExtra("type_source", "street");
                    intent.putExtra("lat_source", sourceAddress.getTag(R.id.tag_source_lat).toString());
                    intent.putExtra("lon_source", sourceAddress.getTag(R.id.tag_source_lon).toString());
                    // Housing and building are extracted from the full untrimmed text,
                    // independently of the street and house split.
                    intent.putExtra("source_housing", new AddressNormalizer().extractCorpus(sourceAddress.getText().toString()));
                    intent.putExtra("source_building", new AddressNormalizer().extractStructure(sourceAddress.getText().toString()));
                    intent.putExtra("source_porch", "");
                    intent.putExtra("source_apart", "");
                    intent.putExtra("act", "from");

                    if (street.length > 1) {
                        intent.putExtra("source_house", street[1].trim());
                    } else {
                        intent.putExtra("source_house", "");
                    }
                    startActivity(intent);
                } else {
                    MainActivity.showBottomToast(getContext(), "Не удалось определить адрес,\nвоспользуйтесь поиском");
                }
            }
        });

        btnAddress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity()
                        .getApplicationContext(), AddressList.class);
                intent.putExtra("return_source", "from");
                intent.putExtra("return_activity", "main");
                startActivity(intent);

            }
        });

        btnSearchAddress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(getActivity()
                        .getApplicationContext(), FindSource.class);
                intent1.putExtra("act", "from");
                intent1.putExtra("return_activity", "main");
                startActivity(intent1);

            }
        });


        // With GPS enabled in preferences, a dialog offering location settings appears when both
        // providers are off. Otherwise an EmptyHolder event is posted for whichever subscriber
        // handles locating.
        myLocBtn.setOnClickListener((view -> {
            if (MainFragment.prefs.getBoolean("switchGps", true))
                if (isLocationDisabled())
                    new GpsDialog(getContext()).show();
                else
                    EventBus.getDefault().post(new EmptyHolder());
            else {
                MainActivity.showBottomToast(getContext(), "Определение местоположения отключено, включите в меню профиль");
            }
        }));


        Fragment mapFragment = MapFragmentFactory.create(getActivity().getApplicationContext());
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();

        // Uses the activity's fragment manager, and on each view creation replaces whatever is in
        // mapContainer.
        ft.replace(R.id.mapContainer, mapFragment, "FragMainTag");
        ft.commit();

        return rootView;
    }

    @Subscribe
    public void onEvent(MapAddressEvent event) {

        sourceAddress.setText(event.getFirst());
        sourceAddress.setTag(R.id.tag_source, event.getSecond());
        sourceAddress.setTag(R.id.tag_source_lat, event.getThird());
        sourceAddress.setTag(R.id.tag_source_lon, event.getFourth());

    }

    /**
     * Location counts as disabled only when both the GPS and network providers are off.
     */
    public boolean isLocationDisabled() {
        LocationManager locationManager = (LocationManager) getActivity().getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps_enabled || network_enabled) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * This is an inner class so it can call the fragment's getContext, getString and
     * startActivity.
     */
    public class GpsDialog {
        Dialog dialog;

        public GpsDialog(Context activity) {
            dialog = new Dialog(getContext());

            dialog.setContentView(R.layout.dialog_exit);

            TextView tvQuestion = (TextView) dialog.findViewById(R.id.text_question2);
            tvQuestion.setText(getString(R.string.text_gps_off));

            Button yesButton = (Button) dialog.findViewById(R.id.yes_btn);
            Button noButton = (Button) dialog.findViewById(R.id.no_btn);

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(viewIntent);
                    dialog.dismiss();
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            // A transparent window background lets the layout's own shape replace the default
            // dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        public void show() {
            dialog.show();
        }
    }
}
