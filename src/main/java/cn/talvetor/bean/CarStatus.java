/*
 * Gson maps each field from the JSON key of the same name and there are no setters, so the object
 * stays as parsed. Numeric-looking values such as gps_speed, rev and day_mileage are strings and
 * need parsing before use.
 */
package cn.talvetor.bean;

/**
 * A car's current status, every value as the server sends it.
 */
public class CarStatus {
	private String gps_speed;
	private String rev;
	private String tick;
	private String address;
	private String day_mileage;
	private String status_text;
	private String is_followed;

	public String getGps_speed() {
		return gps_speed;
	}

	public String getRev() {
		return rev;
	}

	public String getTick() {
		return tick;
	}

	public String getAddress() {
		return address;
	}

	public String getDay_mileage() {
		return day_mileage;
	}

	public String getStatus_text() {
		return status_text;
	}

	public String getIs_followed() {
		return is_followed;
	}
}
