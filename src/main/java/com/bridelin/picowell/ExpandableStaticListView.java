/*
 * ExpandableListView whose touch dispatch compares the row under the finger at press and at
 * release, and which never passes move events on.
 */
package com.bridelin.picowell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

public class ExpandableStaticListView extends ExpandableListView {
	private int mPosition;

	public ExpandableStaticListView(Context context) {
		super(context);
	}

	public ExpandableStaticListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableStaticListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	// Swallows move events and drops a release that ends on a different row
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// pointToPosition gives INVALID_POSITION off any row; the value is kept for the
			// release check.
			this.mPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			return super.dispatchTouchEvent(ev);
		case MotionEvent.ACTION_UP:
			int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (pos != mPosition) {
				// Clearing the pressed state and redrawing removes the highlight left by the down
				// event.
				setPressed(false);
				invalidate();
				return true;
			} else {
				super.dispatchTouchEvent(ev);
				return super.dispatchTouchEvent(ev);
			}
		case MotionEvent.ACTION_MOVE:
			return true;

		}
		return super.dispatchTouchEvent(ev);
	}
}
