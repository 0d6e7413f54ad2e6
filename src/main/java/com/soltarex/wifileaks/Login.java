/*
 * Reads name and password from the form and sends them to the server on a background thread. The
 * reply goes back to the UI thread, where loginDone either stores the account and closes the
 * screen or shows a toast. A null reply stands for a request that threw.
 */
package com.soltarex.wifileaks;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Sign-in: the server checks name and password; on success the account is stored under the keys
 * that Tools.getSettings reads and the screen closes.
 */
public class Login extends Activity {
	public static final String tag = "Login";
	EditText txtName, txtPassword;
	Button btnLogin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		txtName = (EditText) findViewById(R.id.txtLoginName);
		txtPassword = (EditText) findViewById(R.id.txtLoginPassword);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String name = txtName.getText().toString();
				final String password = txtPassword.getText().toString();
				// Server se ptá mimo hlavní vlákno, stejně jako při uploadu.
				new Thread() { 
					public void run() { 
						String reply = null;
						try { 
							reply = IOEngine.login(name, password);
						} catch (Exception e) { 
							Log.e(tag, "Server nedostupný: " + e.getMessage());
						}
						// The reply is copied into a final local so the Runnable can capture it;
						// it stays null when IOEngine.login threw.
						final String answer = reply;
						runOnUiThread(new Runnable() {
							public void run() {
								loginDone(name, answer);
							}
						});
					}
				}.start();
			}
		});
	}
	
	private void loginDone(String name, String reply) { 
		// A null reply becomes an empty array, so the length check below fails and the null branch
		// reports the connection problem.
		String[] lines = reply == null ? new String[0] : reply.split("\n");
		// Success needs exactly four lines with OK first; for example "OK\n2\nmail\ntok\n" splits
		// into four, because split drops the trailing empty string.
		if (lines.length == 4 && lines[0].equals("OK")) { 
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
				.putString("username", name)
				.putInt("uid", Integer.parseInt(lines[1]))
				.putString("email", lines[2])
				.putString("token", lines[3])
				.commit();
			finish();
		} else if (reply == null) { 
			// Only a failed request reaches here, since any reply that is not null but wrong goes
			// to the branch below.
			Toast.makeText(getApplicationContext(), "Nelze se spojit se serverem", Toast.LENGTH_LONG).show();
		} else { 
			Toast.makeText(getApplicationContext(), "Špatné jméno nebo heslo", Toast.LENGTH_LONG).show();
		}
	}
}
