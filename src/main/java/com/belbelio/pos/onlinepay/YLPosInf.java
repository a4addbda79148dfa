/*
 * JNA binding to the native posinf library; bankall sends a request string and writes the reply
 * into the caller's byte buffer.
 */
package com.belbelio.pos.onlinepay;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class YLPosInf {

      public interface YLPosInfDll extends Library {
    	  YLPosInfDll Instance = Native.loadLibrary((System.getProperty("sun.arch.data.model").equals("32")?"D:\\gmc\\posinf.dll":"D:\\gmc\\posinf.dll"), YLPosInfDll.class);

          int bankall(String request,byte[] response);

      }

}
