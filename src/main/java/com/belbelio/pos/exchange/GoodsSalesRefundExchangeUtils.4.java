package com.belbelio.pos.exchange;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.deposit.GoodsDepositLimit;
import com.belbelio.pos.deposit.GoodsDepositLimitByCode;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.exchange.pojo.CheckExchangeSalesPojo;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.GoodsSalesDetailExtendUtils;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.promotion.GoodsKindService;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.service.SysParam;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Checks that run on the goods sold in a refund-and-exchange, before the sale is settled.
 */
public class GoodsSalesRefundExchangeUtils {
	private static Logger LOG = LogManager.getLogger(GoodsSalesRefundExchangeUtils.class);

	/**
	 * 检测售货：营销活动限制、库存、识别序列号/防伪码及寄存限额的校验
	 * 
	 * @return 校验失败时的错误信息JSON，校验通过时为null
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static String checkGoodsSales(Connection connH2DB, Connection mySqlConn, User currentUser,
			GoodsSales salesInfo, List<GoodsSalesDetail> salesGoodsList,
			List<GoodsSalesDepositDetail> depositDetailList, List<GoodsSalesDetail> exchangeGoodsSalesDetailList,
			String refundType, List<GoodsPromotionRelationPojo> goodsPromotionRelationList, CheckExchangeSalesPojo salesPojo,
			Map<String,List<GoodsSalesDetailExtend>> checkValidMap) throws Exception {
		// 会员营销活动优惠券校验
		if (CommonUtils.isNotEmptyForList(goodsPromotionRelationList)) {
			// Each promotion is checked once, even when several lines carry it.
			List<String> collect = goodsPromotionRelationList.stream().map(GoodsPromotionRelationPojo::getPromotionId)
					.filter(Objects::nonNull).distinct().collect(Collectors.toList());
			// Only RuntimeException from these checks turns into an error result. Checked
			// exceptions still reach the caller.
			try {
				// 营销活动使用次数校验
				GoodsSalesController.checkedPromUseLimit(collect, salesInfo.getExternalSaleNo());
				// 营销活动有效期结束时间校验
				GoodsSalesController.checkedPromEndDate(collect);
				// 会员营销活动可使用次数校验
				GoodsSalesController.checkedPromMemberUseLimit(connH2DB, mySqlConn, collect, salesInfo.getMemberId(),
						salesInfo.getExternalSaleNo());
			} catch (RuntimeException e) {
				LOG.error("结算校验失败：{}", e);
				return JSON.toJSONString(JsonResultFactory.error("结算校验失败，".concat(e.getMessage())));
			}
		}
		// 校验退货原单提货的信息
		Map<String, Long> goodsNumMap = new HashMap<String, Long>();
		Map<String, Long> goodsDepositNumMap = new HashMap<String, Long>();
		Long depositRefundAmount = 0L;
		for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
			Long goodsNum = goodsNumMap.get(goodsItem.getGoodsId());
			if (null == goodsNum) {
				goodsNum = goodsItem.getSalesReturnNo();
			} else {
				goodsNum = goodsNum + goodsItem.getSalesReturnNo();
			}
			goodsNumMap.put(goodsItem.getGoodsId(), goodsNum);
			// The check uses the running total for the goods, not this line's quantity. A goods
			// whose total so far is not positive adds nothing to deposit accounting.
			if (null == goodsNum || goodsNum <= 0) {
				continue;
			}
			if (null == goodsItem.getDepositPojo()) {
				continue;
			}
			Long depositReturnTotal = 0L;
			// A FULL refund returns the whole deposited quantity, while other types return only
			// the deposit return number. Math.abs adds either sign as a positive quantity.
			if ("FULL".equals(refundType)) {
				if (String.valueOf(goodsItem.getDepositPojo().getDepositNumber()) != null) {
					depositReturnTotal = depositReturnTotal + Math.abs(goodsItem.getDepositPojo().getDepositNumber());
				}
			} else {
				if (String.valueOf(goodsItem.getDepositPojo().getDepositReturnNo()) != null) {
					depositReturnTotal = depositReturnTotal + Math.abs(goodsItem.getDepositPojo().getDepositReturnNo());
				}
			}
			if (depositReturnTotal <= 0) {
				continue;
			}
			Long goodsDepositNum = goodsDepositNumMap.get(goodsItem.getGoodsId());
			if (null == goodsDepositNum) {
				goodsDepositNum = depositReturnTotal;
			} else {
				goodsDepositNum = goodsDepositNum + depositReturnTotal;
			}
			goodsDepositNumMap.put(goodsItem.getGoodsId(), goodsDepositNum);
			// This is money in minor units. For example, 2 deposited units at deal price 1500 add
			// 3000, which later offsets the store-wide deposit limit.
			depositRefundAmount += depositReturnTotal * goodsItem.getDealPrice();
		}
		List<GoodsTicket> goodsSendTicketList = salesPojo.getGoodsSendTicketList();
		// 判断赠送的优惠券是否无效
		StringBuilder numberBuilder = new StringBuilder();
		// This holds the quantity sold per goods id in the new sale, summed over lines, with
		// coupon lines left out.
		Map<String, Long> sameGoodsMap = new HashMap<>();
		for (GoodsSalesDetail salesDetail : salesGoodsList) {
			// Negative-price lines are coupon lines and are not counted as goods. If the coupon is
			// one the original order handed out, it will be taken back, so using it is rejected.
			if(salesDetail.getDealPrice() < 0L) {
				if(!StringUtils.isNullOrEmpty(salesDetail.getTicketId()) && CommonUtils.isNotEmptyForList(goodsSendTicketList)) {
					for (GoodsTicket goodsTicket : goodsSendTicketList) {
						if(salesDetail.getTicketId().equals(goodsTicket.getId())) {
							numberBuilder.append("[" + goodsTicket.getNo() + "]" + goodsTicket.getName() + ",");
							break;
						}
					}
				}
				continue;
			}
			
			String goodsId = salesDetail.getGoodsId();
			if(sameGoodsMap.get(goodsId) != null) {
				Long number = sameGoodsMap.get(goodsId);
				number += salesDetail.getSalesNumber();
				sameGoodsMap.put(goodsId, number);
			}else {
				sameGoodsMap.put(goodsId, salesDetail.getSalesNumber());
			}
		}
		if(numberBuilder.length() > 0) {
			// The trailing comma is dropped from the coupon list.
			return JSON.toJSONString(JsonResultFactory.error("如下优惠券因为原单商品全部退换货将要被回收，不可使用：" + numberBuilder.substring(0, numberBuilder.length()-1)));
		}
		
		// 检验库存
		String exchangeDepositType = salesInfo.getExchangeDepositType();
		Map<String, Long> goodsDepositNumberMap = new HashMap<String, Long>();
		numberBuilder = new StringBuilder();
		List<String> depositGoodsIdList = new ArrayList<>();
		if (CommonUtils.isNotEmptyForList(depositDetailList)) {
			for (GoodsSalesDepositDetail depositDetail : depositDetailList) {
				String goodsId = depositDetail.getGoodsId();
				depositGoodsIdList.add(goodsId);
				// A goods cannot have more units deposited than were sold in this sale.
				if(sameGoodsMap.get(goodsId) < depositDetail.getDepositNumber()) {
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[] { goodsId });
					return JSON.toJSONString(JsonResultFactory.error(goodsDetail.getName() + "寄存数量不合理，最多寄存："+sameGoodsMap.get(goodsId)));
				}
				Long goodsNumber = goodsDepositNumberMap.get(depositDetail.getGoodsId());
				if (null == goodsNumber) {
					goodsNumber = 0L;
				}
				goodsDepositNumberMap.put(depositDetail.getGoodsId(), goodsNumber + depositDetail.getDepositNumber());
				
				// Units that must come from stock are the units sold, minus the units deposited
				// now, minus the units returned, plus the returned units that had been deposited.
				// For example, sold 5, deposit 2, return 3 with 1 of them deposited gives 5-2-3+1
				// = 1.
				long remainingSalesNumber = sameGoodsMap.get(goodsId) - depositDetail.getDepositNumber();
				if (goodsNumMap.containsKey(goodsId)) {
					remainingSalesNumber = remainingSalesNumber - goodsNumMap.get(goodsId);
				}
				if (goodsDepositNumMap.containsKey(goodsId)) {
					remainingSalesNumber = remainingSalesNumber + goodsDepositNumMap.get(goodsId);
				}
				if (remainingSalesNumber > 0) {
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[] { goodsId });
					GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
					// The stock check applies only when negative stock is switched off, an
					// inventory-control row exists, the manage mode is not "2", and stock is below
					// the units needed. If negativeSalesLimitByKind returns false, the goods
					// passes without error.
					if (Global.getPosProperties("negative.stock.flag").equals("false")
							&& null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode()) && goodInvCtrl.getQuantity() < remainingSalesNumber) {
						boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(), goodsDetail.getKindId(), goodsId);
						if (!invCtrlFlag) {
							continue;
						} else {
							if (!"0".equals(currentUser.getShopStockSwitch())) {
								numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() +
										"),当前库存数量：" + goodInvCtrl.getQuantity() + ",");
							} else {
								numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),");
							}
						}
					}
				}
			}
			if(numberBuilder.length() > 0) {
				return JSON.toJSONString(JsonResultFactory.error("如下退换货销售商品库存不足：" + numberBuilder.substring(0, numberBuilder.length()-1)));
			}
		}
		// Goods with a deposit line were checked above. When the type is not "1", every other
		// goods is checked against its full sold quantity, adjusted by returns.
		if (!"1".equals(exchangeDepositType)) {
			for(Map.Entry<String, Long> entry : sameGoodsMap.entrySet()) {
				if(!depositGoodsIdList.contains(entry.getKey())) {
					String goodsId = entry.getKey();
					long remainingSalesNumber = entry.getValue();
					if (goodsNumMap.containsKey(goodsId)) {
						remainingSalesNumber = remainingSalesNumber - goodsNumMap.get(goodsId);
					}
					if (goodsDepositNumMap.containsKey(goodsId)) {
						remainingSalesNumber = remainingSalesNumber + goodsDepositNumMap.get(goodsId);
					}
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[] { goodsId });
					GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
					if (Global.getPosProperties("negative.stock.flag").equals("false") && null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode())
							&& goodInvCtrl.getQuantity() < remainingSalesNumber) {
						boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(), goodsDetail.getKindId(), goodsId);
						if (!invCtrlFlag) {
							continue;
						} else {
							if (!"0".equals(currentUser.getShopStockSwitch())) {
								numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),当前库存数量：" + goodInvCtrl.getQuantity() + ",");
							} else {
								numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),");
							}
						}
					}
				}
			}
			if(numberBuilder.length() > 0) {
				return JSON.toJSONString(JsonResultFactory.error("如下退换货销售商品库存不足：" + numberBuilder.substring(0, numberBuilder.length()-1)));
			}
		}

		/**
		 * 1.商品的正则表达式和前缀需要做处理
		 * 2.校验商品是否有提货信息
		 */
		String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
		if (!"1".equals(exchangeDepositType)
				&& "true".equals(securityCodeFlag)) {
			List<String> goodsIdsList = new ArrayList<String>();
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
                // The bottom-code settings must be on each line before its flag is read and copied
                // below.
                GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);

				// Lines already flagged keep their flag. Only the others get the flag from their
				// goods record, in ExField10.
				if ("1".equals(goodsItem.getSecurityCodeFlag())
						|| "2".equals(goodsItem.getSecurityCodeFlag())) {
					// 已有序列号或防伪码标识的商品不用查询
					continue;
				}
				goodsIdsList.add(goodsItem.getGoodsId());
			}
			if (CommonUtils.isNotEmptyForList(goodsIdsList)) {
				String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
				// The query text holds "{0}" where the id list belongs, and it is expanded into
				// one "?" per goods id, so three ids become "?,?,?". If a "?" comes before "{0}",
				// the office id is bound first; otherwise it is bound after the ids. This works
				// only while the template has exactly one other parameter.
				int idsPos = goodsQuerySql.indexOf("{0}");
				boolean officeIdFirst = idsPos > 0 && goodsQuerySql.substring(0, idsPos).indexOf('?') >= 0;
				String goodsIdsPlaceholders = String.join(",", Collections.nCopies(goodsIdsList.size(), "?"));
				goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsPlaceholders);
				List<Object> queryParams = new ArrayList<Object>();
				if (officeIdFirst) {
					queryParams.add(currentUser.getOfficeId());
				}
				queryParams.addAll(goodsIdsList);
				if (!officeIdFirst) {
					queryParams.add(currentUser.getOfficeId());
				}
				List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB, GoodsBase.class, goodsQuerySql,
						queryParams.toArray());
				for (GoodsBase goodsBase : goodsBaseList) {
					for (GoodsSalesDetail goodsItem : salesGoodsList) {
						if ("1".equals(goodsItem.getSecurityCodeFlag())
								|| "2".equals(goodsItem.getSecurityCodeFlag())) {
							continue;
						}
						if (goodsBase.getId().equals(goodsItem.getGoodsId())) {
							goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
						}
					}
				}
			}
		}
		Long salesNumber = 0L;
		Long depositNumber = 0L;
		Long duePickNumber = 0L;
		StringBuilder pickBuilder = new StringBuilder();
		Set<String> goodsIdSet = new HashSet<String>();
		for (GoodsSalesDetail goodsItem : salesGoodsList) {
			if (!"1".equals(exchangeDepositType)
					&& ("1".equals(goodsItem.getSecurityCodeFlag())
					|| "2".equals(goodsItem.getSecurityCodeFlag()))
					&& "true".equals(securityCodeFlag)) {
				String goodsId = goodsItem.getGoodsId();
				if(goodsIdSet.contains(goodsId)) {
					continue;
				}
				goodsIdSet.add(goodsId);
				salesNumber = sameGoodsMap.get(goodsId);
				if(null == salesNumber) {
					salesNumber = 0L;
				}
				depositNumber = goodsDepositNumberMap.get(goodsId);
				if(null == depositNumber) {
					depositNumber = 0L;
				}
				// Only units not deposited need codes. For example, 4 sold with 1 deposited needs
				// exactly 3 entries. The totals come from sameGoodsMap, so goodsIdSet makes sure
				// each goods is checked once, however many lines it has.
				duePickNumber = salesNumber - depositNumber;
				if(duePickNumber > 0L) {
					if (null == salesInfo.getGoodsSalesDetailSecurityList() || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
						if("1".equals(goodsItem.getSecurityCodeFlag())) {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为0,小于本次提货数量"+duePickNumber+";");
						}else {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为0,小于本次提货数量"+duePickNumber+";");
						}
						continue;
					}
					List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
					if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
						if("1".equals(goodsItem.getSecurityCodeFlag())) {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为0,小于本次提货数量"+duePickNumber+";");
						}else {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为0,小于本次提货数量"+duePickNumber+";");
						}
						continue;
					}
					List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();

					for(GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
						// Flag "1" counts an entry only when both serial number and security code
						// are filled in. Flag "2" needs the security code alone. Entries that fall
						// short are not counted.
						if("1".equals(goodsItem.getSecurityCodeFlag())) {
							// 勾选序列号时，必须包含序列号和防伪码两项内容
							if(StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber())
									|| StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
								continue;
							}
							newDetailExtendList.add(detailExtend);
						}else if("2".equals(goodsItem.getSecurityCodeFlag())
								&& !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
							newDetailExtendList.add(detailExtend);
						}
					}
					// The count must match exactly, and both more and fewer are reported. Errors
					// for all goods are collected and shown together after the loop.
					if(duePickNumber > newDetailExtendList.size()) {
						if("1".equals(goodsItem.getSecurityCodeFlag())) {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+"，小于本次提货数量"+duePickNumber+"，请重新填写;");
						}else {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+"，小于本次提货数量"+duePickNumber+"，请重新填写;");
						}
					}else if(duePickNumber < newDetailExtendList.size()) {
						if("1".equals(goodsItem.getSecurityCodeFlag())) {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+"，大于本次提货数量"+duePickNumber+"，请重新填写;");
						}else {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+"，大于本次提货数量"+duePickNumber+"，请重新填写;");
						}
					}else {
						// On an exact count, the filtered list replaces the stored one. This way
						// the duplicate and already-used checks below see only complete entries.
						salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
					}
				}
			}
			// Every line must have a positive quantity. This error returns at once, ahead of any
			// code errors collected so far.
			if (goodsItem.getSalesNumber() <= 0) {
				return JSON.toJSONString(
						JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")\n购买数量必须大于0"));
			}
			// For type "1", any kind code starting with an entry of pos.deposit.limitByKind cannot
			// be deposited. For example, "01,03" rejects "0102" and "0301". The kind code is taken
			// from the line or looked up by kind id, and it must not be empty.
			if ("1".equals(exchangeDepositType)
					&& goodsItem.getDealPrice() >= 0) {
				String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
				if (!StringUtils.isNullOrEmpty(limitByKind)) {
					String kindcode = null;
					if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
						GoodsKind kindInfo = GoodsKindService.get(goodsItem.getKindId());
						if (null != kindInfo) {
							kindcode = kindInfo.getCode();
						}
					} else {
						kindcode = goodsItem.getKindCode();
					}
					if (StringUtils.isNullOrEmpty(kindcode)) {
						return JSON.toJSONString(
								JsonResultFactory.error("商品[" + goodsItem.getBarCode() + "]分类为空，请同步POS商品分类"));
					}
					String[] kindCodeList = limitByKind.split(",");
					for (String code : kindCodeList) {
						if (kindcode.indexOf(code, 0) == 0) {
							return JSON.toJSONString(
									JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")不支持寄存"));
						}
					}
				}
			}
		}
		if(pickBuilder.length() > 0) {
			return JSON.toJSONString(
					JsonResultFactory.error("下方退换货销售商品的序列号或防伪码填写异常：\n" + pickBuilder.substring(0, pickBuilder.length()-1)));
		}

		// 校验识别序列号或防伪码是否重复、是否已被使用
		if (!"1".equals(exchangeDepositType)
				&& "true".equals(securityCodeFlag)
				&& null != salesInfo.getGoodsSalesDetailSecurityList()
				&& !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
				&& salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
			// 1.判断识别码是否存在重复的
			Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap =new HashMap<String, List<GoodsSalesDetailExtend>>();
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				// Coupon lines are skipped. Each entry gets its line's bottom-code settings, so
				// pickup codes can be recognized below.
				if(StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && ("1".equals(goodsItem.getSecurityCodeFlag())
						|| "2".equals(goodsItem.getSecurityCodeFlag()))) {
					List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
					if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)) {
						goodsSalesDetailExtendList.forEach(v->{
							v.setCheckBottomCode(goodsItem.getCheckBottomCode());
							v.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
							v.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
						});
						allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
					}
				}
			}
			if(allDetailExtendMap.size()>0) {
				StringBuilder builder = new StringBuilder();
				List<String> bottomCodeList = new ArrayList<>();
				List<String> extendGoodsIdList = new ArrayList<>();
				
				for(Map.Entry<String, List<GoodsSalesDetailExtend>> entry : allDetailExtendMap.entrySet()) {
					List<GoodsSalesDetailExtend> extendInfo = entry.getValue();
					for(GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
						if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
							// 不是提货码才判断序列号是否重复
							if (StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
								// 如果重复，提示给用户
								if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
									builder.append(salesDetailExtend.getGoodsName()+"【"+salesDetailExtend.getSecurityCode()+"】" + "\n");
								}else {
									bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
									if(!extendGoodsIdList.contains(salesDetailExtend.getGoodsId())) {
										extendGoodsIdList.add(salesDetailExtend.getGoodsId());
									}
									// 3.没有提示重复的序列号，都添加到校验有效性的map中
									List<GoodsSalesDetailExtend> checkList = checkValidMap.get(salesDetailExtend.getGoodsId());
									if(null == checkList) {
										checkList = new ArrayList<>();
									}
									checkList.add(salesDetailExtend);
									checkValidMap.put(salesDetailExtend.getGoodsId(), checkList);
								}
							}
						}
					}
				}
				// Duplicates within this sale are reported before the database is asked about
				// earlier use.
				if(builder.length()>0) {
					return JSON.toJSONString(
							JsonResultFactory.error("下方退换货销售商品的识别序列号或防伪码重复:\n" + builder));
				}
				// 2. 判断序列号是否被使用过
				if(null==mySqlConn) {
					// Reassigning the parameter opens a connection for this method only. The
					// caller's reference stays null.
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
				Map<String,List<GoodsSalesDetailExtend>> usedMap = GoodsSalesDetailExtendUtils.checkRepeatBottomCode(connH2DB, mySqlConn,
						extendGoodsIdList, bottomCodeList);
				if(null != usedMap) {
					builder = new StringBuilder();
					for(Map.Entry<String,List<GoodsSalesDetailExtend>> entry : usedMap.entrySet()) {
						// Only codes that were actually entered for this goods are reported. They
						// are matched case-insensitively, and pickup codes are left out.
						List<String> securityCodeList = salesInfo.getGoodsSalesDetailSecurityList().get(entry.getKey()).stream().filter(v->!StringUtils.isNullOrEmpty(v.getSecurityCode()) && !v.getSecurityCode().equalsIgnoreCase(v.getSpecialBottomCode())).map(GoodsSalesDetailExtend::getSecurityCode).map(String::toLowerCase).collect(Collectors.toList());
						List<String> newSecurityCodeList = new ArrayList<>();
						for(GoodsSalesDetailExtend detailExtend : entry.getValue()) {
							if (!securityCodeList.contains(detailExtend.getSecurityCode().toLowerCase())) {
								continue;
							}
							newSecurityCodeList.add(detailExtend.getSecurityCode());
						}
						if(!newSecurityCodeList.isEmpty()) {
							String goodsName = "";
							for (GoodsSalesDetail goodsItem : salesGoodsList) {
								if(entry.getKey().equals(goodsItem.getGoodsId())) {
									goodsName = goodsItem.getGoodsName();
									break;
								}
							}
							for(String securityCode : newSecurityCodeList) {
								builder.append(goodsName+"【"+securityCode+"】" + "\n");
							}
						}
					}
					if(builder.length()>0) {
						return JSON.toJSONString(
								JsonResultFactory.error("下方退换货销售商品的识别序列号或防伪码已被使用:\n" + builder));
					}
				}
			}
		}
		// 判断寄存完整性
		if (!"0".equals(exchangeDepositType)) {
			if ("2".equals(exchangeDepositType)) {
				String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList,
						"2", salesInfo.getSalesNo());
				if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
					return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
				}
			} else {
				String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList,
						"1", salesInfo.getSalesNo());
				if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
					return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
				}
			}

			GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class,
					"goodsDepositLimit.query", new Object[] { currentUser.getOfficeId() });
			List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn, GoodsDepositLimitByCode.class,
					"goodsDepositLimitByCode.query", new Object[] { currentUser.getOfficeId() });
			List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<GoodsDepositLimitByCode>();
			List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<GoodsDepositLimitByCode>();

			int kindCodeLength = 0;
			if (!(goodsDepositLimitByCodeList == null || goodsDepositLimitByCodeList.size() == 0)) {
				for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
					if ("1".equals(item.getType())) {
						limitByBrands.add(item);
					} else {
						limitByKinds.add(item);
					}
				}
			}
			// 判断寄存最大限额
			boolean checkDepositLimit = false;
			// A store-level row with maximum 0 rejects any deposit. A negative amount already
			// deposited marks it as not yet loaded. It is then queried and floored at 0, and the
			// balance is the maximum minus that amount, also floored at 0. For example, maximum
			// 100000 with 120000 deposited gives 0.
			if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
				checkDepositLimit = true;
				if (goodsDepositLimit.getMaxMoney() == 0L) {
					return JSON.toJSONString(JsonResultFactory.error("门店寄存最大限额为0，不支持寄存"));
				}
				if (goodsDepositLimit.getHasDepositeMoney() < 0) {
					Long hasDepositeMoney = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "goodsDepositLimit.selectAllByOfficeId",
							new Object[] { currentUser.getOfficeId() });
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
			}

			// 本次的寄存金额
			Long depositAmount = 0L;
			Map<String, Long> brandLimitMap = new HashMap<String, Long>();
			Map<String, Long> kindLimitMap = new HashMap<String, Long>();

			SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query",
					new Object[] { "pos.depositKindLimit.level" });
			String kindCodeStr = param.getItemValue();
			kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
			// The kind-limit level sets the length of the kind-code prefix, at two characters per
			// level, so level "2" keys totals by the first 4 characters. An empty value counts as
			// level 1. Kind codes shorter than the prefix are left out of the kind totals.
			kindCodeLength = Integer.parseInt(kindCodeStr) * 2;

			// 更新寄存分类寄存品牌的信息
			List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<GoodsDepositLimitByCode>();

			// 存放售货明细本次退货的寄存品牌信息
			Map<String, Long> refundBrandLimitMap = new HashMap<String, Long>();
			// 存放售货明细本次退货的寄存品类信息
			Map<String, Long> refundKindLimitMap = new HashMap<String, Long>();
			// 本次退款依次计算寄存信息
			if (!(limitByBrands == null || limitByBrands.size() == 0) || !(limitByKinds == null || limitByKinds.size() == 0)) {
				// These maps hold the deposit money returned by this refund per brand and per kind
				// prefix. It is subtracted from the new deposit before comparing with each
				// balance.
				for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
					if (null == goodsItem.getDepositPojo()) {
						continue;
					}
					Long depositReturnTotal = 0L;
					if ("FULL".equals(refundType)) {
						if (String.valueOf(goodsItem.getDepositPojo().getDepositNumber()) != null) {
							depositReturnTotal = depositReturnTotal
									+ Math.abs(goodsItem.getDepositPojo().getDepositNumber());
						}
					} else {
						if (String.valueOf(goodsItem.getDepositPojo().getDepositReturnNo()) != null) {
							depositReturnTotal = depositReturnTotal
									+ Math.abs(goodsItem.getDepositPojo().getDepositReturnNo());
						}
					}
					if (depositReturnTotal <= 0) {
						continue;
					}
					long currentMoney = depositReturnTotal * goodsItem.getDealPrice();
					if (!(limitByBrands == null || limitByBrands.size() == 0)) {
						String brandCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
							GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
									new Object[] { goodsItem.getGoodsId() });
							if (null == brandInfo) {
								throw new Exception("未找到商品的品牌信息");
							}
							brandCode = brandInfo.getCode();
						}else {
							brandCode = goodsItem.getBrandCode();
						}
						if (refundBrandLimitMap.get(brandCode) != null) {
							long beforeMoney = refundBrandLimitMap.get(brandCode);
							refundBrandLimitMap.put(brandCode, currentMoney + beforeMoney);
						} else {
							refundBrandLimitMap.put(brandCode, currentMoney);
						}
					}
					if (!(limitByKinds == null || limitByKinds.size() == 0)) {
						String kindCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
									new Object[] { goodsItem.getGoodsId() });
							if (null == KindInfo) {
								throw new Exception("未找到商品的品类信息");
							}
							kindCode = KindInfo.getCode();
						}else {
							kindCode = goodsItem.getKindCode();
						}
						if (kindCode.length() >= kindCodeLength) {
							kindCode = kindCode.substring(0, kindCodeLength);
							if (refundKindLimitMap.get(kindCode) != null) {
								long beforeMoney = refundKindLimitMap.get(kindCode);
								refundKindLimitMap.put(kindCode, currentMoney + beforeMoney);
							} else {
								refundKindLimitMap.put(kindCode, currentMoney);
							}
						}
					}
				}
			}
			// Type "2" deposits only part of the sale. Sale lines are turned into deposit details,
			// and amounts come from the parts createPartDepositDetail returns. Here depositAmount
			// is summed but not compared with the store balance.
			if ("2".equals(exchangeDepositType)) {
				List<GoodsSalesDepositDetail> detailList = new ArrayList<>();
				for (GoodsSalesDetail goodsItem : salesGoodsList) {
					// 把商品销售明细转成寄存明细
					GoodsSalesDepositDetail item = new GoodsSalesDepositDetail();
					item.setBarCode(goodsItem.getBarCode());
					item.setGoodsId(goodsItem.getGoodsId());
					item.setSalesPrice(goodsItem.getSalesPrice());
					item.setPayPrice(goodsItem.getPayPrice());
					item.setDealPrice(goodsItem.getDealPrice());
					item.setSalesNumber(goodsItem.getSalesNumber());
					detailList.add(item);
				}
				List<GoodsSalesDepositDetail> partDepositDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, false);
				// 计算寄存金额
				for (GoodsSalesDepositDetail item : partDepositDetail) {
					Long currentMoney = item.getDealPrice() * item.getDepositNumber();
					depositAmount = depositAmount + currentMoney;
					if (!(limitByBrands == null || limitByBrands.size() == 0)) {
						String brandCode = null;
						if (StringUtils.isNullOrEmpty(item.getBrandCode())) {
							GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
									new Object[] { item.getGoodsId() });
							if (null == brandInfo) {
								throw new Exception("未找到商品的品牌信息");
							}
							brandCode = brandInfo.getCode();
						}else {
							brandCode = item.getBrandCode();
						}
						if (brandLimitMap.get(brandCode) != null) {
							long beforeMoney = brandLimitMap.get(brandCode);
							brandLimitMap.put(brandCode, currentMoney + beforeMoney);
						} else {
							brandLimitMap.put(brandCode, currentMoney);
						}
					}
					if (!(limitByKinds == null || limitByKinds.size() == 0)) {
						String kindCode = null;
						if (StringUtils.isNullOrEmpty(item.getKindCode())) {
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
									new Object[] { item.getGoodsId() });
							if (null == KindInfo) {
								throw new Exception("未找到商品的品类信息");
							}
							kindCode = KindInfo.getCode();
						}else {
							kindCode = item.getKindCode();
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
				}
			} else {
				// 计算寄存金额
				for (GoodsSalesDetail goodsItem : salesGoodsList) {
					if (checkDepositLimit) {
						if (goodsItem.getDealPrice() >= 0) {
							depositAmount += goodsItem.getSalesNumber() * goodsItem.getDealPrice();
						}
						// The running total is compared after each line, so the check fails at the
						// first line that pushes it over. Deposit money returned by this refund
						// counts as freed balance, and up to 100 money units over is tolerated.
						// For example, balance 50000, refund 10000 and deposit 60050 leave 50,
						// which passes. The shown balance is divided by the money scale and
						// rounded to 2 decimals.
						if ((depositAmount - goodsDepositLimit.getBanlanceMoney() - depositRefundAmount) > 100) {
							return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:" + new BigDecimal(goodsDepositLimit.getBanlanceMoney())
									.divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP) + "元"));
						}
					}
					// Negative-price lines are never counted. Without a store-level limit row,
					// brand and kind totals are not built in this branch.
					if (goodsDepositLimit == null || goodsItem.getDealPrice() < 0) {
						continue;
					}
					// 根据品牌和品类判断寄存限额
					long currentMoney = goodsItem.getSalesNumber() * goodsItem.getDealPrice();
					if (!(limitByBrands == null || limitByBrands.size() == 0)) {
						String brandCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
							GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
									new Object[] { goodsItem.getGoodsId() });
							if (null == brandInfo) {
								throw new Exception("未找到商品的品牌信息");
							}
							brandCode = brandInfo.getCode();
						}else {
							brandCode = goodsItem.getBrandCode();
						}
						if (brandLimitMap.get(brandCode) != null) {
							long beforeMoney = brandLimitMap.get(brandCode);
							brandLimitMap.put(brandCode, currentMoney + beforeMoney);
						} else {
							brandLimitMap.put(brandCode, currentMoney);
						}
					}

					if (!(limitByKinds == null || limitByKinds.size() == 0)) {
						String kindCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
									new Object[] { goodsItem.getGoodsId() });
							if (null == KindInfo) {
								throw new Exception("未找到商品的品类信息");
							}
							kindCode = KindInfo.getCode();
						}else {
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
				}
			}
			// 接着判断分类和品牌的信息
			if (!(limitByBrands == null || limitByBrands.size() == 0)) {
				// Each configured brand limit is matched to its total by code. A maximum of 0
				// rejects, and a net amount more than 100 over the balance rejects. Otherwise a
				// copy carrying the updated balance and deposited amount is queued, and the loaded
				// row is not changed. For example, balance 8000 with net 3000 queues balance 5000.
				for (GoodsDepositLimitByCode item : limitByBrands) {
					for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
						if (!item.getLimitCode().equals(entry.getKey())) {
							continue;
						}
						long banlanceMoney = item.getBanlanceMoney();
						long hasDepositMoney = item.getHasDepositeMoney();
						long currentMoney = entry.getValue();
						// 退货是否有寄存
						Long refundDepositMoney = refundBrandLimitMap.get(entry.getKey());
						if (null != refundDepositMoney) {
							currentMoney -= refundDepositMoney;
						}
						if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
							GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class,
									"goodsBrandInfoByCode.query", new Object[] { item.getLimitCode() });
							return JSON.toJSONString(
									JsonResultFactory.error(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存"));
						}
						if ((currentMoney - banlanceMoney) > 100) {
							GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class,
									"goodsBrandInfoByCode.query", new Object[] { item.getLimitCode() });
							return JSON.toJSONString(JsonResultFactory.error("已超出 " + BrandInfo.getBrandName()
									+ "品牌 的寄存最大限额，剩余可寄存金额为:"
									+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2,
											BigDecimal.ROUND_HALF_UP)
									+ "元"));
						}
						GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
						// BeanUtils.copyProperties takes the destination first, so this copies
						// item into tempItem.
						BeanUtils.copyProperties(tempItem, item);
						tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
						tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
						updateLimitByCode.add(tempItem);
					}
				}
			}
			// Kind limits follow the same rules as brand limits, keyed by the kind-code prefix.
			if (!(limitByKinds == null || limitByKinds.size() == 0)) {
				for (GoodsDepositLimitByCode item : limitByKinds) {
					for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
						if (!item.getLimitCode().equals(entry.getKey())) {
							continue;
						}
						long banlanceMoney = item.getBanlanceMoney();
						long hasDepositMoney = item.getHasDepositeMoney();
						long currentMoney = entry.getValue();
						// 退货是否有寄存
						Long refundDepositMoney = refundKindLimitMap.get(entry.getKey());
						if (null != refundDepositMoney) {
							currentMoney -= refundDepositMoney;
						}
						if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
									new Object[] { item.getLimitCode() });
							return JSON.toJSONString(JsonResultFactory.error(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存"));
						}
						if ((currentMoney - banlanceMoney) > 100) {
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
									new Object[] { item.getLimitCode() });
							return JSON.toJSONString(JsonResultFactory.error("已超出 " + KindInfo.getKindName()
									+ "品类 的寄存最大限额，剩余可寄存金额为:"
									+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2,
											BigDecimal.ROUND_HALF_UP)
									+ "元"));
						}
						GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
						BeanUtils.copyProperties(tempItem, item);
						tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
						tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
						updateLimitByCode.add(tempItem);
					}
				}
			}
			// Results go back to the caller through salesPojo, and a null return means every check
			// passed.
			salesPojo.setGoodsDepositLimit(goodsDepositLimit);
			salesPojo.setUpdateLimitByCode(updateLimitByCode);
			salesPojo.setDepositAmount(depositAmount);
			salesPojo.setDepositRefundAmount(depositRefundAmount);
		}
		return null;
	}
}
