/*
 * Shows contact details cached in SharedPreferences and lets the user send a contact form.
 * onCreateView binds the views and shows the cached header. It then either starts TaskContatti to
 * download fresh data or calls popola to show the cached copy. TaskContatti writes the downloaded
 * JSON fields into the same preferences and then calls popola, which reads them back, fills or
 * hides each row, wires the tap handlers and arms the send button. Two boolean flags in those
 * preferences, aggiornaContatti and waitContatti, decide which path runs when the view is created
 * again.
 */
package com.bridelin.picowell.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.picowell.R;
import com.bridelin.picowell.Utilities;
import com.bridelin.picowell.Web;
import com.bridelin.picowell.web.Registra;
import com.bridelin.picowell.web.WebServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All data shown here passes through the "mypref" preferences. popola never takes values from the
 * network response directly, so the cached copy and a fresh download are displayed by the same
 * code.
 */
public class ContattiFragment extends Fragment {
    /**
     * Holds both the cached contact strings and the aggiornaContatti and waitContatti flags. It is
     * set in onCreateView before any other method can use it.
     */
    private SharedPreferences sharedPreferences;
    private LinearLayout contenuto;
    private TextView indirizzo, telefono, telefono2, logo, ragione, mail, sito, fb, orari, sottotitolo, checkBoxText1, checkBoxText2, credits, twitter;
    private Button shop1, shop2, shop3, shop4;
    private ImageView pinImg, telImg, telImg2, mailImg, webImg, fbImg, twImg, logoImg;
    private EditText nomeContatto, numeroContatto, mailContatto, testoMessaggio;
    /**
     * Kept so that the background tasks, dialogs and density lookup can use the host activity
     * without calling getActivity again.
     */
    private Activity activity;
    private Button invia;
    private ProgressBar progressBar;
    private CheckBox privacy,privacy2;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_contatti_fragment, container, false);
        sharedPreferences = getActivity().getSharedPreferences("mypref", Context.MODE_PRIVATE);
        activity = getActivity();
        logoImg = (ImageView) rootView.findViewById(R.id.logoImg);
        sottotitolo = (TextView) rootView.findViewById(R.id.sottotitolo);
        logo = (TextView) rootView.findViewById(R.id.logo);
        fb = (TextView) rootView.findViewById(R.id.facebookPage);
        credits = (TextView) rootView.findViewById(R.id.credits);
        twitter = (TextView) rootView.findViewById(R.id.twitterPage);
        privacy = (CheckBox) rootView.findViewById(R.id.privacy);
        privacy2 = (CheckBox) rootView.findViewById(R.id.privacy2);
        checkBoxText1 = (TextView) rootView.findViewById(R.id.privacy_text);
        checkBoxText2 = (TextView) rootView.findViewById(R.id.privacy_text2);
        // Logo decoding uses subsampling and RGB_565 to keep memory low. It caches in memory and
        // on disk, so a re-created view does not download the image again, and fades in over 750
        // ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(750))
                .build();
        ImageLoader.getInstance().displayImage(sharedPreferences.getString("logoImg", ""), logoImg, options);
        sottotitolo.setText(sharedPreferences.getString("sottotitolo", ""));
        logo.setText(sharedPreferences.getString("logo", ""));

        progressBar = (ProgressBar) rootView.findViewById(R.id.spinner);
        contenuto = (LinearLayout) rootView.findViewById(R.id.contenuto);
        indirizzo = (TextView) rootView.findViewById(R.id.indirizzo);
        telefono = (TextView) rootView.findViewById(R.id.numeroTelefono);
        telefono2 = (TextView) rootView.findViewById(R.id.numeroTelefono2);
        orari = (TextView) rootView.findViewById(R.id.orari);
        sito = (TextView) rootView.findViewById(R.id.indirizzoSito);
        mail = (TextView) rootView.findViewById(R.id.indirizzoMail);
        telImg = (ImageView) rootView.findViewById(R.id.telefono);
        telImg2 = (ImageView) rootView.findViewById(R.id.telefono2);
        pinImg = (ImageView) rootView.findViewById(R.id.pin);
        mailImg = (ImageView) rootView.findViewById(R.id.mail);
        webImg = (ImageView) rootView.findViewById(R.id.sito);
        fbImg = (ImageView) rootView.findViewById(R.id.fb);
        twImg = (ImageView) rootView.findViewById(R.id.tw);
        invia = (Button) rootView.findViewById(R.id.invia);
        shop1 = (Button) rootView.findViewById(R.id.shop1);
        shop2 = (Button) rootView.findViewById(R.id.shop2);
        shop3 = (Button) rootView.findViewById(R.id.shop3);
        shop4 = (Button) rootView.findViewById(R.id.shop4);
        nomeContatto = (EditText) rootView.findViewById(R.id.nomeContatto);
        numeroContatto = (EditText) rootView.findViewById(R.id.numeroContatto);
        mailContatto = (EditText) rootView.findViewById(R.id.indirizzoMailContatti);
        testoMessaggio = (EditText) rootView.findViewById(R.id.testoMessaggio);
        // Let the message field scroll on its own while touched, instead of the parent
        testoMessaggio.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The parent is told not to intercept on every event of the gesture and released
                // only on ACTION_UP. ACTION_MASK strips the pointer index bits so the comparison
                // works for multi-touch events too. Returning false leaves normal EditText
                // handling, such as the cursor and scrolling, intact.
                if (v.getId() == R.id.testoMessaggio) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });
        // A refresh runs only while "aggiornaContatti" is true (it defaults to true when the key
        // is absent) and the device is online. The flag is cleared before the task starts, so
        // recreating the view does not fetch again. TaskContatti sets it back to true when the
        // response is null or incomplete. Otherwise, cached values are shown only if "waitContatti"
        // says a previous popola() completed. If neither branch runs, the layout stays as inflated.
        // The fragment is kept across a rotation, so a running TaskContatti fills the new view.
        setRetainInstance(true);
        if (sharedPreferences.getBoolean("aggiornaContatti", true) && Utilities.networkStatus(activity)) {
            sharedPreferences.edit().putBoolean("aggiornaContatti", false).commit();
            new TaskContatti().execute();
        } else if (sharedPreferences.getBoolean("waitContatti", false)) {
            popola();
        }
        return rootView;
    }

    /**
     * Each contact row is shown only when its cached string is non-empty; otherwise both the text
     * and its icon are set to GONE. Click handlers read preferences when tapped, not when bound,
     * so they use whatever value is stored at that moment. The method ends by setting
     * waitContatti, which marks the cached data as displayable.
     */
    private void popola() {
        if (!sharedPreferences.getString("indirizzo", "").equals("")) {
            indirizzo.setText(sharedPreferences.getString("indirizzo", ""));
            indirizzo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The address row is shown even when linkMap is empty; in that case taps on
                    // the text or the pin do nothing.
                    if (!sharedPreferences.getString("linkMap", "").equals(""))
                        goToUrl(sharedPreferences.getString("linkMap", ""));
                }
            });
            pinImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!sharedPreferences.getString("linkMap", "").equals(""))
                        goToUrl(sharedPreferences.getString("linkMap", ""));
                }
            });
        } else {
            indirizzo.setVisibility(View.GONE);
            pinImg.setVisibility(View.GONE);
        }
        if (!sharedPreferences.getString("telefono", "").equals("")) {
            // The label and number are joined with two spaces. For example, nomeTelefono "Negozio"
            // and telefono "0123" give "Negozio  0123". If nomeTelefono was never stored, the text
            // starts with the two spaces. Only the icon is tappable, not the text.
            telefono.setText(sharedPreferences.getString("nomeTelefono", "") + "  " + sharedPreferences.getString("telefono", ""));
            telImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed.
                    Uri number = Uri.parse("tel:" + sharedPreferences.getString("telefono", ""));
                    Intent dial = new Intent(Intent.ACTION_DIAL, number);
                    startActivity(dial);
                }
            });
        } else {
            telefono.setVisibility(View.GONE);
            telImg.setVisibility(View.GONE);
        }
        if (!sharedPreferences.getString("telefono2", "").equals("")) {
            telefono2.setText(sharedPreferences.getString("nomeTelefono2", "") + "  " + sharedPreferences.getString("telefono2", ""));
            telImg2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri number = Uri.parse("tel:" + sharedPreferences.getString("telefono2", ""));
                    Intent dial = new Intent(Intent.ACTION_DIAL, number);
                    startActivity(dial);
                }
            });
        } else {
            telefono2.setVisibility(View.GONE);
            telImg2.setVisibility(View.GONE);
        }
        if (!sharedPreferences.getString("mail", "").equals("")) {
            mail.setText(sharedPreferences.getString("mail", ""));
            mailImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The address is taken from the displayed text of the mail view, which popola
                    // set from the "mail" preference above. A chooser lets the user pick the mail
                    // app.
                    Intent shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail.getText()));
                    try {
                        startActivity(Intent.createChooser(shareIntent, "Send mail..."));
                        Log.i("Finished sending email...", "");
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            mail.setVisibility(View.GONE);
            mailImg.setVisibility(View.GONE);
        }
        if (!sharedPreferences.getString("sito", "").equals("")) {
            sito.setText(sharedPreferences.getString("sito", ""));
            sito.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("sito", ""));
                }
            });
            webImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("sito", ""));
                }
            });
        } else {
            sito.setVisibility(View.GONE);
            webImg.setVisibility(View.GONE);
        }
        if (!sharedPreferences.getString("facebook", "").equals("")) {
            fb.setText(sharedPreferences.getString("facebook", ""));
            fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("facebook", ""));
                }
            });
            fbImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("facebook", ""));
                }
            });
        } else {
            fb.setVisibility(View.GONE);
            fbImg.setVisibility(View.GONE);
        }
        if (!sharedPreferences.getString("twitter", "").equals("")) {
            twitter.setText(sharedPreferences.getString("twitter", ""));
            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("twitter", ""));
                }
            });
            twImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("twitter", ""));
                }
            });
        } else {
            twitter.setVisibility(View.GONE);
            twImg.setVisibility(View.GONE);
        }

        // Opening hours are not guarded like the other rows. The bold heading is always shown,
        // even when "orari" is empty. The value goes through Html.fromHtml, so tags in it such as
        // line breaks are rendered.
        orari.setText(Html.fromHtml("<b>Orari di Apertura</b><br>" + sharedPreferences.getString("orari", "")));
        // Privacy labels are underlined to look like links. A tap opens privacyLink or
        // privacyLink2 through goToUrl, which ignores an empty link.
        checkBoxText1.setText(Html.fromHtml("<u>" + sharedPreferences.getString("privacy", "") + "</u>"));
        checkBoxText2.setText(Html.fromHtml("<u>" + sharedPreferences.getString("privacy2", "") + "</u>"));
        // Adds 10 dp of left padding to each checkbox, converted to pixels with rounding. At
        // density 2.0 this gives (int)(20 + 0.5) = 20 px; at 1.5 it gives (int)(15.5) = 15 px.
        final float scale = activity.getResources().getDisplayMetrics().density;
        privacy.setPadding(privacy.getPaddingLeft() + (int) (10.0f * scale + 0.5f), privacy.getPaddingTop(), privacy.getPaddingRight(), privacy.getPaddingBottom());
        privacy2.setPadding(privacy2.getPaddingLeft() + (int) (10.0f * scale + 0.5f), privacy2.getPaddingTop(), privacy2.getPaddingRight(), privacy2.getPaddingBottom());
        checkBoxText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUrl(sharedPreferences.getString("privacyLink", ""));
            }
        });
        checkBoxText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUrl(sharedPreferences.getString("privacyLink2", ""));
            }
        });
        // setMovementMethod must come before the cast below, because it makes the TextView keep
        // its text as a Spannable. Without it, the cast to Spannable could fail.
        credits.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable mySpannable = (Spannable) credits.getText();
        ClickableSpan myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToUrl("http://www.developer.example");
            }
        };
        // The span covers the whole credits text, from 0 to its length, so a tap anywhere on it
        // opens the credits page in the Web activity.
        mySpannable.setSpan(myClickableSpan, 0, credits.getText().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        invia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order. Any empty field shows the first dialog. Only when
                // all four are filled is the required privacy box checked. privacy2 is optional
                // and only passed on to Registra.form as a flag.
                if (nomeContatto.getText().toString().equals("") || numeroContatto.getText().toString().equals("") || mailContatto.getText().toString().equals("") || testoMessaggio.getText().toString().equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Avviso");
                    builder.setMessage("Attenzione!\nCampi non compilati correttamente.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else if(!privacy.isChecked()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Avviso");
                    builder.setMessage("Attenzione!\nAccettare i termini di privacy.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    // The form is sent off the main thread. The result comes back through the
                    // network field, which onPostExecute reads on the main thread.
                    new AsyncTask<Object, Object, Object>() {
                        // The initial value is always replaced in doInBackground, by the
                        // connectivity check or by the result of Registra.form.
                        private boolean network = true;

                        @Override
                        protected Object doInBackground(Object... params) {
                            // Connectivity is checked on the background thread, right before the
                            // send. A send the server did not take counts as no connection.
                            if(Utilities.networkStatus(activity)){
                                network = Registra.form(nomeContatto.getText().toString(), numeroContatto.getText().toString(), mailContatto.getText().toString(), testoMessaggio.getText().toString(), privacy2.isChecked(), activity);
                            } else {
                                network = false;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            // The success dialog is shown only when Registra.form succeeded.
                            if(!network) {
                                Toast.makeText(activity, "Controllare la connessione!", Toast.LENGTH_SHORT).show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("Inviato");
                                builder.setMessage("Form inviato correttamente, sarà contattato al più presto.");
                                builder.setCancelable(false);
                                // Fields and both checkboxes are cleared only after a successful
                                // send, and only once the user closes the dialog. After a failure
                                // the typed text stays, so the user can retry.
                                builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        nomeContatto.setText("");
                                        numeroContatto.setText("");
                                        mailContatto.setText("");
                                        testoMessaggio.setText("");
                                        privacy.setChecked(false);
                                        privacy2.setChecked(false);
                                    }
                                });
                                builder.show();
                            }
                        }
                    }.execute();

                }
            }
        });

        // These buttons only get their labels here; no click handlers are attached to them in this
        // class.
        shop1.setText(sharedPreferences.getString("blocco2a", ""));
        shop2.setText(sharedPreferences.getString("blocco2b", ""));
        shop3.setText(sharedPreferences.getString("blocco2c", ""));
        shop4.setText(sharedPreferences.getString("blocco2d", ""));

        // Shows the content and hides the spinner only after every row is filled, so a partly
        // bound layout is never visible.
        contenuto.setVisibility(View.VISIBLE);
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        // The flag is written last. A popola that throws before this point leaves waitContatti
        // false, so onCreateView will not try to show the cache on its own.
        sharedPreferences.edit().putBoolean("waitContatti", true).commit();
    }

    private void goToUrl(String url) {
        if (url.equals(""))
            return;
        Intent nextActivity = new Intent(getActivity().getApplicationContext(), Web.class);
        if (url.startsWith("http"))
            nextActivity.putExtra("url", url);
        else
            nextActivity.putExtra("url", "http://" + url);
        startActivity(nextActivity);
    }


    /**
     * onPreExecute saves and clears waitContatti. doInBackground fetches and parses contatti.php.
     * onPostExecute either commits all fields and calls popola, or re-arms aggiornaContatti and
     * redisplays the old cache if one had been shown.
     */
    public class TaskContatti extends AsyncTask<Void, Void, Void> {
        private JSONObject jo;
        // Whether contacts were shown before, so a failed refresh can show them again.
        private boolean shown;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            shown = sharedPreferences.getBoolean("waitContatti", false);
            // Clearing waitContatti while the download runs means that if the view is re-created
            // mid-task, onCreateView does not call popola on top of the result still to come.
            // popola sets it again when it finishes.
            sharedPreferences.edit().putBoolean("waitContatti", false).commit();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i("home", "taskcontatti");
            // The base address comes from a different preferences file, "news", under
            // "urlgenerico", with "contatti.php" appended.
            InputStream is = WebServices.WebServicesRequest(activity.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "") + "contatti.php");
            jo = WebServices.getAll(is);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (jo != null) {
                try {
                    // getString throws JSONException for any missing key. Only NomeTelefono,
                    // NomeTelefono2 and Telefono2 are guarded with has(). A missing required key
                    // skips commit(), so none of this response is stored, and counts as a failure.
                    editor.putString("ragioneSociale", jo.getString("RagioneSociale"));
                    String indirizzo = "";
                    // Parts are joined with commas, and city and postal code are appended only
                    // when the street is non-empty. For example, Indirizzo "A", Citta "B", Cap ""
                    // gives "A,B"; an empty Indirizzo gives "" and the row is hidden.
                    if (!jo.getString("Indirizzo").equals("")) {
                        indirizzo = jo.getString("Indirizzo");
                        if (!jo.getString("Citta").equals("")) {
                            indirizzo += "," + jo.getString("Citta");
                        }
                        if (!jo.getString("Cap").equals("")) {
                            indirizzo += "," + jo.getString("Cap");
                        }
                    }
                    editor.putString("indirizzo", indirizzo);
                    // The map link is stored under two keys; popola reads only "linkMap".
                    editor.putString("map", jo.getString("Linkmap"));
                    editor.putString("mail", jo.getString("Mail"));
                    editor.putString("linkMap", jo.getString("Linkmap"));
                    editor.putString("telefono", jo.getString("Telefono"));
                    // When an optional key is absent, nothing is put for it, so a value saved by
                    // an earlier response stays in preferences and popola still shows it.
                    if (jo.has("NomeTelefono"))
                        editor.putString("nomeTelefono", jo.getString("NomeTelefono"));
                    if (jo.has("NomeTelefono2"))
                        editor.putString("nomeTelefono2", jo.getString("NomeTelefono2"));
                    if (jo.has("Telefono2"))
                        editor.putString("telefono2", jo.getString("Telefono2"));
                    editor.putString("orari", jo.getString("Orari"));
                    editor.putString("sito", jo.getString("Sito"));
                    editor.putString("facebook", jo.getString("Facebook"));
                    editor.putString("twitter", jo.getString("Twitter"));
                    editor.putString("privacy", jo.getString("Privacy"));
                    editor.putString("privacy2", jo.getString("Privacy2"));
                    editor.putString("blocco2a", jo.getString("Blocco2a"));
                    editor.putString("blocco2b", jo.getString("Blocco2b"));
                    editor.putString("blocco2c", jo.getString("Blocco2c"));
                    editor.putString("blocco2d", jo.getString("Blocco2d"));
                    editor.putString("privacyLink", jo.getString("PrivacyLink"));
                    editor.putString("privacyLink2", jo.getString("PrivacyLink2"));
                    // commit writes synchronously, so popola, which reads only from preferences,
                    // sees the new values on the very next line.
                    editor.commit();
                    Log.i("home", jo.toString());
                    popola();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response missing any required key is treated like a failed download. The
                    // refresh is re-armed, and the previous data is shown only if it was displayed
                    // before this task started.
                    sharedPreferences.edit().putBoolean("aggiornaContatti", true).commit();
                    if (shown)
                        popola();
                }
            } else {
                // A null response re-arms the refresh flag, so the next onCreateView with network
                // tries again. Contacts shown before show again.
                sharedPreferences.edit().putBoolean("aggiornaContatti", true).commit();
                if (shown)
                    popola();
            }
        }
    }
}
