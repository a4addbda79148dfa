/*
 * Implements deposits at the point of sale: goods from a paid sale are left in a store, and the
 * customer picks them up later, possibly at another store. Most public methods take JSON strings
 * from the client and read or write a remote MySQL database and a local H2 database through
 * DataBaseHelper. They return a JsonResultFactory envelope serialized with fastjson. Some lookups
 * are forwarded to remote services through HttpClientUtils instead, and a "0000" return code from
 * those becomes a success. The two main writing flows, deposit and pickup, check the sale,
 * payment, quantities and security codes, insert deposit or pick rows, adjust local stock and the
 * store, brand and kind deposit quotas, and commit H2 before MySQL.
 */
package com.belbelio.pos.deposit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.pojo.BusinessGroupPojo;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.entity.MsGoodsTakeOutDetailRels;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.PromotionUtils;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtendUtils;
import com.belbelio.pos.goods.enums.BottomCodeVerifyModeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.service.SysParam;
import org.apache.commons.beanutils.BeanUtils;
import com.belbelio.pos.deposit.pojo.GoodsSalesDepositPojo;
import org.apache.commons.collections4.CollectionUtils;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.o2o.PreGoodsSales;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import com.belbelio.pos.goods.PreSalesOrderUtils;
import com.belbelio.pos.promotion.GoodsDetailValue;
import java.util.HashSet;
import java.util.Set;
import com.belbelio.pos.msmember.MsSendGoodsOrderDef;
import java.util.Comparator;
import com.belbelio.pos.deposit.pojo.BusinessGroupShopPojo;

public class DepositSalesUtils {
	private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);

	public static final String MEMBERPAY = "memberpay";//储值支付
	public static final String MEMBERCREDIT = "membercredit";//虚拟折扣
	public static final String CASH = "cash";//现金支付
	public static final String CARDPAY = "card_pay";//刷卡支付
	public static final String STATICCODEPAY = "static_code_pay";//扫描条码付款码支付
	/**
	 * Builds the detail view of one deposit from a single MySQL connection: the header, the lines
	 * with their in-progress pick quantity, optional security codes, and the past pick records. A
	 * null salesNo, a missing header or an empty line list each return an error envelope instead
	 * of throwing. The finally block closes the connection on every path.
	 */
	public static String queryDepositSalesDetailBySalesNO(String salesNo){
		Connection conn = null;
		try {
			if(null == salesNo){
				return JSON.toJSONString(JsonResultFactory.error("寄存单号为空"));
			}
			conn = DataBaseHelper.getMysqlConn();

			GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(
					conn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query",
					new Object[] { salesNo });

			if(goodsSalesDeposit==null){
				return JSON.toJSONString(JsonResultFactory.error("未查询到寄存单据"));
			}
			List<GoodsSalesDepositDetail> GoodsSalesDepositDetailList = DataBaseHelper
					.queryAll(conn, GoodsSalesDepositDetail.class,
							"DepositGoodsalesDetails.query", new Object[] { salesNo });

			if(GoodsSalesDepositDetailList==null||GoodsSalesDepositDetailList.isEmpty()){
				return JSON.toJSONString(JsonResultFactory.error("未查询到寄存单据明细"));
			}
			// Every line starts at zero, so a line with no matching in-progress pick row reports 0
			// instead of null.
			GoodsSalesDepositDetailList.forEach(v -> {
				v.setPickingNumber(0L);
			});
			// Each line id is escaped, wrapped in single quotes and joined with commas to fill the
			// {0} IN-list slot of the SQL template; ids A and B become 'A','B'. A quote inside an
			// id is doubled so it stays inside its literal.
			String salesDetailIds = GoodsSalesDepositDetailList.stream().map(v->"'".concat(escapeSqlLiteral(v.getId())).concat("'")).collect(Collectors.joining(","));
			//商品取货数量查询
			String goodsSalesDepositDetailSql = DataBaseHelper.getSql("goodsSalesDepositDetail.picking.selectBySalesId");
			goodsSalesDepositDetailSql = goodsSalesDepositDetailSql.replace("{0}",salesDetailIds);
			// The ids are already written into the SQL text, and salesNo is bound as the
			// positional parameter.
			List<MsGoodsTakeOutDetailRels> goodsSalesDetailList = DataBaseHelper.queryAll(
					conn, MsGoodsTakeOutDetailRels.class, goodsSalesDepositDetailSql,
					new Object[] { salesNo });
			if(CommonUtils.isNotEmptyForList(goodsSalesDetailList)){
				// Each line takes the quantity of the first rels row with the same detail id; the
				// break means later rows for that id are ignored.
				for(GoodsSalesDepositDetail goodsSalesDepositDetail : GoodsSalesDepositDetailList){
					for(MsGoodsTakeOutDetailRels msGoodsTakeOutDetailRels : goodsSalesDetailList){
						if(goodsSalesDepositDetail.getId().equals(msGoodsTakeOutDetailRels.getSalesDetailId())){
							goodsSalesDepositDetail.setPickingNumber(msGoodsTakeOutDetailRels.getGoodsNumber());
							break;
						}
					}
				}
			}

			// Security-code data is attached only when the POS property security.code.flag is
			// exactly "true"; the default "false" and any other value skip it.
			String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
			if ("true".equals(securityCodeFlag)) {
				for (GoodsSalesDepositDetail detail : GoodsSalesDepositDetailList) {
					GoodsBottomCodeUtils.setBottomCodeByDetail(detail);
				}
			}

			Map<String, Object> map = new HashMap<>();
			map.put("goodssales", goodsSalesDeposit);
			map.put("goodssalesDetail", GoodsSalesDepositDetailList);

			List<GoodsSalesDepositPick> GoodsSalesDepositPickList = DataBaseHelper
					.queryAll(conn, GoodsSalesDepositPick.class,
							"DepositGoodsalesPick.query", new Object[] { salesNo });
			// Empty or null line lists were already rejected above, so this else branch is the one
			// taken, and whatever the pick query returned, even an empty list, goes under
			// goodssalesPick.
			if(GoodsSalesDepositDetailList==null||GoodsSalesDepositDetailList.isEmpty()){

			}else{

				map.put("goodssalesPick", GoodsSalesDepositPickList);
			}
			return JSON.toJSONString(JsonResultFactory.success("查询寄存单据成功", map));
		} catch (Exception e) {
			LOG.error("查询寄存单据详情失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("查询寄存单据详情失败"));
		} finally{
			try {
				// DbUtils.close ignores a null connection, so a return made before the connection
				// opened still passes through here without error.
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}

	/**
	 * 查询寄存单据信息
	 * @param goodsCondtion
	 * @param searchSalesNo
	 * @param officeId
	 * @param salesStatus
	 * @param desShopType
	 * @param beginTime
	 * @param endTime
	 * @param pageNo
	 * @param pageSize
	 * @param tooltipFlag
	 * @return
	 */
	public static String queryDepositSalesInfo( String goodsCondtion, String searchSalesNo,String officeId,
												String salesStatus,String desShopType,String beginTime,String endTime ,
												int pageNo, int pageSize,boolean tooltipFlag ){
		// Lists deposits for the list screen. It refuses to run when the machine date check fails.
		// It then queries either by free text (paged) or by an exact member phone or deposit
		// number. Finally it drops unpaid deposits and, for cross-store searches, deposits this
		// store may not hand out.
		Connection conn = null;
		try {
			String retMsg = Global.checkMachineDate();
			if (!"true".equals(retMsg)) {
				return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
			}
			conn = DataBaseHelper.getMysqlConn();

			// The shop row supplies this store's shop type, which only the pick-store type "1"
			// filter below uses.
			Shop shop = DataBaseHelper.queryOne(conn, Shop.class, "shop.query", new Object[]{officeId});

			// allShop and all become the literal "ALL" marker when every shop or every status is
			// wanted, and they are bound next to the real values in the SQL templates.
			String allShop="";
			if( "1".equals(desShopType) ){
				allShop = "ALL";
			}
			String all="";
			if( null==salesStatus || "".equals(salesStatus) ){
				all="ALL";
			}
			// A cross-store search (desShopType "1") that gives no phone or deposit number is
			// refused before any list query runs.
			if( "1".equals(desShopType) && StringUtils.isNullOrEmpty(searchSalesNo)){
				return JSON.toJSONString(JsonResultFactory.error("跨店查询寄存单据，必须输入会员手机号/寄存单号"));
			}

			// 寄存单据列表
			List<GoodsSalesDeposit> goodsSalesDepositList = new ArrayList<>();
			// An empty goods condition becomes the "ALL" marker. Otherwise it is wrapped for a
			// LIKE match, so "milk" becomes "%milk%". The same value then fills four placeholders.
			if( StringUtils.isNullOrEmpty(goodsCondtion)){
				goodsCondtion = "ALL";
			}else{
				goodsCondtion = "%".concat(goodsCondtion).concat("%");
			}
			// Without a search number the list is paged with pageNo and pageSize; with one,
			// queryAll returns every match and the paging arguments are not used.
			if( StringUtils.isNullOrEmpty(searchSalesNo) ){
				String sqlKey = "GoodsSalesDepositList.query";
				goodsSalesDepositList = DataBaseHelper.findPage(conn, GoodsSalesDeposit.class,sqlKey, pageNo, pageSize, officeId, salesStatus, all, beginTime,endTime,goodsCondtion,goodsCondtion,goodsCondtion,goodsCondtion);
			}else{

				String sqlKey = "GoodsSalesDepositSearch.query";
				// searchSalesNo is bound four times, once for each placeholder that compares it,
				// followed by the office, shop marker, status and goods-text arguments.
				goodsSalesDepositList = DataBaseHelper.queryAll(conn, GoodsSalesDeposit.class,sqlKey, new Object[]{searchSalesNo,searchSalesNo,searchSalesNo,searchSalesNo, officeId, allShop, salesStatus, all,goodsCondtion,goodsCondtion,goodsCondtion,goodsCondtion});
			}
			//过滤不符合条件的寄存单据
			if( !goodsSalesDepositList.isEmpty() ){
				// Rows are removed through the iterator so the list can shrink while it is being
				// scanned.
				Iterator<GoodsSalesDeposit> it = goodsSalesDepositList.iterator();
				while( it.hasNext() ){
					GoodsSalesDeposit item = it.next();
					//可提货门店类型
					String itemDesShopType = item.getDesShopType();
					String itemDesShopValue = item.getDesShopValue();
					//是否支付
					if(!StringUtils.isNullOrEmpty(item.getPayStatus())&&!"1".equals(item.getPayStatus())){
						it.remove();
						continue;
					}
					// Pick-store rules apply only to cross-store searches; a same-store search
					// keeps every paid deposit.
					if( "1".equals(desShopType) ){
						//提货类型
						if(StringUtils.isNullOrEmpty(itemDesShopType)){
							it.remove();
							//不可提货的寄存单据
						}else if("0".equals(itemDesShopType)){
							//判断寄存单据是否可在当前店铺提货
							if( !officeId.equals(item.getSalesdepartId()) ){
								it.remove();
								//不符合条件的寄存单据
							}
						}else if("2".equals(itemDesShopType)){
							// Type "2" stores a list of shop ids, and PromotionUtils.isContains
							// decides whether officeId is one of them.
							if( !PromotionUtils.isContains(itemDesShopValue, officeId) ){
								it.remove();
								//不符合条件的寄存单据
							}
						}else if("3".equals(itemDesShopType)){

							// Type "3" stores comma-separated business-group ids. An empty value
							// drops the deposit; otherwise the shops of those groups are loaded
							// and searched for officeId.
							if(StringUtils.isNullOrEmpty(itemDesShopValue)){
								it.remove();
							}else{
								boolean containFlag = false;
								String [] str = itemDesShopValue.split(",");
								StringBuilder sb = new StringBuilder();
								// One ? is built per group id, so "g1,g2" gives "?,?" in the {0}
								// slot, and the two ids are bound in the same order.
								for (int i = 0; i < str.length; i++){
									if (i!=0){
										sb.append(",");
									}
									sb.append("?");
								}
								// With an empty officeId the group query is skipped and
								// containFlag stays false, so the deposit is removed.
								if (sb.length()>0&&!StringUtils.isNullOrEmpty(officeId)){
									String shopSql = DataBaseHelper.getSql("sysBusinessGroupShop.query");
									shopSql = shopSql.replace("{0}",sb.toString());
									Object[] shopParams = new Object[str.length];
									// The split ids are copied into the Object[] that the query
									// call takes as its parameters.
									System.arraycopy(str, 0, shopParams, 0, str.length);
									List<BusinessGroupPojo> groupPojoList = DataBaseHelper.queryAll(conn, BusinessGroupPojo.class,shopSql, shopParams);
									if (CommonUtils.isNotEmptyForList(groupPojoList)){
										for (BusinessGroupPojo groupPojo : groupPojoList){
											if (officeId.equals(groupPojo.getShopId())){
												containFlag = true;
												break;
											}
										}
									}
								}
								if (!containFlag){
									it.remove();
								}
							}
						}else if( "1".equals(itemDesShopType) ){
							// Type "1" stores allowed shop types, compared with the current
							// store's type from the shop row loaded earlier.
							if( !PromotionUtils.isContains(itemDesShopValue, shop.getShopType()) ){
								it.remove();
								//不符合条件的寄存单据
							}
						}
					}
				}
			}

			// An empty result is an error only when tooltipFlag is set; otherwise a success
			// envelope carrying an empty list is returned.
			if( goodsSalesDepositList.isEmpty() ){
				if( tooltipFlag ){
					return JSON.toJSONString(JsonResultFactory.error("没有查到满足条件的寄存单据,请重新选择条件查询!"));
				}
			}

			Map<String,Object> map = new HashMap<>();
			map.put("goodssales", goodsSalesDepositList);
			return JSON.toJSONString(JsonResultFactory.success("查询寄存单据成功", map));
		} catch (Exception e) {
			LOG.error("查询寄存单据详情失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("查询寄存单据失败"));
		} finally{
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}

	/**
	 * 获取门店指定的寄存商品
	 * @param memberPhoneOrNo
	 * @param goodsInfo
	 * @return
	 */
	public static String queryDepositGoodsInfo(String memberPhoneOrNo, String goodsInfo,String brandsCondtion,String kindsCondtion){
		// Forwards member and goods filters with GET to the remote
		// queryMsDepositGoodsInfoBYGoodsIdOfficeIdApp service, adding this store's office id and
		// the fixed channel POS. The current user is read before the try block, so it must be
		// present in the Global context.
		Map<String,String> paramsMap = new HashMap<>();
		User currentUser = (User) Global.getContext("currentUser");
		paramsMap.put("officeId", currentUser.getOfficeId());  //门店工号
		paramsMap.put("memberPhoneOrNo", memberPhoneOrNo);  //会员信息 手机号/卡号
		paramsMap.put("pickChannelId", "POS");
		paramsMap.put("goodsInfo", goodsInfo);  //商品信息 SPU码/SKU码
		paramsMap.put("brandsCondtion", brandsCondtion);
		paramsMap.put("kindsCondtion", kindsCondtion);
		try {
			String result = HttpClientUtils.getMethod("queryMsDepositGoodsInfoBYGoodsIdOfficeIdApp", paramsMap);
			// The reply is parsed as a BodyContext with a string-map body. Return code "0000"
			// becomes a success carrying the server's message and body; any other code becomes an
			// error with the server's message.
			BodyContext<Map<String,String>> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Map<String,String>>>() {}, new Feature[0]) ;
			if( "0000".equals(pkg.getPackageHead().getReturnCode()) ){
				return JSON.toJSONString(JsonResultFactory.success(pkg.getPackageHead().getReturnMsg(), pkg.getPackageBody()));
			}
			LOG.error("img info {}", JSON.toJSONString(pkg));
			return JSON.toJSONString(JsonResultFactory.error(pkg.getPackageHead().getReturnMsg()));
		} catch (Exception e) {
			LOG.error("获取门店寄存商品失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("获取门店寄存商品失败"));
		}
	}

	//门店提货页面---查询提货商品数量
	public static String findGoodsSalesDepositBySalesId(String memberId, String goodsId){
		// Same GET pattern as the goods query, against findGoodsSalesDepositBySalesId. It sends
		// the member id rather than a phone, and the single goodsId under the key goodsIds.
		Map<String,String> paramsMap = new HashMap<>();
		User currentUser = (User) Global.getContext("currentUser");
		paramsMap.put("officeId", currentUser.getOfficeId());
		paramsMap.put("memberId", memberId);
		paramsMap.put("pickChannelId", "POS");
		paramsMap.put("goodsIds", goodsId);

		try {
			BodyContext<Map<String,String>> pkg = JSON.parseObject(HttpClientUtils.getMethod("findGoodsSalesDepositBySalesId", paramsMap), new TypeReference<BodyContext<Map<String,String>>>() {}, new Feature[0]) ;
			if( "0000".equals(pkg.getPackageHead().getReturnCode()) ){
				return JSON.toJSONString(JsonResultFactory.success(pkg.getPackageHead().getReturnMsg(), pkg.getPackageBody()));
			}
			LOG.error("img info {}", JSON.toJSONString(pkg));
			return JSON.toJSONString(JsonResultFactory.error(pkg.getPackageHead().getReturnMsg()));
		} catch (Exception e) {
			LOG.error("获取门店寄存商品失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("获取门店寄存商品失败"));
		}
	}

	/**
	 * 门店提货
	 * @param salesInfoJson
	 * @param pickGoodsListJson
	 * @param memberMobile
	 * @param pickShopCode
	 * @param depositGuideNo
	 */
	public static String depositPickingUp(String salesInfoJson, String pickGoodsListJson, String memberMobile,String pickShopCode,String depositGuideNo) {
		// Sends a store pickup to the remote depositPickingUp service by POST. The picked lines
		// travel as goodsBaseList, every security-code list in salesInfo is regrouped into one
		// BottomCodeBatchGoodsRequest per goods id, and isVerifyBottomCodeFlag is sent as false.
		Map<String,Object> paramsMap = new HashMap<>();
		List<GoodsSalesDepositDetail> pickGoodsList = JSON.parseArray(pickGoodsListJson, GoodsSalesDepositDetail.class);
		GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);

		// 处理获取需要提货的包含防伪码的商品信息
		List<BottomCodeBatchGoodsRequest> deliverySubjectGoodsList = new ArrayList<>();
		Map<String, List<GoodsSalesDetailExtend>> goodsSalesDetailSecurityMap = new HashMap<>();
		// When salesInfoJson parses to null, deliverySubjectGoodsList stays empty and the request
		// carries no codes.
		if (salesInfo != null) {
			goodsSalesDetailSecurityMap = salesInfo.getGoodsSalesDetailSecurityList();
			// Each map entry becomes one request keyed by the goods id; a map {G1:[c1,c2]} gives
			// one request for G1 holding two code entries.
			for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : goodsSalesDetailSecurityMap.entrySet()) {
				String key = entry.getKey();
				List<GoodsSalesDetailExtend> valueList = entry.getValue();
				BottomCodeBatchGoodsRequest bottomCodeBatchGoodsRequest = new BottomCodeBatchGoodsRequest();
				bottomCodeBatchGoodsRequest.setGoodsId(key);
				bottomCodeBatchGoodsRequest.setSeriesSecurityList(valueList);
				deliverySubjectGoodsList.add(bottomCodeBatchGoodsRequest);
			}
		}

		paramsMap.put("memberMobile", memberMobile);  //会员手机号
		paramsMap.put("guideNo", depositGuideNo);  // 寄存编号
		paramsMap.put("channel", "POS");  //取货渠道
		paramsMap.put("pickType", "0");  //提货类型
		paramsMap.put("pickShopCode",pickShopCode);//取货门店
		paramsMap.put("goodsBaseList", pickGoodsList);  //商品基本信息
		paramsMap.put("deliverySubjectGoodsList", deliverySubjectGoodsList);
		paramsMap.put("isVerifyBottomCodeFlag", false);
		try {
			String resultInter = HttpClientUtils.postMethod("depositPickingUp", paramsMap);
			BodyContext<JSONObject> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<JSONObject>>() {}, new Feature[0]);
			// A code other than "0000" is logged and its message returned as the error; on success
			// the remote body is returned as a JSONObject.
			if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
				LOG.error("调用取货接口失败：" + pkg.getPackageHead().getReturnMsg());
				return JSON.toJSONString(JsonResultFactory.error(pkg.getPackageHead().getReturnMsg()));
			}
			return JSON.toJSONString(JsonResultFactory.success("取货成功", pkg.getPackageBody()));
		} catch (Exception e) {
			LOG.error("调用取货接口失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("调用取货接口失败"));
		}
	}

	/**
	 * 查询寄存卡取货日志记录
	 * @param memberPhoneOrNo
	 * @param takeOutId
	 * @param goodsInfo
	 * @param pickDateStart
	 * @param pickDateEnd
	 * @return
	 */
	public static String findDepositPickLog(String memberPhoneOrNo, String takeOutId,String goodsInfo,String pickDateStart, String pickDateEnd){
		// Queries pickup history remotely by member, pick order, goods text and pick-date range,
		// scoped to this store's office id. The reply is mapped the same way as in the other GET
		// helpers.
		Map<String,String> paramsMap = new HashMap<>();
		User currentUser = (User) Global.getContext("currentUser");
		paramsMap.put("officeId", currentUser.getOfficeId());
		paramsMap.put("memberPhoneOrNo", memberPhoneOrNo);  // 会员账户
		paramsMap.put("takeOutId", takeOutId);  //取货单号
		paramsMap.put("goodsInfo", goodsInfo);  //商品信息
		paramsMap.put("pickDateStart", pickDateStart);  //提货日期 起始
		paramsMap.put("pickDateEnd", pickDateEnd);  //提货日期 截止
		try {
			BodyContext<Map<String,String>> pkg = JSON.parseObject(HttpClientUtils.getMethod("findDepositPickLog", paramsMap), new TypeReference<BodyContext<Map<String,String>>>() {}, new Feature[0]) ;
			if( "0000".equals(pkg.getPackageHead().getReturnCode()) ){
				return JSON.toJSONString(JsonResultFactory.success(pkg.getPackageHead().getReturnMsg(), pkg.getPackageBody()));
			}
			LOG.error("findDepositPickLog pkg {}", JSON.toJSONString(pkg));
			return JSON.toJSONString(JsonResultFactory.error(pkg.getPackageHead().getReturnMsg()));
		} catch (Exception e) {
			LOG.error("查询取货日志失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("查询取货记录失败"));
		}

	}

	/**
	 * Prepares a value for placement between single quotes in SQL text. Backslashes are doubled
	 * and single quotes doubled, so a'b\c becomes a''b\\c. Null becomes an empty string, which the
	 * caller's quotes turn into an empty literal.
	 */
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}



    /**
     * 领取记录查询
     */
    public static String findDepositPickLogDetail(String takeOutId, String pickDate) {
        // Fetches the lines of one pick order for a given pick date from the remote
        // findDepositPickLogDetail service, mapping the reply like the other helpers.
        Map<String, String> paramsMap = new HashMap<>();
        User currentUser = (User) Global.getContext("currentUser");
        paramsMap.put("officeId", currentUser.getOfficeId());
        paramsMap.put("takeOutId", takeOutId);
        paramsMap.put("pickDate", pickDate);
        try {
            String responseStr = HttpClientUtils.getMethod("findDepositPickLogDetail", paramsMap);
            BodyContext<Map<String, String>> pkg = JSON.parseObject(responseStr, new TypeReference<BodyContext<Map<String, String>>>() { });
            if ("0000".equals(pkg.getPackageHead().getReturnCode())) {
                return JSON.toJSONString(JsonResultFactory.success(pkg.getPackageHead().getReturnMsg(), pkg.getPackageBody()));
            }else {
                LOG.error("findDepositPickLogDetail pkg {}", JSON.toJSONString(pkg));
                return JSON.toJSONString(JsonResultFactory.error(pkg.getPackageHead().getReturnMsg()));
            }
        } catch (Exception e) {
            LOG.error("查询取货日志失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询取货记录失败"));
        }
    }

    /**
     * 查询领取记录打印明细
     */
    public static String findDepositPickLogPrintDetail(String takeOutId, String pickDate) {
        // Print variant of the pick-detail lookup. On a non-"0000" reply it neither logs nor
        // forwards the server message; it returns a fixed error text.
        Map<String, String> paramsMap = new HashMap<>();
        User currentUser = (User) Global.getContext("currentUser");
        paramsMap.put("officeId", currentUser.getOfficeId());
        paramsMap.put("takeOutId", takeOutId);
        paramsMap.put("pickDate", pickDate);
        try {
            String responseStr = HttpClientUtils.getMethod("findDepositPickLogPrintDetail", paramsMap);
            BodyContext<Map<String, String>> pkg = JSON.parseObject(responseStr, new TypeReference<BodyContext<Map<String, String>>>() { });
            if ("0000".equals(pkg.getPackageHead().getReturnCode())) {
                return JSON.toJSONString(JsonResultFactory.success(pkg.getPackageHead().getReturnMsg(), pkg.getPackageBody()));
            }else {
                return JSON.toJSONString(JsonResultFactory.error("查询取货记录打印明细失败"));
            }
        } catch (Exception e) {
            LOG.error("查询取货日志打印明细失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询取货记录打印明细失败"));
        }
    }


	/**
	 * 单条保存防伪码
	 * 
	 * @param connH2DB
	 * @param mysqlConn
	 * @param goodsSalesDetailId
	 * @param salesId
	 * @param goodsId
	 * @param salesPrice
	 * @param dealPrice
	 * @param guidId
	 * @param machineId
	 * @param cashierId
	 * @param type
	 * @param date
	 * @param salesDepartId
	 * @param delFlag
	 * @param goodsSalesDetailExtendList
	 * @param memberId
	 * @throws Exception
	 */
	public static void saveSecurityCode(Connection connH2DB, Connection mysqlConn, String goodsSalesDetailId,
			String salesId, String goodsId, String salesPrice, String dealPrice, String guidId, String machineId,
			String cashierId, String type, String date, String salesDepartId, String delFlag,
			List<GoodsSalesDetailExtend> goodsSalesDetailExtendList,String memberId) throws Exception {
		// Writes one goodsSalesDetailExtend row per code entry, then stamps the new id and the
		// owning sale, detail and goods onto each entry. That write-back lets later steps, such as
		// saveGoodsDepositPickExtendInfo, refer to these rows. An empty list writes nothing.
		if (!goodsSalesDetailExtendList.isEmpty()) {
			User currentUser = (User) Global.getContext("currentUser");
			// count starts at 1 and is appended to each generated id, so every row in one call
			// gets its own suffix.
			int count = 1;
			// invQuantity is a local countdown of stock available to sales-type entries; it starts
			// at 0 when the goods has no stock-control row.
			long invQuantity = 0;
			GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
			if (null != goodInvCtrl) {
				// Manage mode "2" starts the countdown at 999999 rather than the stored quantity.
				if ("2".equals(goodInvCtrl.getManageMode())) {
					invQuantity = 999999;
				} else {
					invQuantity = goodInvCtrl.getQuantity();
				}
			}
			for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
				List<Object> saleDetailsExtendList = new ArrayList<Object>();
				String id = "E" + PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 3) + count;
				// Values are added in the column order of the goodsSalesDetailExtend.insert
				// statement; adding, removing or reordering one shifts every later column.
				saleDetailsExtendList.add(id);
				saleDetailsExtendList.add(salesId);
				saleDetailsExtendList.add(goodsSalesDetailId);
				// An empty series number is stored as null, not as an empty string.
				if (StringUtils.isNullOrEmpty(goodsSalesDetailExtend.getSeriesNumber())) {
					saleDetailsExtendList.add(null);
				} else {
					saleDetailsExtendList.add(goodsSalesDetailExtend.getSeriesNumber());
				}
				saleDetailsExtendList.add(goodsSalesDetailExtend.getSecurityCode());
				saleDetailsExtendList.add(salesDepartId);
				saleDetailsExtendList.add(cashierId);
				saleDetailsExtendList.add(guidId);
				saleDetailsExtendList.add(machineId);
				saleDetailsExtendList.add(goodsId);
				saleDetailsExtendList.add(null);
				saleDetailsExtendList.add(null);
				saleDetailsExtendList.add(type);
				saleDetailsExtendList.add(null);
				saleDetailsExtendList.add(currentUser.getId());
				saleDetailsExtendList.add(date);
				saleDetailsExtendList.add(currentUser.getId());
				saleDetailsExtendList.add(date);
				saleDetailsExtendList.add(null);
				saleDetailsExtendList.add(delFlag);
				saleDetailsExtendList.add(goodsSalesDetailExtend.getOriSalesNo());
				saleDetailsExtendList.add(goodsSalesDetailExtend.getOriDetailId());
				saleDetailsExtendList.add(goodsSalesDetailExtend.getOrderType());
				saleDetailsExtendList.add(goodsSalesDetailExtend.getRecordFlag());
				saleDetailsExtendList.add(goodsSalesDetailExtend.getPickId());
				// 销售类记录：库存足够记 "0"，否则记 "1"
				if ("sales".equals(goodsSalesDetailExtend.getOrderType())) {
					if (invQuantity >= 1) {
						saleDetailsExtendList.add("0");
					} else {
						saleDetailsExtendList.add("1");
					}
					invQuantity = invQuantity - 1;
				} else {
					saleDetailsExtendList.add(null);
				}
				saleDetailsExtendList.add(memberId);
				// Each row is saved on the caller's MySQL connection as soon as it is built; this
				// method does not commit.
				DataBaseHelper.save(mysqlConn, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());
				count++;
				// Writing back the generated id is what lets the pick-extend detail rows reference
				// this record.
				goodsSalesDetailExtend.setId(id);
				goodsSalesDetailExtend.setSalesId(salesId);
				goodsSalesDetailExtend.setSalesDetailId(goodsSalesDetailId);
				goodsSalesDetailExtend.setGoodsId(goodsId);
			}
		}
	}
	
	/**
	 * 检查导入的销售单据是否存在并返回销售单信息
	 * 
	 * @param salesInfoJson
	 * @param salesGoodsListJson
	 * 
	 * @return
	 */
	public static String checkDepositNormalFlag(String salesInfoJson, String salesGoodsListJson) {
		// Pre-pickup check that a deposit is backed by a sale or a settlement. It finds the
		// deposit by sales number, searches the sale in H2 and then in MySQL, and counts
		// settlement rows for the deposit. A deposit with neither settlement nor sale produces a
		// success envelope whose data map has code "1111" and success "false". Callers must read
		// that inner map to see the refusal.
		Connection mySqlConn = null;
		Connection connH2DB = null;
		String errorMsg = "";
		try {
			// Both connections open before the inputs are checked, so early returns also go
			// through the finally block that closes them.
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			if(StringUtils.isNullOrEmpty(salesInfoJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			if(StringUtils.isNullOrEmpty(salesGoodsListJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			// Malformed JSON makes fastjson throw, which lands in the generic catch and produces
			// the fallback error text.
			GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
			if(null == salesInfo.getSalesNo()) {
				return JSON.toJSONString(JsonResultFactory.error("寄存单号为空！"));
			}
			GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(
					mySqlConn,
					GoodsSalesDeposit.class,
					"GoodsSalesDepositBySaleNo.query",
					new Object[]{ salesInfo.getSalesNo() });
			if(goodsSalesDeposit == null){
				return JSON.toJSONString(JsonResultFactory.error("未查询到寄存单据"));
			}else{
				// Sale lookup order: H2 by number; then MySQL by number plus the value taken from
				// the number by CommonUtils.getSubstringDate, tried only when that value is
				// non-empty; then MySQL by number alone. The first hit wins.
				GoodsSales goodsSales = DataBaseHelper.queryOne(
						connH2DB,
						GoodsSales.class,
						"goodsSalesBySalesNo.queryOne",
						new Object[]{ salesInfo.getSalesNo() });
				if(null == goodsSales) {
					String creatDate = CommonUtils.getSubstringDate(salesInfo.getSalesNo());
					if(!StringUtils.isNullOrEmpty(creatDate)){
						goodsSales = DataBaseHelper.queryOne(mySqlConn, 
																GoodsSales.class,
																"goodsSalesBySalesNoAndCreatDate.queryOne",
																new Object[]{ salesInfo.getSalesNo(),creatDate,creatDate });
					}
					if(goodsSales == null){
						goodsSales = DataBaseHelper.queryOne(
								mySqlConn,
								GoodsSales.class,
								"goodsSalesBySalesNo.queryOne",
								new Object[]{ salesInfo.getSalesNo() });
					} 
				}
				// The settle count is read as a Long. A count of 0 or less together with no sale
				// found triggers the refusal below.
				Long depositSettleCount = (Long) DataBaseHelper.queryOneColumn(
						mySqlConn, 
						"GoodsSalesDepositBySaleNo.queryDepositSettle",
						new Object[]{goodsSalesDeposit.getId()});
				//寄存单未结算且查不到对应的销售单
				if(depositSettleCount <= 0  && null == goodsSales) {
					Map<String, String> infoMap = new HashMap<String,String>();
					infoMap.put("code", "1111");
					infoMap.put("info", "寄存数据异常，不允许取货；原因：寄存订单未关联销售订单！");
					infoMap.put("success", "false");
					return JSON.toJSONString(JsonResultFactory.success("寄存数据异常，不允许取货；原因：寄存订单未关联销售订单！", infoMap));
				}else{
					Map<String,Object> map = new HashMap<>();
					map.put("salesNo", salesInfo.getSalesNo());
					return JSON.toJSONString(JsonResultFactory.success("提货成功", map));
				}
			}
		} catch (SQLException e) {
			// Nothing is written in this check; the exception message is kept in errorMsg for the
			// error built after the finally block.
			errorMsg = e.getMessage();
			LOG.error("保存销售单据失败！", e);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
			} catch (SQLException e1) {
				LOG.error("数据库回滚失败！", e1);
			}
		} catch (Exception e) {
			errorMsg = e.getMessage();
			LOG.error("保存提货单据失败！", e);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
			} catch (SQLException e1) {
				LOG.error("数据库回滚失败！", e1);
			}
		} finally {
			try {
				DbUtils.close(mySqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(connH2DB);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		// Reached only after a caught exception, because every other path returns inside the try.
		return JSON.toJSONString(JsonResultFactory.error("保存提货单据失败:" + errorMsg));
	}


    /**
     * 提货操作
     * @param salesInfoJson 销售单主单（原单）
     * @param salesGoodsListJson 销售商品明细
     * @param wholeFlag "1" 表示全部提货
     * @return String
     */
    public static String Deposit2PickUp(String salesInfoJson,String salesGoodsListJson,String wholeFlag){
        // Performs a store pickup against an existing deposit. First it validates the deposit and
        // payment, then pack multiples, in-progress picks, security codes and stock. Then, per
        // picked line, it raises the picked count, lowers local stock, inserts a pick row and
        // collects quota refunds. Finally it updates the header, records code usage and gives back
        // store, brand and kind quota. H2 commits before MySQL, and an exception rolls back MySQL
        // and returns the error text.
        String errorMsg = "";
        Connection mySqlConn = null;
        Connection connH2DB = null;
        /**
         * 当前用户
         */
        User currentUser = (User) Global.getContext("currentUser");
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            // 检查销售单主单是否为空
            if(StringUtils.isNullOrEmpty(salesInfoJson)){
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            // 检查商品列表是否为空
            if(StringUtils.isNullOrEmpty(salesGoodsListJson)){
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            // 检查销售单号是否为空
            if(null == salesInfo.getSalesNo()){
                return JSON.toJSONString(JsonResultFactory.error("寄存单号为空！"));
            }

            // 寄存信息
            GoodsSalesDeposit depositInfo = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class,
                    "GoodsSalesDepositBySaleNo.query", new Object[] { salesInfo.getSalesNo() });
            // Without a deposit row for the number, the pickup stops before any write.
            if(depositInfo == null)
                return JSON.toJSONString(JsonResultFactory.error("未查询到寄存单据"));
            // SalesFlag=OK 的寄存记录代表寄存商品已提取完成
            if("OK".equals(depositInfo.getSalesFlag())){
                return JSON.toJSONString(JsonResultFactory.error("寄存商品已提取完！"));
            }

            boolean isMysqlSales = false;
            // Payment is read from the original sale, searched in H2, then in MySQL by number and
            // extracted date, then in MySQL by number. When no sale is found anywhere, the payment
            // check is skipped and the pickup continues.
            GoodsSales salesInfoPayStatus = DataBaseHelper.queryOne(connH2DB, GoodsSales.class, "goodsSalesBySalesNo.queryOne", 
                    new Object[]{salesInfo.getSalesNo()});
            if(null==salesInfoPayStatus){
            	String creatDate = CommonUtils.getSubstringDate(salesInfo .getSalesNo() );
            	if(!StringUtils.isNullOrEmpty(creatDate)){
            		salesInfoPayStatus = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesBySalesNoAndCreatDate.queryOne", 
    	        		new Object[]{salesInfo.getSalesNo(),creatDate,creatDate});
            	}
            	if(salesInfoPayStatus==null)
            	 salesInfoPayStatus = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesBySalesNo.queryOne",new Object[]{
 	                    salesInfo.getSalesNo()});
                isMysqlSales = true;
            }
            
            if(null != salesInfoPayStatus && !"1".equals(salesInfoPayStatus.getPayStatus())){
               return JSON.toJSONString(JsonResultFactory.error("寄存商品支付未成功，不能取货！"));
            }

            List<GoodsSalesDepositDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson,
                    GoodsSalesDepositDetail.class);
            // 判断当前提货商品数量是否为空
            if (salesGoodsList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择提货商品！"));
            }

            // 中包装倍数限制检查
            String mediumUnitMultipleLimitInfo = mediumUnitMultipleLimit(salesGoodsList, "3", salesInfo.getSalesNo());
            if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
                return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
            }
            // 判断是否有提取中数量（明细ID拼入SQL前转义引号和反斜杠）
            String salesDetailIds = salesGoodsList.stream().filter(v -> null != v.getPickInNumber() && v.getPickInNumber() > 0).map(detail -> "'".concat(detail.getId().replace("\\", "\\\\").replace("'", "''")).concat("'")).collect(Collectors.joining(","));
            if (!StringUtils.isNullOrEmpty(salesDetailIds)) {
                 String goodsSalesDepositDetailSql = DataBaseHelper.getSql("goodsSalesDepositDetail.picking.selectBySalesId");
                 goodsSalesDepositDetailSql = goodsSalesDepositDetailSql.replace("{0}",salesDetailIds);
                 // Any returned row means another pickup of that detail is still in progress.
                 // Names are collected with 、 and the last one is cut off, so "A、B、" becomes
                 // "A、B".
                 List<MsGoodsTakeOutDetailRels> goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, MsGoodsTakeOutDetailRels.class, goodsSalesDepositDetailSql, new Object[] { salesInfo.getSalesNo() });
                 if(CommonUtils.isNotEmptyForList(goodsSalesDetailList)){
                     // 有提货中数量
                     StringBuilder builder = new StringBuilder();
                     for (GoodsSalesDepositDetail goodsItem : salesGoodsList) {
                         for (MsGoodsTakeOutDetailRels msGoodsTakeOutDetailRels : goodsSalesDetailList) {
                             if(goodsItem.getId().equals(msGoodsTakeOutDetailRels.getSalesDetailId())){
                                 builder.append(goodsItem.getGoodsName()+"、");
                             }
                         }
                     }
                     if(builder.length()>0){
                         return JSON.toJSONString(JsonResultFactory.error(builder.substring(0,builder.length()-1) + "商品有提取中数量，不允许取货"));
                     }
                 }
            }
            // 本次提货总数量
            long pickInNum = 0L;

            String date = Global.getCurDateTime();
            // pickAmount accumulates quantity × deal price of the picked lines; at the end it is
            // handed to the store quota as a negative amount.
            Long pickAmount = 0L;
            List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<>();// 品类余额限制
            List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<>();// 品牌余额限制
            // brandLimitMap and kindLimitMap collect this pickup's negative money per brand code
            // and per truncated kind code. limitByBrands and limitByKinds hold the quota rows
            // these maps are matched against.
            Map<String, Long> brandLimitMap = new HashMap<>();
            // 品类余额限制
            Map<String, Long> kindLimitMap = new HashMap<>();
            List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<>();// 更新余额

            // 统计提货商品数量用来检查库存
            Map<String, Long> goodsCountMap = new HashMap<>(); // 商品数量记录表
            Map<String, String> goodsForBl = new HashMap<>();
            // 提货列表
            List<GoodsSalesDepositDetail> pickDetailList = new ArrayList<>();
            for(GoodsSalesDepositDetail gsdd : salesGoodsList){
            	// goodsCountMap sums pick quantities per goods id, because one goods may sit on
            	// several deposit lines: lines of 2 and 3 for G1 give G1 → 5. The first line
            	// stores its value as is, and later lines add theirs with null counted as 0.
            	// goodsForBl marks each goods "false" until its stock is checked.
            	if (goodsCountMap.get(gsdd.getGoodsId()) == null) {
    				goodsCountMap.put(gsdd.getGoodsId(), gsdd.getPickInNumber());
    				goodsForBl.put(gsdd.getGoodsId(), "false");
                } else {
                    goodsCountMap.put(gsdd.getGoodsId(), goodsCountMap.get(gsdd.getGoodsId()) + (null == gsdd.getPickInNumber() ? 0L : gsdd.getPickInNumber()));
                }
            	// 提货数不为0时，加入提货列表
            	if(null != gsdd.getPickInNumber() && 0L < gsdd.getPickInNumber()){
            		pickDetailList.add(gsdd);
            	}
            }
            /***** 防伪码提取 ********/
            String securityCodeFlag  = Global.getPosProperties("security.code.flag", "false");
            // Everything up to the matching else, including the completeness, duplicate, used-code
            // and batch checks, runs only when security.code.flag is "true". Otherwise the codes
            // sent in salesInfo are dropped.
            if("true".equals(securityCodeFlag)){
            	List<String> goodsIdsList = new ArrayList<>();
                for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                    // 设置防伪码信息
                    GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
                    if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())){
                    	goodsIdsList.add(goodsItem.getGoodsId());
                    }
                }
            	if(CommonUtils.isNotEmptyForList(goodsIdsList)){
            		String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
            		// Single quotes in the ids are doubled before CommonUtils.listToStrSplitByDot
            		// joins them into the {0} slot; the office id is the bound parameter.
            		List<String> quotedGoodsIds = goodsIdsList.stream().map(id -> null == id ? null : id.replace("'", "''")).collect(Collectors.toList());
            		String goodsIdsStr = CommonUtils.listToStrSplitByDot(quotedGoodsIds);
            		goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsStr);
            		List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB, GoodsBase.class, goodsQuerySql, new Object[]{currentUser.getOfficeId()});
            		for (GoodsBase goodsBase : goodsBaseList) {
            			for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
            				if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag()) && 
            						goodsBase.getId().equals(goodsItem.getGoodsId())){
            					// exField10 of the goods-base row becomes the line's security-code
            					// flag; only lines still lacking "1" or "2" are overwritten.
            					goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
            				}
            			}
    				}
            	}
            /******************防伪码提取  end  ******************************/
            
            /***************防伪码 校验 ***********************/
            // 判断防伪码是否设置正确
            List<String> goodIdList = new ArrayList<>();
            StringBuilder builderInfo = new StringBuilder();
            // Completeness check, once per goods id: lines with a ticket id are skipped, and only
            // goods flagged "1" or "2" need codes.
            for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
            	if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId()))
            		continue;
                if(("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                	String goodsId = goodsItem.getGoodsId();
                	if(goodIdList.contains(goodsId))
                		continue;
                	goodIdList.add(goodsId);
                	// 销售单中是否有防伪码记录
                    if(salesInfo.getGoodsSalesDetailSecurityList() == null || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1){
                    	builderInfo.append(goodsItem.getGoodsName()+",");
                    }else{
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                        if(goodsSalesDetailExtendList == null || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1){
                        	builderInfo.append(goodsItem.getGoodsName()+",");
                        } else{
                        	// 数量一致性
                        	Long goodsNum = goodsCountMap.get(goodsId);
                            if(goodsNum != null && goodsNum.intValue() != goodsSalesDetailExtendList.size()){
                            	builderInfo.append(goodsItem.getGoodsName()+",");
                            	continue;
                            }
                            // 判断防伪码是否为空的标识
                            for(GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList){
                                if(StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                	if("1".equals(goodsItem.getSecurityCodeFlag())){
                                		builderInfo.append(goodsItem.getGoodsName()+",");
                                    	break;
                                	}else if("2".equals(goodsItem.getSecurityCodeFlag()) && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                		builderInfo.append(goodsItem.getGoodsName()+",");
                                    	break;
                                	}
                                }
                            }
                        }
                    }
                }
            }
            if(builderInfo.length()>0){
            	// Names are joined with commas, and the trailing comma is removed before the
            	// message is shown.
            	return JSON.toJSONString(JsonResultFactory.error("下方商品的识别序列号或防伪码填写不完整：\n"+builderInfo.substring(0,builderInfo.length()-1)));
            }

            // 判断防伪码是否重复
            if (null!=salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
                // 提货商品防伪码 map 集合
                Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                	if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId()))
                		continue;
                    if(("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                    	
                    	List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
	                    if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)){
	                    	for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
	                    		// 带上商品的防伪码校验规则
	                    		salesDetailExtend.setCheckBottomCode(goodsItem.getCheckBottomCode());
	                    		salesDetailExtend.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
	                    		salesDetailExtend.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
							}
	                    	allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
	                    }
                    }
                }
                
                if(allDetailExtendMap.size()>0){
                    StringBuilder builder = new StringBuilder();
                    List<String> bottomCodeList = new ArrayList<>();
                    // 商品的ID列表
                    List<String> extendGoodsIdList = new ArrayList<>();
                    // 商品批量list
                    List<BottomCodeBatchGoodsRequest> batchGoodsList = new ArrayList<>();
                    // 判断销售防伪码与其他防伪码是否重复
                    for (Map.Entry<String,List<GoodsSalesDetailExtend>> entry : allDetailExtendMap.entrySet()) {
                        List<GoodsSalesDetailExtend> extendInfo = entry.getValue();
                        // 商品防伪码表本商品集合（销售单）
                        List<GoodsSalesDetailExtend> seriesSecurityList = new ArrayList<>();
                        for(GoodsSalesDetailExtend salesDetailExtend : extendInfo){

                            if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) &&
                            		(StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode()))){
                               if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())){
                                   builder.append(salesDetailExtend.getGoodsName()+"【"+salesDetailExtend.getSecurityCode()+"】\n");
                               }else{
                                   bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
                                   if(!extendGoodsIdList.contains(salesDetailExtend.getGoodsId()))
                                       extendGoodsIdList.add(salesDetailExtend.getGoodsId());
                                   // 添加到商品批量request中
                                   seriesSecurityList.add(salesDetailExtend);
                               }
                            }
                        }
                        // 批量商品列表
                        if (!seriesSecurityList.isEmpty()) {
                            BottomCodeBatchGoodsRequest batchGoodsRequest = new BottomCodeBatchGoodsRequest();
                            batchGoodsRequest.setGoodsId(entry.getKey());
                            batchGoodsRequest.setSeriesSecurityList(seriesSecurityList);
                            batchGoodsList.add(batchGoodsRequest);
                        }
                    }
                    if(builder.length()>0){
                        return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码重复:\n"+builder));
                    }else{
                        // 验证防伪码是否被使用
                        Map<String, List<GoodsSalesDetailExtend>> usedMap = GoodsSalesDetailExtendUtils.checkRepeatBottomCode(connH2DB,mySqlConn,extendGoodsIdList,bottomCodeList);
                        if(null != usedMap){
                            builder = new StringBuilder();
                            for (Map.Entry<String,List<GoodsSalesDetailExtend>> entry : usedMap.entrySet()) {
                                // 对应商品的销售单中的防伪码信息
                                List<String> securityCodeList = salesInfo.getGoodsSalesDetailSecurityList().get(entry.getKey()).stream().filter(v -> !StringUtils.isNullOrEmpty(v.getSecurityCode()) && !v.getSecurityCode().equalsIgnoreCase(v.getSpecialBottomCode())).map(GoodsSalesDetailExtend::getSecurityCode).map(String::toLowerCase).collect(Collectors.toList());
                                List<String> newSecurityCodeList = new ArrayList<>();
                                for (GoodsSalesDetailExtend detailExtend : entry.getValue()) {
                                    if(securityCodeList.contains(detailExtend.getSecurityCode().toLowerCase())){
                                        newSecurityCodeList.add(detailExtend.getSecurityCode().toLowerCase());
                                    }
                                }
                                if(!newSecurityCodeList.isEmpty()){
                                	String goodsName = "";
                                	// The goods name for the message comes from the first picked
                                	// line with that goods id.
                                	for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                                		if (entry.getKey().equals(goodsItem.getGoodsId())) {
											goodsName = goodsItem.getGoodsName();
											break;
										}
									}
                                	for (String securityCode : newSecurityCodeList) {
                                		builder.append(goodsName + "【" + securityCode + "】\n");
									}
                                }
                            }
                            if(builder.length()>0){
                                return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被使用:\n"+builder));
                            }
                        }

                        // 验证批量商品防伪码是否正确
                        if (!batchGoodsList.isEmpty() && (null == salesInfo.getVerifyBottonCodeFlag() || salesInfo.getVerifyBottonCodeFlag())) {
                            // 批量验证request数据
                            BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                            batchRequest.setShopId(currentUser.getOfficeId());
                            batchRequest.setGoodsList(batchGoodsList);
                            try {
                                GoodsSalesDetailExtendUtils.checkBatchValidBottomCodeByPos(batchRequest);
                            } catch (ArmException e) {
                                return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), BottomCodeVerifyModeEnum.WEAK.name()));
                            } catch (Exception e) {
                                return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
                            }
                        }
                    }
                }
                
            }
            }else {
            	// With codes disabled, any code map from the client is dropped so no code rows are
            	// written later.
            	if (null!=salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
            		// 未开启防伪码时清空防伪码信息
            		salesInfo.setGoodsSalesDetailSecurityList(null);
            	}
            }

            StringBuilder numberBuilder = new StringBuilder();
            // 检查提货商品库存（同一商品只检查一次）
            for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
            	// Stock is checked once per goods id against the summed pick quantity; goodsForBl
            	// flips to "true" on the first visit.
            	if("true".equals(goodsForBl.get(goodsItem.getGoodsId())))
            		continue;
            	goodsForBl.put(goodsItem.getGoodsId(), "true");
            	
                GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
                
                // negative.deposit.flag 为 false 时不允许负库存提货，进行库存判断
                if(Global.getPosProperties("negative.deposit.flag").equals("false")) {
                	// Goods without a stock-control row, or in manage mode "2", are not checked.
                	if( null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode())) {
                		// Shortfall example: a stock of 4 against a summed pick of 5 gives 4 < 5.
                		// The goods is then listed only if negativeSalesLimitByKind also reports
                		// that its kind must be limited.
                		if(goodInvCtrl.getQuantity() < goodsCountMap.get(goodsItem.getGoodsId())) {
                			// 判断品类表中是否需要限制销售
                			boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB,goodsItem.getKindCode(),goodsItem.getKindId(),goodsItem.getGoodsId());
                			if(invCtrlFlag){
                            	// The current stock figure is shown unless the user's shop stock
                            	// switch is "0".
                            	if(!"0".equals(currentUser.getShopStockSwitch())){
                            		numberBuilder.append(goodsItem.getBarCode()+"("+goodsItem.getGoodsName()+")"+",当前库存数量："+goodInvCtrl.getQuantity()+",");
                            	}else{
                            		numberBuilder.append(goodsItem.getBarCode()+"("+goodsItem.getGoodsName()+")"+",");
                            	}
                            }
                		}
                	}
                }
            }
            if(numberBuilder.length()>0){
                return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足："+numberBuilder.substring(0,numberBuilder.length()-1)));
            }

            // 迭代提货商品，根据原销售单记录和当前提货数量 更新原销售单提货数量记录，记录提货信息
            for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                // 判断商品提取数量是否正确
                if(null == goodsItem.getPickNumber()){
                	goodsItem.setPickNumber(0L);
                }
                if(null == goodsItem.getPickingNumber()){
                	goodsItem.setPickingNumber(0L);
                }
                
                // 已提货数量
                Long pickedNum = getGoodsPickNum(mySqlConn , salesInfo.getSalesNo(), goodsItem.getId());
                // 当前提货数量 > 销售数量 - 已提货数量
                if(goodsItem.getPickInNumber() > (goodsItem.getSalesNumber()-pickedNum)){
                	// Example: sold 5, already picked 3, asking for 3 gives 3 > 2, so the call
                	// returns before this line's rows are written.
                	return JSON.toJSONString(JsonResultFactory.error(goodsItem.getGoodsName() + "当前提货数(" +goodsItem.getPickInNumber()+ ")超出寄存未提货数(" + (goodsItem.getSalesNumber()-pickedNum) +")"));
                }
                // 根据原单判断是否提货超量
                if(null != salesInfoPayStatus){
                	GoodsSalesDetail oriGoodsSalesDetail = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDetail.class, "goodsSalesDetail.query.idAndSalesId", new Object[]{salesInfo.getSalesNo(),goodsItem.getId()});
                	if(null == oriGoodsSalesDetail){
                		oriGoodsSalesDetail = DataBaseHelper.queryOne(connH2DB, GoodsSalesDetail.class, "goodsSalesDetail.query.idAndSalesId", new Object[]{salesInfo.getSalesNo(),goodsItem.getId()});
                	}
                    if(null != oriGoodsSalesDetail && oriGoodsSalesDetail.getSalesNumber() < (goodsItem.getPickInNumber() + pickedNum)){
                    	return JSON.toJSONString(JsonResultFactory.error(goodsItem.getGoodsName() + "提货总数量(" +(goodsItem.getPickInNumber()+pickedNum)+ ")大于商品销售数量("+oriGoodsSalesDetail.getSalesNumber()+")"));
                    }
                }
                // 更新商品总数量
                pickInNum += goodsItem.getPickInNumber();
                
                // 更新提货数量
                Long pickNum = goodsItem.getPickNumber() + goodsItem.getPickInNumber();

                int iResult = 0;
                iResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDetail.update", pickNum,
                                                                                            currentUser.getId(),
                                                                                            Global.getCurDateTime(),
                                                                                            goodsItem.getId(),
                                                                                            goodsItem.getSalesNo());

                // Zero updated rows means no deposit line matches this id and sales number, so the
                // pickup is refused.
                if (iResult <= 0) {
                    return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的寄存商品记录"));
                }

                // 品牌品类余额限制
                GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn,GoodsDepositLimit.class,"goodsDepositLimit.query",new Object[] {depositInfo.getSalesdepartId()});
                // 更新提货金额
                pickAmount += goodsItem.getPickInNumber() * goodsItem.getDealPrice();
                // 更新门店商品库存
                GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB,goodsItem.getGoodsId(),currentUser.getOfficeId(),goodsItem.getPickInNumber());

                List<Object> pickDetailsList = new ArrayList<>();
                // 提货记录表ID
                String pickkId = PosUtils.getPosCodeRandom(8);
                // Values follow the column order of goodssalesdepositpick.insert; what matters is
                // position, not name.
                pickDetailsList.add(pickkId);// 提货记录表ID
                pickDetailsList.add(salesInfo.getSalesNo());// 寄存单据号
                pickDetailsList.add(null);
                pickDetailsList.add(currentUser.getOfficeId());// 门店ID
                pickDetailsList.add(salesInfo.getGuideId());// 导购员
                pickDetailsList.add(date);
                pickDetailsList.add(goodsItem.getId());// 寄存明细ID
                pickDetailsList.add(null);
                pickDetailsList.add(goodsItem.getGoodsId());

                // The goods id is checked after it was added to the list but before the save, so
                // an empty id aborts without inserting this pick row.
                if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
                    return JSON.toJSONString(JsonResultFactory.error("提货商品有修改变更，请重新登录POS"));
                }
                pickDetailsList.add(goodsItem.getPickInNumber());// 提货数量
                pickDetailsList.add(goodsItem.getSalesPrice());// 零售价
                pickDetailsList.add(goodsItem.getDealPrice());// 成交价
                pickDetailsList.add("0");
                pickDetailsList.add(null);
                pickDetailsList.add(currentUser.getId());
                pickDetailsList.add(date);
                pickDetailsList.add(currentUser.getId());
                pickDetailsList.add(date);
                pickDetailsList.add(null);
                pickDetailsList.add("0");
                pickDetailsList.add(null);
                pickDetailsList.add(null);
                pickDetailsList.add("POS");// 数据修改标识
                pickDetailsList.add("DEPOSIT_PICK");// 数据业务类型
                DataBaseHelper.save(mySqlConn , "goodssalesdepositpick.insert",pickDetailsList.toArray());
                goodsItem.setPickId(pickkId);
                
                // 品类品牌余额限制
                if (goodsDepositLimit != null) {
                    // The current store's brand and kind quota rows are re-read for every picked
                    // line and appended to the lists; type "1" marks a brand quota, and any other
                    // type a kind quota.
                    List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn,GoodsDepositLimitByCode.class,"goodsDepositLimitByCode.query",new Object[] {currentUser.getOfficeId()});
                    int kindCodeLength = 0;
                    if (goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() != 0) {
                        for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {

                            if ("1".equals(item.getType())) {
                                limitByBrands.add(item);
                            } else {
                                limitByKinds.add(item);
                            }
                        }
                    }

                    // pos.depositKindLimit.level sets how many leading characters of a kind code
                    // name its quota: level × 2, with an empty value read as level 1. With level
                    // 2, kind code "010203" is counted under "0102".
                    SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class,"sysParamItemValue.query",
                                                                          new Object[] {"pos.depositKindLimit.level" });
                    String kindCodeStr = param.getItemValue();
                    kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
                    kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
                    // The money is negated, so the later update balance − money raises the balance
                    // and used + money lowers the used amount.
                    long currentMoney = goodsItem.getPickInNumber() * goodsItem.getDealPrice() * -1;

                    // 更新品牌限制的map
                    String brandCode = null;
                    // A line without a brand code falls back to the local goods-brand lookup; no
                    // brand there throws, and the generic catch turns that into the error reply.
                    if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
                        GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class,
                                                                                 "goodsBrandCode.query",
                                                                                  new Object[] { goodsItem.getGoodsId() });
                        if (null == brandInfo) {
                            throw new Exception("未找到商品的品牌信息");
                        }
                        brandCode = brandInfo.getCode();
                    } else {
                        brandCode = goodsItem.getBrandCode();
                    }
                    if (brandLimitMap.get(brandCode) != null) {
                        long beforeMoney = brandLimitMap.get(brandCode);
                        brandLimitMap.put(brandCode, currentMoney + beforeMoney);
                    } else {
                        brandLimitMap.put(brandCode, currentMoney);
                    }

                    // 更新品类限制的map
                    String kindCode = null;
                    if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
                        GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class,
                                                                               "goodsKindCode.query",
                                                                               new Object[] { goodsItem.getGoodsId() });
                        if (null == KindInfo) {
                            throw new Exception("未找到商品的品类信息");
                        }
                        kindCode = KindInfo.getCode();
                    } else {
                        kindCode = goodsItem.getKindCode();
                    }
                    // Kind codes shorter than the level length are not counted against any kind
                    // quota.
                    if (kindCode.length() >= kindCodeLength) {
                        kindCode = kindCode.substring(0, kindCodeLength);
                        if (kindLimitMap.get(kindCode) != null) {
                            long beforeMoney = kindLimitMap.get(kindCode);
                            kindLimitMap.put(kindCode, currentMoney + beforeMoney);
                        } else {
                            kindLimitMap.put(kindCode, currentMoney);
                        }
                    }
                }
            }
            // pickInNum is 0 here only when no line asked for a positive quantity; nothing has
            // been written in that case.
            if (pickInNum <= 0L) {
                return JSON.toJSONString(JsonResultFactory.error("提货数量必须大于0"));
            }

            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }

            String salesStatus = "0";// 部分已提货
            String salesFlag = "PART";// 部分已提货标识
            // wholeFlag "1" from the client marks the deposit fully picked, and any other value
            // marks it partly picked; the header is updated in both cases.
            if ("1".equals(wholeFlag)) {
                salesStatus = "1";// 全部已提货
                salesFlag = "WHOLE";// 全部已提货
            }
            int iResult = 0;
            iResult = DataBaseHelper.update(mySqlConn,"GoodsSalesDeposit.update",salesStatus,
                    salesFlag,currentUser.getId(),Global.getCurDateTime(),salesInfo.getSalesNo());
            if (iResult <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的寄存记录"));
            }  
           
            /***** 防伪码 （插入操作） ******/
            if("true".equals(securityCodeFlag) && null!=salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()) {
            	 // 集合存放（需要更新的销售单明细防伪码列表）
            	 Map<String, List<GoodsSalesDetailExtend>> goodsExtendMap = new HashMap<>(); 
                 // 分配本次提货使用的防伪码
                 for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                     //是否需要使用防伪码标识
         			if("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())){
         				// 本次提货数量
         				long codeNum = goodsItem.getPickInNumber();
                        String detailId = goodsItem.getId();
                        String goodsId = goodsItem.getGoodsId();
         				// 防伪码list 更新集合
         				List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = new ArrayList<>();
         				// For each picked line, the first codeNum unused entries of that goods are
         				// claimed in list order: marked used, tied to the line and its pick id,
         				// and tagged pickup with record flag 1. With a pick of 2 and entries
         				// [used, free, free, free], the second and third entries are claimed.
         				if(codeNum > 0 && !StringUtils.isNullOrEmpty(goodsId)){
         					List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
        					if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()){
        						long aleardNum = 0;
        						for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
        							if(aleardNum == codeNum){
    									break;
    								}
    								// Marking an entry used also stops a later line of the same
    								// goods from claiming it again.
    								if(goodsId.equals(goodsSalesDetailExtend.getGoodsId()) && !goodsSalesDetailExtend.getUsedFlag()){
    									// 更新防伪码使用标志
    									goodsSalesDetailExtend.setUsedFlag(true);
    									// 寄存明细ID
    									goodsSalesDetailExtend.setSalesDetailId(detailId);
    									goodsSalesDetailExtend.setOrderType("pickup");
    									goodsSalesDetailExtend.setRecordFlag(1);
                                        goodsSalesDetailExtend.setPickId(goodsItem.getPickId());
    									goodsSalesDetailExtendListData.add(goodsSalesDetailExtend);
    									aleardNum ++;
    								}
        							
    								// The map entry is put again after every claim, always with
    								// the same list object, so the final value holds every claimed
    								// entry.
    								if(aleardNum > 0){
    									// 将更新list放入map 
    		         					goodsExtendMap.put(detailId, goodsSalesDetailExtendListData);
    								}
								}
        					} 
         				}
         			}		
				}
                 
                 // For each line with claimed codes, saveSecurityCode writes the extend rows. A
                 // failure there is logged at debug level and those codes are left out of the
                 // pick-extend record, but the pickup carries on.
                 if(!goodsExtendMap.isEmpty()){
                	List<GoodsSalesDetailExtend> totalExtendList = new ArrayList<>();
                 	for(Map.Entry<String, List<GoodsSalesDetailExtend>> entry : goodsExtendMap.entrySet()){
                 		for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                 			if(entry.getKey().equals(goodsItem.getId())){
                 				// 防伪码list
                 				List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = entry.getValue();
                         		if(null != goodsSalesDetailExtendListData && !goodsSalesDetailExtendListData.isEmpty()){
                         			// 调用存储防伪码方法
                        			try {
                        				saveSecurityCode(connH2DB, mySqlConn, goodsItem.getId(), salesInfo.getSalesNo(), goodsItem.getGoodsId(),
                        						goodsItem.getSalesPrice().toString(), goodsItem.getDealPrice().toString(), goodsItem.getGuideId(),
                        						Global.getMachineId(), currentUser.getId(), "securitycode", date, currentUser.getOfficeId(), "0",goodsSalesDetailExtendListData,depositInfo.getMemberId());
                        				totalExtendList.addAll(goodsSalesDetailExtendListData);
									} catch (Exception e) {
										LOG.debug("提货插入防伪码错误：",e);
									}
                         		}
                 			}
                 		}
                 	}
                 	// 保存提货防伪码记录
                 	if(!totalExtendList.isEmpty()){
	                	// The pick-extend rows are written only after saveSecurityCode has given
	                	// each entry its new id.
	                	saveGoodsDepositPickExtendInfo(mySqlConn, salesInfo.getSalesNo(), "pickup", date, totalExtendList);
	                }
                 }
            }
            /**************插入防伪码  end  ***************/

            subGoodsDepositLinit(mySqlConn,depositInfo.getSalesdepartId(),-1*pickAmount);

            // 更新品牌品类余额
            if(limitByBrands != null && limitByBrands.size() != 0){
            // Each quota row is paired with the map entry for the same code. A copy gets balance −
            // money and used + money and is queued for subGoodsDepositLimitByCode, which
            // recomputes the balance from max and used when both exist. For example, used 300 and
            // money −100 become used 200.
            for (GoodsDepositLimitByCode item : limitByBrands) {
                for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
                    if (item.getLimitCode().equals(entry.getKey())) {
                        long banlanceMoney = item.getBanlanceMoney();
                        long hasDepositMoney = item.getHasDepositeMoney();
                        long currentMoney = entry.getValue();
                        GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                        // BeanUtils.copyProperties takes the destination first, so the copy
                        // receives the row's values and the row read earlier is left unchanged.
                        BeanUtils.copyProperties(tempItem, item);
                        tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                        tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                        updateLimitByCode.add(tempItem);
                    }
                 }
              }
           }
            if(limitByKinds != null && limitByKinds.size() != 0){
            for (GoodsDepositLimitByCode item : limitByKinds) {
                for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
                    if (item.getLimitCode().equals(entry.getKey())) {
                        long banlanceMoney = item.getBanlanceMoney();
                        long hasDepositMoney = item.getHasDepositeMoney();
                        long currentMoney = entry.getValue();
                        GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                        BeanUtils.copyProperties(tempItem, item);
                        tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                        tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                        updateLimitByCode.add(tempItem);
                    }
                 }
              }
            }
            if (updateLimitByCode != null || updateLimitByCode.size() != 0) {
                subGoodsDepositLimitByCode(mySqlConn,updateLimitByCode);
            }

            // H2 commits first, then MySQL through mysqlConfirmCommit, whose returned connection
            // replaces the local reference.
            connH2DB.commit();
            if (null != mySqlConn) {
            	mySqlConn = DataBaseHelper.mysqlConfirmCommit(mySqlConn);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("salesNo", salesInfo.getSalesNo());
            map.put("salesDate", date);
            return JSON.toJSONString(JsonResultFactory.success("提货成功", map));
        } catch (SQLException e) {
            errorMsg = e.getMessage();
            LOG.error("保存销售单据失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
            	LOG.error("数据库回滚失败！", e1);
            }
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("保存提货单据失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
            	LOG.error("数据库回滚失败！",e1);
            }
        } finally {
            // 关闭数据库连接
            try {
                DbUtils.close(mySqlConn);
            } catch (SQLException e2) {
            	LOG.error("关闭数据库连接失败：",e2);
            }
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e2) {
            	LOG.error("关闭数据库连接失败：",e2);
            }
        }
        // Reached only after a caught exception; that exception's message is appended to the error
        // text.
        return JSON.toJSONString(JsonResultFactory.error("保存提货单据失败:" + errorMsg));
    }

	/**
	 * 处理退货后提货
	 *
	 * @param conn                本地数据库连接
	 * @param mySqlConn           MySQL数据库连接
	 * @param salesInfo           销售信息
	 * @param toPickupDetailList  提货商品
	 * @param bussinessType       业务类型
	 * @param wholeFlag           退货提货标记
	 * @throws Exception
	 */
	public static void refundPickType(Connection conn, Connection mySqlConn, GoodsSales salesInfo, List<GoodsSalesDetail> toPickupDetailList, String bussinessType, String wholeFlag) throws Exception {
		// Records a pickup forced by a return against a deposit. It works on the caller's
		// connections, leaves commit to the caller and reports problems by throwing. It repeats
		// the store pickup's deposit, payment and remaining-quantity checks, but takes quantities
		// from each line's deposit return number and prices from the stored deposit lines.
		User currentUser = (User) Global.getContext("currentUser");
		GoodsSalesDeposit salesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{salesInfo.getSalesNo()});
		if (salesDeposit == null) {
			throw new Exception("未查询到寄存单据");
		}
		if ("OK".equals(salesDeposit.getSalesFlag())) {
			throw new Exception("寄存商品已提取完！");
		}
		GoodsSales salesInfoPayStatus = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesInfo.getSalesNo()});

		if (null ==  salesInfoPayStatus) {
			String creatDate = CommonUtils.getSubstringDate(salesInfo.getSalesNo());
			if (! StringUtils.isNullOrEmpty(creatDate)) {
				salesInfoPayStatus = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesBySalesNoAndCreatDate.queryOne", new Object[]{salesInfo.getSalesNo(), creatDate, creatDate});
			}

			if (null ==  salesInfoPayStatus) {
				salesInfoPayStatus = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesInfo.getSalesNo()});
			}
		}

		if (null != salesInfoPayStatus && !"1".equals(salesInfoPayStatus.getPayStatus())) {
			throw new Exception("寄存商品支付未成功，不能取货！");
		}
		if (toPickupDetailList != null && toPickupDetailList.size() > 0) {
			// Deal prices of the stored deposit lines are keyed "goodsId=detailId", for example
			// "G1=D7", so each returned line finds the price of its own deposit line.
			Map<String, Long> goodsDealPriceMap = new HashMap();
			List<GoodsSalesDepositDetail> goodsSalesDepositDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositDetail.class, "DepositGoodsalesDetails.query", new Object[]{salesInfo.getSalesNo()});
			if (CollectionUtils.isEmpty(goodsSalesDepositDetailList)) {
				throw new Exception("提货明细找不到！");
			}
			for (GoodsSalesDepositDetail goodsSalesDepositDetail : goodsSalesDepositDetailList) {
				goodsDealPriceMap.put(goodsSalesDepositDetail.getGoodsId() + "=" + goodsSalesDepositDetail.getId(), goodsSalesDepositDetail.getDealPrice());
			}
			long pickInNum = 0;
			String date = Global.getCurDateTime();
			Long pickAmount = 0L;
			List<GoodsDepositLimitByCode> limitByKinds =  new ArrayList<>();
			List<GoodsDepositLimitByCode> limitByBrands =  new ArrayList<>();
			Map<String, Long> brandLimitMap = new HashMap<>();
			Map<String, Long> kindLimitMap = new HashMap<>();
			List<GoodsDepositLimitByCode> updateLimitByCode =  new ArrayList<>();
			for (GoodsSalesDetail goodsItem : toPickupDetailList) {
				GoodsSalesDepositPojo depositPojo = goodsItem.getDepositPojo();
				if (null == depositPojo) {
					// A line without return information throws; a return number of 0 skips the
					// line.
					throw new Exception("退货信息不存在");
				} else if (0 ==  depositPojo.getDepositReturnNo()) {
					continue;
				}
				Long pickedNum  = getGoodsPickNum(mySqlConn, salesInfo.getSalesNo(), goodsItem.getId());
				// Example: deposited 4, already picked 1, returning 4 gives 4 > 3 and throws.
				if (depositPojo.getDepositReturnNo() > (depositPojo.getSalesNumber() - pickedNum)) {
					throw new Exception(goodsItem.getGoodsName()+"当前提货数(" + depositPojo.getDepositReturnNo() + ")超出寄存未提货数("+(depositPojo.getSalesNumber() - pickedNum) +")");
				}
				// pickNum holds only this return's quantity; the updateNew statement also binds
				// the line id twice.
				Long pickNum = depositPojo.getDepositReturnNo();
				pickInNum += depositPojo.getDepositReturnNo();
				int iResult = 0;
				iResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDetail.updateNew"
						, pickNum
						, currentUser.getId(), Global.getCurDateTime(), goodsItem.getId(), goodsItem.getSalesNo(), goodsItem.getId());
				if (iResult <= 0) { // 更新条数为零 异常
					throw new Exception("未找到需要更新的寄存商品记录");
				}
				// 寄存额度
				GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{salesDeposit.getSalesdepartId()});

				// The quota refund uses the line's own deal price, while the pick row below stores
				// the price from the deposit-line map.
				pickAmount = pickAmount + (depositPojo.getDepositReturnNo() * goodsItem.getDealPrice());

				List<Object> pickDetailsList = new ArrayList<Object>();
				String pickId = PosUtils.getPosCodeRandom(8);
				pickDetailsList.add(pickId);
				pickDetailsList.add(salesInfo.getSalesNo());
				pickDetailsList.add(null);
				pickDetailsList.add(currentUser.getOfficeId());
				pickDetailsList.add(goodsItem.getGuideId());
				pickDetailsList.add(date);
				pickDetailsList.add(goodsItem.getId());
				pickDetailsList.add(null);
				pickDetailsList.add(goodsItem.getGoodsId());
				if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
					throw new Exception("提货商品有修改变更，请重新登录POS");
				}
				pickDetailsList.add(depositPojo.getDepositReturnNo()); // 提货数量
				pickDetailsList.add(goodsItem.getSalesPrice());//销售单价
				Long detailPrice = goodsDealPriceMap.get(goodsItem.getGoodsId() + "=" +goodsItem.getId());
				if (null == detailPrice) {
					throw new Exception("提货商品成交价格为空");
				}
				pickDetailsList.add(detailPrice);// 成交单价
				pickDetailsList.add("0");//提货完成状态
				pickDetailsList.add(null);//提货完成时间
				pickDetailsList.add(currentUser.getId());
				pickDetailsList.add(date);
				pickDetailsList.add(currentUser.getId());
				pickDetailsList.add(date);
				// Return pickups store a fixed remark, the deposit return number and return-line
				// id, and the business type RETURN_PICK instead of DEPOSIT_PICK.
				pickDetailsList.add("退货引起的提货");
				pickDetailsList.add("0");
				pickDetailsList.add(goodsItem.getDepositSalesReturnNo());
				pickDetailsList.add(goodsItem.getRetSalesDetailId());
				pickDetailsList.add("POS");
				pickDetailsList.add("RETURN_PICK");
				DataBaseHelper.save(mySqlConn, "goodssalesdepositpick.insert", pickDetailsList.toArray());

				// 寄存额度
				if(goodsDepositLimit != null) {
					List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn, GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[]{currentUser.getOfficeId()});
					int kindCodeLength = 0;
					if(goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() !=0) {
						for(GoodsDepositLimitByCode item: goodsDepositLimitByCodeList) {
							if("1".equals(item.getType())) {
								limitByBrands.add(item);
							}else {
								limitByKinds.add(item);
							}
						}
					}
					SysParam param= DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query", new Object[]{"pos.depositKindLimit.level"});
					String kindCodeStr = param.getItemValue();
					kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
					kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
					long currentMoney = -1 * (depositPojo.getDepositReturnNo() * goodsItem.getDealPrice());
					String brandCode = null;
					if(StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) { // 未记录品牌和品类信息的返回销售表
						GoodsBrand brandInfo = DataBaseHelper.queryOne(conn, GoodsBrand.class, "goodsBrandCode.query",
								new Object[] { goodsItem.getGoodsId() });
						if (null == brandInfo) {
							throw new Exception("未找到商品的品牌信息");
						}
						brandCode = brandInfo.getCode();
					} else {
						brandCode = goodsItem.getBrandCode();
					}
					if (brandLimitMap.get(brandCode) != null) {
						long beforeMoney = brandLimitMap.get(brandCode);
						brandLimitMap.put(brandCode , currentMoney + beforeMoney);
					}else {
						brandLimitMap.put(brandCode, currentMoney);
					}
					String kindCode = null;
					if(StringUtils.isNullOrEmpty(goodsItem.getKindCode())){ // 未记录品牌和品类信息的返回销售表
						GoodsKind KindInfo = DataBaseHelper.queryOne(conn, GoodsKind.class, "goodsKindCode.query", new Object[] { goodsItem.getGoodsId() });
						if (null == KindInfo) {
							throw new Exception("未找到商品的品类信息");
						}
						kindCode = KindInfo.getCode();
					} else {
						kindCode = goodsItem.getKindCode();
					}
					if(kindCode.length() >= kindCodeLength){
						kindCode = kindCode.substring(0,kindCodeLength);
						if (kindLimitMap.get(kindCode) != null) {
							long beforeMoney = kindLimitMap.get(kindCode);
							kindLimitMap.put(kindCode , currentMoney + beforeMoney);
						} else {
							kindLimitMap.put(kindCode, currentMoney);
						}
					}
				}
			}
			if (pickInNum <= 0) {
				throw new Exception("提货数量必须大于0");
			}
			if (null ==  mySqlConn) {
				mySqlConn = DataBaseHelper.getMysqlConn();
			}
			String salesStatus = "0";
			String salesFlag = "PART";
			// A partial flag still becomes "1"/WHOLE when GoodsSalesDeposit.queryPickCount reports
			// 0 for this deposit.
			if ("1".equals(wholeFlag)) {
				salesStatus = "1";
				salesFlag = "WHOLE";
			} else {
				Long pickCount = (Long)DataBaseHelper.queryOneColumn(mySqlConn, "GoodsSalesDeposit.queryPickCount", new Object[]{salesInfo.getSalesNo()});
				if (0 ==  pickCount) {
					salesStatus = "1";
					salesFlag = "WHOLE";
				}
			}
			// mysql GoodsSalesDeposit 表更新
			int iResult = 0;
			iResult  = DataBaseHelper.update(mySqlConn, "GoodsSalesDeposit.update"
					,salesStatus // 取货状态 0: 部分取货 , 1: 全部取货
					, salesFlag // 标记位  OK:处理完成
					, currentUser.getId()
					, Global.getCurDateTime()
					, salesInfo.getSalesNo());
			if (iResult <= 0) { // 更新条数为零 异常
				throw new Exception("未找到需要更新的寄存记录");
			}
			// Gives the picked money back to the selling department's quota, as in the store
			// pickup.
			subGoodsDepositLinit(mySqlConn, salesDeposit.getSalesdepartId(), -1L * pickAmount);

			if(limitByBrands != null && limitByBrands.size() != 0) {
				for(GoodsDepositLimitByCode item: limitByBrands) {
					for(Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
						if (item.getLimitCode().equals(entry.getKey())) {
							long banlanceMoney = item.getBanlanceMoney();
							long hasDepositMoney = item.getHasDepositeMoney();
							long currentMoney = entry.getValue();
							GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
							BeanUtils.copyProperties(tempItem, item);
							tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
							tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
							updateLimitByCode.add(tempItem);
						}
					}
				}
			}
			if(limitByKinds != null && limitByKinds.size() !=0) {
				for(GoodsDepositLimitByCode item: limitByKinds) {
					for(Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
						if (item.getLimitCode().equals(entry.getKey())) {
							long banlanceMoney = item.getBanlanceMoney();
							long hasDepositMoney = item.getHasDepositeMoney();
							long currentMoney = entry.getValue();
							GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
							BeanUtils.copyProperties(tempItem, item);
							tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
							tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
							updateLimitByCode.add(tempItem);
						}
					}
				}
			}
			if(updateLimitByCode == null && updateLimitByCode.size() == 0) {
				return;
			}else {
				// Brand and kind rows go through subGoodsDepositLimitByCode, which only logs and
				// returns when the list is empty.
				subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
			}
		} else {
			// An empty or null line list is reported only after the deposit and payment checks
			// have passed.
			throw new Exception("当前没有选择提货商品！");
		}
	}



    /**
	* 将本次提货的商品明细保存到mysql的临时提货表中
	* @param conn
	* @param mySqlConn
	* @param salesInfo
	* @param toPickupDetailList
	* @param bussinessType
	* @param wholeFlag
	* @throws Exception
	*/
	public static void saveTempPickData(Connection conn, Connection mySqlConn, GoodsSales salesInfo,
			List<GoodsSalesDetail> toPickupDetailList, String bussinessType, String wholeFlag) throws Exception {
		
		// Stages a return-driven pickup in the temporary pick table instead of applying it. The
		// same deposit, payment and remaining-quantity checks run, but no deposit line, header,
		// stock or quota is changed, and the caller commits.
		User currentUser = (User) Global.getContext("currentUser");
		GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class,
				"GoodsSalesDepositBySaleNo.query", new Object[] {salesInfo.getSalesNo()});
		if (goodsSalesDeposit == null) {
			throw new Exception("未查询到寄存单据");
		} else if ("OK".equals(goodsSalesDeposit.getSalesFlag())) {
			throw new Exception("寄存商品已提取完！");
		}
		
		// 查询付款状态
		GoodsSales salesInfoPayStatus = DataBaseHelper.queryOne(conn, GoodsSales.class,
                "goodsSalesBySalesNo.queryOne", new Object[] { salesInfo.getSalesNo() });
        if (null == salesInfoPayStatus) {
            String creatDate = CommonUtils.getSubstringDate(salesInfo.getSalesNo());
            if (!StringUtils.isNullOrEmpty(creatDate)) {
                salesInfoPayStatus = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class,
                        "goodsSalesBySalesNoAndCreatDate.queryOne",
                        new Object[] { salesInfo.getSalesNo(), creatDate, creatDate });
            }

            if (null == salesInfoPayStatus) {
                salesInfoPayStatus = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class,
                        "goodsSalesBySalesNo.queryOne", new Object[] { salesInfo.getSalesNo() });
            }
        }
        if (null != salesInfoPayStatus) {
            if (!"1".equals(salesInfoPayStatus.getPayStatus())) {
                throw new Exception("寄存商品支付未成功，不能取货！");
            }
        }

		// 判断提货商品是否存在提货的商品
		if (toPickupDetailList != null && toPickupDetailList.size() > 0) {
			// 根据goodsId 和 明细id 匹配 取得的成交的商品价格
			Map<String, Long> goodsDealPriceMap = new HashMap<String, Long>();
			// 根据salesno 在导入库中查询对应的提货的商品明细
			List<GoodsSalesDepositDetail> goodsSalesDepositDetailList = DataBaseHelper.queryAll(
					mySqlConn, GoodsSalesDepositDetail.class,
					"DepositGoodsalesDetails.query", new Object[] { salesInfo.getSalesNo() });
			// 判断提货明细是否存在
			if (CollectionUtils.isEmpty(goodsSalesDepositDetailList)) {
				throw new Exception("提货明细找不到！");
			}
			// 保存商品goodsid 与价格 提货发送时携带的
			for (GoodsSalesDepositDetail goodsSalesDepositDetail : goodsSalesDepositDetailList) {
				goodsDealPriceMap.put(goodsSalesDepositDetail.getGoodsId() + "=" + goodsSalesDepositDetail.getId(),
								goodsSalesDepositDetail.getDealPrice()); 
			}

			// 取得当前日期时间
			String date = Global.getCurDateTime();

			for (GoodsSalesDetail goodsItem : toPickupDetailList) {
				GoodsSalesDepositPojo depositPojo = goodsItem.getDepositPojo();
				if (null == depositPojo) {
					throw new Exception("退货信息不存在");
				}
				// 如果退货数量为0 则跳过该商品
				if (0 == depositPojo.getDepositReturnNo()) {
					continue;
				}
				
				// Remaining-quantity rule as in refundPickType: a return number above sales number
				// minus already picked throws.
				Long pickedNum = getGoodsPickNum(mySqlConn, salesInfo.getSalesNo(), goodsItem.getId());
				if (depositPojo.getDepositReturnNo() > ((depositPojo.getSalesNumber() - pickedNum))) {
					throw new Exception(goodsItem.getGoodsName() + "当前提货数(" + depositPojo.getDepositReturnNo() +")超出寄存未提货数(" + (depositPojo.getSalesNumber()-pickedNum) + ")");
				}

				// 组装相同的字段
				List<Object> pickDetailsList = new ArrayList<Object>();
				String pickId = PosUtils.getPosCodeRandom(8);
				pickDetailsList.add(pickId);
				pickDetailsList.add(salesInfo.getSalesNo());
				pickDetailsList.add(null);
				pickDetailsList.add(currentUser.getOfficeId());
				pickDetailsList.add(goodsItem.getGuideId());
				pickDetailsList.add(date);
				pickDetailsList.add(goodsItem.getId());
				pickDetailsList.add(null);
				pickDetailsList.add(goodsItem.getGoodsId());
				
				if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
					throw new Exception("提货商品有修改变更，请重新登录POS");
				}
				pickDetailsList.add(Long.valueOf(depositPojo.getDepositReturnNo()));//退货数量
				pickDetailsList.add(goodsItem.getSalesPrice());//原价
				Long detailPrice = goodsDealPriceMap.get(goodsItem.getGoodsId() + "=" + goodsItem.getId());
				if (null == detailPrice) {
					throw new Exception("提货商品成交价格为空");
				} else {
					pickDetailsList.add(detailPrice);
				}
				pickDetailsList.add("0");

				pickDetailsList.add(null);
				pickDetailsList.add(currentUser.getId());
				pickDetailsList.add(date);
				pickDetailsList.add(currentUser.getId());
				pickDetailsList.add(date);
				
				pickDetailsList.add("退货引起的提货");
				pickDetailsList.add("0");
				pickDetailsList.add(goodsItem.getDepositSalesReturnNo());
				pickDetailsList.add(goodsItem.getRetSalesDetailId());

				// These last two columns set this table apart from goodssalesdepositpick: the
				// whole flag and the whole line serialized as JSON.
				pickDetailsList.add(wholeFlag);
				pickDetailsList.add(JSON.toJSONString(goodsItem));
				
				DataBaseHelper.save(mySqlConn, "goodssalesdepositpicktemp.insert", pickDetailsList.toArray());
			}
		} else {
			throw new Exception("当前没有选择提货商品！");
		}
	}

	/**
	* 寄存提货发送短信验证码
	* @return returnString 短信验证码发送的结果
	*/
	public static String Deposit2PickUpSendSmsCode(String salesInfoJson) {

		// 解析销售单传送过来的json数据
		if (StringUtils.isNullOrEmpty(salesInfoJson)) {
			return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
		}
		// Only the member mobile from salesInfo is sent to sendCaptcha; a shop name is added for
		// one configured home-page node.
		GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("mobile", salesInfo.getMsMobile());

		String printPopDataListJson = null;
		Connection connH2DB = null;
		Connection mySqlconn = null;
		try {
			
			// yoka节点的pop需要加门店名字
			String node = Global.getPosPropertiesExt1("arm.home.page", "zxyuns");
			// For that node the shop name is read from H2, or from MySQL when H2 lacks it; a shop
			// found in neither leaves the name out.
			if ("yoka".equals(node)) {
				String officeId = (String) Global.getContext("pos.shopId");
				connH2DB = DataBaseHelper.getLocalH2DBConn();
				Shop shop = DataBaseHelper.queryOne(connH2DB, Shop.class, "shop.query", new Object[] { officeId });
				if (shop != null) {
					
					paramsMap.put("shopName", shop.getName());
				} else {
					mySqlconn= DataBaseHelper.getMysqlConn();
					shop = DataBaseHelper.queryOne(mySqlconn, Shop.class, "shop.query", new Object[] { officeId });
					if (shop != null) {
						paramsMap.put("shopName", shop.getName());
					} 
				}
			}
			
			printPopDataListJson = HttpClientUtils.getMethod("sendCaptcha", paramsMap);
			
			// 转换为json对象
			BodyContext resultContext = JSON.parseObject(printPopDataListJson, BodyContext.class);
			// A reply with no head or with a code other than "0000" falls through to the shared
			// failure text after the finally block closes both connections.
			if (null != resultContext.getPackageHead() && "0000".equals(resultContext.getPackageHead().getReturnCode())) {
				return JSON.toJSONString(JsonResultFactory.success("寄存提货短息验证码发送成功"));
			}
		} catch (Exception e) {
			LOG.error("远程请求POP数据失败,", e);
			return JSON.toJSONString(JsonResultFactory.error("寄存提货短息验证码发送失败"));
		} finally {
			try {
				DbUtils.close(connH2DB);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(mySqlconn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("寄存提货短息验证码发送失败"));
	}

	/**
	* 短信验证码校验
	* @param smsCode
	* @return returnString 短信验证码校验的结果 
	*/
	public static String Deposit2PickUpCheckSmsCode(String salesInfoJson, String smsCode) {
		
	     // 解析销售单传送过来的json数据
		if (StringUtils.isNullOrEmpty(salesInfoJson)) {
			return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
		}
		if (StringUtils.isNullOrEmpty(smsCode)) {
			return JSON.toJSONString(JsonResultFactory.error("验证码为空！"));
		}

		GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("mobile", salesInfo.getMsMobile());
		paramsMap.put("code", smsCode);

		String printPopDataListJson = null;

		try {
			// Sends mobile and code to verifyCaptcha; only a "0000" head counts as a pass, and the
			// raw reply is logged on each call.
			printPopDataListJson = HttpClientUtils.getMethod("verifyCaptcha", paramsMap);

			// 转换为json对象
			BodyContext resultContext = JSON.parseObject(printPopDataListJson, BodyContext.class);
			LOG.error("远程请求POP数据失败。printPopDataListJson is :{},", printPopDataListJson);
			if (null != resultContext.getPackageHead() && "0000".equals(resultContext.getPackageHead().getReturnCode())) {
				return JSON.toJSONString(JsonResultFactory.success("寄存提货短息验证码校验成功"));
			} else {
				return JSON.toJSONString(JsonResultFactory.error("验证码校验失败"));
			}
		} catch (Exception e) {
			LOG.error("远程请求POP数据失败,", e);
			printPopDataListJson = JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
			return JSON.toJSONString(JsonResultFactory.error("验证码校验失败"));
		}
	}
	
	/**
	 * Sums pickNumber over the stored pick records of one deposit line, giving 0 when there are
	 * none. Callers subtract it from the line's sales number to get what is still deposited.
	 */
	private static Long getGoodsPickNum(Connection mySqlConn, String salesNo, String detailId) throws SQLException {
		Long pickNum = 0L;
		List<GoodsSalesDepositPick> goodsSalesDepositPickList = DataBaseHelper
				.queryAll(mySqlConn, GoodsSalesDepositPick.class, "DepositGoodsalesPickNum.query",
						new Object[] { salesNo, detailId });
		if (null != goodsSalesDepositPickList && !goodsSalesDepositPickList.isEmpty()) {
			for (GoodsSalesDepositPick pickItem : goodsSalesDepositPickList) {
				pickNum += pickItem.getPickNumber();
			}
		}
		return pickNum;
	}


    /**
     * Deposits part or all of a paid sale. It validates the sale, date window, pack multiples,
     * refunds and settlements, and checks codes against the original sale. It enforces store,
     * brand and kind quotas. It then creates a header and lines, or adds to an existing deposit,
     * lowers local stock, records code usage and commits H2 then MySQL. An exception rolls back
     * both connections.
     */
    public static String goodsSalesDeposit(String salesInfoJson, String salesGoodsListJson) {
        Connection mySqlConn = null;
        Connection connH2DB = null;
        String errorMsg = "";
        User currentUser = (User) Global.getContext("currentUser");
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            if (StringUtils.isNullOrEmpty(salesInfoJson)) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            CommonUtils.salesRemarksReplaceAll(salesInfo);
            if (StringUtils.isNullOrEmpty(salesGoodsListJson)) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            if (null == salesInfo.getSalesNo()) {
                return JSON.toJSONString(JsonResultFactory.error("寄存单号为空！"));
            }
            // An O2O sale with an external number can be deposited only once its pre-sales order
            // has status "1"; when no pre-sales row is found, the check passes.
            if ("O2O".equals(salesInfo.getSalesChannelId())
                    && !StringUtils.isNullOrEmpty(salesInfo.getExternalSaleNo())) {
                PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class,
                        "PreGoodsSalesOTOByExternalSaleNo.query", new Object[] { salesInfo.getExternalSaleNo() });
                if (null != preGoodsSales && !"1".equals(preGoodsSales.getSalesStatus())) {
                    return JSON.toJSONString(JsonResultFactory.error("O2O商城单据未完成提货，不允许寄存操作！"));
                }
            }
            // pos.depositSales.dateNum limits how old a sale may be. "0" first refuses sales dated
            // before today. Any value N then refuses when the day count from sale to now exceeds
            // N. With N = 3, a sale 4 days old gives 4 − 3 = 1 > 0 and is refused, while a sale 3
            // days old passes. An empty property skips both checks.
            String limitDateNum = Global.getPosProperties("pos.depositSales.dateNum", "");
            if (!StringUtils.isNullOrEmpty(limitDateNum)) {
                if ("0".equals(limitDateNum)) {
                    Date currentDate = Global.formatString2Date(Global.getCurDateTime(), "yyyy-MM-dd");
                    if (salesInfo.getSalesDate().before(currentDate)) {
                        return JSON.toJSONString(JsonResultFactory.error("超过当天的销售单，不允许进行寄存操作！"));
                    }
                }
                long betweenDays = betweenDate(salesInfo.getSalesDate(), Global.getCurrentDateTime());
                long limitNum = Long.valueOf(limitDateNum);
                if (betweenDays - limitNum > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("超过" + limitNum + "天的销售单，不允许进行寄存操作！"));
                }
            }
            List<GoodsSalesDepositDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson,GoodsSalesDepositDetail.class);
            LOG.error("salesGoodsListJson666："+salesGoodsListJson);
            if (salesGoodsList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            if (!"1".equals(salesInfo.getPayStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("销售单未支付成功，不能进行寄存操作！"));
            }
            if (StringUtils.isNullOrEmpty(salesInfo.getPickType())) {
                return JSON.toJSONString(JsonResultFactory.error("请选择寄存提货方式！"));
            }
            if (StringUtils.isNullOrEmpty(salesInfo.getDesShopType())) {
                return JSON.toJSONString(JsonResultFactory.error("请选择寄存提货门店范围！"));
            }
            // Flag "2" checks deposit quantities against pack multiples; the sales number passed
            // in is replaced inside by each line's salesId.
            String mediumUnitMultipleLimitInfo = mediumUnitMultipleLimit(salesGoodsList, "2", salesInfo.getSalesNo());
            if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
                return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
            }
            Map<String, Long> goodsNumMap = new HashMap<String, Long>();

            List<GoodsSalesDepositDetail> depositGoodsList = new ArrayList<GoodsSalesDepositDetail>();
            // A line whose sales number differs from the header means the screen holds old data.
            // Lines where either number is null are not compared.
            for (GoodsSalesDepositDetail goodsItem : salesGoodsList) {
                GoodsSalesDepositDetail detail = goodsItem;
                String orderNo =salesInfo.getSalesNo();
                String detailOrderNo = detail.getSalesNo();

                if (null != orderNo && detailOrderNo != null ) {
                    if (!orderNo.equals(detailOrderNo)) {
                        return JSON.toJSONString(JsonResultFactory.error("寄存数据发生变化，请重新使用手机号码或单号查询数据后进行寄存"));
                    }
                }
                // Every line gets its full goods name from MySQL before filtering, including lines
                // that are not being deposited.
                GoodsSalesDetail fullName = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDetail.class, "goodsSalesDetail.query.goodsFullName", new Object[] {detail.getGoodsId() });

                detail.setGoodsFullName(fullName.getGoodsFullName());
                // Only lines with a positive deposit number are deposited. goodsNumMap sums them
                // per goods id for the later code-count check.
                if (null != detail.getDepositNumber() && detail.getDepositNumber() > 0) {
                    depositGoodsList.add(detail);
                    Long goodsNum = goodsNumMap.get(detail.getGoodsId());
                    if (null == goodsNum) {
                        goodsNum = detail.getDepositNumber();
                    } else {
                        goodsNum += detail.getDepositNumber();
                    }
                    goodsNumMap.put(detail.getGoodsId(), goodsNum);
                }
            }
            if (depositGoodsList.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择寄存的商品！"));
            }

            // A sale already named as the original of a refund can't be deposited.
            List<GoodsSales> oriGoodsSales = DataBaseHelper.queryAll(mySqlConn, GoodsSales.class, "GoodsSalesByOriSalesNo", new Object[] { salesInfo.getSalesNo() });

            if (oriGoodsSales != null && oriGoodsSales.size() > 0) {
                return JSON.toJSONString(JsonResultFactory.error("该销售单已生成退货单,不能进行商品寄存操作"));
            }
            GoodsSales goodsSales = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSales.queryById",
                    new Object[] { salesInfo.getSalesNo() });
            // A sale flagged "OK" must have at least one settlement row; a count of 0 is refused.
            if (null != goodsSales && "OK".equals(goodsSales.getSalesFlag())) {
                Long settleCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "goodsSalesSettle.queryCount", new Object[] { salesInfo.getSalesNo() });
                if (settleCount.longValue() == 0) {
                    return JSON.toJSONString(JsonResultFactory.error("销售单异常，未记录销售成本，不允许寄存"));
                }
            }
            // With sales.self.unpaid.deposit at its default "false", a sale marked
            // selfPayGoodsSales in exField18 is refused unless exField19 is "1". The value "true"
            // lets such sales through.
            String salesSelfUnpaidDeposit = Global.getPosProperties("sales.self.unpaid.deposit", "false");
            if (null != goodsSales && "false".equals(salesSelfUnpaidDeposit)
                    && "selfPayGoodsSales".equals(goodsSales.getExField18()) && !"1".equals(goodsSales.getExField19())) {
                return JSON.toJSONString(JsonResultFactory.error("自助付款订单还未付款，不允许寄存！"));
            }

            GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[] { salesInfo.getSalesNo() });
            GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[] { currentUser.getOfficeId() });
            boolean newDepositFlag = false;
            Date printPickDate = null;
            String printPickDateStr = null;
            // No header means a first deposit; otherwise this call adds to the existing one. With
            // pos.partDeposit.limit "true" (the default), an existing deposit whose adjust field
            // is "DEPOSIT" is refused as still being processed.
            if (goodsSalesDeposit == null) {
                newDepositFlag = true;
            } else {
                String partDepositLimit = Global.getPosProperties("pos.partDeposit.limit", "true");
                if ("true".equals(partDepositLimit)) {
                    String adjust = goodsSalesDeposit.getAdjust();
                    if (!StringUtils.isNullOrEmpty(adjust)) {
                        LOG.error("DEPOSIT ADJUST FLAG:{}",adjust);
                        if ("DEPOSIT".equals(adjust)) {
                            return JSON.toJSONString(JsonResultFactory.error("该单还有寄存单据正在处理中，请稍后再重试"));
                        }
                    }
                }
            }
            // printPickDate is the pick-by date for the receipt: maxTimeLimit days after now for a
            // new deposit, or after the original deposit date for an addition, formatted
            // yyyy-MM-dd. With a limit of 30, a deposit made today prints the date 30 days ahead.
            if (null != goodsDepositLimit) {
                if (goodsDepositLimit.getMaxTimeLimit() != null) {
                    if (newDepositFlag) {
                        printPickDate = Global.getCurrentDateTime();
                    } else {
                        printPickDate = goodsSalesDeposit.getSalesDate();
                    }
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(printPickDate);
                    calendar.add(Calendar.DATE, goodsDepositLimit.getMaxTimeLimit());
                    printPickDate = calendar.getTime();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    printPickDateStr = format.format(printPickDate);
                }
            }
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            // Code checks need security.code.flag "true" and a refund.need.bottom.code other than
            // nocheck, compared ignoring case; nocheck is the default.
            String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code",BottomCodeRefundTypeEnum.nocheck.name());
            if ("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {

                List<String> goodsIdsList = new ArrayList<>();
                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                        continue;
                    }
                    goodsIdsList.add(goodsItem.getGoodsId());
                }

                if (CommonUtils.isNotEmptyForList(goodsIdsList)) {
                    String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
                    // Here the ids become ? placeholders. The template's ? marks before {0} are
                    // counted so the ids land in the argument list after that many leading
                    // arguments. With none before {0} the ids come first; otherwise they follow
                    // the office id.
                    String idPlaceholders = String.join(",", Collections.nCopies(goodsIdsList.size(), "?"));
                    int idsIndex = goodsQuerySql.indexOf("{0}");
                    int paramsBeforeIds = 0;
                    for (int i = 0; i < idsIndex; i++) {
                        if (goodsQuerySql.charAt(i) == '?') {
                            paramsBeforeIds++;
                        }
                    }
                    List<Object> goodsQueryArgs = new ArrayList<>();
                    goodsQueryArgs.add(currentUser.getOfficeId());
                    goodsQueryArgs.addAll(Math.min(paramsBeforeIds, goodsQueryArgs.size()), goodsIdsList);
                    goodsQuerySql = goodsQuerySql.replace("{0}", idPlaceholders);
                    List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB, GoodsBase.class, goodsQuerySql,
                            goodsQueryArgs.toArray());
                    for (GoodsBase goodsBase : goodsBaseList) {
                        for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                            if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                                continue;
                            }
                            if (goodsBase.getId().equals(goodsItem.getGoodsId())) {
                                goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
                            }
                        }
                    }
                }
                List<String> goodsIdList = new ArrayList<String>();
                List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
                // selectGoodsSalesDetailExtendList returns the original sale's codes by goods id
                // and fills totalRefundExtendList with codes already taken back; a null map skips
                // the match checks.
                Map<String, List<GoodsSalesDetailExtend>> extendMap = GoodsSalesDetailExtendUtils.selectGoodsSalesDetailExtendList(connH2DB,mySqlConn, salesInfo.getSalesNo(), "deposit", totalRefundExtendList);
                if(null != extendMap){
                    // noStrong, compared ignoring case, turns off both the refund lookup and the
                    // mismatch report for codes missing from the original sale.
                    boolean checkStrongFlag = true;
                    if (BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)){
                        checkStrongFlag = false;
                    }
                    StringBuilder builderInfo = new StringBuilder();
                    StringBuilder builder = new StringBuilder();
                    StringBuilder refundBuilder = new StringBuilder();
                    StringBuilder refundDepositBuilder = new StringBuilder();
                    // Labels f1 and f3 let the inner loops skip a goods or stop its entries
                    // directly. Each goods is checked once, and only when the original sale has
                    // codes for it.
                    f1:for(GoodsSalesDepositDetail goodsItem:depositGoodsList){
                        if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                            if("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())){
                                String goodsId = goodsItem.getGoodsId();
                                if (goodsIdList.contains(goodsId)) {
                                    continue f1;
                                }
                                goodsIdList.add(goodsId);
                                List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
                                if(CommonUtils.isNotEmptyForList(oriExtendList)){
                                    if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                                            && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1){
                                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                        if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty() && goodsSalesDetailExtendList.size() >= 1){
                                            Long goodsNum = goodsNumMap.get(goodsId);
                                            // The entered code count must equal the summed deposit
                                            // number of the goods; depositing 2 with 3 codes is
                                            // incomplete.
                                            if(null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()){
                                                builderInfo.append(goodsItem.getGoodsName()+",");
                                            } else{
                                                f3:for(GoodsSalesDetailExtend salesDetailExtend :goodsSalesDetailExtendList){
                                                    if(StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                                        //1编码和识别码同时验证  2 防伪码验证
                                                        if("1".equals(goodsItem.getSecurityCodeFlag())){
                                                            builderInfo.append(goodsItem.getGoodsName()+",");
                                                            break f3;
                                                        }else if ("2".equals(goodsItem.getSecurityCodeFlag()) && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                                            builderInfo.append(goodsItem.getGoodsName()+",");
                                                            break f3;
                                                        }
                                                    }
                                                    // Each entered code must match an unused original
                                                    // code through compareSecurityCode. The match is
                                                    // then marked used, so one original code can't vouch
                                                    // for two entries.
                                                    boolean isValid = false;
                                                    for(GoodsSalesDetailExtend detailExtend:oriExtendList){
                                                        if(!detailExtend.getUsedFlag() && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId() ,salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                            isValid = true;
                                                            detailExtend.setUsedFlag(true);
                                                            break;
                                                        }
                                                    }
                                                    // Under strong checking, an unmatched code is looked
                                                    // up among codes already taken back. Order type
                                                    // "deposit" there reports it as returned by deposit,
                                                    // any other type as returned by refund, and a code
                                                    // found nowhere is a mismatch.
                                                    if(!isValid && checkStrongFlag){
                                                        if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                                                            for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                                if (goodsId.equals(detailExtend.getGoodsId()) && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(),salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                                    isValid = true;
                                                                    if("deposit".equals(detailExtend.getOrderType())){
                                                                        refundDepositBuilder.append(goodsItem.getGoodsName()+"【"+salesDetailExtend.getSecurityCode() + "】\n");
                                                                    }else {
                                                                        refundBuilder.append(goodsItem.getGoodsName()+"【"+salesDetailExtend.getSecurityCode() + "】\n");
                                                                    }
                                                                    break ;
                                                                }
                                                            }
                                                        }
                                                        if(!isValid){
                                                            builder.append(goodsItem.getGoodsName()+"【"+salesDetailExtend.getSecurityCode() + "】\n");
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            builderInfo.append(goodsItem.getGoodsName()+",");
                                        }
                                    } else {
                                        builderInfo.append(goodsItem.getGoodsName()+",");
                                    }
                                }
                            }
                        }
                    }
                    // Reporting order: incomplete entries first, then codes already taken back
                    // (both kinds in one message when both occur), then mismatches.
                    if (builderInfo.length() >0){
                        return JSON.toJSONString(JsonResultFactory.error("下方商品的识别序列号或防伪码填写不完整：\n"+ builderInfo.substring(0, builderInfo.length() - 1)));
                    }
                    if(refundBuilder.length()>0 ||refundDepositBuilder.length()>0){
                        if (refundBuilder.length()>0 && refundDepositBuilder.length()>0){
                            return JSON.toJSONString(JsonResultFactory.error("下方识别序列号或防伪码已被退货退回：\n" + refundBuilder+"\n下方识别序列号或防伪码已被寄存退回：\n"+ refundDepositBuilder));
                        }else if (refundBuilder.length()>0){
                            return JSON.toJSONString(JsonResultFactory.error("下方识别序列号或防伪码已被退货退回：\n" + refundBuilder));
                        }else{
                            return JSON.toJSONString(JsonResultFactory.error("下方识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                        }
                    }
                    if(builder.length() >0 || builderInfo.length()>0){
                        if (builder.length() >0 ){
                            return JSON.toJSONString(JsonResultFactory.error("下方识别序列号或防伪码和原单不一致：\n" + builder));
                        }
                    }
                }
                StringBuilder builder;
                // Within the request, non-exempt codes must be unique ignoring case, as in the
                // pickup path.
                if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
                    Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                    for(GoodsSalesDepositDetail goodsItem:depositGoodsList){
                        if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                            continue;
                        }
                        if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())){
                            continue;
                        }
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());

                        if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)){
                            goodsSalesDetailExtendList.forEach(v ->{
                                v.setCheckBottomCode(goodsItem.getCheckBottomCode());
                                v.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
                                v.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
                            });
                            allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
                        }
                    }
                    if(allDetailExtendMap.size() > 0){
                        builder = new StringBuilder();
                        List<String> bottomCodeList = new ArrayList<>();
                        for(List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()){
                            for(GoodsSalesDetailExtend salesDetailExtend:extendInfo){
                                if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                    if(StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                        if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())){
                                            builder.append(salesDetailExtend.getGoodsName()+ "【"+salesDetailExtend.getSecurityCode() + "】\n");
                                            continue;
                                        }else {
                                            bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
                                        }
                                    }
                                }
                            }
                        }
                        if (builder.length() > 0) {
                            return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码重复:\n" + builder));
                        }
                    }
                }
            } else if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
                salesInfo.setGoodsSalesDetailSecurityList(null);
            }
            String date = Global.getCurDateTime();
            Long depositAmount = 0l;
            // depositAmount is Σ depositNumber × dealPrice over the deposited lines; for example 2
            // × 1500 + 1 × 800 = 3800.
            if (newDepositFlag) {
                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    depositAmount += goodsItem.getDepositNumber() * goodsItem.getDealPrice();
                }
                if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                    // A store maximum of 0 blocks deposits entirely.
                    if (goodsDepositLimit.getMaxMoney() == 0) {
                        return JSON.toJSONString(JsonResultFactory.error("门店寄存最大限额为0，不支持寄存"));
                    }
                    // A negative used amount is replaced by the store total from
                    // goodsDepositLimit.selectAllByOfficeId, rounded half up and floored at 0. The
                    // balance is then recomputed as max − used, also floored at 0.
                    if (goodsDepositLimit.getHasDepositeMoney() < 0) {
                        BigDecimal bigDecimal = (BigDecimal) DataBaseHelper.queryOneColumn(mySqlConn, "goodsDepositLimit.selectAllByOfficeId", new Object[] { currentUser.getOfficeId() });
                        Long hasDepositeMoney = bigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
                        if (hasDepositeMoney < 0) {
                            hasDepositeMoney = 0l;
                        }
                        goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
                        Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                        if (banlanceMoney < 0) {
                            banlanceMoney = 0l;
                        }
                        goodsDepositLimit.setBanlanceMoney(banlanceMoney);
                    }
                    if (goodsDepositLimit.getBanlanceMoney() < 0l) {
                        goodsDepositLimit.setBanlanceMoney(0l);
                    }
                    // Up to 100 over the balance is tolerated: with a balance of 5000, an amount
                    // of 5100 passes (difference 100) and 5101 is refused. The remaining balance
                    // is shown divided by Global.getMoneyScale and rounded half up to 2 places.
                    if (depositAmount - goodsDepositLimit.getBanlanceMoney() > 100) {
                        return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:" + new BigDecimal(goodsDepositLimit.getBanlanceMoney())
                                .divide(new BigDecimal(Global.getMoneyScale()))
                                .setScale(2, BigDecimal.ROUND_HALF_UP) + "元"));
                    }
                }
                // 以下插入 sale
                List<Object> salesArgsList = new ArrayList<>();
                // Values follow the goodsdeposit.insert column order. The sales number fills both
                // id and number, and the three amount columns all hold depositAmount.
                salesArgsList.add(salesInfo.getSalesNo());// id
                salesArgsList.add(salesInfo.getSalesNo());
                salesArgsList.add(null);// oriSalesNo
                salesArgsList.add(null);// machineInvoiceNo
                salesArgsList.add(date);// payDate
                salesArgsList.add(currentUser.getOfficeId());
                salesArgsList.add("1");
                salesArgsList.add(salesInfo.getMemberId());
                salesArgsList.add(salesInfo.getSuperMemberId());
                salesArgsList.add(null);
                salesArgsList.add(currentUser.getId());
                salesArgsList.add(salesInfo.getGuideId());
                salesArgsList.add(Global.getMachineId());
                salesArgsList.add(depositAmount);// salesAmount
                salesArgsList.add(depositAmount);
                salesArgsList.add(0l);// manualDiscountValue
                salesArgsList.add(depositAmount);// totalAmount
                salesArgsList.add(0l); // ycReduceValue
                salesArgsList.add(0l);// promotionReduceValue
                salesArgsList.add(null);
                salesArgsList.add(Global.getContext("cycleId"));
                salesArgsList.add("0");
                salesArgsList.add("1");
                salesArgsList.add("DEPOSIT");// exFiled6
                salesArgsList.add("DEPOSIT");// exFiled7
                salesArgsList.add(null);
                salesArgsList.add(null);
                salesArgsList.add(currentUser.getId());
                salesArgsList.add(date);
                salesArgsList.add(currentUser.getId());
                salesArgsList.add(date);
                // Remarks are stored as null only when both the remarks and the member mobile are
                // empty; otherwise the remarks value is stored as it is.
                if (StringUtils.isNullOrEmpty(salesInfo.getRemarks()) && StringUtils.isNullOrEmpty(salesInfo.getMsMobile())) {
                    salesArgsList.add(null); // 备注
                } else {
                    salesArgsList.add(salesInfo.getRemarks()); // 备注
                }
                salesArgsList.add("0");
                List<Object> depositArgsList = new ArrayList<>();
                // depositArgsList is the same list object as salesArgsList, so the deposit-only
                // columns are appended after the sale-style ones.
                depositArgsList = salesArgsList;
                depositArgsList.add(salesInfo.getPickType());
                String desShopType = salesInfo.getDesShopType();
                depositArgsList.add(desShopType);
                // The shop value is kept only for pick-store types 1, 2 and 3; for other types it
                // is cleared on salesInfo as well.
                if ("2".equals(desShopType) || "1".equals(desShopType) || "3".equals(desShopType)) {
                    depositArgsList.add(salesInfo.getDesShopValue());
                } else {
                    salesInfo.setDesShopValue(null);
                    depositArgsList.add(null);
                }
                depositArgsList.add(salesInfo.getCreateDate());
                depositArgsList.add(salesInfo.getId());
                if (null == mySqlConn) {
                    mySqlConn = DataBaseHelper.getMysqlConn();
                }
                depositArgsList.add("POS");
                LOG.error("part deposit info :{}" , JSON.toJSONString(depositArgsList));
                DataBaseHelper.save(mySqlConn, "goodsdeposit.insert", depositArgsList.toArray());

                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    // A line whose sales number is 0 or less aborts the whole deposit with that
                    // line's barcode and name.
                    if (goodsItem.getSalesNumber() <= 0) {
                        return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")\n" + "购买数量必须大于0"));
                    } else {
                        // From here salesNumber holds the deposit number, so the stored line and
                        // the returned list report what was deposited rather than what was sold.
                        goodsItem.setSalesNumber(goodsItem.getDepositNumber());
                        List<Object> saleDetailsList = new ArrayList<>();
                        saleDetailsList.add(goodsItem.getId());
                        saleDetailsList.add(goodsItem.getSalesId());
                        saleDetailsList.add(goodsItem.getSalesNo());
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(goodsItem.getBarCode());
                        saleDetailsList.add(goodsItem.getGoodsId());
                        if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
                            return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
                        }
                        saleDetailsList.add(salesInfo.getBelongGuiderId());// 归属导购
                        saleDetailsList.add(salesInfo.getDevelopGuiderId());// 开发导购
                        saleDetailsList.add(null);// 保留金额 rsrvPRice
                        saleDetailsList.add(null);// 保留金重 rsrvWeight
                        saleDetailsList.add(goodsItem.getSalesPrice());
                        saleDetailsList.add(goodsItem.getPayPrice());
                        saleDetailsList.add(goodsItem.getDealPrice());
                        if (goodsItem.getSalesNumber() <= 0) {
                            return JSON.toJSONString(JsonResultFactory.error(("商品销售数量必须大于0")));
                        }
                        saleDetailsList.add(goodsItem.getDepositNumber());
                        // Local stock is adjusted by the deposit number through
                        // GoodsInvCtrlQuantityByDeposit.update on the H2 connection.
                        updateGoodsInvCtrlQuantityByDeposit(connH2DB, goodsItem.getGoodsId(), currentUser.getOfficeId(), goodsItem.getDepositNumber());
                        saleDetailsList.add(goodsItem.getGuideId());// ownerId
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);// 返利折扣金额
                        saleDetailsList.add(null);// 满赠组别
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(0);// ygiSaleRoundAmount
                        saleDetailsList.add("1");// exField3
                        saleDetailsList.add(goodsItem.getTicketId());// 优惠券号码
                        String discountType = null;
                        // A promotionShare of "1" stores discount type "C"; otherwise the column
                        // is null.
                        if (null != goodsItem.getPromotionShare() && "1".equals(goodsItem.getPromotionShare())) {
                            discountType = "C";
                        }
                        saleDetailsList.add(discountType);
                        saleDetailsList.add(goodsItem.getManualDiscount());
                        saleDetailsList.add(Long.valueOf(goodsItem.getDisValue()));
                        saleDetailsList.add(currentUser.getId());// createBy
                        saleDetailsList.add(date);
                        saleDetailsList.add(currentUser.getId());// updateBy
                        saleDetailsList.add(date);
                        saleDetailsList.add(null);// exField4
                        saleDetailsList.add("0");// salesMergeFlag
                        saleDetailsList.add(null);// goods活动标识

                        LOG.error("第一次部分寄存明细:单号:{},明细id:{},goodsId={},number:{}", goodsItem.getSalesNo(), goodsItem.getId(), goodsItem.getGoodsId(), goodsItem.getDepositNumber());
                        DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", saleDetailsList.toArray());
                    }
                }
                // 处理额度
                if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                    // A positive amount consumes store quota: subGoodsDepositLinit adds it to the
                    // used amount, capped at the maximum, and lowers the balance, floored at 0.
                    subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), depositAmount);
                }
            } else {
                // Adding to an existing deposit: once pick records exist, more deposits are
                // refused unless picked_allow_deposit_flag is "true", and even then goods already
                // picked are refused by name.
                Map<String, Boolean> pickMap = new HashMap<String, Boolean>();
                List<GoodsSalesDepositPick> goodsSalesDepositPickList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositPick.class, "DepositGoodsalesPick.query", new Object[] { salesInfo.getSalesNo() });
                String pickedLimitDeposit = Global.getPosProperties("picked_allow_deposit_flag", "false");
                if (goodsSalesDepositPickList != null && !goodsSalesDepositPickList.isEmpty()) {
                    if (!"true".equals(pickedLimitDeposit)) {
                        return JSON.toJSONString(JsonResultFactory.error("寄存单商品已产生提货记录，不能再进行寄存操作"));
                    } else {
                        for (GoodsSalesDepositPick pick : goodsSalesDepositPickList) {
                            String goodsId = pick.getGoodsId();
                            pickMap.put(goodsId, true);
                        }
                    }
                }
                StringBuilder infoBuilder = new StringBuilder("");
                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    if (!pickMap.isEmpty()) {
                        String goodsId = goodsItem.getGoodsId();
                        if (pickMap.get(goodsId) != null && pickMap.get(goodsId)) {
                            // The name shown comes from the local goods base when found, else from
                            // the line itself.
                            GoodsBase goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsBase.class, "GoodsBaseGetId.query", new Object[] { goodsId });
                            if (null != goodsDetail) {
                                infoBuilder.append("[" + goodsDetail.getName() + " | " + goodsDetail.getBarCode() + "]" + "已取货，不能再对该商品进行寄存操作；" + " ");
                            } else {
                                infoBuilder.append("[" + goodsItem.getGoodsName() + " | " + goodsItem.getBarCode() + "]" + "已取货，不能再对该商品进行寄存操作；" + " ");
                            }
                        }
                    }
                    depositAmount += goodsItem.getDepositNumber() * goodsItem.getDealPrice();
                }
                if (!StringUtils.isNullOrEmpty(infoBuilder.toString())) {
                    String info = infoBuilder.toString();
                    return JSON.toJSONString(JsonResultFactory.error(info));
                }
                // 处理额度
                if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                    // Same 100 tolerance as for a new deposit, but the stored balance is used as
                    // read, without the repair for a negative used amount.
                    if (depositAmount - goodsDepositLimit.getBanlanceMoney() > 100) {
                        return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:" + new BigDecimal(goodsDepositLimit.getBanlanceMoney())
                                .divide(new BigDecimal(Global.getMoneyScale()))
                                .setScale(2, BigDecimal.ROUND_HALF_UP) + "元"));
                    }
                }
                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    GoodsSalesDepositDetail hasDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDepositDetail.class, "DepositGoodsalesDetail.queryById", new Object[] { goodsItem.getId() });

                    // An existing line grows: the new total is this deposit plus what was already
                    // deposited, and it may not exceed the line's sales number. Sold 5, already 2:
                    // adding 4 gives 6 > 5 and is refused, while adding 3 gives 5.
                    if (null != hasDeposit) {
                        Long depositNum = goodsItem.getDepositNumber()
                                + hasDeposit.getSalesNumber();
                        if (depositNum > goodsItem.getSalesNumber()) { // 寄存数量超 出销售数量
                            return JSON.toJSONString(JsonResultFactory.error("商品(" + goodsItem.getBarCode() + "):寄存数量超出销售数量"));
                        } else {
                            goodsItem.setSalesNumber(depositNum);
                            int iResult = 0;
                            LOG.error("同一个商品多次部分寄存明细:单号:{},明细id:{},goodsId={},number:{},本次寄存数量:{}", goodsItem.getSalesNo(), goodsItem.getId(), goodsItem.getGoodsId(), depositNum, goodsItem.getDepositNumber());
                            iResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDetailDepositNum.update", depositNum, currentUser.getId(), Global.getCurDateTime(), goodsItem.getId(), goodsItem.getSalesNo());
                            if (iResult <= 0) {
                                return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的寄存商品记录"));
                            }
                            updateGoodsInvCtrlQuantityByDeposit(connH2DB, goodsItem.getGoodsId(), currentUser.getOfficeId(), goodsItem.getDepositNumber());
                        }
                    } else {
                        // A line not deposited before is inserted the same way as on a first
                        // deposit.
                        goodsItem.setSalesNumber(goodsItem.getDepositNumber());
                        List<Object> saleDetailsList = new ArrayList<>();
                        saleDetailsList.add(goodsItem.getId());
                        saleDetailsList.add(goodsItem.getSalesId());
                        saleDetailsList.add(goodsItem.getSalesNo());
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(goodsItem.getBarCode());
                        saleDetailsList.add(goodsItem.getGoodsId());
                        if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
                            return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
                        }
                        saleDetailsList.add(salesInfo.getBelongGuiderId());// 归属导购
                        saleDetailsList.add(salesInfo.getDevelopGuiderId());// 开发导购
                        saleDetailsList.add(null);// 保留金额 rsrvPRice
                        saleDetailsList.add(null);// 保留金重 rsrvWeight
                        saleDetailsList.add(goodsItem.getSalesPrice());
                        saleDetailsList.add(goodsItem.getPayPrice());
                        saleDetailsList.add(goodsItem.getDealPrice());
                        saleDetailsList.add(goodsItem.getDepositNumber());// 设置销售数量
                        if (goodsItem.getSalesNumber() <= 0) {
                            return JSON.toJSONString(JsonResultFactory.error(("商品销售数量必须大于0")));
                        }
                        updateGoodsInvCtrlQuantityByDeposit(connH2DB, goodsItem.getGoodsId(), currentUser.getOfficeId(), goodsItem.getDepositNumber());
                        saleDetailsList.add(goodsItem.getGuideId());// ownerId
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);// 返利折扣金额
                        saleDetailsList.add(null);// 满赠组别
                        saleDetailsList.add(null);
                        saleDetailsList.add(null);
                        saleDetailsList.add(0);// ygiSaleRoundAmount
                        saleDetailsList.add("1");// exField3
                        saleDetailsList.add(goodsItem.getTicketId());// 优惠券号码
                        String discountType = null;
                        if (null != goodsItem.getPromotionShare() && "1".equals(goodsItem.getPromotionShare())) {
                            discountType = "C";
                        }
                        saleDetailsList.add(discountType);
                        saleDetailsList.add(goodsItem.getManualDiscount());
                        saleDetailsList.add(Long.valueOf(goodsItem.getDisValue()));
                        saleDetailsList.add(currentUser.getId());// createBy
                        saleDetailsList.add(date);
                        saleDetailsList.add(currentUser.getId());// updateBy
                        saleDetailsList.add(date);
                        saleDetailsList.add(null);// exField4
                        saleDetailsList.add("0");// salesMergeFlag
                        saleDetailsList.add(null);// goods活动标识
                        LOG.error("同一个单多次部分寄存明细:单号:{},明细id:{},goodsId={},number:{}", goodsItem.getSalesNo(), goodsItem.getId(), goodsItem.getGoodsId(), goodsItem.getDepositNumber());
                        DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", saleDetailsList.toArray());
                    }
                }
                // 处理额度
                if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                    subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), depositAmount);
                }
                // Header money fields get realPay plus this deposit's amount. When picks exist,
                // the second statement also resets the status to "0"/PART.
                Long calDepositMoney = goodsSalesDeposit.getRealPay() + depositAmount;
                int iResult = 0;
                if (pickMap.isEmpty()) {
                    iResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDesShopType.update", calDepositMoney, calDepositMoney, calDepositMoney,
                            salesInfo.getPickType(), salesInfo.getDesShopType(), salesInfo.getDesShopValue(), "DEPOSIT", currentUser.getId(), Global.getCurDateTime(), goodsSalesDeposit.getId());
                } else {
                    iResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositPickStatus.update", calDepositMoney, calDepositMoney, calDepositMoney,
                            salesInfo.getPickType(), salesInfo.getDesShopType(), salesInfo.getDesShopValue(), "DEPOSIT", "0", "PART", currentUser.getId(), Global.getCurDateTime(),
                            goodsSalesDeposit.getId());
                }
                if (iResult <= 0) {
                    return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的寄存商品记录"));
                }
            }
            // Brand and kind quotas of this store: each deposited line's money is added per brand
            // code and per kind prefix. A matching quota row with max 0 refuses the deposit, as
            // does money more than 100 above its balance; the message names the brand or kind read
            // from H2.
            if (goodsDepositLimit != null) {
                List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn, GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[] { currentUser.getOfficeId() });
                List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<GoodsDepositLimitByCode>();
                List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<GoodsDepositLimitByCode>();
                int kindCodeLength = 0;
                if (goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() != 0) {
                    for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
                        if ("1".equals(item.getType())) {
                            limitByBrands.add(item);
                        } else {
                            limitByKinds.add(item);
                        }
                    }
                }
                Map<String, Long> brandLimitMap = new HashMap<>();
                Map<String, Long> kindLimitMap = new HashMap<>();

                SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query", new Object[] { "pos.depositKindLimit.level" });

                String kindCodeStr = param.getItemValue();
                kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
                // The kind prefix length is level × 2, read the same way as on the pickup path.
                kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
                List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<GoodsDepositLimitByCode>();
                for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                    long currentMoney = goodsItem.getDepositNumber() * goodsItem.getDealPrice();
                    String brandCode = null;
                    if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
                        GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
                                new Object[] { goodsItem.getGoodsId() });

                        if (null == brandInfo) {
                            throw new Exception("未找到商品的品牌信息");
                        }
                        brandCode = brandInfo.getCode();
                    } else {
                        brandCode = goodsItem.getBrandCode();
                    }

                    if (brandLimitMap.get(brandCode) != null) {
                        long beforeMoney = brandLimitMap.get(brandCode);
                        brandLimitMap.put(brandCode, currentMoney + beforeMoney);
                    } else {
                        brandLimitMap.put(brandCode, currentMoney);
                    }
                    String kindCode = null;
                    if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
                        GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query", new Object[] { goodsItem.getGoodsId() });
                        if (null == KindInfo) {
                            throw new Exception("未找到商品的品类信息");
                        }
                        kindCode = KindInfo.getCode();
                    } else {
                        kindCode = goodsItem.getKindCode();
                    }

                    if (kindCode.length() >= kindCodeLength) {
                        kindCode = kindCode.substring(0, kindCodeLength);
                        if (kindLimitMap.get(kindCode) != null) {
                            long beforeMoney = kindLimitMap.get(kindCode);
                            kindLimitMap.put(kindCode, currentMoney + beforeMoney);
                        } else {
                            kindLimitMap.put(kindCode, currentMoney);
                        }
                    }
                }

                if (limitByBrands != null && limitByBrands.size() != 0) {
                    for (GoodsDepositLimitByCode item : limitByBrands) {
                        for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
                            if (item.getLimitCode().equals(entry.getKey())) {
                                long banlanceMoney = item.getBanlanceMoney();
                                long hasDepositMoney = item.getHasDepositeMoney();
                                long currentMoney = entry.getValue();
                                if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
                                    GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class,
                                            "goodsBrandInfoByCode.query", new Object[] { item.getLimitCode() });
                                    return JSON.toJSONString(
                                            JsonResultFactory.error(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存"));

                                }
                                if ((currentMoney - banlanceMoney) > 100) {
                                    GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class,
                                            "goodsBrandInfoByCode.query", new Object[] { item.getLimitCode() });
                                    return JSON.toJSONString(JsonResultFactory
                                            .error("已超出 " + BrandInfo.getBrandName() + "品牌 的寄存最大限额，剩余可寄存金额为:"
                                                    + new BigDecimal(banlanceMoney)
                                                            .divide(new BigDecimal(Global.getMoneyScale()))
                                                            .setScale(2, BigDecimal.ROUND_HALF_UP)
                                                    + "元"));

                                } else {
                                    // Accepted rows are copied with the balance lowered and the
                                    // used amount raised by the money, then written by
                                    // subGoodsDepositLimitByCode.
                                    GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                                    BeanUtils.copyProperties(tempItem, item);
                                    tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                                    tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                                    updateLimitByCode.add(tempItem);
                                }
                            }
                        }
                    }
                }
                if (limitByKinds != null && limitByKinds.size() != 0) {
                    for (GoodsDepositLimitByCode item : limitByKinds) {
                        for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
                            if (item.getLimitCode().equals(entry.getKey())) {
                                long banlanceMoney = item.getBanlanceMoney();
                                long hasDepositMoney = item.getHasDepositeMoney();
                                long currentMoney = entry.getValue();
                                if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
                                    GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class,
                                            "goodsKindInfoByCode.query", new Object[] { item.getLimitCode() });
                                    return JSON.toJSONString(
                                            JsonResultFactory.error(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存"));

                                }
                                if ((currentMoney - banlanceMoney) > 100) {
                                    GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class,
                                            "goodsKindInfoByCode.query", new Object[] { item.getLimitCode() });
                                    return JSON.toJSONString(JsonResultFactory.error("已超出 " + KindInfo.getKindName()
                                            + "品类 的寄存最大限额，剩余可寄存金额为:" + new BigDecimal(banlanceMoney)
                                                    .divide(new BigDecimal(Global.getMoneyScale()))
                                                    .setScale(2, BigDecimal.ROUND_HALF_UP)
                                            + "元"));

                                } else {
                                    GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                                    BeanUtils.copyProperties(tempItem, item);
                                    tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                                    tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                                    updateLimitByCode.add(tempItem);
                                }
                            }
                        }
                    }
                }
                if (updateLimitByCode != null || updateLimitByCode.size() != 0) {
                    subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
                }
            }
            if ("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {
                if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()) {
                    Map<String, List<GoodsSalesDetailExtend>> goodsExtendMap = new HashMap<>();
                    for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                        if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                            // 填写的提货号码数量
                            long codeNum = goodsItem.getDepositNumber();
                            String detailId = goodsItem.getId();
                            String goodsId = goodsItem.getGoodsId();
                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = new ArrayList<>();
                            if (codeNum > 0 && !StringUtils.isNullOrEmpty(goodsId)) {
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()) {
                                    long aleardNum = 0l;
                                    // Entries already flagged used are skipped. Unused entries of
                                    // the goods are claimed up to the deposit number, tied to the
                                    // line, tagged deposit with record flag −1 and marked used.
                                    for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
                                        if (goodsSalesDetailExtend.getUsedFlag()) {
                                            continue;
                                        }
                                        if (aleardNum == codeNum) {
                                            break;
                                        } else {
                                            if (goodsId.equals(goodsSalesDetailExtend.getGoodsId())) {
                                                goodsSalesDetailExtend.setSalesDetailId(detailId);
                                                goodsSalesDetailExtend.setOrderType("deposit");
                                                goodsSalesDetailExtend.setRecordFlag(-1);
                                                goodsSalesDetailExtendListData.add(goodsSalesDetailExtend);
                                                goodsSalesDetailExtend.setUsedFlag(true);
                                                aleardNum++;
                                            }
                                        }
                                    }
                                    if (aleardNum > 0) {
                                        goodsExtendMap.put(detailId, goodsSalesDetailExtendListData);
                                    }
                                }
                            }
                        }
                    }
                    // As on the pickup path, a failing saveSecurityCode is logged at debug level
                    // and its codes left out; the rest are recorded under order type deposit.
                    if (!goodsExtendMap.isEmpty()) {
                        List<GoodsSalesDetailExtend> totalExtendList = new ArrayList<GoodsSalesDetailExtend>();

                        for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : goodsExtendMap.entrySet()) {
                            for (GoodsSalesDepositDetail goodsItem : depositGoodsList) {
                                if (entry.getKey().equals(goodsItem.getId())) {
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = entry.getValue();
                                    if (null != goodsSalesDetailExtendListData && !goodsSalesDetailExtendListData.isEmpty()) {
                                        try {
                                            // 记录防伪码表
                                            saveSecurityCode(connH2DB, mySqlConn, goodsItem.getId(), salesInfo.getSalesNo(),
                                                    goodsItem.getGoodsId(), goodsItem.getSalesPrice().toString(),
                                                    goodsItem.getDealPrice().toString(), goodsItem.getGuideId(),
                                                    Global.getMachineId(), currentUser.getId(), "securitycode", date,
                                                    currentUser.getOfficeId(), "0",
                                                    goodsSalesDetailExtendListData, salesInfo.getMemberId());
                                            totalExtendList.addAll(goodsSalesDetailExtendListData);
                                        } catch (Exception ex) {
                                            LOG.debug("寄存插入防伪码错误：", ex);
                                        }
                                    }
                                }
                            }
                        }

                        if (!totalExtendList.isEmpty()) {
                            saveGoodsDepositPickExtendInfo(mySqlConn, salesInfo.getSalesNo(), "deposit", date, totalExtendList);
                        }
                    }
                }
            }
            LOG.error("部分寄存成功,销售单号：{}，送货上门的销售订单寄存限制：{}", salesInfo.getSalesNo(), Global.getPosProperties("send_home_deposit_flag", "1"));
            // H2 commits before MySQL. The reply carries the pick-by date, the deposited lines
            // with their rewritten numbers, the sales number and the timestamp.
            if (null != connH2DB) {
                connH2DB.commit();
            }
            if (mySqlConn != null) {
                mySqlConn = DataBaseHelper.mysqlConfirmCommit(mySqlConn);
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("printPickDate", printPickDateStr);
            map.put("salesDepositDetailList", depositGoodsList);
            map.put("salesNo", salesInfo.getSalesNo());
            map.put("salesDate", date);
            return JSON.toJSONString(JsonResultFactory.success("提货成功", map));
        } catch (SQLException e) {
            errorMsg = e.getMessage();
            LOG.error("保存销售单据失败！", e);
            try {
                // Unlike the pickup path, both MySQL and H2 are rolled back on failure here.
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("保存提货单据失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return JSON.toJSONString(JsonResultFactory.error("保存提货单据失败:" + errorMsg));
    }


    /**
     * Builds the deposit screen for one sale: the header and lines from MySQL or, failing that,
     * from H2; deposited and picked counts; sent-home counts; original security codes; and
     * quantities claimable by pre-sales orders.
     */
    public static String queryGoodsDepositDetailBySalesNo(String salesNo, String salesDepartId) {
        Connection conn = null;
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            conn = DataBaseHelper.getLocalH2DBConn();
            String salesId = salesNo;
            // The same SQL key is tried on MySQL first and H2 second, each time with the sales
            // number and department.
            GoodsSales goodsSales = DataBaseHelper.queryOne(mysqlConn,
                    GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[]{salesNo,salesDepartId});
            if (goodsSales == null) {
                goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[]{salesNo,salesDepartId});
                 if (goodsSales == null) {
                    return JSON.toJSONString(JsonResultFactory.error("没有查询到该单据销售信息" + salesId));
                }
            }
            List<GoodsSalesDetail> goodsSalesDetailTempList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class, "GoodSalesDetailsBySaleNo.query", new Object[]{goodsSales.getSalesNo(), goodsSales.getSalesNo()});
            if (goodsSales == null || goodsSalesDetailTempList == null || goodsSalesDetailTempList.size() <= 0) {
                goodsSalesDetailTempList = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class, "GoodSalesDetailsBySaleNo.query", new Object[]{goodsSales.getSalesNo(), goodsSales.getSalesNo()});
                if (goodsSales == null || goodsSalesDetailTempList == null || goodsSalesDetailTempList.size() <= 0) {
                    return JSON.toJSONString(JsonResultFactory.error("没有查询到该单据销售信息" + salesId));
                }
            }

            // 只保留成交价不为负的明细
            List<GoodsSalesDetail> goodsSalesDetailList = new ArrayList<>();
            String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
            for (GoodsSalesDetail salesDetail : goodsSalesDetailTempList) {
                // Lines with a negative deal price are left out of the result; the kept lines
                // start with zero sent and zero deposited counts.
                if (salesDetail.getDealPrice() >= 0) {
                    salesDetail.setSendNumber(0L);
                    salesDetail.setHasDepositNum(0L);
                    goodsSalesDetailList.add(salesDetail);
                }
                // When pos.deposit.limitByKind lists kind prefixes, a line whose kind code starts
                // with one of them is flagged as deposit-limited, and a goods with no kind code
                // aborts with an error. This runs for every line, including negative-price ones.
                if (!StringUtils.isNullOrEmpty(limitByKind)) {
                    GoodsDetailValue goodsDetail =  DataBaseHelper.queryOne(conn,GoodsDetailValue.class,"GoodsDetailInfo.query",new Object[]{salesDetail.getGoodsId()});
                    if (null != goodsDetail) {
                        String[] kindCodeList = limitByKind.split(",");
                        // 如果kindCodeList为空，则表示不限制
                        if (kindCodeList.length > 0 && StringUtils.isNullOrEmpty(goodsDetail.getKindCode())) {
                            return JSON.toJSONString(JsonResultFactory.error("该销售单据商品(" + goodsDetail.getName() + ")对应的商品分类找不到"));
                        }
                        for (String code : kindCodeList) {
                            if (goodsDetail.getKindCode().indexOf(code, 0) == 0) {
                                salesDetail.setDepositLimitFlag(true);
                                break;
                            }
                        }
                    }
                }
            }
            // The pick type and pick-store settings of an existing deposit replace the sale's, so
            // the screen shows the stored choices.
            GoodsSalesDeposit salesDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{salesId});
            if (salesDeposit != null) {
                goodsSales.setPickType(salesDeposit.getPickType());
                goodsSales.setDesShopType(salesDeposit.getDesShopType());
                goodsSales.setDesShopValue(salesDeposit.getDesShopValue());
            }
            long goodsCount = 0L;
            List<GoodsSalesDepositDetail> GoodsSalesDepositDetailList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDepositDetail.class, "DepositGoodsalesDetails.query", new Object[]{salesId});
            if (GoodsSalesDepositDetailList != null && !GoodsSalesDepositDetailList.isEmpty()) {
                // Deposited and picked counts go to the sale line with the same id, and goodsCount
                // totals the deposited quantities, for example 2 + 3 = 5.
                for (GoodsSalesDepositDetail goodsSalesDeposit : GoodsSalesDepositDetailList) {
                    for (GoodsSalesDetail goodsSalesDetail : goodsSalesDetailList) {
                        if (goodsSalesDeposit.getId().equals(goodsSalesDetail.getId())) {
                            goodsSalesDetail.setHasDepositNum(goodsSalesDeposit.getSalesNumber());
                            goodsSalesDetail.setHasPickNum(goodsSalesDeposit.getPickNumber());
                            goodsCount += goodsSalesDeposit.getSalesNumber();
                        }
                    }
                }
            }

            // 寄存送货上门模式下,将已送货的数量返回
            String sendHomeDepositFlag = Global.getPosProperties("send_home_deposit_flag", "1");
            // Send-home modes "2" and "3" report how much of each line has already been sent.
            if ("2".equals(sendHomeDepositFlag) || "3".equals(sendHomeDepositFlag)) {
                List<GoodsSalesDetail> detailList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class, "goodsSalesDetail.sendHome.selectBySalesId", new Object[]{salesId, salesId});
                if (CommonUtils.isNotEmptyForList(detailList)) {
                    for (GoodsSalesDetail salesDetail : detailList) {
                        for (GoodsSalesDetail goodsSalesDetail : goodsSalesDetailList) {
                            if (salesDetail.getId().equals(goodsSalesDetail.getId())) {
                                goodsSalesDetail.setSendNumber(salesDetail.getSalesNumber());
                            }
                        }
                    }
                }
            }
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
            if ("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {
                // 需要赋值多个底码
                for (GoodsSalesDetail salesDetail : goodsSalesDetailList) {
                    GoodsBottomCodeUtils.setBottomCodeByDetail(salesDetail);
                }
                List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
                Map<String, List<GoodsSalesDetailExtend>> goodsExtendMap = GoodsSalesDetailExtendUtils.selectGoodsSalesDetailExtendList(conn, mysqlConn, salesId, "deposit", totalRefundExtendList);
                // The first line of a goods gets the shared code list. Later lines of the same
                // goods get element-by-element copies made with BeanUtils.copyProperties, so edits
                // to one line's entries don't reach another's. Refund lists are grouped by goods
                // id and handled the same way.
                if (null != goodsExtendMap) {
                    Map<String, List<GoodsSalesDetailExtend>> goodsExtendRefundMap = new HashMap<>();
                    if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                        goodsExtendRefundMap = totalRefundExtendList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
                    }
                    Set<String> goodsIds = new HashSet<>();
                    for (GoodsSalesDetail salesDetail : goodsSalesDetailList) {
                        if (goodsExtendMap.containsKey(salesDetail.getGoodsId())) {
                            if (goodsIds.contains(salesDetail.getGoodsId())) {
                                List<GoodsSalesDetailExtend> newList = new ArrayList<>();
                                for (GoodsSalesDetailExtend detailExtend : goodsExtendMap.get(salesDetail.getGoodsId())) {
                                    GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
                                    BeanUtils.copyProperties(newExtend, detailExtend);
                                    newList.add(newExtend);
                                }
                                salesDetail.setGoodsSalesDetailSecurityList(newList);
                                if (goodsExtendRefundMap.containsKey(salesDetail.getGoodsId())) {
                                    List<GoodsSalesDetailExtend> newRefundList = new ArrayList<>();
                                    for (GoodsSalesDetailExtend detailExtend : goodsExtendRefundMap.get(salesDetail.getGoodsId())) {
                                        GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
                                        BeanUtils.copyProperties(newExtend, detailExtend);
                                        newRefundList.add(newExtend);
                                    }
                                    salesDetail.setRefundSecurityList(newRefundList);
                                } else {
                                    salesDetail.setRefundSecurityList(null);
                                }
                            } else {
                                goodsIds.add(salesDetail.getGoodsId());
                                salesDetail.setGoodsSalesDetailSecurityList(goodsExtendMap.get(salesDetail.getGoodsId()));
                                salesDetail.setRefundSecurityList(goodsExtendRefundMap.get(salesDetail.getGoodsId()));
                            }
                        } else {
                            salesDetail.setGoodsSalesDetailSecurityList(null);
                            salesDetail.setRefundSecurityList(null);
                        }
                    }
                }
            }

            // 预约单取货的可取数量
            PreSalesOrderUtils.fillPrePickNumber4Sales(mysqlConn,goodsSales, goodsSalesDetailList);

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("goodssales", goodsSales);
            map.put("goodssalesDetail", goodsSalesDetailList);
            map.put("goodsCount", goodsCount);
            return JSON.toJSONString(JsonResultFactory.success("查询销售寄存单据成功", map));
        } catch (Exception e) {
            LOG.error("查询销售寄存单据详情失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询销售寄存单据详情失败"));
        } finally {
            try {
                DbUtils.close(mysqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

	/** LOGGER */

	/**
	 * 
	 * 查询销售单取货取消寄存前一步查询销售单
	 *
	 * @param showCurrentMachine 是否查询本机数据
	 * @param officeId 销售机器号
	 * @param salesNo 销售单号
	 * @param msCondition 会员查询条件
	 * @param goodsCondition 商品查询条件
	 * @param beginTime 开始日期
	 * @param endTime 结束日期
	 * @param pageNo 页码
	 * @param pageSize 页面数据条目
	 * @return 销售单列表JSON字符串
	 */
	public static String queryGoodsSalesInfo(boolean showCurrentMachine, String officeId, String salesNo,
			String msCondition, String goodsCondition, String beginTime, String endTime, int pageNo, int pageSize) {
		// Lists sales eligible for deposit handling. It queries sales by number, member or goods
		// text, then removes sales that already have a refund, checking both databases when this
		// machine is shown. It refreshes the payment field of self-pay sales and, in send-home
		// mode "1", removes sales with a live send-home order.
		Connection conn = null;
		Connection mysqlConn = null;
		String msAll = "";
		String goodsAll = "";
		String salesNoAll = "";

		try {
			String retMsg = Global.checkMachineDate();
    		if(!"true".equals(retMsg)) {
    			return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
    		}

			//本地H2库连接
			conn = DataBaseHelper.getLocalH2DBConn();

			//查询销售单会员信息空
			if (StringUtils.isNullOrEmpty(msCondition)) {
				// Empty member, goods or number conditions become the "ALL" marker; a goods
				// condition is otherwise wrapped as %text%.
				msAll = "ALL";
			}
			//查询商品条件空
			if (StringUtils.isNullOrEmpty(goodsCondition)) {
				goodsAll = "ALL";
			} else{
				goodsCondition = "%" + goodsCondition + "%";
			}
			//查询销售单号为空
			if (StringUtils.isNullOrEmpty(salesNo)) {
				salesNoAll = "ALL";
			}

			Map<String, Object> map;
			List<GoodsSales> goodsSalesList = new ArrayList<GoodsSales>();
			
			// showCurrentMachine keeps the local H2 connection. Otherwise that connection is
			// closed and replaced by MySQL, and every query below uses the replacement.
			if (!showCurrentMachine) {
				DbUtils.close(conn);
				conn = DataBaseHelper.getMysqlConn();
			}
			if (StringUtils.isNullOrEmpty(salesNo)) {
				//销售号为空，会员条件不为空
				if (!"ALL".equals(msAll)) {
					// Member searches are bounded by getDepositMinTime. When no limit is
					// configured, the marker "ALL" is bound and the current time fills the date
					// slot.
					String minDate = getDepositMinTime();
					String minDateAll = "";
					if (StringUtils.isNullOrEmpty(minDate)) {
						minDateAll = "ALL";
						minDate = Global.getCurDateTime();
					}
					goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
							"goodsSalesRemoteByDepositByMsCondition.query", new Object[] { msCondition, msCondition,
									officeId, minDateAll, minDate });

				} else {
					goodsSalesList = DataBaseHelper.findPage(conn, GoodsSales.class,
							"goodsSalesRemoteByDeposit.query", pageNo, pageSize, msCondition, msCondition,
							msAll, goodsCondition, goodsCondition, goodsCondition, goodsAll, officeId, beginTime,
							endTime, beginTime, endTime);
					//配置了pos.depositSales.dateNum时，剔除开始时间之前的销售单
					if (null != (Global.getPosProperties("pos.depositSales.dateNum"))
							&& !"".equals(Global.getPosProperties("pos.depositSales.dateNum"))
							&& (!StringUtils.isNullOrEmpty(salesNo) || !"ALL".equals(msAll))
							&& (!goodsSalesList.isEmpty()) && !StringUtils.isNullOrEmpty(beginTime)) {

						Iterator<GoodsSales> sales = goodsSalesList.iterator();
						while (sales.hasNext()) {
							GoodsSales item = sales.next();

							//销售创建时间
							if (item.getCreateDate().before(Global.famatString2Date(beginTime))) {

								sales.remove();
							}
						}
					}
				}
			} else {
				String minDate = getDepositMinTime();
				String minDateAll = "";
				if (StringUtils.isNullOrEmpty(minDate)) {
					minDateAll = "ALL";
					minDate = Global.getCurDateTime();
				}
				goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
						"goodsSalesRemoteBySalesNoByDeposit.query", new Object[] { salesNo, salesNoAll, officeId,
								minDateAll, minDate });
			}

			//按照输入条件查询销售单信息不为空
			if (!goodsSalesList.isEmpty()) {
				String startTime = beginTime;
				// The last element of the result supplies startTime, formatted yyyy-MM-dd
				// HH:mm:ss, for the refund and self-pay queries.
				GoodsSales firstSale = goodsSalesList.get(goodsSalesList.size() - 1);
				
				if(null != firstSale){
					 SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					 startTime = format.format(firstSale.getCreateDate());
				}
				
				// Sale ids are quoted and comma-joined, as in 'S1','S2', then placed inside
				// ori_sales_no in (...), which replaces {0} in the refund template.
				String salesIds = DepositSalesUtils.buildInCondByList(goodsSalesList);
				//查询这些销售单对应的退货单
				//根据销售单依次查找退货表ori_sales_no销售单号
				String sql = DataBaseHelper.getSql("goodsSalesRefundsBySalesNo.query");		
				StringBuffer buffer = new StringBuffer("ori_sales_no in (");
				buffer.append(salesIds);
				String temp = buffer.toString();
				String salesIdsSql = temp + ")";
				
				sql = sql.replace("{0}", salesIdsSql);
				List<GoodsSales> goodsSalesRefundList = DataBaseHelper.queryAll(conn, GoodsSales.class,
						sql, new Object[] {startTime});
				
				//判断是否勾选了查询本机，如果是true，需要再查询远程库
				if (showCurrentMachine) {
					if(null == mysqlConn){
						mysqlConn = DataBaseHelper.getMysqlConn();
					}
					//远程库中的退货单
					List<GoodsSales> remoteGoodsSalesRefundList = DataBaseHelper.queryAll(mysqlConn, GoodsSales.class, sql, new Object[] {startTime});
					
					// Remote refunds already present locally are removed by id before the two
					// lists are merged, so no refund is counted twice.
					if (null != remoteGoodsSalesRefundList && !remoteGoodsSalesRefundList.isEmpty()) {
						for (GoodsSales refund : goodsSalesRefundList) {
							Iterator<GoodsSales> remoteRefundsales = remoteGoodsSalesRefundList.iterator();
							while (remoteRefundsales.hasNext()) {
								GoodsSales item = remoteRefundsales.next();
								if (refund.getId().equals(item.getId())) {
									//移除远程表退货单主表里已经在本地退货单主表中存在的数据
									remoteRefundsales.remove();
								}
							}
						}
					}
					
					if(null != remoteGoodsSalesRefundList && !remoteGoodsSalesRefundList.isEmpty()){
						goodsSalesRefundList.addAll(remoteGoodsSalesRefundList);
					}
				}
				
				//剔除已有退货的销售单
				if (null != goodsSalesRefundList && !goodsSalesRefundList.isEmpty()) {

					// A sale is dropped when any refund names it as its original sale.
					for (GoodsSales refund : goodsSalesRefundList) {
						Iterator<GoodsSales> sales = goodsSalesList.iterator();
						while (sales.hasNext()) {
							GoodsSales item = sales.next();
							if (refund.getOriSalesNo().equals(item.getId())) {
								sales.remove();
							}
						}
					}
				}
				
				String salesSelfUnpaidDeposit = Global.getPosProperties("sales.self.unpaid.deposit", "false");
				//仅在查询本机且sales.self.unpaid.deposit为false时处理售自助寄存产生的销售单
				if(showCurrentMachine && "false".equals(salesSelfUnpaidDeposit) && goodsSalesList != null && goodsSalesList.size() > 0) {
					//售自助寄存产生的销售单在ExField18中为selfPayGoodsSales
					//利用这些销售单的ID从远程库中查询ExField19
					List<GoodsSales> selfGoodsSalesList = goodsSalesList.stream().filter(v -> "selfPayGoodsSales".equals(v.getExField18())).collect(Collectors.toList());
					// Only self-pay sales are re-read from MySQL, and their exField19 replaces the
					// local value; an empty id list skips the query.
					salesIds = DepositSalesUtils.buildInCondByList(selfGoodsSalesList);
					if(!StringUtils.isNullOrEmpty(salesIds)) {
						if(null == mysqlConn) {
							mysqlConn = DataBaseHelper.getMysqlConn();
						}
						String selfSql = DataBaseHelper.getSql("goodsSalesBySalesNo.query");
						selfSql = selfSql.replace("{0}", salesIds);
						selfGoodsSalesList = DataBaseHelper.queryAll(mysqlConn, GoodsSales.class, selfSql, new Object[] {startTime});
						if(null != selfGoodsSalesList && !selfGoodsSalesList.isEmpty()) {
							for(GoodsSales item:goodsSalesList) {
								if("selfPayGoodsSales".equals(item.getExField18())) {
									for(GoodsSales selfGoodsSales : selfGoodsSalesList) {
										if(selfGoodsSales.getId().equals(item.getId())) {
											item.setExField19(selfGoodsSales.getExField19());
										}
									}
									
								}
							}
						}
					}
				}
				
			}

			// In send-home mode "1" (the default), sales tagged SHSM in exField1 that have a
			// non-cancelled send-home order are removed.
			String sendHomeDepositFlag = Global.getPosProperties("send_home_deposit_flag", "1");
			//判断查询的销售单是否在送货到家表中存在还没取消的状态。如果是，则剔除检索的销售单
			if (goodsSalesList != null && goodsSalesList.size() > 0 && "1".equals(sendHomeDepositFlag)) {

				//关闭已有连接，建立新的连接去mysql中查询(送货到家保存在mysql中)
				DbUtils.close(conn);
				conn = DataBaseHelper.getMysqlConn();
				String salesIds = DepositSalesUtils.buildInCondByList(goodsSalesList);
				String sql = DataBaseHelper.getSql("goodsSales.sendHome.selectBySalesId");
				sql = sql.replace("{0}", salesIds);
				// The same id list fills both {0} and {1}, and the query gets no positional
				// parameters.
				sql = sql.replace("{1}", salesIds);
				List<MsSendGoodsOrderDef> msSendGoodsOrderDefList = DataBaseHelper.queryAll(conn,
						MsSendGoodsOrderDef.class, sql, null);
				//剔除送货到家中未取消的SHSM销售单
				if(null != msSendGoodsOrderDefList && !msSendGoodsOrderDefList.isEmpty()){
					for(MsSendGoodsOrderDef msSendGoodsOrderDefes :msSendGoodsOrderDefList){
						MsSendGoodsOrderDef msSendGoodsOrderDef = msSendGoodsOrderDefes;
						Iterator<GoodsSales> it = goodsSalesList.iterator();
						while (it.hasNext()) {
							GoodsSales goodsSales = it.next();
							if (("SHSM").equals(goodsSales.getExField1())
									&& goodsSales.getId().equals(msSendGoodsOrderDefes.getSalesId())
									&& !"cancel".equals(msSendGoodsOrderDef.getStatus())) {
								it.remove();//使用迭代器的remove()方法删除元素
							}
						}
					}
				}
			}

			map = new HashMap<String, Object>();
			map.put("goodssales", goodsSalesList);
            return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
		} catch (Exception e) {
			LOG.error("查询销售单据详情失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询销售单据失败"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}

			try {
				DbUtils.close(mysqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * 
	 * 组合数据库IN条件用
	 */
	public static String buildInCondByList(List<GoodsSales> conds) {
		// Turns the sales' ids into the body of an SQL IN list: ids S1 and S2 give 'S1','S2'. An
		// empty list gives an empty string, which the self-pay step tests before querying.
		if (conds.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < conds.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append("'").append(conds.get(i).getId()).append("'");
		}
		return sb.toString();

	}
	
	/**
	 * 
	 * 生成组合IN条件数据
	 */
	public static String buildDepositInCondByList(List<GoodsSalesDeposit> conds) {
		// Same as buildInCondByList, but quotes each deposit's sales number.
		if (conds.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < conds.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append("'").append(conds.get(i).getSalesNo()).append("'");
		}
		return sb.toString();

	}
	
	/**
	 * 生成差异的寄存详情
	 * @param depositDetailList 要寄存的商品详情
	 * @param saleDetailsList 对应销售单的商品详情
	 * @param stockFlag true时返回扣除寄存数量后剩余的商品数量
	 * @return
	 */
	public static List<GoodsSalesDepositDetail> createPartDepositDetail(
			List<GoodsSalesDepositDetail> depositDetailList, List<GoodsSalesDepositDetail> saleDetailsList, boolean stockFlag){

		//存储不同的商品详细
		List<GoodsSalesDepositDetail> goodsSalesDepositDetails = new ArrayList<GoodsSalesDepositDetail>();

		//按商品ID汇总销售数量，key为商品ID，value为销售数量合计
		HashMap<String, Long> updateStockMap = new HashMap<>();
		// Two modes. With stockFlag false, each requested deposit is split across the sale lines
		// of the same goods, cheapest deal price first, and those lines come back with their
		// deposit numbers set. With stockFlag true, what comes back is, per goods, how much of the
		// total sold quantity is left after the deposits.
		if(stockFlag) {
			for (GoodsSalesDepositDetail item : saleDetailsList) {
				String currentGoodsId = item.getGoodsId();
				long goodsSalesNumber = item.getSalesNumber();
				if (updateStockMap.get(currentGoodsId) != null) {
					//从 HashMap 中获取指定键的值
					Long beforeSalesNumber = updateStockMap.get(currentGoodsId);
					goodsSalesNumber += beforeSalesNumber;
				}
				updateStockMap.put(item.getGoodsId(),  goodsSalesNumber);
			}
		}
		
		//按要寄存的商品逐个处理
		for (GoodsSalesDepositDetail salesGoods : depositDetailList) {
			String goodsId = salesGoods.getGoodsId();
			Long depositNumber = salesGoods.getDepositNumber();

			if (!stockFlag) {

				ArrayList<GoodsSalesDepositDetail> sameGoodsDetailList = new ArrayList<>();
				// If no sale line carries the goods, this fresh empty detail stays current and
				// receives the deposit number.
				GoodsSalesDepositDetail currentDepositDetail = new GoodsSalesDepositDetail();
				
				//找出销售详情中同一商品的所有行
				for (GoodsSalesDepositDetail item : saleDetailsList) {
					if (item.getGoodsId().equals(goodsId)) {
						currentDepositDetail = item;
						sameGoodsDetailList.add(item);
					}
				}
				
				//同一商品是否有多行
				boolean sameGoodFlag = false;
				if (sameGoodsDetailList.size() > 1) {
					sameGoodFlag = true;
					//按成交价升序排序
					Collections.sort(sameGoodsDetailList, new Comparator<GoodsSalesDepositDetail>() {
						@Override
						public int compare(GoodsSalesDepositDetail o1, GoodsSalesDepositDetail o2) {
							return o1.getDealPrice().compareTo(o2.getDealPrice());
						}

					});
				}
				
				Long number = 0L;
				if (sameGoodFlag) {
					//按价格从低到高依次分配寄存数量
					for (GoodsSalesDepositDetail goodsSalesDepositDetail : sameGoodsDetailList) {
						Long currentLevelNumber = goodsSalesDepositDetail.getSalesNumber();
						Long beforeNumber = number;
						number += currentLevelNumber;
						if (depositNumber <= number) {
							goodsSalesDepositDetail.setDepositNumber(depositNumber - beforeNumber);
							goodsSalesDepositDetails.add(goodsSalesDepositDetail);
							break;
						}
						goodsSalesDepositDetail.setDepositNumber(goodsSalesDepositDetail.getSalesNumber());
						goodsSalesDepositDetails.add(goodsSalesDepositDetail);
					}
				} else {
					//只有一行
					currentDepositDetail.setDepositNumber(salesGoods.getDepositNumber());
					goodsSalesDepositDetails.add(currentDepositDetail);
				}
			} else {
				Long goodsSalesNumber = updateStockMap.get(goodsId);
				// Stock-mode example: 5 sold in total and 3 deposited leaves 2. A remainder of 0
				// or less removes the goods from the map.
				goodsSalesNumber = goodsSalesNumber - depositNumber;
				if (goodsSalesNumber > 0) {
					updateStockMap.put(goodsId, goodsSalesNumber);
				} else {
					updateStockMap.remove(goodsId);
				}
				
			}
			
		}
		
		//剩余未寄存的数量作为新的详情返回
		if (stockFlag && updateStockMap.size() > 0) {

			//entrySet将map中的每个键值对转换成集合中一个条目，foreach遍历
			for (Map.Entry<String, Long> entry : updateStockMap.entrySet()) {
				
				//每次遍历集合中的一个条目，就去建立一个详情信息
				GoodsSalesDepositDetail detail = new GoodsSalesDepositDetail();
				// Each leftover goods becomes a new detail holding only the goods id and the
				// remaining quantity as its sales number.
				detail.setGoodsId(entry.getKey());
				detail.setSalesNumber(entry.getValue());
				goodsSalesDepositDetails.add(detail);
			}
		}
		
		return goodsSalesDepositDetails;
		
	}
	
	
	/**
	 * 检查商品信息中设置中等单位包装件的数量是否是其规定的包装件含量的倍数
	 * 
	 * @param salesGoodsList 销售、寄存或取货的详情
	 * @param flag 1是销售 2是寄存 其他是取货
	 * @param salesId 寄存单ID，会被详情中的salesId覆盖
	 * @return 校验不通过的提示信息
	 */
	public static String mediumUnitMultipleLimit(List<GoodsSalesDepositDetail> salesGoodsList, String flag, 
			String salesId) {
		// Checks that quantities of goods with a medium pack size other than 1 are whole multiples
		// of that size. Only goods whose kind code starts with a prefix in
		// pos.mediumUnitMultiple.brandLimit are checked. Quantities are summed per goods first.
		// Returns the joined messages, or an empty string when everything passes.
		Connection connH2DB = null;
		Connection mySqlConn = null;
		String info = "";
		StringBuilder infoBuilder = new StringBuilder("");
		String depositOperate = "寄存";
		//考虑到同一种商品有不同规格的粒度，此处需要统一汇总后进行验证
		//key为商品ID，value为数量合计
		Map<String, Long> sameGoodsMap = new HashMap<String, Long>();
		//存储剩余寄存的数量--key为商品ID，value为剩余寄存数量
		Map<String, Long> sameGoodsPickMap = new HashMap<String, Long>();
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();

			//按商品汇总数量
			for (GoodsSalesDepositDetail detail : salesGoodsList) {
				String goodsId = detail.getGoodsId();
				// salesId is overwritten by each line, so the last line's salesId selects the
				// deposit lines for the pickup comparison.
				salesId = detail.getSalesId();
				Long number = 0L;
				
				//销售
				if ("1".equals(flag)) {
					number = detail.getSalesNumber();
					//寄存
				} else if ("2".equals(flag)) {

					number = detail.getDepositNumber();
					if (null == number) {
						continue;
					}
					//取货
				} else {
					depositOperate = "取货";
					number = detail.getPickInNumber();
					if (null == number) {
						continue;
					}
				}
				if (null != sameGoodsMap.get(goodsId)) {
					number += sameGoodsMap.get(goodsId);
				}
				sameGoodsMap.put(goodsId, number);
			}
			//计算寄存单剩余寄存的数量---剩余寄存数量=商品寄存数量-已取货数量
			//判断取货时才加
			if ("取货".equals(depositOperate)) {
				
				//根据寄存单ID查询寄存单详情
				List<GoodsSalesDepositDetail> depositDetailList = DataBaseHelper.queryAll(mySqlConn,
						GoodsSalesDepositDetail.class, "DepositGoodSalesDetail.queryBySalesId",
						new Object[] { salesId });
				
				for (GoodsSalesDepositDetail detail : depositDetailList) {
					String goodsId = detail.getGoodsId();
					Long depositNumber = detail.getSalesNumber();
					Long pickNumber = null == detail.getPickNumber() ? 0L : detail.getPickNumber();
					//剩余寄存数量=寄存数量-已取货数量
					Long surplusNumber = depositNumber - pickNumber;
					
					if (null != sameGoodsPickMap.get(goodsId)) {
						surplusNumber += sameGoodsPickMap.get(goodsId);
					}
					
					sameGoodsPickMap.put(goodsId, surplusNumber);
				}
			}

			//按品类编码前缀限制
			String limitByKind = Global.getPosProperties("pos.mediumUnitMultiple.brandLimit", "");
			if (!StringUtils.isNullOrEmpty(limitByKind)) {
				GoodsDetailValue goodsDetail;
				for (Map.Entry<String, Long> entry : sameGoodsMap.entrySet()) {
					String goodsId = entry.getKey();
					Long number = entry.getValue();
					goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query",
							new Object[] { goodsId });
					if (null != goodsDetail.getMediumUnitNum() && goodsDetail.getMediumUnitNum() != 1) {
						String kindCode = goodsDetail.getKindCode();
						String[] kindCodeList = limitByKind.split(",");
						for (String code : kindCodeList) {
							
							if (kindCode.indexOf(code, 0) == 0) {
								
								Long mediumUnitNum = goodsDetail.getMediumUnitNum();
								//数量不是包装件含量的整数倍则记录返回
								//flag为3时，仅在剩余寄存数量是包装件含量的整数倍时记录
								if (number % mediumUnitNum != 0 
										&& (!"3".equals(flag) || sameGoodsPickMap.get(goodsId) % mediumUnitNum == 0)) {
									infoBuilder.append(
											"[" + goodsDetail.getName() + " | " + goodsDetail.getBarCode() + "] 的"
													+ depositOperate + "数量为" + number + "，不是包装件含量"
													+ mediumUnitNum + "的倍数，不允许" + depositOperate + ";");
									break;
								}
							}
						}
					}
				}
			}
			
			if (!(StringUtils.isNullOrEmpty(infoBuilder.toString()))) {
				info = infoBuilder.toString();
			}
		} catch (SQLException e) {
			LOG.error("校验寄存和取货是否按商品中等单位件含量倍数失败：", e);
		} finally {
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
			//任何异常都返回已有的提示信息
			return info;
		}
	}
	
	/**
	 * 检查商品信息中设置中等单位包装件的数量是否是其规定的包装件含量的倍数
	 * 
	 * @param depositDetailListJson 寄存详情的json
	 * @param flag 寄存 取货flag
	 * @return
	 */
	public static String mediumUnitLimit(String depositDetailListJson, String flag) {
		// Client-facing wrapper: the reply is always a success envelope whose data is the message
		// text, which is empty when the quantities pass.
		List<GoodsSalesDepositDetail> depositDetailList =
				JSON.parseArray(depositDetailListJson, GoodsSalesDepositDetail.class);
		
		String info = mediumUnitMultipleLimit(depositDetailList, flag, "");
		return JSON.toJSONString(JsonResultFactory.success("寄存不满足中等单位倍数条件", info));
	}



    /**
     * 校验门店单笔累计价格是否达到上限
     *
     * @param depositDetailListJson 累计校验的商品json
     * @param salesGoodsListJson    累计所选笔下所有商品明细
     */
    public static String checkSingleDepositLimit(String depositDetailListJson, String salesGoodsListJson) {
        // Pre-checks whether the deposits being selected fit the store quota, pricing each goods'
        // deposit from its cheapest sale lines first. Every outcome is a success envelope: a
        // refusal carries its message with null data, and a pass carries the pass text as data.
        List<GoodsSalesDepositDetail> depositDetailList = JSON.parseArray(depositDetailListJson, GoodsSalesDepositDetail.class);
        List<GoodsSalesDepositDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDepositDetail.class);

        Connection mySqlConn = null;
        User currentUser = (User) Global.getContext("currentUser");
        try {
            mySqlConn = DataBaseHelper.getMysqlConn();
            GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{currentUser.getOfficeId()});
            if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                if (goodsDepositLimit.getMaxMoney() == 0) {
                    return JSON.toJSONString(JsonResultFactory.success("门店寄存最大限额为0，不支持寄存", null));
                }
                if (goodsDepositLimit.getHasDepositeMoney() < 0) {
                    BigDecimal bigDecimal = (BigDecimal) DataBaseHelper.queryOneColumn(mySqlConn, "goodsDepositLimit.selectAllByOfficeId", new Object[]{currentUser.getOfficeId()});
                    Long hasDepositeMoney = bigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
                    if (hasDepositeMoney < 0) {
                        hasDepositeMoney = 0L;
                    }
                    goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
                    Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                    if (banlanceMoney < 0) {
                        banlanceMoney = 0L;
                    }
                    goodsDepositLimit.setBanlanceMoney(banlanceMoney);
                }


                if (goodsDepositLimit.getBanlanceMoney() < 0) {
                    goodsDepositLimit.setBanlanceMoney(0L);
                }


                // 校验总寄存额度 是否大于门店 可用 额度
                Long depositMoney = 0L;
                for (GoodsSalesDepositDetail salesGoods : depositDetailList) {
                    // 查询该商品编号下销售单的所有价格
                    String goodsId = salesGoods.getGoodsId();
                    Long depositNumber = salesGoods.getDepositNumber();

                    // 判断销售明细价格情况
                    HashMap<Long, Long> map = new HashMap<>();
                    ArrayList<Long> priceList = new ArrayList<Long>();
                    // Sale lines of the goods are grouped by deal price; two lines at 100 with 1
                    // unit each give 100 → 2.
                    for (GoodsSalesDepositDetail item : salesGoodsList) {
                        // 相同的商品编号
                        if (item.getGoodsId().equals(goodsId)) {
                            if (!priceList.contains(item.getDealPrice())) {
                                priceList.add(item.getDealPrice());
                            }
                            // 将相同价格的商品数量进行累加
                            Long price = item.getDealPrice();
                            Long currentNumber = item.getSalesNumber();

                            if (map.get(price) != null) {
                                Long number = map.get(price);
                                currentNumber = number + currentNumber;
                            }

                            map.put(price, currentNumber);
                        }
                    }
                    // 升序排序
                    Collections.sort(priceList);

                    Long number = 0L;
                    Long totalDealPrice = 0L;

                    // Example: price levels 100 × 2 and 150 × 3 with a deposit of 3. The first
                    // level adds 100 × 2 = 200 (total 2 < 3), and the second adds 150 × (3 − 2) =
                    // 150, giving 350.
                    for (int i = 0; i < priceList.size(); i++) {

                        // 查看当前级别的寄存数量
                        Long currentLevelPrice = priceList.get(i);
                        Long currentLevelNumber = map.get(currentLevelPrice);
                        Long beforeNumber = number;

                        number = number + currentLevelNumber;
                        // 若累计的商品数量已达到寄存数量，则按剩余寄存数量计价后跳出
                        if (depositNumber <= number) {
                            totalDealPrice = totalDealPrice + currentLevelPrice * (depositNumber - beforeNumber);
                            break;
                        } else {
                            // 若累计的商品数量依旧小于 寄存数量 ,则 累计并继续校验
                            totalDealPrice = totalDealPrice + currentLevelPrice * currentLevelNumber;
                        }
                    }


                    depositMoney = depositMoney + totalDealPrice;
                }

                // 寄存金额超出剩余可寄存额度100以上时不允许寄存
                if (depositMoney - goodsDepositLimit.getBanlanceMoney() > 100L) {
                    // The balance is converted to yuan by dividing by the money scale and rounding
                    // to 2 places, half up. For example, with a scale of 100,
                    // 12345 shows as 123.45.
                    return JSON.toJSONString(JsonResultFactory.success("该笔累计寄存金额已超出门店寄存最大限额，剩余可寄存金额为:" + (new BigDecimal(goodsDepositLimit.getBanlanceMoney()).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)) + "元", null));
                }

            }
        } catch (SQLException e) {
            // A database error is printed and falls through to the pass reply.
            e.printStackTrace();
        } finally {
            if (mySqlConn != null) {
                try {
                    DbUtils.close(mySqlConn);
                } catch (SQLException e) {
                    LOG.error("关闭数据库连接失败：", e);
                }
            }
        }

        return JSON.toJSONString(JsonResultFactory.success("寄存额度满足条件", "寄存额度满足条件"));

    }


    /**
     * 刷新库存
     */
    public static String refreshStock(String  salesGoodsJson) {
        // Returns the current local stock once per distinct goods id in the given lines, as
        // details holding goods id and quantity. A database error or missing input still returns a
        // success envelope, with null data.
        List<GoodsSalesDepositDetail> salesGoodDetailList  = JSON.parseArray(salesGoodsJson,GoodsSalesDepositDetail.class);
        List<GoodsSalesDepositDetail> sameGoodsQuantity = new ArrayList<>();
        if (salesGoodDetailList != null) {
            Connection connH2DB = null;
            try {
                connH2DB = DataBaseHelper.getLocalH2DBConn();
                HashMap<String, Long> sameGoodsMap =  new HashMap<>();
                // 相同的商品只查询一次库存数量
                for (GoodsSalesDepositDetail salesDepositDetail : salesGoodDetailList) {
                    GoodsSalesDepositDetail detail = new GoodsSalesDepositDetail();
                    String goodsId = salesDepositDetail.getGoodsId();
                    if (sameGoodsMap.get(goodsId) == null) {
                        GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
                        long quantity = goodInvCtrl.getQuantity();
                        detail.setGoodsId(goodsId);
                        detail.setQuantity(quantity);
                        sameGoodsMap.put(goodsId, quantity);
                        sameGoodsQuantity.add(detail);
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
                return JSON.toJSONString(JsonResultFactory.success("查询库存失败", null));
            } finally {
                try {
                    DbUtils.close(connH2DB);
                } catch (SQLException e) {
                    LOG.error("关闭数据库连接失败：", e);
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("刷新库存成功",sameGoodsQuantity));

        }
        return JSON.toJSONString(JsonResultFactory.success("所传销售明细为空", null));
    }


    /**
     * 校验寄存数量 是否符合
     *
     * @param salesGoodsJson  寄存商品的json
     */
    public static String checkSingleDeposit(String salesGoodsJson, String checkFlag) {
        // Checks one line for deposit: blocked kinds, automatic deposit of uncontrolled goods,
        // and, when checkFlag is "true", the relation between sold, deposited, picked and stock.
        // Every outcome is a success envelope; only a pass carries the line itself as data.
        GoodsSalesDepositDetail salesGoods = JSON.parseObject(salesGoodsJson, GoodsSalesDepositDetail.class);
        if (null != salesGoods) {
            String kindCode = salesGoods.getKindCode();
            String goodsId = salesGoods.getGoodsId();
            Long depositNumber = salesGoods.getDepositNumber();
            Long salesNumber = salesGoods.getSalesNumber();
            Connection conn = null;
            try {
                conn = DataBaseHelper.getLocalH2DBConn();
                //根据goodsId查询商品信息，取得商品的管理模式
                GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(conn, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{goodsId});
                String manageMode = "";
                if(goodsDetail != null){
                    manageMode = goodsDetail.getManageMode();
                    // 如果传过来的品类编号 为空 ,则取本地商品的品类编号
                    if(StringUtils.isNullOrEmpty(kindCode)){
                        kindCode = goodsDetail.getKindCode();
                        if(StringUtils.isNullOrEmpty(kindCode)){
                            return JSON.toJSONString(JsonResultFactory.success("该商品品类编号为空,请同步商品相关表", null));
                        }
                    }
                }

                // 不能寄存的品类
                String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                // pos.deposit.limitByKind lists kind prefixes that can't be deposited; the prefix
                // "0102" matches kind "010203".
                if(!StringUtils.isNullOrEmpty(limitByKind) && !StringUtils.isNullOrEmpty(kindCode)){
                    boolean flag = false;
                    String[] kindCodeList = limitByKind.split(",");
                    for(String code : kindCodeList){
                        if (kindCode.indexOf(code,0) == 0) {
                            flag = true;
                            break;
                        }
                    }
                    if(flag){
                        return JSON.toJSONString(JsonResultFactory.success("该商品不允许寄存", null));
                    }

                }
                //管理模式为非管控库存时，不能进行自动寄存
                if("false".equals(checkFlag) && "2".equals(manageMode)){
                    return JSON.toJSONString(JsonResultFactory.success("该商品为非管控库存商品，不能支持自动寄存", null));
                }
                //checkFlag为true时，进行寄存数量、销售数量、库存数量的校验
                if("true".equals(checkFlag)){
                    String negativeLimitByKind = Global.getPosProperties("pos.negativeSales.limitByKind", "");
                    boolean flag = false;
                    // Goods under a prefix listed in pos.negativeSales.limitByKind skip the stock
                    // checks.
                    if(!StringUtils.isNullOrEmpty(negativeLimitByKind) && !StringUtils.isNullOrEmpty(kindCode)){
                        String[] kindCodeList = negativeLimitByKind.split(",");
                        for(String code : kindCodeList){
                            if (kindCode.indexOf(code,0) == 0) {
                                flag = true;
                                break;
                            }
                        }
                    }

                    if(!flag){
                        long quantity = salesGoods.getQuantity();
                        String stockFlag = Global.getPosProperties("negative.stock.flag", "");
                        Long pickNumber = salesGoods.getPickNumber();

                        if (pickNumber == null) {
                            pickNumber = 0L;
                        }

                        /****************************不允许出现负库存***********************/
                        if(!StringUtils.isNullOrEmpty(stockFlag) &&  "false".equals(stockFlag)){
                            // remainNumber is what the customer takes now: sold − deposited −
                            // picked. With stock 5, sold 10, deposit 3 and picked 0, the remainder
                            // 7 > 5 is refused. With negative stock the remainder must be 0. A
                            // stock of exactly 0 passes both tests.
                            Long remainNumber = salesNumber - depositNumber - pickNumber;
                            // 若该商品不是负库存商品，则需要额外校验库存情况
                            if (quantity > 0 && remainNumber > quantity) {
                                if (pickNumber > 0) {
                                    return JSON.toJSONString(JsonResultFactory.success("寄存数量不能小于 销售数量-库存数量-已提货数量", null));
                                } else {
                                    return JSON.toJSONString(JsonResultFactory.success("寄存数量不能小于 销售数量-库存数量", null));
                                }
                            }
                            // 若是负库存的商品，则其寄存数量必须等于其销售数量，需要额外校验是否超过等数寄存
                            else if (quantity < 0 && remainNumber != 0) {
                                if (pickNumber > 0) {
                                    return JSON.toJSONString(JsonResultFactory.success("负库存商品的 寄存数量 必须等于 销售数量-已提货数量", null));
                                } else {
                                    return JSON.toJSONString(JsonResultFactory.success("负库存商品的 寄存数量 必须等于 销售数量", null));
                                }
                            }
                        }
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    try {
                        DbUtils.close(conn);
                    } catch (SQLException e) {
                        LOG.error("关闭数据库连接失败：", e);
                    }
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("寄存合理", salesGoods));
        }
        return JSON.toJSONString(JsonResultFactory.success("没有寄存数据", null));
    }


    /**
     * 根据传过来的数量修改本地库存数量
     */
    private static long updateGoodsInvCtrlQuantityByDeposit(Connection conn, String goodsId, String officeId, long number) throws SQLException {
        try {
            // Applies GoodsInvCtrlQuantityByDeposit.update with the given number for one goods in
            // one office and returns the updated row count. An error is logged and rethrown so the
            // caller's rollback runs.
            LOG.debug("goodsId:" + goodsId + " officeId=" + officeId + "number=" + number);
            return DataBaseHelper.update(conn, "GoodsInvCtrlQuantityByDeposit.update", number, goodsId, officeId);
        } catch (SQLException e) {
            LOG.error("更新本地库存失败", e);
            throw e;
        }
    }


    /**
     * @param salesDate   销售日期
     * @param depositDate 寄存日期
     * @return 两时间差总天数
     * @throws Exception
     */
    private static long betweenDate(Date salesDate, Date depositDate) throws Exception {
        // 格式化时间
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Counts whole calendar days between the two dates: both are reduced to their day, and the
        // millisecond difference is divided by 86 400 000 and truncated. A sale two days before
        // the deposit gives 2, and the same day gives 0.
        salesDate = dateFormat.parse(dateFormat.format(salesDate) + " 00:00:00");
        depositDate = dateFormat.parse(dateFormat.format(depositDate) + " 23:59:59");
        long days = (depositDate.getTime() - salesDate.getTime()) / (1000 * 3600 * 24);// 一天的毫秒数
        return days;
    }


    /**
     * 查询门店寄存额度信息
     *
     * @param officeId 门店编号
     */
    public static String queryLimitByOfficeId(String officeId) {

        Connection myqldbConn = null;
        // Returns the store's quota row after repairing it in memory: a negative used amount is
        // recomputed from goodsDepositLimit.selectAllByOfficeId, and a negative balance is shown
        // as 0. Nothing is written back.
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.success("当前网络状态异常，请检查网络！"));
        }
        try {
            if (StringUtils.isNullOrEmpty(officeId)) {
                return JSON.toJSONString(JsonResultFactory.error("门店信息必传"));
            }
            myqldbConn = DataBaseHelper.getMysqlConn();
            if (myqldbConn == null) {
                return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
            }
            // 从MySql数据库查询寄存的额度信息
            GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(myqldbConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{officeId});

            // 若查询到额度信息 且 已寄存额度小于0，则说明可能出现错误的情况
            if (null != goodsDepositLimit && goodsDepositLimit.getHasDepositeMoney() < 0) {
                BigDecimal bigDecimal = (BigDecimal) DataBaseHelper.queryOneColumn(myqldbConn, "goodsDepositLimit.selectAllByOfficeId", new Object[]{officeId});
                Long hasDepositeMoney = bigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
                if (hasDepositeMoney < 0) {
                    hasDepositeMoney = 0L;
                }
                goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
                Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                if (banlanceMoney < 0) {
                    banlanceMoney = 0L;
                }
                goodsDepositLimit.setBanlanceMoney(banlanceMoney);
            }

            // 正常情况下剩余额度肯定不能为负数
            if (null != goodsDepositLimit && goodsDepositLimit.getBanlanceMoney() < 0) {
                goodsDepositLimit.setBanlanceMoney(0L);
            }
            return JSON.toJSONString(JsonResultFactory.success("查询门店寄存额度信息成功", goodsDepositLimit));
        } catch (Exception e) {
            LOG.error("查询门店寄存额度信息失败", e);
            return JSON.toJSONString(JsonResultFactory.error("查询门店寄存额度信息失败"));
        } finally {
            try {
                DbUtils.close(myqldbConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }


    /**
     * 根据门店信息扣减额度信息
     *
     * @param officeId 门店编号
     */
    public static void subGoodsDepositLinit(Connection myqldbConn, String officeId, Long subAmount) {
        // Moves the store quota by subAmount and writes used and balance back: positive amounts
        // consume quota, negative amounts return it. Missing inputs and any failure are only
        // logged, so callers carry on; no quota row or a null maximum leaves everything unchanged.
        try {
            if (StringUtils.isNullOrEmpty(officeId)) {
                LOG.error(JSON.toJSONString(JsonResultFactory.error("门店信息必传")));
                return;
            }
            if (subAmount == null) {
                LOG.error(JSON.toJSONString(JsonResultFactory.error("扣减额度信息必传")));
                return;
            }


            //更新MySQL库
            User currentUser = (User) Global.getContext("currentUser");
            String date = Global.getCurDateTime();

            // 从MySql数据库查询寄存的额度信息
            GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(myqldbConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{officeId});
            if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                // 若查询到额度信息 且 已寄存额度小于0，则说明可能出现错误的情况
                if (goodsDepositLimit.getHasDepositeMoney() < 0) {
                    BigDecimal bigDecimal = (BigDecimal) DataBaseHelper.queryOneColumn(myqldbConn, "goodsDepositLimit.selectAllByOfficeId", new Object[]{officeId});
                    Long hasDepositeMoney = bigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
                    if (hasDepositeMoney < 0) {
                        hasDepositeMoney = 0L;
                    }
                    goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
                    Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                    if (banlanceMoney < 0) {
                        banlanceMoney = 0L;
                    }
                    goodsDepositLimit.setBanlanceMoney(banlanceMoney);
                }

                // 正常情况下剩余额度肯定不能为负数
                if (goodsDepositLimit.getBanlanceMoney() < 0) {
                    goodsDepositLimit.setBanlanceMoney(0L);
                }

                // 判断额度的问题
                Long hasDepositeMoney = goodsDepositLimit.getHasDepositeMoney() + subAmount;
                Long banlanceMoney = goodsDepositLimit.getBanlanceMoney() - subAmount;
                if (subAmount > 0) {
                    if (hasDepositeMoney > goodsDepositLimit.getMaxMoney()) {
                        hasDepositeMoney = goodsDepositLimit.getMaxMoney();
                    }
                    if (banlanceMoney < 0) {
                        banlanceMoney = 0L;
                    }
                    LOG.info("扣减寄存额度成功");
                } else {
                    // Return example: max 10000, used 6000 and amount −2000 give used 4000 and
                    // balance 10000 − 4000 = 6000; the stored balance is not used on this branch.
                    banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                    if (banlanceMoney < 0) {
                        banlanceMoney = 0L;
                    }
                    LOG.info("退还寄存额度成功");
                }
                DataBaseHelper.update(myqldbConn, "goodsDepositLimit.update", hasDepositeMoney, banlanceMoney, currentUser.getId(), date, officeId);
            }
        } catch (Exception e) {
            LOG.error("扣减门店的寄存额度失败", e);

        }
    }



    /**
     *@Description 扣减门店寄存额度
     */
    public static void subGoodsDepositLinitForRepay(Connection myqldbConn, String officeId, Long subAmount)
            throws SQLException {

        // Strict variant for repayment: missing inputs and a short balance throw RuntimeException
        // instead of logging, and a returned amount is not treated specially.
        if (StringUtils.isNullOrEmpty(officeId)) {
            LOG.error(JSON.toJSONString(JsonResultFactory.error("门店信息必传")));
            throw new RuntimeException("门店信息必传");
        }
        if (subAmount == null) {
            LOG.error(JSON.toJSONString(JsonResultFactory.error("扣减额度信息必传")));
            throw new RuntimeException("扣减额度信息必传");
        }
        User currentUser = (User) Global.getContext("currentUser");
        String date = Global.getCurDateTime();

        //寄存上限信息
        GoodsDepositLimit goodsDepositLimit =
                DataBaseHelper.queryOne(myqldbConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[] { officeId });

        if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
            if (goodsDepositLimit.getHasDepositeMoney() < 0) {
                BigDecimal bigDecimal =
                        (BigDecimal) DataBaseHelper.queryOneColumn(myqldbConn, "goodsDepositLimit.selectAllByOfficeId", new Object[] { officeId });
                Long hasDepositeMoney = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
                if (hasDepositeMoney < 0) {
                    hasDepositeMoney = 0L;
                }
                goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
                Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;

                if (banlanceMoney < 0) {
                    banlanceMoney = 0L;
                }

                goodsDepositLimit.setBanlanceMoney(banlanceMoney);
            }

            if (goodsDepositLimit.getBanlanceMoney() < 0L) {
                goodsDepositLimit.setBanlanceMoney(0L);
            }

            Long hasDepositeMoney = goodsDepositLimit.getHasDepositeMoney() + subAmount;

            if (hasDepositeMoney > goodsDepositLimit.getMaxMoney()) {
                hasDepositeMoney = goodsDepositLimit.getMaxMoney();
            }

            Long banlanceMoney = goodsDepositLimit.getBanlanceMoney() - subAmount;

            // Shortfall example: a balance of 12345 against an amount of 20000 throws, showing
            // 12345 / 10000.0 = 1.2345 rounded half up to 1.23.
            if (banlanceMoney < 0) {
                throw new RuntimeException("门店寄存额度不足，当前剩余额度："
                        + new BigDecimal(goodsDepositLimit.getBanlanceMoney().longValue() / 10000.0)
                        .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            }
            DataBaseHelper.update(myqldbConn, "goodsDepositLimit.update", hasDepositeMoney, banlanceMoney,
                    currentUser.getId(), date, officeId);
            LOG.info("扣减成功");
        }
    }

    /**
     *@Description 更新品牌(品类)寄存额度
     */
    public static void subGoodsDepositLimitByCode(Connection myqldbConn,
                                                  List<GoodsDepositLimitByCode> updateLimitByCode) {
        // Writes brand or kind quota rows. When max and used are both present, the balance is
        // recomputed as max − used, floored at 0, replacing the balance the caller set; max 5000
        // with used 5200 stores 0. Errors are logged, not thrown.
        try {
            User currentUser = (User) Global.getContext("currentUser");
            String date = Global.getCurDateTime();
            if (updateLimitByCode == null || updateLimitByCode.size() == 0) {
                LOG.error(JSON.toJSONString(JsonResultFactory.error("品类(品牌)扣减额度信息必传")));
                return;
            }
            for (GoodsDepositLimitByCode item : updateLimitByCode) {
                if (null != item.getMaxMoney() && null != item.getHasDepositeMoney()) {
                    Long banlanceMoney = item.getMaxMoney() - item.getHasDepositeMoney();
                    if (banlanceMoney < 0) {
                        banlanceMoney = 0L;
                    }
                    item.setBanlanceMoney(banlanceMoney);
                }
                DataBaseHelper.update(myqldbConn, "goodsDepositLimitByCode.update", item.getHasDepositeMoney(),
                        item.getBanlanceMoney(), currentUser.getId(), date, item.getId());
            }
            LOG.info("品牌(品类)寄存额度扣减成功");
        } catch (Exception e) {
            LOG.error("扣减品牌(品类)寄存额度失败", e);
        }
    }


    /**
     *@Description 在线支付时 按品牌品类统计并扣减寄存额度
     */
    public static void updateOnlineDepositLimitDetail(Connection mySqlConn, String officeId, String salesNo) {
        // After online payment, charges every deposit line with a non-negative deal price
        // (quantity × price) to the matching brand and kind quotas of the office. No limit is
        // enforced and errors are only logged; a private H2 connection supplies missing brand and
        // kind codes and is closed here.
        Connection connH2DB = null;
        try {
            //读取本地数据库品牌品类信息
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            //查询出本行数据所有的寄存信息
            List<GoodsSalesDepositDetail> goodsSalesDepositDetailList = DataBaseHelper.queryAll(mySqlConn,
                    GoodsSalesDepositDetail.class, "DepositGoodsalesDetails.query", new Object[] { salesNo });
            //查询品牌品类寄存信息
            List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn,
                    GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[] { officeId });

            List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<GoodsDepositLimitByCode>();
            List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<GoodsDepositLimitByCode>();
            String kindCodeStr = null;
            int kindCodeLength = 0;
            if (goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() != 0) {
                for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
                    if ("1".equals(item.getType())) {
                        limitByBrands.add(item);
                    } else {
                        limitByKinds.add(item);
                    }
                }
            }
            Map<String, Long> brandLimitMap = new HashMap<String, Long>();
            Map<String, Long> kindLimitMap = new HashMap<String, Long>();

            //读取后台限制寄存品类的级数
            SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query",
                    new Object[] { "pos.depositKindLimit.level" });
            kindCodeStr = param.getItemValue();
            kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
            kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
            List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<GoodsDepositLimitByCode>();

            //遍历每行数据 统计品牌品类金额
            for (GoodsSalesDepositDetail goodsItem : goodsSalesDepositDetailList) {
                //如果单价大于等于0 需要统计
                if (goodsItem.getDealPrice() >= 0) {
                    long currentMoney = goodsItem.getSalesNumber() * goodsItem.getDealPrice();
                    String brandCode = null;
                    //判断商品品牌条码信息 如果商品品牌code为空 取本地查询 如果为空 抛异常
                    if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
                        GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
                                new Object[] { goodsItem.getGoodsId() });
                        if (null == brandInfo) {
                            throw new Exception("未找到商品的品牌信息");
                        } else {
                            brandCode = brandInfo.getCode();
                        }
                    } else {
                        brandCode = goodsItem.getBrandCode();
                    }
                    //如果品牌统计信息中存在 取出累加
                    if (brandLimitMap.get(brandCode) != null) {
                        long beforeMoney = brandLimitMap.get(brandCode);
                        brandLimitMap.put(brandCode, currentMoney + beforeMoney);
                    } else {
                        //没有存在就新建
                        brandLimitMap.put(brandCode, currentMoney);
                    }
                    String kindCode = null;
                    //判断商品品类条码信息 如果商品品类code为空 取本地查询 如果为空 抛异常
                    if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
                        GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
                                new Object[] { goodsItem.getGoodsId() });
                        if (null == KindInfo) {
                            throw new Exception("未找到商品的品类信息");
                        } else {
                            kindCode = KindInfo.getCode();
                        }
                    } else {
                        kindCode = goodsItem.getKindCode();
                    }
                    //根据设置品类的级别 从而截取 然后累加统计
                    if (kindCode.length() >= kindCodeLength) {
                        kindCode = kindCode.substring(0, kindCodeLength);
                        if (kindLimitMap.get(kindCode) != null) {
                            long beforeMoney = kindLimitMap.get(kindCode);
                            kindLimitMap.put(kindCode, currentMoney + beforeMoney);
                        } else {
                            kindLimitMap.put(kindCode, currentMoney);
                        }
                    }
                }

            }
            //提交事务
            connH2DB.commit();
            //判断寄存品牌不为空 则让品牌品类中对应code 减寄存金额信息 放入修改集合中
            if (limitByBrands != null && limitByBrands.size() != 0) {
                // Matched rows are copied with the balance lowered and the used amount raised by
                // the summed money, as in the deposit path but without refusal.
                for (GoodsDepositLimitByCode item : limitByBrands) {
                    for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
                        if (item.getLimitCode().equals(entry.getKey())) {
                            long banlanceMoney = item.getBanlanceMoney();
                            long hasDepositMoney = item.getHasDepositeMoney();
                            long currentMoney = entry.getValue();
                            GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                            BeanUtils.copyProperties(tempItem, item);
                            tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                            tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                            updateLimitByCode.add(tempItem);
                        }
                    }
                }
            }
            //判断寄存品类不为空 则让品牌品类中对应code 减寄存金额信息 放入修改集合中
            if (limitByKinds != null && limitByKinds.size() != 0) {
                for (GoodsDepositLimitByCode item : limitByKinds) {
                    for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
                        if (item.getLimitCode().equals(entry.getKey())) {
                            long banlanceMoney = item.getBanlanceMoney();
                            long hasDepositMoney = item.getHasDepositeMoney();
                            long currentMoney = entry.getValue();
                            GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                            BeanUtils.copyProperties(tempItem, item);
                            tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                            tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                            updateLimitByCode.add(tempItem);
                        }
                    }
                }
            }
            //如果修改集合不为空且长度不为0 则 进行扣减数量
            if (updateLimitByCode != null && updateLimitByCode.size() != 0) {
                subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
            }
        } catch (Exception e) {
            LOG.error("在线支付时 扣减品牌(品类)寄存额度失败", e);
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     *@Description 按品牌品类统计并扣减寄存额度 超出限额时抛出异常
     */
    public static void updateOnlineDepositLimitDetailForRepay(Connection mySqlConn, String officeId, String salesNo,
                                                              Connection connH2DB) throws Exception {

        //查询出本行数据所有的寄存信息
        List<GoodsSalesDepositDetail> goodsSalesDepositDetailList = DataBaseHelper.queryAll(mySqlConn,
                GoodsSalesDepositDetail.class, "DepositGoodsalesDetails.query", new Object[] { salesNo });
        //查询品牌品类寄存信息
        List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn,
                GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[] { officeId });

        // Strict variant working on the caller's H2 connection: a matching quota row with max 0,
        // or money more than 100 above its balance, throws RuntimeException naming the brand or
        // kind.
        List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<GoodsDepositLimitByCode>();
        List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<GoodsDepositLimitByCode>();
        String kindCodeStr = null;
        int kindCodeLength = 0;
        if (goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() != 0) {
            for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
                if ("1".equals(item.getType())) {
                    limitByBrands.add(item);
                } else {
                    limitByKinds.add(item);
                }
            }
        }
        Map<String, Long> brandLimitMap = new HashMap<String, Long>();
        Map<String, Long> kindLimitMap = new HashMap<String, Long>();

        //读取后台限制寄存品类的级数
        SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query",
                new Object[] { "pos.depositKindLimit.level" });
        kindCodeStr = param.getItemValue();
        kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
        kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
        List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<GoodsDepositLimitByCode>();

        //遍历每行数据 统计品牌品类金额
        for (GoodsSalesDepositDetail goodsItem : goodsSalesDepositDetailList) {
            //如果单价大于等于0 需要统计
            if (goodsItem.getDealPrice() >= 0) {
                long currentMoney = goodsItem.getSalesNumber() * goodsItem.getDealPrice();
                String brandCode = null;
                //判断商品品牌条码信息 如果商品品牌code为空 取本地查询 如果为空 抛异常
                if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
                    GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
                            new Object[] { goodsItem.getGoodsId() });
                    if (null == brandInfo) {
                        throw new Exception("未找到商品的品牌信息");
                    } else {
                        brandCode = brandInfo.getCode();
                    }
                } else {
                    brandCode = goodsItem.getBrandCode();
                }
                //如果品牌统计信息中存在 取出累加
                if (brandLimitMap.get(brandCode) != null) {
                    long beforeMoney = brandLimitMap.get(brandCode);
                    brandLimitMap.put(brandCode, currentMoney + beforeMoney);
                } else {
                    //没有存在就新建
                    brandLimitMap.put(brandCode, currentMoney);
                }
                String kindCode = null;
                //判断商品品类条码信息 如果商品品类code为空 取本地查询 如果为空 抛异常
                if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {

                    GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
                            new Object[] { goodsItem.getGoodsId() });
                    if (null == KindInfo) {
                        throw new Exception("未找到商品的品类信息");
                    } else {
                        kindCode = KindInfo.getCode();
                    }
                } else {
                    kindCode = goodsItem.getKindCode();
                }
                //根据设置品类的级别 从而截取 然后累加统计
                if (kindCode.length() >= kindCodeLength) {
                    kindCode = kindCode.substring(0, kindCodeLength);
                    if (kindLimitMap.get(kindCode) != null) {
                        long beforeMoney = kindLimitMap.get(kindCode);
                        kindLimitMap.put(kindCode, currentMoney + beforeMoney);
                    } else {
                        kindLimitMap.put(kindCode, currentMoney);
                    }
                }
            }

        }
        //判断寄存品牌不为空 则让品牌品类中对应code 减寄存金额信息 放入修改集合中
        if (limitByBrands != null && limitByBrands.size() != 0) {
            for (GoodsDepositLimitByCode item : limitByBrands) {
                for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
                    if (item.getLimitCode().equals(entry.getKey())) {
                        long banlanceMoney = item.getBanlanceMoney();
                        long hasDepositMoney = item.getHasDepositeMoney();
                        long currentMoney = entry.getValue();
                        //商品品牌寄存最大额度为0 则不允许 寄存
                        if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
                            GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
                                    new Object[] { item.getLimitCode() });
                            throw new RuntimeException(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存");
                        }
                        //判断如果寄存超过最大额度 则抛出异常
                        if (currentMoney - banlanceMoney > 100) {
                            GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
                                    new Object[] { item.getLimitCode() });
                            throw new RuntimeException("已超出 " + BrandInfo.getBrandName() + "品牌 的寄存最大限额，剩余可寄存金额为:"
                                    + new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale()))
                                    .setScale(2, BigDecimal.ROUND_HALF_UP) + "元");
                        }
                        GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                        BeanUtils.copyProperties(tempItem, item);
                        tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                        tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                        updateLimitByCode.add(tempItem);
                    }
                }
            }
        }
        //判断寄存品类不为空 则让品牌品类中对应code 减寄存金额信息 放入修改集合中
        if (limitByKinds != null && limitByKinds.size() != 0) {
            for (GoodsDepositLimitByCode item : limitByKinds) {
                for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
                    if (item.getLimitCode().equals(entry.getKey())) {
                        long banlanceMoney = item.getBanlanceMoney();
                        long hasDepositMoney = item.getHasDepositeMoney();
                        long currentMoney = entry.getValue();
                        //商品品类寄存最大额度为0 则不允许 寄存
                        if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
                            GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
                                    new Object[] { item.getLimitCode() });
                            throw new RuntimeException(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存");
                        }
                        //判断如果寄存超过最大额度 则抛出异常
                        if (currentMoney - banlanceMoney > 100) {
                            GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
                                    new Object[] { item.getLimitCode() });
                            throw new RuntimeException("已超出 " + KindInfo.getKindName() + "品类 的寄存最大限额，剩余可寄存金额为:"
                                    + new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale()))
                                    .setScale(2, BigDecimal.ROUND_HALF_UP) + "元");
                        }
                        GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                        BeanUtils.copyProperties(tempItem, item);
                        tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                        tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                        updateLimitByCode.add(tempItem);
                    }
                }
            }
        }
        //如果修改集合不为空且长度不为0 则 进行扣减数量

        if (updateLimitByCode != null && updateLimitByCode.size() != 0) {
            subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
        }

    }



    /**
     * Wraps getDepositMinTime for the client; the minTime key is absent when no limit is
     * configured.
     */
    public static String getNowMinTime () {
        try {
            String minDate = getDepositMinTime ();
            Map<String, Object> map = new HashMap<String, Object>();
            if (!StringUtils.isNullOrEmpty (minDate)) {
                map.put("minTime",minDate);
            }
            return  JSON.toJSONString (JsonResultFactory.success ("销售单寄存时间限制获取成功", map)) ;
        } catch (Exception e) {
            LOG.error ("销售单寄存时间限制获取失败",e);
            return JSON.toJSONString (JsonResultFactory.error ("销售单寄存时间限制获取失败"));
        }

    }

    public static String getDepositMinTime(){
        // Earliest allowed sale date as yyyy-MM-dd: "0" gives today, N gives today minus N days,
        // and an empty property gives null.
        String limitDateNum = Global.getPosProperties ("pos.depositSales.dateNum", "");
        Date currentDate = null;
        if (!StringUtils.isNullOrEmpty (limitDateNum)) {
            if("0".equals (limitDateNum)){
                currentDate = Global.formatString2Date (Global.getCurDateTime (), "yyyy-MM-dd");
            } else {
                Calendar rightNow = Calendar.getInstance ();
                int tempDay = Integer.parseInt (limitDateNum);
                rightNow.add (Calendar.DATE, - tempDay);
                currentDate = new java.sql.Date (rightNow.getTimeInMillis ());
            }
        }

        if (null != currentDate) {
            SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd");
            String minDate = format.format(currentDate);
            return minDate;
        }
        return null;
    }

    public static String getDepositNowMinTime(){
        try {
            // Pick-up lookback date from pos.deposit.takeOut.dateNum, default 7: today minus that
            // many days, as yyyy-MM-dd. A non-numeric value is caught and returned as an error.
            String limitDateNum = Global.getPosProperties ("pos.deposit.takeOut.dateNum", "7");
            Date currentDate = null;
            if (!StringUtils.isNullOrEmpty (limitDateNum)) {
                Calendar rightNow = Calendar.getInstance ();
                int tempDay = Integer.parseInt (limitDateNum);
                rightNow.add (Calendar.DATE, -tempDay);
                currentDate = new java.sql.Date (rightNow.getTimeInMillis ());
            }
            Map<String, Object> map = new HashMap<String, Object>();
            if (null != currentDate) {
                SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd");
                String minDate = format.format(currentDate);
                map.put("minTime",minDate);
            }
            return JSON.toJSONString (JsonResultFactory.success ("销售单提取时间限制获取成功", map));
        } catch (Exception e) {
            e.printStackTrace ();
            return JSON.toJSONString (JsonResultFactory.error ("销售单提取时间限制获取失败"));
        }
    }


    /**
     * 更新寄存单支付状态
     *
     * @param salesNo      寄存单号
     */
    public static String updateDepositPayStatus(String salesNo, Connection myqldbConn) {
        try {
            // Runs goodssalesdeposit.updateDepositPayStatus for the sales number on the caller's
            // connection; committing is left to the caller.
            DataBaseHelper.update (myqldbConn,"goodssalesdeposit.updateDepositPayStatus", salesNo);
            return JSON.toJSONString (JsonResultFactory.success ("更新状态成功"));
        } catch (Exception e) {
            LOG.error ("寄存单支付状态修改失败", e);
            return JSON.toJSONString (JsonResultFactory.error ("寄存单支付状态修改失败"));
        }

    }

    /**
     * 校验寄存取货信用账本余额
     */
    public static String queryDepositCreditBookMoney(String memberId,
                                                     String salesGoodsListJson){
        // Checks whether a member's credit-book debt still allows this pickup. The money of this
        // pickup is Σ pickInNumber × dealPrice, with null counted as 0. It is compared with the
        // member's unpicked deposit money and the credit used.
        Connection myqldbConn = null;
        String retInf = "";
        try {
            myqldbConn = DataBaseHelper.getMysqlConn ();
            List<GoodsSalesDepositDetail> salesGoodsList = JSON.parseArray (salesGoodsListJson, GoodsSalesDepositDetail.class);
            Long currentPickMoney = 0L;
            //计算当前提取商品所需扣除信用账本金额
            for (GoodsSalesDepositDetail detail : salesGoodsList){
                Long pickInNumber = detail.getPickInNumber ();
                if (null == pickInNumber) pickInNumber = 0L;
                currentPickMoney = currentPickMoney + (pickInNumber*detail.getDealPrice ());
            }

            //获取所有寄存单不能提取的金额
            BigDecimal noPickDecimal = (BigDecimal) DataBaseHelper.queryOneColumn (myqldbConn, "DepositGoodsalesPick.noPick", memberId);
            LOG.error ("noPick:{}", noPickDecimal);
            // Zero or missing unpicked money, or zero credit used, passes at once.
            if (null == noPickDecimal || 0 == noPickDecimal.longValue ()) {
                return JSON.toJSONString (JsonResultFactory.success ());
            }
            Long noPick = noPickDecimal.longValue ();
            //查询信用账本已用金额
            BigDecimal creditBookUsedMoneyObj = (BigDecimal) DataBaseHelper.queryOneColumn (myqldbConn, "query.creditBook.usedMoney", memberId);
            LOG.error ("creditBookUsedMoneyObj:{}", creditBookUsedMoneyObj);
            if (null == creditBookUsedMoneyObj || creditBookUsedMoneyObj.longValue () == 0L) {
                return JSON.toJSONString (JsonResultFactory.success ());
            }
            Long creditBookUsedMoney = creditBookUsedMoneyObj.longValue ();
            // Pass example: unpicked 80000, this pickup 20000 and credit used 40000 give 60000 ≥
            // 40000.
            if ((noPick - currentPickMoney) >= creditBookUsedMoney) {
                return JSON.toJSONString (JsonResultFactory.success ());
            }
            // Refusal example: unpicked 50000, this pickup 20000 and used 40000 give 30000 <
            // 40000. The message shows 40000 / 10000 = 4.0 owed and |50000 − 40000 − 20000| /
            // 10000 = 1.0 to top up.
            BigDecimal usedMoney = new BigDecimal (creditBookUsedMoney).divide (new BigDecimal (10000), 2, RoundingMode.HALF_UP);
            BigDecimal needRetMoney = new BigDecimal ((noPick - creditBookUsedMoney - currentPickMoney)).divide (new BigDecimal (10000), 2, RoundingMode.HALF_UP);
            retInf= "当前会员信用账本欠款" + usedMoney.doubleValue () + "元,需充值" + needRetMoney.abs ().doubleValue () +  "元才能完成提货";

            return JSON.toJSONString (JsonResultFactory.error (retInf));
        } catch (Exception e) {
            LOG.error ("寄存取货校验信用账本额度失败",e);
            return JSON.toJSONString (JsonResultFactory.error ("寄存取货校验信用账本额度失败!请联系管理员"));
        } finally {
            if (null != myqldbConn) {
                try {
                    DbUtils.close (myqldbConn);
                } catch (Exception e) {
                    e.printStackTrace ();
                }
            }
        }

    }

    /**
     * 查询此销售单上一次提货的商品信息
     */
    public static String queryLastPickSalesDetailBySalesNo(String salesNo) {
        Connection conn = null;
        try {
            if (null == salesNo) {
                return JSON.toJSONString (JsonResultFactory.error ("寄存单号为空"));
            }
            conn = DataBaseHelper.getMysqlConn ();
            Map<String, Object> map = new HashMap<String, Object> ();
            // The sales number is bound twice for DepositGoodsalesPick.queryLast; no records gives
            // an empty list rather than null.
            List<GoodsSalesDepositPick> goodsSalesDepositPickList = DataBaseHelper.queryAll (conn, GoodsSalesDepositPick.class, "DepositGoodsalesPick.queryLast", salesNo, salesNo);
            if (goodsSalesDepositPickList != null && !goodsSalesDepositPickList.isEmpty ()) {
                map.put ("goodsSalesPick", goodsSalesDepositPickList);
            } else {
                map.put ("goodsSalesPick", new ArrayList<>());
            }
            return JSON.toJSONString (JsonResultFactory.success ("查询最近一次提货详情成功", map));
        } catch (Exception e) {
            LOG.error ("查询最近一次提货详情失败：", e);
            return JSON.toJSONString (JsonResultFactory.error ("查询最近一次提货详情失败"));
        } finally {
            try {
                DbUtils.close (conn);
            } catch (SQLException e) {
                LOG.error ("关闭数据库连接失败：", e);
            }
        }
    }
    /**
     * 寄存取货指定门店分组查询
     */
    public static String selectPickShopGroupList(){
        Connection myqldbConn = null;
        try {
            // Requires network. Returns every business group, marking the groups that contain the
            // current store as defaultSelect, plus the history group list.
            if (!Global.networkCheck ()) {
                return JSON.toJSONString (JsonResultFactory.error ("网络异常，请检查网络，获取寄存取货指定门店分组需要在联网下查询！"));
            }
            myqldbConn = DataBaseHelper.getMysqlConn ();
            List<BusinessGroupPojo> groupList = DataBaseHelper.queryAll (myqldbConn, BusinessGroupPojo.class, "sysBusinessGroup.query");
            if (CommonUtils.isNotEmptyForList (groupList)) {
                //获取当前门店所在分组
                User currentUser = (User) Global.getContext ("currentUser");
                List<BusinessGroupShopPojo> groupShopList = DataBaseHelper.queryAll (myqldbConn, BusinessGroupShopPojo.class, "sysBusinessGroupShop.queryGroup", currentUser.getOfficeId ());
                for (BusinessGroupPojo groupPojo : groupList) {
                    for (BusinessGroupShopPojo groupShopPojo : groupShopList) {
                        if (groupPojo.getId ().equals (groupShopPojo.getGroupId ())) {
                            groupPojo.setDefaultSelect (true);
                            break;
                        }
                    }
                }
            }
            List<BusinessGroupPojo> groupHistoryList = DataBaseHelper.queryAll (myqldbConn, BusinessGroupPojo.class, "sysBusinessGroup.queryHistory");
            Map<String, Object> map = new HashMap<String, Object> ();
            map.put ("groupList",groupList);
            map.put ("groupHistoryList",groupHistoryList);
            return JSON.toJSONString (JsonResultFactory.success ("获取寄存取货指定门店分组成功",map));
        } catch (Exception e) {
            LOG.error ("获取寄存取货指定门店分组失败",e);
            return JSON.toJSONString (JsonResultFactory.error ("获取寄存取货指定门店分组失败!"));
        } finally {
            DataBaseHelper.closeWithoutException (myqldbConn);
        }
    }

    private static void saveGoodsDepositPickExtendInfo(Connection mysqlConn, String salesId, String orderType,String date, List<GoodsSalesDetailExtend> detailExtendList) throws Exception{
        // Writes one pick-extend header with an id of "GD" plus a random stamp, then one batch of
        // detail rows, one per code entry, linking header, sale, line, extend id, goods and pick
        // id. The entries must already carry their extend ids from saveSecurityCode.
        User currentUser = (User) Global.getContext ("currentUser");
        List<Object> goodsDepositPickExtend =new ArrayList<>();
        String id = "GD"+ PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 3);
        goodsDepositPickExtend.add(id);
        goodsDepositPickExtend.add(salesId);
        goodsDepositPickExtend.add(orderType);
        goodsDepositPickExtend.add("0");
        goodsDepositPickExtend.add(currentUser.getId());
        goodsDepositPickExtend.add(date);
        goodsDepositPickExtend.add(currentUser.getId());
        goodsDepositPickExtend.add(date);
        goodsDepositPickExtend.add(null);
        goodsDepositPickExtend.add("0");
        DataBaseHelper.save(mysqlConn,"goodsDepositPickExtend.insert",goodsDepositPickExtend.toArray());
        int extendSize = detailExtendList.size();
        // Each row holds 13 values in goodsDepositPickExtendDetail.insert column order.
        Object[][] goodsDepositPickExtendArray =new Object[extendSize][13];
        int ii = 0;
        for (GoodsSalesDetailExtend depositDetail : detailExtendList) {
            // Detail ids append the row index to the random stamp, so rows in one batch get
            // different suffixes.
            String detailId = "DE"+ PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 2)+ii;
            goodsDepositPickExtendArray[ii][0]=detailId;
            goodsDepositPickExtendArray[ii][1]=id;
            goodsDepositPickExtendArray[ii][2]=salesId;
            goodsDepositPickExtendArray[ii][3]=depositDetail.getSalesDetailId();
            goodsDepositPickExtendArray[ii][4]=depositDetail.getId();
            goodsDepositPickExtendArray[ii][5]=depositDetail.getGoodsId();
            goodsDepositPickExtendArray[ii][6]=depositDetail.getPickId();
            goodsDepositPickExtendArray[ii][7]=currentUser.getId();
            goodsDepositPickExtendArray[ii][8]=date;
            goodsDepositPickExtendArray[ii][9]=currentUser.getId();
            goodsDepositPickExtendArray[ii][10]=date;
            goodsDepositPickExtendArray[ii][11]=null;
            goodsDepositPickExtendArray[ii][12]="0";
            ii++;
        }
        DataBaseHelper.batchSave(mysqlConn,"goodsDepositPickExtendDetail.insert",goodsDepositPickExtendArray);
    }
}
