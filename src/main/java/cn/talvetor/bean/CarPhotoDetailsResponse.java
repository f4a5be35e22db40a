/*
 * Fixes T so Gson can read data as List<PhotoDetails>.
 */
package cn.talvetor.bean;

import java.util.List;

public class CarPhotoDetailsResponse extends BaseResponse<List<PhotoDetails>> {
}
