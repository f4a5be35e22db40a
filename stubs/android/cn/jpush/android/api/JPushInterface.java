// Stand-in for the JPush client library, which no registry serves: only the members this app calls.
package cn.jpush.android.api;

import android.content.Context;

/** The push client. Nothing is registered or received; only the debug flag is kept. */
public class JPushInterface {

	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	private static volatile boolean sDebugMode;

	private JPushInterface() {
	}

	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}

	/**
	 * Empty here; JPush's init starts its push service.
	 */
	public static void init(Context context) {
	}
}
