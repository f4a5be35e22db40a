/*
 * Immutable axis entry for SpiderWebChart; max stays text and is parsed only at draw time, where
 * text that is not a positive number puts the point at the centre.
 */
package cn.talvetor.entity;

/**
 * One axis of the spider web chart: its title, the axis maximum as text and the value on it.
 */
public class TitleValueEntity {
	private String title;
	private String max;
	private int value;

	public TitleValueEntity(String title, String max, int value) {
		this.title = title;
		this.max = max;
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public String getMax() {
		return max;
	}

	public int getValue() {
		return value;
	}
}
