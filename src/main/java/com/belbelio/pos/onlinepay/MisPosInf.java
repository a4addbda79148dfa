/*
 * JNA binding to a native DLL at a fixed Windows path; BankTrans fills the caller's output byte
 * array.
 */
package com.belbelio.pos.onlinepay;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class MisPosInf {
	public interface MisPosInfDll extends Library {
		MisPosInfDll Instance = Native.loadLibrary("D:\\icbcmis\\ICBCMIS.dll", MisPosInfDll.class);
		//银行交易
		public int BankTrans(String sInput,byte[] sOutput);		

	}
}
