package com.syrelio.aist.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Started with startService by ConfirmOrder and SmsConfirm. It gets the messaging token, records
 * in the default preferences under "sentTokenToServer" whether that worked, and then sends the
 * local broadcast "registrationComplete". On it those screens read the token again and send it
 * with login as registrationId.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The listener runs on the main thread once the token task completes.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("sentTokenToServer", task.isSuccessful()).apply();
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent("registrationComplete"));
            }
        });
    }
}
