/*
 * Draws goods price labels through Java printing: the caller supplies the goods list, a label
 * template and a price divisor, and the print system calls print, which draws only page index 0.
 * Label types "custPrint" or those prefixed "priceLable.print.tpl.preset." draw each template
 * element from its position, font and type, either once for the first goods item or, when
 * printInfo asks for "multiple", once per item across a row-by-column grid via printerGoods. Other
 * label types use presetPrint's fixed layouts. Whole-number prices are divided by moneyScale and
 * shown with two decimals.
 */
package com.belbelio.pos.print;

import com.belbelio.common.config.Global;
import com.belbelio.common.utils.Reflections;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 打印商品价签
 */
public class PriceLablePrinter implements Printable {

	private static Logger logger = LogManager.getLogger(PriceLablePrinter.class);

	/**
	 * 打印对象数据集合
	 */
	private List<PrintGoodsPriceLablePojo> printPojoList;

	/**
	 * 模板信息
	 */
	private LabelPrintTpl printTpl;

    /**
     * 价格精度
     */
    private long moneyScale;
    
	/**
	 * moneyScale divides every price before formatting; with 100, a stored 1999 prints as 19.99.
	 * The list and template references are stored as given, so changes made to them before
	 * printing show up in the output.
	 */
	public PriceLablePrinter(List<PrintGoodsPriceLablePojo> printPojoList, LabelPrintTpl printTpl,long moneyScale) {
		this.printPojoList = printPojoList;
		this.printTpl = printTpl;
		this.moneyScale = moneyScale;
	}
	
	/**
	 * 多行文本处理
	 * @param g
	 * @param text
	 * @param lineWidth
	 * @param lineHeight
	 * @param x
	 * @param y
	 */
    public static void drawStringMultiLine(Graphics2D g, String text, int lineWidth, int lineHeight, int x,  int y)    {
        // These metrics are taken once, at the caller's font, and every width test and line
        // advance below uses them, even after the font is shrunk by one point for wrapped text.
        FontMetrics m = g.getFontMetrics();
		// Text narrower than the box is drawn as one line at the unchanged font; text exactly as
		// wide as the box counts as too wide and goes to the wrapping branch.
		if (m.stringWidth(text) < lineWidth) {
			g.drawString(text, x, y);
		} else {
			// The smaller font stays set on g after return; both callers set a fresh font before
			// each element, so it only affects this text.
			Font font = g.getFont();
			Font newFont = new Font(font.getName(),  font.getStyle(), font.getSize()-1);
			g.setFont(newFont);
			// split("") yields single characters, so wrapping can break between any two
			// characters, not only at spaces.
			String[] words = text.split("");
			String currentLine = words[0];
			// Greedy fill: with a 50-wide box and 12-wide characters, "ABCDE" keeps A, B, C and D
			// (48 < 50), draws "ABCD", moves y down one line height and starts the next line with
			// "E".
			for (int i = 1; i < words.length; i++) {
				if (m.stringWidth(currentLine + words[i]) < lineWidth) {
					currentLine += (""+words[i]);
				} else {
					g.drawString(currentLine, x, y);
					y += m.getHeight();
					currentLine = words[i];
				}
			}
			// The leftover line is drawn unless it is only whitespace, so an overflowing trailing
			// space never costs an extra line.
			if (currentLine.trim().length() > 0) {
				g.drawString(currentLine, x, y);
			}
		}
    }

	@Override
	public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
		if (page > 0) {
			/* We have only one page, and 'page' is zero-based */
			return NO_SUCH_PAGE;
		}
		Graphics2D g2d = (Graphics2D) g;
		float wantedDPI, currentDPI;
		wantedDPI = 300;
		currentDPI = 72;
		// 72 / 300 gives a 0.24-unit stroke; in 1/72-inch user space that is about one dot wide on
		// a 300 dpi printer.
		BasicStroke stroke = new BasicStroke(currentDPI / wantedDPI);
		g2d.setStroke(stroke);
		g2d.setColor(new Color(0, 0, 0));
		
		// A null label type throws NullPointerException at startsWith; any label type not matching
		// these two forms goes to presetPrint with the first goods item.
		if("custPrint".equals(printTpl.getLabelType())||printTpl.getLabelType().startsWith("priceLable.print.tpl.preset.")) {
			// printInfo's own "printType" key turns on grid printing and is separate from the
			// template's printType field, which later picks captioned or bare values; "row" and
			// "col" must parse as integers.
			if(null!=printTpl.getPrintInfo()&&"multiple".equals(printTpl.getPrintInfo().get("printType"))) {
				int row = Integer.parseInt(printTpl.getPrintInfo().get("row"));
				int col = Integer.parseInt(printTpl.getPrintInfo().get("col"));
				// k walks the goods list in row-major order and the inner test stops once it runs
				// out: row 2, col 3 with four goods fills cells (0,0), (0,1), (0,2) and (1,0).
				// Goods beyond row*col are not printed.
				int k = 0;
				for(int i=0;i<row;i++) {
					for(int j=0;j<col&&k<printPojoList.size();j++,k++) {
						printerGoods(g2d, printPojoList.get(k), i, j, pf);
					}
				}
			}else {
				//遍历元素并打印
		        Map<String,LabelPrintEntity> labelEntityMap = printTpl.getBtnList();
		        // Single-label mode: every element except tailTag reads from the first goods item,
		        // so an empty list throws IndexOutOfBoundsException at the first such getter call.
		        for(Entry<String,LabelPrintEntity> entry : labelEntityMap.entrySet()) {
		        	LabelPrintEntity entity = entry.getValue();
		        	//字体大小
		        	int frontSize = (int)PrintPriceLabelUtils.getRealSize(new Integer(entity.getFontSize()).doubleValue());
		        	//是否粗体
		        	int fontWeight = 0;
		        	// Only the exact string "true" makes the font bold; any other value, including
		        	// null, leaves weight 0, which is Font.PLAIN.
		        	if("true".equals(entity.getFontWeight())) {
		        		fontWeight = Font.BOLD;
		        	}
		        	//字体
	        		String fontFamily = (null!=entity.getFontFamily()&&!"null".equals(entity.getFontFamily())&&!"".equals(entity.getFontFamily()))?entity.getFontFamily() : "宋体";
		    		g2d.setFont(new Font(fontFamily, fontWeight, frontSize));
		    		
		    		Object returnVal = null;
		    		String value = null;
		    		// Positions, font sizes and drop sizes all pass through
		    		// PrintPriceLabelUtils.getRealSize, so template numbers are never used
		    		// directly as drawing units.
		    		float x = (float)PrintPriceLabelUtils.getRealSize(entity.getX());
		    		float y = (float)PrintPriceLabelUtils.getRealSize(entity.getY());
		    		//商品名称字体大小处理（自适应标签）
		    		if("name".equals(entity.getKey())) {
			    		// The element key is used as a property name on the goods item;
			    		// String.valueOf turns a null result into the text "null", which is why
			    		// the checks below compare against that string.
			    		returnVal = Reflections.invokeGetter(printPojoList.get(0), entity.getKey());
			    		value = String.valueOf(returnVal);
			    		if(null != value && !"null".equals(value)) {
			    			//从元素的拖动大小属性获取元素的宽高
			    			Map<String,String> dropsize = entity.getDropsize();
			    			// Drop sizes are strings such as "120px": split("px")[0] leaves "120"
			    			// for parsing. A missing "w" or "h" entry throws NullPointerException.
			    			int dropWidth = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("w").split("px")[0]));
			    			int dropHeight = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("h").split("px")[0]));
			    			// continue then skips the type handling below, so a name element is
			    			// never formatted as a price or barcode.
			    			drawStringMultiLine(g2d, value,dropWidth, dropHeight, (int)x, (int)y);
			    		}
			    		continue;
		    		}else if("tailTag".equals(entity.getKey())) {
		    			// The footer text is read through Global.getPosConfigEnv, not from the
		    			// goods item, and is drawn on one line without wrapping.
		    			value = Global.getPosConfigEnv("arm-pos.label.print", "priceLable.print.tailTag", "长沙市价格监督监测局监制 举报电话12358");
			    		if(null != value && !"null".equals(value)) {
			    			g2d.drawString(value,  x ,y);
			    		}
			    		continue;
		    		}else {
		    			returnVal = Reflections.invokeGetter(printPojoList.get(0), entity.getKey());
		    			value = String.valueOf(returnVal);
		    		}
		    		//长整型处理
		    		if("long".equals(entity.getType())) {
		    			// Type "long" marks a whole-number price: with moneyScale 100, 123456
		    			// prints as 1,234.56 (grouping commas, exactly two decimals). A null
		    			// getter result keeps the text "null", which the branches below treat as
		    			// no value.
		    			DecimalFormat df = new DecimalFormat("#,##0.00");
			    		if(null != returnVal) {
			    			value = df.format(Double.parseDouble(value)/ moneyScale);
			    		}
		    		}
		    		//barcode类型的处理(目前只处理1)
		    		if("barcode-1".equals(entity.getType())) {
		    			//从元素的拖动大小属性获取元素的宽高
		    			Map<String,String> dropsize = entity.getDropsize();
		    			int dropWidth = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("w").split("px")[0]));
		    			int dropHeight = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("h").split("px")[0]));
		    			// The barcode image is requested at the converted drop size and font size;
		    			// when ZxingTool.encodeBarcode returns null, the raw value is printed as
		    			// text at the element position instead.
		    			BufferedImage barCodeImage = ZxingTool.encodeBarcode(value,dropWidth, dropHeight,frontSize);
		    			if(null == barCodeImage) {
		    				g2d.drawString(value,  x ,y);
		    			}else {
		    				//条码图片的缩放处理
		    				BigDecimal imageWBg = new BigDecimal(dropWidth);
		    		        BigDecimal targetSizeWBg = new BigDecimal(barCodeImage.getWidth());
		    		        // Rounded down at one decimal. A 200-wide box over a
		    		        // 150-wide image gives 1.3, not 1.33. A zero-width image throws
		    		        // ArithmeticException.
		    		        double scale= imageWBg.divide(targetSizeWBg,1,BigDecimal.ROUND_DOWN).doubleValue();
		    		        // Width is scaled toward the drop width, height is always squeezed to
		    		        // 0.6, and the image's top-left corner lands on the element position.
		    		        g2d.drawImage(barCodeImage, new AffineTransformOp(AffineTransform.getScaleInstance(scale, 0.6d),null),(int)x,(int)y);
		    			}
		    		}else {
		    			//换行标志
		    			if("true".equals(entity.getWrapFlag())) {
		    				// endsWith, not equals: the caption is drawn whenever the template
		    				// print type is a suffix of "normal", such as "normal" itself; a null
		    				// print type throws here.
		    				if("normal".endsWith(printTpl.getPrintType())) {
		    					g2d.drawString(entity.getName()+ ": " ,  x ,y);
		    				}
		    				if(null != value && !"null".equals(value)) {
		    					//从元素的拖动大小属性获取element的高
		    					Map<String,String> dropsize = entity.getDropsize();
		    	    			double dropHeight = PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("h").split("px")[0]));
		    	    			// The value sits half the converted drop height below the
		    	    			// caption's baseline, putting it on a second line inside the
		    	    			// element box.
		    	    			g2d.drawString(value,  x ,(float)(y + dropHeight/2.0) );
		    				}
		    			
		    			}else {
		    				// Print type "normal" shows "caption: value", or the caption alone
		    				// when there is no value; any other print type prints the value only.
		    				if("normal".equals(printTpl.getPrintType())) {
		    					if(null == value || "null".equals(value)) {
	    	    					String printValue = entity.getName();
			    					g2d.drawString(printValue,  x ,y );
	    	    				}else {
				    	    		String printValue = entity.getName()+ ": " + value;
			    					g2d.drawString(printValue,  x ,y );
	    	    				}
		    				}else {
		    					if(null != value && !"null".equals(value)) {
		    						FontMetrics metrics = g2d.getFontMetrics();
		    						// The value is shifted right by the width of "caption: " in
		    						// the current font, so it lands where it would in the
		    						// captioned layout although the caption is not drawn.
		    						int fontWidth = metrics.stringWidth(entity.getName()+ ": ");
		    						logger.info("打印内容:"+value+",长度="+fontWidth);
		    						x = x + fontWidth;
		    						g2d.drawString(value,  x ,y);//自定义标签名处理
		    					}
		    				}
		    		    }
		    		}
		    	}
			}
		}else{
			 // presetPrint's return value is passed on as this call's result.
			 return presetPrint(g2d, printPojoList.get(0), printTpl.getLabelType(), printTpl.getPrintType(), pf);
		}
		return Printable.PAGE_EXISTS;
	}
	
	/**
	 * 按行列位置打印单个商品价签
	 * @param g2d
	 * @param printPojo
	 * @param row
	 * @param col
	 * @param pf
	 */
	@SuppressWarnings("unchecked")
	public void printerGoods(Graphics2D g2d,PrintGoodsPriceLablePojo printPojo,int row,int col,PageFormat pf) {
		
		//标签尺寸
		int tagWidth =(int)PrintPriceLabelUtils.getRealSize(printTpl.getAreaSize().get("width").doubleValue());
		// Each element of this goods item is placed at its template position plus the page margin,
		// plus tagWidth*col across and tagHeight*row down; areaSize must hold "width" and "height"
		// and printInfo "left" and "top", or a NullPointerException follows.
		int tagHeight =(int)PrintPriceLabelUtils.getRealSize(printTpl.getAreaSize().get("height").doubleValue());
		//打印留边处理（留边大小为十倍）
		int left = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(printTpl.getPrintInfo().get("left"))*10);
		// Margins arrive as strings, are multiplied by ten, then converted with getRealSize like
		// the other sizes.
		int top = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(printTpl.getPrintInfo().get("top"))*10);
		
		//遍历元素并打印
        Map<String,LabelPrintEntity> labelEntityMap = printTpl.getBtnList();
        for(Entry<String,LabelPrintEntity> entry : labelEntityMap.entrySet()) {
        	LabelPrintEntity entity = entry.getValue();
        	//字体大小
        	int frontSize = (int)PrintPriceLabelUtils.getRealSize(new Integer(entity.getFontSize()).doubleValue());
        	//是否粗体
        	int fontWeight = 0;
        	if("true".equals(entity.getFontWeight())) {
        		fontWeight = Font.BOLD;
        	}
        	//字体
    		String fontFamily = (null!=entity.getFontFamily()&&!"null".equals(entity.getFontFamily())&&!"".equals(entity.getFontFamily()))?entity.getFontFamily() : "宋体";
    		g2d.setFont(new Font(fontFamily, fontWeight, frontSize));
    		
    		Object returnVal = null;
    		String value = null;
    		//根据列表内的商品循环打印，多行计算y坐标的偏移，多列计算x坐标的偏移
    		float x = (float)PrintPriceLabelUtils.getRealSize(entity.getX());
    		float y = (float)PrintPriceLabelUtils.getRealSize(entity.getY());
    		// Example with converted values: x 5, left 10, tagWidth 100 and col 2 give a
    		// horizontal position of 5 + 10 + 200 = 215; y works the same way with top, tagHeight
    		// and row.
    		x = x + left ;
    		y = y + top ;
    		if("name".equals(entity.getKey())) {
	    		returnVal = Reflections.invokeGetter(printPojo, entity.getKey());
	    		value = String.valueOf(returnVal);
	    		
    			//从元素的拖动大小属性获取元素的宽高
    			Map<String,String> dropsize = entity.getDropsize();
    			// Unlike the single-label path, the drop size is parsed before the value check, so
    			// a name element without a usable dropsize throws even for goods with no name.
    			int dropWidth = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("w").split("px")[0]));
    			int dropHeight = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("h").split("px")[0]));
    			
	    		if(null == value || "null".equals(value)) {
	    			continue;
	    		}else {
	    			// x and y are cut to int before the cell offsets are added, because
	    			// drawStringMultiLine takes int coordinates.
	    			drawStringMultiLine(g2d, value,dropWidth, dropHeight, (int)x+tagWidth*col, (int)y+tagHeight*row);
	    		}
	    		continue;
    		}else if("tailTag".equals(entity.getKey())) {
    			value = Global.getPosConfigEnv("arm-pos.label.print", "priceLable.print.tailTag", "长沙市价格监督监测局监制 举报电话12358");
	    		if(null == value || "null".equals(value)) {
	    			continue;
	    		}else {
	    			// The configured footer is drawn at the same offset in every cell.
	    			g2d.drawString(value,  x+tagWidth*col ,y+tagHeight*row);
	    		}
	    		continue;
    		}else {
    			returnVal = Reflections.invokeGetter(printPojo, entity.getKey());
    			value = String.valueOf(returnVal);
    		}
    		
    		//长整型处理
    		if("long".equals(entity.getType())) {
    			DecimalFormat df = new DecimalFormat("#,##0.00");
	    		if(null != returnVal) {
	    			// Same price formatting as the single-label path, applied to this cell's goods
	    			// item.
	    			value = df.format(Double.parseDouble(value)/ moneyScale);
	    		}
    		}
    		//barcode类型的处理(目前只处理1)
    		if("barcode-1".equals(entity.getType())) {
    			//从元素的拖动大小属性获取元素的宽高
    			Map<String,String> dropsize = entity.getDropsize();
    			int dropWidth = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("w").split("px")[0]));
    			int dropHeight = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("h").split("px")[0]));
    			// Each cell makes its own barcode image from this item's value.
    			BufferedImage barCodeImage = ZxingTool.encodeBarcode(value,dropWidth, dropHeight,frontSize);
    			if(null == barCodeImage) {
    				g2d.drawString(value,  x+tagWidth*col ,y+tagHeight*row);
    			}else {
    				//条码图片的缩放处理
    				BigDecimal imageWBg = new BigDecimal(dropWidth);
    		        BigDecimal targetSizeWBg = new BigDecimal(barCodeImage.getWidth());
    		        double scale= imageWBg.divide(targetSizeWBg,1,BigDecimal.ROUND_DOWN).doubleValue();
    		        g2d.drawImage(barCodeImage, new AffineTransformOp(AffineTransform.getScaleInstance(scale, 0.6d),null),(int)(x+tagWidth*col),(int)(y+tagHeight*row));
    			}
    		}else {
    			//换行标志
    			if("true".equals(entity.getWrapFlag())) {
    				if("normal".endsWith(printTpl.getPrintType())) {
    					g2d.drawString(entity.getName()+ ": " ,  x+tagWidth*col ,y+tagHeight*row);
    				}
    				if(null != value && !"null".equals(value)) {
    					//从元素的拖动大小属性获取element的高
    					Map<String,String> dropsize = entity.getDropsize();
    	    			double dropHeight = PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("h").split("px")[0]));
    	    			// The half-height shift is applied to the element's y before the row
    	    			// offset is added; the caption above uses the same column offset.
    	    			g2d.drawString(value,  x+tagWidth*col ,(float)(y + dropHeight/2.0) + tagHeight*row);
    				}
    			
    			}else {
    				if("normal".equals(printTpl.getPrintType())) {
    					if(null == value || "null".equals(value)) {
	    					String printValue = entity.getName();
	    					g2d.drawString(printValue,  x+tagWidth*col ,y+tagHeight*row);
	    				}else {
		    	    		String printValue = entity.getName()+ ": " + value;
	    					g2d.drawString(printValue,  x+tagWidth*col ,y+tagHeight*row);
	    				}
    				}else {
    					// In grid mode a bare value is wrapped inside the drop box at the element
    					// position, rather than shifted past the caption width as in single-label
    					// mode.
    					if(null != value && !"null".equals(value)) {
    						//从元素的拖动大小属性获取元素的宽高
	    	    			Map<String,String> dropsize = entity.getDropsize();
	    	    			int dropWidth = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("w").split("px")[0]));
	    	    			int dropHeight = (int)PrintPriceLabelUtils.getRealSize(Double.parseDouble(dropsize.get("h").split("px")[0]));
	    					drawStringMultiLine(g2d, value,dropWidth, dropHeight, (int)x+tagWidth*col, (int)y+tagHeight*row);
    					}
    				}
    		    }
    		}
    	}
	}

	
	/**
	 * 预设模板打印
	 * @param g2d
	 * @param printPojo
	 * @param labelType
	 * @param printType
	 * @param pf
	 * @return
	 * @throws PrinterException
	 */
	public int presetPrint(Graphics2D g2d,PrintGoodsPriceLablePojo printPojo,String labelType,String printType,PageFormat pf) throws PrinterException {
		// Fixed layouts keyed by label type, drawn at hard-coded coordinates with no template
		// data; only style 3 reads pf. Null goods fields are skipped. A null labelType throws
		// NullPointerException at the switch.
		g2d.setColor(new Color(0, 0, 0));
		switch (labelType) {
			// Style 1: print type "normal" adds a caption before each value; any other print type
			// prints bare values at the same places.
			case "1":/*预设样式1*/
				g2d.setFont(new Font("宋体",Font.BOLD , 8));
				if(null != printPojo.getName())g2d.drawString(printPojo.getName(), 10, 10);
				g2d.setFont(new Font("宋体",Font.BOLD , 6));
				if ("normal".equals(printType))g2d.drawString("条码：", 10, 20);
				if(null != printPojo.getBarCode())g2d.drawString(printPojo.getBarCode(), 30, 20);
				if ("normal".equals(printType))g2d.drawString("规格：", 10, 30);
				if(null != printPojo.getModalId())g2d.drawString(printPojo.getModalId(), 30, 30);
				if ("normal".equals(printType))g2d.drawString("产地：", 10, 40);
				if(null != printPojo.getProducer())	g2d.drawString(printPojo.getProducer(), 40, 40);
				if ("normal".equals(printType))g2d.drawString("议价单位：", 10, 50);
				if(null != printPojo.getUnit())g2d.drawString(printPojo.getUnit(), 60, 50);
				
				g2d.setFont(new Font("宋体",Font.BOLD , 8));
				if ("normal".equals(printType))g2d.drawString("零售价：", 10, 60);
				// The (double) cast keeps the division fractional: with moneyScale 100, a sales
				// price of 1999 prints as 19.99 rather than 19.
				if(null != printPojo.getSalesPrice())g2d.drawString(new DecimalFormat("#,##0.00").format((double)printPojo.getSalesPrice()/ this.moneyScale), 60, 60);
				
				g2d.setFont(new Font("宋体",Font.BOLD , 13));
				if ("normal".equals(printType))g2d.drawString("会员价：", 75, 30);
				
				g2d.setFont(new Font("宋体",Font.BOLD , 12));
				if(null != printPojo.getMemberPrice())g2d.drawString(new DecimalFormat("#,##0.00").format((double)printPojo.getMemberPrice()/ this.moneyScale), 75, 50);
				
				g2d.setFont(new Font("宋体",Font.PLAIN,6));
				// Same configured footer lookup as the template tailTag element.
				g2d.drawString(Global.getPosConfigEnv("arm-pos.label.print", "priceLable.print.tailTag", "长沙市价格监督监测局监制 举报电话12358"), 10, 70);
				break;
			case "2"://预设样式2
				// Style 2 draws values only, with no captions whatever the print type; member and
				// sales prices are stacked in the right-hand column at 16 points.
				g2d.setFont(new Font("宋体",Font.BOLD , 10));
				if(null != printPojo.getName())g2d.drawString(printPojo.getName(), 60, 12);
				
				g2d.setFont(new Font("宋体",Font.BOLD , 8));
				if(null != printPojo.getBarCode())g2d.drawString(printPojo.getBarCode(), 30, 25);
				if(null != printPojo.getUnit())g2d.drawString(printPojo.getUnit(), 110, 25);
				if(null != printPojo.getModalId())g2d.drawString(printPojo.getModalId(), 30, 50);
				if(null != printPojo.getProducer())	g2d.drawString(printPojo.getProducer(), 40, 70);

				g2d.setFont(new Font("宋体",Font.BOLD , 16));
				if(null != printPojo.getMemberPrice())g2d.drawString(new DecimalFormat("#,##0.00").format((double)printPojo.getMemberPrice()/ this.moneyScale), 130, 50);
				
				g2d.setFont(new Font("宋体",Font.BOLD , 16));
				if(null != printPojo.getSalesPrice())g2d.drawString(new DecimalFormat("#,##0.00").format((double)printPojo.getSalesPrice()/ this.moneyScale), 130, 80);
				break;
			case "3"://预设样式3
				g2d.setFont(new Font("宋体",Font.BOLD , 8));
				if(null != printPojo.getName())g2d.drawString(printPojo.getName(), 10, 15);
				
				g2d.setFont(new Font("宋体",Font.BOLD , 16));
				// Style 3 draws its captions whatever the print type.
				g2d.drawString("会员价：", 10, 40);
				if(null != printPojo.getMemberPrice())g2d.drawString(new DecimalFormat("#,##0.00").format((double)printPojo.getMemberPrice()/ this.moneyScale), 70, 40);

				g2d.setFont(new Font("宋体",Font.BOLD , 8));
				if(null != printPojo.getBarCode()) {
					// The barcode is requested at 120 by 40 with font size 8; if generation
					// returns null, the code text is printed instead.
					BufferedImage barCodeImage = ZxingTool.encodeBarcode(printPojo.getBarCode(), 120, 40,8D);
					if(null == barCodeImage) {
						g2d.drawString(printPojo.getBarCode(), 30, 25);
					}else {
						//条码图片的缩放处理
						BigDecimal imageWBg = new BigDecimal(pf.getImageableWidth());
						BigDecimal targetSizeWBg = new BigDecimal(barCodeImage.getWidth());
						// Here the scale is measured against the page's imageable width, not a
						// drop box: a 144-point imageable width over a 120-wide image gives 1.2,
						// rounded down at one decimal; height is fixed at 0.6.
						double scale= imageWBg.divide(targetSizeWBg,1,BigDecimal.ROUND_DOWN).doubleValue();
						g2d.drawImage(barCodeImage, new AffineTransformOp(AffineTransform.getScaleInstance(scale, 0.6d),null),10 ,50 );
					}
				}
				
				g2d.setFont(new Font("宋体",Font.BOLD , 14));
				g2d.drawString("零售价：", 10, 120);
				if(null != printPojo.getSalesPrice())	g2d.drawString(new DecimalFormat("#,##0.00").format((double)printPojo.getSalesPrice()/ this.moneyScale), 70, 120);
				
				g2d.setFont(new Font("宋体",Font.PLAIN,10));
				// Style 3 prints its footer as two fixed lines instead of the configured text.
				g2d.drawString("长沙市价格监督监测局监制 ", 10, 140);
				g2d.drawString("举报电话12358", 10, 160);
				break;
			default ://预设样式1
				// Any other label type gets the style-1 layout, field for field.
				g2d.setFont(new Font("宋体",Font.BOLD , 8));
				if(null != printPojo.getName())g2d.drawString(printPojo.getName(), 10, 10);
				g2d.setFont(new Font("宋体",Font.BOLD , 6));
				if ("normal".equals(printType))g2d.drawString("条码：", 10, 20);
				if(null != printPojo.getBarCode())g2d.drawString(printPojo.getBarCode(), 30, 20);
				if ("normal".equals(printType))g2d.drawString("规格：", 10, 30);
				if(null != printPojo.getModalId())g2d.drawString(printPojo.getModalId(), 30, 30);
				if ("normal".equals(printType))g2d.drawString("产地：", 10, 40);
				if(null != printPojo.getProducer())	g2d.drawString(printPojo.getProducer(), 40, 40);
				if ("normal".equals(printType))g2d.drawString("议价单位：", 10, 50);
				if(null != printPojo.getUnit())g2d.drawString(printPojo.getUnit(), 60, 50);
				
				g2d.setFont(new Font("宋体",Font.BOLD , 8));
				if ("normal".equals(printType))g2d.drawString("零售价：", 10, 60);
				if(null != printPojo.getSalesPrice())g2d.drawString(new DecimalFormat("#,##0.00").format((double)printPojo.getSalesPrice()/ this.moneyScale), 60, 60);
				
				g2d.setFont(new Font("宋体",Font.BOLD , 13));
				if ("normal".equals(printType))g2d.drawString("会员价：", 75, 30);
				
				g2d.setFont(new Font("宋体",Font.BOLD , 12));
				if(null != printPojo.getMemberPrice())g2d.drawString(new DecimalFormat("#,##0.00").format((double)printPojo.getMemberPrice()/ this.moneyScale), 75, 50);
				
				g2d.setFont(new Font("宋体",Font.PLAIN,6));
				g2d.drawString(Global.getPosConfigEnv("arm-pos.label.print", "priceLable.print.tailTag", "长沙市价格监督监测局监制 举报电话12358"), 10, 70);
				break;
		}
		// Every preset style reports PAGE_EXISTS, even when no goods field was drawn.
		return Printable.PAGE_EXISTS;
	}
}
