/*
 * Shows full-size images in a swipeable CustomViewPager, reading their URLs as JSON array text
 * from the "images" extra and opening on the "position" extra. An anonymous PagerAdapter inflates
 * one page per array index, tags it, and gives its ImageView to the shared ImageLoader with an
 * ImageDisplay listener bound to that page's spinner.
 */
package com.bridelin.picowell;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Full-size images, one a page. "images" is the JSON array text of their URLs and "position" the
 * page to open on. Each page is tagged with its index, as CustomViewPager looks it up.
 */
public class Gallery extends Activity {
	private JSONArray images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		try {
			images = new JSONArray(getIntent().getStringExtra("images"));
		} catch (JSONException e) {
			// Text that does not parse as a JSON array leaves an empty array, so getCount is 0 and
			// no page is built.
			images = new JSONArray();
		}
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisc(true).cacheInMemory(true).build();
		CustomViewPager pager = (CustomViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = getLayoutInflater().inflate(R.layout.image, container, false);
				// The third page gets the tag "2", which findViewWithTag("2") matches.
				page.setTag(position + "");
				ImageView img = (ImageView) page.findViewById(R.id.img);
				ImageLoader.getInstance().displayImage(images.optString(position), img, options,
						new ImageDisplay(img, (ProgressBar) page.findViewById(R.id.spinner)));
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return images.length();
			}
		});
		// ViewPager clamps the index to the pages that exist, so a position past the end opens the
		// last page.
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}
}
