/*
 * Hosts a five-page swipeable screen whose pages come from TabsPagerAdapter and are mirrored by
 * ActionBar tabs with custom views. Swiping selects the matching tab, and selecting a tab moves
 * the pager, recolors that tab's label and shows its title in the action bar's custom view. On
 * creation it sets up the shared image loader once per process. Then, if Google Play services are
 * available, it either registers with GCM in the background and stores the id under "regId" in the
 * "news" preferences, or sends an already stored id to the server through Registra. The
 * Aggiornamento service runs only between onResume and onPause, and the starting page comes from
 * the "news2" intent extra.
 */
package com.bridelin.picowell;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridelin.picowell.adapter.TabsPagerAdapter;
import com.bridelin.picowell.services.Aggiornamento;
import com.bridelin.picowell.web.Registra;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MainActivity extends FragmentActivity implements
		ActionBar.TabListener {

	private ViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private ActionBar actionBar;
	private TextView tabTitle;
	private Intent serviceIntent;
	/**
	 * Index of the page shown at start, read from the "news2" extra; it is 0 (HOME) when the extra
	 * is absent.
	 */
	private int news;
	/**
	 * Preferences file "mypref", where vetrinaContatti records which shop button opened the
	 * contacts screen.
	 */
	private SharedPreferences pref;
	private static final String TAG = "MainActivity";

	// Registration Code Start

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Used as the preference key under which getRegistrationId reads the stored app version code,
	 * not as a version number itself.
	 */
	private static final String PROPERTY_APP_VERSION = "1.0";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	protected String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private GoogleCloudMessaging gcm = null;

	/**
	 * GCM registration id, read from the "news" preferences in onCreate and overwritten on a
	 * background thread by registerInBackground.
	 */
	private String regid = null;

	private Context context = null;

	// Registration Code End

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Built once here so that onResume and onPause start and stop the same service.
		serviceIntent = new Intent(getApplicationContext(), Aggiornamento.class);
		news = getIntent().getIntExtra("news2", 0);
		context = this;

		Log.i("news2", news + "");
		Log.i("time",
				new GregorianCalendar(Locale.ITALY).getTimeInMillis() + "");

		pref = getSharedPreferences("mypref", MODE_PRIVATE);

		// ########### Universal Image loader ############
		if (!ImageLoader.getInstance().isInited()) {
			// ImageLoader is a process-wide singleton, so the isInited check stops re-created
			// activities from initializing it twice; the disc cache is capped at 2000 files and 50
			// MB (50 * 1024 * 1024 bytes), with file names made from the MD5 of the image URI.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					this)
					.threadPoolSize(5)
					.threadPriority(Thread.MAX_PRIORITY)
					.memoryCache(new WeakMemoryCache())
					.discCacheFileCount(2000)
					.discCacheSize(50 * 1024 * 1024)
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.build();
			ImageLoader.getInstance().init(config);
		}

		// ###############################################
		// Registration Code Start
		// ###############################################
		if (checkPlayServices()) {
			// Reached only when checkPlayServices returned true; otherwise no registration happens
			// at all.
			gcm = GoogleCloudMessaging.getInstance(this);

			// This local "news" preferences file shadows the "mypref" field; registerInBackground
			// writes the same file and "regId" key.
			SharedPreferences pref = getSharedPreferences("news", MODE_PRIVATE);

			regid = pref.getString("regId", "");

			Log.i("reg", regid + "---");

			// An empty id means none was ever stored, which triggers a fresh GCM registration;
			// otherwise the stored id is sent to the server again on every creation.
			if (regid.equals("")) {
				registerInBackground();
			} else {
				Log.d(TAG, "No valid Google Play Services APK found.");
				// Registra.reg does its work off the main thread here, and its result is not used.
				new AsyncTask() {

					@Override
					protected Object doInBackground(Object... params) {

						// aggiorno il server con RegId
						Registra.reg(regid, context);

						return null;
					}

					protected void onPostExecute(Object result) {

					};

				}.execute(null, null, null);
			}

		}

		// ###############################################
		// Registration Code END
		// ###############################################

		// Initialization
		viewPager = (ViewPager) findViewById(R.id.pager);

		viewPager.setPageMarginDrawable(R.drawable.divider);

		actionBar = getActionBar();
		actionBar.show();

		actionBar.setDisplayShowCustomEnabled(true);
		// The custom view holds the R.id.tab TextView that onTabSelected fills with the page
		// title.
		actionBar.setCustomView(R.layout.actionbar_style);

		// ActionBar up(home icon) REMOVE
		android.view.View homeIcon = findViewById(android.R.id.home);
		((View) homeIcon.getParent()).setVisibility(View.GONE);
		// Hiding both the home icon and its parent container leaves only the custom view visible.
		homeIcon.setVisibility(View.GONE);

		actionBar.setDisplayShowTitleEnabled(false);
		tabTitle = (TextView) findViewById(R.id.tab);

		// Adding Tabs
		newTab(R.drawable.ico_home, "HOME");
		// Tab order must match the page order of TabsPagerAdapter, because tab positions and pager
		// positions are used interchangeably.
		newTab(R.drawable.ico_vetrina, "Blog");
		newTab(R.drawable.ico_news, "Corsi");
		newTab(R.drawable.ico_gallery, "Marketing");
		newTab(R.drawable.ico_contatti, "Info");

		// getSupportFragmentManager() della libreria di supporto v4
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		// onTabSelected uses viewPager and tabTitle, so both are assigned before tabs are added
		// and tab navigation is turned on.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// on swiping the viewpager make respective tab selected
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// Keeps the tab bar in step when the user swipes; selecting the tab calls
			// onTabSelected, which sets the same pager item again.
			@Override
			public void onPageSelected(int position) {

				// on changing the page
				// make respected tab selected
				getActionBar().setSelectedNavigationItem(position);

			}
		});

		// A nonzero value fires onPageSelected, which selects the matching tab; for example,
		// "news2" = 3 opens MARKETING with its tab highlighted.
		viewPager.setCurrentItem(news);

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Moves the pager to the tab's position and shows its upper-case title, and each case turns
	 * that tab's label to the selected color; positions outside 0–4 only move the pager.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// on tab selected
		// show respected fragment view
		int pos = tab.getPosition();
		viewPager.setCurrentItem(tab.getPosition());

		switch (pos) {
		case 0:
			tabTitle.setText("HOME");

			// Testo Tab selezionato
			TextView txtTab = (TextView) tab.getCustomView().findViewById(
					R.id.txt_tab);

			txtTab.setTextColor(getResources().getColor(
					R.color.testo_tab_sel));

			break;
		case 1:
			tabTitle.setText("BLOG");

			// Testo Tab selezionato
			TextView txtTab2 = (TextView) tab.getCustomView().findViewById(
					R.id.txt_tab);

			txtTab2.setTextColor(getResources()
					.getColor(R.color.testo_tab_sel));
			break;
		case 2:
			tabTitle.setText("CORSI");

			// Testo Tab selezionato
			TextView txtTab3 = (TextView) tab.getCustomView().findViewById(
					R.id.txt_tab);

			txtTab3.setTextColor(getResources()
					.getColor(R.color.testo_tab_sel));
			break;
		case 3:
			tabTitle.setText("MARKETING");

			// Testo Tab selezionato
			TextView txtTab4 = (TextView) tab.getCustomView().findViewById(
					R.id.txt_tab);

			txtTab4.setTextColor(getResources()
					.getColor(R.color.testo_tab_sel));
			break;
		case 4:
			tabTitle.setText("INFO");

			// Testo Tab selezionato
			TextView txtTab5 = (TextView) tab.getCustomView().findViewById(
					R.id.txt_tab);

			txtTab5.setTextColor(getResources()
					.getColor(R.color.testo_tab_sel));
			break;
		}

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// reset the given tab's style
		int pos = tab.getPosition();
		viewPager.setCurrentItem(tab.getPosition());

		// Clears the background and returns the label to the unselected color, undoing the look
		// set by onTabSelected.
		tab.getCustomView().setBackgroundResource(R.color.trasparent);

		switch (pos) {
		case 0:

			// Testo Tab non seleziononato
			TextView txtTab = (TextView) tab.getCustomView().findViewById(
					R.id.txt_tab);

			txtTab.setTextColor(getResources().getColor(R.color.testo_tab));
			break;
		case 1:
			// Testo Tab non seleziononato
			TextView txtTab2 = (TextView) tab.getCustomView().findViewById(
					R.id.txt_tab);

			txtTab2.setTextColor(getResources().getColor(R.color.testo_tab));
			break;
		case 2:
			// Testo Tab non seleziononato
			TextView txtTab3 = (TextView) tab.getCustomView().findViewById(
					R.id.txt_tab);

			txtTab3.setTextColor(getResources().getColor(R.color.testo_tab));
			break;
		case 3:
			// Testo Tab non seleziononato
			TextView txtTab4 = (TextView) tab.getCustomView().findViewById(
					R.id.txt_tab);

			txtTab4.setTextColor(getResources().getColor(R.color.testo_tab));
			break;
		case 4:
			// Testo Tab non seleziononato
			TextView txtTab5 = (TextView) tab.getCustomView().findViewById(
					R.id.txt_tab);

			txtTab5.setTextColor(getResources().getColor(R.color.testo_tab));
			break;

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The result is ignored here; repeating the check lets an unrecoverable Play services
		// error finish the activity when it returns to the foreground.
		checkPlayServices();
		// The update service runs only while the activity is in the foreground, because onPause
		// stops it.
		startService(serviceIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("pausa", "pausa");

		stopService(serviceIntent);
	}

	// ############### Registration Code ###############

	// ### Check if Google Play Services are available on the device
	private boolean checkPlayServices() {

		int resultCode;
		boolean result = true;

		resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Any non-success code returns false; unrecoverable errors also finish the activity, while
		// recoverable ones only skip registration.
		if (resultCode != ConnectionResult.SUCCESS) {
			result = false;
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.d(TAG, "This device is not supported - Google Play Services.");
				finish();
			}

		}
		return result;

	}

	/*
	 * ### Gets the current registration Id for application on GCM service, if
	 * there is one. ### "" if the application should register.
	 */
	private String getRegistrationId(Context context) {

		// Reads preferences named after this class (see getGCMPreferences), not the "news" file
		// that onCreate uses.
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.d(TAG, "Registration ID not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear registration
		// ### Id because the registration Id is not guaranteed to work with the
		// ### new app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		// A missing stored version reads as Integer.MIN_VALUE, which will not match a normal
		// version code, so such an id is treated as absent.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.d(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/*
	 * ### Application's SharedPreferences.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/*
	 * ### Version code of the installed application.
	 */
	private static int getAppVersion(Context context) {
		// A lookup failure becomes an unchecked exception, so callers need no catch.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerInBackground() {

		new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				// gcm is normally set in onCreate; this covers the case where it is still null.
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				try {
					// register blocks on the network; on IOException the id is neither sent nor
					// saved, so "regId" stays empty and the next onCreate registers again.
					regid = gcm.register(SENDER_ID);
					Registra.reg(regid, context);
					SharedPreferences pref = getSharedPreferences("news",
							MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					// commit writes synchronously, which is acceptable because this already runs
					// off the main thread.
					editor.putString("regId", regid).commit();
					Log.d(TAG,
							"########################################");
					Log.d(TAG, "Current Device's Registration ID is: " + regid);
				} catch (IOException ex) {
					String msg = "Error :" + ex.getMessage();

				}
				return null;
			}

			protected void onPostExecute(Object result) {

			};

		}.execute(null, null, null);

	}

	/**
	 * Builds one tab from the tab_view layout with the given icon and label and this activity as
	 * listener, then appends it, so tabs take positions in call order.
	 */
	private void newTab(int immagine, String testo) {

		ActionBar.Tab tab = actionBar.newTab();

		// Set Custom view
		tab.setCustomView(R.layout.tab_view);

		ImageView imageView = (ImageView) tab.getCustomView().findViewById(
				R.id.imm_tab);
		imageView.setImageResource(immagine);

		TextView txt_tab = (TextView) tab.getCustomView().findViewById(
				R.id.txt_tab);
		txt_tab.setText(testo);
		tab.setTabListener(this);

		actionBar.addTab(tab);
	}

	/**
	 * Click handler for the shop buttons: it stores which one was pressed ("a" to "d") under
	 * "vetrinaContattiPage" in "mypref" before opening VetrinaContatti; any other view id leaves
	 * the previous value in place.
	 */
	public void vetrinaContatti(View v) {
		Intent vetrinaContatti = new Intent(this, VetrinaContatti.class);

		if (v.getId() == R.id.shop1)
			pref.edit().putString("vetrinaContattiPage", "a").commit();

		if (v.getId() == R.id.shop2)
			pref.edit().putString("vetrinaContattiPage", "b").commit();

		if (v.getId() == R.id.shop3)
			pref.edit().putString("vetrinaContattiPage", "c").commit();

		if (v.getId() == R.id.shop4)
			pref.edit().putString("vetrinaContattiPage", "d").commit();

		startActivity(vetrinaContatti);
	}
	
	/**
	 * Click handler that opens the Form screen.
	 */
	public void form(View v) {
		Intent vetrinaContatti = new Intent(this, Form.class);
		startActivity(vetrinaContatti);
	}
}
