package com.belbelio.common.utils.jsonresult;

/**
 * 功能：交易返回参数
 *
 */
public interface JsonResult {
	
}
