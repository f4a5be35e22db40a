/*
 * Fixes T so Gson can read data as List<AlarmRank>.
 */
package cn.talvetor.bean;

import java.util.List;

public class AlarmRankResponse extends BaseResponse<List<AlarmRank>> {
}
