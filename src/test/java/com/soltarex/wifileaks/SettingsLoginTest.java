/*
 * Robolectric tests of Settings and Login against a StandInServer that holds two accounts. The
 * preferences offered must read back through Tools.getSettings, and the account entry must open
 * Login. A successful sign-in must store username, uid, email and token for Settings and for
 * Upload. A wrong password or a stopped server must store nothing and show a toast.
 */
package com.soltarex.wifileaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoginTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Context app;
	private SharedPreferences preferences;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// The sign-in test below expects the second account, other, to come back with uid 2.
		server = Host.startServer(folder.getRoot(), "tester secret tester@example.org\nother pass other@example.org\n");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Types name and password, presses the button and waits until the screen closes or says why not. */
	private Login signIn(String name, String password) throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txtLoginName)).setText(name);
		((EditText) login.findViewById(R.id.txtLoginPassword)).setText(password);
		// Clearing toasts first lets the wait tell a new toast from one left over by an earlier
		// sign-in.
		ShadowToast.reset();
		login.findViewById(R.id.btnLogin).performClick();
		// Either outcome ends the wait, so each caller checks which one happened.
		Host.idleUntil(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		return login;
	}

	@Test
	public void settingsOfferTheChoicesThatGetSettingsReadsBack() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListPreference speed = (ListPreference) settings.findPreference("wifiRefreshSpeed");
		assertEquals("0", speed.getEntryValues()[0]);
		// The ListPreference stores the string "10", which getSettings reads back as the int 10.
		speed.setValue("10");
		assertEquals(10, Tools.getSettings(app).wifiRefreshSpeed);
		for (String key : new String[] {"showMap", "playSonar", "playAlertGPS", "playVibration"}) {
			assertTrue(((CheckBoxPreference) settings.findPreference(key)).isChecked());
		}
		((CheckBoxPreference) settings.findPreference("showMap")).setChecked(false);
		assertFalse(Tools.getSettings(app).showMap);

		Preference account = settings.findPreference("accountname");
		// The listener is called directly, and it is expected to start Login.
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		assertEquals(Login.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signingInStoresTheAccountForSettingsAndUpload() throws Exception {
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
		Login login = signIn("other", "pass");
		assertTrue(login.isFinishing());
		SettingsDescriptor stored = Tools.getSettings(app);
		assertEquals("other", stored.username);
		assertEquals(2, stored.uid);
		assertEquals("other@example.org", stored.email);
		// The token issued by the server is 32 characters long.
		assertEquals(32, stored.token.length());

		// Pausing and resuming Settings refreshes the account summary to the form name (email).
		settings.pause().resume();
		assertEquals("other (other@example.org)", settings.get().findPreference("accountname").getSummary());

		Host.storeRows(1);
		ServiceEngine service = Host.startService();
		Crossway crossway = Robolectric.buildActivity(Crossway.class).setup().get();
		Host.idle();
		// A stored token together with one row enables Upload on the main screen.
		assertTrue(crossway.findViewById(R.id.btnUpload).isEnabled());
		service.onDestroy();
	}

	@Test
	public void aWrongPasswordOrNoServerStoresNothingAndSaysSo() throws Exception {
		Login login = signIn("tester", "pass");
		assertEquals("Špatné jméno nebo heslo", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(preferences.getString("token", null));
		assertNull(preferences.getString("username", null));

		// With the server stopped the request throws, the reply stays null, and Login reports that
		// it cannot connect.
		server.stop();
		signIn("tester", "secret");
		assertEquals("Nelze se spojit se serverem", ShadowToast.getTextOfLatestToast());
		assertNull(preferences.getString("token", null));
	}
}
