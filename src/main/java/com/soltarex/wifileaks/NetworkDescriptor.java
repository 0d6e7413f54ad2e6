package com.soltarex.wifileaks;

/**
 * The network shown in the notification and on the scanner screen; filled tells whether it holds
 * one.
 */
public class NetworkDescriptor {
	public String SSID;
	public String BSSID;
	public int level;
	public String security;
	public boolean filled = false;
	
	public NetworkDescriptor() { 
		
	}
	
	public NetworkDescriptor(String _SSID, String _BSSID, int _level, String _security) { 
		SSID = _SSID;
		BSSID = _BSSID;
		level = _level;
		security = _security;
		filled = true;
	}
	
	public void reset() { 
		SSID = null;
		BSSID = null;
		level = 0;
		security = null;
		filled = false;
	}
}
