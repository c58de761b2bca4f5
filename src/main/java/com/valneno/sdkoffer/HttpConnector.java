/*
 * A single blocking GET helper that every SDK request uses. Callers run it off the main thread and
 * take null as failure.
 */
package com.valneno.sdkoffer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/** The GET that the wall, the points and the banner send to their servers. */
public class HttpConnector {

	public HttpConnector() {
	}

	/** GETs url + params; answers the body, or null on any failure or a status other than 200. */
	public static String connectToURL(String url, String params) {
		HttpURLConnection conn = null;
		try {
			// The url must already end in "?" and params must start with a key, as in "connect?" +
			// "app_id=...".
			URL raw = new URL(url + params);
			// the query goes out percent-encoded, as Android's own client sends it
			URI uri = new URI(raw.getProtocol(), raw.getAuthority(), raw.getPath(), raw.getQuery(), null);
			conn = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
			// Both timeouts are 15 s, so a dead server makes the call return null instead of
			// hanging.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// A non-200 answer returns null before the body is read, so callers cannot tell a
			// server error from a network failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the response declares.
			return body.toString("UTF-8");
		} catch (Exception e) {
			OfferLog.e("HttpConnector", "request failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
