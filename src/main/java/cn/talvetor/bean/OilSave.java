package cn.talvetor.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Pairs a carno string with an oil-saving value.
 */
public class OilSave {
	private String carno;

	/**
	 * Gson fills oilsave from the JSON key "score", not from a key named after the field.
	 */
	@SerializedName("score")
	private String oilsave;

	public String getCarno() {
		return carno;
	}

	public void setCarno(String carno) {
		this.carno = carno;
	}

	public String getOilsave() {
		return oilsave;
	}

	public void setOilsave(String oilsave) {
		this.oilsave = oilsave;
	}
}
