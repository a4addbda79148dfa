/*
 * Tests the two POP poster paths, PopDataPrintUtils and PopDataPrintCustUtils. Each can query an
 * import's posters from the back office, print all of an import or a hand-picked list on a named
 * printer in a given layout, and refuse bad arguments with a message. A print call that runs
 * succeeds and names the number of failed goods in info, so a poster that cannot print is counted,
 * not raised. info, error and page unpack the replies.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.print.pop.PopDataPrintCustUtils;
import com.belbelio.pos.print.pop.PopDataPrintUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * POP posters the back office imported, printed on the CUPS PDF printer "PDF". Data:
 * stubs/arm/data/printing.sql, import IMP202406 for every shop (water with one offer, bread with
 * two), import IMP202407 for shop 1002 (crackers with three offers, for which no custom template is
 * set); templates for one and two offers.
 */
public class PopPosterJobTest {

	private static final String PRINTER = "PDF";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	private static String info(String reply) {
		return ok(reply).getString("info");
	}

	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}

	/** The page of posters the back office answered, as the query passes it on. */
	private static JSONObject page(String reply) {
		// data holds the back office answer as a JSON string, not as an object, so it is parsed a
		// second time before packageBody is read.
		return JSON.parseObject(ok(reply).getString("data")).getJSONObject("packageBody");
	}

	@Test
	public void thePostersOfAnImportAreFetchedAndPrintedInBothLayouts() {
		// This reply is read without ok and keeps its fields under jsonMap rather than data.
		// presetMakeups is text, checked only for holding 2X2.
		JSONObject printers = JSON.parseObject(PopDataPrintUtils.getPrinterList()).getJSONObject("jsonMap");
		assertTrue(printers.getJSONArray("printerNameList").contains(PRINTER));
		assertTrue(printers.getString("presetMakeups").contains("2X2"));

		JSONObject page = page(PopDataPrintUtils.queryPopDataInfoList("IMP202406", null, null, 1, 10));
		assertEquals(2, page.getIntValue("count"));
		JSONArray posters = page.getJSONArray("list");
		// Posters are read by index, so this depends on the order of the back office answer.
		assertEquals("全麦面包", posters.getJSONObject(1).getString("goodsName"));
		assertEquals(2, posters.getJSONObject(1).getJSONArray("popDataDetailList").size());

		assertEquals("打印完成,打印失败0种商品", info(PopDataPrintUtils.printAllPopData("IMP202406", null, null, PRINTER, 1, "1X2", 0)));
		assertEquals("打印完成,打印失败0种商品", info(PopDataPrintCustUtils.printAllPopData("IMP202406", null, PRINTER, 1, "1X2", 0)));
		// the posters chosen by hand, two of the bread, on a 2X2 sheet
		posters.getJSONObject(1).put("copies", 2);
		assertEquals("打印完成,打印失败0种商品", info(PopDataPrintCustUtils.printPopData(posters.toJSONString(), PRINTER, 1, "2X2", 0)));
	}

	@Test
	public void postersKeepTheirChecks() {
		// shop 1001 does not get shop 1002's import; the bread is found by a part of its name
		assertEquals(0, page(PopDataPrintUtils.queryPopDataInfoList("IMP202407", null, null, 1, 10)).getIntValue("count"));
		// The custom query takes no import argument and matches on part of the goods name.
		assertEquals(1, page(PopDataPrintCustUtils.queryPopDataInfoList(null, "面包", 1, 10)).getIntValue("count"));
		// without a template for three offers that poster fails and the call reports it
		assertEquals("打印完成,打印失败1种商品", info(PopDataPrintCustUtils.printAllPopData("IMP202407", null, PRINTER, 1, "1X2", 0)));

		// An import passed as null or as an empty string both count as no query condition.
		assertEquals("请至少输入一个查询条件", error(PopDataPrintUtils.printAllPopData(null, "", null, PRINTER, 1, "1X2", 0)));
		assertEquals("请至少输入一个查询条件", error(PopDataPrintCustUtils.printAllPopData("", null, PRINTER, 1, "1X2", 0)));
		String water = "[{\"goodsName\":\"矿泉水\",\"popDataDetailList\":[{\"popContent\":\"特价\"}]}]";
		// Zero copies is refused before any printing.
		assertEquals("需要打印的份数必须大于0", error(PopDataPrintCustUtils.printPopData(water, PRINTER, 0, "1X2", 0)));
		assertEquals("请选择排版类型", error(PopDataPrintUtils.printPopData(water, PRINTER, 1, "", 0)));
		// A printer name that is not in the printer list is refused.
		assertEquals("不存在所选择的打印机,请重新选择!", error(PopDataPrintUtils.printPopData(water, "打印机A", 1, "1X2", 0)));
	}
}
