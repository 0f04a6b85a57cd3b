/*
 * Opens each detail screen from the intent that a tab row or button of a launched MainActivity
 * actually sends, then checks what the screen shows and what it sends. The screens covered are
 * course pages with attachments, sharing and gallery, marketing offers with a seat count, the shop
 * contacts and the voucher form. setUp starts the server and launches main. tapRow turns a list
 * row of a tab into its captured intent, and openRow turns that intent into a running activity.
 * Entries in the "mypref" preferences, keyed by a prefix plus the row's id, decide whether a
 * screen reads its cache or fetches again.
 */
package com.bridelin.picowell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens behind the tabs, each opened from the intent the app itself sends. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Context context = RuntimeEnvironment.getApplication();
	/**
	 * Launched fresh before each test; the tab helpers read its pages.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		main = Host.launch();
	}

	/** Taps a row of the list of tab index and gives the intent it sends. */
	private Intent tapRow(int index, int group, int child) {
		// The child view is built from the adapter and clicked directly, so the row's group need
		// not be expanded or laid out.
		ExpandableListView list = (ExpandableListView) Host.tab(main, index, R.id.list).findViewById(R.id.list);
		list.getExpandableListAdapter().getChildView(group, child, false, null, list).performClick();
		return Host.nextStarted(main);
	}

	/** Taps a row of the list of tab index and opens the screen it asks for. */
	private <T extends Activity> T openRow(int index, int group, int child) {
		// The activity type is inferred from the variable it is assigned to, so a wrong row fails
		// with a cast error.
		return Host.open(tapRow(index, group, child));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void corsiIdShowsTheCourseWithItsAttachmentsAndGallery() throws Exception {
		// Tab 2 is Corsi; group 1, child 0 is a course with a link attachment and a two-image
		// gallery.
		CorsiId corso = openRow(2, 1, 0);
		Host.shown(corso, R.id.cont);

		assertEquals("Leadership in SPA", text(corso, R.id.categoria));
		assertEquals("Management", text(corso, R.id.tab));
		assertEquals("Guidare il team di un centro benessere.", text(corso, R.id.contenuto));
		// This course has no video attachment, so its row is hidden.
		assertEquals(View.GONE, visibility(corso, R.id.allegatoVideo));
		corso.findViewById(R.id.allegatoLink).performClick();
		Intent web = Host.nextStarted(corso);
		assertEquals("http://appserver.example/app/programma.pdf", web.getStringExtra("url"));
		corso.findViewById(R.id.cond_sms).performClick();
		// Sharing goes out through a chooser, so the text sits in the intent wrapped as
		// EXTRA_INTENT. The text is a header, the upper-cased title and the store link that Splash
		// keeps in preferences.
		Intent share = Host.nextStarted(corso).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("News!\nLEADERSHIP IN SPA\nNew App:https://play.example/picowell",
				share.getStringExtra(Intent.EXTRA_TEXT));

		corso.findViewById(R.id.imm).performClick();
		Intent images = Host.nextStarted(corso);
		// The images travel as a JSON array string in the "images" extra, and the gallery pager
		// gets one page per element.
		assertEquals(2, new JSONArray(images.getStringExtra("images")).length());
		Gallery gallery = Host.open(images);
		assertEquals(2, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
		// The opened course is cached under "corsi" plus its id, here 1.
		assertTrue(context.getSharedPreferences("mypref", 0).getString("corsi1", "").contains("Leadership"));

		// The page of the attachment
		Web page = Host.open(web);
		assertEquals("http://appserver.example/app/programma.pdf",
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void aCourseWithNoGalleryOpensNothing() {
		// Group 1, child 1 is a course with no link and no gallery.
		CorsiId corso = openRow(2, 1, 1);
		Host.shown(corso, R.id.cont);

		assertEquals(View.GONE, visibility(corso, R.id.allegatoLink));
		corso.findViewById(R.id.imm).performClick();
		// Tapping the image area with no gallery starts nothing.
		assertNull(shadowOf(corso).getNextStartedActivity());
	}

	@Test
	public void aCourseOrItemThatCannotBeReadIsDownloadedAgainNextTime() {
		// Both intents are taken first, so their "id" extras can key the cache entries that are
		// overwritten with an unreadable "{}".
		Intent course = tapRow(2, 1, 0);
		Intent item = tapRow(3, 0, 0);
		context.getSharedPreferences("mypref", 0).edit().putString("corsi" + course.getStringExtra("id"), "{}")
				.putString("news" + item.getStringExtra("id"), "{}").commit();

		for (Intent intent : new Intent[] { course, item }) {
			// The first open reads the bad entry and shows no content; the second open shows it,
			// so the entry was not kept as good.
			assertEquals(View.GONE, visibility(Host.open(intent), R.id.cont));
			Host.shown(Host.open(intent), R.id.cont);
		}
	}

	@Test
	public void marketingIdWithRoomChecksAndSendsTheRequest() {
		// Tab 3 is Marketing; group 0, child 0 is an offer with seats left.
		MarketingId item = openRow(3, 0, 0);
		Host.shown(item, R.id.form2);
		assertEquals("Richiedi la tua giornata di prova", text(item, R.id.fraseform));
		String disponibili = text(item, R.id.disponibilità);
		// The regex keeps the number before "/5": a text ending in "> 4/5" gives 4.
		int liberi = Integer.parseInt(disponibili.replaceAll(".*> *(\\d+)/5", "$1"));

		type(item, R.id.nomeContatto, "Anna Bianchi");
		type(item, R.id.numeroContatto, "3339876543");
		type(item, R.id.indirizzoMailContatti, "anna@bianchi.example");
		type(item, R.id.testoMessaggio, "Mi interessa");
		// The view argument is unused by this path, so null is passed; the profession is still
		// empty, so the fields toast shows.
		item.invia(null);
		assertEquals("Compilare correttamente i campi.", ShadowToast.getTextOfLatestToast());

		type(item, R.id.professione_edit, "Estetista");
		item.invia(null);
		assertEquals("Accettare i termini di privacy.", ShadowToast.getTextOfLatestToast());

		((CheckBox) item.findViewById(R.id.privacy)).setChecked(true);
		item.invia(null);
		// privacy2=0 because this screen has only the one privacy box; id=1 is the offer's id.
		assertEquals("{nome=Anna Bianchi, telefono=3339876543, mail=anna@bianchi.example, messaggio=Mi interessa, "
				+ "professione=Estetista, privacy2=0, id=1}", Host.received("formrichiesta", "Anna"));
		// A successful send refreshes the count one lower, for example 4/5 to 3/5. The form stays
		// visible because seats remain.
		Host.idleUntil(() -> text(item, R.id.disponibilità).endsWith((liberi - 1) + "/5"));
		assertEquals(View.VISIBLE, visibility(item, R.id.form2));
	}

	@Test
	public void marketingIdFullOrMadeFullIsNotAvailable() {
		String nonDisp = "Siamo spiacenti, i posti sono esauriti: l’offerta non è più disponibile.";
		// Group 0, child 1 is already full at 0/3, so the sold-out text shows and form2 is hidden.
		MarketingId full = openRow(3, 0, 1);
		Host.shown(full, R.id.form);
		assertEquals(nonDisp, text(full, R.id.fraseform));
		assertTrue(text(full, R.id.disponibilità).endsWith("0/3"));
		assertEquals(View.GONE, visibility(full, R.id.form2));

		// Group 1, child 0 has one seat left; taking it turns 1/3 into 0/3 and gives the same
		// state as the full offer.
		MarketingId last = openRow(3, 1, 0);
		Host.shown(last, R.id.form2);
		assertTrue(text(last, R.id.disponibilità).endsWith("1/3"));
		type(last, R.id.nomeContatto, "Luca");
		type(last, R.id.numeroContatto, "3330000000");
		type(last, R.id.indirizzoMailContatti, "luca@example.it");
		type(last, R.id.testoMessaggio, "Un posto");
		type(last, R.id.professione_edit, "Manager");
		((CheckBox) last.findViewById(R.id.privacy)).setChecked(true);
		last.invia(null);
		Host.idleUntil(() -> text(last, R.id.disponibilità).endsWith("0/3"));
		assertEquals(nonDisp, text(last, R.id.fraseform));
		assertEquals(View.GONE, visibility(last, R.id.form2));
		assertTrue(Host.received("formrichiesta", "Luca").endsWith("id=3}"));
	}

	@Test
	public void shopContactsOpenTheirContactScreen() {
		// Tab 4 is Info; its shop2 button opens the shop list.
		Host.tab(main, 4, R.id.contenuto).findViewById(R.id.shop2).performClick();
		VetrinaContatti shops = Host.open(Host.nextStarted(main));
		ExpandableListView list = Host.shown(shops, R.id.list);
		assertEquals("Roma", list.getExpandableListAdapter().getGroup(0));

		list.getExpandableListAdapter().getChildView(0, 0, false, null, list).performClick();
		Intent intent = Host.nextStarted(shops);
		// The row passes its letter on; "b" matches the vetrinaContattiPage value that the Info
		// tab stores.
		assertEquals("b", intent.getStringExtra("lettera"));
		VetrinaContattiId shop = Host.open(intent);
		Host.shown(shop, R.id.cont);
		assertEquals("Picowell Roma", text(shop, R.id.categoria));
		// Phone taps start an intent with a tel: uri; the Facebook link opens the web screen
		// through its "url" extra.
		shop.findViewById(R.id.telLink).performClick();
		assertEquals("tel:06 222222", Host.nextStarted(shop).getDataString());
		shop.findViewById(R.id.fbLink).performClick();
		assertEquals("https://facebook.example/picowellb", Host.nextStarted(shop).getStringExtra("url"));

		// The second shop has no phone and no address, so those links are hidden and only the site
		// link remains.
		list.getExpandableListAdapter().getChildView(0, 1, false, null, list).performClick();
		VetrinaContattiId noPhone = Host.open(Host.nextStarted(shops));
		Host.shown(noPhone, R.id.cont);
		assertEquals(View.GONE, visibility(noPhone, R.id.telLink));
		assertEquals(View.GONE, visibility(noPhone, R.id.mapsLink));
		assertEquals(View.VISIBLE, visibility(noPhone, R.id.sitoLink));
	}

	@Test
	public void voucherFormChecksSendsOnceAndThenOnlySaysSo() {
		// Corsi row 0, 0 is the voucher button that opens Form.
		Intent intent = tapRow(2, 0, 0);
		Form form = Host.open(intent);
		// No privacy link before the Info tab loads: the text opens nothing
		form.findViewById(R.id.privacy_text).performClick();
		assertNull(shadowOf(form).getNextStartedActivity());

		type(form, R.id.nomeContatto, "Sara Verdi");
		type(form, R.id.numeroContatto, "021234");
		type(form, R.id.indirizzoMailContatti, "sara@verdi.example");
		type(form, R.id.cittaEdit, "Milano");
		type(form, R.id.ragioneSocialeEdit, "Verdi SPA");
		type(form, R.id.corsoEdit, "Leadership");
		form.invia(null);
		assertEquals("Compilare correttamente i campi.", ShadowToast.getTextOfLatestToast());

		// Role and centre are picked through radio dialogs; choice 0 fills the field as "Ruolo:
		// Titolare".
		choose(form, R.id.ruolo, 0);
		choose(form, R.id.centro, 1);
		assertEquals("Ruolo: Titolare", text(form, R.id.ruolo));
		form.invia(null);
		assertEquals("Accettare i termini di privacy.", ShadowToast.getTextOfLatestToast());

		((CheckBox) form.findViewById(R.id.privacy)).setChecked(true);
		((CheckBox) form.findViewById(R.id.privacy2)).setChecked(true);
		// Both privacy boxes are ticked, so privacy2=1; centre choice 1 is sent as
		// tipologiaspa=Day SPA.
		form.invia(null);
		Host.idleUntil(() -> "Form inviato correttamente, sarà contattato al più presto.".equals(Host.dialogMessage()));
		assertEquals("{nome=Sara Verdi, telefono=021234, mail=sara@verdi.example, corso=Leadership, "
				+ "ragioneSociale=Verdi SPA, citta=Milano, ruolo=Titolare, tipologiaspa=Day SPA, privacy2=1}",
				Host.received("formvaucher", "Sara"));

		// Reopening the same intent shows only the sent notice, so the form cannot be sent twice.
		Form again = Host.open(intent);
		assertEquals(View.GONE, visibility(again, R.id.cont));
		assertEquals(View.VISIBLE, visibility(again, R.id.inviato));
	}

	/** Taps the field with id and confirms choice number n of its dialog. */
	private static void choose(Form form, int id, int n) {
		// The dialog opened by the tap is the latest one; its radio group holds the choices and
		// conferma applies the chosen one.
		form.findViewById(id).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		RadioGroup group = (RadioGroup) dialog.findViewById(R.id.group);
		((RadioButton) group.getChildAt(n)).setChecked(true);
		dialog.findViewById(R.id.conferma).performClick();
	}
}
