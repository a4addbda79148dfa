/*
 * Maps functions of a native RF card reader library for JNA. The library is loaded from
 * Global.getJarDir() followed by mwrf32.dll when Instance is initialised, and all calls go through
 * that one Instance.
 */
package com.belbelio.common.utils;

import com.belbelio.common.config.Global;
import com.sun.jna.Library;
import com.sun.jna.Native;

public interface InterRfCardDll extends Library {

	  public InterRfCardDll Instance = Native
			  .loadLibrary(Global.getJarDir() + "mwrf32.dll", InterRfCardDll.class);
	 
	  int rf_init(short port, long baudrate);

	  short rf_beep(int icdev, int msec);

	  short rf_card(int icdev, short Mode, byte[] Snr);

	  short rf_select(int icdev, long Snr, byte[] Size);

	  short rf_load_key(int icdev, short type, short secnr, byte[] key);

	  short rf_authentication(int icdev, short Mode, short Secnr);

	  short rf_read(int icdev, short Adr, byte[] Data);

	  short rf_exit(int icdev);

	  short hex_a(byte[] a, byte[] b, short length);

	  short a_hex(byte[] a, byte[] b, short length);

}
