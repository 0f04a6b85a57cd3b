/*
 * Every public method funnels into post, passing the script name and alternating field names and
 * values. reg and form catch the IOException and log it, while formVaucher and formRichiesta let
 * it reach their callers.
 */
package com.bridelin.picowell.web;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the device id and the forms to the scripts under "urlgenerico" of the "news"
 * preferences, as URL-encoded POST fields.
 */
public class Registra {

	/**
	 * Sends the GCM registration id; a failure is only logged.
	 */
	public static void reg(String regId, Context context) {
		try {
			post(context, "registra.php", "regId", regId);
		} catch (IOException e) {
			Log.e("Registra", "reg: " + e);
		}
	}

	/**
	 * Sends the contact form; true when the server took it.
	 */
	public static boolean form(String nome, String telefono, String mail,
			String messaggio, boolean privacy2, Context context) {
		try {
			post(context, "form.php", "nome", nome, "telefono", telefono,
					"mail", mail, "messaggio", messaggio, "privacy2",
					privacy2 ? "1" : "0");
			// Reached only when post returned, which it does only after a 200 answer.
			return true;
		} catch (IOException e) {
			Log.e("Registra", "form: " + e);
			return false;
		}
	}

	public static void formVaucher(String nome, String telefono, String mail,
			String corso, String ragioneSociale, String citta, String ruolo,
			String tipologiaspa, boolean privacy2, Context context)
			throws IOException {
		post(context, "formvaucher.php", "nome", nome, "telefono", telefono,
				"mail", mail, "corso", corso, "ragioneSociale", ragioneSociale,
				"citta", citta, "ruolo", ruolo, "tipologiaspa", tipologiaspa,
				"privacy2", privacy2 ? "1" : "0");
	}

	public static void formRichiesta(String nome, String telefono,
			String mail, String messaggio, String professione,
			boolean privacy2, String id, Context context) throws IOException {
		post(context, "formrichiesta.php", "nome", nome, "telefono", telefono,
				"mail", mail, "messaggio", messaggio, "professione",
				professione, "privacy2", privacy2 ? "1" : "0", "id", id);
	}

	/**
	 * Posts the name/value pairs to script; throws unless the server answers 200.
	 */
	private static void post(Context context, String script, String... campi)
			throws IOException {
		StringBuilder body = new StringBuilder();
		// Steps by pairs: names sit at even indexes with their values after them, so "privacy2",
		// "1" becomes privacy2=1, and later pairs are joined with &.
		for (int i = 0; i < campi.length; i += 2) {
			if (i > 0)
				body.append('&');
			body.append(campi[i]).append('=')
					.append(URLEncoder.encode(campi[i + 1], "UTF-8"));
		}
		String url = context.getSharedPreferences("news", Context.MODE_PRIVATE)
				.getString("urlgenerico", "") + script;
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Having a body to write makes HttpURLConnection send the request as POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the request and reads the status; anything but 200, even
			// another 2xx code, becomes an IOException.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(url + " answered "
						+ connection.getResponseCode());
		} finally {
			// Runs on success and failure alike, releasing the connection.
			connection.disconnect();
		}
	}
}
