/*
 * Reads data as a single OilStat object rather than a list.
 */
package cn.talvetor.bean;

public class OilStatResponse extends BaseResponse<OilStat> {
}
