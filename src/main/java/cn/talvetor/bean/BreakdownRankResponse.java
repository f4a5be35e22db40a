/*
 * Fixes T so Gson can read data as List<BreakdownRank>.
 */
package cn.talvetor.bean;

import java.util.List;

public class BreakdownRankResponse extends BaseResponse<List<BreakdownRank>> {
}
