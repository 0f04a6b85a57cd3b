/*
 * Lets the pager swipe only while the current page's image is not zoomed.
 */
package com.bridelin.picowell;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
	private boolean isPagingEnabled = true;
	private TouchImageView touchImageView;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Looks up the page tagged with the current index as a string, e.g. "2" for item 2, and
		// its TouchImageView.
		touchImageView = (TouchImageView) findViewWithTag(getCurrentItem() + "").findViewById(R.id.img);
		if (touchImageView.isNotZoomed())
			return super.onTouchEvent(event);
		else
			return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Not intercepting while zoomed lets the image keep its pan and pinch gestures.
		touchImageView = (TouchImageView) findViewWithTag(getCurrentItem() + "").findViewById(R.id.img);
		Log.i("zoom", touchImageView.isNotZoomed() + "");
		if (touchImageView.isNotZoomed())
			return super.onInterceptTouchEvent(event);
		else
			return false;
	}

	public void setPagingEnabled(boolean b) {
		isPagingEnabled = b;
	}
}
