/*
 * Gson maps the three fields from same-named JSON keys; the setter lets is_followed be changed
 * after parsing, the only field that can be.
 */
package cn.talvetor.bean;

/**
 * One car in the user's follow list. is_followed is "1" or "0".
 */
public class CarFollowListItem {
	private String car_id;
	private String car_no;
	private String is_followed;

	public String getCar_id() {
		return car_id;
	}

	public String getCar_no() {
		return car_no;
	}

	public String getIs_followed() {
		return is_followed;
	}

	public void setIs_followed(String is_followed) {
		this.is_followed = is_followed;
	}
}
