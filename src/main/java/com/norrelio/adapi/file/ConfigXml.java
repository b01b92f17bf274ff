package com.norrelio.adapi.file;

import android.util.Xml;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * A configuration file as /v2/task/exportConfiguration is written out: a userPref element
 * holding prop elements with a name and a value.
 */
public class ConfigXml {
	private final JSONArray mUserPref = new JSONArray();

	private ConfigXml() {
	}

	/**
	 * Returns null when the file can't be read or parsed.
	 */
	public static ConfigXml parse(URL url) {
		ConfigXml config = new ConfigXml();
		try (InputStream in = url.openStream()) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "userPref");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				parser.require(XmlPullParser.START_TAG, null, "prop");
				config.mUserPref.put(new JSONObject().put("name", parser.getAttributeValue(null, "name"))
						.put("value", parser.getAttributeValue(null, "value")));
				parser.nextTag();
			}
			parser.require(XmlPullParser.END_TAG, null, "userPref");
		} catch (Exception e) {
			return null;
		}
		return config;
	}

	/**
	 * {"userPref":[{"name":…,"value":…},…]}
	 */
	public JSONObject getUserPrefJSON() {
		try {
			return new JSONObject().put("userPref", mUserPref);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
