package com.bridelin.picowell;

import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): Robolectric hosts it with the content server stand-in running, Splash
 * opens MainActivity and what the opening HOME screen shows is printed. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Host.startServer();
		MainActivity main = Host.launch();
		ActionBar bar = main.getActionBar();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++)
			tabs.append(i == bar.getSelectedNavigationIndex() ? " [" : "  ")
					.append(text(bar.getTabAt(i).getCustomView(), R.id.txt_tab))
					.append(i == bar.getSelectedNavigationIndex() ? "]" : " ");
		View home = main.findViewById(R.id.contenuto);
		StringBuilder links = new StringBuilder();
		for (int id : new int[] { R.id.link1, R.id.link2, R.id.link3, R.id.link4 })
			if (home.findViewById(id).isShown())
				links.append("[").append(text(home, id)).append("] ");
		System.out.println("\n" + text(main.getWindow().getDecorView(), R.id.tab) + "\n" + tabs
				+ "\n\n" + text(home, R.id.logo) + "\n" + text(home, R.id.sottotitolo) + "\n" + links
				+ "\n" + text(home, R.id.descrizione) + "\n");
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
