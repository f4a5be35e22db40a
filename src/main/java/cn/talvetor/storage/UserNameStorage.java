/*
 * Keeps one user name in static memory, loaded from shared preferences by init and written back by
 * saveUserName. init must run first: getUserName returns null before it, and saveUserName needs
 * the context init stores.
 */
package cn.talvetor.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class UserNameStorage {
	private static final String PREFS_NAME = "usernamePreference";
	private static final String PREF_KEY = "username";
	
	private static String mUserName;
	
	private static Context mContext;
	
	public static void init(Context context) {
		mContext = context;
		SharedPreferences usernamePreference = context.getSharedPreferences(PREFS_NAME, 0);
		mUserName = usernamePreference.getString(PREF_KEY, "");
	}
	
	public static String getUserName() {
		return mUserName;
	}
	
	public static void saveUserName(String username) {
		mUserName = username;
		SharedPreferences tokenPreference = mContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = tokenPreference.edit();
		editor.putString(PREF_KEY, username);
		// commit writes to storage before it returns, so the calling thread waits for the write.
		editor.commit();
	}
}
