/*
 * Queries goods that need shelf price labels and prints those labels through Java's printing API.
 * Queries use the shop-wide MySQL connection or the local H2 connection, chosen by the
 * priceLable.print.allShop setting. They fill a named SQL template through getPrintLabelSql and
 * return results wrapped as JSON strings. Both print entry points validate input, resolve a
 * LabelPrintTpl (loaded from configuration or built from the bare label type), derive the paper
 * with constronPage and find the printer with getPrinterByName. They then print either one label
 * per page or grids of row×col labels per page, with per-item copy counts taken from imported bar
 * codes or from the goods JSON.
 */
package com.belbelio.pos.print;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterResolution;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrintPriceLabelUtils {
    private static Logger LOG = LogManager.getLogger(PrintPriceLabelUtils.class);

    /**
     * Returns one page of goods for the label screen as a JSON result. The bind order, officeId
     * and then goodsCondition four times, must match the placeholders in the
     * print.goods.priceLabel template. Any exception becomes an error result, and the connection
     * is closed in every path.
     */
    public static String queryPrintGoodsInfos(String officeId, String goodsCondition, String importBarCodeCondition, String kindsCondition, String brandCondition, int pageNo, int pageSize) {
        Connection conn = null;
        // escapeSqlValue reads this same setting to decide whether backslashes are escaped for
        // MySQL.
        String isAllShop = Global.getPosConfigEnv("arm-pos.print","priceLable.print.allShop","false");
        try {
            if("true".equals(isAllShop)){
                conn = DataBaseHelper.getMysqlConn();
            }else{
                conn = DataBaseHelper.getLocalH2DBConn();
            }
            // Whatever pageSize the caller passes, pages always hold 200 rows.
            pageSize = 200;
            // A null shop is an error only in all-shop mode; with the local database it is bound
            // as an empty string.
            if (officeId == null) {
                if ("true".equals(isAllShop)) {
                    return JSON.toJSONString(JsonResultFactory.error("查询需要打印标价签的门店"));
                }
                officeId = "";
            }
            // Non-null text is wrapped for a LIKE match, so "milk" becomes "%milk%". Null becomes
            // an empty string, not a wildcard, so what it matches depends on the template.
            if (goodsCondition == null) {
                goodsCondition = "";
            } else {
                goodsCondition = "%" + goodsCondition + "%";
            }

            List<JSONObject> importObjectList = null;
            StringBuilder barCodeListCon = new StringBuilder();
            // The import is a JSON array of objects carrying barCode and num. The bar codes are
            // joined with a trailing comma, so [{"barCode":"A","num":2},{"barCode":"B","num":1}]
            // gives "A,B,", which getPrintLabelSql splits again. A null barCode is appended as the
            // text "null".
            if (importBarCodeCondition == null || "".equals(importBarCodeCondition) || importBarCodeCondition.length() == 0) {
                barCodeListCon.append("");
            } else {
                importObjectList = JSON.parseArray(importBarCodeCondition, JSONObject.class);
                importObjectList.forEach(item -> {
                    barCodeListCon.append(item.getString("barCode")).append(",");
                });
            }
            String sql = getPrintLabelSql(barCodeListCon.toString(), kindsCondition, brandCondition);
            List<PrintGoodsPriceLablePojo> printGoodsList = DataBaseHelper.findPage(conn, PrintGoodsPriceLablePojo.class, sql, pageNo, pageSize, officeId, goodsCondition, goodsCondition, goodsCondition, goodsCondition);
            // Each returned row takes its copies from the num of the first imported entry with the
            // same bar code; rows with no match keep their default copies.
            if (null != printGoodsList && !printGoodsList.isEmpty() && null != importObjectList && !importObjectList.isEmpty()) {
                for (PrintGoodsPriceLablePojo pojo : printGoodsList) {
                    for (JSONObject object : importObjectList) {
                        if (pojo.getBarCode().equals(object.getString("barCode"))) {
                            pojo.setCopies(object.getIntValue("num"));
                            break;
                        }
                    }
                }
            }
            // An empty result on a later page is returned as an error, while an empty page at
            // pageNo 0 or below still returns success with an empty list.
            if (pageNo > 0 && (null == printGoodsList || printGoodsList.isEmpty())) {
                return JSON.toJSONString(JsonResultFactory.error("没有更多数据了"));
            }
            return JSON.toJSONString(JsonResultFactory.success("查询需要打印标价签的商品列表成功", printGoodsList));
        } catch (Exception e) {
            LOG.error("查询需要打印标价签的商品列表失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询需要打印标价签的商品列表失败"));
        } finally {
            // DbUtils.close ignores a null connection, so failing to obtain a connection does not
            // add a second error here.
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * Fills the named SQL template slots: {0} kind filter, {1} brand filter, {2} status filter on
     * a, {3} bar code filter and {4} status filter on b. An empty condition replaces its slot with
     * nothing. Kind, brand and bar code values are escaped by escapeSqlValue before being
     * inlined.
     */
    private static String getPrintLabelSql(String barCodeListCon, String kindsCondition, String brandCondition) {
        String sql = DataBaseHelper.getSql("print.goods.priceLabel");
        // An absent, empty or "[]" list leaves the slot empty. For ["K1","K2"] the loop builds "
        // and a.kind_id in ('K1','K2',", and cutting at the last comma and adding ")" gives " and
        // a.kind_id in ('K1','K2')".
        if (kindsCondition == null || "".equals(kindsCondition) || "[]".equals(kindsCondition)) {
            sql = sql.replace("{0}", "");
        } else {
            List<String> kindIdList = JSON.parseArray(kindsCondition, String.class);
            StringBuffer buffer = new StringBuffer(" and a.kind_id in (");
            for (String kindId : kindIdList) {
                buffer.append("'");
                buffer.append(escapeSqlValue(String.valueOf(kindId))).append("',");
            }
            int index = 0;
            String temp = buffer.toString();
            index = temp.lastIndexOf(",");
            String s = temp.substring(0, index);
            String kindSql = s + ")";
            sql = sql.replace("{0}", kindSql);
        }
        if (barCodeListCon == null || "".equals(barCodeListCon) || barCodeListCon.length() == 0) {
            sql = sql.replace("{3}", "");
        } else {
            // split drops trailing empty strings, and the loop also skips blanks and trims each
            // code. If no code survives, the buffer has no comma and index is -1, so the slot
            // becomes " and a.bar_code in ('')" rather than an empty "in ()".
            String[] barCodeList = barCodeListCon.split(",");
            StringBuilder buffer = new StringBuilder(" and a.bar_code in (");
            for (String barCode : barCodeList) {
                if (null != barCode && !"".equals(barCode) && barCode.length() != 0) {
                    buffer.append("'");
                    buffer.append(escapeSqlValue(barCode.trim())).append("',");
                }
            }
            int index = 0;
            String temp = buffer.toString();
            index = temp.lastIndexOf(",");
            String s = index < 0 ? temp + "''" : temp.substring(0, index);
            String barCodeSql = s + ")";
            sql = sql.replace("{3}", barCodeSql);
        }
        // Built the same way as the kind filter, on a.brand_id.
        if (brandCondition == null || "".equals(brandCondition) || "[]".equals(brandCondition)) {
            sql = sql.replace("{1}", "");
        } else {
            List<String> brandIdList = JSON.parseArray(brandCondition, String.class);
            StringBuffer buffer = new StringBuffer(" and a.brand_id in (");
            for (String brandId : brandIdList) {
                buffer.append("'");
                buffer.append(escapeSqlValue(String.valueOf(brandId))).append("',");
            }
            int index = 0;
            String temp = buffer.toString();
            index = temp.lastIndexOf(",");
            String s = temp.substring(0, index);
            String brandSql = s + ")";
            sql = sql.replace("{1}", brandSql);
        }
        //过滤打印状态
        String limitStatusString = Global.getPosConfigEnv("arm-pos.properties", "pos.print.limitstatus", "2,4,7");
        // An empty setting removes both status filters.
        if (null == limitStatusString || "".equals(limitStatusString)) {
            sql = sql.replace("{2}", "");
            sql = sql.replace("{4}", "");
        } else {
            String[] limitStatusArray = limitStatusString.split(",");
            StringBuffer statusBuffer = new StringBuffer(" and (a.status not in ( ");
            StringBuffer specialStatusBuffer = new StringBuffer(" and b.status not in ( ");
            for (String stautsString : limitStatusArray) {
                statusBuffer.append("'");
                specialStatusBuffer.append("'");
                statusBuffer.append(stautsString).append("',");
                specialStatusBuffer.append(stautsString).append("',");
            }
            int statusIndex = 0;
            int specialStatusIndex = 0;
            String tempStatus = statusBuffer.toString();
            String tempSpecialStatus = specialStatusBuffer.toString();
            statusIndex = tempStatus.lastIndexOf(",");
            specialStatusIndex = tempSpecialStatus.lastIndexOf(",");
            String s = tempStatus.substring(0, statusIndex);
            String specialS = tempSpecialStatus.substring(0, specialStatusIndex);
            String statusSql = s + "))";
            String specialStatusSql = specialS + ")";
            sql = sql.replace("{2}", statusSql);
            sql = sql.replace("{4}", specialStatusSql);
        }
        return sql;
    }

    /**
     * Doubles single quotes, the standard SQL way to write a quote inside a quoted literal, so
     * O'Neil becomes O''Neil. In all-shop mode backslashes are doubled too, because MySQL by
     * default treats a backslash in a string literal as an escape. The second pass adds no quotes,
     * so the order of the two replaces does not matter.
     */
    private static String escapeSqlValue(String value) {
        String escaped = value.replace("'", "''");
        if ("true".equals(Global.getPosConfigEnv("arm-pos.print", "priceLable.print.allShop", "false"))) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped;
    }

    /**
     * 查询扫码打印商品
     *
     * @param officeId       查询门店
     * @param goodsCondition 查询条件
     */
    public static String queryScanPrintGoods(String officeId, String goodsCondition) {
        Connection conn = null;
        String isAllShop = Global.getPosConfigEnv("arm-pos.print","priceLable.print.allShop","false");
        try {
            if("true".equals(isAllShop)){
                conn = DataBaseHelper.getMysqlConn();
            }else{
                conn = DataBaseHelper.getLocalH2DBConn();
            }
            if (officeId == null) {
                if ("true".equals(isAllShop)) {
                    return JSON.toJSONString(JsonResultFactory.error("查询需要打印标价签的门店"));
                }
                officeId = "";
            }
            if (goodsCondition == null || "".equals(goodsCondition)) {
                return JSON.toJSONString(JsonResultFactory.error("扫码模式,必须输入或扫描条码"));
            }
            String sql = DataBaseHelper.getSql("print.scan.goods.priceLabel");
            String limitStatusString = Global.getPosConfigEnv("arm-pos.properties", "pos.print.limitstatus", "2,4,7");
            if (null == limitStatusString || "".equals(limitStatusString)) {
                sql = sql.replace("{0}", "");
            } else {
                String[] limitStatusArray = limitStatusString.split(",");
                StringBuffer statusBuffer = new StringBuffer(" and (a.status not in ( ");
                for (String stautsString : limitStatusArray) {
                    statusBuffer.append("'");
                    statusBuffer.append(stautsString).append("',");
                }
                int statusIndex = 0;
                String tempStatus = statusBuffer.toString();
                statusIndex = tempStatus.lastIndexOf(",");
                String s = tempStatus.substring(0, statusIndex);
                String statusSql = s + "))";
                sql = sql.replace("{0}", statusSql);
            }
            // Parameters bind in the order officeId, then the code.
            PrintGoodsPriceLablePojo printGoods = DataBaseHelper.queryOne(conn, PrintGoodsPriceLablePojo.class, sql, new Object[]{officeId, goodsCondition});
            return JSON.toJSONString(JsonResultFactory.success("查询需要打印标价签的商品列表成功", printGoods));
        } catch (Exception e) {
            LOG.error("查询需要打印标价签的商品列表失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询需要打印标价签的商品列表失败"));
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /*
     * officeId(门店) priceLabelQueryCondition(标价签查询条件) printerName (打印机)
     * labelType(标价签规格类型)
     */
    public static String printAllPriceLable(String officeId, String priceLabelQueryCondition, String printerName, int copies, String labelType) {
        if (null == priceLabelQueryCondition || "".equals(priceLabelQueryCondition)) {
            return JSON.toJSONString(JsonResultFactory.error("必须输入或选择一个条件"));
        }
        if (null == printerName || "".equals(printerName)) {
            return JSON.toJSONString(JsonResultFactory.error("请选择打印机"));
        }
        if (null == labelType || "".equals(labelType)) {
            return JSON.toJSONString(JsonResultFactory.error("请选择纸张类型"));
        }
        if (copies == 0) {
            return JSON.toJSONString(JsonResultFactory.error("需要打印的份数必须大于0"));
        }
        LabelPrintTpl printTpl = null;
        // custPrint and keys under priceLable.print.tpl.preset. load a template from
        // configuration, and constronPage then sizes the paper from that template's own labelType,
        // not from this argument. Any other value, such as "1", "2" or "3", becomes a bare
        // template whose label type selects a fixed paper size.
        if ("custPrint".equals(labelType) || labelType.startsWith("priceLable.print.tpl.preset.")) {
            printTpl = getLabelPrintTpl(labelType);
            if (null == printTpl) {
                return JSON.toJSONString(JsonResultFactory.error("没有预置的打印模板或没有自定义打印模板,请检查配置"));
            }
        } else {
            printTpl = new LabelPrintTpl();
            printTpl.setLabelType(labelType);
            printTpl.setPrintType("normal");
        }
        long moneyScale = Global.getMoneyScale();
        
        PriceLabelQueryCondition queryConditon = JSON.parseObject(priceLabelQueryCondition, PriceLabelQueryCondition.class);
        // A request whose four conditions are all null, empty or "[]" is rejected, so this path
        // never prints without at least one filter.
        if ((null == queryConditon.getGoodsCondition() || "".equals(queryConditon.getGoodsCondition())) && 
        		(null == queryConditon.getKindsCondition() || "".equals(queryConditon.getKindsCondition()) || "[]".equals(queryConditon.getKindsCondition())) &&
        		(null == queryConditon.getBrandCondition() || "".equals(queryConditon.getBrandCondition()) || "[]".equals(queryConditon.getBrandCondition())) &&
        		(null == queryConditon.getBarCodeListCon() || "".equals(queryConditon.getBarCodeListCon()) || "[]".equals(queryConditon.getBarCodeListCon()))) {
            return JSON.toJSONString(JsonResultFactory.error("请至少输入一个查询条件"));
        }
        //查询所有符合条件的需要打印标价签的数据
        List<PrintGoodsPriceLablePojo> printGoodsList = queryAllPrintGoodsInfos(officeId,queryConditon.getGoodsCondition(),
        		queryConditon.getBarCodeListCon(),queryConditon.getKindsCondition(),queryConditon.getBrandCondition());
        // queryAllPrintGoodsInfos returns null after a SQL error, so that case also gets the
        // no-matching-goods message. It catches only SQLException; other exceptions, such as from
        // parsing the bar code list, propagate out of this method.
        if(null == printGoodsList || printGoodsList.isEmpty()){
        	return JSON.toJSONString(JsonResultFactory.error("没有符条件的商品"));
        }
        PageFormat pf = constronPage(printTpl);
        // One PrinterJob is reused for every page below. Each print() call sends the Book set just
        // before it, and setCopies applies to every call.
        PrinterJob job = PrinterJob.getPrinterJob();
        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        aset.add(new PrinterResolution(300, 300, PrinterResolution.DPI));// 分辨率
        job.setCopies(copies);
        PrintService printerService = getPrinterByName(printerName);
        if (null == printerService) {
            return JSON.toJSONString(JsonResultFactory.error("不存在所选择的打印机,请重新选择!"));
        }
        try {
            job.setPrintService(printerService);
        } catch (PrinterException e) {
            LOG.error("指定打印机失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("指定打印机失败," + e.getMessage()));
        }
        // In the grid layout ("multiple") each page holds up to row×col labels, and an item with
        // num 3 fills three cells. A page is printed when it is full or after the last copy of the
        // last item. For example, row 2, col 3 and items with copies 4 and 5 give 9 cells: a page
        // of 6, then a page of 3.
        if (null != printTpl.getPrintInfo() && "multiple".equals(printTpl.getPrintInfo().get("printType"))) {
            int row = Integer.parseInt(printTpl.getPrintInfo().get("row"));
            int col = Integer.parseInt(printTpl.getPrintInfo().get("col"));
            List<PrintGoodsPriceLablePojo> onePageList = new ArrayList<>();//存放一页中打印的商品
            int failed = 0;
            for(int i = 0; i < printGoodsList.size(); i++){
				// A negative count prints once; a count of zero skips the item entirely.
				int itemCopies = printGoodsList.get(i).getCopies();
				if (itemCopies < 0){
					itemCopies = 1;
				}
				for (int j = 0; j < itemCopies; j++) {
					onePageList.add(printGoodsList.get(i));
					if(onePageList.size() == row*col || (i == printGoodsList.size() -1 && j == itemCopies-1)){
						Book book = new Book();
						book.append(new PriceLablePrinter(onePageList, printTpl, moneyScale), pf);
		                job.setPageable(book);
		                try {
		                    job.print();
		                } catch (Exception e) {
		                    failed += onePageList.size();
		                    LOG.error("打印标价签异常,", e);
		                }
		                onePageList = new ArrayList<>();
					}
				}
			}
            // Flushes leftovers when the last item has zero copies, since then the in-loop trigger
            // for the last item never fires.
            if (!onePageList.isEmpty()) {
                Book book = new Book();
                book.append(new PriceLablePrinter(onePageList, printTpl, moneyScale), pf);
                job.setPageable(book);
                try {
                    job.print();
                } catch (Exception e) {
                    failed += onePageList.size();
                    LOG.error("打印标价签异常,", e);
                }
            }
            // failed sums the number of cells on every page whose print call threw.
            return JSON.toJSONString(JsonResultFactory.success("打印完成,打印失败" + failed + "种商品"));
        } else {
            // Otherwise each copy of each item is printed as its own one-page Book. A failed label
            // is logged and skipped without stopping the rest, and the counters count print calls.
            int successCount = 0;
            int failCount = 0;
            List<PrintGoodsPriceLablePojo> pojoList = null;
            for (PrintGoodsPriceLablePojo printPojo : printGoodsList) {
				int itemCopies = printPojo.getCopies();
				if (itemCopies < 0){
					itemCopies = 1;
				}
				for(int i = 0; i < itemCopies; i++) {
	            	pojoList = new ArrayList<>();
	            	pojoList.add(printPojo);
	            	Book book = new Book();
	            	book.append(new PriceLablePrinter(pojoList, printTpl, moneyScale), pf);
	                job.setPageable(book);
	                try {
	                    job.print();
	                    successCount += 1;
	                } catch (Exception e) {
	                    failCount += 1;
	                    LOG.error("打印标价签异常,商品名={},商品编码={},跳过继续打印",printPojo.getName(),printPojo.getBarCode(), e);
	                }
				}
			}
            return JSON.toJSONString(JsonResultFactory.success("打印完成,打印成功" + successCount + "种商品,失败" + failCount + "种商品"));
        }
    }

    /**
     * Builds the page in points (1/72 inch). Types "1", "2" and "3" use fixed sizes, and custPrint
     * and preset templates take their sizes from the template. Any other type keeps Java's default
     * Paper, which is letter size with one-inch margins. The printable area starts at the paper
     * origin except in the grid layout.
     */
    public static PageFormat constronPage(LabelPrintTpl printTpl) {
        PageFormat pf = new PageFormat();
        pf.setOrientation(PageFormat.PORTRAIT);//默认纵向打印
        Paper p = new Paper();
        if ("1".equals(printTpl.getLabelType())) {
            p.setSize(140, 85);// 纸张大小
            p.setImageableArea(0, 0, 140, 85);// 设置打印区域，单位为1/72 英寸
        } else if ("2".equals(printTpl.getLabelType())) {
            p.setSize(226, 107);// 纸张大小
            p.setImageableArea(0, 0, 226, 107);// 设置打印区域，单位为1/72 英寸
        } else if ("3".equals(printTpl.getLabelType())) {
            p.setSize(226, 170);// 纸张大小
            p.setImageableArea(0, 0, 226, 170);// 设置打印区域，单位为1/72 英寸
        } else if ("custPrint".equals(printTpl.getLabelType()) || printTpl.getLabelType().startsWith("priceLable.print.tpl.preset.")) {//自定义幅面
        	if(null != printTpl.getPrintInfo() && "multiple".equals(printTpl.getPrintInfo().get("printType"))){
        		String pageWidth = printTpl.getPrintInfo().get("pageWidth");
                String pageHeight = printTpl.getPrintInfo().get("pageHeight");
                String left = printTpl.getPrintInfo().get("left");
                String top = printTpl.getPrintInfo().get("top");
                // Grid sizes in printInfo are read as millimetres: getRealSize(v)*10 equals
                // getRealSize(v*10), so pageWidth "100" gives 100/254*72*10 ≈ 283.5 points. left
                // and top offset the printable area, while its width and height equal the whole
                // page.
                p.setSize(getRealSize(Double.parseDouble(pageWidth))*10, getRealSize(Double.parseDouble(pageHeight))*10);// 纸张大小
                p.setImageableArea(getRealSize(Double.parseDouble(left)*10), getRealSize(Double.parseDouble(top)*10), getRealSize(Double.parseDouble(pageWidth)*10), getRealSize(Double.parseDouble(pageHeight)*10));// 设置打印区域，单位为1/72 英寸
                pf.setPaper(p);	
        	}else{
        		// 自定义纸张大小，换算为1/72英寸
        		Map<String, Integer> map = printTpl.getAreaSize();
        		double width = map.get("width");
        		double height = map.get("height");
        		double realWidth = getRealSize(width);
        		double realHeight = getRealSize(height);
        		p.setSize(realWidth, realHeight);// 纸张大小
        		p.setImageableArea(0, 0, realWidth, realHeight);// 设置打印区域，单位为1/72 英寸
        	}
        }
        pf.setPaper(p);
        return pf;
    }
    
    /**
     * 查询所有符合条件的需要打印标价签的数据
     */
    private static List<PrintGoodsPriceLablePojo> queryAllPrintGoodsInfos(String officeId, String goodsCondition, String importBarCodeCondition, String kindsCondition, String brandCondition) {
    	Connection conn = null;
    	String isAllShop = Global.getPosConfigEnv("arm-pos.print","priceLable.print.allShop","false");
        try {
        	if("true".equals(isAllShop)){
                conn = DataBaseHelper.getMysqlConn();
            }else{
            	conn = DataBaseHelper.getLocalH2DBConn();
            }
            if (officeId == null) {
            	officeId = "";
            }
            if (goodsCondition == null) {
                goodsCondition = "";
            } else {
                goodsCondition = "%" + goodsCondition + "%";
            }

            List<JSONObject> importObjectList = null;
            StringBuilder barCodeListCon = new StringBuilder();
            if (importBarCodeCondition == null || "".equals(importBarCodeCondition) || importBarCodeCondition.length() == 0) {
                barCodeListCon.append("");
            } else {
                importObjectList = JSON.parseArray(importBarCodeCondition, JSONObject.class);
                importObjectList.forEach(item -> {
                    barCodeListCon.append(item.getString("barCode")).append(",");
                });
            }
            String sql = getPrintLabelSql(barCodeListCon.toString(), kindsCondition, brandCondition);
            List<PrintGoodsPriceLablePojo> printGoodsList = DataBaseHelper.queryAll(conn, PrintGoodsPriceLablePojo.class, sql, new Object[]{officeId, goodsCondition, goodsCondition, goodsCondition, goodsCondition});
            if (null != printGoodsList && !printGoodsList.isEmpty() && null != importObjectList && !importObjectList.isEmpty()) {
				// 设置需要打印的份数
				for (PrintGoodsPriceLablePojo pojo : printGoodsList) {
					for (JSONObject object : importObjectList) {
						if (pojo.getBarCode().equals(object.getString("barCode"))) {
							pojo.setCopies(object.getIntValue("num"));
							break;
						}
					}
				}
			}
			return printGoodsList;
        } catch (SQLException e) {
        	LOG.error("查询需要打印标价签的商品失败：", e);
            return null;
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
	}

	/**
	 * Prints labels for goods the caller already holds. printGoodsListJson is parsed straight into
	 * PrintGoodsPriceLablePojo rows, and each row's copies field sets how many labels it gets.
	 * Validation, template choice, printer lookup and the two layouts match printAllPriceLable.
	 */
	public static String printPriceLable(String printGoodsListJson, String printerName, int copies, String labelType) {
		if(null == printGoodsListJson || "".equals(printGoodsListJson)){
			return JSON.toJSONString(JsonResultFactory.error("请选择需要打印标价签的商品"));
		}
		if(null == printerName || "".equals(printerName)){
			return JSON.toJSONString(JsonResultFactory.error("请选择打印机"));
		}
		if(null == labelType || "".equals(labelType)){
			return JSON.toJSONString(JsonResultFactory.error("请选择纸张类型"));
		}
		if(copies == 0){
			return JSON.toJSONString(JsonResultFactory.error("需要打印的份数必须大于0"));
		}
		LabelPrintTpl printTpl = null;
		if("custPrint".equals(labelType) || labelType.startsWith("priceLable.print.tpl.preset.")){
			printTpl = getLabelPrintTpl(labelType);
			if(null == printTpl){
				return JSON.toJSONString(JsonResultFactory.error("没有预置的打印模板或没有自定义打印模板,请检查配置"));
			}
		}else{
			printTpl = new LabelPrintTpl();
			printTpl.setLabelType(labelType);
			printTpl.setPrintType("normal");
		}
		long moneyScale = Global.getMoneyScale();
		// Malformed JSON throws out of this method rather than returning an error result. An empty
		// array prints nothing and reports zero counts.
		List<PrintGoodsPriceLablePojo> printGoodsList = JSON.parseArray(printGoodsListJson, PrintGoodsPriceLablePojo.class);
		PageFormat pf = constronPage(printTpl);
        PrinterJob job = PrinterJob.getPrinterJob();
        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        aset.add(new PrinterResolution(300, 300, PrinterResolution.DPI));// 分辨率
        job.setCopies(copies);
        PrintService printerService = getPrinterByName(printerName);
        if (null == printerService) {
            return JSON.toJSONString(JsonResultFactory.error("不存在所选择的打印机,请重新选择!"));
        }
        try {
            // Unlike printAllPriceLable, any exception here, not only PrinterException, becomes an
            // error result.
            job.setPrintService(printerService);
        } catch (Exception e) {
            LOG.error("指定打印机失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("指定打印机失败," + e.getMessage()));
        }
        if (null != printTpl.getPrintInfo() && "multiple".equals(printTpl.getPrintInfo().get("printType"))) {
            int row = Integer.parseInt(printTpl.getPrintInfo().get("row"));
            int col = Integer.parseInt(printTpl.getPrintInfo().get("col"));
            List<PrintGoodsPriceLablePojo> onePageList = new ArrayList<>();//存放一页中打印的商品
            int failed = 0;
            for(int i = 0; i < printGoodsList.size(); i++){
				int itemCopies = printGoodsList.get(i).getCopies();
				if (itemCopies < 0){
					itemCopies = 1;
				}
				for (int j = 0; j < itemCopies; j++) {
					onePageList.add(printGoodsList.get(i));
					if(onePageList.size() == row*col || (i == printGoodsList.size() -1 && j == itemCopies-1)){
						Book book = new Book();
						book.append(new PriceLablePrinter(onePageList, printTpl, moneyScale), pf);
		                job.setPageable(book);
		                try {
		                    job.print();
		                } catch (Exception e) {
		                    failed += onePageList.size();
		                    LOG.error("打印标价签异常,", e);
		                }
		                onePageList = new ArrayList<>();
					}
				}
			}
            if (!onePageList.isEmpty()) {
                Book book = new Book();
                book.append(new PriceLablePrinter(onePageList, printTpl, moneyScale), pf);
                job.setPageable(book);
                try {
                    job.print();
                } catch (Exception e) {
                    failed += onePageList.size();
                    LOG.error("打印标价签异常,", e);
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("打印完成,打印失败" + failed + "种商品"));
		}else{
			int successCount = 0;
            int failCount = 0;
            List<PrintGoodsPriceLablePojo> pojoList = null;
            for (PrintGoodsPriceLablePojo printPojo : printGoodsList) {
				int itemCopies = printPojo.getCopies();
				if (itemCopies < 0){
					itemCopies = 1;
				}
				for(int i = 0; i < itemCopies; i++) {
	            	pojoList = new ArrayList<>();
	            	pojoList.add(printPojo);
	            	Book book = new Book();
	            	book.append(new PriceLablePrinter(pojoList, printTpl, moneyScale), pf);
	                job.setPageable(book);
	                try {
	                    job.print();
	                    successCount += 1;
	                } catch (Exception e) {
	                    failCount += 1;
	                    LOG.error("打印标价签异常,商品名={},商品编码={},跳过继续打印",printPojo.getName(),printPojo.getBarCode(), e);
	                }
				}
			}
            return JSON.toJSONString(JsonResultFactory.success("打印完成,打印成功" + successCount + "种商品,失败" + failCount + "种商品"));
		}
	}

	/**
	 * Appends p to book (copies − currentTimes) times by recursion, one level per page, so copies
	 * 3 with currentTimes 0 adds three pages. currentTimes is a local copy, so the caller's value
	 * is unchanged.
	 */
	public static void append(Book book, PriceLablePrinter p, PageFormat pf,int copies, int currentTimes) {
        if (currentTimes < copies) {
            book.append(p, pf);
            currentTimes++;
            append(book, p, pf, copies, currentTimes);
        }
    }

    /**
     * Returns the names of all print services the JVM can see, plus the preset template list.
     * presetTpls is passed as the raw configuration string, so it lands in the result as a JSON
     * string rather than a nested array. The default lists only custPrint, which getLabelPrintTpl
     * maps to the priceLable.print.tpl.cust key.
     */
    public static String getPrinterList() {
    	List<String> printerNameList = new ArrayList<>();
        PrintService[] pss = PrintServiceLookup.lookupPrintServices(null, null);
        if (pss == null || pss.length == 0) {
            return JSON.toJSONString(JsonResultFactory.error("没有可用的打印机,请检查打印机配置！"));
        }
        for (PrintService ps : pss) {
        	printerNameList.add(ps.getName());
        }
        String presetTpls = Global.getPosConfigEnv("arm-pos.label.print", "priceLable.print.tpl.items", "[{\"id\":\"custPrint\",\"name\":\"自定义模板\"}]");
        return JSON.toJSONString(JsonResultFactory.jsonMap().put("printerNameList", printerNameList).put("presetTpls", presetTpls));
    }

    /**
     * Matches the service name exactly and case-sensitively, and the first service with that name
     * wins. null means none matched, which both print methods report as a missing printer.
     */
    private static PrintService getPrinterByName(String name) {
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

    /**
     * 获取打印模板
     * @param labelType 标价签规格类型
     */
    public static LabelPrintTpl getLabelPrintTpl(String labelType) {
    	// custPrint reads the priceLable.print.tpl.cust key; any other label type is itself the
    	// configuration key. A missing or empty value yields null, which callers report as no
    	// template.
    	String value = null;
    	if("custPrint".equals(labelType)){
    		value = Global.getPosConfigEnv("arm-pos.label.print", "priceLable.print.tpl.cust", "");
    	}else{
    		value = Global.getPosConfigEnv("arm-pos.label.print", labelType, "");
    	}
    	if(null == value || "".equals(value)){
    		return null;
    	}
    	// The first replace removes the literal four-character text \r\n, and the second removes
    	// every remaining backslash, so {\"row\":\"2\"} becomes {"row":"2"}. A backslash meant as
    	// data inside a value is removed as well.
    	String myEscapedJSONString = value.replace("\\r\\n", "").replace("\\","");
        LabelPrintTpl tpl = JSON.parseObject(myEscapedJSONString,LabelPrintTpl.class);
        return tpl;
    }
    
    /**
     * 把0.1毫米为单位的尺寸换算为1/72英寸
     */
    public static double getRealSize(double size){
    	// 254 tenths of a millimetre make one inch and one inch is 72 points, so 254 gives exactly
    	// 72.
    	return (size/254)*72;
    }
}
