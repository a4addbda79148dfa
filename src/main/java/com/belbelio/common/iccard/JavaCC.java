/*
 * Loads a native card reader library through JNA, and main opens the reader, writes a string to
 * EEPROM sector 1, reads sector 1 back into a 4096-char buffer and prints each result.
 */
package com.belbelio.common.iccard;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.util.Arrays;

public class JavaCC {
	public interface mwrf extends Library
    {
		  /**
		   * On Windows the library comes from a fixed absolute path; on other platforms the
		   * standard C library is loaded instead.
		   */
		  mwrf Instance = Native.loadLibrary((Platform.isWindows() ? "H:\\arm-pos\\posLib\\mwrf32.dll" : "c"), mwrf.class);

		  int rf_init(int paramInt, long paramInt2);

		  int rf_swr_eeprom(int handl, int sector, int BufferSize, char[] Buffer);

		  int rf_srd_eeprom(int handl, int sector, int BufferSize, char[] Buffer);

		  void printf(String paramString, Object... paramArrayOfObject);

    }

	public static void main(String[] args) {
    	
    	int cradHandl=0;
		char[] cardBuf=new char[4096];
		String writeBufer= "abcdeeed王小明12345问6789012"; 
		 System.out.println(mwrf.Instance.toString());		

		 cradHandl= mwrf.Instance.rf_init((short)0, 115200);
		System.out.println("cradHandl=" + cradHandl);
		mwrf.Instance.rf_swr_eeprom(cradHandl, 1, 19, (writeBufer).toCharArray());
		System.out.println("rf_srd_eeprom=" + mwrf.Instance.rf_srd_eeprom(cradHandl, 1, 50, cardBuf));
		System.out.println("cardBuf=" + Arrays.toString(cardBuf));
    }
}
