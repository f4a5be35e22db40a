/*
 * Reads data as a single CarLastMsg object rather than a list.
 */
package cn.talvetor.bean;

public class CarLastMsgResponse extends BaseResponse<CarLastMsg> {
}
