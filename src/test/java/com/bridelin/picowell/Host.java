package com.bridelin.picowell;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The host's part: the content server stand-in of stubs/appserver, run as its README says on a
 * free port with the JVM's proxy settings pointing the app at it, and the app started at Splash.
 */
public class Host {
	/** What the server printed after starting: one "received SCRIPT {fields}" line a submission. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private static Process server;

	/** Starts the server once for this JVM, with the content of folder (null: the shipped one). */
	public static synchronized void startServer(String folder) throws IOException {
		if (server != null)
			return;
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/appserver/AppServer.java", "0");
		if (folder != null)
			builder.command().add(folder);
		server = builder.redirectErrorStream(true).start();
		final Process process = server;
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String first = out.readLine();
		assertNotNull("the content server did not start", first);
		String port = first.substring(first.lastIndexOf(' ') + 1);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					received.add(line);
			} catch (IOException e) {
				// the server is gone
			}
		});
		reader.setDaemon(true);
		reader.start();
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

	/** Launches the app at Splash and follows it into MainActivity, its first tab filled. */
	public static MainActivity launch() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup().get();
		idleUntil(() -> main.findViewById(R.id.contenuto) != null
				&& main.findViewById(R.id.contenuto).isShown());
		return main;
	}
}
