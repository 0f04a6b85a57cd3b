/*
 * Builds the photo grid from three collections it keeps as passed: keys orders the groups,
 * thumbnails maps each key to its thumbnail URLs, and allItem is the flat list of full-size URLs
 * handed to Gallery. getChildrenCount and getChildView split a group's thumbnails into rows with
 * the same COLUMNS arithmetic, so both must change together. Every row is built anew with its own
 * click listeners, each capturing its photo's flat index when the row is made.
 */
package com.bridelin.picowell.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.picowell.Gallery;
import com.bridelin.picowell.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Photo categories as groups, each with its thumbnails in rows of COLUMNS. A tap opens Gallery on
 * all the full-size images, at the photo's index among them: the categories flattened in key
 * order.
 */
public class ExpandibleGridAdapter extends BaseExpandableListAdapter {
	private static final int COLUMNS = 3;

	private final Context context;
	private ArrayList<String> keys;
	private HashMap<String, ArrayList<String>> thumbnails;
	private ArrayList<String> allItem;

	public ExpandibleGridAdapter(Context context, ArrayList<String> keys,
			HashMap<String, ArrayList<String>> thumbnails, ArrayList<String> allItem) {
		this.context = context;
		this.keys = keys;
		this.thumbnails = thumbnails;
		this.allItem = allItem;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return childPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ArrayList<String> foto = thumbnails.get(keys.get(groupPosition));
		// Index in allItem of the group's first photo
		int offset = 0;
		// Groups holding 2 and 4 photos put group 2's first photo at offset 6.
		for (int g = 0; g < groupPosition; g++)
			offset += thumbnails.get(keys.get(g)).size();
		// 100 dp in pixels: at density 2.0 each cell is 200 px tall.
		int size = (int) (100 * context.getResources().getDisplayMetrics().density);
		LinearLayout row = new LinearLayout(context);
		for (int c = 0; c < COLUMNS; c++) {
			final int index = childPosition * COLUMNS + c;
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Zero width with weight 1 splits the row evenly, and blank cells are still added so a
			// short last row keeps the same cell width.
			row.addView(image, new LinearLayout.LayoutParams(0, size, 1));
			// With 4 photos, row 1 covers indexes 3 to 5; only 3 exists, so the other two cells
			// stay blank and get no listener.
			if (index >= foto.size())
				continue;
			ImageLoader.getInstance().displayImage(foto.get(index), image,
					ExpandibleListAdapter.OPTIONS);
			final int position = offset + index;
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, Gallery.class);
					intent.putExtra("images", new JSONArray(allItem).toString());
					intent.putExtra("position", position);
					context.startActivity(intent);
				}
			});
		}
		return row;
	}

	public int getChildrenCount(int groupPosition) {
		// Rows are rounded up: 4 photos give (4 + 2) / 3 = 2 rows, 3 give 1, none give 0.
		return (thumbnails.get(keys.get(groupPosition)).size() + COLUMNS - 1) / COLUMNS;
	}

	public Object getGroup(int groupPosition) {
		return keys.get(groupPosition);
	}

	public int getGroupCount() {
		return keys.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		View header = LayoutInflater.from(context).inflate(R.layout.categoria_vetrina, null);
		((TextView) header.findViewById(R.id.row_name)).setText(keys.get(groupPosition));
		return header;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
