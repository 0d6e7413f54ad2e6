/*
 * Holds one set of stored settings as plain public fields, as filled by Tools.getSettings.
 */
package com.soltarex.wifileaks;

public class SettingsDescriptor {
	public String username;
	public int uid;
	public String email;
	public String token;
	public boolean showMap;
	public boolean playSonar;
	public boolean playAlertGPS;
	public boolean playVibration;
	public int wifiRefreshSpeed; 
	
	public SettingsDescriptor() { 
		
	}
	
	public SettingsDescriptor(String _username, int _uid, String _email, String _token, boolean _showMap, boolean _playSonar, boolean _playAlertGPS, boolean _playVibration, String _wifiRefreshSpeed) { 
		username = _username;
		uid = _uid;
		email = _email;
		token = _token;
		showMap = _showMap;
		playSonar = _playSonar;
		playAlertGPS = _playAlertGPS;
		playVibration = _playVibration;
		// Text that is not an integer throws NumberFormatException here. The default "0" from
		// getSettings gives 0, which turns off the refresh timer in ServiceEngine.
		wifiRefreshSpeed = Integer.parseInt(_wifiRefreshSpeed);
	}
}
