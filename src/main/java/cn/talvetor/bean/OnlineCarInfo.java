package cn.talvetor.bean;

/**
 * One car of the online group. No field of it is read yet, so Gson skips its keys.
 */
public class OnlineCarInfo {
}
