package cn.talvetor.bean;

/**
 * Holds five car counts as strings: total, on, off, outline and neverOnline.
 */
public class CarStat {
	/**
	 * Each count starts as "0", so getters return "0" rather than null for values never set; a
	 * setter can still store null.
	 */
	private String total_cnt = "0";
	private String on_cnt = "0";
	private String off_cnt = "0";
	private String outline_cnt = "0";
	/**
	 * Nothing ties total_cnt to the sum of the other counts, and each value is stored as given.
	 */
	private String neverOnline_cnt = "0";

	public String getTotal_cnt() {
		return total_cnt;
	}

	public void setTotal_cnt(String total_cnt) {
		this.total_cnt = total_cnt;
	}

	public String getOn_cnt() {
		return on_cnt;
	}

	public void setOn_cnt(String on_cnt) {
		this.on_cnt = on_cnt;
	}

	public String getOff_cnt() {
		return off_cnt;
	}

	public void setOff_cnt(String off_cnt) {
		this.off_cnt = off_cnt;
	}

	public String getOutline_cnt() {
		return outline_cnt;
	}

	public void setOutline_cnt(String outline_cnt) {
		this.outline_cnt = outline_cnt;
	}

	public String getNeverOnline_cnt() {
		return neverOnline_cnt;
	}

	public void setNeverOnline_cnt(String neverOnline_cnt) {
		this.neverOnline_cnt = neverOnline_cnt;
	}
}
