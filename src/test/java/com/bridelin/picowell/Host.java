package com.bridelin.picowell;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part: the content server stand-in of stubs/appserver, run as its README says on a
 * free port with the JVM's proxy settings pointing the app at it, and the app started at Splash.
 */
public class Host {
	/** What the servers printed after starting: one "received SCRIPT {fields}" line a submission. */
	private static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
	private static int port;

	/** Points the app at the server with the shipped content, started once for this JVM. */
	public static synchronized void startServer() throws IOException {
		if (port == 0)
			port = serve(null);
		useServer(port);
	}

	/** Starts a server with the content of folder (null: the shipped one) and gives its port. */
	public static int serve(String folder) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/appserver/AppServer.java", "0");
		if (folder != null)
			builder.command().add(folder);
		final Process server = builder.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String first = out.readLine();
		assertNotNull("the content server did not start", first);
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					printed.add(line);
			} catch (IOException e) {
				// the server is gone
			}
		});
		reader.setDaemon(true);
		reader.start();
		return Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
	}

	public static void useServer(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	/** The fields of the last submission to script that a server printed, "" before any. */
	public static String received(String script) {
		synchronized (printed) {
			for (int i = printed.size() - 1; i >= 0; i--)
				if (printed.get(i).startsWith("received " + script + " "))
					return printed.get(i).substring(10 + script.length());
		}
		return "";
	}

	/** Waits until a server printed a submission to script holding part, and gives its fields. */
	public static String received(String script, String part) {
		idleUntil(() -> received(script).contains(part));
		return received(script);
	}

	/** The message of the last dialog shown, null before any. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Runs the main looper, as the device would, until condition holds (20 s at most). */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity that activity started, waiting for it. */
	public static Intent nextStarted(Activity activity) {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits until the view with id is shown in activity, and gives it. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T shown(Activity activity, int id) {
		idleUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
		return (T) activity.findViewById(id);
	}

	/** Selects tab index of main and gives its page, once the view with id is shown in it. */
	public static View tab(MainActivity main, int index, int id) {
		main.getActionBar().selectTab(main.getActionBar().getTabAt(index));
		idleUntil(() -> page(main, index) != null && page(main, index).findViewById(id).isShown());
		return page(main, index);
	}

	private static View page(MainActivity main, int index) {
		Fragment fragment = main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
		return fragment == null ? null : fragment.getView();
	}

	/** Launches the app at Splash and follows it into MainActivity, its HOME tab filled. */
	public static MainActivity launch() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup().get();
		shown(main, R.id.descrizione);
		return main;
	}

	/** Starts the activity that intent names, as the system does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		Class<T> type;
		try {
			type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
