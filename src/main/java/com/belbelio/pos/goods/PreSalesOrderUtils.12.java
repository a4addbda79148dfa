package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.entity.PreSalesOrderDetail;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsPromotionAcctBook;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsTicketClassify;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class PreSalesOrderUtils {

    private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

	/**
	 * 过滤出组合套票的抵现信息
	 * @param goodsPromotionRelationList 优惠关系列表
	 * @param giftInfoMap 赠送信息
	 */
	private static void filterPacketTicket(List<GoodsPromotionRelationPojo> goodsPromotionRelationList, Map<String, Object> giftInfoMap){
		// A null or empty relation list leaves giftInfoMap untouched, so callers cannot rely on
		// either key being present.
		if (CommonUtils.isEmptyForList(goodsPromotionRelationList)) {
		    return;
        }

		// A relation is kept only if its promotion type is "15", its comma-separated functions
		// include both the exact tokens "G" and "7", and it has ticket entries. For example, "G,7"
		// passes but "G7" does not.
		List<GoodsPromotionRelationPojo> combinationPackageRelations = goodsPromotionRelationList.stream()
				//只保留优惠功能不为空
				.filter(it -> !StringUtils.isNullOrEmpty(it.getFunctions()))
				//只保留优惠类别为15
				.filter(it -> "15".equals(it.getPromotionType()))
				//只保留优惠功能同时包含G和7
				.filter(it -> Arrays.asList(it.getFunctions().split(",")).contains("G")
						&& Arrays.asList(it.getFunctions().split(",")).contains("7"))
				//只选取有抵现票种信息
				.filter(it -> CommonUtils.isNotEmptyForList(it.getGoodsTicketClassiList()))
				.collect(Collectors.toList());

		if(CommonUtils.isEmptyForList(combinationPackageRelations)){
			return;
		}

		//按票种合并已发数量
		Map<String, GoodsTicketClassify> combinationTicketPackageMap = combinationPackageRelations.stream().flatMap(it -> it.getGoodsTicketClassiList().stream())
				.collect(Collectors.toMap(GoodsTicketClassify::getId, ticket -> ticket, (existing, added) -> {
					// The sum is written into the first ticket object met for that id, which is
					// the same object held in that relation's ticket list.
					existing.setSendedNum(existing.getSendedNum()+added.getSendedNum());
					return existing;
				}));

		giftInfoMap.put("combinationPackageRelations", combinationPackageRelations);
		giftInfoMap.put("combinationTicketPackageMap", PosUtils.deepClone(combinationTicketPackageMap));
	}

	private static List<GoodsPromotionRelationPojo> queryPreSalesOrderPromotionBySalesId(String salesId, Connection conn) throws SQLException {
		List<GoodsSalesPromotion> goodsSalesPromotionList;
		try {
			goodsSalesPromotionList = DataBaseHelper.queryAll(conn,
					GoodsSalesPromotion.class, "preSalesOrderProm.queryBySalesId", new Object[]{salesId});
			List<GoodsPromotionRelationPojo> goodsPromotionRelationList = new ArrayList<>();
			if (goodsSalesPromotionList == null || goodsSalesPromotionList.size() <= 0) {
				return goodsPromotionRelationList;
			}
			for (GoodsSalesPromotion item : goodsSalesPromotionList) {
				// Rows of type "autoDisProm" never produce a relation.
				if("autoDisProm".equals(item.getType())){
					continue;
				}
				GoodsPromotionRelationPojo pojo = new GoodsPromotionRelationPojo();

				//查询优惠基础数据
				String promotionId = item.getPromotionId();
				// A row with no promotion id still yields a relation, but without functions or
				// promotion type. A promotion id with no base row drops the whole row.
				if (!StringUtils.isNullOrEmpty(promotionId)) {
	            GoodsPromotionBase base = DataBaseHelper.queryOne(conn, GoodsPromotionBase.class, "GoodsPromotionBase.query", new Object[]{item.getPromotionId()});
                    if(null == base){
					continue;
				}
					pojo.setFunctions(base.getFunctions());
					pojo.setPromotionType(base.getPromotionType());

				}
	            pojo.setIndexId(item.getIndexId());
	            //根据salesDetailId获得商品编号
				String dealId = item.getSalesDetailId();
				if (!StringUtils.isNullOrEmpty(dealId)) {
					PreSalesOrderDetail detail = DataBaseHelper.queryOne(conn, PreSalesOrderDetail.class, "preSalesOrderDetailbyid.query", new Object[]{dealId});
					if(null != detail){
						pojo.setGoodsId(detail.getGoodsId());
					}
				}
				pojo.setPromotionId(item.getPromotionId());
				pojo.setIsSettle(item.getSettleFlag());
				pojo.setDealPrice(item.getDealPrice());
				// For settle flags "S" and "C", a non-null sales number supplies the sent count
				// and the sales price supplies the original money. Otherwise only the promotion
				// share flag is copied.
				if("S".equals(item.getSettleFlag()) || "C".equals(item.getSettleFlag())) {
					if(null != item.getSalesNumber()){
						pojo.setSendNum(item.getSalesNumber().intValue());
						if(null !=item.getSalesPrice()){
							pojo.setOriMoney(item.getSalesPrice());
						}
					} else {
						pojo.setIsPromotionShare(item.getPromotionShare());
					}
				}else{
					pojo.setIsPromotionShare(item.getPromotionShare());
				}
				//组套商品优惠关系
				if (!StringUtils.isNullOrEmpty(item.getGoodsPromRels())) {
					Map<String, List<String>> goodsPromMap = JSON.parseObject(item.getGoodsPromRels(), new TypeReference<HashMap<String, List<String>>>() {
					});
					pojo.setGpRelMap(goodsPromMap);
				}
				//品项抵现券
				if (!StringUtils.isNullOrEmpty(item.getGoodsTicketRels())) {
					List<GoodsTicketClassify> classiList = JSON.parseArray(item.getGoodsSendTicketList(),GoodsTicketClassify.class);
					pojo.setGoodsTicketClassiList(classiList);
				}
				goodsPromotionRelationList.add(pojo);
			}

			return goodsPromotionRelationList;
		} catch (SQLException e) {
			throw e;
		}
	}
    private static List<GoodsSalesPromotionAcctBook> sendAcctBookByPrePromotion(Connection mySqlconn,List<GoodsPromotionRelationPojo> gpRelations){
        List<GoodsSalesPromotionAcctBook> promotionAcctBookList = new ArrayList();
		Map<String, List<GoodsPromotionAcctBook>> tipsMap = new HashMap<>();
		 /* 当前登录用户*/
		User currentUser = (User) Global.getContext("currentUser");
        try {
            for (GoodsPromotionRelationPojo relation : gpRelations) {
				//本优惠实际发放的账本数
				int allsendNumOfPromotion = 0;
                // Only relations with settle flag "C" issue account books.
                if(!"C".equals(relation.getIsSettle())){
                	continue;
				}
                String promotionId = relation.getPromotionId();
				if (StringUtils.isNullOrEmpty(promotionId)) {
                    continue;
                }
                List<GoodsPromotionAcctBook> goodsPromotionAcctBooks = DataBaseHelper.queryAll(mySqlconn, GoodsPromotionAcctBook.class, "GoodsPromotionAcctBook.select", new Object[]{promotionId});
                if (CommonUtils.isEmptyForList(goodsPromotionAcctBooks)) {
                    continue;
                }
				//未记录发放数量时取赠送数量
				if (relation.getDbSendNum() == 0 && relation.getSendNum() > 0) {
					relation.setDbSendNum(relation.getSendNum());
				}
				int sendNum = 1;
				if (relation.getDbSendNum() > 0) {
					// The send count multiplies each book's gift amount. For example, a stored
					// count of 3 and a gift amount of 100 give 300.
					sendNum = relation.getDbSendNum() * sendNum;
				}
				for (GoodsPromotionAcctBook item : goodsPromotionAcctBooks) {
					boolean isContinue=false;
					// A blank office mode means the book is not issued. Mode "2" issues it only
					// when the current user's office id is in the comma-separated list, so a
					// missing user or an empty list blocks it. Any other mode issues it to every
					// office.
					if (!StringUtils.isNullOrEmpty(item.getOpenCardOfficeMode())) {
						if ("2".equals(item.getOpenCardOfficeMode())) {
							if (StringUtils.isNullOrEmpty(item.getOpenCardOfficeId())) {
								isContinue=false;
							} else if (null != currentUser) {
								String[] officeIds = item.getOpenCardOfficeId().split(",");
								for (String officeId : officeIds) {
									if (!StringUtils.isNullOrEmpty(officeId) && officeId.equals(currentUser.getOfficeId())) {
										isContinue=true;
										break;
									}
								}
							}
						} else {
							isContinue = true;

						}
					}
					if(isContinue){
						Long giftAmount = item.getGiftAmount() * sendNum;
						GoodsSalesPromotionAcctBook acctBook = new GoodsSalesPromotionAcctBook();
						acctBook.setAcctBookId(item.getAcctBookId());
						acctBook.setGiftAmount(giftAmount);
						acctBook.setName(item.getName());
						acctBook.setPromotionId(promotionId);
						// Account book id "1" always gets entity type "ms" instead of the
						// configured type.
						if ("1".equals(item.getAcctBookId())) {
							acctBook.setEntityType("ms");
						} else {
							acctBook.setEntityType(item.getEntityType());
						}
						allsendNumOfPromotion = allsendNumOfPromotion + 1;
						promotionAcctBookList.add(acctBook);
					}else {
						// Books that are not issued are collected once per account book id under
						// "openList".
						List<GoodsPromotionAcctBook> openList = tipsMap.get("openList");
						if (CommonUtils.isNotEmptyForList(openList)) {
							boolean isExists = false;
							for (GoodsPromotionAcctBook openAcctBook : openList) {
								if (openAcctBook.getAcctBookId().equals(item.getAcctBookId())) {
									isExists = true;
									break;
								}
							}
							if (!isExists) {
								openList.add(item);
							}
						}else{
							openList=new ArrayList<>();
							openList.add(item);
							tipsMap.put("openList", openList);
						}

					}
                }

				// The relation's send count is replaced by the number of books issued, not by the
				// quantity multiplier.
				relation.setSendNum(allsendNumOfPromotion);
            }



        } catch (SQLException e) {
            LOG.error("促销赠储值卡失败",e);
        } catch (Exception e) {
            LOG.error("促销赠储值卡失败",e);
        }
		return  promotionAcctBookList;
    }


	/**
	 * 检查商品预售单数据
	 */
	public static String checkPreSalesOrderStatus(String preSalesId) {
		Connection connMysql = null;
		Connection connH2DB = null;
		try {
			if (StringUtils.isNullOrEmpty(preSalesId)) {
				LOG.error("单据号为空，无法查询数据");
				return JSON.toJSONString(JsonResultFactory.error("单据号为空，无法检查预售单数据"));
			}
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			connMysql = DataBaseHelper.getMysqlConn();
			//从MySQL查询预售单
			PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(connMysql, PreSalesOrder.class,
					"preSalesOrder.selectOne", new Object[]{preSalesId});
			//有数据才可以处理
			if (null != preSalesOrder) {
				//已出单则提示刷新数据
				if ("OK".equals(preSalesOrder.getSalesFlag())) {
					return JSON.toJSONString(JsonResultFactory.error("该预售单已出单，请刷新数据"));
				} else if ("CANCEL".equals(preSalesOrder.getSalesFlag())) { //已取消
					return JSON.toJSONString(JsonResultFactory.error("该预售单已取消，请刷新数据"));
				}

				//当前时间须在预售出单时间范围内
				if (preSalesOrder.getSalesStartDate().before(Global.getCurrentDateTime())
						&& preSalesOrder.getSalesEndDate().after(Global.getCurrentDateTime())) {
					Map<String, String> map = new HashMap<>();
					//如果未产生销售单号，则可用
					if (StringUtils.isNullOrEmpty(preSalesOrder.getOrderSalesId())) {
						map.put("orderFlag", "ok");
						return JSON.toJSONString(JsonResultFactory.success("检查商品预售单数据成功", map));
					}

					//查询当前POS机是否有该销售单号
					GoodsSales goodsSales = DataBaseHelper.queryOne(connH2DB, GoodsSales.class, "goodsSalesBySalesNo.queryOne",
							new Object[]{preSalesOrder.getOrderSalesId()});
					if (null != goodsSales) {
						//当前POS机已有该销售单
						map.put("orderFlag", "fail");
						map.put("orderSalesId", preSalesOrder.getOrderSalesId());
						// The setting defaults to "true" when it is not configured.
						String isSalesMenu = Global.getPosProperties("pos.sales.isSalesMenu", "true");
						if ("true".equals(isSalesMenu)) {
							return JSON.toJSONString(JsonResultFactory.success("检查商品预售单数据成功", map));
						} else {
							return JSON.toJSONString(JsonResultFactory.error("此预售单已生成销售单，但支付异常，请联系负责人处理"));
						}
					} else {

						//查出来之后还要判断是否是当前POS机，如果不是则要提示跳转到指定POS机进行操作
						goodsSales = DataBaseHelper.queryOne(connMysql, GoodsSales.class, "goodsSalesBySalesNo.queryOne",
								new Object[]{preSalesOrder.getOrderSalesId()});
						if (null != goodsSales && !Global.getMachineId().equals(goodsSales.getMachineId())) {
							return JSON.toJSONString(JsonResultFactory.error("此预售单已生成销售单，但支付异常，不是当前POS机的销售单，请去["+goodsSales.getMachineId()+"]POS机操作取消或重新支付"));
						}

						return JSON.toJSONString(JsonResultFactory.error("此预售单已生成销售单，但支付异常，请稍后再操作"));
					}
				} else {
					return JSON.toJSONString(JsonResultFactory.error("当前时间不在预售出单时间范围内，不允许结转销售单"));
				}
			} else {
				return JSON.toJSONString(JsonResultFactory.error("找不到该预售单信息"));
			}
		} catch (Exception e) {
			LOG.error("检查商品预售单数据失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("检查商品预售单数据失败"));
		} finally {
			// Both connections are closed on every return path, including the early ones.
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(connMysql);
		}
	}
}
