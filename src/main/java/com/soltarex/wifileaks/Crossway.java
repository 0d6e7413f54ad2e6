/*
 * Runs the app's main screen: it starts and binds ServiceEngine on every resume, shows the current
 * GPS fix with its accuracy and the local record count, and offers buttons to scan, upload or open
 * settings. Three broadcast receivers registered in onResume ignore their intent contents and read
 * fresh state back from the bound service. The activity and the service share uploadState and
 * crosswayState, so an upload that finishes while the screen is away still gets its dialog when
 * the screen returns. onPause chooses whether to leave the service running (settings, upload,
 * recording) or stop it entirely.
 */
package com.soltarex.wifileaks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

public class Crossway extends Activity {
	
	public static final String tag = "Crossway";
	
	/** Services **/
	ServiceEngine serviceEngine;  
	/**
	 * On connect, the settings loaded in onResume are handed to the service; bindService is only
	 * called in onResume after settings is assigned, so the field is already filled.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			serviceEngine = ((ServiceEngine.MyBinder)iBinder).getService();
			isServiceReady = true;
			
			// nastavim preferovane nastaveni
			serviceEngine.settings = settings;
			
			// While a recording session runs, this screen only forwards to Scanner and skips its
			// own location and upload state.
			if (serviceEngine.recording){
				// jen se ukazat v záznamu
				startActivity(new Intent(getApplicationContext(), Scanner.class));
			}else{
				// mám aktuální polohu?
				Location l = serviceEngine.getLastKnownLocation();
				if (l != null)
					setPositionReady(l);
				
				// crosswayState 0 is set by onPause when it leaves during an upload. Example: the
				// user leaves mid-upload, the upload ends with uploadState 2, and on return the
				// notification is hidden and the "Nahrávání dokončeno" dialog is shown. A running
				// upload (1) takes priority and shows the progress dialog instead.
				Log.v(tag, "Sluzba pripojena, uploadState=" + Byte.toString(serviceEngine.uploadState));
				Log.v(tag, "Sluzba pripojena, crosswayState=" + Byte.toString(serviceEngine.crosswayState));

				// je třeba zrušit (skrýt) systémovou notifikaci?
				if (serviceEngine.crosswayState == 0)
					serviceEngine.stopNotification();

				// probíhá na pozadí upload?
				if (serviceEngine.uploadState == 1){
					// ukážu uživateli progressdialog
					serviceEngine.crosswayState = 1;
					// Setting crosswayState back to 1 marks the screen as present again;
					// uploadReceiver later dismisses this dialog when uploadState passes 1.
					Log.v(tag, "Zobrazuji progressdialog ze tmy");
					showUploadProgressDialog();
				}else if ((serviceEngine.uploadState > 1) || (serviceEngine.crosswayState == 0)){
					// showUploadFinishedDialog resets both states, so the next reconnect with
					// uploadState 0 and crosswayState 1 reaches no branch and shows nothing.
					Log.v(tag, "Zobrazuji alertdialog ze tmy");
					showUploadFinishedDialog();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference is cleared here; the receivers and the upload button test
			// serviceEngine for null before they use it.
			serviceEngine = null;		
		}
	
	};
	
	/** Handlers & Runnables **/
	final Handler handler = new Handler();
	final Runnable refreshAfterUpload = new Runnable(){
		@Override
		public void run() {
			refreshDatabaseInfo();
		}
	};
	
	/** Widgets **/
	TextView txtLocation;
	TextView txtLocationAccuracy;
	TextView txtDatabaseSize;
	TextView txtInfobox;
	Button btnStart;
	Button btnUpload;
	Button btnSetup;
	ProgressBar progress;
	ProgressDialog progressDialog;
	AlertDialog alertDialog;
	/**
	 * Reloaded on every onResume; refreshDatabaseInfo reads its token and onServiceConnected
	 * copies it into the service.
	 */
	SettingsDescriptor settings;
	
	/** Variables **/
	boolean dbReadable = false;
	boolean hasLocation = false;
	/**
	 * Set on the first connection; until then onPause only releases receivers and the binding and
	 * never touches serviceEngine.
	 */
	boolean isServiceReady = false;
	/**
	 * Set by the settings button so the next onPause keeps the service alive instead of stopping
	 * it, then cleared there.
	 */
	boolean gotoSetup = false;
		
	/** Methods **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// bez titulku
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to run before setContentView; Android rejects it once content
		// has been set.
		setContentView(R.layout.main);
		
	 	// aktivuji widgety
		txtLocation = (TextView)findViewById(R.id.txtLocation);
		txtLocationAccuracy = (TextView)findViewById(R.id.txtAccuracy);
		txtDatabaseSize = (TextView)findViewById(R.id.txtCrosswayDBSize);
		txtInfobox = (TextView)findViewById(R.id.txtCrosswayUsername);
		btnStart = (Button)findViewById(R.id.btnStart);
		btnUpload = (Button)findViewById(R.id.btnUpload);
		btnSetup = (Button)findViewById(R.id.btnSetup);
		progress = (ProgressBar)findViewById(R.id.progress);		
		
		// KEEP SCREEN ALIVE SETUP
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// tlacitko upload
		btnUpload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The dialog is shown before the upload starts so it covers the whole upload;
				// uploadReceiver or refreshDatabaseInfo dismisses it.
				if (serviceEngine == null) return;
				showUploadProgressDialog();
				serviceEngine.startUpload();
			}
		});
		
		// tlacitko BTN START
		btnStart.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Recording is marked both persistently through IOEngine and in the service, which
				// makes onPause keep the service running while Scanner is shown.
				IOEngine.setRecording(getApplicationContext());
				serviceEngine.recording = true;
				
				serviceEngine.initWifiReceiver();
				
				startActivity(new Intent(getApplicationContext(), Scanner.class));
			}
		});
		
		// aktivace nastaveni
		btnSetup.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				gotoSetup = true;
				startActivity(new Intent(getApplicationContext(), Settings.class));						
			}
		});
	
	}
	
	@Override
	protected void onResume() {
		// Settings must be loaded before bindService below, because onServiceConnected passes them
		// to the service.
		super.onResume();
				
		// nactu preference	
		settings = Tools.getSettings(getBaseContext());
		
    	// vypisu jmeno
		if (settings.username != null) txtInfobox.setText(settings.username);
		
		// zkontroluju, zda je zapnuty wifi adapter
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);	
		// pokud je vypnuty, otevru nastaveni wifi
		if(!wm.isWifiEnabled())
		     startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				
		// potrebuju zapnout GPS?
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The Wi-Fi and location settings screens can both be launched in one resume; the one
		// started later ends up on top.
		if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		
		
		
		// spustim ServiceEngine
		try{
			// startService comes before bindService so the service outlives the unbinding that
			// onPause does for settings, upload and recording; only onPause's last branch calls
			// stopService.
			startService(new Intent(this, ServiceEngine.class));
			bindService(new Intent(this, ServiceEngine.class), serviceConnection, BIND_AUTO_CREATE);
			Log.v(tag, "Služba ServiceEngine spuštěná včetně bindingu");
		}catch(Exception e){
			Log.e(tag, "Chyba při spouštění služby: " + e.getMessage());
		}	
		
		// databáze Wifileaks
		try{
			// If either the database refresh or the GPS receiver registration throws, the whole
			// process is killed.
			refreshDatabaseInfo();
			registerReceiver(gpsReceiver, new IntentFilter("com.soltarex.broadcaster.gps_message"));
			Log.v(tag, "gpsReceiver na klientu spuštěný");
		}catch(Exception e){
	    	Log.e(tag, "Chyba při registraci gpsReceiveru, ukončuji proces: " + e.getMessage());
	    	int pid = android.os.Process.myPid(); 
	    	android.os.Process.killProcess(pid);
		}
		
		try{
			// informatika o uploadu
			Log.v(tag, "Startuji receiver pro upload");
			// Unlike the GPS and fix-delay receivers, uploadReceiver is unregistered at the end of
			// every onPause path.
			registerReceiver(uploadReceiver, new IntentFilter("com.soltarex.broadcaster.upload_message"));
		}catch(Exception e){
			Log.v(tag, "Nelze zaregistrovat receiver pro upload: " + e.getMessage());
		}
		
		try{
			// informatika z ServiceEngine
			Log.v(tag, "Startuji receiver pro fixdelay");
			registerReceiver(fixdelayReceiver, new IntentFilter("com.soltarex.broadcaster.fixdelay_message"));
		}catch(Exception e){
			Log.v(tag, "Nelze zaregistrovat receiver pro fixdelay: " + e.getMessage());
		}
	
	}
	
	/**
	 * The upload button ends enabled only when the count is above zero and a token exists.
	 * Example: 1500 records with a null token shows "1 500 záznamů" (formatted by Tools) but
	 * leaves the button disabled; 0 records shows "Databáze je prázdná". On IOException the button
	 * and dbReadable keep their previous values.
	 */
	public void refreshDatabaseInfo(){
		IOEngine io = new IOEngine();
    	try {
			int size = io.getDatabaseSize();
			// databaze je citelna
			dbReadable = true;
			if (size == 0){
				txtDatabaseSize.setText("Databáze je prázdná");
				btnUpload.setEnabled(false);
			}else{
				txtDatabaseSize.setText(Tools.getCzechRoundedNumber(size) + " záznamů");
				// muzu uploadovat
				btnUpload.setEnabled(true);
			}				
		} catch (IOException e) {
			txtDatabaseSize.setText("Databáze je zamčená");
			Log.e(tag, "nelze získat velikost databáze: " + e.getMessage());
		}
    	
    	// bez tokenu nelze uploadovat
    	if (btnUpload.isEnabled() && settings.token == null)
    		btnUpload.setEnabled(false);

		// Covers a null or already dismissed dialog; the exception is ignored so the refresh still
		// completes.
		try{
			progressDialog.dismiss();
		}catch(Exception e){}
	
	}

	/**
	 * Callers guard against a null serviceEngine, which this method dereferences. Start is enabled
	 * only when accuracy is within ServiceEngine.ACCURACY_LIMIT and the database was readable at
	 * the last refresh.
	 */
	private void setPositionReady(Location l) {
		// zobrazim formatovanou sirku a delku
		txtLocation.setText(Tools.coordDoubleToTxt(l.getLatitude()) + " z.š., ");
		txtLocation.append(Tools.coordDoubleToTxt(l.getLongitude()) + " z.d.");
		txtLocation.setTextColor(Color.parseColor("#96c63e"));
		
		if (serviceEngine.lastKnownLocation.getAccuracy() > ServiceEngine.ACCURACY_LIMIT){
			// prilis velka odchylka, nepustim scanner
			txtLocationAccuracy.setText("Příliš velká odchylka ± " + Tools.getCzechRoundedNumber(l.getAccuracy()) + " metrů");	
			txtLocationAccuracy.setTextColor(Color.RED);
			btnStart.setEnabled(false);
		}else{
			txtLocationAccuracy.setText("Odchylka ± " + Tools.getCzechRoundedNumber(l.getAccuracy()) + " metrů");
			txtLocationAccuracy.setTextColor(Color.parseColor("#96c63e"));
			// muzu zapisovat jen tehdy, pokud nemam zamceno cteni DB
			if (dbReadable) btnStart.setEnabled(true);
		}
		
		// schovam progressbar, zobrazim widgety
		progress.setVisibility(ProgressBar.GONE);
		// Reverses the spinner state that fixdelayReceiver sets when the fix takes too long.
		txtLocation.setVisibility(TextView.VISIBLE);
		txtLocationAccuracy.setVisibility(TextView.VISIBLE);
	
	}
		
	/**
	 * The dialog is kept in a field so refreshDatabaseInfo, uploadReceiver and onPause can dismiss
	 * it; a failure to show is ignored.
	 */
	public void showUploadProgressDialog(){
		try{
			Log.v(tag, "Zobrazuji progressdialog");
			progressDialog = ProgressDialog.show(this, "", "Nahrávám data na server. Může to chvíli trvat.");
		}catch (Exception e){}
	}
	
	/**
	 * uploadState 2 gives the success text and 3 the error text; any other value leaves title and
	 * message empty.
	 */
	public void showUploadFinishedDialog(){
		try{
			String message = "";
			String title = "";
			// zpráva podle toho, jak vysel upload
			if (serviceEngine.uploadState == 2){
				message = "Data zpracuji do 15 minut.";
				title = "Nahrávání dokončeno"; 
			}else if (serviceEngine.uploadState == 3){
				message = "Zkontrolujte připojení k internetu a SD kartu. Nemáte připojené USB?";
				title = "Chyba nahrávání";
			}
			// je nutne vratit stavy
			Log.v(tag, "Resetuji uploadState a crosswayState");
			// Without this reset, the next onServiceConnected would show the same finished dialog
			// again.
			serviceEngine.uploadState = 0;
			serviceEngine.crosswayState = 1;
			
			// nastavim dialog
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(message);
	        builder.setTitle(title);
	        builder.setCancelable(false);
	        builder.setNeutralButton("Zpět do Wifileaks", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// zavru dialog
					alertDialog.dismiss();
				}
	        });
	        
	        alertDialog = builder.create();
	    	Log.v(tag, "Zobrazuji závěrečný dialog");
	        alertDialog.show(); 
	        // The record count can change after an upload, so the count and the button state are
	        // recomputed.
	        refreshDatabaseInfo();
		}catch(Exception e){
			Log.e(tag, "Chyba při vystřelení alertDialogu: " + e.getMessage());
		}
	}
	
	/** gpsReceiver */
	private BroadcastReceiver gpsReceiver = new BroadcastReceiver(){		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent is ignored; the location is always read again from the service.
			if (serviceEngine == null) return;
			Location location = serviceEngine.getLastKnownLocation();
			if (location != null){
				Log.v(tag, "Přijímám polohu do klientu");
				setPositionReady(location);
			}
		}	
	};
	
	/** fixDelayReceiver* */
	private BroadcastReceiver fixdelayReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// ServiceEngine dlouho ceka na fix polohy
			if (serviceEngine == null) return;
			// With MAX_FIX_DELAY written as M: a delay at or below M-10 changes nothing, a delay
			// above M-10 up to M+10 turns the location text red, and a delay above M+10 hides the
			// location, shows the spinner and disables Start until setPositionReady runs again.
			if ( serviceEngine.fixDelayInSeconds > ServiceEngine.MAX_FIX_DELAY - 10){
				if (serviceEngine.fixDelayInSeconds > ServiceEngine.MAX_FIX_DELAY + 10){
					// roztocim kolecko
					Log.v(tag, "Roztáčím kolečko");
					progress.setVisibility(ProgressBar.VISIBLE);
					txtLocation.setVisibility(TextView.GONE);
					txtLocationAccuracy.setVisibility(TextView.GONE);
					// vypinam tlacitko
					btnStart.setEnabled(false);
				}else{
					// mam jen text v UI cervene
					Log.v(tag, "Nastavuji červenou");
					txtLocation.setTextColor(Color.RED);
				}
			}
		}
	};
	
	/** uploadReceiver* */
	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(tag, "Dostavam zpravu od uplaod receiveru");
			// Only a finished upload (state above 1) matters here; messages that arrive while it
			// is still running are ignored.
			if (serviceEngine != null && serviceEngine.uploadState > 1 ){
				Log.v(tag, "uploadState > 1, zobrazuji zaverecny dialog");
				progressDialog.dismiss();
				showUploadFinishedDialog();
			}
		}
	};
		
	@Override
	protected void onPause() {
		super.onPause();
		
		// Until the service has connected, only the receivers and the binding are released here;
		// onResume registers and binds again.
		if(!isServiceReady){
			Log.v(tag, "Pauzuju, ale jeste nejsem ready");
			try{
				unregisterReceiver(fixdelayReceiver);
				unregisterReceiver(gpsReceiver);
				unregisterReceiver(uploadReceiver);
				unbindService(serviceConnection);
			}catch(Exception e){}
			return;
		}
		
		// ServiceEngine vypnu jen tehdy, pokud neskenuje, neuploaduje a nejdu do nastaveni
		try{
			// The settings screen comes back to this activity, so the service keeps running and
			// only the receivers and binding are dropped for onResume to restore.
			if (gotoSetup){
				gotoSetup = false;
				try{
					unregisterReceiver(fixdelayReceiver);
					unregisterReceiver(gpsReceiver);
				}catch(Exception e){}
				try{
					unbindService(serviceConnection);
				}catch(Exception e){}
			}else if (serviceEngine.uploadState == 1){
				// upload bezi na pozadi, zobrazim notifikaci
				serviceEngine.crosswayState = 0;
				// crosswayState 0 lets onServiceConnected know on return that the screen was away
				// during the upload; the notification stands in for the dialog meanwhile.
				try{
					serviceEngine.startNotification(ServiceEngine.START_NOTIFICATION_UPLOAD);
					unregisterReceiver(fixdelayReceiver);
					unregisterReceiver(gpsReceiver);
				}catch(Exception e){}
				try{
					unbindService(serviceConnection);
				}catch(Exception e){}
			}else if (serviceEngine.recording){
				// Scanner takes over during recording, so the service stays started and only this
				// screen's hooks are removed.
				try{
					unregisterReceiver(fixdelayReceiver);
					unregisterReceiver(gpsReceiver);
				}catch(Exception e){}
				try{
					unbindService(serviceConnection);
				}catch(Exception e){}
			}else{
				// Nothing needs the service any more: recording is cleared, the service shuts down
				// its work, is unbound and stopped, and the next onResume starts it again.
				IOEngine.setNotRecording(this);
				// killnu ServiceEngine a vsechno s nim souvisi: threads, timers atd.
				serviceEngine.stopEverything();
				
				try{
					unregisterReceiver(fixdelayReceiver);
					unregisterReceiver(gpsReceiver);
				}catch(Exception e){}
				
				try{
					unbindService(serviceConnection);
				}catch(Exception e){
					Log.e(tag, "Chyba při odpojování služby ServiceEngine: " + e.getMessage());
				}
				
				try{
					stopService(new Intent(this, ServiceEngine.class));
					Log.v(tag, "Služba ServiceEngine zastavena");
				}catch(Exception e){
					Log.e(tag, "Chyba při vypínání služby ServiceEngine: " + e.getMessage());
				}
			}
		}catch(Exception e){
			Log.e(tag, "Chyba při usínání: " + e.getMessage());
		}
		
		// alertDialog can be null if no finished dialog was ever built; that exception is
		// swallowed along with any others.
		try{
			// odstranuji dialogy
			if (progressDialog != null) progressDialog.dismiss();
			alertDialog.dismiss();
		}catch(Exception e){}
		
		try{
			unregisterReceiver(uploadReceiver);
		}catch(Exception e){}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}		
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
