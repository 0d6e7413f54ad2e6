/*
 * Keeps the CPU and the Wi-Fi radio awake, listens for GPS fixes and Wi-Fi scan results, and
 * writes each network from a scan to the IOEngine database together with the latest fix. Every fix
 * restarts a once-per-second counter. If that counter passes MAX_FIX_DELAY, or if the fix's
 * accuracy is not below ACCURACY_LIMIT, scans are still listed but not stored. When recording
 * resumes on creation, the first fix posts the scanner notification and asks for a scan. Later
 * scans come from a refresh timer. Results are shared through public fields and announced by
 * broadcasts whose actions are the WIFILEAKS_* constants, and uploads run on their own thread and
 * report through uploadState.
 */
package com.soltarex.wifileaks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that records Wi-Fi scans against the last GPS fix. Clients bind through
 * MyBinder and read the public fields directly. The service reads the stored settings when it is
 * created; a client may replace them with its own.
 */
public class ServiceEngine extends Service {
	private static final String tag = "Server01";

	/**
	 * onBind returns this same object for every bind, so all clients reach one service instance.
	 */
	private final IBinder binder = new MyBinder();
	
	//Managery
	private WifiManager wm = null;
	private LocationManager lm = null;
	private PowerManager pm;
	/**
	 * Partial wake lock acquired in onCreate and released only in onDestroy.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Full Wi-Fi lock held for the same span as wl, so the radio keeps scanning with the screen
	 * off.
	 */
	private WifiManager.WifiLock wfl;
	private Vibrator vibrator = null;
	
	/**
	 * Replaced on each stored scan by the last entry of the scan results. Its filled flag decides
	 * whether startNotification shows network details at once.
	 */
	public NetworkDescriptor networkDescriptor = new NetworkDescriptor();
	public Location lastKnownLocation = null;
	public boolean recording=false;
	private boolean isNotification = false;
	/**
	 * Starts at the database size in initWifiReceiver and rises by one per network of a stored
	 * scan. It numbers the list entries and is shown in the notification.
	 */
	public int scanCounter = 0;
	
	//Ostatní
	private NotificationManager nm;
	private Notification n;
	private MediaPlayer sound1, sound2;
	/**
	 * Each processed scan adds one entry per network, stored or not. initWifiReceiver clears it.
	 */
	public FixedScanList networkList = new FixedScanList();
	public SettingsDescriptor settings;
	private  IOEngine io = new IOEngine();
	/**
	 * True from onCreate until the first GPS fix. While true, wifiReceiver ignores scan results,
	 * so nothing is stored before a location exists.
	 */
	private boolean waitForLocation = false;
	/**
	 * Lets the GPS alert sound once per bad stretch. It is cleared after the alert plays and set
	 * again only by a fix accurate enough.
	 */
	private boolean gpsAlertReady = true;
	//Quality
	public final static Integer ACCURACY_LIMIT=51;
	/**
	 * In seconds. The counter must exceed it, so with ticks at 0 s, 1 s, … the value 31 is reached
	 * about 30 s after the last fix, and storing stops there.
	 */
	public final static Integer MAX_FIX_DELAY=30;
	//Upload: 0 = připraveno, 1 = běží, 2 = hotovo, 3 = chyba
	public byte uploadState = 0;
	/**
	 * Starts at -1. When it is 0 at the end of an upload, the upload thread opens Crossway.
	 */
	public byte crosswayState = -1;
	//Timery
	private Timer timer = null;
	private Timer timerRefresh = null;
	
	/**
	 * Seconds since the last fix, counted by the timer in startLastFixCounter and written from
	 * that timer's thread; both hold the service's lock, so a reset is not lost to a running tick.
	 */
	public Integer fixDelayInSeconds = 0;
	/**
	 * Both flags must be true for a scan to be stored. This one is cleared by the fix timer and
	 * set again when a new fix restarts that timer.
	 */
	public boolean recordingAllowedByFixDelay = true;
	public boolean recordingAllowedByAccuracy = true;
	/**
	 * Holds the result of the last insertPacket call in a scan, so the insert of the last network
	 * decides whether the whole scan is numbered as saved.
	 */
	public boolean saved = false;
	
	/**
	 * Codes for playAlert: SONAR plays sound1 and ALERT plays sound2.
	 */
	private class Alert { 
		public static final int SONAR = 1;
		public static final int ALERT = 2;
	}
	
	//VŠECHNY KONSTANTY:
    public static final String WIFILEAKS_DATA_AVAILABLE_ACTION = "com.soltarex.broadcaster.data_message";
	public static final String WIFILEAKS_LOCATION_AVAILABLE_ACTION = "com.soltarex.broadcaster.gps_message";
	public static final String WIFILEAKS_FIXDELAY_ACTION = "com.soltarex.broadcaster.fixdelay_message";
	public static final String WIFILEAKS_UPLOAD_ACTION = "com.soltarex.broadcaster.upload_message";
	/**
	 * Type 1 posts notification ID 1, which opens Scanner. Type 2 posts ID 2, which opens
	 * Crossway.
	 */
	public static final byte START_NOTIFICATION_SCANNER = 1;
	public static final byte START_NOTIFICATION_UPLOAD = 2;
	
/* METODY:
 * ========================================== */
	public ServiceEngine() { 
		super();
    }
    
	/* SERVICE BINDING 
	 * -------------------------------------------------------------------------- */
	public class MyBinder extends Binder {
		ServiceEngine getService() { 
		  return ServiceEngine.this;
		}
	}
	
	@Override
	public void onCreate() {
	  super.onCreate();
	  Log.v(tag, "Služba startuje: onCreate ()");
	  
	  // Nechrápat
	  pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
	  wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServiceUploadWakeLock"); 
	  wl.acquire();
	  Log.v(tag, "Otevírám CPU zámek");
	  
	  //Managery
	  if (vibrator==null) this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	  if (lm==null) lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	  if (wm==null) wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	  wfl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.example.wifileaks.wifilock");
	  wfl.acquire();
	  
	  //Ostatní
	  settings = Tools.getSettings(this);
	  initGPSReceiver();
	  sound1 =  MediaPlayer.create(getBaseContext(), R.raw.beep_basic);
	  sound2 =  MediaPlayer.create(getBaseContext(), R.raw.beep_alert);
	  if (IOEngine.isRecording(this)) { 
		  recording=true;	
		  waitForLocation=true;
		  initWifiReceiver();
	  }
	}
	
	/**
	 * Any other value plays nothing.
	 */
	void playAlert(int what) { 
		if (what==Alert.SONAR) sound1.start();
		if (what==Alert.ALERT) sound2.start();
	}
	
	/**
	 * Called on every fix. Cancelling the old timer and resetting the counter restarts the count
	 * from the new fix. The first tick runs at once, so the counter reads 1 just after a fix.
	 * Example: with no further fixes, ticks 1…31 follow, and at 31 recording is blocked and the
	 * alert plays if gpsAlertReady is set. Every tick broadcasts the fix-delay action.
	 */
	private synchronized void startLastFixCounter() {
		if (timer!=null) {
			timer.cancel();
			recordingAllowedByFixDelay = true;
			fixDelayInSeconds=0;
		}
		 timer = new Timer();
		 Log.v(tag, "Nová poloha, iniciuji LastFixCounter TIMER");
		 timer.schedule(new TimerTask() {
			    @Override
			    public void run() {
			    	synchronized (ServiceEngine.this) {
				    	fixDelayInSeconds=fixDelayInSeconds+1;
				    	if (fixDelayInSeconds>MAX_FIX_DELAY) {
				    		recordingAllowedByFixDelay=false;
				    		if (gpsAlertReady && settings.playAlertGPS) { 
				    			playAlert(Alert.ALERT);
				    			if (settings.playVibration) vibrator.vibrate(1000);
				    			gpsAlertReady = false;
				    		}
				    	}
				    	broadcast(WIFILEAKS_FIXDELAY_ACTION);
			    	}
			    }
			  }, 0, 1000);
	}
	/**
	 * A value of 0 disables periodic scans. Otherwise the first request comes after 3 s and then
	 * one comes every wifiRefreshSpeed seconds, for example at 3 s, 8 s and 13 s for a value of 5.
	 * Each stored scan calls this again, which cancels the old timer and restarts the schedule.
	 */
	private void startWifiRefreshCounter() { 
		if (settings.wifiRefreshSpeed!=0) { 
			if (timerRefresh!=null) timerRefresh.cancel();
			timerRefresh = new Timer();
			timerRefresh.schedule(new TimerTask() {
				@Override
				public void run() {
					refreshWifiReceiver();
				}
			}, 3000, settings.wifiRefreshSpeed*1000);
		}
	}
	
	/**
	 * Returns at once. The upload, the state change and the upload broadcast all happen on the new
	 * thread, so clients should wait for WIFILEAKS_UPLOAD_ACTION before reading uploadState.
	 */
	public void startUpload() { 
		Log.v(tag, "Spouštím upload");
		uploadState=1;
		Thread t = new Thread() { 
			public void run() { 
				Uploader uploader = new Uploader(settings.token, Build.MANUFACTURER, Build.MODEL);
				boolean done = uploader.process();
				if (done) uploadState = 2; else uploadState = 3;
				Log.v(tag, "Uploader.process() dokončený, uplaodState=" + Byte.toString(uploadState));
				broadcastUploadDone();
				if (crosswayState==0) {
					Log.v(tag, "Crossway minimalizovany, spustim ho");
					startActivity(new Intent(getApplicationContext(), Crossway.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		};
		t.start(); 
	}
	
	public void broadcastUploadDone() { 
		Log.v(tag, "Posílám zprávu");
		broadcast(WIFILEAKS_UPLOAD_ACTION);
	}
	
	public Location getLastKnownLocation() { 
		return lastKnownLocation;
	}

	
	/**
	 * Builds the ongoing notification for the given type and makes the service foreground with it.
	 * If a network is already known, refreshNotification then replaces the text with that
	 * network's details.
	 */
	public void startNotification(byte notification_type) { 
		Integer NID = 0;
		if (notification_type == START_NOTIFICATION_SCANNER) { 
			NID = 1;
			n = new Notification(R.drawable.antenna,"Skenuji okolní Wi-Fi", System.currentTimeMillis());
			n.setLatestEventInfo(getApplicationContext(), "Hledám okolní Wi-Fi sítě...", "", PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), Scanner.class) , 0));
		} else if (notification_type == START_NOTIFICATION_UPLOAD) { 
			NID = 2;
			n = new Notification(R.drawable.upload,"Nahrávám na server", System.currentTimeMillis());
			n.setLatestEventInfo(getApplicationContext(), "Nahrávám na server...", "", PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), Crossway.class) , 0));
		}
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		startForeground(NID.intValue(), n);
		isNotification=true;
		if (networkDescriptor.filled) refreshNotification(); 
	}
	
	/**
	 * stopForeground(true) also removes the notification, and clearing isNotification keeps
	 * refreshNotification from posting it again.
	 */
	public void stopNotification() {
  		  try { 
  			stopForeground(true);
  			isNotification=false;
  		  } catch(Exception e) {
  	      }
	  	}

	  /* WIFI
	   * ============================================================================================ */	
	  public void initWifiReceiver() { 
		  // Opens the database and continues numbering from the rows already stored, or from 0 if
		  // the size cannot be read. It clears the list and descriptor, listens for scan-result
		  // broadcasts and starts the refresh timer.
		  Log.v(tag, "Inicializuji wifi receiver");
		  io.openDatabase();
		  try { scanCounter = io.getDatabaseSize(); } catch(IOException e) { scanCounter=0; }
		  networkList.clear();
		  networkDescriptor.reset();
		  registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		  startWifiRefreshCounter();
		  Log.v(tag, "wifiReceiver na serveru spuštěný");
	  }
	  
	  /**
	   * Results arrive later through SCAN_RESULTS_AVAILABLE_ACTION, and they are handled only
	   * while wifiReceiver is registered.
	   */
	  public void refreshWifiReceiver() { wm.startScan(); }
	  /* ------------------------------------------------------------------------------------------ */
	  
	  
	  /* GPS
	   * ============================================================================================ */
	  public void initGPSReceiver() { 
		// Updates come at most every 1000 ms and after at least 5 m of movement. This starts in
		// onCreate whether or not recording is on, so fixes and the fix timer run in both cases.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, gpsReceiver);
		Log.v(tag, "gpsReceiver na serveru spuštěný");
	  }
	  
	  /* Kvůli NOTIFIKACI */
	  public void refreshNotification() { 
		  // Reposts notification ID 1 with the SSID as title and a line such as "WPA-2 -67 dBm |
		  // 120 záznamů".
		  if (isNotification) {
		    	CharSequence statusSSID = networkDescriptor.SSID;
				CharSequence statusMeta = networkDescriptor.security + " " + Integer.toString(networkDescriptor.level) + " dBm | " + Integer.toString(scanCounter) + " záznamů";
				n.setLatestEventInfo(getApplicationContext(), statusSSID, statusMeta, PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), Scanner.class) , 0));
				nm.notify(1, n);
		   }
	  }
	  /* ------------------------------------------------------------------------------------------ */
	  
	  public void stopEverything() {
		  // Each step has its own try, so a failure such as a receiver that was never registered
		  // does not skip the steps after it. The locks are released in onDestroy, not here.
		  try { lm.removeUpdates(gpsReceiver); Log.v(tag,"Ukončuji gpsReceiver na serveru"); } catch(Exception e){ }

		  try { nm.cancelAll(); } catch(Exception e){ }
		  try { sound1.release(); sound2.release(); } catch (Exception e) { }
		  
		  try { unregisterReceiver(wifiReceiver); Log.v(tag,"Ukončuji wifiReceiver na serveru"); } catch(Exception e){ }
		  
		  
		  try { 
		  	io.closeDatabase(); 
		  	Log.v(tag, "Uzavírám databázi"); 
		  } catch(Exception e) {
		  }
		  
		  // timer is null until the first fix, and the catch covers that case.
		  try { timer.cancel(); timer.purge(); } catch (Exception e) { }
		  try { timerRefresh.cancel(); timerRefresh.purge(); } catch(Exception e) { }
		  
	  }
	  
	  
	  /**
	   * Unlike stopEverything, this leaves GPS updates, the fix timer and the sounds running.
	   */
	  public void stopWifiReceiver() { 
		  try { 
		  	io.closeDatabase(); 
		  	Log.v(tag, "Uzavírám databázi"); 
		  } catch(Exception e) {
		  }
		  
		  try { nm.cancelAll(); } catch(Exception e){ }
		  
		  try { timerRefresh.cancel(); timerRefresh.purge(); } catch(Exception e) { }
		  
		  try { unregisterReceiver(wifiReceiver); Log.v(tag,"Ukončuji wifiReceiver na serveru"); } catch(Exception e){ }
	  }
	  
	  @Override
	  public void onLowMemory() {
		  // Dealokuj notifikaci:
		  super.onLowMemory();
		  // Removes the posted notifications only; listeners and timers keep running.
		  try { nm.cancelAll(); } catch(Exception e){ }
		  return;
	  }
	  
	  @Override
	  public void onDestroy() { 
		  super.onDestroy();
		  // Everything is stopped first, and the locks are released last.
		  stopEverything();
		  
		  //Vypni CPU:
		  try { wfl.release(); } catch(Exception e) { }
		  try { wl.release(); } catch(Exception e) { }
	  }
	  
	  private void broadcast(String action) { 
		  // The intent has only an action, with no extras or target component.
		  final Intent it = new Intent();	
		  it.setAction(action);
		  sendBroadcast(it);
	  }
	  
	  /* BroadcastListener
	   * ============================================================================================ */
	  //Pokud se event monitorující síť objeví, zavolám ho, archivuji info a předávám to notifikaci
	  private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context c, Intent intent) {
			  // Scans that arrive before the first fix are dropped. Otherwise every network is
			  // listed, but the networks are stored with the fix only when both recording flags
			  // allow it.
			  Log.v(tag, "Novy wifi scan");
			  if (!waitForLocation) { 
				  Log.v(tag, "waitForLocation = false, zpracuji scan");
				  List<ScanResult> results = null;
					try {
						Log.v(tag, "Nový WIFI scan na serveru");
						 results = wm.getScanResults();
						if (recordingAllowedByAccuracy && recordingAllowedByFixDelay) { 
							startWifiRefreshCounter(); //Pokud bylo ticho tak spustim odpočet nového skenu
							// An empty scan makes get(-1) throw, and the outer catch then skips
							// listing and broadcasting.
							ScanResult bestSignal = results.get(results.size()-1);
							networkDescriptor = new NetworkDescriptor(bestSignal.SSID, bestSignal.BSSID, bestSignal.level, Tools.decodeSecurity(bestSignal.capabilities));
						
							for(int i=0;i<results.size();i++){
								ScanResult result = results.get(i);
								// All networks of one scan get the same coordinates and altitude,
								// and the security is written as the integer code from
								// decodeSecurityInt.
								if (io.insertPacket(result.SSID,result.BSSID,lastKnownLocation.getLatitude(),lastKnownLocation.getLongitude(),lastKnownLocation.getAltitude(),result.level,Tools.decodeSecurityInt(result.capabilities))) { 
									saved=true;
								} else {
									saved=false;
								}
							}
							refreshNotification();
							// Sound or vibration failures are ignored, so listing and the
							// broadcast still happen.
							try { 
								if (settings.playSonar) playAlert(Alert.SONAR);
								if (settings.playVibration) vibrator.vibrate(500);
							} catch(Exception e) { 
							}
						} else { 
							saved=false;
							Log.e(tag, "Malá přesnost GPS, nebo FixDelay > " + Integer.toString(MAX_FIX_DELAY) + "s. Sken pozastaven.");
							Log.v(tag, "RecordingAllowedByAccuracy=" + Boolean.toString(recordingAllowedByAccuracy));
							Log.v(tag, "RecordingAllowedByFixDelay=" + Boolean.toString(recordingAllowedByFixDelay));
							Log.v(tag, "Accuracy=" + Float.toString(lastKnownLocation.getAccuracy()) + ", limit:" + Integer.toString(ACCURACY_LIMIT));
							Log.v(tag, "FixDelay=" + Integer.toString(fixDelayInSeconds) + ", limit:" + Integer.toString(MAX_FIX_DELAY));
						}
						// Example: scanCounter 120, saved true and 3 networks give the numbers
						// 121, 122 and 123 and leave the counter at 123. When saved is false, each
						// entry gets -1.
						for(int i=0;i<results.size();i++){
							int nr = -1;
							if (saved) {
								scanCounter++;
								nr = scanCounter;
							}
							ScanResult result = results.get(i);
							ScanListDescriptor slData = new ScanListDescriptor(nr, result.SSID, result.BSSID, Tools.decodeSecurity(result.capabilities), result.level, saved);
							networkList.add(slData);
						}
						
						broadcast(WIFILEAKS_DATA_AVAILABLE_ACTION);
						return;
					} catch(Exception e) {
						// Reached on any exception in the block above, for example when no fix is
						// stored yet. It then asks for Wi-Fi to be enabled.
						Log.e(tag,"Sice jsem dostal zpr8vu o WIFI, ale je prázdná: " + e.getMessage());
						try {
							Log.v(tag, "Možná se seknul WifiManager. Zkusím restart.");
							wm.setWifiEnabled(true);
						} catch(Exception ee) {
							Log.e(tag, "Nepodařilo se zresetovat WifiManager: " + ee.getMessage());
						}
					}
			  }
		  }
		};
	
	private LocationListener gpsReceiver = new LocationListener() {
	    // The fix timer restarts before the new location is stored. A fix accurate enough re-arms
	    // the alert, and a poor one blocks storing and may sound the alert once. The first fix
	    // after onCreate also posts the scanner notification and asks for a scan, and every fix is
	    // broadcast.
	    public void onLocationChanged(Location location) {
	    	Log.v(tag,"Nový GPS poloha: " + Double.toString(location.getLatitude()) + " x " + Double.toString(location.getLongitude()));
	    	startLastFixCounter();
	    	lastKnownLocation = location;
	    	if (lastKnownLocation.getAccuracy() < ACCURACY_LIMIT) { 
	    		recordingAllowedByAccuracy = true;
	    		gpsAlertReady = true;
	    	} else { 
    			recordingAllowedByAccuracy = false;
    			if (gpsAlertReady && settings.playAlertGPS) { 
        			playAlert(Alert.ALERT);
        			if (settings.playVibration) vibrator.vibrate(1000);
        			gpsAlertReady = false;
        		}	
	    	}
	    	if (waitForLocation == true) {
	    		waitForLocation = false;
	    		startNotification(START_NOTIFICATION_SCANNER);
	    		refreshWifiReceiver();
	    	}
	    	broadcast(WIFILEAKS_LOCATION_AVAILABLE_ACTION);
	    }
	    public void onProviderDisabled(String provider){ }
	    public void onProviderEnabled(String provider) { }
	    public void onStatusChanged(String provider, int status, Bundle extras) { }
	  };
	
	  

	  @Override
	    public IBinder onBind(Intent intent) {
	    	return binder;
	    }
}
