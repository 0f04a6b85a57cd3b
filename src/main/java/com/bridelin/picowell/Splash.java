/*
 * Runs the splash screen and then always opens MainActivity. On each launch it empties the "news"
 * preferences, stores the server base URL there, and sets up the shared image loader once per
 * process. With a network, TaskAggiornamento fetches "generico.php" under that URL and compares
 * the server's update time with the one kept in "mypref". A newer time clears the image caches and
 * "mypref" and sets the refresh flags. Without a network, a plain thread waits three seconds
 * instead.
 */
package com.bridelin.picowell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bridelin.picowell.web.WebServices;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {

	/**
	 * "mypref" holds the stored update time, the refresh flags and the store links. The task below
	 * both reads and writes it.
	 */
	private SharedPreferences pref;
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		pref = this.getSharedPreferences("mypref", Context.MODE_PRIVATE);

		// Obtain activity
		activity = this;
		// hide action bar
		getActionBar().hide();

		// The clear runs first, so after launch "news" holds only the base URL. Other screens
		// build their request URLs from that value.
		getSharedPreferences("news", Context.MODE_PRIVATE).edit().clear().commit();
		
		getSharedPreferences("news", Context.MODE_PRIVATE).edit()
		.putString("urlgenerico", "http://appserver.example/app/").commit();

		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton. This guard keeps the configuration from the
		// first launch when Splash runs again.
		if (!imageLoader.isInited()) {
			// Five loader threads and a weak memory cache. The disc cache is capped at 2000 files
			// or 50 * 1024 * 1024 = 52,428,800 bytes, with files named by the MD5 of their URL.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					this).threadPoolSize(5).threadPriority(Thread.MAX_PRIORITY)
					.memoryCache(new WeakMemoryCache()).discCacheFileCount(2000)
					.discCacheSize(50 * 1024 * 1024)
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.build();
			ImageLoader.getInstance().init(config);
		}

		// check connection
		if (Utilities.networkStatus(this)) {
			// The task decides what to refresh, and its onPostExecute then opens MainActivity.
			new TaskAggiornamento(this).execute((Void) null);
			
			
		} else {
			Toast.makeText(this, "Impossibile controllare gli aggiornamenti!",
					Toast.LENGTH_LONG).show();
			// Off the UI thread, the screen waits 3000 ms and then moves on to MainActivity.
			Thread myThread = new Thread() // create a thread before you start
											// this activity
			{
				@Override
				public void run() {
					try {
						sleep(3000); // sleep for 3 seconds
						Intent i = new Intent(activity, MainActivity.class);
						startActivity(i);
						onDestroy();
						finish();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			myThread.start();
		}

	}

	public class TaskAggiornamento extends AsyncTask<Void, Void, Void> {

		private Long timeAggiornamentoServer;
		private Context context;
		private JSONObject jo;

		public TaskAggiornamento(Context c) {
			this.context = c;

			// -1 means no server time has been read yet. It is replaced only when "Attivo" is 1.
			this.timeAggiornamentoServer = (long) -1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("aggiorna",
					"aggiorna "
							+ pref.getLong("TimeAggiornamentoApp", -1));
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("home", "taskaggiornamento");			
			
				InputStream is = WebServices.WebServicesRequest(
						getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "")+"generico.php");
				if (is != null)
					Log.i("home", is.toString());
				jo = WebServices.getAll(is);
				if (jo != null) {
					SharedPreferences.Editor editor = pref.edit();
					try {
						if (jo.getInt("Attivo") == 1) {
							timeAggiornamentoServer = jo
									.getLong("TimeAggiornamento");
							// A missing stored time reads as -1, so on first run any server time
							// of 0 or more triggers a refresh. Example: stored 1000, server 1200
							// starts a refresh; server 1000 changes nothing.
							if (timeAggiornamentoServer > pref
									.getLong(
											"TimeAggiornamentoApp", -1)) {
								ImageLoader.getInstance().clearDiscCache();
								ImageLoader.getInstance().clearMemoryCache();
								// clear() removes every key in "mypref", including each screen's
								// cached JSON. The values put on this same editor after it
								// survive, because an editor applies clear() before its puts on
								// commit.
								editor.clear();
								editor.putLong(
										"TimeAggiornamentoApp",
										timeAggiornamentoServer);
								
								editor.putBoolean("aggiornaHome", true);
								editor.putBoolean("aggiornaContatti", true);
								editor.putBoolean("aggiornaNews", true);
								editor.putBoolean("aggiornaGallery", true);
								editor.putBoolean("aggiornaVetrina", true);
								editor.commit();
								
								Log.i("aggiorna",
										"aggiorna "
												+ pref.getLong(
														"TimeAggiornamentoApp",
														-1) + " "
												+
												timeAggiornamentoServer);
								// The store links go in a second commit. If either key is missing,
								// the JSONException skips both, but the new update time is already
								// saved.
								editor.putString("playstore",
										jo.getString("PlayStore"));
								editor.putString("appstore",
										jo.getString("AppStore"));
								editor.commit();

							}
						} else {
							// An "Attivo" value other than 1 wipes "mypref" and both image caches.
							pref.edit().clear().commit();
							ImageLoader.getInstance().clearDiscCache();
							ImageLoader.getInstance().clearMemoryCache();
							// Toasts must be shown from the UI thread
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getBaseContext(),
											"Applicazione non più attiva",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.i("home", jo.toString());
				} else {
					// onPostExecute opens MainActivity, as on every other path.
					Log.i("Splash", "json object null");
				}

			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.i("home", "taskaggiornamento");
			// onPostExecute runs on the UI thread after doInBackground, whatever branch was taken.
			// So a failed request still leads to MainActivity.
			Intent i = new Intent(context, MainActivity.class);
			startActivity(i);
			onDestroy();
			finish();

		}
	}

}
