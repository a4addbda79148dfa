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

/**
 * Static helpers for deposit orders. They read the local MySQL tables or call remote interfaces by
 * name. Every public method returns a JSON string built by JsonResultFactory, and exceptions are
 * logged and turned into an error result rather than thrown.
 */
public class DepositSalesUtils {
	private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);

	public static final String MEMBERPAY = "memberpay";//储值支付
	public static final String MEMBERCREDIT = "membercredit";//虚拟折扣
	public static final String CASH = "cash";//现金支付
	public static final String CARDPAY = "card_pay";//刷卡支付
	public static final String STATICCODEPAY = "static_code_pay";//扫描条码付款码支付
	/**
	 * Returns the deposit header, its details with picked quantities and its pick records for one
	 * order number. A null number, a missing header or an empty detail list each return an error.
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
			GoodsSalesDepositDetailList.forEach(v -> {
				// Starts every detail at zero so a detail with no take-out record still reports a
				// picking number of 0.
				v.setPickingNumber(0L);
			});
			// Builds the quoted id list that replaces {0}, e.g. ids a1 and b2 give 'a1','b2'. It
			// is pasted into the SQL text rather than bound, so every id must go through
			// escapeSqlLiteral.
			String salesDetailIds = GoodsSalesDepositDetailList.stream().map(v->"'".concat(escapeSqlLiteral(v.getId())).concat("'")).collect(Collectors.joining(","));
			//商品取货数量查询
			String goodsSalesDepositDetailSql = DataBaseHelper.getSql("goodsSalesDepositDetail.picking.selectBySalesId");
			goodsSalesDepositDetailSql = goodsSalesDepositDetailSql.replace("{0}",salesDetailIds);
			List<MsGoodsTakeOutDetailRels> goodsSalesDetailList = DataBaseHelper.queryAll(
					conn, MsGoodsTakeOutDetailRels.class, goodsSalesDepositDetailSql,
					new Object[] { salesNo });
			if(CommonUtils.isNotEmptyForList(goodsSalesDetailList)){
				for(GoodsSalesDepositDetail goodsSalesDepositDetail : GoodsSalesDepositDetailList){
					for(MsGoodsTakeOutDetailRels msGoodsTakeOutDetailRels : goodsSalesDetailList){
						// Only the first take-out row whose salesDetailId matches is used for each
						// detail. Later matches are ignored.
						if(goodsSalesDepositDetail.getId().equals(msGoodsTakeOutDetailRels.getSalesDetailId())){
							goodsSalesDepositDetail.setPickingNumber(msGoodsTakeOutDetailRels.getGoodsNumber());
							break;
						}
					}
				}
			}

			// Bottom codes are attached only when the property is exactly "true". It defaults to
			// "false".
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
		Connection conn = null;
		try {
			// Any reply other than "true" is used as the error message and stops the query before
			// a connection is opened.
			String retMsg = Global.checkMachineDate();
			if (!"true".equals(retMsg)) {
				return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
			}
			conn = DataBaseHelper.getMysqlConn();

			Shop shop = DataBaseHelper.queryOne(conn, Shop.class, "shop.query", new Object[]{officeId});

			String allShop="";
			if( "1".equals(desShopType) ){
				allShop = "ALL";
			}
			String all="";
			if( null==salesStatus || "".equals(salesStatus) ){
				all="ALL";
			}
			// A cross-shop query (desShopType "1") must carry a member phone or order number.
			if( "1".equals(desShopType) && StringUtils.isNullOrEmpty(searchSalesNo)){
				return JSON.toJSONString(JsonResultFactory.error("跨店查询寄存单据，必须输入会员手机号/寄存单号"));
			}

			// 寄存单据列表
			List<GoodsSalesDeposit> goodsSalesDepositList = new ArrayList<>();
			// An empty condition becomes the sentinel "ALL"; otherwise it is wrapped for LIKE,
			// e.g. abc becomes %abc%. It is bound four times because each query uses it in four
			// placeholders.
			if( StringUtils.isNullOrEmpty(goodsCondtion)){
				goodsCondtion = "ALL";
			}else{
				goodsCondtion = "%".concat(goodsCondtion).concat("%");
			}
			// Only the list query is paged. A search by number returns every match and ignores
			// pageNo and pageSize.
			if( StringUtils.isNullOrEmpty(searchSalesNo) ){
				String sqlKey = "GoodsSalesDepositList.query";
				goodsSalesDepositList = DataBaseHelper.findPage(conn, GoodsSalesDeposit.class,sqlKey, pageNo, pageSize, officeId, salesStatus, all, beginTime,endTime,goodsCondtion,goodsCondtion,goodsCondtion,goodsCondtion);
			}else{

				String sqlKey = "GoodsSalesDepositSearch.query";
				goodsSalesDepositList = DataBaseHelper.queryAll(conn, GoodsSalesDeposit.class,sqlKey, new Object[]{searchSalesNo,searchSalesNo,searchSalesNo,searchSalesNo, officeId, allShop, salesStatus, all,goodsCondtion,goodsCondtion,goodsCondtion,goodsCondtion});
			}
			//过滤不符合条件的寄存单据
			if( !goodsSalesDepositList.isEmpty() ){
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
					// Shop rules apply only to cross-shop queries. An item with an unrecognised
					// desShopType is kept.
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
							if( !PromotionUtils.isContains(itemDesShopValue, officeId) ){
								it.remove();
								//不符合条件的寄存单据
							}
						}else if("3".equals(itemDesShopType)){

							if(StringUtils.isNullOrEmpty(itemDesShopValue)){
								it.remove();
							}else{
								boolean containFlag = false;
								String [] str = itemDesShopValue.split(",");
								StringBuilder sb = new StringBuilder();
								for (int i = 0; i < str.length; i++){
									if (i!=0){
										sb.append(",");
									}
									sb.append("?");
								}
								if (sb.length()>0&&!StringUtils.isNullOrEmpty(officeId)){
									String shopSql = DataBaseHelper.getSql("sysBusinessGroupShop.query");
									shopSql = shopSql.replace("{0}",sb.toString());
									Object[] shopParams = new Object[str.length];
									// Copies the String[] into an Object[] so each id is bound as
									// a separate parameter.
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
							if( !PromotionUtils.isContains(itemDesShopValue, shop.getShopType()) ){
								it.remove();
								//不符合条件的寄存单据
							}
						}
					}
				}
			}

			// An empty result is an error only when tooltipFlag is set. Otherwise it succeeds with
			// an empty list.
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
		Map<String,String> paramsMap = new HashMap<>();
		// Requires a logged-in user in the context. The remote query is always scoped to that
		// user's office.
		User currentUser = (User) Global.getContext("currentUser");
		paramsMap.put("officeId", currentUser.getOfficeId());  //门店工号
		paramsMap.put("memberPhoneOrNo", memberPhoneOrNo);  //会员信息 手机号/卡号
		paramsMap.put("pickChannelId", "POS");
		paramsMap.put("goodsInfo", goodsInfo);  //商品信息 SPU码/SKU码
		paramsMap.put("brandsCondtion", brandsCondtion);
		paramsMap.put("kindsCondtion", kindsCondtion);
		try {
			String result = HttpClientUtils.getMethod("queryMsDepositGoodsInfoBYGoodsIdOfficeIdApp", paramsMap);
			BodyContext<Map<String,String>> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Map<String,String>>>() {}, new Feature[0]) ;
			// "0000" is the only success code. Any other code returns the remote message as the
			// error.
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
		Map<String,Object> paramsMap = new HashMap<>();
		List<GoodsSalesDepositDetail> pickGoodsList = JSON.parseArray(pickGoodsListJson, GoodsSalesDepositDetail.class);
		GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);

		// 处理获取需要提货的包含防伪码的商品信息
		List<BottomCodeBatchGoodsRequest> deliverySubjectGoodsList = new ArrayList<>();
		Map<String, List<GoodsSalesDetailExtend>> goodsSalesDetailSecurityMap = new HashMap<>();
		// A null salesInfo leaves deliverySubjectGoodsList empty. Otherwise one request is built
		// per goods id key, carrying that goods' security-code details.
		if (salesInfo != null) {
			goodsSalesDetailSecurityMap = salesInfo.getGoodsSalesDetailSecurityList();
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
		// The remote side is told not to verify bottom codes for this pick.
		paramsMap.put("isVerifyBottomCodeFlag", false);
		try {
			String resultInter = HttpClientUtils.postMethod("depositPickingUp", paramsMap);
			BodyContext<JSONObject> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<JSONObject>>() {}, new Feature[0]);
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
	 * Doubles backslashes and single quotes so a value can be placed inside '...' in raw SQL, e.g.
	 * O'B becomes O''B. A null becomes an empty string, giving ''.
	 */
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
