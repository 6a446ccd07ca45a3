package com.dralalio.fx.ext.pantavanij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
