/*
 * Services of the back office stand-in that the start and the login call: system/info
 * (Global.getLoginFlag) and the admin login (LoginControl.loginArm).
 */
package standin.arm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.PackageHead;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.Cryptos;
import com.belbelio.pos.login.User;

import java.util.HashMap;
import java.util.Map;

import standin.ArmHttpServer;

public class StartServices {

	private static final String CUSTOMER_MESSAGE = "服务已经到期不能继续提供服务，请续费";

	public static void register(ArmHttpServer server) {
		server.register("system/info", StartServices::systemInfo);
		server.register("login", StartServices::login);
	}

	/**
	 * The service state of the back office: it has expired, so it always forbids the login with
	 * its message, which Global.checkMachineDate reports.
	 */
	private static Object systemInfo(ArmHttpServer.Request request) {
		Map<String, Object> body = new HashMap<>();
		body.put("forbidLoginFlag", true);
		body.put("customerMessage", CUSTOMER_MESSAGE);
		return body;
	}

	/**
	 * The admin login (postArmMethod posts username and the plain password): the ARM user of that
	 * login name whose stored password decrypts to it. Answers {"success","info","data"} with the
	 * user, less its password, as data (LoginControl.loginArm), and the packageHead that
	 * postArmMethod reads its return code from.
	 */
	private static Object login(ArmHttpServer.Request request) throws Exception {
		String username = request.param("username");
		String password = request.param("password");
		User user = DataBaseHelper.queryOne(request.db(), User.class, "user.query.loginName", username, username);
		Map<String, Object> reply = new HashMap<>();
		PackageHead head = new PackageHead();
		reply.put("packageHead", head);
		if (null == user || null == password || !password.equals(Cryptos.decrypt(user.getPassword(), user.getLoginName()))) {
			head.setReturnCode(BodyContext.FAILRET);
			head.setReturnMsg("用户名或密码错误");
			reply.put("success", false);
			reply.put("info", head.getReturnMsg());
		} else {
			head.setReturnCode(BodyContext.SUCCESSRET);
			head.setReturnMsg("登录成功");
			JSONObject data = (JSONObject) JSON.toJSON(user);
			data.remove("password");
			reply.put("success", true);
			reply.put("info", head.getReturnMsg());
			reply.put("data", data);
		}
		return ArmHttpServer.raw(reply);
	}
}
