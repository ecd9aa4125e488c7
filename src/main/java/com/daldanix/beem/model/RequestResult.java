package com.daldanix.beem.model;

/**
 * Outcome of a synchronous call: the result (null unless Ok) and its code.
 */
public class RequestResult<T> {

	private T result;
	private RequestResultCodeEnum resultCode;

	public RequestResult(T result, RequestResultCodeEnum resultCode) {
		this.result = result;
		this.resultCode = resultCode;
	}

	public RequestResult(RequestResultCodeEnum resultCode) {
		this(null, resultCode);
	}

	public T getResult() {
		return result;
	}

	public RequestResultCodeEnum getResultCode() {
		return resultCode;
	}

	public String getErrorCode() {
		return resultCode == RequestResultCodeEnum.Ok ? null : resultCode.toString();
	}
}
