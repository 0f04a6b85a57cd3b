/*
 * Maps each group position to a header string in listDataHeader and each header to its ItemList
 * rows in listDataChild, so every header needs an entry in that map. Child rows show the title,
 * the description rendered from HTML and an image loaded with OPTIONS. A tap starts
 * VetrinaContattiId when type is 2 and MarketingId for any other value, passing the title and the
 * item's id. OPTIONS is package-visible and is also used by the photo grid's thumbnails.
 */
package com.bridelin.picowell.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridelin.picowell.ImageDisplay;
import com.bridelin.picowell.ItemList;
import com.bridelin.picowell.MarketingId;
import com.bridelin.picowell.R;
import com.bridelin.picowell.VetrinaContattiId;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Items grouped under their category headers. type 1 opens MarketingId, type 2 opens
 * VetrinaContattiId with "lettera" set to page.
 */
public class ExpandibleListAdapter extends BaseExpandableListAdapter {

	// The course rows' image options.
	static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY).resetViewBeforeLoading(true)
			.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true).cacheInMemory(true)
			.displayer(new FadeInBitmapDisplayer(0)).build();

	private final Context context;
	private ArrayList<String> listDataHeader;
	private HashMap<String, ArrayList<ItemList>> listDataChild;
	private int type;
	/**
	 * Sent as the "lettera" extra, and only when type is 2.
	 */
	private String page;

	public ExpandibleListAdapter(Context context, ArrayList<String> listDataHeader,
			HashMap<String, ArrayList<ItemList>> listChildData, int tipo, String page) {
		this.context = context;
		this.listDataHeader = listDataHeader;
		this.listDataChild = listChildData;
		this.type = tipo;
		this.page = page;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Joins the group digits, "000" and the child digits: group 2, child 15 gives 2000015.
		return Long.parseLong(groupPosition + "000" + childPosition);
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		final ItemList item = (ItemList) getChild(groupPosition, childPosition);
		// Built fresh on every call, ignoring convertView, so each row's listener captures its own
		// item.
		View row = LayoutInflater.from(context).inflate(R.layout.item_vetrina, null);
		row.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),
						type == 2 ? VetrinaContattiId.class : MarketingId.class);
				if (type == 2)
					intent.putExtra("lettera", page);
				// The title extra is the text shown in the tapped row, read back from its TextView
				// rather than from item.
				intent.putExtra("titolo", ((TextView) v.findViewById(R.id.title)).getText());
				intent.putExtra("id", item.getId());
				v.getContext().startActivity(intent);
			}
		});
		((TextView) row.findViewById(R.id.title)).setText(item.getTitolo());
		((TextView) row.findViewById(R.id.description)).setText(Html.fromHtml(item.getDescr()));
		ImageView image = (ImageView) row.findViewById(R.id.immagine_vetrina);
		// The row's bar shows while the image loads and is hidden once loading completes or fails.
		ImageLoader.getInstance().displayImage(item.getUrl(), image, OPTIONS,
				new ImageDisplay(image, (ProgressBar) row.findViewById(R.id.bar)));
		return row;
	}

	public int getChildrenCount(int groupPosition) {
		return listDataChild.get(listDataHeader.get(groupPosition)).size();
	}

	public Object getGroup(int groupPosition) {
		return listDataHeader.get(groupPosition);
	}

	public int getGroupCount() {
		return listDataHeader.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// Same header layout as the photo grid; its text is the group's key string.
		View header = LayoutInflater.from(context).inflate(R.layout.categoria_vetrina, null);
		((TextView) header.findViewById(R.id.row_name)).setText((String) getGroup(groupPosition));
		return header;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
