/*
 * Fetches POP promotion records from a remote service and prints them through Java's printing API,
 * several records per A4 sheet. printAllPopData pulls up to 1000 matching records, re-serializes
 * them and passes them to printPopData. printPopData validates its arguments, builds the page
 * format, finds the printer by name and submits one print job per sheet, drawn by
 * PopDataPrinterCust. Results go back to callers as JSON strings from JsonResultFactory.
 * getPrinterList supplies the printer names and layout presets that callers pass back as
 * printerName and makeup.
 */
package com.belbelio.pos.print.pop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.model.Page;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PopDataPrintCustUtils {

	/**
	 * Records remote-request and print failures.
	 */
	private static Logger LOG = LogManager.getLogger(PopDataPrintCustUtils.class);

	/**
	 * 远程请求POP数据列表
	 * 
	 * @param importNo
	 */
	public static String queryPopDataInfoList(String importNo, String nameOrNo, int pageNo, int pageSize) {
		// Query parameters for the getPopDataPage remote call; a null importNo or nameOrNo is put
		// into the map as it is.
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("pageNo", String.valueOf(pageNo));
		paramsMap.put("pageSize", String.valueOf(pageSize));
		paramsMap.put("importNo", importNo);
		paramsMap.put("nameOrNo", nameOrNo);

		String printPopDataListJson = null;
		try {
			// The remote response string is stored unparsed as the data of a success result, so
			// the caller receives it nested inside the outer JSON.
			printPopDataListJson = JSON.toJSONString(
					JsonResultFactory.success("远程请求POP数据成功", HttpClientUtils.getMethod("getPopDataPage", paramsMap)));

		} catch (Exception e) {
			printPopDataListJson = JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
			LOG.error("远程请求POP数据失败,", e);
		}
		return printPopDataListJson;

	}

	/**
	 * 构造页面
	 * 
	 * @param makeup
	 */
	public static PageFormat constructPage(String makeup, int orientation) {
		// Both branches use 595 x 842 points, the A4 size in 1/72-inch units, with no margins. For
		// 1X1 and 2X2 the orientation goes straight to PageFormat, where 1 means PORTRAIT. For 1X2
		// and 2X4, a value of 1 selects LANDSCAPE and anything else PORTRAIT. Any other makeup
		// keeps the default Paper and orientation.
		PageFormat pf = new PageFormat();
		Paper p = new Paper();

		if ("1X1".equals(makeup) || "2X2".equals(makeup)) {
			pf.setOrientation(orientation);
			p.setSize(595.0, 842.0);
			p.setImageableArea(0, 0, 595.0, 842.0);
		} else if ("1X2".equals(makeup) || "2X4".equals(makeup)) {
			if (orientation == 1) {
				pf.setOrientation(PageFormat.LANDSCAPE);
			} else {
				pf.setOrientation(PageFormat.PORTRAIT);
			}

			p.setSize(595.0, 842.0);
			p.setImageableArea(0, 0, 595.0, 842.0);
		}
		pf.setPaper(p);
		return pf;
	}

	/**
	 * 获取所有的要打印的数据
	 */
	public static String printAllPopData(String importNo, String nameOrNo, String printerName, int copies,
			String makeup, int orientation) {
		// At least one filter must be non-empty, so every fetch is narrowed by import number or by
		// name or number.
		if ((null == importNo || "".equals(importNo)) && (null == nameOrNo || "".equals(nameOrNo))) {
			return JSON.toJSONString(JsonResultFactory.error("请至少输入一个查询条件"));
		}

		Map<String, String> paramsMap = new HashMap<String, String>();
		// 获取所有数据，默认1000条
		paramsMap.put("pageNo", "1");
		// Only the first page of up to 1000 records is fetched, so further matches are not
		// printed.
		paramsMap.put("pageSize", "1000");
		paramsMap.put("importNo", importNo);
		paramsMap.put("nameOrNo", nameOrNo);

		String printPopDataListJson = null;
		try {
			printPopDataListJson = HttpClientUtils.getMethod("getPopDataPage", paramsMap);
		} catch (Exception e) {
			LOG.error("远程请求POP数据失败,", e);
			printPopDataListJson = JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
			return printPopDataListJson;
		}

		// The response is a BodyContext whose package body is serialized and parsed again, so the
		// page elements come out typed as PopData.
		BodyContext<Page<PopData>> bodyContext = JSON.parseObject(printPopDataListJson,
				new TypeReference<BodyContext<Page<PopData>>>() {
				});
		Page<PopData> page = JSON.parseObject(JSON.toJSONString(bodyContext.getPackageBody()),
				new TypeReference<Page<PopData>>() {
				});

		// A missing or empty list gives an error result. Otherwise the records are serialized back
		// to JSON, because printPopData takes its input in that form.
		if (page != null && null != page.getList() && page.getList().size() != 0) {
			List<PopData> printPopDataList = page.getList();

			return printPopData(JSON.toJSONString(printPopDataList), printerName, copies, makeup, orientation);
		} else {
			return JSON.toJSONString(JsonResultFactory.error("没有数据"));
		}

	}

	/**
	 * 打印POP
	 * 
	 * @param printPopDataListJson
	 */
	public static String printPopData(String printPopDataListJson, String printerName, int copies, String makeup,
			int orientation) {

		if (null == printPopDataListJson || "".equals(printPopDataListJson)) {
			return JSON.toJSONString(JsonResultFactory.error("请选择需要打印的POP活动"));
		}
		if (null == printerName || "".equals(printerName)) {
			return JSON.toJSONString(JsonResultFactory.error("请选择打印机"));
		}
		if (null == makeup || "".equals(makeup)) {
			return JSON.toJSONString(JsonResultFactory.error("请选择排版类型"));
		}

		// Only zero is rejected here. The value goes to setCopies, so each sheet's job prints that
		// many times.
		if (copies == 0) {
			return JSON.toJSONString(JsonResultFactory.error("需要打印的份数必须大于0"));
		}

		// An empty JSON array passes the checks, prints nothing and still reports success with
		// zero failures.
		List<PopData> popDataList = JSON.parseArray(printPopDataListJson, PopData.class);

		PageFormat pf = constructPage(makeup, orientation);
		// One job object is reused, and its Pageable is replaced before each print call.
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setCopies(copies);
		PrintService printerService = getPrinterByName(printerName);
		if (null == printerService) {
			return JSON.toJSONString(JsonResultFactory.error("不存在所选择的打印机,请重新选择!"));

		}
		try {
			job.setPrintService(printerService);
		} catch (Exception e) {
			LOG.error("指定打印机失败,", e);
			return JSON.toJSONString(JsonResultFactory.error("指定打印机失败," + e.getMessage()));

		}
		int row = 0;
		int col = 0;
		// makeup must be two integers joined by an upper-case X, or parseInt or the array index
		// throws out of this method. With orientation 1, "1X2" gives row 1 and col 2; otherwise
		// row 2 and col 1. Either way a sheet holds row * col = 2 records.
		String[] rowAndCol = makeup.split("X");
		if (orientation == 1) {
			row = Integer.parseInt(rowAndCol[0]);
			col = Integer.parseInt(rowAndCol[1]);
		} else {
			col = Integer.parseInt(rowAndCol[0]);
			row = Integer.parseInt(rowAndCol[1]);
		}

		// 单页要打印的数据
		List<PopData> onePageList = new ArrayList<PopData>();
		// 打印失败的个数
		int failed = 0;
		for (int i = 0; i < popDataList.size(); i++) {
			// A record's own copies value repeats it across sheets, and values below 1 count as 1.
			int itemCopies = popDataList.get(i).getCopies();
			if (itemCopies < 1) {
				itemCopies = 1;
			}
			for (int j = 0; j < itemCopies; j++) {
				onePageList.add(popDataList.get(i));

				// A sheet is printed once it holds row * col entries or after the last copy of the
				// last record. With 1X2 and records a, b, c having copies 1, 2, 1, the sheets are
				// [a, b] and [b, c].
				if (onePageList.size() == row * col || (i == popDataList.size() - 1 && j == itemCopies - 1)) {

					Book book = new Book();
					book.append(new PopDataPrinterCust(onePageList, makeup, row, col, orientation), pf);
					job.setPageable(book);
					try {

						job.print();
					} catch (Exception e) {
						// A failed sheet adds the number of entries it held, so a record repeated
						// on that sheet counts once per copy.
						failed = failed + 1 * onePageList.size();
						LOG.error("打印标价签异常,", e);

					}
					// A new list is used rather than clearing the old one, because the old list
					// was handed to the printable of the sheet just printed.
					onePageList = new ArrayList<PopData>();
				}
			}
		}

		return JSON.toJSONString(JsonResultFactory.success("打印完成,打印失败" + failed + "种商品"));

	}

	/**
	 * 获取打印机列表
	 */
	public static String getPrinterList() {
		List<String> printerNameList = new ArrayList<String>();
		// Null attribute filters ask for every installed print service.
		PrintService pss[] = PrintServiceLookup.lookupPrintServices(null, null);
		if (pss == null || pss.length == 0)
			return JSON.toJSONString(JsonResultFactory.error("没有可用的打印机,请检查打印机配置！"));
		for (PrintService ps : pss) {
			printerNameList.add(ps.getName());
		}
		// The layout presets come from configuration as a raw JSON string, with a single 1X2 entry
		// as the default, and are returned as that string inside the result map.
		String presetMakeups = Global.getPosConfigEnv("arm-pos.pop.print", "popData.print.tpl.makeup",
				"[{\"id\":\"1X2\",\"name\":\"A4纸 1X2\"}]");
		return JSON.toJSONString(JsonResultFactory.jsonMap().put("printerNameList", printerNameList).put("presetMakeups",
				presetMakeups));
	}

	/**
	 * Returns the first service whose name matches exactly and case-sensitively, or null if none
	 * does.
	 */
	private static PrintService getPrinterByName(String name) {

		PrintService pss[] = PrintServiceLookup.lookupPrintServices(null, null);
		if (pss == null || pss.length == 0)
			return null;
		for (PrintService ps : pss) {
			// name为指定打印机的名称
			if (name.equals(ps.getName())) {

				return ps;

			}
		}
		return null;

	}

	/**
	 * 将尺寸(单位0.1毫米)转为像素值
	 * 
	 * @param size
	 */
	public static double getRealSize(double size) {
		// 单位：像素，1英寸=72像素=2.54cm
		return size / 254.0 * 72.0;

	}

	/**
	 * Prints two sample records, each with copies 1, using makeup 1X2 and orientation 0, so both
	 * land on one sheet of a fixed named printer.
	 */
	public static void main(String[] args) {
		String s = "[{\"createBy\":{\"admin\":true,\"delFlag\":\"0\",\"id\":\"1\",\"isNewRecord\":false,\"name\":\"系统管理员\",\"roleIdList\":[],\"roleList\":[],\"roleNames\":\"\",\"sysTokenList\":[]},\"createDate\":\"2018-09-13 11:11:21\",\"delFlag\":\"0\",\"goodsName\":\"乐邦尼浴盆（6808）\",\"id\":\"1017\",\"importNo\":\"2018091311110004\",\"isNewRecord\":false,\"popDataDetailList\":[{\"id\":\"101701\",\"popContent\":\"特价\",\"popRequirement\":\"零售价：￥68\",\"sort\":1},{\"id\":\"101702\",\"popContent\":\"￥59\",\"popRequirement\":\"\",\"sort\":2},{\"id\":\"101703\",\"popContent\":\"加送10元嘟迪宝宝沐浴勺（6710）\",\"popRequirement\":\"\",\"sort\":3}],\"popEffectiveDate\":\"活动时间：2018年9月7日-9月13日\",\"popInfo\":\"\",\"style\":\"样式B3\",\"$$hashKey\":\"object:825\",\"copies\":1,\"checked\":true},{\"createBy\":{\"admin\":true,\"delFlag\":\"0\",\"id\":\"1\",\"isNewRecord\":false,\"name\":\"系统管理员\",\"roleIdList\":[],\"roleList\":[],\"roleNames\":\"\",\"sysTokenList\":[]},\"createDate\":\"2018-09-13 11:11:21\",\"delFlag\":\"0\",\"goodsName\":\"澳优能力多有机\",\"id\":\"1018\",\"importNo\":\"2018091311110004\",\"isNewRecord\":false,\"popDataDetailList\":[{\"id\":\"101801\",\"popContent\":\"两罐立减80\",\"popRequirement\":\"一罐立减30\",\"sort\":1},{\"id\":\"101802\",\"popContent\":\"买十送二\",\"popRequirement\":\"买六送一\",\"sort\":2}],\"popEffectiveDate\":\"活动时间：2018年8月7日-8月13日\",\"popInfo\":\"\",\"style\":\"样式B2\",\"$$hashKey\":\"object:826\",\"copies\":1,\"checked\":true}]";
		printPopData(s, "Lenovo M7650DNF Printer", 1, "1X2", 0);

	}

}
