/*
 * Normalises payment data: it turns an amount string into a whole long and strips zero-amount
 * entries from a JSON map of combined payment methods.
 */
package com.belbelio.pos.onlinepay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 支付金额、支付方式参数处理工具类
 */
public class SybUtil {

	/**
	 * 金额字符串转换为long（金额单位不变），为空时返回0
	 * @param value 金额，如 "12000"、"12000.0"
	 * @return
	 */
	public static long stringToLong(String value) {
		if (StringUtils.isBlank(value)) {
			return 0L;
		}
		// Trims the text and rounds to whole units half up, so "12000.5" gives 12001 and "12000.4"
		// gives 12000; non-numeric text throws NumberFormatException.
		return new BigDecimal(value.trim()).setScale(0, RoundingMode.HALF_UP).longValue();
	}

	/**
	 * 去掉组合支付中金额为0的支付方式
	 * @param payWay 支付方式，单一支付方式时原样返回；组合支付时为 {"cash":"1000","memberpay":"0"} 形式
	 * @return
	 */
	public static String filterZeroData(String payWay) {
		if (StringUtils.isBlank(payWay) || !payWay.trim().startsWith("{")) {
			return payWay;
		}
		// OrderedField keeps the input key order in the re-serialised output; malformed JSON after
		// a leading brace makes this parse throw.
		JSONObject payWayObject = JSON.parseObject(payWay, Feature.OrderedField);
		Iterator<Map.Entry<String, Object>> it = payWayObject.entrySet().iterator();
		while (it.hasNext()) {
			Object value = it.next().getValue();
			// 只处理单一金额，储值卡、礼金卡等列表原样保留
			if (value instanceof Number || (value instanceof String && isNumber((String) value))) {
				// Zero in any form counts, such as "0", "0.00" or 0; if every entry is zero the
				// result is "{}".
				if (new BigDecimal(value.toString().trim()).signum() == 0) {
					it.remove();
				}
			}
		}
		return payWayObject.toJSONString();
	}

	private static boolean isNumber(String value) {
		try {
			new BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
