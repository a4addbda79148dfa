package com.belbelio.pos.deposit;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.deposit.pojo.GoodsSalesDepositPojo;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.service.SysParam;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.h2.util.StringUtils;

public class DepositSalesUtils {
	/**
	 * 处理退货后提货
	 *
	 * @param conn                本地数据库连接
	 * @param mySqlConn           MySQL数据库连接
	 * @param salesInfo           销售信息
	 * @param toPickupDetailList  提货商品
	 * @param bussinessType       业务类型
	 * @param wholeFlag           退货提货标记
	 * @throws Exception
	 */
	public static void refundPickType(Connection conn, Connection mySqlConn, GoodsSales salesInfo, List<GoodsSalesDetail> toPickupDetailList, String bussinessType, String wholeFlag) throws Exception {
		// Throws before any write when there is no deposit record, the deposit is already marked
		// OK, the payment status is not "1" or no items are selected. All writes go through
		// mySqlConn.
		User currentUser = (User) Global.getContext("currentUser");
		GoodsSalesDeposit salesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{salesInfo.getSalesNo()});
		if (salesDeposit == null) {
			throw new Exception("未查询到寄存单据");
		}
		if ("OK".equals(salesDeposit.getSalesFlag())) {
			throw new Exception("寄存商品已提取完！");
		}
		// Payment status is looked up locally first, then in MySQL by sales number plus the date
		// taken from it, then by sales number alone. If none of them finds a sale, the payment
		// check is skipped.
		GoodsSales salesInfoPayStatus = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesInfo.getSalesNo()});

		if (null ==  salesInfoPayStatus) {
			String creatDate = CommonUtils.getSubstringDate(salesInfo.getSalesNo());
			if (! StringUtils.isNullOrEmpty(creatDate)) {
				salesInfoPayStatus = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesBySalesNoAndCreatDate.queryOne", new Object[]{salesInfo.getSalesNo(), creatDate, creatDate});
			}

			if (null ==  salesInfoPayStatus) {
				salesInfoPayStatus = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesInfo.getSalesNo()});
			}
		}

		if (null != salesInfoPayStatus && !"1".equals(salesInfoPayStatus.getPayStatus())) {
			throw new Exception("寄存商品支付未成功，不能取货！");
		}
		if (toPickupDetailList != null && toPickupDetailList.size() > 0) {
			Map<String, Long> goodsDealPriceMap = new HashMap();
			List<GoodsSalesDepositDetail> goodsSalesDepositDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositDetail.class, "DepositGoodsalesDetails.query", new Object[]{salesInfo.getSalesNo()});
			if (CollectionUtils.isEmpty(goodsSalesDepositDetailList)) {
				throw new Exception("提货明细找不到！");
			}
			for (GoodsSalesDepositDetail goodsSalesDepositDetail : goodsSalesDepositDetailList) {
				// The key is goodsId + "=" + detail id, for example "G01=17". The lookup further
				// down must build the same key or it throws for a missing deal price.
				goodsDealPriceMap.put(goodsSalesDepositDetail.getGoodsId() + "=" + goodsSalesDepositDetail.getId(), goodsSalesDepositDetail.getDealPrice());
			}
			long pickInNum = 0;
			String date = Global.getCurDateTime();
			Long pickAmount = 0L;
			List<GoodsDepositLimitByCode> limitByKinds =  new ArrayList<>();
			List<GoodsDepositLimitByCode> limitByBrands =  new ArrayList<>();
			Map<String, Long> brandLimitMap = new HashMap<>();
			Map<String, Long> kindLimitMap = new HashMap<>();
			List<GoodsDepositLimitByCode> updateLimitByCode =  new ArrayList<>();
			for (GoodsSalesDetail goodsItem : toPickupDetailList) {
				GoodsSalesDepositPojo depositPojo = goodsItem.getDepositPojo();
				if (null == depositPojo) {
					throw new Exception("退货信息不存在");
				} else if (0 ==  depositPojo.getDepositReturnNo()) {
					continue;
				}
				Long pickedNum  = getGoodsPickNum(mySqlConn, salesInfo.getSalesNo(), goodsItem.getId());
				// The requested quantity may not exceed the sold count minus what is already
				// picked. For example, with 5 sold and 2 picked, at most 3 may be picked.
				if (depositPojo.getDepositReturnNo() > (depositPojo.getSalesNumber() - pickedNum)) {
					throw new Exception(goodsItem.getGoodsName()+"当前提货数(" + depositPojo.getDepositReturnNo() + ")超出寄存未提货数("+(depositPojo.getSalesNumber() - pickedNum) +")");
				}
				Long pickNum = depositPojo.getDepositReturnNo();
				pickInNum += depositPojo.getDepositReturnNo();
				int iResult = 0;
				// The detail update must touch at least one row, otherwise the whole pickup is
				// rejected.
				iResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDetail.updateNew"
						, pickNum
						, currentUser.getId(), Global.getCurDateTime(), goodsItem.getId(), goodsItem.getSalesNo(), goodsItem.getId());
				if (iResult <= 0) { // 更新条数为零 异常
					throw new Exception("未找到需要更新的寄存商品记录");
				}
				// 寄存额度
				GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{salesDeposit.getSalesdepartId()});

				// Adds quantity times deal price, for example 3 × 1200 = 3600. The sum is later
				// taken off the overall deposit limit as a negative amount.
				pickAmount = pickAmount + (depositPojo.getDepositReturnNo() * goodsItem.getDealPrice());

				// Values are positional and must match the placeholders of
				// goodssalesdepositpick.insert, so the nulls keep their slots.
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
				// This check runs after the goods id is added but before the insert, so a missing
				// id stops the item before anything is saved for it.
				if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
					throw new Exception("提货商品有修改变更，请重新登录POS");
				}
				pickDetailsList.add(depositPojo.getDepositReturnNo()); // 提货数量
				pickDetailsList.add(goodsItem.getSalesPrice());//销售单价
				Long detailPrice = goodsDealPriceMap.get(goodsItem.getGoodsId() + "=" +goodsItem.getId());
				if (null == detailPrice) {
					throw new Exception("提货商品成交价格为空");
				}
				pickDetailsList.add(detailPrice);// 成交单价
				pickDetailsList.add("0");//提货完成状态
				pickDetailsList.add(null);//提货完成时间
				pickDetailsList.add(currentUser.getId());
				pickDetailsList.add(date);
				pickDetailsList.add(currentUser.getId());
				pickDetailsList.add(date);
				pickDetailsList.add("退货引起的提货");
				pickDetailsList.add("0");
				pickDetailsList.add(goodsItem.getDepositSalesReturnNo());
				pickDetailsList.add(goodsItem.getRetSalesDetailId());
				pickDetailsList.add("POS");
				pickDetailsList.add("RETURN_PICK");
				DataBaseHelper.save(mySqlConn, "goodssalesdepositpick.insert", pickDetailsList.toArray());

				// 寄存额度
				if(goodsDepositLimit != null) {
					List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn, GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[]{currentUser.getOfficeId()});
					int kindCodeLength = 0;
					if(goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() !=0) {
						for(GoodsDepositLimitByCode item: goodsDepositLimitByCodeList) {
							// Type "1" marks a brand limit. Every other type is treated as a kind
							// limit.
							if("1".equals(item.getType())) {
								limitByBrands.add(item);
							}else {
								limitByKinds.add(item);
							}
						}
					}
					SysParam param= DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query", new Object[]{"pos.depositKindLimit.level"});
					String kindCodeStr = param.getItemValue();
					kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
					// The configured level is doubled to give a prefix length. Level 2 compares
					// the first 4 characters of the kind code, and an empty value falls back to
					// level 1, which gives 2 characters.
					kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
					// Negative because picked goods release limit. For example, 3 × 1200 gives
					// -3600.
					long currentMoney = -1 * (depositPojo.getDepositReturnNo() * goodsItem.getDealPrice());
					String brandCode = null;
					if(StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) { // 未记录品牌和品类信息的返回销售表
						GoodsBrand brandInfo = DataBaseHelper.queryOne(conn, GoodsBrand.class, "goodsBrandCode.query",
								new Object[] { goodsItem.getGoodsId() });
						if (null == brandInfo) {
							throw new Exception("未找到商品的品牌信息");
						}
						brandCode = brandInfo.getCode();
					} else {
						brandCode = goodsItem.getBrandCode();
					}
					// Amounts are summed per brand code across all picked items.
					if (brandLimitMap.get(brandCode) != null) {
						long beforeMoney = brandLimitMap.get(brandCode);
						brandLimitMap.put(brandCode , currentMoney + beforeMoney);
					}else {
						brandLimitMap.put(brandCode, currentMoney);
					}
					String kindCode = null;
					if(StringUtils.isNullOrEmpty(goodsItem.getKindCode())){ // 未记录品牌和品类信息的返回销售表
						GoodsKind KindInfo = DataBaseHelper.queryOne(conn, GoodsKind.class, "goodsKindCode.query", new Object[] { goodsItem.getGoodsId() });
						if (null == KindInfo) {
							throw new Exception("未找到商品的品类信息");
						}
						kindCode = KindInfo.getCode();
					} else {
						kindCode = goodsItem.getKindCode();
					}
					// Kind codes shorter than the prefix length are not counted against any kind
					// limit.
					if(kindCode.length() >= kindCodeLength){
						kindCode = kindCode.substring(0,kindCodeLength);
						if (kindLimitMap.get(kindCode) != null) {
							long beforeMoney = kindLimitMap.get(kindCode);
							kindLimitMap.put(kindCode , currentMoney + beforeMoney);
						} else {
							kindLimitMap.put(kindCode, currentMoney);
						}
					}
				}
			}
			if (pickInNum <= 0) {
				throw new Exception("提货数量必须大于0");
			}
			if (null ==  mySqlConn) {
				mySqlConn = DataBaseHelper.getMysqlConn();
			}
			String salesStatus = "0";
			String salesFlag = "PART";
			// A wholeFlag of "1" forces completion. Otherwise the deposit counts as complete only
			// when the pick-count query returns 0.
			if ("1".equals(wholeFlag)) {
				salesStatus = "1";
				salesFlag = "WHOLE";
			} else {
				Long pickCount = (Long)DataBaseHelper.queryOneColumn(mySqlConn, "GoodsSalesDeposit.queryPickCount", new Object[]{salesInfo.getSalesNo()});
				if (0 ==  pickCount) {
					salesStatus = "1";
					salesFlag = "WHOLE";
				}
			}
			// mysql GoodsSalesDeposit 表更新
			int iResult = 0;
			iResult  = DataBaseHelper.update(mySqlConn, "GoodsSalesDeposit.update"
					,salesStatus // 取货状态 0: 部分取货 , 1: 全部取货
					, salesFlag // 标记位  OK:处理完成
					, currentUser.getId()
					, Global.getCurDateTime()
					, salesInfo.getSalesNo());
			if (iResult <= 0) { // 更新条数为零 异常
				throw new Exception("未找到需要更新的寄存记录");
			}
			subGoodsDepositLinit(mySqlConn, salesDeposit.getSalesdepartId(), -1L * pickAmount);

			if(limitByBrands != null && limitByBrands.size() != 0) {
				for(GoodsDepositLimitByCode item: limitByBrands) {
					for(Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
						if (item.getLimitCode().equals(entry.getKey())) {
							long banlanceMoney = item.getBanlanceMoney();
							long hasDepositMoney = item.getHasDepositeMoney();
							long currentMoney = entry.getValue();
							GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
							// The update works on a copy, so the queried limit rows are not
							// changed. With currentMoney at -3600, the balance rises by 3600 and
							// the deposited amount falls by 3600.
							BeanUtils.copyProperties(tempItem, item);
							tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
							tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
							updateLimitByCode.add(tempItem);
						}
					}
				}
			}
			if(limitByKinds != null && limitByKinds.size() !=0) {
				for(GoodsDepositLimitByCode item: limitByKinds) {
					for(Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
						if (item.getLimitCode().equals(entry.getKey())) {
							long banlanceMoney = item.getBanlanceMoney();
							long hasDepositMoney = item.getHasDepositeMoney();
							long currentMoney = entry.getValue();
							GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
							BeanUtils.copyProperties(tempItem, item);
							tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
							tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
							updateLimitByCode.add(tempItem);
						}
					}
				}
			}
			if(updateLimitByCode == null && updateLimitByCode.size() == 0) {
				return;
			}else {
				subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
			}
		} else {
			throw new Exception("当前没有选择提货商品！");
		}
	}

}
