/*
 * Covers member stored-value cards: splitting a cart over the member's cards, allocating a paid
 * amount across them and their gift balances, each card's own limits, refusing promoted goods,
 * spotting changed cart lines, and refunds back to the card that paid. Amounts are in hundredths,
 * so 950 is 9.50. The cards are passed in as the front end holds them, so each test fixes the
 * balances and limits it works with.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.msmember.MsAcctBookUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The account books (储值卡) of member M001 (data/members.sql): AB01 pays G001 only
 * (80.00 and 20.00 gift), AB02 pays any goods in shops 1001 and 1002 (50.00); SALE0001 paid ten
 * G001 with AB01 (20.00, 4.00 of it gift) and a G002 with AB02.
 */
public class MsAcctBookJobTest {

	/**
	 * Line totals are salesNumber times dealPrice: 2 × 200 = 400 for G001 and 1 × 550 = 550 for
	 * G002.
	 */
	private static final String CART = "[{'id':'SD1','goodsId':'G001','brandId':'B01','kindId':'K01','salesNumber':2,'dealPrice':200,'salesPrice':200},"
			+ "{'id':'SD2','goodsId':'G002','brandId':'B02','kindId':'K02','salesNumber':1,'dealPrice':550,'salesPrice':550}]";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	@Test
	public void splitsTheCartOverTheCardsAndAllocatesThePay() throws Exception {
		// the narrow card (goods G001) claims its line first, the card for every goods takes the rest
		JSONObject cards = ok(MsAcctBookUtils.queryMsAcctBookInfos("M001", "G", CART)).getJSONObject("data");
		// Worked: 400 + 550 = 950.
		assertEquals(950L, cards.getLongValue("totalGoodsMoney"));
		JSONArray list = cards.getJSONArray("msAcctBookList");
		// Each card reports the money of the lines it may pay and its total balance: AB01 holds
		// 8000 + 2000 gift = 10000, AB02 5000.
		assertEquals("AB01 400 10000, AB02 550 5000", card(list.getJSONObject(0)) + ", " + card(list.getJSONObject(1)));

		// 9.50 paid by card: AB01 pays its 4.00 line, a quarter of it from the gift balance; AB02 pays 5.50
		String memberPay = "[{'id':'AB01','balance':8000,'giftBalance':2000,'entityType':'DDL','goodsList':'G001'},"
				+ "{'id':'AB02','balance':5000,'giftBalance':0,'entityType':'GDL'}]";
		// The whole 950 is paid by card here; AB01 can pay only its 400 line, so AB02 gets the 550
		// that is left.
		JSONObject pay = ok(MsAcctBookUtils.calMemberCardList(memberPay, CART, "950", "950", "0", null)).getJSONObject("data");
		JSONArray used = pay.getJSONArray("selectedMemberPayList");
		assertEquals("400/550", used.getJSONObject(0).getString("useMoney") + "/" + used.getJSONObject(1).getString("useMoney"));
		// The first cart line is G001, the one AB01 pays, and its first pay detail names the card
		// in info1.
		JSONObject detail = pay.getJSONArray("salesGoodsList").getJSONObject(0).getJSONArray("goodsSalesPayDetailList").getJSONObject(0);
		assertEquals("AB01 400 300 100", detail.getString("info1") + " " + detail.getString("payMoney") + " " + detail.getString("balance")
				+ " " + detail.getString("giftBalance"));
	}

	@Test
	public void limitsEachCardByItsOwnRulesOnly() throws Exception {
		// AB01 is capped at 3.00; AB03 is skipped (a single sale of 1000.00 at least) though the front end sent a used
		// figure of an earlier split; AB02's percentage limit of 0 leaves its 50.00
		String memberPay = "[{'id':'AB01','balance':8000,'giftBalance':2000,'entityType':'DDL','goodsList':'G001','singleLimitType':'1','singleLimitValue':300},"
				+ "{'id':'AB03','balance':3000,'giftBalance':0,'entityType':'GDL','singleFullMoney':100000,'beforeTotalBalance':500},"
				+ "{'id':'AB02','balance':5000,'giftBalance':0,'entityType':'GDL','singleLimitType':'2','singleLimitValue':0}]";
		// Worked: limit type 1 caps AB01 at 300 of its 400 line; AB03 needs a single sale of
		// 100000 and the cart is 950, so it pays 0 whatever beforeTotalBalance says; AB02 then
		// covers 950 − 300 = 650, within its 5000.
		JSONArray used = ok(MsAcctBookUtils.calMemberCardList(memberPay, CART, "950", "950", "0", null)).getJSONObject("data")
				.getJSONArray("selectedMemberPayList");
		StringBuilder uses = new StringBuilder();
		for (int i = 0; i < used.size(); i++) {
			uses.append(used.getJSONObject(i).getString("id")).append(' ').append(used.getJSONObject(i).getString("useMoney")).append(' ');
		}
		// The used list keeps the order of the cards sent in, and a skipped card still appears
		// with 0.
		assertEquals("AB01 300 AB03 0 AB02 650 ", uses.toString());
	}

	@Test
	public void refusesPromotedGoodsAndTellsChangedUse() throws Exception {
		// One line marked ispromotion 1 refuses the whole card query.
		assertEquals("购物车商品已经参与促销，不能再使用储值卡支付", error(MsAcctBookUtils.queryMsAcctBookInfos("M001", "G",
				"[{'goodsId':'G001','salesNumber':1,'dealPrice':200,'ispromotion':'1'}]")));
		// M003 has no account book.
		assertEquals("该会员没有购买储值卡！", error(MsAcctBookUtils.queryMsAcctBookInfos("M003", "G", CART)));
		// An earlier split: account A0001 was used to pay two G001.
		String used = "[{'acctId':'A0001','entityType':'DDL','goodsList':'G001','acctBookUse':true,"
				+ "'msAcctBookGoodsList':[{'goodsId':'G001','salesNumber':2,'acctBookUse':true}]}]";
		// The same goods and number as before give changeFlag false; three G001 instead of two
		// give true.
		assertEquals(false, ok(MsAcctBookUtils.validateMsAcctGoodsChange("G", used, "[{'goodsId':'G001','salesNumber':2}]"))
				.getJSONObject("data").getBoolean("changeFlag"));
		assertEquals(true, ok(MsAcctBookUtils.validateMsAcctGoodsChange("G", used, "[{'goodsId':'G001','salesNumber':3}]"))
				.getJSONObject("data").getBoolean("changeFlag"));
	}

	@Test
	public void refundsReturnedGoodsToTheCardThatPaidThem() throws Exception {
		// five of the ten G001: 10.00 back to AB01, in the 16.00 : 4.00 mix of the original pay
		JSONObject refund = ok(MsAcctBookUtils.refundMsAcctBookGoodsInfos("M001", "SALE0001",
				"[{'id':'RD1','goodsId':'G001','dealPrice':200,'salesReturnNo':5}]")).getJSONObject("data");
		// Worked: 5 returned × 200 = 1000.
		assertEquals(1000L, refund.getLongValue("totalGoodsMoney"));
		JSONArray cards = refund.getJSONArray("msAcctBookList");
		// Only AB01 paid G001 in SALE0001, so only AB01 is listed, though AB02 also paid that
		// sale.
		assertEquals(1, cards.size());
		JSONObject card = cards.getJSONObject(0);
		// The card also reports its earlier use, 2000 in all and 1600 of it from the balance; at
		// that ratio the 1000 refunded comes to 800 of balance and 200 of gift.
		assertEquals("AB01 1000 2000 1600", card.getString("defId") + " " + card.getString("refundGoodsMoney") + " "
				+ card.getString("lastUseTotalBalance") + " " + card.getString("lastUseBalance"));
	}

	private static String card(JSONObject card) {
		// defId identifies the card; goodsMoney is the sum of the lines it may pay.
		return card.getString("defId") + " " + card.getString("goodsMoney") + " " + card.getString("totalBalance");
	}

	private static String error(String reply) {
		// Fails the test, showing the whole reply, if the reply reports success, then returns its
		// info message.
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}
}
