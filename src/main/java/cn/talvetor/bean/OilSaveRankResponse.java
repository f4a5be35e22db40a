/*
 * Fixes T so Gson can read data as List<OilSaveRank>.
 */
package cn.talvetor.bean;

import java.util.List;

public class OilSaveRankResponse extends BaseResponse<List<OilSaveRank>> {
}
