/*
 * Holds three severity counts as strings.
 */
package cn.talvetor.bean;

public class BreakdownStat {
	/**
	 * Each count starts as "0", so a value that was never set reads as "0" rather than null; a
	 * setter can still store null.
	 */
	private String serious_cnt = "0"; // 严重
	private String generl_cnt = "0";  //一般
	private String no_effect_cnt = "0";  // 无影响

	public String getSerious_cnt() {
		return serious_cnt;
	}

	public void setSerious_cnt(String serious_cnt) {
		this.serious_cnt = serious_cnt;
	}

	public String getGenerl_cnt() {
		return generl_cnt;
	}

	public void setGenerl_cnt(String generl_cnt) {
		this.generl_cnt = generl_cnt;
	}

	public String getNo_effect_cnt() {
		return no_effect_cnt;
	}

	public void setNo_effect_cnt(String no_effect_cnt) {
		this.no_effect_cnt = no_effect_cnt;
	}
}
