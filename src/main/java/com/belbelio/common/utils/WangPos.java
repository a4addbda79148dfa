/*
 * Binds a native payment library through JNA and describes the result structures that library
 * fills in. The library is loaded once, when the interface's Instance field is initialized, from
 * the posLib folder under the application directory. Callers allocate a ByReference result, pass
 * it to Consume or Refund, and then read both the int return value and the fields the native call
 * wrote back. Each result structure's field order list fixes the memory layout JNA uses, so it has
 * to follow the native struct's declaration order.
 */
package com.belbelio.common.utils;

import com.belbelio.common.config.Global;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WangPos {
		public interface WangPosIntDll extends Library { 
			
			/**
			 * The JVM's data model property picks the file: exactly "32" loads WangShouYinDll.dll,
			 * and any other value loads WangShouYinDll64.dll. The app directory is concatenated
			 * with no separator added, so it must already end with one.
			 */
			WangPosIntDll Instance = Native.loadLibrary(
					System.getProperty("sun.arch.data.model").equals("32")?Global.getAppDir() + "posLib\\WangShouYinDll.dll":Global.getAppDir() + "posLib\\WangShouYinDll64.dll",// 调用32位//调用64位
							WangPosIntDll.class);
			int Consume(int payType,int amount,String printNote ,ConsumeResult.ByReference result);
			int Refund(String no,String printNote ,RefundResult.ByReference result);

			/**
			 * The byte arrays are fixed-size buffers laid out inline in the struct, and the caller
			 * has to decode them with a charset.
			 */
			public static class ConsumeResult extends Structure {
			    public int errorCode;       
			    public byte[] message = new byte[128];    
			    public byte[] cashierTradeNo = new byte[32];    
			    public int payStatus;		
			    public int payType;		    
			    public int amount;		    
			    public int actualAmount;    
			    public int discountPlatform;		
			    public int discountChannel;     
			    public byte[] bank = new byte[256];		
			    public byte[] wxpay = new byte[256];	    
			    public byte[] alipay = new byte[256];	
			     public static class ByReference extends ConsumeResult implements Structure.ByReference {}   
			     public static class ByValue extends ConsumeResult implements Structure.ByValue {}

			    /**
			     * Every name must match a public field exactly, and the list order is the order
			     * JNA writes and reads the native memory in.
			     */
			    protected List getFieldOrder() {
			        List<String> fieldOrder = new ArrayList<String>();			        
			        fieldOrder.add("errorCode");
			        fieldOrder.add("message");
			        fieldOrder.add("cashierTradeNo");
			        fieldOrder.add("payStatus");
			        fieldOrder.add("payType");
			        fieldOrder.add("amount");
			        fieldOrder.add("actualAmount");
			        fieldOrder.add("discountPlatform");
			        fieldOrder.add("discountChannel");
			        fieldOrder.add("bank");
			        fieldOrder.add("wxpay");
			        fieldOrder.add("alipay");
			        return fieldOrder;
			    }
			}
			public static class RefundResult extends Structure {
			    public int errorCode;       
			    public byte[] message = new byte[128];    
			    public byte[] cashierTradeNo = new byte[32];    
			    public int refundAmount;	
			    public static class ByReference extends RefundResult implements Structure.ByReference {}   
			    public static class ByValue extends RefundResult.ByReference implements Structure.ByValue {}

			    protected List getFieldOrder() {			
			        return  Arrays.asList(
		    			"errorCode",
		    			"message",
		    			"cashierTradeNo",
		    			"refundAmount");
			    }
			}
		}
}
