package com.bridelin.picowell.web;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the content server's scripts.
 */
public class WebServices {

	/**
	 * The body of a GET on url, or null when the request fails or the server answers with an
	 * error.
	 */
	public static InputStream WebServicesRequest(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				return new ByteArrayInputStream(read(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.e("WebServices", url + ": " + e);
			return null;
		}
	}

	/**
	 * The JSON object read from is, or null when is is null, unreadable or not an object.
	 */
	public static JSONObject getAll(InputStream is) {
		String s = getAllString(is);
		if (s == null)
			return null;
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The text read from is (UTF-8), or null when is is null or unreadable.
	 */
	public static String getAllString(InputStream is) {
		if (is == null)
			return null;
		try {
			return new String(read(is), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	static byte[] read(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = is.read(buffer)) != -1;)
				out.write(buffer, 0, n);
		} finally {
			is.close();
		}
		return out.toByteArray();
	}
}
