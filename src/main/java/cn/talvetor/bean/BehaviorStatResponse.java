/*
 * Reads data as a single BehaviorStat object rather than a list.
 */
package cn.talvetor.bean;

public class BehaviorStatResponse extends BaseResponse<BehaviorStat> {
}
