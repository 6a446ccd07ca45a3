/*
 * Robolectric tests drive MainActivity through its WebView and through the JSHandler it registers
 * under the name Android, which is the same bridge the page's JavaScript calls. Each test builds a
 * fresh activity in start. The tests then check the start page, the menu items that call into the
 * page, the menu-key gate, the loading dialog, logging and history clearing, and file downloads.
 * Bridge calls run on a background thread, and the main looper is then idled so that UI work the
 * handler posts runs before any assertion. The download test runs a local HTTP server and polls
 * until the loading dialog closes.
 */
package com.dralalio.fx.ext.pantavanij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private WebView webView;
	private MainActivity.JSHandler android;

	@Before
	public void start() {
		// setup runs create, start, resume and visible, so the start page has already been loaded.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.appView;
		// This is the object registered with addJavascriptInterface under that name; a null here
		// means the activity added no bridge.
		android = (MainActivity.JSHandler) shadowOf(webView).getJavascriptInterface("Android");
	}

	@Test
	public void startsOnConfigPageWithBridge() throws Exception {
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		// The \A delimiter makes Scanner return the whole asset as one token.
		String page = new Scanner(activity.getAssets().open("www/index.html")).useDelimiter("\\A").next();
		assertTrue(page.contains("id=\"homePage\"") && page.contains("id=\"searchPage\"") && page.contains("id=\"prListPage\""));
		assertTrue(android != null && CookieManager.getInstance().acceptCookie());
	}

	@Test
	public void menuItemsCallThePage() {
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		String[] titles = { "Home", "Search", "PR List", "Logout" };
		int[] icons = { R.drawable.home, R.drawable.search, R.drawable.prlist, R.drawable.logout };
		String[] calls = { "goToPage('homePage')", "goToPage('searchPage')", "goToPage('prListPage')", "logout()" };
		assertEquals(4, menu.size());
		for (int i = 0; i < 4; i++) {
			MenuItem item = menu.getItem(i);
			assertEquals(titles[i], item.getTitle());
			// getCreatedFromResId checks that the icon came from the expected drawable resource.
			assertEquals(icons[i], shadowOf(item.getIcon()).getCreatedFromResId());
			assertTrue(activity.onOptionsItemSelected(item));
			// Each selection loads a javascript: URL, which is how the activity calls into the
			// page, so item order must match the arrays.
			assertEquals("javascript:" + calls[i] + ";", shadowOf(webView).getLastLoadedUrl());
		}
		// An item the menu did not create is not handled and returns false.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(9)));
	}

	@Test
	public void menuKeyIsSwallowedUntilThePageEnablesIt() {
		KeyEvent menuKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// Returning true consumes the key and keeps the menu hidden; once the page enables it,
		// false passes the key on to the default handling.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
		android.setMenuEnable();
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
		android.setMenuDisable();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
	}

	@Test
	public void loadingMessageShowsOnceAndHides() throws Exception {
		fromBridge(android::showLoadingMsg);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("Loading...", shadowOf((ProgressDialog) loading).getMessage());
		fromBridge(android::showLoadingMsg);
		// A second call must reuse the showing dialog rather than open another one.
		assertSame(loading, ShadowDialog.getLatestDialog());
		fromBridge(android::hideLoadingMsg);
		assertFalse(loading.isShowing());
	}

	@Test
	public void pageLogsAndClearsHistory() {
		android.log("signed in");
		assertEquals("signed in", ShadowLog.getLogsForTag("Pantavanij").get(0).msg);
		android.clearHistory();
		// The history clearing is posted to the main thread, so the looper is idled before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(webView).wasClearHistoryCalled());
	}

	@Test
	public void opensDownloadedFileByItsLastExtension() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket gives a port nothing listens on, so this download
		// fails to connect and no viewer is started.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		open("http://127.0.0.1:" + closedPort + "/PR-2026.12.pdf");
		assertNull(shadowOf(activity).getNextStartedActivity());

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().startsWith("/files/");
			// Paths under /files/ get 200 and four PDF-header bytes, and anything else gets 404,
			// which lets a failed download be checked against the copy saved earlier.
			exchange.sendResponseHeaders(found ? 200 : 404, 4);
			exchange.getResponseBody().write((found ? "%PDF" : "gone").getBytes());
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/PR-2026.12.pdf";
			open(url);
			// The file is saved under the URL's last segment, and its type comes from the final
			// extension, pdf, despite the extra dot.
			File file = activity.getFileStreamPath("PR-2026.12.pdf");
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("application/pdf", intent.getType());
			assertEquals("content", intent.getData().getScheme());
			assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			// Reading through the content resolver checks that the granted URI serves the saved
			// bytes.
			assertEquals("%PDF", new Scanner(activity.getContentResolver().openInputStream(intent.getData())).next());

			open(url.replace("/files/", "/gone/"));
			assertNull(shadowOf(activity).getNextStartedActivity());
			// A 404 starts no viewer and leaves the earlier file untouched.
			assertEquals("%PDF", new String(Files.readAllBytes(file.toPath())));

			// With checkActivities on, startActivity throws ActivityNotFoundException when nothing
			// resolves the intent, which drives the activity's toast path.
			shadowOf(activity.getApplication()).checkActivities(true);
			open(url);
			assertEquals("Can't open this file", ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop(0);
		}
	}

	// The page calls the bridge on a thread of its own
	private void fromBridge(Runnable call) throws InterruptedException {
		Thread bridge = new Thread(call);
		bridge.start();
		bridge.join();
		// Idling runs whatever the bridge posted to the main thread, such as showing or hiding the
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void open(String url) throws InterruptedException {
		fromBridge(() -> android.openUrl(url));
		Dialog loading = ShadowDialog.getLatestDialog();
		// Polls up to 200 times at 50 ms, about ten seconds, treating the latest dialog as the
		// loading one that openUrl showed.
		for (int i = 0; i < 200 && loading.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(loading.isShowing());
	}
}
