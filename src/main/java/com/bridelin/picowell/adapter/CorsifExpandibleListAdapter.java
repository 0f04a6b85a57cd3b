/*
 * Binds a list of header titles and their items to an expandable list, with an extra group in
 * front whose single child is a button row. Group n above zero maps to header n-1, and its
 * children come from the map entry for that header. Each item row shows a title, HTML-rendered
 * description and a remotely loaded image, and a tap opens one of two screens chosen by the type
 * passed to the constructor.
 */
package com.bridelin.picowell.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridelin.picowell.CorsiId;
import com.bridelin.picowell.ImageDisplay;
import com.bridelin.picowell.ItemList;
import com.bridelin.picowell.MarketingId;
import com.bridelin.picowell.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Group positions are shifted by one against listDataHeader because position 0 is the button
 * placeholder. For headers ["A","B"] there are 3 groups: 0 is the button, 1 shows "A" and 2 shows
 * "B".
 */
public class CorsifExpandibleListAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private ArrayList<String> listDataHeader;
	private HashMap<String, ArrayList<ItemList>> listDataChild;
	/**
	 * Chooses the screen opened on tap: 0 opens CorsiId and 1 opens MarketingId.
	 */
	private int type;

	public CorsifExpandibleListAdapter(Context context,
			ArrayList<String> listhashsubcatr,
			HashMap<String, ArrayList<ItemList>> listChildData, int tipo) {
		this.context = context;
		this.listDataHeader = listhashsubcatr;
		this.listDataChild = listChildData;
		// The log reads the first child of the first header, so construction requires at least one
		// header whose list has at least one item, else get(0) throws.
		Log.i("list",
				""
						+ String.valueOf(listDataChild.get(
								listDataHeader.get(0)).get(0)));
		type = tipo;

	}

	/**
	 * Group 0 has no data item, so null is returned for it. For other groups, the header at
	 * groupPosition-1 selects the child list.
	 */
	public Object getChild(int groupPosition, int childPosititon) {
		if (groupPosition == 0)
			return null;
		else {
			if (this.listDataChild.get(this.listDataHeader.get(groupPosition - 1)) == null)
				Log.i("Corsi", "null group");
			if (this.listDataChild.get(this.listDataHeader.get(groupPosition - 1))
					.get(childPosititon) == null)
				Log.i("Corsi", "null item");
			return this.listDataChild.get(this.listDataHeader.get(groupPosition - 1))
					.get(childPosititon);
		}
	}

	public long getChildId(int groupPosition, int childPosition) {
		if (childPosition == 0 && groupPosition == 0) {
			return 0;
		}
		// The id is built by joining the digits as text, so group 2, child 5 gives "2" + "000" +
		// "5", which parses to 20005.
		return Long.parseLong(groupPosition + "000" + childPosition);
	}

	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		Log.i("N", "" + childPosition);
		// A new row is inflated on every call and convertView is not reused.
		LayoutInflater infalInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View row;
		// Group 0 is a placeholder whose only child is the button row
		if (groupPosition == 0) {

			row = infalInflater.inflate(R.layout.button, null);

		} else {
			// The ItemList is final so the click listener below can read its id and title.
			final ItemList item = (ItemList) getChild(groupPosition, childPosition);
			

			row = infalInflater.inflate(R.layout.item_vetrina, null);
			row.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = null;
					switch (type){
					case 0:
						intent = new Intent(v.getContext(),
							CorsiId.class);
						break;
					case 1:
						intent = new Intent(v.getContext(),
								MarketingId.class);
						break;
					}
					// The title extra is read back from the tapped row's TextView, which holds the
					// item's title set below.
					intent.putExtra("titolo",
							((TextView) v.findViewById(R.id.title)).getText());
					intent.putExtra("id", item.getId());
					Log.i("vetrinaid", item.getTitolo());
					v.getContext().startActivity(intent);
				}
			});
			((TextView) row.findViewById(R.id.title)).setText(item
					.getTitolo());
			((TextView) row.findViewById(R.id.description))
					.setText(Html.fromHtml(item.getDescr()));
			
			ImageView image = (ImageView) row.findViewById(R.id.immagine_vetrina);
			final ProgressBar bar = (ProgressBar) row
					.findViewById(R.id.bar);
			display(image, item.getUrl(),bar);
		}
		return row;
	}

	public int getChildrenCount(int groupPosition) {
		// The placeholder group always reports one child, the button row.
		if (groupPosition == 0)
			return 1;
		else
			return this.listDataChild.get(this.listDataHeader.get(groupPosition - 1))
					.size();
	}

	public Object getGroup(int groupPosition) {
		return this.listDataHeader.get(groupPosition - 1);
	}

	public int getGroupCount() {
		// One more than the header count, to make room for the placeholder group at position 0.
		return this.listDataHeader.size() + 1;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// An empty View gives the placeholder group no visible header.
		if (groupPosition == 0)
			convertView = new View(context);
		else {
			String headerTitle = (String) getGroup(groupPosition);

			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = infalInflater.inflate(R.layout.categoria_vetrina, null);
			TextView lblListHeader = (TextView) convertView
					.findViewById(R.id.row_name);
			Log.i("NULL", "" + (lblListHeader == null));
			lblListHeader.setText(headerTitle);
		}

		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Images are scaled to the view's exact size, decoded as RGB_565, cached in memory and on
	 * disk, and shown with a zero-length fade. The view is cleared before each load. Progress is
	 * handed to an ImageDisplay built from the image and the spinner.
	 */
	public void display(ImageView img, String url, ProgressBar spinner){
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY)
		.resetViewBeforeLoading(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheOnDisc(true)
		.cacheInMemory(true)
		.displayer(new FadeInBitmapDisplayer(0))
		.build();
		
		ImageLoader.getInstance().displayImage(url, img, defaultOptions, new ImageDisplay(img, spinner));

	}

}
