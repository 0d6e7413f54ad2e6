package com.soltarex.wifileaks;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The database file wifileaks.dat in external storage holds one row a network, its values
 * separated by tabs. The recording flag is kept in the default shared preferences, and the server
 * is reached over HTTP.
 */
public class IOEngine {
	private static final String tag = "IOEngine";
	/** Adresa serveru; výchozí je náhradní server na tomto stroji. */
	public static String server = "http://localhost:8080";
	
	private FileWriter database = null;
	
	private static File getDatabaseFile() { 
		return new File(Environment.getExternalStorageDirectory()+"/wifileaks.dat");
	}
	
	/* DATABÁZE
	 * ========================================== */
	public void openDatabase() { 
		try { 
			database = new FileWriter(getDatabaseFile(), true);
		} catch(IOException e) { 
			Log.e(tag, "Nelze otevřít databázi: " + e.getMessage());
		}
	}
	
	public boolean insertPacket(String ssid, String bssid, double latitude, double longitude, double altitude, int level, int security) { 
		try { 
			database.write(ssid + "\t" + bssid + "\t" + latitude + "\t" + longitude + "\t" + altitude + "\t" + level + "\t" + security + "\n");
			database.flush();
			return true;
		} catch(Exception e) { 
			Log.e(tag, "Nelze zapsat záznam: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Counts the rows of the file; 0 while there is no file yet.
	 */
	public int getDatabaseSize() throws IOException { 
		File file = getDatabaseFile();
		if (!file.exists()) return 0;
		BufferedReader reader = new BufferedReader(new FileReader(file));
		int rows = 0;
		try { 
			while (reader.readLine() != null) rows++;
		} finally { 
			reader.close();
		}
		return rows;
	}
	
	public void closeDatabase() throws IOException { 
		database.close();
	}
	
	/* ZÁZNAM
	 * ========================================== */
	public static boolean isRecording(Context context) { 
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("recording", false);
	}
	
	public static void setRecording(Context context) { 
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("recording", true).commit();
	}
	
	public static void setNotRecording(Context context) { 
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("recording", false).commit();
	}
	
	/* SERVER
	 * ========================================== */
	/**
	 * Sends the file as the request body, with its name, the token and the device in the query.
	 * Returns the server's reply.
	 */
	public static String uploadDatabase(File file, String fileName, String token, String manufacturer, String model) throws IOException { 
		return request("/upload?file=" + URLEncoder.encode(fileName, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8")
				+ "&manufacturer=" + URLEncoder.encode(manufacturer, "UTF-8") + "&model=" + URLEncoder.encode(model, "UTF-8"), new FileInputStream(file));
	}
	
	/**
	 * Checks name and password. The reply is "OK", uid, email and token on four lines, or a refusal.
	 */
	public static String login(String name, String password) throws IOException { 
		String form = "name=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		return request("/login", new ByteArrayInputStream(form.getBytes("UTF-8")));
	}
	
	private static String request(String path, InputStream body) throws IOException { 
		HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
		try { 
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = body.read(buffer)) > 0) out.write(buffer, 0, n);
			out.close();
			body.close();
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder reply = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) reply.append(line).append("\n");
			reader.close();
			return reply.toString();
		} finally { 
			connection.disconnect();
		}
	}
}
