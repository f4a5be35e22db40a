package cn.talvetor.bean;

import java.util.List;

/**
 * Holds car_id, carno and num as strings, plus a list of BreakdownDescription entries for that
 * car.
 */
public class CarBreakdownInfo {
	private String car_id;
	private String carno;
	private String num;
	private List<BreakdownDescription> descs;

	public String getCar_id() {
		return car_id;
	}

	public void setCar_id(String car_id) {
		this.car_id = car_id;
	}

	public String getCarno() {
		return carno;
	}

	public void setCarno(String carno) {
		this.carno = carno;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	/**
	 * Returns the stored list itself, so the caller's changes show up here; it is null until
	 * setDescs runs.
	 */
	public List<BreakdownDescription> getDescs() {
		return descs;
	}

	public void setDescs(List<BreakdownDescription> descs) {
		this.descs = descs;
	}
}
