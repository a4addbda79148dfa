/*
 * Sends authenticated HTTP requests from the point of sale to remote services and returns the raw
 * response body as a string. Both request methods read the logged-in operator from the global
 * context and a base address from POS configuration, then append the service API name to that
 * base. They attach the operator's login name and password: getMethod puts them in headers on a
 * GET with URL-encoded query parameters, and postMethod puts them inside a JSON envelope. Each
 * call creates its own client, closes it through closeHttp, and reports every failure as a checked
 * Exception that wraps the cause.
 */
package com.belbelio.pos.onlinepay.armpay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.PackageHead;
import com.belbelio.common.model.Page;
import com.belbelio.pos.login.User;
import com.belbelio.pos.print.pop.PopData;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class HttpClientUtils {

    /**
     * Shared static logger; every catch block logs the cause here before rethrowing it wrapped.
     */
    private static Logger LOG = LogManager.getLogger(HttpClientUtils.class);

    /**
     * get 方式请求
     */
    public static String getMethod(String serviceApi,
                                   Map<String, String> paramsMap) throws Exception {
        // Declared outside the try so the finally block can close whatever was opened; either may
        // still be null if the failure came first, and closeHttp tolerates that.
        CloseableHttpResponse response = null;
        CloseableHttpClient httpclient = null;

        try {
            httpclient = HttpClients.createDefault();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Every map entry becomes one form pair; a null map throws NullPointerException, which
            // the last catch rewraps as a checked Exception.
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            // The pairs are encoded as UTF-8 form text, for example pageNo=1&pageSize=1, and that
            // text is reused as the query string; pair order follows the map's iteration order,
            // and an empty map leaves the URL ending in a bare question mark.
            String paramStr = EntityUtils.toString(new UrlEncodedFormEntity(params, Consts.UTF_8));
            // The operator must be present before the request is built because its login name and
            // password become headers below.
            User user = (User) Global.getContext("currentUser");
            if (null == user){
                throw new RuntimeException("当前操作员不存在");
            }
            String presetUri = Global.getPosConfigEnv("pos.http.config", "pos.http.remote.ip", "");
            if (StringUtils.isNullOrEmpty(presetUri)) {
                throw new RuntimeException("远程访问的地址配置不存在或为空");
            }
            // The API name is appended with no separator, so the configured base must already end
            // where the name begins, for example with a slash.
            String url = presetUri + serviceApi;
            HttpGet getRequest = new HttpGet(url + "?" + paramStr);

            getRequest.addHeader("accept", "application/json");
            getRequest.addHeader("appchannel", "4");
            getRequest.addHeader("operid", user.getLoginName());
            getRequest.addHeader("operpwd", user.getUnEncryptPwd());
            getRequest.addHeader("serviceapi", serviceApi);
            getRequest.addHeader("authtype", "1");

            // Fallbacks in seconds, kept when the configured values are not plain digit strings.
            int socketTimeout = 60;
            int connectTimeout = 180;

            String socketTimeoutString = Global.getPosConfigEnv("pos.http.config", "pos.http.request.socketTimeout", "60");
            String connectTimeoutString = Global.getPosConfigEnv("pos.http.config", "pos.http.request.connectTimeout", "180");
            if (StringUtils.isNumber(socketTimeoutString)) {
                socketTimeout = Integer.parseInt(socketTimeoutString);
            }

            if (StringUtils.isNumber(connectTimeoutString)) {
                connectTimeout = Integer.parseInt(connectTimeoutString);
            }

            // Configured values are seconds and are converted to milliseconds here, so the
            // defaults give a 60000 ms socket timeout and a 180000 ms connect timeout.
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout (socketTimeout*1000).setConnectTimeout(connectTimeout*1000).build();
            getRequest.setConfig(requestConfig);

            response = httpclient.execute(getRequest);

            // Any status other than 200, including other 2xx codes, is treated as an error; this
            // RuntimeException is caught below and rewrapped, so callers only ever see a checked
            // Exception.
            if (response.getStatusLine().getStatusCode() != 200) {

                throw new RuntimeException("http请求失败,请求地址:"+url+", HTTP error code : " + response.getStatusLine().getStatusCode());
            }

            return EntityUtils.toString(response.getEntity(), "utf-8");

        } catch (ClientProtocolException e) {
            LOG.error("http请求失败,ClientProtocolException异常:",e);
            throw new Exception("http请求失败,ClientProtocolException异常:" + e.getMessage(), e);
        } catch (ConnectException e) {
            LOG.error("请求失败,ConnectException:",e);
            throw new Exception("http请求失败,连接异常:" + e.getMessage(), e);
        } catch (IOException e) {
            LOG.error("请求失败,IOException:",e);
            throw new Exception("http请求失败,IOException异常:" + e.getMessage(), e);
        }catch (Exception e){
            LOG.error("请求失败,IOException:",e);
            throw new Exception("http请求失败,Exception异常:" + e.getMessage(), e);
        }finally {
            closeHttp(response, httpclient);

        }
    }
    /**
     * Closes the response before the client and only logs close failures, so an error here never
     * replaces the returned body or the exception already in flight.
     */
    private static void closeHttp(CloseableHttpResponse response, CloseableHttpClient httpclient) {
        try {
            if(response != null) {
                response.close();
            }
            if(httpclient != null) {
                httpclient.close();
            }
        } catch (Exception e2) {

            LOG.error("关闭http失败,", e2);
        }
    }

    /**
     * 根据提供的服务api调用接口数据
     */
    public static String postMethod(String serviceApi, Object postParam) throws Exception {
        CloseableHttpResponse response = null;
        CloseableHttpClient httpclient = null;
        try {
            User user = (User) Global.getContext("currentUser");
            if (null == user){
                throw new RuntimeException("当前操作员不存在");
            }
            httpclient = HttpClients.createDefault();
            // Here the credentials travel in the JSON envelope rather than in headers: the head
            // carries login name, password, auth type 1 and the API name, and postParam becomes
            // the body.
            BodyContext<Object> postContext = new BodyContext<>();
            PackageHead packageHead = new PackageHead();
            packageHead.setOperId(user.getLoginName());
            packageHead.setOperPwd(user.getUnEncryptPwd());
            packageHead.setAuthType("1");
            packageHead.setServiceApi(serviceApi);
            postContext.setPackageHead(packageHead);
            postContext.setPackageBody(postParam);

            LOG.error("pay gate way 请求参数 =============> {}",JSON.toJSONString(postParam));
            StringEntity postEntity = new StringEntity(JSON.toJSONString(postContext), "UTF-8");

            // The base address comes from a different configuration section than getMethod's, so
            // the two methods can point at different hosts.
            String presetUri = Global.getPosConfigEnv("arm-shop.pay.param", "pos.pay.gateway.url", "");
            if (StringUtils.isNullOrEmpty(presetUri)) {
                throw new RuntimeException("远程访问的地址配置不存在或为空");
            }
            String url = presetUri + serviceApi;
            System.out.println("pay gate way address ============== " + url);
            HttpPost postRequest = new HttpPost(url);
            postRequest.addHeader("accept", "application/json");
            postRequest.setEntity(postEntity);
            // Both timeouts are fixed at 300000 ms, five minutes, and are not read from
            // configuration.
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(300000).setConnectTimeout(300000).build();
            postRequest.setConfig(requestConfig);
            response = httpclient.execute(postRequest);

            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception("http请求失败,请求地址:"+url+", HTTP error code : " + response.getStatusLine().getStatusCode());
            }
            // The raw body is logged and returned as is; parsing the envelope is left to the
            // caller.
            String strResponse = EntityUtils.toString(response.getEntity(), "utf-8");
            LOG.error("pay gate way 返回参数=============> {}",strResponse);
            return strResponse;
        } catch (ClientProtocolException e) {
            LOG.error("http请求失败,ClientProtocolException异常:",e);
            throw new Exception("http请求失败,ClientProtocolException异常:" + e.getMessage(), e);
        } catch (ConnectException e) {
            LOG.error("请求失败,ConnectException:",e);
            throw new Exception("http请求失败,连接异常:" + e.getMessage(), e);
        } catch (IOException e) {
            LOG.error("请求失败,IOException:",e);
            throw new Exception("http请求失败,IOException异常:" + e.getMessage(), e);
        } catch (Exception e){
            LOG.error("请求失败,Exception:",e);
            throw new Exception("http请求失败,IOException异常:" + e.getMessage(), e);
        }finally {
            closeHttp(response, httpclient);

        }
    }

    /**
     * Sample call that fetches one page of PopData for an importNo through getMethod, so it needs
     * the same current user and remote address configuration.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("pageNo", "1");
        paramsMap.put("pageSize", "1");
        paramsMap.put("importNo", "2017082215180029");
        String responseString = HttpClientUtils.getMethod("getPopDataPage", paramsMap);

        BodyContext<Page<PopData>> bodyContext = JSON.parseObject(responseString,
                new TypeReference<BodyContext<Page<PopData>>>() {
                });
        // The package body is turned back into JSON and parsed again with an explicit
        // Page<PopData> type, which gives the loop below a typed list.
        Page<PopData> page = JSON.parseObject(JSON.toJSONString(bodyContext.getPackageBody()), new TypeReference<Page<PopData>>() {
        });
        for (PopData pop : page.getList()) {
            System.out.println(pop.getGoodsName());
        }
    }

}
