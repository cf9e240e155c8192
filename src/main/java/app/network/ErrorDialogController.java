/*
 * Sends GET and POST requests through one shared AsyncHttpClient and passes each outcome to a
 * ResultListener, as a parsed JSONObject or as null when the request fails or the body holds no
 * parseable object. Before each request it records the method, path, cookie and parameters, so the
 * retry button of the error dialog can send the last request again. Each new request overwrites
 * that record, so only the most recent one can be retried. Cookies come from the city_id,
 * api_browser_key and api_token values in OrderPrefs.
 */
package app.network;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syrelio.aist.R;

import app.helper.OrderPrefs;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorDialogController implements View.OnClickListener{

    /**
     * response is null on HTTP failure or on JSON parse failure. command is the bare command name
     * for index_client.php URLs, the full URL for other GETs, and the raw body text on the
     * sendGetSinfo path.
     */
    public interface ResultListener {
        void onResponse(JSONObject response, String command);
    }

    private ResultListener listener;

    private Context context;

    /**
     * Kept so the retry button can dismiss it before resending.
     */
    private Dialog errorDialog;

    /**
     * Created only by the retry button; handleSuccess and handleError dismiss it when the repeated
     * request ends.
     */
    private Dialog progressDialog;

    private AsyncHttpClient client = new AsyncHttpClient();

    /**
     * These four fields describe the last request sent; the retry button replays them.
     */
    private RequestParams requestParams;

    private String requestMethod = "post";

    private String requestPath = "";

    private String cookie = "";

    private OrderPrefs preferences;


    public ErrorDialogController(ResultListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        preferences = new OrderPrefs(context);
    }

    private View createErrorView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_conn_err, null, false);
        TextView title = (TextView) view.findViewById(R.id.txt_err);
        Button check = (Button) view.findViewById(R.id.btn_check);


        Button callButton = (Button) view.findViewById(R.id.btn_call);
        Button callButton2 = (Button) view.findViewById(R.id.btn_call2);
        Button callButton3 = (Button) view.findViewById(R.id.btn_call3);

        Button settings = (Button) view.findViewById(R.id.btn_settings);

        check.setOnClickListener(this);
        settings.setOnClickListener(this);
        // While a network is connected the layout's default title stays; without one the
        // no-network text is shown.
        if (!isNetworkAvailable()) title.setText(R.string.dialog_no_network_text);
        // Each call button is hidden on devices without telephony and gets a click listener only
        // when telephony is present.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            callButton.setVisibility(View.GONE);
        else callButton.setOnClickListener(this);
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            callButton2.setVisibility(View.GONE);
        else callButton2.setOnClickListener(this);
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            callButton3.setVisibility(View.GONE);
        else callButton3.setOnClickListener(this);
        return view;
    }

    private void handleError(String command){
        Log.d("Logos", "errorProcessing ERROR");
        // For URLs of the index_client.php form, the command becomes everything after the first
        // "command=". For example, .../index_client.php?command=get_city gives get_city; other
        // strings pass through unchanged.
        if (command.contains("/index_client.php?command=")) command = command.split("command=", 2)[1];
        // progressDialog is null until the first retry, so on ordinary requests nothing is
        // dismissed.
        if (progressDialog != null) progressDialog.dismiss();
        listener.onResponse(null, command);
    }

    private boolean isNetworkAvailable() {
        boolean result = true;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        if (netInfo == null || !netInfo.isConnected()) result = false;

        return  result;
    }

    private void handleSuccess(byte[] response, String command) {
        if (command.contains("/index_client.php?command=")) command = command.split("command=", 2)[1];
        if (progressDialog != null) progressDialog.dismiss();
        // Decoded with the platform default charset.
        String json = new String(response);
        Log.d("Logos", "successProcessing " + json);
        JsonExtractor extractor = new JsonExtractor(json);
        JSONObject result = null;
        try {
            // extractJson drops everything before the first brace. A body with no brace gives an
            // empty string, which JSONObject rejects, so the listener receives null.
            result = new JSONObject(extractor.extractJson());
            listener.onResponse(result, command);
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            listener.onResponse(null, command);
        }
    }

    /**
     * Unlike handleSuccess, this passes the raw body text as the listener's second argument and
     * does not dismiss the progress dialog.
     */
    private void handleRawSuccess(byte[] response, String command) {
        String json = new String(response);
        Log.d("Logos", "successProcessing " + json);
        JsonExtractor extractor = new JsonExtractor(json);
        JSONObject result = null;
        try {
            result = new JSONObject(extractor.extractJson());
            listener.onResponse(result, json);
        } catch (NumberFormatException| JSONException e) {
            e.printStackTrace();
            listener.onResponse(null, json);
        }
    }

    public void sendGet(final String command, String cookie, RequestParams params) {
        Log.d("Logos", "generalGet " + command);
        // Recorded before the call so a retry can resend exactly this request.
        requestMethod = "get";
        requestPath = command;
        this.cookie = cookie;
        requestParams = params;
        // Headers are cleared first because the client is shared, and otherwise a cookie set for
        // an earlier request would be sent again. The Cookie header is added only for a non-empty
        // cookie.
        client.removeAllHeaders();
        if (cookie != null && !cookie.isEmpty()) client.addHeader("Cookie", cookie);
        client.get(command, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                handleError(command);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                handleSuccess(response, command);
            }
        });
    }

    /**
     * Same as sendGet, except that success goes through handleRawSuccess. Nothing reaches the
     * listener on the onFailure callback.
     */
    public void sendGetSinfo(final String command, String cookie, RequestParams params) {
        Log.d("Logos", "generalGetSINFO " + command);
        // These fields mark the request as a plain get, so a retry from the dialog goes through
        // sendGet and handleSuccess rather than this method's handlers.
        requestMethod = "get";
        requestPath = command;
        this.cookie = cookie;
        requestParams = params;
        client.removeAllHeaders();
        if (cookie != null && !cookie.isEmpty()) client.addHeader("Cookie", cookie);
        client.get(command, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                handleRawSuccess(response, command);
            }
        });
    }

    public void get(final String command, RequestParams params) {
        // The cookie is built from three stored preferences at call time, in the form
        // CITY_USER=<city_id>;api_browser_key=<key>;api_token=<token>.
        String cookie = "CITY_USER=" + preferences.readValue("city_id") +
                ";api_browser_key=" + preferences.readValue("api_browser_key") +
                ";api_token=" + preferences.readValue("api_token");
        Log.d("Logos", "get " + command);
        getWithCookie(command, cookie, params);
    }

    public void getWithCookie(String command, String cookie, RequestParams params) {
        // command becomes the value of the command query parameter. The full URL is what sendGet
        // records as requestPath, and handleSuccess or handleError cut it back to the bare
        // command.
        String serverPart = "https://prod.taxi.example/service/index_client.php?command=";
        sendGet(serverPart + command, cookie, params);
    }

    public void getWithUserCookie(String url, RequestParams params) {
        String cookie = "CITY_USER=" + preferences.readValue("city_id") +
                ";api_browser_key=" + preferences.readValue("api_browser_key") +
                ";api_token=" + preferences.readValue("api_token");
        // url is used as given, with no server prefix.
        sendGetSinfo(url, cookie, params);

    }

    public void post(final String command, RequestParams params) {
        Log.d("Logos", "post "+ command);
        requestMethod = "post";
        // Unlike the GET path, requestPath holds the bare command here, because a retry calls post
        // again and post adds the server prefix itself.
        requestPath = command;
        requestParams = params;
        preferences = new OrderPrefs(context);

        client.removeAllHeaders();
        client.addHeader("Cookie", "CITY_USER=" + preferences.readValue("city_id") +
                ";api_browser_key=" + preferences.readValue("api_browser_key") +
                ";api_token=" + preferences.readValue("api_token"));

        String serverPart = "https://prod.taxi.example/service/index_client.php?command=";

        client.post(serverPart + command, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                handleError(command);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                handleSuccess(response, command);
            }
        });
    }

    public void showErrorDialog() {
        View view = createErrorView();
        errorDialog = new Dialog(context);
        errorDialog.setContentView(view);
        // The dialog closes on back press or on a touch outside it.
        errorDialog.setCancelable(true);
        errorDialog.setCanceledOnTouchOutside(true);
        // A transparent window background leaves only the inflated layout visible.
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_check:
                if (errorDialog != null) errorDialog.dismiss();
                progressDialog = new Dialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.dialog_progress);
                TextView textView = (TextView) progressDialog.findViewById(R.id.progressText);
                textView.setText(context.getString(R.string.dialog_request_repeat));
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                // Replays the last recorded request. A request last sent by sendGetSinfo is
                // replayed through sendGet.
                if (requestMethod.equals("get")) sendGet(requestPath, cookie, requestParams);
                else if (requestMethod.equals("post")) post(requestPath, requestParams);
                break;
            case R.id.btn_call:
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:+7-900-000-0001"));
                context.startActivity(callIntent);
                break;
            case R.id.btn_call2:
                Intent callIntent2 = new Intent(Intent.ACTION_DIAL);
                callIntent2.setData(Uri.parse("tel:+7-900-000-0002"));
                context.startActivity(callIntent2);
                break;
            case R.id.btn_call3:
                Intent callIntent3 = new Intent(Intent.ACTION_DIAL);
                callIntent3.setData(Uri.parse("tel:+7-900-000-0003"));
                context.startActivity(callIntent3);
                break;
            case R.id.btn_quit:
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case R.id.btn_settings:
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                break;
            default:
                break;
        }
    }
}
