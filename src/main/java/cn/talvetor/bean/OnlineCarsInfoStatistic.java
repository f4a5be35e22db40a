package cn.talvetor.bean;

import java.util.List;

/**
 * Holds on and off count strings together with a list of OnlineCarInfo entries.
 */
public class OnlineCarsInfoStatistic {

	private String on_cnt;
	private String off_cnt;
	private List<OnlineCarInfo> cars;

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

	/**
	 * Returns the stored list reference, which is null until setCars runs.
	 */
	public List<OnlineCarInfo> getCars() {
		return cars;
	}

	public void setCars(List<OnlineCarInfo> cars) {
		this.cars = cars;
	}

}
