/*
 * Gson fills these fields by name from one entry of the alarm ranking reply, so each field name
 * must match its JSON key; only is_followed can change after parsing.
 */
package cn.talvetor.bean;

/**
 * One car's alarm count in the alarm ranking. is_followed is "1" or "0" and is flipped locally
 * after a follow or unfollow call.
 */
public class AlarmRank {
	private String car_id;
	private String car_no;
	private String number;
	private String is_followed;

	public String getCar_id() {
		return car_id;
	}

	public String getCar_no() {
		return car_no;
	}

	public String getNumber() {
		return number;
	}

	public String getIs_followed() {
		return is_followed;
	}

	public void setIs_followed(String is_followed) {
		this.is_followed = is_followed;
	}
}
