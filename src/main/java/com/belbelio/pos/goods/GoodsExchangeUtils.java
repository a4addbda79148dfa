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

public class GoodsExchangeUtils {

	private static Logger LOG = LogManager.getLogger(GoodsExchangeUtils.class);

	public static String addExchangeGoodsByBarCode(String barCode, String goodsExchangeDetail) {
		//参数判空
		if(null == goodsExchangeDetail){
			return JSON.toJSONString(JsonResultFactory.error("换货信息为空"));
		}
		//获取输入的商品信息
		GoodsBase goodsBase = null;
		try {
			goodsBase = GoodsBaseUtils.getGoodsInfoByBarCode(barCode);
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.toJSONString(JsonResultFactory.error("数据库连接失败"));
		}
		if(null == goodsBase){
			return JSON.toJSONString(JsonResultFactory.error("该商品已经下架！"));
		}
		//判断库存是否足够
		Connection connH2DB = null;
		GoodsExchangeDetail goodsExchangeDetailValue = JSON.parseObject(goodsExchangeDetail, GoodsExchangeDetail.class);
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsBase.getId());
			// The stock check runs only when negative.stock.flag is exactly "false"; any other
			// value skips it and the goods can be added with any stock.
			if(Global.getPosProperties("negative.stock.flag").equals("false")) {
				// The check asks for currentExchangeNum + 1 because this call adds one more unit.
				// For example, stock 2 with 2 units already in the exchange gives 2 < 3, so it
				// counts as short. Goods with no stock control record are never checked.
				if(null != goodInvCtrl && goodInvCtrl.getQuantity() < (goodsExchangeDetailValue.getCurrentExchangeNum() + 1)) {
					// Even when stock is short, the add is refused only if the kind-based limit
					// returns true; otherwise it goes on.
					boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsBase.getKindCode(), goodsBase.getKindId(), goodsBase.getId());
					// Each return inside this try closes the H2 connection itself. The catch and
					// finally blocks close it again, so every exit path releases it.
					DbUtils.close(connH2DB);
					if (invCtrlFlag) {
						User currentUser = (User) Global.getContext("currentUser");
						// A shop stock switch of "0" hides the current quantity in the message;
						// any other value shows it.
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
        String newKindCode = newKind.substring(0,2);
        Long newSalePrice = goodsBase.getSalesPrice();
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
			// A price difference is only logged and never stops the exchange.
			LOG.error("oldSalePrice = " + oldSalePrice + ". newSalePrice = "+newSalePrice);
		}

        long currentExchangeAmount = goodsExchangeDetailValue.getCurrentExchangeAmount();

		// A nowAllowExchangeNum below 1 means the allowed number for this original line is used
		// up.
		if (goodsExchangeDetailValue.getNowAllowExchangeNum() < 1){
			return JSON.toJSONString(JsonResultFactory.error("当前商品的换货数量已达到，不能再添加！"));
		}

        // Each successful call adds one to currentExchangeAmount, matching the single unit added
        // below.
        goodsExchangeDetailValue.setCurrentExchangeAmount(currentExchangeAmount+1);

        GoodsSalesExchangeDetail goodsSalesExchangeDetail = new GoodsSalesExchangeDetail();
        goodsSalesExchangeDetail.setBrandId(goodsBase.getBrandId());
        goodsSalesExchangeDetail.setKindId(goodsBase.getKindId());
        goodsSalesExchangeDetail.setName(goodsBase.getName());
        goodsSalesExchangeDetail.setSalesPrice(goodsBase.getSalesPrice());
        goodsSalesExchangeDetail.setBarCode(goodsBase.getBarCode());
        goodsSalesExchangeDetail.setUnit(goodsBase.getUnit());
        goodsSalesExchangeDetail.setMemberPrice(goodsBase.getMemberPrice());
        goodsSalesExchangeDetail.setNewGoodsId(goodsBase.getId());
        // One call always adds exactly one unit of the new goods.
        goodsSalesExchangeDetail.setExNum(new Long(1));
        goodsSalesExchangeDetail.setQuantity(goodsBase.getQuantity());
		//判断是否使用查询防串货功能
		goodsSalesExchangeDetail.setSecurityCodeFlag(goodsBase.getExField10());
		// A missing property defaults to "false"; only the exact value "true" triggers the bottom
		// code lookup.
		String securityCodeFlag = Global.getPosProperties("security.code.flag","false");
		if("true".equals(securityCodeFlag)){
			GoodsBottomCodeUtils.setBottomCodeByDetail(goodsSalesExchangeDetail);
		}

        setName(goodsBase, goodsSalesExchangeDetail);


        //将该商品加入到列表中
        List<GoodsSalesExchangeDetail> exchangeDetailList = goodsExchangeDetailValue.getGoodsSalesExchangeDetailList();
        //判断是不是添加的第一个商品
        if(null==exchangeDetailList || exchangeDetailList.size()==0){
        	// A null or empty list is replaced by a new list holding only this entry. The merge
        	// branch below then does not run, because its condition excludes this case.
        	List<GoodsSalesExchangeDetail> newExchangeDetailList = new ArrayList<GoodsSalesExchangeDetail>();
        	newExchangeDetailList.add(goodsSalesExchangeDetail);
        	goodsExchangeDetailValue.setGoodsSalesExchangeDetailList(newExchangeDetailList);
        }
        if(null != exchangeDetailList && exchangeDetailList.size() > 0) {
			boolean existFlag = false;
			// Entries are merged by newGoodsId. The same goods raises that entry's exNum by one,
			// and new goods is appended. Entries with a null newGoodsId never match.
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
			if(!existFlag){
				exchangeDetailList.add(goodsSalesExchangeDetail);
			}
		}
		// The updated list exists only in this returned JSON and is not stored here, so the caller
		// must send it back on the next call.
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
		List<GoodsSalesExchangeDetail> goodsExchangeDetailList = JSON.parseArray(exchangeDetailString, GoodsSalesExchangeDetail.class);
		if(null == goodsExchangeDetailList || goodsExchangeDetailList.size() == 0){
			return JSON.toJSONString(JsonResultFactory.error("打印失败，换货商品信息为空"));
		}

		List<GoodsSalesDetail> printGoodsList = new ArrayList<GoodsSalesDetail>();
		long exchangeNum = 0l;
		// The sales number and exchange number come from the first entry only; the list is assumed
		// to belong to one exchange.
		String salesNo = goodsExchangeDetailList.get(0).getSalesId();
		String exchangeNo = goodsExchangeDetailList.get(0).getExchangeId();
		String salesDate = null;
		// The sales date is looked up only when an exchange number is present. A failed lookup is
		// logged and leaves salesDate null.
		if (!StringUtils.isNullOrEmpty(exchangeNo)) {
			Connection mysqlConn = null;
			try {
				mysqlConn = DataBaseHelper.getMysqlConn();
				GoodsSalesExchange goodsSalesExchange = DataBaseHelper.queryOne(mysqlConn, GoodsSalesExchange.class,
						"goodsSalesExchange.queryById", new Object[]{exchangeNo});
				if (null != goodsSalesExchange) {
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
			// The original goods prints with a negative quantity and the new goods with a positive
			// one, so each pair nets to zero. For example, exNum 2 prints as -2 and +2.
			oldGoodsSale.setSalesNumber(0 - detail.getExNum());
			try {
				// A failed goods code lookup is logged, and the line is still printed without a
				// code.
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

			// exNum in the result is the sum of all exNum values; for example, details of 1 and 2
			// give 3.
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
		List<GoodsExchangeDetail> goodsExchangeDetailList = JSON.parseArray(goodsExchangeDetailString, GoodsExchangeDetail.class);
		if(null == goodsExchangeDetailList || goodsExchangeDetailList.size() == 0){
			return JSON.toJSONString(JsonResultFactory.error("打印失败，换货商品信息为空"));
		}
		// exchangeId starts as the parameter and is then overwritten by each nested detail, so the
		// last one wins. Line 292 falls back to the parameter if that last value is null or empty.
		String exchangeId = exchangeNo;
		String salesNo = goodsExchangeDetailList.get(0).getSalesNo();
		List<GoodsSalesDetail> printGoodsList = new ArrayList<>();
		long exchangeNum = 0l;
		for(GoodsExchangeDetail detail : goodsExchangeDetailList){
			List<GoodsSalesExchangeDetail> detailList = detail.getGoodsSalesExchangeDetailList();
			if(null != detailList && detailList.size() != 0){
				for(GoodsSalesExchangeDetail exchangDetail : detailList){
					exchangeId = exchangDetail.getExchangeId();
					//原商品信息
					GoodsSalesDetail oldGoodsSale = new GoodsSalesDetail();
					oldGoodsSale.setGoodsId(detail.getGoodsId());
					oldGoodsSale.setGoodsCode(detail.getGoodsCode());
					oldGoodsSale.setBarCode(detail.getBarCode());
					oldGoodsSale.setGoodsName(detail.getGoodsName());
					oldGoodsSale.setDealPrice(detail.getDealPrice());
					oldGoodsSale.setSalesNumber(0 - exchangDetail.getExNum());
					printGoodsList.add(oldGoodsSale);
					//换货后的商品
					GoodsSalesDetail newGoodsSale = new GoodsSalesDetail();
					newGoodsSale.setGoodsId(exchangDetail.getNewGoodsId());
					try {
						GoodsBase goodsBase = GoodsBaseUtils.get(exchangDetail.getNewGoodsId());
						newGoodsSale.setGoodsCode(goodsBase.getCode());
					} catch (SQLException e) {
						LOG.error("SQLException==={}",e);
						e.printStackTrace();
					}
					newGoodsSale.setBarCode(exchangDetail.getBarCode());
					newGoodsSale.setGoodsName(exchangDetail.getName());
					// The new goods is printed at the original goods' deal price.
					newGoodsSale.setDealPrice(detail.getDealPrice());//原商品的成交价
					newGoodsSale.setSalesNumber(exchangDetail.getExNum());
					printGoodsList.add(newGoodsSale);
					exchangeNum = exchangeNum + exchangDetail.getExNum();
				}
			}
		}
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
	 * Fills in kind and brand names for display. A failed or empty lookup leaves that name unset
	 * and does not stop the exchange.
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
	 * At least one of salesNo or exchangeId must be given. Both are posted to the
	 * "getExchangeDetailList" service, and an empty body is reported as no records found.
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

}
