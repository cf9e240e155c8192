/*
 * Handles SMS-code login for the phone number passed in the "phone" extra. Submitting posts to
 * "login", adding the Firebase registration id when one has been obtained. On success, the
 * returned browserKey and token are stored in OrderPrefs and the app moves to ReserveOrder or
 * TrackingOrder. A five-minute countdown shows mm:ss and then reveals a retry control that posts
 * "sendSms". Both API clients report back to the one onResponse, which branches on the endpoint
 * name. A notification with id 7 reopens this screen. RegistrationIntentService is started on
 * create, and a local "registrationComplete" broadcast, listened for only between onResume and
 * onPause, triggers the token fetch that fills registrationId.
 */
package com.syrelio.aist.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.FirebaseMessaging;
import com.syrelio.aist.R;
import com.syrelio.aist.service.RegistrationIntentService;

import app.helper.OrderPrefs;
import app.network.ErrorDialogController;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsConfirm extends AppCompatActivity implements ErrorDialogController.ResultListener {
    private TextView minutesView;
    private TextView secondsView;
    private CountDownTimer countDownTimer;
    private TextInputEditText codeInput;
    private CircularProgressButton submitButton;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private OrderPrefs prefs;
    private BroadcastReceiver registrationReceiver;
    /**
     * Stays null until the receiver's asynchronous token fetch succeeds; the submit handler checks
     * it to decide which login fields to send.
     */
    String registrationId;
    /**
     * API clients for authentication and for resending the SMS code
     */
    ErrorDialogController loginApi;
    /**
     * Both clients use this activity as their listener; onResponse tells their replies apart by
     * the endpoint string.
     */
    ErrorDialogController smsApi;
    private String phone;

    private void setupSubmitButton() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two branches differ only in whether typeId and registrationId are sent along
                // with phone and code.
                if (registrationId != null) {
                    // Clicks are disabled while the login request is in flight. The failure paths
                    // in onResponse and onResume call revertAnimation on the button.
                    submitButton.startAnimation();
                    submitButton.setClickable(false);

                    RequestParams params = new RequestParams();
                    params.put("phone", phone);
                    params.put("smsCode", codeInput.getText().toString());
                    params.put("typeId", "android");
                    params.put("registrationId", registrationId);
                    loginApi.post("login", params);
                } else {
                    submitButton.startAnimation();
                    submitButton.setClickable(false);

                    RequestParams params = new RequestParams();
                    params.put("phone", phone);
                    params.put("smsCode", codeInput.getText().toString());
                    loginApi.post("login", params);
                }
            }
        });
    }

    /**
     * Both branches expect a body shaped like {"result":{"success":...}}. A missing key raises
     * JSONException and a null response raises NullPointerException; both are caught and end in
     * the client's error dialog.
     */
    @Override
    public void onResponse(JSONObject response, String endpoint) {
        if (endpoint.equals("sendSms")) { // response from POST request to send an SMS code
            try {
                boolean success = response.getJSONObject("result").getBoolean("success");

                // A failed send stops the countdown and shows retry at once instead of waiting for
                // onFinish.
                if (!success) {
                    MainActivity.showBottomToast(this, getResources().getString(R.string.text_sms_fail));
                    countDownTimer.cancel();
                    findViewById(R.id.retry_sms_confirm).setVisibility(View.VISIBLE);
                    findViewById(R.id.sms_timer).setVisibility(View.GONE);
                    submitButton.revertAnimation();
                } else {
                    // show SMS code notification in tray
                    notificationManager.notify(7, notificationBuilder.build());
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                countDownTimer.cancel();
                smsApi.showErrorDialog();
            }

        } else if (endpoint.equals("login")) { // response from POST request to authenticate with SMS code
            try {
                boolean success = response.getJSONObject("result").getBoolean("success");

                if (success) {
                    // retrieve session token
                    prefs.writeValue("api_browser_key", response.getJSONObject("result").getString("browserKey"));
                    prefs.writeValue("api_token", response.getJSONObject("result").getString("token"));

                    // terminate SMS code notification
                    notificationManager.cancel(7);

                    // A non-empty "this_date" preference leads to ReserveOrder, otherwise to
                    // TrackingOrder; both receive an empty order_id.
                    if (prefs.readValue("this_date").length() > 0) {
                        Intent i = new Intent(this, ReserveOrder.class);
                        i.putExtra("order_id", "");
                        startActivity(i);
                    } else {
                        Intent i = new Intent(this, TrackingOrder.class);
                        i.putExtra("order_id", "");
                        startActivity(i);
                    }
                } else if (!success) { // wrong SMS code
                    codeInput.setError(getString(R.string.text_wrong_code));
                    MainActivity.showBottomToast(this, getResources().getString(R.string.text_auth_error));
                    submitButton.revertAnimation();
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                loginApi.showErrorDialog();
                submitButton.revertAnimation();
            }

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_confirm);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_confirmation_sms));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.loginApi = new ErrorDialogController(this, this);
        this.smsApi = new ErrorDialogController(this, this);
        this.prefs = new OrderPrefs(getApplicationContext());


        // retrieve references to views
        this.codeInput = (TextInputEditText) findViewById(R.id.sms_text);
        this.submitButton = (CircularProgressButton) findViewById(R.id.btn_sms_confirm);
        this.minutesView = (TextView) findViewById(R.id.tv_min);
        this.secondsView = (TextView) findViewById(R.id.tv_sec);


        this.phone = getIntent().getExtras().getString("phone");

        // callback for 5 min timer
        this.countDownTimer = new CountDownTimer(300000, 1000) {
            public void onTick(long millisUntilFinished) {
                long millis = millisUntilFinished;

                // For 299000 ms left: 299000 % 3600000 = 299000, and 299000 / 60000 gives 4
                // minutes; 299000 % 60000 = 59000, and / 1000 gives 59 seconds. The display shows
                // "04" and "59".
                long streamMillis = millis % (60 * 60 * 1000);
                long minutes = streamMillis / (60 * 1000);
                String minutesStr = String.valueOf(minutes);
                // Single digits get a leading zero so the display keeps two characters.
                minutesStr = minutesStr.length() > 1 ? minutesStr : "0" + minutesStr;

                streamMillis = streamMillis % (60 * 1000);
                long seconds = streamMillis / (1000);
                String secondsStr = String.valueOf(seconds);
                secondsStr = secondsStr.length() > 1 ? secondsStr : "0" + secondsStr;

                minutesView.setText(minutesStr);
                secondsView.setText(secondsStr);
            }

            // When time runs out, the timer is hidden and the retry control appears.
            public void onFinish() {
                findViewById(R.id.retry_sms_confirm).setVisibility(View.VISIBLE);
                findViewById(R.id.sms_timer).setVisibility(View.GONE);
            }
        };
        this.countDownTimer.start();


        // pending intent that reopens this screen from the notification
        Intent i = new Intent(this, SmsConfirm.class).putExtra("phone", phone);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);

        // app-specific notification sound
        Uri soundUri = Uri.parse("android.resource://com.syrelio.aist/" + R.raw.notification);

        // configure SMS notification
        notificationBuilder = new NotificationCompat.Builder(this, "notifchannel_id1")
                .setSmallIcon(R.drawable.ic_launcher_rounded)
                .setContentTitle("SMS")
                .setContentText(getString(R.string.text_notification_sms))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        // The notification is posted as soon as the screen opens; tapping it relaunches SmsConfirm
        // with the same phone extra.
        NotificationManagerCompat.from(this).notify(7, notificationBuilder.build());

        /** Start id service */
        startService(new Intent(this, RegistrationIntentService.class));

        /* broadcast receiver to update registration ID at runtime */
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // fetch the messaging token once it has been sent to the server
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The flag defaults to false, so no token fetch happens until "sentTokenToServer"
                // has been set to true.
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                if (sentToken) {

                    try {
                        // getToken is asynchronous and its listener runs later on the main thread.
                        // A submit pressed before then sends the shorter login request.
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                // Unless isSuccessful() is true, registrationId keeps its previous value.
                                if (!task.isSuccessful()) {
                                    return;
                                }
                                // store the Firebase Cloud Messaging token
                                registrationId = task.getResult();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        };


        setupSubmitButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the button's resources and the countdown along with the activity.
        submitButton.dispose();
        // Cancelling stops later ticks from writing to views of a destroyed activity.
        countDownTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Method exposed for client retry of SMS code
     */
    public void sendSms(View view) {
        // Takes a View so it can be bound as a layout click handler. It swaps retry back to the
        // timer and restarts the countdown from the full five minutes. The phone here is read from
        // the OrderPrefs "phone" key, while login uses the intent extra.
        findViewById(R.id.retry_sms_confirm).setVisibility(View.GONE);
        findViewById(R.id.sms_timer).setVisibility(View.VISIBLE);

        countDownTimer.start();

        RequestParams params = new RequestParams();
        params.put("phone", prefs.readValue("phone"));
        smsApi.post("sendSms", params);
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so the receiver is only
        // active while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));
        // Reverting on resume restores the button's normal appearance after returning to this
        // screen.
        submitButton.revertAnimation();
    }
}
