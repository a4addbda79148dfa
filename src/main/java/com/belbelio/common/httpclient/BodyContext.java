/*
 * Generic envelope pairing a PackageHead with a typed body; the result setters write straight into
 * the head.
 */
package com.belbelio.common.httpclient;

public class BodyContext<T> {
    public static final String SUCCESSRET = "0000";
    public static final String FAILRET = "1111";

    private PackageHead packageHead;
    private T packageBody;

    public PackageHead getPackageHead() {
        return packageHead;
    }

    public void setPackageHead(PackageHead packageHead) {
        this.packageHead = packageHead;
    }

    public T getPackageBody() {
        return packageBody;
    }

    public void setPackageBody(T packageBody) {
        this.packageBody = packageBody;
    }

    /**
     * setPackageHead must be called first; with no head set, this throws NullPointerException.
     */
    public void setResultCode(String returnCode) {
        this.packageHead.setReturnCode(returnCode);
    }

    /**
     * Same precondition as setResultCode: the head must already be set.
     */
    public void setResultMsg(String returnMsg) {
        this.packageHead.setReturnMsg(returnMsg);
    }
}
