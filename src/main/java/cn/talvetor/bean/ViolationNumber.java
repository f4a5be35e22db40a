package cn.talvetor.bean;

/**
 * Pairs a carno string with an int count held in nubmer and reached through getNumber and
 * setNumber.
 */
public class ViolationNumber {
	
	private String carno;
	private int nubmer;
	
	public String getCarno() {
		return carno;
	}
	public void setCarno(String carno) {
		this.carno = carno;
	}
	public int getNumber() {
		return nubmer;
	}
	public void setNumber(int nubmer) {
		this.nubmer = nubmer;
	}
	

}
