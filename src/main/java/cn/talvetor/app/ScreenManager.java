/*
 * Keeps one shared registry of open screens. Each screen stores its activity through a setter, and
 * finishAllActivityExceptLogin later closes every stored screen except the login one. One instance
 * is made on the first getScreenManager call and reused after that. The registry has a single slot
 * per screen, so a second activity of the same screen replaces the first.
 */
package cn.talvetor.app;

import android.app.Activity;

public class ScreenManager {
	/**
	 * Static, so the registry lives as long as the class stays loaded, and stored activities stay
	 * referenced until a setter replaces them.
	 */
	private static ScreenManager instance;
	/**
	 * Each field holds the last activity passed to its setter, or null if none was set;
	 * loginActivity is never finished by this class.
	 */
	private Activity loginActivity;
	private Activity mainActivity;
	private Activity followedVehiclesActivity;
	private Activity vehiclesPhotoActivity;
	private Activity vehiclesPhotoDetailsActivity;
	private Activity vehicleStatusActivity;
	private Activity vehicleMonitoringMapActivity;
	private Activity vehicleMonitoringTraceActivity;

	private ScreenManager() {
	}

	public static ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	public Activity getLoginActivity() {
		return loginActivity;
	}

	public void setLoginActivity(Activity loginActivity) {
		this.loginActivity = loginActivity;
	}

	public Activity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public Activity getFollowedVehiclesActivity() {
		return followedVehiclesActivity;
	}

	public void setFollowedVehiclesActivity(Activity followedVehiclesActivity) {
		this.followedVehiclesActivity = followedVehiclesActivity;
	}

	public Activity getVehiclesPhotoActivity() {
		return vehiclesPhotoActivity;
	}

	public void setVehiclesPhotoActivity(Activity vehiclesPhotoActivity) {
		this.vehiclesPhotoActivity = vehiclesPhotoActivity;
	}

	public Activity getVehiclesPhotoDetailsActivity() {
		return vehiclesPhotoDetailsActivity;
	}

	public void setVehiclesPhotoDetailsActivity(
			Activity vehiclesPhotoDetailsActivity) {
		this.vehiclesPhotoDetailsActivity = vehiclesPhotoDetailsActivity;
	}

	public Activity getVehicleStatusActivity() {
		return vehicleStatusActivity;
	}

	public void setVehicleStatusActivity(Activity vehicleStatusActivity) {
		this.vehicleStatusActivity = vehicleStatusActivity;
	}

	public Activity getVehicleMonitoringMapActivity() {
		return vehicleMonitoringMapActivity;
	}

	public void setVehicleMonitoringMapActivity(
			Activity vehicleMonitoringMapActivity) {
		this.vehicleMonitoringMapActivity = vehicleMonitoringMapActivity;
	}

	public Activity getVehicleMonitoringTraceActivity() {
		return vehicleMonitoringTraceActivity;
	}

	public void setVehicleMonitoringTraceActivity(
			Activity vehicleMonitoringTraceActivity) {
		this.vehicleMonitoringTraceActivity = vehicleMonitoringTraceActivity;
	}

	/**
	 * 除Login界面外的其他界面
	 */
	public void finishAllActivityExceptLogin() {

		// Screens are finished from the trace and map screens down to the main screen, and null
		// slots are skipped, so screens that were never opened cause no error.
		if (vehicleMonitoringTraceActivity != null) {
			vehicleMonitoringTraceActivity.finish();
		}

		if (vehicleMonitoringMapActivity != null) {
			vehicleMonitoringMapActivity.finish();
		}

		if (vehicleStatusActivity != null) {
			vehicleStatusActivity.finish();
		}

		if (followedVehiclesActivity != null) {
			followedVehiclesActivity.finish();
		}

		if (vehiclesPhotoDetailsActivity != null) {
			vehiclesPhotoDetailsActivity.finish();
		}

		if (vehiclesPhotoActivity != null) {
			vehiclesPhotoActivity.finish();
		}

		// mainActivity is finished last, and loginActivity is left running.
		if (mainActivity != null) {
			mainActivity.finish();
		}
	}
}
