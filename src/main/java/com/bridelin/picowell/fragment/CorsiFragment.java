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
import com.bridelin.picowell.adapter.CorsifExpandibleListAdapter;
import com.bridelin.picowell.web.WebServices;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows courses grouped by category. The fetched JSON is cached in "mypref" under "corsi", and the
 * list is always drawn from that cached copy.
 */
public class CorsiFragment extends Fragment {

	private ExpandableListView expandableListView;
	private ProgressBar spinner;
	private ArrayList<String> keys;
	private Activity activity;
	private CorsifExpandibleListAdapter adapter;
	private SharedPreferences preferences;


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

		// "aggiornaCorsi" defaults to true, so the first open with network fetches. It is cleared
		// before the task starts so that reopening during the fetch starts no second fetch.
		// Otherwise the cache is drawn only once "waitCorsi" records an earlier successful render.
		// Kept across a rotation, so a running task fills the new view.
		setRetainInstance(true);
		if(preferences.getBoolean("aggiornaCorsi", true) && Utilities.networkStatus(activity)){
			preferences.edit().putBoolean("aggiornaCorsi", false).commit();
			new TaskVetrina().execute();
		}else if(preferences.getBoolean("waitCorsi",false)){
			popola();
		}

		return rootView;
	}


	public class TaskVetrina extends AsyncTask<Void, Void, Void> {

		String response ;
		
		protected void onPreExecute() {
			super.onPreExecute();
			// "waitCorsi" stays false while fetching, and popola sets it back to true once the
			// list is drawn.
			preferences.edit().putBoolean("waitCorsi", false).commit();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("home", "taskcontatti");

			InputStream inputStream = WebServices.WebServicesRequest(activity.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "") + "corsi.php");
			response = WebServices.getAllString(inputStream);

			return null;
		}

		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			 // A null response, or one that is not a JSON array, is treated as empty, so a failed
			 // request re-arms "aggiornaCorsi", the next open retries and the cached list shows.
			 if(response==null){response="";}
			try {
				new JSONArray(response);
			} catch (JSONException e) {
				response = "";
			}
			if(!response.equals("")){ 
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("corsi", response);
				editor.commit();
				popola();
			}else{
				preferences.edit().putBoolean("aggiornaCorsi", true).commit();
				popola();
			}
		}

	}


	/**
	 * Expects an array of one-key objects, for example [{"Yoga":[...]}]. Only the first key of
	 * each object is read. The keys field keeps array order for the groups, which the HashMap
	 * would lose. On a JSONException the entries parsed so far are returned.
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
				String keyJson = json.keys().next();
				keys.add(keyJson);
				JSONArray itemLista = json.getJSONArray(keyJson);

				ArrayList<ItemList> list1= new ArrayList<ItemList>();
				for(int k=0;k<itemLista.length();k++){
					JSONObject jsonLista = (JSONObject) itemLista.get(k);				
					// The last two arguments fill the slots that NewsFragment takes from
					// "speciale" and the unread state, fixed here to "0" and false.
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
	 * Rounds to the nearest pixel for positive input: 16 dp at density 1.5 gives 16 * 1.5 + 0.5 =
	 * 24.5, cast to 24.
	 */
	public int GetPixelFromDips(float pixels) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);

	}


	private void popola(){
		String response = preferences.getString("corsi", "");

		if(!response.equals("")){

			hashMap = createChildList(response);
			
			if(spinner.getVisibility() == View.VISIBLE){ spinner.setVisibility(View.GONE);}
			 // keys is the field that createChildList just rebuilt, so it must run first.
			 adapter = new CorsifExpandibleListAdapter(activity, keys, hashMap, 0);
			expandableListView.setAdapter(adapter);

			// Expands every category so its items show without a tap.
			int count = adapter.getGroupCount();
			for(int i=0; i<count;i++){
				expandableListView.expandGroup(i);
			}
			
			expandableListView.setVisibility(View.VISIBLE);
			if(!preferences.getBoolean("waitCorsi",false)){
				preferences.edit().putBoolean("waitCorsi", true).commit();
			}
		}

	}

	

}
