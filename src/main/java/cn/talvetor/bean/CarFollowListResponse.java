/*
 * Fixes T so Gson can read data as List<CarFollowListItem>.
 */
package cn.talvetor.bean;

import java.util.List;

public class CarFollowListResponse extends BaseResponse<List<CarFollowListItem>> {
}
