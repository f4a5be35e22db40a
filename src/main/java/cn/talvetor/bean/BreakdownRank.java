/*
 * Gson fills each field from the JSON key of the same name, desc_list included as a nested list of
 * BreakdownDescription. is_followed is the only field the setter lets a screen change after
 * parsing.
 */
package cn.talvetor.bean;

import java.util.List;

/**
 * One car's fault count in the fault ranking, with the fault entries behind it. desc_list may be
 * null.
 */
public class BreakdownRank {
	private String car_id;
	private String car_no;
	private String number;
	private String is_followed;
	private List<BreakdownDescription> desc_list;

	public String getCar_id() {
		return car_id;
	}

	public String getCar_no() {
		return car_no;
	}

	public String getNumber() {
		return number;
	}

	public String getIs_followed() {
		return is_followed;
	}

	public void setIs_followed(String is_followed) {
		this.is_followed = is_followed;
	}

	public List<BreakdownDescription> getDesc_list() {
		return desc_list;
	}
}
