/*
 * Drives the brand coupon controller and checks both its JSON replies and the rows it leaves in
 * the back office's MySQL database. The class setup runs PosTestSupport.start before any test.
 * Each test calls the controller's static methods and reads a reply through PosTestSupport.ok or,
 * when a refusal is expected, through error. It then reads single values back from the database
 * with value. The tests rely on the shared stub data, so the rows they change are visible to later
 * reads.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.sales.BrandCouponController;
import com.belbelio.pos.sales.dto.BrandCouponAvailableDto;

import java.sql.Connection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Brand coupons, through the back office's /brandCoupon services. Data:
 * stubs/arm/data/tickets.sql (M001's BRAND_A coupons BC001 满5减3 and BC003 8.5折; sale TKS02 paid
 * 5.00 with BCC001, not frozen yet; sale TKS06 paid with BCC005, which sale TKS99 froze; sale
 * TKS07 being paid with BRAND_C's BCC006).
 */
public class BrandCouponJobTest {

	/**
	 * Two sale lines of TKS02 in cents, 2 × 200 and 1 × 550, 950 in all; each line's indexId comes
	 * back as the identification of its share.
	 */
	private static final String GOODS = "[{\"indexId\":\"i1\",\"id\":\"TKS02D1\",\"goodsId\":\"G001\",\"barCode\":\"6900000000017\","
			+ "\"salesPrice\":200,\"dealPrice\":200,\"salesNumber\":2},{\"indexId\":\"i2\",\"id\":\"TKS02D2\",\"goodsId\":\"G002\","
			+ "\"barCode\":\"6900000000024\",\"salesPrice\":550,\"dealPrice\":550,\"salesNumber\":1}]";

	@BeforeClass
	public static void start() throws Exception {
		// Starts the shared test environment once for the class.
		PosTestSupport.start();
	}

	/**
	 * Parses a reply that must have failed. If success is true the test stops with the whole reply
	 * as message; otherwise the info text is returned for comparison.
	 */
	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}

	/**
	 * Reads the single value of a query on the back office's MySQL database, opening and closing a
	 * connection per call.
	 */
	private static String value(String sql) throws Exception {
		try (Connection arm = DataBaseHelper.getMysqlConn()) {
			// The cast to Object makes String.valueOf turn a null result into the text "null".
			return String.valueOf((Object) DataBaseHelper.queryOneColumn(arm, sql));
		}
	}

	@Test
	public void couponsAreOfferedForTheGoodsThenFrozenForTheSaleAndGivenBack() throws Exception {
		// Asks which of M001's BRAND_A coupons fit the two lines; the goods array is the third
		// argument and the second is an empty object.
		JSONArray coupons = ok(BrandCouponController.queryAllocateShoppingCoupons("{\"memberId\":\"M001\",\"brandType\":\"BRAND_A\"}",
				"{}", GOODS)).getJSONArray("data");
		// the one that expires first comes first; 15% of 9.50 is 1.42, shared 82 / 60 over the lines
		assertEquals(2, coupons.size());
		assertEquals("BC003", coupons.getJSONObject(0).getString("idValue"));
		assertEquals(142L, coupons.getJSONObject(0).getLongValue("couponAmount"));
		assertEquals("打8.50折，最高折扣20.00元", coupons.getJSONObject(0).getString("desc"));
		assertEquals("满5.00元可用，直降3.00元", coupons.getJSONObject(1).getString("desc"));
		// BC001 takes 300 off 950, so the second line's share 173 is 300 × 550 / 950 = 173.68
		// without its fraction.
		assertEquals(173L, coupons.getJSONObject(1).getJSONArray("allocationDetails").getJSONObject(1).getLongValue("allocatedDiscountAmount"));

		// a later coupon pay with no coupon record stops the freeze; once that pay is gone, the freeze goes through
		PosTestSupport.arm("insert into goods_sales_pay (id, sales_id, pay_way, pay_status, pay_money, info3, info4, del_flag) "
				+ "values ('TKS02P3', 'TKS02', 'brand_coupon', '0', 300, 'BCC004', 'BRAND_B', '0')");
		// The inserted pay names BCC004 of BRAND_B, which has no coupon record, so the freeze of
		// the whole sale is refused with this message.
		assertEquals("品牌券冻结失败：没有查询到品牌券信息！", error(BrandCouponController.couponFreeze("TKS02")));
		// Setting del_flag to 1, not deleting the row, is enough for the next freeze to pass.
		PosTestSupport.arm("update goods_sales_pay set del_flag = '1' where id = 'TKS02P3'");
		assertEquals("品牌券冻结成功", ok(BrandCouponController.couponFreeze("TKS02")).getString("info"));
		// BC001 now reads frozen (status 1) with the sale as its consumer.
		assertEquals("1/TKS02", value("select concat(status, '/', consumer_id) from brand_coupon where id_value = 'BC001'"));
		// The coupon pay TKS02P2 is marked paid with its pay number, and the sale itself reads
		// paid.
		assertEquals("1/BCPAY02/1", value("select concat(p.pay_status, '/', p.pay_no, '/', s.pay_status) from goods_sales_pay p "
				+ "join goods_sales s on s.id = p.sales_id where p.id = 'TKS02P2'"));
		// Unfreezing returns BC001 to status 0 and marks the sale's coupon use record C9001
		// deleted.
		assertEquals("品牌券解冻成功", ok(BrandCouponController.couponUnfreeze("TKS02")).getString("info"));
		assertEquals("0", value("select status from brand_coupon where id_value = 'BC001'"));
		assertEquals("1", value("select del_flag from goods_sales_use_brand_coupon where id = 'C9001'"));
	}

	@Test
	public void aCouponChosenAtPaymentIsSavedWithItsSharesAndFrozen() throws Exception {
		// 1.00 over lines of 0.40, 0.40 and 0.23 gives the last 0.24: the 0.01 over goes to one other line
		JSONArray three = new JSONArray();
		for (long price : new long[] {40, 40, 23}) {
			three.add(JSON.parseObject("{\"indexId\":\"c" + three.size() + "\",\"goodsId\":\"G001\",\"salesPrice\":" + price
					+ ",\"dealPrice\":" + price + ",\"salesNumber\":1}"));
		}
		// Only the shares of the first coupon offered are summed.
		JSONArray shared = ok(BrandCouponController.queryAllocateShoppingCoupons("{\"memberId\":\"M001\",\"brandType\":\"BRAND_C\"}",
				"{}", three.toJSONString())).getJSONArray("data").getJSONObject(0).getJSONArray("allocationDetails");
		// Whatever the rounding per line, the shares must add up to the full 100.
		assertEquals(100L, shared.stream().mapToLong(it -> ((JSONObject) it).getLongValue("allocatedDiscountAmount")).sum());

		// The same two goods, renamed so that each line's index id is the id of a TKS07 sale line.
		String goods = GOODS.replace("\"i1\",\"id\":\"TKS02D1\"", "\"TKS07D1\",\"id\":\"TKS07D1\"")
				.replace("\"i2\",\"id\":\"TKS02D2\"", "\"TKS07D2\",\"id\":\"TKS07D2\"");
		JSONArray coupons = ok(BrandCouponController.queryAllocateShoppingCoupons("{\"memberId\":\"M001\",\"brandType\":\"BRAND_C\"}",
				"{}", goods)).getJSONArray("data");
		// the front end puts the sale line of each share (its index id here) into detailId
		JSONArray details = coupons.getJSONObject(0).getJSONArray("allocationDetails");
		for (int i = 0; i < details.size(); i++) {
			details.getJSONObject(i).put("detailId", details.getJSONObject(i).getString("identification"));
		}
		// The offered coupons, with detailId filled in, are read back as the DTOs this
		// couponFreeze takes.
		List<BrandCouponAvailableDto> chosen = JSON.parseArray(coupons.toJSONString(), BrandCouponAvailableDto.class);
		try (Connection local = DataBaseHelper.getLocalH2DBConn(); Connection arm = DataBaseHelper.getMysqlConn()) {
			// This overload works on connections the caller opens, the local H2 database and the
			// back office's, and takes the time of the pay.
			assertEquals(true, BrandCouponController.couponFreeze(local, arm, "TKS07", "2024-06-07 10:01:00", chosen));
		}
		// one share per line, its goods found by the bar code
		assertEquals("1/100/G001,G002", value("select concat(c.status, '/', c.coupon_amount, '/', group_concat(s.goods_id order by s.goods_id)) "
				+ "from goods_sales_use_brand_coupon c join goods_sales_use_brand_coupon_share s on s.c_id = c.id where c.sales_id = 'TKS07' "
				+ "group by c.id"));
		// The saved shares sum to the coupon's 100, like those offered.
		assertEquals("100", value("select sum(s.share_money) from goods_sales_use_brand_coupon c join goods_sales_use_brand_coupon_share s "
				+ "on s.c_id = c.id where c.sales_id = 'TKS07'"));
		// BC006 is frozen for TKS07 and the sale's coupon pay TKS07P2 is paid.
		assertEquals("1/TKS07/1", value("select concat(b.status, '/', b.consumer_id, '/', p.pay_status) from brand_coupon b "
				+ "join goods_sales_pay p on p.id = 'TKS07P2' where b.id_value = 'BC006'"));
	}

	@Test
	public void aQueryNeedsBrandAndMemberAndACouponFrozenByAnotherSaleIsRefused() throws Exception {
		// Each required field is checked on its own: first a missing brandType, then a missing
		// memberId.
		assertEquals("品牌类型不能为空", error(BrandCouponController.queryAllocateShoppingCoupons("{\"memberId\":\"M001\"}", "{}", GOODS)));
		assertEquals("会员不能为空", error(BrandCouponController.queryAllocateShoppingCoupons("{\"brandType\":\"BRAND_A\"}", "{}", GOODS)));
		// TKS06 paid with BCC005, which TKS99 already froze, so the freeze is refused.
		assertEquals("品牌券冻结失败：品牌券已使用或已冻结", error(BrandCouponController.couponFreeze("TKS06")));
		// The refusal leaves TKS06's pay unpaid and its coupon use record at status 0.
		assertEquals("0/0", value("select concat(p.pay_status, '/', c.status) from goods_sales_pay p "
				+ "join goods_sales_use_brand_coupon c on c.sales_id = p.sales_id where p.id = 'TKS06P1'"));
	}
}
