package cn.talvetor;

/**
 * Menu section indices, numbered 0 to 5. They are also the row positions of the sliding menu.
 */
public class MenuSection {

	public static final int VEHICLE_MONITORING = 0;
	public static final int DRIVING_BEHAVIOR = 1;
	public static final int ALERT_NOTIFICATION = 2;
	public static final int SYSTEM_SETTINGS = 3;
	public static final int FUEL_CONSUMPTION = 4;
	public static final int FAULT_DETECTION = 5;

}
