/*
 * Reads data as a single CarHistoryTrack object rather than a list.
 */
package cn.talvetor.bean;

public class CarHistoryTrackResponse extends BaseResponse<CarHistoryTrack> {
}
