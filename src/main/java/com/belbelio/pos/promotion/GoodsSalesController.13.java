package com.belbelio.pos.promotion;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.login.User;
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

// This file is an excerpt of the GoodsSalesController class. It shows only some of its members,
// which handle sending tickets and account books as promotion gifts during goods sales.
// Members used here but declared elsewhere in the class:
//   public static void putInproList(PromotionSelectPojo promotion, GoodsSalesItemPojo salseItem)
//   public static boolean checkInRules(String memberId, GoodsSalesItemPojo salesItem, String ruleIds, Map<String, GoodsBase> goodsBaseMapParam) throws Exception
//   public static GoodsPromotionRelationPojo addGoodsProRelation(String promotionId, String goodsId, String isPromotionShare, String isSettle, boolean repeartedFlag)
//   private static GoodsSalesItemPojo setPromotionGoodsValue(String goodsId, GoodsDetailValue goodsDetailInfo)
//   private static GoodsDetailValue getGoodsDetailInfo(String goodsId) throws SQLException
public class GoodsSalesController{

	private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);


	/**
	 * 记录发为同一个卡卷班级的送券,实现叠加送出,并将结果缓存起来.
	 */
	public static Map<String, GoodsTicketClassify> tickClassMap = new HashMap<>();

	/**
	 * Static and shared by every call; checkInRules gets this value as the member id.
	 */
	public static String memberId = null;

	/**
	 * 送券处理
	 * @param goodsPromotionList 返回的商品促销关系对象列表
	 * @param promotion 当前所对应的促销决策
	 * @param ticketIds 本次交易使用的卡券标识
	 * @param goodsPromotionSales 本次交易所产生的商品列表
	 */
	public static void sendTickets(List<GoodsPromotionRelationPojo> goodsPromotionList,
                                   PromotionSelectPojo promotion, Long totalPrice, String ticketIds, List<GoodsSalesItemPojo> goodsPromotionSales, Map<String, GoodsBase> goodsBaseMapParam){
		if(null == promotion.getTicketClassId()){
			return;
		}


		//赠送的数量默认为1
		int sendNum = 1;

		// DNum scales every ticket count below; with DNum 3 each configured number is sent three
		// times.
		if(null != promotion.getDNum()){
			sendNum = (int)(promotion.getDNum() * sendNum);
		}

		List<GoodsTicketClassify> ticketClassList = new ArrayList<>();
		String[] classIds = promotion.getTicketClassId().split("\\,");
		Connection mySqlConn = null;
		int allSendNum = 0;
		boolean moneyTicketFlag = false;
		try{
			mySqlConn = DataBaseHelper.getMysqlConn();
			List<GoodsTicket> goodsTicketUses = new ArrayList<>();
			for (String classId : classIds) {
				GoodsTicketRel relaCond = new GoodsTicketRel();
				relaCond.setPromotionId(promotion.getId());
				relaCond.setTicketType("S");
				relaCond.setTicketClassId(classId);
				List<GoodsTicketRel> relaList = GoodsTicketService.queryTicketRel(mySqlConn, relaCond);

				for (GoodsTicketRel goodsTicketRel : relaList) {
					//券包
					if ("P".equals(goodsTicketRel.getPackageOrTicket())){
						List<GoodsTicketClassify> subTicketClassList = new ArrayList<>();
						boolean alleffect = true;
						int subAllSendNum = 0;
						int realSendNum = 0;
						List<GoodsTicketRel> ticketList = GoodsTicketService.queryPackageTicketRDetailCache(mySqlConn,goodsTicketRel.getTicketClassId());
						if(ticketList != null){
							for (GoodsTicketRel ticketItem : ticketList) {
								//取得卡券类别的内容
								GoodsTicketClassify ticketClassInfo = GoodsTicketService.queryTicketClassInfoByIdCache(mySqlConn, ticketItem.getTicketClassId());
								// Classes in "aftershopping" mode skip the end-time check.
								if(!"aftershopping".equals(ticketClassInfo.getEffMode())){
									if(null != ticketItem.getEndTime()){
										if(Global.getCurrentDateTime().after(ticketItem.getEndTime())){
											// One expired, unchecked or already-used ticket drops
											// the whole package. break leaves the remaining items
											// unchecked.
											alleffect = false;
											break;
										}
									}
								}
								if(!"checked".equals(ticketClassInfo.getStatus())){
									alleffect = false;
									break;
								}else if ("1".equals(ticketClassInfo.getSendWhenUse())){//判断如果赠券跟用券直聪的话,该用券流水如果包含这张券那么不再赠送券
									// Used tickets are loaded once, when first needed, and reused
									// for the rest of this call. The query runs again only while
									// the list is still empty.
									if (goodsTicketUses.size() == 0 && !StringUtils.isNullOrEmpty(ticketIds)){//加这个计算判断避免循环去访问数据库降低效率
										goodsTicketUses = queryUsedTickets(mySqlConn, ticketIds);
									}

									boolean isUseTicket = false;
									for (GoodsTicket goodsTicketUseItem : goodsTicketUses) {
										if (ticketClassInfo.getId().equals(goodsTicketUseItem.getClassId())){
											isUseTicket = true;
											break;
										}
									}
									if (isUseTicket){
									   	alleffect = false;
									   	break;
								    }
								}
								// Package count times item count times sendNum; package 2, item 3,
								// sendNum 1 gives 6.
								realSendNum =  goodsTicketRel.getNumber().intValue()*ticketItem.getNumber().intValue()*sendNum;
								subAllSendNum += realSendNum;
								//参数设置发的数量
								ticketClassInfo.setSendedNum(realSendNum);
								// Money mode "1": the coupon value becomes the total price of the
								// sold items this promotion covers. goodsId is checked before
								// ruleId.
								if ("1".equals(ticketClassInfo.getMoneyMode())){
									Long promMoney = 0L;
									for ( GoodsSalesItemPojo salseItem: goodsPromotionSales) {
										if (null != promotion.getGoodsId()){
											if (PromotionUtils.isContains(promotion.getGoodsId(),salseItem.getGoodsId())){
												promMoney += salseItem.getTotalPrice();
											}
										}else if(null != promotion.getRuleId()){
											boolean flag = checkInRules(memberId,salseItem,promotion.getRuleId(),goodsBaseMapParam);
											if (flag){
												promMoney += salseItem.getTotalPrice();
											}
										}
									}
									// With no matching sales the configured money stays.
									// promPromMoney on the promotion keeps the value from the last
									// money-mode class.
									if (promMoney > 0){
										ticketClassInfo.setMoney(promMoney.toString());
										promotion.setPromMoney(promMoney);
									}
									moneyTicketFlag = true;
								}
								// Taken after any money-mode overwrite, so it holds the value
								// actually sent.
								ticketClassInfo.setOriMoney(ticketClassInfo.getMoney());
								if(null != ticketClassInfo){
									subTicketClassList.add(ticketClassInfo);
								}
							}
						}
						//因为并不是所有的都可以赠送成功,只有当全部的都可以时候才加入返回列表里面
						if(alleffect && null != subTicketClassList){
							for (GoodsTicketClassify subticketClassInfo : subTicketClassList) {
								String key = CommonUtils.getClassId(subticketClassInfo);
								if(null != tickClassMap.get(key)){
									//同一券类累计发送数量
									int calNum = subticketClassInfo.getSendedNum() + (tickClassMap.get(key).getSendedNum());
									subticketClassInfo.setSendedNum(calNum);
								}
								tickClassMap.put(key, subticketClassInfo);
								ticketClassList.add(subticketClassInfo);
							}
							allSendNum += subAllSendNum;
						}
					}else{
						int realSendNum = 0;
						//取得卡券类别的内容
						GoodsTicketClassify ticketClassInfo = GoodsTicketService.queryTicketClassInfoByIdCache(mySqlConn, classId);
						if ("1".equals(ticketClassInfo.getSendWhenUse())){//判断如果赠券跟用券直聪的话,该用券流水如果包含这张券那么不再赠送券
							if (goodsTicketUses.size() == 0 && !StringUtils.isNullOrEmpty(ticketIds)){//加这个计算判断避免循环去访问数据库降低效率
								goodsTicketUses = queryUsedTickets(mySqlConn, ticketIds);
							}

							boolean isUseTicket = false;
							for (GoodsTicket goodsTicketUseItem : goodsTicketUses) {
								if (ticketClassInfo.getId().equals(goodsTicketUseItem.getClassId())){
									isUseTicket = true;
									break;
								}
							}
							if (isUseTicket){
								// Skips only this relation; other relations and classes still go
								// on.
								continue;
							}
						}
						relaCond.setPromotionId(promotion.getId());
						relaCond.setTicketType("S");
						relaCond.setTicketClassId(classId);
						List<GoodsTicketRel> relaList2 = GoodsTicketService.queryTicketRel(mySqlConn, relaCond);

						if (null != relaList2 && !relaList2.isEmpty()){
							for(int i = 0; i <relaList2.size(); i++){
								if(null != relaList2.get(i).getNumber()){
									// Sums every relation row for this class; numbers 2 and 1 with
									// sendNum 1 give 3. Rows with a null number add nothing.
									realSendNum += sendNum*relaList2.get(i).getNumber().intValue();
								}
							}
						}
						allSendNum += realSendNum;
						//参数设置发的数量
						ticketClassInfo.setSendedNum(realSendNum);
						if ("1".equals(ticketClassInfo.getMoneyMode())){
							Long promMoney = 0L;
							for ( GoodsSalesItemPojo salseItem: goodsPromotionSales) {
								// Lines the promotion produced itself are left out of the base
								// amount.
								if (!"1".equals(salseItem.getIspromotion())) {
									List<String> goodsInproList = promotion.getGoodsInproList();
									if (CommonUtils.isNotEmptyForList(goodsInproList)) {
										// When the promotion has in-scope lines, only those line
										// indexes count.
										if (!goodsInproList.contains(salseItem.getIndexId())) {
											continue;
										}
									}
									Long sharePromMoney = salseItem.getSharePromMoney();
									if (null == sharePromMoney){
										sharePromMoney = 0L;
									}
									if (null != promotion.getGoodsId()) {
										if (PromotionUtils.isContains(promotion.getGoodsId(), salseItem.getGoodsId())) {
											// Share already taken by other promotions is removed;
											// total 1000 with share 200 adds 800.
											promMoney += (salseItem.getTotalPrice() - sharePromMoney);
										}
									} else if (null != promotion.getRuleId()) {
										boolean flag = checkInRules(memberId, salseItem, promotion.getRuleId(), goodsBaseMapParam);
										if (flag) {
											promMoney += (salseItem.getTotalPrice() - sharePromMoney);
										}
									}
								}
							}
							if (promMoney > 0){
								ticketClassInfo.setMoney(promMoney.toString());
								promotion.setPromMoney(promMoney);
							}
							moneyTicketFlag = true;
						}
						ticketClassInfo.setOriMoney(ticketClassInfo.getMoney());
						if(null != ticketClassInfo){
							String key = CommonUtils.getClassId(ticketClassInfo);
							if(null != tickClassMap.get(key)){
								//同一券类累计发送数量
								int calNum = ticketClassInfo.getSendedNum() + (tickClassMap.get(key).getSendedNum());
								ticketClassInfo.setSendedNum(calNum);
							}
							tickClassMap.put(key, ticketClassInfo);
							ticketClassList.add(ticketClassInfo);
						}
					}
				}
			}
		}catch(SQLException e){
			LOG.error("送券报错：",e);
		}catch(Exception e){
			LOG.error("送券报错：",e);
		}
		// Runs after either catch, so a failed query still closes the connection. The relation
		// below is still added with the counts reached so far.
		try {
			DbUtils.close(mySqlConn);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(null != goodsPromotionList){
			// "S" marks a ticket-gift relation.
			GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), null, null, "S",promotion.isRepeatJoinFlag());
			// Sum of all tickets sent in this call, packages included.
			goodsPromotion.setSendNum(allSendNum);
			if(null != promotion.getDNum()){
				goodsPromotion.setDbSendNum(promotion.getDNum().intValue());
			}
			if (moneyTicketFlag){
				//使用券所带的金额
				goodsPromotion.setDealPrice(promotion.getPromMoney());
				goodsPromotion.setOriMoney(promotion.getPromMoney());
			}

			goodsPromotion.setGoodsTicketClassiList(ticketClassList);
			goodsPromotion.setPromotionType(promotion.getPromotionType());

			goodsPromotion.setFunctions(promotion.getFunctions());

			goodsPromotionList.add(goodsPromotion);
		}
	}


	private static List<GoodsTicket> queryUsedTickets(Connection conn, String ticketIds) throws Exception {
		// ticketIds must end with one trailing separator, which is cut off before splitting;
		// "a,b," gives ids "a" and "b". Callers only reach here with a non-empty string.
		String[] ids = ticketIds.substring(0, ticketIds.length() - 1).split(",");
		// Builds one "?" per id, e.g. "(?,?)" for two ids, and puts it in place of "{0}" in the
		// stored SQL so every id goes in as a bound parameter.
		StringBuilder holders = new StringBuilder("(");
		Object[] params = new Object[ids.length];
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				holders.append(",");
			}
			holders.append("?");
			params[i] = ids[i].trim();
		}
		holders.append(")");
		String sql = DataBaseHelper.getSql("GoodsTicket.classId.queryList");
		sql = sql.replace("{0}", holders.toString());
		return DataBaseHelper.queryAll(conn, GoodsTicket.class, sql, params);
	}

	/**
	 * 送账户
	 *
	 * @param goodsPromotionList 促销与活动的关联关系
	 * @param promotion 当前所对应的促销决策
	 *
	 */
	public static void sendAcctBook(List<GoodsPromotionRelationPojo> goodsPromotionList,
									PromotionSelectPojo promotion,
									List<GoodsSalesPromotionAcctBook> promotionAcctBookList,
									List<GoodsSalesPromotionAcctBook> showPromotionAcctBookList, Map<String, List<GoodsPromotionAcctBook>> tipsMap){

		Connection mySqlConn = null;
		int allSendNum = 0;
		try {
			//赠送的数量默认为1
			int sendNum = 1;
			if(null != promotion.getDNum()){
				sendNum = (int)(promotion.getDNum() * sendNum);
			}
			mySqlConn = DataBaseHelper.getMysqlConn();
			List<GoodsPromotionAcctBook> goodsPromotionAcctBooks = DataBaseHelper.queryAll(mySqlConn, GoodsPromotionAcctBook.class, "GoodsPromotionAcctBook.select", new Object[]{promotion.getId()});
			if(CommonUtils.isNotEmptyForList(goodsPromotionAcctBooks)){
				User currentUser = (User) Global.getContext("currentUser");
				for(GoodsPromotionAcctBook goodsPromotionAcctBook : goodsPromotionAcctBooks){
					boolean isContinue = false;
					// Empty mode leaves isContinue false, so the book goes to the tips list and is
					// not sent. Mode "2" sends only when the current user's office is in the comma
					// list; any other mode sends.
					if(!StringUtils.isNullOrEmpty(goodsPromotionAcctBook.getOpenCardOfficeMode())){
						if("2".equals(goodsPromotionAcctBook.getOpenCardOfficeMode())){
							if(StringUtils.isNullOrEmpty(goodsPromotionAcctBook.getOpenCardOfficeId())){
								isContinue = false;
							}else{
								if(null != currentUser){
									String[] officeIds = goodsPromotionAcctBook.getOpenCardOfficeId().split(",");
									for(String officeId : officeIds){
										if(!StringUtils.isNullOrEmpty(officeId) && officeId.equals(currentUser.getOfficeId())){
											isContinue = true;
											break;
										}
									}
								}
							}
						}else{
							isContinue = true;
						}
					}
					if(!isContinue){
						// tipsMap must be non-null. openList keeps each acctBookId only once.
						List<GoodsPromotionAcctBook> openList = tipsMap.get("openList");
						if(CommonUtils.isNotEmptyForList(openList)){
							boolean isExists = false;
							for(GoodsPromotionAcctBook openAcctBook : openList){
								if(openAcctBook.getAcctBookId().equals(goodsPromotionAcctBook.getAcctBookId())){
									isExists = true;
									break;
								}
							}
							if(!isExists){
								openList.add(goodsPromotionAcctBook);
							}
						}else{
							openList = new ArrayList<>();
							openList.add(goodsPromotionAcctBook);
							tipsMap.put("openList",openList);
						}
						continue;
					}

					isContinue = false;
					GoodsSalesPromotionAcctBook acctBook = new GoodsSalesPromotionAcctBook();
					acctBook.setAcctBookId(goodsPromotionAcctBook.getAcctBookId());
					// e.g. gift 50 with sendNum 2 gives 100.
					acctBook.setGiftAmount(goodsPromotionAcctBook.getGiftAmount() * sendNum);
					acctBook.setName(goodsPromotionAcctBook.getName());
					acctBook.setPromotionId(promotion.getId());
					// Account book id "1" always gets entity type "ms".
					if ("1".equals(goodsPromotionAcctBook.getAcctBookId())){
						acctBook.setEntityType("ms");
					}else {
						acctBook.setEntityType(goodsPromotionAcctBook.getEntityType());
					}
					promotionAcctBookList.add(acctBook);

					boolean hasAcctBook = false;
					if(CommonUtils.isNotEmptyForList(showPromotionAcctBookList)){
						// The display list holds one row per acctBookId and adds amounts together;
						// 50 then 30 shows 80.
						for(GoodsSalesPromotionAcctBook showAcctBook : showPromotionAcctBookList){
							if(showAcctBook.getAcctBookId().equals(acctBook.getAcctBookId())){
								showAcctBook.setGiftAmount(showAcctBook.getGiftAmount() + acctBook.getGiftAmount());
								hasAcctBook = true;
								break;
							}
						}
					}
					if(!hasAcctBook){
						GoodsSalesPromotionAcctBook showAcctBook = new GoodsSalesPromotionAcctBook();
						showAcctBook.setGiftAmount(acctBook.getGiftAmount());
						showAcctBook.setName(acctBook.getName());
						showAcctBook.setEntityType(acctBook.getEntityType());
						showAcctBook.setAcctBookId(acctBook.getAcctBookId());
						showPromotionAcctBookList.add(showAcctBook);
					}
				}
				// Counts distinct books in the display list, including rows added by earlier
				// calls.
				allSendNum = showPromotionAcctBookList.size();
			}
		} catch (SQLException e) {
			LOG.error("送储值报错：",e);
		} catch (Exception e) {
			LOG.error("送储值报错：",e);
		}
		try {
			DbUtils.close(mySqlConn);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(null != goodsPromotionList){
			// "C" marks an account-book relation.
			GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), null, null, "C",promotion.isRepeatJoinFlag());
			goodsPromotion.setSendNum(allSendNum);
			if (promotion.getDNum() != null) {
				goodsPromotion.setDbSendNum(promotion.getDNum().intValue());
			}
			goodsPromotion.setPromotionType(promotion.getPromotionType());
			goodsPromotion.setFunctions(promotion.getFunctions());
			goodsPromotionList.add(goodsPromotion);
		}

	}

	/**
	 * 卡券处理
	 * @param goodsPromotionList 促销与活动的关联关系
	 * @param goodsSalesList 本次交易的产生的商品明细
	 * @param promotion promotion 当前所对应的促销决策
	 * @param goodsPromtionSales 促销所衍生出来的商品列表
	 * @throws Exception
	 */
	private static void dealTickets(List<GoodsPromotionRelationPojo> goodsPromotionList, List<GoodsSalesItemPojo> goodsSalesList,
									PromotionSelectPojo promotion, List<GoodsSalesItemPojo> goodsPromtionSales) throws Exception{

		if(null == promotion.getTicketId()){
			return;
		}

		String[] ticketIds = promotion.getTicketId().split("\\,");
		Connection mySqlConn = null;
		try{
			long dealAllMoney = 0;
			Long ticketMoney = 0L;
			//首先得取得该促销符合要求的金额
			for( GoodsSalesItemPojo goodsItem: goodsSalesList){
				// An empty goods map is passed, so checkInRules gets no preloaded goods data here.
				if(checkInRules(memberId,goodsItem, promotion.getRuleId(), new HashMap<String, GoodsBase>())){
					// Base to cover: deal price times quantity over the matching lines.
					dealAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
				}
			}

			mySqlConn = DataBaseHelper.getMysqlConn();
			// 取得券的价格之后,需要根据面值去给用户封券,如果转到最后的结果是卡卷肯定能覆盖商品的金额. 那么就算结束了 ,如果转到最后面都不能覆盖,
			// 那么就直接将所有的卡券封掉
			for(int i = 0; i < ticketIds.length; i++){
				String ticketId = ticketIds[i];
				// Tickets are used in their listed order until their total covers the base; any
				// left over are not issued.
				if(ticketMoney >= dealAllMoney){
					break;
				}
				GoodsTicket ticketInfo = GoodsTicketService.queryTicketInfoById(mySqlConn, ticketId);
				if(null != ticketInfo){
					GoodsDetailValue goodsDetail = getGoodsDetailInfo(ticketInfo.getGoodsId());
					if(null != goodsDetail){
						GoodsSalesItemPojo tempItem = setPromotionGoodsValue(ticketInfo.getGoodsId(), goodsDetail);
						//赠送的数量默认为1
						tempItem.setSalesNumber(1);
						Long money = 0L;
						Long dealTicketMoney = 0L;
						// A ticket with no money adds 0 yet is still issued as a line.
						if(null != ticketInfo.getMoney()){
							money = Long.valueOf(ticketInfo.getMoney());
						}
						ticketMoney = ticketMoney + money;
						// The ticket that goes past the base covers only what is left. Base 100
						// with tickets 60 and 60: the second gives -(100 - 60) = -40.
						if(ticketMoney > dealAllMoney){
							//最后一张券只抵扣剩余金额
							dealTicketMoney = -1L * (dealAllMoney - (ticketMoney - money));
						}else{
							dealTicketMoney = -1L * money;
						}
						//加减赠方式，金额或者百分比会出现负值
						tempItem.setDealPrice(dealTicketMoney);
						tempItem.setTicketId(ticketId);
						tempItem.setPromotionId(promotion.getId());
						tempItem.setTotalPrice(tempItem.getDealPrice() * tempItem.getSalesNumber());

						tempItem.setGoodsName(promotion.getPromotionName());
						tempItem.setIspromotion("1");
						tempItem.setPromotionShare("1");

						if(null != goodsPromotionList){
							GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), ticketInfo.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
							goodsPromotionList.add(goodsPromotion);
						}
						goodsPromtionSales.add(tempItem);
						putInproList(promotion,tempItem);
					}
				}
			}
		}catch(SQLException e){
			LOG.error(e);
		}catch(Exception e){
			LOG.error(e);
		}finally {
			try {
				DbUtils.close(mySqlConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

}
