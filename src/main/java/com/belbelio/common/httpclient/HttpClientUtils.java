/*
 * Sends requests to a remote service whose base address comes from the POS configuration, and
 * returns the raw response body as a string. getMethod sends form-encoded query parameters and
 * puts the operator's credentials in headers. postMethod wraps its payload in a BodyContext whose
 * PackageHead carries the same credentials. postArmMethod posts a plain login map to an address
 * built by swapping "camel" for "admin". All three parse the reply as a BodyContext; when
 * resetUser recognises the return code and reloads the current user from the database, they close
 * their connection and call themselves once more, guarded by the shared IS_CONTINUE flag.
 */
package com.belbelio.common.httpclient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.model.Page;
import com.belbelio.common.utils.Cryptos;
import com.belbelio.pos.login.User;
import com.belbelio.pos.print.pop.PopData;

import java.io.IOException;
import java.net.ConnectException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class HttpClientUtils {

	private static Logger LOG = LogManager.getLogger(HttpClientUtils.class);
	
	/**
	 * Shared by getMethod, postMethod and postArmMethod. It is cleared just before a recursive
	 * retry so the nested call cannot retry again, and every finally block sets it back to true.
	 */
	private static Boolean IS_CONTINUE = true; // 是否允许在权限过期后刷新用户信息并重试一次,请求结束后复位
	
	/**
	 * GET请求
	 * @param serviceApi api地址
	 * @param paramsMap 参数集合
	 * @throws Exception 
	 */
	public static String getMethod(String serviceApi,
			Map<String, String> paramsMap) throws Exception {
		// Both resources start as null so that the finally block and closeHttp can tell whether
		// they were ever opened.
		CloseableHttpResponse response = null;
		CloseableHttpClient httpclient = null;
		try {
			httpclient = HttpClients.createDefault();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if(null != paramsMap){
				for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
					params.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));
				}
			}
			
			// Encodes the pairs as UTF-8 form data, in map iteration order; for example pageNo=1
			// and pageSize=1 become "pageNo=1&pageSize=1". A null or empty map yields an empty
			// string, so the URL ends in a bare "?".
			String paramStr = EntityUtils.toString(new UrlEncodedFormEntity(
					params, Consts.UTF_8));
			
			// GET requires a logged-in operator in the global context, unlike postMethod, which
			// falls back to a placeholder user.
			User user = (User) Global.getContext("currentUser");
	        if(null == user){
	        	throw new RuntimeException("当前操作员不存在");
	    	}
	        
	        String presetUri = Global.getPosConfigEnv("pos.http.config", "pos.http.remote.ip", "");
			if (StringUtils.isNullOrEmpty(presetUri)) {
				throw new RuntimeException("远程访问的地址配置不存在或为空");
			}
			// The API path is appended directly to the configured prefix, so any separating slash
			// must already be in one of them.
			String url = presetUri+serviceApi;
			
			HttpGet getRequest = new HttpGet(url + "?" + paramStr);
			getRequest.addHeader("accept", "application/json");
			
			getRequest.addHeader("appchannel", "4");						  //渠道
			getRequest.addHeader("operid", user.getLoginName());              //操作员
			getRequest.addHeader("operpwd", user.getUnEncryptPwd());          //密码
			getRequest.addHeader("serviceapi", serviceApi);			          //服务地址
			getRequest.addHeader("authtype", "1");                            //权限
			
			// 请求和传输超时时间
			RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(5 * 60 * 1000)
					.setConnectTimeout(5 * 60 * 1000).build();
			// Both timeouts here are fixed at 5 * 60 * 1000 = 300000 ms and ignore the
			// configurable values used by the POST methods.
			getRequest.setConfig(requestConfig);
			response = httpclient.execute(getRequest);
			
			// Any status other than exactly 200, including other 2xx codes, counts as failure.
			// This RuntimeException is rewrapped by the generic catch below.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new RuntimeException("http请求失败,请求地址:"+url+", HTTP error code : "
						+ response.getStatusLine().getStatusCode());
			}

			String result = EntityUtils.toString(response.getEntity(), "utf-8");
			
			// 如果权限过期,会重新获取一次用户信息,然后尝试请求
			try {
				// The body is parsed only to read packageHead.returnCode. A reply that is not a
				// BodyContext, or has no head, throws and is logged by the catch below, and the
				// raw text is still returned.
				BodyContext<Map<String,String>> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Map<String,String>>>(){});
				if(IS_CONTINUE && resetUser(pkg.getPackageHead().getReturnCode())){
					// Resources are closed before recursing so the retry opens fresh ones, and the
					// nested call reads the refreshed user from the context. If the nested call
					// throws, the catch below logs it and the first response is returned.
					closeHttp(response, httpclient);
					IS_CONTINUE = false;
					result = getMethod(serviceApi,paramsMap);
				}
			}catch(Exception ee){
				LOG.error("http请求返回参数解析失败:",ee);
			}
			
			return result;

		} catch (ClientProtocolException e) {
			LOG.error("http请求失败,ClientProtocolException异常:",e);
			throw new Exception("http请求失败,ClientProtocolException异常:"+e.getMessage(),e);
		} catch (ConnectException e) {
			// This handler sits before the IOException one because ConnectException is a subclass
			// of it and would otherwise be unreachable.
			LOG.error("请求失败,ConnectException:",e);
			throw new Exception("http请求失败,连接异常:"+e.getMessage(),e);
		} catch (IOException e) {
			LOG.error("请求失败,IOException:",e);
			throw new Exception("http请求失败,IOException异常:"+e.getMessage(),e);
		} catch (Exception e) {
			// Also catches the RuntimeExceptions thrown above for a missing user, a missing
			// address or a non-200 status, and wraps them in a checked Exception.
			LOG.error("请求失败,IOException:",e);
			throw new Exception("http请求失败,Exception异常:"+e.getMessage(),e);
		} finally {
			// 释放资源
			closeHttp(response,httpclient);
			// Runs after the nested retry's own finally as well, so the flag is true again once
			// the outermost call ends.
			IS_CONTINUE = true;
		}
	}
	
	/**
	 * 关闭httpclient资源
	 */
	private static void closeHttp(CloseableHttpResponse response,CloseableHttpClient httpclient){
		// Closes the response before its client and logs failures instead of throwing them, so a
		// close failure never hides the request's own result or exception. Null arguments are
		// skipped.
		try {
			if (response != null)
				response.close();
			if (httpclient != null)
				httpclient.close();
		} catch (Exception e) {
			LOG.error("关闭http失败,",e);
		}
	}

	/**
	 * post 
	 * @throws Exception
	 */
	public static String postMethod(String serviceApi,Object postParam) throws Exception {
		// Passing null for both timeouts makes the full overload read them from configuration.
		return postMethod(serviceApi, postParam, null, null);
	}
	
	/**
	 * POST请求
	 * @param serviceApi api地址
	 * @param postParam 参数
	 * @throws Exception 
	 */
	public static String postMethod(String serviceApi,Object postParam,Integer socketTimeout, Integer connectTimeout) throws Exception {
		
		CloseableHttpResponse response = null;
		CloseableHttpClient httpclient = null;
		User user = null;
		try {
			user = (User) Global.getContext("currentUser");
	        // With no logged-in user, a placeholder user named "virtualUser" is used so the
	        // request can still be sent.
	        if(null == user){
	        	user = new User();
				user.setUnEncryptPwd("virtualUser");
				user.setLoginName("virtualUser");
	    	}
			
			httpclient = HttpClients.createDefault();
			
			// 构造请求参数
			BodyContext<Object> postContext = new BodyContext<Object>();
			
			// 动态生成pakgeHead
			PackageHead packageHead = new PackageHead();
			packageHead.setOperId(user.getLoginName()); //操作员
			packageHead.setOperPwd(user.getUnEncryptPwd()); //操作密码
			packageHead.setAuthType("1");							//权限校验
			packageHead.setServiceApi(serviceApi); 					//服务地址

			// The request body is a JSON object with packageHead and packageBody, and postParam is
			// serialised by fastjson as the body.
			postContext.setPackageHead(packageHead);
			postContext.setPackageBody(postParam);
			
			StringEntity postEntity = new StringEntity(JSON.toJSONString(postContext), ContentType.APPLICATION_JSON);
			
			String presetUri = Global.getPosConfigEnv("pos.http.config", "pos.http.remote.ip", "");
			if (StringUtils.isNullOrEmpty(presetUri)) {
				throw new RuntimeException("远程访问的地址配置不存在或为空");
			}
			String url = presetUri+serviceApi;
			
			HttpPost postRequest = new HttpPost(url);
			postRequest.addHeader("accept", "application/json");
			postRequest.addHeader("Content-Type", "application/json;charset=UTF-8");
			
			postRequest.setEntity(postEntity);

			// Timeouts are given in seconds. A null socketTimeout takes the configured value if it
			// is numeric, or else 60; for example, a configured "30" gives 30 * 1000 = 30000 ms,
			// while "abc" keeps 60 and gives 60000 ms.
			if (null == socketTimeout) {
				socketTimeout = 60;
				String socketTimeoutString = Global.getPosConfigEnv("pos.http.config", "pos.http.request.socketTimeout", "60");
				if (StringUtils.isNumber(socketTimeoutString)) {
					socketTimeout = Integer.parseInt(socketTimeoutString);
				}
			}
			// The connect timeout follows the same rule with a default of 180 seconds, which is
			// 180000 ms.
			if (null == connectTimeout) {
				connectTimeout = 180;
				String connectTimeoutString = Global.getPosConfigEnv("pos.http.config", "pos.http.request.connectTimeout", "180");
				if (StringUtils.isNumber(connectTimeoutString)) {
					connectTimeout = Integer.parseInt(connectTimeoutString);
				}
			}
			
			// 配置请求的超时设置
			RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(socketTimeout * 1000).setConnectTimeout(connectTimeout * 1000).build();
            postRequest.setConfig(requestConfig);
            
			response = httpclient.execute(postRequest);

			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception("http请求失败,请求地址:" + url + ", HTTP error code : " + response.getStatusLine().getStatusCode());
			}

			String result = EntityUtils.toString(response.getEntity(), "utf-8");
			// An empty body is returned at once, skipping the return-code check and the retry.
			if(StringUtils.isNullOrEmpty(result)){
				return result;
			}

			// 如果权限过期,会重新获取一次用户信息,然后尝试请求
			try {
				BodyContext<Object> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Object>>(){});
				if(IS_CONTINUE && resetUser(pkg.getPackageHead().getReturnCode())){
					closeHttp(response, httpclient);
					IS_CONTINUE = false;
					// The retry uses the two-argument overload, so its timeouts come from
					// configuration rather than from the values passed to this call.
					result = postMethod(serviceApi,postParam);
				}
			}catch(Exception ee){
				LOG.error("http请求返回参数解析失败:",ee);
			}
			
			return result;

		} catch (ClientProtocolException e) {
			LOG.error("http请求失败,ClientProtocolException异常:",e);
			throw new Exception("http请求失败,ClientProtocolException异常:"+e.getMessage(),e);
		}catch (ConnectException e) {
			LOG.error("请求失败,ConnectException:",e);
			// Connection and I/O failures are rethrown with fixed user-facing messages and without
			// the original cause, so the details appear only in the log.
			throw new Exception("http请求失败,网络连接异常,请稍后重试");
		} catch (IOException e) {
			LOG.error("请求失败,IOException:",e);
			throw new Exception("http请求失败,请检查网络");
		} catch (Exception e) {
			LOG.error("请求失败,Exception:",e);
			throw new Exception("http请求失败,Exception异常:"+e.getMessage(),e);
		} finally {
			// 释放资源
			closeHttp(response,httpclient);
			IS_CONTINUE = true;
		}
	}
	
	/**
	 * 返回码表示权限过期时,按当前用户id重新查询用户信息并放入上下文
	 */
	private static boolean resetUser(String result){
		boolean flag = false;
		// Only this exact return code triggers a reload. Any other code, a null code, or no
		// current user returns false without touching the database.
		if("108200100016".equals(result)){
			User u = (User) Global.getContext("currentUser");
			if(null != u){
				Connection mySqlConn = null;
				try {
					mySqlConn = DataBaseHelper.getMysqlConn();
					// Looks the user up again by the id of the current context user, so the fresh
					// record replaces the credentials held in the context.
					User user = DataBaseHelper.queryOne(mySqlConn, User.class, "userInfomation.query", new Object[]{u.getId()});
					if(null != user){
						// The stored password is decrypted with the login name as key, giving the
						// plain value that the request methods send.
						String unEncryptPwd = Cryptos.decrypt(user.getPassword(),user.getLoginName());
						user.setUnEncryptPwd(unEncryptPwd);
						Global.putContex("currentUser", user);
						flag = true;
					}
				} catch (Exception e) {
					// Any database or decryption failure is logged and leaves flag false, so the
					// caller returns the original response.
					LOG.error("获取远程user数据失败 userId="+u.getId(),e);
				} finally {
					// The connection is closed on every path, including when it was never
					// obtained.
					DataBaseHelper.closeWithoutException(mySqlConn);
				}
			}
		}  
		return flag;
	}

	
	public static boolean isHoliday(String date) throws Exception{
		boolean flag = false;
		// The date string is appended to the configured prefix unchanged, so its format must match
		// what that endpoint expects.
		String preUrl = Global.getPosConfigEnv("pos.http.config", "pos.http.holidayUrl", "https://holiday-service.example/api/holiday/day/");
		String httpUrl = preUrl+date;
		CloseableHttpClient client = HttpClients.createDefault();
		CloseableHttpResponse response = null;
		HttpGet get = new HttpGet(httpUrl);
		try{
			response = client.execute(get);
			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity, "UTF-8");
			Map map = JSON.parseObject(result,Map.class);
			// Returns true only when success is "true" and the data map holds the value "2" under
			// the same date key. The HTTP status code is not checked.
			if("true".equals(String.valueOf(map.get("success")))){
				Map data = (Map) map.get("data");
				if (null != data && "2".equals(data.get(date))) {
					flag = true;
				}
			}
		}catch(ClientProtocolException e){
			LOG.error("请求失败,IOException:",e);
			throw new Exception("http请求失败,ClientProtocolException:"+e.getMessage(),e);
		} catch(IOException e){
			LOG.error("请求失败,IOException:",e);
			throw new Exception("http请求失败,IOException:"+e.getMessage(),e);
		}finally{
			// Closes the response and the client even when the call or the parsing fails.
			closeHttp(response, client);
		}
		return flag;
	}
	/**
	 * A sample run of getMethod. It needs a current user and a configured remote address in
	 * Global, otherwise getMethod throws.
	 */
	public static void main(String[] args) throws Exception {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("pageNo","1");
		paramsMap.put("pageSize", "1");
		paramsMap.put("importNo", "2017082215180029");
		String responseString = 
				HttpClientUtils
				.getMethod("getPopDataPage", paramsMap);	
		BodyContext<Page<PopData>> body = JSON.parseObject(responseString,
				new TypeReference<BodyContext<Page<PopData>>>() {
				});
		// The body is serialised and parsed again so that its contents become a typed
		// Page<PopData> that can be iterated.
		Page<PopData> page = JSON.parseObject(JSON.toJSONString(body
				.getPackageBody()), new TypeReference<Page<PopData>>() {
		});
		for(PopData pop : page.getList()){
			System.out.println(pop.getGoodsName());
		}
	}
	/**
	 * admin接口 请求
	 * @param serviceApi
	 * @throws Exception
	 */
	public static String postArmMethod(String serviceApi) throws Exception {
		
		CloseableHttpResponse response = null;
		CloseableHttpClient httpclient = null;
		try {
			User user = (User) Global.getContext("currentUser");
	        if(null == user){
	        	throw new RuntimeException("当前操作员不存在");
	    	}
			httpclient = HttpClients.createDefault();
			
			// 构造请求参数
			Map<String,Object> InParamMap = new HashMap<>();
			
			// Credentials are sent as a plain JSON map rather than a BodyContext, with an empty
			// mobileCaptcha.
			InParamMap.put("password", user.getUnEncryptPwd());
			InParamMap.put("username", user.getLoginName());
			InParamMap.put("mobileCaptcha", "");

			StringEntity postEntity = new StringEntity(JSON.toJSONString(InParamMap), ContentType.APPLICATION_JSON);
			
			String presetUri = Global.getPosConfigEnv("pos.http.config", "pos.http.remote.ip", "");
			if (StringUtils.isNullOrEmpty(presetUri)) {
				throw new RuntimeException("远程访问的地址配置不存在或为空");
			}
			// String.replace swaps every occurrence of "camel" in the configured address for
			// "admin", so the same setting serves both services. An address without "camel" is
			// used unchanged.
			String url = presetUri.replace("camel", "admin")+serviceApi;
			HttpPost postRequest = new HttpPost(url);
			postRequest.addHeader("accept", "application/json");
			postRequest.addHeader("Content-Type", "application/json;charset=UTF-8");
			
			postRequest.setEntity(postEntity);
			// Unlike in postMethod, timeouts here cannot be passed in and always come from
			// configuration, with the same defaults of 60 and 180 seconds.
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
			
			// 配置请求的超时设置
			RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(socketTimeout * 1000).setConnectTimeout(connectTimeout * 1000).build();
            postRequest.setConfig(requestConfig);
            
			response = httpclient.execute(postRequest);

			if (response.getStatusLine().getStatusCode() != 200) {
				
				throw new Exception("http请求失败,请求地址:" + url + ", HTTP error code : " + response.getStatusLine().getStatusCode());
			}

			String result = EntityUtils.toString(response.getEntity(), "utf-8");
			
			// 如果权限过期,会重新获取一次用户信息,然后尝试请求
			try {
				// The reply is still read as a BodyContext for the retry check, even though the
				// request was not sent in that format.
				BodyContext<Object> pkg = JSON.parseObject(result, new TypeReference<BodyContext<Object>>(){});
				if(IS_CONTINUE && resetUser(pkg.getPackageHead().getReturnCode())){
					closeHttp(response, httpclient);
					IS_CONTINUE = false;
					result = postArmMethod(serviceApi);
				}
			}catch(Exception ee){
				LOG.error("http请求返回参数解析失败:",ee);
			}
			return result;

		} catch (ClientProtocolException e) {
			LOG.error("http请求失败,ClientProtocolException异常:",e);
			throw new Exception("http请求失败,ClientProtocolException异常:"+e.getMessage(),e);
		}catch (ConnectException e) {
			LOG.error("请求失败,ConnectException:",e);
			throw new Exception("http请求失败,连接异常:"+e.getMessage(),e);
		} catch (IOException e) {
			LOG.error("请求失败,IOException:",e);
			throw new Exception("http请求失败,IOException异常:"+e.getMessage(),e);
		} catch (Exception e) {
			LOG.error("请求失败,Exception:",e);
			throw new Exception("http请求失败,IOException异常:"+e.getMessage(),e);
		} finally {
			// 释放资源
			closeHttp(response,httpclient);
			IS_CONTINUE = true;
		}
	}
}
