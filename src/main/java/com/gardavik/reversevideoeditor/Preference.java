/*
 * Stores app flags and a counter in a private SharedPreferences file named "preferences". Each
 * setter writes through one shared editor and commits synchronously, and each getter reads back
 * with a default of false or 0. getPreference hands out one process-wide instance.
 */
package com.gardavik.reversevideoeditor;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {

	private String GRANDVIDEO_SETTINGS = "preferences";
	private static Preference preference;
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	private String inAppFlag="inAppFlag";
	private String isVideoCreated="isVideoCreated";
	private String neverRatingFlag="neverRatingFlag";
	private String alreadyRatedFlag="alreadyRatedFlag";
	private String rateAlertCount="rateAlertCount";
	public Preference(Context ctx) {
		appSharedPrefs = ctx.getSharedPreferences(
				GRANDVIDEO_SETTINGS, Context.MODE_PRIVATE);
		prefsEditor = appSharedPrefs.edit();
	}
	
	public void setInAppFlag(boolean flag){
		// commit() writes to storage before returning; its boolean result is discarded.
		prefsEditor.putBoolean(inAppFlag, flag).commit();
	}
	
	public boolean getInAppFlag(){
		return appSharedPrefs.getBoolean(inAppFlag, false);
	}
	
	
	public void setNeverRatingFlag(boolean flag){
		prefsEditor.putBoolean(neverRatingFlag, flag).commit();
	}
	
	public boolean getNeverRatingFlag(){
		return appSharedPrefs.getBoolean(neverRatingFlag, false);
	}
	
	
	public void setAlreadyRatingFlag(boolean flag){
		prefsEditor.putBoolean(alreadyRatedFlag, flag).commit();
	}
	
	public boolean getAlreadyRatingFlag(){
		return appSharedPrefs.getBoolean(alreadyRatedFlag, false);
	}
	
	public void setIsVideoCreatedFlag(boolean flag){
		prefsEditor.putBoolean(isVideoCreated, flag).commit();
	}
	
	public boolean getIsVideoCreatedFlag(){
		return appSharedPrefs.getBoolean(isVideoCreated, false);
	}
	
	public void setRateAlertCount(int count){
		prefsEditor.putInt(rateAlertCount, count).commit();
	}
	
	public int getRateAlertCount(){
		return appSharedPrefs.getInt(rateAlertCount, 0);
	}
	
	
	/**
	 * Builds the singleton lazily from the first Context passed; later calls ignore their
	 * argument. The check is not synchronized.
	 */
	public static Preference getPreference(Context ctx) {
		if (preference == null) {
			preference = new Preference(ctx);

		}
		return preference;
	}
}
