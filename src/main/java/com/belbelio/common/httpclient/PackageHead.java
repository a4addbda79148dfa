/*
 * Plain holder shared by requests and answers: the caller sets the operator, auth type and service
 * fields, and the reply fills the return code and message. Every field is a string and no method
 * checks it, so comparing returnCode with the success code is left to the caller.
 */
package com.belbelio.common.httpclient;

/**
 * Head of a request or response package: who calls which service, and the return code and
 * message of the answer (BodyContext.SUCCESSRET on success).
 */
public class PackageHead {
    private String operId;      //操作员
    private String operPwd;     //操作密码
    private String authType;    //权限校验
    private String serviceApi;  //服务地址
    /**
     * Null until an answer sets it; a string comparison against the success code must allow for
     * that.
     */
    private String returnCode;  //返回码
    private String returnMsg;   //返回信息

    public String getOperId() {
        return operId;
    }

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public String getOperPwd() {
        return operPwd;
    }

    public void setOperPwd(String operPwd) {
        this.operPwd = operPwd;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getServiceApi() {
        return serviceApi;
    }

    public void setServiceApi(String serviceApi) {
        this.serviceApi = serviceApi;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getReturnMsg() {
        return returnMsg;
    }

    public void setReturnMsg(String returnMsg) {
        this.returnMsg = returnMsg;
    }
}
