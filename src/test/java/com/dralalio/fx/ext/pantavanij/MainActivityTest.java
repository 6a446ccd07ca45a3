package com.dralalio.fx.ext.pantavanij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;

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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private WebView webView;
	private MainActivity.JSHandler android;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.appView;
		android = (MainActivity.JSHandler) shadowOf(webView).getJavascriptInterface("Android");
	}

	@Test
	public void startsOnConfigPageWithBridge() throws Exception {
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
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
			assertEquals(icons[i], shadowOf(item.getIcon()).getCreatedFromResId());
			assertTrue(activity.onOptionsItemSelected(item));
			assertEquals("javascript:" + calls[i] + ";", shadowOf(webView).getLastLoadedUrl());
		}
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(9)));
	}

	@Test
	public void menuKeyIsSwallowedUntilThePageEnablesIt() {
		KeyEvent menuKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
		android.setMenuEnable();
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
		android.setMenuDisable();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
	}

	@Test
	public void loadingMessageShowsOnceAndHides() {
		android.showLoadingMsg();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("Loading...", shadowOf((ProgressDialog) loading).getMessage());
		android.showLoadingMsg();
		assertSame(loading, ShadowDialog.getLatestDialog());
		android.hideLoadingMsg();
		assertFalse(loading.isShowing());
	}

	@Test
	public void pageLogsAndClearsHistory() {
		android.log("signed in");
		assertEquals("signed in", ShadowLog.getLogsForTag("Pantavanij").get(0).msg);
		android.clearHistory();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(webView).wasClearHistoryCalled());
	}
}
