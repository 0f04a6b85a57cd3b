/*
 * Shows a flat list of news items, each with a title, HTML-rendered description, remote image and
 * a badge shown only for special items. Tapping an item saves its id in a "letti" string set in
 * the private "news" preferences, then opens MarketingId with the title and id as extras. Images
 * load through the same image loader, with a listener that swaps a progress spinner and the image
 * while loading.
 */
package com.bridelin.picowell.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridelin.picowell.ItemList;
import com.bridelin.picowell.MarketingId;
import com.bridelin.picowell.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NewsListAdapter implements ListAdapter {

	private ArrayList<ItemList> itemVetrinas;
	private Context context;
	/**
	 * Holds the "letti" set of read ids, shared with any other code that opens the "news"
	 * preferences.
	 */
	private SharedPreferences preferencesNews;

	public NewsListAdapter(Context context, ArrayList<ItemList> itemVetrinas) {
		this.context = context;
		this.itemVetrinas = itemVetrinas;

		preferencesNews = this.context.getSharedPreferences("news",
				Context.MODE_PRIVATE);
	}

	/**
	 * Observers are neither stored nor notified, so the list is not told when itemVetrinas
	 * changes.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

	public int getCount() {
		return itemVetrinas.size();
	}

	public Object getItem(int position) {
		return itemVetrinas.get(position);
	}

	/**
	 * The position doubles as the id, so ids follow the list order and are not tied to an item.
	 */
	public long getItemId(int position) {
		return position;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ItemList item = (ItemList) getItem(position);

		// A recycled convertView is reused. That is why the listener, background, texts and badge
		// visibility are all set again below for the current item.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_vetrina, null);
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),
						MarketingId.class);
				
				// Remember the ids of the news already read
				Set<String> letti = new HashSet<String>();
				// The set from getStringSet is copied into a new HashSet before adding, because
				// Android forbids changing the instance it returns. commit() writes synchronously
				// before the activity starts.
				letti = new HashSet<String>(preferencesNews.getStringSet("letti",letti));
				letti.add(item.getId());
				preferencesNews.edit().putStringSet("letti", letti).commit();
				
				Log.i("letti", letti.toString());
				v.setBackgroundResource(R.drawable.shape2);
				intent.putExtra("titolo",
						((TextView) v.findViewById(R.id.title)).getText());
				intent.putExtra("id", item.getId());
				Log.i("newsid", item.getTitolo());
				v.getContext().startActivity(intent);
			}
		});
		convertView.setBackgroundResource(R.drawable.shape2);
		((TextView) convertView.findViewById(R.id.title)).setText(item
				.getTitolo());
		((TextView) convertView.findViewById(R.id.description)).setText(Html
				.fromHtml(item.getDescr()));
		ImageView image = (ImageView) convertView.findViewById(R.id.immagine_vetrina);

		final ProgressBar bar = (ProgressBar) convertView
				.findViewById(R.id.bar);
		display(image, item.getUrl(), bar);

		// GONE must be set explicitly, otherwise a recycled row from a special item would keep its
		// badge.
		if (item.getSpeciale().equals("1")) {
			convertView.findViewById(R.id.speciale).setVisibility(View.VISIBLE);
		} else
			convertView.findViewById(R.id.speciale).setVisibility(View.GONE);

		return convertView;
	}

	public int getViewTypeCount() {

		return 1;
	}

	/**
	 * Always false, even when itemVetrinas has no items.
	 */
	public boolean isEmpty() {
		return false;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {

		return true;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public void display(final ImageView img, String url, final ProgressBar spinner) {

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true)
				.cacheInMemory(true).displayer(new FadeInBitmapDisplayer(0))
				.build();

		ImageLoader.getInstance().displayImage(url, img, defaultOptions,
				new ImageLoadingListener() {

					// While loading, the spinner replaces the image. On completion the image comes
					// back and the spinner hides. On failure only the spinner is hidden.
					public void onLoadingStarted(String imageUri, View view) {
						spinner.setVisibility(View.VISIBLE);
						img.setVisibility(View.GONE);

					}

					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						spinner.setVisibility(View.GONE);

					}

					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						spinner.setVisibility(View.GONE);
						img.setVisibility(View.VISIBLE);

					}

					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
	}

}
