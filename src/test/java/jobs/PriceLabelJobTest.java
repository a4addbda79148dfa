/*
 * Prints price labels for shop 1001 through PrintPriceLabelUtils onto the CUPS PDF printer, and
 * checks that jobs arrived by counting the PDF files written under the user's home. One test lists
 * brand BPR with the shop's prices, then prints both by list and by query. Another prints a sheet
 * whose last line has no copies. A third walks the refusal messages of the scan, query and print
 * calls. Files land some time after the call returns, so the printing tests poll the directory and
 * compare counts with at-least checks, because the tests may print at the same time.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.print.PrintPriceLabelUtils;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Price labels of shop 1001 on the CUPS PDF printer "PDF" (stubs/printing.sh). Data:
 * stubs/arm/data/printing.sql, brand BPR: juice GPR01 (3.50, member 3.20), crackers GPR02 (5.80,
 * member 5.30 in shop 1001), tea GPR03 stopped (no label); templates custPrint (one label a page) and
 * priceLable.print.tpl.preset.a4 (A4 sheets of 3 x 7 labels).
 */
public class PriceLabelJobTest {

	/**
	 * The printer name must match what getPrinterList reports.
	 */
	private static final String PRINTER = "PDF";
	/**
	 * One label line as the front end sends it; prices are in cents, 350 sales and 320 member.
	 */
	private static final String JUICE = "[{\"name\":\"橙汁\",\"barCode\":\"6900000019011\",\"modalId\":\"1L\",\"producer\":\"浙江\","
			+ "\"unit\":\"盒\",\"salesPrice\":350,\"memberPrice\":320}]";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	private static String info(String reply) {
		// Returns the message of a reply that must succeed.
		return ok(reply).getString("info");
	}

	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		// The whole reply is put in the assertion message, so a failure shows what came back.
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}

	/** The PDF files cups-pdf has written for this user. */
	private static int pdfs() {
		// listFiles returns null when the directory is missing, for example before cups-pdf has
		// written anything; this is counted as zero.
		File[] files = new File(System.getProperty("user.home"), "PDF").listFiles((dir, name) -> name.endsWith(".pdf"));
		return null == files ? 0 : files.length;
	}

	@Test
	public void theGoodsOfABrandAreListedWithTheShopsPricesAndPrintedAsPdf() throws Exception {
		// The printer list and the preset template names come back under jsonMap.
		JSONObject printers = JSON.parseObject(PrintPriceLabelUtils.getPrinterList()).getJSONObject("jsonMap");
		assertTrue(printers.toJSONString(), printers.getJSONArray("printerNameList").contains(PRINTER));
		assertTrue(printers.getString("presetTpls").contains("priceLable.print.tpl.preset.a4"));

		// the bar codes the front end imported give the copies; the stopped tea is left out
		JSONArray goods = ok(PrintPriceLabelUtils.queryPrintGoodsInfos("1001", null,
				"[{\"barCode\":\"6900000019011\",\"num\":2},{\"barCode\":\"6900000019035\",\"num\":5}]", null, "[\"BPR\"]", 0, 10))
						.getJSONArray("data");
		// Only one goods comes back, because the second bar code is the stopped tea.
		assertEquals(1, goods.size());
		// The copies come from the imported "num" for that bar code.
		assertEquals(2, goods.getJSONObject(0).getIntValue("copies"));
		// Without the imported list, the brand condition alone yields both goods that are on sale.
		goods = ok(PrintPriceLabelUtils.queryPrintGoodsInfos("1001", null, null, null, "[\"BPR\"]", 0, 10)).getJSONArray("data");
		assertEquals(2, goods.size());
		// The crackers are expected second in the reply's order.
		JSONObject crackers = goods.getJSONObject(1);
		assertEquals("苏打饼干", crackers.getString("name"));
		assertEquals(580L, crackers.getLongValue("salesPrice"));
		// The member price is shop 1001's own price, 530.
		assertEquals(530L, crackers.getLongValue("memberPrice"));
		assertEquals("广东", crackers.getString("producer"));

		int before = pdfs();
		// The juice is set to 2 copies before printing; the crackers keep the copies the reply
		// gave them.
		goods.getJSONObject(0).put("copies", 2);
		assertEquals("打印完成,打印成功3种商品,失败0种商品", info(PrintPriceLabelUtils.printPriceLable(goods.toJSONString(), PRINTER, 1, "custPrint")));
		assertEquals("打印完成,打印失败0种商品", info(PrintPriceLabelUtils.printAllPriceLable("1001",
				"{\"brandCondition\":\"[\\\"BPR\\\"]\"}", PRINTER, 1, "priceLable.print.tpl.preset.a4")));
		// three labels and a sheet land as four PDF files
		for (int i = 0; i < 120 && pdfs() < before + 4; i++) {
			// Polls every 500 ms, up to 120 times, which gives at most 60 seconds for the four
			// files.
			Thread.sleep(500);
		}
		// (the other test's pages may land meanwhile)
		assertTrue(pdfs() >= before + 4);
	}

	@Test
	public void aSheetPrintsItsLastLabelsWhenTheListEndsInNoCopies() throws Exception {
		// the juice has no member price; the crackers, last, have no copies
		String goods = "[{\"name\":\"橙汁\",\"barCode\":\"6900000019011\",\"salesPrice\":350,\"copies\":2},"
				+ "{\"name\":\"苏打饼干\",\"barCode\":\"6900000019028\",\"salesPrice\":580,\"copies\":0}]";
		int before = pdfs();
		// The whole sheet is sent in a single call, with 1 copy.
		assertEquals("打印完成,打印失败0种商品", info(PrintPriceLabelUtils.printPriceLable(goods, PRINTER, 1, "priceLable.print.tpl.preset.a4")));
		// The loop waits for any new file at all, again for at most 60 seconds.
		for (int i = 0; i < 120 && pdfs() == before; i++) {
			Thread.sleep(500);
		}
		assertTrue(pdfs() > before);
	}

	@Test
	public void scansPagesAndPrintsKeepTheirChecks() {
		// An empty code is refused in scan mode.
		assertEquals("扫码模式,必须输入或扫描条码", error(PrintPriceLabelUtils.queryScanPrintGoods("1001", "")));
		// A goods code finds the crackers as well as a bar code would.
		assertEquals("苏打饼干", ok(PrintPriceLabelUtils.queryScanPrintGoods("1001", "PR0002")).getJSONObject("data").getString("name"));
		// The stopped tea's bar code gives a successful reply with no data.
		assertNull(ok(PrintPriceLabelUtils.queryScanPrintGoods("1001", "6900000019035")).get("data"));
		// the kinds narrow the brand; a page of 200 holds them all
		JSONArray drinks = ok(PrintPriceLabelUtils.queryPrintGoodsInfos("1001", null, null, "[\"K01\"]", "[\"BPR\"]", 0, 10)).getJSONArray("data");
		// Kind K01 narrows brand BPR to the juice alone.
		assertEquals(1, drinks.size());
		assertEquals("橙汁", drinks.getJSONObject(0).getString("name"));
		// Asking for page 1 with 10 a page, past the brand's two goods, is refused with a
		// no-more-data message.
		assertEquals("没有更多数据了", error(PrintPriceLabelUtils.queryPrintGoodsInfos("1001", null, null, null, "[\"BPR\"]", 1, 10)));

		// A query with no conditions is refused before anything is printed.
		assertEquals("请至少输入一个查询条件", error(PrintPriceLabelUtils.printAllPriceLable("1001", "{}", PRINTER, 1, "custPrint")));
		// Empty kind and brand arrays count as no condition at all.
		assertEquals("请至少输入一个查询条件", error(PrintPriceLabelUtils.printAllPriceLable("1001",
				"{\"kindsCondition\":\"[]\",\"brandCondition\":\"[]\"}", PRINTER, 1, "custPrint")));
		// A printer name that the printer list does not hold is refused.
		assertEquals("不存在所选择的打印机,请重新选择!", error(PrintPriceLabelUtils.printPriceLable(JUICE, "打印机A", 1, "custPrint")));
		// Zero copies are refused; the count must be above 0.
		assertEquals("需要打印的份数必须大于0", error(PrintPriceLabelUtils.printPriceLable(JUICE, PRINTER, 0, "custPrint")));
		// An unknown template name is refused.
		assertEquals("没有预置的打印模板或没有自定义打印模板,请检查配置",
				error(PrintPriceLabelUtils.printPriceLable(JUICE, PRINTER, 1, "priceLable.print.tpl.preset.none")));
		// the fixed layout 3 fits the bar code to the label's width
		assertEquals("打印完成,打印成功1种商品,失败0种商品", info(PrintPriceLabelUtils.printPriceLable(JUICE, PRINTER, 1, "3")));
	}
}
