/*
 * Each test starts from setUp's MainActivity, reached from Splash against the content server, and
 * adds the fragment under test straight to the activity's content view. Host runs the main looper
 * until views, stored preferences or started intents appear, so every check runs after the
 * fragment's background loading. Gesture tests feed hand-built MotionEvents directly to views, and
 * the gallery test opens the started intent as Gallery to check paging and zoom together.
 */
package com.bridelin.picowell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.bridelin.picowell.fragment.GalleryFragment;
import com.bridelin.picowell.fragment.NewsFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NewsFragment and GalleryFragment, which no tab shows, hosted in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HiddenFragmentsTest {
	/**
	 * Holds per-test files such as the empty news content, deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Starts the shipped-content server once per JVM; pointing the proxy at it again undoes an
		// earlier test's switch to another server.
		Host.startServer();
		main = Host.launch();
	}

	/**
	 * Adds fragment over the whole content view, then runs the looper until the view with id is
	 * shown.
	 */
	private <T extends View> T host(Fragment fragment, int id) {
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		return Host.shown(main, id);
	}

	@Test
	public void newsMarksTheSpecialOnesAndStoresTheReadIds() {
		ListView list = host(new NewsFragment(), R.id.newsList);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, first.findViewById(R.id.speciale).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.speciale).getVisibility());

		// Tapping must open MarketingId with the item's id and add that id to the "letti" set in
		// the news preferences.
		first.performClick();
		Intent intent = Host.nextStarted(main);
		assertEquals(MarketingId.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("id"));
		assertTrue(main.getSharedPreferences("news", 0).getStringSet("letti", null).contains("1"));
	}

	@Test
	public void newsThatCannotBeReadIsFetchedAgainNextTime() throws Exception {
		// The replacement server's news content is an empty "Notizie" list.
		Files.writeString(new File(folder.getRoot(), "news.json").toPath(), "{\"Notizie\": []}");
		Host.useServer(Host.serve(folder.getRoot().getPath()));
		NewsFragment news = new NewsFragment();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, news).commit();
		Host.idleUntil(() -> news.getView() != null);
		// The fragment must leave aggiornaNews true after this read, so the next one fetches
		// again.
		Host.idleUntil(() -> main.getSharedPreferences("mypref", 0).getBoolean("aggiornaNews", false));
		main.getSupportFragmentManager().beginTransaction().remove(news).commit();

		// The shipped-content server from setUp is still running; this only points the proxy back
		// at it.
		Host.startServer();
		ListView list = host(new NewsFragment(), R.id.newsList);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void galleryOpensThePhotoAmongAllTheFullSizeOnes() throws Exception {
		ExpandableListView grid = host(new GalleryFragment(), R.id.gridView);
		assertEquals("Eventi", grid.getExpandableListAdapter().getGroup(1));

		ViewGroup row = (ViewGroup) grid.getExpandableListAdapter().getChildView(1, 0, true, null, grid);
		row.getChildAt(0).performClick();
		Intent intent = Host.nextStarted(main);
		// Group 0 holds 2 photos, so Eventi's first photo has flat index 2.
		assertEquals(2, intent.getIntExtra("position", -1));
		JSONArray images = new JSONArray(intent.getStringExtra("images"));
		assertEquals("http://appserver.example/app/img/foto3.png", images.getString(2));
		// The images extra lists every full-size image, three in all, not only Eventi's.
		assertEquals(3, images.length());

		// The photo's page; no paging while its image is zoomed
		Gallery gallery = Host.open(intent);
		CustomViewPager pager = (CustomViewPager) gallery.findViewById(R.id.pager);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100)));
		View image = pager.findViewWithTag("2").findViewById(R.id.img);
		image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 120));
		// Two fingers start 80 px apart and spread to 200, then 320 px: a fourfold pinch, the most
		// MAX_ZOOM allows.
		image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 200));
		image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 260));
		image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 320));
		// Once the image is zoomed, the pager must neither intercept nor handle a new touch.
		assertFalse(pager.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100)));
		assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100)));
	}

	@Test
	public void aGalleryWithoutAFullSizeCategoryStillShows() {
		// Stored gallery data marked up to date, with Eventi's full-size entry a string instead of
		// an array; the category must still be listed.
		main.getSharedPreferences("mypref", 0).edit().putBoolean("aggiornaGallery", false)
				.putString("urlsGalleryMini", "[{\"Eventi\": [\"mini.png\"]}]")
				.putString("urlsGalleryGrandi", "[{\"Eventi\": \"\"}]").commit();
		ExpandableListView grid = host(new GalleryFragment(), R.id.gridView);
		assertEquals("Eventi", grid.getExpandableListAdapter().getGroup(0));
	}

	@Test
	public void galleryGridDropsAReleaseOnAnotherRow() {
		ExpandableListView grid = host(new GalleryFragment(), R.id.gridView);
		// Two laid-out rows are needed to measure the second one's centre.
		Host.idleUntil(() -> grid.getChildCount() > 1);
		// Half the first row's bottom is its centre, as the first row starts at the top.
		float first = grid.getChildAt(0).getBottom() / 2f;
		float second = (grid.getChildAt(1).getTop() + grid.getChildAt(1).getBottom()) / 2f;

		// Pressed on the "Sede" header, moved and released on the next row: no click
		assertTrue(grid.dispatchTouchEvent(touchAt(MotionEvent.ACTION_DOWN, first)));
		assertTrue(grid.dispatchTouchEvent(touchAt(MotionEvent.ACTION_MOVE, second)));
		grid.dispatchTouchEvent(touchAt(MotionEvent.ACTION_UP, second));
		// Runs the looper a second ahead so any pending click has been delivered before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(grid.isGroupExpanded(0));

		// Released where it was pressed: the header is clicked and its group collapses
		grid.dispatchTouchEvent(touchAt(MotionEvent.ACTION_DOWN, first));
		grid.dispatchTouchEvent(touchAt(MotionEvent.ACTION_UP, first));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(grid.isGroupExpanded(0));
	}

	/**
	 * Shared event clock; each built event is 20 ms later than the last, so a gesture sees rising
	 * times.
	 */
	private long time;

	/** A touch event with a finger at each of xs, all at height 200. */
	private MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
		}
		time += 20;
		// Each pointer id equals its index, and every event has down time 0.
		return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	private MotionEvent touchAt(int action, float y) {
		time += 20;
		return MotionEvent.obtain(0, time, action, 50, y, 0);
	}
}
