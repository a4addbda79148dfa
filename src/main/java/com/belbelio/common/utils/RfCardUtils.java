/*
 * Reads a contactless card through InterRfCardDll and returns the outcome as a JSON result string,
 * and offers hex and byte helpers. readRfCard opens the reader, beeps and reads the card serial
 * into an 8-byte buffer. Type 1 returns that serial as hex; type 2 loads a key, authenticates and
 * returns a 16-byte block as hex. Each failing step returns an error result instead of throwing,
 * and the reader is closed in finally on every path.
 */
package com.belbelio.common.utils;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class RfCardUtils {
  
  private static Logger LOG = LogManager.getLogger(RfCardUtils.class);
 
  /**
   * Bytes are emitted last to first, so {0x12, 0xAB} gives "ab12"; radix 32 still yields 0-9 and
   * a-f because each nibble is below 16.
   */
  private static String toHex(byte[] buffer){
       if(null==buffer)return null; 
       StringBuffer sb = new StringBuffer(buffer.length*2); 
       for(int i=buffer.length -1;i>=0;i--) 
       { 
           sb.append(Character.forDigit((buffer[i] & 0xf0) >> 4, 32)); 
           sb.append(Character.forDigit(buffer[i] & 0x0f, 32)); 
       } 
       return sb.toString(); 
   } 

  public static String byteArrayToHex(byte[] bytes){
      StringBuilder buf = new StringBuilder(bytes.length *2);
      for (byte b: bytes)
      { buf.append(String.format("%02x", new Integer(b & 0xff))); }
      return buf.toString();
  }
  public static byte[] HexToByteArray(String inHex){
    int hexlen = inHex.length();
    byte[] result;
    // An odd length gets a leading 0, so "abc" becomes {0x0a, 0xbc}; a non-hex pair throws
    // NumberFormatException.
    if (hexlen % 2 == 1){
      hexlen++;
      result = new byte[(hexlen / 2)];
      inHex = "0" + inHex;
    } else {
      result = new byte[(hexlen / 2)];
    }
    int j = 0;
    for (int i = 0; i < hexlen; i += 2) {
      result[j] = (byte) Integer.parseInt(inHex.substring(i, i + 2), 16);
      j++;
    }
    return result;
  }
  
 
  public static long bytesToLong(byte[] input) {
    // Needs at least 8 bytes; {1,0,0,0,0,0,0,0} reads as 1 in little-endian order.
    ByteBuffer buffer = ByteBuffer.wrap(input, 0, 8);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      return buffer.getLong();
  }

  public static char[] getChars(byte[] bytes) {

      Charset cs = Charset.forName("UTF-8");

      ByteBuffer bb = ByteBuffer.allocate(bytes.length);

      bb.put(bytes);

      bb.flip();

      CharBuffer cb = cs.decode(bb);

      // The decoder's backing array can be longer than the decoded text, so it is cut to limit.
      return java.util.Arrays.copyOf(cb.array(), cb.limit());

  }
  

  public static String readRfCard(int readType){
    int cardHandl = 0;
    short readCardRet = 0;
    
    String cardInfo = "";
    byte[] ret = new byte[8];
    try {
      cardHandl = InterRfCardDll.Instance.rf_init((short) 0, 115200);
      // Even this early return runs finally, which calls rf_exit with the failed handle.
      if (0 >= cardHandl) {
        return JSON.toJSONString(JsonResultFactory.error("读卡器连接出错，请检查读卡器是否正常！"));
      }
      InterRfCardDll.Instance.rf_beep(cardHandl, (byte)10);
      readCardRet = InterRfCardDll.Instance.rf_card(cardHandl, (short)1, ret);

      if (0 != readCardRet) {
        return JSON.toJSONString(JsonResultFactory.error("读卡出错，请检查卡片是否正常！"));
      }
      if (1 == readType) {
          cardInfo = toHex(ret);
      
          if(StringUtils.isNullOrEmpty(cardInfo)){
              return JSON.toJSONString(JsonResultFactory.error("读取卡片芯号出错，请检查卡片是否正常！"));
          }
          
          if("0000000000000000".equals(cardInfo)){
              return JSON.toJSONString(JsonResultFactory.error("读取卡片芯号出错，请检查卡片是否正常！"));
          }

      }
      else if (2 == readType) {
          byte[] pwdA = {(byte)0xff,(byte)0xff,(byte)0xff,
                  (byte)0xff,(byte)0xff,(byte)0xff};
          // Load key, authenticate and read run in this order, each with its own error message on
          // a non-zero result.
          readCardRet = InterRfCardDll.Instance.rf_load_key(cardHandl, (short) 0, (short) 2, pwdA);
          if(0 != readCardRet){
              return JSON.toJSONString(JsonResultFactory.error("读卡出错，加载密码错误！"));
          }
          
          readCardRet = InterRfCardDll.Instance.rf_authentication(cardHandl, (short)0, (short)2);
          if(0 != readCardRet){
              return JSON.toJSONString(JsonResultFactory.error("读卡出错，校验密码错误！"));
          }
          
          byte[] retData = new byte[16];
          readCardRet = InterRfCardDll.Instance.rf_read(cardHandl, (short)8, retData);
          if(0 != readCardRet){
              return JSON.toJSONString(JsonResultFactory.error("读卡出错，读取数据出错！"));
          }
          // Block bytes keep their stored order, unlike the reversed serial that toHex gives for
          // type 1.
          cardInfo = byteArrayToHex(retData);

          if(StringUtils.isNullOrEmpty(cardInfo)){
              return JSON.toJSONString(JsonResultFactory.error("读取卡号出错，请检查卡片是否正常！"));
          }

      }
      
    }catch(Exception e){
        LOG.error("读卡出错:", e);
        return JSON.toJSONString(JsonResultFactory.error("读卡出错:", e.getMessage()));
    } catch (Throwable e) {
        LOG.error(e.getMessage());
        return JSON.toJSONString(JsonResultFactory.error("读卡出错:", e.getMessage()));
    } finally {
      try {
        InterRfCardDll.Instance.rf_exit(cardHandl);
      } catch (Exception e) {
        LOG.error("读卡出错:", e);
      }
    }	  
    // A readType other than 1 or 2 reaches here with an empty cardInfo and is returned as success.
    LOG.error("readRfCard:[" + cardInfo + "]");
    return JSON.toJSONString(JsonResultFactory.success(cardInfo));
  }

  public static void main(String[] args) {
    RfCardUtils rfCardUtil = new RfCardUtils();
    rfCardUtil.readRfCard(2);
    
    String str = "802602";
    byte[] sb = str.getBytes();
    rfCardUtil.byteArrayToHex(sb);

    String inHex = "38303236303200003436f10db43af10d";
    byte[] sb2 = rfCardUtil.HexToByteArray(inHex);
    rfCardUtil.byteArrayToHex(sb2);
    
    String as = new String(sb2);
    

  }
}
