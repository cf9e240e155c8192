// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging, which needs Google Play
// services and Google's servers): the registration token is made on the device the first time it is asked for
// (a random UUID) and kept in the app's SharedPreferences file "com.google.firebase.messaging", as are the topics
// subscribed to. Tasks are play-services-tasks' completed tasks. The app context is the running application
// (ActivityThread.currentApplication(), as the real library gets it from FirebaseApp's start-up provider).
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    private static SharedPreferences store() {
        return ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public synchronized Task<String> getToken() {
        SharedPreferences store = store();
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = new HashSet<>(store().getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        store().edit().putStringSet("topics", topics).commit();
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        Set<String> topics = new HashSet<>(store().getStringSet("topics", new HashSet<String>()));
        topics.remove(topic);
        store().edit().putStringSet("topics", topics).commit();
        return Tasks.forResult(null);
    }
}
