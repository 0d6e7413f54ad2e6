package com.soltarex.wifileaks;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import stubserver.StandInServer;

/**
 * Starts the app as Android would, under Robolectric: the server stand-in, the service, the
 * launcher activity and one GPS fix; then prints the main screen. Not part of the test run:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		StandInServer server = Host.startServer(Files.createTempDirectory("server").toFile(), "");
		Host.startService();
		Crossway crossway = Robolectric.buildActivity(Crossway.class).setup().get();
		Host.fix(50.0875, 14.4213, 8);
		System.out.println("== Hlavní obrazovka ==");
		for (int id : new int[] {R.id.txtCrosswayUsername, R.id.txtCrosswayDBSize, R.id.txtLocation, R.id.txtAccuracy})
			System.out.println(((TextView) crossway.findViewById(id)).getText());
		for (int id : new int[] {R.id.btnStart, R.id.btnUpload, R.id.btnSetup}) {
			TextView button = (TextView) crossway.findViewById(id);
			System.out.println("[" + button.getText() + "]" + (button.isEnabled() ? "" : " (vypnuto)"));
		}
		server.stop();
	}
}
