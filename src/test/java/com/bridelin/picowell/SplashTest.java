/*
 * Runs Splash with the content server up and checks what it decides from the server's general
 * data. It stores the base url and store link, and compares the server's time with
 * TimeAggiornamentoApp in "mypref" to decide whether cached tabs are dropped. It clears
 * preferences and shows a notice when the app is marked inactive, and it opens MainActivity once
 * even without a server or network.
 */
package com.bridelin.picowell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context = RuntimeEnvironment.getApplication();
	/**
	 * Splash's timestamps and per-tab aggiorna/wait flags live in this preference file.
	 */
	private SharedPreferences pref = context.getSharedPreferences("mypref", 0);

	@Before
	public void setUp() throws Exception {
		Host.startServer();
	}

	/**
	 * Runs Splash through its whole start-up and returns the intent it started next.
	 */
	private Intent splash() {
		return Host.nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
	}

	@Test
	public void newerContentClearsTheCacheAndRearmsTheTabs() {
		// A stored time of 1 is older than the server's, so Splash stores the newer time, sets
		// aggiornaHome and clears waitHome.
		pref.edit().putLong("TimeAggiornamentoApp", 1).putBoolean("aggiornaHome", false)
				.putBoolean("waitHome", true).commit();

		Intent next = splash();

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://appserver.example/app/",
				context.getSharedPreferences("news", 0).getString("urlgenerico", ""));
		assertTrue(pref.getLong("TimeAggiornamentoApp", -1) > 1);
		assertTrue(pref.getBoolean("aggiornaHome", false));
		assertFalse(pref.getBoolean("waitHome", false));
		assertEquals("https://play.example/picowell", pref.getString("playstore", ""));
	}

	@Test
	public void unchangedContentKeepsTheCache() {
		// Long.MAX_VALUE is never older than the server time, so the cache flags are left alone.
		pref.edit().putLong("TimeAggiornamentoApp", Long.MAX_VALUE).putBoolean("waitHome", true).commit();

		splash();

		assertTrue(pref.getBoolean("waitHome", false));
	}

	@Test
	public void inactiveAppClearsThePreferencesAndSaysSo() throws Exception {
		File content = folder.getRoot();
		// A general file with Attivo set to 0 is served from a temporary folder in place of the
		// usual content.
		Files.writeString(new File(content, "generico.json").toPath(), "{\"Attivo\": 0}");
		Host.useServer(Host.serve(content.getPath()));
		pref.edit().putBoolean("waitHome", true).commit();

		splash();

		assertFalse(pref.contains("waitHome"));
		assertEquals("Applicazione non più attiva", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnreachableServerOpensMainActivityOnce() {
		// Points Host at a server that cannot be reached.
		Host.useServer(1);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

		// The first MainActivity start is taken; once Splash finishes, no second start may be
		// queued.
		Host.nextStarted(splash);
		Host.idleUntil(splash::isFinishing);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void noNetworkSaysSoAndOpensMainActivity() {
		// No active network, so Splash warns and still moves on.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);

		Intent next = splash();

		assertEquals("Impossibile controllare gli aggiornamenti!", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
