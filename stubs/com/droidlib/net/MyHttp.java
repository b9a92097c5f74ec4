// Replacement for the outside HTTP client library (not served by any registry): a plain GET over
// HttpURLConnection, so the JVM's proxy settings apply.
package com.droidlib.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyHttp {
	/** The body of a 200 answer, or null when the request fails or answers otherwise. */
	public InputStream doGet(String url, Map<String, String> headers) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (headers != null)
				for (Map.Entry<String, String> h : headers.entrySet())
					conn.setRequestProperty(h.getKey(), h.getValue());
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return conn.getInputStream();
		} catch (Exception e) {
			return null;
		}
	}
}
