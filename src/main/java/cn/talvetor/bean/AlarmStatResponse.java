/*
 * Binds T to a list of AlarmStat, letting Gson build data as that list.
 */
package cn.talvetor.bean;

import java.util.List;

public class AlarmStatResponse extends BaseResponse<List<AlarmStat>> {
}
