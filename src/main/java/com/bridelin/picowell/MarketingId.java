/*
 * Shows one marketing item picked by the "id" intent extra, reading its JSON from a local cache or
 * downloading it with TaskNews when the cache is empty. popola parses that JSON into the shared
 * field jo and fills the views: text, picture, attachment rows, share buttons and a request form
 * gated by the "contatore" and "contatoremax" counters. invia submits the form in the background
 * through Registra.formRichiesta, then raises the counter in jo and rewrites the cached copy.
 * invia reads the edit fields and checkboxes that popola binds only in its open-form branch, so it
 * needs that branch to have run first.
 */
package com.bridelin.picowell;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.picowell.web.Registra;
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

public class MarketingId extends Activity {
	
	private ImageLoader imageLoader;
	private ImageView imageView;
	private TextView titolo;
	private TextView categoria;
	private TextView contenuto;
	private ProgressBar spinner;
	private TextView richiestInviata;
	private LinearLayout link;
	private LinearLayout img;
	private LinearLayout video;
	private SharedPreferences sharedPreferences;
	/**
	 * Parsed item held for the life of the screen; click listeners read it when tapped, not when
	 * bound, and invia changes its counter.
	 */
	private JSONObject jo;
	private LinearLayout mail;
	private LinearLayout sms;
	private LinearLayout cont;
	private LinearLayout form;
	private LinearLayout form2;
	private TextView fraseForm;
	private TextView disponibilita;
	private ProgressDialog dialog;
	/**
	 * The activity itself, kept so anonymous listeners and tasks can pass it as a Context.
	 */
	private Activity activity;
	private ActionBar actionBar;
	private CheckBox checkBox1;
	private CheckBox checkBox2;
	private EditText nomeEdit;
	/**
	 * Item id from the intent; it keys the cache, the download URL, the "newsform" flag and the
	 * form submission.
	 */
	private String id;
	private EditText telefonoEdit;
	private EditText mailEdit;
	private EditText messaggioEdit;
	private EditText professioneEdit;
	private String tipo;
	private TextView checkBoxText1;
	private TextView checkBoxText2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_id);
		
		tipo=getIntent().getStringExtra("tipo");
		imageView=(ImageView)findViewById(R.id.imm);
   		titolo=(TextView)findViewById(R.id.categoria);
   		richiestInviata=(TextView)findViewById(R.id.compilato);
   		contenuto=(TextView)findViewById(R.id.contenuto);
   		spinner=(ProgressBar)findViewById(R.id.spinner);
   		link=(LinearLayout)findViewById(R.id.allegatoLink);
   		img=(LinearLayout)findViewById(R.id.allegatoImg);
   		video=(LinearLayout)findViewById(R.id.allegatoVideo);
   		mail=(LinearLayout)findViewById(R.id.cond_mail);
   		sms=(LinearLayout)findViewById(R.id.cond_sms);
   		cont=(LinearLayout)findViewById(R.id.cont);
   		form=(LinearLayout)findViewById(R.id.form);
   		form2=(LinearLayout)findViewById(R.id.form2);
   		imageLoader= ImageLoader.getInstance();
   		id=getIntent().getStringExtra("id");
   		
   		
   		actionBar = getActionBar();
   		actionBar.setDisplayShowCustomEnabled(true);
		// The custom bar layout replaces the home icon, while the up arrow stays enabled and is
		// handled in onOptionsItemSelected.
		findViewById(android.R.id.home).setVisibility(View.GONE);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_style);
   		categoria=(TextView)findViewById(R.id.tab);
		
		// Holds the cached items plus the "logo", "playstore", "privacy", "privacy2" and
		// "newsform"+id values read below.
		sharedPreferences=getSharedPreferences("mypref", Context.MODE_PRIVATE);
		// Cache key is "news"+id in "mypref". An empty string means nothing is cached. Once an
		// item is stored, later opens use the stored copy; popola drops a copy it can't read.
		String elemento=sharedPreferences.getString("news"+id, "");
		activity=this;
		
		// Use the cached item if present, otherwise download it
		if (elemento.equals(""))
			new TaskNews().execute();
		else
			popola(elemento);
		
	};

	/**
	 * onPreExecute shows the spinner and doInBackground only stores the raw text. onPostExecute,
	 * on the UI thread, caches and displays it. If the request yields no stream, elemento stays
	 * null: nothing is cached and the spinner stays visible.
	 */
	public class TaskNews extends AsyncTask<Void, Void, Void>{
		String elemento;
 		JSONObject jo;

 		@Override
 		protected void onPreExecute() {
 			spinner.setVisibility(View.VISIBLE);
 		}
 		
		@Override
		protected Void doInBackground(Void... params) {
	 		InputStream is = null;
			// The base URL comes from a separate "news" preference file, not from "mypref".
			SharedPreferences sp=getSharedPreferences("news", Context.MODE_PRIVATE);
			String url=sp.getString("urlgenerico", "");
				// With id "42" the request ends in "marketing.php?id=42".
				url+="marketing.php?id="+id;
 		 		
				is=WebServices.WebServicesRequest(url);
		 		if (is!=null)
		 			elemento=WebServices.getAllString(is);
			return null;
		}
		protected void onPostExecute(Void a) {
			if (elemento!=null)
			{
				// The raw text is cached before parsing, so popola's catch can drop it if it turns
				// out unreadable.
				SharedPreferences.Editor e=sharedPreferences.edit();
				e.putString("news"+id, elemento);
				e.commit();
				
				popola(elemento);
			}
		}
	}

	/**
	 * Parses elemento and fills the screen. A JSONException from a missing key or bad text lands
	 * in the catch at the end, leaving any views already set as they are.
	 */
	private void popola(String elemento) {
		try
		{
			Log.i("vetrina", "http://travel.example/json/news.php?id="+id);
			jo=new JSONObject(elemento);
			display(imageView, (String) jo.get("immagine"), null);
			titolo.setText((String) jo.get("Titolo"));
			contenuto.setText(Html.fromHtml((String) jo.get("Contenuto")));
			// Reached only after the first fields parse, so a bad item leaves the spinner showing.
			spinner.setVisibility(View.GONE);
			
			// Long category names are cut: a 25-character name shows its first 20 characters plus
			// "...", 23 in all.
			if (((String) jo.get("TitoloCategoria")).length()>20)
				categoria.setText(((String) jo.get("TitoloCategoria")).substring(0,20)+"...");
			else
				categoria.setText((String) jo.get("TitoloCategoria"));
			
			// An empty attachment value hides its row; otherwise a tap opens the value in the
			// in-app Web screen.
			if (jo.getString("LinkAllegato").equals(""))
				link.setVisibility(View.GONE);
			else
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
							goToUrl(jo.getString("ImmagineAllegato").toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			mail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		    		// Subject is the upper-cased title, a dash, then the stored "logo" value.
		    		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, titolo.getText().toString().toUpperCase()+"-"+sharedPreferences.getString("logo", ""));
		    		// The title is cut to at most 100 characters, so a 150-character title sends
		    		// only its first 100, followed by the stored store link.
		    		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "News!\n"+titolo.getText().toString().toUpperCase().substring(0, Math.min(titolo.getText().toString().length(), 100))+"\nNew App:"+sharedPreferences.getString("playstore", ""));
		    	
			   		try {
			   		    // With no app to handle the intent, the toast below is shown.
			   		    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			   		    Log.i("Finished sending email...", "");
			   		} catch (ActivityNotFoundException ex) {
			   		    Toast.makeText(MarketingId.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
			   		}
				}
			});

			sms.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				    // Despite the row's name, this shares plain text through a chooser to any app
				    // that accepts ACTION_SEND, not only SMS.
				    Intent sendIntent = new Intent(Intent.ACTION_SEND);
				    sendIntent.putExtra(Intent.EXTRA_TEXT, "News!\n"+titolo.getText().toString().toUpperCase().substring(0, Math.min(titolo.getText().toString().length(), 100))+"\nNew App:"+sharedPreferences.getString("playstore", ""));	
		    		sendIntent.setType("text/plain");
		    		 startActivity(Intent.createChooser(sendIntent, "Share with"));
				}
			});

			//CONTATORE
			cont.setVisibility(View.VISIBLE);
			
			// A counter of "" or "0" hides the whole form. Equal to the maximum shows the
			// unavailable notice, and any other positive value opens the form. With contatore 3
			// and contatoremax 10 the availability reads 7/10.
			if (jo.getString("contatore").equals("") || jo.getString("contatore").equals("0"))
			{
				form.setVisibility(View.GONE);
			}
			else
			{
				// The counters are strings in the JSON and are parsed on each use.
				if (Integer.parseInt(jo.getString("contatore"))==Integer.parseInt(jo.getString("contatoremax")))
				{
					form.setVisibility(View.VISIBLE);
					fraseForm=(TextView)findViewById(R.id.fraseform);
					disponibilita=(TextView)findViewById(R.id.disponibilità);
				
					String nonDisp=getResources().getString(R.string.non_disp);
					fraseForm.setText(Html.fromHtml(nonDisp));
					// Counter equals the maximum here, so the shown remainder is always 0, as in
					// 0/10.
					disponibilita.setText(Html.fromHtml("Disponibilità  ------>  <b><font color=red>"+(Integer.parseInt(jo.getString("contatoremax"))-Integer.parseInt(jo.getString("contatore")))+"</font>/"+jo.getString("contatoremax")+"</b>"));
					form2.setVisibility(View.GONE);
				}
				else
				{
					if (Integer.parseInt(jo.getString("contatore"))>0)
					{
						form.setVisibility(View.VISIBLE);
						fraseForm=(TextView)findViewById(R.id.fraseform);
						disponibilita=(TextView)findViewById(R.id.disponibilità);
							
						fraseForm.setText(Html.fromHtml("<b>"+jo.getString("frase")+"</b>"));
						disponibilita.setText(Html.fromHtml("Disponibilità  ------>  <b><font color=red>"+(Integer.parseInt(jo.getString("contatoremax"))-Integer.parseInt(jo.getString("contatore")))+"</font>/"+jo.getString("contatoremax")+"</b>"));
						// Defaults to true, so the form stays open until a false value is stored
						// under "newsform"+id; false shows the already-sent notice instead.
						Boolean stato=sharedPreferences.getBoolean("newsform"+id, true);
						
						if (stato)
						{
							// These fields are bound only in this branch; invia depends on them.
							checkBox1=(CheckBox)findViewById(R.id.privacy);
							checkBoxText1=(TextView)findViewById(R.id.privacy_text);
							checkBox2=(CheckBox)findViewById(R.id.privacy2);
							checkBoxText2=(TextView)findViewById(R.id.privacy_text2);
							nomeEdit=(EditText)findViewById(R.id.nomeContatto);
							telefonoEdit=(EditText)findViewById(R.id.numeroContatto);
							mailEdit=(EditText)findViewById(R.id.indirizzoMailContatti);
							messaggioEdit=(EditText)findViewById(R.id.testoMessaggio);
							professioneEdit=(EditText)findViewById(R.id.professione_edit);
							
							fraseForm.setText(Html.fromHtml("<b>"+jo.getString("frase")+"</b>"));
							disponibilita.setText(Html.fromHtml("Disponibilità  ------>  <b><font color=red>"+(Integer.parseInt(jo.getString("contatoremax"))-Integer.parseInt(jo.getString("contatore")))+"</font>/"+jo.getString("contatoremax")+"</b>"));
							
							// Consent labels come from stored text, underlined to read as links.
							checkBoxText1.setText(Html.fromHtml("<u>"+sharedPreferences.getString("privacy", "")+"</u>"));
							checkBoxText2.setText(Html.fromHtml("<u>"+sharedPreferences.getString("privacy2", "")+"</u>"));
							checkBoxText1.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									try {
										// Without a "linkprivacy1" key a tap on the label does
										// nothing.
										if (jo.has("linkprivacy1"))
											goToUrl(jo.getString("linkprivacy1"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							checkBoxText2.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									try {
										if (jo.has("linkprivacy2"))
											goToUrl(jo.getString("linkprivacy2"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							
							// Add 10dp of left padding to the checkboxes
							final float scale = getResources().getDisplayMetrics().density;
							// Converts 10dp to pixels with rounding: density 2.0 gives 20.5, cast
							// to 20; density 1.5 gives 15.5, cast to 15.
							checkBox1.setPadding(checkBox1.getPaddingLeft() + (int)(10.0f * scale + 0.5f),
									checkBox1.getPaddingTop(),
									checkBox1.getPaddingRight(),
									checkBox1.getPaddingBottom());
							checkBox2.setPadding(checkBox2.getPaddingLeft() + (int)(10.0f * scale + 0.5f),
									checkBox2.getPaddingTop(),
									checkBox2.getPaddingRight(),
									checkBox2.getPaddingBottom());
						}
						else
						if (!stato)
						{
							richiestInviata.setVisibility(View.VISIBLE);
							form2.setVisibility(View.GONE);
						}
						
					}
				}
			}
				
			} catch (JSONException e) {
			e.printStackTrace();
			// Removing the unreadable copy makes the next open download the item again instead of
			// failing the same way.
			sharedPreferences.edit().remove("news"+id).commit();
		}
	}
	
	/**
	 * Click handler of the picture in the layout shared with CorsiId: an item has no gallery, so
	 * a tap does nothing.
	 */
	public void gallery(View v) {
	}

	/**
	 * Opens links in the app's own Web activity, passing the address as the "url" extra.
	 */
	private void goToUrl (String url) {
	    Intent i = new Intent(getApplicationContext(),Web.class);
	    i.putExtra("url", url);
	    startActivity(i);
	}
	
	public void display(ImageView img, String url,final ProgressBar spinner)
	{
		// Downsamples by powers of two and uses RGB_565, two bytes per pixel, to save memory; both
		// disk and memory caching are on, and the fade lasts 0 ms.
		DisplayImageOptions options1= new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true).cacheInMemory(true).displayer(new FadeInBitmapDisplayer(0)).build();
		imageLoader.displayImage(url,img, options1, new ImageLoadingListener() {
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
	 * Form button handler. All five text fields must be non-empty, and whitespace counts as
	 * content. The first consent box is required; the second is optional and sent as a flag.
	 */
	public void invia(View v)
	{
		if (!nomeEdit.getText().toString().equals("") && !telefonoEdit.getText().toString().equals("") && !mailEdit.getText().toString().equals("") && !professioneEdit.getText().toString().equals("") && !messaggioEdit.getText().toString().equals(""))
		{
			if (!checkBox1.isChecked()) Toast.makeText(this, "Accettare i termini di privacy.", Toast.LENGTH_SHORT).show();
			else
			{
				new AsyncTask<Object, Object, Object>() {
	
					// Starts true and turns false if formRichiesta throws anything, which picks
					// the success dialog or the error toast.
					private boolean isOk;
			
					@Override
					protected void onPreExecute() {
						isOk=true;
						// Indeterminate progress dialog with empty title and message, closed in
						// onPostExecute.
						dialog = ProgressDialog.show(activity, "", "", true);
					}
					@Override
					protected Object doInBackground(Object... params) {
						try{
							// Sends the five fields, the second consent flag, the item id and the
							// activity.
							Registra.formRichiesta(nomeEdit.getText().toString(), telefonoEdit.getText().toString(), mailEdit.getText().toString(), messaggioEdit.getText().toString(), professioneEdit.getText().toString(), checkBox2.isChecked(), id, activity);
						}catch (Exception e) {
							isOk=false;
						}
						return null;
					}
			
					@Override
					protected void onPostExecute(Object result) {
						if (isOk){
							dialog.dismiss();
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle("Inviato");
							builder.setMessage("Form inviato correttamente, sarà contattato al più presto.");
							builder.setCancelable(false);
							
							
							// Closing the confirmation clears every field and both checkboxes so a
							// new request starts empty.
							builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog,int id)
							{
								nomeEdit.setText("");
								telefonoEdit.setText("");
								mailEdit.setText("");
								messaggioEdit.setText("");
								professioneEdit.setText("");
								checkBox1.setChecked(false);
								checkBox2.setChecked(false);
								
								dialog.dismiss();
							}
							});
							builder.show();
							try {
								// Raises the local counter, so "3" becomes "4", and re-caches jo.
								// Later opens read this stored count rather than the server's.
								jo.put("contatore", Integer.parseInt(jo.getString("contatore"))+1+"");
								SharedPreferences.Editor e=sharedPreferences.edit();
								e.putString("news"+id, jo.toString());
								e.commit();
								
								// With contatoremax 10, a new count of 4 shows 6/10. Reaching 10
								// switches to the unavailable notice and hides the fields.
								if (Integer.parseInt(jo.getString("contatore"))<Integer.parseInt(jo.getString("contatoremax")))
									disponibilita.setText(Html.fromHtml("Disponibilità  ------>  <b><font color=red>"+(Integer.parseInt(jo.getString("contatoremax"))-Integer.parseInt(jo.getString("contatore")))+"</font>/"+jo.getString("contatoremax")+"</b>"));
								else
								if (Integer.parseInt(jo.getString("contatore"))==Integer.parseInt(jo.getString("contatoremax")))
								{
									form.setVisibility(View.VISIBLE);
									fraseForm=(TextView)findViewById(R.id.fraseform);
									disponibilita=(TextView)findViewById(R.id.disponibilità);
									
									String nonDisp=getResources().getString(R.string.non_disp);
									fraseForm.setText(Html.fromHtml(nonDisp));
									disponibilita.setText(Html.fromHtml("Disponibilità  ------>  <b><font color=red>"+(Integer.parseInt(jo.getString("contatoremax"))-Integer.parseInt(jo.getString("contatore")))+"</font>/"+jo.getString("contatoremax")+"</b>"));
									form2.setVisibility(View.GONE);
								}
									
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
						else
						Toast.makeText(activity, "Impossibile inviare la richiesta, controlla la connessione!", Toast.LENGTH_SHORT).show();
						
						dialog.dismiss();
					}
			
				}.execute();
			}
		}
		else
			Toast.makeText(this, "Compilare correttamente i campi.", Toast.LENGTH_SHORT).show();
	}
		
	/**
	 * The up arrow behaves like the back button.
	 */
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
}
