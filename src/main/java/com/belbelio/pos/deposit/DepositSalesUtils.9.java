package com.belbelio.pos.deposit;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.msmember.MsSendGoodsOrderDef;
import com.belbelio.pos.promotion.GoodsDetailValue;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Helpers for the deposit and pick-up screens: they find sales orders that can still be deposited,
 * split deposit quantities across sale lines, and check medium-unit multiples.
 */
public class DepositSalesUtils {
	/** LOGGER */
	private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);

	/**
	 * 
	 * 查询销售单取货取消寄存前一步查询销售单
	 *
	 * @param showCurrentMachine 是否查询本机数据
	 * @param officeId 销售机器号
	 * @param salesNo 销售单号
	 * @param msCondition 会员查询条件
	 * @param goodsCondition 商品查询条件
	 * @param beginTime 开始日期
	 * @param endTime 结束日期
	 * @param pageNo 页码
	 * @param pageSize 页面数据条目
	 * @return 销售单列表JSON字符串
	 */
	public static String queryGoodsSalesInfo(boolean showCurrentMachine, String officeId, String salesNo,
			String msCondition, String goodsCondition, String beginTime, String endTime, int pageNo, int pageSize) {
		Connection conn = null;
		Connection mysqlConn = null;
		String msAll = "";
		String goodsAll = "";
		String salesNoAll = "";

		try {
			// Anything other than the exact string "true" is treated as an error message and
			// returned to the caller before any connection is opened.
			String retMsg = Global.checkMachineDate();
    		if(!"true".equals(retMsg)) {
    			return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
    		}

			//本地H2库连接
			conn = DataBaseHelper.getLocalH2DBConn();

			//查询销售单会员信息空
			if (StringUtils.isNullOrEmpty(msCondition)) {
				msAll = "ALL";
			}
			//查询商品条件空
			if (StringUtils.isNullOrEmpty(goodsCondition)) {
				goodsAll = "ALL";
			} else{
				// The goods filter is wrapped for LIKE matching, so "abc" becomes "%abc%". The
				// "ALL" markers are passed as query parameters so the query can skip an empty
				// filter.
				goodsCondition = "%" + goodsCondition + "%";
			}
			//查询销售单号为空
			if (StringUtils.isNullOrEmpty(salesNo)) {
				salesNoAll = "ALL";
			}

			Map<String, Object> map;
			List<GoodsSales> goodsSalesList = new ArrayList<GoodsSales>();
			
			// When other machines' data is wanted, the local H2 connection is closed and replaced,
			// so every query below runs against MySQL.
			if (!showCurrentMachine) {
				DbUtils.close(conn);
				conn = DataBaseHelper.getMysqlConn();
			}
			if (StringUtils.isNullOrEmpty(salesNo)) {
				//销售号为空，会员条件不为空
				if (!"ALL".equals(msAll)) {
					String minDate = getDepositMinTime();
					String minDateAll = "";
					// With no minimum deposit time, the "ALL" marker is passed and the current
					// time only fills the parameter slot.
					if (StringUtils.isNullOrEmpty(minDate)) {
						minDateAll = "ALL";
						minDate = Global.getCurDateTime();
					}
					goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
							"goodsSalesRemoteByDepositByMsCondition.query", new Object[] { msCondition, msCondition,
									officeId, minDateAll, minDate });

				} else {
					goodsSalesList = DataBaseHelper.findPage(conn, GoodsSales.class,
							"goodsSalesRemoteByDeposit.query", pageNo, pageSize, msCondition, msCondition,
							msAll, goodsCondition, goodsCondition, goodsCondition, goodsAll, officeId, beginTime,
							endTime, beginTime, endTime);
					//配置了pos.depositSales.dateNum时，剔除开始时间之前的销售单
					if (null != (Global.getPosProperties("pos.depositSales.dateNum"))
							&& !"".equals(Global.getPosProperties("pos.depositSales.dateNum"))
							&& (!StringUtils.isNullOrEmpty(salesNo) || !"ALL".equals(msAll))
							&& (!goodsSalesList.isEmpty()) && !StringUtils.isNullOrEmpty(beginTime)) {

						Iterator<GoodsSales> sales = goodsSalesList.iterator();
						while (sales.hasNext()) {
							GoodsSales item = sales.next();

							//销售创建时间
							if (item.getCreateDate().before(Global.famatString2Date(beginTime))) {

								sales.remove();
							}
						}
					}
				}
			} else {
				String minDate = getDepositMinTime();
				String minDateAll = "";
				if (StringUtils.isNullOrEmpty(minDate)) {
					minDateAll = "ALL";
					minDate = Global.getCurDateTime();
				}
				goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
						"goodsSalesRemoteBySalesNoByDeposit.query", new Object[] { salesNo, salesNoAll, officeId,
								minDateAll, minDate });
			}

			//按照输入条件查询销售单信息不为空
			if (!goodsSalesList.isEmpty()) {
				String startTime = beginTime;
				// The last element of the result supplies the time bound. Its createDate,
				// formatted as yyyy-MM-dd HH:mm:ss, replaces beginTime as the only parameter of
				// the refund and self-pay queries.
				GoodsSales firstSale = goodsSalesList.get(goodsSalesList.size() - 1);
				
				if(null != firstSale){
					 SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					 startTime = format.format(firstSale.getCreateDate());
				}
				
				String salesIds = DepositSalesUtils.buildInCondByList(goodsSalesList);
				//查询这些销售单对应的退货单
				//根据销售单依次查找退货表ori_sales_no销售单号
				String sql = DataBaseHelper.getSql("goodsSalesRefundsBySalesNo.query");		
				StringBuffer buffer = new StringBuffer("ori_sales_no in (");
				buffer.append(salesIds);
				String temp = buffer.toString();
				String salesIdsSql = temp + ")";
				
				// The IN list is spliced into the SQL text at "{0}". Only the start time is bound
				// as a parameter.
				sql = sql.replace("{0}", salesIdsSql);
				List<GoodsSales> goodsSalesRefundList = DataBaseHelper.queryAll(conn, GoodsSales.class,
						sql, new Object[] {startTime});
				
				//判断是否勾选了查询本机，如果是true，需要再查询远程库
				if (showCurrentMachine) {
					// The MySQL connection is opened at most once and reused by the self-pay
					// lookup. The finally block closes it.
					if(null == mysqlConn){
						mysqlConn = DataBaseHelper.getMysqlConn();
					}
					//远程库中的退货单
					List<GoodsSales> remoteGoodsSalesRefundList = DataBaseHelper.queryAll(mysqlConn, GoodsSales.class, sql, new Object[] {startTime});
					
					// Remote refunds whose id already appears in the local result are dropped
					// first, so each refund is merged only once.
					if (null != remoteGoodsSalesRefundList && !remoteGoodsSalesRefundList.isEmpty()) {
						for (GoodsSales refund : goodsSalesRefundList) {
							Iterator<GoodsSales> remoteRefundsales = remoteGoodsSalesRefundList.iterator();
							while (remoteRefundsales.hasNext()) {
								GoodsSales item = remoteRefundsales.next();
								if (refund.getId().equals(item.getId())) {
									//移除远程表退货单主表里已经在本地退货单主表中存在的数据
									remoteRefundsales.remove();
								}
							}
						}
					}
					
					if(null != remoteGoodsSalesRefundList && !remoteGoodsSalesRefundList.isEmpty()){
						goodsSalesRefundList.addAll(remoteGoodsSalesRefundList);
					}
				}
				
				//剔除已有退货的销售单
				if (null != goodsSalesRefundList && !goodsSalesRefundList.isEmpty()) {

					// A sale is removed when any refund's oriSalesNo equals its id, whatever
					// quantity that refund covers.
					for (GoodsSales refund : goodsSalesRefundList) {
						Iterator<GoodsSales> sales = goodsSalesList.iterator();
						while (sales.hasNext()) {
							GoodsSales item = sales.next();
							if (refund.getOriSalesNo().equals(item.getId())) {
								sales.remove();
							}
						}
					}
				}
				
				String salesSelfUnpaidDeposit = Global.getPosProperties("sales.self.unpaid.deposit", "false");
				//仅在查询本机且sales.self.unpaid.deposit为false时处理售自助寄存产生的销售单
				if(showCurrentMachine && "false".equals(salesSelfUnpaidDeposit) && goodsSalesList != null && goodsSalesList.size() > 0) {
					//售自助寄存产生的销售单在ExField18中为selfPayGoodsSales
					//利用这些销售单的ID从远程库中查询ExField19
					List<GoodsSales> selfGoodsSalesList = goodsSalesList.stream().filter(v -> "selfPayGoodsSales".equals(v.getExField18())).collect(Collectors.toList());
					salesIds = DepositSalesUtils.buildInCondByList(selfGoodsSalesList);
					// An empty string means no self-pay sales were found, so the remote lookup is
					// skipped.
					if(!StringUtils.isNullOrEmpty(salesIds)) {
						if(null == mysqlConn) {
							mysqlConn = DataBaseHelper.getMysqlConn();
						}
						String selfSql = DataBaseHelper.getSql("goodsSalesBySalesNo.query");
						selfSql = selfSql.replace("{0}", salesIds);
						selfGoodsSalesList = DataBaseHelper.queryAll(mysqlConn, GoodsSales.class, selfSql, new Object[] {startTime});
						if(null != selfGoodsSalesList && !selfGoodsSalesList.isEmpty()) {
							for(GoodsSales item:goodsSalesList) {
								if("selfPayGoodsSales".equals(item.getExField18())) {
									for(GoodsSales selfGoodsSales : selfGoodsSalesList) {
										if(selfGoodsSales.getId().equals(item.getId())) {
											item.setExField19(selfGoodsSales.getExField19());
										}
									}
									
								}
							}
						}
					}
				}
				
			}

			String sendHomeDepositFlag = Global.getPosProperties("send_home_deposit_flag", "1");
			//判断查询的销售单是否在送货到家表中存在还没取消的状态。如果是，则剔除检索的销售单
			if (goodsSalesList != null && goodsSalesList.size() > 0 && "1".equals(sendHomeDepositFlag)) {

				//关闭已有连接，建立新的连接去mysql中查询(送货到家保存在mysql中)
				DbUtils.close(conn);
				conn = DataBaseHelper.getMysqlConn();
				String salesIds = DepositSalesUtils.buildInCondByList(goodsSalesList);
				String sql = DataBaseHelper.getSql("goodsSales.sendHome.selectBySalesId");
				// The same IN list fills both "{0}" and "{1}" in the send-home query.
				sql = sql.replace("{0}", salesIds);
				sql = sql.replace("{1}", salesIds);
				List<MsSendGoodsOrderDef> msSendGoodsOrderDefList = DataBaseHelper.queryAll(conn,
						MsSendGoodsOrderDef.class, sql, null);
				//剔除送货到家中未取消的SHSM销售单
				if(null != msSendGoodsOrderDefList && !msSendGoodsOrderDefList.isEmpty()){
					for(MsSendGoodsOrderDef msSendGoodsOrderDefes :msSendGoodsOrderDefList){
						MsSendGoodsOrderDef msSendGoodsOrderDef = msSendGoodsOrderDefes;
						Iterator<GoodsSales> it = goodsSalesList.iterator();
						while (it.hasNext()) {
							GoodsSales goodsSales = it.next();
							// Only SHSM sales that have a send-home order in a status other than
							// "cancel" are removed. Other sales stay even when a matching order
							// exists.
							if (("SHSM").equals(goodsSales.getExField1())
									&& goodsSales.getId().equals(msSendGoodsOrderDefes.getSalesId())
									&& !"cancel".equals(msSendGoodsOrderDef.getStatus())) {
								it.remove();//使用迭代器的remove()方法删除元素
							}
						}
					}
				}
			}

			map = new HashMap<String, Object>();
			map.put("goodssales", goodsSalesList);
            return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
		} catch (Exception e) {
			LOG.error("查询销售单据详情失败：", e);
            // Any failure produces the same generic error JSON. Both connections are still closed
            // in finally.
            return JSON.toJSONString(JsonResultFactory.error("查询销售单据失败"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}

			try {
				DbUtils.close(mysqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * 
	 * 组合数据库IN条件用
	 */
	public static String buildInCondByList(List<GoodsSales> conds) {
		// An empty list gives "", which callers test to skip the query.
		if (conds.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < conds.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			// Ids are quoted and comma-separated: ids A1 and B2 give 'A1','B2'.
			sb.append("'").append(conds.get(i).getId()).append("'");
		}
		return sb.toString();

	}
	
	/**
	 * 
	 * 生成组合IN条件数据
	 */
	public static String buildDepositInCondByList(List<GoodsSalesDeposit> conds) {
		if (conds.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < conds.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append("'").append(conds.get(i).getSalesNo()).append("'");
		}
		return sb.toString();

	}
	
	/**
	 * 生成差异的寄存详情
	 * @param depositDetailList 要寄存的商品详情
	 * @param saleDetailsList 对应销售单的商品详情
	 * @param stockFlag true时返回扣除寄存数量后剩余的商品数量
	 * @return
	 */
	public static List<GoodsSalesDepositDetail> createPartDepositDetail(
			List<GoodsSalesDepositDetail> depositDetailList, List<GoodsSalesDepositDetail> saleDetailsList, boolean stockFlag){

		//存储不同的商品详细
		List<GoodsSalesDepositDetail> goodsSalesDepositDetails = new ArrayList<GoodsSalesDepositDetail>();

		//按商品ID汇总销售数量，key为商品ID，value为销售数量合计
		HashMap<String, Long> updateStockMap = new HashMap<>();
		// In stock mode, sale quantities are first summed per goods id. For example, rows g1:3 and
		// g1:2 give g1 → 5.
		if(stockFlag) {
			for (GoodsSalesDepositDetail item : saleDetailsList) {
				String currentGoodsId = item.getGoodsId();
				long goodsSalesNumber = item.getSalesNumber();
				if (updateStockMap.get(currentGoodsId) != null) {
					//从 HashMap 中获取指定键的值
					Long beforeSalesNumber = updateStockMap.get(currentGoodsId);
					goodsSalesNumber += beforeSalesNumber;
				}
				updateStockMap.put(item.getGoodsId(),  goodsSalesNumber);
			}
		}
		
		//按要寄存的商品逐个处理
		for (GoodsSalesDepositDetail salesGoods : depositDetailList) {
			String goodsId = salesGoods.getGoodsId();
			Long depositNumber = salesGoods.getDepositNumber();

			// In split mode, the returned details are the sale rows themselves with depositNumber
			// overwritten, not copies.
			if (!stockFlag) {

				ArrayList<GoodsSalesDepositDetail> sameGoodsDetailList = new ArrayList<>();
				GoodsSalesDepositDetail currentDepositDetail = new GoodsSalesDepositDetail();
				
				//找出销售详情中同一商品的所有行
				for (GoodsSalesDepositDetail item : saleDetailsList) {
					if (item.getGoodsId().equals(goodsId)) {
						// If several rows match, the last match is kept for the single-row case.
						// If none match, a new detail carrying only the deposit number is added.
						currentDepositDetail = item;
						sameGoodsDetailList.add(item);
					}
				}
				
				//同一商品是否有多行
				boolean sameGoodFlag = false;
				if (sameGoodsDetailList.size() > 1) {
					sameGoodFlag = true;
					//按成交价升序排序
					Collections.sort(sameGoodsDetailList, new Comparator<GoodsSalesDepositDetail>() {
						@Override
						public int compare(GoodsSalesDepositDetail o1, GoodsSalesDepositDetail o2) {
							return o1.getDealPrice().compareTo(o2.getDealPrice());
						}

					});
				}
				
				Long number = 0L;
				if (sameGoodFlag) {
					//按价格从低到高依次分配寄存数量
					for (GoodsSalesDepositDetail goodsSalesDepositDetail : sameGoodsDetailList) {
						Long currentLevelNumber = goodsSalesDepositDetail.getSalesNumber();
						Long beforeNumber = number;
						number += currentLevelNumber;
						if (depositNumber <= number) {
							goodsSalesDepositDetail.setDepositNumber(depositNumber - beforeNumber);
							goodsSalesDepositDetails.add(goodsSalesDepositDetail);
							break;
						}
						goodsSalesDepositDetail.setDepositNumber(goodsSalesDepositDetail.getSalesNumber());
						goodsSalesDepositDetails.add(goodsSalesDepositDetail);
					}
				} else {
					//只有一行
					currentDepositDetail.setDepositNumber(salesGoods.getDepositNumber());
					goodsSalesDepositDetails.add(currentDepositDetail);
				}
			} else {
				// Deposited quantity is subtracted from the summed sales. A result of zero or less
				// removes the goods, so for example 5 − 4 leaves g1 → 1.
				Long goodsSalesNumber = updateStockMap.get(goodsId);
				goodsSalesNumber = goodsSalesNumber - depositNumber;
				if (goodsSalesNumber > 0) {
					updateStockMap.put(goodsId, goodsSalesNumber);
				} else {
					updateStockMap.remove(goodsId);
				}
				
			}
			
		}
		
		//剩余未寄存的数量作为新的详情返回
		if (stockFlag && updateStockMap.size() > 0) {

			//entrySet将map中的每个键值对转换成集合中一个条目，foreach遍历
			for (Map.Entry<String, Long> entry : updateStockMap.entrySet()) {
				
				//每次遍历集合中的一个条目，就去建立一个详情信息
				GoodsSalesDepositDetail detail = new GoodsSalesDepositDetail();
				// The leftover entries are new details that carry only goodsId and salesNumber.
				detail.setGoodsId(entry.getKey());
				detail.setSalesNumber(entry.getValue());
				goodsSalesDepositDetails.add(detail);
			}
		}
		
		return goodsSalesDepositDetails;
		
	}
	
	
	/**
	 * 检查商品信息中设置中等单位包装件的数量是否是其规定的包装件含量的倍数
	 * 
	 * @param salesGoodsList 销售、寄存或取货的详情
	 * @param flag 1是销售 2是寄存 其他是取货
	 * @param salesId 寄存单ID，会被详情中的salesId覆盖
	 * @return 校验不通过的提示信息
	 */
	public static String mediumUnitMultipleLimit(List<GoodsSalesDepositDetail> salesGoodsList, String flag, 
			String salesId) {
		Connection connH2DB = null;
		Connection mySqlConn = null;
		String info = "";
		StringBuilder infoBuilder = new StringBuilder("");
		String depositOperate = "寄存";
		//考虑到同一种商品有不同规格的粒度，此处需要统一汇总后进行验证
		//key为商品ID，value为数量合计
		Map<String, Long> sameGoodsMap = new HashMap<String, Long>();
		//存储剩余寄存的数量--key为商品ID，value为剩余寄存数量
		Map<String, Long> sameGoodsPickMap = new HashMap<String, Long>();
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();

			//按商品汇总数量
			for (GoodsSalesDepositDetail detail : salesGoodsList) {
				String goodsId = detail.getGoodsId();
				// salesId is overwritten on each row, so the pick-up detail query uses the last
				// row's salesId.
				salesId = detail.getSalesId();
				Long number = 0L;
				
				//销售
				if ("1".equals(flag)) {
					number = detail.getSalesNumber();
					//寄存
				} else if ("2".equals(flag)) {

					number = detail.getDepositNumber();
					// In deposit and pick-up modes, rows without a quantity are skipped rather
					// than counted as zero.
					if (null == number) {
						continue;
					}
					//取货
				} else {
					depositOperate = "取货";
					number = detail.getPickInNumber();
					if (null == number) {
						continue;
					}
				}
				// Quantities of the same goods across several lines are summed, so the multiple
				// check applies to the total.
				if (null != sameGoodsMap.get(goodsId)) {
					number += sameGoodsMap.get(goodsId);
				}
				sameGoodsMap.put(goodsId, number);
			}
			//计算寄存单剩余寄存的数量---剩余寄存数量=商品寄存数量-已取货数量
			//判断取货时才加
			if ("取货".equals(depositOperate)) {
				
				//根据寄存单ID查询寄存单详情
				List<GoodsSalesDepositDetail> depositDetailList = DataBaseHelper.queryAll(mySqlConn,
						GoodsSalesDepositDetail.class, "DepositGoodSalesDetail.queryBySalesId",
						new Object[] { salesId });
				
				for (GoodsSalesDepositDetail detail : depositDetailList) {
					String goodsId = detail.getGoodsId();
					Long depositNumber = detail.getSalesNumber();
					Long pickNumber = null == detail.getPickNumber() ? 0L : detail.getPickNumber();
					//剩余寄存数量=寄存数量-已取货数量
					Long surplusNumber = depositNumber - pickNumber;
					
					if (null != sameGoodsPickMap.get(goodsId)) {
						surplusNumber += sameGoodsPickMap.get(goodsId);
					}
					
					sameGoodsPickMap.put(goodsId, surplusNumber);
				}
			}

			//按品类编码前缀限制
			String limitByKind = Global.getPosProperties("pos.mediumUnitMultiple.brandLimit", "");
			if (!StringUtils.isNullOrEmpty(limitByKind)) {
				GoodsDetailValue goodsDetail;
				for (Map.Entry<String, Long> entry : sameGoodsMap.entrySet()) {
					String goodsId = entry.getKey();
					Long number = entry.getValue();
					goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query",
							new Object[] { goodsId });
					// Goods with no medium unit or a unit of 1 are never limited.
					if (null != goodsDetail.getMediumUnitNum() && goodsDetail.getMediumUnitNum() != 1) {
						String kindCode = goodsDetail.getKindCode();
						String[] kindCodeList = limitByKind.split(",");
						for (String code : kindCodeList) {
							
							// A configured code matches when it is a prefix of the goods' kind
							// code. After the first match that produces a message, no further
							// codes are checked for that goods.
							if (kindCode.indexOf(code, 0) == 0) {
								
								Long mediumUnitNum = goodsDetail.getMediumUnitNum();
								//数量不是包装件含量的整数倍则记录返回
								//flag为3时，仅在剩余寄存数量是包装件含量的整数倍时记录
								if (number % mediumUnitNum != 0 
										&& (!"3".equals(flag) || sameGoodsPickMap.get(goodsId) % mediumUnitNum == 0)) {
									infoBuilder.append(
											"[" + goodsDetail.getName() + " | " + goodsDetail.getBarCode() + "] 的"
													+ depositOperate + "数量为" + number + "，不是包装件含量"
													+ mediumUnitNum + "的倍数，不允许" + depositOperate + ";");
									break;
								}
							}
						}
					}
				}
			}
			
			if (!(StringUtils.isNullOrEmpty(infoBuilder.toString()))) {
				info = infoBuilder.toString();
			}
		} catch (SQLException e) {
			LOG.error("校验寄存和取货是否按商品中等单位件含量倍数失败：", e);
		} finally {
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
			//任何异常都返回已有的提示信息
			return info;
		}
	}
	
	/**
	 * 检查商品信息中设置中等单位包装件的数量是否是其规定的包装件含量的倍数
	 * 
	 * @param depositDetailListJson 寄存详情的json
	 * @param flag 寄存 取货flag
	 * @return
	 */
	public static String mediumUnitLimit(String depositDetailListJson, String flag) {
		List<GoodsSalesDepositDetail> depositDetailList =
				JSON.parseArray(depositDetailListJson, GoodsSalesDepositDetail.class);
		
		String info = mediumUnitMultipleLimit(depositDetailList, flag, "");
		// The result is always wrapped as success. An empty data string means every quantity
		// passed, and any text lists the failing goods.
		return JSON.toJSONString(JsonResultFactory.success("寄存不满足中等单位倍数条件", info));
	}

}
