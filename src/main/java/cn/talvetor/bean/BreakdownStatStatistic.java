package cn.talvetor.bean;

/**
 * Holds the same three severity buckets as string fields with no defaults, so each getter returns
 * null until its setter runs.
 */
public class BreakdownStatStatistic {

	private String serious;
	private String generl;
	private String no_effect;

	public String getSerious() {
		return serious;
	}

	public void setSerious(String serious) {
		this.serious = serious;
	}

	public String getGenerl() {
		return generl;
	}

	public void setGenerl(String generl) {
		this.generl = generl;
	}

	public String getNo_effect() {
		return no_effect;
	}

	public void setNo_effect(String no_effect) {
		this.no_effect = no_effect;
	}

}
