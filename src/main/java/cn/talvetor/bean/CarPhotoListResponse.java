/*
 * Fixes T so Gson can read data as List<CarPhotoListItem>.
 */
package cn.talvetor.bean;

import java.util.List;

public class CarPhotoListResponse extends BaseResponse<List<CarPhotoListItem>> {
}
