/*
 * Voucher request screen. When "mypref" records a sent form, onCreate only hides the fields and
 * shows the sent notice. Otherwise it binds the fields, the privacy links and two radio dialogs
 * that save the role and SPA type as the "ruolo" and "tipologiaspa" preferences. invia checks the
 * fields, those two preferences and the first privacy box, then sends everything through
 * Registra.formVaucher on a background thread; success sets "inviato" so later openings show the
 * notice.
 */
package com.bridelin.picowell;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.picowell.web.Registra;

public class Form extends Activity {
	private LinearLayout cont;
	private TextView inviato;
	private EditText nomeEdit, telefonoEdit, mailEdit,
			ragioneSocialeEdit, cittaEdit;
	private TextView messaggioEdit;
	private TextView ruolo, centro;
	private ProgressDialog dialog;
	private Activity activity;
	private SharedPreferences preferences;
	private ActionBar actionBar;
	private CheckBox checkBox1, checkBox2;
	private TextView checkBoxText1, checkBoxText2;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form);
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		View homeIcon = findViewById(android.R.id.home);
		homeIcon.setVisibility(View.GONE);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_style);
		((TextView) findViewById(R.id.tab)).setText("Voucher di Benvenuto");

		// Also holds the role, SPA type and privacy links; "inviato" marks a form already sent.
		preferences = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		// The form can only be sent once
		if (preferences.getBoolean("inviato", false)) {
			cont = (LinearLayout) findViewById(R.id.cont);
			inviato = (TextView) findViewById(R.id.inviato);
			cont.setVisibility(View.GONE);
			inviato.setVisibility(View.VISIBLE);
		} else {
			// activity and every form view are assigned only in this branch; invia and its task
			// use them, so they rely on this branch having run.
			activity = this;
			((TextView) findViewById(R.id.intro))
					.setText(Html
							.fromHtml("<b>Compila il form e riceverai in omaggio 1 giornata di corso di Alta Formazione Manageriale a scelta (percorso 6 pilastri).</b>"));
			checkBox1 = (CheckBox) findViewById(R.id.privacy);
			checkBoxText1 = (TextView) findViewById(R.id.privacy_text);
			checkBoxText2 = (TextView) findViewById(R.id.privacy_text2);
			checkBox2 = (CheckBox) findViewById(R.id.privacy2);
			nomeEdit = (EditText) findViewById(R.id.nomeContatto);
			telefonoEdit = (EditText) findViewById(R.id.numeroContatto);
			mailEdit = (EditText) findViewById(R.id.indirizzoMailContatti);
			cittaEdit = (EditText) findViewById(R.id.cittaEdit);
			ragioneSocialeEdit = (EditText) findViewById(R.id.ragioneSocialeEdit);
			ruolo = (TextView) findViewById(R.id.ruolo);
			messaggioEdit = (EditText) findViewById(R.id.corsoEdit);
			// The dialog's choice is written to preferences and read back for the label; onCreate
			// does not write a stored choice into the label, while invia accepts a value saved in
			// an earlier session.
			ruolo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(Form.this);
					dialog.setTitle("Ruolo");
					dialog.setContentView(R.layout.dialog_ruolo);
					dialog.setCancelable(true);
					dialog.show();
					Button conferma = (Button) dialog
							.findViewById(R.id.conferma);
					conferma.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// getCheckedRadioButtonId returns -1 with nothing picked, and
							// findViewById of -1 yields null.
							RadioButton checked = (RadioButton) dialog
									.findViewById(((RadioGroup) dialog
											.findViewById(R.id.group))
											.getCheckedRadioButtonId());
							// Nothing selected yet
							if (checked == null)
								return;
							Log.i("checked", checked.getText() + "");
							preferences.edit()
									.putString("ruolo",
											checked.getText() + "").commit();
							ruolo.setText("Ruolo: "
									+ preferences.getString("ruolo", ""));
							dialog.dismiss();
						}
					});
				}
			});
			checkBoxText1.setText(Html.fromHtml(getResources().getString(
					R.string.privacy)));
			checkBoxText2.setText(Html.fromHtml(getResources().getString(
					R.string.privacy2)));
			// Adds 10 dp to the left padding, converted to px with rounding: density 1.5 gives
			// 15.5, cast to 15 px; density 2 gives 20 px.
			final float scale = getResources().getDisplayMetrics().density;
			checkBox1.setPadding(checkBox1.getPaddingLeft()
					+ (int) (10.0f * scale + 0.5f), checkBox1.getPaddingTop(),
					checkBox1.getPaddingRight(), checkBox1.getPaddingBottom());
			checkBox2.setPadding(checkBox2.getPaddingLeft()
					+ (int) (10.0f * scale + 0.5f), checkBox2.getPaddingTop(),
					checkBox2.getPaddingRight(), checkBox2.getPaddingBottom());
			// Privacy links come from "mypref", filled by the Info tab. An empty link opens
			// nothing.
			checkBoxText1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The link is read at tap time, so a value stored after this screen opened is
					// used.
					goToUrl(getSharedPreferences("mypref",
							Context.MODE_PRIVATE).getString("privacyLink", ""));

				}
			});
			checkBoxText2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					goToUrl(getSharedPreferences("mypref",
							Context.MODE_PRIVATE).getString("privacyLink2", ""));

				}
			});
			centro = (TextView) findViewById(R.id.centro);
			centro.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(Form.this);
					dialog.setTitle("Tipologia Centro SPA");
					dialog.setContentView(R.layout.dialog_centro);
					dialog.setCancelable(true);
					dialog.show();
					Button conferma = (Button) dialog
							.findViewById(R.id.conferma);
					conferma.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							RadioButton checked = (RadioButton) dialog
									.findViewById(((RadioGroup) dialog
											.findViewById(R.id.group))
											.getCheckedRadioButtonId());
							// Nothing selected yet
							if (checked == null)
								return;
							Log.i("checked", checked.getText() + "");
							preferences
									.edit()
									.putString("tipologiaspa",
											checked.getText() + "").commit();
							centro.setText("Tipologia Centro SPA: "
									+ preferences.getString("tipologiaspa", ""));
							dialog.dismiss();
						}
					});
				}
			});
		}
	}

	/**
	 * Checks run in order: any empty text field or missing role or SPA type first, then the first
	 * privacy box; the second box is optional and sent as a boolean. Whitespace-only text passes,
	 * since only equals("") is tested.
	 */
	public void invia(View v) {
		if (messaggioEdit.getText().toString().equals("")
				|| cittaEdit.getText().toString().equals("")
				|| ragioneSocialeEdit.getText().toString().equals("")
				|| nomeEdit.getText().toString().equals("")
				|| telefonoEdit.getText().toString().equals("")
				|| mailEdit.getText().toString().equals("")
				|| preferences.getString("ruolo", "").equals("")
				|| preferences.getString("tipologiaspa", "").equals(""))
			Toast.makeText(this, "Compilare correttamente i campi.",
					Toast.LENGTH_SHORT).show();
		else if (!checkBox1.isChecked())
			Toast.makeText(this, "Accettare i termini di privacy.",
					Toast.LENGTH_SHORT).show();
		else {
			// isOk starts true on each run; any Exception thrown by Registra.formVaucher turns it
			// false.
			new AsyncTask<Object, Object, Object>() {
				private boolean isOk;

				@Override
				protected void onPreExecute() {
					isOk = true;
					// Indeterminate progress with empty title and message, kept in the dialog
					// field so onPostExecute can close it.
					dialog = ProgressDialog.show(activity, "", "", true);
				}

				@Override
				protected Object doInBackground(Object... params) {
					try {
						// Field texts and both preferences are read when the task runs, not when
						// invia was tapped.
						Registra.formVaucher(nomeEdit.getText().toString(),
								telefonoEdit.getText().toString(), mailEdit
										.getText().toString(), messaggioEdit
										.getText().toString(),
								ragioneSocialeEdit.getText().toString(),
								cittaEdit.getText().toString(), preferences
										.getString("ruolo", ""), preferences
										.getString("tipologiaspa", ""),
								checkBox2.isChecked(), activity);
					} catch (Exception e) {
						isOk = false;
					}
					return null;
				}

				protected void onPostExecute(Object result) {
					// On success a non-cancelable alert appears whose button closes it and
					// finishes the activity.
					if (isOk) {
						dialog.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setTitle("Inviato");
						builder.setMessage("Form inviato correttamente, sarà contattato al più presto.");
						builder.setCancelable(false);
						builder.setPositiveButton("Chiudi",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										finish();
									}
								});
						builder.show();
						// Saved after the alert is shown; from then on onCreate hides the form.
						preferences.edit().putBoolean("inviato", true).commit();
					} else
						Toast.makeText(activity,
								"Impossibile inviare la richiesta, controlla la connessione!",
								Toast.LENGTH_SHORT).show();
					dialog.dismiss();

				}
			}.execute();
		}
	}

	private void goToUrl(String url) {
		if (url.equals(""))
			return;
		Intent n = new Intent(getApplicationContext(), Web.class);
		if (url.startsWith("http"))
			n.putExtra("url", url);
		else
			n.putExtra("url", "http://" + url);
		startActivity(n);
	}

	/**
	 * The up arrow acts as back.
	 */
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
