package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockRequest;
import com.belbelio.pos.goods.entity.PreSalesOrderDetail;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsPromotionAcctBook;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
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
	 * Collects the gift account books of the settled promotions, summing the gift amounts per account book.
	 */
	private static List<GoodsSalesPromotionAcctBook> sendAcctBookByPromtion(Connection mySqlconn,
			List<GoodsPromotionRelationPojo> gpRelations) {
		List<GoodsSalesPromotionAcctBook> promotionAcctBookList = new ArrayList<GoodsSalesPromotionAcctBook>();
		Map<String, List<GoodsPromotionAcctBook>> tipsMap = new HashMap<String, List<GoodsPromotionAcctBook>>();
		User currentUser = (User) Global.getContext("currentUser");
		try {
			for (GoodsPromotionRelationPojo relation : gpRelations) {
				int allSendNumOfPromotion = 0;
				// Only relations settled as "C" give account books.
				if (!"C".equals(relation.getIsSettle())) {
					continue;
				}
				String promotionId = relation.getPromotionId();
				if (StringUtils.isNullOrEmpty(promotionId)) {
					continue;
				}
				// 查询促销的赠送档案列表
				List<GoodsPromotionAcctBook> goodsPromotionAcctBooks = DataBaseHelper.queryAll(mySqlconn,
						GoodsPromotionAcctBook.class, "GoodsPromotionAcctBook.select", new Object[] { promotionId });
				if (CommonUtils.isEmptyForList(goodsPromotionAcctBooks)) {
					continue;
				}
				// A zero dbSendNum falls back to sendNum, so the scale below comes from whichever
				// is set.
				if (relation.getDbSendNum() == 0 && relation.getSendNum() > 0) {
					relation.setDbSendNum(relation.getSendNum());
				}
				// 赠送数量默认为1
				int sendNum = 1;
				// With no positive dbSendNum the gift is counted once.
				if (relation.getDbSendNum() > 0) {
					// 赠送数量
					sendNum = relation.getDbSendNum() * sendNum;
				}
				for (GoodsPromotionAcctBook goodsPromotionAcctBook : goodsPromotionAcctBooks) {
					boolean isContinue = false;
					// An empty open-card mode leaves the book unusable; mode "2" needs the user's
					// office in the comma list, and any other mode is usable.
					if (!StringUtils.isNullOrEmpty(goodsPromotionAcctBook.getOpenCardOfficeMode())) {

						if ("2".equals(goodsPromotionAcctBook.getOpenCardOfficeMode())) {// 2：特定机构
							if (!StringUtils.isNullOrEmpty(goodsPromotionAcctBook.getOpenCardOfficeId())) {// 机构ID
								if (null != currentUser) {
									// 可以开卡的机构ID
									String[] officeIds = goodsPromotionAcctBook.getOpenCardOfficeId().split(",");
									for (String officeId : officeIds) {
										if (!StringUtils.isNullOrEmpty(officeId)
												&& officeId.equals(currentUser.getOfficeId())) {
											isContinue = true;
											break;
										}
									}
								}
							}

						} else {
							isContinue = true;
						}
					}
					// Unusable books are gathered once per acctBookId under "openList" and never
					// summed.
					if (!isContinue) {
						List<GoodsPromotionAcctBook> openList = tipsMap.get("openList");
						if (CommonUtils.isNotEmptyForList(openList)) {
							boolean isExists = false;
							for (GoodsPromotionAcctBook openAcctBook : openList) {
								if (openAcctBook.getAcctBookId().equals(goodsPromotionAcctBook.getAcctBookId())) {
									isExists = true;
									break;
								}
							}
							if (!isExists) {
								openList.add(goodsPromotionAcctBook);
							}
						} else {
							openList = new ArrayList<GoodsPromotionAcctBook>();
							openList.add(goodsPromotionAcctBook);
							tipsMap.put("openList", openList);
						}
						continue;
					}
					isContinue = false;

					String acctBookId = goodsPromotionAcctBook.getAcctBookId();
					// Gift amount per account book is scaled by the send count, e.g. 500 with
					// sendNum 3 gives 1500.
					Long giftAmount = goodsPromotionAcctBook.getGiftAmount() * sendNum;
					boolean hasAcctBook = false;
					// Entries are merged by acctBookId across promotions, and the merged entry
					// keeps the first promotion's id and name.
					for (GoodsSalesPromotionAcctBook showAcctBook : promotionAcctBookList) {
						if (showAcctBook.getAcctBookId().equals(acctBookId)) {
							showAcctBook.setGiftAmount(showAcctBook.getGiftAmount() + giftAmount);
							hasAcctBook = true;
							break;
						}
					}
					if (!hasAcctBook) {
						GoodsSalesPromotionAcctBook acctBook = new GoodsSalesPromotionAcctBook();
						acctBook.setAcctBookId(goodsPromotionAcctBook.getAcctBookId());
						acctBook.setGiftAmount(giftAmount);
						acctBook.setName(goodsPromotionAcctBook.getName());
						acctBook.setPromotionId(promotionId);
						if ("1".equals(goodsPromotionAcctBook.getAcctBookId())) {
							acctBook.setEntityType("ms");
						} else {
							acctBook.setEntityType(goodsPromotionAcctBook.getEntityType());
						}
						allSendNumOfPromotion++;
						promotionAcctBookList.add(acctBook);
					}
				}
				// sendNum on the relation is overwritten with the number of account books first
				// added by this promotion; books merged into an earlier entry are not counted.
				relation.setSendNum(allSendNumOfPromotion);
			}
		} catch (SQLException e) {
			LOG.error("促销赠储值卡失败", e);
		} catch (Exception e) {
			LOG.error("促销赠储值卡失败", e);
		}
		return promotionAcctBookList;
	}


	public static void fillGoodsInvCtrl(Connection conn, List<PreSalesOrderDetail> goodsSalesItemList) throws SQLException {
		if(CommonUtils.isEmptyForList(goodsSalesItemList)) {
			return;
		}
		String goodsIdArray = "";
		for(PreSalesOrderDetail goodsSalesDetail : goodsSalesItemList) {
			// Items with manage mode "2" are left out of the stock lookup.
			if(! "2".equals(goodsSalesDetail.getManageMode())){
				// quotes are doubled since the ids are written into the SQL text
				goodsIdArray += "'" + String.valueOf(goodsSalesDetail.getGoodsId()).replace("'", "''") + "',";
			}
		}
		// When every item is left out no query is run.
		if("".equals(goodsIdArray)){
			return;
		}
		// Drops the trailing comma, e.g. "'a','b',", becomes "'a','b'".
		goodsIdArray = goodsIdArray.substring(0, goodsIdArray.length() - 1);
		List<GoodsInvCtrl> goodsInvCtrlList = null;
		// The current user must be in the context; its office id is bound as the query parameter.
		User currentUser = (User) Global.getContext("currentUser");
		try {
			String sql = DataBaseHelper.getSql("GoodsInvCtrlQuantity.query");
			sql = sql.replace("{0}", "(" + goodsIdArray + ")");
			goodsInvCtrlList =
					DataBaseHelper.queryAll(conn, GoodsInvCtrl.class, sql, new Object[] {currentUser.getOfficeId()});
			if (CommonUtils.isNotEmptyForList(goodsInvCtrlList)) {
				// A goods id returned twice makes toMap throw IllegalStateException.
				Map<String, Long> goodsQuantityMap = goodsInvCtrlList.stream().collect(Collectors.toMap(GoodsInvCtrl::getGoodsId, GoodsInvCtrl::getQuantity));
				for(PreSalesOrderDetail preSalesOrderDetail : goodsSalesItemList) {
					Long quantity = goodsQuantityMap.get(preSalesOrderDetail.getGoodsId());
					// Items with no stock row keep their existing quantity.
					if(quantity != null) {
						preSalesOrderDetail.setQuantity(quantity);
					}
				}
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	public static void changeGoodsInvStock(PreSalesGoodsStockRequest stockRequest) {
		LOG.error("changeGoodsInvStock 远程调用预占和释放库存,{}", JSON.toJSONString(stockRequest));
		try {
			String result = HttpClientUtils.postMethod("changeGoodsInvStock", stockRequest);
			BodyContext<Map<String, Object>> pkg = JSON.parseObject(result,
					new TypeReference<BodyContext<Map<String, Object>>>() {
					});
			LOG.error("changeGoodsInvStock,PackageHead：{}", JSON.toJSONString(pkg.getPackageHead()));
			LOG.error("changeGoodsInvStock,PackageBody：{}", JSON.toJSONString(pkg.getPackageBody()));
			// Only "0000" counts as success; failures are logged and never reach the caller.
			if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
				LOG.error("远程调用预占和释放库存失败:{}", pkg.getPackageHead().getReturnMsg());
			}
		} catch (Exception e) {
			LOG.error("远程调用预占和释放库存失败", e);
		}
	}
}
