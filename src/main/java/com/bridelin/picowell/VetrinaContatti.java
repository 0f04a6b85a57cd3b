/*
 * Shows one page of the contacts showcase as an expandable list, with one group per key and every
 * group expanded. The page letter comes from "vetrinaContattiPage" in "mypref" and defaults to
 * "a". Two flags per page drive the screen: "aggiornaVetrinaContatti"+page asks for a fetch (a
 * missing key counts as true, for example after Splash clears "mypref"), and
 * "waitVetrinaContatti"+page marks that cached JSON has been drawn. TaskVetrina fetches the page,
 * keeps the body only if it parses as a JSON array, caches it and draws through popola.
 */
package com.bridelin.picowell;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.bridelin.picowell.adapter.ExpandibleListAdapter;
import com.bridelin.picowell.web.WebServices;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VetrinaContatti extends Activity{
	
	private ExpandibleListAdapter adapter;
	private ExpandableListView expandableListView;
	/**
	 * keys keeps the groups in server order, because the HashMap does not keep order.
	 */
	private ArrayList<String> keys;
	private HashMap<String, ArrayList<ItemList>> hashMap;
	private SharedPreferences preferences;
	private ProgressBar spinner;
	
	private Activity activity;
	/**
	 * page is the suffix for both the preference keys and the request file name.
	 */
	String page;
	private ActionBar actionBar;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vetrina_contatti);
        activity=this;
        actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        View home = findViewById(android.R.id.home);
        home.setVisibility(View.GONE);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_style);
        expandableListView = (ExpandableListView) findViewById(R.id.list);
        expandableListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        preferences=getSharedPreferences("mypref", Context.MODE_PRIVATE);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        
        page=preferences.getString("vetrinaContattiPage", "a");
     
        // The fetch flag is cleared before the task starts, so reopening the screen shows the
        // cache instead of fetching again. The task sets the flag back on failure so the next
        // visit retries.
        if(preferences.getBoolean("aggiornaVetrinaContatti"+page, true) && Utilities.networkStatus(activity)){
			 preferences.edit().putBoolean("aggiornaVetrinaContatti"+page, false).commit();		 
			 (new TaskVetrina()).execute(); 
        }
        else if(preferences.getBoolean("waitVetrinaContatti"+page, false)){
			popola(); 	
        }
    }
 	
	/**
	 * Expects an array of one-key objects whose value is an array of items with immaginepiccola,
	 * titolo, contenuto and id. Example: [{"A":[x,y]},{"B":[]}] gives keys [A, B], with A mapped
	 * to 2 items and B to none. On a JSONException it returns the groups built so far.
	 */
	private HashMap<String, ArrayList<ItemList>> createChildList(String tkmap) {
		HashMap<String, ArrayList<ItemList>> tkm = new HashMap<String, ArrayList<ItemList>>();
		JSONArray jArr;
		
		
			
		try {
			jArr = new JSONArray(tkmap);
			int l = jArr.length();
			JSONObject obj1, obj2;
			String s;
			JSONArray jArr2;
			ArrayList<ItemList> awTitoli = null;
			keys = new ArrayList<String>();
			
			for (int i = 0; i < l; i++) {
				obj1 = (JSONObject) jArr.get(i);	
				Log.i(i+"", obj1.toString());
				// Only the first key that keys() returns is used, so each object should carry
				// exactly one group.
				s = obj1.keys().next();				
				keys.add(s);
				jArr2 = obj1.getJSONArray(s);
				awTitoli = new ArrayList<ItemList>();
				for (int k = 0; k < jArr2.length(); k++) {
					obj2 = (JSONObject) jArr2.get(k);
					awTitoli.add(new ItemList(obj2.getString("immaginepiccola"), obj2.getString("titolo"), obj2.getString("contenuto"), obj2.getString("id"), "0", false));					
				}
				tkm.put(s, awTitoli);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return tkm;
	}
	
	/**
	 * Converts dp to pixels, and the +0.5 rounds to the nearest pixel. Example: 7 dp at density
	 * 1.5 gives 10.5 + 0.5 = 11.
	 */
	public  int GetPixelFromDips(float pixels) {
	        // Get the screen's density scale
	        final float scale = getResources().getDisplayMetrics().density;
	        // Convert the dps to pixels, based on density scale
	        return (int) (pixels * scale + 0.5f);
	    }
    
    private void popola() {
		// An empty string means nothing is cached, so nothing is drawn and the spinner stays.
		String s = preferences.getString("vetrinaContatti"+page, "");
		Log.i("VetrinaCONTATTI", s);
			if(!s.equals("")) {
				hashMap = createChildList(s);
				if (spinner.getVisibility() == View.VISIBLE) {
				spinner.setVisibility(View.GONE);
				}	
				
				adapter = new ExpandibleListAdapter(activity, keys, hashMap, 2, page);
				expandableListView.setAdapter(adapter);
				int count = adapter.getGroupCount();
				for (int position = 0; position < count; position++)
				expandableListView.expandGroup(position);
				expandableListView.setVisibility(View.VISIBLE);
				
				// Marks the cache as drawable so that later visits with no fetch can draw it.
				if(!preferences.getBoolean("waitVetrinaContatti"+page, false))
					preferences.edit().putBoolean("waitVetrinaContatti"+page, true).commit();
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
    	 
    	String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            preferences.edit().putBoolean("waitVetrinaContatti"+page, false).commit();
        }
 
        @Override
        protected Void doInBackground(Void... params) {
    		Log.i("home", "taskcontatti");  
    		// Example: page "a" requests the base URL from "news" followed by "contatti2a.php".
    		InputStream is = WebServices.WebServicesRequest(activity.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "")+"contatti2"+page+".php");
    		response = WebServices.getAllString(is);
    		Log.i("url", activity.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "")+"contatti2"+page+".php");
    		
            return null;
        }
  
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(response==null) response="";
            // A body that is not a JSON array is a failure too: it is neither cached nor drawn.
            try {
            	// Only the parse result matters here; the parsed array is discarded.
            	new JSONArray(response);
            } catch (JSONException e) {
            	response = "";
            }
            if(!response.equals("")) {
            	
				
				SharedPreferences.Editor editor=preferences.edit();
				editor.putString("vetrinaContatti"+page, response);
				editor.commit();
				 
				popola();
            }
            else {
            	// On failure the fetch flag comes back, and popola still draws any older cached
            	// JSON for this page.
            	preferences.edit().putBoolean("aggiornaVetrinaContatti"+page, true).commit();
            	popola();
            }
		}
 
    }
}
