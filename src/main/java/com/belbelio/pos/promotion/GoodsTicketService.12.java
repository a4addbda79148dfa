package com.belbelio.pos.promotion;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.shop.ShopService;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Builds and batch-inserts coupon rows and coupon-to-goods relation rows for sales and point
 * exchanges, using the current user from the global context.
 */
public class GoodsTicketService {
	private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

	/**
	 * 生成优惠券商品发券关系
	 */
	public static Object[][] batchInsertGoodsTicketsRelas(Connection conn,List<GoodsTicket> sendTicketList,String salesNo){
		return batchInsertGoodsTicketsRelas(conn, sendTicketList,salesNo, "goodsSendTicketRels.insert");
	}

	public static Object[][] batchInsertGoodsTicketsRelas(Connection conn,List<GoodsTicket> sendTicketList,String salesNo,String sqlKey){
		// A missing current user fails only once a relation row is built, which is after the empty
		// check.
		User currentUser = (User) Global.getContext("currentUser");
		List<GoodsSendTicketRels> relsList = new ArrayList<GoodsSendTicketRels>();
		for(GoodsTicket ticket : sendTicketList) {
			// Tickets with a null or empty goods list add no relation rows.
			if(null != ticket.getGoodsTicketRelaList() && !ticket.getGoodsTicketRelaList().isEmpty()) {
				for(GoodsSalesItemPojo goodsItem : ticket.getGoodsTicketRelaList()) {
					GoodsSendTicketRels relsItem = new GoodsSendTicketRels();
					relsItem.setTicketId(ticket.getId());
					relsItem.setGoodsId(goodsItem.getGoodsId());
					relsItem.setSalesDetailId(goodsItem.getId());
					relsItem.setSalesPrice(goodsItem.getSalesPrice());
					relsItem.setDealPrice(goodsItem.getDealPrice());
					relsItem.setSalesNumber(goodsItem.getSalesNumber());
					relsList.add(relsItem);
				}
			}
		}
		// Sized by relation rows, not tickets. With no rows the empty array is returned without
		// touching the database.
		Object[][] goodsTicketRelsParam = new Object[relsList.size()][];
		if(!relsList.isEmpty()) {
			for(int i=0;i<relsList.size();i++) {
				GoodsSendTicketRels relaItem = relsList.get(i);
				// uniqueLong() must yield a String for this to compile, so the random 0-9 is
				// appended as one extra digit rather than added: an id ending 4821 becomes one
				// ending 48217.
				String seqId = SnowIdUtils.uniqueLong() + new Random().nextInt(10);

				goodsTicketRelsParam[i] = new Object[17];
				goodsTicketRelsParam[i][0] = seqId;
				goodsTicketRelsParam[i][1] = salesNo;
				goodsTicketRelsParam[i][2] = currentUser.getOfficeId();
				goodsTicketRelsParam[i][3] = "send_ticket";
				goodsTicketRelsParam[i][4] = relaItem.getTicketId();
				goodsTicketRelsParam[i][5] = relaItem.getSalesDetailId();
				goodsTicketRelsParam[i][6] = relaItem.getGoodsId();
				goodsTicketRelsParam[i][7] = relaItem.getSalesPrice();
				goodsTicketRelsParam[i][8] = relaItem.getDealPrice();
				goodsTicketRelsParam[i][9] = relaItem.getSalesNumber();
				goodsTicketRelsParam[i][10] = currentUser.getId();
				goodsTicketRelsParam[i][11] = Global.getCurDateTime();
				goodsTicketRelsParam[i][12] = currentUser.getId();
				goodsTicketRelsParam[i][13] = Global.getCurDateTime();
				goodsTicketRelsParam[i][14] = null;
				goodsTicketRelsParam[i][15] = "0";
				goodsTicketRelsParam[i][16] = null;
			}
			// Errors are only logged. The parameter rows are returned either way, so the return
			// value does not show whether they were saved.
			try {
				DataBaseHelper.batchSave(conn,sqlKey, goodsTicketRelsParam);
				// Set only when the batch save returned without throwing.
				Global.MEMBER_FLUSH = true;
			} catch (SQLException e) {
				LOG.error("优惠券商品发券关系生成失败！",e);
			}catch (Exception e){
			    LOG.error("优惠券商品发券关系生成失败！",e);
            }
		}
		return goodsTicketRelsParam;
	}

	/**
	 * 生成优惠券
	 */
	public static void batchInsertByAutoGenarateTickets(Connection conn,List<GoodsTicket> sendTicketList,String salesNo,String sendDepartId,boolean isOnlinePay){
		// The inner call swallows insert errors, so the flag below is set even when nothing was
		// saved.
		batchInsertByAutoGenarateTickets(conn, sendTicketList, salesNo,sendDepartId,isOnlinePay, "goodsTicket.insert");

		Global.MEMBER_FLUSH = true;
	}

	public static void batchInsertByAutoGenarateTickets(Connection conn,List<GoodsTicket> sendTicketList,String salesNo,String sendDepartId,boolean isOnlinePay,String sqlKey){
		User currentUser = (User) Global.getContext("currentUser");
		String date = Global.getCurDateTime();
		String createBy = currentUser.getId();
		Object[][] ticketParam = new Object[sendTicketList.size()][];

		// YouZan sync runs only for the default insert key, and before the local rows are built
		// and saved.
		if("goodsTicket.insert".equals(sqlKey)) {
			YouZanGoodsTicketService.sendTicketSynToYouZan(sendTicketList,date,sendDepartId);
		}

		for(int i=0;i<sendTicketList.size();i++) {
			GoodsTicket ticket = sendTicketList.get(i);

			// Column order must match the SQL behind sqlKey. Slot 35 is 1 for online payment, else
			// 0.
			ticketParam[i] = new Object[40];
			ticketParam[i][0] = ticket.getId();
			ticketParam[i][1] = ticket.getClassId();
	        ticketParam[i][2] = ticket.getMemberId();
	        ticketParam[i][3] = "01";
	        ticketParam[i][4] = date;
	        ticketParam[i][5] = ticket.getName();
	        ticketParam[i][6] = ticket.getIsDigital();
	        ticketParam[i][7] = ticket.getNo();
	        ticketParam[i][8] = ticket.getMoney();
	        ticketParam[i][9] = ticket.getType();
	        ticketParam[i][10] = ticket.getInfo();
	        ticketParam[i][11] = ticket.getGoodsId();
	        ticketParam[i][12] = ticket.getFullMoney();
	        ticketParam[i][13] = ticket.getFullNum();
	        ticketParam[i][14] = ticket.getPrint();
	        ticketParam[i][15] = ticket.getSendFlag();
	        ticketParam[i][16] = ticket.getSendFullMoney();
	        ticketParam[i][17] = ticket.getSendFullNum();
	        ticketParam[i][18] = ticket.getSendType();
	        ticketParam[i][19] = ticket.getSendRuleId();
	        ticketParam[i][20] = ticket.getUseRuleId();
	        ticketParam[i][21] = ticket.getStartTime();
	        ticketParam[i][22] = ticket.getEndTime();
	        ticketParam[i][23] = ticket.getSource();
	        ticketParam[i][24] = createBy;
	        ticketParam[i][25] = date;
	        ticketParam[i][26] = createBy;
	        ticketParam[i][27] = date;
	        ticketParam[i][28] = "";
	        ticketParam[i][29] = ticket.getChannel();
	        ticketParam[i][30] = ticket.getPromotionId();
	        ticketParam[i][31] = salesNo;
	        ticketParam[i][32] = sendDepartId;
	        ticketParam[i][33] = ticket.getBelongDepartId();
	        ticketParam[i][34] = ticket.getClassifyMode();
	        if(!isOnlinePay) {
	        	ticketParam[i][35] = 0;
	        }else {
	        	ticketParam[i][35] = 1;
	        }
	        ticketParam[i][36] = ticket.getExField2();
	        ticketParam[i][37] = null;
	        ticketParam[i][38] = ticket.getExField3();
	        ticketParam[i][39] = ticket.getExField10();
		}
		try {
			LOG.error("开始批量发券，促销应发数量：{}，销售单号：{}",sendTicketList.size(),salesNo);
			int[] resulet = DataBaseHelper.batchSave(conn,sqlKey,ticketParam);
			LOG.error("批量发券完成，促销应发数量：{}，销售单号：{}",sendTicketList.size(),salesNo);
			LOG.error("促销实发成功数量：{}",resulet.length);
			// Only the number of result entries is compared, not the per-row update counts. A
			// mismatch is logged and does not stop the method.
			if(sendTicketList.size() != resulet.length) {
				LOG.error("促销发券数量不一致！");
				LOG.error("促销应发数量：{}",sendTicketList.size());
				LOG.error("促销实发数量：{}",resulet.length);
			}
			// Reached only when batchSave did not throw.
			Global.putContex("isSendTicket", "Y");
			Global.MEMBER_FLUSH = true;
		} catch (SQLException e) {
			LOG.error("优惠券生成失败！",e);
		}catch (Exception e){
		    LOG.error("优惠券生成失败！",e);
        }
	}

	/**
	 * Copies a sales detail into the goods item used for coupon relations and promotion matching.
	 */
	public static GoodsSalesItemPojo setGoodsItem(GoodsSalesDetail item) {
		GoodsSalesItemPojo goodsItem = new GoodsSalesItemPojo();

		goodsItem.setGoodsId(item.getGoodsId());
		goodsItem.setBrandId(item.getBrandId());
		goodsItem.setKindId(item.getKindId());
		goodsItem.setSalesPrice(item.getSalesPrice());
		goodsItem.setDealPrice(item.getDealPrice());
		// The sales number is parsed from its text form. A null value or a fractional one such as
		// 1.5 throws here.
		goodsItem.setSalesNumber(Integer.valueOf(item.getSalesNumber().toString()));
		goodsItem.setBrandCode(item.getBrandCode());
		goodsItem.setKindCode(item.getKindCode());
		goodsItem.setGoodsName(item.getGoodsName());
		goodsItem.setGoodsCode(item.getGoodsCode());
		goodsItem.setShareTicketMoney(item.getShareTicketMoney());
		goodsItem.setSharePromMoney(item.getSharePromMoney());

		goodsItem.setTicketId(item.getTicketId());
		goodsItem.setPrmDisType(item.getPrmDisType());
		goodsItem.setPrmGoodsBarcode(item.getPrmGoodsBarcode());
		goodsItem.setPrmGoodsCode(item.getPrmGoodsCode());
		goodsItem.setPrmGoodsKindCode(item.getPrmGoodsKindCode());
		goodsItem.setPrmGoodsBrandCode(item.getPrmGoodsBrandCode());
		return goodsItem;
	}

	/**
	 * Copies only price, share and promotion fields. Goods id, brand, kind and name stay unset.
	 */
	public static GoodsSalesItemPojo setDeductionGoodsItem(GoodsSalesDetail item) {
		GoodsSalesItemPojo goodsItem = new GoodsSalesItemPojo();

		goodsItem.setSalesPrice(item.getSalesPrice());
		goodsItem.setDealPrice(item.getDealPrice());
		goodsItem.setSalesNumber(Integer.valueOf(item.getSalesNumber().toString()));
		goodsItem.setShareTicketMoney(item.getShareTicketMoney());
		goodsItem.setSharePromMoney(item.getSharePromMoney());
		goodsItem.setTicketId(item.getTicketId());
		goodsItem.setPrmDisType(item.getPrmDisType());
		goodsItem.setPrmGoodsBarcode(item.getPrmGoodsBarcode());
		goodsItem.setPrmGoodsCode(item.getPrmGoodsCode());
		goodsItem.setPrmGoodsKindCode(item.getPrmGoodsKindCode());
		goodsItem.setPrmGoodsBrandCode(item.getPrmGoodsBrandCode());
		return goodsItem;
	}

    //  自动生成多张券的接口,用于兑换入口
    public static List<GoodsTicket> pointExchangeTicketPackage(Connection conn, GoodsTicketPackage goodsTicketPackage, String memberId, String sendDepartId,
                                                               String belongDepartId, int num, MsMemberDef memberDef) {
	    List<GoodsTicket> ticketList = new ArrayList<>();
        User currentUser = (User) Global.getContext("currentUser");
        String date = Global.getCurDateTime();
        String createBy = currentUser.getId();
        try {
            //兑换入口使用统一销售单号
            String exchangeSalesNo = PosUtils.getSequence(10);

            List<? extends GoodsTicketPackageDetail> details = goodsTicketPackage.getDetailList();
            List<Object[]> goodsTicketParamList = new ArrayList<Object[]>();
            // Overwritten only by the first ticket of each detail. When a detail's count is 0, its
            // summary entry keeps the previous detail's values, or "" for the first detail.
            String firstId = "";
            String firstNo = "";
            Shop shop = null;

            // Member and shop are looked up only when the YouZan flag is on. Otherwise both stay
            // as passed or null for the sync call.
            boolean flag = YouZanGoodsTicketService.hcToYzFlag();
            if(flag) {
                //根据会员id，获取会员信息
                if(null == memberDef && !StringUtils.isNullOrEmpty(memberId)){
                    // Without a connection, or when the local query fails or finds nothing, the
                    // member is fetched from YouZan instead.
                    if(null != conn){
                        try {
                            memberDef = DataBaseHelper.queryOne(conn, MsMemberDef.class, "memberById.query", new Object[]{memberId});
                        } catch (SQLException e) {
                            LOG.error("查询会员失败：", e);
                        }
                    }
                    if(null == memberDef){
                        memberDef = YouZanGoodsTicketService.getMemberById(memberId);
                    }
                }

                //查询发券门店
                if(!StringUtils.isNullOrEmpty(sendDepartId)){
                    shop = ShopService.getShopById(sendDepartId);
                } else if(!StringUtils.isNullOrEmpty(currentUser.getOfficeId())){
                    shop = ShopService.getShopById(currentUser.getOfficeId());
                }
            }

            for (GoodsTicketPackageDetail detail : details) {

                GoodsTicketClassify ticketClass = detail.getGoodsTicket();
                // This changes the shared classify object itself, so the clamped start time also
                // reaches the returned summary and every later row.
                if ((null != ticketClass.getStartTime()) && (ticketClass.getStartTime().getTime() < (Global.getCurrentDateTime().getTime()))) {
                    ticketClass.setStartTime(Global.getCurrentDateTime());
                }

                //券包中数量*兑换数量=实际应发数量
                int count= detail.getNumber()*num;
                //根据券包和数量生成多张优惠券
                for (int i = 0; i < count; i++) {
                    List<Object> goodsTicket = new ArrayList<>();

                    setTicketClassTime(ticketClass);
                    //如果开始时间小于当前时间,起始时间设为当前时间
                    if ((null != ticketClass.getStartTime()) && (ticketClass.getStartTime().getTime() < (Global.getCurrentDateTime().getTime()))) {
                        ticketClass.setStartTime(Global.getCurrentDateTime());
                    }

                    //兑换时生成优惠券编码以20开头
                    String ticketNo = "20" + SnowIdUtils.uniqueLong();

                    // Each ticket is synced to YouZan one by one, before the single local batch
                    // save. A failed save therefore leaves tickets that exist remotely but not
                    // locally.
                    String ticketId = YouZanGoodsTicketService.sendTicketSynToYouZan(ticketClass,date,memberId,sendDepartId,ticketNo,memberDef,shop);
                    //未返回id时，使用券编号作为id
                    if(StringUtils.isNullOrEmpty(ticketId)){
                        ticketId = ticketNo;
                    }

                    if(i == 0){
                        //保存第一张券的id和编号
                        firstNo = ticketNo;
                        firstId = ticketId;
                    }

                    // Filled once and kept for the remaining iterations and details. The shop
                    // lookup above ran before this default, using the same officeId fallback.
                    if (StringUtils.isNullOrEmpty(sendDepartId)){
                        sendDepartId = currentUser.getOfficeId();
                    }
                    if (StringUtils.isNullOrEmpty(belongDepartId)){
                        belongDepartId = sendDepartId;
                    }

                    // Exactly 40 values, in the same column order as the rows built for
                    // goodsTicket.insert above. Here slot 36 holds the discount ratio and slot 37
                    // the exchange sales number.
                    goodsTicket.add(ticketId);
                    goodsTicket.add(ticketClass.getId());
                    goodsTicket.add(memberId);
                    goodsTicket.add("01");                       // 状态
                    goodsTicket.add(date);                       // 获取时间
                    goodsTicket.add(ticketClass.getName());
                    goodsTicket.add(ticketClass.getIsDigital());
                    goodsTicket.add(ticketNo);                   // 编号
                    goodsTicket.add(ticketClass.getMoney());     // 面额
                    goodsTicket.add(ticketClass.getType());
                    goodsTicket.add(ticketClass.getInfo());
                    goodsTicket.add(ticketClass.getGoodsId());
                    goodsTicket.add(ticketClass.getFullMoney()); // 满减金额
                    goodsTicket.add(ticketClass.getFullNum());   // 满减条件（数量）
                    // Tickets without a member are always printable. Member tickets keep the
                    // classify setting.
                    if (StringUtils.isNullOrEmpty(memberId)){
                        goodsTicket.add("1");  //无会员券默认可以打印
                    }else{
                        goodsTicket.add(ticketClass.getPrint());
                    }
                    goodsTicket.add(ticketClass.getSendFlag());
                    goodsTicket.add(ticketClass.getSendFullMoney());
                    goodsTicket.add(ticketClass.getSendFullNum());
                    goodsTicket.add(ticketClass.getSendType());
                    goodsTicket.add(ticketClass.getSendRuleId());
                    goodsTicket.add(ticketClass.getUseRuleId());
                    goodsTicket.add(ticketClass.getStartTime());
                    goodsTicket.add(ticketClass.getEndTime());
                    goodsTicket.add("exchange");
                    goodsTicket.add(createBy);
                    goodsTicket.add(date);
                    goodsTicket.add(createBy);
                    goodsTicket.add(date);
                    goodsTicket.add("");                       // 备注
                    goodsTicket.add(ticketClass.getChannel());
                    goodsTicket.add(null);                     //促销id(暂时为空)
                    goodsTicket.add(null);                     //发券销售单id

                    goodsTicket.add(sendDepartId);                          //发券门店
                    goodsTicket.add(belongDepartId);                        //发券商品组织机构
                    goodsTicket.add(ticketClass.getClassifyMode());
                    goodsTicket.add(0);                        //线上线下为线下发券，默认为0
                    if(null == ticketClass.getDiscountRatio()){
                        goodsTicket.add(null);                  //折扣值
                    }else{
                        goodsTicket.add(ticketClass.getDiscountRatio().doubleValue());   //折扣值
                    }
                    goodsTicket.add(exchangeSalesNo);
                    goodsTicket.add(null);
                    goodsTicket.add(null);
                    goodsTicketParamList.add(goodsTicket.toArray());
                }

                //创建返回信息实体类
                GoodsTicket ticket = new GoodsTicket();
                // One summary entry per package detail, not per issued ticket. The ticket number
                // holds the count, and the id and number are those of the first ticket.
                ticket.setTicketNumber(count);
                ticket.setId(firstId);
                ticket.setClassId(ticketClass.getId());
                ticket.setMemberId(memberId);
                ticket.setStatus("01");
                ticket.setReceiveTime(Global.getCurrentDateTime());
                ticket.setName(ticketClass.getName());
                ticket.setIsDigital(ticketClass.getIsDigital());
                ticket.setNo(firstNo);
                ticket.setMoney(ticketClass.getMoney());
                ticket.setType(ticketClass.getType());
                ticket.setInfo(ticketClass.getInfo());
                ticket.setGoodsId(ticketClass.getGoodsId());
                ticket.setFullMoney(ticketClass.getFullMoney());
                ticket.setFullNum(ticketClass.getFullNum());
                if (StringUtils.isNullOrEmpty(memberId)){
                    ticket.setPrint("1");  //无会员券默认可以打印
                }else{
                    ticket.setPrint(ticketClass.getPrint());
                }
                ticket.setSendFlag(ticketClass.getSendFlag());
                ticket.setSendFullMoney(ticketClass.getSendFullMoney());
                ticket.setSendFullNum(ticketClass.getSendFullNum());
                ticket.setSendType(ticketClass.getSendType());
                ticket.setSendRuleId(ticketClass.getSendRuleId());
                ticket.setUseRuleId(ticketClass.getUseRuleId());
                ticket.setStartTime(ticketClass.getStartTime());
                ticket.setEndTime(ticketClass.getEndTime());
                ticket.setSource("exchange");
                ticket.setCreateBy(createBy);
                ticket.setCreateDate(Global.getCurrentDateTime());
                ticket.setUpdateBy(createBy);
                ticket.setUpdateDate(Global.getCurrentDateTime());
                ticket.setRemarks("");
                ticket.setChannel(ticketClass.getChannel());
                ticket.setPromotionId(null);
                ticket.setSendSalesId(null);
                ticket.setDelFlag("0");
                ticket.setExField6(exchangeSalesNo);  //用于存放兑换时指向兑换销售记录
                ticketList.add(ticket);
            }

            // Copies the collected rows into the two-dimensional array form that batchSave takes.
            Object[][] goodsTicketParam = new Object[goodsTicketParamList.size()][];
            for (int i = 0; i < goodsTicketParamList.size(); i++) {
                Object[] param = goodsTicketParamList.get(i);
                goodsTicketParam[i] = param;
            }
            // All details are saved in one batch. On failure the error is only logged and the
            // summaries are still returned.
            DataBaseHelper.batchSave(conn,"goodsTicket.insert",goodsTicketParam);
        } catch (SQLException e) {
            LOG.error("优惠券生成失败！",e);
        }catch (Exception e){
            LOG.error("优惠券生成失败！",e);
        }

        return ticketList;
    }

}
