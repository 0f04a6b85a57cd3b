package com.bridelin.picowell.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bridelin.picowell.R;
import com.bridelin.picowell.Utilities;
import com.bridelin.picowell.web.WebServices;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the blog page whose address TaskBlog saves as JSON under "blog" in "mypref".
 */
public class BlogFragment extends Fragment
{
	private WebView webView;
	private SharedPreferences preferences;
	private ProgressBar spinner;
	private View rootView;
	private Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_web,
				container, false);
		activity = getActivity();
		preferences = getActivity().getSharedPreferences("mypref", Context.MODE_PRIVATE);
		
		spinner = (ProgressBar) rootView.findViewById(R.id.spinnerWeb);//solo per il browser
		webView = (WebView) rootView.findViewById(R.id.webView);
		
		// "aggiornaBlog" defaults to true, so the first creation fetches. It is cleared before the
		// task so a recreated view won't start another. TaskBlog sets it back to true when the
		// response is empty or missing.
		// Kept across a rotation, so a running task fills the new view.
		setRetainInstance(true);
		if (preferences.getBoolean("aggiornaBlog", true) && Utilities.networkStatus(activity)) // aggiorna task
		{
			preferences.edit().putBoolean("aggiornaBlog", false).commit(); //aggiorna prefrences
			new TaskBlog().execute();

		} else if (preferences.getBoolean("waitBlog", false)) // se i contenuti sono già stati scaricati
		{
			try {
				popola();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rootView;
	}


	private void popola() throws JSONException {
		// controllo se esiste
		String vetrina = preferences.getString("blog", "");
		// The saved value must be a JSON object with a "url" string.
		if (!vetrina.equals("")) {
			JSONObject j = new JSONObject(vetrina);
			String url = j.getString("url");
			Log.i("url", url);
			// The host is taken before the PDF rewrite below, so geolocation is granted to the
			// blog's own host and not to the viewer's.
			final String blogHost = Uri.parse(url).getHost();
			// Precondition: url has at least 3 characters, otherwise subSequence throws. WebView
			// has no built-in PDF renderer, so PDF links go through the Google Docs viewer.
			if (url.subSequence(url.length() - 3, url.length()).equals("pdf"))
				url = "http://docs.google.com/gview?embedded=true&url=" + url; // carica lo
																				// stream
																				// per il
																				// pdf

			Log.i("url", url);

			webView.getSettings().setSupportZoom(true); // abilita lo zoom
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setGeolocationEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.setWebChromeClient(new WebChromeClient(){
				@Override
				  public void onProgressChanged(WebView view, int newProgress) {
					spinner.setProgress(newProgress);
				   }
				@Override
				public void onGeolocationPermissionsShowPrompt(String origin,
						GeolocationPermissions.Callback callback) {
					super.onGeolocationPermissionsShowPrompt(origin, callback);
					String originHost = origin != null ? Uri.parse(origin).getHost() : null;
					// Allowed only when the requesting host matches the blog host, ignoring case.
					// The grant is not retained (the third argument is false).
					boolean allow = blogHost != null && originHost != null
							&& blogHost.equalsIgnoreCase(originHost);
					callback.invoke(origin, allow, false);
				}
				   });
			webView.setWebViewClient(new WebViewClient(){
				
				@Override
				public void onPageStarted(WebView view, String url,
				        Bitmap favicon) {
				        super.onPageStarted(view, url, favicon);
				        spinner.setVisibility(View.VISIBLE);
				    }
				@Override
				public void onPageFinished(WebView view, String url) {
				        super.onPageFinished(view, url);
				              spinner.setVisibility(View.GONE);
				            }
	             @Override
	             public void onReceivedError(WebView view, int errorCode,
                       String description, String failingUrl) {
	                 Toast.makeText(activity, "Oh no! " + description,Toast.LENGTH_SHORT).show();
	             }
	             @Override
	             public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                 return false; //i collegamenti si aprono nella WebView
	             }
			});
			webView.loadUrl(url);
			
			// Marks the content as shown, so a later view created without a fetch reloads from
			// preferences.
			if(!preferences.getBoolean("waitBlog", false))
				preferences.edit().putBoolean("waitBlog", true).commit();
			// imposta il flag per indicare che i contenuti sono stati scaricati
		}
	}

	public class TaskBlog extends AsyncTask<Void, Void, Void> {
		String s;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared so a view recreated during the fetch doesn't load the previous page; popola
			// sets it again.
			preferences.edit().putBoolean("waitBlog", false).commit();
		}

		@Override
		protected Void doInBackground(Void... contexts) {
			Log.i("home", "taskBlog");
			InputStream is = WebServices
					.WebServicesRequest(activity.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "") + "blog.php");

			s = WebServices.getAllString(is);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null response is treated like an empty one. Either, or a body popola can't read,
			// re-arms the fetch for the next open.
			if (s == null)
				s = "";
			if (!s.equals("")) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("blog", s); // aggiorna le preferences
				editor.commit();
				try {
					popola();
				} catch (JSONException e) {
					e.printStackTrace();
					preferences.edit().putBoolean("aggiornaBlog", true).commit();
				}
			}
			else {
				preferences.edit().putBoolean("aggiornaBlog", true).commit();
				// The page saved before still shows.
				try {
					popola();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
