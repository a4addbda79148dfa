/*
 * Renders a string as a Code 128 barcode with barcode4j and returns it as a one-bit BufferedImage.
 * The bean draws onto a 300 dpi bitmap canvas that writes PNG bytes into an in-memory stream, and
 * those bytes are read back with ImageIO. The main method saves one sample barcode as a PNG file.
 */
package com.belbelio.pos.print;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code128.Code128Constants;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.output.bitmap.BitmapEncoder;
import org.krysalis.barcode4j.output.bitmap.BitmapEncoderRegistry;
import org.krysalis.barcode4j.tools.UnitConv;

/**
 * 条形码生成工具
 */
public class ZxingTool {
    /**
     * Shared by all calls and used only to record a failed barcode generation.
     */
    private static Logger LOG = LogManager.getLogger(ZxingTool.class);


    /**
     * Returns null when building or decoding the image throws, because the exception is logged and
     * swallowed here.
     */
    public static BufferedImage encodeBarcode(String contents, int width, int height, double fontSize) {
        //每英寸像素值(300)
        int dpi = 300;
        ByteArrayOutputStream os = null;
        ByteArrayInputStream fis = null;
        BufferedImage newImage = null;
        try {
            // Lengths given to the bean are in millimetres, barcode4j's unit, so a 3 mm bar height
            // at 300 dpi comes to about 35 pixel rows (3 / 25.4 * 300).
            Code128Bean barcode128Bean = new Code128Bean();
            //编码集
            barcode128Bean.setCodeset(Code128Constants.CODESET_ALL);
            //条形码高度
            barcode128Bean.setBarHeight(3);
            //字体大小
            barcode128Bean.setFontSize(1);
            //安静区
            barcode128Bean.setQuietZone(1.0);
            barcode128Bean.doQuietZone(true);
            //模块宽度为1个像素
            barcode128Bean.setModuleWidth(UnitConv.in2mm(1.0f / dpi));
            // The canvas below writes PNG into this stream at 300 dpi as a black-and-white image,
            // without anti-aliasing and without rotation.
            os = new ByteArrayOutputStream();
            //生成图片
            BitmapCanvasProvider canvasProvider = new BitmapCanvasProvider(os, "image/x-png", dpi,
                    BufferedImage.TYPE_BYTE_BINARY, false, 0);
            barcode128Bean.generateBarcode(canvasProvider, contents);

            System.out.println(canvasProvider.getBufferedImage().getWidth() + "," + canvasProvider.getBufferedImage().getHeight());

            // Finishing the canvas writes its rendered image into os as PNG, and the provider
            // still returns the buffered image afterwards.
            canvasProvider.finish();

            BitmapEncoder encoder = BitmapEncoderRegistry.getInstance("image/x-png");
            encoder.encode(canvasProvider.getBufferedImage(), os, "image/x-png", dpi);
            fis = new ByteArrayInputStream(os.toByteArray());
            // Decodes the PNG bytes back into a BufferedImage, which becomes the return value.
            newImage = ImageIO.read(fis);
            System.out.println(newImage.getWidth() + "," + newImage.getHeight());

        } catch (Exception ex) {

            LOG.error("生产条形码失败", ex);
            ex.printStackTrace();
        } finally {
            // Closing a ByteArrayOutputStream does not discard its bytes, and the decoded image no
            // longer depends on the stream.
            if (null != os) {
                try {
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return newImage;
    }

    public static void main(String[] args) throws IOException {
        // Writes one sample barcode for a 13-digit code to a fixed local path; if encodeBarcode
        // returned null, ImageIO.write throws IllegalArgumentException.
        FileOutputStream outImgStream = new FileOutputStream("D:/key/6s.png");
        BufferedImage image = encodeBarcode("6952185600022", 120, 10, 10.0);
        ImageIO.write(image, "png", outImgStream);
        outImgStream.flush();
        outImgStream.close();
    }
}
