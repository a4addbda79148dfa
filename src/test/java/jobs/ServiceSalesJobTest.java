/*
 * Drives ServiceSalesController and ServiceCardDefService through the service-card promotion flow
 * with fixed JSON inputs. selectPromotion lists the promotions for a cart of two cards, and one of
 * them is marked realChecked. selectedPromotionProcess then reports what that choice needs through
 * typeFlag. The check calls validate gifts, tickets and points, and submitPromotion returns the
 * repriced goodsSalesList. Every reply is JSON with success, info and data: ok unwraps a success
 * and error asserts a failure with its info text. Some tests change ARM or local H2 rows and
 * always restore them in finally blocks.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.promotion.ServiceSalesController;
import com.belbelio.pos.service.ServiceCardDefService;

import java.sql.Connection;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Service sale promotions and service cards. Data: stubs/arm/data/services.sql (cards SC901
 * 100.00 and SC902 300.00 of rule SR901, SC903 of rule SR902; SPV901 an automatic price, SPV902 10%
 * off from 200.00 once a member, SPV903 two cards give SC903, SPV904 5% off with a ticket, SPV905
 * points; member M910 has used SPV901 and SPV902).
 */
public class ServiceSalesJobTest {

	/**
	 * duePay 40000 is the sum of the two cards' prices, 10000 + 30000, in the same units as the
	 * card prices.
	 */
	private static final String INFO = "{\"salesdepartId\":\"1001\",\"duePay\":40000}";
	private static final String MEMBER_INFO = "{\"salesdepartId\":\"1001\",\"duePay\":40000,\"memberId\":\"M910\"}";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	/**
	 * The JSONObject is built with ordered keys. transactionPrice starts equal to price and
	 * cardNumber at 1, so any discount shows up as a lower transactionPrice.
	 */
	private static JSONObject card(String id, String type, long price) {
		JSONObject card = new JSONObject(true);
		card.put("id", id);
		card.put("cardTypeNo", type);
		card.put("price", price);
		card.put("transactionPrice", price);
		card.put("cardNumber", 1);
		return card;
	}

	private static String cards() {
		JSONArray cards = new JSONArray();
		cards.add(card("SC901", "XC", 10000));
		cards.add(card("SC902", "BY", 30000));
		return cards.toJSONString();
	}

	/** The promotions selectPromotion offers for the two cards, with the one of id chosen checked. */
	private static JSONArray offered(String chosen) {
		// The last two arguments are passed as null, and the same INFO and cart are used every
		// time.
		JSONArray shown = ok(ServiceSalesController.selectPromotion(INFO, cards(), null, null)).getJSONObject("data")
				.getJSONArray("promotionShowList");
		for (int i = 0; i < shown.size(); i++) {
			// Only the promotion whose id equals chosen gets realChecked true. With chosen null
			// none is checked, which is how submitPromotion is asked to price without a chosen
			// promotion.
			shown.getJSONObject(i).put("realChecked", shown.getJSONObject(i).getString("id").equals(chosen));
		}
		return shown;
	}

	private static JSONObject error(String reply, String info) {
		JSONObject json = JSON.parseObject(reply);
		// The raw reply is the assertion message, so a failure shows the whole answer.
		assertEquals(reply, info, json.getString("info"));
		assertFalse(reply, json.getBooleanValue("success"));
		return json;
	}

	@Test
	public void twoCardsFromTheAmountGetTheRuleDiscount() {
		JSONArray shown = offered("SPV902");
		// This cart is offered exactly three promotions.
		assertEquals(3, shown.size());
		JSONObject chosen = ok(ServiceSalesController.selectedPromotionProcess(shown.toJSONString(), cards(), INFO, "SPV902")).getJSONObject("data");
		// A discount choice gives typeFlag 0, compared with 11 for a gift and 1 for a ticket in
		// the tests below.
		assertEquals(0, chosen.getIntValue("typeFlag"));
		JSONArray lines = ok(ServiceSalesController.submitPromotion(cards(), shown.toJSONString(), null, INFO)).getJSONObject("data")
				.getJSONArray("goodsSalesList");
		// SPV902 takes 10% off each line, so 10000 becomes 9000 and 30000 becomes 27000. The cart
		// total of 40000 meets its 200.00 threshold.
		assertEquals(9000L, lines.getJSONObject(0).getLongValue("transactionPrice"));
		assertEquals(27000L, lines.getJSONObject(1).getLongValue("transactionPrice"));
		// without a chosen promotion the automatic price of SPV901 comes back
		lines = ok(ServiceSalesController.submitPromotion(cards(), offered(null).toJSONString(), null, INFO)).getJSONObject("data")
				.getJSONArray("goodsSalesList");
		// With nothing checked, SC901 falls to 8000 through SPV901, and the line names that
		// promotion in autoDisPromId.
		assertEquals(8000L, lines.getJSONObject(0).getLongValue("transactionPrice"));
		assertEquals("SPV901", lines.getJSONObject(0).getString("autoDisPromId"));
	}

	@Test
	public void theGiftIsChosenFromItsRuleAndKeepsToItsNumber() {
		JSONArray shown = offered("SPV903");
		JSONObject chosen = ok(ServiceSalesController.selectedPromotionProcess(shown.toJSONString(), cards(), INFO, "SPV903")).getJSONObject("data");
		// Choosing the gift promotion yields typeFlag 11, a gift count of 1 and SC903 as the first
		// rule gift.
		assertEquals(11, chosen.getIntValue("typeFlag"));
		assertEquals(1, chosen.getIntValue("giftsNum"));
		assertEquals("SC903", chosen.getJSONArray("ruleGifts").getJSONObject(0).getString("id"));
		// Index 1 is taken as SPV903's entry, so this relies on the order selectPromotion returns.
		String promotion = shown.getJSONObject(1).toJSONString();
		// SPV903 maps to an empty array, meaning no gift has been picked for it yet.
		String none = JSON.toJSONString(Collections.singletonMap("SPV903", new JSONArray()));
		JSONObject gift = ok(ServiceSalesController.checkRuleGiftService("SC903", promotion, none)).getJSONObject("data").getJSONObject("giftServiceItem");
		assertEquals(0L, gift.getLongValue("transactionPrice"));
		// SC901 is not a gift of the rule, so it is refused.
		error(ServiceSalesController.checkRuleGiftService("SC901", promotion, none), "该赠品不满足赠送条件!");
		gift.put("cardNumber", 2);
		// A cardNumber of 2 exceeds the gift count of 1 and is refused. It is set back to 1 before
		// the submit.
		error(ServiceSalesController.checkRuleGiftItemNum(promotion, gift.toJSONString(), "[" + gift + "]"), "赠品项数量不能大于1");
		gift.put("cardNumber", 1);
		String gifts = JSON.toJSONString(Collections.singletonMap("SPV903", Collections.singletonList(gift)));
		JSONArray lines = ok(ServiceSalesController.submitPromotion(cards(), shown.toJSONString(), gifts, INFO)).getJSONObject("data")
				.getJSONArray("goodsSalesList");
		// The gift is appended as a third line, flagged ispromotion "1" and priced 0.
		assertEquals(3, lines.size());
		assertEquals("1", lines.getJSONObject(2).getString("ispromotion"));
		assertEquals(0L, lines.getJSONObject(2).getLongValue("transactionPrice"));
	}

	@Test
	public void aMemberPastItsLimitGetsNoPromotionPrice() {
		// M910 has already used SPV902, so choosing it fails, and the limit of 1 appears in the
		// message.
		error(ServiceSalesController.selectedPromotionProcess(offered("SPV902").toJSONString(), cards(), MEMBER_INFO, "SPV902"),
				"会员参与该促销活动次数超出限制次数[1]");
		String card = card("SC901", "XC", 10000).toJSONString();
		JSONObject priced = ok(ServiceSalesController.autoGetPromotionPrice(card, null, null, "1001")).getJSONObject("data")
				.getJSONObject("autoDiscountService");
		// Without a member, SC901 gets the automatic 8000, together with a shop balance of 40 and
		// a per-member limit of 2.
		assertEquals(8000L, priced.getLongValue("transactionPrice"));
		assertEquals(40, priced.getIntValue("officeLimitBalanceNum"));
		assertEquals(2, priced.getIntValue("memberLimitNum"));
		priced = ok(ServiceSalesController.autoGetPromotionPrice(card, "M910", null, "1001")).getJSONObject("data").getJSONObject("autoDiscountService");
		// For M910 the card keeps its full 10000.
		assertEquals(10000L, priced.getLongValue("transactionPrice"));
	}

	@Test
	public void aPromotionWithNoShopBalanceLeftGivesNoPrice() throws Exception {
		// Emptying LV901's balance in ARM removes the automatic price. The finally block restores
		// 40, which the previous test expects, so test order does not matter.
		PosTestSupport.arm("update goods_promotion_gift set gift_maxnum_balance = 0 where id = 'LV901'");
		try {
			JSONObject priced = ok(ServiceSalesController.autoGetPromotionPrice(card("SC901", "XC", 10000).toJSONString(), null, null, "1001"))
					.getJSONObject("data").getJSONObject("autoDiscountService");
			assertEquals(10000L, priced.getLongValue("transactionPrice"));
		} finally {
			PosTestSupport.arm("update goods_promotion_gift set gift_maxnum_balance = 40 where id = 'LV901'");
		}
	}

	@Test
	public void aBundleRepricesOnlyItsOwnServices() throws Exception {
		// bundle SPVT15: SC901 for 50.00
		try (Connection local = DataBaseHelper.getLocalH2DBConn()) {
			// The detail row gives SPVT15 an extra_money of 5000 in local H2. The commit is
			// explicit, and the row is deleted again in finally.
			local.createStatement().executeUpdate("insert into goods_promotion_detail (id, promotion_id, extra_money, del_flag) values ('SDVT15', 'SPVT15', 5000, '0')");
			local.commit();
		}
		try {
			// The bundle entry is built by hand: promotionType 15, goodsId SC901, already
			// realChecked.
			String bundle = "[{\"id\":\"SPVT15\",\"promotionType\":\"15\",\"level\":\"2\",\"goodsId\":\"SC901\",\"realChecked\":true}]";
			JSONArray lines = ok(ServiceSalesController.submitPromotion(cards(), bundle, null, INFO)).getJSONObject("data").getJSONArray("goodsSalesList");
			// Only SC901, the bundle's goodsId, is repriced to 5000, and SC902 keeps 30000.
			assertEquals(5000L, lines.getJSONObject(0).getLongValue("transactionPrice"));
			assertEquals(30000L, lines.getJSONObject(1).getLongValue("transactionPrice"));
		} finally {
			try (Connection local = DataBaseHelper.getLocalH2DBConn()) {
				local.createStatement().executeUpdate("delete from goods_promotion_detail where id = 'SDVT15'");
				local.commit();
			}
		}
	}

	@Test
	public void ticketsAndPointsAreChecked() {
		JSONArray shown = offered("SPV904");
		// The ticket promotion SPV904 yields typeFlag 1.
		assertEquals(1, ok(ServiceSalesController.selectedPromotionProcess(shown.toJSONString(), cards(), MEMBER_INFO, "SPV904"))
				.getJSONObject("data").getIntValue("typeFlag"));
		// Ticket 0000002 is refused as already used and 0000009 as unknown.
		error(ServiceSalesController.checkTicketNo("SVT0000002", shown.toJSONString(), cards(), "SPV904"), "SVT0000002 券码已经使用!");
		error(ServiceSalesController.checkTicketNo("SVT0000009", shown.toJSONString(), cards(), "SPV904"), "SVT0000009 券码不存在!");
		JSONObject used = ok(ServiceSalesController.checkTicketNo("SVT0000001", shown.toJSONString(), cards(), "SPV904")).getJSONObject("data");
		// The accepted ticket's id TV911 is written into the first entry of promotionSelectList.
		assertEquals("TV911", used.getJSONArray("promotionSelectList").getJSONObject(0).getString("ticketId"));
		String points = "[{\"id\":\"SPV905\",\"code\":\"SPV905\",\"promotionType\":\"16\",\"level\":\"2\"}]";
		// 50 points fall below the exchange unit and are refused, while 150 are accepted.
		error(ServiceSalesController.checkMemberPoints("50", points, "SPV905"), "会员积分数小于兑换单位!");
		ok(ServiceSalesController.checkMemberPoints("150", points, "SPV905"));
	}

	@Test
	public void aServiceCardKeepsToItsShops() {
		// Both outcomes are successes that differ only in info, "allow" or "notallow". A null card
		// type is the only error.
		assertEquals("allow", ok(ServiceCardDefService.isAllowCurrentShop("SC901", "1001", "use")).getString("info"));
		assertEquals("allow", ok(ServiceCardDefService.isAllowCurrentShop("SC902", "1001", "use")).getString("info"));
		assertEquals("notallow", ok(ServiceCardDefService.isAllowCurrentShop("SC903", "1001", "use")).getString("info"));
		assertEquals("notallow", ok(ServiceCardDefService.isAllowCurrentShop("SC901", "1002", "ret")).getString("info"));
		error(ServiceCardDefService.isAllowCurrentShop(null, "1001", "use"), "服务卡类型不存在");
	}
}
