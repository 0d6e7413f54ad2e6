package com.soltarex.wifileaks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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
