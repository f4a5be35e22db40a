/*
 * Generic base for reply bodies; each subclass fixes T so Gson knows what to build for data.
 */
package cn.talvetor.bean;

/**
 * Body of a successful service reply. Only data is mapped; ret and token are read from the raw
 * JSON before Gson runs. data stays null when the reply has none.
 */
public abstract class BaseResponse<T> {
	private T data;

	public T getData() {
		return data;
	}
}
