/*
 * Each start launches a new thread that fetches generico.php from the base URL stored as
 * "urlgenerico" in the "news" preferences and parses the reply as a JSON object. The field keeps
 * only the latest thread, which onDestroy interrupts.
 */
package com.bridelin.picowell.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.bridelin.picowell.web.WebServices;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs while MainActivity is in the foreground: when started it asks generico.php, as Splash
 * does, whether the content changed and, when it did, clears the caches and re-arms every tab's
 * refresh. Stopping the service ends its work.
 */
public class Aggiornamento extends Service {
	private Thread thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		thread = new Thread() {
			@Override
			public void run() {
				controlla();
			}
		};
		thread.start();
		// Not sticky: if the process is killed, the system does not restart the service for this
		// command.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (thread != null)
			thread.interrupt();
		super.onDestroy();
	}

	private void controlla() {
		JSONObject jo = WebServices.getAll(WebServices.WebServicesRequest(
				getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "") + "generico.php"));
		// A failed request or unparsable reply gives null; either one, or an interrupt during the
		// fetch, ends the check with nothing changed.
		if (jo == null || Thread.currentThread().isInterrupted())
			return;
		SharedPreferences pref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		try {
			if (jo.getInt("Attivo") != 1)
				return;
			long timeAggiornamentoServer = jo.getLong("TimeAggiornamento");
			// With no stored time the default is -1, so any server time of 0 or more counts as
			// newer.
			if (timeAggiornamentoServer > pref.getLong("TimeAggiornamentoApp", -1)) {
				Log.i("aggiorna", "aggiorna " + timeAggiornamentoServer);
				ImageLoader.getInstance().clearDiscCache();
				ImageLoader.getInstance().clearMemoryCache();
				// clear() first drops every other mypref key, and commit writes synchronously on
				// this worker thread.
				pref.edit().clear()
						.putLong("TimeAggiornamentoApp", timeAggiornamentoServer)
						.putBoolean("aggiornaHome", true)
						.putBoolean("aggiornaContatti", true)
						.putBoolean("aggiornaNews", true)
						.putBoolean("aggiornaGallery", true)
						.putBoolean("aggiornaVetrina", true)
						.putString("playstore", jo.getString("PlayStore"))
						.putString("appstore", jo.getString("AppStore")).commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
