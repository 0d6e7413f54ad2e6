package com.soltarex.wifileaks;

/**
 * One row of the scanner's list; counter is the record number, or -1 when the row wasn't saved.
 */
public class ScanListDescriptor {
	public int counter;
	public String SSID;
	public String BSSID;
	public String security;
	public int level;
	public boolean saved;
	
	public ScanListDescriptor(int _counter, String _SSID, String _BSSID, String _security, int _level, boolean _saved) { 
		counter = _counter;
		SSID = _SSID;
		BSSID = _BSSID;
		security = _security;
		level = _level;
		saved = _saved;
	}
}
