/*
 * Reads data as a single BreakdownStat object rather than a list.
 */
package cn.talvetor.bean;

public class BreakdownStatResponse extends BaseResponse<BreakdownStat> {
}
