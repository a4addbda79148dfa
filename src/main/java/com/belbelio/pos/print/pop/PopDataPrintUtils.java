/*
 * Fetches POP records from the remote getPopDataPage endpoint through HttpClientUtils and prints
 * them as grid-laid labels on a chosen Java print service; the query, print and printer-list calls
 * answer with a fastjson-serialized JsonResultFactory result. queryPopDataInfoList returns one
 * page for display. printAllPopData fetches up to 1000 matching records and passes them to
 * printPopData as a JSON array string. printPopData builds a PageFormat with constronPage,
 * resolves the printer with getPrinterByName, and sends pages of row×col PopDataPrinter cells, one
 * job.print() call per page. getPrinterList supplies the printer names and preset layouts that
 * callers pass back as printerName and makeup.
 */
package com.belbelio.pos.print.pop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.model.Page;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;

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
import org.h2.util.StringUtils;

/**
 * POP管理工具类
 * 
 */
public class PopDataPrintUtils {

	/**
	 * Shared class logger; the remote-fetch, printer-selection and print failure paths write to
	 * it.
	 */
	private static Logger LOG = LogManager.getLogger(PopDataPrintUtils.class);

	/**
	 * POP-数据查询
	 * 
	 * 
	 */
	public static String queryPopDataInfoList(String importNo, String goodsName, String nameOrNo, int pageNo,
			int pageSize) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("pageNo", String.valueOf(pageNo));
		paramsMap.put("pageSize", String.valueOf(pageSize));
		paramsMap.put("importNo", importNo);
		paramsMap.put("nameOrNo", nameOrNo);
		paramsMap.put("goodsName", goodsName);// 商品名称-条码
		// Requires a User stored in the Global context under currentUser, and it is read before
		// the network check; its officeId is sent with every query.
		User currentUser = (User) Global.getContext("currentUser");
		paramsMap.put("officeId", currentUser.getOfficeId());// 营业部id
		String printPopDataListJson = null;
		// 1、获取远程数据
		if (!Global.networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
		}
		// A request failure is logged and turned into an error result carrying the exception
		// message, so it reaches the caller as JSON rather than as an exception; on success the
		// raw response text becomes the result data.
		try {
			// 2. 远程请求数据
			// 核心逻辑，请求远程，获取POP数据
			// 应答结果处理请求应答
			printPopDataListJson = JSON.toJSONString(JsonResultFactory.success("远程请求POP数据成功",
					HttpClientUtils.getMethod("getPopDataPage", paramsMap)));
		} catch (Exception e) {
			printPopDataListJson = JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
			LOG.error("远程请求POP数据失败,", e);
		}
		return printPopDataListJson;
	}

	/**
	 * 匹配排版
	 * 
	 * 
	 */
	public static PageFormat constronPage(String makeup) {
		// Each recognised layout uses A4 paper in points (595 × 842) with the whole sheet
		// imageable, and only the orientation differs: 1X1 and 2X2 are landscape, 1X2 and 2X4 are
		// portrait. Any other makeup keeps the default orientation and a default Paper.
		PageFormat pf = new PageFormat();
		// 手动设置纸张大小
		Paper p = new Paper();
		if ("1X1".equals(makeup)) {// 1X1
			pf.setOrientation(PageFormat.LANDSCAPE);
			// 纸张大小设置
			p.setSize(595D, 842D);
			p.setImageableArea(0.0D, 0.0D, 595D, 842D);
		}
		if ("1X2".equals(makeup)) {// 1X2
			pf.setOrientation(PageFormat.PORTRAIT);
			// 纸张大小设置
			p.setSize(595D, 842D);
			p.setImageableArea(0.0D, 0.0D, 595D, 842D);
		} else if ("2X2".equals(makeup)) {// 2X2
			pf.setOrientation(PageFormat.LANDSCAPE);
			// 纸张大小设置
			p.setSize(595D, 842D);
			p.setImageableArea(0.0D, 0.0D, 595D, 842D);
		} else if ("2X4".equals(makeup)) {// 2X4
			pf.setOrientation(PageFormat.PORTRAIT);
			// 纸张大小设置
			p.setSize(595D, 842D);
			p.setImageableArea(0.0D, 0.0D, 595D, 842D);
		}
		pf.setPaper(p);
		return pf;
	}

	/**
	 * POP-单据打印
	 * 
	 * 
	 */
	public static String printAllPopData(String importNo, String goodsName, String nameOrNo, String printerName,
			int copies, String makeup, int orientation) {
		// 1、检查数据，动态构造打印数据
		if (StringUtils.isNullOrEmpty(importNo) && StringUtils.isNullOrEmpty(nameOrNo)
				&& StringUtils.isNullOrEmpty(goodsName)) {
			// At least one of importNo, nameOrNo or goodsName must be non-empty, so a print-all
			// never fetches the unfiltered list.
			return JSON.toJSONString(JsonResultFactory.error("请至少输入一个查询条件"));
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		// Only page 1 with pageSize 1000 is requested, so at most 1000 records reach printPopData.
		paramsMap.put("pageNo", "1");
		paramsMap.put("pageSize", "1000");
		paramsMap.put("importNo", importNo);
		paramsMap.put("nameOrNo", nameOrNo);
		paramsMap.put("goodsName", goodsName);// 商品名称-条码

		String printPopDataListJson = null;

		// 2、请求远程数据后打印
		try {
			printPopDataListJson = HttpClientUtils.getMethod("getPopDataPage", paramsMap);
		} catch (Exception e) {
			LOG.error("远程请求POP数据失败,", e);
			printPopDataListJson = JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
			return printPopDataListJson;
		}

		// The response is parsed as a BodyContext envelope, and its packageBody is turned back
		// into JSON text and parsed again to bind it as Page<PopData>.
		BodyContext<Page<PopData>> bodyContext = JSON.parseObject(printPopDataListJson,
				new TypeReference<BodyContext<Page<PopData>>>() {
				}, new Feature[0]);
		Page<PopData> page = JSON.parseObject(JSON.toJSONString(bodyContext.getPackageBody()),
				new TypeReference<Page<PopData>>() {
				}, new Feature[0]);
		// A missing page, a null list or an empty list ends here with a no-data error before any
		// printer is used.
		if (page == null || null == page.getList() || page.getList().size() == 0) {
			return JSON.toJSONString(JsonResultFactory.error("没有数据"));
		}
		// The list is serialized again because printPopData takes the records as a JSON array
		// string.
		return printPopData(JSON.toJSONString(page.getList()), printerName, copies, makeup, orientation);
	}

	/**
	 * POP-单据打印
	 * 
	 * 
	 */
	public static String printPopData(String printPopDataListJson, String printerName, int copies, String makeup,
			int orientation) {
		// 1、请求参数检查
		if (StringUtils.isNullOrEmpty(printPopDataListJson)) {
			return JSON.toJSONString(JsonResultFactory.error("请选择需要打印的POP活动"));
		}
		if (StringUtils.isNullOrEmpty(printerName)) {
			return JSON.toJSONString(JsonResultFactory.error("请选择打印机"));
		}
		if (StringUtils.isNullOrEmpty(makeup)) {
			return JSON.toJSONString(JsonResultFactory.error("请选择排版类型"));
		}
		if (copies == 0) {
			return JSON.toJSONString(JsonResultFactory.error("需要打印的份数必须大于0"));
		}
		List<PopData> popDataList = JSON.parseArray(printPopDataListJson, PopData.class);
		// 构造打印格式

		PageFormat pf = constronPage(makeup);

		// 定义打印job，设定打印份数
		PrinterJob job = PrinterJob.getPrinterJob();
		// The job copy count repeats every page sent and is separate from each record's own copies
		// field.
		job.setCopies(copies);

		// The printer is resolved before any page is built; an unknown name returns an error and
		// nothing is printed.
		PrintService printerService = getPrinterByName(printerName);
		if (null == printerService) {
			return JSON.toJSONString(JsonResultFactory.error("不存在所选择的打印机,请重新选择!"));
		}

		// 设置打印机
		try {
			job.setPrintService(printerService);
		} catch (Exception e) {
			LOG.error("指定打印机失败,", e);
			return JSON.toJSONString(JsonResultFactory.error("指定打印机失败," + e.getMessage()));
		}

		// makeup must be two integers joined by an upper-case X; for example 2X4 gives col 2 and
		// row 4, so 8 cells per page.
		String[] rowAndCol = makeup.split("X");
		// 排版串中列在前，行在后
		int col = Integer.parseInt(rowAndCol[0]);
		int row = Integer.parseInt(rowAndCol[1]);
		List<PopData> onePageList = new ArrayList<PopData>();
		int failed = 0;
		for (int i = 0; i < popDataList.size(); i++) {
			// Each record is repeated getCopies() times, with values below 1 treated as 1, so
			// every record prints at least once.
			int itemCopies = popDataList.get(i).getCopies();// 获取该商品打印的份数
			itemCopies = itemCopies < 1 ? 1 : itemCopies;
			for (int j = 0; j < itemCopies; j++) {
				onePageList.add(popDataList.get(i));
				// A page is sent when it holds row*col cells or at the last copy of the last
				// record. Example with 2X2 (4 cells): records with copies 3 and 2 give 5 cells,
				// sent as one full page (3 + 1) and then a page with one cell.
				if (onePageList.size() == row * col
						|| (i == popDataList.size() - 1 && j == itemCopies - 1)) {// 满足一页，或者到了商品最后一项，最后一份
					// Each page gets its own Book and its own job.print() call, so a failure on
					// one page does not stop the pages after it.
					Book book = new Book();
					book.append(new PopDataPrinter(onePageList, makeup, row, col), pf);// 将要打印的一页的内容放入book中，准备送到打印机
					job.setPageable(book);
					try {
						// 发送打印
						job.print();
					} catch (Exception e) {
						// failed counts the cells of the failed page, one per copy; a record with
						// 2 copies on that page adds 2.
						failed += (1 * onePageList.size());
						LOG.error("打印标价签异常,", e);
					}
					// A new list is created rather than clearing the old one, which was handed to
					// the PopDataPrinter for the page just sent.
					onePageList = new ArrayList<PopData>();
				}
			}
		}
		// A success result is returned even when every page failed; the failure count appears only
		// in the message.
		return JSON.toJSONString(JsonResultFactory.success("打印完成,打印失败" + failed + "种商品"));
	}

	/**
	 * POP-打印服务查询
	 * 
	 */
	public static String getPrinterList() {
		List<String> printerNameList = new ArrayList<String>();
		// 构造打印服务查询条件
		PrintService[] pss = PrintServiceLookup.lookupPrintServices(null, null);
		if (pss == null || pss.length == 0) {
			return JSON.toJSONString(JsonResultFactory.error("没有可用的打印机,请检查打印机配置！"));
		}
		for (PrintService ps : pss) {
			printerNameList.add(ps.getName());
		}
		// 取出预设的POP打印模版数据,并传于页面
		String presetMakeups = Global.getPosConfigEnv("arm-pos.pop.print", "popData.print.tpl.makeup",
				"[{\"id\":\"1X2\",\"name\":\"A4纸 1X2\"}]");
		// presetMakeups is put in as the raw config string, so the caller receives it as a JSON
		// string value to parse again; the default offers only the 1X2 layout.
		return JSON.toJSONString(JsonResultFactory.jsonMap().put("printerNameList", printerNameList).put("presetMakeups",
				presetMakeups));
	}

	// 根据名称获取打印机
	private static PrintService getPrinterByName(String name) {
		// Matches the exact, case-sensitive service name and returns the first match, or null when
		// there is none; name must be non-null, which printPopData ensures by rejecting empty
		// names first.
		PrintService[] pss = PrintServiceLookup.lookupPrintServices(null, null);
		if (pss == null || pss.length == 0) {
			return null;
		}

		for (PrintService ps : pss) {
			if (name.equals(ps.getName())) {
				return ps;
			}
		}
		return null;
	}

	// 根据0.1毫米为单位的尺寸获取真实尺寸(点)
	public static double getRealSize(double size) {
		// 254 tenths of a millimetre make one inch, which is 72 points; for example 2100 (210 mm)
		// gives 2100 / 254 × 72 ≈ 595.3 points, the A4 width used by constronPage.
		return ((size / 254) * 72);
	}
}
