/*
 * Robolectric tests of the main screen, Crossway, with the service from Host bound to it. They
 * check the account name, record count, fix display and button states, and the opening of the
 * Wi-Fi and location settings. They also check uploads to StandInServer, including one that fails
 * while the screen is away. IOEngine.server is static, so each upload test points it at its own
 * server first.
 */
package com.soltarex.wifileaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrosswayTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private ServiceEngine service;
	/**
	 * Only the tests that start a server set this; tearDown stops it only when it is not null.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Host also registers this service's binder, so the bind that Crossway makes during setup
		// connects to this instance.
		service = Host.startService();
	}

	@After
	public void tearDown() {
		service.onDestroy();
		if (server != null) server.stop();
	}

	private static String text(Crossway crossway, int id) {
		return ((TextView) crossway.findViewById(id)).getText().toString();
	}

	private void signIn(String token) {
		// Writes only username and token; a token together with stored rows is what the tests
		// below expect to enable Upload.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "tester").putString("token", token).commit();
	}

	/** Clicks Upload and waits until the result dialog has been shown. */
	private void upload(Crossway crossway) throws Exception {
		crossway.findViewById(R.id.btnUpload).performClick();
		// idleUntil gives up without failing after its limit, so a hung upload shows up as a
		// failed assertion afterwards.
		Host.idleUntil(() -> service.uploadState == 0);
	}

	@Test
	public void mainScreenShowsTheNameTheCountAndTheFix() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "tester").commit();
		// The rows are written before the activity is built, so its first count reads 3.
		Host.storeRows(3);
		Crossway crossway = Robolectric.buildActivity(Crossway.class).setup().get();
		Host.idle();
		assertEquals("tester", text(crossway, R.id.txtCrosswayUsername));
		assertEquals("3 záznamů", text(crossway, R.id.txtCrosswayDBSize));
		// Before any fix the spinner shows, the location text is hidden and Start is disabled.
		assertEquals(View.VISIBLE, crossway.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, crossway.findViewById(R.id.txtLocation).getVisibility());
		assertFalse(crossway.findViewById(R.id.btnStart).isEnabled());

		// Expected text: 0.0875° is 5.25 minutes, so 5' and 15.0''; 0.4213° is 25.278 minutes, so
		// 25' and 16.68''.
		Host.fix(50.0875, 14.4213, 8);
		assertEquals(View.GONE, crossway.findViewById(R.id.progress).getVisibility());
		assertEquals("50° 5' 15.0'' z.š., 14° 25' 16.68'' z.d.", text(crossway, R.id.txtLocation));
		assertEquals("Odchylka ± 8 metrů", text(crossway, R.id.txtAccuracy));
		assertTrue(crossway.findViewById(R.id.btnStart).isEnabled());
		// Records, but no token: no upload.
		assertFalse(crossway.findViewById(R.id.btnUpload).isEnabled());

		// An 80 m fix is reported as too inaccurate and disables Start again, so the limit lies
		// between 8 and 80 metres.
		Host.fix(50.0885, 14.4213, 80);
		assertEquals("Příliš velká odchylka ± 80 metrů", text(crossway, R.id.txtAccuracy));
		assertFalse(crossway.findViewById(R.id.btnStart).isEnabled());
	}

	@Test
	public void aStaleFixTurnsRedThenBringsTheSpinnerBack() {
		Crossway crossway = Robolectric.buildActivity(Crossway.class).setup().get();
		Host.fix(50.0875, 14.4213, 8);
		// The delay is set on the service directly, and the broadcast makes the screen react to
		// it: 25 s turns the location red but keeps it shown, and 45 s below hides it behind the
		// spinner.
		service.fixDelayInSeconds = 25;
		app.sendBroadcast(new Intent(ServiceEngine.WIFILEAKS_FIXDELAY_ACTION));
		Host.idle();
		assertEquals(Color.RED, ((TextView) crossway.findViewById(R.id.txtLocation)).getCurrentTextColor());
		assertEquals(View.GONE, crossway.findViewById(R.id.progress).getVisibility());

		service.fixDelayInSeconds = 45;
		app.sendBroadcast(new Intent(ServiceEngine.WIFILEAKS_FIXDELAY_ACTION));
		Host.idle();
		assertEquals(View.VISIBLE, crossway.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, crossway.findViewById(R.id.txtLocation).getVisibility());
		assertFalse(crossway.findViewById(R.id.btnStart).isEnabled());
	}

	@Test
	public void anUnreadableDatabaseIsShownLockedAndKeepsStartDisabled() {
		// A directory at the database path cannot be read as a file, which the screen reports as
		// locked.
		new File(Environment.getExternalStorageDirectory(), "wifileaks.dat").mkdir();
		Crossway crossway = Robolectric.buildActivity(Crossway.class).setup().get();
		Host.fix(50.0875, 14.4213, 8);
		assertEquals("Databáze je zamčená", text(crossway, R.id.txtCrosswayDBSize));
		assertFalse(crossway.findViewById(R.id.btnStart).isEnabled());
	}

	@Test
	public void switchedOffWifiAndGpsOpenTheirSettingsScreens() {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// Both Wi-Fi and the GPS provider are off, so creating the screen starts two settings
		// activities, and getNextStartedActivity returns location settings before Wi-Fi.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Crossway crossway = Robolectric.buildActivity(Crossway.class).setup().get();
		// The newest first.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(crossway).getNextStartedActivity().getAction());
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(crossway).getNextStartedActivity().getAction());
	}

	@Test
	public void uploadPutsTheRowsOnTheServerAndDeletesTheLocalFile() throws Exception {
		// One account; login returns four lines, and element 3 is the token the server issued.
		server = Host.startServer(folder.getRoot(), "tester secret tester@example.org\n");
		signIn(IOEngine.login("tester", "secret").split("\n")[3]);
		Host.storeRows(3);
		Crossway crossway = Robolectric.buildActivity(Crossway.class).setup().get();
		Host.idle();
		upload(crossway);

		assertEquals("Nahrávání dokončeno", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "wifileaks.dat").exists());
		// The server keeps each accepted upload as one file in uploads, and its three lines match
		// the three stored rows.
		File[] kept = new File(folder.getRoot(), "uploads").listFiles();
		assertEquals(1, kept.length);
		assertEquals(3, Files.readAllLines(kept[0].toPath()).size());
		assertEquals("Databáze je prázdná", text(crossway, R.id.txtCrosswayDBSize));
		assertFalse(crossway.findViewById(R.id.btnUpload).isEnabled());
	}

	@Test
	public void anUploadWithATokenTheServerDidNotIssueKeepsTheFile() throws Exception {
		server = Host.startServer(folder.getRoot(), "tester secret tester@example.org\n");
		// The server never issued this token, so the upload is refused, the local file keeps its
		// two rows and nothing reaches uploads.
		signIn("abc123");
		Host.storeRows(2);
		Crossway crossway = Robolectric.buildActivity(Crossway.class).setup().get();
		Host.idle();
		upload(crossway);

		assertEquals("Chyba nahrávání", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(2, new IOEngine().getDatabaseSize());
		assertEquals(0, new File(folder.getRoot(), "uploads").listFiles().length);
	}

	@Test
	public void leavingDuringAnUploadShowsTheNotificationAndBringsTheMainScreenBack() throws Exception {
		// A server that takes the connection and then drops it.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// A loopback socket with a backlog of 1 lets the client connect, but it sends no reply
		// until the test closes it.
		IOEngine.server = "http://localhost:" + silent.getLocalPort();
		signIn("abc123");
		Host.storeRows(1);
		ActivityController<Crossway> main = Robolectric.buildActivity(Crossway.class).setup();
		Host.idle();
		main.get().findViewById(R.id.btnUpload).performClick();
		// Pausing while the upload runs makes the service post its foreground notification with id
		// 2.
		main.pause();
		assertEquals(2, shadowOf(service).getLastForegroundNotificationId());

		// Accepting and then closing the connection without a reply makes the upload fail.
		Socket connection = silent.accept();
		connection.close();
		silent.close();
		// The service starts Crossway again once the upload ends; the rebuilt screen ends the
		// foreground state and shows the error dialog.
		Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(Crossway.class.getName(), back.getComponent().getClassName());
		Robolectric.buildActivity(Crossway.class, back).setup();
		Host.idle();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("Chyba nahrávání", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
