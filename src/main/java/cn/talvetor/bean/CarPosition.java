/*
 * Gson maps each field from the JSON key of the same name. lat and lng must be parsed and, for the
 * map, passed through GpsCorrect.transform.
 */
package cn.talvetor.bean;

/**
 * A car's last position. lat and lng are raw WGS-84 strings; status is "1001", "1002" or
 * "1003".
 */
public class CarPosition {
	private String car_id;
	private String car_no;
	private String status;
	private String lat;
	private String lng;

	public String getCar_id() {
		return car_id;
	}

	public String getCar_no() {
		return car_no;
	}

	public String getStatus() {
		return status;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}
}
