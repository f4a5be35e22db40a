/*
 * A concrete subclass records List<BehaviorRank> as data's type for Gson.
 */
package cn.talvetor.bean;

import java.util.List;

public class BehaviorRankResponse extends BaseResponse<List<BehaviorRank>> {
}
