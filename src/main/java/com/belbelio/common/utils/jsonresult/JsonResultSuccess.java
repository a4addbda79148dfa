/*
 * Success response with defaults "success" and true. Unlike the error type it has a no-argument
 * constructor and setters for every field, so JSON libraries can rebuild it from text and callers
 * can overwrite even result and success.
 */
package com.belbelio.common.utils.jsonresult;

/**
 * 功能：交易成功返回参数
 *
 */
public class JsonResultSuccess<T> implements JsonResult {
	/**
	 * 交易结果：success
	 */
	private String result = "success";
	private boolean success = true;
	/**
	 * 提示信息
	 */
	private String info;
	/**
	 * 返回数据
	 */
	private T data;

	public JsonResultSuccess() {}

	public JsonResultSuccess(T data) {
		this.data = data;
	}

	public JsonResultSuccess(String info) {
		this.info = info;
	}

	public JsonResultSuccess(String info, T data) {
		this.info = info;
		this.data = data;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
