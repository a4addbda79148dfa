package com.belbelio.pos.onlinepay;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Loads MposCore.dll from a fixed absolute Windows path the first time Instance is used. JNA
 * throws UnsatisfiedLinkError if the library is absent or does not match the platform.
 */
public class MisPosZjInf {
    public interface MisPosZjInfDll extends Library {
        //实例化库
        MisPosZjInfDll Instance = Native.loadLibrary("D:\\icbc\\MposCore.dll", MisPosZjInfDll.class);


        //STD接口正常调用
        //Request 请求字串
        //Response 响应字串
        //ErrInfo 错误字串
        String DoICBCZJMisTranSTD(String tranCode, String ApiVersion, byte[] Request, byte[] Response, byte[] ErrInfo);

        //STDAsyn接口异步提交调用
        //Request 请求字串
        //ErrInfo 错误字串
        String DoICBCZJMisTranSTD_Multi(String tranCode, String ApiVersion, String key, String Request, String codepage, byte[] ErrInfo);

        //STD接口非异步调用
        //Request 请求字串
        //Response 响应字串
        int DoICBCZJMisTranSTD1(String tranCode, String ApiVersion, String key, String Request, String codepage, byte[] Response);

        //STDAsyn接口异步提交调用
        //Request 请求字串
        //ErrInfo 错误字串
        int DoICBCZJMisTranSTD_Multi1(String tranCode, String ApiVersion, String key, String Request, String codepage, byte[] ErrInfo);
    }
}
