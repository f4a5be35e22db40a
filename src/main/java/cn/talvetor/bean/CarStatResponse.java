/*
 * Reads data as a single CarStat object rather than a list.
 */
package cn.talvetor.bean;

public class CarStatResponse extends BaseResponse<CarStat> {
}
