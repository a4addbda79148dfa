/*
 * Turns a Base64-encoded Excel upload into a JSON result string that lists barCode and num pairs.
 * readExcelData decodes the bytes and picks the XSSF or HSSF reader from the file extension. It
 * then requires the first sheet to have a two-cell header row and walks each later row, using
 * getValue to render the first two cells as text. Failures raised while reading the workbook are
 * caught and returned as an error result rather than thrown, and a success result wraps the
 * collected list.
 */
package com.belbelio.pos.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {
    private static Logger LOG = LogManager.getLogger(ExcelUtils.class);

    public static String readExcelData(String fileName, String excelBase) {
        isSupport(fileName);
        List<JSONObject> jsonObjects = new ArrayList<>();
        // Decoding happens before the try block, so malformed Base64 raises
        // IllegalArgumentException to the caller instead of producing an error JSON result.
        byte[] bytes = Base64.getDecoder().decode(excelBase);
        InputStream in = new ByteArrayInputStream(bytes);
        Object o = null;
        try {
            //判断文件是XSSFWorkbook还是HSSFWorkbook，即判断文件是2007版还是2003版的格式。然后传入实例化类
            if (fileName.toLowerCase().endsWith(".xlsx")) {
                o = new XSSFWorkbook(in);//2007版
            } else if (fileName.toLowerCase().endsWith(".xls")) {
                o = new HSSFWorkbook(in);//2003版
            }
            // Any name ending in neither .xls nor .xlsx, compared case-insensitively, leaves o
            // null, and the exception thrown here is caught below and returned as an error result.
            if (null == o) {
                throw new RuntimeException("非法的excel文件格式,仅支持xls和xlsx文件");
            }
            Sheet sheet = ((Workbook) o).getSheetAt(0);
            Row headRow = sheet.getRow(0);
            if (null == headRow) {
                throw new RuntimeException("表头不存在");
            }
            // Row 0 must hold exactly two physical cells, so a header with one or three filled
            // cells rejects the whole file even when the data rows are fine.
            if (headRow.getPhysicalNumberOfCells() != 2) {
                throw new RuntimeException("表头的数量不对");
            }
            //第一页从第二行起都是数据
            int totalRowNum = sheet.getLastRowNum();
            // getLastRowNum is zero-based and inclusive, so starting at 1 skips the header and
            // "<=" reaches the last row; missing rows and rows with no first cell produce no
            // entry.
            for (int i = 1; i <= totalRowNum; i++) {
                Row row = sheet.getRow(i);
                if (row != null) {
                    Cell cell = row.getCell(0);
                    if (cell != null) {
                        String barCode = String.valueOf(ExcelUtils.getValue(cell));
                        JSONObject object = new JSONObject();
                        object.put("barCode", barCode.trim());
                        cell = row.getCell(1);
                        String numString = String.valueOf(ExcelUtils.getValue(cell));
                        // The quantity defaults to 1: a missing or blank second cell yields ""
                        // from getValue and skips parsing, and an unparsable string is logged and
                        // left at 1.
                        int numericCellValue = 1;
                        if (numString != null && numString.length() > 0) {
                            try {
                                // Going through Double and then intValue truncates toward zero, so
                                // a text cell "2.7" gives 2, while a numeric 2.7 has already been
                                // rounded to "3" by getValue and gives 3.
                                numericCellValue = Double.valueOf(String.valueOf(ExcelUtils.getValue(cell))).intValue();
                            } catch (NumberFormatException e) {
                                LOG.error("excel格式错误");
                            }
                        }
                        // Zero and negative quantities are clamped to 1, so both "0" and "-3"
                        // become num 1.
                        object.put("num", numericCellValue <= 0 ? 1 : numericCellValue);
                        jsonObjects.add(object);
                    }
                }
            }

        } catch (Exception e) {
            LOG.error("导入失败", e);
            return JSON.toJSONString(JsonResultFactory.error("导入失败:" + e.getMessage()));
        }
        return JSON.toJSONString(JsonResultFactory.success("导入成功", jsonObjects));
    }


    /**
     * Returns "" for a null cell, a blank cell, any type not listed, or when reading the cell
     * throws after the exception is logged.
     */
    private static Object getValue(Cell cell) {
        Object val = "";
        try {
            if (cell != null) {
                if (cell.getCellType() == CellType.NUMERIC) {
                    // Pattern "0" prints numbers with no decimals and no exponent, rounding
                    // half-even, so a numeric barcode such as 6901234567890 keeps all its digits
                    // instead of turning into scientific notation.
                    DecimalFormat df = new DecimalFormat("0");
                    val = df.format(cell.getNumericCellValue());
                } else if (cell.getCellType() == CellType.STRING) {
                    val = cell.getStringCellValue();
                } else if (cell.getCellType() == CellType.FORMULA) {
                    // For a formula with a numeric result, getStringCellValue throws
                    // IllegalStateException, and the fallback formats the numeric value the same
                    // way as a numeric cell.
                    try {
                        val = String.valueOf(cell.getStringCellValue());
                    } catch (IllegalStateException e) {
                        DecimalFormat df = new DecimalFormat("0");
                        val = df.format(cell.getNumericCellValue());
                    }

                } else if (cell.getCellType() == CellType.BOOLEAN) {
                    // Boolean and error cells return a Boolean or the error's byte code, which
                    // String.valueOf in the caller turns into text such as "true".
                    val = cell.getBooleanCellValue();
                } else if (cell.getCellType() == CellType.ERROR) {
                    val = cell.getErrorCellValue();
                }

            }
        } catch (Exception e) {
            LOG.error("获取excel数据失败", e);
        }
        return val;
    }

    /**
     * Accepts names ending in xls or xlsx even without the dot, and returns false for a null or
     * empty name.
     */
    private static boolean isSupport(String fileName) {
        if (null == fileName || fileName.length() == 0)
            return false;
        return fileName.toLowerCase().endsWith("xls") || fileName.toLowerCase().endsWith("xlsx");
    }
}
