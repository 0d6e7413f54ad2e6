/*
 * Keeps the most recent scan descriptors, at most MAX: with MAX 20 the 21st add drops the oldest
 * entry, and get returns the live list.
 */
package com.soltarex.wifileaks;

import java.util.ArrayList;

public class FixedScanList {
	public int MAX = 20;

	private ArrayList<ScanListDescriptor> list = new ArrayList<ScanListDescriptor>();
	
	public void add(ScanListDescriptor r){
		list.add(r);
		
		// kdyz dosahnu hranice velikosti seznamu, vyhodim nejstarsi polozku
		if (list.size() == MAX+1) list.remove(0);
	}
	
	public void clear(){
		list.clear();
	}
	
	public ArrayList<ScanListDescriptor> get(){
		return list;
	}
}
