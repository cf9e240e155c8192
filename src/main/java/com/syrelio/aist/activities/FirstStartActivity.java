/*
 * Creates the app's two notification channels and then closes at once without showing a layout.
 * Both channels are created in one try, so an exception in the first skips the second, and
 * finish() runs either way. Each builder does nothing below Android O (API 26), where channels
 * don't exist.
 */
package com.syrelio.aist.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.syrelio.aist.R;

public class FirstStartActivity extends AppCompatActivity{


    /**
     * High-importance channel with gray lights and a custom sound played with
     * notification-sonification attributes.
     */
    private void createMainChannel(){

        final Uri notificationSound=getNotificationUri(R.raw.notification);
        NotificationManager notificationManager=
                (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            final NotificationChannel channel=new NotificationChannel("notifchannel_id1",
                    "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f", NotificationManager.IMPORTANCE_HIGH);

            channel.setLightColor(Color.GRAY);
            channel.enableLights(true);
            channel.setDescription("\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0437\u0430\u043a\u0430\u0437\u0430");
            channel.setSound(notificationSound, new AudioAttributes.Builder().setContentType
                    (AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());

            if(notificationManager!=null){
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Low-importance channel with vibration off and no sound, since both sound arguments are null.
     */
    private void createEventsChannel(){

        final NotificationManager notificationManager =
                (NotificationManager)getApplication().getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            final NotificationChannel channel=new NotificationChannel("notifchannel_id00",
                    "\u0421\u043e\u0431\u044b\u0442\u0438\u044f", NotificationManager.IMPORTANCE_LOW);

            channel.setDescription("\u0421\u043c\u0435\u043d\u0430 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0439");
            channel.enableVibration(false);
            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);
        }
    }

    private Uri getNotificationUri(int resourceId) {
        final String packageName = getPackageName();
        final Resources resources = getResources();
        final String name="notification";

        int identifier = resources.getIdentifier(name, "raw", packageName);
        return Uri.parse("android.resource://" + packageName + "/" + identifier);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try{
            createMainChannel();
            createEventsChannel();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Closes immediately, so starting this activity only sets up the channels.
        finish();
    }
}
