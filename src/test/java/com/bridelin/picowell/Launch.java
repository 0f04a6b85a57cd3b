package com.bridelin.picowell;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): Robolectric hosts it, the content server stand-in runs, Splash opens
 * MainActivity and the opening HOME screen is printed. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Host.startServer();
		MainActivity main = Host.launch();
		System.out.println("Tab:         " + ((TextView) main.findViewById(R.id.tab)).getText());
		System.out.println("Logo:        " + ((TextView) main.findViewById(R.id.logo)).getText());
		System.out.println("Sottotitolo: " + ((TextView) main.findViewById(R.id.sottotitolo)).getText());
		System.out.println("Descrizione: " + ((TextView) main.findViewById(R.id.descrizione)).getText());
	}
}
