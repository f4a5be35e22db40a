/*
 * Mutable point consumed by LineChart, which sorts entries by day and scales each value against
 * the largest one.
 */
package cn.talvetor.entity;

/**
 * One point of the line chart: the day of the month and its count. Both read 0 until set.
 */
public class DayValueEntity {
	private int day;
	private int value;

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
