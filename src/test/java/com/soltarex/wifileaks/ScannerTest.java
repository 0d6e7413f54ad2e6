/*
 * Robolectric tests of recording. Start on the main screen opens Scanner, and with the fix and the
 * two networks from setUp, each refresh is stored, listed and alerted on. The tests also cover the
 * map marker, Stop, broadcasts that arrive before the service connects, the notification while the
 * screen is away, a recreated service and periodic scans from the refresh speed setting. setUp's 8
 * m fix keeps Start enabled.
 */
package com.soltarex.wifileaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	private static final int GREEN = Color.parseColor("#96c63e");
	private Context app;
	private ServiceEngine service;
	private ActivityController<Crossway> main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Host.startService();
		main = Robolectric.buildActivity(Crossway.class).setup();
		Host.idle();
		Host.fix(50.0875, 14.4213, 8);
		// Two networks, one WPA2 and one open; Host gives them levels of -50 and -60 dBm in that
		// order, from -50 - 10 * i / 3 with i at 0 and 3.
		Host.networks("doma", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", "kavarna", "66:77:88:99:aa:bb", "");
	}

	@After
	public void tearDown() {
		service.onDestroy();
	}

	/** Start on the main screen opens the scanner screen as Android would. */
	private ActivityController<Scanner> startRecording() {
		main.get().findViewById(R.id.btnStart).performClick();
		// The click only records the intent; the test then builds Scanner from it and pauses main,
		// as the system would during the switch.
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Scanner.class.getName(), next.getComponent().getClassName());
		main.pause();
		ActivityController<Scanner> scanner = Robolectric.buildActivity(Scanner.class, next).setup();
		Host.idle();
		return scanner;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static View row(Scanner scanner, int position) {
		ListView list = (ListView) scanner.findViewById(R.id.listScanner);
		// Builds the row straight from the adapter with no recycled view, so its colours come from
		// NetworkListAdapter.getView.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void recordingStoresEachScanWithTheFixAndListsItNewestFirst() throws Exception {
		Scanner scanner = startRecording().get();
		scanner.findViewById(R.id.btnRefresh).performClick();
		Host.idle();

		// One refresh stores both scanned networks as two rows.
		assertEquals(2, new IOEngine().getDatabaseSize());
		View screen = scanner.getWindow().getDecorView();
		// The top fields show kavarna, the last network in the scan, which is open.
		assertEquals("kavarna", text(screen, R.id.txtSSID));
		assertEquals("otevřená", text(screen, R.id.txtSecurity));
		assertEquals("2 záznamů", text(screen, R.id.txtScannerDBSize));
		assertEquals("50° 5' 15.0'' z.š.", text(screen, R.id.txtLatitude));
		assertEquals("± 8 m", text(screen, R.id.txtAprox));
		// Row 0 carries number 2, so the newest record comes first, and it is green because it was
		// stored.
		assertEquals("2", text(row(scanner, 0), R.id.item1));
		assertEquals("WPA-2", text(row(scanner, 1), R.id.item3));
		assertEquals(GREEN, ((TextView) row(scanner, 0).findViewById(R.id.item1)).getCurrentTextColor());

		// With poor accuracy the scan is listed, but not stored.
		Host.fix(50.0885, 14.4213, 80);
		scanner.findViewById(R.id.btnRefresh).performClick();
		Host.idle();
		assertEquals(2, new IOEngine().getDatabaseSize());
		// Two more unsaved rows make four: the newest shows the dot in red in place of a number,
		// and record 1 moves down to position 3.
		assertEquals(4, ((ListView) scanner.findViewById(R.id.listScanner)).getAdapter().getCount());
		assertEquals("\u25CF", text(row(scanner, 0), R.id.item1));
		assertEquals(Color.RED, ((TextView) row(scanner, 0).findViewById(R.id.item1)).getCurrentTextColor());
		assertEquals("1", text(row(scanner, 3), R.id.item1));
	}

	@Test
	public void mapShowsTheMarkerAtThePosition() {
		Scanner scanner = startRecording().get();
		scanner.findViewById(R.id.btnRefresh).performClick();
		Host.idle();
		MapView map = (MapView) scanner.findViewById(R.id.mapView);
		assertEquals(View.VISIBLE, map.getVisibility());
		final List<String> drawn = new ArrayList<String>();
		// A 300 by 200 layout puts the centre at 150, 100, and the 100 px marker drawn at 100, 50
		// is centred on it.
		map.layout(0, 0, 300, 200);
		// The Canvas subclass records only a background fill and each bitmap with its width and
		// position.
		map.draw(new Canvas() {
			public void drawColor(int color) { drawn.add("background"); }
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) { drawn.add(bitmap.getWidth() + " px at " + left + ", " + top); }
		});
		assertEquals(Arrays.asList("background", "100 px at 100.0, 50.0"), drawn);
	}

	@Test
	public void stopReturnsToTheMainScreenWithTheNewCount() throws Exception {
		ActivityController<Scanner> scanner = startRecording();
		scanner.get().findViewById(R.id.btnRefresh).performClick();
		Host.idle();
		scanner.get().findViewById(R.id.btnStop).performClick();
		// Stop starts Crossway and clears the recording flag, so the later scan from the service
		// writes nothing and the count stays 2.
		assertEquals(Crossway.class.getName(), shadowOf(scanner.get()).getNextStartedActivity().getComponent().getClassName());
		scanner.pause();
		main.resume();
		Host.idle();

		assertFalse(IOEngine.isRecording(app));
		assertEquals("2 záznamů", text(main.get().getWindow().getDecorView(), R.id.txtCrosswayDBSize));
		Host.networks("dalsi", "12:34:56:78:9a:bc", "[WEP]");
		service.refreshWifiReceiver();
		Host.idle();
		assertEquals(2, new IOEngine().getDatabaseSize());
	}

	@Test
	public void beforeTheServiceConnectsItsBroadcastsWaitAndStopStillLeaves() {
		IOEngine.setRecording(app);
		// Resumed, but the service's connection is still queued on the main looper.
		Scanner scanner = Robolectric.buildActivity(Scanner.class).create().start().resume().get();
		for (String action : new String[] {ServiceEngine.WIFILEAKS_LOCATION_AVAILABLE_ACTION, ServiceEngine.WIFILEAKS_DATA_AVAILABLE_ACTION, ServiceEngine.WIFILEAKS_FIXDELAY_ACTION}) {
			Intent intent = new Intent(action);
			for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) receiver.onReceive(scanner, intent);
		}
		scanner.findViewById(R.id.btnRefresh).performClick();
		scanner.findViewById(R.id.btnStop).performClick();
		assertFalse(IOEngine.isRecording(app));
		assertEquals(Crossway.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingTheScannerShowsTheNotificationAndComingBackRemovesIt() {
		// Low memory before any notification has nothing to cancel.
		service.onLowMemory();
		ActivityController<Scanner> scanner = startRecording();
		scanner.get().findViewById(R.id.btnRefresh).performClick();
		Host.idle();
		scanner.pause();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1 shows the latest network: kavarna, open at -60 dBm, with the two stored
		// rows.
		assertEquals("kavarna", shadowOf(nm).getNotification(1).extras.getCharSequence("android.title").toString());
		assertEquals("otevřená -60 dBm | 2 záznamů", shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString());

		// A new Scanner coming to the front cancels notification 1.
		Robolectric.buildActivity(Scanner.class).setup();
		Host.idle();
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void aRecreatedServiceResumesRecordingAtTheNextFix() throws Exception {
		// Because the recording flag was set beforehand, the newly created service starts in
		// recording mode.
		IOEngine.setRecording(app);
		service.onDestroy();
		service = Host.startService();
		assertTrue(service.recording);

		// Before the first fix a scan is dropped; the fix itself asks for a scan, which is stored.
		service.refreshWifiReceiver();
		Host.idle();
		assertEquals(0, new IOEngine().getDatabaseSize());
		Host.fix(50.0875, 14.4213, 8);
		// The fix triggers a scan, which stores both networks.
		assertEquals(2, new IOEngine().getDatabaseSize());
	}

	@Test
	public void alertsSoundForEachStoredScanAndOnceForAPoorFix() {
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		Scanner scanner = startRecording().get();
		scanner.findViewById(R.id.btnRefresh).performClick();
		Host.idle();
		// The stored scan vibrates for 500 ms and the first poor fix for 1000 ms. Host.fix
		// advances a second first, so by the second poor fix that vibration has ended, and no new
		// one starts.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());

		Host.fix(50.0885, 14.4213, 80);
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		assertTrue(shadowOf(vibrator).isVibrating());
		scanner.findViewById(R.id.btnRefresh).performClick();
		Host.idle();
		Host.fix(50.0895, 14.4213, 80);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void theRefreshSpeedSettingAsksForScansPeriodically() throws Exception {
		// A refresh speed of "1" is written before main is paused and resumed, so the scans below
		// arrive without any Refresh click.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wifiRefreshSpeed", "1").commit();
		main.pause();
		main.resume();
		Host.idle();
		startRecording();
		// Polls until the first periodic scan is stored, for ten seconds at most.
		Host.idleUntil(() -> new IOEngine().getDatabaseSize() > 0);
		assertEquals(2, new IOEngine().getDatabaseSize());
	}
}
