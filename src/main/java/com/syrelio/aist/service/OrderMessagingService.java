package com.syrelio.aist.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Turns an incoming order data message into the "com.syrelio.aist.order" broadcast that
 * TrackingOrder's receiver handles, with the values it reads copied from the data under the same
 * keys.
 */
public class OrderMessagingService extends FirebaseMessagingService {

    private static final String[] ORDER_KEYS = {"order_id", "status", "status_label", "carTime", "car", "driver", "tel", "coords"};

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Only a message that names an order is an order message.
        if (!data.containsKey("order_id")) return;
        Intent intent = new Intent("com.syrelio.aist.order");
        // TrackingOrder registers its receiver not exported, so the broadcast stays in this app.
        intent.setPackage(getPackageName());
        for (String key : ORDER_KEYS) intent.putExtra(key, data.get(key));
        sendBroadcast(intent);
    }
}
