/*
 * Shows the start screen for 2.5 seconds before opening MainActivity. Meanwhile it asks the server
 * for an info banner and resets every order key in OrderPrefs to an empty or default value. The
 * banner reply arrives through onResponse and fills the info text. Back leaves for the home screen
 * instead, and onDestroy drops the pending launch.
 */
package com.syrelio.aist.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrelio.aist.R;

import com.loopj.android.http.RequestParams;
import app.helper.OrderPrefs;
import app.network.ErrorDialogController;

import org.json.JSONObject;

/**
 * Начальный экран приложения: запрос информационного баннера ({@link #splashUrl}) и переход на главный экран.
 */

public class SplashScreen extends AppCompatActivity
	implements ErrorDialogController.ResultListener {
	
	private Handler handler;

	private ErrorDialogController requestSender;

	public TextView infoText;

	/**
	 * Banner endpoint, requested with typeId=android and the user's cookie.
	 */
	public static String splashUrl = "http://taxi.example/kp_splash_info/splash_info.php";

	/**
	 * Renders the second argument as HTML and turns its web addresses into tappable links before
	 * making the text visible.
	 */
	@Override
	public void onResponse(JSONObject response, String body) {
		try {
			infoText.setText(Html.fromHtml(body));
			Linkify.addLinks(infoText, Linkify.WEB_URLS);
			infoText.setVisibility(View.VISIBLE);
			Log.d("Logos", "Response code " + body);
		} catch (NumberFormatException ex){
			ex.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		handler.removeCallbacks(null);

		// Opens the home screen in a new task and finishes this activity, so the splash does not
		// continue to MainActivity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.splash_screen);

		requestSender = new ErrorDialogController(this, this);

        infoText = (TextView) findViewById(R.id.splashInfo);

        RequestParams params = new RequestParams();
		params.put("typeId", "android");
		requestSender.getWithUserCookie(splashUrl, params);
        
        // Clears the route, car, time and tariff keys so a new session starts without an order.
        // Source treats an empty string as not set; car_info_id and check_source get 0 and false
        // instead.
        OrderPrefs preferences = new OrderPrefs(getApplicationContext());
		preferences.writeValue("this_order_id", "");
		preferences.writeValue("order_id", "");
		preferences.writeValue("car_info_id", "0");
		preferences.writeValue("from_city", "");
		preferences.writeValue("from_street", "");
		preferences.writeValue("from_house", "");
		
		preferences.writeValue("from_lat", "");
		preferences.writeValue("from_lon", "");
		preferences.writeValue("public_place", "");
		preferences.writeValue("public_place_to", "");

		preferences.writeValue("to_lat", "");
		preferences.writeValue("to_lon", "");

		preferences.writeValue("to_city", "");
		preferences.writeValue("to_street", "");
		preferences.writeValue("to_house", "");		

		preferences.writeValue("car_info", "");
		preferences.writeValue("car_info_color", "");
		preferences.writeValue("car_info_number", "");

		preferences.writeValue("date", "");
		preferences.writeValue("this_date","");
		
		preferences.writeValue("from_housing", "");
		preferences.writeValue("to_housing", "");
		preferences.writeValue("from_building", "");
		preferences.writeValue("to_building", "");
		preferences.writeValue("from_porch", "");
		preferences.writeValue("to_porch", "");
		preferences.writeValue("from_apart", "");
		preferences.writeValue("to_apart", "");
		preferences.writeValue("check_source", "false");
		preferences.writeValue("tab_tariff_radio", "");
		preferences.writeValue("tariff_id", "");
		preferences.writeValue("tab_tariff_checkbox", "");
		preferences.writeValue("comment", "");
		preferences.writeValue("date_unix", "");

		// After 2500 ms opens MainActivity and finishes. onDestroy removes every callback, so this
		// cannot fire after the activity is gone.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent senderAct = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(senderAct);
				finish();
			}
		}, 2500);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		handler.removeCallbacksAndMessages(null);
	}
}
