/*
 * Shows a gallery of thumbnails grouped by category in an expandable list, caching the server's
 * URL lists as strings in the "mypref" preferences. onCreateView either starts TaskGalley, which
 * fetches galleria2.php and stores its "FotoMini" and "FotoGrandi" arrays, or goes straight to
 * drawing from the cache; both paths end in popola. popola parses both cached arrays with
 * createChildList, flattens the full-size URLs in category order and hands them, with the
 * thumbnail map, to the adapter. The "aggiornaGallery" and "waitGallery" flags carry fetch and
 * render state between opens of the tab.
 */
package com.bridelin.picowell.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.bridelin.picowell.R;
import com.bridelin.picowell.Utilities;
import com.bridelin.picowell.adapter.ExpandibleGridAdapter;
import com.bridelin.picowell.web.WebServices;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends Fragment {

	/**
	 * popola finds the grid through this root, so it must be set before popola runs; with the
	 * instance retained it points to the most recently inflated view.
	 */
	private View rootView;
	private ProgressBar spinner;
	private SharedPreferences pref;
	private ExpandableListView gridView;

	/**
	 * Thumbnail URLs per category, keyed by category name.
	 */
	private HashMap<String, ArrayList<String>> hashMap;
	/**
	 * Category order, which the HashMap does not keep. Each createChildList call that parses its
	 * input replaces this list, so in popola it ends up holding the categories of the full-size
	 * array, and these drive both the flattening and the adapter's groups.
	 */
	private ArrayList<String> keys;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.activity_gallery_fragment,	container, false);

		spinner = (ProgressBar) rootView.findViewById(R.id.spinner);

		pref = getActivity().getSharedPreferences("mypref", Context.MODE_PRIVATE);

		// Same refresh flag as the other tabs, but the else branch always calls popola. A cached
		// gallery therefore shows offline. popola does nothing while no thumbnails are cached.
		// Kept across a rotation, so a running task fills the new view.
		setRetainInstance(true);
		if(pref.getBoolean("aggiornaGallery", true) && Utilities.networkStatus(getActivity())){
			pref.edit().putBoolean("aggiornaGallery", false).commit();
			new TaskGalley().execute();
		}else{
			if(pref.getBoolean("waitGallery",false)){
			}
			popola();
		}
		return rootView;
	}


	/**
	 * Downloads the gallery JSON off the UI thread; onPostExecute stores the two URL arrays and
	 * redraws.
	 */
	public class TaskGalley extends AsyncTask<Void, Void, Void> {

		InputStream stream;
		JSONObject jsonObject;
		JSONObject jsonResponse;
		
		
		/**
		 * Marks the cache as not yet drawn; popola sets the flag again after a successful render.
		 */
		protected void onPreExecute() {
			pref.edit().putBoolean("waitGallery", false).commit();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The script name is appended to the base URL stored as "urlgenerico" in the "news"
			// preferences.
			InputStream inputStream = WebServices.WebServicesRequest(getActivity().getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "") + "galleria2.php");
			jsonResponse = WebServices.getAll(inputStream);

			return null;
		}


		protected void onPostExecute(Void result) {
		
		// Both arrays go through this one editor, so they are committed together, or not at all if
		// reading the second array throws.
		SharedPreferences.Editor editor = pref.edit();

			try {
				
				// A null object means the request or parse failed, so the flag is re-armed for the
				// next open. A response lacking either array throws before commit, so nothing is
				// stored and the flag is re-armed too. Either way the cached gallery shows.
				if(jsonResponse!=null){
				JSONArray ja2 = jsonResponse.getJSONArray("FotoMini");
				Log.i("GALLERY", ja2.toString());
				// Stored as JSON text; popola parses it back with createChildList.
				editor.putString("urlsGalleryMini", ja2.toString());
				editor.putString("urlsGalleryGrandi", jsonResponse.getJSONArray("FotoGrandi").toString());
								
				editor.commit();
				
				popola();
				}else{
					pref.edit().putBoolean("aggiornaGallery", true).commit();
					// popola still runs so a previously cached gallery is drawn.
					popola();
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
				pref.edit().putBoolean("aggiornaGallery", true).commit();
				popola();
			}


		}
	}

	/**
	 * Turns a JSON array of single-key objects, each like {"A":["u1","u2"]}, into a map from
	 * category to its URLs, recording category order in keys. On a parse error the map built so
	 * far is returned; if the string is not an array at all, the map is empty and keys is left
	 * unchanged.
	 */
	private HashMap<String, ArrayList<String>> createChildList(String response){

		HashMap<String, ArrayList<String>> child = new HashMap<String, ArrayList<String>>();

		JSONArray list = null;
		try {
			list = new JSONArray(response);
		int nums = list.length();
			
			keys = new ArrayList<String>();
			
			for(int i=0;i<nums;i++){

				JSONObject json = (JSONObject) list.get(i);
				Log.i(""+i, json.toString());
				// Only the first key of each object is used as the category.
				String keyJson = json.keys().next();
				keys.add(keyJson);
				JSONArray itemLista = json.getJSONArray(keyJson);

				ArrayList<String> list1= new ArrayList<String>();
				for(int k=0;k<itemLista.length();k++){
					// Each element is read as a plain URL string.
					list1.add(itemLista.getString(k));
				}
				child.put(keyJson, list1);
			}
		
		
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		return child;
	}
	

	/**
	 * Draws only when thumbnails are cached; otherwise it returns without touching the view.
	 */
	private void popola(){
		String responseMini = pref.getString("urlsGalleryMini", "");
		String responseGrandi = pref.getString("urlsGalleryGrandi", "");
		Log.i("FotoGrandi",responseGrandi);

		if(!responseMini.equals("")){
			
			hashMap = createChildList(responseMini);
			// Parsed only to build the flat list of full-size URLs; its map is not kept.
			HashMap<String, ArrayList<String>> hashMap2 = createChildList(responseGrandi);
			

			// Example: categories A with full-size [a1,a2] and B with [b1] give [a1,a2,b1], the
			// full-size URLs group by group in category order.
			ArrayList<String> allItem = new ArrayList<String>();
			for(String categoria : keys){
				// A category missing from the full-size array adds nothing.
				if(hashMap2.get(categoria) != null)
					allItem.addAll(hashMap2.get(categoria)); 
			}
		
			
			
			// Looked up on each draw, so it comes from the current rootView.
			gridView = (ExpandableListView) rootView.findViewById(R.id.gridView);
			
			if(spinner.getVisibility() == View.VISIBLE){ spinner.setVisibility(View.GONE);}
			
			ExpandibleGridAdapter adapter = new ExpandibleGridAdapter(rootView.getContext(), keys, hashMap, allItem);
			gridView.setAdapter(adapter);

			// Expand all
			int count = adapter.getGroupCount();
			for(int i=0; i<count;i++){
				gridView.expandGroup(i);
			}
			gridView.setVisibility(View.VISIBLE);
			
			if(spinner.getVisibility() == View.VISIBLE){ spinner.setVisibility(View.GONE);}
			// Set after every successful draw and cleared again when a fetch starts.
			if(!pref.getBoolean("waitGallery",false)){
				pref.edit().putBoolean("waitGallery", true).commit();
			}
		}
	}

}
