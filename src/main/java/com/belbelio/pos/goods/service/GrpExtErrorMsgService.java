/*
 * Looks up mappings from external platform error codes to messages through DataBaseHelper named
 * queries on the connection passed in. Both platform-based lookups first turn the caller's
 * platform key into a ticket-source type with PlatformTypeEnum, then call the shared private
 * lookup keyed by that type and code. The four-argument lookup never returns null: it builds a
 * fallback record from the caller's message when no row exists. It also puts that message in place
 * of the unified message when the row turns it off.
 */
package com.belbelio.pos.goods.service;

import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.entity.GrpExtErrorMsg;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 分销异常码映射Service
 */
public class GrpExtErrorMsgService {
	
	private static Logger LOG = LogManager.getLogger(GrpExtErrorMsgService.class);
	
	/**
	 * 查询异常码映射，未配置时使用传入的消息
	 * @param mysqlConn
	 * @param platformType
	 * @param code
	 * @param msg
	 * @return
	 * @throws SQLException
	 */
	public static GrpExtErrorMsg getByPlatformTypeAndCode(Connection mysqlConn, String platformType, String code, String msg) throws SQLException {
		String type = PlatformTypeEnum.getTicketSourceByKey(platformType);
		GrpExtErrorMsg extErrorMsg = getByTypeAndCode(mysqlConn, type, code);
		// No mapping row: build one in memory with status "1" and the caller's message as both
		// message and unified message; nothing here saves it.
		if (null == extErrorMsg) {
			extErrorMsg = new GrpExtErrorMsg();
			extErrorMsg.setCode(code);
			extErrorMsg.setMessage(msg);
			extErrorMsg.setStatus("1");
			extErrorMsg.setUnifiedMessage(msg);
		} 
		// A row whose useUnifiedMessage is "0", or whose unified message is empty, gets the
		// caller's msg, e.g. useUnifiedMessage "0", unified "X", msg "Y" gives unified "Y".
		if ("0".equals(extErrorMsg.getUseUnifiedMessage()) || StringUtils.isEmpty(extErrorMsg.getUnifiedMessage())) {
			extErrorMsg.setUnifiedMessage(msg);
		}
		return extErrorMsg;
		
	}
	
	/**
	 * 查询异常码映射
	 * @param mysqlConn
	 * @param platformType
	 * @param code
	 * @return
	 * @throws SQLException
	 */
	public static GrpExtErrorMsg getByPlatformTypeAndCode(Connection mysqlConn, String platformType, String code) throws SQLException {
		// Unlike the overload above, this passes a null result straight back when no mapping is
		// configured.
		String type = PlatformTypeEnum.getTicketSourceByKey(platformType);
		return getByTypeAndCode(mysqlConn, type, code);
		
	}
	
	/**
	 * 查询异常码映射
	 * @param mysqlConn
	 * @param type
	 * @param code
	 * @return
	 * @throws SQLException
	 */
	private static GrpExtErrorMsg getByTypeAndCode(Connection mysqlConn, String type, String code) throws SQLException {
		
		// Runs grpExtErrorMsg.queryByTypeAndCode with type then code bound in that order; a null
		// result means no mapping.
		GrpExtErrorMsg extErrorMsg = DataBaseHelper.queryOne(mysqlConn, GrpExtErrorMsg.class, "grpExtErrorMsg.queryByTypeAndCode", new Object[] { type, code });
		return extErrorMsg;
		
	}
	
	/**
	 * 根据类型查询异常码
	 * @param mysqlConn
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public static List<GrpExtErrorMsg> queryByType(Connection mysqlConn, String type) throws SQLException {
		
		// Unlike the lookups above, the type is used as given, with no conversion from a platform
		// key.
		List<GrpExtErrorMsg> extErrorMsg = DataBaseHelper.queryAll(mysqlConn, GrpExtErrorMsg.class, "grpExtErrorMsg.queryByType", new Object[] { type });
		return extErrorMsg;
	
	}


}
