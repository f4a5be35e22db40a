/*
 * Fixes T so Gson can read data as List<CarPosition>.
 */
package cn.talvetor.bean;

import java.util.List;

public class CarPositionResponse extends BaseResponse<List<CarPosition>> {
}
