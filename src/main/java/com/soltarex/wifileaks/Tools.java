/*
 * Holds static helpers: rounding, turning decimal degrees into degree-minute-second text, mapping
 * Wi-Fi capability strings to security labels and codes, grouped number formatting, reading
 * settings from the default shared preferences, and reversing a scan list.
 */
package com.soltarex.wifileaks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class Tools {
	
  public static double round(double unrounded, int precision) {
	  // Going through the decimal string keeps the printed value, so 1.005 rounds half up to 1.01
	  // rather than following the binary double.
	  BigDecimal bd = new BigDecimal(Double.toString(unrounded));      
	  BigDecimal rounded = bd.setScale(precision, BigDecimal.ROUND_HALF_UP);      
	  return rounded.doubleValue();    
	}
  
  /**
   * Example: 14.421 gives degree 14, minutes 25.26, minute 25 and second about 15.6. The cast
   * truncates toward zero, and the sign stays only on degree.
   */
  public static Degree transformCoordinate(double coord) { 
	  Degree out = new Degree();
	  out.degree = (int) coord;
	  double minutes = 60 * Math.abs(coord-out.degree);
	  out.minute = (int) Math.floor(minutes);
	  out.second = 60 * (minutes-out.minute);
	  return out;
  }
  public static String formatCoordinatesToText(Degree coord) { 
	  // Example: degree 14, minute 25 and second 15.6 give "14° 25' 15.6''", with seconds rounded
	  // to two places.
	  String out = "";
	  out = out + Integer.toString(coord.degree) + "\u00B0 ";
	  out = out + Integer.toString(coord.minute) + "' ";
	  out = out + Double.toString(Tools.round(coord.second, 2)) + "''"; 
	  return out;
  }
  public static String decodeSecurity(String capabilities) { 
	  // Later checks override earlier ones, so "[WPA-PSK][WPA2-PSK]" contains both WPA and WPA2
	  // and ends as "WPA-2". A blank string gives "otevřená", and anything else unmatched gives
	  // "ostatní".
	  String intsec = "ostatní";
	  if (capabilities.trim().length()==0) intsec = "otevřená";
	  if(capabilities.contains("WEP")) intsec = "WEP";
	  if(capabilities.contains("WPA")) intsec = "WPA-1";
	  if(capabilities.contains("WPA2")) intsec = "WPA-2";
  	 
  	return intsec;
  }
  public static int decodeSecurityInt(String capabilities) { 
	  // Uses the same override order as decodeSecurity, so "[WEP]" gives 1 and "[WPA2-PSK]" gives
	  // 3.
	  int intsec = 4; //Jiné nebo neznámé zabezpečení
	  if (capabilities.trim().length()==0) intsec = 0; //Žádné zabezpečení
	  if(capabilities.contains("WEP")) intsec = 1; //WEP
	  if(capabilities.contains("WPA")) intsec = 2; //WPA1
	  if(capabilities.contains("WPA2")) intsec = 3; //WPA2
  	 
  	return intsec;
  }
  
  public static String coordDoubleToTxt(double in) { 
	  return Tools.formatCoordinatesToText(Tools.transformCoordinate(in));
  }
  
  public static String getCzechRoundedNumber(int input) { 
	  // Groups thousands with the default locale's separator and no decimals, for example 1234567
	  // as "1,234,567" in an English locale.
	  DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
	  df.applyPattern("#,###");
	  return df.format(input); 
  }
  public static String getCzechRoundedNumber(double input) { 
	  // A double is rounded to a whole number by DecimalFormat's default half-even rule, so 2.5
	  // gives "2".
	  DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
	  df.applyPattern("#,###");
	  return df.format(input); 
  }
  
  public static SettingsDescriptor getSettings(Context context) {
	  // Absent keys fall back to the defaults below: null strings, uid -1, all switches on, and
	  // refresh speed "0".
	  SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context); 
	  
	  String username = p.getString("username", null);
	  int uid = p.getInt("uid", -1);
	  String email = p.getString("email", null);
	  String token = p.getString("token", null);
	  boolean showMap = p.getBoolean("showMap", true);
	  boolean playSonar = p.getBoolean("playSonar", true);
	  boolean playAlertGPS = p.getBoolean("playAlertGPS", true);
	  boolean playVibration = p.getBoolean("playVibration", true);
	  String wifiRefreshSpeed = p.getString("wifiRefreshSpeed", "0");
	  
	  SettingsDescriptor out = new SettingsDescriptor(username, uid, email, token, showMap, playSonar, playAlertGPS, playVibration, wifiRefreshSpeed);
	  return out;
  }
  
  /**
   * Builds a new list. Step i takes index size-i, so [a, b, c] becomes [c, b, a], and an empty
   * list gives an empty list.
   */
  public static ArrayList<ScanListDescriptor> reverseNetworkList(ArrayList<ScanListDescriptor> regularList) { 
	  ArrayList<ScanListDescriptor> out = new ArrayList<ScanListDescriptor>();
	  for(int i=1;i<=regularList.size();i++) { 
		  out.add(regularList.get(regularList.size()-i));
	  }
	  return out;
  }
  
}
