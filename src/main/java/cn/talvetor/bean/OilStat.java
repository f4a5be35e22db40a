package cn.talvetor.bean;

/**
 * Holds eight oil-use and mileage figures. Each is an unparsed string that stays null until set,
 * and the units are given in the field notes.
 */
public class OilStat {
	
	/**
	 * The values are strings, so sums or ratios need parsing first.
	 */
	private String oc; // 总油耗（实时油量）
	private String aoc; // 平均油耗（L/100km）（百公里油耗）
	private String tm; // 怠速时间（OBD统计）
	private String loc; // 怠速油耗（L）
	private String hoc; // 高速行驶油耗（L）
	private String hso; // 高速行驶里程（km）
	private String lso; // 低速行驶里程（km）
	private String ert; //  低速行驶油耗（L）
	
	/**
	 * The accessors start with tm rather than following field order, but each getter and setter
	 * touches only its own field.
	 */
	public String getTm() {
		return tm;
	}
	public void setTm(String tm) {
		this.tm = tm;
	}
	public String getOc() {
		return oc;
	}
	public void setOc(String oc) {
		this.oc = oc;
	}
	public String getAoc() {
		return aoc;
	}
	public void setAoc(String aoc) {
		this.aoc = aoc;
	}
	public String getLoc() {
		return loc;
	}
	public void setLoc(String loc) {
		this.loc = loc;
	}
	public String getHoc() {
		return hoc;
	}
	public void setHoc(String hoc) {
		this.hoc = hoc;
	}
	public String getHso() {
		return hso;
	}
	public void setHso(String hso) {
		this.hso = hso;
	}
	public String getLso() {
		return lso;
	}
	public void setLso(String lso) {
		this.lso = lso;
	}
	public String getErt() {
		return ert;
	}
	public void setErt(String ert) {
		this.ert = ert;
	}
	
	
}
