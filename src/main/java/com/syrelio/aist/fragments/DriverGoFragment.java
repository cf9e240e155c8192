/*
 * Shows a driver screen that offers either registration pages or a shortcut into a separately
 * installed driver app. Whether that app's launch intent resolves decides, at view creation, which
 * panel is visible. The captured intent also decides whether registration clicks collapse the
 * registration panel again. Both registration buttons follow the same path: check for a network,
 * append the saved phone digits to a base address, and send the result with a custom intent
 * action.
 */
package com.syrelio.aist.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.helper.OrderPrefs;

import com.syrelio.aist.R;
import com.syrelio.aist.activities.MainActivity;

public class DriverGoFragment extends Fragment {

	/**
	 * These are filled in onCreateView, so the show and hide helpers and the click listeners
	 * depend on the view already being created.
	 */
	Button hideRegButton, regButton1, regButton2, appButton;
	LinearLayout regLayout, appLayout;
	public String regUrl;
	public String regTsUrl;

	/**
	 * The registration panel and the button that reopens it are switched as a pair, so only one of
	 * them is visible at a time.
	 */
	private void showRegLayout() {
		regLayout.setVisibility(View.VISIBLE);
		hideRegButton.setVisibility(View.GONE);
	}

	private void hideRegLayout() {
		regLayout.setVisibility(View.GONE);
		hideRegButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true whenever the connectivity service reports an active network. Otherwise it shows
	 * a toast and returns false, so callers skip opening the page.
	 */
	protected boolean isNetworkAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();

		if (activeNetworkInfo == null) {
			MainActivity.showBottomToast(getContext(), getResources().getString(R.string.no_inet_connection));
			return false;
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_driver_go, container, false);

		regLayout = (LinearLayout) rootView.findViewById(R.id.active_reg_layout);
		appLayout = (LinearLayout) rootView.findViewById(R.id.active_app_layout);

		hideRegButton = (Button) rootView.findViewById(R.id.but_reg_hide);
		regButton1 = (Button) rootView.findViewById(R.id.but_reg1);
		regButton2 = (Button) rootView.findViewById(R.id.but_reg2);
		appButton = (Button) rootView.findViewById(R.id.but_app);

		final OrderPrefs orderPrefs = new OrderPrefs(getActivity().getApplicationContext());
		regUrl = "https://driver-portal.example/driver_app_white/reg_new/?phone=";
		regTsUrl = "https://driver-portal.example/driver_app_white/reg_ts_new/?phone=";

		// The driver app is launched directly when it is installed
		final Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("ru.inteltelecom.cx.taxi.driver");
		if (launchIntent != null) {
			hideRegLayout();
			appLayout.setVisibility(View.VISIBLE);

			// The package is looked up again after its launch intent was found. A
			// NameNotFoundException here is rethrown unchecked and would abort view creation.
			PackageManager pm = getActivity().getPackageManager();
			try {
				pm.getPackageInfo("ru.inteltelecom.cx.taxi.driver", 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
		} else {
			showRegLayout();
			appLayout.setVisibility(View.GONE);
		}

		hideRegButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegLayout();
			}
		});

		regButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isNetworkAvailable()) {

					// When the driver app is installed, the registration panel is collapsed again
					// before the page opens, restoring the app-first layout.
					if (launchIntent != null) {
						hideRegLayout();
					}

					String url = regUrl;
					if (!orderPrefs.readValue("phone").isEmpty()) {
						// Non-digits are stripped, so a saved phone of "+7 (900) 123-45-67"
						// appends "79001234567". An empty saved phone leaves the base address as
						// is.
						url += orderPrefs.readValue("phone").replaceAll("\\D", "");
					}

					// The URL is sent with the custom action com.syrelio.aist.Browser, not a plain
					// view action.
					Intent intent = new Intent("com.syrelio.aist.Browser");
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}

			}
		});

		regButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isNetworkAvailable()) {

					if (launchIntent != null) {
						hideRegLayout();
					}

					String url = regTsUrl;
					if (!orderPrefs.readValue("phone").isEmpty()) {
						url += orderPrefs.readValue("phone").replaceAll("\\D", "");
					}

					Intent intent = new Intent("com.syrelio.aist.Browser");
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}

			}
		});

		appButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (launchIntent != null) {
					hideRegLayout();
				}

				// Any exception from starting the launch intent is printed and swallowed, leaving
				// the screen unchanged.
				try {
					startActivity(launchIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		return rootView;
	}
}
