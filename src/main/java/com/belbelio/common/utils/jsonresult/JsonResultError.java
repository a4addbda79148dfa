/*
 * Error response for JSON output: result and success are fixed to "error" and false, only info and
 * data come from the constructors, and no setters exist, so serializers see read-only properties.
 */
package com.belbelio.common.utils.jsonresult;

/**
 * 功能：交易失败返回参数
 *
 */
public class JsonResultError<T> implements JsonResult {
	/**
	 * 交易结果：error
	 */
	private String result = "error";
	private boolean success = false;
	/**
	 * 错误信息
	 */
	private String info;
	/**
	 * 返回数据
	 */
	private T data;

	public JsonResultError(String info) {
		this.info = info;
	}

	public JsonResultError(String info, T data) {
		this.info = info;
		this.data = data;
	}

	public String getResult() {
		return result;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getInfo() {
		return info;
	}

	public T getData() {
		return data;
	}
}
