/*
 * Shows one course, chosen by the "id" intent extra. The course JSON is read from the "mypref"
 * cache under "corsi" plus the id. When it is absent, TaskVetrina downloads it off the UI thread,
 * caches it and passes it to popola. popola fills the texts, image, attachment rows and share
 * buttons, and keeps the gallery array in images for gallery() to open later.
 */
package com.bridelin.picowell;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.picowell.web.WebServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CorsiId extends Activity {
	private ImageView imageView;
	private String id;
	private TextView titolo, categoria, contenuto;
	private ImageLoader imageLoader;
	private ProgressBar spinner;
	private SharedPreferences sharedPreferences;
	private String tipo;
	private LinearLayout link, img, video, mail, sms, cont;
	private ActionBar actionBar;
	/**
	 * JSON text of the course's galleria array, set by popola; null when the course has none,
	 * which makes gallery() do nothing.
	 */
	private String images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_id);
		tipo = getIntent().getStringExtra("tipo");
		imageView = (ImageView) findViewById(R.id.imm);
		titolo = (TextView) findViewById(R.id.categoria);
		contenuto = (TextView) findViewById(R.id.contenuto);
		spinner = (ProgressBar) findViewById(R.id.spinner);
		link = (LinearLayout) findViewById(R.id.allegatoLink);
		img = (LinearLayout) findViewById(R.id.allegatoImg);
		video = (LinearLayout) findViewById(R.id.allegatoVideo);
		mail = (LinearLayout) findViewById(R.id.cond_mail);
		sms = (LinearLayout) findViewById(R.id.cond_sms);
		cont = (LinearLayout) findViewById(R.id.cont);
		imageLoader = ImageLoader.getInstance();
		id = getIntent().getStringExtra("id");
		Log.i("corsiid", id + "");
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_style);
		categoria = (TextView) findViewById(R.id.tab);
		sharedPreferences = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		// With no "id" extra the key becomes "corsinull", since concatenating null yields the text
		// null; an empty string is the not-cached marker.
		String el = sharedPreferences.getString("corsi" + id, "");
		Log.i("corsi", el);
		// Use the cached course if present, otherwise download it
		if (el.equals("")) {
			// The download runs in the background; popola is reached from onPostExecute on the UI
			// thread.
			new TaskVetrina().execute();

		} else {
			popola(el);
		}
	}

	/**
	 * Opens the in-app Web activity with the url as given; unlike Form.goToUrl it neither skips
	 * empty values nor adds a scheme.
	 */
	private void goToUrl(String url) {
		Intent n = new Intent(getApplicationContext(), Web.class);
		n.putExtra("url", url);
		startActivity(n);
	}

	public void display(ImageView img, String url, ProgressBar spinner) {

		// Images are downsampled by powers of two and decoded as RGB_565, two bytes per pixel,
		// then cached on disk and in memory; the fade lasts 0 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true)
				.cacheInMemory(true)
				.displayer(new FadeInBitmapDisplayer(0)).build();

		imageLoader.displayImage(url, img, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});

	}

	/**
	 * Fills the screen from the course JSON. If a key is missing, the JSONException skips every
	 * later step: cont stays hidden and images keeps its old value. The cached copy is then
	 * dropped, so the next opening downloads the course again.
	 */
	private void popola(String el) {
		// Hidden here because popola ends both the download path and the cached path.
		if (spinner.getVisibility() == View.VISIBLE)
			spinner.setVisibility(View.GONE);
		try {
			// Final so the click listeners below can read the attachment links from it when
			// tapped, not when built.
			final JSONObject jo = new JSONObject(el);
			Log.i("prova", jo.getString("LinkAllegato").equals("") + " +");
			display(imageView, (String) jo.get("immagine"), null);
			// A category longer than 20 chars is cut to 20 plus "...": a 25-char title shows as 23
			// chars, while exactly 20 is shown whole.
			if (((String) jo.get("TitoloCategoria")).length() > 20)
				categoria.setText(((String) jo.get("TitoloCategoria"))
						.substring(0, 20) + "...");
			else
				categoria.setText((String) jo.get("TitoloCategoria"));
			titolo.setText((String) jo.get("Titolo"));
			// Contenuto holds HTML; fromHtml turns its tags into styled text.
			contenuto.setText(Html.fromHtml((String) jo.get("Contenuto")));

			// An empty link hides the row; otherwise the row stays visible and a tap opens the
			// link through goToUrl. The video and image rows below follow the same rule.
			if (jo.getString("LinkAllegato").equals(""))
				link.setVisibility(View.GONE);
			else {

				link.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							goToUrl(jo.getString("LinkAllegato"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			if (jo.getString("VideoAllegato").equals(""))
				video.setVisibility(View.GONE);
			else
				video.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							goToUrl(jo.getString("VideoAllegato"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			if (jo.getString("ImmagineAllegato").equals(""))
				img.setVisibility(View.GONE);
			else
				img.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							goToUrl(jo.getString("ImmagineAllegato"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			// ACTION_SENDTO with a bare mailto: URI targets apps that handle mailto. The subject
			// is the upper-cased title, a dash and the "logo" preference: title "Corso base" with
			// logo "X" gives "CORSO BASE-X".
			mail.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("mailto:"));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							titolo.getText().toString().toUpperCase() + "-"
									+ sharedPreferences.getString("logo", ""));
					// The body caps the title at min(length, 100) chars, so a short title is kept
					// whole and substring never runs past its end.
					emailIntent.putExtra(
							Intent.EXTRA_TEXT,
							"News!\n"
									+ titolo.getText()
											.toString()
											.toUpperCase()
											.substring(
													0,
													Math.min(titolo.getText()
															.toString()
															.length(), 100))
									+ "\nNew App:"
									+ sharedPreferences.getString("playstore",
											""));

					// An ActivityNotFoundException from starting the chooser becomes a toast.
					try {
						startActivity(Intent.createChooser(emailIntent,
								"Send mail..."));
						Log.i("Finished sending email...", "");
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(CorsiId.this,
								"There is no email client installed.",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			sms.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.putExtra(
							Intent.EXTRA_TEXT,
							"News!\n"
									+ titolo.getText()
											.toString()
											.toUpperCase()
											.substring(
													0,
													Math.min(titolo.getText()
															.toString()
															.length(), 100))
									+ "\nNew App:"
									+ sharedPreferences.getString("playstore",
											""));
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent,
							"Share with"));

				}
			});

			cont.setVisibility(View.VISIBLE);
			// Reset before the check so images is null unless this JSON has a non-empty galleria
			// array; an empty array counts as no gallery.
			images = null;
			if (jo.has("galleria") && jo.getJSONArray("galleria").length() > 0) {
				images = jo.getJSONArray("galleria").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sharedPreferences.edit().remove("corsi" + id).commit();
		}
	}

	/**
	 * Opens the Gallery activity with the galleria JSON text as the "images" extra; before popola
	 * finds a gallery the tap does nothing.
	 */
	public void gallery(View v) {
		if (images != null) {
			Intent intent = new Intent(this, Gallery.class);
			intent.putExtra("images", images);
			startActivity(intent);
		}
	}

	/**
	 * The up arrow enabled in onCreate behaves like the back button.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Downloads the course for the current id; elemento stays null unless a response stream was
	 * read.
	 */
	public class TaskVetrina extends AsyncTask<Void, Void, Void> {
		String elemento;
		JSONObject jo;

		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream is;
			SharedPreferences prefs = getSharedPreferences("news",
					Context.MODE_PRIVATE);
			// The base comes from the "urlgenerico" value of the "news" preferences; id "7"
			// appends "corsi.php?id=7" to it. With no base stored the url is just
			// "corsi.php?id=7".
			String url = prefs.getString("urlgenerico", "")
					+ "corsi.php?id="
					+ id;
			is = WebServices.WebServicesRequest(url);

			// A null stream leaves elemento null, so onPostExecute does nothing and the spinner
			// stays on screen.
			if (is != null) {

				elemento = WebServices.getAllString(is);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (elemento != null) {

				// The response is cached before parsing; if popola then fails it removes this
				// entry again.
				Editor editor = sharedPreferences.edit();
				editor.putString("corsi" + id, elemento);
				editor.commit();
				popola(elemento);

			}
		}

	}

}
