package com.belbelio.pos.exchange;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.deposit.pojo.GoodsSalesDepositPojo;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.promotion.GoodsTicket;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.h2.util.StringUtils;

public class GoodsSalesRefundExchangeUtils {
	
	/**
	 * 生成退货时原单明细信息
	 * @param isDepoistOrderReturnFlag 是否时预定单退货
	 */
	private static List<GoodsSalesDetail> genGoodsSalesDetailOriForRefund(Connection conn, Connection mySqlConn , String salesNo, boolean isDepoistOrderReturnFlag) throws Exception {
		if( mySqlConn == null ){
			mySqlConn = DataBaseHelper.getMysqlConn();
		}
		List<GoodsSalesDetail> goodsSalesDetailListOri = null;
		// Without a network connection this throws before any query is run.
		if(Global.networkCheck()) {
			//验证网络
			//获取原有售卖单的明细信息
			goodsSalesDetailListOri =  DataBaseHelper.queryAll(mySqlConn,GoodsSalesDetail.class,"GoodSalesDetailsBySaleNo.query.new" , new Object[]{ salesNo });
		} else {
			throw new Exception("网络异常，必须连接网络才能退换货");
		}
		// If MySQL has no lines for this sale, the local database is used instead.
		if (goodsSalesDetailListOri==null || goodsSalesDetailListOri.isEmpty()) {
		    goodsSalesDetailListOri=DataBaseHelper.queryAll(conn,GoodsSalesDetail.class,"GoodSalesDetailsBySaleNo.query.new" , new Object[]{ salesNo });
		}
		//获取已经退换货过的明细
		List<GoodsSalesDetail> goodsSalesDetailReturnListLocal = DataBaseHelper.queryAll(conn,GoodsSalesDetail.class,"GoodSalesDetailsReturnNum.query.new" , new Object[]{ salesNo });
		List<GoodsSalesDetail> goodsSalesDetailReturnListMysql = DataBaseHelper.queryAll(mySqlConn,GoodsSalesDetail.class,"GoodSalesDetailsReturnNum.query.new" , new Object[]{ salesNo });
		//按明细id统计已经退货的数量
		Map<String,GoodsSalesDetail> map = new HashMap<>();
		// Returned quantities are keyed by detail id. Local rows go in first, so a MySQL row with
		// the same detail id is ignored and is not counted twice.
		if(null!=goodsSalesDetailReturnListLocal&&!goodsSalesDetailReturnListLocal.isEmpty()){
			for (GoodsSalesDetail item : goodsSalesDetailReturnListLocal) {
				map.put(item.getDetailId(),item);
			}
		}
		if(null!=goodsSalesDetailReturnListMysql&&!goodsSalesDetailReturnListMysql.isEmpty()){
			for (GoodsSalesDetail item : goodsSalesDetailReturnListMysql) {
				if( !map.containsKey(item.getDetailId())){
					map.put(item.getDetailId(),item);
				}
			}
		}
    String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
		for (GoodsSalesDetail item : goodsSalesDetailListOri) {
		    if ("true".equals(securityCodeFlag)) {
		      GoodsBottomCodeUtils.setBottomCodeByDetail(item);
		    }
			// A missing original price defaults to the deal price.
			if (StringUtils.isNullOrEmpty(item.getOriDealPrice())) {
			  item.setOriDealPrice(String.valueOf(item.getDealPrice()));
			}

			if(!map.isEmpty()){
				for (GoodsSalesDetail itemLocal : map.values()) {
					if(item.getId().equals(itemLocal.getId())){
						//已退货总数累加
						item.setReturnToltalNum(item.getReturnToltalNum()+itemLocal.getReturnToltalNum());
						// Exchanged quantities are counted in the return total and also in the
						// exchange total.
						if ("EXCHANGE".equals(itemLocal.getSalesChannelId())) {
							item.setExchangeTotalNum(item.getExchangeTotalNum()+itemLocal.getReturnToltalNum());
						}
					}
				}
			}
		}
		//根据小票id查询相应的小票语言信息
		String collect = goodsSalesDetailListOri.stream().map(GoodsSalesDetail::getTicketId).filter(Objects::nonNull).map(id -> "'".concat(id.replace("'", "''")).concat("'")).collect(Collectors.joining(","));
		if (!StringUtils.isNullOrEmpty(collect)) {
			String sql = DataBaseHelper.getSql("findGoodsTicketById.query");
			sql = sql.replace("{0}",collect);
			List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, sql, new Object[]{});
			for (GoodsSalesDetail model : goodsSalesDetailListOri) {
				for (GoodsTicket ticket : goodsTicketList) {
					// The first ticket with a matching id sets the name and class.
					if (ticket.getId().equals(model.getTicketId())) {
						model.setGoodsName(ticket.getName());
						model.setClassId(ticket.getClassId());
						break;
					}
				}
			}
		}
		//预定单退货时补充提货明细
		if (isDepoistOrderReturnFlag) {
			List<GoodsSalesDepositPojo> pojoList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositPojo.class,
					"GoodSalesDetailsBySaleNo.queryPickDetail", new Object[]{ salesNo });
			for (GoodsSalesDepositPojo pojo : pojoList) {
				for (GoodsSalesDetail detail : goodsSalesDetailListOri) {
					if (pojo.getSalesDetailId().equals(detail.getId())) {
						// When the quantities differ, the pick number is recomputed as sold minus
						// deposited, e.g. 5 sold and 2 deposited gives 3.
						if (pojo.getSalesNumber() != detail.getSalesNumber()) {
							pojo.setPickNumber(Long.valueOf(detail.getSalesNumber() - pojo.getDepositNumber()).intValue());
						}
						detail.setDepositPojo(pojo);
					}
				}
			}
		}
		return goodsSalesDetailListOri;
	}

}
