/*
 * Reads data as a single CarStatus object rather than a list.
 */
package cn.talvetor.bean;

public class CarStatusResponse extends BaseResponse<CarStatus> {
}
