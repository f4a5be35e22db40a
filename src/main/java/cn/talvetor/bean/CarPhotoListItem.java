/*
 * Gson maps the fields from same-named JSON keys; photo_count stays text and must be parsed before
 * any arithmetic.
 */
package cn.talvetor.bean;

/**
 * A car with the number of photos it has taken.
 */
public class CarPhotoListItem {
	private String car_id;
	private String car_no;
	private String photo_count;

	public String getCar_id() {
		return car_id;
	}

	public String getCar_no() {
		return car_no;
	}

	public String getPhoto_count() {
		return photo_count;
	}
}
