/*
 * Gson fills photo_url from the JSON key of the same name.
 */
package cn.talvetor.bean;

/**
 * One photo taken by a car.
 */
public class PhotoDetails {
	private String photo_url;

	public String getPhoto_url() {
		return photo_url;
	}
}
