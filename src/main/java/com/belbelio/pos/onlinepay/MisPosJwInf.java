/*
 * JNA binding whose native library path comes from POS settings with a fixed fallback; misposTrans
 * exchanges raw byte buffers.
 */
package com.belbelio.pos.onlinepay;

import com.belbelio.common.config.Global;
import com.sun.jna.Library;
import com.sun.jna.Native;

public class MisPosJwInf {
	public interface MisPosJwInfDll extends Library {
		//从配置读取动态库路径
		MisPosJwInfDll Instance = Native.loadLibrary(Global.getPosProperties("pos.mispayrob.dll", "D:\\icbcmis\\KeeperClient.dll"), MisPosJwInfDll.class);

		int misposTrans(byte[] sInput, byte[] sOutput);

	}
}
