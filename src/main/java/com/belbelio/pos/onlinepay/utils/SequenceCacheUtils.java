/*
 * Hands out sequence numbers one at a time from an in-memory list owned by the single shared
 * instance. When the list runs dry, it refills in batches of 200 from SequeneceHelper under one
 * fixed sequence name.
 */
package com.belbelio.pos.onlinepay.utils;

import com.belbelio.pos.SequeneceHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 流水号缓存类
 */
public class SequenceCacheUtils {

	private static Logger LOG = LogManager.getLogger(SequenceCacheUtils.class);

	// 流水号暂存List
	private List<String> SEQUENCE_CACHE_List = new ArrayList<>();

	private SequenceCacheUtils() {

	}

	public static SequenceCacheUtils instance = new SequenceCacheUtils();

	/**
	 * 获取流水号，缓存为空时批量取200个
	 * 
	 * @return 流水号
	 */
	public String getSequence() {
		String sequenceName = "misPosTransSequenceNo";
		if (CollectionUtils.isEmpty(SEQUENCE_CACHE_List)) {
			List<String> sequenceNoList = SequeneceHelper.getBatchServerSequenceNo(sequenceName, 200);
			SEQUENCE_CACHE_List.addAll(sequenceNoList);
		}

		// Takes from the front, so numbers leave in the order the batch returned them. If a refill
		// returned an empty list, this throws IndexOutOfBoundsException.
		return SEQUENCE_CACHE_List.remove(0);
	}

}
