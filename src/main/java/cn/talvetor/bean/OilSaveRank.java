/*
 * Gson maps car_no and rate from same-named keys, both kept as text.
 */
package cn.talvetor.bean;

/**
 * One car's fuel saving rate in the ranking, a number without the percent sign.
 */
public class OilSaveRank {
	private String car_no;
	private String rate;

	public String getCar_no() {
		return car_no;
	}

	public String getRate() {
		return rate;
	}
}
