package cn.talvetor.bean;

/**
 * Holds a car_id, a carno and a num, all as unparsed strings that stay null until their setters
 * run.
 */
public class CarAlarmInfo {
	private String car_id;
	private String carno;
	private String num;
	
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
}
