/*
 * Holds nine event counters for one set of driving figures. Each is a string that stays null until
 * set, and the short field names are spelled out in the notes beside them.
 */
package cn.talvetor.bean;

public class BehaviorStat {
	/**
	 * Counts are strings, so callers must parse them before any arithmetic and must handle null or
	 * non-numeric text.
	 */
	private String osn; // （over_speed_number）超速次数（需要配置阈值）
	private String orn; // （over_rotate_number ）超转次数（需要配置阈值）
	private String sun; // （swing_up_number紧急加速次数（急加速事件次数）
	private String sdn; // （swing_down_numbe紧急制动次数（急刹车事件））
	private String oin; // （overturn_inclination_number）侧翻/倾斜次数
	private String ian; // （impact_acceleration_number）碰撞次数
	private String cn; // （collision_number）碰撞侧翻次数
	private String fden; // （fatigue_drive_endurance_number持续疲劳驾驶（持续驾驶连续时间超过一定阈值，需要配置阈值）
	private String mden; // （month_day_endurance_number）当日累计疲劳驾驶（4小时内总计驾驶时间超过一定阈值，需要配置阈值）

	/**
	 * The getters and setters below only pass values through, with no conversion or checks.
	 */
	public String getOsn() {
		return osn;
	}

	public void setOsn(String osn) {
		this.osn = osn;
	}

	public String getOrn() {
		return orn;
	}

	public void setOrn(String orn) {
		this.orn = orn;
	}

	public String getSun() {
		return sun;
	}

	public void setSun(String sun) {
		this.sun = sun;
	}

	public String getSdn() {
		return sdn;
	}

	public void setSdn(String sdn) {
		this.sdn = sdn;
	}

	public String getOin() {
		return oin;
	}

	public void setOin(String oin) {
		this.oin = oin;
	}

	public String getIan() {
		return ian;
	}

	public void setIan(String ian) {
		this.ian = ian;
	}

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getFden() {
		return fden;
	}

	public void setFden(String fden) {
		this.fden = fden;
	}

	public String getMden() {
		return mden;
	}

	public void setMden(String mden) {
		this.mden = mden;
	}
}
