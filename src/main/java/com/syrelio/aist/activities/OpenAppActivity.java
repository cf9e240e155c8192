package com.syrelio.aist.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens the driver app if it is installed. Otherwise it falls back to MainActivity.
 */
public class OpenAppActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
                "ru.inteltelecom.cx.taxi.driver");
        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        } else {
            //Open Main Activity if the driver app is not installed
            startActivity(new Intent(this, MainActivity.class));
        }
        // Finished right away so this activity never stays in the back stack.
        finish();
    }
}
