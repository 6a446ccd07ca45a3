// Stand-in for Apache Cordova 3.x's Config, which no registry serves: the start page from res/xml/config.xml.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

public class Config {
	private static String startUrl;

	static void init(Activity activity) {
		XmlResourceParser xml = activity.getResources().getXml(
				activity.getResources().getIdentifier("config", "xml", activity.getPackageName()));
		try {
			while (xml.next() != XmlResourceParser.END_DOCUMENT) {
				if (xml.getEventType() == XmlResourceParser.START_TAG && xml.getName().equals("content"))
					startUrl = xml.getAttributeValue(null, "src");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			xml.close();
		}
	}

	public static String getStartUrl() {
		// With no content tag, or before init, startUrl is null and this stub throws, unlike
		// Cordova, which falls back to www/index.html.
		return startUrl.contains("://") ? startUrl : "file:///android_asset/www/" + startUrl;
	}
}
