/*
 * Drives the promotion calls of GoodsSalesController with a two-goods cart in shop 1001.
 * selectPromotion lists what a cart qualifies for, selectedPromotionProcess expands the chosen
 * promotion into a reduction or gift choices, submitPromotion applies it to the lines, and
 * resumeGoodsSalesList undoes it. Each call takes the previous reply's JSON back as text, with
 * realChecked flags marking the choice, as the front end would. Other tests cover a member's
 * limit, a birthday rule inserted only for the test, the lower of promotion and special price, the
 * shop's promotion list, and the account book and points checks.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.promotion.GoodsSalesController;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Goods sale promotions. Data: stubs/arm/data/promotions.sql (PM901 5.00 off from 30.00 for
 * the goods of rule R901, PM902 a free gift of rule R902, PM903 and a special in-price for 900003).
 */
public class PromotionJobTest {

	/**
	 * The sale header for shop 1001. The one-goods test reuses it, so its totalPrice of 3500
	 * matches only the two-goods cart; which promotions are offered follows the cart lines.
	 */
	private static final String INFO = "{\"salesdepartId\":\"1001\",\"salesType\":\"1\",\"totalPrice\":3500}";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	private static JSONObject item(String goodsId, String code, String barCode, long price, String indexId) {
		// An ordered JSONObject keeps the fields in insertion order when it is written out.
		JSONObject item = new JSONObject(true);
		item.put("goodsId", goodsId);
		item.put("goodsCode", code);
		item.put("barCode", barCode);
		// Every price field of the line gets the same price, so no discount is present before a
		// promotion is applied.
		for (String key : new String[] { "salesPrice", "memberPrice", "oriSalesPrice", "oriSMmberPrice", "dealPrice", "oriDealPrice", "totalPrice" }) {
			item.put(key, price);
		}
		item.put("salesNumber", 1);
		item.put("indexId", indexId);
		return item;
	}

	private static String cart() {
		// The cart is 1000 + 2500 = 3500, which is above the 30.00 of PM901.
		JSONArray cart = new JSONArray();
		cart.add(item("G901", "900001", "6900000009010", 1000, "1"));
		cart.add(item("G902", "900002", "6900000009027", 2500, "2"));
		return cart.toJSONString();
	}

	/** The promotions selectPromotion offers for a cart, with the one of id chosen checked. */
	private static JSONArray offered(String info, String cart, String chosen) {
		// Offers promotions for the cart with no member, card or other extras.
		JSONArray shown = ok(GoodsSalesController.selectPromotion(info, cart, null, null, null, null)).getJSONObject("data")
				.getJSONArray("promotionShowList");
		for (int i = 0; i < shown.size(); i++) {
			// Only the promotion whose id equals chosen is checked; a null chosen leaves every
			// promotion unchecked.
			shown.getJSONObject(i).put("realChecked", shown.getJSONObject(i).getString("id").equals(chosen));
		}
		return shown;
	}

	private static Map<String, JSONObject> byGoods(JSONArray lines) {
		Map<String, JSONObject> map = new HashMap<>();
		for (int i = 0; i < lines.size(); i++) {
			// A later line with the same goods id replaces the earlier one.
			map.put(lines.getJSONObject(i).getString("goodsId"), lines.getJSONObject(i));
		}
		return map;
	}

	@Test
	public void cartOfTwoGoodsGetsTheRuleReductionSharedOverIt() {
		JSONArray shown = offered(INFO, cart(), "P901");
		// The two-goods cart qualifies for both the reduction and the gift.
		assertEquals(2, shown.size());
		JSONObject chosen = ok(GoodsSalesController.selectedPromotionProcess(shown.toJSONString(), cart(), INFO, "P901")).getJSONObject("data");
		// typeFlag 0 is what a plain reduction gives; the gift test expects 3.
		assertEquals(0, chosen.getIntValue("typeFlag"));
		JSONArray selected = chosen.getJSONArray("promotionSelectList");
		for (int i = 0; i < selected.size(); i++) {
			// Every line that the chosen promotion selects is checked before it is submitted.
			selected.getJSONObject(i).put("realChecked", true);
		}
		JSONObject sale = ok(GoodsSalesController.submitPromotion(chosen.getJSONArray("goodsSalesList").toJSONString(),
				selected.toJSONString(), null, INFO, null)).getJSONObject("data");
		Map<String, JSONObject> lines = byGoods(sale.getJSONArray("goodsSalesList"));
		// 500 shared in proportion to 1000 and 2500: 142.86 rounds to 143, the last line takes the rest
		assertEquals(143L, lines.get("G901").getLongValue("sharePromMoney"));
		assertEquals(357L, lines.get("G902").getLongValue("sharePromMoney"));
		// The reduction is added as its own line, G909, with a deal price of -500.
		assertEquals(-500L, lines.get("G909").getLongValue("dealPrice"));
		assertEquals("满30减5", lines.get("G909").getString("goodsName"));
		assertEquals("P901", sale.getJSONArray("goodsPromotionRelation").getJSONObject(0).getString("promotionId"));
		// resuming the held sale drops the promotion's line and restores the prices
		JSONArray resumed = ok(GoodsSalesController.resumeGoodsSalesList(selected.toJSONString(),
				sale.getJSONArray("goodsSalesList").toJSONString())).getJSONObject("data").getJSONArray("goodsSalesList");
		// After resume, only the two cart lines remain.
		assertEquals(2, resumed.size());
		// G902's total is back to its full 2500.
		assertEquals(2500L, byGoods(resumed).get("G902").getLongValue("totalPrice"));
	}

	@Test
	public void belowTheAmountOnlyTheGiftIsOfferedAndTheGiftKeepsToItsNumber() {
		JSONArray one = new JSONArray();
		one.add(item("G901", "900001", "6900000009010", 1000, "1"));
		// A single 1000 goods is below 30.00, so only the gift promotion is offered.
		JSONArray shown = offered(INFO, one.toJSONString(), "P902");
		assertEquals(1, shown.size());
		assertEquals("P902", shown.getJSONObject(0).getString("id"));
		JSONObject chosen = ok(GoodsSalesController.selectedPromotionProcess(shown.toJSONString(), one.toJSONString(), INFO, "P902"))
				.getJSONObject("data");
		// typeFlag 3 is expected for a gift promotion, and the reply lists the gifts the rule
		// allows.
		assertEquals(3, chosen.getIntValue("typeFlag"));
		JSONObject gift = chosen.getJSONArray("ruleGifts").getJSONObject(0);
		assertEquals("G903", gift.getString("goodsId"));
		// The gift is offered at a deal price of 0.
		assertEquals(0L, gift.getLongValue("dealPrice"));
		// Asking for 2 of a gift that the rule allows 1 of must be refused by
		// checkRuleGiftItemNum.
		gift.put("salesNumber", 2);
		JSONArray gifts = new JSONArray();
		gifts.add(gift);
		String promotion = chosen.getJSONArray("promotionSelectList").getJSONObject(0).toJSONString();
		JSONObject reply = JSON.parseObject(GoodsSalesController.checkRuleGiftItemNum(promotion, gift.toJSONString(), gifts.toJSONString(),
				INFO, one.toJSONString(), null));
		assertFalse(reply.getBooleanValue("success"));
		assertEquals("赠品项数量不能大于1", reply.getString("info"));
	}

	@Test
	public void aMemberPastItsLimitCannotTakeThePromotion() {
		String info = "{\"salesdepartId\":\"1001\",\"salesType\":\"1\",\"memberId\":\"M901\",\"totalPrice\":3500}";
		JSONArray shown = offered(info, cart(), "P902");
		// Member M901 has already taken P902 as often as the member limit allows, so choosing it
		// fails.
		JSONObject reply = JSON.parseObject(GoodsSalesController.selectedPromotionProcess(shown.toJSONString(), cart(), info, "P902"));
		assertFalse(reply.getBooleanValue("success"));
		// The message names the promotion code PM902 and the limit of 2.
		assertTrue(reply.getString("info"), reply.getString("info").contains("PM902，参与次数已达到会员限制的总次数：2"));
	}

	@Test
	public void aBirthdayPromotionIsOfferedToAMemberOnHisBirthday() throws Exception {
		// The member is inserted in the back office with current_date as birthday, so today counts
		// as the birthday whenever the test runs.
		PosTestSupport.arm("insert into ms_member_def (id, no, card_id, level_id, name, sex, mobile, company_id, office_id, status, birthday, balance,"
				+ " create_by, create_date, del_flag) values ('MBD901', 'MBD0901', 'VCBD0901', 'L1', '生日会员', '1', '13900000991', '1', '1001', '1',"
				+ " current_date, 0, '1', now(), '0')");
		try (Connection local = DataBaseHelper.getLocalH2DBConn()) {
			// The rule is written in the local H2 database, where the promotion refers to it by
			// RBD901.
			local.createStatement().executeUpdate("insert into sys_expr_def (id, name, expr_content, del_flag) values ('RBD901', '生日', 'birthday.eq(\"true\")', '0')");
			// The promotion is of type 13 and tied to rule RBD901 and department 1001, with a date
			// range wide enough to cover the run.
			local.createStatement().executeUpdate("insert into goods_promotion_base (id, code, promotion_name, promotion_type, promotion_scope, start_date, end_date,"
					+ " depart_ids, whole_sale, isretailsale, card_sale, level, rule_id, status, number, del_flag) values ('PBD901', 'PBD901', '生日礼',"
					+ " '13', 'goods', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1001', '0', '1', '1', '2', 'RBD901', 'checked', '1', '0')");
			// Committed so that selectPromotion, which uses its own connection, sees both rows.
			local.commit();
		}
		try {
			String info = "{\"salesdepartId\":\"1001\",\"salesType\":\"1\",\"memberId\":\"MBD901\",\"totalPrice\":3500}";
			// Nothing is chosen; the test only needs the list of promotions offered.
			String shown = offered(info, cart(), null).toJSONString();
			assertTrue(shown, shown.contains("\"PBD901\""));
		} finally {
			// The cleanup runs in finally, so a failed assertion still removes the rule, the
			// promotion and the member, and later tests do not see them.
			try (Connection local = DataBaseHelper.getLocalH2DBConn()) {
				local.createStatement().executeUpdate("delete from goods_promotion_base where id = 'PBD901'");
				local.createStatement().executeUpdate("delete from sys_expr_def where id = 'RBD901'");
				local.commit();
			}
			PosTestSupport.arm("delete from ms_member_def where id = 'MBD901'");
		}
	}

	@Test
	public void theLowerOfPromotionAndSpecialPriceWins() {
		// G903 is priced at 300 and both price sources apply to it.
		JSONObject goods = ok(GoodsSalesController.autoGetPromotionPrice(item("G903", "900003", "6900000009034", 300, "9").toJSONString(),
				null, null, "1001", null, null)).getJSONObject("data").getJSONObject("autoDiscountGoods");
		// PM903 gives 250, the special in-price 220
		assertEquals(220L, goods.getLongValue("dealPrice"));
		// spFlag marks that the special price was the one applied.
		assertTrue(goods.getBooleanValue("spFlag"));
		// The promotion is still reported as the source of the automatic discount.
		assertEquals("P903", goods.getString("autoDisPromId"));
	}

	@Test
	public void theShopsGoodsPromotionsLeaveItsServicePromotionsOut() {
		String listed = ok(GoodsSalesController.findAllPromotionList("1001")).getJSONObject("data").getString("AllpromotionList");
		// P901 must be listed, and no id beginning with SPV90 may appear.
		assertTrue(listed, listed.contains("\"P901\"") && !listed.contains("SPV90"));
	}

	@Test
	public void accountBooksAndPointsAreChecked() {
		JSONObject books = JSON.parseObject(GoodsSalesController.checkedPromAcctBook(
				"[{\"acctBookId\":\"AC901\",\"name\":\"促销赠送储值卡\"},{\"acctBookId\":\"AC01\",\"name\":\"矿泉水储值卡\"}]"));
		// One book that fails the opening-shop rule is enough to refuse the whole list, and the
		// message names that book.
		assertEquals("不满足开卡门店的储值卡：矿泉水储值卡", books.getString("info"));
		// The promotion's own book on its own passes.
		ok(GoodsSalesController.checkedPromAcctBook("[{\"acctBookId\":\"AC901\",\"name\":\"促销赠送储值卡\"}]"));
		String points = "[{\"id\":\"P904\",\"code\":\"PM904\",\"promotionType\":\"16\"}]";
		// 50 points are below the exchange unit of promotion P904 and are refused; 150 points
		// pass.
		assertEquals("会员积分数小于兑换单位!", JSON.parseObject(GoodsSalesController.checkMemberPoints("50", points, "P904")).getString("info"));
		ok(GoodsSalesController.checkMemberPoints("150", points, "P904"));
	}
}
