/*
 * Backs the POS goods-exchange flow. Each public method takes plain or JSON string arguments and
 * returns a JSON string from JsonResultFactory, either an error or a success with a data map.
 * queryGoodsSalesExchangeInfo lists exchangeable sales, and queryExchangeGoodsSalesDetailBySalesNo
 * works out, per line, the units still exchangeable and their deal price.
 * getAllowExchangeGoodsListByLocal finds replacements, and addExchangeGoodsByBarCode adds one
 * replacement unit to a line held by the caller. checkExchangeDate and submitExchangeDate
 * validate, submitExchangeDate posts remotely and adjusts local stock, and the print methods build
 * receipt lines; shop, user and feature flags come from Global on every call.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.GoodsExchangeDetail;
import com.belbelio.pos.goods.entity.GoodsSalesExchange;
import com.belbelio.pos.goods.entity.GoodsSalesExchangeDetail;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsBrandService;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.promotion.GoodsKindService;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;
import java.math.BigDecimal;
import java.util.Arrays;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.entity.MsGoodsTakeOutDetailRels;
import com.belbelio.pos.goods.entity.PrmRuleDispatchContent;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.msmember.MsSendGoodsOrderDef;
import com.belbelio.pos.sales.BrandCouponController;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.beanutils.BeanUtils;
import com.alibaba.fastjson.JSONObject;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import com.belbelio.pos.goods.entity.GoodsSalesDetailYbe;
import com.belbelio.pos.goods.entity.GoodsSalesYbeTask;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsSalesPromotionDetail;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.UUID;
import org.apache.commons.collections4.CollectionUtils;
import java.util.Collections;

public class GoodsExchangeUtils {

	/**
	 * Shared logger. Besides errors, it records the exchange payload and the remote answer of
	 * submitExchangeDate at error level.
	 */
	private static Logger LOG = LogManager.getLogger(GoodsExchangeUtils.class);

	/**
	 * Adds one unit of the goods scanned by barCode as a replacement for the original sales line
	 * described by the goodsExchangeDetail JSON. The caller keeps that line's state and sends it
	 * back on each scan. The method rejects unknown goods, short stock when negative stock is off,
	 * a different brand, and a line with no exchangeable units left. It then merges the unit into
	 * the line's replacement list and returns that list together with the looked-up goods record.
	 */
	public static String addExchangeGoodsByBarCode(String barCode, String goodsExchangeDetail) {
		//参数判空
		if(null == goodsExchangeDetail){
			return JSON.toJSONString(JsonResultFactory.error("换货信息为空"));
		}
		//获取输入的商品信息
		GoodsBase goodsBase = null;
		try {
			// A null result means no goods with this bar code was found, which the check below
			// reports as delisted.
			goodsBase = GoodsBaseUtils.getGoodsInfoByBarCode(barCode);
		} catch (SQLException e) {
			e.printStackTrace();
			// A lookup failure returns at once, before the exchange JSON is parsed.
			return JSON.toJSONString(JsonResultFactory.error("数据库连接失败"));
		}
		if(null == goodsBase){
			return JSON.toJSONString(JsonResultFactory.error("该商品已经下架！"));
		}
		//判断库存是否足够
		Connection connH2DB = null;
		// Parsed outside the try, so a malformed JSON string throws out of the method instead of
		// producing an error result.
		GoodsExchangeDetail goodsExchangeDetailValue = JSON.parseObject(goodsExchangeDetail, GoodsExchangeDetail.class);
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsBase.getId());
			// The stock check runs only when negative stock is switched off in the POS properties;
			// with it on, any stock level is accepted here.
			if(Global.getPosProperties("negative.stock.flag").equals("false")) {
				// The +1 counts the unit being added now. With 2 in stock and 2 already chosen, 2
				// < 3, and the kind rule below decides whether to refuse. A goods with no stock
				// record is not checked at all.
				if(null != goodInvCtrl && goodInvCtrl.getQuantity() < (goodsExchangeDetailValue.getCurrentExchangeNum() + 1)) {
					// Short stock is refused only when this kind does not allow negative sales;
					// otherwise the unit is accepted even though the stock runs below zero.
					boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsBase.getKindCode(), goodsBase.getKindId(), goodsBase.getId());
					DbUtils.close(connH2DB);
					if (invCtrlFlag) {
						User currentUser = (User) Global.getContext("currentUser");
						// A shop stock switch of "0" leaves the current quantity out of the
						// message; any other value shows it.
						if (!"0".equals(currentUser.getShopStockSwitch())) {
							return JSON.toJSONString(JsonResultFactory.error("商品(" + goodsBase.getBarCode() + ")\n库存不足,当前库存数量：" + goodInvCtrl.getQuantity()));
						} else {
							return JSON.toJSONString(JsonResultFactory.error("商品(" + goodsBase.getBarCode() + ")\n库存不足"));
						}
					}
				}
			}
			DbUtils.close(connH2DB);
		} catch (Exception e) {
			try {
				DbUtils.close(connH2DB);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// Any failure while reading stock, the properties or the kind rule gives the same
			// stock-query error, and the connection is closed again before returning.
			return JSON.toJSONString(JsonResultFactory.error("库存数据查询失败！"));
		}finally{
			try {
				DbUtils.close(connH2DB);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}

        String newBrandId = goodsBase.getBrandId();
        String newKind = goodsBase.getKindId();
        // The kind code is the first two characters of the kind id, so kind ids must have at least
        // two characters; a shorter one makes substring throw outside any catch.
        String newKindCode = newKind.substring(0,2);
        Long newSalePrice = goodsBase.getSalesPrice();
        // Brand is the only attribute that must match between the original and the replacement
        // goods; a mismatch returns an error below.
        String oldBrand = goodsExchangeDetailValue.getBrandId();
        String oldKind = goodsExchangeDetailValue.getKindId();
        String oldKindCode = oldKind.substring(0,2);
        Long oldSalePrice = goodsExchangeDetailValue.getSalesPrice();
        //比较品牌
        if(!oldBrand.equals(newBrandId)){
            //品牌不同,不能换货
            return JSON.toJSONString(JsonResultFactory.error("输入的商品与原来的商品品牌不一样，不能进行换货！"));
        }

        //比较价格
		if(oldSalePrice.longValue() != newSalePrice.longValue()){
			// A price difference between the original and the replacement is only logged, and the
			// unit is still added.
			LOG.error("oldSalePrice = " + oldSalePrice + ". newSalePrice = "+newSalePrice);
		}

        long currentExchangeAmount = goodsExchangeDetailValue.getCurrentExchangeAmount();

		// NowAllowExchangeNum is the caller's remaining allowance for the line; zero or less means
		// the line is already used up.
		if (goodsExchangeDetailValue.getNowAllowExchangeNum() < 1){
			return JSON.toJSONString(JsonResultFactory.error("当前商品的换货数量已达到，不能再添加！"));
		}

        // The incremented amount is written back onto the parsed line object that the caller sent.
        goodsExchangeDetailValue.setCurrentExchangeAmount(currentExchangeAmount+1);

        // The new row describes the replacement goods. Its prices, names, unit and quantity come
        // from the goods record just read.
        GoodsSalesExchangeDetail goodsSalesExchangeDetail = new GoodsSalesExchangeDetail();
        goodsSalesExchangeDetail.setBrandId(goodsBase.getBrandId());
        goodsSalesExchangeDetail.setKindId(goodsBase.getKindId());
        goodsSalesExchangeDetail.setName(goodsBase.getName());
        goodsSalesExchangeDetail.setSalesPrice(goodsBase.getSalesPrice());
        goodsSalesExchangeDetail.setBarCode(goodsBase.getBarCode());
        goodsSalesExchangeDetail.setUnit(goodsBase.getUnit());
        goodsSalesExchangeDetail.setMemberPrice(goodsBase.getMemberPrice());
        goodsSalesExchangeDetail.setNewGoodsId(goodsBase.getId());
        // Each call adds exactly one unit; repeated scans of the same goods raise exNum on the
        // matching row below instead.
        goodsSalesExchangeDetail.setExNum(new Long(1));
        goodsSalesExchangeDetail.setQuantity(goodsBase.getQuantity());
		//判断是否使用查询防串货功能
		goodsSalesExchangeDetail.setSecurityCodeFlag(goodsBase.getExField10());
		// The security flag from the goods record is copied first. Bottom-code settings are added
		// only when security codes are enabled, and that property defaults to false.
		String securityCodeFlag = Global.getPosProperties("security.code.flag","false");
		if("true".equals(securityCodeFlag)){
			GoodsBottomCodeUtils.setBottomCodeByDetail(goodsSalesExchangeDetail);
		}

        // Fills the kind name and the brand name of the new row.
        setName(goodsBase, goodsSalesExchangeDetail);


        //将该商品加入到列表中
        List<GoodsSalesExchangeDetail> exchangeDetailList = goodsExchangeDetailValue.getGoodsSalesExchangeDetailList();
        //判断是不是添加的第一个商品
        if(null==exchangeDetailList || exchangeDetailList.size()==0){
        	List<GoodsSalesExchangeDetail> newExchangeDetailList = new ArrayList<GoodsSalesExchangeDetail>();
        	newExchangeDetailList.add(goodsSalesExchangeDetail);
        	goodsExchangeDetailValue.setGoodsSalesExchangeDetailList(newExchangeDetailList);
        }
        if(null != exchangeDetailList && exchangeDetailList.size() > 0) {
			boolean existFlag = false;
			// Rows are matched on new goods id. If goods A already has exNum 2, scanning A again
			// makes it 3 and no row is added. Rows without a new goods id are never matched.
			for(GoodsSalesExchangeDetail exchangeDetail : exchangeDetailList){
				if(null != exchangeDetail.getNewGoodsId()){
					//判断商品是否已经存在，存在的话就加一
					if(exchangeDetail.getNewGoodsId().equals(goodsSalesExchangeDetail.getNewGoodsId())){
						exchangeDetail.setExNum(exchangeDetail.getExNum()+1);
						existFlag = true;
						break;
					}

				}
			}
			// An unmatched row is appended to the caller's list in place, which keeps the order of
			// first scans.
			if(!existFlag){
				exchangeDetailList.add(goodsSalesExchangeDetail);
			}
		}
		// The response carries the goods record as newGoods and the updated replacement list,
		// which the caller keeps for the next scan or for submission.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("newGoods", goodsBase);
		map.put("goodsSalesExchangeDetailList", goodsExchangeDetailValue.getGoodsSalesExchangeDetailList());
        return JSON.toJSONString(JsonResultFactory.success("成功添加换货商品！", map));
	}

	/**
	 * 点击重打获取打印信息
	 * @param exchangeDetailString
	 * @return String Json格式的返回数据
	 */
	public static String getRePrintMsg(String exchangeDetailString) {
		//参数判空
		if(StringUtils.isNullOrEmpty(exchangeDetailString)){
			JSON.toJSONString(JsonResultFactory.error("打印失败,换货信息为空！"));
		}
		// Rebuilds receipt lines from saved exchange rows. Each row gives a line for the returned
		// original goods with a negative quantity and a line for the replacement with a positive
		// one, both at the row's deal price.
		List<GoodsSalesExchangeDetail> goodsExchangeDetailList = JSON.parseArray(exchangeDetailString, GoodsSalesExchangeDetail.class);
		if(null == goodsExchangeDetailList || goodsExchangeDetailList.size() == 0){
			return JSON.toJSONString(JsonResultFactory.error("打印失败，换货商品信息为空"));
		}

		List<GoodsSalesDetail> printGoodsList = new ArrayList<GoodsSalesDetail>();
		long exchangeNum = 0l;
		// The sales number and the exchange number are taken from the first row, so all rows are
		// expected to belong to one exchange.
		String salesNo = goodsExchangeDetailList.get(0).getSalesId();
		String exchangeNo = goodsExchangeDetailList.get(0).getExchangeId();
		String salesDate = null;
		// With an exchange number, the exchange record is read from MySQL only for its creation
		// time. A failed read is logged, salesDate stays null, and printing still succeeds.
		if (!StringUtils.isNullOrEmpty(exchangeNo)) {
			Connection mysqlConn = null;
			try {
				mysqlConn = DataBaseHelper.getMysqlConn();
				GoodsSalesExchange goodsSalesExchange = DataBaseHelper.queryOne(mysqlConn, GoodsSalesExchange.class,
						"goodsSalesExchange.queryById", new Object[]{exchangeNo});
				if (null != goodsSalesExchange) {
					// The exchange's creation date is formatted with getCurDateTime for the
					// receipt.
					salesDate = Global.getCurDateTime(goodsSalesExchange.getCreateDate());
				}
			} catch (Exception e) {
				LOG.error("查询换单失败", e);
			} finally {
				DataBaseHelper.closeWithoutException(mysqlConn);
			}
		}
		for(GoodsSalesExchangeDetail detail : goodsExchangeDetailList){
			//原商品信息
			GoodsSalesDetail oldGoodsSale = new GoodsSalesDetail();
			oldGoodsSale.setBarCode(detail.getOldGoodsBarCode());
			oldGoodsSale.setGoodsName(detail.getOldGoodsName());
			oldGoodsSale.setDealPrice(detail.getDealPrice());
			// 0 - exNum marks the returned units, so an exNum of 2 prints as -2.
			oldGoodsSale.setSalesNumber(0 - detail.getExNum());
			try {
				// Goods codes are looked up by id. An SQLException is only logged and leaves the
				// code unset.
				GoodsBase goodsBase = GoodsBaseUtils.get(detail.getOldGoodsId());
				oldGoodsSale.setGoodsCode(goodsBase.getCode());
			} catch (SQLException e) {
				LOG.error("SQLException==={}",e);
			}
			printGoodsList.add(oldGoodsSale);
			//换货后的商品
			GoodsSalesDetail newGoodsSale = new GoodsSalesDetail();
			newGoodsSale.setGoodsId(detail.getNewGoodsId());
			newGoodsSale.setBarCode(detail.getNewGoodsBarCode());
			newGoodsSale.setGoodsName(detail.getNewGoodsName());
			newGoodsSale.setDealPrice(detail.getDealPrice());
			newGoodsSale.setSalesNumber(detail.getExNum());
			try {
				GoodsBase goodsBase = GoodsBaseUtils.get(detail.getNewGoodsId());
				newGoodsSale.setGoodsCode(goodsBase.getCode());
			} catch (SQLException e) {
				LOG.error("SQLException==={}",e);
			}
			printGoodsList.add(newGoodsSale);

			// exNum on the receipt is the sum of replacement units, so rows of 1 and 2 give 3.
			exchangeNum = exchangeNum + detail.getExNum();
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("goodsSaleList", printGoodsList);
		map.put("salesNo", salesNo);
		map.put("exNum", exchangeNum);
		map.put("exchangeNo", exchangeNo);
		map.put("salesDate", salesDate);
		return JSON.toJSONString(JsonResultFactory.success("查询重打印换货记录成功", map));
	}

	/**
	 * 点击打印或交易结束时获取打印信息
	 * @param goodsExchangeDetailString
	 * @return Json格式的返回值
	 */
	public static String getPrintMsg(String goodsExchangeDetailString, String exchangeNo) {
		//参数判空
		if(StringUtils.isNullOrEmpty(goodsExchangeDetailString)){
			JSON.toJSONString(JsonResultFactory.error("换货信息为空！"));
		}
		// Builds receipt lines for an exchange from the original lines the caller holds. Each
		// nested replacement row gives a negative line for the original goods and a positive one
		// for the replacement, both at the original line's deal price. The data map also carries
		// the sales number, the unit total and the exchange's creation time.
		List<GoodsExchangeDetail> goodsExchangeDetailList = JSON.parseArray(goodsExchangeDetailString, GoodsExchangeDetail.class);
		if(null == goodsExchangeDetailList || goodsExchangeDetailList.size() == 0){
			return JSON.toJSONString(JsonResultFactory.error("打印失败，换货商品信息为空"));
		}
		String exchangeId = exchangeNo;
		// The sales number of the first original line stands for the whole receipt.
		String salesNo = goodsExchangeDetailList.get(0).getSalesNo();
		List<GoodsSalesDetail> printGoodsList = new ArrayList<>();
		long exchangeNum = 0l;
		for(GoodsExchangeDetail detail : goodsExchangeDetailList){
			List<GoodsSalesExchangeDetail> detailList = detail.getGoodsSalesExchangeDetailList();
			if(null != detailList && detailList.size() != 0){
				for(GoodsSalesExchangeDetail exchangDetail : detailList){
					// Each nested row overwrites exchangeId, so the value of the last row visited
					// is used for the date lookup.
					exchangeId = exchangDetail.getExchangeId();
					//原商品信息
					GoodsSalesDetail oldGoodsSale = new GoodsSalesDetail();
					// Fields of the original goods come from the outer line, and fields of the
					// replacement come from the nested row.
					oldGoodsSale.setGoodsId(detail.getGoodsId());
					oldGoodsSale.setGoodsCode(detail.getGoodsCode());
					oldGoodsSale.setBarCode(detail.getBarCode());
					oldGoodsSale.setGoodsName(detail.getGoodsName());
					oldGoodsSale.setDealPrice(detail.getDealPrice());
					// The negative quantity marks the returned unit, so an exNum of 1 prints as
					// -1.
					oldGoodsSale.setSalesNumber(0 - exchangDetail.getExNum());
					printGoodsList.add(oldGoodsSale);
					//换货后的商品
					GoodsSalesDetail newGoodsSale = new GoodsSalesDetail();
					newGoodsSale.setGoodsId(exchangDetail.getNewGoodsId());
					try {
						// Replacement goods codes are read by id. An SQL error is logged and
						// leaves the code empty.
						GoodsBase goodsBase = GoodsBaseUtils.get(exchangDetail.getNewGoodsId());
						newGoodsSale.setGoodsCode(goodsBase.getCode());
					} catch (SQLException e) {
						LOG.error("SQLException==={}",e);
						e.printStackTrace();
					}
					newGoodsSale.setBarCode(exchangDetail.getBarCode());
					newGoodsSale.setGoodsName(exchangDetail.getName());
					newGoodsSale.setDealPrice(detail.getDealPrice());//原商品的成交价
					newGoodsSale.setSalesNumber(exchangDetail.getExNum());
					printGoodsList.add(newGoodsSale);
					exchangeNum = exchangeNum + exchangDetail.getExNum();
				}
			}
		}
		// When no nested row carries an exchange id, the exchangeNo argument is used for the date
		// lookup.
		if(StringUtils.isNullOrEmpty(exchangeId)){
			exchangeId = exchangeNo;
		}
		String salesDate = null;
		if (!StringUtils.isNullOrEmpty(exchangeId)) {
			Connection mysqlConn = null;
			try {
				mysqlConn = DataBaseHelper.getMysqlConn();
				GoodsSalesExchange goodsSalesExchange = DataBaseHelper.queryOne(mysqlConn, GoodsSalesExchange.class,
						"goodsSalesExchange.queryById", new Object[]{exchangeId});
				if (null != goodsSalesExchange) {
					salesDate = Global.getCurDateTime(goodsSalesExchange.getCreateDate());
				}
			} catch (Exception e) {
				LOG.error("查询换单失败", e);
			} finally {
				DataBaseHelper.closeWithoutException(mysqlConn);
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("goodsSaleList", printGoodsList);
		map.put("salesNo", salesNo);
		map.put("exNum", exchangeNum);
		map.put("salesDate", salesDate);
		return JSON.toJSONString(JsonResultFactory.success("查询换货记录成功", map));
	}

	/**
	 * Sets the kind name and brand name of the replacement row from their services. A lookup that
	 * fails or finds nothing leaves that name unset, and the error is only printed.
	 */
	private static void setName(GoodsBase goodsBase,GoodsSalesExchangeDetail goodsSalesExchangeDetail) {
		GoodsKind kindInfo = null;
		try {
			kindInfo = GoodsKindService.get(goodsBase.getKindId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(null != kindInfo){
			goodsSalesExchangeDetail.setKindName(kindInfo.getKindName());
		}
		GoodsBrand goodsBrand = null;
		try {
			goodsBrand = GoodsBrandService.get(goodsBase.getBrandId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(null != goodsBrand){
			goodsSalesExchangeDetail.setBrandName(goodsBrand.getBrandName());
		}
	}

	/**
	 * Asks the remote service for saved exchange rows by sales number, by exchange number, or by
	 * both. At least one must be given, and the other is sent as it is. An empty or missing body
	 * answers "no record", and any exception, including a body that cannot be parsed, is reported
	 * as a network problem.
	 */
	public static String searchExchangeGoodsDetail(String salesNo, String exchangeId) {
		if(StringUtils.isNullOrEmpty(salesNo) && StringUtils.isNullOrEmpty(exchangeId)){
			return JSON.toJSONString(JsonResultFactory.error("请输入原销售单号或者换货单号！"));
		}
		Map<String, String> inputMap = new HashMap<>();
		inputMap.put("salesNo", salesNo);
		inputMap.put("exchangeId", exchangeId);
		String result = null;
		List<GoodsSalesExchangeDetail> exchangeDetailList = new ArrayList<GoodsSalesExchangeDetail>();
		try {
			result = HttpClientUtils.postMethod(
					"getExchangeDetailList", inputMap);
			BodyContext<List<GoodsSalesExchangeDetail>> pkg = JSON.parseObject(result,
					new TypeReference<BodyContext<List<GoodsSalesExchangeDetail>>>(){});
			// packageBody holds the rows, and a null body counts as empty.
			exchangeDetailList = pkg.getPackageBody();
			if(null == exchangeDetailList || exchangeDetailList.size() == 0){
				return JSON.toJSONString(JsonResultFactory.error("没有查到相关记录！"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error("error = {}",e);
			return JSON.toJSONString(JsonResultFactory.error("查询换货记录失败，请检查网络"));
		}
		Map<String, Object> map = new HashMap<>();
		map.put("exchangeDetailList", exchangeDetailList);
		return JSON.toJSONString(JsonResultFactory.success("查询换货记录成功", map));
	}

	/**
	 * 本地H2数据库查询允许换货的商品
	 */
	public static String getAllowExchangeGoodsListByLocal(String goodsId, String barCode, Integer page,
			Integer pageSize) {
		// 获取门店编码
		String officeId = (String) Global.getContext("pos.shopId");

		// Lists candidate replacement goods from the local H2 database one page at a time. A
		// candidate needs the same shop and brand as the original, a kind code with the same first
		// two characters, and a sales price inside the configured range. Its status must be
		// outside the configured limit list, and when a bar code is given it must contain that
		// text. Each result gets its deal price, when present, as sales price, and its current
		// stock as quantity.
		GoodsBase goodsBase = null;
		try {
			// 获取原商品信息
			goodsBase = GoodsBaseUtils.getWithAllStatus(officeId, goodsId);
		} catch (SQLException e) {

			e.printStackTrace();
			// 输出系统异常结果
			return JSON.toJSONString(JsonResultFactory.error("数据库查询异常！"));
		}
		// 判断商品是否有效
		if (null == goodsBase) {
			// 输出失败结果
			return JSON.toJSONString(JsonResultFactory.error("商品信息不存在，请连接网络同步商品数据！"));
		}
		// The brand, kind and sales price of the original goods decide which goods may replace it.
		String brandId = goodsBase.getBrandId();
		String kindId = goodsBase.getKindId();
		long salesPrice = goodsBase.getSalesPrice();
		// The bar code is wrapped for a substring LIKE match, so 123 becomes %123%.
		if(!StringUtils.isNullOrEmpty(barCode)) {
			barCode ="%"+ barCode +"%";
		}
		// Without a configured rate, the range collapses to the original price, and only goods
		// with the same price qualify.
		long startSalesPrice = salesPrice;
		long endSalesPrice = salesPrice;
		Connection conn = null;
		// 新建商品对象列表
		List<GoodsBase> goodsBaseList = new ArrayList<GoodsBase>();
		
		try {
			// 获取允许换货价差：如0,0
			String exchangeRate = Global.getPosProperties("pos.exchange.goods.rate","0,0");

			// The rate property must hold two comma-separated parts, lower then upper. A value
			// without a comma makes the second index throw, and the SQLException handler below
			// does not catch that.
			String posExchangeGoodsUnderRate = exchangeRate.split(",")[0];
			String posExchangeGoodsExceedRate = exchangeRate.split(",")[1];
			// 判断价差是否配置
			if (!StringUtils.isNullOrEmpty(posExchangeGoodsUnderRate) && !StringUtils.isNullOrEmpty(posExchangeGoodsExceedRate)
					&& (!"0".equals(posExchangeGoodsUnderRate) || !"0".equals(posExchangeGoodsExceedRate))) {
				// The branch is taken when both parts are present and at least one differs from
				// the string 0. A value such as 0.0 passes this test yet adds nothing to the
				// range.
				BigDecimal underRate = new BigDecimal(posExchangeGoodsUnderRate);
				// A rate is a percentage of the original price and is added to it. For example,
				// with "-10,20" and a price of 1000, the range becomes 900 to 1200. Each
				// difference is rounded half up to a whole number.
				long chaSalesPrice = underRate.multiply(new BigDecimal(salesPrice)).divide(new BigDecimal(100))
						.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
				BigDecimal exceedRate = new BigDecimal(posExchangeGoodsExceedRate);
				long exceedChaSalesPrice = exceedRate.multiply(new BigDecimal(salesPrice)).divide(new BigDecimal(100))
						.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
				//在可以换货的价格基础上，加上可以换货的价差
				startSalesPrice = startSalesPrice + chaSalesPrice;
				endSalesPrice = endSalesPrice + exceedChaSalesPrice;
			}

			// A missing or non-positive page becomes 1. A missing or negative page size becomes
			// 50, while a size of 0 is passed on unchanged.
			if (null == page || page < 1) {
				page = 1;
			}
			if (null == pageSize || pageSize < 0) {
				pageSize = 50;
			}
			// The row offset is (page - 1) * pageSize, so page 3 with size 50 starts at row 100.
			int startIndex =  (page - 1) * pageSize;
			// 获取H2数据库连接
			conn = DataBaseHelper.getLocalH2DBConn();
			// 查原商品所在分类
			GoodsKind kindInfo = DataBaseHelper.queryOne(conn, GoodsKind.class,
					"GoodsKindGetId.query", new Object[] { kindId });
			// The original's kind code is cut to its first two characters plus a wildcard, so 0312
			// becomes 03% and every kind under the same top level matches.
			String firstKind = kindInfo.getCode().substring(0, 2);
			firstKind = firstKind + "%";
			
			//获取不允许换货的系统状态
			String limitStatus = Global.getPosProperties("pos.goods.limitstatus","");
			// An empty setting is replaced by a single placeholder value, so the NOT IN list built
			// below never ends up empty.
			if(StringUtils.isNullOrEmpty(limitStatus)) {
				limitStatus="99999";
			}
			//截取拼接状态不显示的状态 1,2,3
			List<String> list = Arrays.asList(limitStatus.split(","));
			// The clause is built as text and replaces {0} in the named SQL; a setting of 1,2
			// yields ifnull(gds.status,a.status) not in ('1','2'). Each status is quoted exactly
			// as it is read from the properties.
			StringBuilder sb = new StringBuilder(" ifnull(gds.status,a.status) not in (");
			for (int i = 0; i < list.size(); i++) { 
				if(i != 0) {
					sb.append(",");
				}
				sb.append("'"+list.get(i)+"'");
			}
			sb.append(") ");
			
			
			// 有条形码就按照条形码模糊查询，无条码就按照大类查询
			if (StringUtils.isNullOrEmpty(barCode)) {

				String sqlContainer = DataBaseHelper.getSql("query.allow.exchange.goodsList.noBarCode");
				sqlContainer = sqlContainer.replace("{0}", sb.toString());
				Object[] cond = { officeId, officeId, brandId, firstKind, startSalesPrice, endSalesPrice, startIndex,
						pageSize };
				goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, sqlContainer, cond);
			} else {

				String sqlContainer = DataBaseHelper.getSql("query.allow.exchange.goodsList");
				sqlContainer = sqlContainer.replace("{0}", sb.toString());
				Object[] cond = { officeId, officeId, brandId, firstKind, barCode, barCode, startSalesPrice,
						endSalesPrice, startIndex, pageSize };
				goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, sqlContainer, cond);
			}

			// Each result costs one extra stock query on the same connection, so a page of 50
			// means 50 more queries.
			for (GoodsBase item : goodsBaseList) {
				//如果商品的特价价格不为空，则商品的销售价=特价价格 
				//若为空，则用原本的销售价
				if(null != item.getDealPrice()) {
					item.setSalesPrice(item.getDealPrice());
				}
				// 设置商品库存
				GoodsInvCtrl invCrtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(conn, item.getId());
				// Quantity is replaced by the shop's stock record for each goods.
				item.setQuantity(invCrtrl.getQuantity());
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("goodsBaseList", goodsBaseList);
			return JSON.toJSONString(JsonResultFactory.success("查询符合要求的商品成功！", map));
		} catch (SQLException e) {
			LOG.error("查询符合要求的商品失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("查询符合要求的商品失败！", new HashMap<String, Object>()));
		} finally {
			try {
				org.apache.commons.dbutils.DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}
	

	/**
	 * 查询 允许退货换货的商品的数量
	 * 
	 */
	public static String getAllowExchangeGoodsCountByLocal(String goodsId, String barCode) {
		// 获取门店编码
		String officeId = (String) Global.getContext("pos.shopId");

		// 获取商品信息
		GoodsBase goodsBase = null;
		try {
			// Counts the goods that getAllowExchangeGoodsListByLocal would list, so the caller can
			// size its pages. The price range, kind prefix and bar-code pattern are worked out the
			// same way. The shop id is bound once, and there is no offset or page size.
			goodsBase = GoodsBaseUtils.getWithAllStatus(officeId, goodsId);
		} catch (SQLException e) {

			e.printStackTrace();
			// 输出系统异常结果
			return JSON.toJSONString(JsonResultFactory.error("数据库查询异常！"));
		}
		// 判断商品是否有效
		if (null == goodsBase) {
			// 输出失败结果
			return JSON.toJSONString(JsonResultFactory.error("商品信息不存在，请连接网络同步商品数据！"));
		}

		// 获取商品品牌、分类、价格
		String brandId = goodsBase.getBrandId();
		String kindId = goodsBase.getKindId();
		long salesPrice = goodsBase.getSalesPrice();
		if(!StringUtils.isNullOrEmpty(barCode)) {
			barCode = "%" + barCode + "%";
		}
		long startSalesPrice = salesPrice;
		long endSalesPrice = salesPrice;
		Connection conn = null;
		try {
			// 获取允许换货价差：如0,0
			String exchangeRate = Global.getPosProperties("pos.exchange.goods.rate","0,0");

			// As in the list query, a rate of -10,20 on a price of 1000 gives a range from 900 to
			// 1200, and the property needs both comma-separated parts.
			String posExchangeGoodsUnderRate = exchangeRate.split(",")[0];
			String posExchangeGoodsExceedRate = exchangeRate.split(",")[1];
			// 判断价差是否配置
			if (!StringUtils.isNullOrEmpty(posExchangeGoodsUnderRate) && !StringUtils.isNullOrEmpty(posExchangeGoodsExceedRate)
					&& (!"0".equals(posExchangeGoodsUnderRate) || !"0".equals(posExchangeGoodsExceedRate))) {
				BigDecimal underRate = new BigDecimal(posExchangeGoodsUnderRate);
				long chaSalesPrice = underRate.multiply(new BigDecimal(salesPrice)).divide(new BigDecimal(100))
						.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
				BigDecimal exceedRate = new BigDecimal(posExchangeGoodsExceedRate);
				long exceedChaSalesPrice = exceedRate.multiply(new BigDecimal(salesPrice)).divide(new BigDecimal(100))
						.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
				//在可以换货的价格基础上，加上可以换货的价差
				startSalesPrice = startSalesPrice + chaSalesPrice;
				endSalesPrice = endSalesPrice + exceedChaSalesPrice;
			}
			// 获取H2数据库连接
			conn = DataBaseHelper.getLocalH2DBConn();
			// 查原商品所在分类
			GoodsKind kindInfo = DataBaseHelper.queryOne(conn, GoodsKind.class,
					"GoodsKindGetId.query", new Object[] { kindId });
			// The kind prefix is the first two characters of the original's kind code followed by
			// a wildcard, as in the list query.
			String firstKind = kindInfo.getCode().substring(0, 2);
			firstKind = firstKind + "%";

			//获取不允许换货的系统状态
			String limitStatus = Global.getPosProperties("pos.goods.limitstatus","");
			if(StringUtils.isNullOrEmpty(limitStatus)) {
				limitStatus="99999";
			}
			//截取拼接状态不显示的状态 1,2,3
			List<String> list = Arrays.asList(limitStatus.split(","));
			// Unlike the list query, the status clause here tests a.status alone rather than
			// ifnull(gds.status,a.status).
			StringBuilder sb = new StringBuilder(" a.status not in  (");
			for (int i = 0; i < list.size(); i++) { 
				if(i != 0) {
					sb.append(",");
				}
				sb.append("'"+list.get(i)+"'");
			}
			sb.append(") ");
			
			Object[] cond;
			String sqlContainer;
			long count = 0;// 初始化符合要求的商品数量
			// 查询符合要求的商品数量
			if (StringUtils.isNullOrEmpty(barCode)) {

				sqlContainer = DataBaseHelper.getSql("query.allow.exchange.goodsList.noBarCode.count");
				sqlContainer = sqlContainer.replace("{0}", sb.toString());
				// The parameter order follows the count SQL: shop, brand, kind prefix and price
				// range. The bar-code variant adds the pattern twice after the kind prefix.
				cond = new Object[] { officeId, brandId, firstKind, startSalesPrice, endSalesPrice };

				// The count column is cast to Long, so the named SQL must return a value that the
				// driver maps to Long.
				count = (Long) DataBaseHelper.queryOneColumn(conn, sqlContainer, cond);
			} else {

				sqlContainer = DataBaseHelper.getSql("query.allow.exchange.goodsList.count");
				sqlContainer = sqlContainer.replace("{0}", sb.toString());
				cond = new Object[] { officeId, brandId, firstKind, barCode, barCode, startSalesPrice, endSalesPrice };

				count = (Long) DataBaseHelper.queryOneColumn(conn, sqlContainer, cond);

			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("size", count);
			return JSON.toJSONString(JsonResultFactory.success("查询符合要求的商品成功！", map));
		} catch (SQLException e) {
			LOG.error("查询符合要求的商品失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("查询符合要求的商品失败！", new HashMap<String, Object>()));
		} finally {
			try {
				org.apache.commons.dbutils.DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}

	/**
	 * 从商品列表中筛选与原商品销售价格相同且状态允许的商品
	 * 
	 * @param oriGoodsList
	 *            总商品列表
	 * @param resultGoodsBaseList
	 *            符合要求的商品列表
	 * @param goodsBase
	 *            原商品
	 * @param officeId
	 *            门店编码
	 */
	private static void filterBySalesPrice(List<GoodsBase> oriGoodsList, 
			List<GoodsBase> resultGoodsBaseList, GoodsBase goodsBase, String officeId) {
		// Keeps goods whose sales price equals the original's and whose status is 0, 1, 3, 5, 6,
		// 8, 9 or A, and appends them to resultGoodsBaseList in input order. Prices and statuses
		// must be non-null for the comparisons.
		Long oldSalesPrice = goodsBase.getSalesPrice();
		for (GoodsBase one : oriGoodsList) {
			// 判断销售价格是否相同，状态是否在允许的状态之中
			if (oldSalesPrice.longValue() == one.getSalesPrice().longValue()
					&& (one.getStatus().equals("0") || one.getStatus().equals("1") || one.getStatus().equals("3")|| one.getStatus().equals("5")|| one.getStatus().equals("6")|| one.getStatus().equals("8")
					|| one.getStatus().equals("9")|| one.getStatus().equals("A"))) {
				resultGoodsBaseList.add(one);
			}
		}
	}

	/**
	 * Validates and saves a whole exchange. It totals the units exchanged per original goods and
	 * per replacement goods. With security codes on, it checks the codes entered for returned
	 * goods against the original sale, and the replacement codes for count, duplicates and earlier
	 * use. It then checks stock, remaining quantities, the sale and its deliveries, builds a
	 * GoodsSalesExchange, posts it and updates local stock. Every failed check returns an error
	 * immediately.
	 */
	public static String submitExchangeDate(String salesInfoJson, String GoodsExchangeDetailString, String guideId, String memberId) {
        Connection connH2DB=null;
        Connection mysqlConn=null;
        String returnMsg = null;
        GoodsSales salesInfo=null;
        try {
            connH2DB=DataBaseHelper.getLocalH2DBConn();
            // salesInfo is optional and only carries the codes the cashier entered for returned
            // goods, keyed by goods id. When it is null, every check below treats those codes as
            // not entered.
            if(!StringUtils.isNullOrEmpty(salesInfoJson)) {
				salesInfo= JSON.parseObject(salesInfoJson,GoodsSales.class);
			}
            if(StringUtils.isNullOrEmpty(GoodsExchangeDetailString)){
                return JSON.toJSONString(JsonResultFactory.error("换货信息为空！"));
            }
            // A null or empty parse result refuses the exchange.
            List<GoodsExchangeDetail> goodsExchangeDetailList = JSON.parseArray(GoodsExchangeDetailString, GoodsExchangeDetail.class);
            if (null == goodsExchangeDetailList || goodsExchangeDetailList.size() == 0) {
                return JSON.toJSONString(JsonResultFactory.error("换货信息为空"));
            }
            Map<String, Long> goodsNumMap=new HashMap<>();//记录原商品被换的数量
            Map<String, Long> goodsDepositNumMap=new HashMap<>();//记录原商品寄存被换的数量
            Map<String, Long> salesGoodsNumMap=new HashMap<>();//记录新商品被换的数量
            Map<String, Long> salesGoodsDepositNumMap=new HashMap<>();//记录新商品寄存被换的数量
            long salesNumber=0L;
            Long newSalesNumber = 0L;
            // These lists gather, in request order, only the lines and rows that actually exchange
            // something.
            List<GoodsSalesExchangeDetail> newGoodsSalesExchangeDetailList = new ArrayList();
            List<GoodsExchangeDetail> newGoodsExchangeDetailList = new ArrayList();
            // salesExtendMap maps a replacement goods id to the codes entered for it across all
            // non-deposit lines.
            Map<String,List<GoodsSalesDetailExtend>> salesExtendMap=new HashMap<>();
            for(GoodsExchangeDetail exchangeDetail:goodsExchangeDetailList){
                List<GoodsSalesExchangeDetail> salesExchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
                // Lines with no replacement rows are skipped here and never reach
                // newGoodsExchangeDetailList, which all later checks and the saved record use.
                if(CommonUtils.isEmptyForList(salesExchangeDetails)){
                    continue;
                }
                // salesNumber restarts for each line and ends as that line's total of replacement
                // units.
                salesNumber=0L;
                for (GoodsSalesExchangeDetail goodsSalesExchangeDetail :salesExchangeDetails) {
                    salesNumber+=goodsSalesExchangeDetail.getExNum();
                    // salesGoodsNumMap adds up units per replacement goods over all lines, so two
                    // lines that each exchange one unit of goods N give N=2.
                    newSalesNumber = salesGoodsNumMap.get(goodsSalesExchangeDetail.getNewGoodsId());
                    if (null == newSalesNumber) {
                    	newSalesNumber = goodsSalesExchangeDetail.getExNum();
                    }else{
                    	newSalesNumber = newSalesNumber + goodsSalesExchangeDetail.getExNum();
                    }
                    salesGoodsNumMap.put(goodsSalesExchangeDetail.getNewGoodsId(), newSalesNumber);
                    // Rows of deposit lines are also counted into the deposit map. Rows of other
                    // lines instead collect the codes entered for their replacement goods, merged
                    // per goods id into salesExtendMap.
                    if("deposit".equals(exchangeDetail.getType())){
                    	// 记录寄存中实际取货数量
                    	newSalesNumber = salesGoodsDepositNumMap.get(goodsSalesExchangeDetail.getNewGoodsId());
                    	if (null == newSalesNumber) {
                    		newSalesNumber = goodsSalesExchangeDetail.getExNum();
                    	}else{
                    		newSalesNumber = newSalesNumber + goodsSalesExchangeDetail.getExNum();
                    	}
                    	salesGoodsDepositNumMap.put(goodsSalesExchangeDetail.getNewGoodsId(), newSalesNumber);
                    } else {
                        Map<String, List<GoodsSalesDetailExtend>> goodsBaseSecurityList = exchangeDetail.getGoodsBaseSecurityList();
                        if (null != goodsBaseSecurityList && goodsBaseSecurityList.size()>0) {
                            // Codes are looked up by replacement goods id in the line's own
                            // security map.
                            List<GoodsSalesDetailExtend> goodsExtendList = goodsBaseSecurityList.get(goodsSalesExchangeDetail.getNewGoodsId());
                            if (CommonUtils.isNotEmptyForList(goodsExtendList)) {
                                List<GoodsSalesDetailExtend> allGoodsExtendList = salesExtendMap.get(goodsSalesExchangeDetail.getNewGoodsId());
                                if (null == allGoodsExtendList) {
                                    allGoodsExtendList = new ArrayList<>();
                                }
                                allGoodsExtendList.addAll(goodsExtendList);
                                salesExtendMap.put(goodsSalesExchangeDetail.getNewGoodsId(), allGoodsExtendList);
                            }
                        }
                    }
                    newGoodsSalesExchangeDetailList.add(goodsSalesExchangeDetail);
                }
                
                // goodsNumMap sums by original goods id, so two lines of goods G that exchange 2
                // and 1 units give G=3.
                Long goodsNum =  goodsNumMap.get(exchangeDetail.getGoodsId());
                if (null == goodsNum) {
                	goodsNum = salesNumber;
                }else {
                	goodsNum = goodsNum + salesNumber;
                }
                goodsNumMap.put(exchangeDetail.getGoodsId(), goodsNum);
                // 记录寄存中实际取货数量
                if (null != goodsNum && goodsNum > 0) {
					if("deposit".equals(exchangeDetail.getType())) {
						goodsNum = goodsDepositNumMap.get(exchangeDetail.getGoodsId());
						if (null == goodsNum) {
							goodsNum = salesNumber;
						}else {
							goodsNum = goodsNum + salesNumber;
						}
						goodsDepositNumMap.put(exchangeDetail.getGoodsId(), goodsNum);
					}
				}
                newGoodsExchangeDetailList.add(exchangeDetail);
            }

            // The sales number of the first line stands for the whole exchange, so all lines must
            // come from one sale.
            String salesId =goodsExchangeDetailList.get(0).getSalesNo();
            // currentUser supplies the office id for queries, the cashier id and the stock switch
            // used below.
            User currentUser = (User) Global.getContext("currentUser");
            // 记录需要校验的防伪码
            Map<String, List<GoodsSalesDetailExtend>> checkValidMap = new HashMap<>();
            // 判断是否需要防伪码
			String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
			String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
			// 需要防伪码，并且售后退货需要防伪码
            if("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)){
	            List<String> goodsIdsList = new ArrayList<>();
	            for(GoodsExchangeDetail goodsItem:newGoodsExchangeDetailList){
	            	// Each line gets its bottom-code settings first. Lines whose flag is still
	            	// neither 1 nor 2 get their flag reloaded from the goods table below.
	            	GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
	    			// 如果检查了防伪码，则不需要单独获取是否需要当前商品的防伪码
	  				if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag()) ) {
	  					goodsIdsList.add(goodsItem.getGoodsId());
	  				}
	            }
	            // 如果存在未获取防伪码标识属性，则重新获取
	            if(CommonUtils.isNotEmptyForList(goodsIdsList)) {
					String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
					// Single quotes in the ids are doubled before the ids are joined and put in
					// place of {0}; the office id stays a bound parameter.
					String goodsIdsStr = CommonUtils.listToStrSplitByDot(escapeSqlLiterals(goodsIdsList));
					goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsStr);
					List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB,
                            GoodsBase.class, goodsQuerySql, new Object[]{currentUser.getOfficeId()});
					for (GoodsBase goodsBase : goodsBaseList) {
						for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
							if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())
									&& goodsBase.getId().equals(goodsItem.getGoodsId())) {
								// The flag comes from ExField10 of the goods record, the same
								// field that addExchangeGoodsByBarCode copies into replacement
								// rows.
								goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
							}
						}
					}
				}
            	// The MySQL connection is opened only when needed and is reused for the rest of
            	// the call. The finally block closes it.
            	if(null==mysqlConn){
					mysqlConn = DataBaseHelper.getMysqlConn();
				}
            	// 检查是否有品牌券支付
				List<GoodsSalesPay> goodsSalesPayList = BrandCouponController.queryPayBySalesNoAndPayWay(salesId,connH2DB,mysqlConn);
				if(CommonUtils.isEmptyForList(goodsSalesPayList)){
					return JSON.toJSONString(JsonResultFactory.error("销售支付信息不存在！"));
				}else{
					long count =  goodsSalesPayList.stream().filter(it->"brand_coupon".equals(it.getPayWay())).count();
					if(count>0){
						return JSON.toJSONString(JsonResultFactory.error("该单据使用了品牌券，不允许换货！"));
					}
				}
				List<String> goodsIdList = new ArrayList<>();
				List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
				// extendMap holds the original sale's codes grouped by goods id, and
				// totalRefundExtendList is filled with codes that the checks below treat as
				// already returned. A null map sends the exchange to the branch that only checks
				// what was entered.
				Map<String, List<GoodsSalesDetailExtend>> extendMap = GoodsSalesDetailExtendUtils.selectGoodsSalesDetailExtendList(connH2DB, mysqlConn, salesId,"refund",totalRefundExtendList);
				if (null != extendMap) {
					boolean isValid = false;
					// With the noStrong setting, entered codes that match no original code are
					// accepted without an error.
					boolean checkStrongFlag = true;
					if (BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)) {
						checkStrongFlag = false;
					}
					// builderInfo collects goods with missing or incomplete codes, and
					// builderDepositInfo collects goods whose code count is off. refundBuilder
					// collects codes already returned, and builder collects codes not found on the
					// original sale. After the loop, only the first non-empty one, in that order,
					// is reported.
					StringBuilder builderInfo = new StringBuilder();
					StringBuilder builderDepositInfo = new StringBuilder();
					StringBuilder builder = new StringBuilder();
					StringBuilder refundBuilder = new StringBuilder();
					int total = 0;
					for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
						// Lines with a ticket id are left out of every code check.
						if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
							// 是否需要防伪码校验
							if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
								String goodsId=goodsItem.getGoodsId();
								// Each goods id is checked once, using its totals over all its
								// lines, even when it appears on several lines.
								if(goodsIdList.contains(goodsId)){
									continue;
								} else {
									goodsIdList.add(goodsId);
								}
								List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
								// This branch handles goods that have codes on the original sale;
								// entered codes must then be found among those codes.
								if (CommonUtils.isNotEmptyForList(oriExtendList)){
									// 如果没有寄存，则按照正常判断
									if (goodsDepositNumMap.isEmpty()) {
										// 如果没有录入序列号或防伪码，则不允许换货
										if (null == salesInfo || null == salesInfo.getGoodsSalesDetailSecurityList() || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
											builderInfo.append(goodsItem.getGoodsName() + ",");
										} else {
											// The entered codes are looked up by the original
											// goods id.
											List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
											if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
												builderInfo.append(goodsItem.getGoodsName() + ",");
											} else {
												Long goodsNum = goodsNumMap.get(goodsId);
												// 如果序列号和防伪码不完整，不允许换货
												if (null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()) {
													builderInfo.append(goodsItem.getGoodsName() + ",");
												} else {
													for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
														// With flag 1, an entry needs both a series number
														// and a security code; with flag 2, it needs only
														// the security code. The first incomplete entry
														// reports the goods and stops its check.
														if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
															if ("1".equals(goodsItem.getSecurityCodeFlag())) {
																builderInfo.append(goodsItem.getGoodsName() + ",");
																break;
															} else if ("2".equals(goodsItem.getSecurityCodeFlag()) && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
																builderInfo.append(goodsItem.getGoodsName() + ",");
																break;
															}
														}
														isValid = false;
														for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
															// An entry matches the first unused original code
															// that compareSecurityCode accepts. That code is
															// marked as used, so it cannot match a second entry,
															// and its pick id is copied onto the entry.
															if (!detailExtend.getUsedFlag() && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
																// 使用原单的pickId
																salesDetailExtend.setPickId(detailExtend.getPickId());
																isValid = true;
																detailExtend.setUsedFlag(true);
																break;
															}
														}
														if (!isValid && checkStrongFlag) {
															// An unmatched entry is looked up among the returned
															// codes of the same goods only to choose its
															// message: already returned, or not on the original
															// sale.
															if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
																for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
																	if (goodsId.equals(detailExtend.getGoodsId()) && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
																		isValid = true;
																		break;
																	}
																}
															}
															if (isValid) {
																refundBuilder.append("\n原商品[" + goodsItem.getGoodsName() + "]的" + salesDetailExtend.getSecurityCode() + ",");
															} else {
																builder.append("\n原商品[" + goodsItem.getGoodsName() + "]的" + salesDetailExtend.getSecurityCode() + ",");
															}
														}
													}
												}
											}
										}
									}
									/*
									* 已提+寄存时只能录入已提的序列号或防伪码
									* */
									else {
										// With deposit lines present, only the picked-up part
										// needs codes. pickNumber is the exchanged units minus the
										// deposit units, so 3 exchanged with 2 from the deposit
										// needs 1 code.
										Long goodsNum = goodsNumMap.get(goodsId);
										if(null==goodsNum || goodsNum<0) {
											goodsNum = 0L;
										}
										Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
										// 未提数量
										if(null==goodsDepositNum || goodsDepositNum<0) {
											goodsDepositNum = 0L;
										}
										Long pickNumber = goodsNum-goodsDepositNum;
										if(pickNumber>0){
											// 如果没有录入序列号或防伪码，则不允许换货
											if (null == salesInfo || null == salesInfo.getGoodsSalesDetailSecurityList() || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
												if ("1".equals(goodsItem.getSecurityCodeFlag())) {
													builderDepositInfo.append("\n原商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为0,本次换货需录入的数量为"+pickNumber+";");
												}else {
													builderDepositInfo.append("\n原商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为0,本次换货需录入的数量为"+pickNumber+";");
												}
											} else {
												List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
												if (null == goodsSalesDetailExtendList|| goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
													if ("1".equals(goodsItem.getSecurityCodeFlag())) {
														builderDepositInfo.append("\n原商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为0,本次换货需录入的数量为"+pickNumber+";");
													}else {
														builderDepositInfo.append("\n原商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为0,本次换货需录入的数量为"+pickNumber+";");
													}
												} else {
													total=0;
													List<GoodsSalesDetailExtend> newDetailExtendList =  new ArrayList();
													// newDetailExtendList keeps the complete entries,
													// and total counts complete plus partly filled ones.
													// With flag 1, one full entry and one with only a
													// series number give 1 and 2.
													for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
														if ("1".equals(goodsItem.getSecurityCodeFlag())) {
															if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()) && !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
		            											newDetailExtendList.add(detailExtend);
		            											total++;
		            										} else if(!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()) || !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) { 
		            											total++;
		            										}
														} else if ("2".equals(goodsItem.getSecurityCodeFlag())){
															if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
		            											newDetailExtendList.add(detailExtend);
		            											total++;
		            										}
														}
													}
		            								// The complete entries must equal pickNumber
		            								// exactly. When they do but total is larger, partly
		            								// filled entries exist and are reported.
		            								if(pickNumber.intValue()!=newDetailExtendList.size()) {
		            									if ("1".equals(goodsItem.getSecurityCodeFlag())) {
		            										// 序列号+防伪码录入完整数量不一致
		            										builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次换货需录入的数量为"+pickNumber+";");
		            									}else {
		            										// 序列号或防伪码录入数量不一致
		            										builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次换货需录入的数量为"+pickNumber+";");
		            									}
												    } else {
		            									if (total != newDetailExtendList.size()) {
		            										// 序列号或防伪码录入数量不一致
		            										builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写数量为" + total + ",本次换货需录入的数量为"+pickNumber+";");
		            									}
														for (GoodsSalesDetailExtend salesDetailExtend : newDetailExtendList) {
															isValid = false;
															for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
																if (!detailExtend.getUsedFlag() && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
																	salesDetailExtend.setPickId(detailExtend.getPickId());
																	isValid = true;
																	detailExtend.setUsedFlag(true);
																	break;
																}
															}
															if (!isValid && checkStrongFlag) {
																if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
																	for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
																		if (goodsId.equals(detailExtend.getGoodsId()) && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
																			isValid = true;
																			break;
																		}
																	}
																}
																if (isValid) {
																	refundBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】\n");
																} else {
																	builder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】\n");
																}
															}
														}
														// salesInfo keeps only the complete entries for this
														// goods, and the save step below hands them out to
														// the rows.
														salesInfo.getGoodsSalesDetailSecurityList().put(goodsId,newDetailExtendList);
		            								}
												}
											}
										}else if (null != salesInfo) {
											salesInfo.getGoodsSalesDetailSecurityList().remove(goodsId);
										}
									} 
								}  else {
									// 有寄存且无需出库时不校验
									if (!goodsDepositNumMap.isEmpty()) {
										Long goodsNum = goodsNumMap.get(goodsId);
										if(null==goodsNum || goodsNum<0) {
											goodsNum = 0L;
										}
										Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
										if(null==goodsDepositNum || goodsDepositNum<0) {
											goodsDepositNum = 0L;
										}
										// For example, 2 units exchanged with 2 of them from
										// deposit gives 0, so this goods needs no codes and is
										// skipped.
										Long pickNumber = goodsNum-goodsDepositNum;
										if(pickNumber<=0) {
											continue;
										}
									}
									// 如果没有录入序列号或防伪码，则不允许换货
									if (null == salesInfo || null == salesInfo.getGoodsSalesDetailSecurityList() || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
										builderInfo.append(goodsItem.getGoodsName() + ",");
									} else {
										List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
										if (null == goodsSalesDetailExtendList|| goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
											builderInfo.append(goodsItem.getGoodsName() + ",");
										} else {
											// The same classification as above applies: complete
											// entries go into newDetailExtendList, and for flag 1,
											// total also counts entries that have only one of the
											// two fields.
											total=0;
											List<GoodsSalesDetailExtend> newDetailExtendList =  new ArrayList();
											for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
												if ("1".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
	            									newDetailExtendList.add(salesDetailExtend);
	            									total++;
	            								} else if("1".equals(goodsItem.getSecurityCodeFlag()) && (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) ) { 
	            									total++;
	            								} else if("2".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
	            									newDetailExtendList.add(salesDetailExtend);
	            									total++;
	            								}
											}
											// With deposit units, the exchanged units must equal
											// complete entries plus deposit units, so 3 exchanged
											// with 1 from deposit needs 2 entries. Without deposit
											// units, the entries must equal the units exchanged. A
											// mismatch reports the goods and moves on without
											// storing its entries.
											if(CommonUtils.isNotEmptyForList(newDetailExtendList)) {
												Long goodsNum1 = goodsNumMap.get(goodsId);
												Long goodsDepositNum1 = goodsDepositNumMap.get(goodsId);
												if(null != goodsDepositNum1) {
													if(null != goodsNum1 && goodsNum1.intValue() != newDetailExtendList.size()+goodsDepositNum1.intValue()) {
														if ("1".equals(goodsItem.getSecurityCodeFlag())) {
															// 序列号+防伪码录入完整数量不一致
															builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次换货需录入的数量为"+(goodsNum1.longValue()-goodsDepositNum1.longValue())+";");
														}else {
															// 序列号或防伪码录入数量不一致
															builderDepositInfo.append("\n商品["+ goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次换货需录入的数量为"+(goodsNum1.longValue()-goodsDepositNum1.longValue())+";");
														}
														continue;
													} else if (total != newDetailExtendList.size()) {
														// 序列号或防伪码录入数量不一致
														builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写数量为" + total + ",本次换货需录入的数量为"+(goodsNum1.longValue()-goodsDepositNum1.longValue())+";");
														continue;
													}
												}else {
													if(null != goodsNum1 && goodsNum1.intValue() != newDetailExtendList.size()) {
														if ("1".equals(goodsItem.getSecurityCodeFlag())) {
															// 序列号+防伪码录入完整数量不一致
															builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次换货数量为"+goodsNum1+";");
														}else {
															// 序列号或防伪码录入数量不一致
															builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次换货数量为"+goodsNum1+";");
														}
														continue;
													} else if (total != newDetailExtendList.size()) {
														// 序列号或防伪码录入数量不一致
														builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写数量为" + total + ",本次换货数量为"+goodsNum1+";");
														continue;
													}
												}
											} 
											// The filtered entries replace the entered list.
											// Because the original sale has no codes for this
											// goods, they are also queued in checkValidMap for the
											// remote validation further down.
											salesInfo.getGoodsSalesDetailSecurityList().put(goodsId,newDetailExtendList);
											if(!newDetailExtendList.isEmpty()) {
												List<GoodsSalesDetailExtend> checkList = checkValidMap.get(goodsId);
												if(null==checkList) {
													checkList = new ArrayList<>();
												}
												checkList.addAll(newDetailExtendList);
												checkValidMap.put(goodsId, checkList);
											}
										}
									}
								}
							}
						}
					}
					// Errors are reported in a fixed order, and only the first kind found is
					// returned; substring cuts off the trailing separator.
					if (builderInfo.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
					}
					if (builderDepositInfo.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码填写异常：\n" + builderDepositInfo.substring(0, builderDepositInfo.length() - 1)));
					}
					if (refundBuilder.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码已被退回：\n" + refundBuilder));
					}
					if (builder.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码和原单不一致：\n" + builder));
					}
				}else {
					// 原单没有防伪码记录时，只校验录入的序列号和防伪码
					StringBuilder builder = new StringBuilder();
					// Without any code records on the original sale, entered codes are only
					// checked for completeness and count, then queued for remote validation.
					// Partly filled entries are dropped here without being counted.
					StringBuilder builderInfo = new StringBuilder();
					for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
						if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
							// 是否需要防伪码校验
							if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
								String goodsId=goodsItem.getGoodsId();
								if(goodsIdList.contains(goodsId)){
									continue;
								} else {
									goodsIdList.add(goodsId);
								}
								if (null == salesInfo || null == salesInfo.getGoodsSalesDetailSecurityList() || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
									builder.append(goodsItem.getGoodsName() + ",");
								} else {
									List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
									if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
										builder.append(goodsItem.getGoodsName() + ",");
									} else {
										List<GoodsSalesDetailExtend> newDetailExtendList =  new ArrayList();
										for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
											if ("1".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
            									newDetailExtendList.add(salesDetailExtend);
            								} else if("2".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
            									newDetailExtendList.add(salesDetailExtend);
            								}
										}
										if(CommonUtils.isNotEmptyForList(newDetailExtendList)) {
											Long goodsNum1 = goodsNumMap.get(goodsId);
											Long goodsDepositNum1 = goodsDepositNumMap.get(goodsId);
											if(null != goodsDepositNum1) {
												// The count rule is the same as above: exchanged
												// units must equal complete entries plus deposit
												// units when deposit units exist, and otherwise the
												// complete entries alone.
												if(null != goodsNum1 && goodsNum1.intValue() != newDetailExtendList.size()+goodsDepositNum1.intValue()) {
													if ("1".equals(goodsItem.getSecurityCodeFlag())) {
														// 序列号+防伪码录入完整数量不一致
														builderInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次换货需退回的数量为"+(goodsNum1.longValue()-goodsDepositNum1.longValue())+";");
													}else {
														// 序列号或防伪码录入数量不一致
														builderInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次换货需退回的数量为"+(goodsNum1.longValue()-goodsDepositNum1.longValue())+";");
													}
													continue;
												}
											} else if (null != goodsNum1 && goodsNum1.intValue() != newDetailExtendList.size()) {
												if ("1".equals(goodsItem.getSecurityCodeFlag())) {
													// 序列号+防伪码录入完整数量不一致
													builderInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次换货数量为"+goodsNum1+";");
												}else {
													// 序列号或防伪码录入数量不一致
													builderInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次换货数量为"+goodsNum1+";");
												}
												continue;
											}
										}
										salesInfo.getGoodsSalesDetailSecurityList().put(goodsId,newDetailExtendList);
										if(!newDetailExtendList.isEmpty()) {
											List<GoodsSalesDetailExtend> checkList = checkValidMap.get(goodsId);
											if(null==checkList) {
												checkList = new ArrayList<>();
											}
											checkList.addAll(newDetailExtendList);
											checkValidMap.put(goodsId, checkList);
										}
									}
								}
							}
						}
					}
					// Missing entries are reported before count mismatches, each without its
					// trailing separator.
					if (builder.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方原商品的序列号或防伪码填写不完整：\n" + builder.substring(0, builder.length() - 1)));
					}
					if (builderInfo.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方退回商品的识别序列号或防伪码填写异常：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
					}
				}
				// 检查原商品的序列号和防伪码是否重复
				if(null != salesInfo && null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size()>0) {
					Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
					// 找出有需要序列号和防伪码的商品
					for(GoodsExchangeDetail goodsItem:newGoodsExchangeDetailList){
						if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
							// 是否需要防伪码校验
							if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
								List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
								if (CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)) {
									goodsSalesDetailExtendList.forEach(v->{
										// The line's bottom-code settings are copied onto each
										// entry, so the special-code test below can read them.
										v.setCheckBottomCode(goodsItem.getCheckBottomCode());
										v.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
										v.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
									});
									allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
								}
							}
						}
					}
					if(allDetailExtendMap.size()>0) {
						StringBuilder builder = new StringBuilder();
						List<String> bottomCodeList = new ArrayList<>();
						for (List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()) {
							for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
								if(StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
									continue;
								}
								// 特殊防伪码不需要检测
								if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())&&salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
	                            	continue;
	                            }
								if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
									builder.append(salesDetailExtend.getGoodsName()+"【"+salesDetailExtend.getSecurityCode()+"】\n");
								} else {
									bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
								}	
							}
						}
						if (builder.length() > 0) {
							return JSON.toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码重复:\n" + builder));
						}
					}
				}
			} 
            // 需要防伪码时检查换货商品
            if("true".equals(securityCodeFlag)){
            	List<String> goodsIdsList = new ArrayList<>();
            	for(GoodsSalesExchangeDetail goodsItem:newGoodsSalesExchangeDetailList){
            		// Bottom-code settings for each replacement row are loaded first, and flags
            		// that are neither 1 nor 2 are reloaded from the goods table, as for the
            		// original lines.
            		GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
	    			// 如果检查了防伪码，则不需要单独获取是否需要当前商品的防伪码
	  				if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag()) ) {
	  					goodsIdsList.add(goodsItem.getNewGoodsId());
	  				}
	            }
	            // 如果存在未获取防伪码标识属性，则重新获取
	            if(CommonUtils.isNotEmptyForList(goodsIdsList)) {
					String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
					// The ids are escaped in the same way before they replace {0} in the goods
					// query.
					String goodsIdsStr = CommonUtils.listToStrSplitByDot(escapeSqlLiterals(goodsIdsList));
					goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsStr);
					List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB,
                            GoodsBase.class, goodsQuerySql, new Object[]{currentUser.getOfficeId()});
					for (GoodsBase goodsBase : goodsBaseList) {
						for (GoodsSalesExchangeDetail goodsItem : newGoodsSalesExchangeDetailList) {
							if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())
									&& goodsBase.getId().equals(goodsItem.getNewGoodsId())) {
								goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
							}
						}
					}
				}
				// 每个商品都需要录入序列号和防伪码
				Long exchangeNumber = 0L;
				Long depositNumber = 0L;
				Long duePickNumber = 0L;
				int total = 0;
				StringBuilder pickBuilder = new StringBuilder();
				// goodsIdSet makes sure each replacement goods is checked once, against its totals
				// across all rows.
				Set<String> goodsIdSet=new HashSet<>();
				for(GoodsExchangeDetail exchangeDetail:newGoodsExchangeDetailList) {
					List<GoodsSalesExchangeDetail> salesExchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
					for (GoodsSalesExchangeDetail goodsSalesExchangeDetail :salesExchangeDetails) {
						String goodsId=goodsSalesExchangeDetail.getNewGoodsId();
						// 是否需要防伪码校验
						if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag()) || "2".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
							if(goodsIdSet.contains(goodsId)){
								continue;
							}
							goodsIdSet.add(goodsId);
							// The totals come from the maps built at the start, not from this row
							// alone.
							exchangeNumber = salesGoodsNumMap.get(goodsId);
							if(null==exchangeNumber) {
								exchangeNumber=0L;
							}
							depositNumber = salesGoodsDepositNumMap.get(goodsId);
							if(null==depositNumber) {
								depositNumber=0L;
							}
							// Only units leaving the shop need codes, so 3 exchanged with 1 coming
							// from deposit lines needs 2.
							duePickNumber=exchangeNumber-depositNumber;
							if(duePickNumber>0) {
								total=0;
								// salesExtendMap holds only codes collected from non-deposit
								// lines.
								if(null != salesExtendMap && !salesExtendMap.isEmpty() && salesExtendMap.size()>=1){
									List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesExtendMap.get(goodsId);
									// A goods that must leave the shop but has no entries at all
									// is reported with zero entered.
									if(null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1){
										if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
											pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写完整数量为0,小于本次换货需出库数量"+duePickNumber+";");
										}else {
											pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]识别序列号或防伪码填写数量为0,小于本次换货需出库数量"+duePickNumber+";");
										}
									} else {
										List<GoodsSalesDetailExtend> newDetailExtendList =  new ArrayList();
										for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
											if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
												if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()) && !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
											    	newDetailExtendList.add(detailExtend);
											    	total++;
											    } else if(!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()) || !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) { 
											    	total++;
											    }
											} else if ("2".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())){
												if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
											    	newDetailExtendList.add(detailExtend);
											    	total++;
											    }
											}
										}
										// 序列号+防伪码录入完整数量
										if(duePickNumber>newDetailExtendList.size()) {
											// 序列号+防伪码录入完整数量不足
											if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+"，小于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}else {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+"，小于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}
										} else if(duePickNumber<newDetailExtendList.size()) {
											// 序列号+防伪码录入完整数量超出
											if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+"，大于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}else {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+"，大于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}
										} else if(total != newDetailExtendList.size()) {
											// 序列号或防伪码录入数量不足或超出
											if(duePickNumber>total) {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写数量为"+total+"，小于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}else {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写数量为"+total+"，大于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}
										} else {
											// Only the complete entries are kept for the later
											// duplicate check and assignment.
											salesExtendMap.put(goodsId,newDetailExtendList);
										}
									}
									
								} else {
									// Without any codes collected from non-deposit lines, each
									// goods that must leave the shop is reported with zero
									// entries.
									if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
										pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写完整数量为0,小于本次换货需出库数量"+duePickNumber+";");
									}else {
										pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]识别序列号或防伪码填写数量为0,小于本次换货需出库数量"+duePickNumber+";");
									}
								}
								
							} else {
								// Goods with nothing leaving the shop, or that need no codes, lose
								// their entries, so none are checked or assigned.
								if(null != salesExtendMap && salesExtendMap.containsKey(goodsId)){
									salesExtendMap.remove(goodsId);
								}
							}
						} else {
							if(null != salesExtendMap && salesExtendMap.containsKey(goodsId)){
								salesExtendMap.remove(goodsId);
							}
						}
					}
				}
				if (pickBuilder.length() > 0) {
					return JSON.toJSONString(JsonResultFactory.error("下方换货商品的序列号或防伪码填写异常:\n" + pickBuilder.substring(0, pickBuilder.length() - 1)));
				}
				if(null != salesExtendMap && !salesExtendMap.isEmpty() && salesExtendMap.size()>0) {
					Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = salesExtendMap;
					if(allDetailExtendMap.size()>0) {
						StringBuilder builder = new StringBuilder();
						List<String> bottomCodeList = new ArrayList<>();
						List<String> extendGoodsIdList = new ArrayList<>();
						for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : allDetailExtendMap.entrySet()) {
							List<GoodsSalesDetailExtend> extendInfo = entry.getValue();
							// Bottom-code settings for the replacement goods come from the
							// dispatch content for its id, when one exists.
							PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(entry.getKey());
							if(null!=dispatchContent) {
								for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
									salesDetailExtend.setCheckBottomCode(dispatchContent.getCheckBottomCode());
									salesDetailExtend.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
									salesDetailExtend.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
								}
							}
							for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
								if(StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
									continue;
								}
								// 特殊防伪码不需要检测
								if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())&&salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
	                            	continue;
	                            }
								if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
									builder.append(salesDetailExtend.getGoodsName()+"【"+salesDetailExtend.getSecurityCode()+"】\n");
								} else {
									// First occurrences are remembered in lower case and queued
									// for remote validation, and their goods ids are gathered for
									// the usage lookup.
									bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
									if (!extendGoodsIdList.contains(salesDetailExtend.getGoodsId())) {
										extendGoodsIdList.add(salesDetailExtend.getGoodsId());
									}
									List<GoodsSalesDetailExtend> checkList = checkValidMap.get(salesDetailExtend.getGoodsId());
									if(null==checkList) {
										checkList = new ArrayList<>();
									}
									checkList.add(salesDetailExtend);
									checkValidMap.put(salesDetailExtend.getGoodsId(), checkList);
								}	
							}
						}
						if (builder.length() > 0) {
							return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码重复:\n" + builder));
						}
						if (null == mysqlConn) {
							// The MySQL connection is opened here if the returned-goods checks did
							// not already open it.
							mysqlConn = DataBaseHelper.getMysqlConn();
						}
						
						// 检测防伪码是否被使用
						Map<String, List<GoodsSalesDetailExtend>> usedMap = GoodsSalesDetailExtendUtils.checkRepeatBottomCode(connH2DB, mysqlConn,extendGoodsIdList,bottomCodeList);
						if(null != usedMap) {
							builder = new StringBuilder();
							for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : usedMap.entrySet()) {
								List<String> securityCodeList = salesExtendMap.get(entry.getKey()).stream().filter(v->!StringUtils.isNullOrEmpty(v.getSecurityCode())&&!v.getSecurityCode().equalsIgnoreCase(v.getSpecialBottomCode())).map(GoodsSalesDetailExtend::getSecurityCode).map(String::toLowerCase).collect(Collectors.toList());
								List<String> newSecurityCodeList = new ArrayList<>();
								for (GoodsSalesDetailExtend detailExtend : entry.getValue()) {
									if (!securityCodeList.contains(detailExtend.getSecurityCode().toLowerCase())) {
										continue;
									}
									newSecurityCodeList.add(detailExtend.getSecurityCode());
								}
								if(!newSecurityCodeList.isEmpty()) {
									String goodsName = "";
									// The goods name comes from the first replacement row with
									// that goods id; if none is found, the name is empty.
									for(GoodsSalesExchangeDetail goodsItem:newGoodsSalesExchangeDetailList){
										if(entry.getKey().equals(goodsItem.getNewGoodsId())){
											goodsName = goodsItem.getName();
											break;
										}
									}
									for (String securityCode : newSecurityCodeList) {
										builder.append(goodsName+"【"+securityCode+"】\n");
									}
								}
							}
							if (builder.length() > 0) {
								return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码已被使用:\n" + builder));
							}
						}
					}
				}
			}
			// checkValidMap holds the returned-goods codes that the original sale could not
			// confirm, plus every first-seen replacement code. They are sent in one batch, grouped
			// by goods, only when security.code.confirm is true, and any exception message becomes
			// the error text.
			if(!checkValidMap.isEmpty()) {
				// 检查防伪码
				List<BottomCodeBatchGoodsRequest> batchGoodsList = new ArrayList<>();
				for(Map.Entry<String, List<GoodsSalesDetailExtend>> entry:checkValidMap.entrySet()) {
					if(CommonUtils.isNotEmptyForList(entry.getValue())) {
						BottomCodeBatchGoodsRequest batchGoodsRequest=new BottomCodeBatchGoodsRequest();
						batchGoodsRequest.setGoodsId(entry.getKey());
						batchGoodsRequest.setSeriesSecurityList(entry.getValue());
						batchGoodsList.add(batchGoodsRequest);
					}
				}
				String securityCodeConfirm = Global.getPosProperties("security.code.confirm", "false");
				if(!batchGoodsList.isEmpty() && "true".equals(securityCodeConfirm)) {
					BottomCodeBatchRequest batchRequest=new BottomCodeBatchRequest();
					batchRequest.setShopId(currentUser.getOfficeId());
					batchRequest.setGoodsList(batchGoodsList);
					try {
						GoodsSalesDetailExtendUtils.checkBatchValidBottomCodeByPos(batchRequest);
					} catch (Exception exception) {
						return JSON.toJSONString(JsonResultFactory.error(exception.getMessage()));
					}
				}
			}
			// Each replacement row is compared with current stock by its own exNum. Short stock is
			// refused only when negative stock is off and the kind forbids negative sales.
			for (GoodsExchangeDetail exchangeDetail : newGoodsExchangeDetailList) {
				List<GoodsSalesExchangeDetail> salesExchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
				if(CommonUtils.isEmptyForList(salesExchangeDetails)){
					continue;
				}
				for (GoodsSalesExchangeDetail goodsSalesExchangeDetail :salesExchangeDetails) {
					// The stock record is read through the same H2 connection that dealPosStock
					// later uses for the updates.
					GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB,
							goodsSalesExchangeDetail.getNewGoodsId());
					if (Global.getPosProperties("negative.stock.flag").equals("false") && null!=goodInvCtrl
							&& goodInvCtrl.getQuantity() < goodsSalesExchangeDetail.getExNum()) {
						// The kind rule is asked with no kind code, only the row's kind id and
						// goods id.
						boolean invCtrlFlag=GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB,null,goodsSalesExchangeDetail.getKindId(), goodsSalesExchangeDetail.getNewGoodsId());
						if(invCtrlFlag) {
						    if(!"0".equals(currentUser.getShopStockSwitch())) {
								return JSON.toJSONString(JsonResultFactory.error("商品(" + goodsSalesExchangeDetail.getBarCode() + ")\n" + "库存不足,当前库存数量："+goodInvCtrl.getQuantity()));
						    }else {
							    return JSON.toJSONString(JsonResultFactory.error("商品(" + goodsSalesExchangeDetail.getBarCode() + ")\n" + "库存不足"));
						    }
						}
					}
				}
			}
            if (null == mysqlConn) {
                mysqlConn = DataBaseHelper.getMysqlConn();
            }
            // salesNumber is reused here as each line's total of replacement units.
            salesNumber=0L;
            long remainingNumber=0L;
            BigDecimal returnCount=BigDecimal.ZERO;
            for (GoodsExchangeDetail exchangeDetail: newGoodsExchangeDetailList){
                List<GoodsSalesExchangeDetail> salesExchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
                if(CommonUtils.isEmptyForList(salesExchangeDetails)){
                    continue;
                }
                salesNumber=0L;
                for (GoodsSalesExchangeDetail goodsSalesExchangeDetail :salesExchangeDetails) {
                    salesNumber+=goodsSalesExchangeDetail.getExNum();
                }
                // The sold quantity sums every line with the same sales line id. A line split into
                // a deposit row and a pick row shares one id, so rows of 2 and 3 give 5.
                Long detailSalesNumber = goodsExchangeDetailList.stream().filter(item->item.getId().equals(exchangeDetail.getId()))
                        .mapToLong(GoodsSalesDetail::getSalesNumber).sum();
                // For example, 5 sold and 2 exchanged now leave 3, which must not be below the
                // units already returned.
                remainingNumber=detailSalesNumber-salesNumber;
                // Returned units are read from H2 and then from MySQL, and each figure is checked
                // against the remainder on its own; the two are not added together.
                returnCount=(BigDecimal) DataBaseHelper.queryOneColumn(connH2DB,"GoodSalesDetailsReturnNum.queryReturn.new",new Object[]{exchangeDetail.getSalesNo(), exchangeDetail.getId()});
                if(remainingNumber<0||remainingNumber<returnCount.longValue()){
                    return JSON.toJSONString(JsonResultFactory.error("商品(" + exchangeDetail.getBarCode() + ")"+"本次换货数量大于剩余可换货数量"));
                }

                returnCount=(BigDecimal) DataBaseHelper.queryOneColumn(mysqlConn,"GoodSalesDetailsReturnNum.queryReturn.new",new Object[]{exchangeDetail.getSalesNo(), exchangeDetail.getId()});
                if(remainingNumber<returnCount.longValue()){
                    return JSON.toJSONString(JsonResultFactory.error("商品(" + exchangeDetail.getBarCode() + ")"+"本次换货数量大于剩余可换货数量"));
                }
                // A deposit line may not exchange more than its remaining deposit, so 4 deposited
                // with 1 picked allows at most 3.
                if("deposit".equals(exchangeDetail.getType())){
                    GoodsSalesDepositDetail hasDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDepositDetail.class, "DepositGoodsalesDetail.queryById", new Object[]{exchangeDetail.getId()});
                    if(null!=hasDeposit){
                        Long depositNum = hasDeposit.getSalesNumber() ;
                        if( null!=hasDeposit.getPickNumber()){
                            depositNum -= hasDeposit.getPickNumber();
                        }
                        if(salesNumber>depositNum){
                            return JSON.toJSONString(JsonResultFactory.error("商品(" + exchangeDetail.getBarCode() + ")"+"本次换货数量大于寄存剩余可换货数量，请重新进入换货页面"));
                        }
                    }
                }
            }
            
		    // The sale is read from H2 first, and from MySQL only if it is missing locally and the
		    // network check passes.
		    GoodsSales goodsSales = DataBaseHelper.queryOne(connH2DB,
                    GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesId});
		    if(null==goodsSales && Global.networkCheck()) {
				goodsSales = DataBaseHelper.queryOne(mysqlConn,
						GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesId});
			}
		    if(null==goodsSales) {
			    return JSON.toJSONString(JsonResultFactory.error("获取不到销售单信息！"));
		    }
		
		    // 检查是否有支付失败或未完成的送货上门订单、寄存取货订单
		    List<MsSendGoodsOrderDef> msSendGoodsOrderDefList = DataBaseHelper.queryAll(mysqlConn,
				    MsSendGoodsOrderDef.class, "takeoutAndMsSendGoodsOrderDef.queryBySalesId", new Object[]{salesId,salesId});
			// A delivery order with ExField1 0 refuses the exchange, and so does any order that is
			// not cancelled or finished. These are the checks of checkExchangeDate, repeated
			// against current data.
			if(null!=msSendGoodsOrderDefList && !msSendGoodsOrderDefList.isEmpty()){
				for(MsSendGoodsOrderDef msSendGoodsOrderDef:msSendGoodsOrderDefList){
				    if("0".equals(msSendGoodsOrderDef.getExField1())){
					    return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的销售送货上门订单，不允许换货！"));
				    }
				}
				for(MsSendGoodsOrderDef msSendGoodsOrderDef:msSendGoodsOrderDefList){
					if(!"cancel".equals(msSendGoodsOrderDef.getStatus())&&!"over".equals(msSendGoodsOrderDef.getStatus())) {
						return JSON.toJSONString(JsonResultFactory.error("该单为送货上门订单，请派送完成或取消后再换货!"));
					}
				}
			}
			GoodsSalesDeposit GoodsSalesDeposit1 = DataBaseHelper.queryOne(mysqlConn,
					GoodsSalesDeposit.class,"GoodsSalesDepositBySaleNo.query",new Object[]{salesId});
		    // For sales with a deposit record, unpaid or still running take-out deliveries also
		    // block the exchange.
		    if(null!=GoodsSalesDeposit1){
			    // 支付失败的寄存取货送货上门订单
			    List<MsGoodsTakeOutDetailRels> goodsSalesDetailList = DataBaseHelper.queryAll(mysqlConn,
					    MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.notPay.selectBySalesId", new Object[]{salesId});
			    if(CommonUtils.isNotEmptyForList(goodsSalesDetailList)){
				    return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的寄存取货送货上门订单，不允许换货！"));
			    }
			    // 寄存取货送货上门订单
			    goodsSalesDetailList = DataBaseHelper.queryAll(mysqlConn,
					    MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.picking.selectBySalesId", new Object[]{salesId});
			    if(CommonUtils.isNotEmptyForList(goodsSalesDetailList)){
				    return JSON.toJSONString(JsonResultFactory.error("该单为寄存取货送货上门订单，请派送完成或在APP/小程序上取消后再换货！"));
			    }
		    }
		
		    GoodsSalesExchange goodsSalesExchange=new GoodsSalesExchange();
            // A fresh uuid serves as both the exchange number and the record id, and the header
            // gets sales type 5.
            goodsSalesExchange.setExchageNo(PosUtils.uuid());
            goodsSalesExchange.setId(goodsSalesExchange.getExchageNo());
            goodsSalesExchange.setSalesType("5");
            goodsSalesExchange.setSalesNo(goodsExchangeDetailList.get(0).getSalesNo());
            goodsSalesExchange.setCasherId(currentUser.getId());
            goodsSalesExchange.setGuidId(guideId);
            String officeId = (String) Global.getContext("pos.shopId");
            goodsSalesExchange.setShopId(officeId);
            goodsSalesExchange.setMachineId(Global.getMachineId());
            goodsSalesExchange.setMemberId(memberId);
            goodsSalesExchange.setCreateDate(Global.getCurrentDateTime());
            goodsSalesExchange.setUpdateDate(Global.getCurrentDateTime());
            if(null!=goodsSales){
                // The super member fields are copied from the sale found above.
                goodsSalesExchange.setSuperMemberId(goodsSales.getSuperMemberId());
                goodsSalesExchange.setSuperMemberEntityId(goodsSales.getExField7());
            }
            List<GoodsSalesExchangeDetail> exchangeDetailList = new ArrayList<>();
            Set<String> typeSet=new HashSet<>();
            Long totalPrice=new Long(0L);
            for(GoodsExchangeDetail exchangeDetail:newGoodsExchangeDetailList){
                List<GoodsSalesExchangeDetail> exchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
                // Each row takes its price data and ids from its original line, and its cashier,
                // guide, member and machine data from the call. The total adds exNum times deal
                // price, so 2 units at 1500 add 3000.
                for (GoodsSalesExchangeDetail detail : exchangeDetails) {
                    detail.setSalesPrice(exchangeDetail.getSalesPrice());
                    detail.setExchangeId(goodsSalesExchange.getExchageNo());
                    detail.setOldGoodsId(exchangeDetail.getGoodsId());
                    detail.setSalesDetailId(exchangeDetail.getId());
                    detail.setSalesId(exchangeDetail.getSalesNo());
                    detail.setExchangeDate(Global.getCurrentDateTime());
                    detail.setExchangeDepartId(officeId);
                    detail.setDealPrice(exchangeDetail.getDealPrice());
                    detail.setMachineId(Global.getMachineId());
                    detail.setGuidId(guideId);
                    detail.setCasherId(currentUser.getId());
                    detail.setMemberId(memberId);
                    detail.setCreateDate(Global.getCurrentDateTime());
                    detail.setUpdateDate(Global.getCurrentDateTime());
                    detail.setType(exchangeDetail.getType());
                    totalPrice=totalPrice+detail.getExNum()*detail.getDealPrice();
                    typeSet.add(exchangeDetail.getType());
                    // The code lists are cleared, then filled only for non-deposit rows when
                    // security codes are on.
                    detail.setOldGoodsExtendList(null);
                    detail.setNewGoodsExtendList(null);
                    // 非寄存且需要防伪码时，分配原商品和换货商品的防伪码
                    if(!"deposit".equals(exchangeDetail.getType()) && "true".equals(securityCodeFlag)){
	                    // Original codes are handed out only when refunds need codes and the
	                    // line's flag is 1 or 2, and only if salesInfo holds entries for that
	                    // goods.
	                    if(!BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode) && ("1".equals(exchangeDetail.getSecurityCodeFlag()) || "2".equals(exchangeDetail.getSecurityCodeFlag()))) {
		                    if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size()>0
				                    && salesInfo.getGoodsSalesDetailSecurityList().containsKey(exchangeDetail.getGoodsId())) {
			                    List<GoodsSalesDetailExtend> oldGoodsExtendList=new ArrayList<>();
			                    List<GoodsSalesDetailExtend> allGoodsExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(exchangeDetail.getGoodsId());
			                    int count=0;
			                    // Rows take up to exNum unused entries in order and mark them as
			                    // used, so rows of the same goods share them out: entries a, b, c
			                    // with exNums 2 and 1 give a, b and then c. Copies go into the
			                    // row, so the row lists hold objects separate from the entered
			                    // ones.
			                    for (GoodsSalesDetailExtend detailExtend : allGoodsExtendList) {
                                    if (count == detail.getExNum()) {
                                        break;
                                    }
                                    if (detailExtend.getUsedFlag()) {
                                        continue;
                                    }
                                    detailExtend.setUsedFlag(true);
                                    GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
                                    BeanUtils.copyProperties(newExtend, detailExtend);
                                    oldGoodsExtendList.add(newExtend);
                                    count++;
                                }
			                    detail.setOldGoodsExtendList(oldGoodsExtendList);
		                    }
	                    }
		                // Replacement codes are handed out the same way from salesExtendMap, up to
		                // exNum per row.
		                if(("1".equals(detail.getSecurityCodeFlag()) || "2".equals(detail.getSecurityCodeFlag()))) {
                            if (null != salesExtendMap && !salesExtendMap.isEmpty() && salesExtendMap.size() > 0
                                    && salesExtendMap.containsKey(detail.getNewGoodsId())) {
                                List<GoodsSalesDetailExtend> newGoodsExtendList = new ArrayList<>();
                                List<GoodsSalesDetailExtend> allGoodsExtendList = salesExtendMap.get(detail.getNewGoodsId());
                                int count = 0;
                                for (GoodsSalesDetailExtend detailExtend : allGoodsExtendList) {
                                    if (count == detail.getExNum()) {
                                        break;
                                    }
                                    if (detailExtend.getUsedFlag()) {
                                        continue;
                                    }
                                    detailExtend.setUsedFlag(true);
                                    GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
                                    BeanUtils.copyProperties(newExtend, detailExtend);
                                    newGoodsExtendList.add(newExtend);
                                    count++;
                                }
                                detail.setNewGoodsExtendList(newGoodsExtendList);
                            }
                        }
                    }
                }
                exchangeDetailList.addAll(exchangeDetails);
            }
            // totalAmount is the sum over all rows of exNum times the original deal price.
            goodsSalesExchange.setTotalAmount(totalPrice);
            // A mix of deposit and non-deposit lines is refused before anything is posted.
            if(typeSet.size()>1){
                LOG.error("typeSet================================>>{}",JSON.toJSONString(typeSet));
                return JSON.toJSONString(JsonResultFactory.error("请全部选择已提或者全部选择寄存的商品进行换货"));
            }
            // If no row is left, the exchange is refused.
            if (null == exchangeDetailList || exchangeDetailList.size() == 0) {
                return JSON.toJSONString(JsonResultFactory.error("没有需要换货信息"));
            } else {
                Map<String,Object> map=new HashMap<>();
                map.put("exchangeNo",goodsSalesExchange.getExchageNo());
                returnMsg=JSON.toJSONString(JsonResultFactory.success("换货成功", map));
                goodsSalesExchange.setExchangeDetailList(exchangeDetailList);
                //检查机器是否正在结班
                String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
    			// If the shift check does not answer CHECK_SUCCESS, its answer is returned as it
    			// is.
    			if(!sRet.equals("CHECK_SUCCESS")) {
    				return sRet;
    			}
    			LOG.error("换货传递的参数=======>>>{}",JSON.toJSONString(goodsSalesExchange));
    			// The cycle id from the context is added just before posting; a missing one throws
    			// and ends in the generic error below.
    			goodsSalesExchange.setCycleId(Global.getContext("cycleId").toString());
    			// The header and its rows go to the remote saveGoodsSalesExchange call, and the
    			// package head of the answer carries the return code and message.
    			String result = HttpClientUtils.postMethod("saveGoodsSalesExchange", goodsSalesExchange);
    			LOG.error("换货返回的参数=======>>>{}",result);
    			BodyContext<String> pkg = JSON.parseObject(result, new TypeReference<BodyContext<String>>(){});
    			// 无论总部返回结果如何，都处理本地库存
				dealPosStock(goodsSalesExchange, officeId, connH2DB);
    			// commit on the H2 connection is called only for return code 0000; the remote
    			// message is returned either way.
    			if("0000".equals(pkg.getPackageHead().getReturnCode())) {
    				connH2DB.commit();
    				return JSON.toJSONString(JsonResultFactory.success(pkg.getPackageHead().getReturnMsg(), map));
    			} else  {
    				return JSON.toJSONString(JsonResultFactory.error("换货失败："+pkg.getPackageHead().getReturnMsg()));
    			}
            }
            
        }catch (Exception e){
            // Any exception that reaches here, local or remote, gives the same network message,
            // and both connections are closed in finally.
            LOG.error("换货失败：",e);
            returnMsg=JSON.toJSONString(JsonResultFactory.error("换货失败：数据远程保存失败，请检查网络连接！"));
        }finally {
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
        return returnMsg;
    }

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, so A'1 becomes
	 * A''1. Nulls are kept, and the result has the same size and order as the input.
	 */
	private static List<String> escapeSqlLiterals(List<String> values) {
		List<String> result = new ArrayList<>(values.size());
		for (String value : values) {
			result.add(value == null ? null : value.replace("'", "''"));
		}
		return result;
	}

	

    /**
     * Pre-checks an exchange: the sale must be found, in H2 or, with the network up, in MySQL. Its
     * delivery orders, and for deposit sales its take-out deliveries, must not be unpaid or
     * unfinished. Only the first line's sales number is used, and both connections are opened up
     * front and closed in finally.
     */
    public static String checkExchangeDate(String GoodsExchangeDetailString) {
        Connection connH2DB = null;
        Connection mysqlConn = null;
        String returnMsg = null;
        try {
            if (StringUtils.isNullOrEmpty(GoodsExchangeDetailString)) {
                return JSON.toJSONString(JsonResultFactory.error("换货信息为空！"));
            }
            List<GoodsExchangeDetail> goodsExchangeDetailList = JSON.parseArray(GoodsExchangeDetailString, GoodsExchangeDetail.class);
            if (null == goodsExchangeDetailList || goodsExchangeDetailList.size() == 0) {
                return JSON.toJSONString(JsonResultFactory.error("换货信息为空"));
            }
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mysqlConn = DataBaseHelper.getMysqlConn();
            // 首先查询原销售单信息
            String salesId = goodsExchangeDetailList.get(0).getSalesNo();
            GoodsSales goodsSales = DataBaseHelper.queryOne(connH2DB, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesId});
            if (null == goodsSales && Global.networkCheck()) {
                // 本地没有，去mysql中查(网络畅通的情况下去mysql中查询)
                goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesId});
            }
            if (null == goodsSales) {
                return JSON.toJSONString(JsonResultFactory.error("获取不到销售单信息！"));
            }
            //====================支付失败的销售送货上门单 不允许换货 start ==============================
            List<MsSendGoodsOrderDef> msSendGoodsOrderDefList = DataBaseHelper.queryAll(mysqlConn, MsSendGoodsOrderDef.class, "takeoutAndMsSendGoodsOrderDef.queryBySalesId", new Object[]{salesId, salesId});
            if (null != msSendGoodsOrderDefList && !msSendGoodsOrderDefList.isEmpty()) {
                for (MsSendGoodsOrderDef msSendGoodsOrderDef : msSendGoodsOrderDefList) {
                    // 0表示 支付失败
                    if ("0".equals(msSendGoodsOrderDef.getExField1())) {
                        return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的销售送货上门订单，不允许换货！"));
                    }
                }
                for (MsSendGoodsOrderDef msSendGoodsOrderDef : msSendGoodsOrderDefList) {
                    // Cancelled and finished orders are let through, and the first order in any
                    // other state refuses the exchange.
                    if ("cancel".equals(msSendGoodsOrderDef.getStatus()) || "over".equals(msSendGoodsOrderDef.getStatus())) {
                        continue;
                    }
                    return JSON.toJSONString(JsonResultFactory.error("该单为送货上门订单，请派送完成或取消后再换货!"));
                }
            }
            //====================支付失败的销售送货上门单 end ==============================

            //======================提货或是 送货上门 start =========================
            GoodsSalesDeposit GoodsSalesDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{salesId});
            //存在 寄存取货 或者 送货上门不允许换货
            if (null != GoodsSalesDeposit) {
                List<MsGoodsTakeOutDetailRels> goodsSalesDetailList = DataBaseHelper.queryAll(mysqlConn, MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.notPay.selectBySalesId", new Object[]{salesId});
                if (CommonUtils.isNotEmptyForList(goodsSalesDetailList)) {
                    return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的寄存取货送货上门订单，不允许换货！"));
                }
                goodsSalesDetailList = DataBaseHelper.queryAll(mysqlConn, MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.picking.selectBySalesId", new Object[]{salesId});
                if (CommonUtils.isNotEmptyForList(goodsSalesDetailList)) {
                    return JSON.toJSONString(JsonResultFactory.error("该单为寄存取货送货上门订单，请派送完成或在APP/小程序上取消后再换货！"));
                }
            }
            //======================提货或是 送货上门 end =========================
            return JSON.toJSONString(JsonResultFactory.success("校验换货数据成功"));

        } catch (Exception e) {
            LOG.error("校验换货数据失败：", e);
            returnMsg = JSON.toJSONString(JsonResultFactory.error("校验换货数据失败"));
            return returnMsg;
        } finally {
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

    /**
     * Applies a saved exchange to local stock. When both deposit switches are on, deposit rows are
     * skipped; otherwise every row moves stock. With exNum 2, the replacement goes down by 2 and
     * the original goes up by 2. Exceptions go to the caller.
     */
    private static void dealPosStock(GoodsSalesExchange goodsSalesExchange, String officeId, Connection connH2DB) throws Exception {
        List<GoodsSalesExchangeDetail> detailList = goodsSalesExchange.getExchangeDetailList();
        // For each line, the old goods handed back come into stock by exNum and the new goods handed
        // out leave it by the same amount, both for officeId and through the given H2 connection.
        // Both flags are read again for every line.
        for(GoodsSalesExchangeDetail detail:detailList){
            String depositReturnAndExchangeFuncOpernFlag =Global.getSystemParam("pos.depositReturnAndExchangeFunc.isopen", "false");
            String posDepositReturnAndExchangeFuncOpernFlag =Global.getPosProperties("pos.depositToRetAndExch.flag", "false");
            // 判断库存扣减规则  寄存不用扣减
            if (!"false".equals(depositReturnAndExchangeFuncOpernFlag) && !"false".equals(posDepositReturnAndExchangeFuncOpernFlag)) {
                // 有非寄存部分
                if (!"deposit".equals(detail.getType())) {
                    LOG.error("非寄存部分需要扣库存=====>>>>{}",JSON.toJSONString(detail));
                    // 减少换出的新商品库存
                    GoodsInvCtrlUtils.reduceGoodsInvCtrlQuantity(connH2DB,detail.getNewGoodsId(),officeId,detail.getExNum());
                    // 增加换回的原商品库存
                    GoodsInvCtrlUtils.addGoodsInvCtrlQuantity(connH2DB,detail.getOldGoodsId(),officeId,detail.getExNum());
                }
            } else {
                // With either switch off, deposit rows move stock like any other row.
                GoodsInvCtrlUtils.reduceGoodsInvCtrlQuantity(connH2DB,detail.getNewGoodsId(),officeId,detail.getExNum());
                GoodsInvCtrlUtils.addGoodsInvCtrlQuantity(connH2DB,detail.getOldGoodsId(),officeId,detail.getExNum());
            }
        }

    }

    /**
     * 验证时间是否符合条件
     *
     * @param goodsSales
     */
    private static boolean validateTime(GoodsSales goodsSales) {
        // Checks the sale date against exchange.goods.time.limit, in days. An absent setting or 0
        // means no limit, and a non-numeric value makes parseInt throw.
        Date salesDate = goodsSales.getSalesDate();
        int daysLimit = 30;
        String dateLimit = Global.getPosProperties("exchange.goods.time.limit");
        if (!StringUtils.isNullOrEmpty(dateLimit)) {
            daysLimit = Integer.parseInt(dateLimit);
            //如果设置为0，则为不限制
            if (0 == daysLimit) {
                return true;
            }
            // A limit of 30 days gives 2,592,000,000 ms, and a sale older than that returns false.
            long millisecondLimit = daysLimit * 1000 * 60 * 60 * 24l;
            long currentTime = System.currentTimeMillis();
            if (currentTime - salesDate.getTime() > millisecondLimit) {
                return false;
            }
            return true;
        } else {
            //如果没有设置，则不限制
            return true;
        }
    }

    /**
     * Returns the earliest exchangeable date for the client, or an empty string when there is no
     * day limit.
     */
    public static String getNowMinTime() {
        try {
            String minDate = getExchangeMinTime();
            if (null == minDate) {
                minDate = "";
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("minTime", minDate);

            return JSON.toJSONString(JsonResultFactory.success("换货时间获取成功", map));
        } catch (Exception e) {
            LOG.error("换货时间获取失败", e);
            return JSON.toJSONString(JsonResultFactory.error("换货时间获取失败"));
        }

    }

    /**
     * 获取换货最小日期
     *
     * @return
     */
    public static String getExchangeMinTime() {
        // Returns the calendar date that many days before now as yyyy-MM-dd, or null when the
        // setting is absent or 0. A setting of 30 gives the date 30 days back.
        String dateLimit = Global.getPosProperties("exchange.goods.time.limit");
        int daysLimit = 0;
        String minDate = null;
        if (!StringUtils.isNullOrEmpty(dateLimit)) {
            daysLimit = Integer.parseInt(dateLimit);
        }
        if (daysLimit != 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Calendar ca = Calendar.getInstance();
            //从当前日期往前推 daysLimit 天
            ca.add(Calendar.DATE, -1 * daysLimit);
            Date d = ca.getTime();
            minDate = format.format(d);
        }
        return minDate;
    }

    /**
     * 换货数量限制
     *
     * @return
     */
    public static Integer getExchangeCountLimit() {
        // Returns the configured row cap, or null when it is unset; queryGoodsSalesExchangeInfo
        // turns null or a negative value into 150. A non-numeric setting throws.
        String countLimit = Global.getPosProperties("exchange.goods.count.limit");
        if (!StringUtils.isNullOrEmpty(countLimit)) {
            return Integer.parseInt(countLimit);
        } else {
            return null;
        }

    }


    /**
     * Searches saved exchanges through the remote service by mobile number, sales number or
     * exchange number. Only when all three are empty are the time range and paging sent. Each
     * result with a guide id gets the guide's name from the local user table, using one H2
     * connection per result. An unparseable answer or a local database error leaves the method as
     * an exception.
     */
    public static String searchExchangeGoodsOrder(String officeId, String mobileNo, String salesNo, String exchangeId, String beginTime, String endTime, int pageNo, int pageSize) throws SQLException {
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.error("网络异常，不能进行换货操作" ));
        }
        GoodsSalesExchange goodsSalesExchange = new GoodsSalesExchange();
        // Shop, exchange number, sales number and mobile number are always sent, with the mobile
        // number carried in the memberId field.
        goodsSalesExchange.setShopId(officeId);
        goodsSalesExchange.setExchageNo(exchangeId);
        goodsSalesExchange.setSalesNo(salesNo);
        goodsSalesExchange.setMemberId(mobileNo);
        // 手机号、销售单号、换货单号都为空时，按时间段分页查询
        if (StringUtils.isNullOrEmpty(mobileNo) && StringUtils.isNullOrEmpty(salesNo) && StringUtils.isNullOrEmpty(exchangeId)) {
            goodsSalesExchange.setStartDate(beginTime);
            goodsSalesExchange.setEndDate(endTime);
            goodsSalesExchange.setPageNo(pageNo);
            goodsSalesExchange.setPageSize(pageSize);
        }
        String result = null;
        try {
            result = HttpClientUtils.postMethod("searchExchangeGoodsOrder", goodsSalesExchange);
        } catch (Exception e) {
            e.printStackTrace();
            return JSON.toJSONString(JsonResultFactory.error("查询换货订单失败，请检查网络"));
        }
        BodyContext<List<JSONObject>> pkg = JSON.parseObject(result, new TypeReference<BodyContext<List<JSONObject>>>() {});
        List<JSONObject> resultList = pkg.getPackageBody();

        List<GoodsSalesExchange> goodsSalesExchangeList = new ArrayList<GoodsSalesExchange>();
        if (null != resultList && resultList.size() > 0) {
            for (JSONObject item : resultList) {
                GoodsSalesExchange exchange = JSON.toJavaObject(item, GoodsSalesExchange.class);
                // Results without a guide id are added without a guide name.
                if (!StringUtils.isNullOrEmpty(exchange.getGuidId())) {
                    Connection connH2DB = null;
                    try {
                        connH2DB = DataBaseHelper.getLocalH2DBConn();
                        // 导购  销售
                        User user = DataBaseHelper.queryOne(connH2DB, User.class, "userInfomation.query", new Object[]{exchange.getGuidId()});
                        DbUtils.close(connH2DB);
                        if(null != user){
                            exchange.setGuideName(user.getName());
                        }
                    } finally {
                        try {
                            DbUtils.close(connH2DB);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                goodsSalesExchangeList.add(exchange);
            }
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("goodsSalesExchangeList", goodsSalesExchangeList);


        String result1 = JSON.toJSONString(JsonResultFactory.success("查询换货订单成功", map));
        return  result1;
    }


    /**
     * Loads a sale for exchange. It finds the sale, and refuses unfinished sales, online sales,
     * deposit sales without a record and unpicked deposit sales. It reads the lines with their
     * return totals and sets each line's allowed quantity and exchange deal price. It splits lines
     * into deposit and pick rows when deposit exchange is on, and attaches code lists when refunds
     * need codes. The result holds the sale, the rows and depositFlag.
     */
    public static String queryExchangeGoodsSalesDetailBySalesNo(String salesNo, String salesDepartId) {
        Connection mysqlConn = null;
        Connection conn = null;
        try {
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("网络异常，不能进行换货操作"));
            }

            String salesId = salesNo;
            // The suffix pattern matches any sales number ending in the input, so 12345 becomes
            // %12345.
            salesNo = "%" + salesNo;
            mysqlConn = DataBaseHelper.getMysqlConn();
            conn = DataBaseHelper.getLocalH2DBConn();
            // The lookup order is: the exact number in MySQL; the exact number in H2 when the
            // input has at least 10 characters; then the suffix pattern in H2, and finally in
            // MySQL.
            GoodsSales goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[]{salesId, salesDepartId});
            if (null == goodsSales) {
                if (salesId.length() >= 10) {
                    goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[]{salesId, salesDepartId});
                }
                if (null == goodsSales) {
                    goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "GoodsSalesBySaleNo.query", new Object[]{salesNo, salesDepartId});
                }
                if (null == goodsSales) {
                    goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "GoodsSalesBySaleNo.query", new Object[]{salesNo, salesDepartId});
                    if (null == goodsSales) {
                        return JSON.toJSONString(JsonResultFactory.error("销售单号不存在！"));
                    }
                }
            }
            // A sales flag other than OK means the sale is not fully processed, and it cannot be
            // exchanged.
            if (!"OK".equals(goodsSales.getSalesFlag())) {
                return JSON.toJSONString(JsonResultFactory.error("销售单据在后台还未处理完，不支持换货：" + salesId));
            }
            if ("WEB".equals(goodsSales.getSalesChannelId())) {
                return JSON.toJSONString(JsonResultFactory.error("线上销售单不支持在POS端发起换货！"));
            }
            // The deposit record is read by the sale's own number, which may differ from the input
            // when a suffix search matched.
            GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{goodsSales.getSalesNo()});
            if ("DEPOSIT".equals(goodsSales.getSalesChannelId()) && null == goodsSalesDeposit) {
                return JSON.toJSONString(JsonResultFactory.error("寄存单据不存在！"));
            }
            String depositReturnAndExchangeFuncOpernFlag = Global.getSystemParam("pos.depositReturnAndExchangeFunc.isopen", "false");
            String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag", "false");
            // Unless both deposit switches are on, a deposit sale must have status 1 before it can
            // be exchanged.
            if (("false".equals(depositReturnAndExchangeFuncOpernFlag) || "false".equals(posDepositReturnAndExchangeFuncOpernFlag)) &&
            	null != goodsSalesDeposit &&
                !"1".equals(goodsSalesDeposit.getSalesStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("寄存单据商品未提货完，请先完成提货！"));
            }

            List<GoodsSalesDetail> goodsSalesDetailList = null;
            goodsSalesDetailList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class,
                    "GoodSalesDetailsBySaleNo.query.new", new Object[]{goodsSales.getSalesNo()});
			List<GoodsSalesDetail> goodsSalesDetailListLocal = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class,
					"GoodSalesDetailsBySaleNo.query.new", new Object[] { goodsSales.getSalesNo() });
			// The local lines are used only when MySQL returns none.
			if (goodsSalesDetailList == null || goodsSalesDetailList.isEmpty()) {
				goodsSalesDetailList = goodsSalesDetailListLocal;
			}

			if (null == goodsSalesDetailList || goodsSalesDetailList.size() == 0) {
				return JSON.toJSONString(JsonResultFactory.error("销售单据明细不存在！"));
			}

			// 查询明细的退货数量（本地与远程）
			List<GoodsSalesDetail> goodsSalesDetailReturnListLocal = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class,
					"GoodSalesDetailsReturnNum.query.new", new Object[] { goodsSales.getSalesNo() });
			List<GoodsSalesDetail> goodsSalesDetailReturnListMysql = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class,
					"GoodSalesDetailsReturnNum.query.new", new Object[] { goodsSales.getSalesNo() });
        	Map<String, GoodsSalesDetail>  detailMap = new HashMap<String, GoodsSalesDetail>();
			// Return totals are keyed by detail id. H2 entries come first, and MySQL adds only the
			// ids that H2 lacks.
			if (null != goodsSalesDetailReturnListLocal && !goodsSalesDetailReturnListLocal.isEmpty()) {
				for (GoodsSalesDetail item : goodsSalesDetailReturnListLocal) {
					detailMap.put(item.getDetailId(), item);
				}
			}
			if (null != goodsSalesDetailReturnListMysql && !goodsSalesDetailReturnListMysql.isEmpty()) {
				for (GoodsSalesDetail item : goodsSalesDetailReturnListMysql) {
					if (!detailMap.containsKey(item.getDetailId())) {
						detailMap.put(item.getDetailId(), item);
					}
				}
			}
			// 合并退货数量
			for (GoodsSalesDetail item : goodsSalesDetailList) {
				// A missing original deal price is filled from the current deal price as text.
				if (StringUtils.isNullOrEmpty(item.getOriDealPrice())) {
					item.setOriDealPrice(String.valueOf(item.getDealPrice()));
				}
				if (!detailMap.isEmpty()) {
					Iterator<GoodsSalesDetail> iterator = detailMap.values().iterator();
					while(iterator.hasNext()) {
						GoodsSalesDetail itemLocal = iterator.next();
						if (item.getId().equals(itemLocal.getId())){
							// Each return entry whose id equals the line's id adds its total to
							// the line, so a line at 0 with an entry of 2 ends at 2.
							item.setReturnToltalNum(item.getReturnToltalNum() + itemLocal.getReturnToltalNum());
						}
					}
				}
			}


            List<GoodsExchangeDetail> exchangeDetails = new ArrayList<GoodsExchangeDetail>();

            Map<String, Long> returnNumMap = new HashMap<>();
            if (null != goodsSalesDetailList && goodsSalesDetailList.size() > 0) {
                for (GoodsSalesDetail detail : goodsSalesDetailList) {
                    returnNumMap.put(detail.getId(), detail.getReturnToltalNum());
                }
            }

            for (GoodsSalesDetail saleDetail : goodsSalesDetailList) {
                GoodsExchangeDetail exchangeDetail = new GoodsExchangeDetail();
                try {
                    // BeanUtils copies every matching property of the sale line, and payPrice
                    // keeps the deal price as it was before the recalculations below.
                    BeanUtils.copyProperties(exchangeDetail, saleDetail);
                    exchangeDetail.setPayPrice(saleDetail.getDealPrice());
                    // 已退货数量
                    Long alreadyUseNumLong = returnNumMap.get(saleDetail.getId());
                    if (null == alreadyUseNumLong) {
                        alreadyUseNumLong = Long.valueOf(0);
                    }
                    // The allowed units are the units sold minus the units returned, so 3 sold
                    // with 1 returned allows 2.
                    exchangeDetail.setAllowExchangeNum(saleDetail.getSalesNumber() - alreadyUseNumLong);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return JSON.toJSONString(JsonResultFactory.error("远程数据查询失败，请检查网络"));
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    return JSON.toJSONString(JsonResultFactory.error("远程数据查询失败，请检查网络"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return JSON.toJSONString(JsonResultFactory.error("远程数据查询失败，请检查网络"));
                }
                // tempCode is a random 32-character hex key for the row.
                exchangeDetail.setTempCode(UUID.randomUUID().toString().replace("-", ""));
                exchangeDetails.add(exchangeDetail);
            }
			// 查询医保销售信息
			GoodsSalesYbeTask goodsSalesYbeTask = DataBaseHelper.queryOne(mysqlConn, GoodsSalesYbeTask.class,
					"goodsSalesYbeTask.queryBySalesId", new Object[]{goodsSales.getSalesNo()});
			// For such sales, the deal price becomes the record's total amount divided by its
			// units, using integer division, so 1001 over 2 gives 500. Lines with no record or
			// with a negative deal price are dropped.
			if (null != goodsSalesYbeTask && "OK".equals(goodsSalesYbeTask.getSalesStatus())) {
				List<GoodsSalesDetailYbe> detailYbeList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetailYbe.class,
						"goodsSalesDetailYbeTask.queryBySalesId", new Object[]{goodsSales.getSalesNo()});
				if(CollectionUtils.isNotEmpty(detailYbeList)){
					for (Iterator<GoodsExchangeDetail> goodsSalesDetails = exchangeDetails.iterator();goodsSalesDetails.hasNext();){
						GoodsExchangeDetail goodsSalesDetailItem = goodsSalesDetails.next();
						// Records are matched to lines on sales detail id.
						GoodsSalesDetailYbe detailYbeItem = detailYbeList.stream().filter(item->
										item.getSalesDetailId().equals(goodsSalesDetailItem.getId())).
								findFirst().orElse(null);
						if(null != detailYbeItem && goodsSalesDetailItem.getDealPrice() >= 0) {
							goodsSalesDetailItem.setDealPrice(detailYbeItem.getDealTotalAmount() / detailYbeItem.getSalesNumber());
						}else{
							goodsSalesDetails.remove();
						}
					}
				}
			}else{
				// Otherwise, lines with a negative deal price are dropped, and deal prices are
				// recomputed from the sale's promotion shares.
				List<GoodsSalesPromotionDetail> goodsSalesPromotionDetailList = DataBaseHelper
						.queryAll(mysqlConn, GoodsSalesPromotionDetail.class, "GoodsSalesPromotionDetail.query", new Object[] { goodsSales.getSalesNo() });
				if ( null != goodsSalesPromotionDetailList && !goodsSalesPromotionDetailList.isEmpty()) {
					for (Iterator<GoodsExchangeDetail> goodsSalesDetails = exchangeDetails.iterator();goodsSalesDetails.hasNext();){
						GoodsExchangeDetail goodsSalesDetailItem = goodsSalesDetails.next();
						if (goodsSalesDetailItem.getDealPrice() < 0) {
							goodsSalesDetails.remove();
						}
						// 促销明细按促销规则的分摊比例重算成交价
						if (!StringUtils.isNullOrEmpty(goodsSalesDetailItem.getIspromotion()) && goodsSalesDetailItem.getDealPrice() >= 0) {
							// 查询该明细的促销销售信息
							List<GoodsSalesPromotion> goodsSalesPromotionList = DataBaseHelper.queryAll(mysqlConn,
									GoodsSalesPromotion.class, "goodsSalesPromotionBySalesId.query",
									new Object[] { goodsSales.getSalesNo(), goodsSalesDetailItem.getId() });
							if (null != goodsSalesPromotionList && !goodsSalesPromotionList.isEmpty()) {
								// The promotion is taken from the line's first promotion record.
								GoodsPromotionBase base = DataBaseHelper.queryOne(mysqlConn, GoodsPromotionBase.class,
										"GoodsPromotionBase.query", new Object[] {goodsSalesPromotionList.get(0).getPromotionId()});
								if (null != base) {
									// Without either ratio, the gift ratio defaults to 1.
									if (null == base.getGiftShareRatio()
											&& null == base.getGoodsShareRatio()) {
										base.setGiftShareRatio(BigDecimal.ONE);
									}

									if (null != base.getGiftShareRatio()
											&& base.getGiftShareRatio().compareTo(BigDecimal.ZERO) > 0) {
										// 赠品的单子折扣=原销售的单价-赠品的总支付折扣金额
										Long disMoney = goodsSalesDetailItem.getSalesPrice()
												- goodsSalesDetailItem.getDealPrice();
										// 赠品的单子折扣显示金额需要再扣一下其他促销抵扣的价钱
										BigDecimal giftShareMoney = new BigDecimal(disMoney)
												.multiply(base.getGiftShareRatio());
										// For example, a sales price of 1000, a deal price of 600
										// and a gift ratio of 0.5 give a discount of 400, a
										// rounded share of 200 and a price of 800. A ticket share
										// of 100 over 2 units then gives 750. A ratio of exactly 0
										// restores the sales price.
										Long dealPrice = goodsSalesDetailItem.getSalesPrice()
												- (giftShareMoney.setScale(0, BigDecimal.ROUND_HALF_UP)
														.longValue());
										// 扣除该明细的券类分摊金额
										Long shareMoney = 0l;
										// Only ticket shares of this line are deducted here, each
										// taken as an absolute value.
										for (GoodsSalesPromotionDetail promotionDetail : goodsSalesPromotionDetailList) {
											if (goodsSalesDetailItem.getId()
													.equals(promotionDetail.getSalesDetailId())) {
												if ("ticket".equals(promotionDetail.getType())) {
													shareMoney += Math.abs(
															promotionDetail.getShareMoney().longValue());
												}
											}
										}
										dealPrice = dealPrice
												- (shareMoney / goodsSalesDetailItem.getSalesNumber());
										goodsSalesDetailItem.setDealPrice(dealPrice);
									}else if (null != base.getGiftShareRatio()
											&& base.getGiftShareRatio().compareTo(BigDecimal.ZERO) == 0) {
										goodsSalesDetailItem.setDealPrice(goodsSalesDetailItem.getSalesPrice());
									}

								}

							}
						} else {
							// 明细行价格=成交总价-匹配明细的券、促销及赠品分摊金额，再折回单价
							Long shareMoney = 0l;
							for (GoodsSalesPromotionDetail promotionDetail : goodsSalesPromotionDetailList) {
								if (goodsSalesDetailItem.getId().equals(promotionDetail.getSalesDetailId())) {
									if ("ticket".equals(promotionDetail.getType())
											|| "prom".equals(promotionDetail.getType())) {
										shareMoney += Math.abs(promotionDetail.getShareMoney().longValue());
									}
									// A gift share counts only in proportion to its promotion's
									// goods share ratio, rounded half up.
									if ("gift".equals(promotionDetail.getType())) {
										GoodsPromotionBase base = DataBaseHelper.queryOne(mysqlConn,
												GoodsPromotionBase.class, "GoodsPromotionBase.query",
												new Object[] { promotionDetail.getPromotionId() });
										if (null != base && null != base.getGoodsShareRatio()) {
											BigDecimal goodsShareMoney = new BigDecimal(promotionDetail.getShareMoney().longValue())
													.multiply(base.getGoodsShareRatio());
											shareMoney += goodsShareMoney.setScale(0, BigDecimal.ROUND_HALF_UP)
													.longValue();
										}
									}

								}

							}
							// For example, a deal price of 500 on 2 units with ticket and
							// promotion shares of 100 gives (1000 - 100) / 2 = 450. Integer
							// division truncates, and a negative result becomes 0.
							Long dealPrice = ((goodsSalesDetailItem.getDealPrice()
									* goodsSalesDetailItem.getSalesNumber()) - shareMoney)
											/ goodsSalesDetailItem.getSalesNumber();
							if (dealPrice < 0)
								dealPrice = 0l;
							goodsSalesDetailItem.setDealPrice(dealPrice);
						}
					}
				}
			}

            // With both deposit switches on, a line with a deposit record is split into a deposit
            // row for the units still deposited and a pick row for the rest, and both keep the
            // line id. For example, 5 sold and allowed, with 3 deposited and 1 picked, give a
            // deposit row of 2 and a pick row of 3. Lines without a record become pick rows.
            if ((null != goodsSalesDeposit) && ("true".equals(depositReturnAndExchangeFuncOpernFlag)) &&
                    ("true".equals(posDepositReturnAndExchangeFuncOpernFlag))) {
                List<GoodsExchangeDetail> newExchangeDetails = new ArrayList<>();
                if (null != exchangeDetails) {
                    //获取寄存流水列表
                    List<GoodsSalesDepositDetail> GoodsSalesDepositDetailList = DataBaseHelper.queryAll(mysqlConn,
                            GoodsSalesDepositDetail.class, "DepositGoodsalesDetails.query",
                            new Object[]{goodsSales.getSalesNo()});
                    if (null != GoodsSalesDepositDetailList) {
                        for (GoodsExchangeDetail exchangeDetail : exchangeDetails) {
                            int sameFlag = 0;
                            for (GoodsSalesDepositDetail detail : GoodsSalesDepositDetailList) {
                                //对于相同的明细ID
                                if (exchangeDetail.getId().equals(detail.getId())) {
                                    Long pickNumber = detail.getPickNumber();
                                    Long depositNumber = detail.getSalesNumber();
                                    // Missing deposit or pick numbers count as 0.
                                    pickNumber = (pickNumber == null) ? Long.valueOf(0) : pickNumber;
                                    depositNumber = (depositNumber == null) ? Long.valueOf(0) : depositNumber;
                                    Long balanceDepositNumber = depositNumber - pickNumber;
                                    //拿寄存部分商品数量行
                                    GoodsExchangeDetail newExchangeDetail = new GoodsExchangeDetail();
                                    BeanUtils.copyProperties(newExchangeDetail, exchangeDetail);
                                    newExchangeDetail.setAllowExchangeNum(balanceDepositNumber);
                                    newExchangeDetail.setSalesNumber(balanceDepositNumber);
                                    newExchangeDetail.setType("deposit");
                                    newExchangeDetail.setTempCode(UUID.randomUUID().toString().replace("-", ""));
                                    newExchangeDetails.add(newExchangeDetail);
                                    //拿提货部分商品数量行
                                    GoodsExchangeDetail newExchangeDetail2 = new GoodsExchangeDetail();
                                    BeanUtils.copyProperties(newExchangeDetail2, exchangeDetail);
                                    newExchangeDetail2.setAllowExchangeNum(exchangeDetail.getAllowExchangeNum() - balanceDepositNumber);
                                    newExchangeDetail2.setSalesNumber(exchangeDetail.getSalesNumber() - balanceDepositNumber);
                                    newExchangeDetail2.setType("pick");
                                    newExchangeDetail2.setTempCode(UUID.randomUUID().toString().replace("-", ""));
                                    newExchangeDetails.add(newExchangeDetail2);
                                    sameFlag = 1;
                                    break;
                                }
                            }
                            //明细没有寄存记录时按提货处理
                            if (sameFlag == 0) {
                                exchangeDetail.setType("pick");
                                exchangeDetail.setTempCode(UUID.randomUUID().toString().replace("-", ""));
                                newExchangeDetails.add(exchangeDetail);
                            }
                        }
                    }
                }
                exchangeDetails = newExchangeDetails;
            }
			String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
			String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());

			// Code lists are attached only when security codes are on and refunds need codes.
			if("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {
				// 为每个明细设置底码
				for (GoodsExchangeDetail salesDetail : exchangeDetails ) {
					GoodsBottomCodeUtils.setBottomCodeByDetail(salesDetail);
				}
				// 查询原销售单所有商品的防伪码，设置为退货的防伪码
				List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
				Map<String, List<GoodsSalesDetailExtend>> goodsExtendMap = GoodsSalesDetailExtendUtils.selectGoodsSalesDetailExtendList(conn, mysqlConn, goodsSales.getSalesNo(), "refund", totalRefundExtendList);
				if(null != goodsExtendMap) {
					// 根据商品ID分组退货的防伪码
					Map<String, List<GoodsSalesDetailExtend>> goodsExtendRefundMap = new HashMap<>();
					if(CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
						 // Returned codes are grouped by goods id.
						 goodsExtendRefundMap = totalRefundExtendList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
					}
					// The first row of a goods gets the shared lists. Later rows of the same
					// goods, such as the deposit and pick rows of one line, get copies, so marks
					// made on one row do not show on the other.
					Set<String> goodsIds = new HashSet<>();
					// 循环商品明细
					for (GoodsExchangeDetail salesDetail : exchangeDetails ) {
						// 如果有商品对应的可退商品的防伪信息
						if(goodsExtendMap.containsKey(salesDetail.getGoodsId())){
							// 同一商品再次出现时，使用防伪码列表的副本
							if(goodsIds.contains(salesDetail.getGoodsId())){
								// 同一个商品，把退货的商品防伪码添加进去，创建的新数据，避免关联
								List<GoodsSalesDetailExtend> newList = new ArrayList<>();
								for(GoodsSalesDetailExtend detailExtend : goodsExtendMap.get(salesDetail.getGoodsId())) {
									GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
									BeanUtils.copyProperties(newExtend, detailExtend);
									newList.add(newExtend);
								}
								salesDetail.setGoodsSalesDetailSecurityList(newList);
								if(goodsExtendRefundMap.containsKey(salesDetail.getGoodsId())) {
									List<GoodsSalesDetailExtend> newRefundList = new ArrayList<>();
									for(GoodsSalesDetailExtend detailExtend : goodsExtendRefundMap.get(salesDetail.getGoodsId())) {
										GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
										BeanUtils.copyProperties(newExtend, detailExtend);
										newRefundList.add(newExtend);
									}
									salesDetail.setRefundSecurityList(newRefundList);
								}else {
									salesDetail.setRefundSecurityList(null);
								}
							}else {
								goodsIds.add(salesDetail.getGoodsId());
								salesDetail.setGoodsSalesDetailSecurityList(goodsExtendMap.get(salesDetail.getGoodsId()));
								salesDetail.setRefundSecurityList(goodsExtendRefundMap.get(salesDetail.getGoodsId()));
							}
						}else {
							// 没有商品对应的可退商品的防伪信息
							salesDetail.setGoodsSalesDetailSecurityList(null);
							salesDetail.setRefundSecurityList(null);
						}
					}
				}
			}

            Map<String, Object> map = new HashMap<>();
			map.put("goodssales", goodsSales);
			map.put("exchangeDetailList", exchangeDetails);
			// depositFlag is true only when both deposit switches are on and the sale has a
			// deposit record.
			if (("true".equals(depositReturnAndExchangeFuncOpernFlag)) &&
					("true".equals(posDepositReturnAndExchangeFuncOpernFlag))) {
				map.put("depositFlag", (goodsSalesDeposit != null));
			} else {
				map.put("depositFlag", false);
			}
            return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
        } catch (Exception e) {
            LOG.error("查询退货销售单据详情失败：", e);
            DataBaseHelper.closeWithoutException(mysqlConn);
            return JSON.toJSONString(JsonResultFactory.error("远程数据查询失败，请检查网络"));
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }


	/** 查询单号定金状态，定金状态不为1时不可换货 */
	public static String getGoodsSalesDepositStatus(String salesNo) {
		// Answers isFlage true when the sale has no deposit record, when both deposit switches are
		// on, or when the deposit status is 1; otherwise it answers false. A failed lookup also
		// answers true.
		Map<String, Object> map = new HashMap<>();
		Connection mysqlConn = null;
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDeposit.class,
					"GoodsSalesDepositBySaleNo.query", new Object[] { salesNo });
			if (goodsSalesDeposit == null) {
				map.put("isFlage", true);
				return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
			}
			String depositReturnAndExchangeFuncOpernFlag = Global.getSystemParam(
					"pos.depositReturnAndExchangeFunc.isopen", "false");
			String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag",
					"false");
			if ("true".equals(depositReturnAndExchangeFuncOpernFlag)
					&& "true".equals(posDepositReturnAndExchangeFuncOpernFlag)) {
				map.put("isFlage", true);
				return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
			} else {
				if (null != goodsSalesDeposit && !"1".equals(goodsSalesDeposit.getSalesStatus())) {
					map.put("isFlage", false);
					return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
				}else {
					map.put("isFlage", true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			map.put("isFlage", true);
			return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
		} finally {
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
	}
	
	/** 批量查询单号定金状态，返回可换货的单号 */
	public static String getBatchGoodsSalesDepositStatus(String salesNoArr) {
		// Returns, as a JSON string inside the data, the sales numbers from the input array that
		// may be exchanged. Numbers whose deposit is not in status 1 are removed unless both
		// deposit switches are on, and numbers without a deposit record stay. On an error, the set
		// built so far is returned as a success.
		Set<String> salesNoSet = new HashSet<>();
		Connection mysqlConn = null;
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			if(StringUtils.isNullOrEmpty(salesNoArr)) {
				LOG.error("getBatchGoodsSalesDepositStatus salesNoArr is null ......");
				return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", JSON.toJSONString(salesNoSet)));
			}
			List<String> salesNoList = JSON.parseArray(salesNoArr, String.class);
			List<GoodsSalesDeposit> depositList = null;
			if(salesNoList != null && !salesNoList.isEmpty()) {
				String querySQL = DataBaseHelper.getSql("GoodsSalesDepositBySaleNo.queryBatch");
				// One ? per sales number replaces {0}, and the numbers are bound in list order.
				querySQL=querySQL.replace("{0}", sqlPlaceholders(salesNoList.size()));
				depositList = DataBaseHelper.queryAllbySql(mysqlConn, GoodsSalesDeposit.class, querySQL, salesNoList.toArray());
			}
			salesNoSet.addAll(salesNoList);
			if(depositList==null||depositList.size()==0) {
				return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", JSON.toJSONString(salesNoSet)));
			}
			String depositReturnAndExchangeFuncOpernFlag = Global.getSystemParam(
					"pos.depositReturnAndExchangeFunc.isopen", "false");
			String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag",
					"false");
			for (GoodsSalesDeposit deposit : depositList) {
				if (("true".equals(depositReturnAndExchangeFuncOpernFlag)
						&& "true".equals(posDepositReturnAndExchangeFuncOpernFlag)) || "1".equals(deposit.getSalesStatus())) {
					continue;
				}
				salesNoSet.remove(deposit.getSalesNo());
			}
		} catch (Exception e) {
			LOG.error("查询销售单据失败：{}", e);
			return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", JSON.toJSONString(salesNoSet)));
		} finally {
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", JSON.toJSONString(salesNoSet)));
	}

	/** 根据定金状态设置销售单是否可换货
	 * @throws SQLException */
	public static void setGoodsSalesDepositStatus(List<GoodsSales> filterList, Connection mysqlConn) throws SQLException {
		// Marks each sale as exchangeable (flage) when it has type 0 or 1, channel POS, DEPOSIT or
		// O2O, sales flag OK, and an ExField1 other than badgoods or DKQ. POS and DEPOSIT sales
		// are then checked against their deposit records.
		if(null == filterList) {
			return;
		}
		String depositReturnAndExchangeFuncOpernFlag = Global
				.getSystemParam("pos.depositReturnAndExchangeFunc.isopen", "false");
		String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag", "false");
		
		String querySQL  = DataBaseHelper.getSql("goodsSalesDeposit.queryAllBySalesList");
		List<Object> salesNoParams = new ArrayList<Object>();
		List<GoodsSalesDeposit> goodsSalesDepositList  = new ArrayList<GoodsSalesDeposit>();
		for (GoodsSales salesItem : filterList) {
			// Every sale starts unmarked, and only eligible ones are marked below.
			salesItem.setFlage(false);
			if (("1".equals(salesItem.getSalesType())
					||"0".equals(salesItem.getSalesType()))
					&& ("POS".equals(salesItem.getSalesChannelId())
							||"DEPOSIT".equals(salesItem.getSalesChannelId())
							||"O2O".equals(salesItem.getSalesChannelId()))
					&& "OK".equals(salesItem.getSalesFlag())
					&& !"badgoods".equals(salesItem.getExField1())
					&& !"DKQ".equals(salesItem.getExField1())) {
				// Only POS and DEPOSIT sales have their deposit looked up, so eligible O2O sales
				// stay marked.
				if("POS".equals(salesItem.getSalesChannelId())
						||"DEPOSIT".equals(salesItem.getSalesChannelId())) {
					
					salesNoParams.add(salesItem.getSalesNo());
				}
				salesItem.setFlage(true);
			}
		}
		if(!salesNoParams.isEmpty()) {
			querySQL = querySQL.replace("{0}", sqlPlaceholders(salesNoParams.size()));
			goodsSalesDepositList = DataBaseHelper.queryAllbySql(mysqlConn, GoodsSalesDeposit.class, querySQL, salesNoParams.toArray());
		}
		if(null != goodsSalesDepositList) {
			for(GoodsSales salesItem : filterList) {
				// A deposit matches when its id equals the sales number. A status other than 1
				// clears the mark unless both deposit switches are on.
				for(GoodsSalesDeposit deposit :  goodsSalesDepositList) {
					// 全局配置或门店配置未开启定金退换货，且定金状态不为1时，不可换货
					if(salesItem.getSalesNo().equals(deposit.getId()) 
							&& ("false".equals(depositReturnAndExchangeFuncOpernFlag)||"false".equals(posDepositReturnAndExchangeFuncOpernFlag))
							&& !"1".equals(deposit.getSalesStatus())) {
						salesItem.setFlage(false);
					}
				}
			}
		}
	}
	
	/** 查询可换货的销售单据 */
	public static String queryGoodsSalesExchangeInfo(boolean showCurrentMachine, String officeId, String salesNo,
			String msCondition, String beginTime, String endTime) {
		// Lists sales that may be exchanged, searched by sales number, by member condition or by
		// time range. With showCurrentMachine false, the search runs in MySQL. Otherwise it runs
		// in H2 and, with the network up, is enriched from MySQL, cut to sales flagged OK and
		// stripped of unpicked deposit sales unless deposit exchange is on; it is then capped at
		// the row limit. Users of type 6 see a per-day sample.
		Connection conn = null;
		Connection connmysql =null;
		String msAll = "";
		try {

			// Any answer other than true from the machine date check is returned as the error
			// text.
			String retMsg = Global.checkMachineDate();
			if (!"true".equals(retMsg)) {
				return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
			}

			conn = DataBaseHelper.getLocalH2DBConn();

			if (msCondition == null || msCondition.equals("")) {
				msAll = "ALL";
			}
			Integer dateSelectLimit = getExchangeCountLimit();
			// A missing or negative row limit becomes 150, and a limit of 0 returns no rows for a
			// time-range search.
			if (null == dateSelectLimit || dateSelectLimit < 0) {
				dateSelectLimit = 150;
			}
			boolean dateSelectFlag = false;
			List<GoodsSales> goodsSalesList = null;
			if(!showCurrentMachine) {
				// In remote mode, the H2 connection is closed and conn is reused for MySQL;
				// connmysql points at the same connection, and both are closed in finally.
				DbUtils.close(conn);
				conn = DataBaseHelper.getMysqlConn();
				connmysql=conn;
				if (salesNo != null && !salesNo.equals("")) {
					String minDate = getExchangeMinTime();
					String minDateAll = "";
					// Without a day limit, minDateAll is ALL and minDate is the current time; both
					// go to the named SQL with the other parameters.
					if (StringUtils.isNullOrEmpty(minDate)) {
						minDateAll = "ALL";
						minDate = Global.getCurDateTime();
					}
					goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
							"goodsSalesExchangeRemoteBySalesNo.queryMysql", new Object[] { salesNo, officeId, minDateAll, minDate });
				} else if (msCondition != null && !msCondition.equals("")) {
					String minDate = getExchangeMinTime();
					String minDateAll = "";
					if (StringUtils.isNullOrEmpty(minDate)) {
						minDateAll = "ALL";
						minDate = Global.getCurDateTime();
					}
					goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
							"goodsSalesExchangeRemoteByMember.queryMysql", new Object[] { msCondition, msCondition, msAll, officeId, minDateAll, minDate });
				} else {
					dateSelectFlag = true;
					if(dateSelectLimit>0) {
						String depositReturnAndExchangeFuncOpernFlag = Global .getSystemParam("pos.depositReturnAndExchangeFunc.isopen", "false");
						String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag", "false");
						// The deposit switches choose between the two remote time-range queries,
						// and both are given the row limit.
						if ("true".equals(depositReturnAndExchangeFuncOpernFlag) && "true".equals(posDepositReturnAndExchangeFuncOpernFlag)) {
							goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class, "goodsSalesExchangeRemote.queryMysql",
									new Object[] { officeId, beginTime, endTime, beginTime, endTime,dateSelectLimit });
						}else {
							goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class, "goodsSalesExchangeRemoteFilterDeposit.queryMysql",
									new Object[] { officeId, beginTime, endTime, beginTime, endTime,dateSelectLimit });
						}
					}else {
						goodsSalesList=new ArrayList<GoodsSales>();
					}
					
				}
			}else {
				if (salesNo != null && !salesNo.equals("")) {
					String minDate = getExchangeMinTime();
					String minDateAll = "";
					if (StringUtils.isNullOrEmpty(minDate)) {
						minDateAll = "ALL";
						minDate = Global.getCurDateTime();
					}
					goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
							"goodsSalesExchangeBySalesNo.query", new Object[] { salesNo, officeId, minDateAll, minDate });
				} else if (msCondition != null && !msCondition.equals("")) {
					String minDate = getExchangeMinTime();
					String minDateAll = "";
					if (StringUtils.isNullOrEmpty(minDate)) {
						minDateAll = "ALL";
						minDate = Global.getCurDateTime();
					}
					goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
							"goodsSalesExchangeByMember.query", new Object[] { msCondition, msCondition, msAll, officeId, minDateAll, minDate });
				} else {
					dateSelectFlag = true;
					if(dateSelectLimit>0) {
						goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class, "goodsSalesExchange.query",
								new Object[] { officeId, beginTime, endTime, beginTime, endTime });
					}else {
						goodsSalesList=new ArrayList<GoodsSales>();
					}
					
				}
				// Member fields and the sales flag are copied from MySQL rows with the same id.
				// Afterwards only sales flagged OK remain, and local sales missing from MySQL keep
				// their local flag.
				if(Global.networkCheck() && CommonUtils.isNotEmptyForList(goodsSalesList)) {
					if(connmysql==null) {
						connmysql = DataBaseHelper.getMysqlConn();
					}
					// One placeholder per local sale id replaces {0} in the member query.
					Object[] salesIds = goodsSalesList.stream().map(GoodsSales::getId).toArray();
					if(salesIds.length > 0) {
						String goodssalesAndMemberInfoSql  = DataBaseHelper.getSql("goodsSalesAndMemberInfo.query");
						goodssalesAndMemberInfoSql = goodssalesAndMemberInfoSql.replace("{0}", sqlPlaceholders(salesIds.length));
						List<GoodsSales> goodssalesAndMemberInfoList = DataBaseHelper.queryAll(connmysql, GoodsSales.class, goodssalesAndMemberInfoSql, salesIds);
						for (GoodsSales memberInfoList : goodssalesAndMemberInfoList) {
							for (GoodsSales oldMemberInfoList : goodsSalesList) {
								if(memberInfoList.getId().equals(oldMemberInfoList.getId())) {
									oldMemberInfoList.setMemberNo(memberInfoList.getMemberNo());
									oldMemberInfoList.setMsName(memberInfoList.getMsName());
									oldMemberInfoList.setMsMobile(memberInfoList.getMsMobile());
									oldMemberInfoList.setSalesFlag(memberInfoList.getSalesFlag());
									oldMemberInfoList.setExField1(memberInfoList.getExField1());
									oldMemberInfoList.setExField12(memberInfoList.getExField12());
									break;
								}
							}
						}
						
					}
					
					goodsSalesList = goodsSalesList.stream().filter(v ->"OK".equals(v.getSalesFlag())).collect(Collectors.toList());
				}
				
				if(Global.networkCheck() && CommonUtils.isNotEmptyForList(goodsSalesList)) {
					String depositReturnAndExchangeFuncOpernFlag = Global.getSystemParam("pos.depositReturnAndExchangeFunc.isopen", "false");
					String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag", "false");
					if (!"true".equals(depositReturnAndExchangeFuncOpernFlag) || !"true".equals(posDepositReturnAndExchangeFuncOpernFlag)) {
						if(connmysql==null) {
							connmysql = DataBaseHelper.getMysqlConn();
						}
						Object[] salesNoS=goodsSalesList.stream().map(GoodsSales::getSalesNo).toArray();
						List<GoodsSalesDeposit> depositList = null;
						if(salesNoS.length > 0) {
							String querySQL = DataBaseHelper.getSql("GoodsSalesDepositBySaleNo.queryBatch");
							querySQL=querySQL.replace("{0}", sqlPlaceholders(salesNoS.length));
							depositList = DataBaseHelper.queryAllbySql(connmysql, GoodsSalesDeposit.class, querySQL, salesNoS);
						}
						if(CommonUtils.isNotEmptyForList(depositList)) {
							// Sales whose deposit status is not 1 are removed from the list.
							List<String> depositSalesNoList = depositList.stream().filter(v ->!"1".equals(v.getSalesStatus())).map(GoodsSalesDeposit::getSalesNo).collect(Collectors.toList());
							if(CommonUtils.isNotEmptyForList(depositSalesNoList)) {
								goodsSalesList = goodsSalesList.stream().filter(v ->!depositSalesNoList.contains(v.getSalesNo())).collect(Collectors.toList());
							}
						}

						
					}
				}
				// Rows beyond the limit are cut, so 200 rows with a limit of 150 keep the first
				// 150.
				if( CommonUtils.isNotEmptyForList(goodsSalesList) &&goodsSalesList.size()>dateSelectLimit) {
					List<GoodsSales> newGoodsSalesList=new ArrayList<GoodsSales>();
					int count=0;
					for (GoodsSales goodsSales : goodsSalesList) {
						count++;
						newGoodsSalesList.add(goodsSales);
						if(count>=dateSelectLimit) {
							break;
						}
					}
					goodsSalesList=newGoodsSalesList;
				}
				
			}
				
			
			Map<String, Object> map = new HashMap<String, Object>();

			String userType = null;
			if (Global.getContext("currentUser") != null) {

				User user = (User) Global.getContext("currentUser");
				userType = user.getUserType();
			}
			
			// For user type 6, each day keeps a sample. Days are sorted by key, and each day's
			// list is walked in reverse while the running sum of real pay stays within percent of
			// the day total. With a total of 1000 and 0.2, real pays of 80, 100 and 50 in walk
			// order keep the first two, since 230 exceeds 200. The kept sales are then reversed
			// back.
			if ("6".equals(userType) && CommonUtils.isNotEmptyForList(goodsSalesList)) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// The percent comes from the POS config environment, with a default of 0.2.
				String percentString = Global.getPosConfigEnv("arm-pos.patrol", "arm-pos.patrol.percent", "0.2");
				double percent = Double.parseDouble(percentString);
				Map<String, List<GoodsSales>> dataMap = new HashMap<>();
				Map<String, Long> totalRealPayMap = new HashMap<>();
				
				List<GoodsSales> filterList = new ArrayList<>();
				for (GoodsSales item : goodsSalesList) {
					// Sales are grouped by calendar day in yyyy-MM-dd form, and each day's real
					// pay is summed.
					String saleDate = format.format(item.getSalesDate());
					List<GoodsSales> salesList = dataMap.get(saleDate);
					if (null == salesList || salesList.isEmpty()) {
						salesList = new ArrayList<>();
						dataMap.put(saleDate, salesList);
					}
					salesList.add(item);
					
					Long realPay = totalRealPayMap.get(saleDate);
					if (null == realPay) {
						realPay = item.getRealPay();
					} else {
						realPay = realPay + item.getRealPay();
					}
					totalRealPayMap.put(saleDate, realPay);
				}
				
				// sortMapByKey orders the days, and the day lists are reversed in place before
				// they are walked.
				Map<String, List<GoodsSales>>  sortMap = GoodsBaseUtils.sortMapByKey(dataMap);
				if (null != sortMap && !sortMap.isEmpty()) {
					for (Map.Entry<String, List<GoodsSales>> entry : sortMap.entrySet()) {
						List<GoodsSales> dateSalesList = entry.getValue();
						Long dayTotalRealPay = totalRealPayMap.get(entry.getKey());
						Collections.reverse(dateSalesList);

						List<GoodsSales> dateFilteList = new ArrayList<>();
						Double price = new Double(0);
						for (GoodsSales sales : dateSalesList) {
							if (price <= dayTotalRealPay * percent) {
								price += sales.getRealPay();
							} else {
								break;
							}
							if (price <= dayTotalRealPay * percent) {
								dateFilteList.add(sales);
							} else {
								break;
							}
						}
						
						Collections.reverse(dateFilteList);
						filterList.addAll(dateFilteList);
					}
				}
				map.put("goodssales", filterList);
				// The tips note is added when a time-range search returns at least as many rows as
				// the limit.
				if (dateSelectFlag && dateSelectLimit>0 && dateSelectLimit<=filterList.size()) {
					map.put("tips", "满足条件的单据数量超过" + dateSelectLimit + "条，只显示最近时间的" + dateSelectLimit + "条，如有需要请调整查询时间间隔，再次查询。");
				}
			}else {
				map.put("goodssales", goodsSalesList);
				if (dateSelectFlag && dateSelectLimit>0 && dateSelectLimit<=goodsSalesList.size()) {
					map.put("tips", "满足条件的单据数量超过" + dateSelectLimit + "条，只显示最近时间的" + dateSelectLimit + "条，如有需要请调整查询时间间隔，再次查询。");
				}
			}
			return JSON.toJSONString(JsonResultFactory.success("查询可换货销售单据成功", map));

		} catch (SQLException e) {
			LOG.error("查询可换货销售单据失败：", e);

			return JSON.toJSONString(JsonResultFactory.error("查询可换货销售单据失败"));
		} finally {
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(connmysql);
		}
	}

	/** 生成指定数量的SQL参数占位符，以逗号分隔 */
	private static String sqlPlaceholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}
}
