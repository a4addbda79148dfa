package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.login.User;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesController {
	
	private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);
	/**
	 * 当前销售商品列表 <br/>
	 */
	public static List<GoodsSalesItemPojo> curSalesList = null;
	/**
	 * 商品ID对应的商品基础信息 <br/>
	 */
	public static Map<String,GoodsBase> goodsBaseMap = new HashMap<String,GoodsBase>();
	
	public static String memberId = null;
	
	/**
	 * 前端选择赠品之后，校验赠品数量 <br/>
	 */
	public static String  checkRuleGiftItemNum(String promtion,String goodsItem,String goodsListJStr,String salesInfoJStr,String salesGoodsListStr,String preSalesActivityJson){
		try {
			PromotionSelectPojo choosePromtion = (PromotionSelectPojo) JSON.parseObject(promtion,PromotionSelectPojo.class);
			if (null == choosePromtion) {
				return JSON.toJSONString(JsonResultFactory.error("促销信息不存在!"));
			}
			GoodsSalesItemPojo goods = (GoodsSalesItemPojo) JSON.parseObject(goodsItem,GoodsSalesItemPojo.class);
			if (null == goods) {
				return JSON.toJSONString(JsonResultFactory.error("商品项信息不存在!"));
			}
			PreSalesActivity preSalesActivity = null;
			if(!StringUtils.isNullOrEmpty(preSalesActivityJson)){
				preSalesActivity = (PreSalesActivity) JSON.parseObject(preSalesActivityJson,PreSalesActivity.class);
			}
			GoodsSalesInfoPojo salesInfo = (GoodsSalesInfoPojo)JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);
			List<GoodsBase>  goodsBaseList = queryGoodsBaseStatusByBarcode(Arrays.asList(goods.getBarCode()));
			
			if (CollectionUtils.isNotEmpty(goodsBaseList)) {
				GoodsBase goodsInfo = goodsBaseList.get(0);
				String limitStatus = Global.getPosProperties("pos.goods.limitstatus","");
				// Goods whose status is in the comma separated limit list cannot be sold.
				if (containsCharFlag(limitStatus,",",goodsInfo.getStatus())) {
					return JSON.toJSONString(JsonResultFactory.error("商品状态不支持销售!"));
				}
				boolean showCurrentDeposit = false;
				if(null != salesInfo && salesInfo.isShowCurrentDeposit()){
					showCurrentDeposit = true;
				}
				List<GoodsSalesDepositDetail> goodsSalesDepositDetail = new ArrayList<GoodsSalesDepositDetail>();
				// The stock check runs only with no presale activity, with current deposit not
				// shown, and when negative stock is turned off.
				if (null == preSalesActivity && !showCurrentDeposit && Global.getPosProperties("negative.stock.flag").equals("false")) {
					Connection connH2DB=null;
					try {
						connH2DB= DataBaseHelper.getLocalH2DBConn();
						GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goods.getGoodsId());
						List<GoodsSalesItemPojo> goodsSalesList = new ArrayList<>();
						Integer goodsNumberSum = 0;
						if (!StringUtils.isNullOrEmpty(salesGoodsListStr)) {
							goodsSalesList = JSON.parseArray(salesGoodsListStr, GoodsSalesItemPojo.class);
						}
						String goodsId = goods.getGoodsId();
						// Counts the same goods already in the cart, 0 when the cart list is empty
						// or holds none of it.
						goodsNumberSum = goodsSalesList.stream().filter(it -> goodsId.equals(it.getGoodsId()))
								.map(GoodsSalesItemPojo::getSalesNumber).reduce((sum, number) -> sum + number).orElse(0);//统计商品总数量
						//处理寄存开关
						if(!(salesInfo.isShowCurrentDeposit())) {
							// Stock is short when the stock count is below this row plus the same
							// goods already in the cart; manage mode "2" skips the check. Example:
							// stock 5, cart 3, this row 4 gives 5 < 7, so it is short.
							if (null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode()) && goodInvCtrl.getQuantity() < goods.getSalesNumber() + goodsNumberSum) {
								boolean invCtrlFlag=GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB,goods.getKindCode(),goods.getKindId(),goodsId);
								// The connection is closed before the deposit branch, which may
								// return early; closing it again later has no effect on an already
								// closed JDBC connection.
								DbUtils.close(connH2DB);
								if(invCtrlFlag) {
									GoodsDetailValue goodsDetail=getGoodsDetailInfo(goodsId);
									String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
									String kindCode= goodsDetail.getKindCode();
									boolean limitDepositFlag=false;
									if(!StringUtils.isNullOrEmpty(limitByKind) && !StringUtils.isNullOrEmpty(kindCode)) {
										String[] kindCodeList = limitByKind.split(",");
										for (String code : kindCodeList) {
											// A kind code matches when it starts with any
											// configured code, so "01" matches "0102".
											if (kindCode.indexOf(code, 0) == 0) {
												limitDepositFlag = true;
												break;
											}
										}
									}
									boolean isDiffPosRefund =  Global.getFuncConfig() != null && Global.getFuncConfig().get("isDepositFunc").equals(true) ? true: false;
									String depositType=Global.getPosConfigEnv("arm-pos.properties", "pos.depositFuncOpen.type", "");
									//寄存权限
									if(!limitDepositFlag && !StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && "true".equals(Global.MENUDEPOSIT) && isDiffPosRefund && depositType.indexOf('3') > -1) {//可寄存购买
										// Example: stock 5, cart 3, this row 4 gives balance 2,
										// giftNum 4 - 2 = 2 and num 4 + 3 - 5 = 2. With stock 0,
										// giftNum is the whole row (4) and num is the whole total
										// (7).
										long balanceQuantity = goodInvCtrl.getQuantity() - goodsNumberSum;//剩余可以销售数量
										//根据剩余数量计算赠品寄存数
										long giftNum = balanceQuantity <= 0 ? goods.getSalesNumber() : goods.getSalesNumber() - balanceQuantity;//库存不够则该行商品中全部为寄存，不足部分则为寄存，其他为正常销售
										long num = goodInvCtrl.getQuantity()<=0?(goods.getSalesNumber()+goodsNumberSum):(goods.getSalesNumber()+goodsNumberSum-goodInvCtrl.getQuantity());//有库存则部分寄存;
										if(giftNum>0){
											GoodsSalesDepositDetail depositDetail = new GoodsSalesDepositDetail();
											depositDetail.setGoodsId(goodsId);
											depositDetail.setQuantity(goodInvCtrl.getQuantity());
											depositDetail.setSalesNumber((long) (goods.getSalesNumber() + goodsNumberSum));//销售+库存不够商品所有数量
											depositDetail.setDepositNumber(num);//寄存数量
											depositDetail.setKindCode(kindCode);
											depositDetail.setBarCode(goodsDetail.getBarCode());
											depositDetail.setGoodsName(goods.getGoodsName());
											depositDetail.setGiftNumber((long)goods.getSalesNumber());//赠品数量
											depositDetail.setGiftDepositNumber(giftNum);//赠品寄存数
											depositDetail.setManageMode(goodInvCtrl.getManageMode());
											goodsSalesDepositDetail.add(depositDetail);
										}
									}else if(limitDepositFlag && !StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && "true".equals(Global.MENUDEPOSIT) && isDiffPosRefund && depositType.indexOf('3') > -1){//限于分类禁止寄存
										return JSON.toJSONString(JsonResultFactory.error(goods.getBarCode() + "(" + goods.getGoodsName() + ")\n库存不足，且该品类不能寄存"));
									}else {
										//无寄存权限情况下
										User currentUser = (User)Global.getContext("currentUser");
										// Only a shop stock switch other than "0" shows the stock
										// count in the message.
										if(!"0".equals(currentUser.getShopStockSwitch())) {
											return JSON.toJSONString(JsonResultFactory.error(goods.getBarCode() + "(" + goods.getGoodsName() + ")\n库存不足,当前库存数量："+ goodInvCtrl.getQuantity()));
										}else {
											return JSON.toJSONString(JsonResultFactory.error(goods.getBarCode() + "(" + goods.getGoodsName() + ")\n库存不足"));
										}
									}
								}
							}
						}
						//释放H2数据库连接
						DbUtils.close(connH2DB);
					}catch (Exception e) {
						//释放H2数据库连接
						DbUtils.close(connH2DB);
						// The rethrown error reaches the outer catch, which logs it and returns
						// the generic failure.
						throw e;
					}
				}
				//设置促销明细
				setPromDetail(choosePromtion);
				String giftRule = null;
				Map<String,GoodsBase> goodsBaseMapParam = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(Arrays.asList(goods.getGoodsId()));
				if (choosePromtion.getRulesId() != null) {
					// Rule ids are comma separated; the first rule the current goods satisfies
					// becomes the gift rule, and it stays null when none match.
					String[] ruleIds = choosePromtion.getRulesId().split("\\,");
					for (String ruleId : ruleIds) {
						//当前商品是否满足该规则
						if (excutePromotionRule(memberId,goods, ruleId, goodsBaseMapParam)) {
							giftRule = ruleId;
							break;
						}
					}
					// 购物车中同一个ruleId的赠品选中的数量。
					List<GoodsSalesItemPojo> ruleGifts = new ArrayList<>();
					if(null != goodsListJStr){
						List<GoodsSalesItemPojo> goodsList = JSON.parseArray(goodsListJStr,GoodsSalesItemPojo.class);
						if(null != goodsList && !goodsList.isEmpty()){
							List<String> goodsIdList = goodsList.stream().map(p->p.getGoodsId()).collect( Collectors.toList());
							// The base info map is rebuilt for the whole cart so every cart line
							// can be checked against the gift rule.
							goodsBaseMapParam = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
							for(GoodsSalesItemPojo aa : goodsList){
								if (excutePromotionRule(memberId,aa, giftRule, goodsBaseMapParam)) {
									ruleGifts.add(aa);
								}
							}
						}
					}
					// Gift counts and promotion prices line up by position with the rule ids.
					String[] amount = choosePromtion.getDetailNumber().split("\\,");
					// 每个rule对应一个DetailNumber（赠送数量）和促销价
					String[] promotionPrice = choosePromtion.getPromotionPrice().split("\\,");
					Map<String, String> rulePromotionPrices = getGoodsPromotionPrice(ruleIds, promotionPrice);
					Map<String, String> ruleAmounts = getGoodsAmount(ruleIds, amount);
					if (null != ruleAmounts.get(giftRule)) {
						int ruleNum = Integer.valueOf(ruleAmounts.get(giftRule));
						long dnum = 1;
						// A dNum above 1 multiplies the allowed gift count: 2 gifts with dNum 3
						// allow 6.
						if((null != choosePromtion.getDNum()) && (choosePromtion.getDNum() > 1)){
							dnum = choosePromtion.getDNum();
							ruleNum = (int)(ruleNum * dnum);
						}
						int salesNum = 0;
						for(GoodsSalesItemPojo gift : ruleGifts){
							salesNum += gift.getSalesNumber();
						}
						// Every cart line that meets the same rule counts toward the limit.
						if(salesNum > ruleNum){
							return JSON.toJSONString(JsonResultFactory.error("赠品项数量不能大于"+ruleNum));
						}
						if (null != rulePromotionPrices.get(giftRule)) {
							// 按规则促销价修改当前赠品的成交价
							Long price = Long.valueOf(rulePromotionPrices.get(giftRule));
							boolean giftDisFlag = getGiftDisFlag(choosePromtion.getFunctions());
							if (giftDisFlag) {
								// 折扣赠送：按销售价乘以折扣率（万分比）计算成交价
								BigDecimal disValue = new BigDecimal(price).divide(new BigDecimal(10000));
								BigDecimal dealPrice = disValue
										.multiply(new BigDecimal(goods.getSalesPrice())).setScale(0);
								goods.setDealPrice(dealPrice.longValue());
							} else {
								goods.setDealPrice(price);
							}
							// 更新当前赠品的成交总金额
							goods.setTotalPrice(goods.getDealPrice() * goods.getSalesNumber());
						}
					}
				}
				Map<String,Object> map = new HashMap<>();
				map.put("giftGoodsItem", goods);
				if(!goodsSalesDepositDetail.isEmpty()){
					// "mapAuto" is sent only when a row has to be partly or fully deposited.
					map.put("mapAuto", goodsSalesDepositDetail);
				}
				return JSON.toJSONString(JsonResultFactory.success("数量校验成功",map));
			}else {
				return JSON.toJSONString(JsonResultFactory.error("商品信息不存在!"));
			}
		} catch (SQLException e) {
			LOG.error("数量校验失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("数量校验失败"));
		}catch(Exception e){
			LOG.error("数量校验失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("数量校验失败"));
		}
	}
	
	/**
	 * 校验范围赠送赠品数量 <br/>
	 */
	public static String checkRuleGiftGoodsNum(String ruleGiftGoodsMapJStr,String promtionItemJsonStr, String saleGoodsListJsonStr,String choosePromtionId){
		try {
			// Selected gifts are keyed by promotion id; only the list under the chosen id is
			// checked.
			Map<String,List<JSONObject>> ruleGiftGoodsMap = (Map) JSON.parseObject(ruleGiftGoodsMapJStr,Map.class);//选中的赠品
			if (ruleGiftGoodsMap.isEmpty()) {
				return JSON.toJSONString(JsonResultFactory.error("没有选择赠品!"));
			}
			List<JSONObject> ruleGiftGoodsList = ruleGiftGoodsMap.get(choosePromtionId);
			if (ruleGiftGoodsList == null || ruleGiftGoodsList.isEmpty()) {
				return JSON.toJSONString(JsonResultFactory.error("没有选择赠品!"));
			}
			GoodsPromotionDetail checkPromotionDetail = getPromotionDetail(choosePromtionId);
			// A promotion detail with no number is treated as having no gift chosen.
			if (checkPromotionDetail.getNumber() != null) {
				List<PromotionSelectPojo> promtionList = JSON.parseArray(promtionItemJsonStr, PromotionSelectPojo.class);//促销集合
				setPromDetail(promtionList);
				//选中的促销
				PromotionSelectPojo chooseitem = getChoosedPromotionItem(promtionList, choosePromtionId);
				chooseitem.setRealChecked(true);
				List<GoodsSalesItemPojo> selectGoodsList = JSON.parseArray(saleGoodsListJsonStr, GoodsSalesItemPojo.class);//销售集合
				if (CommonUtils.isNotEmptyForList(selectGoodsList)) {
					selectGoodsList.forEach(it -> {
						// Lines without an index id get a unique one before being stored.
						if (StringUtils.isNullOrEmpty(it.getIndexId())) {
							it.setIndexId(SnowIdUtils.uniqueLong());
						}
					});
				}
				//将前端保存的销售商品赋值给curSalesList
				curSalesList=selectGoodsList;
				if (CollectionUtils.isNotEmpty(curSalesList)) {
					List<String> goodsIdList = curSalesList.stream().map(p->p.getGoodsId()).collect( Collectors.toList());
					goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
				}
				List<GoodsSalesItemPojo> goodsListForProOrders = new ArrayList<>(); //前端传递的商品
				// Both copies are taken before gift lines are removed, so they still hold the gift
				// rows.
				goodsListForProOrders.addAll(selectGoodsList);
				//选中的促销对应的商品
				List<GoodsSalesItemPojo> selectPromGoodsRelaList = new ArrayList<>(); //参与促销的商品
				selectPromGoodsRelaList.addAll(selectGoodsList);
				//选中关联的促销集合
				List<PromotionSelectPojo> promotionSelectList = new ArrayList<>();
				// 未选中的促销集合
				List<PromotionSelectPojo> promotionNotSelectList = new ArrayList<>();
				// Flags are reset on every line, and lines marked "1" as promotion gifts are
				// removed from the working list.
				Iterator<GoodsSalesItemPojo> it = selectGoodsList.iterator(); // 初始化标志
				while(it.hasNext()){
					GoodsSalesItemPojo item = it.next();
					item.setInProFlag(false);
					item.setProNormalPriceFlag(false);
					if("1".equals(item.getIspromotion())) { //移除对应的赠品
						it.remove();
					}
				}
				//保存符合条件的促销
				List<PromotionSelectPojo> promotionSelectListTemp = new ArrayList<>();
				// 促销排序并区分选中和未选中
				sortPromotionList(promtionList,promotionNotSelectList, promotionSelectListTemp);
				dealSelectedPromotion(promtionList, selectGoodsList, promotionSelectList, promotionSelectListTemp,selectPromGoodsRelaList);
				dealNotSelectedPromotion(selectGoodsList, promotionSelectList, promotionNotSelectList, promotionSelectListTemp);
				Map<String,Object> map = new HashMap<>();
				map.put("promotionSelectList", promotionSelectList);
				map.put("typeFlag", "3");
				map.put("goodsSalesList", selectPromGoodsRelaList);
				return JSON.toJSONString(JsonResultFactory.success("范围赠送品满足要求!",map));
			}else {
				return JSON.toJSONString(JsonResultFactory.error("没有选择赠品!"));
			}
		} catch (Exception e) {
			LOG.error("范围赠送校验失败,",e);
			return JSON.toJSONString(JsonResultFactory.error("范围赠送校验失败"));
		}
	}
	
	/**
	 * 校验会员积分<br/>
	 */
	public static String checkMemberPoints(String points,String promtionItemJsonStr, String choosePromtionId){
		try {
			if (points == null) {
				return JSON.toJSONString(JsonResultFactory.error("积分数为空!"));
			}else{
				List<PromotionSelectPojo> promtionList = JSON.parseArray(promtionItemJsonStr, PromotionSelectPojo.class);
				PromotionSelectPojo chooseitem = getChoosedPromotionItem(promtionList, choosePromtionId);//选中的促销
				//查询促销明细
				GoodsPromotionDetail promotionDetail = getPromotionDetail(chooseitem.getId());
				//查询数据库中单位的积分与会员积分比较，不满足则提示无法使用，如会员可使用积分大于赠送的单位积分，则允许选择
				if(Double.valueOf(points) < promotionDetail.getPointRatio()){
					return JSON.toJSONString(JsonResultFactory.error("会员积分数小于兑换单位!"));
				}
				chooseitem.setRealChecked(true);
				Map<String,Object> map = new HashMap<>();
				map.put("promotionSelectList", promtionList);
				map.put("typeFlag", "4");
				return JSON.toJSONString(JsonResultFactory.success("积分处理成功",map));
			}
		} catch (Exception e) {
			LOG.error("积分处理失败,",e);
			return JSON.toJSONString(JsonResultFactory.error("积分处理失败"));
		}
	}

}
