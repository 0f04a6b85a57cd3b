/*
 * Checks the five tabs of MainActivity as reached from Splash: what each page shows from the
 * content server, and which intents its links and rows send. It also checks how the per-tab flags
 * in "mypref" steer fetching and caching: aggiorna marks a tab to fetch again, and wait lets
 * cached content show. Several tests seed those flags and cached values before Host.open, so a tab
 * shows stored content. Others point Host at a temporary folder or at an unreachable server, to
 * check that an unreadable or failed fetch leaves the cache usable. The field main is read by the
 * tab, webUrl and selectTab helpers, so each test sets it before calling them.
 */
package com.bridelin.picowell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The five tabs, each reached from Splash as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context = RuntimeEnvironment.getApplication();
	private SharedPreferences pref = context.getSharedPreferences("mypref", 0);
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
	}

	/**
	 * Uses the current main, so after reopening the activity the field must be reassigned first.
	 */
	private View tab(int index, int id) {
		return Host.tab(main, index, id);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Links to pages open the in-app web screen, which gets its address in the "url" extra.
	 */
	private String webUrl() {
		return Host.nextStarted(main).getStringExtra("url");
	}

	private void selectTab(int index) {
		main.getActionBar().selectTab(main.getActionBar().getTabAt(index));
	}

	@Test
	public void home() {
		main = Host.launch();
		View home = tab(0, R.id.contenuto);

		assertEquals("Picowell", text(home, R.id.logo));
		assertEquals("Formazione e marketing per centri benessere", text(home, R.id.sottotitolo));
		assertTrue(text(home, R.id.descrizione).startsWith("Picowell affianca SPA"));
		assertEquals("Chi siamo", text(home, R.id.link1));
		assertEquals("Listino", text(home, R.id.link3));
		// Only filled links are shown, and a blank spacer is shown or hidden with them.
		assertEquals(View.GONE, home.findViewById(R.id.link4).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.blank1).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.blank2).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.video).getVisibility());
		// The empty photo is left out
		assertEquals(2, ((android.widget.Gallery) home.findViewById(R.id.gallery)).getAdapter().getCount());

		home.findViewById(R.id.link2).performClick();
		assertEquals("http://www.picowell.example/servizi", webUrl());
	}

	@Test
	public void homeFillsAfterARotationDuringItsFetch() {
		// The MainActivity intent produced by a real Splash run.
		Intent intent = Host.nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTasks are held instead of run, so the home fetch stays pending while the activity
		// is recreated.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Host.idleUntil(() -> controller.get().findViewById(R.id.contenuto) != null);
		// Restores normal execution so tasks started after this point run.
		ShadowPausedAsyncTask.reset();

		// Recreates first and only then runs the held fetch; its result must still reach the new
		// instance, whose home page shows the logo.
		controller.recreate();
		held.forEach(task -> new Thread(task).start());
		main = controller.get();
		assertEquals("Picowell", text(tab(0, R.id.contenuto), R.id.logo));
	}

	@Test
	public void anAnswerTheTabsCannotReadIsFetchedAgainNextTime() throws Exception {
		// Copies the stub server's files, then overwrites each tab's script with a body that holds
		// only a logo and none of the fields the tabs read.
		for (File file : new File("stubs/appserver").listFiles(File::isFile))
			Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
		for (String script : new String[] { "home", "blog", "corsi", "marketing", "contatti" })
			Files.writeString(new File(folder.getRoot(), script + ".json").toPath(), "{\"Logo\": \"Picowell\"}");
		Host.useServer(Host.serve(folder.getRoot().getPath()));
		main = Host.open(Host.nextStarted(Robolectric.buildActivity(Splash.class).setup().get()));
		// Selecting tabs 1 to 4 makes every tab fetch at least once.
		for (int i = 1; i < 5; i++)
			selectTab(i);
		// A tab that cannot read its answer sets its aggiorna flag, so the next start fetches it
		// again.
		Host.idleUntil(() -> pref.getBoolean("aggiornaHome", false) && pref.getBoolean("aggiornaBlog", false)
				&& pref.getBoolean("aggiornaCorsi", false) && pref.getBoolean("aggiornaMarketing", false)
				&& pref.getBoolean("aggiornaContatti", false));

		// With the normal server back, every tab fills, which shows that none of them kept the bad
		// answer.
		Host.startServer();
		main = Host.open(new Intent(context, MainActivity.class));
		assertEquals("Picowell", text(tab(0, R.id.contenuto), R.id.logo));
		WebView web = (WebView) tab(1, R.id.webView).findViewById(R.id.webView);
		Host.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		tab(2, R.id.list);
		tab(3, R.id.list);
		assertEquals("Roma", text(tab(4, R.id.contenuto), R.id.shop2));
	}

	@Test
	public void aFailedRefreshShowsTheCachedCoursesAndContacts() {
		main = Host.launch();
		// The first load caches the courses and the contacts.
		tab(2, R.id.list);
		tab(4, R.id.contenuto);
		// As left by new content found while these fetches ran
		pref.edit().putBoolean("aggiornaCorsi", true).putBoolean("aggiornaContatti", true).commit();

		// With the server unreachable, both fetches fail and the tabs fall back to the cached
		// content despite the aggiorna flags.
		Host.useServer(1);
		main = Host.open(new Intent(context, MainActivity.class));
		tab(2, R.id.list);
		assertEquals("Via Roma 1,Milano,20100", text(tab(4, R.id.contenuto), R.id.indirizzo));
	}

	@Test
	public void homeVideoOpensTheYouTubeAppOrTheWebPage() {
		// Home is flagged as cached and not to be refreshed, with a video url, so it shows the
		// video block without fetching.
		context.getSharedPreferences("mypref", 0).edit().putBoolean("aggiornaHome", false)
				.putBoolean("waitHome", true).putBoolean("video", true)
				.putString("urlVideo", "https://www.youtube.com/watch?v=Pw_1-c9&feature=share").commit();
		main = Host.open(new Intent(context, MainActivity.class));
		View home = tab(0, R.id.video);
		// With a video, the photo gallery is hidden.
		assertEquals(View.GONE, home.findViewById(R.id.gallery).getVisibility());

		// Without a YouTube app installed, the tap opens the full url in the web screen.
		home.findViewById(R.id.videoImg).performClick();
		assertEquals("https://www.youtube.com/watch?v=Pw_1-c9&feature=share", webUrl());

		// Registering a launcher activity for the YouTube package makes the tap open vnd.youtube
		// with the v parameter up to the next '&'.
		ComponentName youtube = new ComponentName("com.google.android.youtube", "Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(youtube);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(youtube, launcher);
		home.findViewById(R.id.videoImg).performClick();
		assertEquals("vnd.youtube:Pw_1-c9", Host.nextStarted(main).getDataString());
	}

	@Test
	public void blogLoadsItsPageAndAPdfThroughAViewer() {
		main = Host.launch();
		WebView web = (WebView) tab(1, R.id.webView).findViewById(R.id.webView);
		Host.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals("http://appserver.example/app/blog.html", shadowOf(web).getLastLoadedUrl());

		// A cached blog entry whose url ends in .pdf is loaded through the docs viewer prefix
		// instead of directly.
		context.getSharedPreferences("mypref", 0).edit().putBoolean("aggiornaBlog", false)
				.putBoolean("waitBlog", true).putString("blog", "{\"url\":\"http://a.example/b.pdf\"}").commit();
		main = Host.open(new Intent(context, MainActivity.class));
		WebView pdf = (WebView) tab(1, R.id.webView).findViewById(R.id.webView);
		assertEquals("http://docs.google.com/gview?embedded=true&url=http://a.example/b.pdf",
				shadowOf(pdf).getLastLoadedUrl());
	}

	@Test
	public void corsiGroupsTheCoursesUnderTheVoucherButton() {
		main = Host.launch();
		ExpandableListView list = (ExpandableListView) tab(2, R.id.list).findViewById(R.id.list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		// Three course groups; the last one starts expanded, and group 0 holds the voucher row
		// that opens Form.
		assertEquals(3, adapter.getGroupCount());
		assertEquals("Management", adapter.getGroup(1));
		assertTrue(list.isGroupExpanded(2));
		adapter.getChildView(0, 0, false, null, list).performClick();
		assertEquals(Form.class.getName(), Host.nextStarted(main).getComponent().getClassName());

		adapter.getChildView(1, 1, false, null, list).performClick();
		Intent corso = Host.nextStarted(main);
		assertEquals(CorsiId.class.getName(), corso.getComponent().getClassName());
		assertEquals("2", corso.getStringExtra("id"));
		// The course row passes its id and title as extras to CorsiId.
		assertEquals("Gestione economica", corso.getCharSequenceExtra("titolo").toString());
	}

	@Test
	public void marketingGroupsTheItems() {
		main = Host.launch();
		ExpandableListView list = (ExpandableListView) tab(3, R.id.list).findViewById(R.id.list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		// Two marketing groups, the second expanded; its first row opens MarketingId with id "3".
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Eventi", adapter.getGroup(1));
		assertTrue(list.isGroupExpanded(1));
		adapter.getChildView(1, 0, false, null, list).performClick();
		Intent item = Host.nextStarted(main);
		assertEquals(MarketingId.class.getName(), item.getComponent().getClassName());
		assertEquals("3", item.getStringExtra("id"));
	}

	@Test
	public void infoShowsTheContactsAndOpensTheShops() {
		main = Host.launch();
		View info = tab(4, R.id.contenuto);

		assertEquals("Via Roma 1,Milano,20100", text(info, R.id.indirizzo));
		assertEquals("Segreteria  02 1234567", text(info, R.id.numeroTelefono));
		// No Twitter page in the contacts, so both its views are hidden.
		assertEquals(View.GONE, info.findViewById(R.id.twitterPage).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.tw).getVisibility());
		// The second number opens the dialer rather than calling.
		info.findViewById(R.id.telefono2).performClick();
		Intent dial = Host.nextStarted(main);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:333 7654321", dial.getData().toString());
		info.findViewById(R.id.sito).performClick();
		assertEquals("http://www.picowell.example", webUrl());

		Button shop2 = (Button) info.findViewById(R.id.shop2);
		assertEquals("Roma", shop2.getText().toString());
		// The button stores its letter "b" in vetrinaContattiPage before opening the shop list.
		shop2.performClick();
		assertEquals(VetrinaContatti.class.getName(), Host.nextStarted(main).getComponent().getClassName());
		assertEquals("b", context.getSharedPreferences("mypref", 0).getString("vetrinaContattiPage", ""));
	}

	@Test
	public void infoContactFormChecksAndSends() {
		main = Host.launch();
		View info = tab(4, R.id.contenuto);
		View invia = info.findViewById(R.id.invia);

		// With the fields empty, the warning is shown in a dialog, not a toast.
		invia.performClick();
		assertEquals("Attenzione!\nCampi non compilati correttamente.", Host.dialogMessage());

		((EditText) info.findViewById(R.id.nomeContatto)).setText("Mario Rossi");
		((EditText) info.findViewById(R.id.numeroContatto)).setText("3331234567");
		((EditText) info.findViewById(R.id.indirizzoMailContatti)).setText("mario@rossi.example");
		((EditText) info.findViewById(R.id.testoMessaggio)).setText("Vorrei informazioni");
		invia.performClick();
		assertEquals("Attenzione!\nAccettare i termini di privacy.", Host.dialogMessage());

		((CheckBox) info.findViewById(R.id.privacy)).setChecked(true);
		invia.performClick();
		Host.idleUntil(() -> "Form inviato correttamente, sarà contattato al più presto.".equals(Host.dialogMessage()));
		assertEquals("{nome=Mario Rossi, telefono=3331234567, mail=mario@rossi.example, "
				+ "messaggio=Vorrei informazioni, privacy2=0}", Host.received("form", "Mario Rossi"));

		// A send the server does not take is not reported as sent
		Host.useServer(1);
		invia.performClick();
		Host.idleUntil(() -> "Controllare la connessione!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void leavingInfoBeforeItsContactsArriveKeepsThem() {
		Intent intent = Host.nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
		// Info is selected and the activity destroyed before the contacts fetch can finish.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
		Host.shown(main, R.id.descrizione);
		selectTab(4);
		controller.pause().stop().destroy();

		// The fetch still finishes on its own and stores the contacts and waitContatti, so the
		// next start can show them.
		Host.idleUntil(() -> pref.getBoolean("waitContatti", false));
		assertEquals("Via Roma 1,Milano,20100", pref.getString("indirizzo", ""));
	}
}
