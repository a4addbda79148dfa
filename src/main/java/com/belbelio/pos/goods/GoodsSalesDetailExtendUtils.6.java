package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.enums.BottomCodeVerifyModeEnum;
import com.belbelio.pos.goods.enums.RuleDispatchVerifyModeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Anti-counterfeit (bottom code) validation helpers for sales: single-item and batch checks
 * against the POS service, and conversion of deposit goods into sales goods lines.
 */
public class GoodsSalesDetailExtendUtils {

	private static Logger LOG = LogManager.getLogger(GoodsSalesDetailExtendUtils.class);
	
	/**
	 * 校验当前商品防伪码有效性
	 * @param goodsId
	 * @param bottomCode
	 * @param refundFlag 是否销售退货标志
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, String> checkValidBottomCodeByPos(String goodsId,String bottomCode,boolean refundFlag) throws Exception{
		try {
			// The defaults of 5 and 10 are replaced only when the config value is non-empty and
			// numeric. A blank or non-numeric setting keeps the default.
			int socketTimeout = 5;
			int connectTimeout = 10;
			String socketTimeoutString = Global.getPosConfigEnv("pos.http.config","checkCode.http.request.socketTimeout",null);
			String connectTimeoutString = Global.getPosConfigEnv("pos.http.config","checkCode.http.request.connectTimeout",null);
			if(!StringUtils.isNullOrEmpty(socketTimeoutString) && StringUtils.isNumber(socketTimeoutString)){
				socketTimeout = Integer.parseInt(socketTimeoutString);
			}
			if(!StringUtils.isNullOrEmpty(connectTimeoutString) && StringUtils.isNumber(connectTimeoutString)){
				connectTimeout = Integer.parseInt(connectTimeoutString);
			}
			// There must be a current user in the global context, because its office id is sent as
			// shopId.
			User currentUser = (User)Global.getContext("currentUser");
			Map<String, Object> map = new HashMap<>();
			map.put("goodsId",goodsId);
			map.put("securityCode",bottomCode);
			map.put("shopId",currentUser.getOfficeId());
			map.put("refundFlag",refundFlag);
			String resultInter = HttpClientUtils.postMethod("checkValidBottomCode",map,socketTimeout, connectTimeout);
			LOG.error("防伪码有效性校验:socketTimeout="+socketTimeout+",connectTimeout="+connectTimeout);
			LOG.error("防伪码有效性校验:"+resultInter);
			BodyContext<Map<String, String>> pkg =  JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {});
			// Any return code other than "0000" counts as a service failure, and the service's
			// message becomes the exception text.
			if(!"0000".equals(pkg.getPackageHead().getReturnCode())){
				throw  new Exception(pkg.getPackageHead().getReturnMsg());
			}
			Map<String, String> result = pkg.getPackageBody();
			// A null body, or a successFlag other than "false", counts as passing.
			if(null!=result&&"false".equals(result.get("successFlag"))){
				// A failure in WEAK verify mode is raised as ArmException.
				// checkSalesValidBottomCode turns that into a success result tagged WEAK, so it
				// warns the user instead of blocking the sale.
				if(BottomCodeVerifyModeEnum.WEAK.name().equals(result.get("verifyMode"))) {
					throw new ArmException(result.get("message"));
				}
				throw new Exception(result.get("message"));
			}
			return result;
		} catch (ArmException e) {
			throw new ArmException(e.getMessage());
		}catch (Exception e) {
			LOG.error("校验防伪码有效性失败：",e);
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 批量校验商品防伪码有效性
	 * @param batchRequest
	 * @throws Exception
	 */
	public static void checkBatchValidBottomCodeByPos(BottomCodeBatchRequest batchRequest) throws Exception {
		List<BottomCodeBatchGoodsRequest> goodsList = batchRequest.getGoodsList();
		if(CommonUtils.isEmptyForList(goodsList)) {
			return;
		}
		List<BottomCodeBatchGoodsRequest> batchGoodsList = new ArrayList<>();
		for(BottomCodeBatchGoodsRequest goodsRequest:goodsList) {
			List<GoodsSalesDetailExtend> seriesSecurityList = goodsRequest.getSeriesSecurityList();
			if(CommonUtils.isNotEmptyForList(seriesSecurityList)) {
				// Blank security codes are dropped. A goods entry with no remaining codes is left
				// out of the batch. The request object's list is replaced in place.
				seriesSecurityList = seriesSecurityList.stream().filter(v -> !StringUtils.isNullOrEmpty(v.getSecurityCode())).collect(Collectors.toList());
				if(CommonUtils.isNotEmptyForList(seriesSecurityList)) {
					goodsRequest.setSeriesSecurityList(seriesSecurityList);
					batchGoodsList.add(goodsRequest);
				}
			}
		}
		if(CommonUtils.isEmptyForList(batchGoodsList)) {
			return;
		}
		List<BottomCodeBatchGoodsRequest> newGoodsList = new ArrayList<>();
		List<String> bottomCodeList = new ArrayList<>();
		for(BottomCodeBatchGoodsRequest goodsRequest:batchGoodsList) {
			GoodsBottomCodeUtils.setBottomCodeByDetail(goodsRequest, newGoodsList,bottomCodeList);
		}
		// Any code collected here stops the check before the remote call. The error lists those
		// codes joined by commas.
		if(CommonUtils.isNotEmptyForList(bottomCodeList)) {
			throw new Exception("下方识别序列号或防伪码不符合校验规则:\n"+bottomCodeList.stream().collect(Collectors.joining(",")));
		}
		if(CommonUtils.isEmptyForList(newGoodsList)) {
			return;
		}
		// This overwrites the caller's goods list with the converted entries before the request is
		// sent.
		batchRequest.setGoodsList(newGoodsList);
		try {
			LOG.error("校验防伪码有效性失败：batchRequest={}",JSON.toJSONString(batchRequest));
			String resultInter = HttpClientUtils.postMethod("checkBatchValidBottomCodeByPos",batchRequest);
			BodyContext<Map<String, String>> pkg =  JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {});
			LOG.error("校验防伪码有效性失败：pkg={}",JSON.toJSONString(pkg));
			if(!"0000".equals(pkg.getPackageHead().getReturnCode())){
				throw  new Exception(pkg.getPackageHead().getReturnMsg());
			}
			Map<String, String> result = pkg.getPackageBody();
			if(null!=result&&"false".equals(result.get("successFlag"))){
				if(BottomCodeVerifyModeEnum.WEAK.name().equals(result.get("verifyMode"))) {
					throw new ArmException(result.get("message"));
				}
				throw new Exception(result.get("message"));
			}
		} catch (ArmException e) {
			throw new ArmException(e.getMessage());
		}catch (Exception e) {
			LOG.error("校验防伪码有效性失败：",e);
			throw new Exception(e.getMessage());
		}
	}
	
	/**
     * 防伪码校验
     * @param salesInfoJson
     * @param salesGoodsListJson
     * @param depositGoodsListJson
     * @return
     */
	public static String checkSalesValidBottomCode(String salesInfoJson,String salesGoodsListJson,String depositGoodsListJson) {
		String errorMsg = null;
		try {
			//销售单基本信息
			GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
			// The error is returned only when both lists are empty. A non-empty sales list takes
			// precedence, and the deposit list is then ignored.
			if(StringUtils.isNullOrEmpty(salesGoodsListJson) && StringUtils.isNullOrEmpty(depositGoodsListJson)){
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			List<GoodsSalesDetail> salesGoodsList = null;
			if(!StringUtils.isNullOrEmpty(salesGoodsListJson)){
				salesGoodsList = JSON.parseArray(salesGoodsListJson,GoodsSalesDetail.class);			}else{
				// This can return null or an empty list, for example when no deposit line has a
				// positive pick-in number. Line 165 handles both.
				salesGoodsList = changeDepositGoodsToSalesGoods(depositGoodsListJson);
			}
			if(null==salesGoodsList||salesGoodsList.size()<=0){
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
            // Without security details on the sales info, no check runs and the method reports
            // success.
            if(null!=salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()&&salesInfo.getGoodsSalesDetailSecurityList().size()>0){
				//设置商品防伪码信息（包括商品的识别序列号）
				Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
				// Collectors.groupingBy rejects null keys, so every sales line needs a goodsId
				// here.
				Map<String,List<GoodsSalesDetail>> salesGoodsMap = salesGoodsList.stream().collect(Collectors.groupingBy(GoodsSalesDetail::getGoodsId));
				for(GoodsSalesDetail goodsItem:salesGoodsList){
					GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem, salesInfo,allDetailExtendMap);
				}
				//识别序列号或防伪码重复性校验
				if(allDetailExtendMap.size()>0){
					List<BottomCodeBatchGoodsRequest> goodsList = new ArrayList<>();
					StringBuilder builder = new StringBuilder();
					List<String> bottomCodeList = new ArrayList<>();//防伪码
					List<String> extendGoodsIdList = new ArrayList<>();//包含识别序列号的商品
					for(Map.Entry<String, List<GoodsSalesDetailExtend>> entry:allDetailExtendMap.entrySet()){
						List<GoodsSalesDetailExtend> extendInfo = entry.getValue();
						List<GoodsSalesDetailExtend> seriesSecurityList = new ArrayList<GoodsSalesDetailExtend>();
						for(GoodsSalesDetailExtend salesDetailExtend : extendInfo){//拿到每一个商品的防伪码明细列表
							//防伪码不为空 并且 防伪码和特殊码不一致
                            if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                // A code that equals the item's special bottom code (ignoring
                                // case) is neither de-duplicated nor sent for validation.
                                if(StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                        ||(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) &&
                                        !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode()))){
								// Duplicates are found across all goods after lower-casing. For
								// example, "AB12" followed by "ab12" keeps the first and reports
								// the second.
								if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())){
									builder.append(salesDetailExtend.getGoodsName()+"【"+salesDetailExtend.getSecurityCode()+"】\n");
								}else{
									bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
									if(!extendGoodsIdList.contains(salesDetailExtend.getGoodsId())){
										extendGoodsIdList.add(salesDetailExtend.getGoodsId());
									}
									seriesSecurityList.add(salesDetailExtend);
								}
							}
						  }
						}
						if(!seriesSecurityList.isEmpty()){
							BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
							goodsRequest.setGoodsId(entry.getKey());
							goodsRequest.setSeriesSecurityList(seriesSecurityList);
							if(salesGoodsMap.containsKey(entry.getKey())) {
								List<GoodsSalesDetail> details = salesGoodsMap.get(entry.getKey());
								if(CommonUtils.isNotEmptyForList(details)) {
									// Bar code and brand come from the first sales line with this
									// goodsId.
									goodsRequest.setBarCode(details.get(0).getBarCode());
									goodsRequest.setBrandId(details.get(0).getBrandId());
								}
							}
							goodsList.add(goodsRequest);						
						}
					}
					// Duplicates are reported before any remote call, so nothing is sent while any
					// duplicate exists.
					if(builder.length()>0) {
						return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码重复:\n"+builder));
					}
					if(CommonUtils.isNotEmptyForList(goodsList)) {
						//通过pos进行校验
						User currentUser = (User)Global.getContext("currentUser");
						BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
						batchRequest.setGoodsList(goodsList);
						batchRequest.setShopId(currentUser.getOfficeId());
						try {
							checkBatchValidBottomCodeByPos(batchRequest);
						} catch (ArmException e) {//符合弱校验规则
							// In weak mode the result is success, carrying the service message and
							// the WEAK mode name.
							return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), RuleDispatchVerifyModeEnum.WEAK.name()));
						}catch(Exception exception) {
							LOG.error("防伪码校验失败！",exception);
							return JSON.toJSONString(JsonResultFactory.error(exception.getMessage()));
						}
					}
				}
			}
			return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功"));
		} catch (Exception e) {
			errorMsg = e.getMessage();
			LOG.error("防伪码校验失败！",e);
			return JSON.toJSONString(JsonResultFactory.error("防伪码校验失败:"+errorMsg));
		}
	}
	
	/**
	 * 定金商品转换为销售商品
	 * @param depositGoodsListJson
	 * @return
	 * @throws Exception
	 */
	private static List<GoodsSalesDetail> changeDepositGoodsToSalesGoods(String depositGoodsListJson) throws Exception{
		List<GoodsSalesDetail> salesGoodsList = null;
		List<GoodsSalesDepositDetail> depositDetailList = JSON.parseArray(depositGoodsListJson, GoodsSalesDepositDetail.class);
		if(CommonUtils.isNotEmptyForList(depositDetailList)) {
			salesGoodsList = new ArrayList<>();
			for(GoodsSalesDepositDetail depositDetail : depositDetailList) {
				// Only deposit lines with a positive pick-in number become sales lines, and that
				// number becomes the sales quantity.
				if(null!=depositDetail.getPickInNumber() && depositDetail.getPickInNumber()>0) {
					GoodsSalesDetail salesDetail = new GoodsSalesDetail();
					salesDetail.setGoodsId(depositDetail.getGoodsId());
					salesDetail.setGoodsCode(depositDetail.getGoodsCode());
					salesDetail.setBarCode(depositDetail.getBarCode());
					salesDetail.setGoodsName(depositDetail.getGoodsName());
					salesDetail.setSalesId(depositDetail.getSalesId());
					salesDetail.setSalesNo(depositDetail.getSalesNo());
					salesDetail.setSalesPrice(depositDetail.getSalesPrice());
					salesDetail.setDealPrice(depositDetail.getDealPrice());
					salesDetail.setSecurityCodeFlag(depositDetail.getSecurityCodeFlag());
					salesDetail.setUseSrmFlag(depositDetail.getUseSrmFlag());
					salesDetail.setSalesNumber(depositDetail.getPickInNumber());
					salesDetail.setTicketId(depositDetail.getTicketId());
					salesDetail.setBrandId(depositDetail.getBrandId());
					salesDetail.setKindId(depositDetail.getKindId());
					salesDetail.setSpecialBottomCode(depositDetail.getSpecialBottomCode());
					salesDetail.setCheckBottomCode(depositDetail.getCheckBottomCode());
					salesDetail.setCheckRegularExpression(depositDetail.getCheckRegularExpression());
					salesGoodsList.add(salesDetail);
				}
			}
		}
		return salesGoodsList;
	}
	
}
