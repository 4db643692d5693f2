/*
 * Signs a user in against the server and routes them to the start screen for their level. onCreate
 * wires the login button, shows a device identifier, asks for storage, phone-state and location
 * permissions, and installs SendError as the crash handler. A Login task posts the credentials
 * together with the company from Sesi and the device identifier. On success it writes the user's
 * details into shared preferences, and its onPostExecute reads the level through Sesi to pick
 * MaintenActivity, InstalasiActivity, MitraActivity or MainActivity. A failure shows the server or
 * exception message and leaves the form open.
 */
package com.pridenex.rimo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.instalasi.InstalasiActivity;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.mainten.MaintenActivity;
import com.pridenex.rimo.mitra.MitraActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
	
	EditText textUsername, textPassword;
	TextView textSerial;
	Button btnLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		textUsername = (EditText) findViewById(R.id.textUsername);
		textPassword = (EditText) findViewById(R.id.textPassword);
		textSerial = (TextView) findViewById(R.id.textSerial);
		btnLogin = (Button) findViewById(R.id.btnLogin);

		// Set before any permission answer arrives; onRequestPermissionsResult sets it again once
		// the user responds.
		textSerial.setText(getDeviceID());
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty fields are rejected here, so the task only runs with both filled in. The
				// input is not trimmed, so a single space passes.
				if (textUsername.getText().toString().equals("")) {
					Toast.makeText(LoginActivity.this, "Masukkan username", Toast.LENGTH_SHORT).show(); textUsername.requestFocus();
				} else if (textPassword.getText().toString().equals("")) {
					Toast.makeText(LoginActivity.this, "Masukkan password", Toast.LENGTH_SHORT).show(); textPassword.requestFocus();
				} else {
					new Login().execute();
				}
			}
		});
		
		// Runtime permissions exist only from API 23, so older devices skip the request.
		if (Build.VERSION.SDK_INT >= 23) {
			mintaIzin();
		}

		//send error
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
			// Installed only when the default handler is not already a SendError, so an existing
			// one is kept.
			Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
		}
	}
	
	/**
	 * From API 26 this always returns ANDROID_ID. Below that it returns the telephony device ID
	 * only if READ_PHONE_STATE is granted, and ANDROID_ID otherwise, so the value can change once
	 * that permission is granted.
	 */
	public String getDeviceID(){
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		} else {
			if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				return telephonyManager.getDeviceId();
			} else {
				return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
	}

	private void mintaIzin() {
		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		int hasAccessFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

		// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all three
		// are granted. A single refusal gives -1 and leads to a request.
		if (hasWriteExternalStoragePermission+hasReadPhoneStatePermission+hasAccessFineLocation != PackageManager.PERMISSION_GRANTED) {
			// If none of the three needs a rationale, the system prompt appears straight away;
			// otherwise an explanation dialog comes first.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
				&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
			) {
				ActivityCompat.requestPermissions(this,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.ACCESS_FINE_LOCATION
					},
					100);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Izinkan aplikasi mengakses external storage, membaca info device dan lokasi");
				builder.setTitle("Izin Akses");

				//request the permissions once the user confirms with OK
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(LoginActivity.this,
							new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
								Manifest.permission.ACCESS_FINE_LOCATION
							},
							100);
					}
				});

				AlertDialog dialog = builder.create();
				// Not cancelable, so the user can only leave through OK, which always leads on to
				// the system request.
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Refreshes the identifier whatever the request code or outcome, since READ_PHONE_STATE
		// may now be granted on older devices.
		textSerial.setText(getDeviceID());
	}

	/**
	 * Async Task to log in and store the user session
	 */
	class Login extends AsyncTask<String, String, String> {
		// progress dialog
		Dialog dialogLoading;
		String message = "";
		/**
		 * Field initializers run when new Login() is built in the click handler on the UI thread.
		 * doInBackground therefore uses this snapshot instead of reading the EditTexts from its
		 * background thread.
		 */
		String _username = textUsername.getText().toString();
		String _password = textPassword.getText().toString();
		boolean result;
		
		/*
		 * Before starting background thread
		 * Show Progress Bar Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialogLoading = new Dialog(LoginActivity.this);
			dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogLoading.setContentView(R.layout.dialog_progress);
			dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialogLoading.setTitle("");
			dialogLoading.setCancelable(false);
			dialogLoading.show();
		}
		
		/**
		 * sending the login request and saving the user data
		 */
		protected String doInBackground(String... args) {
			// Reset at the start, so a missing network or a null response ends as a failure with
			// an empty message.
			result = false;
			
			if (new Network(LoginActivity.this).isNetworkAvailable()) {
				List<String[]> params = new ArrayList<>();
				params.add(new String[]{"key", KonfigSistem.TOKEN});
				params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(LoginActivity.this)});
				params.add(new String[]{"username", _username});
				params.add(new String[]{"password", _password});
				// getDeviceID is called again here, so the server gets the identifier as it is at
				// sending time.
				params.add(new String[]{"device", getDeviceID()});
				HttpsConnection httpsConnection = new HttpsConnection();
				JSONObject json = null;
				try {
					json = httpsConnection.request(KonfigSistem.SERVER_API+"login.php", params);
					if (json == null) return null;
					try {
						result = json.getBoolean("result");
						message = json.getString("message");
						
						if (result) {
							JSONObject c = json.getJSONObject("data");
							//insert preference
							SharedPreferences.Editor edit = getSharedPreferences(KonfigSistem.PREF_NAME, MODE_PRIVATE).edit();
							edit.putString(KonfigSistem.USER_ID, c.getString("id"));
							edit.putString(KonfigSistem.USER_NAMA, c.getString("nama"));
							edit.putString(KonfigSistem.USER_USERNAME, _username);
							edit.putString(KonfigSistem.USER_PASSWORD, _password);
							edit.putString(KonfigSistem.USER_LEVEL, c.getString("level"));
							// Example: level "2" stores ADMINISTRATOR, and any value other than
							// "1" or "2" stores KARYAWAN.
							if (c.getString("level").equals("1")) {
								edit.putString(KonfigSistem.USER_NAMA_LEVEL, "OWNER");
							} else if (c.getString("level").equals("2")) {
								edit.putString(KonfigSistem.USER_NAMA_LEVEL, "ADMINISTRATOR");
							} else {
								edit.putString(KonfigSistem.USER_NAMA_LEVEL, "KARYAWAN");
							}
							edit.putString(KonfigSistem.USER_GRUP, c.getString("grup"));
							edit.putString(KonfigSistem.USER_GRUP_NAMA, c.getString("grup_nama"));
							edit.putString(KonfigSistem.USER_NEW_LEVEL, c.getString("newlevel"));
							edit.putString(KonfigSistem.USER_NEW_LEVEL_NAMA, c.getString("newlevelnama"));
							// commit writes synchronously, so the values are saved before
							// onPostExecute runs.
							edit.commit();
						}
						
					} catch (JSONException e) {
						message = e.toString();
					}

				} catch (Exception e) {
					message = e.toString();
				}
			}
			return null;
		}
		
		/**
		 * After completing background task Dismiss the progress dialog
		 **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog
			dialogLoading.dismiss();
			// open the start screen for the user's level
			if (result) {
				// The checks run in the order 5, 4, 6, and contains tests a substring. A level
				// string holding more than one of these digits opens the first match, and any
				// other value opens MainActivity.
				if (new Sesi().getLevel(LoginActivity.this).contains("5")) {
					startActivity(new Intent(LoginActivity.this, MaintenActivity.class));
				} else if (new Sesi().getLevel(LoginActivity.this).contains("4")) {
					startActivity(new Intent(LoginActivity.this, InstalasiActivity.class));
				} else if (new Sesi().getLevel(LoginActivity.this).contains("6")) {
					startActivity(new Intent(LoginActivity.this, MitraActivity.class));
				} else {
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
				}
				// Finishing keeps Back from returning to the login form.
				finish();
			} else {
				// On failure the form stays open. The message is the server's text, an exception
				// text, or empty when there was no network or no response.
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
