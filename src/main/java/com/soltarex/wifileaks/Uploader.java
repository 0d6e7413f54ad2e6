/*
 * Uploads wifileaks.dat from external storage through IOEngine.uploadDatabase with the token and
 * the upper-cased device maker and model. When the reply contains "OK", it deletes that file.
 * process returns true only when the reply is OK and the file was deleted.
 */
package com.soltarex.wifileaks;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Uploader {
	
	//Vstupy:
	private String token;
	private String manufacturer;
	private String model;
	private static final String tag = "Uploader";
	
	public Uploader(String token, String manufacturer, String model) {
		this.token=token;
		// toUpperCase throws on null, so both values must be non-null.
		this.manufacturer=manufacturer.toUpperCase();
		this.model=model.toUpperCase();
	}
	
	public boolean process() {
		boolean out = false;
		Log.v(tag, "A teď to zkusím uploadnout");
		try {
			String reply = IOEngine.uploadDatabase(new File(Environment.getExternalStorageDirectory()+"/wifileaks.dat"), "wifileaks.dat", token, manufacturer, model);
			// A reply counts as success if "OK" appears anywhere in it.
			if (reply.contains("OK")) {
				//Smazat databázi
				File SQLtemp = new File(Environment.getExternalStorageDirectory()+"/wifileaks.dat");
				boolean deleted = SQLtemp.delete();
				if (deleted == true) {
					Log.v(tag, "Databáze smazaná.");
					out = true;
				} else { Log.v(tag, "Nelze smazat databázi."); }
			}
		} catch (Exception e) {
			// Any exception, including a null reply, leaves the file in place and makes process
			// return false.
			Log.e(tag, "Nelze uploadovat soubor: " + e.getMessage());
		}
		return out;
	}
}
