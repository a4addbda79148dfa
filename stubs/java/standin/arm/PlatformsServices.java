/*
 * Services of the back office stand-in for the area "platforms", answered from the ARM database
 * (stubs/arm/schema/platforms.sql):
 * - bottom (logistics) codes: checkValidBottomCode and checkBatchValidBottomCodeByPos check that a code is one the brand
 *   printed for the goods (bm_logistics_code, else the supplier system's srm_material_logistics_code), as serial number or
 *   as security code (kept as its sha-256); a code that is not gets successFlag false with the brand's verify mode
 *   (bottom_code_validity_config, else the rule's: STRONG refuses, WEAK warns). /selectMaterialGoodsLogisticsCode looks a
 *   code up in the supplier system.
 * - group-buy vouchers, relayed by the back office to the platforms (抖音 01, 美团 02, 快手 03), whose side is the table
 *   grp_ext_voucher: prepare (the unused vouchers of a code, with what their product gives), verify, cancel and query a
 *   voucher; the notice of the service cards a verification sold (serviceCardHandleNotice) and the count of verified
 *   vouchers of a product (groupProdCountToPrm).
 */
package standin.arm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

import standin.ArmHttpServer;

public class PlatformsServices {

	private static final QueryRunner RUNNER = new QueryRunner();

	public static void register(ArmHttpServer server) {
		server.register("checkValidBottomCode", PlatformsServices::checkValidBottomCode);
		server.register("checkBatchValidBottomCodeByPos", PlatformsServices::checkBatchValidBottomCode);
		server.register("/selectMaterialGoodsLogisticsCode", PlatformsServices::selectMaterialGoodsLogisticsCode);
		server.register("douVerifyPrepare", PlatformsServices::prepare);
		for (String service : new String[] { "douVerify", "kwaiVerify", "meituan/consume" }) {
			server.register(service, PlatformsServices::verify);
		}
		for (String service : new String[] { "douVerifyCancel", "meituan/reverseConsume" }) {
			server.register(service, PlatformsServices::cancel);
		}
		for (String service : new String[] { "douVerifyQuery", "meituan/getconsumed" }) {
			server.register(service, PlatformsServices::query);
		}
		server.register("serviceCardHandleNotice", request -> null);
		server.register("groupProdCountToPrm", PlatformsServices::groupProdCount);
	}

	// ---------------------------------------------------------------- bottom codes

	/** One code of one goods: the code's record, or successFlag false with the brand's verify mode. */
	private static Object checkValidBottomCode(ArmHttpServer.Request request) throws Exception {
		Connection db = request.db();
		String goodsId = request.param("goodsId");
		String code = request.param("securityCode");
		String shopId = request.param("shopId");
		Map<String, Object> rule = dispatchRule(db, goodsId);
		Map<String, Object> found = findCode(db, goodsId, rule, code);
		Map<String, String> answer = new LinkedHashMap<>();
		if (null == found) {
			answer.put("successFlag", "false");
			answer.put("verifyMode", verifyMode(db, rule, shopId));
			answer.put("message", "识别序列号或防伪码不是该商品的有效码：" + code);
			return answer;
		}
		answer.put("successFlag", "true");
		answer.put("useSrmFlag", "1");
		answer.put("inputCode", code);
		answer.put("newSeriesNumber", (String) found.get("logistics_code"));
		if (!code.equalsIgnoreCase((String) found.get("logistics_code"))) {
			answer.put("newSecurityCode", code);
		}
		return answer;
	}

	/** The codes of several goods: successFlag false lists the codes that are not the goods' (STRONG when any goods is). */
	private static Object checkBatchValidBottomCode(ArmHttpServer.Request request) throws Exception {
		Connection db = request.db();
		JSONObject body = (JSONObject) request.body();
		JSONArray goodsList = body.getJSONArray("goodsList");
		StringBuilder invalid = new StringBuilder();
		String mode = null;
		for (int i = 0; null != goodsList && i < goodsList.size(); i++) {
			JSONObject goods = goodsList.getJSONObject(i);
			String goodsId = goods.getString("goodsId");
			Map<String, Object> rule = dispatchRule(db, goodsId);
			JSONArray codes = goods.getJSONArray("seriesSecurityList");
			for (int j = 0; null != codes && j < codes.size(); j++) {
				JSONObject extend = codes.getJSONObject(j);
				String code = extend.getString("securityCode");
				if (null != findCode(db, goodsId, rule, code)) {
					continue;
				}
				String name = null != extend.getString("goodsName") ? extend.getString("goodsName") : goodsName(db, goodsId);
				invalid.append(name).append("【").append(code).append("】\n");
				String goodsMode = verifyMode(db, rule, body.getString("shopId"));
				if (null == mode || "STRONG".equals(goodsMode)) {
					mode = goodsMode;
				}
			}
		}
		Map<String, String> answer = new LinkedHashMap<>();
		if (invalid.length() == 0) {
			answer.put("successFlag", "true");
			return answer;
		}
		answer.put("successFlag", "false");
		answer.put("verifyMode", mode);
		answer.put("message", "下方识别序列号或防伪码不是该商品的有效码：\n" + invalid);
		return answer;
	}

	/** A code of the brand in the supplier system: type 1 serial number, 2 hashed security code, 0 either (plain). */
	private static Object selectMaterialGoodsLogisticsCode(ArmHttpServer.Request request) throws Exception {
		String type = request.param("selectType");
		String code = request.param("selectCode");
		String where = "1".equals(type) ? "logistics_code = ?" : "2".equals(type) ? "security_code = ?"
				: "(logistics_code = ? or security_code = sha2(?, 256))";
		List<Object> params = new ArrayList<>();
		params.add(request.param("brandTenantId"));
		params.add(code);
		if (!"1".equals(type) && !"2".equals(type)) {
			params.add(code);
		}
		List<Map<String, Object>> rows = RUNNER.query(request.db(), "select * from srm_material_logistics_code where tenant_id = ? and "
				+ where + " and del_flag = '0' order by id limit 1", new MapListHandler(), params.toArray());
		Map<String, Object> answer = new LinkedHashMap<>();
		if (!rows.isEmpty()) {
			answer.put("bmLogisticsCode", camel(rows.get(0)));
		}
		return answer;
	}

	/** The dispatch rule (prm_rule_dispatch_content) whose goods list holds the goods, or null. */
	private static Map<String, Object> dispatchRule(Connection db, String goodsId) throws Exception {
		Map<String, Object> found = null;
		for (Map<String, Object> rule : RUNNER.query(db, "select * from prm_rule_dispatch_content where del_flag = '0' order by id",
				new MapListHandler())) {
			JSONObject content = JSONObject.parseObject((String) rule.get("content"));
			JSONArray goodsIds = null == content ? null : content.getJSONArray("goodsIdList");
			if (null != goodsIds && goodsIds.contains(goodsId)) {
				found = rule;
			}
		}
		return found;
	}

	/** The brand's record of the code for the goods' bar code: the printed codes, else the supplier system's. */
	private static Map<String, Object> findCode(Connection db, String goodsId, Map<String, Object> rule, String code) throws Exception {
		if (null == code) {
			return null;
		}
		String tenantId = null == rule ? null : (String) rule.get("tenant_id");
		for (String table : new String[] { "bm_logistics_code", "srm_material_logistics_code" }) {
			List<Map<String, Object>> rows = RUNNER.query(db, "select c.* from " + table + " c join goods_base g on g.bar_code = c.goods_bar_code "
					+ "where g.id = ? and (? is null or c.tenant_id = ?) and (c.logistics_code = ? or c.security_code = sha2(?, 256)) "
					+ "and c.del_flag = '0' order by c.id limit 1", new MapListHandler(), goodsId, tenantId, tenantId, code, code);
			if (!rows.isEmpty()) {
				return rows.get(0);
			}
		}
		return null;
	}

	/** The brand merchant's bottom_code_validity for the shop, else the rule's own mode, else STRONG. */
	private static String verifyMode(Connection db, Map<String, Object> rule, String shopId) throws Exception {
		if (null == rule) {
			return "STRONG";
		}
		String mode = RUNNER.query(db, "select config_value from bottom_code_validity_config where brand_merchant_id = ? "
				+ "and config_key = 'bottom_code_validity' and (office_id is null or office_id = '*' or office_id = ?) and del_flag = '0' "
				+ "order by case when office_id = ? then 0 else 1 end, id limit 1", new ScalarHandler<String>(), rule.get("brand_merchant_id"),
				shopId, shopId);
		if (null == mode) {
			mode = (String) rule.get("verify_mode");
		}
		return null == mode ? "STRONG" : mode;
	}

	private static String goodsName(Connection db, String goodsId) throws Exception {
		return RUNNER.query(db, "select name from goods_base where id = ?", new ScalarHandler<String>(), goodsId);
	}

	// ---------------------------------------------------------------- group-buy vouchers

	/**
	 * The unused vouchers of the code the buyer shows (its verify code, or the encrypted code of one voucher) on the platform
	 * (channel), one item per product with what the product gives and the vouchers as certificates; status 1 with the
	 * reason and the platform's error when there is none.
	 */
	private static Object prepare(ArmHttpServer.Request request) throws Exception {
		Connection db = request.db();
		String code = request.param("verifyCode");
		String channel = request.param("channel");
		List<Map<String, Object>> vouchers = RUNNER.query(db, "select * from grp_ext_voucher where platform_type = ? and (verify_code = ? "
				+ "or encrypted_code = ?) order by order_id, id", new MapListHandler(), channel, code, code);
		Map<String, Object> answer = new LinkedHashMap<>();
		Map<String, JSONObject> items = new LinkedHashMap<>();
		for (Map<String, Object> voucher : vouchers) {
			if (!"1".equals(voucher.get("status"))) {
				continue;
			}
			String prodDefId = (String) voucher.get("prod_def_id");
			JSONObject item = items.get(prodDefId);
			if (null == item) {
				item = prepareItem(db, prodDefId, (String) voucher.get("order_id"));
				if (null == item) {
					continue;
				}
				items.put(prodDefId, item);
			}
			JSONObject certificate = new JSONObject(true);
			for (String key : new String[] { "original_amount", "list_market_amount", "pay_amount", "merchant_ticket_amount",
					"payment_discount_amount", "platform_discount_amount", "coupon_pay_amount", "real_pay_amount", "encrypted_code",
					"order_id", "serial_number", "times_count" }) {
				certificate.put(camelName(key), voucher.get(key));
			}
			certificate.put("preCertificateId", voucher.get("pre_certificate_id"));
			item.getJSONArray("certificates").add(certificate);
		}
		if (items.isEmpty()) {
			String errorCode = vouchers.isEmpty() ? "1001" : "1002";
			String reason = vouchers.isEmpty() ? "券码不存在" : "券码已使用";
			String type = "02".equals(channel) ? "meiTuanGroup" : "03".equals(channel) ? "kwaiGroup" : "douGroup";
			List<Map<String, Object>> errors = RUNNER.query(db, "select * from grp_ext_error_msg where type = ? and code = ? and del_flag = '0' "
					+ "order by id limit 1", new MapListHandler(), type, errorCode);
			answer.put("status", 1);
			answer.put("failReason", reason);
			answer.put("errorMsg", errors.isEmpty() ? null : camel(errors.get(0)));
			return answer;
		}
		answer.put("status", 0);
		answer.put("rsItemList", new ArrayList<>(items.values()));
		return answer;
	}

	/** The item of a product: goods (detail, or the package's goods as subDetailList), ticket class, or card type. */
	private static JSONObject prepareItem(Connection db, String prodDefId, String orderId) throws Exception {
		List<Map<String, Object>> prods = RUNNER.query(db, "select * from grp_ext_prod_def where id = ? and status = '1' and del_flag = '0'",
				new MapListHandler(), prodDefId);
		if (prods.isEmpty()) {
			return null;
		}
		Map<String, Object> prod = prods.get(0);
		String entityDefId = (String) prod.get("entity_def_id");
		JSONObject item = new JSONObject(true);
		item.put("extProdDefId", prodDefId);
		item.put("entityType", prod.get("entity_type"));
		item.put("entitySubType", prod.get("entity_sub_type"));
		item.put("entityDefId", entityDefId);
		item.put("extProductId", prod.get("ext_product_id"));
		item.put("extProductName", prod.get("ext_product_name"));
		item.put("verifyToken", orderId);
		String subType = (String) prod.get("entity_sub_type");
		if ("G".equals(subType)) {
			List<Map<String, Object>> goods = RUNNER.query(db, "select id, code, name, bar_code, sales_price, unit from goods_base where id = ?",
					new MapListHandler(), entityDefId);
			if (!goods.isEmpty()) {
				item.put("entityDefCode", goods.get(0).get("code"));
				item.put("entityDefBarCode", goods.get(0).get("bar_code"));
				item.put("entityDefName", goods.get(0).get("name"));
				item.put("detail", camel(goods.get(0)));
			}
		} else if ("GP".equals(subType)) {
			List<Map<String, Object>> lines = RUNNER.query(db, "select d.goods_id, d.goods_count, g.code as goods_code, g.name as goods_name, "
					+ "g.bar_code from goods_package_detail d join goods_base g on g.id = d.goods_id where d.package_id = ? and d.del_flag = '0' "
					+ "order by d.id", new MapListHandler(), entityDefId);
			JSONArray subDetails = new JSONArray();
			for (Map<String, Object> line : lines) {
				subDetails.add(camel(line));
			}
			item.put("subDetailList", subDetails);
		} else if ("T".equals(subType)) {
			List<Map<String, Object>> classes = RUNNER.query(db, "select id, no, name, money, info from goods_ticket_classify where id = ?",
					new MapListHandler(), entityDefId);
			if (!classes.isEmpty()) {
				item.put("entityDefCode", classes.get(0).get("no"));
				item.put("entityDefName", classes.get(0).get("name"));
				item.put("detail", camel(classes.get(0)));
			}
		} else if ("S".equals(subType)) {
			List<Map<String, Object>> cards = RUNNER.query(db, "select id, card_type_no, card_name, price from ms_card_type_def where id = ?",
					new MapListHandler(), entityDefId);
			if (!cards.isEmpty()) {
				item.put("entityDefCode", cards.get(0).get("card_type_no"));
				item.put("entityDefName", cards.get(0).get("card_name"));
				item.put("detail", camel(cards.get(0)));
			}
		}
		item.put("certificates", new JSONArray());
		return item;
	}

	/**
	 * Verifies the certificates of the request (DouVerifyRequest) on the platform: an unused voucher becomes verified for the
	 * exchange (result 0 with its verify and certificate ids), any other gets result 1 with the reason.
	 */
	private static Object verify(ArmHttpServer.Request request) throws Exception {
		Connection db = request.db();
		JSONObject body = (JSONObject) request.body();
		String platform = body.getString("platformType");
		JSONArray answered = new JSONArray();
		JSONArray items = body.getJSONArray("verifyItems");
		for (int i = 0; null != items && i < items.size(); i++) {
			JSONArray certificates = items.getJSONObject(i).getJSONArray("certificates");
			for (int j = 0; null != certificates && j < certificates.size(); j++) {
				JSONObject certificate = certificates.getJSONObject(j);
				if (null == certificate.getString("exchangeId")) {
					continue;
				}
				JSONObject result = new JSONObject(true);
				result.put("exchangeId", certificate.getString("exchangeId"));
				List<Map<String, Object>> vouchers = RUNNER.query(db, "select * from grp_ext_voucher where platform_type = ? and "
						+ "(encrypted_code = ? or pre_certificate_id = ?)", new MapListHandler(), platform, certificate.getString("encryptedCode"),
						certificate.getString("preCertificateId"));
				if (vouchers.isEmpty() || !"1".equals(vouchers.get(0).get("status"))) {
					result.put("result", 1);
					result.put("resultMsg", vouchers.isEmpty() ? "券码不存在" : "券码已使用");
				} else {
					Map<String, Object> voucher = vouchers.get(0);
					String id = (String) voucher.get("id");
					RUNNER.update(db, "update grp_ext_voucher set status = '2', verify_id = ?, certificate_id = ifnull(certificate_id, ?), "
							+ "exchange_id = ?, office_id = ?, verify_date = now() where id = ?", "VF-" + id, "CT-" + id,
							certificate.getString("exchangeId"), body.getString("officeId"), id);
					voucher = RUNNER.query(db, "select * from grp_ext_voucher where id = ?", new MapListHandler(), id).get(0);
					result.put("result", 0);
					result.put("verifyId", voucher.get("verify_id"));
					result.put("certificateId", voucher.get("certificate_id"));
					result.put("orderId", voucher.get("order_id"));
					result.put("dealId", voucher.get("deal_id"));
					result.put("groupDealId", voucher.get("group_deal_id"));
				}
				answered.add(result);
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("certificates", answered);
		return answer;
	}

	/** Cancels a verified voucher (by verify id or certificate id); any other is refused. */
	private static Object cancel(ArmHttpServer.Request request) throws Exception {
		String verifyId = request.param("verifyId");
		String certificateId = request.param("certificateId");
		int updated = RUNNER.update(request.db(), "update grp_ext_voucher set status = '3', cancel_date = now() where platform_type = ? "
				+ "and (verify_id = ? or deal_id = ? or certificate_id = ?) and status = '2'", request.param("channel"), verifyId, verifyId,
				certificateId);
		if (updated == 0) {
			throw new ArmHttpServer.Failure("撤销失败：券码未核销或已撤销");
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("verifyId", verifyId);
		answer.put("certificateId", certificateId);
		return answer;
	}

	/** The state of a voucher on the platform (status 1 unused, 2 verified, 3 cancelled) with its verify and certificate ids. */
	private static Object query(ArmHttpServer.Request request) throws Exception {
		List<Map<String, Object>> vouchers = RUNNER.query(request.db(), "select * from grp_ext_voucher where platform_type = ? "
				+ "and encrypted_code = ?", new MapListHandler(), request.param("channel"), request.param("encryptedCode"));
		if (vouchers.isEmpty()) {
			throw new ArmHttpServer.Failure("券码不存在");
		}
		Map<String, Object> voucher = vouchers.get(0);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("status", voucher.get("status"));
		answer.put("verifyId", voucher.get("verify_id"));
		answer.put("certificateId", voucher.get("certificate_id"));
		answer.put("orderId", voucher.get("order_id"));
		return answer;
	}

	/** How many vouchers of the exchange's product are verified. */
	private static Object groupProdCount(ArmHttpServer.Request request) throws Exception {
		List<Map<String, Object>> rows = RUNNER.query(request.db(), "select p.prod_def_id, count(x.id) as verified_count from grp_ext_prod_exchange p "
				+ "left join grp_ext_prod_exchange x on x.prod_def_id = p.prod_def_id and x.status = '2' and x.del_flag = '0' where p.id = ? "
				+ "group by p.prod_def_id", new MapListHandler(), request.param("exchangeId"));
		if (rows.isEmpty()) {
			throw new ArmHttpServer.Failure("核销单不存在");
		}
		return camel(rows.get(0));
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, Object> camel(Map<String, Object> row) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : row.entrySet()) {
			map.put(camelName(entry.getKey()), entry.getValue());
		}
		return map;
	}

	private static String camelName(String column) {
		StringBuilder name = new StringBuilder();
		boolean upper = false;
		for (char c : column.toLowerCase().toCharArray()) {
			if (c == '_') {
				upper = true;
			} else {
				name.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return name.toString();
	}
}
