/*
 * Collects a phone number and a name, then signs the user in through a chain of requests whose
 * replies arrive in onResponse. A click validates the input, stores it in OrderPrefs and posts
 * "needSendSms". A result of 0 leads to a "login" post, and a result of 1 leads to "sendSms" and
 * then the SmsConfirm screen. A successful login stores the API keys and opens ReserveOrder or
 * TrackingOrder. Meanwhile, a broadcast receiver active between onResume and onPause fetches the
 * messaging token, which login includes when it is available.
 */
package com.syrelio.aist.activities;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.helper.OrderPrefs;
import app.helper.PhoneFormatWatcher;
import app.network.ErrorDialogController;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.google.firebase.messaging.FirebaseMessaging;
import com.syrelio.aist.R;
import com.syrelio.aist.service.RegistrationIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrder extends AppCompatActivity implements ErrorDialogController.ResultListener {

	/**
	 * Persists "phone", "fio", the API keys and "this_date" across screens.
	 */
	private OrderPrefs preferences;
	private EditText phoneField;
	private EditText nameField;
	private CircularProgressButton confirmButton;
	/**
	 * Stays null until the token receiver's fetch succeeds. Login omits registrationId and typeId
	 * while it is null.
	 */
	private String registrationToken;
	/**
	 * Each request kind has its own ErrorDialogController, and the catch blocks show the error
	 * dialog of the controller matching the failed reply.
	 */
	private ErrorDialogController needSmsPresenter;
	private ErrorDialogController sendSmsPresenter;
	private ErrorDialogController loginPresenter;
	/**
	 * Listens for the local "registrationComplete" broadcast only while the activity is resumed.
	 */
	private BroadcastReceiver tokenReceiver;

	/**
	 * Used only by the confirm button. The request is attempted only when an active network is
	 * connected.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check if we are connected
		return activeNetwork != null && activeNetwork.isConnected();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.title_source_registration));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.preferences = new OrderPrefs(getApplicationContext());
		this.phoneField = findViewById(R.id.source_phone);
		this.nameField = findViewById(R.id.source_name);
		this.confirmButton = findViewById(R.id.btn_info_confirm);
        this.needSmsPresenter = new ErrorDialogController(this, this);
        this.sendSmsPresenter = new ErrorDialogController(this, this);
        this.loginPresenter = new ErrorDialogController(this, this);

        phoneField.addTextChangedListener(new PhoneFormatWatcher());

		// Saved values pre-fill the form, so a returning user does not retype them.
		if (this.preferences.readValue("phone").length() > 0) {
			this.phoneField.setText(this.preferences.readValue("phone"));
		}

		if (this.preferences.readValue("fio").length() > 0) {
			this.nameField.setText(this.preferences.readValue("fio"));
		}



		// Start token registration; the receiver below is registered in onResume
		startService(new Intent(this, RegistrationIntentService.class));
        this.tokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The token is fetched only when the "sentTokenToServer" preference is true.
                // Otherwise registrationToken stays unchanged.
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    // Получаем токен
                    try {
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) return;

                                // Read the new messaging token
                                registrationToken = task.getResult();
                            }
                        });
                    } catch (Exception e) {e.printStackTrace();}
                }
            }
        };

        setupClickListeners();

    }

    /**
     * Cases are keyed by the same strings passed as the first argument to post. JSON errors in any
     * case revert the button and show that request's error dialog.
     */
    @Override
    public void onResponse(JSONObject response, String requestTag) {
        switch (requestTag) {
            case ("needSendSms"):
                try {
                    // Result 0 goes straight to login, and result 1 first requests an SMS. Any
                    // other value just resets the button so the user can retry.
                    if (response.getInt("result") == 0) {
                        if (this.registrationToken != null) {
                            RequestParams loginParams = new RequestParams();
                            // Only digits are sent. For example, "+7 (900) 000-00-00" becomes
                            // "79000000000".
                            loginParams.put("phone", this.phoneField.getText().toString().replaceAll("\\D+", ""));
                            loginParams.put("registrationId", this.registrationToken);
                            loginParams.put("typeId", "android");
                            this.loginPresenter.post("login", loginParams);
                        } else {
                            RequestParams loginParams = new RequestParams();
                            loginParams.put("phone", this.phoneField.getText().toString().replaceAll("\\D+", ""));
                            this.loginPresenter.post("login", loginParams);
                        }
                    } else if (response.getInt("result") == 1) {
                        RequestParams sms = new RequestParams("phone", this.phoneField.getText().toString().replaceAll("\\D+", ""));
                        this.sendSmsPresenter.post("sendSms", sms);
                    } else {
                        this.confirmButton.setClickable(true);
                        this.confirmButton.revertAnimation();
                    }
                } catch (JSONException | NullPointerException e) {e.printStackTrace();this.confirmButton.setClickable(true);this.confirmButton.revertAnimation();this.needSmsPresenter.showErrorDialog();}
                break;

            case ("login"):
                // The button is made clickable again before parsing, so it responds even if
                // parsing fails below. On success it is not reverted here; onResume reverts it
                // when the user comes back.
                this.confirmButton.setClickable(true);
                try {
                    if (response.getJSONObject("result").getBoolean("success")) {
                        preferences.writeValue("api_browser_key", response.getJSONObject("result").getString("browserKey"));
                        preferences.writeValue("api_token", response.getJSONObject("result").getString("token"));

                        // A non-empty stored "this_date" selects ReserveOrder. Otherwise
                        // TrackingOrder opens, and both receive an empty "order_id".
                        if (this.preferences.readValue("this_date").length() > 0){
                            Intent loadActivity = new Intent(ConfirmOrder.this, ReserveOrder.class);

                            loadActivity.putExtra("order_id", "");

                            startActivity(loadActivity);
                        }else{

                            Intent loadActivity = new Intent(ConfirmOrder.this, TrackingOrder.class);

                            loadActivity.putExtra("order_id", "");

                            startActivity(loadActivity);
                        }

                    } else if (!response.getJSONObject("result").getBoolean("success")) {
                        MainActivity.showBottomToast(this, getResources().getString(R.string.text_auth_error));
                        this.confirmButton.revertAnimation();
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    this.confirmButton.revertAnimation();
                    this.loginPresenter.showErrorDialog();
                }
                break;

            case ("sendSms"):
			    this.confirmButton.setClickable(true);
                try {
                    if (response.getJSONObject("result").getBoolean("success")) {
                        // The server's "text" is optional: if it is missing, the toast is skipped
                        // and navigation still happens.
                        try {
					        MainActivity.showBottomToast(this, response.getJSONObject("result").getString("text"));
                        } catch (Exception e) {}
                        // SmsConfirm receives the digits-only phone number for the code check.
                        Intent smsIntent = new Intent(this, SmsConfirm.class);
                        smsIntent.putExtra("phone", this.phoneField.getText().toString().replaceAll("\\D+", ""));
                        this.startActivity(smsIntent);
                    } else if (!response.getJSONObject("result").getBoolean("success")) {
                        MainActivity.showBottomToast(this, getResources().getString(R.string.text_sms_fail));
                        this.confirmButton.revertAnimation();
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    this.confirmButton.revertAnimation();
                    this.sendSmsPresenter.showErrorDialog();
                }
                break;
        }

    }

	private void setupClickListeners() {
		// A long press copies the current messaging token to the clipboard and confirms it with a
		// toast. Returning true keeps the press from also firing a normal click.
		this.confirmButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) return;
						// Read the new messaging token
						String token = task.getResult();
						// Copy to clipboard
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("label", token);
						clipboard.setPrimaryClip(clip);
						MainActivity.showBottomToast(getApplicationContext(), "Ваш токен скопирован");
					}
				});

				return true;
			}
		});

		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone is saved only when it reduces to exactly 11 digits, while the name is
				// saved even when empty. So a bad phone keeps the earlier stored value.
				if (phoneField.getText().toString().trim().replaceAll("\\D+", "").length() == 11) {
					preferences.writeValue("phone", phoneField.getText().toString().trim().replaceAll("\\D+", ""));
				}

				preferences.writeValue("fio", nameField.getText().toString().trim());

				// With no connection, nothing is posted and the spinner is reverted right after
				// starting. The failure is shown as a toast.
				if(isNetworkAvailable()) {

					confirmButton.startAnimation();

					boolean isFio = nameField.getText().toString().trim().length() > 0;
					boolean isPhone = phoneField.getText().toString().trim().replaceAll("\\D+", "").length() == 11;

					if (isPhone && isFio) {
						// Disabling the button blocks repeated submits until a reply re-enables
						// it.
						confirmButton.setClickable(false);

						RequestParams params = new RequestParams("phone", phoneField.getText().toString().replaceAll("\\D+", ""));
						needSmsPresenter.post("needSendSms", params);
					} else {
						// Only the first failing field gets an error: phone is checked before
						// name.
						if (!isPhone) {
							phoneField.setError(getString(R.string.valid2));
							MainActivity.showBottomToast(getApplicationContext(), getResources().getString(R.string.valid2));
							confirmButton.revertAnimation();
						} else if (!isFio) {
							nameField.setError(getString(R.string.valid4));
							MainActivity.showBottomToast(getApplicationContext(), getResources().getString(R.string.valid4));
							confirmButton.revertAnimation();
						}
					}
				}else{
					MainActivity.showBottomToast(getApplicationContext(), getResources().getString(R.string.text_internet_access));
					confirmButton.revertAnimation();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the loading button's resources when the activity ends.
		confirmButton.dispose();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up starts the Source activity explicitly, then still passes the item to the
				// superclass.
				startActivity(new Intent(this,Source.class));
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Unregistering here pairs with the registration in onResume, so the receiver is never
		// registered twice.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("registrationComplete"));
		// Reverting on every resume resets the spinner left running after navigating to the next
		// screen.
		confirmButton.revertAnimation();
	}
}
