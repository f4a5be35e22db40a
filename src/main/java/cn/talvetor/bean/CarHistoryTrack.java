package cn.talvetor.bean;

import java.util.List;

/**
 * Groups two position lists for one track: plain history points and alarm points, each null until
 * set.
 */
public class CarHistoryTrack {
	private List<CarHistoryTrackPosition> history_list;
	private List<CarHistoryTrackAlarmPosition> alarm_list;

	/**
	 * The getter returns the held list directly, with no copy made.
	 */
	public List<CarHistoryTrackPosition> getHistory_list() {
		return history_list;
	}

	public void setHistory_list(List<CarHistoryTrackPosition> history_list) {
		this.history_list = history_list;
	}

	public List<CarHistoryTrackAlarmPosition> getAlarm_list() {
		return alarm_list;
	}

	public void setAlarm_list(List<CarHistoryTrackAlarmPosition> alarm_list) {
		this.alarm_list = alarm_list;
	}

}
