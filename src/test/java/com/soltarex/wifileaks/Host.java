package com.soltarex.wifileaks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StandInServer;

/**
 * The part that Android and the outside world play for the app under Robolectric: the sounds'
 * media, the service and the binder it serves, GPS fixes and the server stand-in.
 */
class Host {
	static ServiceEngine startService() {
		Application app = RuntimeEnvironment.getApplication();
		for (int sound : new int[] {R.raw.beep_basic, R.raw.beep_alert})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound), new ShadowMediaPlayer.MediaInfo(200, 0));
		ServiceEngine service = Robolectric.setupService(ServiceEngine.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceEngine.class), service.onBind(null));
		return service;
	}

	static void fix(double latitude, double longitude, float accuracy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		idle();
	}

	/** Sets what the next scan finds; the Wi-Fi manager sends its broadcast when the app asks for a scan. */
	static void networks(String... ssidBssidCapabilities) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < ssidBssidCapabilities.length; i += 3) {
			ScanResult result = new ScanResult();
			result.SSID = ssidBssidCapabilities[i];
			result.BSSID = ssidBssidCapabilities[i + 1];
			result.capabilities = ssidBssidCapabilities[i + 2];
			result.level = -50 - 10 * i / 3;
			results.add(result);
		}
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(results);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the work of the app's own threads is done, ten seconds at most. */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(25);
			idle();
		}
	}

	/** Writes rows to the database file through the app's own IOEngine. */
	static void storeRows(int count) throws IOException {
		IOEngine io = new IOEngine();
		io.openDatabase();
		for (int i = 0; i < count; i++) io.insertPacket("sit" + i, "00:11:22:33:44:0" + i, 50.0875, 14.4213, 240.0, -70, 3);
		io.closeDatabase();
	}

	/** Starts the stand-in with the given accounts ("name password email" a line) and points the app at it. */
	static StandInServer startServer(File folder, String accounts) throws IOException {
		File accountsFile = new File(folder, "accounts.txt");
		Files.write(accountsFile.toPath(), accounts.getBytes("UTF-8"));
		StandInServer server = new StandInServer(0, accountsFile, new File(folder, "uploads"));
		IOEngine.server = "http://localhost:" + server.getPort();
		return server;
	}
}
