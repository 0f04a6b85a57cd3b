/*
 * Shows marketing items grouped by category in an expandable list, backed by a JSON string cached
 * under "marketing" in the "mypref" preferences. onCreateView either starts TaskVetrina, which
 * downloads marketing.php and caches the response only if it parses as a JSON array, or redraws
 * from the cache when an earlier render succeeded. popola parses the cache with createChildList
 * into ordered category names and per-category ItemList entries, then binds them to an
 * ExpandibleListAdapter with every group expanded. The "aggiornaMarketing" and "waitMarketing"
 * flags keep fetch and render state across opens.
 */
package com.bridelin.picowell.fragment;

import android.app.Activity;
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

import com.bridelin.picowell.ItemList;
import com.bridelin.picowell.R;
import com.bridelin.picowell.Utilities;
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

public class MarketingFragment extends Fragment {

	private ExpandableListView expandableListView;
	private ProgressBar spinner;
	/**
	 * Category names in server order, rebuilt by createChildList and passed to the adapter as the
	 * group order, which the HashMap alone would lose.
	 */
	private ArrayList<String> keys;
	private Activity activity;
	private ExpandibleListAdapter adapter;
	private SharedPreferences preferences;


	/**
	 * Items per category, keyed by the same names as keys.
	 */
	private HashMap<String, ArrayList<ItemList>> hashMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.activity_marketing_fragment, container, false);

		activity = getActivity();

		expandableListView = (ExpandableListView) rootView.findViewById(R.id.list);
		expandableListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

		preferences = getActivity().getSharedPreferences("mypref", Context.MODE_PRIVATE);

		spinner = (ProgressBar) rootView.findViewById(R.id.spinner);

		// A true or missing "aggiornaMarketing" plus network triggers a fetch. The flag is cleared
		// first so a reopen during the fetch does not start another. Without a fetch, the cache is
		// drawn only after a previous successful render set "waitMarketing".
		// Kept across a rotation, so a running task fills the new view.
		setRetainInstance(true);
		if(preferences.getBoolean("aggiornaMarketing", true) && Utilities.networkStatus(activity)){
			preferences.edit().putBoolean("aggiornaMarketing", false).commit();
			new TaskVetrina().execute();
		}else if(preferences.getBoolean("waitMarketing",false)){
			popola();
		}

		return rootView;
	}


	/**
	 * The downloaded text passes from doInBackground to onPostExecute through the response field.
	 */
	public class TaskVetrina extends AsyncTask<Void, Void, Void> {

		String response ;
		
		protected void onPreExecute() {
			super.onPreExecute();
			// While the fetch runs, a reopened tab draws nothing, because "aggiornaMarketing" is
			// already false and this flag gates the cached draw.
			preferences.edit().putBoolean("waitMarketing", false).commit();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("home", "taskcontatti");

			// The script name is appended to the base URL stored as "urlgenerico" in the "news"
			// preferences.
			InputStream inputStream = WebServices.WebServicesRequest(activity.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "") + "marketing.php");
			response = WebServices.getAllString(inputStream);
		
			return null;
		}

		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			 // Null, empty and non-array responses are all failures: each one re-enables the fetch
			 // for the next open and leaves the cached list to show.
			 if(response==null){response="";}
			try {
				// Parsed only as a check; the result is discarded and the raw string is what gets
				// cached.
				new JSONArray(response);
			} catch (JSONException e) {
				response = "";
			}
			if(!response.equals("")){ 
				SharedPreferences.Editor editor = preferences.edit();
				// The previous cache is replaced only by a response that passed the check.
				editor.putString("marketing", response);
				editor.commit();
				popola();
			}else{
				preferences.edit().putBoolean("aggiornaMarketing", true).commit();
				popola();
			}
		}

	}


	/**
	 * Builds the category map from an array of single-key objects, each like
	 * {"Promo":[{"immaginepiccola":…,"titolo":…,"contenuto":…,"id":…}]}; every item becomes an
	 * ItemList with "0" and false as its last two arguments. A JSONException, for example an item
	 * without "titolo", stops parsing and returns what was built so far.
	 */
	private HashMap<String, ArrayList<ItemList>> createChildList(String response){

		HashMap<String, ArrayList<ItemList>> child = new HashMap<String, ArrayList<ItemList>>();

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

				ArrayList<ItemList> list1= new ArrayList<ItemList>();
				for(int k=0;k<itemLista.length();k++){
					JSONObject jsonLista = (JSONObject) itemLista.get(k);				
					list1.add(new ItemList(jsonLista.getString("immaginepiccola"), jsonLista.getString("titolo"), jsonLista.getString("contenuto"), jsonLista.getString("id"),"0",false));
				}
				child.put(keyJson, list1);
			}
		
		
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		return child;
	}



	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
	 * 0.5 = 5.
	 */
	public int GetPixelFromDips(float pixels) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);

	}


	/**
	 * Draws nothing while no marketing JSON is cached, leaving the spinner and list as the layout
	 * set them.
	 */
	private void popola(){
		String response = preferences.getString("marketing", "");

		if(!response.equals("")){

			hashMap = createChildList(response);
			
			if(spinner.getVisibility() == View.VISIBLE){ spinner.setVisibility(View.GONE);}
			 // A new adapter is built on each draw, so a refetch replaces the whole list.
			 ExpandibleListAdapter adapter = new ExpandibleListAdapter(activity, keys, hashMap, 1,"");
			expandableListView.setAdapter(adapter);

			int count = adapter.getGroupCount();
			// Every group is opened so all items show without a tap.
			for(int i=0; i<count;i++){
				expandableListView.expandGroup(i);
			}
			
			expandableListView.setVisibility(View.VISIBLE);
			// Recording a successful render lets the next open without a fetch draw the cache.
			if(!preferences.getBoolean("waitMarketing",false)){
				preferences.edit().putBoolean("waitMarketing", true).commit();
			}
		}
	}

	

}
