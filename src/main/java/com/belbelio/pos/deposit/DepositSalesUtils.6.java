package com.belbelio.pos.deposit;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.pojo.GoodsSalesDepositPojo;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Static helpers for deposit pickup: saving temporary pick rows, and sending or verifying the SMS
 * code sent to the sales record's mobile number.
 */
public class DepositSalesUtils {

    private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);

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
        // The payment record is looked up locally first, then in MySQL by sales number and the
        // date taken from it, then in MySQL by sales number alone.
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
        // If no record is found anywhere, the payment check is not applied.
        if (null != salesInfoPayStatus) {
            // Only pay status "1" counts as paid.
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
				// The key joins goods id and detail id with "=", for example "G1=D7". The lookup
				// when building each row must use the same format or the price is not found.
				goodsDealPriceMap.put(goodsSalesDepositDetail.getGoodsId() + "=" + goodsSalesDepositDetail.getId(),
								goodsSalesDepositDetail.getDealPrice()); 
			}

			// 取得当前日期时间
			String date = Global.getCurDateTime();

			// Rows are inserted one item at a time as each passes its checks. An exception on a
			// later item does not remove rows already saved for earlier ones.
			for (GoodsSalesDetail goodsItem : toPickupDetailList) {
				GoodsSalesDepositPojo depositPojo = goodsItem.getDepositPojo();
				if (null == depositPojo) {
					throw new Exception("退货信息不存在");
				}
				// 如果退货数量为0 则跳过该商品
				if (0 == depositPojo.getDepositReturnNo()) {
					continue;
				}
				
				Long pickedNum = getGoodsPickNum(mySqlConn, salesInfo.getSalesNo(), goodsItem.getId());
				// Remaining quantity is sales number minus everything already picked. For example,
				// 5 sold and 3 picked leaves 2, so a request for 3 throws.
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
				// A missing deal price aborts the whole save instead of inserting a row without
				// one.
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
		GoodsSales salesInfo = (GoodsSales) JSON.parseObject(salesInfoJson, GoodsSales.class);
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("mobile", salesInfo.getMsMobile());

		String printPopDataListJson = null;
		Connection connH2DB = null;
		Connection mySqlconn = null;
		try {
			
			// yoka节点的pop需要加门店名字
			String node = Global.getPosPropertiesExt1("arm.home.page", "zxyuns");
			// The shop name is added only for the "yoka" node, and "zxyuns" is the default when
			// the property is absent. The local H2 shop table is tried first, then MySQL. If
			// neither has the shop, the code is sent without a name.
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
			// Only return code "0000" is success. Any other reply falls through to the error
			// result at the end.
			if (null != resultContext.getPackageHead() && "0000".equals(resultContext.getPackageHead().getReturnCode())) {
				return JSON.toJSONString(JsonResultFactory.success("寄存提货短息验证码发送成功"));
			}
		} catch (Exception e) {
			LOG.error("远程请求POP数据失败,", e);
			return JSON.toJSONString(JsonResultFactory.error("寄存提货短息验证码发送失败"));
		} finally {
			// Each connection is closed in its own try so that a failure on one still closes the
			// other. Null connections are ignored by DbUtils.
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
		// Both the sales data and the code must be non-empty before the remote verification call
		// is made.
		if (StringUtils.isNullOrEmpty(smsCode)) {
			return JSON.toJSONString(JsonResultFactory.error("验证码为空！"));
		}

		GoodsSales salesInfo = (GoodsSales) JSON.parseObject(salesInfoJson, GoodsSales.class);
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("mobile", salesInfo.getMsMobile());
		paramsMap.put("code", smsCode);

		String printPopDataListJson = null;

		try {
			printPopDataListJson = HttpClientUtils.getMethod("verifyCaptcha", paramsMap);

			// 转换为json对象
			BodyContext resultContext = JSON.parseObject(printPopDataListJson, BodyContext.class);
			LOG.error("远程请求POP数据失败。printPopDataListJson is :{},", printPopDataListJson);
			// A missing package head is treated as a failed verification.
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
	 * Sums pick numbers over the recorded picks for this sales number and detail id. Returns 0
	 * when there are none.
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

}
