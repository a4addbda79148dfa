/*
 * Each test builds an in-memory workbook from rows, encodes it as Base64 the way the front end
 * sends it, and hands it with a file name to the Excel reader. It then checks the parsed bar code
 * and quantity rows, or the refusal message. The first test passes the parsed array straight into
 * the price label query, so the label copies come from the imported quantities. The shared support
 * is started once for the class, because both the reader and the label query need the loaded
 * goods.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.excel.ExcelUtils;
import com.belbelio.pos.print.PrintPriceLabelUtils;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bar codes and copies of price labels imported from a workbook the front end sends as
 * Base64 (a header row, then bar code and quantity), made here. The goods are those of
 * stubs/arm/data/printing.sql (juice 6900000019011, crackers 6900000019028).
 */
public class ExcelImportJobTest {

	@BeforeClass
	public static void start() throws Exception {
		// Runs once before any test of the class; every call below depends on it having loaded the
		// data.
		PosTestSupport.start();
	}

	/** The workbook's first sheet: the header, then the rows; numbers stay numeric cells. */
	private static String workbook(Workbook book, Object[]... rows) throws Exception {
		Sheet sheet = book.createSheet("条码");
		for (int i = 0; i < rows.length; i++) {
			Row row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++) {
				// A Number goes into a numeric cell, so the reader has to turn a value such as
				// 6900000019011.0 back into the text bar code; anything else is cast to String and
				// kept as text.
				if (rows[i][j] instanceof Number) {
					row.createCell(j).setCellValue(((Number) rows[i][j]).doubleValue());
				} else {
					row.createCell(j).setCellValue((String) rows[i][j]);
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The Base64 text is taken only after write has filled the byte stream; the workbook is
		// then closed because nothing else uses it.
		book.write(bytes);
		book.close();
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		// A refusal carries its message under info; the whole reply is the assertion message, so
		// an unexpected success shows what came back.
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}

	@Test
	public void theBarCodesAndCopiesOfAWorkbookChooseTheLabels() throws Exception {
		// The first bar code is a double and the second is padded with spaces, so both the
		// numeric-to-text conversion and the trimming are exercised; the header row is not
		// returned as data.
		String excel = workbook(new XSSFWorkbook(), new Object[] { "条码", "数量" }, new Object[] { 6900000019011d, 2 },
				new Object[] { " 6900000019028 ", 3 });
		JSONArray imported = ok(ExcelUtils.readExcelData("labels.xlsx", excel)).getJSONArray("data");
		assertEquals(2, imported.size());
		assertEquals("6900000019011", imported.getJSONObject(0).getString("barCode"));
		assertEquals(2, imported.getJSONObject(0).getIntValue("num"));
		assertEquals("6900000019028", imported.getJSONObject(1).getString("barCode"));
		assertEquals(3, imported.getJSONObject(1).getIntValue("num"));
		// the front end passes the import on to the label query, which takes the copies from it
		JSONArray goods = ok(PrintPriceLabelUtils.queryPrintGoodsInfos("1001", null, imported.toJSONString(), null, null, 0, 10))
				.getJSONArray("data");
		assertEquals(2, goods.size());
		// The crackers are the second row, with quantity 3, and come back with 3 copies.
		assertEquals(3, goods.getJSONObject(1).getIntValue("copies"));
	}

	@Test
	public void aWorkbookKeepsItsChecks() throws Exception {
		// an .xls (2003) is read the same; a quantity that is not a positive number gives one copy
		String old = workbook(new HSSFWorkbook(), new Object[] { "条码", "数量" }, new Object[] { "6900000019011", "三" },
				new Object[] { "6900000019028", -2 });
		// The upper-case .XLS name is accepted, so the extension check ignores case.
		JSONArray imported = ok(ExcelUtils.readExcelData("labels.XLS", old)).getJSONArray("data");
		// Row one's quantity is the text 三 and row two's is -2; neither is a positive number, so
		// each falls back to 1.
		assertEquals(1, imported.getJSONObject(0).getIntValue("num"));
		assertEquals(1, imported.getJSONObject(1).getIntValue("num"));

		String threeColumns = workbook(new XSSFWorkbook(), new Object[] { "条码", "数量", "备注" }, new Object[] { "6900000019011", 1, "" });
		// The third header column makes the reader refuse the whole file.
		assertEquals("导入失败:表头的数量不对", error(ExcelUtils.readExcelData("labels.xlsx", threeColumns)));
		// The bytes are a valid .xls, yet the .csv name is refused, so the format check goes by
		// the file name.
		assertEquals("导入失败:非法的excel文件格式,仅支持xls和xlsx文件", error(ExcelUtils.readExcelData("labels.csv", old)));
	}
}
