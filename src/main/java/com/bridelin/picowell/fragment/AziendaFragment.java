/*
 * Shows a home screen of text, a logo, up to four link buttons and either a photo gallery or a
 * video preview, all read back from the "mypref" preferences. onCreateView starts TaskHome when
 * "aggiornaHome" is set and the network is up. TaskHome downloads home.php in the background,
 * writes each field into the preferences and then calls popola to fill the views. Otherwise popola
 * runs at once, but only if "waitHome" records that content was shown before. The url array of
 * photo addresses is shared with ImageAdapter, which loads each address through the one
 * ImageLoader using the options built in onCreateView.
 */
package com.bridelin.picowell.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridelin.picowell.R;
import com.bridelin.picowell.Utilities;
import com.bridelin.picowell.Web;
import com.bridelin.picowell.web.WebServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AziendaFragment extends Fragment{
private SharedPreferences pref;
private JSONObject linkJson;
private JSONArray ja;
private ImageView logoImg;
private TextView descrizione,logo,sottotitolo;
/**
 * Photo addresses split on spaces from "homeUrls". An empty stored string still yields one empty
 * entry, because "".split(" ") returns an array of length 1.
 */
private String[] url;
private Gallery gallery;
private DisplayImageOptions defaultOptions;
private View rootView;
private LinearLayout contenuto;
private ProgressBar progressBar;
private Activity activity;
/**
 * Kept in layout order link1 to link4, so buttonLink can index this list with the same position as
 * the stored Link array.
 */
private ArrayList<Button> buttons; //link

private boolean aggiornato;

private ImageLoader imageLoader;
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	rootView = inflater.inflate(R.layout.activity_azienda_fragment,
			container, false);
	activity = getActivity();
	logoImg = (ImageView) rootView.findViewById(R.id.logoImg);
	descrizione = (TextView) rootView.findViewById(R.id.descrizione);
	sottotitolo = (TextView) rootView.findViewById(R.id.sottotitolo);
	logo = (TextView) rootView.findViewById(R.id.logo);
	contenuto = (LinearLayout) rootView.findViewById(R.id.contenuto);
	progressBar = (ProgressBar) rootView.findViewById(R.id.spinner);
	
	buttons = new ArrayList<Button>();
	buttons.add((Button)rootView.findViewById(R.id.link1));
	buttons.add((Button)rootView.findViewById(R.id.link2));
	buttons.add((Button)rootView.findViewById(R.id.link3));
	buttons.add((Button)rootView.findViewById(R.id.link4));
	
	imageLoader = ImageLoader.getInstance();//inizializza imageLoader
	pref = getActivity().getSharedPreferences("mypref", Context.MODE_PRIVATE);
	// Images are downsampled by powers of two and decoded as RGB_565, which uses two bytes per
	// pixel. They are cached on disc and in memory. Each view is reset before loading, so a reused
	// view does not keep showing its old image.
	defaultOptions = new DisplayImageOptions.Builder()
	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.cacheOnDisc(true)
	.resetViewBeforeLoading(true)
	.cacheInMemory(true).displayer(new FadeInBitmapDisplayer(0)).build();
	
	//inizializza la gallery
	url = pref.getString("homeUrls", "").split(" ");
	Log.i("url", url.length+" "+pref.getString("homeUrls", ""));

	//aggiornamento
	aggiornato = pref.getBoolean("aggiornaHome", true);
	// "aggiornaHome" defaults to true, so the first creation fetches. It is cleared before the
	// task starts so a view recreated during the fetch won't start a second one. TaskHome sets it
	// back to true when the response is null or incomplete.
	// Kept across a rotation, so the running TaskHome fills the new view.
	setRetainInstance(true);
	// When the device is offline the flag is left set, so the next creation of the view tries the
	// fetch again.
	if(aggiornato && Utilities.networkStatus(activity))
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("aggiornaHome", false);
		editor.apply();//salva l'aggiornamento dello status
	    new TaskHome().execute();
	}
	else if(pref.getBoolean("waitHome", false)) //se il contenuto è già stato scaricato
		popola();
	return rootView;
}

/**
 * Display a new image.
 * @param img a view elemento della gallery.
 * @param path path dell'immagine.
 * @param spinner progress bar dell'immagine.
 */
public void display(ImageView img, String path, final ProgressBar spinner)
{
	// Only completion hides the spinner; the failed and cancelled callbacks leave it as it is.
	imageLoader.displayImage(path, img, defaultOptions, new ImageLoadingListener(){

		@Override
		public void onLoadingCancelled(String imageUri, View view) {}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			spinner.setVisibility(View.GONE);
			}//rimuove lo spinner
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			spinner.setVisibility(View.VISIBLE);
			
		}});
}

/**
 * Carica le preferences.
 */
private void popola()
{
	//button
	if(!pref.getString("link", "").equals(""))
		{try {
			// Any parse or lookup error lands in the catch, leaving the remaining buttons as the
			// layout defines them.
			ja = new JSONArray(pref.getString("link", ""));
			// The buttons are filled only when exactly four entries are stored; any other count
			// leaves all four untouched.
			int length = ja.length(); //sono 4
			
			//contenuto
			if(length == 4)
				for(int i=0; i < 4; i++)   // da 0 a 3
					buttonLink(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	imageLoader.displayImage(pref.getString("logoImg", ""), logoImg, defaultOptions);
	// The description is stored as HTML and rendered through Html.fromHtml.
	descrizione.setText(Html.fromHtml(pref.getString("contenuto", "")));
	logo.setText(pref.getString("logo", ""));
	sottotitolo.setText(pref.getString("sottotitolo",""));
	// Split again here because TaskHome may have written a new "homeUrls" after onCreateView read
	// it.
	url = pref.getString("homeUrls", "").split(" ");
	//gallery
	gallery = (Gallery) rootView.findViewById(R.id.gallery);
	Log.i("Video", pref.getBoolean("video", false)+" "+pref.getString("urlVideo", ""));
	
	if(pref.getBoolean("video", false))
	{			
		gallery.setVisibility(View.GONE); //sostituisce la gallery con l'anteprima del video
		rootView.findViewById(R.id.video).setVisibility(View.VISIBLE);
		
		// The video box is sized to the screen width at a 640 by 396 ratio. For a width of 1080,
		// 1080*396/640 gives 668 after integer division. Multiplying first keeps the fraction from
		// being lost.
		Display display = activity.getWindowManager().getDefaultDisplay(); 
	    int width = display.getWidth();  // deprecated
	    
	    //proporzioni 640x396
	    rootView.findViewById(R.id.video).setLayoutParams(new LinearLayout.LayoutParams(width, width*396/640));
	    display((ImageView)rootView.findViewById(R.id.videoImg), pref.getString("imgAnteprima", ""), (ProgressBar) rootView.findViewById(R.id.spinnerImg));

		((ImageView)rootView.findViewById(R.id.videoImg)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = "";

				// cerca di prendere l'id del video
				String link = pref.getString("urlVideo", "");
				// The "&list", "&feature" and "&index" parameters are cut off so that the video id
				// ends the string.
				if (link.indexOf("&list") > -1)
					link = link.substring(0, link.indexOf("&list"));
				if (link.indexOf("&feature") > -1)
					link = link.substring(0, link.indexOf("&feature"));
				if (link.indexOf("&index") > -1)
					link = link.substring(0, link.indexOf("&index"));

				// Scans back from the end to the first character that is not a letter, digit, '-'
				// or '_'. For "...watch?v=abc_12-X" it stops at '=' and the id becomes "abc_12-X".
				// If no such character exists, the id stays empty.
				for (int i = link.length() - 1; i >= 0; i--) {
					if (!Character.isLetterOrDigit(link.charAt(i)) && link.charAt(i) != '-' && link.charAt(i) != '_') {
						id = link.substring(i + 1);
						break;
					}
				}

				Log.i("VIDEO", id + "");

				// apre il video con l'app YouTube se installata
				if (isAppInstalled("com.google.android.youtube")) {
					// The id is handed to the YouTube app through the vnd.youtube scheme. Without
					// the app, the full stored link opens in the Web activity instead.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
					intent.putExtra("force_fullscreen", true);
					activity.startActivity(intent);
				} else
					goToUrl(pref.getString("urlVideo", ""));
			}
		});
	}
    else
    {
	    Display display = activity.getWindowManager().getDefaultDisplay(); 
	    int width = display.getWidth();  // deprecated
	    gallery.setLayoutParams(new LinearLayout.LayoutParams(width, width*396/640));//proporzioni 640x396
		gallery.setAdapter(new ImageAdapter(activity));
    }
	// Content is revealed and the loading spinner removed only after every view has been filled.
	contenuto.setVisibility(View.VISIBLE);//rende visibile il contenuto
	if(progressBar.getVisibility() == View.VISIBLE)
		progressBar.setVisibility(View.GONE);
	// Marks that content was shown, so a later creation without a fetch can call popola again.
	if(!pref.getBoolean("waitHome", false))
		pref.edit().putBoolean("waitHome", true).commit();
	// imposta il flag per indicare che i contenuti sono stati scaricati
}
protected boolean isAppInstalled(String string) {
	// getLaunchIntentForPackage returns null when the package is not installed or has no
	// launchable activity.
	Intent mIntent = activity.getPackageManager().getLaunchIntentForPackage(string);
	if (mIntent != null) 
	    return true;
	else 
	    return false;
}

/**
 * Apre una pagina web nell'activity Web.
 * @param url del sito.
 */
private void goToUrl(String url)
{
	 Intent mIntent = new Intent(getActivity().getApplicationContext(), Web.class);
	 if(url.startsWith("http"))
		 mIntent.putExtra("url", url);
	 else
		 mIntent.putExtra("url", "http://"+url);
	 startActivity(mIntent);
}

/**
 * Assegna un link al pulsante specificato
 * in caso di Url null elimina il pulsante.
 * @param i 0 primo button ecc.
 */
private void buttonLink(final int i) throws JSONException //i=0,1,2,3
{
	// A button is used only when both Url and Nome are non-empty. A missing key makes getString
	// throw, which propagates to popola's catch and stops the remaining buttons from being set.
	if(!ja.getJSONObject(i).getString("Url").equals("") && !ja.getJSONObject(i).getString("Nome").equals("")) {
		linkJson = ja.getJSONObject(i);
		buttons.get(i).setText(linkJson.getString("Nome"));
		buttons.get(i).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//apre il link
				try {
					// Reads ja again at click time rather than linkJson, because each later
					// buttonLink call overwrites linkJson.
					goToUrl(ja.getJSONObject(i).getString("Url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// The spacer between buttons 2 and 3 (and blank1 between 0 and 1) appears only when the
		// earlier button of the pair is still visible. This works because popola handles the
		// indexes in ascending order.
		if(i == 3 && buttons.get(i-1).getVisibility() == View.VISIBLE && rootView.findViewById(R.id.blank2).getVisibility() == View.GONE)
			rootView.findViewById(R.id.blank2).setVisibility(View.VISIBLE);//visualizza lo spazio
		if(i == 1 && buttons.get(i-1).getVisibility() == View.VISIBLE && rootView.findViewById(R.id.blank1).getVisibility() == View.GONE)
			rootView.findViewById(R.id.blank1).setVisibility(View.VISIBLE);
	}
	else
	{
		//elimina l'elemento non contenete link
		buttons.get(i).setVisibility(View.GONE);
		// Hiding either button of a pair also hides that pair's spacer.
		if((i == 2 || i==3) && rootView.findViewById(R.id.blank2).getVisibility() != View.GONE)
			rootView.findViewById(R.id.blank2).setVisibility(View.GONE);
		if((i == 0 || i==1) && rootView.findViewById(R.id.blank1).getVisibility() != View.GONE)
			rootView.findViewById(R.id.blank1).setVisibility(View.GONE);
	}	
}


/**
 * Supplies one gallery view per entry of the shared url array.
 */
public class ImageAdapter extends BaseAdapter 
{
    int mGalleryItemBackground;
    private Context mContext;

    public ImageAdapter(Context c) {
        mContext = c;

        TypedArray a = mContext.obtainStyledAttributes(R.styleable.Gallery);
        mGalleryItemBackground = a.getResourceId(
                R.styleable.Gallery_android_galleryItemBackground, 0);
        // A TypedArray must be recycled after its values are read.
        a.recycle();
		imageLoader =  ImageLoader.getInstance();
    }

    @SuppressLint("ViewHolder")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Inflates and starts loading only for a new view. A recycled convertView is returned as
    	// it is, without loading the address for the new position.
    	if(convertView==null)
    	{
	        LayoutInflater inflater = activity.getLayoutInflater();
	        convertView = inflater.inflate(R.layout.image, parent, false);
	    	ImageView image = (ImageView) convertView.findViewById(R.id.img);
	    	final ProgressBar spinner = (ProgressBar) convertView.findViewById(R.id.spinner);
	    	if(url.length >= 1)
	    		{	    		
	    			Log.i("url", url[position]);
	    			display(image, url[position], spinner);
	    		}
    	}	
    	return convertView;
    }

    @Override
    public int getCount() {
        // The item count follows url, which popola resplits before setting this adapter.
        return url.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

public class TaskHome extends AsyncTask<Void, Void, Void> {
	JSONObject jo,jo2;
	InputStream is;
	// Whether content was shown before, so a failed fetch can show it again.
	boolean shown;

	@Override
	protected void onPreExecute() {
			// Remembers whether content was showing, then clears "waitHome". While the fetch runs,
			// both flags are false, so a recreated view neither fetches again nor fills itself
			// from half-written preferences.
			shown = pref.getBoolean("waitHome", false);
			pref.edit().putBoolean("waitHome", false).commit();
		}

	@Override
	protected Void doInBackground(Void... params) {
		// Reads the base address from the separate "news" preferences; this local shadows the
		// fragment's own preferences.
		SharedPreferences pref = activity.getSharedPreferences("news",
				Context.MODE_PRIVATE);
		String url = pref.getString("urlgenerico", "");
		is = WebServices.WebServicesRequest(url+"home.php");  
		if(is != null) Log.i("home", is.toString());
		jo = WebServices.getAll(is);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
			// salva nelle preferences
			String urls = "";
			SharedPreferences.Editor editor = pref.edit();
			// Runs on the main thread, so it can write preferences and touch views directly.
			if (jo != null) {
				try {
					editor.putString("sottotitolo", jo.getString("Sottotitolo"));
					editor.putString("logoImg", jo.getString("LogoImg"));
					editor.putString("logo", jo.getString("Logo"));
					editor.putString("contenuto", jo.getString("Contenuto"));
					// Only the exact string "si" enables the video preview.
					editor.putBoolean("video",
							(jo.getJSONObject("Video").getString("Mostra").equals("si") ? true : false) ); //si o no
					editor.putString("imgAnteprima", jo.getJSONObject("Video").getString("ImgAnteprima"));
					editor.putString("urlVideo", jo.getJSONObject("Video").getString(
							"Url"));
					// foto
					JSONArray ja = jo.getJSONArray("Foto");
					int length = ja.length();
					if (length > 0)// se e' presente almeno un elemento
					{
						// Empty addresses are skipped while joining. For ["", "a.jpg", "",
						// "b.jpg"], urls starts as "", index 1 replaces it with "a.jpg", index 2
						// is skipped, and index 3 appends, giving "a.jpg b.jpg".
						urls = ja.getString(0);
						Log.i("fotoHOME" + 0, ja.getString(0));
						for (int i = 1; i < length; i++) {
							if (!urls.equals("")) // evita immagini vuote
							{
								if (!ja.getString(i).equals("")) {
									urls += " "+ ja.getString(i);
									Log.i("fotoHOME" + i, ja.getString(i));
								}
							} else {
								Log.i("fotoHOME" + i, ja.getString(i));
								urls = ja.getString(i);
							}
						}
					}
					// Stored even when empty, so a response with no photos replaces any earlier
					// list.
					editor.putString("homeUrls", urls);
					// Link
					if (jo.has("Link"))
						editor.putString("link", jo.getJSONArray("Link")
								.toString(0).replace("\n", ""));
					else {
						// Without links, the stored array is dropped and all four buttons are
						// hidden; popola then skips button setup because "link" reads as empty.
						editor.remove("link");
						for (int i = 0; i < 4; i++)
							buttons.get(i).setVisibility(View.GONE);
					}

					// Committed synchronously because popola reads these values back from the same
					// preferences right after.
					editor.commit();

					Log.i("log", pref.getString("logoImg", "") + "prova");

					popola();
				} catch (JSONException e) {
					e.printStackTrace();
					// Fields already put on the editor are never committed, so the earlier stored
					// content remains. Re-arming the flag retries on the next open, and popola
					// redisplays only if content was shown before the fetch.
					pref.edit().putBoolean("aggiornaHome", true).commit();
					if (shown)
						popola();
				}

			}
			else {
				// A null response is handled the same way: the fetch is re-armed and the earlier
				// content is shown again only if it was showing before.
				pref.edit().putBoolean("aggiornaHome", true).commit();
				if (shown)
					popola();
			}
		}
	}
}
