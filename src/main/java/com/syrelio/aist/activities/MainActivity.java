package com.syrelio.aist.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.syrelio.aist.R;
import com.syrelio.aist.fragments.CityDialogFragment;
import com.syrelio.aist.fragments.DriverGoFragment;
import com.syrelio.aist.fragments.FragmentNaviDrawer;
import com.syrelio.aist.fragments.MainFragment;
import com.syrelio.aist.fragments.OrderListFragment;
import com.syrelio.aist.fragments.ProfileFragment;

import app.database.CityDao;
import app.database.DateDao;
import app.database.TariffStore;
import app.helper.CityChooser;
import app.helper.OrderPrefs;
import app.model.ValueQuad;
import app.model.ValueTriple;
import app.network.ErrorDialogController;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen and navigation drawer host. It also receives the "getCity" and "findTariffs" API
 * results. On startup it reloads cities and their tariffs if the last load is older than 12 hours.
 */
public class MainActivity extends AppCompatActivity
        implements FragmentNaviDrawer.NavigationDrawerCallbacks, ErrorDialogController.ResultListener {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private FragmentNaviDrawer naviDrawer;
    /**
     * Current screen title.
     */
    private CharSequence title;
    /**
     * Counts the "findTariffs" responses parsed since the last "getCity" reply. Startup continues
     * only when this equals cityCount.
     */
    private int tariffsLoaded;
    /**
     * Id of the city whose "findTariffs" reply is being parsed, set by that city's own listener.
     */
    private String tariffCityId;
    private Toolbar toolbar;
    /**
     * Set from the "getCity" response before any tariff request is sent, so every later
     * "findTariffs" result is compared against the final count.
     */
    private int cityCount;
    private boolean isFirstRunPrimary;
    private boolean isFirstRunSecondary;
    private boolean isFirstRunApiReset;
    private boolean isFirstRunMarker;
    final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * One instance is reused each time the main section is shown, from the drawer and from the
     * back button.
     */
    Fragment mainFragment = MainFragment.newInstance();
    private ErrorDialogController requester;
    private DateDao timeStore;
    private TariffStore tariffStore;
    /**
     * String for current section fragment used in onBackPressed
     */
    private String currentSection;
    private Dialog loadingDialog;
    private Handler homeHandler;
    private Handler fragmentHandler;
    private SharedPreferences prefs;
    private OrderPrefs settingsStore;

    /**
     * Runs after all city tariffs are saved. It dismisses the loading dialog and then settles the
     * city.
     */
    private void continueStartup() {
        if (loadingDialog != null) loadingDialog.dismiss();
        // With zero or one city nothing needs choosing, so the default city is used.
        if (cityCount <= 1) {
            new CityChooser(this).useDefaultCity();
        } else {
            // With several cities and no saved "custom_city", the user is asked to pick one.
            // Otherwise the stored choice is checked.
            if (settingsStore.readValue("custom_city").isEmpty()) {
                DialogFragment newFragment = new CityDialogFragment();
                newFragment.setCancelable(false);
                newFragment.show(MainActivity.this.getSupportFragmentManager(), "cityDialog");
            } else {
                new CityChooser(this).checkSelectedCity();
            }
        }
    }

    /**
     * Any parse failure in either response ends loading here. The non-cancelable loading dialog
     * must be dismissed before the error dialog is shown. Its retry repeats "getCity", which
     * reloads every city and its tariffs.
     */
    private void onLoadFailed() {
        if (loadingDialog != null) loadingDialog.dismiss();
        requester.showErrorDialog();
    }

    // static METHODS for showing system Toast START --- - common
    public static void showBottomToast(Context context, String toastText) {
        // The layout is inflated with the caller's context, but the toast is shown with the
        // application context.
        View toastLayoutGroup = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_toast, null);
        TextView textView = toastLayoutGroup.findViewById(R.id.tvMessage);
        textView.setText(toastText);
        // BOTTOM | FILL_HORIZONTAL pins the toast to the bottom edge, stretched to the full width.
        showToast(context.getApplicationContext(), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, toastLayoutGroup, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, int gravity, View view, int duration) {
        // Shows a toast with a custom view, gravity and duration. The x and y offsets are always
        // 0.
        Toast t = new Toast(context);
        t.setGravity(gravity, 0, 0);
        t.setDuration(duration);
        t.setView(view);
        t.show();
    }

    // static METHODS for showing system Toast END --- - common

    @Override
    public void onResponse(JSONObject response, String command) {
        // The second argument is the request tag given to requester.get or getWithCookie, not a
        // full address. Tags other than these two are ignored.
        switch (command) {
            case "findTariffs":
                try {
                    // NullPointerException is caught along with JSONException, so a null response
                    // takes the same failure path.
                    JSONArray tariffsCity = new JSONArray(response.getString("result"));
                    // Fill Tariff DB table from the obtained tariff list
                    for (int t = 0; t < tariffsCity.length(); t++) {
                        ValueQuad tariffVal = new ValueQuad();
                        tariffVal.setFirstValue(new JSONObject(tariffsCity.getString(t)).getString("label"));
                        tariffVal.setSecondValue(new JSONObject(tariffsCity.getString(t)).getString("id"));
                        tariffVal.setThirdValue(new JSONObject(tariffsCity.getString(t)).toString());
                        // Every tariff row is saved with the id of the city it was requested for
                        // as its fourth value. Its label, its id and its whole JSON object fill
                        // the first three values.
                        tariffVal.setFourthValue(tariffCityId);
                        tariffStore.saveTariff(tariffVal);
                    }
                    // Counted only after the whole array is saved. A failed response never counts,
                    // so startup then stops in onLoadFailed.
                    tariffsLoaded++;

                    // If all Cities`s Tariffs have been parsed
                    // and saved, store the load time and continue startup
                    if (tariffsLoaded == cityCount) {
                        // Stored as epoch milliseconds in a string, which onCreate reads back with
                        // Long.valueOf.
                        timeStore.saveDate(String.valueOf(Calendar.getInstance().getTime().getTime()));

                        continueStartup();
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    onLoadFailed();
                }
                break;
            case "getCity":
                try {
                    // Cities and tariffs are cleared before reinserting, so rows from an earlier
                    // load never mix with the new list.
                    JSONArray citiesArray = new JSONArray(response.getString("result"));
                    CityDao cityDao = new CityDao(getApplicationContext());
                    cityDao.deleteAllCities();
                    tariffStore.clearTariffs();
                    cityCount = citiesArray.length();
                    tariffsLoaded = 0;
                    for (int i = 0; i < cityCount; i++) {
                        ValueTriple cityVal = new ValueTriple();
                        cityVal.setPrimary(new JSONObject(citiesArray.getString(i)).getString("cityName"));
                        cityVal.setSecondary(new JSONObject(citiesArray.getString(i)).getString("id"));
                        cityVal.setTertiary(new JSONObject(citiesArray.getString(i)).toString());
                        cityDao.insertCity(cityVal);
                        // Request the tariff list of the City with the city cookie
                        final String cityId = new JSONObject(citiesArray.getString(i)).getString("id");
                        final String COOKIES_HEADER = "CITY_USER=" + cityId;
                        // One tariff request per city, keyed by a cookie such as "CITY_USER=12"
                        // for id 12. Each goes through its own controller, so its cookie is not
                        // replaced by the next city's, and its listener records the city id before
                        // the reply is parsed. Responses come back one by one and are counted in
                        // tariffsLoaded.
                        new ErrorDialogController(new ErrorDialogController.ResultListener() {
                            @Override
                            public void onResponse(JSONObject response, String command) {
                                tariffCityId = cityId;
                                MainActivity.this.onResponse(response, command);
                            }
                        }, this).getWithCookie("findTariffs", COOKIES_HEADER, null);
                    }
                    // No city means no tariff reply to wait for, so the load ends as failed.
                    if (cityCount == 0) onLoadFailed();
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    onLoadFailed();
                }
                break;
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        switch (position) {
            // Positions 1 to 4 set the title at once but swap the fragment 300 ms later.
            // currentSection changes only when the swap runs.
            case 1:
                title = getString(R.string.app_name);
                fragmentHandler = new Handler();
                fragmentHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container,
                                mainFragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                        // null marks the main section, so back leaves to the home screen. "main"
                        // in the other sections makes back return here.
                        currentSection = null;
                    }
                }, 300);
                break;
            case 2:
                title = getString(R.string.title_section_menu4);
                fragmentHandler = new Handler();
                fragmentHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Fragment orderFragment = new OrderListFragment();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container, orderFragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                        fragmentTransaction.commit();
                        currentSection = "main";
                    }
                }, 300);
                break;
            case 3:
                title = getString(R.string.title_section_menu3);
                fragmentHandler = new Handler();
                fragmentHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Fragment profileFragment = new ProfileFragment();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container, profileFragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                        fragmentTransaction.commit();
                        currentSection = "main";
                    }
                }, 300);
                break;
            case 4:
                title = getString(R.string.menu_driver);
                fragmentHandler = new Handler();
                fragmentHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Fragment driverGoFragment = new DriverGoFragment();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container, driverGoFragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                        fragmentTransaction.commit();
                        currentSection = "main";
                    }
                }, 300);
                break;
            case 5:
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_sharing) + getString(R.string.app_name) + getString(R.string.text_sharing2) + "com.syrelio.aist");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_title)));

                break;

            case 6:
                title = getString(R.string.app_name);
                // ACTION_DIAL only opens the dialer with the number filled in. It does not place
                // the call.
                Intent intent1 = new Intent(Intent.ACTION_DIAL);
                intent1.setData(Uri.parse("tel:+7-900-000-0001"));
                startActivity(intent1);
                break;
            case 7:
                title = getString(R.string.app_name);
                Intent intent2 = new Intent(Intent.ACTION_DIAL);
                intent2.setData(Uri.parse("tel:+7-900-000-0002"));
                startActivity(intent2);
                break;
            case 8:
                title = getString(R.string.app_name);
                Intent intent3 = new Intent(Intent.ACTION_DIAL);
                intent3.setData(Uri.parse("tel:+7-900-000-0003"));
                startActivity(intent3);
                break;
            case 9:
                // Sends the app to the home screen after the same 300 ms delay instead of
                // finishing the activity.
                homeHandler = new Handler();
                homeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(homeIntent);
                    }
                }, 300L);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        // An open drawer is closed first and consumes the back press.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // From any secondary section, back returns to the main fragment and reselects drawer
            // item 1.
            if (null != currentSection && currentSection.equals("main")) {
                title = getString(R.string.app_name);
                toolbar.setTitle(R.string.app_name);
                naviDrawer.updateSelection(1);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container,
                        mainFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
                currentSection = null;
            } else {
                // From the main section, back goes to the home screen, so this activity is not
                // finished.
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        settingsStore = new OrderPrefs(getApplicationContext());
        timeStore = new DateDao(getApplicationContext());
        tariffStore = new TariffStore(getApplicationContext());

        requester = new ErrorDialogController(this, this);

        title = getResources().getString(R.string.app_name);

        //=== Toolbar START
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //==== Toolbar END

        naviDrawer = (FragmentNaviDrawer)
                getSupportFragmentManager()
                        .findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        naviDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // Time of the last cities and tariffs load
        long savedTime;
        try {
            savedTime = Long.valueOf(timeStore.getSavedDate());
        } catch (NumberFormatException e) {
            // A missing or non-numeric saved time counts as 0, which always triggers a reload
            // below.
            savedTime = 0;
            e.printStackTrace();
        }

        // Reload cities and tariffs if the last load was more than 12 hours ago
        if ((savedTime + 43200000L) < Calendar.getInstance().getTime().getTime()) {
            // 43200000 ms is 12 h (12 × 60 × 60 × 1000). For a load saved at T, a reload happens
            // once the current time passes T + 43200000.
            loadingDialog = new Dialog(this);
            // It cannot be cancelled. It is dismissed only in continueStartup or onLoadFailed.
            loadingDialog.setCancelable(false);
            loadingDialog.setContentView(R.layout.dialog_progress);
            TextView text = loadingDialog.findViewById(R.id.progressText);
            text.setText(getString(R.string.dialog_loading_text));
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            loadingDialog.show();
            requester.get("getCity", null);
        }
        //===========SubscribeToDriverApp START===================
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("ru.inteltelecom.cx.taxi.driver");
        Intent launchIntentTaxist = getPackageManager().getLaunchIntentForPackage("com.syrelio.aistdriver");
        // Subscribes to the driver topic only when the first driver package is installed and
        // "com.syrelio.aistdriver" is not. Every other case unsubscribes. Both sides of & are
        // booleans, so the result matches &&.
        if (launchIntent != null & launchIntentTaxist == null) {
            try {
                // Failures are only logged, so startup continues either way.
                FirebaseMessaging.getInstance().subscribeToTopic("aist_kp_driverall");
            } catch (Exception e) {
                Log.e("subscribeToTopic", "OUCH!!");
                e.printStackTrace();
            }
        } else {
            try {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("aist_kp_driverall");
            } catch (Exception e) {
                Log.e("unsubscribeFromTopic", "OUCH!!");
                e.printStackTrace();
            }
        }
        //==================SubscribeToDriverApp END==================================
        // Open the first start screen on first run
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as true, so a fresh install shows FirstStartActivity. Both flags are
        // then stored false, and it is not shown again.
        isFirstRunPrimary = prefs.getBoolean("isFirstRun2", true);
        isFirstRunSecondary = prefs.getBoolean("isFirstRun4", true);
        if (isFirstRunPrimary || isFirstRunSecondary) {
            Intent i = new Intent(getApplicationContext(), FirstStartActivity.class);
            startActivity(i);
            prefs.edit().putBoolean("isFirstRun2", false).apply();
            prefs.edit().putBoolean("isFirstRun4", false).apply();
        }
        isFirstRunApiReset = prefs.getBoolean("isFirstRun5", true);
        // clear the stored API key and token once
        if (isFirstRunApiReset) {
            // Runs once per install, guarded by "isFirstRun5", which is stored false right after.
            settingsStore.writeValue("api_browser_key", null);
            settingsStore.writeValue("api_token", null);
            prefs.edit().putBoolean("isFirstRun5", false).apply();
        }
        isFirstRunMarker = prefs.getBoolean("isFirstRun6", true);
        if (isFirstRunMarker) prefs.edit().putBoolean("isFirstRun6", false).apply();
    }

    //==========Toolbar START===========
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer closed, the title is reapplied and true is returned without inflating
        // any menu items.
        if (!naviDrawer.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            toolbar.setTitle(title);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.share) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_sharing) + getString(R.string.app_name) + getString(R.string.text_sharing2) + "com.syrelio.aist");
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_title)));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
