/*
 * Shows one contact entry, chosen by the "id" and "lettera" intent extras. The entry's JSON is
 * cached in "mypref" under "vetrinaContatti"+lettera+id. If it is absent, TaskVetrina fetches
 * "contatti2"+lettera+".php?id="+id from the base URL in "news", caches the body and renders it.
 * popola fills the image, the shortened category, the title and the HTML content. It hides each
 * link row whose value is empty and wires the rest to the in-app browser or the dialer. The mail
 * and share buttons build texts that include the store links saved by Splash. When parsing fails,
 * the cached entry is removed so the next visit fetches again.
 */
package com.bridelin.picowell;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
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

public class VetrinaContattiId extends Activity{
	
	private TextView categoria;
	private TextView titolo, contenuto;
	private ProgressBar spinner;
	private LinearLayout link, img, sito, fb, mail, sms, maps, cont, tel, video;
	private ImageLoader imageLoader;
	private SharedPreferences sharedPreferences;
	private String tipo;
	private ImageView imageView;
	private ActionBar actionBar;
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vetrina_id);
        tipo=getIntent().getStringExtra("tipo");
      
        imageView = (ImageView) findViewById(R.id.imm);
        titolo=(TextView) findViewById(R.id.categoria);
        contenuto=(TextView)findViewById(R.id.contenuto);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        link=(LinearLayout) findViewById(R.id.allegatoLink);
        img=(LinearLayout) findViewById(R.id.allegatoImg);
        video=(LinearLayout) findViewById(R.id.allegatoVideo);
        mail=(LinearLayout) findViewById(R.id.cond_mail);
        sms=(LinearLayout) findViewById(R.id.cond_sms);
        cont=(LinearLayout) findViewById(R.id.cont);
        maps=(LinearLayout) findViewById(R.id.mapsLink);
        fb=(LinearLayout) findViewById(R.id.fbLink);
        tel=(LinearLayout) findViewById(R.id.telLink);
        sito=(LinearLayout) findViewById(R.id.sitoLink);
        imageLoader = ImageLoader.getInstance();
      
        // id and lettera are read once here. Both the cache key and the request URL depend on
        // them.
        id=getIntent().getStringExtra("id");	
        lettera=getIntent().getStringExtra("lettera");
        
        Log.i("vetrinaContattiid", id+"");
        
       
        Display display = getWindowManager().getDefaultDisplay(); 
        @SuppressWarnings("unused")
		int width = display.getWidth();  // deprecated
        
        actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        View home = findViewById(android.R.id.home);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_style);
		categoria=(TextView) findViewById(R.id.tab);
		
		sharedPreferences = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        // Example: lettera "b" and id "12" give the key "vetrinaContattib12".
        String s =  sharedPreferences.getString("vetrinaContatti"+lettera+id, "");
        
        Log.i("vetrinaContatti", s);
		// A cached entry renders straight away with no network. Only a missing entry starts a
		// request.
		if(s.equals("")) {
			(new TaskVetrina()).execute(); 
		}
		else{
			popola(s);
		}
	}
	
	/**
	 * Links open inside the app's Web activity, with the address passed as the "url" extra.
	 */
	private void goToUrl (String url) {
	    Intent i =new Intent(getApplicationContext(), Web.class);
	    i.putExtra("url", url);
	    startActivity(i);
	}
	
	
    /**
     * Images are downsampled by powers of two and decoded as RGB_565, at 2 bytes per pixel instead
     * of 4 for ARGB_8888. They are cached on disc and in memory, and the fade lasts 0 ms. The
     * listener's callbacks are empty, so the outcome of a load does not change the screen.
     */
    @SuppressWarnings("deprecation")
	public void display(ImageView mImage,String text, final ProgressBar spinner){
    	DisplayImageOptions options;
    	options = new DisplayImageOptions.Builder()
	    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .cacheOnDisc(true)
		.cacheInMemory(true)
	    .displayer(new FadeInBitmapDisplayer(0))
	    .build();

    	imageLoader.displayImage(text, mImage, options,
				      new ImageLoadingListener() {

						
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

	private String id;
	private String lettera;
   
	
	private void popola(String s){
		// The spinner is hidden before parsing, so it disappears even when the JSON is bad.
		if(spinner.getVisibility()==View.VISIBLE)
			spinner.setVisibility(android.view.View.GONE);

		final JSONObject jo;
		try {
			jo = new JSONObject(s);
			// getString throws when "LinkAllegato" is absent. The catch then drops the cached
			// entry.
			Log.i("prova", jo.getString("LinkAllegato").equals("")+" +");
			display(imageView,(String)jo.get("immagine"), null);
			// Titles over 20 characters are cut. Example: 25 characters become the first 20 plus
			// "...", 23 in all; a title of exactly 20 is shown whole.
			if(((String)jo.get("TitoloCategoria")).length()>20)
				categoria.setText(((String)jo.get("TitoloCategoria")).substring(0, 20)+"...");
			else
	        	categoria.setText((String)jo.get("TitoloCategoria"));
			titolo.setText((String) jo.get("Titolo"));
			contenuto.setText(Html.fromHtml((String)jo.get("Contenuto")));
			
			// Each link row is hidden when its value is empty. Otherwise its click handler reads
			// the value again from the captured jo.
			if(jo.getString("MapsLink").equals(""))
				maps.setVisibility(View.GONE);
			else
				maps.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							goToUrl(jo.getString("MapsLink"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			
			if(jo.getString("FbLink").equals(""))
				fb.setVisibility(View.GONE);
			else
				fb.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							goToUrl(jo.getString("FbLink"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			
			if(jo.getString("SitoLink").equals(""))
				sito.setVisibility(View.GONE);
			else
				sito.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							goToUrl(jo.getString("SitoLink"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			
			if(jo.getString("Telefono").equals(""))
				tel.setVisibility(View.GONE);
			else
				tel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							// ACTION_DIAL only opens the dialer with the number filled in; it does
							// not place the call.
							Uri number = Uri.parse("tel:"+jo.getString("Telefono"));
						    Intent dial = new Intent(Intent.ACTION_DIAL, number);
						    startActivity(dial);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			
			// The mail row is always active. The subject is the upper-cased title, a dash and the
			// "logo" preference. The body adds both store links, which are empty if Splash never
			// stored them.
			mail.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String mailto = "mailto:";
					// SENDTO with a bare "mailto:" offers only mail apps and sets no recipient.
					Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, 
							titolo.getText().toString().toUpperCase()+"-"+sharedPreferences.getString("logo", ""));
					mailIntent.putExtra(Intent.EXTRA_TEXT, "Ciao! \n"+
					"Questo è interessante per te!  \n\n" +
							titolo.getText().toString().toUpperCase()+"\n"+
							contenuto.getText().toString()+"\n\n\n\n"+
							"Scarica l'app per maggiori informazioni:\nApp Store:"+
							sharedPreferences.getString("appstore", "")+"\nPlay Store :"+
							sharedPreferences.getString("playstore", ""));
					try {
					    startActivity(Intent.createChooser(mailIntent, "Send mail..."));
					    Log.i("Finished sending email...", "");
					} catch (ActivityNotFoundException ex) {
						Toast toast = Toast.makeText(VetrinaContattiId.this, "There is no email client installed.", Toast.LENGTH_SHORT);
						toast.show();
					}
					
				}
			});
			
			sms.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    Intent it = new Intent(Intent.ACTION_SEND);
                    // The shared title is capped at 100 characters; for example, a 150-character
                    // title keeps its first 100.
                    it.putExtra(Intent.EXTRA_TEXT, 
                    		"News!\n"+titolo.getText().toString().toUpperCase().substring(0,
                    				Math.min(titolo.getText().toString().length(), 100))+
                    		"\nNew App:" +
							sharedPreferences.getString("playstore", ""));
                    it.setType("text/plain");
                    startActivity(Intent.createChooser(it, "Share with"));
                }
            });

		// The contact block appears only after every field above has parsed.
		cont.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
			// Removing the bad entry makes the next visit fetch it again instead of failing on the
			// same cache.
			sharedPreferences.edit().remove("vetrinaContatti"+lettera+id).commit();
		} 
		
		
 		
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	      case android.R.id.home:
	    	onBackPressed();
	        return true;
	      default:
	        return super.onOptionsItemSelected(item);
	    }
	    
    }
    
    public class TaskVetrina extends AsyncTask<Void, Void, Void> {
		JSONObject jo;
		String elemento;
		
        @Override
        protected void onPreExecute() {
        	// popola hides this spinner again once it renders.
        	spinner.setVisibility(android.view.View.VISIBLE);
    		
        }
 
        @Override
        protected Void doInBackground(Void... params) {
    		String url=getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "")+"contatti2"+lettera+".php?id="+id;
    		
    		InputStream is = WebServices.WebServicesRequest(url);
        	
    		// A null stream leaves elemento null. Then nothing is cached or drawn, and the spinner
    		// stays visible.
    		if (is != null) {
    			elemento = WebServices.getAllString(is);
    		}
            return null;
        }
  
        @Override
        protected void onPostExecute(Void result) {
			if (elemento != null) {
        		// The body is cached before it is parsed. If parsing fails, popola removes it
        		// again.
        		SharedPreferences.Editor editor=sharedPreferences.edit();
				editor.putString("vetrinaContatti"+lettera+id, elemento);
				editor.commit();
				popola(elemento);
        	}
		}
 
    }
	
}
