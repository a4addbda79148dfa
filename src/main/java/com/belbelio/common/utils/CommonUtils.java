/*
 * Static helpers for a point-of-sale client, grouped into a few jobs. The first group sends and
 * checks SMS captchas and notices through HttpClientUtils and reads a "0000" return code from the
 * BodyContext package head. The second group uploads, deletes and downloads files on Aliyun OSS or
 * Huawei OBS, chosen by system parameters from Global. The rest are small converters and in-place
 * cleaners for dates, money, lists, member records and sales detail lines. The methods share no
 * mutable state beyond the logger and the properties and context held in Global.
 */
package com.belbelio.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.GetObjectRequest;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.entity.PreSalesOrderDetail;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberBaby;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberRelation;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketClassify;
import com.obs.services.ObsClient;
import com.obs.services.model.ObsObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class CommonUtils {

	private static Logger LOG = LogManager.getLogger(CommonUtils.class);

	/**
	 * Keys looked up with Global.getSystemParam in uploadFileOss and downloadFile; the tenant
	 * value, when non-empty, prefixes upload keys, and the platform value picks the client, where
	 * only "huawei" selects OBS.
	 */
	public static final String OSS_ENDPOINT = "oss.endpoint";
	public static final String OSS_ACCESSKEYID = "oss.accesskeyid";
	public static final String OSS_ACCESSKEYSECRET = "oss.accesskeysecret";
	public static final String OSS_BUCKET =  "oss.bucket";
	public static final String OSS_TENANT =  "oss.tenant";
	public static final String OSS_PLATFORM_KEY =  "oss.platform.type";
	public static final String OSS_PLATFORM_ALI =  "ali";
	public static final String OSS_PLATFORM_HUAWEI =  "huawei";

	public static final String OSS_POS_IMG_DIR="oss.pos.img.dir";
	public static final String OSS_MS_IMG_DIR="oss.ms.img.dir";

	/**
	 * 根据type在日期上增加天数或月数
	 *
	 * @param type
	 *            day增加天数,month增加月数,为null时按天增加
	 * @param s
	 *            开始日期(yyyy-MM-dd)
	 * @param n
	 *            增加的数量
	 * @return 计算后的日期字符串，解析失败返回null
	 */
	public static String addDate(String type, String s, int n) {
		// A new SimpleDateFormat is built on each call, so calls share no formatter. Any failure
		// (null or unparsable s) is caught and gives null. A type other than "day", "month" or
		// null leaves the date unchanged. Calendar clamps month arithmetic, so adding one month to
		// the 31st lands on the last day of a shorter month.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cd = Calendar.getInstance();
			cd.setTime(sdf.parse(s));
			if (type != null) {
				if ("day".equals(type)) {// 按天计算
					cd.add(Calendar.DATE, n);
				}
				if ("month".equals(type)) {// 按月份计算
					cd.add(Calendar.MONTH, n);
				}
			} else {// 未指定类型时按天计算
				cd.add(Calendar.DATE, n);
			}
			return sdf.format(cd.getTime());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * nextInt(100) yields 0..99, so the result is 1 for exactly `probability` of those 100 values
	 * and -1 otherwise. With probability 30, the values 0..29 give 1, which is a 30% chance. A
	 * value of 0 or less always gives -1, 100 or more always gives 1, and null fails on unboxing.
	 */
	public static int produce(Integer probability) {
		Random r = new Random();
		int n = r.nextInt(100);
		int m = -1;
		if (n < probability)
			m = 1;
		return m;
	}


	/**
	 * Sends a captcha SMS to the mobile through the remote "sendCaptcha" GET and wraps the outcome
	 * as a JsonResultFactory JSON string. Any exception is logged and ends in the generic error
	 * result after the finally block.
	 */
	public static String posSendSmsCode(String mobile) {
		if (StringUtils.isNullOrEmpty(mobile)) {
			return JSON.toJSONString(JsonResultFactory.error("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801"));
		}
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("mobile", mobile);
		String printPopDataListJson = null;
		Connection connH2DB = null;
		Connection mySqlconn = null;
		try {
			// The shop name is added only when the "arm.home.page" property is "yoka". The shop is
			// looked up first in the local H2 database, and MySQL is queried only if H2 has no
			// row.
			String node = Global.getPosPropertiesExt1("arm.home.page", "zxyuns");
			if("yoka".equals(node)) {
				String officeId = (String) Global.getContext("pos.shopId");
				connH2DB = DataBaseHelper.getLocalH2DBConn();
				Shop shop = DataBaseHelper.queryOne(connH2DB, Shop.class, "shop.query", new Object[]{officeId});
				if(null != shop){
					paramsMap.put("shopName", shop.getName());
				}else{
					// The MySQL connection is opened only on an H2 miss, so it may still be null
					// when the finally block closes it.
					mySqlconn = DataBaseHelper.getMysqlConn();
					shop = DataBaseHelper.queryOne(mySqlconn, Shop.class, "shop.query", new Object[]{officeId});
					if(null != shop){
						paramsMap.put("shopName", shop.getName());
					}
				}
			}
			printPopDataListJson = HttpClientUtils.getMethod("sendCaptcha", paramsMap);
			BodyContext resultContext = JSON.parseObject(printPopDataListJson, BodyContext.class);
			// Success needs both a package head and the return code "0000". A null response makes
			// resultContext null, which throws and falls into the catch.
			if (null != resultContext.getPackageHead() && "0000".equals(resultContext.getPackageHead().getReturnCode())) {
				return JSON.toJSONString(JsonResultFactory.success("\u77ed\u4fe1\u9a8c\u8bc1\u7801\u53d1\u9001\u6210\u529f"));
			} else {
				return JSON.toJSONString(JsonResultFactory.error("\u77ed\u4fe1\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25"));
			}

		} catch (Exception e) {
			LOG.error("\u8fdc\u7a0b\u8bf7\u6c42POP\u6570\u636e\u5931\u8d25,", e);
		} finally {
			// Each close has its own try, so a failure closing the H2 connection still lets the
			// MySQL connection close.
			try {
				DbUtils.close(connH2DB);
			} catch (Exception e) {
				LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
			}

			try {
				DbUtils.close(mySqlconn);
			} catch (Exception e) {
				LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
			}
		}
		// Reached only when the try block threw, because both branches inside it return.
		return JSON.toJSONString(JsonResultFactory.error("\u77ed\u4fe1\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25"));
	}

	public static String posSendSmsCaptcha(String json) {
		if (StringUtils.isNullOrEmpty(json)) {
			return JSON.toJSONString(JsonResultFactory.error("\u8bf7\u9009\u62e9\u6388\u6743\u4eba"));
		}
		User user = JSON.parseObject(json, User.class);
		User currentUser = (User) Global.getContext("currentUser");

		//获取手机短信验证码入参
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("mobile", user.getMobile());
		// businessType is a fixed value here. noticeParams is sent as a nested JSON string, not as
		// separate parameters.
		paramsMap.put("businessType", "captach.sms.params");
		Map<String, String> noticeParams = new HashMap<>();
		noticeParams.put("shopCode", currentUser.getShopCode());
		noticeParams.put("no", currentUser.getNo());
		paramsMap.put("noticeParams", JSON.toJSONString(noticeParams));

		String printPopDataListJson = null;
		Connection connH2DB = null;
		Connection mySqlconn = null;
		try {
			String node = Global.getPosPropertiesExt1("arm.home.page", "zxyuns");
			if("yoka".equals(node)){
				String officeId = (String) Global.getContext("pos.shopId");
				connH2DB = DataBaseHelper.getLocalH2DBConn();
				Shop shop = DataBaseHelper.queryOne(connH2DB, Shop.class, "shop.query", new Object[]{officeId});
				if(null != shop){
					paramsMap.put("shopName", shop.getName());
				}else{
					mySqlconn = DataBaseHelper.getMysqlConn();
					shop = DataBaseHelper.queryOne(mySqlconn, Shop.class, "shop.query", new Object[]{officeId});
					if(null != shop){
						paramsMap.put("shopName", shop.getName());
					}
				}
			}
			printPopDataListJson = HttpClientUtils.getMethod("sendCaptcha", paramsMap);
			BodyContext resultContext = JSON.parseObject(printPopDataListJson, BodyContext.class);
			if (null != resultContext.getPackageHead() && "0000".equals(resultContext.getPackageHead().getReturnCode())) {
				return JSON.toJSONString(JsonResultFactory.success("\u77ed\u4fe1\u9a8c\u8bc1\u7801\u53d1\u9001\u6210\u529f"));
			} else {
				return JSON.toJSONString(JsonResultFactory.error("\u77ed\u4fe1\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25"));
			}
		} catch (Exception e) {
			LOG.error("\u8fdc\u7a0b\u8bf7\u6c42POP\u6570\u636e\u5931\u8d25,", e);
		} finally {
			try {
				DbUtils.close(connH2DB);
			} catch (Exception e) {
				LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
			}

			try {
				DbUtils.close(mySqlconn);
			} catch (Exception e) {
				LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("\u77ed\u4fe1\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25"));
	}

	public static String PosCheckSmsCode(String mobile, String smsCode) {
		// Passes a null businessType, so the verify request carries only mobile and code.
		return PosCheckSmsCode(mobile, smsCode, null);
	}

	public static String PosCheckSmsCode(String mobile, String smsCode, String businessType) {
		if (StringUtils.isNullOrEmpty(mobile)) {
			return JSON.toJSONString(JsonResultFactory.error("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801"));
		}
		if (StringUtils.isNullOrEmpty(smsCode)) {
			return JSON.toJSONString(JsonResultFactory.error("\u9a8c\u8bc1\u7801\u4e3a\u7a7a\uff01"));
		}

		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("mobile", mobile);
		paramsMap.put("code", smsCode);
		// businessType is sent only when non-empty. An empty string behaves like null.
		if (!StringUtils.isNullOrEmpty(businessType)){
			paramsMap.put("businessType", businessType);
		}
		String printPopDataListJson = null;
		try {
			printPopDataListJson = HttpClientUtils.getMethod("verifyCaptcha", paramsMap);
			BodyContext resultContext = JSON.parseObject(printPopDataListJson, BodyContext.class);
			LOG.error("\u8fdc\u7a0b\u8bf7\u6c42POP\u6570\u636e\u5931\u8d25\u3002printPopDataListJson is :{},", printPopDataListJson);
			// Same success rule as the send methods: a package head present with the return code
			// "0000". Any other answer reports an invalid code.
			if (null != resultContext.getPackageHead() && "0000".equals(resultContext.getPackageHead().getReturnCode())) {
				return JSON.toJSONString(JsonResultFactory.success("\u77ed\u4fe1\u9a8c\u8bc1\u7801\u6821\u9a8c\u6210\u529f"));
			} else {
				return JSON.toJSONString(JsonResultFactory.error("\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e"));
			}

		} catch (Exception e) {
			LOG.error("\u8fdc\u7a0b\u8bf7\u6c42POP\u6570\u636e\u5931\u8d25,", e);
			printPopDataListJson = JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
		}
		// Reached only after an exception from the request or the parsing.
		return JSON.toJSONString(JsonResultFactory.error("\u9a8c\u8bc1\u7801\u6821\u9a8c\u5931\u8d25"));
	}

	/**
	 * paramsJson is parsed into a JSONObject and nested under "params", and the mobile string goes
	 * out unchanged as "mobileList" in a POST to "sendNotice". An unparsable paramsJson throws
	 * before the try and propagates.
	 */
	public static String posNotice(String mobile, String noticeCode, String paramsJson) {
		if (StringUtils.isNullOrEmpty(mobile) || StringUtils.isNullOrEmpty(noticeCode) || StringUtils.isNullOrEmpty(paramsJson)) {
			return JSON.toJSONString(JsonResultFactory.error("\u6d88\u606f\u901a\u77e5\u8bf7\u6c42\u53c2\u6570\u7f3a\u5931!"));
		}
		Map paramsMap = JSON.parseObject(paramsJson);
		Map<String, Object> methodMap = new HashMap<>();
		methodMap.put("mobileList", mobile);
		methodMap.put("noticeCode", noticeCode);
		methodMap.put("params", paramsMap);
		LOG.info("methodMap" + JSON.toJSONString(methodMap));
		try {
			String result = HttpClientUtils.postMethod("sendNotice", methodMap);
			BodyContext<Map<String, String>> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Map<String, String>>>() {
			});
			LOG.info("pkg" + JSON.toJSONString(pkg));
			// There is no null check on the package head here. A missing head throws inside the
			// try and ends in the generic failure result.
			if (pkg.getPackageHead().getReturnCode().equals("0000")) {
				return JSON.toJSONString(JsonResultFactory.success("\u901a\u77e5\u53d1\u9001\u6210\u529f"));
			} else {
				return JSON.toJSONString(JsonResultFactory.error("\u901a\u77e5\u53d1\u9001\u5931\u8d25"));
			}
		} catch (Exception e) {
			LOG.error("\u8fdc\u7a0b\u8bf7\u6c42POP\u6570\u636e\u5931\u8d25,", e);
		}
		return JSON.toJSONString(JsonResultFactory.error("\u901a\u77e5\u53d1\u9001\u5931\u8d25"));
	}

	/**
	 * Same request as the JSON-string overload, but the caller's map is used directly. Only a null
	 * map is rejected, so an empty map is still sent.
	 */
	public static String posNotice(String mobile, String noticeCode, Map<String, Object> paramsMap) {
		if (StringUtils.isNullOrEmpty(mobile) || StringUtils.isNullOrEmpty(noticeCode) || null == paramsMap) {
			return JSON.toJSONString(JsonResultFactory.error("\u6d88\u606f\u901a\u77e5\u8bf7\u6c42\u53c2\u6570\u7f3a\u5931!"));
		}

		Map<String, Object> methodMap = new HashMap<>();
		methodMap.put("mobileList", mobile);
		methodMap.put("noticeCode", noticeCode);
		methodMap.put("params", paramsMap);
		LOG.info("methodMap" + JSON.toJSONString(methodMap));
		try {
			String result = HttpClientUtils.postMethod("sendNotice", methodMap);
			BodyContext<Map<String, String>> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Map<String, String>>>() {
			});
			LOG.info("pkg" + JSON.toJSONString(pkg));
			if (pkg.getPackageHead().getReturnCode().equals("0000")) {
				return JSON.toJSONString(JsonResultFactory.success("\u901a\u77e5\u53d1\u9001\u6210\u529f"));
			} else {
				return JSON.toJSONString(JsonResultFactory.error("\u901a\u77e5\u53d1\u9001\u5931\u8d25"));
			}
		} catch (Exception e) {
			LOG.error("\u8fdc\u7a0b\u8bf7\u6c42POP\u6570\u636e\u5931\u8d25,", e);
		}
		return JSON.toJSONString(JsonResultFactory.error("\u901a\u77e5\u53d1\u9001\u5931\u8d25"));
	}

	/**
	 * Rejects an empty or null ticket list. It then mutates each caller-owned GoodsTicket, sends
	 * the list as a JSON string field "goodsTickets" with the two codes in a POST to
	 * "sendNotice4Ticket", and maps "0000" to success.
	 */
	public static String posNotice4Ticket(String noticeCode, String dealTicketType, List<GoodsTicket> goodsTickets) {
		if (StringUtils.isNullOrEmpty(noticeCode) || StringUtils.isNullOrEmpty(dealTicketType) || null == goodsTickets || goodsTickets.isEmpty()) {
			return JSON.toJSONString(JsonResultFactory.error("\u4f18\u60e0\u5238\u6d88\u606f\u901a\u77e5\u8bf7\u6c42\u53c2\u6570\u7f3a\u5931!"));
		}
		Map<String, String> methodMap = new HashMap<>();
		methodMap.put("noticeCode", noticeCode);
		methodMap.put("dealTicketType", dealTicketType);
		// fastjson omits null fields by default, so clearing these three fields keeps them out of
		// the serialized payload. The tickets stay cleared after the call returns.
		for(GoodsTicket item:goodsTickets) {
			item.setCreateBy(null);
			item.setUpdateBy(null);
			item.setReceiveTime(null);
		}
		methodMap.put("goodsTickets", JSONObject.toJSONString(goodsTickets));
		LOG.info("posNotice4Ticket--" + noticeCode);
		try {
			String result = HttpClientUtils.postMethod("sendNotice4Ticket", methodMap);
			BodyContext<Map<String, String>> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Map<String, String>>>() {
			});
			if (pkg.getPackageHead().getReturnCode().equals("0000")) {
				return JSON.toJSONString(JsonResultFactory.success("\u4f18\u60e0\u5238\u901a\u77e5\u53d1\u9001\u6210\u529f"));
			} else {
				return JSON.toJSONString(JsonResultFactory.error("\u4f18\u60e0\u5238\u901a\u77e5\u53d1\u9001\u5931\u8d25"));
			}
		} catch (Exception e) {
			LOG.error("\u4f18\u60e0\u5238\u901a\u77e5\u53d1\u9001\u5931\u8d25,", e);
		}
		return JSON.toJSONString(JsonResultFactory.error("\u4f18\u60e0\u5238\u901a\u77e5\u53d1\u9001\u5931\u8d25"));
	}

	/**
	 * Uses fixed connection values instead of the Global system parameters. The object key is
	 * uploadDir concatenated directly with the file name, so uploadDir needs its own trailing "/":
	 * "img/" plus "a.jpg" gives "img/a.jpg", but "img" gives "imga.jpg". The client is shut down
	 * on both success and failure.
	 */
	public static String uploadHckjFileOss(File upFile,String uploadDir) {
		String endpoint = "http://oss-cn-shenzhen.aliyuncs.com";
		String accessKeyId = "YOUR_ACCESS_KEY_ID";
		String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
		String bucketName = "unite-view";
		OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);
		try {
			ossClient.putObject(bucketName, uploadDir+upFile.getName(), upFile);
		} catch (Exception e) {
			LOG.error("\u4e0a\u4f20\u6587\u4ef6\u5230OSS\u5931\u8d25,", e);
			return JSON.toJSONString(JsonResultFactory.error("\u4e0a\u4f20\u6587\u4ef6\u5931\u8d25"));
		}finally {
			ossClient.shutdown();
		}
		return JSON.toJSONString(JsonResultFactory.success("\u4e0a\u4f20\u6587\u4ef6\u6210\u529f"));
	}

	/**
	 * uploadImg 文件上传至oss配置入参
	 * name 文件名称
	 * type add为上传，del为删除
	 * path 本地文件路径
	 * uploadName 上传文件名称FileIDString+后缀名 例如a1871612236081831693.jpg
	 * @param uploadImg
	 * @param uploadDir
	 * @return
	 */
	public static String uploadFileOss(JSONArray uploadImg,String uploadDir ) {
		// A null array is rejected, but an empty array runs no operation and still reports
		// success.
		if(uploadImg==null){
			return JSON.toJSONString(JsonResultFactory.error("\u4e0a\u4f20\u6587\u4ef6\u5185\u5bb9\u4e3a\u7a7a"));
		}
		String endpoint = Global.getSystemParam(OSS_ENDPOINT, "http://oss-cn-shenzhen.aliyuncs.com");
		String accessKeyId = Global.getSystemParam(OSS_ACCESSKEYID, "YOUR_ACCESS_KEY_ID");
		String accessKeySecret = Global.getSystemParam(OSS_ACCESSKEYSECRET, "YOUR_ACCESS_KEY_SECRET");
		String bucketName = Global.getSystemParam(OSS_BUCKET, "hckjdk");
		String tenant = Global.getSystemParam(OSS_TENANT, "");
		String platformType = Global.getSystemParam(OSS_PLATFORM_KEY, OSS_PLATFORM_ALI); // 云平台类型，默认阿里云

		StringBuilder prefixBuilder = new StringBuilder();
		// With tenant "t1" and uploadDir "pos/", the prefix becomes "t1/pos/", and every key is
		// that prefix plus uploadName. An empty tenant leaves uploadDir as given.
		if (!StringUtils.isNullOrEmpty(tenant)) {
			prefixBuilder.append(tenant).append("/");
			prefixBuilder.append(uploadDir);
			uploadDir = prefixBuilder.toString();
		}
		LOG.error("CommUtils.uploadFileOss.uploadDir:{}"+uploadDir);
		LOG.error("CommUtils.uploadFileOss.tenant:{}"+tenant);

		// Only the exact value "huawei" selects OBS. Any other value, including an unknown one,
		// takes the Aliyun branch.
		if (OSS_PLATFORM_HUAWEI.equals(platformType)) {
			ObsClient client = new ObsClient(accessKeyId, accessKeySecret, endpoint);
			try {
				// Entries are processed in order, and the first exception, including a
				// ClassCastException from a non-object entry, stops the loop with an error result.
				// Entries already uploaded or deleted before it stay done.
				for (Object o : uploadImg) {
					JSONObject object = (JSONObject) o;
					if(object == null){
						continue;
					}
					String fileName = object.getString("name");
					String opertype = object.getString("type");
					String filepath = object.getString("path");
					String uploadName = object.getString("uploadName");
					//上传
					if("add".equals(opertype)){
						File file = new File(filepath );
						// A missing local file or a directory path is logged and skipped, so it
						// does not fail the batch.
						if(file.exists() && !file.isDirectory()){
							client.putObject(bucketName, uploadDir+uploadName, file);
						}else{
							LOG.error("\u6587\u4ef6("+fileName+")\u4e0d\u5b58\u5728");
						}
					}else if("del".equals(opertype)){
						// Deletion uses only the key, so no local path is needed.
						client.deleteObject(bucketName,uploadDir+uploadName);
					}else{
						LOG.error("\u4e0a\u4f20\u6587\u4ef6\u64cd\u4f5c\u7c7b\u578b"+opertype+"\u9519\u8bef");
					}
				}
			} catch (Exception e) {
				LOG.error("\u4e0a\u4f20\u6587\u4ef6\u5230OSS\u5931\u8d25,", e);
				return JSON.toJSONString(JsonResultFactory.error("\u4e0a\u4f20\u6587\u4ef6\u5931\u8d25"));
			}finally {
				closeHuaweiObsClient(client);
			}
		} else {
			// Mirrors the OBS branch with the Aliyun client, including the same per-entry rules.
			OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);
			try {
				for (Object o : uploadImg) {
					JSONObject object = (JSONObject) o;
					if(object == null){
						continue;
					}
					String fileName = object.getString("name");
					String opertype = object.getString("type");
					String filepath = object.getString("path");
					String uploadName = object.getString("uploadName");
					//上传
					if("add".equals(opertype)){
						File file = new File(filepath );
						if(file.exists() && !file.isDirectory()){
							ossClient.putObject(bucketName, uploadDir+uploadName, file);
						}else{
							LOG.error("\u6587\u4ef6("+fileName+")\u4e0d\u5b58\u5728");
						}
					}else if("del".equals(opertype)){
						ossClient.deleteObject(bucketName,uploadDir+uploadName);
					}else{
						LOG.error("\u4e0a\u4f20\u6587\u4ef6\u64cd\u4f5c\u7c7b\u578b"+opertype+"\u9519\u8bef");
					}
				}
			} catch (Exception e) {
				LOG.error("\u4e0a\u4f20\u6587\u4ef6\u5230OSS\u5931\u8d25,", e);
				return JSON.toJSONString(JsonResultFactory.error("\u4e0a\u4f20\u6587\u4ef6\u5931\u8d25"));
			}finally {
				ossClient.shutdown();
			}
		}
		return JSON.toJSONString(JsonResultFactory.success("\u4e0a\u4f20\u6587\u4ef6\u6210\u529f"));
	}

	/**
	 * An IOException from close is printed, not thrown, so the finally blocks that call this
	 * cannot replace the result or exception already produced.
	 */
	private static void closeHuaweiObsClient(ObsClient client) {
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception from downloadFile, including the UncheckedIOException it wraps around IO
	 * failures, is logged and turned into an error result.
	 */
	public static String downloadFileOss(String downloadDir, String downloadFile) {
		try {
			downloadFile(downloadDir, downloadFile);
		} catch (Exception e) {
			LOG.error("\u4e0a\u4f20\u6587\u4ef6\u5230OSS\u5931\u8d25,", e);
			return JSON.toJSONString(JsonResultFactory.error("\u4e0a\u4f20\u6587\u4ef6\u5931\u8d25"));
		}
		return JSON.toJSONString(JsonResultFactory.success("\u4e0a\u4f20\u6587\u4ef6\u6210\u529f"));
	}
	/**
	 * downloadDir is used as the full object key and downloadFile as the local target path. Unlike
	 * uploadFileOss, no tenant prefix is added, so callers must pass the complete key.
	 */
	private static void downloadFile(String downloadDir, String downloadFile) {
		String endpoint = Global.getSystemParam(OSS_ENDPOINT, "http://oss-cn-shenzhen.aliyuncs.com");
		String accessKeyId = Global.getSystemParam(OSS_ACCESSKEYID, "YOUR_ACCESS_KEY_ID");
		String accessKeySecret = Global.getSystemParam(OSS_ACCESSKEYSECRET, "YOUR_ACCESS_KEY_SECRET");
		String bucketName = Global.getSystemParam(OSS_BUCKET, "hckjdk");
		String platformType = Global.getSystemParam(OSS_PLATFORM_KEY, OSS_PLATFORM_ALI); // 云平台类型，默认阿里云

		if (OSS_PLATFORM_HUAWEI.equals(platformType)) {
			ObsClient client = new ObsClient(accessKeyId, accessKeySecret, endpoint);
			try {
				// 下载对象内容写入本地文件
				ObsObject obsObject = client.getObject(bucketName, downloadDir);
				try (InputStream in = obsObject.getObjectContent()) {
					// REPLACE_EXISTING overwrites any existing local file, and try-with-resources
					// closes the object stream even when the copy fails.
					Files.copy(in, new File(downloadFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					// Wrapping keeps the method free of checked exceptions. The wrapped exception
					// still reaches downloadFileOss's catch.
					throw new UncheckedIOException(e);
				}
			} finally {
				closeHuaweiObsClient(client);
			}
		} else {
			OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);
			try {
				// The Aliyun client writes the object straight to the local file, with no separate
				// stream handling.
				ossClient.getObject(new GetObjectRequest(bucketName, downloadDir), new File(downloadFile));
			} finally {
				ossClient.shutdown();
			}
		}
	}
	/**
	 * If the "D:" path does not exist, the check is skipped and true is returned. Otherwise free
	 * space in MB is compared with the "spaceFreeUse" property, default 50. For example, 40 MB
	 * free against the default gives false. A non-numeric property throws NumberFormatException to
	 * the caller.
	 */
	public static boolean isHaveFreeSpace(){
		boolean result = true;
		File file = new File("D:");
		if(file.exists()){
			String spaceFreeUse = Global.getPosProperties("spaceFreeUse","50");
			long freeSpace = file.getFreeSpace()/1024/1024;
			if(freeSpace < Long.parseLong(spaceFreeUse)){
				result = false;
			}
		}
		return result;
	}

	/**
	 * The object is serialized only when the property is exactly "true", so with logging off no
	 * JSON is built.
	 */
	public static void logPromotionAndTicket(String message, Object object){
		String logPromotionAndTicket = Global.getPosProperties("logPromotionAndTicket","false");
		if("true".equals(logPromotionAndTicket)){
			LOG.error("[\u4fc3\u9500]{}\uff1a{}",message, JSON.toJSONString(object));
		}
	}



	/**
	 * Despite the name, elements are wrapped in single quotes and joined with commas: ["a","b"]
	 * gives "'a','b'". A null element appears as 'null', and an empty or null list gives "".
	 */
	public static String listToStrSplitByDot(List<String> list){

		if(null ==list ||list.size()==0){return "";}

		StringBuilder sb = new StringBuilder();

		for(String s : list){
			sb.append("'").append(s).append("'").append(",");
		}

		// Drops the trailing comma left by the loop.
		return sb.substring(0,sb.length()-1);

	}
	public static String bigDecimalToString(BigDecimal bigDecimal) {
		if(null == bigDecimal) {return null;}
		// Goes through double, so formatting follows Double.toString: "1.10" becomes "1.1", and
		// values of ten million or more switch to exponent form, for example "1.0E7".
		return String.valueOf(bigDecimal.doubleValue());
	}
	public static String getSubstringDate(String stringDate){
		return null;
	}

	/**
	 * 去掉特殊字符
	 *
	 * @param str
	 * @return
	 */
	public static String replaceAll(String str){
		// Only "^" is removed here, unlike the member cleaners, which also strip "\" and "/". For
		// example, "a^b" gives "ab". Null or empty input is returned unchanged.
		if(StringUtils.isNullOrEmpty(str)){
			return str;
		}
		str=str.replaceAll("\\^","");

		return str;
	}

	/**
	 * 去掉会员信息中所有特殊字符串
	 * //^  \  /
	 * @param msMemberDef
	 */
	public static void memberReplaceAll(MsMemberDef msMemberDef){
		// Edits the record in place. Each of the six text fields that is non-empty has every "^",
		// "\" and "/" removed, one regex pass per character. Null or empty fields and a null
		// record are left as they are.
		if(null != msMemberDef){
			if(!StringUtils.isNullOrEmpty(msMemberDef.getName())){
				msMemberDef.setName(msMemberDef.getName().replaceAll("\\^",""));
				msMemberDef.setName(msMemberDef.getName().replaceAll("\\\\",""));
				msMemberDef.setName(msMemberDef.getName().replaceAll("\\/",""));
			}

			if(!StringUtils.isNullOrEmpty(msMemberDef.getAlias())){
				msMemberDef.setAlias(msMemberDef.getAlias().replaceAll("\\^",""));
				msMemberDef.setAlias(msMemberDef.getAlias().replaceAll("\\\\",""));
				msMemberDef.setAlias(msMemberDef.getAlias().replaceAll("\\/",""));
			}

			if(!StringUtils.isNullOrEmpty(msMemberDef.getAddress())){
				msMemberDef.setAddress(msMemberDef.getAddress().replaceAll("\\^",""));
				msMemberDef.setAddress(msMemberDef.getAddress().replaceAll("\\\\",""));
				msMemberDef.setAddress(msMemberDef.getAddress().replaceAll("\\/",""));
			}

			if(!StringUtils.isNullOrEmpty(msMemberDef.getQq())){
				msMemberDef.setQq(msMemberDef.getQq().replaceAll("\\^",""));
				msMemberDef.setQq(msMemberDef.getQq().replaceAll("\\\\",""));
				msMemberDef.setQq(msMemberDef.getQq().replaceAll("\\/",""));
			}

			if(!StringUtils.isNullOrEmpty(msMemberDef.getWebchat())){
				msMemberDef.setWebchat(msMemberDef.getWebchat().replaceAll("\\^",""));
				msMemberDef.setWebchat(msMemberDef.getWebchat().replaceAll("\\\\",""));
				msMemberDef.setWebchat(msMemberDef.getWebchat().replaceAll("\\/",""));
			}

			if(!StringUtils.isNullOrEmpty(msMemberDef.getRemarks())){
				msMemberDef.setRemarks(msMemberDef.getRemarks().replaceAll("\\^",""));
				msMemberDef.setRemarks(msMemberDef.getRemarks().replaceAll("\\\\",""));
				msMemberDef.setRemarks(msMemberDef.getRemarks().replaceAll("\\/",""));
			}
		}
	}

	/**
	 * 去掉会员宝宝中所有特殊字符串
	 * //^  \  /
	 * @param babyList
	 */
	public static void memberBabyReplaceAll(List<MsMemberBaby> babyList){
		// Each baby name is cleaned in place with the same three removals. Entries in the list
		// must be non-null.
		if(isNotEmptyForList(babyList)){
			for (MsMemberBaby memberBaby : babyList) {
				if(!StringUtils.isNullOrEmpty(memberBaby.getBabyName())){
					memberBaby.setBabyName(memberBaby.getBabyName().replaceAll("\\^",""));
					memberBaby.setBabyName(memberBaby.getBabyName().replaceAll("\\\\",""));
					memberBaby.setBabyName(memberBaby.getBabyName().replaceAll("\\/",""));
				}
			}
		}
	}

	/**
	 * 去掉会员关系人中所有特殊字符串
	 * //^  \  /
	 * @param relationList
	 */
	public static void memberRelationReplaceAll(List<MsMemberRelation> relationList){
		// Cleans each relation's name in place the same way as the baby names. Entries must be
		// non-null.
		if(isNotEmptyForList(relationList)){
			for(MsMemberRelation memberRelation:relationList){
				if(!StringUtils.isNullOrEmpty(memberRelation.getName())){
					memberRelation.setName(memberRelation.getName().replaceAll("\\^",""));
					memberRelation.setName(memberRelation.getName().replaceAll("\\\\",""));
					memberRelation.setName(memberRelation.getName().replaceAll("\\/",""));
				}
			}
		}
	}

	/**
	 * 替换long类型null值为默认值0
	 * @param value
	 * @return
	 */
	public static Long isNullLong(Long value){
		if(null == value){
			return 0l;
		}
		return value;
	}

	/**
	 * 把字符串转换为BigDecimal，为空时返回0
	 * @param value
	 * @return
	 */
	public static BigDecimal convertToBigDecimal(String value){
		// Null or empty gives zero, but any other non-numeric text throws NumberFormatException,
		// unlike stringToInt, which swallows it.
		if(StringUtils.isNullOrEmpty(value)){
			return BigDecimal.ZERO;
		}
		return new BigDecimal(value);
	}

	public static int stringToInt(String value){
		if(StringUtils.isNullOrEmpty(value)){
			return 0;
		}
		// Any parse failure is logged and gives 0. This covers surrounding spaces such as " 12"
		// and values outside int range such as "3000000000".
		try {
			return Integer.valueOf(value);
		} catch (Exception e) {
			LOG.error("stringToInt fail:",e);
		}
		return 0;
	}
	/**
	 * 提取销售流水号中的所有数字
	 */
	public static String getNumberSub(String salesNo){
		// Keeps every character that Character.isDigit accepts, including non-ASCII digits. For
		// example, "S20-001" gives "20001". Input with no digits gives "", and only null or empty
		// input gives null.
		if(StringUtils.isNullOrEmpty(salesNo)){
			return null;
		}
		int strLen = salesNo.length();
		StringBuilder idStr = new StringBuilder();
		for (int i=0;i<strLen;i++){
			char c = salesNo.charAt(i);
			if(Character.isDigit(c)){
				idStr.append(c);
			}
		}
		return idStr.toString();
	}

	/**
	 * 判断列表是否非空可用
	 * @param list
	 * @param <T>
	 * @return
	 */
	public static <T> boolean isNotEmptyForList(List<T> list) {
		// null 列表
		if (null == list) {
			return false;
		}
		// 空列表
		if (list.isEmpty()) {
			return false;
		}
		return true;
	}

		/**
		 * 判断列表是否为空或null
		 * @param list
		 * @param <T>
		 * @return
		 */
	public static <T> boolean isEmptyForList(List<T> list) {
			return !isNotEmptyForList(list);
	}


	/**
	 * 日期字符串转化为日期对象
	 * @param currentDate
	 * @return
	 */
	public static Date stringToDate(String currentDate) {
		// Input must start with the full date-and-time pattern. A date-only string fails to parse
		// and yields null after logging.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return formatter.parse(currentDate);
		} catch (ParseException e) {
			LOG.error("\u8f6c\u6362\u65e5\u671f\u683c\u5f0f\u5931\u8d25\uff1a{}",e);
		}
		return null;
	}

	/**
	 * 转换在线支付金额
	 * @param amount
	 * @return
	 */
	public static String convertOnlinePayAmount(Object amount){
	    try {
            // BigDecimal keeps the input scale through the multiplication: "12.5" gives "1250.0"
            // and "12.50" gives "1250.00". Any failure, such as a null or non-numeric amount,
            // returns null.
            return new BigDecimal(amount.toString()).multiply(new BigDecimal(100)).toString();
        }catch (Exception e){
            //ignore
        }
        return null;
	}

	/**
	 * 去掉销售单备注中的特殊字符串
	 * //^  \  /
	 * @param salesInfo
	 */
	public static void salesRemarksReplaceAll(GoodsSales salesInfo){
		// Cleans the remarks in place with the same three character removals as the member
		// helpers, and does nothing when the order or its remarks are absent.
		if(null == salesInfo || StringUtils.isNullOrEmpty(salesInfo.getRemarks())){
			return;
		}
		salesInfo.setRemarks(salesInfo.getRemarks().replaceAll("\\^",""));
		salesInfo.setRemarks(salesInfo.getRemarks().replaceAll("\\\\",""));
		salesInfo.setRemarks(salesInfo.getRemarks().replaceAll("\\/",""));
	}
	/**
	 * 销售单对应明细列表添加序号
	 * @param list
	 */
	public static void goodsSalesDetailAddSerialNumber(List<?> list){
		if(isEmptyForList(list)){
			return;
		}
		// The list index is the serial number, so numbering starts at 0 and follows the current
		// list order.
		for (int i=0;i<list.size();i++) {
			goodsSalesDetailAddSerialNumber(list.get(i),i);
		}
	}
	/**
	 * 销售单明细根据动态属性添加序号并截取
	 * @param obj
	 * @param serialNumber
	 */
	public static void goodsSalesDetailAddSerialNumber(Object obj,int serialNumber){
		if(null == obj){
			return;
		}
		// GoodsSalesDetail and GoodsDetailValue get exField19 set to the serial number and
		// exField20 set to the name cut to 64 characters; a 70-character name keeps its first 64.
		// Any other type is ignored.
		if(obj instanceof GoodsSalesDetail){
			GoodsSalesDetail salesDetail = (GoodsSalesDetail) obj;
			salesDetail.setExField19(serialNumber);
			String name = salesDetail.getGoodsName();
			if(!StringUtils.isNullOrEmpty(name) && name.length() > 64){
				name = name.substring(0,64);
			}
			salesDetail.setExField20(name);
		}else if(obj instanceof GoodsDetailValue){
			GoodsDetailValue detailValue = (GoodsDetailValue) obj;
			detailValue.setExField19(serialNumber);

			String name = detailValue.getName();
			if(!StringUtils.isNullOrEmpty(name) && name.length() > 64){
				name = name.substring(0,64);
			}
			detailValue.setExField20(name);
		}

	}

	/**
	 * 销售单商品明细列表根据动态序号字段排序
	 * @param list
	 */
	public static void sortGoodsSalesDetailBySerialNumber(List<GoodsSalesDetail> list){
		if(isEmptyForList(list)){
			return;
		}
		try{
			// Null serial numbers are written back as 0 on the caller's objects, so unnumbered
			// lines sort first. List.sort is stable, so lines with equal numbers keep their
			// relative order.
			list.forEach(it->{
				if(null == it.getExField19()){
					it.setExField19(0);
				}
			});
			list.sort(Comparator.comparingInt(GoodsSalesDetail::getExField19));
		}catch (Exception e){
			LOG.error("\u5355\u636e\u660e\u7ec6\u6839\u636e\u5e8f\u53f7\u5b57\u6bb5\u6392\u5e8f\u5931\u8d25\uff1a{}",e);
		}

	}

	public static void sortPreSalesOrderDetailBySerialNumber(List<PreSalesOrderDetail> list){
		if(isEmptyForList(list)){
			return;
		}
		try{
			// Same rule as the sales-detail sort: nulls become 0 in place, then a stable ascending
			// sort.
			list.forEach(it->{
				if(null == it.getExField19()){
					it.setExField19(0);
				}
			});
			list.sort(Comparator.comparingInt(PreSalesOrderDetail::getExField19));
		}catch (Exception e){
			LOG.error("\u9884\u552e\u5355\u660e\u7ec6\u6839\u636e\u5e8f\u53f7\u5b57\u6bb5\u6392\u5e8f\uff1a{}",e);
		}

	}

	public static void sortDepositDetailBySerialNumber(List<GoodsSalesDepositDetail> list){
		if(isEmptyForList(list)){
			return;
		}
		try{
			// Same rule again for deposit details: nulls become 0 in place, then a stable
			// ascending sort.
			list.forEach(it->{
				if(null == it.getExField19()){
					it.setExField19(0);
				}
			});
			list.sort(Comparator.comparingInt(GoodsSalesDepositDetail::getExField19));
		}catch (Exception e){
			LOG.error("\u9884\u552e\u5355\u660e\u7ec6\u6839\u636e\u5e8f\u53f7\u5b57\u6bb5\u6392\u5e8f\uff1a{}",e);
		}

	}


	public static String getClassId(GoodsTicketClassify classInfo){
		String classId = classInfo.getId();
		// The id is extended with "_" and oriMoney only when moneyMode is "1" and type is "5". For
		// example, id "c1" with oriMoney 20 gives "c1_20". All other classifies keep the bare id.
		if("1".equals(classInfo.getMoneyMode()) && "5".equals(classInfo.getType())){
			classId = classId + "_" + classInfo.getOriMoney();
		}
		return classId;
	}

	/**
	 * 将Long类型的金额转换为带两位小数的钱数-元String类型
	 *
	 * @param value
	 * @return
	 */
	public static String formatMoneyStr(Long value) {
		// Null returns "0.00" directly, without reading the money scale from Global.
		if (value == null) {
			return "0.00";
		} else {
			// The cast to double keeps whole amounts exact up to 2^53 before the division by the
			// money scale. With a scale of 100, for example,
			// 12345 formats as "123.45".
			double result = (double) value / Global.getMoneyScale();
			// String.format uses the default locale, so the decimal separator follows that locale.
			return String.format("%.2f", result);
		}
	}

	/**
	 * 列表是否是非空
	 * @param list
	 * @param <T>
	 * @return
	 */
	public static <T> boolean isNotEmpty(List<T> list) {
		// Same result as isNotEmptyForList. Both helpers treat null and empty alike.
		if(null == list){
			return false;
		}
		return !list.isEmpty();
	}

	public static <T> boolean isEmpty(List<T> list) {
		return !isNotEmpty(list);
	}

	/**
	 * Map列表是否是非空
	 * @param map
	 * @param <T>
	 * @return
	 */
		public static <T> boolean isNotEmpty(Map<T, T> map) {
			// The signature ties key and value to one type parameter, so a Map<String, Object>
			// does not match this overload.
			if(null == map){
				return false;
			}
			return !map.isEmpty();
		}

		public static <T> boolean isEmpty(Map<T, T> map) {
		return !isNotEmpty(map);
	}

}
