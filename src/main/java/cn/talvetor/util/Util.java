/*
 * Small static helpers around an Android Context: a short toast, the package version, the device
 * id and a seconds-to-clock formatter. The two lookups turn their expected exception into an empty
 * string instead of passing it on.
 */
package cn.talvetor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Locale;

public class Util {

	public static void showToast(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The versionName of this package, or "" when it cannot be read.
	 */
	public static String getVersion(Context context) {
		try {
			// Flag 0 asks for no optional package details, only the basic fields.
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The device id, or "" when there is none or the permission is missing. Never null, because
	 * the value is sent as a request parameter.
	 */
	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm != null ? tm.getDeviceId() : null;
			return imei != null ? imei : "";
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * Formats seconds as "H:mm:ss", e.g. 3725 -> "1:02:05". Negative input counts as 0.
	 */
	public static String secondToTime(int second) {
		if (second < 0) {
			second = 0;
		}
		// Hours do not wrap at 24: 90000 seconds gives "25:00:00". Locale.US keeps the digits
		// ASCII whatever the device language.
		return String.format(Locale.US, "%d:%02d:%02d", second / 3600, second / 60 % 60, second % 60);
	}
}
