/*
 * Checks MainActivity under Robolectric against the content server that Host starts before each
 * test. The action-bar tabs and the pager follow each other in both directions. The id kept in the
 * "news" preferences is sent to the "registra" script. The news2 extra picks the first page, and
 * the Aggiornamento service starts with the activity and is stopped on pause. The "news" and
 * "mypref" preference files are what the tests seed and read, so seeding has to come before the
 * activity is opened.
 */
package com.bridelin.picowell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.bridelin.picowell.services.Aggiornamento;
import com.bridelin.picowell.web.Registra;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Application context whose preference files the activity also uses; Robolectric gives each
	 * test a fresh application, so seeded values do not carry over between tests.
	 */
	private Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Each test launches or opens MainActivity, which talks to this server while it starts.
		Host.startServer();
	}

	/**
	 * The label lives in the txt_tab view of the tab's custom view, not in the tab's own text.
	 */
	private static String label(ActionBar.Tab tab) {
		return ((TextView) tab.getCustomView().findViewById(R.id.txt_tab)).getText().toString();
	}

	/**
	 * Selected and unselected tabs differ only by this text colour, testo_tab_sel against
	 * testo_tab.
	 */
	private static int colour(ActionBar.Tab tab) {
		return ((TextView) tab.getCustomView().findViewById(R.id.txt_tab)).getCurrentTextColor();
	}

	@Test
	public void fiveTabsInStepWithThePagerAndTheDeviceRegistered() {
		MainActivity main = Host.launch();
		ActionBar bar = main.getActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		TextView title = (TextView) main.findViewById(R.id.tab);

		assertEquals(5, bar.getTabCount());
		String[] labels = { "HOME", "Blog", "Corsi", "Marketing", "Info" };
		for (int i = 0; i < 5; i++)
			assertEquals(labels[i], label(bar.getTabAt(i)));
		assertEquals("HOME", title.getText().toString());
		int selected = main.getResources().getColor(R.color.testo_tab_sel);
		assertEquals(selected, colour(bar.getTabAt(0)));

		// Selecting from the bar must move the pager and upper-case the label into the title view:
		// tab 3, Marketing, gives page 3 and MARKETING.
		bar.selectTab(bar.getTabAt(3));
		assertEquals(3, pager.getCurrentItem());
		assertEquals("MARKETING", title.getText().toString());
		assertEquals(selected, colour(bar.getTabAt(3)));
		// The tab selected before returns to the plain colour, so only one tab carries the
		// selected colour.
		assertEquals(main.getResources().getColor(R.color.testo_tab), colour(bar.getTabAt(0)));

		// The reverse path: paging to 1 selects tab 1 and sets the title to BLOG.
		pager.setCurrentItem(1);
		assertEquals(1, bar.getSelectedNavigationIndex());
		assertEquals("BLOG", title.getText().toString());

		// The GCM id is stored and sent to the server
		String regId = context.getSharedPreferences("news", 0).getString("regId", "");
		// An empty id would mean nothing was stored, and the send check below would prove nothing.
		assertFalse(regId.isEmpty());
		Host.received("registra", "regId=" + regId);
	}

	@Test
	public void news2ExtraPicksTheFirstPage() {
		// The extra value 4 selects page 4, so the first page shown is Info.
		MainActivity main = Host.open(new Intent(context, MainActivity.class).putExtra("news2", 4));

		assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("INFO", ((TextView) main.findViewById(R.id.tab)).getText().toString());
	}

	@Test
	public void aStoredIdIsSentAgain() {
		// Both the id and the base url are stored before opening, so the start finds the id
		// already there and sends it to that server again.
		context.getSharedPreferences("news", 0).edit().putString("regId", "id-stored")
				.putString("urlgenerico", "http://appserver.example/app/").commit();

		Host.open(new Intent(context, MainActivity.class));

		Host.received("registra", "regId=id-stored");
	}

	@Test
	public void aggiornamentoRunsInTheForegroundAndRearmsTheTabsWhenContentChanged() throws Exception {
		MainActivity main = Host.launch();
		// The launch queued the Aggiornamento service; its intent is reused below to build and
		// start the service.
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(Aggiornamento.class.getName(), service.getComponent().getClassName());
		SharedPreferences pref = context.getSharedPreferences("mypref", 0);
		// -1 marks a missing time; the later wait needs the stored time to grow past this value.
		long before = pref.getLong("TimeAggiornamentoApp", -1);

		// Unchanged content: the tabs keep their content
		ServiceController<Aggiornamento> aggiornamento = Robolectric.buildService(Aggiornamento.class, service)
				.create().startCommand(0, 1);
		// With the server's content unchanged, the service leaves waitHome true, so home keeps its
		// cached content.
		Thread.sleep(1000);
		assertTrue(pref.getBoolean("waitHome", false));

		// A request raises a counter on the server, which changes its content
		Registra.formRichiesta("Anna", "1", "a@b.it", "ciao", "estetista", false, "1", context);
		aggiornamento.startCommand(0, 2);
		// The time only grows once the service has seen the changed content; it then sets
		// aggiornaHome and clears waitHome so home fetches again.
		Host.idleUntil(() -> pref.getLong("TimeAggiornamentoApp", -1) > before);
		assertTrue(pref.getBoolean("aggiornaHome", false));
		assertFalse(pref.getBoolean("waitHome", false));

		// Pausing the activity stops the service it started.
		main.onPause();
		assertEquals(Aggiornamento.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
