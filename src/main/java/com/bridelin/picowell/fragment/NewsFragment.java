/*
 * Shows a flat list of news items, each marked new unless its id is in the "letti" set of the
 * "news" preferences. onCreateView starts TaskNews when "aggiornaNews" is set, or otherwise
 * redraws from the cached JSON when an earlier render set "waitNews". TaskNews downloads news.php
 * and caches the response under "news" in "mypref" only if it holds a "News" array; popola then
 * parses that cache into ItemList entries and binds a NewsListAdapter.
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bridelin.picowell.ItemList;
import com.bridelin.picowell.R;
import com.bridelin.picowell.adapter.NewsListAdapter;
import com.bridelin.picowell.web.WebServices;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

	private ListView listView;
	private ProgressBar spinner;
	private SharedPreferences preferences;
	/**
	 * Separate preferences file holding the base URL and the set of read ids.
	 */
	private SharedPreferences preferencesNews;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_news_fragment, container, false);
		preferences = getActivity().getSharedPreferences("mypref", Context.MODE_PRIVATE);
		preferencesNews = getActivity().getSharedPreferences("news", Context.MODE_PRIVATE);
		listView = (ListView) rootView.findViewById(R.id.newsList);
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		spinner = (ProgressBar) rootView.findViewById(R.id.spinner);

		// Unlike the other tabs, no network check is done here, so a fetch starts whenever
		// "aggiornaNews" is true.
		// Kept across a rotation, so a running task fills the new view.
		setRetainInstance(true);
		if(preferences.getBoolean("aggiornaNews", true)){
			preferences.edit().putBoolean("aggiornaNews", false).commit();
			new TaskNews().execute();
		}else if(preferences.getBoolean("waitNews",false)){
			popola();
		}
		return rootView;
	}



	public class TaskNews extends AsyncTask<Void, Void , Void>{
		
		InputStream inputStream;
		String response ;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared so a reopen during the fetch does not draw the cache until popola renders
			// again.
			preferences.edit().putBoolean("waitNews", false).commit();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// The script name is appended to the base URL stored as "urlgenerico".
			inputStream = WebServices.WebServicesRequest(getActivity().getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "") + "news.php");
			response = WebServices.getAllString(inputStream);
			
			return null;
		}
		
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			
			
			// A null response, or one without the "News" array, counts as a failure: it re-arms
			// "aggiornaNews" and the cached list shows.
			if(response==null){response="";}
			try {
				// Only checks that the object has a "News" array; the whole object string is what
				// gets cached.
				new JSONObject(response).getJSONArray("News");
			} catch (JSONException e) {
				response = "";
			}
				
			
			if(!response.equals("")){ 
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("news", response);
				editor.commit();
				popola();
			}else{
				preferences.edit().putBoolean("aggiornaNews", true).commit();
				popola();
			}
		}
	}

	/**
	 * Rebuilds the list from the cached string on each call. An empty or malformed cache throws
	 * JSONException, which is logged and leaves the view untouched, spinner included.
	 */
	private void popola(){

		ArrayList<ItemList> lista = new ArrayList<ItemList>();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(preferences.getString("news", ""));
			JSONArray jsonArray2 = (JSONArray) jsonObject.get("News");
			int length = jsonArray2.length();
			boolean nuova;
			Set<String> letti = new HashSet<String>();
			// With no stored set the empty default is returned, so every item counts as new.
			letti = preferencesNews.getStringSet("letti", letti);
			Log.i("letti", letti.toString());
			for(int i=0;i<length;i++){
				nuova = true;
				JSONObject object =(JSONObject) jsonArray2.get(i);
				// Example: with "letti" holding "3", the item with id "3" gets nuova false and
				// every other item true.
				if(letti.contains(object.getString("id"))){ nuova = false;}
				// Unlike the category tabs, each item carries its own "speciale" value.
				lista.add(new ItemList(object.getString("immaginepiccola"), object.getString("titolo"), object.getString("contenuto"),object.getString("id"),object.getString("speciale"),nuova));
			}

			if(spinner.getVisibility() == View.VISIBLE){ spinner.setVisibility(View.GONE);}
			// An empty "News" array hides the spinner but leaves the list's visibility unchanged
			// and does not set "waitNews".
			if(lista.size() > 0 ){
				NewsListAdapter adapter = new NewsListAdapter(listView.getContext(), lista);
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);
				if(!preferences.getBoolean("waitNews",false)){
					preferences.edit().putBoolean("waitNews", true).commit();
				}
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
