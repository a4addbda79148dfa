/*
 * Lays out a list of PopData records on the first printed page as a grid of cards, each shifted by
 * its column times the card width and its row times the card height. print walks the grid and
 * passes each record to printPopData, which picks the card size from the makeup string, draws the
 * goods name, a dashed rounded box and the footer texts, and fills a size map with the card
 * geometry. drawContextMult reads that map to put each detail's requirement in the box's left 30%
 * and its content to the right, one band per detail. Font sizing steps the Graphics2D font and
 * leaves it set, so widths are measured after fitting.
 */
package com.belbelio.pos.print.pop;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName: PopDataPrinter
 * @Description: 打印POP的JAVA实现类
 */
public class PopDataPrinter implements Printable{
    // 准备打印的POP
    private List<PopData> printPojoList;
    // 单张POP纸的格式 1*1 1*2 2*2  2*4
    private String makeup;
    // A4 横向 POP纸进行排版的行
    private int row;
    // A4 横向 POP纸进行排版的列
    private int col;

    /**
     * @Description 将打印的数据进行封装
     * @param printPojoList
     * @param makeup
     * @param row
     * @param col
     */
    public PopDataPrinter(List<PopData> printPojoList, String makeup, int row, int col){
        // Stores the records and grid size as given; print uses at most row times col records from
        // the list.
        this.printPojoList = printPojoList;
        this.makeup = makeup;
        this.row = row;
        this.col = col;
    }

    /**
     * @Description POP内容绘制--单数据
     * @param g2d
     * @param printPojo
     * @param sizeMap
     * @param row
     * @param col
     */
    public static void drawContextOne(Graphics2D g2d, PopData printPojo, Map<String, Integer> sizeMap, int row, int col) {
        // Only the first detail is used, and its requirement and content are split or indexed
        // without checks, so both must be non-null and the content non-empty.
        PopDataDetail popDetail  = printPojo.getPopDataDetailList().get(0);

        String requireString  = popDetail.getPopRequirement();
        String content  = popDetail.getPopContent();

        int anthorHeight = sizeMap.get("anthorHeight");
        int rectWidth = sizeMap.get("rectWidth");
        int rectHeight = sizeMap.get("rectHeight");
        int leftMargin = sizeMap.get("leftMargin");
        int topMargin = sizeMap.get("topMargin");
        int popWidth = sizeMap.get("popWidth");
        int popHeight = sizeMap.get("popHeight");
        // leftRect is the 30% slice of the box width kept for the requirement column; a 378-wide
        // box gives 113.
        int leftRect = (int)(rectWidth * 0.30);

        String[] requireStringArray = requireString.split("\n");
        g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 30));
        for (int i = 0; i < requireStringArray.length; i++) {
            // Lines use a pitch of half of 30% of rectWidth; with rectWidth 378 that is 113 / 2 =
            // 56, so the first baseline sits 75 + 56 = 131 below the box top.
            g2d.drawString(requireStringArray[i], leftMargin + (int)(leftRect * 0.15) + popWidth * col, topMargin + anthorHeight + (int) (rectWidth * 0.2) + (int) (rectWidth * 0.3) /2 + (int) (rectWidth * 0.3) /2 * i + popHeight * row);
        }

        // 判断内容是否为折
        // 判断首位字符是否为数字
        Pattern pattern = Pattern.compile("[0-9]*");
        // The pattern is matched against the first character only, so it passes exactly when that
        // character is an ASCII digit: "8.5折" qualifies, a content starting with a letter does
        // not.
        Matcher isNum1 = pattern.matcher(String.valueOf(content.charAt(0)) + "");
        if(content.endsWith("折") && isNum1.matches()){
            // 已经确定内容中的最后一个字符为‘折’
            // 已经确定内容的首字符为数字
            String firstChar = String.valueOf(content.charAt(0));
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD | Font.ITALIC, 320));

            // Everything between the first digit and the trailing 折, e.g. ".5" for "8.5折"; for
            // "9折" it is empty, middleFont stays null and only the digit and 折 are drawn.
            String middleChars = content.substring(1, content.length()-1);
            int middleContentWidth = 0;
            Font middleFont = null;
            if(null != middleChars && middleChars.length() != 0) {
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 120));
                autoAdaptiveFont(g2d, (int)(rectHeight * 0.50), 0);
                // 获取长度信息
                FontMetrics middleMetrics = g2d.getFontMetrics();
                middleFont = middleMetrics.getFont();
                middleContentWidth = middleMetrics.stringWidth(middleChars);
            }

            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 60));
            autoAdaptiveFont(g2d, (int)(rectHeight * 0.50), 0);
            FontMetrics lastMetrics = g2d.getFontMetrics();
            Font lastFont = lastMetrics.getFont();
            int lastContentWidth = lastMetrics.stringWidth(middleChars);

            // 定下位置基准
            drawStringAutoAdaptive(g2d, firstChar, (int)((popWidth - leftMargin*2 - middleContentWidth - lastContentWidth )* 0.9), leftRect + popWidth * col, (topMargin + anthorHeight + (int)(rectHeight * 0.9) + popHeight * row), rectHeight);
            FontMetrics firstMetrics = g2d.getFontMetrics();
            int firstWidth = firstMetrics.stringWidth(firstChar);
            if(middleFont != null) {
                g2d.setFont(middleFont);
                g2d.drawString(middleChars,  leftRect + firstWidth + popWidth * col, topMargin + anthorHeight + (int)(rectHeight * 0.9) + popHeight * row);
            }
            g2d.setFont(lastFont);
            g2d.drawString("折", leftRect + firstWidth + middleContentWidth + popWidth * col,  topMargin + anthorHeight + (int)(rectHeight * 0.9) + popHeight * row);
            return;
        }

        // 判断是否为数字
        Pattern pattern2 = Pattern.compile("\\d+(\\.\\d+)?");
        Matcher isNum2 = pattern2.matcher(content);
        // Taken for a leading ¥ or a plain number such as 12 or 9.98; here positions are fixed
        // pixel offsets (x 60, baseline 330) plus the card and anchor offsets rather than values
        // from the size map.
        if(content.startsWith("¥") || isNum2.matches()){
            int symbolWidth = 0;
            if(content.startsWith("¥")){
                    g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD | Font.ITALIC, 60));
                    g2d.drawString("¥", 60 + popWidth * col, 330 + anthorHeight + popHeight * row);
                FontMetrics metrics = g2d.getFontMetrics();
                symbolWidth = metrics.stringWidth("¥");
            }

            String monenyString = content.replace("¥", "");
            // "9.98" splits into "9" and ".98" once the dot is put back; with no dot, "12/斤" is
            // split on the slash into "12" and "/斤"; any other value keeps one part and gets no
            // suffix.
            String[] monenyStringArray = monenyString.split("\\.");
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 40));
            FontMetrics monenyStringArrayMetrics = g2d.getFontMetrics();
            int monenyStringArrayLength = 0;
            if(monenyStringArray.length == 1){
                monenyStringArray = monenyString.split("\\/");
                if(monenyStringArray.length == 2){
                    monenyStringArray[1] = "/" + monenyStringArray[1];
                    monenyStringArrayLength = monenyStringArrayMetrics.stringWidth(monenyStringArray[1]);
                }
            }else{
                monenyStringArray[1] = "." + monenyStringArray[1];
                monenyStringArrayLength = monenyStringArrayMetrics.stringWidth(monenyStringArray[1]);
            }

            String integerString = monenyStringArray[0];
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 200));
            // The integer part starts at 200 points and shrinks until it is narrower than 555
            // minus the suffix width, the ¥ width and 60, and shorter than the box height.
            drawStringAutoAdaptive(g2d, integerString, 555 - monenyStringArrayLength -60 -symbolWidth, 60 + symbolWidth + popWidth * col, 330 + anthorHeight + popHeight * row, rectHeight);
            FontMetrics metrics = g2d.getFontMetrics();
            int fontWidth = metrics.stringWidth(integerString);

            if (monenyStringArray.length > 1) {
                String decimalString = monenyStringArray[1];
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD | Font.ITALIC, 40));
                g2d.drawString(decimalString, 60 + symbolWidth + fontWidth + popWidth * col, 330 + anthorHeight + popHeight * row);
            }
            return;
        }

        // Plain text is drawn as one, two or three lines at fixed sizes; four or more lines draw
        // nothing.
        String[] contents = content.split("\n");
        if(contents.length == 1){
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 80));
            g2d.drawString(content,150 + popWidth * col, 240 + popHeight * row);
        }else if(contents.length == 2){
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 65));
            FontMetrics metrics = g2d.getFontMetrics();
            int  symbolWidth = metrics.stringWidth(contents[0]);
            // (555 - w - 100) / 2 + 100 centres the line between x 100 and 555; a 200-wide line
            // starts at 227 and ends at 427.
            g2d.drawString(contents[0], (555 - symbolWidth - 100)/2 + 100, 200 + popHeight * row);

            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 100));
            metrics = g2d.getFontMetrics();
            System.out.println(metrics.getHeight());
            g2d.drawString(contents[1], 150, 330 + popHeight * row);
        }else if(contents.length == 3){
            for(int i = 0; i < contents.length; i++){
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 60));
                FontMetrics metrics = g2d.getFontMetrics();
                int symbolWidth = metrics.stringWidth(contents[i]);
                int fontHeigth = metrics.getHeight();
                // Each of the three lines is centred the same way and stacked by the 60-point
                // font's line height.
                g2d.drawString(contents[i],  (555 - symbolWidth - 100)/2 + 100, 200 + i * fontHeigth + popHeight * row);
            }
        }
    }

    /**
     * @Description POP内容绘制--多数据
     * @param g2d
     * @param printPojo pop数据
     * @param sizeMap pop 各个组件的尺寸
     * @param row
     * @param col
     */
    public static void drawContextMult(Graphics2D g2d, PopData printPojo, Map<String, Integer> sizeMap, int row, int col){
        // Requirements for all details are drawn first; then each content is drawn in its band,
        // and a null or empty content is skipped but keeps its index, so later details stay in
        // their own bands.
        drawPopRequired(g2d, printPojo, sizeMap, row, col);
        List<PopDataDetail> popDataDetailList  = printPojo.getPopDataDetailList();
        for(int i = 0; i < popDataDetailList.size(); i++){
            PopDataDetail popDetail = popDataDetailList.get(i);
            String popContent  = popDetail.getPopContent();
            if(null == popContent || popContent.length() <= 0){
                continue;
            }
            // The list size is passed so drawPopContent divides the box height into that many
            // equal bands.
            drawPopContent(g2d, popContent, sizeMap, row, col, i, popDataDetailList.size());
        }
    }

    /**
     * @Description 绘制Pop需求
     * @param g2d
     * @param printPojo
     * @param sizeMap pop 各个组件的尺寸
     * @param row
     * @param col
     */
    public static void drawPopRequired(Graphics2D g2d, PopData printPojo, Map<String, Integer> sizeMap, int row, int col){
        int anthorHeight = sizeMap.get("anthorHeight");
        int rectWidth = sizeMap.get("rectWidth");
        int rectHeight = sizeMap.get("rectHeight");
        int leftMargin = sizeMap.get("leftMargin");
        int topMargin = sizeMap.get("topMargin");
        int popWidth = sizeMap.get("popWidth");
        int popHeight = sizeMap.get("popHeight");
        // Same 30% requirement column as drawPopContent uses as its left offset, so requirement
        // and content never overlap horizontally.
        int leftRect = (int)(rectWidth * 0.30);

        List<PopDataDetail> popDataDetailList  = printPojo.getPopDataDetailList();
        int size  = popDataDetailList.size();
        //只有一条detail不需要进行重定义坐标
        if(size == 1){
            // With one detail the requirement uses the full box height: one line is fitted from 40
            // points into 90% of leftRect and 40% of the box height, baseline 30% down; several
            // lines share 60% of the height equally.
            PopDataDetail popDetail  = popDataDetailList.get(0);
            String popRequirement  = popDetail.getPopRequirement();
            // The requirement is split unconditionally, so every detail needs a non-null
            // requirement.
            String[] popRequirementArray = popRequirement.split("\n");
            if(popRequirementArray.length == 1){
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 40));
                drawStringAutoAdaptive(g2d, popRequirementArray[0], (int)(leftRect * 0.9), leftMargin + (int)(leftRect * 0.15) +
                        + popWidth * col, topMargin + anthorHeight + (int) (rectHeight * 0.3 ) + popHeight * row, (int) (rectHeight * 0.4));
            }else{
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 30));
                for (int j = 0; j < popRequirementArray.length; j++) {
                    // Each line gets (int)(rectHeight * 0.6) / n pixels; with rectHeight 224 and
                    // two lines that is 134 / 2 = 67, giving baselines 60 and 127 below the box
                    // top.
                    drawStringAutoAdaptive(g2d, popRequirementArray[j], (int)(leftRect * 0.9), leftMargin + (int)(leftRect * 0.15) + popWidth * col, topMargin + anthorHeight
                            + (int)((int) (rectHeight * 0.6) / popRequirementArray.length * 0.9 ) + (int) (rectHeight * 0.6) / popRequirementArray.length *j + popHeight * row, (int) (rectHeight * 0.6) / popRequirementArray.length);
                }
            }
            return;
        }

        // With several details each gets a band of rectHeight / size, matching the bands
        // drawPopContent uses for the contents.
        for(int i = 0; i < size; i++){
            PopDataDetail popDetail  = popDataDetailList.get(i);
            String popRequirement  = popDetail.getPopRequirement();
            String[] popRequirementArray = popRequirement.split("\n");
            if(popRequirementArray.length == 1){
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 40));
                // Baseline at 90% into band i; with rectHeight 224 and two details the band is 112
                // and the baselines fall 100 and 212 below the box top.
                drawStringAutoAdaptive(g2d, popRequirementArray[0], (int)(leftRect * 0.9), leftMargin + (int)(leftRect * 0.15) +
                        + popWidth * col, topMargin + anthorHeight + (int) (rectHeight/size * 0.9 ) + (rectHeight/size * i) + popHeight * row, rectHeight/size);
            }else{
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 30));
                for (int j = 0; j < popRequirementArray.length; j++) {
                    // A multi-line requirement splits its band again by line count, each line
                    // fitted to that sub-band's height.
                    drawStringAutoAdaptive(g2d, popRequirementArray[j], (int)(leftRect * 0.9), leftMargin + (int)(leftRect * 0.15) + popWidth * col, topMargin + anthorHeight
                            + (int)(rectHeight/size/popRequirementArray.length * 0.9) + (rectHeight/size/popRequirementArray.length) *j + rectHeight/size * i + popHeight * row, rectHeight/size/popRequirementArray.length);
                }
            }

        }

    }

    /**
     * @Description 绘制Pop内容
     * @param g2d
     * @param popContent 要绘制的pop内容
     * @param sizeMap pop 各个组件的尺寸
     * @param row
     * @param col
     * @param index pop内容在list数据中的索引
     * @param size pop内容的list数据长度
     */
    public static void drawPopContent(Graphics2D g2d, String popContent, Map<String, Integer> sizeMap, int row, int col, int index, int size) {
        // 1) 字母（：Test）2)文字 （例如：文字）3)组合 （例如: 文字*123  文字20*123） 4)组合长文字 5)数字（例如: 123）6)折扣 （例如：9折） 7)价格 （例如: ¥9.98） 8)多行文字 （例如:第一行*第二行\n第二行*第二行\n第三行*第二行）
        // 判断首位字符是否为数字
        Pattern pattern = Pattern.compile("[0-9]*");
        // charAt(0) needs a non-empty content, which drawContextMult ensures by skipping empty
        // ones.
        Matcher isNum1 = pattern.matcher(String.valueOf(popContent.charAt(0)) + "");

        int anthorHeight = sizeMap.get("anthorHeight");
        int rectWidth = sizeMap.get("rectWidth");
        int rectHeight = sizeMap.get("rectHeight");
        int leftMargin = sizeMap.get("leftMargin");
        int topMargin = sizeMap.get("topMargin");
        int popWidth = sizeMap.get("popWidth");
        int popHeight = sizeMap.get("popHeight");
        int leftRect = (int)(rectWidth * 0.30);
        // 判断内容是否为折
        if(popContent.endsWith("折") && isNum1.matches()){
            // 已经确定内容中的最后一个字符为‘折’
            // 已经确定内容的首字符为数字
            String firstChar = String.valueOf(popContent.charAt(0));

            String middleChars = popContent.substring(1, popContent.length()-1);
            int middleContentWidth = 0;
            Font middleFont = null;
            if(null != middleChars && middleChars.length() != 0) {
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 60));
                // The middle part gets a font fitted to half the band height, starting from 60
                // points.
                autoAdaptiveFont(g2d, (int)(rectHeight/size * 0.50), 0);
                // 获取长度信息
                FontMetrics middleMetrics = g2d.getFontMetrics();
                middleFont = middleMetrics.getFont();
                middleContentWidth = middleMetrics.stringWidth(middleChars);
            }

            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 60));
            // The 折 font is fitted to a quarter of the band, half of the middle part's target.
            autoAdaptiveFont(g2d, (int)(rectHeight/size * 0.25), 0);
            FontMetrics lastMetrics = g2d.getFontMetrics();
            Font lastFont = lastMetrics.getFont();
            int lastContentWidth = lastMetrics.stringWidth(middleChars);

            // 定下位置基准
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD | Font.ITALIC, 200));
            // The first digit starts from a 200-point italic font and is fitted to the width left
            // after the middle and last parts and to the band height; its baseline is band * 0.9 +
            // band * index, e.g. 100 + 112 = 212 for band 112 and index 1.
            drawStringAutoAdaptive(g2d, firstChar, (int)((popWidth - leftMargin*2 - middleContentWidth - lastContentWidth )* 0.9), leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int)(rectHeight/size * 0.9) + rectHeight/size * index + popHeight * row, rectHeight/size);

            // Read only after the fit above, so the middle part and 折 start exactly where the
            // drawn digit ends.
            FontMetrics firstMetrics = g2d.getFontMetrics();
            int firstWidth = firstMetrics.stringWidth(firstChar);
            if(middleFont != null) {
                g2d.setFont(middleFont);
                g2d.drawString(middleChars,  leftMargin + leftRect + firstWidth + popWidth * col, topMargin + anthorHeight + (int)(rectHeight/size * 0.9) + rectHeight/size * index + popHeight * row);
            }
            g2d.setFont(lastFont);
            g2d.drawString("折", leftMargin + leftRect + firstWidth + middleContentWidth + popWidth * col,  topMargin + anthorHeight + (int)(rectHeight/size * 0.9) + rectHeight/size * index + popHeight * row);
            return;
        }

        // 判断是否为数字
        Pattern pattern2 = Pattern.compile("\\d+(\\.\\d+)?");
        Matcher isNum2 = pattern2.matcher(popContent);
        if(popContent.startsWith("¥") || isNum2.matches()){
            int symbolWidth = 0;
            if(popContent.startsWith("¥")){
                g2d.setFont(new Font("微软雅黑", Font.BOLD, 60));
                // The ¥ width is measured here, before drawStringAutoAdaptive below may shrink the
                // font further to keep the sign within half the band in width and height.
                autoAdaptiveFont(g2d, (int)(rectHeight/size * 0.50), 0);
                FontMetrics symbolWidthMetrics = g2d.getFontMetrics();
                symbolWidth = symbolWidthMetrics.stringWidth("¥");
                drawStringAutoAdaptive(g2d, "¥", (int)(rectHeight/size * 0.50), leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int)(rectHeight/size * 0.9) + rectHeight/size * index + popHeight * row, rectHeight/size/2);

            }

            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 40));
            String monenyString = popContent.replace("¥", "");
            // The suffix, ".98" or "/斤" after the prefix is put back, is fitted to half the band
            // height and its font kept in lastFont for drawing after the integer part.
            String[] monenyStringArray = monenyString.split("\\.");
            Font lastFont = null;
            int monenyStringArrayLength = 0;
            if(monenyStringArray.length == 1){
                monenyStringArray = monenyString.split("\\/");
                if(monenyStringArray.length == 2){
                    monenyStringArray[1] = "/" + monenyStringArray[1];
                    autoAdaptiveFont(g2d, (int)(rectHeight/size * 0.50), 0);
                    FontMetrics monenyStringArrayMetrics = g2d.getFontMetrics();
                    lastFont = monenyStringArrayMetrics.getFont();
                    monenyStringArrayLength = monenyStringArrayMetrics.stringWidth(monenyStringArray[1]);
                }
            }else{
                monenyStringArray[1] = "." + monenyStringArray[1];
                autoAdaptiveFont(g2d, (int)(rectHeight/size * 0.50), 0);
                FontMetrics monenyStringArrayMetrics = g2d.getFontMetrics();
                lastFont = monenyStringArrayMetrics.getFont();
                monenyStringArrayLength = monenyStringArrayMetrics.stringWidth(monenyStringArray[1]);
            }

            String integerString = monenyStringArray[0];

            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 200));
            // The integer part starts at 200 points and is fitted to 90% of the card width minus
            // both margins, the ¥ and the suffix, and to the full band height; it begins right
            // after the ¥.
            drawStringAutoAdaptive(g2d, integerString, (int)((popWidth - leftMargin*2 - symbolWidth - monenyStringArrayLength )* 0.9), leftMargin + leftRect + symbolWidth + popWidth * col, topMargin + anthorHeight + (int)(rectHeight/size * 0.9) + rectHeight/size * index + popHeight * row, rectHeight/size);
            FontMetrics firstMetrics = g2d.getFontMetrics();
            int firstWidth = firstMetrics.stringWidth(integerString);

            if (monenyStringArray.length > 1) {
                String decimalString =  monenyStringArray[1];
               g2d.setFont(lastFont);
                // The suffix follows the integer part's drawn width on the same baseline; it is
                // reached only when a second part exists.
                g2d.drawString(decimalString, leftMargin + leftRect + symbolWidth + firstWidth + popWidth * col, topMargin + anthorHeight  + (int)(rectHeight/size * 0.9) + rectHeight/size * index + popHeight * row);
            }
            return;
        }

        String[] contents = popContent.split("\n");
        if(contents.length == 1){
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 80));
            // The width limit popWidth - 2 * leftMargin - leftRect equals rectWidth - leftRect,
            // the box space to the right of the requirement column.
            drawStringAutoAdaptive(g2d, contents[0], popWidth - leftMargin*2 - leftRect,leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int)(rectHeight/size * 0.9) + rectHeight/size * index + popHeight * row, rectHeight/size);
        }else if(contents.length == 2){
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 65));
            // With two lines each is limited to half the band height, and the second baseline sits
            // half a band below the first.
            drawStringAutoAdaptive(g2d, contents[0], popWidth - leftMargin*2 - leftRect,leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int)(rectHeight/size * 0.9) + rectHeight/size * index + popHeight * row, rectHeight/size/2);

            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 100));
            FontMetrics metrics = g2d.getFontMetrics();
            System.out.println(metrics.getHeight());
            drawStringAutoAdaptive(g2d, contents[1], popWidth - leftMargin*2 - leftRect,leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int)(rectHeight/size * 0.9) + rectHeight/size * index  + rectHeight/size/2 + popHeight * row, rectHeight/size/2);
        }else if(contents.length == 3){
            for(int i = 0; i < contents.length; i++){
                g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 60));
                // With three lines each gets a third of the band, stacked by that third.
                drawStringAutoAdaptive(g2d, contents[i], popWidth - leftMargin*2 - leftRect,leftMargin + leftRect + popWidth * col, topMargin + anthorHeight + (int)(rectHeight/size/3 * 0.9) + rectHeight/size * index  + rectHeight/size/3 * i + popHeight * row, rectHeight/size/3);
            }
        }
    }

    /**
     * @Description 控制字体的自适应
     */
    public static void drawStringAutoAdaptive(Graphics2D g2d, String text, int width, int x, int y, int borderHeight){
        // Shrinks the current font one point per recursive call until the text is strictly
        // narrower than width and the line height strictly below borderHeight, then draws with (x,
        // y) as the baseline; the reduced font stays set on g2d for the caller.
        FontMetrics metrics = g2d.getFontMetrics();
        int fontHeight = metrics.getHeight();
        if (metrics.stringWidth(text) < width  && fontHeight < borderHeight) {
            g2d.drawString(text, x , y);
        }else{
            Font font = g2d.getFont();
            Font newFont =  new Font(font.getName(), font.getStyle(), font.getSize() - 1);
            g2d.setFont(newFont);
            drawStringAutoAdaptive(g2d, text, width, x , y, borderHeight);
        }
    }

    /**
     * @Description 逐级调整字号，使字体高度贴近给定高度
     */
    public static void autoAdaptiveFont(Graphics2D g2d, int height, int result) {
        // result is 0 on entry, 1 once shrinking and -1 once growing, so the direction is fixed by
        // the first step. Shrinking stops at the first size whose line height is below height;
        // growing stops at the first size whose line height exceeds it. Example: target 26 from a
        // 40-high font shrinks until height is 25 or less; from a 20-high font it grows until 27
        // or more.
        FontMetrics metrics = g2d.getFontMetrics();
        int fontHeight = metrics.getHeight();
        if (fontHeight >= height && result != -1) {
            Font font = g2d.getFont();
            Font newFont =  new Font(font.getName(), font.getStyle(), font.getSize() - 1);
            g2d.setFont(newFont);
            autoAdaptiveFont(g2d, height,1);
        }else if(fontHeight <= height && result != 1){
            Font font = g2d.getFont();
            Font newFont =  new Font(font.getName(), font.getStyle(), font.getSize() + 1);
            g2d.setFont(newFont);
            autoAdaptiveFont(g2d, height,-1);
        }
    }

    /**
     * @Description 按行列排版，将POP绘制到第一页上
     * @param g
     * @param pf
     * @param page
     * @return
     * @throws PrinterException
     */
    @Override
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
        // 只打印第一页
        if(page > 0) {
            // Every record is laid out on page index 0, so any later page is reported as absent.
            return NO_SUCH_PAGE;
        }

        // 初始化print方法中使用的页面对象
        Graphics2D g2d = (Graphics2D) g;
        // 设置pop纸张为空白
        g2d.setBackground(new Color(255, 255, 255));

        // k is the next record to place and runs across the grid left to right, top to bottom.
        int k = 0;
        for(int i = 0; i < row; i++){
             // The k check stops once records run out; with a 2 by 2 grid, three records leave the
             // last slot empty and five records print only the first four.
             for(int j = 0; j < col && k < printPojoList.size() ; j++) {
                // The loop indices become the row and col of this card, which printPopData and the
                // draw methods turn into pixel offsets.
                printPopData(g2d, printPojoList.get(k++), i, j, makeup);
            }
        }
        return PAGE_EXISTS;
    }

    /**
     * @Description 打印PopData数据
     * @param g2d
     * @param printPojo
     * @param row
     * @param col
     * @param makeup
     */
    public void printPopData(Graphics2D g2d, PopData printPojo, int row, int col, String makeup) {
        // 单张POP纸的尺寸
        int popWidth = 0;
        int popHeight = 0;
        // 为锚点信息预留的高度
        int anthorHeight = 0;
        // POP虚线框的尺寸
        int rectHeight = 0;
        int rectWidth = 0;
        // 上下左右的边距信息,后续根据比例或者实际的情况可以进行改动
        int topMargin = 0;
        int bottomMargin = 0;
        int leftMargin = 0;

        // POP信息自适应纸张布局
        Map<String, Integer> sizeMap = new HashMap<>();
        // ！！！POP模板 1*1 1*2 2*2 2*4 只支持统一的格式
        if("1X1".equals(makeup)){
            // Card sizes step down so each next layout's card is the previous one halved: the
            // width becomes the old height and the height half the old width.
            popWidth = 840;
            sizeMap.put("popWidth", popWidth);
            popHeight = 595;
            sizeMap.put("popHeight", popHeight);
        }
        // Only these four makeup strings put popWidth and popHeight into the map, and the draw
        // methods unbox both values from it.
        if("1X2".equals(makeup)){
            popWidth = 595;
            sizeMap.put("popWidth", popWidth);
            popHeight = 420;
            sizeMap.put("popHeight", popHeight);
        }else if("2X2".equals(makeup)){
            popWidth = 420;
            sizeMap.put("popWidth", popWidth);
            popHeight = 297;
            sizeMap.put("popHeight", popHeight);
        }else if("2X4".equals(makeup)){
            popWidth = 297;
            sizeMap.put("popWidth", popWidth);
            popHeight = 210;
            sizeMap.put("popHeight", popHeight);
        }
        // For a 420 by 297 card this gives top 44, bottom 29 and left 21.
        topMargin = (int)(popHeight * 0.15);
        sizeMap.put("topMargin", topMargin);
        bottomMargin = (int)(popHeight * 0.10);
        sizeMap.put("bottomMargin", bottomMargin);
        leftMargin = (int)(popWidth * 0.05);
        sizeMap.put("leftMargin", leftMargin);

        // 物品名称信息
        g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 45));
        String goodsName = printPojo.getGoodsName();
        // The name font starts at 45 points and is fitted to 60% of the top margin.
        autoAdaptiveFont(g2d, (int)(topMargin * 0.60), 0);
        FontMetrics metricsName = g2d.getFontMetrics();
        int fontWidthName = metricsName.stringWidth(goodsName);
        if(fontWidthName <= popWidth - leftMargin * 2) {
            g2d.drawString(goodsName, leftMargin + popWidth * col, (int) (topMargin * 0.80) + popHeight * row);
            // A name that fits on one line sits at 80% of the top margin and reserves no anchor
            // height, so the box starts right at topMargin.
            sizeMap.put("anthorHeight", anthorHeight);
        } else {
            // 拆分两行进行打印
            anthorHeight = (int) (topMargin * 0.60);
            // A wrapped name pushes the box down by 60% of the top margin; with topMargin 44 that
            // is 26, the font is fitted to (44 + 26) / 2 * 0.6 = 21, and the two baselines are 21
            // and 42.
            sizeMap.put("anthorHeight", anthorHeight);
            autoAdaptiveFont(g2d, (int)((topMargin + anthorHeight)/2 * 0.60), 0);
            FontMetrics metricsNameLower = g2d.getFontMetrics();

            // 截取栈，用于累计字符串的流动
            StringBuffer buffer = new StringBuffer("");
            // 记录当前的字符串索引
            int currentLength = 0;
            // Greedily takes characters while the first line stays within the card width minus
            // both margins; currentLength ends as the count taken.
            for (int i = 0; i < goodsName.length() && (metricsNameLower.stringWidth(buffer.toString() + goodsName.charAt(i)) <= popWidth - leftMargin * 2); i++) {
                currentLength = i + 1;
                buffer.append(goodsName.charAt(i));
            }
            g2d.drawString(buffer.toString(), leftMargin + popWidth * col, (int) ((topMargin + anthorHeight)/2 * 0.60) + popHeight * row);
            // The rest of the name goes on the second line as-is, with no further width check.
            g2d.drawString(goodsName.substring(currentLength, goodsName.length()), leftMargin + popWidth * col, (int) ((topMargin + anthorHeight) * 0.60) + popHeight * row);
        }

        // 绘制POP虚线框
        rectHeight = popHeight - topMargin -bottomMargin - anthorHeight;
        // For a 420 by 297 card with a one-line name the box is 378 wide and 297 - 44 - 29 = 224
        // high.
        rectWidth = popWidth - leftMargin * 2;
        sizeMap.put("rectHeight", rectHeight);
        sizeMap.put("rectWidth", rectWidth);
        // 创建一个点状画笔
        float[] dash = new float[] { 3, 3 };
        // 5-pixel line with butt caps and miter joins (the constant 0 for both), dashes of 3 on
        // and 3 off, starting 3 into the pattern.
        BasicStroke s = new BasicStroke(5f, 0, 0, 10f, dash, 3);
        g2d.setStroke(s);
        // The box sits at the left margin and below the top margin plus anchor height, with
        // 60-pixel corner arcs.
        RoundRectangle2D rect = new RoundRectangle2D.Double(leftMargin + popWidth * col, topMargin + anthorHeight + popHeight * row, rectWidth, rectHeight , 60, 60);
        g2d.draw(rect);

        // 绘制普通信息
        if(null != printPojo.getPopInfo() && printPojo.getPopInfo().length() != 0){
            g2d.setFont(new Font("方正粗圆_GBK", Font.BOLD, 20));
            autoAdaptiveFont(g2d, (int)(bottomMargin * 0.60), 0);
            // Left-aligned in the bottom margin, baseline 40% of that margin above the card's
            // bottom edge.
            g2d.drawString(printPojo.getPopInfo(), leftMargin + popWidth * col, popHeight - (int)(bottomMargin * 0.40) + popHeight * row);
        }

        if(null != printPojo.getPopEffectiveDate() && printPojo.getPopEffectiveDate().length() != 0){
            // The date font is fitted from whatever font is currently set, which is the footer
            // info font when that was drawn.
            autoAdaptiveFont(g2d, (int)(bottomMargin * 0.60), 0);
            FontMetrics effectDatemetrics = g2d.getFontMetrics();
            int effectDatefontWidth = effectDatemetrics.stringWidth(printPojo.getPopEffectiveDate());
            // Right-aligned so the date ends at popWidth - leftMargin, on the same baseline as the
            // footer info.
            g2d.drawString(printPojo.getPopEffectiveDate(), popWidth - (leftMargin + effectDatefontWidth) + popWidth * col, popHeight - (int)(bottomMargin * 0.40) + popHeight * row);
        }

        // 绘制POP打印定制信息
        drawContextMult(g2d, printPojo, sizeMap, row, col); // 多数据
    }

}
