/*
 * JNA binding to a native library at a fixed Windows path; BankTrans writes into a caller-supplied
 * output buffer.
 */
package com.belbelio.pos.onlinepay;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class LandiPosInf {
    public interface LandiPosInfDll extends Library {
        LandiPosInfDll Instance = Native.loadLibrary("D:\\landiccb\\MisPos.dll", LandiPosInfDll.class);
        int BankTrans(String sInput, byte[] sOutput);
    }
}
