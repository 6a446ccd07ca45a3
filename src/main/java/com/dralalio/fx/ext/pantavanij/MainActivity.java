/*
 * Provides the Cordova activity that hosts the web app and adds native support that the page calls
 * through a JavaScript bridge named "Android". The page calls JSHandler to toggle the menu key,
 * show or hide a loading dialog, write log lines, clear history and download files. The options
 * menu works the other way, running page functions such as goToPage through javascript: URLs. A
 * download runs on DownloadTask's background thread, saves the body as a private app file, then
 * hands it to a viewer through a content URI.
 */
package com.dralalio.fx.ext.pantavanij;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public class MainActivity extends CordovaActivity {
	private JSHandler jsHandler;
	/**
	 * Set only from the page through setMenuEnable and setMenuDisable; onKeyDown reads it to
	 * decide whether the menu key opens the menu.
	 */
	private boolean menuEnable = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init builds the Cordova WebView, so it must run before appView is used below.
		super.init();
		CookieManager.setAcceptFileSchemeCookies(true);
		CookieManager.getInstance().setAcceptCookie(true);

		super.loadUrl(Config.getStartUrl());

		jsHandler = new JSHandler(appView);
		appView.addJavascriptInterface(jsHandler, "Android");

		// invalidateOptionsMenu only exists from Honeycomb on; it makes the system rebuild the
		// menu by calling onCreateOptionsMenu.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}
	
	// Parses a dotted number; each dot shifts the part before it by two decimal places
	private long value(String s){
		// Example: "1.2.3" splits at the last dot into "1.2" and "3", and "1.2" gives 1*100+2 =
		// 102, so the result is 102*100+3 = 10203.
		s = s.trim();
		if(s.contains(".")){
			int decAt = s.lastIndexOf(".");
			return value(s.substring(0, decAt))*100+value(s.substring(decAt+1));
		} else {
			return Long.valueOf(s);
		}
	}

	@JavascriptInterface
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0 to 3 are the cases matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, 0, "Home").setIcon(R.drawable.home);
		menu.add(Menu.NONE, 1, 1, "Search").setIcon(R.drawable.search);
		menu.add(Menu.NONE, 2, 2, "PR List").setIcon(R.drawable.prlist);
		menu.add(Menu.NONE, 3, 3, "Logout").setIcon(R.drawable.logout);
		return true;
	}

	@Override
	@JavascriptInterface
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// When the menu is disabled this returns true, so the key is consumed and no menu
			// opens; when it is enabled, false leaves the key to the default handling.
			return !menuEnable;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	@JavascriptInterface
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			jsHandler.goToHome();
			break;
		case 1:
			jsHandler.goToSearch();
			break;
		case 2:
			jsHandler.goToPrList();
			break;
		case 3:
			jsHandler.logout();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Always true, so the menu is shown unchanged each time it opens.
		return true;
	}

	/**
	 * Methods the page calls through the bridge run off the UI thread, so any that touch views
	 * post their work with runOnUiThread.
	 */
	public class JSHandler {
		private WebView webview;

		private ProgressDialog dialog;

		JSHandler(WebView webview) {
			this.webview = webview;
		}

		@JavascriptInterface
		void goToPrList() {
			webview.loadUrl("javascript:goToPage('prListPage');");
		}

		@JavascriptInterface
		void goToHome() {
			webview.loadUrl("javascript:goToPage('homePage');");
		}

		@JavascriptInterface
		void goToSearch() {
			webview.loadUrl("javascript:goToPage('searchPage');");
		}

		@JavascriptInterface
		void logout() {
			webview.loadUrl("javascript:logout();");
		}

		@JavascriptInterface
		public void setMenuEnable() {
			menuEnable = true;
		}

		@JavascriptInterface
		public void setMenuDisable() {
			menuEnable = false;
		}

		@JavascriptInterface
		public void showLoadingMsg() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A new dialog is only created when none is showing, so repeated calls do not
					// stack dialogs.
					if (dialog == null || !dialog.isShowing())
						dialog = ProgressDialog.show(MainActivity.this, "", "Loading...");
				}
			});
		}

		@JavascriptInterface
		public void hideLoadingMsg() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dismissed dialog stays referenced, so the next showLoadingMsg sees it as
					// not showing and creates a fresh one.
					if (dialog != null)
						dialog.dismiss();
				}
			});
		}

		@JavascriptInterface
		public void openUrl(final String urlStr) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoadingMsg();
					// The task is started on the UI thread because AsyncTask must be executed
					// there.
					new DownloadTask().execute(urlStr);
				}
			});
		}

		@JavascriptInterface
		public void log(String msg) {
			Log.i("Pantavanij", msg);
		}

		@JavascriptInterface
		public void clearHistory() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.clearHistory();
				}
			});
		}

		class DownloadTask extends AsyncTask<String, Double, String> {
			String fileName;

			@Override
			protected String doInBackground(String... url) {
				HttpClient httpClient = getNewHttpClient();

				// The file name is the text after the last slash, e.g. ".../docs/report.pdf" gives
				// "report.pdf".
				fileName = url[0].substring(url[0].lastIndexOf('/') + 1, url[0].length());
				OutputStream outputStream = null;
				try {
					HttpGet httpget = new HttpGet(url[0]);
					HttpResponse response = httpClient.execute(httpget);
					// Returns null only on success; any non-null string is a status line or
					// exception text that onPostExecute shows as a toast.
					if (response.getStatusLine().getStatusCode() != 200)
						return response.getStatusLine().toString();
					// The whole body is held in memory, then written to the app's private files,
					// replacing any earlier file with the same name.
					byte[] bytes = EntityUtils.toByteArray(response.getEntity());
					outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
					outputStream.write(bytes);
					outputStream.flush();
					return null;
				} catch (Exception e) {
					return e.toString();
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
						}
					}
					// Each download builds its own client, so its connection manager is shut down
					// here whether the download worked or not.
					httpClient.getConnectionManager().shutdown();
				}
			}

			@Override
			protected void onProgressUpdate(Double... progress) {
				super.onProgressUpdate(progress);
			}

			@Override
			protected void onPostExecute(String result) {
				hideLoadingMsg();
				if (result == null) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// The URI's authority is the package name plus ".files", and the
					// read-permission flag lets the chosen viewer open it.
					Uri uri = Uri.parse("content://" + getPackageName() + ".files/" + Uri.encode(fileName));
					String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
					if (fileExt.equalsIgnoreCase("jpg") | fileExt.equalsIgnoreCase("jpeg")
							| fileExt.equalsIgnoreCase("png") | fileExt.equalsIgnoreCase("bitmap"))
						intent.setDataAndType(uri, "image/*");
					else if (fileExt.equalsIgnoreCase("xml") | fileExt.equalsIgnoreCase("txt")
							| fileExt.equalsIgnoreCase("csv"))
						intent.setDataAndType(uri, "text/*");
					else if (fileExt.equalsIgnoreCase("mp4") | fileExt.equalsIgnoreCase("3gp"))
						intent.setDataAndType(uri, "video/*");
					else if (fileExt.equalsIgnoreCase("pdf"))
						intent.setDataAndType(uri, "application/pdf");
					else if (fileExt.equalsIgnoreCase("doc"))
						intent.setDataAndType(uri, "application/msword");
					else if (fileExt.equalsIgnoreCase("docx"))
						intent.setDataAndType(uri,
								"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
					else
						intent.setDataAndType(uri, "text/*");
					try {
						startActivityForResult(intent, 10);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(MainActivity.this, "Can't open this file", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}

			public HttpClient getNewHttpClient() {
				try {
					// HTTPS host names are checked strictly; the client uses HTTP/1.1, UTF-8
					// content and ports 80 and 443.
					SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
					sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

					HttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "UTF-8");

					SchemeRegistry registry = new SchemeRegistry();
					registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					registry.register(new Scheme("https", sf, 443));

					ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

					return new DefaultHttpClient(ccm, params);
				} catch (Exception e) {
					// If building the configured client throws, a default client is returned so
					// the download still proceeds.
					return new DefaultHttpClient();
				}
			}
		}
	}
}
