/*
 * Handles push broadcasts: opening a notification starts VehiclesPhotoActivity unless
 * ScreenManager already holds one; other actions are only logged.
 */
package cn.talvetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.talvetor.app.ScreenManager;
import cn.talvetor.systemsettings.VehiclesPhotoActivity;
import cn.jpush.android.api.JPushInterface;

public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "GBos";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			VehiclesPhotoActivity vehiclesPhotoActivity = (VehiclesPhotoActivity) ScreenManager.getScreenManager().getVehiclesPhotoActivity();
			if (vehiclesPhotoActivity == null) {
				Intent i = new Intent(context, VehiclesPhotoActivity.class);
				// A BroadcastReceiver context is not an activity, so starting an activity from it
				// needs a new task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} else {
			Log.d(TAG, "[JPushReceiver] Unhandled intent - " + intent.getAction());
		}
	}

}
