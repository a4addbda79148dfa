/*
 * Holds only a class logger and declares no methods for goods service code.
 */
package com.belbelio.pos.goods.service;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GoodsBaseServiceImpl {

	private static Logger LOG = LogManager.getLogger(GoodsBaseServiceImpl.class);
	

}
