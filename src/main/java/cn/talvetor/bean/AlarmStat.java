/*
 * Plain holder pairing a day string with a day_number string; nothing is parsed or checked.
 */
package cn.talvetor.bean;

public class AlarmStat {
	private String day;
	private String day_number;

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getDay_number() {
		return day_number;
	}

	public void setDay_number(String day_number) {
		this.day_number = day_number;
	}

}
