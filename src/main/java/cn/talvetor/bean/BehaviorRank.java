/*
 * Gson fills car_no and score from same-named JSON keys; score stays text.
 */
package cn.talvetor.bean;

/**
 * One car's driving behaviour score in the ranking.
 */
public class BehaviorRank {
	private String car_no;
	private String score;

	public String getCar_no() {
		return car_no;
	}

	public String getScore() {
		return score;
	}
}
