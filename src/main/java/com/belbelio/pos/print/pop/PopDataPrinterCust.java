/*
 * Prints POP cards onto one page through the java.awt.print Printable callback. print walks a
 * row-by-column grid and passes each PopData to printPopData. printPopData loads a JSON template
 * chosen by detail count and orientation, scales its boxes to the cell size the makeup string
 * sets, and draws the name, border, remarks, date and per-detail fields. The static
 * drawContextOne, drawContextMult, drawPopRequired and drawPopContent routines instead place
 * content from a map of precomputed sizes. Every step shares one Graphics2D whose font, colour and
 * stroke carry over, and the sizing helpers resize that font in place.
 */
package com.belbelio.pos.print.pop;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.pos.print.LabelPrintEntity;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PopDataPrinterCust implements Printable {

    /**
     * Cards in print order; print takes them by index, so only the first row·col entries reach the
     * page.
     */
    private List<PopData> printPojoList;
    /**
     * Compared in printPopData against "1X1", "1X2", "2X2" and "2X4"; any other value leaves the
     * cell size at 0 and both scale ratios at 1.
     */
    private String makeup;
    /**
     * Grid size that bounds the loops in print; printPopData's row and col parameters shadow these
     * fields and mean one cell's position instead.
     */
    private int row;
    private int col;
    /**
     * Value 1 selects the tall cell sizes; it is also appended to the template key in getPopTpl,
     * so it must match a configured template suffix.
     */
    private int orientation;

    /**
     * Stores the arguments as given; nothing is checked until print runs.
     */
    public PopDataPrinterCust(List<PopData> printPojoList, String makeup, int row, int col, int orientation) {
        this.printPojoList = printPojoList;
        this.makeup = makeup;
        this.row = row;
        this.col = col;
        this.orientation = orientation;
    }


    /**
     * POP添加预设模板(一个子项）
     *
     * @param g2d
     * @param printPojo
     * @param sizeMap
     * @param row
     * @param col
     */
    public static void drawContextOne(Graphics2D g2d, PopData printPojo, Map<String, Integer> sizeMap, int row, int col) {

        // Only the first detail is drawn; an empty list makes get(0) throw. Each sizeMap.get below
        // unboxes to int, so a missing key throws NullPointerException; the map needs
        // anthorHeight, rectWidth, rectHeight, leftMargin, topMargin, popWidth and popHeight.
        PopDataDetail popDetail = printPojo.getPopDataDetailList().get(0);

        String requireString = popDetail.getPopRequirement();
        String content = popDetail.getPopContent();
        //数据区高度
        int anthorHeight = sizeMap.get("anthorHeight");
        //计算填充层的宽高
        int rectWidth = sizeMap.get("rectWidth");
        int rectHeight = sizeMap.get("rectHeight");

        //获取边框4边的marin值
        int leftMargin = sizeMap.get("leftMargin");
        int topMargin = sizeMap.get("topMargin");

        //渲染POP和POP的高以及横向和纵向渲染的次数
        int popWidth = sizeMap.get("popWidth");
        int popHeight = sizeMap.get("popHeight");

        //渲染文本,要让文本在0.3的位置
        int leftRect = (int) (rectWidth * 0.3);

        // Requirement lines are drawn at 30 points with no fitting, stepping down by half of
        // 0.3·rectWidth. With rectWidth 500, leftRect is 150; the first baseline is 100 + 75 = 175
        // below topMargin + anthorHeight, and later lines follow every 75.
        String[] requireStringArray = requireString.split("\n");

        g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 30));

        for (int i = 0; i < requireStringArray.length; i++) {

            g2d.drawString(requireStringArray[i], leftMargin + (int) (leftRect * 0.15) + popWidth * col, topMargin + anthorHeight + (int) (rectWidth * 0.2) + (int) (rectWidth * 0.3) / 2 + (int) (rectWidth * 0.3) / 2 * i + popHeight * row);

        }

        // The pattern is tested against the first character alone, so it matches only when that
        // character is a digit 0-9. An empty content makes charAt(0) throw.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum1 = pattern.matcher(String.valueOf(content.charAt(0)) + "");

        // Discount form: a leading digit and a trailing 折. For example, "75折" splits into the
        // first "7", the middle "5" and the final 折, each drawn at its own size side by side on
        // one baseline.
        if (content.endsWith("折") && isNum1.matches()) {
            String firstChar = String.valueOf(content.charAt(0));
            //首字
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD | Font.ITALIC, 320));

            //中间字符长度
            String middleChars = content.substring(1, content.length() - 1);
            int middleContentWidth = 0;
            Font middleFont = null;
            if (null != middleChars && middleChars.length() != 0) {
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 120));
                // Grows or shrinks the middle font until its line height crosses half of
                // rectHeight; see autoAdaptiveFont for where it stops.
                autoAdaptiveFont(g2d, (int) (rectHeight * 0.5),0);
                FontMetrics middleMetrics = g2d.getFontMetrics();
                middleFont = middleMetrics.getFont();
                middleContentWidth = middleMetrics.stringWidth(middleChars);
            }
            // This font, fitted to the same half height, draws the trailing 折. The width measured
            // with it is subtracted, together with the middle width, from the room given to the
            // first digit.
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 60));
            autoAdaptiveFont(g2d, (int) (rectHeight * 0.5),0);
            FontMetrics lastMetrics = g2d.getFontMetrics();
            Font lastFont = lastMetrics.getFont();
            int lastContentWidth = lastMetrics.stringWidth(middleChars);

            // The first digit starts from the font now on the context. It shrinks one point at a
            // time until it is narrower than 0.9 of the leftover width and shorter than
            // rectHeight, with its baseline at 0.9 of rectHeight below the data area top.
            drawStringAutoAdaptive(g2d, firstChar, (int) ((popWidth - leftMargin * 2 - middleContentWidth - lastContentWidth) * 0.9), leftRect + popWidth * col, topMargin + anthorHeight + (int) (rectHeight * 0.9) + popHeight * row, rectHeight);

            // Measured after drawing because drawStringAutoAdaptive leaves its shrunk font on the
            // context, so this width matches the printed digit and places the next pieces right
            // after it.
            FontMetrics firstMetrics = g2d.getFontMetrics();
            int firstWidth = firstMetrics.stringWidth(firstChar);

            // The middle text and the final character follow on the same baseline, each advanced
            // by the widths already drawn.
            if (middleFont != null) {
                g2d.setFont(middleFont);
                g2d.drawString(middleChars, leftRect + firstWidth + popWidth * col, topMargin + anthorHeight + (int) (rectHeight * 0.9) + popHeight * row);
            }
            g2d.setFont(lastFont);
            g2d.drawString("折", leftRect + firstWidth + middleContentWidth + popWidth * col, topMargin + anthorHeight + (int) (rectHeight * 0.9) + popHeight * row);


        } else {

            // Price form: a leading ¥, or digits with an optional decimal part such as "12" or
            // "12.50". "12.", ".5" and "12/kg" match only when prefixed with ¥.
            Pattern pattern2 = Pattern.compile("\\d+(\\.\\d+)?");

            Matcher isNum2 = pattern2.matcher(content);
            if (content.startsWith("¥") || isNum2.matches()) {

                int symbolWidth = 0;

                if (content.startsWith("¥")) {
                    g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD | Font.ITALIC, 60));
                    // The ¥ sits at fixed offsets inside the cell, shifted only by the cell
                    // position; its width pushes the integer part right.
                    g2d.drawString("¥", 60 + popWidth * col, 330 + anthorHeight + popHeight * row);
                    FontMetrics metrics = g2d.getFontMetrics();
                    symbolWidth = metrics.stringWidth("¥");
                }

                //字符串
                String monenyString = content.replace("¥", "");
                // The price is split on the dot first, so "12.50" gives "12" and ".50". With no
                // dot it is split on "/", so "12/kg" gives "12" and "/kg". The suffix is measured
                // at 40 points to reserve its width before the integer part is sized.
                String[] monenyStringArray = monenyString.split("\\.");
                //显示的文字
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 40));
                FontMetrics monenyStringArrayMetrics = g2d.getFontMetrics();
                int monenyStringArrayLength = 0;
                if (monenyStringArray.length == 1) {
                    monenyStringArray = monenyString.split("\\/");
                    // split drops the delimiter, so with exactly one "/" the second part gets its
                    // slash put back.
                    if (monenyStringArray.length == 2) {
                        monenyStringArray[1] = "/" + monenyStringArray[1];
                        monenyStringArrayLength = monenyStringArrayMetrics.stringWidth(monenyStringArray[1]);
                    }
                } else {
                    monenyStringArray[1] = "." + monenyStringArray[1];
                    monenyStringArrayLength = monenyStringArrayMetrics.stringWidth(monenyStringArray[1]);
                }
                String integerString = monenyStringArray[0];
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 200));

                // The integer part starts at 200 points and shrinks until it is narrower than 555
                // minus the suffix width, 60 and the symbol width, and shorter than rectHeight. A
                // 40-wide suffix and a 30-wide symbol leave 425.
                drawStringAutoAdaptive(g2d, integerString, 555 - monenyStringArrayLength - 60 - symbolWidth, 60 + symbolWidth + popWidth * col, 330 + anthorHeight + popHeight * row, rectHeight);

                FontMetrics metrics = g2d.getFontMetrics();
                int fontWidth = metrics.stringWidth(integerString);

                // The suffix is drawn at 40 points italic, starting at the integer part's final
                // drawn width.
                if (monenyStringArray.length > 1) {
                    String decimalString = monenyStringArray[1];
                    g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD | Font.ITALIC, 40));
                    g2d.drawString(decimalString, 60 + symbolWidth + fontWidth + popWidth * col, 330 + anthorHeight + popHeight * row);
                }
            } else {
                // Free text is split into lines. One, two or three lines each have a layout; any
                // other count draws nothing.
                String[] contents = content.split("\n");
                if (contents.length == 1) {
                    g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 80));
                    g2d.drawString(content, 150 + popWidth * col, 240 + popHeight * row);
                } else if (contents.length == 2) {
                    g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 65));
                    FontMetrics metrics = g2d.getFontMetrics();
                    int symbolWidth = metrics.stringWidth(contents[0]);
                    // Centres the line between x 100 and 555: a 255-wide line starts at (555 − 255
                    // − 100) / 2 + 100 = 200.
                    g2d.drawString(contents[0], (555 - symbolWidth - 100) / 2 + 100, 200 + popHeight * row);
                    g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 100));
                    FontMetrics metrics2 = g2d.getFontMetrics();
                    // Writes the 100-point line height to standard output; the drawing does not
                    // use it.
                    System.out.println(metrics2.getHeight());
                    g2d.drawString(contents[1], 150, 330 + popHeight * row);
                } else if (contents.length == 3) {
                    for (int i = 0; i < contents.length; i++) {
                        g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 60));
                        FontMetrics metrics = g2d.getFontMetrics();
                        int symbolWidth = metrics.stringWidth(contents[i]);
                        int fontHeigth = metrics.getHeight();
                        // Three 60-point lines, each centred the same way, with baselines spaced
                        // one font line height apart from 200.
                        g2d.drawString(contents[i], (555 - symbolWidth - 100) / 2 + 100, 200 + i * fontHeigth + popHeight * row);
                    }
                }
            }
        }
    }

    /**
     * POP添加预设模板（两个或大于两个子项）
     *
     * @param g2d
     * @param printPojo
     * @param sizeMap
     * @param row
     * @param col
     */
    public static void drawContextMult(Graphics2D g2d, PopData printPojo, Map<String, Integer> sizeMap, int row, int col) {

        //绘制子项的要求
        drawPopRequired(g2d, printPojo, sizeMap, row, col);

        // Requirements for all details are drawn first. Then each non-empty content is drawn into
        // band i of popDataDetailList.size() bands. A null or empty content leaves its band blank
        // but still counts toward the band height.
        List<PopDataDetail> popDataDetailList = printPojo.getPopDataDetailList();
        for (int i = 0; i < popDataDetailList.size(); i++) {
            PopDataDetail popDetail = popDataDetailList.get(i);
            String popContent = popDetail.getPopContent();
            if (null != popContent && popContent.length() > 0) {
                drawPopContent(g2d, popContent, sizeMap, row, col, i, popDataDetailList.size());
            }
        }
    }

    /**
     * pop模板要求部分
     *
     * @param g2d
     * @param printPojo
     * @param sizeMap
     * @param row
     * @param col
     */
    public static void drawPopRequired(Graphics2D g2d, PopData printPojo, Map<String, Integer> sizeMap, int row, int col) {

        //数据区高度
        int anthorHeight = sizeMap.get("anthorHeight");
        //计算填充层的宽高
        int rectWidth = sizeMap.get("rectWidth");
        int rectHeight = sizeMap.get("rectHeight");

        //获取边框4边的marin值
        int leftMargin = sizeMap.get("leftMargin");
        int topMargin = sizeMap.get("topMargin");

        //渲染POP和POP的高以及横向和纵向渲染的次数
        int popWidth = sizeMap.get("popWidth");
        int popHeight = sizeMap.get("popHeight");

        //渲染文本,要让文本在0.3的位置
        int leftRect = (int) (rectWidth * 0.3);

        // Requirement text goes in a left column 0.9·leftRect wide, starting 0.15·leftRect right
        // of the left margin; only the vertical split depends on the detail count. A null
        // requirement makes split throw.
        List<PopDataDetail> popDataDetailList = printPojo.getPopDataDetailList();

        int size = popDataDetailList.size();

        // A lone detail with one line is fitted to 0.4 of rectHeight, with its baseline at 0.3 of
        // rectHeight.
        if (size == 1) {

            PopDataDetail popDetail = popDataDetailList.get(0);

            String popRequirement = popDetail.getPopRequirement();
            String[] popRequirementArray = popRequirement.split("\n");

            if (popRequirementArray.length == 1) {

                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 40));
                drawStringAutoAdaptive(g2d, popRequirementArray[0], (int) (leftRect * 0.9), leftMargin + (int) (leftRect * 0.15) + popWidth * col, topMargin + anthorHeight + (int) (rectHeight * 0.3) + popHeight * row, (int) (rectHeight * 0.4));

            } else {

                // Several lines share the top 0.6 of rectHeight in equal rows, with each baseline
                // 0.9 down its row. rectHeight 400 and 3 lines give rows of 80 and baselines at
                // 72, 152 and 232 below the data area top.
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 30));

                for (int j = 0; j < popRequirementArray.length; j++) {
                    drawStringAutoAdaptive(g2d, popRequirementArray[j], (int) (leftRect * 0.9), leftMargin + (int) (leftRect * 0.15) + popWidth * col, topMargin + anthorHeight + (int) ((int) (rectHeight * 0.6) / popRequirementArray.length * 0.9) + (int) (rectHeight * 0.6) / popRequirementArray.length * j + popHeight * row, (int) (rectHeight * 0.6) / popRequirementArray.length);
                }
            }
        } else {

            // With several details, rectHeight is split into size bands by integer division.
            // rectHeight 400 and 3 details give bands of 133, with baselines at 119 + 133·i.
            for (int i = 0; i < size; i++) {
                PopDataDetail popDetail = popDataDetailList.get(i);
                String popRequirement = popDetail.getPopRequirement();
                String[] popRequirementArray = popRequirement.split("\n");
                if (popRequirementArray.length == 1) {

                    g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 40));
                    drawStringAutoAdaptive(g2d, popRequirementArray[0], (int) (leftRect * 0.9), leftMargin + (int) (leftRect * 0.15) + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size * 0.9)
                            + rectHeight / size * i + popHeight * row, rectHeight / size);

                } else {

                    // A multi-line requirement subdivides its detail band again: a 133 band over 2
                    // lines gives 66-pixel rows.
                    g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 30));

                    for (int j = 0; j < popRequirementArray.length; j++) {
                        drawStringAutoAdaptive(g2d, popRequirementArray[j], (int) (leftRect * 0.9), leftMargin + (int) (leftRect * 0.15) + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size / popRequirementArray.length * 0.9) + (rectHeight / size / popRequirementArray.length) * j + rectHeight / size * i + popHeight * row, rectHeight / size / popRequirementArray.length);
                    }
                }


            }


        }

    }

    /**
     * POP模板内容的部分
     *
     * @param g2d
     * @param popContent
     * @param sizeMap
     * @param row
     * @param col
     * @param i
     * @param size
     */
    public static void drawPopContent(Graphics2D g2d, String popContent, Map<String, Integer> sizeMap, int row, int col, int i, int size) {

        // Same first-digit test as in drawContextOne. An empty content would throw at charAt(0);
        // drawContextMult skips empty content before calling.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum1 = pattern.matcher(String.valueOf(popContent.charAt(0)) + "");
        //数据区高度
        int anthorHeight = sizeMap.get("anthorHeight");

        //计算填充层的宽高
        int rectWidth = sizeMap.get("rectWidth");
        int rectHeight = sizeMap.get("rectHeight");

        //获取边框4边的marin值
        int leftMargin = sizeMap.get("leftMargin");
        int topMargin = sizeMap.get("topMargin");

        //渲染POP和POP的高以及横向和纵向渲染的次数
        int popWidth = sizeMap.get("popWidth");
        int popHeight = sizeMap.get("popHeight");

        //渲染文本,要让文本在0.3的位置
        int leftRect = (int) (rectWidth * 0.3);

        // Every piece is confined to band i of height rectHeight/size, with its baseline at 0.9 of
        // the band. rectHeight 600 and size 3 put band 2's baseline at 180 + 400 = 580 below the
        // data area top.
        if (popContent.endsWith("折") && isNum1.matches()) {
            String firstChar = String.valueOf(popContent.charAt(0));
            //中间字符长度
            String middleChars = popContent.substring(1, popContent.length() - 1);
            int middleContentWidth = 0;
            Font middleFont = null;
            if (null != middleChars && middleChars.length() != 0) {
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 60));
                // The middle text is fitted to half the band height and the trailing 折 to a
                // quarter, so the first digit dominates.
                autoAdaptiveFont(g2d, (int) (rectHeight / size * 0.5), 0);
                FontMetrics middleMetrics = g2d.getFontMetrics();
                middleFont = middleMetrics.getFont();
                middleContentWidth = middleMetrics.stringWidth(middleChars);
            }
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 60));
            autoAdaptiveFont(g2d, (int) (rectHeight / size * 0.25), 0);
            FontMetrics lastMetrics = g2d.getFontMetrics();
            Font lastFont = lastMetrics.getFont();
            int lastContentWidth = lastMetrics.stringWidth(middleChars);

            // The first digit starts at 200 points italic and shrinks until it fits the leftover
            // width and the band height.
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD | Font.ITALIC, 200));

            drawStringAutoAdaptive(g2d, firstChar, (int) ((popWidth - leftMargin * 2 - middleContentWidth - lastContentWidth) * 0.9), leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size * 0.9) + rectHeight / size * i + popHeight * row, rectHeight / size);

            FontMetrics firstMetrics = g2d.getFontMetrics();
            int firstWidth = firstMetrics.stringWidth(firstChar);

            if (middleFont != null) {
                g2d.setFont(middleFont);
                g2d.drawString(middleChars, leftMargin + leftRect + firstWidth + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size * 0.9) + rectHeight / size * i + popHeight * row);
            }
            g2d.setFont(lastFont);
            g2d.drawString("折", leftMargin + leftRect + firstWidth + middleContentWidth + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size * 0.9) + rectHeight / size * i + popHeight * row);

        } else {

            Pattern pattern2 = Pattern.compile("\\d+(\\.\\d+)?");

            Matcher isNum2 = pattern2.matcher(popContent);
            if (popContent.startsWith("¥") || isNum2.matches()) {

                int symbolWidth = 0;
                if (popContent.startsWith("¥")) {
                    // The ¥ uses a different font family, fitted to half the band. Its width is
                    // measured before drawStringAutoAdaptive may shrink it further, so the integer
                    // part is offset by that earlier width.
                    g2d.setFont(new Font("微软雅黑", Font.BOLD, 60));
                    autoAdaptiveFont(g2d, (int) (rectHeight / size * 0.5), 0);
                    FontMetrics symbolWidthMetrics = g2d.getFontMetrics();
                    symbolWidth = symbolWidthMetrics.stringWidth("¥");
                    drawStringAutoAdaptive(g2d, "¥", (int) (rectHeight / size * 0.5), leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size * 0.9) + rectHeight / size * i + popHeight * row, rectHeight / size / 2);
                }

                //显示的文字
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 40));
                //字符串
                String monenyString = popContent.replace("¥", "");
                // Same dot-then-slash split as in drawContextOne. Here the suffix font is fitted
                // to half the band and kept in lastFont so it can be restored after the integer
                // part changes the font.
                String[] monenyStringArray = monenyString.split("\\.");

                Font lastFont = null;
                int monenyStringArrayLength = 0;
                if (monenyStringArray.length == 1) {
                    monenyStringArray = monenyString.split("\\/");
                    if (monenyStringArray.length == 2) {
                        monenyStringArray[1] = "/" + monenyStringArray[1];
                        autoAdaptiveFont(g2d, (int) (rectHeight / size * 0.5), 0);
                        FontMetrics monenyStringArrayMetrics = g2d.getFontMetrics();
                        lastFont = monenyStringArrayMetrics.getFont();
                        monenyStringArrayLength = monenyStringArrayMetrics.stringWidth(monenyStringArray[1]);
                    }
                } else {
                    monenyStringArray[1] = "." + monenyStringArray[1];
                    autoAdaptiveFont(g2d, (int) (rectHeight / size * 0.5), 0);
                    FontMetrics monenyStringArrayMetrics = g2d.getFontMetrics();
                    lastFont = monenyStringArrayMetrics.getFont();
                    monenyStringArrayLength = monenyStringArrayMetrics.stringWidth(monenyStringArray[1]);
                }

                String integerString = monenyStringArray[0];

                // The integer part starts at 200 points and is fitted to 0.9 of the cell width
                // minus both margins, the symbol and the suffix, and to the band height.
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 200));
                drawStringAutoAdaptive(g2d, integerString, (int) ((popWidth - leftMargin * 2 - symbolWidth - monenyStringArrayLength) * 0.9), leftMargin + leftRect + symbolWidth + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size * 0.9) + rectHeight / size * i + popHeight * row, rectHeight / size);
                FontMetrics firstMetrics = g2d.getFontMetrics();
                int firstWidth = firstMetrics.stringWidth(integerString);

                // The suffix follows the integer part's final drawn width on the same baseline.
                if (monenyStringArray.length > 1) {
                    String decimalString = monenyStringArray[1];
                    g2d.setFont(lastFont);
                    g2d.drawString(decimalString, leftMargin + leftRect + symbolWidth + firstWidth + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size * 0.9) + rectHeight / size * i + popHeight * row);
                }

            } else {
                // Free text: one line fills the band, two lines take its upper and lower halves,
                // three take thirds; other counts draw nothing. The width limit is the cell width
                // minus both margins and leftRect.
                String[] contents = popContent.split("\n");
                if (contents.length == 1) {
                    g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 80));
                    drawStringAutoAdaptive(g2d, contents[0], popWidth - leftMargin * 2 - leftRect, leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size * 0.9) + rectHeight / size * i + popHeight * row, rectHeight / size);
                } else if (contents.length == 2) {
                    g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 65));
                    drawStringAutoAdaptive(g2d, contents[0], popWidth - leftMargin * 2 - leftRect, leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size * 0.9) + rectHeight / size * i + popHeight * row, rectHeight / size / 2);
                    g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 100));
                    FontMetrics metrics2 = g2d.getFontMetrics();
                    System.out.println(metrics2.getHeight());

                    drawStringAutoAdaptive(g2d, contents[1], popWidth - leftMargin * 2 - leftRect, leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size * 0.9) + rectHeight / size * i + rectHeight / size / 2 + popHeight * row, rectHeight / size / 2);

                } else if (contents.length == 3) {
                    for (int j = 0; j < contents.length; j++) {
                        g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 60));
                        drawStringAutoAdaptive(g2d, contents[j], popWidth - leftMargin * 2 - leftRect, leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int) (rectHeight / size / 3 * 0.9) + rectHeight / size * i + rectHeight / size / 3 * j + popHeight * row, rectHeight / size / 3);
                    }
                }
            }
        }
    }

    /**
     * 自动适应大小
     *
     * @param g
     * @param text
     * @param width
     * @param x
     * @param y
     * @param borderHeight
     */
    public static void drawStringAutoAdaptive(Graphics2D g, String text, int width, int x, int y, int borderHeight) {
        //如果字符全部显示不出来就动态修改字体的大小
        FontMetrics metrics = g.getFontMetrics();
        // Recurses one point smaller until the text is strictly narrower than width and the line
        // height strictly below borderHeight, then draws with y as the baseline. The reduced font
        // stays on g, so callers read the final size from getFontMetrics. A 200-point start that
        // first fits at 120 recurses 80 times.
        int fontHeight = metrics.getHeight();
        if (metrics.stringWidth(text) < width && fontHeight < borderHeight) {
            g.drawString(text, x, y);
        } else {
            Font font = g.getFont();
            Font newFont = new Font(font.getName(), font.getStyle(), font.getSize() - 1);
            g.setFont(newFont);
            drawStringAutoAdaptive(g, text, width, x, y, borderHeight);
        }
    }

    /**
     * 计算适合的字体
     *
     * @param g2d
     * @param height
     * @param result
     */
    public static void autoAdaptiveFont(Graphics2D g2d, int height, int result) {

        // result records direction: 0 at the start, 1 after shrinking, -1 after growing, so the
        // size moves one way only. A line height at or above height shrinks until it is first
        // below the limit. A line height below it grows until it first exceeds the limit. With
        // limit 50, a 60-high font stops at the first size under 50, and a 40-high one at the
        // first size over 50.
        FontMetrics metrics = g2d.getFontMetrics();
        int fontHeight = metrics.getHeight();
        if (fontHeight >= height && result != -1) {
            Font font = g2d.getFont();
            Font newFont = new Font(font.getName(), font.getStyle(), font.getSize() - 1);
            g2d.setFont(newFont);
            autoAdaptiveFont(g2d, height, 1);
        } else if (fontHeight <= height && result != 1) {
            Font font = g2d.getFont();
            Font newFont = new Font(font.getName(), font.getStyle(), font.getSize() + 1);
            g2d.setFont(newFont);
            autoAdaptiveFont(g2d, height, -1);
        }
    }

    /**
     * 自动适应大小
     *
     * @param g2d
     * @param text
     * @param width
     * @param result
     */
    private static void autoAdaptiveWidthFont(Graphics2D g2d, String text, int width, int result) {
        // Same one-way rule as autoAdaptiveFont, applied to the text's pixel width. Shrinking
        // stops at the first width below the limit; growing stops at the first width above it, so
        // grown text ends slightly wider than width.
        FontMetrics m = g2d.getFontMetrics();
        // 文本显示的长度
        int stringWidth = m.stringWidth(text);
        if (stringWidth >= width && result != -1) {
            Font font = g2d.getFont();
            Font newFont = new Font(font.getName(), font.getStyle(), font.getSize() - 1);
            g2d.setFont(newFont);
            autoAdaptiveWidthFont(g2d, text, width, 1);
        } else if (stringWidth <= width && result != 1) {
            Font font = g2d.getFont();
            Font newFont = new Font(font.getName(), font.getStyle(), font.getSize() + 1);
            g2d.setFont(newFont);
            autoAdaptiveWidthFont(g2d, text, width, -1);
        }
    }

    /**
     * 多行绘制字符串
     *
     * @param g         笔
     * @param text      要绘制的字符串
     * @param lineWidth 最大行宽
     * @param x         起始坐标x
     * @param y         起始坐标y
     * @param wrapFlag  "true"时自动换行,否则自动缩放
     */
    private static void drawStringMultiLine(Graphics2D g, String text, int lineWidth, int x, int y, String wrapFlag) {
        // Text that fits is drawn once. Otherwise wrapFlag "true" wraps by character and any other
        // value rescales. These metrics are taken before the one-point reduction, so wrapping
        // measures and advances with the original size while the text is drawn one point smaller.
        FontMetrics m = g.getFontMetrics();
        if (m.stringWidth(text) < lineWidth) {
            // 如果要绘制的文本字符串的像素宽度小于行宽,就一次性绘制
            g.drawString(text, x, y);
        } else {

            if ("true".equals(wrapFlag)) {
                //自动换行
                Font font = g.getFont();
                Font newFont = new Font(font.getName(), font.getStyle(), font.getSize() - 1);
                g.setFont(newFont);
                //分段绘制
                String[] words = text.split(""); // 用于保存分割单词的数组
                String currentLine = words[0]; // 用于保存当前绘制的行,当添加单词超出最大行宽时，将这一行绘制出来,并换行

                for (int i = 1; i < words.length; i++) {
                    if (m.stringWidth(currentLine + words[i]) < lineWidth) {
                        currentLine += "" + words[i];
                    } else {
                        //如果要绘制的文本字符串的像素宽度大于行宽,就分段绘制
                        g.drawString(currentLine, x, y);
                        // Each full line is drawn and y moves one line height down, so output
                        // grows below the given baseline with no limit on line count.
                        y += m.getHeight(); // m.getHeight()得到字符串的绘制高度
                        currentLine = words[i];
                    }
                }
                // 绘制最后剩下的currentLine
                if (currentLine.trim().length() > 0) {
                    g.drawString(currentLine, x, y);
                }
            } else {
                //自动缩放
                autoAdaptiveWidthFont(g, text, lineWidth, 0);
                g.drawString(text, x, y);
            }
        }
    }

    /**
     * 按行列依次绘制每个POP
     */
    @Override
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
        // Only page index 0 exists, so every card must fit on a single page.
        if (page > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2d = (Graphics2D) g;

        g2d.setBackground(new Color(255, 255, 255));

        int k = 0;

        // Fills row by row, left to right. k stops at the list end, so a short list leaves
        // trailing cells empty, and cards beyond row·col are not drawn. printPopData multiplies
        // each (i, j) position by the cell size to offset every coordinate.
        for (int i = 0; i < row; i++) {
            //纵向
            for (int j = 0; j < col && k < printPojoList.size(); j++, k++) {
                //绘制内容,(x,y)渲染的数量
                printPopData(g2d, printPojoList.get(k), i, j, makeup);
            }
        }
        return PAGE_EXISTS;
    }

    /**
     * 丢进去一个POP数据绘制POP图
     *
     * @param g2d
     * @param printPojo
     * @param row
     * @param col
     * @param makeup
     */
    public void printPopData(Graphics2D g2d, PopData printPojo, int row, int col, String makeup) {

        // Defaults kept by an unrecognised makeup: template coordinates stay unscaled and every
        // card lands at the same offset, since popWidth and popHeight are 0.
        int popWidth = 0;
        int popHeight = 0;
        double wScalingRatio = 1D;
        double hScalingRatio = 1D;

        PopTemplate popTemplate = null;

        List<PopDataDetail> detailList = printPojo.getPopDataDetailList();
        // Template by detail count: one, two, or three-and-more all using the "three" key. A null
        // or empty list throws at the end.
        if (null != detailList && detailList.size() != 0) {
            //1.获取到模板
            if (detailList.size() == 1) {
                popTemplate = getPopTpl("popData.print.tpl.preset.one", orientation);
            } else if (detailList.size() == 2) {
                popTemplate = getPopTpl("popData.print.tpl.preset.two", orientation);
            } else {
                popTemplate = getPopTpl("popData.print.tpl.preset.three", orientation);
            }

            //2.1根据1的标签尺寸计算出所要POP的大小
            Map<String, Integer> sizeMap = new HashMap<>();
            //2.2获取一个POP的模板大小（纸张）
            if ("1X1".equals(makeup)) {
                // 1X1 cells are 595 by 840, swapped when orientation isn't 1. The other ratios
                // divide by these, so for 1X1 the scale stays 1.
                if (orientation == 1) {
                    //纵向，高大
                    popWidth = 595;
                    popHeight = 840;
                } else {
                    popWidth = 840;
                    popHeight = 595;
                }

                sizeMap.put("popWidth", popWidth);
                sizeMap.put("popHeight", popHeight);
            }
            // Ratios map template coordinates laid out for the 1X1 cell onto smaller cells, per
            // axis. 2X2 portrait gives 297/595 ≈ 0.499 across and 420/840 = 0.5 down, so a
            // template x of 100 becomes 49.
            if ("1X2".equals(makeup)) {
                if (orientation == 1) {
                    wScalingRatio = 420D / 595D;
                    hScalingRatio = 595D / 840D;
                    //纵向，高大
                    popWidth = 420;
                    popHeight = 595;
                } else {
                    wScalingRatio = 595D / 840D;
                    hScalingRatio = 420D / 595D;
                    popWidth = 595;
                    popHeight = 420;
                }
            } else if ("2X2".equals(makeup)) {
                if (orientation == 1) {
                    popWidth = 297;
                    popHeight = 420;
                    wScalingRatio = 297D / 595D;
                    hScalingRatio = 420D / 840D;
                } else {
                    popWidth = 420;
                    popHeight = 297;
                    wScalingRatio = 420D / 840D;
                    hScalingRatio = 297D / 595D;
                }
            } else if ("2X4".equals(makeup)) {
                if (orientation == 1) {
                    popWidth = 210;
                    popHeight = 297;
                    wScalingRatio = 210D / 595D;
                    hScalingRatio = 297D / 840D;
                } else {
                    popWidth = 297;
                    popHeight = 210;
                    wScalingRatio = 297D / 840D;
                    hScalingRatio = 210D / 595D;
                }
            }
            // Stored for every makeup, including an unrecognised one with zeros.
            sizeMap.put("popWidth", popWidth);
            sizeMap.put("popHeight", popHeight);

            //3.绘制POP
            //绘制商品名称
            LabelPrintEntity goodsNameEntity = getLabelPrintEntity(popTemplate, "name", true);

            //设置字体大小
            setFont(g2d, goodsNameEntity);
            // The name box is required; getLabelPrintEntity throws if the template lacks it.
            String goodsName = printPojo.getGoodsName();

            // The font is fitted to the scaled box height. The baseline is the box's top y plus
            // its height, so the text sits on the box's bottom edge. Dropsize values are strings,
            // and a non-numeric one throws NumberFormatException.
            autoAdaptiveFont(g2d, (int) (Integer.valueOf(goodsNameEntity.getDropsize().get("h")) * hScalingRatio), 0);
            drawStringMultiLine(g2d, goodsName, (int) (Integer.valueOf(goodsNameEntity.getDropsize().get("w")) * wScalingRatio), (int) (goodsNameEntity.getX() * wScalingRatio) + popWidth * col, (int) (goodsNameEntity.getY() * hScalingRatio) + (int) (Integer.valueOf(goodsNameEntity.getDropsize().get("h")) * hScalingRatio) + popHeight * row, goodsNameEntity.getWrapFlag());

            //绘制边框
            Map<String, String> borderInfo = popTemplate.getBorderInfo();
            // The border is drawn only when isShow is "1". Margins are scaled per axis, and the
            // rectangle fills the cell minus them: 1X1 portrait with 20 on every side gives 555 by
            // 800.
            if (null != borderInfo && !borderInfo.isEmpty() && "1".equals(borderInfo.get("isShow"))) {
                //上下左右
                int topMargin = (int) (Integer.valueOf(borderInfo.get("top")) * hScalingRatio);
                int bottomMargin = (int) (Integer.valueOf(borderInfo.get("bottom")) * hScalingRatio);
                int leftMargin = (int) (Integer.valueOf(borderInfo.get("left")) * wScalingRatio);
                int rightMargin = (int) (Integer.valueOf(borderInfo.get("right")) * wScalingRatio);
                //边框需要的高、宽
                int rectHeight = popHeight - topMargin - bottomMargin;
                int rectWidth = popWidth - leftMargin - rightMargin;

                Color color = Color.BLACK;
                if ("red".equalsIgnoreCase(borderInfo.get("color"))) {
                    color = Color.RED;
                } else if ("blue".equalsIgnoreCase(borderInfo.get("color"))) {
                    color = Color.BLUE;
                } else if ("green".equalsIgnoreCase(borderInfo.get("color"))) {
                    color = Color.GREEN;
                }
                // This colour stays on the context for later drawing until the next setFont call
                // replaces it.
                g2d.setColor(color);

                sizeMap.put("rectHeight", rectHeight);
                sizeMap.put("rectWidth", rectWidth);

                float[] dash = new float[]{3, 3};//绘制线段的长度，间隔的长度
                // A 5-pixel dashed stroke, 3 on and 3 off with phase 3. Nothing resets it, so it
                // stays set for later cells.
                BasicStroke s = new BasicStroke(5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 3f);
                g2d.setStroke(s);

                // Corner arcs are 60 wide and high; the position is shifted by the cell offset
                // like all other coordinates.
                RoundRectangle2D rect1 = new RoundRectangle2D.Double(leftMargin + popWidth * col, topMargin + popHeight * row, rectWidth, rectHeight, 60, 60);
                g2d.draw(rect1);
            }

            //绘制备注
            LabelPrintEntity popInfoEntity = getLabelPrintEntity(popTemplate, "remarks", false);
            if (null != popInfoEntity && StringUtils.isNotEmpty(printPojo.getPopInfo())) {
                setFont(g2d, popInfoEntity);
                autoAdaptiveFont(g2d, (int) (Integer.valueOf(popInfoEntity.getDropsize().get("h")) * hScalingRatio), 0);
                drawStringMultiLine(g2d, printPojo.getPopInfo(), (int) (Integer.valueOf(popInfoEntity.getDropsize().get("w")) * wScalingRatio), (int) (popInfoEntity.getX() * wScalingRatio) + popWidth * col, (int) (popInfoEntity.getY() * hScalingRatio) + (int) (Integer.valueOf(popInfoEntity.getDropsize().get("h")) * hScalingRatio) + popHeight * row, popInfoEntity.getWrapFlag());
            }

            //绘制生效时间
            LabelPrintEntity effectDateEntity = getLabelPrintEntity(popTemplate, "time", false);
            if (null != effectDateEntity && StringUtils.isNotEmpty(printPojo.getPopEffectiveDate())) {
                setFont(g2d, effectDateEntity);
                autoAdaptiveFont(g2d, (int) (Integer.valueOf(effectDateEntity.getDropsize().get("h")) * hScalingRatio), 0);
                drawStringMultiLine(g2d, printPojo.getPopEffectiveDate(), (int) (Integer.valueOf(effectDateEntity.getDropsize().get("w")) * wScalingRatio), (int) (effectDateEntity.getX() * wScalingRatio) + popWidth * col, (int) (effectDateEntity.getY() * hScalingRatio) + (int) (Integer.valueOf(effectDateEntity.getDropsize().get("h")) * hScalingRatio) + popHeight * row, effectDateEntity.getWrapFlag());
            }

            //绘制内容
            for (int i = 0; i < printPojo.getPopDataDetailList().size(); i++) {
                // Per-detail boxes use 1-based keys: the second detail reads "requirement2",
                // "content2" and "remarks2". Boxes missing from the template are skipped.
                int index = i + 1;
                //(打印要求)
                LabelPrintEntity requirementItem = getLabelPrintEntity(popTemplate, "requirement" + index, false);
                if (null != requirementItem && StringUtils.isNotEmpty(printPojo.getPopDataDetailList().get(i).getPopRequirement())) {
                    String popRequirement = printPojo.getPopDataDetailList().get(i).getPopRequirement();
                    String[] requirementLines = popRequirement.split("\n");
                    setFont(g2d, requirementItem);
                    // A multi-line requirement is drawn line by line at the template font with no
                    // fitting, stepping one line height down from the box's bottom-edge baseline.
                    // A single line goes through the same fit-then-wrap path as the other fields.
                    if (requirementLines.length > 1) {
                        int x = (int) (requirementItem.getX() * wScalingRatio) + popWidth * col;
                        int y = (int) (requirementItem.getY() * hScalingRatio) + (int) (Integer.parseInt(requirementItem.getDropsize().get("h")) * hScalingRatio) + popHeight * row;

                        for (String requirementLine : requirementLines) {
                            g2d.drawString(requirementLine, x, y);
                            FontMetrics m = g2d.getFontMetrics();
                            y += m.getHeight();
                        }
                    } else {
                        autoAdaptiveFont(g2d, (int) (Integer.parseInt(requirementItem.getDropsize().get("h")) * hScalingRatio), 0);
                        drawStringMultiLine(g2d, printPojo.getPopDataDetailList().get(i).getPopRequirement(), (int) (Integer.parseInt(requirementItem.getDropsize().get("w")) * wScalingRatio), (int) (requirementItem.getX() * wScalingRatio) + popWidth * col, (int) (requirementItem.getY() * hScalingRatio) + (int) (Integer.parseInt(requirementItem.getDropsize().get("h")) * hScalingRatio) + popHeight * row, requirementItem.getWrapFlag());
                    }
                }

                //(子项)
                LabelPrintEntity contentItem = getLabelPrintEntity(popTemplate, "content" + index, false);
                if (null != contentItem && StringUtils.isNotEmpty(printPojo.getPopDataDetailList().get(i).getPopContent())) {
                    setFont(g2d, contentItem);
                    autoAdaptiveFont(g2d, (int) (Integer.valueOf(contentItem.getDropsize().get("h")) * hScalingRatio), 0);
                    drawStringMultiLine(g2d, printPojo.getPopDataDetailList().get(i).getPopContent(), (int) (Integer.valueOf(contentItem.getDropsize().get("w")) * wScalingRatio), (int) (contentItem.getX() * wScalingRatio) + popWidth * col, (int) (contentItem.getY() * hScalingRatio) + (int) (Integer.valueOf(contentItem.getDropsize().get("h")) * hScalingRatio) + popHeight * row, contentItem.getWrapFlag());
                }

                //(备注)
                LabelPrintEntity remarksItem = getLabelPrintEntity(popTemplate, "remarks" + index, false);
                if (null != remarksItem && StringUtils.isNotEmpty(printPojo.getPopDataDetailList().get(i).getRemarks())) {
                    setFont(g2d, remarksItem);
                    autoAdaptiveFont(g2d, (int) (Integer.valueOf(remarksItem.getDropsize().get("h")) * hScalingRatio), 0);
                    drawStringMultiLine(g2d, printPojo.getPopDataDetailList().get(i).getRemarks(), (int) (Integer.valueOf(remarksItem.getDropsize().get("w")) * wScalingRatio), (int) (remarksItem.getX() * wScalingRatio) + popWidth * col, (int) (remarksItem.getY() * hScalingRatio) + (int) (Integer.valueOf(remarksItem.getDropsize().get("h")) * hScalingRatio) + popHeight * row, remarksItem.getWrapFlag());
                }
            }
        } else {
            // Reached for a null or empty detail list.
            throw new RuntimeException("错误的数据,没有POP详情");
        }
    }


    /**
     * 设置字体
     *
     * @param g2d
     * @param entity
     */
    private void setFont(Graphics2D g2d, LabelPrintEntity entity) {
        // fontWeight "true" gives style 1, which is Font.BOLD; anything else is plain. An empty
        // family falls back to the default font name, and a size of 0 falls back to 32 points.
        int fontWeight = 0;
        if ("true".equals(entity.getFontWeight())) {
            fontWeight = 1;
        }
        g2d.setFont(new Font(StringUtils.isNotEmpty(entity.getFontFamily()) ? entity.getFontFamily() : "方正粗圆_GBK", fontWeight, 0 == entity.getFontSize() ? 32 : entity.getFontSize()));

        // Colour names are compared ignoring case; unknown or null names give black.
        Color color = Color.BLACK;
        if ("red".equalsIgnoreCase(entity.getColor())) {
            color = Color.RED;
        } else if ("blue".equalsIgnoreCase(entity.getColor())) {
            color = Color.BLUE;
        } else if ("green".equalsIgnoreCase(entity.getColor())) {
            color = Color.GREEN;
        }
        g2d.setColor(color);
    }

    /**
     * 根据类型从map找到对应的对象
     *
     * @param popTemplate
     * @param key
     * @param isNecessary 找不到时是否抛出异常
     * @return
     */
    private LabelPrintEntity getLabelPrintEntity(PopTemplate popTemplate, String key, boolean isNecessary) {
        // Matches on each entity's own key field; the map's keys are ignored. If several entities
        // share a key, the first in the map's iteration order wins. isNecessary turns a miss into
        // an exception instead of null.
        Map<String, LabelPrintEntity> labelEntityMap = popTemplate.getBtnList();
        Optional<LabelPrintEntity> firstA = labelEntityMap.values().stream().filter(item -> {
            return key.equals(item.getKey());
        }).findFirst();

        if (firstA.isPresent()) {
            return firstA.get();
        }
        if (isNecessary) {
            throw new RuntimeException("POP模板没有配置" + key + "属性");
        }
        return null;
    }

    /**
     * 获取POP的模板信息
     *
     * @param tplKey
     * @param orientation 横纵向打印的标记
     * @return
     */
    private PopTemplate getPopTpl(String tplKey, int orientation) {
        //查询模板
        Global.initGlobalCfg();

        // The config key is the template key, a dot and the orientation, e.g.
        // "popData.print.tpl.preset.two.1". An empty value, which is also the default when the key
        // is absent, counts as missing. The global config is initialised on every lookup, once per
        // card.
        String value = Global.getPosConfigEnv("arm-pos.pop.print", tplKey + "." + orientation, "");
        if ("".equals(value)) {
            throw new RuntimeException((tplKey + "." + orientation) + "模板不存在");
        }
        // Literal "\r\n" escape sequences are removed first, then every remaining backslash, and
        // fastjson parses the result into PopTemplate.
        String myEscapedJSONString = value.replace("\\r\\n", "").replace("\\", "");
        return JSON.parseObject(myEscapedJSONString, PopTemplate.class);
    }
}
