/*
 * Wraps a message and payload in a success result from JsonResultFactory and returns it serialized
 * by fastjson.
 */
package com.belbelio.Functional;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;

public class Response<T> {
    public String success(String message, T data){
        return JSON.toJSONString(JsonResultFactory.success(message, data));
    }
}
