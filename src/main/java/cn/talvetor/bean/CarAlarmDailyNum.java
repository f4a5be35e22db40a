package cn.talvetor.bean;

/**
 * Pairs a day string with its day_num count string; both stay null until set.
 */
public class CarAlarmDailyNum {
	private String day;
	private String day_num;

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getDay_num() {
		return day_num;
	}

	public void setDay_num(String day_num) {
		this.day_num = day_num;
	}
}
