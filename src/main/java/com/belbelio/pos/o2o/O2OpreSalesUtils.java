/*
 * Handles online-mall (O2O) orders at the POS: looking them up for display, marking stocked orders
 * as picked up, turning a pickup into a local sale, recording a refund, refusing a refund and
 * editing remarks. Order headers, details, payments and promotion rows are read over the MySQL
 * server connection. The resulting sale, detail, payment and main promotion records are written to
 * the local H2 connection, and each writing method commits at the end of its success path. Most
 * public methods read the current user and shift cycle from Global context and answer with a JSON
 * string from JsonResultFactory. Orders whose exField5 is YzO2O or YzO2ODis also go through the
 * remote pickPreGoodsSales and selectPickPreGoodsSales calls and a virtual-shop cycle from
 * getO2oCycleId, while other orders push express data to synSendOrderToBkShop.
 */
package com.belbelio.pos.o2o;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDelivery;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsShiftCycle;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.goods.PreSalesOrderUtils;
import com.belbelio.pos.goods.SysOfficeConfigData;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockInfoRequest;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockRequest;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsSalesPromotionDetail;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.PromotionUtils;
import com.belbelio.pos.service.SysParam;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * @description 商城O2O 公共实现
 */
public class O2OpreSalesUtils {
	
	/**
	 * Shared logger. Every message in this class is written at error level, including the request
	 * and response traces.
	 */
	private static Logger LOG = LogManager.getLogger(O2OpreSalesUtils.class);
	
	/**
	 * @description 查询单据
	 */
	public static String queryGoodsSalesDetailByExSalesNO(String extSalesNo, String salesDepartId) {		
		// Stays null if the machine-date check returns early. DbUtils.close ignores a null
		// connection, so every return path can share the cleanup in finally.
		Connection conn = null;
    	try{
    		// Global.checkMachineDate returns the literal "true" when the date is acceptable. Any
    		// other value is itself the message passed back as the error result.
    		String retMsg = Global.checkMachineDate();
    		if ( ! "true".equals(retMsg) ){
    			return JSON.toJSONString(JsonResultFactory.error(retMsg,null));
    		}
    		
    		conn = DataBaseHelper.getMysqlConn();

    		// The header must match both the external order number and the selling department, so
    		// an order of another department is reported as not found.
    		PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(conn,PreGoodsSales.class, "PreGoodsSalesByExSaleNo.query",new Object[]{extSalesNo, salesDepartId});
    		if(preGoodsSales == null){
    			return JSON.toJSONString(JsonResultFactory.error("未查询到提货单据"));
    		}

    		String salesNo = preGoodsSales.getSalesNo();
    		// Details are keyed by the internal salesNo from the header, not by the external
    		// number. An empty list is an error because later steps read the first detail.
    		List<PreGoodsSalesDetail> preGoodsSalesDetailList = DataBaseHelper.queryAll(conn, PreGoodsSalesDetail.class, "PreGoodsalesDetails.query",new Object[]{salesNo});
    		if( preGoodsSalesDetailList == null || preGoodsSalesDetailList.isEmpty() ){
    			return JSON.toJSONString(JsonResultFactory.error("未查询到提货单据明细"));
    		}
    		
    		// The guide is resolved in up to three steps, each by user id through
    		// userInfomation.query. Only this first step, using the first detail's pickGuideId,
    		// runs unconditionally, so a pick guide that resolves wins. Example: pickGuideId "u1"
    		// resolving to a user fills guideNo and guideName, and the later lookups are skipped.
    		if(!StringUtils.isBlank(preGoodsSalesDetailList.get(0).getPickGuideId())){
    			User user = DataBaseHelper.queryOne(conn,User.class, "userInfomation.query",new Object[]{preGoodsSalesDetailList.get(0).getPickGuideId()});
    			if(null != user){
    				preGoodsSales.setGuideNo(user.getNo());
    				preGoodsSales.setGuideName(user.getName());
    			}
    		}
    		
    		
    		// Second step. It runs when the header has a guideId but no name was filled, including
    		// when the pick-guide id did not resolve to a user.
    		if(null != preGoodsSales.getGuideId() && StringUtils.isBlank(preGoodsSales.getGuideName())){
    			User user = DataBaseHelper.queryOne(conn,User.class, "userInfomation.query",new Object[]{preGoodsSales.getGuideId()});
    			if(null != user){
    				preGoodsSales.setGuideNo(user.getNo());
    				preGoodsSales.setGuideName(user.getName());
    			}
    		}
    		
    		// The source label defaults to the mall. exField5 "mobileO2O" switches it to the
    		// mini-program label and "YzO2O" or "YzO2ODis" to their own label; any other value
    		// keeps the default.
    		preGoodsSales.setSalesSource("商城");
    		if(StringUtils.isNotBlank(preGoodsSales.getExField5())){
    			if("mobileO2O".equals(preGoodsSales.getExField5())){
    				preGoodsSales.setSalesSource("小程序");
    			}else if("YzO2O".equals(preGoodsSales.getExField5()) || "YzO2ODis".equals(preGoodsSales.getExField5())){
				 	preGoodsSales.setSalesSource("有赞商城");
			 	}
    		}
    		
    		// Any non-blank delivery type other than "self" is labelled as express. A blank type
    		// leaves deliveryTypeName unset.
    		if(StringUtils.isNotBlank(preGoodsSales.getDeliveryType())){
    			if("self".equals(preGoodsSales.getDeliveryType())){	
    				preGoodsSales.setDeliveryTypeName("自配送");	
				}else{	
					preGoodsSales.setDeliveryTypeName("快递");	
				}
    		}
    		
    		// When the header status is "1", each detail's otoSalesNumber is copied from
    		// salesNumber. For other statuses the loaded value stays.
    		for(PreGoodsSalesDetail detail :preGoodsSalesDetailList){
    			if("1".equals(preGoodsSales.getSalesStatus())){
    				detail.setOtoSalesNumber(detail.getSalesNumber());
        		}
    		}
    		
    		
    		// Third step, only while no name was found. With refundStatus "1" and a refund guider
    		// on the first detail, that guider is used; otherwise the first detail's guideId if
    		// present. If neither is set, the guide stays empty.
    		String guiderId = null;
			if(StringUtils.isBlank(preGoodsSales.getGuideName())){
				if( "1".equals(preGoodsSales.getRefundStatus()) && !StringUtils.isBlank(preGoodsSalesDetailList.get(0).getRefundGuiderId())){
					guiderId = preGoodsSalesDetailList.get(0).getRefundGuiderId();
  				}else if(!StringUtils.isBlank(preGoodsSalesDetailList.get(0).getGuideId())){
  					guiderId = preGoodsSalesDetailList.get(0).getGuideId();
  				}
				
				if(!StringUtils.isBlank(guiderId)){
					User user = DataBaseHelper.queryOne(conn,User.class, "userInfomation.query",new Object[]{guiderId});
					if(null != user){
						preGoodsSales.setGuideNo(user.getNo());
						preGoodsSales.setGuideName(user.getName());
					}
				}
			}
			
    		// The client reads the header under "goodssales" and the details under
    		// "goodssalesDetail" for the combined receipt, so these keys must match what it
    		// expects.
    		Map<String,Object> map = new HashMap<String, Object>();
			map.put("goodssales",preGoodsSales);//合单打印 小票 查询内容
			map.put("goodssalesDetail",preGoodsSalesDetailList);//合单打印 小票 查询内容
    		return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功",map));
    		
    	}  catch (SQLException e) {
    		LOG.error("查询OTO销售单据详情失败：", e);
    		return JSON.toJSONString(JsonResultFactory.error("查询OTO销售单据详情失败"));
    	}
    	finally{
            try {
            	DbUtils.close(conn);
            } catch (SQLException e) {
            	LOG.error("关闭数据库连接失败：", e);
            }
        }
    
	}

	/**
	 * @description WEB端查询提货单据
	 * @param searchSalesNo
	 * @return
	 */
	public static String queryWebGoodsSalesInfo(String searchSalesNo, String officeId, String salesStatus, String pickType, String pickShopType, String beginTime, String endTime ,int pageNo,int pageSize) {		
		Connection conn = null;
    	try{    		
    		String retMsg = Global.checkMachineDate();
    		if ( ! "true".equals(retMsg) ){
    			return JSON.toJSONString(JsonResultFactory.error(retMsg,null));
    		}
    		
    		conn = DataBaseHelper.getMysqlConn();
    		
    		String channel = "O2O";
    		// Read only by the cross-shop branch, to compare the office where an already picked-up
    		// order was sold.
    		User currentUser = (User)Global.getContext("currentUser");
    		List<PreGoodsSales> preGoodsSalesList = new ArrayList<PreGoodsSales>();
    		
    		// For an omitted filter, the raw value stays blank and a companion "ALL" flag is bound
    		// next to it. A filled filter sends an empty flag. Example: pickType "" gives ("",
    		// "ALL"), and pickType "2" gives ("2", "").
    		String pickTypeAll = "";
    		if(StringUtils.isBlank(pickType)){
    			pickTypeAll = "ALL";
    		}
    		
    		String salesStatusAll = "";
    		if(StringUtils.isBlank(salesStatus)){
    			salesStatusAll = "ALL";
    		}
    		
    		// pickShopType selects the scope: "0" uses the shop's own queries with officeId bound
    		// twice, "2" the 4Inv queries, and "1" a cross-shop lookup of one order. Any other
    		// value returns success with an empty list. In "0" and "2", a blank search number
    		// gives a paged list filtered by status, pick type and time range; a search number
    		// ignores those filters and the paging.
    		if("0".equals(pickShopType)){
    			if(StringUtils.isBlank(searchSalesNo)){
    				preGoodsSalesList = DataBaseHelper.findPage(conn, PreGoodsSales.class, "PreGoodsSalesOTO.query", pageNo, pageSize, channel, officeId ,officeId, salesStatus, salesStatusAll, pickType, pickTypeAll, beginTime, endTime);
    			}else{
    				// searchSalesNo is bound twice and the result is not paged.
    				preGoodsSalesList = DataBaseHelper.queryAll(conn, PreGoodsSales.class, "PreGoodsSalesSearch.query",new Object[]{searchSalesNo, searchSalesNo, officeId ,officeId});
    			}
    		}else if("2".equals(pickShopType)){
    			if(StringUtils.isBlank(searchSalesNo)){
    				preGoodsSalesList = DataBaseHelper.findPage(conn, PreGoodsSales.class, "PreGoodsSalesOTO4Inv.query", pageNo, pageSize, channel, officeId, salesStatus, salesStatusAll, pickType, pickTypeAll, beginTime, endTime);
    			}else{
    				preGoodsSalesList = DataBaseHelper.queryAll(conn, PreGoodsSales.class, "PreGoodsSalesSearch4Inv.query",new Object[]{searchSalesNo, searchSalesNo});
    			}
    			
    		}else if("1".equals(pickShopType)){
    			// A cross-shop lookup must name an order. Without a number it returns an error
    			// instead of listing other shops' orders.
    			if("1".equals(pickShopType) && StringUtils.isBlank(searchSalesNo)){
        			return JSON.toJSONString(JsonResultFactory.error("跨店查询网上订单，必须输入提货单号"));
        		}
				// Looked up by number alone through the querySelfDelivery statement, with no
				// office filter.
				PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(conn, PreGoodsSales.class, "PreSalesSearchByExSaleNo.querySelfDelivery",new Object[]{searchSalesNo});
        		if(null == preGoodsSales){
        			return JSON.toJSONString(JsonResultFactory.error("跨店查询网上订单:没有查到单据信息"));
        		}
        		
        		List<PreGoodsSalesDetail> preGoodsSalesDetailList = DataBaseHelper.queryAll(conn, PreGoodsSalesDetail.class, "PreGoodsalesDetails.query",new Object[]{preGoodsSales.getSalesNo()});
        		// Only a null list is rejected. An empty list passes on to the status checks.
        		if(null == preGoodsSalesDetailList){
        			return JSON.toJSONString(JsonResultFactory.error("跨店查询网上订单:没有查到单据详情信息"));
        		}
        		
        		// Status checks run in order. "2" (already stocked) must be collected at its own
        		// shop. "1" is allowed only when the finished sale belongs to the user's office.
        		// "3" is refused with the cancelled message. Other statuses go on to the
        		// pickup-scope check.
        		if("2".equals(preGoodsSales.getSalesStatus())){
        			return JSON.toJSONString(JsonResultFactory.error("该订单已经备货，只能到对应门店提货"));
        		}
        		
        		if("1".equals(preGoodsSales.getSalesStatus())){
        			// Finds the type "1" sale for this external number in MySQL, and the first
        			// match's department must equal the user's office. Example: sold at office A
        			// with the user at office B gives the other-shop error.
        			List<GoodsSales> sales = querySalesByExternalSaleNo(searchSalesNo,"1",conn);
        			if(null == sales || sales.isEmpty()){
        				return JSON.toJSONString(JsonResultFactory.error("该订单已经提货，没有找到销售单"));
        			}

        			if(StringUtils.isBlank(sales.get(0).getSalesdepartId())){
        				return JSON.toJSONString(JsonResultFactory.error("该订单已经提货，不支持跨店提货"));
        			}

        			if(!sales.get(0).getSalesdepartId().equals(currentUser.getOfficeId())){
        				return JSON.toJSONString(JsonResultFactory.error("该订单已经在其他门店提货，不支持跨店提货"));
        			}
        		}
        		
        		if("3".equals(preGoodsSales.getSalesStatus())){
        			return JSON.toJSONString(JsonResultFactory.error("该订单已经取消，不支持跨店提货"));
        		}
        		
        		// exField3 limits where the order may be collected. "0" allows only the buying
        		// shop, whose code and name go into the message. "2" allows only shops in
        		// exField4, tested with PromotionUtils.isContains against officeId. Other values
        		// set no limit.
        		if("0".equals(preGoodsSales.getExField3())){
    				Shop shop = DataBaseHelper.queryOne(conn, Shop.class, "shop.query",new Object[]{preGoodsSales.getSalesdepartId()});
        			return JSON.toJSONString(JsonResultFactory.error("该网上订单仅限购买门店提货:["+shop.getCode()+"]"+shop.getName()));
        		}else if("2".equals(preGoodsSales.getExField3())){
        			if(StringUtils.isBlank(preGoodsSales.getExField4()) || ! PromotionUtils.isContains(preGoodsSales.getExField4(), officeId)){
        				return JSON.toJSONString(JsonResultFactory.error("该网上订单需指定门店提货，本店不满足条件"));
        			}
        		}
        		
        		// The single cross-shop result is returned as a one-element list, so the client
        		// handles it like the paged results.
        		preGoodsSalesList.add(preGoodsSales);
        	}
    		
    		
    		// Same delivery labelling as in the detail query.
    		if(!preGoodsSalesList.isEmpty()){
    			for (PreGoodsSales preGoodsSales : preGoodsSalesList) {					
					if(StringUtils.isNotBlank(preGoodsSales.getDeliveryType())){
		    			if("self".equals(preGoodsSales.getDeliveryType())){	
		    				preGoodsSales.setDeliveryTypeName("自配送");	
						}else{	
							preGoodsSales.setDeliveryTypeName("快递");	
						}
		    		}
				} 
    		}
        	
    		
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("goodssales",preGoodsSalesList);//提货 小票 查询内容
    		return JSON.toJSONString(JsonResultFactory.success("查询提货单据成功",map));
    		
    	}  catch (SQLException e) {
    		LOG.error("查询提货单据详情失败：", e);
    		return JSON.toJSONString(JsonResultFactory.error("查询查询提货单据失败"));
    	}
    	finally{
            try {
            	DbUtils.close(conn);
            } catch (SQLException e) {
            	LOG.error("关闭数据库连接失败：", e);
            }
        }
    
	}
	
	/**
	 * @description POS端提货
	 * @return
	 */
	public static String pickUpGoods(String expressNo,String expressCode,String officeId,String extSalesNo,String o2oGuide) {		
		// MySQL holds the order and is committed at the end. The H2 connection serves only the
		// local shift check.
		Connection mySqlConn = null;
    	Connection connH2DB = null;
    	
    	User currentUser = (User) Global.getContext("currentUser");
    	try{    		
    		mySqlConn = DataBaseHelper.getMysqlConn();
    		connH2DB = DataBaseHelper.getLocalH2DBConn();
    		    		
    		// POS判断交接班是否开启
    		String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
    		// A non-success value from checkShiftCycle is returned unchanged, not wrapped by
    		// JsonResultFactory.
    		if(!sRet.equals("CHECK_SUCCESS")){
    			return sRet;
    		}
    		
    		// Found by external number alone. Only status "2" (stocking finished, per the message)
    		// can be picked up here.
    		PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class, "PreSalesSearchByExSaleNo.query",new Object[]{extSalesNo});
    		if(preGoodsSales == null){
    			return JSON.toJSONString(JsonResultFactory.error("未查询到提货单据"));
    		}

    		if(!"2".equals(preGoodsSales.getSalesStatus())){
    			return JSON.toJSONString(JsonResultFactory.error("未完成备货，请先备好货！"));
    		}

    		if(null == mySqlConn){
    			mySqlConn = DataBaseHelper.getMysqlConn();
        	}
    		
    		//查锁1
			PreGoodsSales preGoodsSalesLock = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class, "preGoodsSalesById.queryLock",new Object[]{"O2O",preGoodsSales.getSalesNo()});
			if(preGoodsSalesLock == null){
				mySqlConn.rollback();
				return JSON.toJSONString(JsonResultFactory.error("服务器未查询到商城O2O销售单信息，请确认单号是否正确："+preGoodsSales.getExternalSaleNo()));
			}
			
			if(!"2".equals(preGoodsSalesLock.getSalesStatus())){
    			return JSON.toJSONString(JsonResultFactory.error("该商城O2O销售单已经处理,请刷新界面查看"));
    		}
			
			// 更新为提货状态
            int iResult = 0;
    		// Sets status "1" with the context cycle id, the order's own department as the pick
    		// shop, the operator, the time and a fixed remark, matched by order id and external
    		// number. A count of zero means no row matched, and the method stops before the
    		// commit.
    		iResult = DataBaseHelper.update(mySqlConn, "PreGoodsSalesOTO.update", "1",//提货状态
    				Global.getContext("cycleId"),
    				preGoodsSales.getSalesdepartId(),//提货门店
    				currentUser.getId(),
    				Global.getCurDateTime(),
    				"备货转提货",
    				preGoodsSales.getId(),
    				preGoodsSales.getExternalSaleNo());
    		
            
            if(iResult <= 0) {
            	return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的备货记录"));
            }else{
            	// Only orders with delivery rows are reported to the mall. Without delivery rows,
            	// the status change is committed with no remote call.
            	List<GoodsSalesDelivery> goodsSalesDelivery =DataBaseHelper.queryAll(mySqlConn,GoodsSalesDelivery.class, "GoodsSalesDelivery.queryInfo", new Object[]{extSalesNo});
            	if(CommonUtils.isNotEmptyForList(goodsSalesDelivery)){
	            	Map<String, String> paramMap = new HashMap<String, String>();
	    			// ExpressNo and ExpressCode come from the caller; ExpressName is always sent
	    			// empty.
	    			paramMap.put("ExpressNo", expressNo);
	    			paramMap.put("OrderNo", extSalesNo);
	    			paramMap.put("ExpressCode", expressCode);
	    			paramMap.put("ExpressName", "");
	    			LOG.error("param is "+JSON.toJSONString(paramMap));
	    			String result = HttpClientUtils.postMethod("synSendOrderToBkShop", paramMap);
	    			// A missing head or a return code other than "0000" counts as failure. The
	    			// method then returns before the commit.
	    			BodyContext<Map<String, String>> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Map<String, String>>>() {}, new Feature[0]);
	    			LOG.error(JSON.toJSONString(pkg));
	    			if(pkg.getPackageHead() == null || !pkg.getPackageHead().getReturnCode().equals("0000")){
	    				LOG.error("提货失败：示例平台同步接口异常");
	    				return JSON.toJSONString(JsonResultFactory.error("提货失败"));
	    			}
	    			// Express data is appended to the stored logistics info only when expressCode,
	    			// expressNo and the existing info are all non-blank. Example: info "addr",
	    			// number "123" and code "ABC" become "addr,快递编号:123,快递公司:ABC".
	    			if(!StringUtils.isBlank(expressCode) && !StringUtils.isBlank(expressNo) && !StringUtils.isBlank(preGoodsSales.getLogisticsInfo())){
	    				String sendInfo = preGoodsSales.getLogisticsInfo() + ",快递编号:" + expressNo + ",快递公司:" + expressCode;
		    			DataBaseHelper.update(mySqlConn,"PreGoodsSalesUpdateLogisticsInfo.update", sendInfo, preGoodsSales.getId());
	    			}
            	}
			}
            
            if(mySqlConn != null){
    			mySqlConn.commit();
    		}
    		return JSON.toJSONString(JsonResultFactory.success("提货成功"));
    		
    	}  catch (SQLException e) {
    		LOG.error("提货失败：", e);    		
            return JSON.toJSONString(JsonResultFactory.error("提货失败"));
    	} catch (Exception e) {
    		LOG.error("提货失败：", e);    		
            return JSON.toJSONString(JsonResultFactory.error("提货失败"));
    	}
		finally {
			// Each connection is closed in its own try, so a failure closing H2 still lets MySQL
			// close.
			try {
				DbUtils.close(connH2DB);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(mySqlConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}

	}
	
	
	/**
	 * @description pos提货
	 * @param salesInfoJson
	 * @param salesGoodsListJson
	 * @return
	 */
	public static String submitPreSales(String expressNo,String expressCode,String tranId,String salesInfoJson,String salesGoodsListJson,String o2oGuide){
		    // H2 receives the new local sale. MySQL holds the order and receives the status,
		    // detail-extend, promotion-detail and shift-cycle writes. Both are rolled back in the
		    // catch blocks and committed at the end of the success path; the remote-failure branch
		    // below also commits MySQL.
		    Connection connH2DB = null;
	    	Connection mySqlConn = null;
	    	// Filled by the catch blocks and appended to the failure message returned after
	    	// finally.
	    	String errorMsg = "";
		    
	    	try{
	    		connH2DB = DataBaseHelper.getLocalH2DBConn();
	    		
	    		User currentUser = (User) Global.getContext("currentUser");
	    		
	    		// Input checks run before any server access: sale header, goods list, delivery
	    		// data, external number and status, total limit, then a fresh tranId.
	    		if (StringUtils.isBlank(salesInfoJson)){
	    			return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
	    		}
	    		
	    		GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
	    		
	    		if (StringUtils.isBlank(salesGoodsListJson)){
	    			return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
	    		}
	    		
	    		String logisticsType = null;
	    		String logisticsNo = null;
	    		String logisticsName = null;
	    		// Delivery data is required only when deliveryType is set. "self" needs an
	    		// operator; any other type needs a logistics company and number, while
	    		// logisticsName may be blank. A blank type skips these checks and later selects
	    		// the update without delivery fields.
	    		String deliveryType = salesInfo.getDeliveryType();
	    		String selfDeliveryOperator = null;
	    		
	    		if(StringUtils.isNotBlank(deliveryType)){
	    			if("self".equals(deliveryType)){
	    				selfDeliveryOperator = salesInfo.getSelfDeliveryOperator();
    					if(StringUtils.isBlank(selfDeliveryOperator)){
		    	    		return JSON.toJSONString(JsonResultFactory.error("配送人不能为空！"));
		    	    	}
	    			}else{
    					logisticsType = salesInfo.getLogisticsType();
	    	    		logisticsNo = salesInfo.getLogisticsNo();
	    	    		logisticsName = salesInfo.getLogisticsName();
	    	    		
	    				if(StringUtils.isBlank(logisticsType)){
		    	    		return JSON.toJSONString(JsonResultFactory.error("快递公司不能为空！"));
		    	    	}
	    				
	    				if(StringUtils.isBlank(logisticsNo)){
	    					return JSON.toJSONString(JsonResultFactory.error("快递单号不能为空！"));
		    	    	}
	    			}
	    		}

	    		if (StringUtils.isBlank(salesInfo.getExternalSaleNo())){
	    			return JSON.toJSONString(JsonResultFactory.error("提货单外部订单编号为空！"));
	    		}

	    		if (StringUtils.isBlank(salesInfo.getSalesStatus())){
	    			return JSON.toJSONString(JsonResultFactory.error("提货单状态为空！"));
	    		}

	    		// 取系统设定的单笔限定金额
	    		if (Global.getPosProperties("pos.sales.max.money") != null
	    				&& !Global.getPosProperties("pos.sales.max.money")
	    						.equals("")){
	    			// The limit is configured in whole money units and compared with realPay after
	    			// scaling. Example: a limit of 5000 with a scale of 100 rejects a realPay
	    			// above 500000.
	    			long maxMoney = Long.parseLong(Global.getPosProperties("pos.sales.max.money"));
	    			if (salesInfo.getRealPay() > maxMoney*Global.getMoneyScale()){
	    				return JSON.toJSONString(JsonResultFactory.error("单笔销售单总金额不能超过"+maxMoney));
	    			}
	    		}
	    		
	    		// Global.checkRequest on H2 rejects a tranId it already accepted. A resubmission
	    		// gets the duplicate message with the tranId.
	    		if (! Global.checkRequest(connH2DB,tranId)){
	    			return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功",tranId));
	    		}

	    		
	    		mySqlConn = DataBaseHelper.getMysqlConn();
	    		PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class, "PreSalesSearchByExSaleNo.query",new Object[]{salesInfo.getExternalSaleNo()});
	    		if(preGoodsSales == null){
	    			return JSON.toJSONString(JsonResultFactory.error("未查询到提货单据"));
	    		}
	    		
	    		//查锁1
				PreGoodsSales preGoodsSalesLock = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class, "preGoodsSalesById.queryLock",new Object[]{"O2O",preGoodsSales.getSalesNo()});
				if(preGoodsSalesLock == null){
					mySqlConn.rollback();
					return JSON.toJSONString(JsonResultFactory.error("服务器未查询到商城O2O销售单信息，请确认单号是否正确："+salesInfo.getExternalSaleNo()));
				}
				
				if(!"0".equals(preGoodsSalesLock.getSalesStatus()) || !"INITAL".equals(preGoodsSalesLock.getSalesFlag())){
					mySqlConn.rollback();
	    			return JSON.toJSONString(JsonResultFactory.error("该商城O2O销售单已经处理,请刷新界面查看"));
	    		}
				
				// Items from the client must be non-empty, each with a goodsId and a quantity
				// above zero. The first failing item ends the call.
				List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
				
				if(salesGoodsList.size() <= 0){
	    			return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
	    		}
				
				for (GoodsSalesDetail goodsItem : salesGoodsList) {
            		if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
            			return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
            		}
            		if (goodsItem.getSalesNumber() <= 0){
            			return JSON.toJSONString(JsonResultFactory.error((goodsItem.getBarCode()+"(" + goodsItem.getGoodsName() + ")\n购买数量必须大于0")));
            		}
            		
            		// The local stock check applies only when negative.O2O.pick.flag is "false",
            		// an H2 stock record exists and its quantity is below the request. The
            		// kind-based rule then decides whether to block. Example: stock 2 and request
            		// 3 with the rule on give the shortage error, showing the quantity unless
            		// shopStockSwitch is "0".
            		GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
            		
            		//如果不允许库存负数提交，并且数量不足
            		//POS DB中的库存 
            		if (Global.getPosProperties("negative.O2O.pick.flag").equals("false")				
            				&& null != goodInvCtrl
            				&& goodInvCtrl.getQuantity() < goodsItem.getSalesNumber()){
            			//按商品类别判断是否控制库存
            			boolean invCtrlFlag =  GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB,goodsItem.getKindCode(),goodsItem.getKindId(),goodsItem.getGoodsId());
            			if(invCtrlFlag){
            				if (! "0".equals(currentUser.getShopStockSwitch())){
            					return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode()+"("+goodsItem.getGoodsName()+")"+"\n库存不足,当前库存数量："+goodInvCtrl.getQuantity()));
            				}else{
            					return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode()+"("+goodsItem.getGoodsName()+")"+"\n库存不足"));
            				}
            			}
            		}
            	}
				
				// YzO2O and YzO2ODis orders are booked on the virtual shop cycle from
				// getO2oCycleId, which may insert that cycle on MySQL. Other channels need an open
				// local shift and use the cycle id from Global context.
				String cycleId = null;
				boolean isPickPreSales = false;
				if ("YzO2O".equals(preGoodsSalesLock.getExField5()) || "YzO2ODis".equals(preGoodsSalesLock.getExField5())){
					cycleId = getO2oCycleId(mySqlConn);
					// operateFlag "ERR" is written by the failure branch below when a remote
					// pickup failed. Such an order is first queried remotely. A result of "1"
					// means it is already picked up there, so the stored delivery and logistics
					// fields replace the submitted ones and the remote pickup is not repeated.
					if("ERR".equals(preGoodsSalesLock.getOperateFlag())){
		    			try{
		    				PickPreGoodsSalesRequest salesRequest = new PickPreGoodsSalesRequest();
							salesRequest.setPreSalesId(preGoodsSalesLock.getId());					
							String result = selectPickPreGoodsSales(salesRequest);
							if("1".equals(result)){
								isPickPreSales = true;
								logisticsType = preGoodsSalesLock.getLogisticsType();
								deliveryType = preGoodsSalesLock.getDeliveryType();
								logisticsNo = preGoodsSalesLock.getLogisticsNo();
							    logisticsName = preGoodsSalesLock.getLogisticsName();
	    						selfDeliveryOperator = preGoodsSalesLock.getSelfDeliveryOperator();
							}
		    			}catch (Exception ee) {
		    				// A failed remote query returns its message before anything is
		    				// written.
		    				return JSON.toJSONString(JsonResultFactory.error(ee.getMessage()));
						}
		    		}
				}else{
					// POS判断交接班是否开启 
					String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
					if(!sRet.equals("CHECK_SUCCESS")){
		    			return sRet;
		    		}
					
					cycleId = (String) Global.getContext("cycleId");
				}
				
				// Runs for YzO2O channels unless the remote side already reported a pickup. The
				// request carries the order id, plus the operator for "self" or the three
				// logistics fields for other delivery types.
				if(!isPickPreSales && ("YzO2O".equals(preGoodsSalesLock.getExField5()) || "YzO2ODis".equals(preGoodsSalesLock.getExField5()))){
					try{		    					
		    			PickPreGoodsSalesRequest salesRequest = new PickPreGoodsSalesRequest();
						salesRequest.setPreSalesId(preGoodsSalesLock.getId());
						if(StringUtils.isBlank(deliveryType)){
							pickPreGoodsSales(salesRequest);
						}else{
							salesRequest.setDeliveryType(deliveryType);
	    					if("self".equals(deliveryType)){
	    						salesRequest.setSelfDeliveryOperator(selfDeliveryOperator);
	    						pickPreGoodsSales(salesRequest);
	    					}else{
	    						salesRequest.setLogisticsName(logisticsName);
	    						salesRequest.setLogisticsNo(logisticsNo);
	    						salesRequest.setLogisticsType(logisticsType);
	    						pickPreGoodsSales(salesRequest);
	    					}
						}
					}catch (Exception ee) {
						// The full message goes back to the caller, while a copy cut to its first
						// 100 characters is stored. Example: a 250-character message is stored as
						// characters 0 to 99.
						String errInfo = ee.getMessage();
						String errMessage = errInfo;
						if(StringUtils.isNotBlank(errMessage) && errMessage.length()>100){
							errMessage = errMessage.substring(0,100);
						}
						// Records the failure on the order. Status "0" keeps it open for another
						// try, "ERR" makes the next attempt query the remote side first, and the
						// delivery data is kept. The commit persists this although no sale is
						// created.
						DataBaseHelper.update(mySqlConn, "PreGoodsSalesOTODelivery.updateError", null,
								"0",//提货状态
								cycleId,
								preGoodsSales.getSalesdepartId(),//提货门店
								currentUser.getId(),
								Global.getCurDateTime(),
								preGoodsSales.getRemarks(),
								selfDeliveryOperator,
								deliveryType,
								logisticsType,
								logisticsName,
								logisticsNo,
								"ERR",
								errMessage,
								preGoodsSales.getId(),
								preGoodsSales.getExternalSaleNo());
						mySqlConn.commit();
						DataBaseHelper.closeWithoutException(mySqlConn);
						return JSON.toJSONString(JsonResultFactory.error(errInfo));
					}
				}
				
				// Total item count for the header. Example: lines of 2 and 3 give 5.
				long goodsCountNum = 0;
				for (GoodsSalesDetail goodsItem : salesGoodsList) {
					goodsCountNum = goodsCountNum + goodsItem.getSalesNumber();
				}
				
				// Number from the H2 sequence SN_SEQ with prefix "S". It is bound twice, as row id
				// and sale number.
				String salesNo = SequeneceHelper.getSequenece("SN_SEQ","S", connH2DB);
	    		String date = Global.getCurDateTime();
	    		// 保存 销售汇总记录表
	    		List<Object> salesArgsList = new ArrayList<Object>();
	    		salesArgsList.add(salesNo);
	    		salesArgsList.add(salesNo);
	    		salesArgsList.add(salesInfo.getExternalSaleNo());
	    		salesArgsList.add(salesInfo.getExField10());
	    		salesArgsList.add(date);
	    		salesArgsList.add(currentUser.getOfficeId());
	    		salesArgsList.add("1");
	    		salesArgsList.add(salesInfo.getMemberId());
	    		// The super member id on the server order takes priority over the client's.
	    		if(!StringUtils.isBlank(preGoodsSalesLock.getSuperMemberId())){
	    			salesArgsList.add(preGoodsSalesLock.getSuperMemberId());
	    		}else{
	    			salesArgsList.add(salesInfo.getSuperMemberId());
	    		}
	    		salesArgsList.add(null);
	    		salesArgsList.add(currentUser.getId());
	    		salesArgsList.add(preGoodsSales.getGuideId());
	    		salesArgsList.add(Global.getMachineId());
	    		salesArgsList.add(salesInfo.getDuePay());
	    		salesArgsList.add(salesInfo.getRealPay());
	    		salesArgsList.add(salesInfo.getDiscount());
	    		salesArgsList.add(salesInfo.getReceivedMoney());

	    		// A missing returnChange is stored as 0 and also written back to salesInfo.
	    		if (null == salesInfo.getReturnChange()){
	    			salesInfo.setReturnChange(0L);
	    		}
	    		salesArgsList.add(salesInfo.getReturnChange());
	    		salesArgsList.add(salesInfo.getGainsLoss());
	    		salesArgsList.add(null);
	    		salesArgsList.add(cycleId);
	    		salesArgsList.add("1");
	    		salesArgsList.add("1");
	    		salesArgsList.add("O2O");
	    		salesArgsList.add(salesInfo.getAdjust());
	    		salesArgsList.add(goodsCountNum);
	    		// Orders with isShopDeliver "Y" get the marker "SHSM"; others get null.
	    		if("Y".equals(preGoodsSales.getIsShopDeliver())){
	    			salesArgsList.add("SHSM");
	    		}else{
	    			salesArgsList.add(null);
	    		}	    		
	    		salesArgsList.add(currentUser.getId());
	    		salesArgsList.add(date);
	    		salesArgsList.add(currentUser.getId());
	    		salesArgsList.add(date);
	    		salesArgsList.add(salesInfo.getRemarks());  
	    		salesArgsList.add("0"); //未同步
	    		salesArgsList.add(preGoodsSalesLock.getExField11());
	    		salesArgsList.add(preGoodsSalesLock.getExField12());
	    		salesArgsList.add(null);
	    		salesArgsList.add(salesInfo.getSuperInstanceId());
	    		// Carries the order's channel from exField5 into the local sale.
	    		salesArgsList.add(preGoodsSalesLock.getExField5()); // 原销售渠道:mobileO2O：小程序   YzO2O:有赞商城
	    		salesArgsList.add(null);
	    		//有会员的补充会员等级信息
	    		if(StringUtils.isNotBlank(salesInfo.getMemberId())){
	    			//从session中检查会员是否已经存在
	    			MsMemberDef msMember = (MsMemberDef) Global.getContext("MEMBERINFO", null);
	    			// The member level, the last value, comes from the session MEMBERINFO when it
	    			// is the same member, otherwise from H2, then MySQL. It is null when there is
	    			// no member or none is found.
	    			if(msMember == null || !msMember.getId().equals(salesInfo.getMemberId())){
	    				//本地数据库
	    				msMember = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
		    			if(msMember == null){
		    				//服务器
		    				msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
		    			}
		    		}
		    		if(msMember != null){
		    			salesArgsList.add(msMember.getLevelId());
					}else{
						salesArgsList.add(null);
					}	    			
	    		}else {
	    			salesArgsList.add(null);
				}

	    		DataBaseHelper.save(connH2DB, "goodssales.exField5.insert", salesArgsList.toArray());
	    		
	    		// 设置商品进价
        		GoodsSalesController.setPurchasePrice(salesGoodsList);
	    		
	    		// 处理商品销售明细
	    		for (GoodsSalesDetail goodsItem : salesGoodsList) {
	    			// 更新销售数据表
	    			List<Object> saleDetailsList = new ArrayList<Object>();
	    			// The detail id is also stored on the item, because
	    			// addPreGoodsSalesDetailPromotion later finds details by line number and reads
	    			// this id.
	    			String detailId = SequeneceHelper.getSequenece("SD_SEQ","D", connH2DB);
	    			goodsItem.setDetailId(detailId);
	    			saleDetailsList.add(detailId);
	    			saleDetailsList.add(salesNo);
	    			saleDetailsList.add(salesNo);
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(goodsItem.getBarCode());
	    			saleDetailsList.add(goodsItem.getGoodsId());
	    			saleDetailsList.add(goodsItem.getBelongGuiderId());
	    			
	    			saleDetailsList.add(goodsItem.getDevelopGuiderId());
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(goodsItem.getSalesPrice());
	    			saleDetailsList.add(goodsItem.getPayPrice());
	    			saleDetailsList.add(goodsItem.getDealPrice());
	    			saleDetailsList.add(goodsItem.getSalesNumber());
	    			saleDetailsList.add(goodsItem.getGuideId());
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(goodsItem.getExField5());
	    			saleDetailsList.add(goodsItem.getIspromotion());
	    			saleDetailsList.add(goodsItem.isInPromotion());//是否参与促销
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(0);
	    			saleDetailsList.add("1");
	    			saleDetailsList.add(goodsItem.getTicketId());
	    			
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(null);
	    			saleDetailsList.add(null);
	    			
	    			if(!StringUtils.isBlank(goodsItem.getGoodsPackageId())){
	    				saleDetailsList.add(goodsItem.getGoodsPackageId());
	    			}else{
	    				saleDetailsList.add(null);
	    			}
	    			
	    			
	    			saleDetailsList.add(currentUser.getId());
	    			saleDetailsList.add(date);
	    			saleDetailsList.add(currentUser.getId());
	    			saleDetailsList.add(date);
	    			saleDetailsList.add(null);
	    			saleDetailsList.add("0");
	    			
	    			// The next value is the shared discount. With neither ticket nor promotion it
	    			// is null. With both, it is the sum when both amounts are set, otherwise the
	    			// ticket amount if set, else the promotion amount. With exactly one, it is
	    			// that one's amount. Example: ticket 300 and promotion 200 give 500.
	    			saleDetailsList.add(o2oGuide);//OTO提货导购员
	    			
	    			//计算促销优惠券分摊金额
	    			if(!goodsItem.isInTicketFlag() && !goodsItem.isInPromotion()) {
	    				//销售单未参与促销和优惠券
	    				saleDetailsList.add(null);
	    			}else if(goodsItem.isInTicketFlag() && goodsItem.isInPromotion()){
	    				//销售单既参与了促销又参与了优惠券
	    				if(null!=goodsItem.getShareTicketMoney()&& null!=goodsItem.getSharePromMoney()){
	    					//优惠券和促销分摊金额都不为空，进行求和相加
	    					saleDetailsList.add(goodsItem.getShareTicketMoney()+goodsItem.getSharePromMoney());
	    				}else if(null!=goodsItem.getShareTicketMoney()){
	    					//优惠券分摊金额不为空，促销分摊金额为空
	    					saleDetailsList.add(goodsItem.getShareTicketMoney());
	    				}else{
	    					//优惠券分摊金额为空
	    					saleDetailsList.add(goodsItem.getSharePromMoney());
	    				}
	    			}else {
	    				//只参与了促销和优惠券中的一种
	    				if(goodsItem.isInTicketFlag()){
	    					//优惠券
	    					saleDetailsList.add(goodsItem.getShareTicketMoney());
	    				}else{
	    					//促销
	    					saleDetailsList.add(goodsItem.getSharePromMoney());
	    				}
	    			}
	    			// purchasePrice was filled on each item by
	    			// GoodsSalesController.setPurchasePrice before this loop.
	    			saleDetailsList.add(goodsItem.getPurchasePrice());
	    			saleDetailsList.add(goodsItem.getExField19());
	    			saleDetailsList.add(goodsItem.getExField20());
	    			// 更新商品库存表并保存销售小票明细数据
	                GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, goodsItem.getGoodsId(),currentUser.getOfficeId(),goodsItem.getSalesNumber());
		    		// The stock update just above passes the sold quantity, while the refund path
		    		// passes the negated return quantity.
		    		DataBaseHelper.save(connH2DB, "goodsalesdetails.insert", saleDetailsList.toArray());
		    		// Extend info records the line's guide, the pickup guide o2oGuide and the
		    		// current office.
		    		GoodsBaseUtils.saveGoodsSalesDetailExtendInfo(connH2DB,salesNo,detailId,goodsItem.getGoodsId(),goodsItem.getGuideId(),o2oGuide,currentUser.getOfficeId(),goodsItem.getGuideId(),date,"0");
		    		
		    		
		    		// Lines with a mall line number also get a MySQL goodsSalesDetailShopExtend
		    		// row. It is keyed by a SnowIdUtils id and links sale, detail, goods and line
		    		// number.
		    		if(StringUtils.isNotBlank(goodsItem.getLineNo())){
		    			List<Object> detailLineNoList = new ArrayList<Object>();
		    			String paySeq = SnowIdUtils.uniqueLong();
		    			detailLineNoList.add(paySeq);
		    			detailLineNoList.add(salesNo);
		    			detailLineNoList.add(detailId);
		    			detailLineNoList.add(goodsItem.getGoodsId());
		    			detailLineNoList.add(goodsItem.getLineNo());
		    			detailLineNoList.add(currentUser.getId());
		    			detailLineNoList.add(date);
		    			detailLineNoList.add(currentUser.getId());
		    			detailLineNoList.add(date);
		    			detailLineNoList.add("0");
		    			
		    	    	
			    		DataBaseHelper.save(mySqlConn, "goodsSalesDetailShopExtend.insert", detailLineNoList.toArray());
		    		}
				} 
	    		
	    		// Must follow the detail loop, since it reads the detail ids assigned there
	    		// through the line numbers.
	    		addPreGoodsSalesDetailPromotion(mySqlConn, connH2DB, preGoodsSales.getId(), salesNo, currentUser, salesInfo, salesGoodsList);
	    		
	    		// 处理付款明细
	    		// 获取付款列表
	    		String payWay = "app_pay";
	    		// Payments come from the server order, and each one gets a local row with a
	    		// "P"-prefixed SnowIdUtils id. With no payment rows, nothing is written.
	    		List<PreGoodsSalesPay> preGoodsSalespayList = DataBaseHelper.queryAll(mySqlConn, PreGoodsSalesPay.class, "PreGoodsSalesPayOTO.query",new Object[]{preGoodsSales.getId()});

	    		// 如果当前有付款方式
	    		if (preGoodsSalespayList != null && preGoodsSalespayList.size() >= 1) {
	    			for (PreGoodsSalesPay preGoodsSalesPay : preGoodsSalespayList) {
	    				String paySeq = "P"+SnowIdUtils.uniqueLong();
	    				
	    				List<Object> salePayArgsList = new ArrayList<Object>();
		    			salePayArgsList.add(paySeq);
		    			salePayArgsList.add(salesNo);
		    			salePayArgsList.add(salesNo);
		    			
		    			//支付方式统一加app前缀，默认app_pay
		    			if(preGoodsSalesPay != null && null != preGoodsSalesPay.getPayWay()){
		    				// A payWay without the "app" prefix gets it, and one with the prefix
		    				// is kept. Example: "wx" becomes "appwx". A null payWay reuses the
		    				// previous row's value, or "app_pay" for the first row.
		    				if(!preGoodsSalesPay.getPayWay().startsWith("app")){
		    					payWay = "app"+preGoodsSalesPay.getPayWay();
		    				}else{
		    					payWay = preGoodsSalesPay.getPayWay();
		    				}
		    			}		    			
		    			salePayArgsList.add(payWay);
		    			salePayArgsList.add("1");
					
		    			salePayArgsList.add(preGoodsSalesPay.getPayMoney());
		    			salePayArgsList.add(date);
		    			salePayArgsList.add(null);
		    			salePayArgsList.add(currentUser.getId());
		    			salePayArgsList.add("webSales");
		    			salePayArgsList.add(preGoodsSalesPay.getInfo2());
		    			salePayArgsList.add(preGoodsSalesPay.getInfo3());
		    			salePayArgsList.add(preGoodsSalesPay.getInfo4());
		    			salePayArgsList.add(salesInfo.getMemberId());
		    			salePayArgsList.add(cycleId);
		    			salePayArgsList.add(currentUser.getId());
		    			salePayArgsList.add(date);
		    			salePayArgsList.add(currentUser.getId());
		    			salePayArgsList.add(date);
		    			salePayArgsList.add(null);
		    			salePayArgsList.add("0");//未同步
		    			salePayArgsList.add(currentUser.getCompanyId());
		    			salePayArgsList.add(currentUser.getOfficeId());
		    			salePayArgsList.add(Global.getMachineId());
		    			// 保存支付信息
		    			DataBaseHelper.save(connH2DB,  "salesPay.insertWithOfficeInfo", salePayArgsList.toArray());
					} 
				}
	    		
	    		// 更新 商品提货表状态
	    		int iResult = 0;
	    		// A blank deliveryType uses the update without delivery fields. Otherwise the
	    		// delivery fields are stored as well. Both write the pick guide, the client's
	    		// status, the cycle id and the operator, matched by order id and external number.
	    		if(StringUtils.isBlank(deliveryType)){
    				iResult = DataBaseHelper.update(mySqlConn, "PreGoodsSalesOTOHasGuide.update", salesInfo.getPickGuideId(),
						salesInfo.getSalesStatus(),//提货状态
						cycleId,
						preGoodsSales.getSalesdepartId(),//提货门店
						currentUser.getId(),
						Global.getCurDateTime(),
						preGoodsSales.getRemarks(),
						preGoodsSales.getId(),
						preGoodsSales.getExternalSaleNo());
    			}else{
    				iResult = DataBaseHelper.update(mySqlConn, "PreGoodsSalesOTODelivery.update", salesInfo.getPickGuideId(),
							salesInfo.getSalesStatus(),//提货状态
							cycleId,
							preGoodsSales.getSalesdepartId(),//提货门店
							currentUser.getId(),
							Global.getCurDateTime(),
							preGoodsSales.getRemarks(),
							selfDeliveryOperator,
							deliveryType,
							logisticsType,
							logisticsName,
							logisticsNo,
		    				preGoodsSales.getId(),
		    				preGoodsSales.getExternalSaleNo());    				
    			}
	    		if (iResult <= 0){
	    			return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的预售单记录"));
	    		}
	    		// Writes the pickup guide chosen at the POS onto the order's detail rows.
	    		DataBaseHelper.update(mySqlConn, "updatePreGoodsSalesDetail.pickGuideId",o2oGuide,preGoodsSalesLock.getId());
	    		
	    		//非有赞订单回传提货状态到商城
	    		if(!"YzO2O".equals(preGoodsSalesLock.getExField5()) && !"YzO2ODis".equals(preGoodsSalesLock.getExField5())){
	    			if("1".equals(salesInfo.getSalesStatus())){//只有提货状态的情况下才进行快递更新
		    			List<GoodsSalesDelivery> deliveryList = DataBaseHelper.queryAll(mySqlConn,GoodsSalesDelivery.class, "GoodsSalesDelivery.queryInfo", new Object[]{preGoodsSales.getExternalSaleNo()});
				    	LOG.error("deliveryList is"+JSON.toJSONString(deliveryList));
				    	if(deliveryList != null && !deliveryList.isEmpty()){
				    		Map<String, String> paramMap = new HashMap<String, String>();
				    		paramMap.put("ExpressNo", expressNo);
				    		paramMap.put("OrderNo", preGoodsSales.getExternalSaleNo());
				    		paramMap.put("ExpressCode", expressCode);
				    		paramMap.put("ExpressName", "");
				    		LOG.error("paramMap is"+JSON.toJSONString(paramMap));
				    		String result = HttpClientUtils.postMethod("synSendOrderToBkShop", paramMap);
				    		BodyContext<Map<String, String>> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Map<String, String>>>() {}, new Feature[0]);
				    		LOG.error(JSON.toJSONString(pkg));
				    		if(pkg.getPackageHead() == null || !pkg.getPackageHead().getReturnCode().equals("0000")){
				    			LOG.error("提货失败：示例平台同步接口异常");
				    			return JSON.toJSONString(JsonResultFactory.error("提货失败"));
				    		}
				    		if(!StringUtils.isBlank(expressCode) && !StringUtils.isBlank(expressNo) && !StringUtils.isBlank(preGoodsSales.getLogisticsInfo())){
				    			String sendInfo = preGoodsSales.getLogisticsInfo() + ",快递编号:" + expressNo + ",快递公司:" + expressCode;
					    		DataBaseHelper.update(mySqlConn,"PreGoodsSalesUpdateLogisticsInfo.update", sendInfo, preGoodsSales.getId());
				    	  }
				    	}
		    		}
	    		}
	    		
	    		// For express delivery with a number, a company and existing info, the logistics
	    		// data is appended. The values are either the submitted ones or those restored
	    		// from the remote query.
	    		if(StringUtils.isNotBlank(deliveryType) && !"self".equals(deliveryType) && StringUtils.isNotBlank(logisticsNo) && StringUtils.isNotBlank(logisticsType) && StringUtils.isNotBlank(preGoodsSales.getLogisticsInfo())){
	    			String sendInfo = preGoodsSales.getLogisticsInfo() + ",快递编号:" + logisticsNo + ",快递公司:" + logisticsType;
		    		DataBaseHelper.update(mySqlConn,"PreGoodsSalesUpdateLogisticsInfo.update", sendInfo, preGoodsSales.getId());
	    		}
	    		
	    		// Reports the sold quantities as negative changes to the current office's O2O
	    		// pre-sale stock. Example: 2 units sold are sent as -2.
	    		if(CommonUtils.isNotEmptyForList(salesGoodsList)){
	    			//更新预售商品库存
	    			PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
            		stockRequest.setSalesType("O2O");
            		stockRequest.setShopId(currentUser.getOfficeId());
            		List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<PreSalesGoodsStockInfoRequest>();
	        		for (GoodsSalesDetail goodsItem : salesGoodsList) {
	        			PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
	        			infoRequest.setGoodsId(goodsItem.getGoodsId());
	        			infoRequest.setSalesNumber(-goodsItem.getSalesNumber());
	        			goodsList.add(infoRequest);
                }
            		
            	stockRequest.setGoodsList(goodsList);
            	PreSalesOrderUtils.changeGoodsInvStock(stockRequest);
	    		}
				
				// MySQL is committed before H2.
				if(mySqlConn != null){
					mySqlConn.commit();
				}
	    		connH2DB.commit();
	    		
	    		Map<String,Object> map = new HashMap<String, Object>();
	    		map.put("salesNo", salesNo);
	    		map.put("salesDate", date);
	    		map.put("logisticsType", logisticsType);
	    		map.put("logisticsNo", logisticsNo);
	    		map.put("logisticsName", logisticsName);
	    		map.put("deliveryType", deliveryType);
	    		map.put("selfDeliveryOperator", selfDeliveryOperator);
	    		
	    		return JSON.toJSONString(JsonResultFactory.success("保存销售单据成功！", map));
	    		
	    	}  catch (SQLException e) {
	    		// H2 is rolled back before MySQL, each in its own try, so a failing H2 rollback is
	    		// logged and does not stop the MySQL rollback.
	    		errorMsg = e.getMessage();
	    		LOG.error("保存销售单据失败！", e);
	    		try {
	    			if (null != connH2DB){
	    				connH2DB.rollback();
	    			}
	    		} catch (SQLException e1) {
	    			LOG.error("数据库回滚失败！", e1);
	    		}
	    		
	    		try {
	    			if (null != mySqlConn){
	    				mySqlConn.rollback();
	    			}
	    		} catch (SQLException e1) {
	    			LOG.error("数据库回滚失败！", e1);
	    		}
	    	}catch (java.lang.Exception e) {
	    		errorMsg = e.getMessage();
	    		LOG.error("保存销售单据失败！", e);
	    		try {
	    			if (null != connH2DB){
	    				connH2DB.rollback();
	    			}
	    		} catch (SQLException e1) {
	    			LOG.error("数据库回滚失败！", e1);
	    		}
	    		
	    		try {
	    			if (null != mySqlConn){
	    				mySqlConn.rollback();
	    			}
	    		} catch (SQLException e1) {
	    			LOG.error("数据库回滚失败！", e1);
	    		}
	    	}finally{
	    		try{
	    			DbUtils.close(connH2DB);
	    			DbUtils.close(mySqlConn);
	    		}catch (SQLException e){
	    			LOG.error("关闭数据库连接失败：", e);
	    		}
	    	}
			
			// Reached only after a catch block, carrying the exception message.
			return JSON.toJSONString(JsonResultFactory.error("保存销售单据失败:"+errorMsg));
	}
	
	/**
	 * @description 获取商城虚拟门店的交接班ID
	 * @param mySqlConn
	 * @return
	 * @throws Exception
	 */
	private static String getO2oCycleId(Connection mySqlConn) throws Exception{

		// A bad machine date is thrown with its message, and the caller's catch turns it into the
		// failure result.
		String retMsg = Global.checkMachineDate();
		if ( ! "true".equals(retMsg) ){
			throw new Exception (retMsg);
		}

		// The parameter virtual_shop_app holds the virtual shop's code. When it is missing or
		// blank, null is returned and the caller books the sale with a null cycle id.
		SysParam param = DataBaseHelper.queryOne(mySqlConn,SysParam.class, "sysParamItemValue.query",new Object[]{"virtual_shop_app"});
		if( null == param || StringUtils.isBlank(param.getItemValue())){
			return null;
		}

		Shop shop = DataBaseHelper.queryOne(mySqlConn,Shop.class, "SysShop.queryCode",new Object[]{param.getItemValue()});
		if(null == shop){
			throw new Exception ("商城虚拟门店不存在");
		}

		// The virtual shop uses machine id "shop code + 00" and cashier "1". Example: code "900"
		// gives "90000".
		String machineId = shop.getCode() + "00";
		String cashierId = "1";
		String shopId = shop.getId();
		
		// An existing automatic cycle for this shop and cashier is reused, so pickups share it
		// while the query finds it.
		GoodsShiftCycle goodsShiftCycle = DataBaseHelper.queryOne(mySqlConn, GoodsShiftCycle.class,"GoodsShiftCycle.queryAuto",new Object[]{shopId,cashierId}); 
		if(null != goodsShiftCycle){
			return goodsShiftCycle.getId();
		}

		// New id: current date, then machine id, then a six-character string from
		// PosUtils.getFixLenthString.
		String cycId = Global.getDate()
				+ machineId
				+ PosUtils.getFixLenthString(6);
		LOG.error("生成新的商城虚拟门店缴款ID="+cycId);

		String currentDateTime = Global.getCurDateTime();
		List<Object> goodsShiftCycleParamList = new ArrayList<Object>();
		goodsShiftCycleParamList.add(cycId);
		goodsShiftCycleParamList.add(shopId);
		goodsShiftCycleParamList.add(cashierId);
		goodsShiftCycleParamList.add(machineId);
		goodsShiftCycleParamList.add(currentDateTime);
		goodsShiftCycleParamList.add(cashierId);
		goodsShiftCycleParamList.add(currentDateTime);
		goodsShiftCycleParamList.add("auto");
		goodsShiftCycleParamList.add("0");
		goodsShiftCycleParamList.add(cashierId);
		goodsShiftCycleParamList.add(currentDateTime);
		goodsShiftCycleParamList.add("0");
		// Inserted on the caller's MySQL connection, so it is committed or rolled back with the
		// rest of the pickup.
		DataBaseHelper.save(mySqlConn, "GoodsShiftCycle.insert",goodsShiftCycleParamList.toArray());

		return cycId;
	
	}
	
	/**
	 * @description 检查是否已提货
	 */
	public static String checkSubmitPreSales(String preSalesId) {		
		Connection mySqlConn = null;
	    	try{
	    		mySqlConn = DataBaseHelper.getMysqlConn();
	    		
	    		// Pre-check by order id before a pickup. The order must exist with status "0" and
	    		// salesFlag "INITAL", the same condition submitPreSales tests.
	    		PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class, "PreGoodsSalesOTOById.query",new Object[]{preSalesId});
	    		if(preGoodsSales == null){
	    			return JSON.toJSONString(JsonResultFactory.error("未查询到提货单据"));
	    		}
	    		
	    		if(!"0".equals(preGoodsSales.getSalesStatus()) || !"INITAL".equals(preGoodsSales.getSalesFlag())){
	    			return JSON.toJSONString(JsonResultFactory.error("该商城O2O销售单已经处理,请刷新界面查看"));
	    		}
	    		
	    		// For a YzO2O order marked "ERR", the remote side is asked whether it already
	    		// shipped, and "1" gives the shipped error.
	    		if (("YzO2O".equals(preGoodsSales.getExField5()) || "YzO2ODis".equals(preGoodsSales.getExField5())) && "ERR".equals(preGoodsSales.getOperateFlag())){
	    			PickPreGoodsSalesRequest salesRequest = new PickPreGoodsSalesRequest();
					salesRequest.setPreSalesId(preGoodsSales.getId());					
					String result = selectPickPreGoodsSales(salesRequest);
					if("1".equals(result)){
						return JSON.toJSONString(JsonResultFactory.error("已发货！"));
					}
	    		}
	    		
	    		
    	}catch (Exception e1) {
    		// Any exception, including a failing remote query, is only logged, and the method then
    		// returns the success result.
    		LOG.error("检查是否已提货失败！", e1);
    	} finally {
    		DataBaseHelper.closeWithoutException(mySqlConn);
    	}

		return JSON.toJSONString(JsonResultFactory.success("检查是否已提货成功！"));	
	}

	/**
	 * @description 商城退货
	 * @param salesInfoJson
	 * @param salesDetaisListJson
	 * @return
	 */
	public static String refundO2oSales(String tranId, String salesInfoJson, String salesDetaisListJson,String o2oGuideId) {

		Connection conn = null;
		Connection mySqlConn = null;
		String errorMsg = "";
		
		try {
			
			// POS判断交接班是否开启
			conn = DataBaseHelper.getLocalH2DBConn();
			// The refund needs an open local shift, since the cycle id from Global context is
			// stored on the refund and its payments.
			String sRet = GoodsShiftCycleUtils.checkShiftCycle(conn);
			if(!sRet.equals("CHECK_SUCCESS")){
				return sRet;
			}

			User currentUser = (User) Global.getContext("currentUser");

            if (salesInfoJson == null || salesInfoJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退货的商品！"));
            }
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            if(null == salesInfo.getExternalSaleNo()){
            	return JSON.toJSONString(JsonResultFactory.error("商城销售单号为空！"));
            }
            
            if (salesDetaisListJson == null || salesDetaisListJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退货的商品明细！"));
            }

            // At least one refund line is needed. Each line's serial number is then incremented
            // before it is written.
            List<GoodsSalesDetail> refundsalesItemList = JSON.parseArray(salesDetaisListJson, GoodsSalesDetail.class);
            if(refundsalesItemList.size() <= 0 ){
            	return JSON.toJSONString(JsonResultFactory.error("当前没有需要退货的商品！"));
            }
            
            //退货明细序号加1
            CommonUtils.goodsSalesDetailAddSerialNumber(refundsalesItemList);

            long goodsCountNum = 0;
            for (GoodsSalesDetail goodsItem : refundsalesItemList) {
				goodsCountNum = goodsCountNum + goodsItem.getSalesNumber();
			}
            
            if(null == mySqlConn){
            	mySqlConn = DataBaseHelper.getMysqlConn();
            }
            //O2O单据
            PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class, "PreSalesSearchByExSaleNo.query",new Object[]{salesInfo.getExternalSaleNo()});
    		if(preGoodsSales == null){
    			return JSON.toJSONString(JsonResultFactory.error("未查询到提货单据"));
    		}
            
    		//查询退货单
    		List<GoodsSales> refundSales = querySalesByExternalSaleNo(salesInfo.getExternalSaleNo(),"2",conn);
    		// An existing refund sale (type "2") for the external number blocks a second refund.
    		// H2 is checked first, and MySQL only when the H2 call returns null, which happens on
    		// an SQLException or a null result.
    		if(null == refundSales){
    			refundSales = querySalesByExternalSaleNo(salesInfo.getExternalSaleNo(),"2",mySqlConn);
    		}

    		if(null != refundSales && !refundSales.isEmpty()){
    			return JSON.toJSONString(JsonResultFactory.error("已经生成O2O退货单，请勿重复提交！"));
    		}

    		// tranId is checked after the refund-exists test, so a resubmitted refund gets the
    		// "already generated" message first.
    		if (! Global.checkRequest(conn,tranId)){
    			return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功",tranId));
    		}
    		
    		// refundStatus "2" means the order is already refunded.
    		if("2".equals(preGoodsSales.getRefundStatus())){
    			return JSON.toJSONString(JsonResultFactory.error("订单已经为退货状态！"));
    		}
            
    		//导购员ID为-1，则导购员为空
    		if(!StringUtils.isBlank(o2oGuideId) && o2oGuideId.equals("-1")){
    			// "-1" from the client means no guide.
    			o2oGuideId = null;
    		}
    		
            // 保存 销售汇总记录表
    		List<Object> salesArgsList = new ArrayList<Object>();
    		// The refund gets its own number from SN_SEQ on H2, bound as row id and sale number.
    		String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", conn);
    		String date = Global.getCurDateTime();
    		salesArgsList.add(salesNo);
    		salesArgsList.add(salesNo);
    		salesArgsList.add(salesInfo.getExternalSaleNo());
    		salesArgsList.add(null);
    		salesArgsList.add(date);
    		// Orders with exField7 "Inv" book the refund on the order's department; others book it
    		// on the user's office.
    		if("Inv".equals(preGoodsSales.getExField7())){
    			salesArgsList.add(preGoodsSales.getSalesdepartId());
    		}else{
    			salesArgsList.add(currentUser.getOfficeId());
    		}
    		
    		salesArgsList.add("2");
    		salesArgsList.add(salesInfo.getMemberId());
    		if(!StringUtils.isBlank(preGoodsSales.getSuperMemberId())){
    			salesArgsList.add(preGoodsSales.getSuperMemberId());
    		}else{
    			salesArgsList.add(salesInfo.getSuperMemberId());
    		}
    		
    		//查询原销售单
			String oriSalesNo = null;
			String levelId = null;
			// The original sale is the first type "1" sale for the external number on MySQL. Its
			// id becomes the refund's origin, and its exField6 becomes the refund's level value.
			List<GoodsSales> sales = querySalesByExternalSaleNo(salesInfo.getExternalSaleNo(),"1",mySqlConn);
			
			if(null == sales || sales.isEmpty()){
				sales = querySalesByExternalSaleNo(salesInfo.getExternalSaleNo(),"1",mySqlConn);
			}
			
			if(null != sales && !sales.isEmpty()){
				oriSalesNo = sales.get(0).getId();
				levelId = sales.get(0).getExField6();
			}
			
    		if(StringUtils.isBlank(oriSalesNo)){
    			return JSON.toJSONString(JsonResultFactory.error("找不到原销售单信息"));
    		}else{
    			salesArgsList.add(oriSalesNo);
    		}
    		
    		// A deposit on the original sale whose status is not "1" means deposited goods are
    		// still uncollected, so the refund is refused.
    		GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{oriSalesNo});
    		if(null != goodsSalesDeposit && !"1".equals(goodsSalesDeposit.getSalesStatus())){
    			return JSON.toJSONString(JsonResultFactory.error("O2O单据存在商品寄存未提货完，请先完成提货再退单！"));
    		}

    		salesArgsList.add(currentUser.getId());
    		salesArgsList.add(salesInfo.getGuideId());
    		salesArgsList.add(Global.getMachineId());
    		// Due, real and received amounts are negated, while discount and returnChange keep
    		// their sign. Example: realPay 1000 is stored as -1000.
    		salesArgsList.add(Long.valueOf(0)-salesInfo.getDuePay());//负数
    		salesArgsList.add(Long.valueOf(0)-salesInfo.getRealPay());//负数
    		salesArgsList.add(salesInfo.getDiscount());
    		salesArgsList.add(Long.valueOf(0)-salesInfo.getReceivedMoney());//负数
    		if (null == salesInfo.getReturnChange()){
    			salesInfo.setReturnChange(0L);
    		}
    		salesArgsList.add(salesInfo.getReturnChange());
    		salesArgsList.add(salesInfo.getGainsLoss());
    		salesArgsList.add(null);
    		salesArgsList.add(Global.getContext("cycleId"));
    		salesArgsList.add("1");
    		salesArgsList.add("1"); 
    		salesArgsList.add("O2O");
    		salesArgsList.add(salesInfo.getAdjust());
    		salesArgsList.add(goodsCountNum);
    		salesArgsList.add(salesInfo.getExField1());
    		salesArgsList.add(currentUser.getId());
    		salesArgsList.add(date);
    		salesArgsList.add(currentUser.getId());
    		salesArgsList.add(date);
    		salesArgsList.add(salesInfo.getRemarks());
    		salesArgsList.add("0"); // 未同步
    		salesArgsList.add(preGoodsSales.getExField11());
    		salesArgsList.add(preGoodsSales.getExField12());
    		salesArgsList.add(null); 
    		salesArgsList.add(salesInfo.getSuperInstanceId());
    		salesArgsList.add(levelId);
    		
    		// Uses goodssales.insert, whose positional order differs from the insert used for
    		// pickups.
    		DataBaseHelper.save(conn, "goodssales.insert", salesArgsList.toArray());
    		
    		// 处理商品销售明细
    		for (GoodsSalesDetail salesDetail : refundsalesItemList) {
    			// 更新销售数据表
    			List<Object> saleDetailArgsList = new ArrayList<Object>();
    			String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", conn);
    			saleDetailArgsList.add(detailId);
    			saleDetailArgsList.add(salesNo);
    			saleDetailArgsList.add(salesNo);
    			
    			String oriDetailId = null;
    			GoodsSalesDetail goodsSalesDetail = null;
    			if(null != sales && !sales.isEmpty()){
    				saleDetailArgsList.add(sales.get(0).getId());
    				// Each refund line must find its original detail by goods id and deal price. A
    				// line without a match ends the call before the commits.
    				goodsSalesDetail = querySalesDetailOriId(sales.get(0).getId(), salesDetail.getGoodsId(), salesDetail, mySqlConn);
    			}

    			if(null == goodsSalesDetail){
    				return JSON.toJSONString(JsonResultFactory.error("找不到原销售单详情信息"));
    			}

    			oriDetailId = goodsSalesDetail.getId();
    			saleDetailArgsList.add(oriDetailId);
    			saleDetailArgsList.add(salesDetail.getBarCode());
    			saleDetailArgsList.add(salesDetail.getGoodsId());
    			if (null != salesDetail.getGoodsId() && !salesDetail.getGoodsId().equals("")) {
    			
    				saleDetailArgsList.add(salesDetail.getBelongGuiderId());
    				saleDetailArgsList.add(salesDetail.getDevelopGuiderId());
    				saleDetailArgsList.add(null);
    				saleDetailArgsList.add(null);
    				saleDetailArgsList.add(salesDetail.getSalesPrice());
    				saleDetailArgsList.add(salesDetail.getPayPrice());
    				saleDetailArgsList.add(salesDetail.getDealPrice());
    				// The quantity is stored negated here, and the positive quantity is bound
    				// again further down.
    				saleDetailArgsList.add(Long.valueOf(0)-salesDetail.getSalesNumber());
    				saleDetailArgsList.add(salesDetail.getGuideId());
    				
    				saleDetailArgsList.add(o2oGuideId);//OTO提货导购员
    				saleDetailArgsList.add(null);
    				saleDetailArgsList.add(null);
    				saleDetailArgsList.add(null);
    				saleDetailArgsList.add(null);
    				saleDetailArgsList.add(null);
    				saleDetailArgsList.add(null);
    				saleDetailArgsList.add(null);
    				saleDetailArgsList.add(salesDetail.getSalesNumber());
    				saleDetailArgsList.add(0);
    				saleDetailArgsList.add("1");
    				saleDetailArgsList.add(salesDetail.getTicketId());
    				
    				saleDetailArgsList.add(salesDetail.getProFlag());
    				saleDetailArgsList.add(salesDetail.getManualDiscount());
    				saleDetailArgsList.add(Long.valueOf(salesDetail.getDisValue()));
    				
    				saleDetailArgsList.add(currentUser.getId());
    				saleDetailArgsList.add(date);
    				saleDetailArgsList.add(currentUser.getId());
    				saleDetailArgsList.add(date);
    				saleDetailArgsList.add(null);
    				saleDetailArgsList.add("0");
    				
    				saleDetailArgsList.add(salesDetail.getExField19());
        			saleDetailArgsList.add(salesDetail.getExField20());
    				// 更新商品库存表并保存销售小票明细数据
    				GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn,salesDetail.getGoodsId(),currentUser.getOfficeId(),Long.valueOf(0)-salesDetail.getSalesReturnNo());
    				// Stock was just adjusted by the negated salesReturnNo, not by salesNumber.
    				DataBaseHelper.save(conn, "goodsalesdetails2.insert", saleDetailArgsList.toArray());
    				// Copies the pick guide and the performance office and guide from the original
    				// detail, so the refund is attributed like the sale.
    				GoodsBaseUtils.saveGoodsSalesDetailExtendInfo(conn,salesNo,detailId,salesDetail.getGoodsId(),salesInfo.getGuideId(),goodsSalesDetail.getPickGuideId(),goodsSalesDetail.getPerformanceBelongOfficeId(),goodsSalesDetail.getPerformanceBelongGuideId(),date,"0");
    			} else {
    				return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
    			}
    		}
    		
    		// 处理付款明细
    		// 获取付款列表
    		List<Object> paySeqList = new ArrayList<Object>();
    		String payWay = "app_pay";
    		List<PreGoodsSalesPay> preGoodsSalespayList = DataBaseHelper.queryAll(mySqlConn, PreGoodsSalesPay.class, "PreGoodsSalesPayOTO.query",new Object[]{preGoodsSales.getId()});

    		// 如果当前有付款方式
    		if (preGoodsSalespayList != null && preGoodsSalespayList.size() >= 1) {
    			for (PreGoodsSalesPay preGoodsSalesPay : preGoodsSalespayList) {
    				// Refund payment ids come from the H2 sequence PAY_SEQ, unlike pickups, which
    				// use SnowIdUtils.
    				String paySeq = SequeneceHelper.getSequenece("PAY_SEQ", "P", conn);
    				
    				List<Object> salePayArgsList = new ArrayList<Object>();
	    			salePayArgsList.add(paySeq);
	    			salePayArgsList.add(salesNo);
	    			salePayArgsList.add(salesNo);
	    			//支付方式加app前缀，默认app_pay
	    			if(preGoodsSalesPay != null && null != preGoodsSalesPay.getPayWay()){
	    				// Here "app" is prepended to every non-null payWay, with no prefix check.
	    				// Example: "wx" becomes "appwx". A null payWay reuses the previous row's
	    				// value, or "app_pay" for the first row.
	    				payWay = "app"+preGoodsSalesPay.getPayWay();
	    			}
	    			salePayArgsList.add(payWay);	    			
	    			salePayArgsList.add("1");
				
	    			// Amounts are negated, and the three info values stored on pickup are left
	    			// null.
	    			salePayArgsList.add(Long.valueOf(0)-preGoodsSalesPay.getPayMoney());//负数
	    			salePayArgsList.add(date);
	    			salePayArgsList.add(null);
	    			salePayArgsList.add(currentUser.getId());
	    			salePayArgsList.add("webSales");
	    			salePayArgsList.add(null);
	    			salePayArgsList.add(null);
	    			salePayArgsList.add(null);
	    			salePayArgsList.add(salesInfo.getMemberId());
	    			salePayArgsList.add(Global.getContext("cycleId"));
	    			salePayArgsList.add(currentUser.getId());
	    			salePayArgsList.add(date);
	    			salePayArgsList.add(currentUser.getId());
	    			salePayArgsList.add(date);
	    			salePayArgsList.add(null);
	    			salePayArgsList.add("0");//未同步
	    			salePayArgsList.add(currentUser.getCompanyId());
	    			salePayArgsList.add(currentUser.getOfficeId());
	    			salePayArgsList.add(Global.getMachineId());
	    			// 保存支付信息
	    			DataBaseHelper.save(conn,  "salesPay.insertWithOfficeInfo", salePayArgsList.toArray());
				} 
				
			}
    		
    		if(null == mySqlConn){
    			mySqlConn = DataBaseHelper.getMysqlConn();
        	}
    		
    		// 更新 商品提货表状态
    		int iResult = 0;
    		// The order status becomes "3" with refundStatus "2", recording the cycle id and
    		// operator.
    		String salesStatus = "3";//退货
    		String refundStatus = "2";
    		iResult = DataBaseHelper.update(mySqlConn, "PreGoodsSalesOTOrefundStatus.update", salesStatus,
    				refundStatus,
    				Global.getContext("cycleId"),
    				preGoodsSales.getSalesdepartId(),//提货门店
    				currentUser.getId(),
    				Global.getCurDateTime(),
    				preGoodsSales.getRemarks(),
    				preGoodsSales.getId(),
    				preGoodsSales.getExternalSaleNo());
    		
    		if (iResult <= 0){
    			return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的备货记录"));
    		}
    		
    		// Null when the guide id is blank or "-1".
    		String tempO2oGuideId = !StringUtils.isBlank(o2oGuideId) && !o2oGuideId.equals("-1") ? o2oGuideId :null;
    		
    		int iResult2 = 0;
    		// Stamps the refund guide, operator, time and remark on the order's details. Zero
    		// updated rows ends the call before the commits.
    		iResult2 = DataBaseHelper.update(mySqlConn,"PreRefundGoodsSalesDetailOTO.update", tempO2oGuideId,//退货导购员
    				currentUser.getId(),
    				Global.getCurDateTime(),
    				"退货",
    				preGoodsSales.getId());
    		
    		if (iResult2 <= 0){
    			return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的退货导购记录"));
    		}
    		
    		// MySQL is committed before H2, as in the pickup.
    		if(mySqlConn != null){
    			mySqlConn.commit();
    		}
    		conn.commit();
    		
    		Map<String,Object> map = new HashMap<String, Object>();
    		map.put("paySeq", paySeqList);//支付列表
    		map.put("salesNo", salesNo);//退货单号
    		map.put("salesFlag", preGoodsSales.getSalesFlag());//单据来源标识
    		return JSON.toJSONString(JsonResultFactory.success("O2O退货成功！", map));
    		
		} catch (Exception e) {
			// Any failure is logged, and the generic failure result with the message is returned
			// after both connections close.
			errorMsg = e.getMessage();
			LOG.error("保存销售单据失败！", e);
		}

		finally {
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}

			try {
				DbUtils.close(mySqlConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		
		return JSON.toJSONString(JsonResultFactory.error("保存销售单据失败:"+errorMsg));
	}
	
	/**
	 * @description 拒绝提货
	 */
	public static String refuseO2oRefund(String salesInfoJson) {		
		Connection mySqlConn = null;
		User currentUser = (User) Global.getContext("currentUser");
    	try{
    		mySqlConn = DataBaseHelper.getMysqlConn();
    		
    		if (salesInfoJson == null || salesInfoJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退货的商品！"));
            }
    		GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
    		if(null == salesInfo.getExternalSaleNo()){
            	return JSON.toJSONString(JsonResultFactory.error("商城销售单号为空！"));
            }
    		
    		
    		PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class, "PreSalesSearchByExSaleNo.query",new Object[]{salesInfo.getExternalSaleNo()});
    		if(preGoodsSales == null){
    			return JSON.toJSONString(JsonResultFactory.error("未查询到提货单据"));
    		}
    		
    		// A refund can be refused only for status "1" (picked up).
    		if(!"1".equals(preGoodsSales.getSalesStatus())){
    			return JSON.toJSONString(JsonResultFactory.error("未完成提货！"));
    		}

    		if(null == mySqlConn){
    			mySqlConn = DataBaseHelper.getMysqlConn();
        	}
    		
    		int iResult = 0;
    		// The status stays "1" and refundStatus becomes "3". The remark comes from the client,
    		// not from the stored order.
    		String salesStatus = "1";//提货完
    		String refundStatus = "3";//拒绝退货
    		iResult = DataBaseHelper.update(mySqlConn, "PreGoodsSalesOTOrefundStatus.update", salesStatus,
    				refundStatus,
    				Global.getContext("cycleId"),
    				preGoodsSales.getSalesdepartId(),//提货门店
    				currentUser.getId(),
    				Global.getCurDateTime(),
    				salesInfo.getRemarks(),
    				preGoodsSales.getId(),
    				preGoodsSales.getExternalSaleNo());
                
            if(iResult <= 0) {
            	return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的提货记录"));
            }
			
            if(mySqlConn != null){
    			mySqlConn.commit();
    		}
    		return JSON.toJSONString(JsonResultFactory.success("拒绝提货成功"));
    		
    	}  catch (SQLException e) {
    		LOG.error("拒绝提货失败：", e);    		
            return JSON.toJSONString(JsonResultFactory.error("拒绝提货失败"));
    	}
		finally{
            try {
            	DbUtils.close(mySqlConn);
            } catch (Exception e) {
            	LOG.error("关闭数据库连接失败：", e);
            }
        }
    
	}
	
	/**
	 * @description 备注维护
	 */
	public static String modifyRemarks(String salesInfoJson) {		
		Connection mySqlConn = null;
		User currentUser = (User) Global.getContext("currentUser");
    	try{
    		mySqlConn = DataBaseHelper.getMysqlConn();
    		
    		if (salesInfoJson == null || salesInfoJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("参数错误，订单信息不存在！"));
            }
    		GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
    		if(null == salesInfo.getExternalSaleNo()){
            	return JSON.toJSONString(JsonResultFactory.error("商城销售单号为空！"));
            }
    		
    		// Any order found by external number can get a new remark, whatever its status.
    		PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class, "PreSalesSearchByExSaleNo.query",new Object[]{salesInfo.getExternalSaleNo()});
    		if(preGoodsSales == null){
    			return JSON.toJSONString(JsonResultFactory.error("未查询到单据"));
    		}

    		if(null == mySqlConn){
    			mySqlConn = DataBaseHelper.getMysqlConn();
        	}
    		
    		int iResult = 0;
    		// Writes the operator, time and client remark, matched by order id and external
    		// number. Zero updated rows means nothing matched.
    		iResult = DataBaseHelper.update(mySqlConn, "PreGoodsSalesRemarks.update", currentUser.getId(),
    				Global.getCurDateTime(),
    				salesInfo.getRemarks(),
    				preGoodsSales.getId(),
    				preGoodsSales.getExternalSaleNo());
                
            if(iResult <= 0) {
            	return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的单据"));
            }
			
            if(mySqlConn != null){
    			mySqlConn.commit();
    		}
    		return JSON.toJSONString(JsonResultFactory.success("备注修改成功"));
    		
    	}  catch (SQLException e) {
    		LOG.error("备注修改失败：", e);    		
            return JSON.toJSONString(JsonResultFactory.error("备注修改失败"));
    	}
		finally{
            try {
            	DbUtils.close(mySqlConn);
            } catch (Exception e) {
            	LOG.error("关闭数据库连接失败：", e);
            }
        }
    
	}
	
	
	/**
	 * @description 根据外部订单号查询销售单信息
	 * @param externalSaleNo
	 * @param salesType
	 * @return
	 */
	public static List<GoodsSales> querySalesByExternalSaleNo(String externalSaleNo, String salesType, Connection conn){
		try {
			// Filters by external number, sale type and channel "O2O"; callers pass "1" for sales
			// and "2" for refunds. Null comes back on a null result or on a logged SQLException.
			List<GoodsSales> salesList = DataBaseHelper.queryAll(conn, GoodsSales.class,"SalesByExternalSaleNo.query", new Object[]{externalSaleNo ,salesType,"O2O"});
			
			if (salesList == null){
				return null;
			}
			return salesList;
		} catch (SQLException e) {
			LOG.error("查询销售单信息失败：", e);
		}
		
		return null;
	}
	
	/**
	 * @description 查询原单明细信息
	 * @param salesId
	 * @param goodsId
	 * @return
	 */
	public static GoodsSalesDetail querySalesDetailOriId(String salesId, String goodsId, GoodsSalesDetail salesDetail,Connection conn){
		try {
			
			// A blank sale id gives null without querying.
			if(StringUtils.isBlank(salesId)){
				return null;
			}
			
			// A null connection is replaced by a new MySQL connection.
			if(null == conn){
				conn = DataBaseHelper.getMysqlConn();
			}
			
			List<GoodsSalesDetail> goodsSalesDetailList = null;
			// When a date part can be taken from the sale id, a date-bounded query runs first with
			// that date bound twice. No date, or no rows, falls back to the plain query by sale
			// id.
			String dateString = CommonUtils.getSubstringDate(salesId);
			boolean isSelectSum = false;
			if(StringUtils.isBlank(dateString)){
				isSelectSum = true;
			}else{
				goodsSalesDetailList = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class,"GoodSalesDetailsBySaleId.query.mysql", new Object[]{salesId, dateString, dateString});
				if(null == goodsSalesDetailList || goodsSalesDetailList.isEmpty()){
					isSelectSum = true;
				}
			}
			
			if(isSelectSum){
				goodsSalesDetailList = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class,"GoodSalesDetailsBySaleId.query", new Object[]{salesId});
			}
			
			if (goodsSalesDetailList == null || goodsSalesDetailList.isEmpty()){
				return null;
			}
			
			for(GoodsSalesDetail item : goodsSalesDetailList){
				// The first detail with the same goods id and deal price is the match. Example:
				// two lines of one goods at 1000 and 800, and a refund line at 800, match the
				// second line. No match or an SQLException gives null.
				if(goodsId.equals(item.getGoodsId()) && item.getDealPrice().longValue() == salesDetail.getDealPrice().longValue()){
					return item;
				}
			}	
			
		} catch (SQLException e) {
			LOG.error("查询销售单信息失败：", e);
		}
		
		return null;
	}
	
	/**
	 * 初始化客户端配置
	 * @return
	 */
	public static String initD(String id){
		//处理营业员 需要输入工号的情况
		SysOfficeConfigData soc = new SysOfficeConfigData();
		//读取POS配置：售货员是否需要输入工号
		String getGoodsNeedCode = Global.getPosConfigEnv("arm-pos.properties", "pos.sales.get.goods.need.code.module", "false");
		// The value comes from pos.sales.get.goods.need.code.module in arm-pos.properties,
		// defaulting to "false", and tells the client whether a salesperson must enter a staff
		// number.
		soc.setGetGoodsNeedCode(getGoodsNeedCode);
		//返回给客户端拿到是否需要工号的处理策略
		return JSON.toJSONString(JsonResultFactory.success("获取成功",soc));
	}
	/**
	 * 查询物流信息是否存在
	 * @param extSalsNo 外部订单号
	 * @return  0 不存在 ，1 存在
	 */
	public static String queryPreDeliverInfo(String extSalsNo){

		LOG.error("extSalsNo is = " + extSalsNo);
		Connection mySqlConn = null;
		try {

			mySqlConn = DataBaseHelper.getMysqlConn();

			// Both outcomes are success results: data "0" when queryInfoDeliveryType finds no
			// delivery row, and "1" when it finds at least one. Only an exception yields an error
			// result.
			List<GoodsSalesDelivery> deliveryList = DataBaseHelper.queryAll(mySqlConn,GoodsSalesDelivery.class, "GoodsSalesDelivery.queryInfoDeliveryType", new Object[]{extSalsNo});
			LOG.error("deliveryList is"+JSON.toJSONString(deliveryList));
			if(deliveryList == null || deliveryList.isEmpty() ){//返回0
				return JSON.toJSONString(JsonResultFactory.success("获取失败","0"));
			}else{//返回1
				return JSON.toJSONString(JsonResultFactory.success("获取成功","1"));
			}

		}catch ( Exception e){
			LOG.error("查询物流信息是否存在获取失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("获取失败"));
		} finally {
			DataBaseHelper.closeWithoutException(mySqlConn);
		}
	}

	/**
	 * @description 调用有赞提货接口
	 */
	public static String pickPreGoodsSales(PickPreGoodsSalesRequest salesRequest) throws Exception {
	    LOG.error("pickPreGoodsSales 远程调用有赞接口,{}",JSON.toJSONString(salesRequest));
	    try {    		
	        // Posts the request to the remote pickPreGoodsSales service and parses the reply as a
	        // BodyContext with a map body.
	        String result = HttpClientUtils.postMethod("pickPreGoodsSales", salesRequest);
	        BodyContext<Map<String,Object>> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Map<String,Object>>>(){}, new Feature[0]);
	        LOG.error("pickPreGoodsSales,PackageHead：{}",JSON.toJSONString(pkg.getPackageHead()));
	        LOG.error("pickPreGoodsSales,PackageBody：{}",JSON.toJSONString(pkg.getPackageBody()));
	        // A return code other than "0000" is thrown with the remote message, and a null body
	        // is thrown as well.
	        if(!"0000".equals(pkg.getPackageHead().getReturnCode())){
	        	LOG.error("远程调用有赞接口失败:",pkg.getPackageHead().getReturnMsg());
	        	throw new Exception(pkg.getPackageHead().getReturnMsg());
			}
	        Map<String,Object> map = pkg.getPackageBody();
	        if(null == map){
	        	throw new Exception("有赞接口没有返回结果");
	        }
	        // Returns the body's "success" value as a String. submitPreSales relies only on no
	        // exception being thrown.
	        String success = (String) map.get("success");
	        
	        return success;
	    }catch (Exception e){
	        // Every failure, including parse errors, is logged with its stack trace and rethrown
	        // as a plain Exception carrying only the message, which callers show or store.
	        LOG.error("远程调用有赞接口失败",e);
	        throw new Exception(e.getMessage());
	    }
	}	
	
	/**
	 * @description 调用有赞订单详情接口
	 */
	public static String selectPickPreGoodsSales(PickPreGoodsSalesRequest salesRequest) throws Exception {
	    LOG.error("selectPickPreGoodsSales 远程调用有赞订单详情接口,{}",JSON.toJSONString(salesRequest));
	    try {    		
	        // Same reply handling as pickPreGoodsSales, against selectPickPreGoodsSales. Callers
	        // treat a "success" of "1" as already picked up remotely, and any other value,
	        // including null, as not picked up.
	        String result = HttpClientUtils.postMethod("selectPickPreGoodsSales", salesRequest);
	        BodyContext<Map<String,Object>> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Map<String,Object>>>(){}, new Feature[0]);
	        LOG.error("selectPickPreGoodsSales,PackageHead：{}",JSON.toJSONString(pkg.getPackageHead()));
	        LOG.error("selectPickPreGoodsSales,PackageBody：{}",JSON.toJSONString(pkg.getPackageBody()));
	        if(!"0000".equals(pkg.getPackageHead().getReturnCode())){
	        	LOG.error("远程调用有赞订单详情接口失败:",pkg.getPackageHead().getReturnMsg());
	        	throw new Exception(pkg.getPackageHead().getReturnMsg());
			}
	        Map<String,Object> map = pkg.getPackageBody();
	        if(null == map){
	        	throw new Exception("有赞订单详情接口没有返回结果");
	        }
	        String success = (String) map.get("success");
	        
	        return success;
	    }catch (Exception e){
	        LOG.error("远程调用有赞订单详情接口失败",e);
	        throw new Exception(e.getMessage());
	    }
	}
	
	/**
	 * @description 处理有赞销售单的促销及优惠券使用情况
	 */
	public static void addPreGoodsSalesDetailPromotion(Connection connMySql,Connection connH2,String preSalesId,String salesId, User currentUser, GoodsSales goodsSales,List<GoodsSalesDetail> goodsSalesDetailList) throws Exception{
		// 查询销售单号下的所有促销单
		List<PreGoodsSalesDetailPromotion> detailPromotionList = DataBaseHelper.queryAll(connMySql,PreGoodsSalesDetailPromotion.class, "preGoodsSalesDetailPromotion.query", new Object[] { preSalesId });

		// Turns the order's promotion rows into records for the new sale. "discount" rows make
		// main rows, "gift" rows make main and detail rows, "ticket" rows make detail rows, and
		// other types are skipped. Main rows go to H2 and detail rows to MySQL, so both depend on
		// the caller's commits.
		if (CommonUtils.isNotEmptyForList(detailPromotionList)) {

			// 销售单的销售明细转换成 key-value形式的MAP结构
			Map<String, GoodsSalesDetail> goodsSalesDetailMap = new HashMap<String, GoodsSalesDetail>();
			// Sale lines are indexed by mall line number. Every lineNo and giftLineNo that a
			// promotion row points to must be in this map, because the lookups below use the
			// result directly.
			for (GoodsSalesDetail salesDetail : goodsSalesDetailList) {
				if(StringUtils.isNotBlank(salesDetail.getLineNo())){
					goodsSalesDetailMap.put(salesDetail.getLineNo(), salesDetail);
				}		
			}

			// First pass. A discount marks its own line with proFlag "C" and promotionFlag "TRUE".
			// A gift marks the gift line with proFlag "C" and ispromotion "1". These changes are
			// made on the caller's item objects.
			for (PreGoodsSalesDetailPromotion goodsPromotionOut : detailPromotionList) {
				if (goodsPromotionOut.getGiftTicketFlag() != null && (goodsPromotionOut.getGiftTicketFlag().equals("discount"))) {
					GoodsSalesDetail goodsSalesDetail = goodsSalesDetailMap.get(goodsPromotionOut.getLineNo());
					goodsSalesDetail.setProFlag("C");
					goodsSalesDetail.setPromotionFlag("TRUE");
				} else if (goodsPromotionOut.getGiftTicketFlag() != null && goodsPromotionOut.getGiftTicketFlag().equals("gift")) {
					GoodsSalesDetail goodsSalesDetail = goodsSalesDetailMap.get(goodsPromotionOut.getGiftLineNo());
					goodsSalesDetail.setProFlag("C");
					goodsSalesDetail.setIspromotion("1");
				}
			}
			// 已处理的赠品行
			Map<String, GoodsSalesDetail> giftMap = new HashMap<String, GoodsSalesDetail>();

			// 保存全局主促销单
			List<GoodsSalesPromotion> goodsSalesPromotionList = new ArrayList<GoodsSalesPromotion>();
			for (PreGoodsSalesDetailPromotion goodsPromotionOut : detailPromotionList) {
				GoodsSalesPromotion goodsSalesPromotion = new GoodsSalesPromotion();
				GoodsSalesDetail goodsSalesDetail = goodsSalesDetailMap.get(goodsPromotionOut.getLineNo());
				// Discount rows take prices and amount from the promotion row itself. The
				// promotion id comes from the H2 promotion base looked up by code, and an unknown
				// code throws.
				if ("discount".equals(goodsPromotionOut.getGiftTicketFlag())) {
					goodsSalesPromotion.setSalesId(salesId);// S号
					// 默认为完全匹配
					goodsSalesPromotion.setPromotionShare("1");
					goodsSalesPromotion.setSalesDetailId(goodsSalesDetail.getDetailId());
					// 根据Code查询促销ID
					GoodsPromotionBase goodsPromotionBase = DataBaseHelper.queryOne(connH2,GoodsPromotionBase.class, "promotionBase.queryByCode",new Object[] { goodsPromotionOut.getPromotionCode()});
					if (null == goodsPromotionBase) {
						LOG.error("促销信息不存在！ 关联单据号:{} goodsPromotionOut：{}",salesId, goodsPromotionOut);
						throw new Exception("促销信息不存在");
					}

					goodsSalesPromotion.setPromotionId(goodsPromotionBase.getId());
					goodsSalesPromotion.setSalesPrice(goodsPromotionOut.getSalesPrice());
					goodsSalesPromotion.setDealPrice(goodsPromotionOut.getDealPrice());
					goodsSalesPromotion.setSalesNumber(goodsPromotionOut.getAmount());
					goodsSalesPromotion.setMemberId(goodsSales.getMemberId());
					goodsSalesPromotionList.add(goodsSalesPromotion);
				} else if ("gift".equals(goodsPromotionOut.getGiftTicketFlag())) {
					// giftMap is keyed by gift line number, so one gift line yields only one main
					// row. Example: two gift rows pointing to line "3" produce a single row.
					GoodsSalesDetail goodsSalesDetailGiftMapValue = giftMap.get(goodsPromotionOut.getGiftLineNo());
					if (null != goodsSalesDetailGiftMapValue) {
						// 相同赠品行号不再写入
						continue;
					}
					GoodsSalesDetail goodsSalesDetailGift = goodsSalesDetailMap.get(goodsPromotionOut.getGiftLineNo());
					giftMap.put(goodsSalesDetailGift.getLineNo(), goodsSalesDetailGift);

					goodsSalesPromotion.setSalesId(salesId);// S号
					// 默认为完全匹配
					goodsSalesPromotion.setPromotionShare("1");
					goodsSalesPromotion.setSalesDetailId(goodsSalesDetailGift.getDetailId());
					GoodsPromotionBase goodsPromotionBaseGift = DataBaseHelper.queryOne(connH2, GoodsPromotionBase.class, "promotionBase.queryByCode", new Object[] { goodsPromotionOut.getPromotionCode() });
					if (null == goodsPromotionBaseGift) {
						LOG.error("促销信息不存在！ 关联单据号:{} goodsPromotionOut：{}",salesId, goodsPromotionOut);
						throw new Exception("促销信息不存在");
					}

					goodsSalesPromotion.setPromotionId(goodsPromotionBaseGift.getId());
					// Gift main rows take prices and quantity from the gift line, not from the
					// promotion row.
					goodsSalesPromotion.setSalesPrice(goodsSalesDetailGift.getSalesPrice());
					goodsSalesPromotion.setDealPrice(goodsSalesDetailGift.getDealPrice());
					goodsSalesPromotion.setSalesNumber(goodsSalesDetailGift.getSalesNumber());
					goodsSalesPromotion.setMemberId(goodsSales.getMemberId());
					goodsSalesPromotionList.add(goodsSalesPromotion);
				}
			}

			if (CommonUtils.isNotEmptyForList(goodsSalesPromotionList)) {
				for (GoodsSalesPromotion goodsSalesPromotion : goodsSalesPromotionList) {
					List<Object> goodsPromotionArgList = new ArrayList<Object>();
					// The row id is the machine id followed by a sequence of length 5 from
					// PosUtils.
					String seqId = Global.getMachineId() + PosUtils.getSequence(5);

					goodsPromotionArgList.add(seqId);
					goodsPromotionArgList.add(salesId);
					goodsPromotionArgList.add("1");
					goodsPromotionArgList.add(goodsSalesPromotion.getSalesDetailId());
					goodsPromotionArgList.add(goodsSalesPromotion.getPromotionId());
					goodsPromotionArgList.add(goodsSalesPromotion.getSalesPrice());
					goodsPromotionArgList.add(goodsSalesPromotion.getDealPrice());
					goodsPromotionArgList.add(goodsSalesPromotion.getSettleFlag());
					goodsPromotionArgList.add(goodsSalesPromotion.getSalesNumber());
					goodsPromotionArgList.add(goodsSalesPromotion.getMemberId());
					goodsPromotionArgList.add(currentUser.getId());
					goodsPromotionArgList.add(Global.getCurDateTime());
					goodsPromotionArgList.add(currentUser.getId());
					goodsPromotionArgList.add(Global.getCurDateTime());
					goodsPromotionArgList.add(null);
					goodsPromotionArgList.add("0");
					CommonUtils.logPromotionAndTicket("GoodsSaleSPromotion.insert",goodsPromotionArgList);
					DataBaseHelper.save(connH2, "GoodsSaleSPromotion.insert", goodsPromotionArgList.toArray());
				}
			}

			// 保存全局副促销单
			List<GoodsSalesPromotionDetail> goodsSalesPromotionDetailList = new ArrayList<GoodsSalesPromotionDetail>();
			for (PreGoodsSalesDetailPromotion goodsPromotionOut : detailPromotionList) {
				GoodsSalesDetail goodsSalesDetail = goodsSalesDetailMap.get(goodsPromotionOut.getLineNo());
				GoodsSalesPromotionDetail goodsSalesPromotionDetail = new GoodsSalesPromotionDetail();
				// A ticket row needs a ticket number, and that number must resolve to a ticket
				// instance on MySQL; if either is missing, the method throws.
				if (goodsPromotionOut.getGiftTicketFlag() != null && goodsPromotionOut.getGiftTicketFlag().equals("ticket")) {
					if(StringUtils.isBlank(goodsPromotionOut.getTicketNo())) {
						LOG.error("促销类型为用券且没有券码 关联单据号:{} goodsPromotionOut：{}",salesId, goodsPromotionOut);
						throw new Exception("券码不能为空");
					}
					
					// 根据券号码，查询实例优惠券表数据
					GoodsTicket goodsTicket = DataBaseHelper.queryOne(connMySql, GoodsTicket.class,"GoodsTicketByNo.query", new Object[] { goodsPromotionOut.getTicketNo() });
					if (null == goodsTicket) {
						LOG.error("实例优惠券信息不存在！ 关联单据号:{} goodsPromotionOut：{}",salesId, goodsPromotionOut);
						throw new Exception("优惠券信息不存在");
					}
					
					goodsSalesPromotionDetail.setSalesId(salesId);
					goodsSalesPromotionDetail.setSalesNo(salesId);
					goodsSalesPromotionDetail.setSalesdepartId(currentUser.getOfficeId());
					goodsSalesPromotionDetail.setType("ticket");
					goodsSalesPromotionDetail.setSalesDetailId(goodsSalesDetail.getDetailId());
					goodsSalesPromotionDetail.setTicketId(goodsTicket.getId());
					goodsSalesPromotionDetail.setGoodsId(goodsSalesDetail.getGoodsId());
					goodsSalesPromotionDetail.setSalesPrice(goodsSalesDetail.getSalesPrice());
					goodsSalesPromotionDetail.setDealPrice(goodsSalesDetail.getDealPrice());
					goodsSalesPromotionDetail.setSalesNumber(goodsSalesDetail.getSalesNumber());
					
					
					// 查询使用该券的销售明细
					for (GoodsSalesDetail goodsSalesDetailCondTicket : goodsSalesDetailList) {
						// The share detail is the first sale line that used this ticket. Without
						// such a line, it stays unset.
						if (goodsTicket.getId().equals(goodsSalesDetailCondTicket.getTicketId())) {
							goodsSalesPromotionDetail.setShareDetailId(goodsSalesDetailCondTicket.getDetailId());
							break;
						}
					}
					// OTO数字取负
					goodsSalesPromotionDetail.setShareMoney(goodsPromotionOut.getShareMoney() * -1);
					// The ticket share set just above is negated. Example: 500 is stored as -500.
					goodsSalesPromotionDetailList.add(goodsSalesPromotionDetail);
				} else if (goodsPromotionOut.getGiftTicketFlag() != null	&& goodsPromotionOut.getGiftTicketFlag().equals("gift")) {
					GoodsSalesDetail goodsSalesDetailGift = goodsSalesDetailMap.get(goodsPromotionOut.getGiftLineNo());

					GoodsPromotionBase goodsPromotionBaseDetailGift = DataBaseHelper.queryOne(connH2, GoodsPromotionBase.class, "promotionBase.queryByCode", new Object[] { goodsPromotionOut.getPromotionCode() });
					if (null == goodsPromotionBaseDetailGift) {
						LOG.error("促销信息不存在！ 关联单据号:{} goodsPromotionOut2：{}",salesId, goodsPromotionOut);
						throw new Exception("促销信息不存在");
					}
					goodsSalesPromotionDetail.setPromotionId(goodsPromotionBaseDetailGift.getId());
					goodsSalesPromotionDetail.setSalesId(salesId);
					goodsSalesPromotionDetail.setSalesNo(salesId);
					goodsSalesPromotionDetail.setSalesdepartId(currentUser.getOfficeId());
					goodsSalesPromotionDetail.setType("gift");
					goodsSalesPromotionDetail.setSalesDetailId(goodsSalesDetail.getDetailId());
					goodsSalesPromotionDetail.setGoodsId(goodsSalesDetail.getGoodsId());
					goodsSalesPromotionDetail.setSalesPrice(goodsSalesDetail.getSalesPrice());
					goodsSalesPromotionDetail.setDealPrice(goodsSalesDetail.getDealPrice());
					goodsSalesPromotionDetail.setSalesNumber(goodsSalesDetail.getSalesNumber());
					goodsSalesPromotionDetail.setShareDetailId(goodsSalesDetailGift.getDetailId());
					goodsSalesPromotionDetail.setShareMoney(goodsPromotionOut.getShareMoney());
					goodsSalesPromotionDetailList.add(goodsSalesPromotionDetail);
				}
			}

			// 促销保存(Promotion_detail)

			if (CommonUtils.isNotEmptyForList(goodsSalesPromotionDetailList)) {
				// 副单集合
				for (GoodsSalesPromotionDetail promotionDetail : goodsSalesPromotionDetailList) {
					List<Object> goodsPromotionDetailArgList = new ArrayList<Object>();
					String seqId = Global.getMachineId() + PosUtils.getSequence(5);
					goodsPromotionDetailArgList.add(seqId);
					goodsPromotionDetailArgList.add(promotionDetail
							.getSalesId());
					goodsPromotionDetailArgList.add(promotionDetail
							.getSalesNo());
					goodsPromotionDetailArgList.add(promotionDetail
							.getSalesdepartId());
					goodsPromotionDetailArgList.add(promotionDetail.getType());
					goodsPromotionDetailArgList.add(promotionDetail
							.getSalesDetailId());
					goodsPromotionDetailArgList.add(promotionDetail
							.getPromotionId());
					goodsPromotionDetailArgList.add(promotionDetail
							.getTicketId());
					goodsPromotionDetailArgList.add(promotionDetail
							.getGoodsId());
					goodsPromotionDetailArgList.add(promotionDetail
							.getSalesPrice());
					goodsPromotionDetailArgList.add(promotionDetail
							.getDealPrice());
					goodsPromotionDetailArgList.add(promotionDetail
							.getSalesNumber());
					goodsPromotionDetailArgList.add(promotionDetail
							.getShareDetailId());
					goodsPromotionDetailArgList.add(promotionDetail
							.getShareMoney());
					goodsPromotionDetailArgList.add(currentUser.getId());
					goodsPromotionDetailArgList.add(Global.getCurDateTime());
					goodsPromotionDetailArgList.add(currentUser.getId());
					goodsPromotionDetailArgList.add(Global.getCurDateTime());
					goodsPromotionDetailArgList.add("0");
					// Logged, then saved through connMySql, unlike the main rows, which went to
					// H2.
					CommonUtils.logPromotionAndTicket("GoodsSalesPromotionDetail.insert",goodsPromotionDetailArgList);
					// 保存副单信息到数据库
					DataBaseHelper.save(connMySql,"GoodsSalesPromotionDetail.insert", goodsPromotionDetailArgList.toArray());
				}
			}
		}
	}
}
