package cn.talvetor.bean;

/**
 * Pairs a carno string with an int score, which reads 0 until a value is set.
 */
public class BehaviorScore {

	private String carno;
	private int score;

	public String getCarno() {
		return carno;
	}

	public void setCarno(String carno) {
		this.carno = carno;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

}
