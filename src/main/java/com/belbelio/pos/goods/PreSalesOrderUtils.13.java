package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberUtils;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class PreSalesOrderUtils {

	private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

	//商品预售订单退款
	public static String addCancelPreGoods(Connection connH2DB, Connection mySqlConn, PreSalesOrder preSalesOrder, GoodsSales salesInfo) throws Exception {

		// Returns the new refund order id on success; every failure returns a JSON error string
		// instead, or the raw shift-cycle message, so callers must tell the two apart.
		String orderRefundId = "";
		
		// The order rows are written to MySQL, so the refund is refused while offline.
		if (!Global.networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.error("网络异常，请检查网络，商品预售出单需要在联网下提交！"));
        }
		
		//判断日结日期
		String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
		if (!sRet.equals("CHECK_SUCCESS")) {
			return sRet;
		}
		
		String refundPayWay = salesInfo.getRefundPayWay();
		if(StringUtils.isNullOrEmpty(refundPayWay)) {
			return JSON.toJSONString(JsonResultFactory.error("商品预售出单退款，请选择退款支付方式！"));
		}
		
        //商品编码
        String goodsCode = Global.getSystemParam("pre.goods.refund.goodscode", "");
       if(StringUtils.isNullOrEmpty(goodsCode)){
        	return JSON.toJSONString(JsonResultFactory.error("系统设置参数【商品预售出单退款虚拟商品编码】未配置"));
        }
       //查询商品信息
       GoodsBase goodsBase = DataBaseHelper.queryOne(connH2DB, GoodsBase.class, "GoodsQueryInfoByCode.query", new Object[]{goodsCode});
       // Looks in local H2 first and falls back to MySQL when the code is not cached.
       if(null == goodsBase) {
    	   goodsBase = DataBaseHelper.queryOne(mySqlConn, GoodsBase.class, "GoodsQueryInfoByCode.query", new Object[]{goodsCode});
       }
       // The refund is booked against the configured placeholder goods, so it must exist in one of
       // the two databases.
       if(null == goodsBase) {
       	return JSON.toJSONString(JsonResultFactory.error("系统设置参数【商品预售出单退款虚拟商品编码】错误，找不到对应商品信息"));
       }
		
        //商品预售退款实际支付金额
		Long realPay = salesInfo.getRealPay() - preSalesOrder.getPayMoney();
		if (salesInfo.getSendHomeFlag()) {
			realPay = realPay + salesInfo.getFreightPrice() - salesInfo.getFreightDiscount();
		}
        User currentUser = (User) Global.getContext("currentUser");
		// Ids come from sequences kept in the local H2 database.
		orderRefundId = SequeneceHelper.getSequenece("SN_SEQ", "PS", connH2DB);
		String date = Global.getCurDateTime();
//		保存订单	插入商品预售归还订单数据
		List<Object> salesArgsList = new ArrayList<>();
		salesArgsList.add(orderRefundId); //id		
		salesArgsList.add(null); //salesNo		
		salesArgsList.add(preSalesOrder.getId()); //preSalesOrderId
		salesArgsList.add(date); //salesDate
		salesArgsList.add(currentUser.getCompanyId()); //companyId		
		salesArgsList.add(currentUser.getOfficeId()); //officeId
		salesArgsList.add("2"); //salesType
		salesArgsList.add(salesInfo.getMemberId()); //memberCardCode
		salesArgsList.add(salesInfo.getSuperMemberId()); //superMemberId
		salesArgsList.add(currentUser.getId());
		// A guide id is written only when pos.shop.container is "false"; both other branches store
		// null.
		if ("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false")) && "true".equals(Global.getPosProperties("pos.shop.container", "false"))) {
			salesArgsList.add(null); //salesGuiderId
		}else if ("false".equals(Global.getPosProperties("pos.shop.container", "false"))){
			salesArgsList.add(salesInfo.getGuideId()); //salesGuiderId
		}else {
			salesArgsList.add(null); //salesGuiderId
		}
		salesArgsList.add(Global.getMachineId()); //aipId
		salesArgsList.add(realPay); //totalAmount
		salesArgsList.add(realPay); //payMoney
		salesArgsList.add(0L); //charge
		salesArgsList.add(realPay); //receivable
		salesArgsList.add(0L); //discountRate
		salesArgsList.add(0L); //discountAmount
		salesArgsList.add(Global.getContext("cycleId")); //cycleId
		salesArgsList.add("1");//approveStatus
		salesArgsList.add("1");//salesStatus
		salesArgsList.add("POS");//tradeFrom
		salesArgsList.add("CANCEL");//tradeFromNo
		salesArgsList.add(1L);//version
		salesArgsList.add(null);//revokedOrderId
		salesArgsList.add(null);//shopCode
		salesArgsList.add(null);//shopName
		salesArgsList.add(null);//shopCommission
		salesArgsList.add(null);//provinceCode
		salesArgsList.add(null);//originSales
		salesArgsList.add(null);//distributionType
		salesArgsList.add(null);//cancelReason
		salesArgsList.add(salesInfo.getSuperInstanceId());//superInstanceId
		salesArgsList.add(null);//companyGather
		salesArgsList.add(null);//isConfirmOrderFinished
		salesArgsList.add(salesInfo.getExField10());
		salesArgsList.add(salesInfo.getExField11());
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(currentUser.getId());//insertBy
		salesArgsList.add(date);//insertTime
		salesArgsList.add(currentUser.getId());//updateBy
		salesArgsList.add(date);//updateTime
		salesArgsList.add(null);//remarks
		salesArgsList.add("0");//delFlag
		
		//商品预售活动信息
		salesArgsList.add(preSalesOrder.getPreActivityId());
		salesArgsList.add(preSalesOrder.getSalesStartDate());
		salesArgsList.add(preSalesOrder.getSalesEndDate());
		salesArgsList.add(preSalesOrder.getPreStartDate());
		salesArgsList.add(preSalesOrder.getPreEndDate());
		salesArgsList.add(preSalesOrder.getActivityType());

		salesArgsList.add(null);
		salesArgsList.add(date);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add("refund");//operateType // 退款 
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		salesArgsList.add(null);
		
		// Logged before the insert so the id is recorded even if the save throws.
		LOG.fatal("商品预售出单退款,id=" + orderRefundId);
		DataBaseHelper.save(mySqlConn, "preSalesOrder.insert", salesArgsList.toArray());
		
//		预售退款 插入商品预售归还详情
		GoodsSalesDetail salesDetail = new GoodsSalesDetail();
		// The detail object is only used to obtain its numbered extra field for the row below.
		CommonUtils.goodsSalesDetailAddSerialNumber(salesDetail,0);
		// Positional arguments for "preSalesOrderDetail.insert"; their order must match its
		// placeholders.
		List<Object> saleDetailsList = new ArrayList<Object>();
		String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", connH2DB);
		saleDetailsList.add(detailId); // id
		saleDetailsList.add(orderRefundId); // salesId
		saleDetailsList.add(preSalesOrder.getId()); // preSalesOrderId
		saleDetailsList.add(null);
		saleDetailsList.add(salesInfo.getBelongGuiderId()); // belongGuiderId
		saleDetailsList.add(salesInfo.getDevelopGuiderId()); // developGuiderId
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(goodsBase.getBarCode()); // barCode
		saleDetailsList.add(goodsBase.getId()); // goodsId
		// The detail line stores the magnitude as its price, with quantity -1, so the line total
		// keeps the refund's sign; for example, -2200 is stored as 2200 x -1.
		Long dealPrice = Math.abs(realPay);
		saleDetailsList.add(dealPrice);
		saleDetailsList.add(dealPrice);
		saleDetailsList.add(dealPrice);
		saleDetailsList.add(-1L);
		saleDetailsList.add(null);
		// Stays an empty string rather than null when no guide applies.
		String guideId = "";
		if ("false".equals(Global.getPosProperties("pos.shop.container", "false")) && !StringUtils.isNullOrEmpty(salesInfo.getGuideId())) {
			guideId = salesInfo.getGuideId();
		}
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(guideId);
		saleDetailsList.add("1");
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(salesDetail.getExField19());
		saleDetailsList.add(goodsBase.getName());
		saleDetailsList.add(currentUser.getId()); // insertBy
		saleDetailsList.add(date);// insertTime
		saleDetailsList.add(currentUser.getId()); // updateBy
		saleDetailsList.add(date);// updateTime
		saleDetailsList.add(null);// remarks
		saleDetailsList.add("0");// delFlag
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);
		saleDetailsList.add(null);

		DataBaseHelper.save(mySqlConn, "preSalesOrderDetail.insert", saleDetailsList.toArray());

		//退款 给会员返还余额	
		if("memberpay".equals(refundPayWay)) { 
			Map<String,Object> map =MsMemberUtils.payForMemberCard(connH2DB,mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(), realPay, "B",
					orderRefundId, "memberpay", 0L, null, salesInfo.getGuideId(), null);
			String result = map.get("result").toString();
			if (!result.equals("SUCCESS")) {
				return JSON.toJSONString(JsonResultFactory.error(result));
			}
		}	
        
      //保存商品预售支付信息
        String paySeq = "P" + SnowIdUtils.uniqueLong();
		// Positional arguments for "salesPay.ex_field4.insert"; their order must match its
		// placeholders.
		List<Object> salePayArgsList = new ArrayList<Object>();
		salePayArgsList.add(paySeq); //id
		salePayArgsList.add(orderRefundId); //salesId
		salePayArgsList.add(orderRefundId); //payId
		salePayArgsList.add(refundPayWay); //payType
		salePayArgsList.add("1");//payState
		salePayArgsList.add(realPay);//payValue
		salePayArgsList.add(date); //payTime
		salePayArgsList.add(null); //tag
		salePayArgsList.add(currentUser.getId()); //payGuiderId
		salePayArgsList.add("preGoods"); //offlinePayInfo
		salePayArgsList.add(null); //payAccount
		salePayArgsList.add(salesInfo.getMemberId()); //payMemberId	
		salePayArgsList.add(null); //payCardId
		salePayArgsList.add(salesInfo.getMemberId()); //memberCardId
		salePayArgsList.add(Global.getContext("cycleId")); //cycleId				
		salePayArgsList.add(currentUser.getId());//insertBy
		salePayArgsList.add(date);//insertTime
		salePayArgsList.add(currentUser.getId());//updateBy
		salePayArgsList.add(date);//updateTime
		salePayArgsList.add(null);//remarks
		salePayArgsList.add("0");//delFlag
		// Only member-card refunds fill these two columns, with the amount as text and "0".
		if ("memberpay".equals(refundPayWay)) {
			salePayArgsList.add(realPay + "");
			salePayArgsList.add("0");
		} else {
			salePayArgsList.add(null);
			salePayArgsList.add(null);
		}
		salePayArgsList.add(currentUser.getCompanyId());
		salePayArgsList.add(currentUser.getOfficeId());
		salePayArgsList.add(Global.getMachineId());
		salePayArgsList.add(null);
		// Unlike the order and detail rows, the pay row goes to the local H2 database.
		DataBaseHelper.save(connH2DB, "salesPay.ex_field4.insert", salePayArgsList.toArray());
		return orderRefundId;
	}
}
