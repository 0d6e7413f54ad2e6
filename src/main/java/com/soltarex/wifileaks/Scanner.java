/*
 * Shows the live state of a wifi scan: the current position and its accuracy, the latest network,
 * a record count, a list of nearby networks and, when settings allow, a map centred on the
 * position. onResume binds to ServiceEngine and registers three broadcast receivers.
 * onServiceConnected then decides whether scanning may go on, and each receiver redraws its part
 * of the screen from fields of the bound service. onPause undoes the binding and registrations and
 * also finishes the activity, so every return to this screen builds a new instance. The display
 * methods read the shared serviceEngine field and assume it is set.
 */
package com.soltarex.wifileaks;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Scanner extends MapActivity {
	public static final String tag = "Scanner";
	SettingsDescriptor settings;
	// Specifikace komponent
	TextView txtStats, txtUsername, txtSSID, txtBSSID, txtLatitude,txtLongitude,
	txtSignal, txtSecurity, txtList, txtAprox, txtLastFix;
	ListView listNetworks;
	Button btnStop, btnRefresh;
	MapView mapView;
	MapController mapController;
	GeoPoint center;
	String[] from;
	int[] to;
	ServiceEngine serviceEngine; // null = služba neběží nebo se ještě nenastartovala

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.scanning);

		txtStats = (TextView) findViewById(R.id.txtScannerDBSize);
		txtUsername = (TextView) findViewById(R.id.txtScannerUsername);
		txtSSID = (TextView) findViewById(R.id.txtSSID);
		txtBSSID = (TextView) findViewById(R.id.txtBSSID);
		txtLatitude = (TextView) findViewById(R.id.txtLatitude);
		txtLongitude = (TextView) findViewById(R.id.txtLongitude);
		txtSignal = (TextView) findViewById(R.id.txtSignal);
		txtSecurity = (TextView) findViewById(R.id.txtSecurity);
		txtAprox = (TextView) findViewById(R.id.txtAprox);
		txtLastFix = (TextView) findViewById(R.id.txtLastFix);
		listNetworks = (ListView) findViewById(R.id.listScanner);
		btnStop = (Button) findViewById(R.id.btnStop);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		mapView = (MapView) findViewById(R.id.mapView);
		mapController = mapView.getController();
		// from and to pair up by index, so key "ID" fills R.id.item1 and "LEVEL" fills R.id.item4.
		// These keys must match the ones put into each row map in setNetworksStats.
		from = new String[] {"ID","SSID","SECURITY","LEVEL"};
		to = new int[]{R.id.item1,R.id.item2,R.id.item3,R.id.item4};


		btnStop.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				IOEngine.setNotRecording(getApplicationContext());
				// The stored flag and, once the service has connected, the service's own flag are
				// both cleared before the wifi receiver is stopped.
				if (serviceEngine != null)
				{
					serviceEngine.recording = false;
					serviceEngine.stopWifiReceiver();
				}
				// Opening Crossway pauses this activity, and onPause then unbinds, unregisters and
				// finishes it.
				startActivity(new Intent(getApplicationContext(), Crossway.class));
			}});

		btnRefresh.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Before onServiceConnected has run, Refresh does nothing.
				if (serviceEngine != null) serviceEngine.refreshWifiReceiver();
			}});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Settings are reloaded on each resume, so a changed username or showMap flag takes effect
		// when the screen returns.
		settings = Tools.getSettings(getBaseContext());
		if (settings.username != null)
		{
			txtUsername.setText(settings.username);
		}
		else
		{
			txtUsername.setText("Nejsi přihlášený!" );
		}
		if (settings.showMap)
			mapView.setVisibility(View.VISIBLE);
		else
			mapView.setVisibility(View.GONE);
		
		// Na odpojení se volá unbindService
		try
		{
			// The bind here is paired with unbindService in onPause. BIND_AUTO_CREATE starts the
			// service if needed, and serviceEngine stays null until onServiceConnected runs.
			bindService(new Intent(this, ServiceEngine.class), serviceConnection, Context.BIND_AUTO_CREATE);
			Log.v(tag, "Server připojený ke Scanneru");
		}
		catch(Exception e)
		{
			Log.e(tag, "Chyba při bindování služby. Vznikl by ping-pong, zabíjím proces: " + e.getMessage());
			// If binding throws, the whole process is killed rather than opening another screen.
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}
		

		try {
			// Each action string must equal the one the sender broadcasts. Broadcasts that arrive
			// before the service connects are dropped by the null checks in the receivers.
			registerReceiver(gpsReceiver, new IntentFilter("com.soltarex.broadcaster.gps_message"));
			registerReceiver(wifiReceiver, new IntentFilter("com.soltarex.broadcaster.data_message"));
			registerReceiver(fixdelayReceiver, new IntentFilter("com.soltarex.broadcaster.fixdelay_message"));
			Log.v(tag, "gpsReceiver, fixdelayReceiver a wifiReceiver na klientu spuštěný");
		} catch (Exception e) {
			Log.e(tag, "Chyba při registraci gpsReceiveru a wifiReceiveru, vracím se na Crossway.java: " + e.getMessage());
			// A failed registration takes the same path as the Stop button: the stored recording
			// flag is cleared and Crossway opens. The service has not connected yet here, so it
			// keeps its own flag.
			btnStop.performClick();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try {
			// If the screen is left while recording, the service shows its scanner notification;
			// onServiceConnected removes it on the next return. If the service never connected,
			// the null access throws and is swallowed here.
			if (serviceEngine.recording)
				serviceEngine.startNotification(ServiceEngine.START_NOTIFICATION_SCANNER);
		} catch (Exception e) {
		}
		try {
			// Each unregister and the unbind sit in their own try, so one failure does not skip
			// the rest.
			unregisterReceiver(gpsReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(fixdelayReceiver);
		} catch (Exception e) {
		}
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		try
		{
			// finish runs on every pause, so this activity never stays in the back stack.
			finish();
			Log.v(tag, "Zabíjím aktivitu...");
		} catch (Exception e) {
		}


	}


	@Override
	protected boolean isRouteDisplayed() 
	{ 
		return false; 
	}
	
	
	
	/** Definovaná služba */
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// The cast works only for a binder of type ServiceEngine.MyBinder.
			serviceEngine = ((ServiceEngine.MyBinder) service).getService();
			// There are three outcomes. If not recording, Crossway opens. If recording but without
			// a location, recording is switched off in storage and in the service before going
			// back. Otherwise the notification is removed and both panels are filled, with the
			// network panel forced.
			if (!serviceEngine.recording)// ukončit skenovací aktivitu a vrátit na Crossway
			{     
				Log.v(tag, "Zastavuji Scanner, protože recording = false");
				startActivity(new Intent(getApplicationContext(), Crossway.class)); 
			}
			else if (serviceEngine.lastKnownLocation == null)  
			{   // služba nemá žádnou GPS polohu
				IOEngine.setNotRecording(getApplicationContext());
				serviceEngine.recording = false;
				Log.v(tag, "Zastavuji Scanner, protože nemám GPS polohu, je null");
				startActivity(new Intent(getApplicationContext(), Crossway.class));
			}
			else
			{   
				serviceEngine.stopNotification(); // odstraní notifikaci v systémové liště
				setPositionStats();
				setNetworksStats(true);
			}
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			serviceEngine = null;

		}
	};


	/**
	 * Update polí: surová data a zkompletovaná data.
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{ 
			// Each receiver returns early while serviceEngine is null, because every update reads
			// service fields.
			if (serviceEngine == null) return;
			setNetworksStats();
		}
	};

	/** Update prvků pro GPS. */
	private BroadcastReceiver gpsReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{ 
			if (serviceEngine == null) return;
			setPositionStats();
		}
	};

	/** Update prvků zobrazujících prodlevu po posledním GPS fixu. */
	private BroadcastReceiver fixdelayReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{ 
			if (serviceEngine == null) return;
			// For a delay of 12 this shows "fix: -12 s". It turns red only when the delay is
			// strictly above MAX_FIX_DELAY, so a delay equal to the limit stays green.
			txtLastFix.setText("fix: -" + Integer.toString(serviceEngine.fixDelayInSeconds.intValue()) + " s");
			if (serviceEngine.fixDelayInSeconds.intValue() > ServiceEngine.MAX_FIX_DELAY.intValue())
				txtLastFix.setTextColor(Color.RED);
			else  
				txtLastFix.setTextColor(Color.parseColor("#96c63e"));	

		}
	};


	private void setPositionStats()
	{
		// Both coordinates are formatted by Tools.coordDoubleToTxt from lastKnownLocation, which
		// onServiceConnected has checked for null.
		txtLatitude.setText(Tools.coordDoubleToTxt(serviceEngine.lastKnownLocation.getLatitude()) + " z.š.");
		txtLongitude.setText(Tools.coordDoubleToTxt(serviceEngine.lastKnownLocation.getLongitude()) + " z.d.");
		txtAprox.setText("± " + Tools.getCzechRoundedNumber(serviceEngine.lastKnownLocation.getAccuracy()) + " m");
		// Accuracy is in metres, and a value strictly above ACCURACY_LIMIT turns the text red.
		if (serviceEngine.lastKnownLocation.getAccuracy() > ServiceEngine.ACCURACY_LIMIT.intValue())
		{
			txtAprox.setTextColor(Color.RED);
		}
		else
		{
			txtAprox.setTextColor(Color.parseColor("#96c63e"));
		}
	}

	private void setNetworksStats() { setNetworksStats(false);}
	private void setNetworksStats(boolean force)
	{
		// The detail fields and the map change only when the service reports the latest network as
		// saved, or when force is set on first connect. The network list below is rebuilt on every
		// call.
		if (serviceEngine.saved || force)
		{
			txtSSID.setText(serviceEngine.networkDescriptor.SSID);
			txtBSSID.setText(serviceEngine.networkDescriptor.BSSID);
			txtSignal.setText(Integer.toString(serviceEngine.networkDescriptor.level) + " dBm");
			txtSecurity.setText(serviceEngine.networkDescriptor.security);

			// A counter of zero or less shows the empty-database text instead of a count.
			if ( serviceEngine.scanCounter > 0)
    			txtStats.setText(Integer.toString(serviceEngine.scanCounter) + " záznamů");
			else
				txtStats.setText("Databáze je prázdná");
					
			if (settings.showMap)
			{
				mapController.setZoom(17);
				// GeoPoint takes integer microdegrees, so a latitude of 50.087 becomes 50087000;
				// the int cast drops any further decimals.
				center = new GeoPoint(
						(int) (serviceEngine.lastKnownLocation.getLatitude() * 1000000), 
						(int) (serviceEngine.lastKnownLocation.getLongitude() * 1000000));
				mapController.animateTo(center);

				// The overlays are cleared before the new Layer is added, so only one marker is
				// ever drawn. Without the clear, each saved network would stack another overlay.
				Layer layer = new Layer();
				List<Overlay> layers= mapView.getOverlays();
				layers.clear();
				layers.add(layer);
				mapView.invalidate();
			}
		}


		// The list is passed through Tools.reverseNetworkList before display. savedornot[i]
		// records the saved flag for row i, so the adapter gets flags in the same order as
		// listdata.
		if (serviceEngine.networkList.get() != null)
		{
			ArrayList<ScanListDescriptor> nl = serviceEngine.networkList.get(); 
			nl = Tools.reverseNetworkList(nl);
			List<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
			boolean[] savedornot = new boolean[nl.size()];
			for (int i=0;i<nl.size();i++)
			{
				HashMap<String, String> map = new HashMap<String, String>();
				// A saved network shows its counter in the ID column. An unsaved one shows a
				// filled circle instead.
				if (nl.get(i).saved == true)
				{
					map.put("ID", "" + nl.get(i).counter);
				}
				else
				{
					map.put("ID" ,"" + "\u25CF");
				}

				map.put("SSID", nl.get(i).SSID);
				map.put("SECURITY", nl.get(i).security);
				map.put("LEVEL", nl.get(i).level + " dBm");
				listdata.add(map);
				savedornot[i] = nl.get(i).saved;
			}
			NetworkListAdapter adapter = new NetworkListAdapter(this, listdata, R.layout.listitem,from, to, savedornot);
			listNetworks.setAdapter(adapter);
		}


	}
	
	/** Vrstva mapy s ukazatelem aktuální polohy. */
	class Layer extends Overlay
	{

		public boolean  draw(Canvas canvas, MapView mapView, boolean shadow, long when) 
		{
			super.draw(canvas, mapView, shadow);   
			Point screenPts = new Point();
			// center is read at draw time rather than when the layer was created, so it always
			// uses the value most recently set in setNetworksStats.
			mapView.getProjection().toPixels(center, screenPts);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.marker);            
			// The bitmap's top-left corner is placed 50 px left of and above the projected point.
			canvas.drawBitmap(bmp, screenPts.x - 50, screenPts.y - 50, null);         
			return true;
		}     
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

	}

}
