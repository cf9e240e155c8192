/*
 * Shows the web page given as the launching intent's data URI in a JavaScript-enabled WebView with
 * caching turned off. A non-cancelable progress dialog is shown while the page loads below 100%
 * and hidden at 100%. Page titles become the activity title. Links whose host is not the own site
 * are handed to other apps. A download is enqueued with DownloadManager as an APK, after a
 * completion receiver is registered. When the download completes, the receiver looks up its status
 * and local URI and opens the file with an ACTION_VIEW intent. The receiver is unregistered in
 * onDestroy.
 */
package com.syrelio.aist.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syrelio.aist.R;

import java.io.File;
import java.util.Locale;

public class BrowserActivity extends AppCompatActivity {

	/**
	 * Public, so other code can reach the WebView directly.
	 */
	public WebView webView;
	/**
	 * One shared dialog serves both page loading and pending downloads, so either path can show or
	 * dismiss it.
	 */
	private Dialog progressDialog;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ProgressDialog dialog = new ProgressDialog(this);
		progressDialog = new Dialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setContentView(R.layout.dialog_progress);
		final TextView text = progressDialog.findViewById(R.id.progressText);
		text.setText(getString(R.string.dialog_loading_text));
		Window window = progressDialog.getWindow();
		// A transparent window background leaves only the dialog_progress layout visible.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		FloatingActionButton fab = findViewById(R.id.fab);
		FloatingActionButton fabmts = findViewById(R.id.fab_mts);
		FloatingActionButton fabmeg = findViewById(R.id.fab_meg);
		FloatingActionButton fabbee = findViewById(R.id.fab_bee);

		Animation show_fabmts =  AnimationUtils.loadAnimation(getApplication(), R.anim.fabmts_show);
		Animation hide_fabmts =  AnimationUtils.loadAnimation(getApplication(), R.anim.fabmts_hide);
		Animation show_fabmeg =  AnimationUtils.loadAnimation(getApplication(), R.anim.fabmeg_show);
		Animation hide_fabmeg =  AnimationUtils.loadAnimation(getApplication(), R.anim.fabmeg_hide);
		Animation show_fabbee =  AnimationUtils.loadAnimation(getApplication(), R.anim.fabbee_show);
		Animation hide_fabbee =  AnimationUtils.loadAnimation(getApplication(), R.anim.fabbee_hide);

		// getData() must be non-null, because uri.toString() below is called without a check.
		Uri uri = getIntent().getData();
		webView = findViewById(R.id.webInstApp);
		WebSettings webSettings = webView.getSettings();
		webView.setVerticalScrollBarEnabled(true);
		webView.requestFocus();
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE together with clearCache(true) makes every visit fetch fresh content
		// instead of stored copies.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
		webView.loadUrl(uri.toString());
		webView.setWebChromeClient(new WebChromeClient(){
			// The dialog is re-shown on every update under 100 and dismissed only at exactly 100.
			public void onProgressChanged(WebView view, int progress) {
				if(progress < 100){
					progressDialog.show();
				}
				if(progress == 100){
					progressDialog.dismiss();
				}
			}

			public void onReceivedTitle(WebView view, String title) {
				BrowserActivity.this.setTitle(title);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning false keeps own-site navigation inside this WebView. Returning true
				// after the ACTION_VIEW attempt stops the WebView from loading foreign URLs
				// itself. If no app can take the intent, an error toast is shown.
				if (isOwnSite(url)) {
					// Own site: let the WebView load the page
					return false;
				}
				// Otherwise launch another Activity that handles URLs
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					MainActivity.showBottomToast(BrowserActivity.this, getResources().getString(R.string.error));
				}
				return true;
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The receiver is registered here rather than in onCreate, which is why onDestroy
				// tolerates it never having been registered.
				registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				// The MIME type is always set to the Android package type, whatever type the
				// server reported.
				request.setMimeType("application/vnd.android.package-archive");
				// The WebView's cookies for this URL and its user agent are copied onto the
				// request, so DownloadManager fetches the file with the same session as the page.
				String cookies = CookieManager.getInstance().getCookie(url);
				request.addRequestHeader("cookie", cookies);
				request.addRequestHeader("User-Agent", userAgent);
				request.setDescription("Загрузка файла...");
				request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
				request.allowScanningByMediaScanner();
				// The file is saved under the public Downloads folder, using the name guessed from
				// the URL, Content-Disposition and MIME type, the same name used as the title.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
				DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				dManager.enqueue(request);
				// The dialog stays up until downloadReceiver dismisses it on
				// ACTION_DOWNLOAD_COMPLETE.
				progressDialog.show();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The download receiver is registered only once a download starts.
		try {
			unregisterReceiver(downloadReceiver);
		} catch (IllegalArgumentException ignored) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home triggers back handling, and the item is then passed on to the superclass.
		switch (item.getItemId()){
			case android.R.id.home:
				onBackPressed();

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returning true without inflating anything keeps an options menu with no items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private static boolean isOwnSite(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		return host.equals("booking-site.example") || host.endsWith(".booking-site.example");
	}
	/**
	 * Reacts only to DownloadManager completion broadcasts. It opens the finished file and then
	 * closes the progress dialog shown when the download started.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				// If the extra is absent the id defaults to 0, and the query below is run with
				// that id.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

				handleDownloadComplete(context, downloadId);
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Queries DownloadManager for the single row with this id. The file is opened only when the
	 * status is STATUS_SUCCESSFUL and a local URI is present. Failed or vanished downloads are
	 * silently skipped.
	 */
	private void handleDownloadComplete(Context context, long downloadId) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);

		Cursor cursor = downloadManager.query(query);
		if (cursor.moveToFirst()) {
			int columnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int columnUri = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
			int columnType = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);

			int status = cursor.getInt(columnStatus);

			String uriString = cursor.getString(columnUri);
			String type = cursor.getString(columnType);

			if (status == DownloadManager.STATUS_SUCCESSFUL && uriString != null) {
				openDownloadedFile(context, Uri.parse(uriString), type);
			}
		}
		// The cursor is closed whether or not a row was found.
		cursor.close();
	}

	/**
	 * Opens the downloaded file with the type recorded by DownloadManager.
	 */
	private void openDownloadedFile(Context context, Uri uri, String type) {
		if (uri != null) {
			Uri apkUri = uri;
			// A file: URI is converted to a FileProvider content URI so another app can be granted
			// read access. Other schemes are passed unchanged.
			if ("file".equals(uri.getScheme())) {
				apkUri = FileProvider.getUriForFile(this,
						"com.syrelio.aistdriver.provider",
						new File(uri.getPath()));
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(apkUri, type);
			// The flag grants the receiving app temporary read access to the content URI.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				MainActivity.showBottomToast(BrowserActivity.this, getResources().getString(R.string.error));
			}
		}
	}

}
