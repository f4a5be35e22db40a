package cn.talvetor.bean;

/**
 * The offline group of CarPositionInfo. No field of it is read yet, so Gson skips its keys.
 */
public class OfflineCarsInfoStatistic {
}
