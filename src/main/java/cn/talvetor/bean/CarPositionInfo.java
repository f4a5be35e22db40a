package cn.talvetor.bean;

/**
 * Combines a total count string with separate online and offline statistics objects.
 */
public class CarPositionInfo {

	private String total;
	private OnlineCarsInfoStatistic online;
	/**
	 * The offline statistics live in the field named outline, which is typed
	 * OfflineCarsInfoStatistic.
	 */
	private OfflineCarsInfoStatistic outline;

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public OnlineCarsInfoStatistic getOnline() {
		return online;
	}

	public void setOnline(OnlineCarsInfoStatistic online) {
		this.online = online;
	}

	public OfflineCarsInfoStatistic getOutline() {
		return outline;
	}

	public void setOutline(OfflineCarsInfoStatistic outline) {
		this.outline = outline;
	}

}
