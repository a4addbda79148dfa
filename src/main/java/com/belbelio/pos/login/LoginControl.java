/*
 * Handles sign-in, terminal registration and the lookups behind the point-of-sale screens, and
 * answers each request with a fastjson string built by JsonResultFactory. Login and authentication
 * read the local H2 database first and fall back to the MySQL server. Records found on the server
 * are copied into H2, so the next sign-in can work from local data. Registration rebuilds the
 * local office config, user and token tables and binds this terminal's MAC address to a shop. That
 * produces the pos.code, pos.macId and pos.shopId values that login later compares with the Global
 * context. Most other queries need login or registration to have stored a User under currentUser
 * in Global first, and some cache their results there too.
 */
package com.belbelio.pos.login;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysUserToken;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.common.utils.jsonresult.JsonResultSuccess;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsLogisticsCodeUtils;
import com.belbelio.pos.memberjoint.MsMemberJointUtils;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.pos.datasyn.DataSynForPos;
import com.pos.datasyn.SynTableConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * All members are static and share state only through Global's context maps. Most public entry
 * points catch their own database errors, log them and return an error JSON string instead of
 * throwing. A missing record is usually reported as a success with null data, so callers must
 * check the data as well as the result flag.
 */
public class LoginControl {

	private static Logger LOG = LogManager.getLogger(LoginControl.class);
	
	/**
	 * 鉴权方法
	 * @param codeName
	 * @param authType
	 * @return
	 */
	public static String authUser(String codeName, String authType) {

		Connection conn = null;
		try {
			// Only the posRegister flow reads the server; every other authType checks the local H2
			// copy. authType must be non-null: equals is called on it, and the resulting exception
			// is not a SQLException, so it leaves the method.
			if (authType.equals("posRegister")) {
				conn = DataBaseHelper.getMysqlConn();
			} else {
				conn = DataBaseHelper.getLocalH2DBConn();
			}
			// The same codeName fills both placeholders of the statement, so one input can match
			// either of the two values the statement compares it with.
			User user = DataBaseHelper.queryOne(conn, User.class, "userInfomationAuth.query", new Object[] {codeName, codeName});
			if(user!=null){
				Shop shop = DataBaseHelper.queryOne(conn, Shop.class, "shop.query", new Object[] {user.getOfficeId()});
                // A shop row with a blank id counts as no shop and yields 已闭店. For a found shop, a
                // trimmed del_flag of 1 (so " 1" also matches) yields 门店不存在, and anything else
                // lets the user through.
                if(null != shop && !StringUtils.isNullOrEmpty(shop.getId())) {
                    if ("1".equals(shop.getDelFlag().trim())) {
                        return JSON.toJSONString(JsonResultFactory.error("门店不存在", null));
                    }
                    return JSON.toJSONString(JsonResultFactory.success("用户存在", user));
                }else{
                    return JSON.toJSONString(JsonResultFactory.error("已闭店", null));
                }


			}else{
				return JSON.toJSONString(JsonResultFactory.error("鉴权失败", null));
			}
		} catch (SQLException e) {
			// Nothing is written in this method, so the rollbacks here and in finally only end the
			// open transaction before DbUtils.close releases the connection.
			if (null != conn) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			LOG.error("鉴权失败：" + codeName, e);
			return JSON.toJSONString(JsonResultFactory.error("鉴权失败，请检查密码"));
		} finally {
			try {
				if (null != conn) {
					conn.rollback();
				}

				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * The parameters are used as follows. enPassWord is compared verbatim with the stored
	 * password. password is only kept on the session user as its unencrypted form. authType login
	 * decides whether currentUser is set and extra data is loaded. isCashier turns on the
	 * user-type gate. The H2 connection and a lazily opened MySQL connection are both committed on
	 * success and closed in finally.
	 */
	public static String login(String username, String password, String enPassWord, String authType,boolean isCashier){
		Connection conn = null;
        Connection mysqlConn = null;
        boolean synFlag = false;
		List<String> macList;
        try{
    		// MAC collection runs before any database work, and a failure refuses the login
    		// outright, because the list is needed later to match the registered pos.macId. Its
    		// toString form is also published in Global as macList.
    		macList = PosUtils.getAllMac();
    		Global.putContex("macList",macList.toString());
        }catch(Exception e){
            LOG.error("获取本地mac地址失败:",e);
            return JSON.toJSONString(JsonResultFactory.error("获取本地mac地址失败！"));
        }

		try {
			conn = DataBaseHelper.getLocalH2DBConn();
			// Comma-separated allow list of user types, defaulting to ALL. It is read once here
			// and applied only when isCashier is true.
			String userType = Global.getPosProperties("shop_login_user_type", "ALL");

			//默认先从h2数据库去获取用户
			User user = DataBaseHelper.queryOne(conn, User.class, "user.query.loginName",new Object[] { username, username });
			// A local user with an empty shop code means the shop row is missing locally, so
			// synShopInfo copies it from the server. The user is then read again so the second
			// lookup runs with the shop row present. If the server has no shop either, login stops
			// with a hint to use a shop account.
			if(user != null && (null == user.getShopCode() || user.getShopCode().isEmpty())){
				mysqlConn = DataBaseHelper.getMysqlConn();
				Shop shop = synShopInfo(conn,mysqlConn,user.getOfficeId());
				if(null == shop || null == shop.getId()){
					return JSON.toJSONString(JsonResultFactory.error("请检查当前用户是否为门店用户",null));
				}
				user = DataBaseHelper.queryOne(conn, User.class, "user.query.loginName",new Object[] { username, username });
			}
			// The server is asked when the user is unknown locally or when the given encrypted
			// password differs from the stored one, which covers passwords changed on the server.
			// A remote user found there replaces the local one and sets synFlag, so it is written
			// back to H2 further down. A failed remote query is only logged, and user keeps its
			// previous value.
			if (user == null || (enPassWord != null && user != null && !enPassWord.equals(user.getPassword()))){
				try{
					//从远端服务器查询出用户数据，同步到pos终端
					if(null == mysqlConn){
						mysqlConn = DataBaseHelper.getMysqlConn();
					}
					User userRemote = DataBaseHelper.queryOne(mysqlConn,User.class,"user.query.loginName",new Object[] {username, username});
					if(userRemote != null){
						synFlag = true;
						user = userRemote;
					}
				}catch(SQLException e){
					LOG.error("user.userRemote",e);
				}
			}
			// The shop status check always goes to the server. A deleted shop (del_flag 1) or a
			// missing one ends the login. A SQLException here is only logged and login continues,
			// so a terminal that cannot reach the server can still sign in from local data.
			if (null != user) {
			    try{
                    if(null == mysqlConn){
                        mysqlConn = DataBaseHelper.getMysqlConn();
                    }
                    Shop shop = DataBaseHelper.queryOne(mysqlConn, Shop.class, "shop.query", new Object[] {user.getOfficeId()});
                    if(null != shop && !StringUtils.isNullOrEmpty(shop.getId())){
                        if ("1".equals(shop.getDelFlag().trim())) {
                            return JSON.toJSONString(JsonResultFactory.error("门店不存在", null));
                        }
                    }else{
                        return JSON.toJSONString(JsonResultFactory.error("已闭店", null));
                    }
                }catch(SQLException e){
                    LOG.error("shop.query",e);
                }
			}
			if (null != user) {
			    // Only users bound to a shop may sign in. The check runs after any remote
			    // replacement, so it applies to whichever record won.
			    if(null == user.getShopCode() || user.getShopCode().isEmpty()){
                    LOG.error("user.getShopCode is empty:" + user.getLoginName());
                    return JSON.toJSONString(JsonResultFactory.error("请使用门店操作员登录!!!"));
                }
				// The machine id and pos.shopId come from the registration kept in Global. If
				// either is empty, the terminal counts as unregistered and the final else branch
				// asks for re-registration.
				String posCode = Global.getMachineId();
				String officeId = (String)Global.getContext("pos.shopId");
				if(!StringUtils.isNullOrEmpty(posCode) && !StringUtils.isNullOrEmpty(officeId)){
                    // 门店的收银码需要是数值类型的
				    if (!isNumeric(posCode)){
                        return JSON.toJSONString(JsonResultFactory.error("非法的门店注册码:注册码应由数字组成！"));
                    }
				    //判断登录的用户的门店id是否与注册收银码的门店Id一致
					if(!officeId.equals(user.getOfficeId())){
					    return JSON.toJSONString(JsonResultFactory.error("操作员【" + user.getName() + "】不属于该门店，不能登录本机器POS收银"));
                    }
					boolean isMac = false;
					//判断登录收银是否与注册是在同一台机器
	                for(String mac : macList) {
	            		if(mac.equals((String)Global.getContext("pos.macId"))){
	            			isMac = true;
	            		}
	            	}
	                // The MAC match is enforced only when Global.networkCheck() is true, so an
	                // offline terminal skips it. The shop-id check below still runs in both cases.
	                if(Global.networkCheck() && !isMac){
					    return JSON.toJSONString(JsonResultFactory.error("非法的登录机器:机器地址注册地址不符合！"));
	                }
	                // Unlike the office check above, this compares user.getShopId() with
	                // pos.shopId. A null shop id throws here, and the generic catch turns that
	                // into 登录失败.
	                if(!user.getShopId().equals((String)Global.getContext("pos.shopId"))){
	                	return JSON.toJSONString(JsonResultFactory.error("非法的登录机器:机器地址注册门店不匹配！"));
	                }
                    // A user fetched from the server is written to H2 together with the shop's
                    // token links before the commits below. The next offline login then finds the
                    // same password and permissions locally.
                    if(synFlag){
                        //同步用户信息
                        SyncUser(conn, user);
                        //同步token信息
                        SyncUserToken(conn,mysqlConn,user.getId(),user.getOfficeId());
                    }
                    // Only a real login publishes the user as currentUser, with the clear-text
                    // password attached. Other authTypes validate the operator without changing
                    // the session user.
                    if (authType.equals("login")){
                        user.setUnEncryptPwd(password);
                        Global.putContex("currentUser", user);
    				}
					Global.initGlobalCfg();
                    //判断收银员身份 不为配置收银员拒绝登陆
                    if(isCashier){
                        // The gate passes when the list equals ALL or contains the user's type as
                        // a substring. With 2,3,4 configured, a type 3 user passes and a type 10
                        // user is refused.
                        if (!userType.contains(user.getUserType()) && !userType.equals("ALL")) {
                            return JSON.toJSONString(JsonResultFactory.error("您的账号不允许在POS登录,请使用POS收银账号登录"));
                        }
                    }

					delTmpGoodsNumber(conn);
                    // These commits make the H2 writes from SyncUser and SyncUserToken durable. If
                    // a commit throws, the catch below reports 登录失败 even though every check
                    // passed.
                    if(null != mysqlConn){
                        mysqlConn.commit();
                    }
					if (null != conn){
                        conn.commit();
                    }
					//查询用户小程序新客营销数据
	            	if(Global.networkCheck()) {
						if("login".equalsIgnoreCase(authType)){
							MsMemberJointUtils.storeMemberJointData(user.getOfficeId());
							//查询本公司的logo
							MsMemberUtils.getCompanyRootLogo();
							GoodsLogisticsCodeUtils.initSrmBrandConfig();
							GoodsBaseUtils.initGrpChannelRelationList();
						}else{
							LOG.error("authType is "+authType+",不查询小程序新客活动数据 ，不加载公司logo，不校验pos.macId");
						}
					}else{
						LOG.error("networkCheck is false,不查询小程序新客活动数据 ，不加载公司logo，不校验pos.macId");
	            	}
					return JSON.toJSONString(JsonResultFactory.success("查询到操作员信息" + username, user));
				}else{
					return JSON.toJSONString(JsonResultFactory.error("门店注册码或者门店ID不存在,请重新注册"));
				}
			} else {
				// An unknown username gives a success result with null data rather than an error,
				// so the caller must inspect the data field.
				return JSON.toJSONString(JsonResultFactory.success("未查询到操作员信息" + username, null));
			}
		} catch (SQLException e) {
			// Both catches return 登录失败 and differ only in the log text. finally closes both
			// connections without rolling back.
			LOG.error("user.userRemot----",e);
			return JSON.toJSONString(JsonResultFactory.error("登录失败"));
		} catch (Exception e) {
            LOG.error("login----",e);
            return JSON.toJSONString(JsonResultFactory.error("登录失败"));
        } finally {
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
            try {
                DbUtils.close(mysqlConn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
		}
	}
	
	/**
	 * 查询操作员信息
	 * @param id
	 * @return
	 */
	public static String queryUser(String id){
		Connection conn = null;
		try{
			conn = DataBaseHelper.getLocalH2DBConn();
			// Reads only the local H2 copy, by id. A missing user gives a success result with null
			// data.
			User user = DataBaseHelper.queryOne(conn, User.class, "userInfomation.query", new Object[] {id});
			if(user!=null){
				return JSON.toJSONString(JsonResultFactory.success("查询到操作员信息", user));
			}else{
				return JSON.toJSONString(JsonResultFactory.success("未查询到操作员信息", null));
			}
		} catch (SQLException e) {
			LOG.error("查询失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询操作员信息失败"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}
	
	/**
	 * 查询营业员
	 * @return
	 */
	public static String queryGuider(String guiderCode){
		Connection conn = null;
		try{
			// currentUser must already be set by login or registration. Otherwise getOfficeId
			// throws a NullPointerException, which this method does not catch.
			User currentUser = (User)Global.getContext("currentUser");
			conn = DataBaseHelper.getLocalH2DBConn();
			String officeId = currentUser.getOfficeId();
			// 查询ALL标识，默认all
			if (StringUtils.isNullOrEmpty(guiderCode)) {
				guiderCode = "ALL";
			} else if ("ALL_GUIDE_SHOW".equals(guiderCode)) {
				guiderCode = "ALL";
				if ("true".equals(Global.getPosProperties("pos.guide.allshop"))){
					officeId = "ALL";
				}
			} else {
				guiderCode = "%"+guiderCode+"%";
				if("true".equals(Global.getPosProperties("pos.guide.allshop"))){
					officeId = "ALL";
				}
			}
			// The cache key joins shop and code: office S1 with input 12 gives S1Guider%12%, or
			// ALLGuider%12% when pos.guide.allshop is true. A cached non-empty list is returned
			// without touching the database.
			String guiderKey = officeId + "Guider" + guiderCode;
			List<User> userGuider = (List<User>)Global.getGuiderContext(guiderKey);
			if(null != userGuider && !userGuider.isEmpty()){
                return JSON.toJSONString(JsonResultFactory.success("查询营业员成功",userGuider));
            }
			// 营业员类型
			String posGuideType = Global.getPosProperties("pos.guide.type","10,11,2,3,4,7,8,9");
			// 根据","解析配置参数
			List<String> list = Arrays.asList(posGuideType.split(","));
			// 将参数集 解析到参数集合中
			StringBuilder sb = new StringBuilder(" user_type in (");
			// The default 10,11,2,3,4,7,8,9 becomes user_type in
			// ('10','11','2','3','4','7','8','9'), which replaces the {0} marker of the
			// userGuider.query text.
			for (int i = 0; i < list.size(); i++) {
				// 第一个入参直接添加'value'
				// 后面入参传入时添加',' 如：',value2'或者',value3'
				if (i != 0) {
					sb.append(",");
				}
				sb.append("'").append(list.get(i)).append("'");
			}
			sb.append(") ");
			// The statement text is fetched and edited as a string, so the type list is inlined
			// while the shop and code stay bound parameters.
			String sqlContainer = DataBaseHelper.getSql("userGuider.query");
			// 参数替换
			sqlContainer = sqlContainer.replace("{0}", sb.toString());
			// Bind order: office id twice, then the code three times.
			Object[] cond =new Object[]{officeId,officeId,guiderCode,guiderCode,guiderCode};
			userGuider = DataBaseHelper.queryAll(conn, User.class, sqlContainer,cond);
			if (userGuider != null) {
				//查询到营业员信息存入内存
				if(!userGuider.isEmpty()){
				    Global.putGuiderContext(guiderKey,userGuider);
                }
				return JSON.toJSONString(JsonResultFactory.success("查询营业员成功", userGuider));
			} else {
				return JSON.toJSONString(JsonResultFactory.success("未查询到营业员信息",null));
			}
		} catch (SQLException e) {
			LOG.error("查询失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询营业员失败"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}
	
	/**
	 * @describe 查询商品柜台导购员
	 * @param goodsInfoList 商品集合
	 */
	public static String queryGoodsGuider(String goodsInfoList, String guiderCode) {
		Connection conn = null;
		try {
			// Unlike queryGuider, a missing currentUser here is caught by the generic Exception
			// branch and becomes a success carrying only a message.
			User currentUser = (User) Global.getContext("currentUser");
			conn = DataBaseHelper.getLocalH2DBConn();

			if (null == goodsInfoList || "".equals(goodsInfoList)) {
				return JSON.toJSONString(JsonResultFactory.error("参数错误,请指定商品选择导购员"));
			}
			// goodsInfoList is a JSON array of GoodsBase, and only goodsId, brandId and kindId are
			// used to find counters.
			List<GoodsBase> goodsBaseList = JSON.parseArray(goodsInfoList, GoodsBase.class);
			// 商品集合
			String sql = getGoodsContainers(conn, currentUser.getOfficeId(), goodsBaseList);

			// Empty code means ALL; otherwise it becomes a LIKE pattern, so 7 becomes %7%. The
			// shop is always the user's own, and nothing is cached.
			if (StringUtils.isNullOrEmpty(guiderCode)) {
				guiderCode = "ALL";
			} else {
				guiderCode = "%" + guiderCode + "%";
			}
		
			List<User> userGuider = DataBaseHelper.queryAll(conn, User.class, sql, new Object[] {
					currentUser.getOfficeId(), currentUser.getOfficeId(), guiderCode, guiderCode, guiderCode });
			if (userGuider != null && userGuider.size() > 0) {
				return JSON.toJSONString(JsonResultFactory.success("查询营业员成功", userGuider));
			} else {
				return JSON.toJSONString(JsonResultFactory.success("未查询到商品柜台导购员信息", null));
			}
		} catch (SQLException e) {
			LOG.error("查询失败：", e);
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return JSON.toJSONString(JsonResultFactory.error("查询商品柜台导购员失败"));
		} catch (Exception e) {
			// Any non-SQL failure is reported as a success with just a message, so the screen
			// shows no guiders rather than an error. This includes getGoodsContainers finding no
			// shared counter.
			LOG.error("未查询到商品柜台导购员信息：", e);
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return JSON.toJSONString(JsonResultFactory.success("未查询到商品柜台导购员信息"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * @describe 查询商品所属柜台集合
	 * @param goodsBaseList 商品集合
	 * @return 拼接后的用户柜台查询语句
	 */
	private static String getGoodsContainers(Connection conn, String shopId, List<GoodsBase> goodsBaseList)
			throws Exception {
		// Builds three comma-prefixed lists of quoted literals: goods ids, brand ids and kind ids.
		// For g1 and g2, ids becomes ,'g1','g2', and substring(1) below drops the leading comma.
		// An empty goods list leaves the strings empty, so substring(1) throws and callers report
		// no guiders.
		String ids = "";
		String brandIds = "";
		String kindIds = "";
		for (GoodsBase goodsBase : goodsBaseList) {
			ids = ids + "," + quoteLiteral(goodsBase.getGoodsId());
			brandIds = brandIds + "," + quoteLiteral(goodsBase.getBrandId());
			kindIds = kindIds + "," + quoteLiteral(goodsBase.getKindId());
		}

		// Each of {0}, {1} and {2} becomes an entity_id in (...) clause for goods, brands and
		// kinds, so a counter relation can match through any of the three. shopId is the only
		// bound parameter.
		String sqlContainer = DataBaseHelper.getSql("goodsContainer.query");
		StringBuffer bufferContainer = new StringBuffer("entity_id in (");
		sqlContainer = sqlContainer.replace("{0}", bufferContainer.toString() + ids.substring(1) + ")");
		sqlContainer = sqlContainer.replace("{1}", bufferContainer.toString() + brandIds.substring(1) + ")");
		sqlContainer = sqlContainer.replace("{2}", bufferContainer.toString() + kindIds.substring(1) + ")");
		List<SysContainerRelation> goodsContainer = DataBaseHelper.queryAll(conn, SysContainerRelation.class,
				sqlContainer, new Object[] { shopId });
		if (null != goodsContainer && goodsContainer.size() > 0) {
			String containers = "";
			// With several goods and several relation rows, a counter is kept only if it is linked
			// to at least two different entity ids. The pair loop visits both orders, so relations
			// (g1,C1), (b1,C1), (g2,C2) add C1 twice and drop C2. With one good, or only one
			// relation row, every counter found is kept.
			if (goodsBaseList.size() > 1) {
				if (goodsContainer.size() > 1) {
					for (SysContainerRelation container1 : goodsContainer) {
						for (SysContainerRelation container2 : goodsContainer) {
							if (!container1.getEntityId().equals(container2.getEntityId())
									&& container1.getContainerId().equals(container2.getContainerId())) {
								containers = containers + "," + quoteLiteral(container1.getContainerId());
							}
						}
					}
				} else {
					for (SysContainerRelation container : goodsContainer) {
						containers = containers + "," + quoteLiteral(container.getContainerId());
					}
				}
			} else {
				for (SysContainerRelation container : goodsContainer) {
					containers = containers + "," + quoteLiteral(container.getContainerId());
				}
			}
			// No kept counter means no guider was found for these goods. The exception reaches the
			// callers' generic catch.
			if (StringUtils.isNullOrEmpty(containers)) {
				throw new Exception("未查询到商品柜台信息");
			}
			containers = containers.substring(1);
			// 获取用户柜台查询语句
			String sql = DataBaseHelper.getSql("userGoodsContainer.query");
			if (containers != null && !"".equals(containers)) {
				StringBuffer buffer = new StringBuffer(" AND r.container_id in (");
				String kindSql = buffer.toString() + containers + ")";
				sql = sql.replace("{0}", kindSql);
			} else {
				sql = sql.replace("{0}", "");
			}
			// 营业员类型
			String posGuideType = Global.getPosProperties("pos.guide.type","10,11,2,3,4,7,8,9");
			// 根据","解析配置参数
			List<String> list = Arrays.asList(posGuideType.split(","));
			// 将参数集 解析到参数集合中
			StringBuilder sb = new StringBuilder(" u.user_type in (");
			for (int i = 0; i < list.size(); i++) {
				// 第一个入参直接添加'value'
				// 后面入参传入时添加',' 如：',value2'或者',value3'
				if (i != 0) {
					sb.append(",");
				}
				sb.append("'").append(list.get(i)).append("'");
			}
			sb.append(") ");
			sql = sql.replace("{1}", sb.toString());
			return sql;
		} else {
			throw new Exception("未查询到商品柜台导购员信息");
		}
	}

	/**
	 * Turns a value into an SQL string literal by doubling embedded single quotes, so ab'c becomes
	 * 'ab''c'. A null value becomes the text null inside quotes, via String.valueOf.
	 */
	private static String quoteLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * @describe 查询商品柜台导购员兑换
	 */
	public static String queryGuiderExchange(String guiderType) {
		Connection conn = null;
		try {
			User currentUser = (User) Global.getContext("currentUser");
			conn = DataBaseHelper.getLocalH2DBConn();
			String officeId = currentUser.getOfficeId();
			String guiderCode = "%%";
			// guiderType shop always uses the user's own office. Any other value widens to ALL
			// only when pos.guide.allshop is true. Only the office id is bound, twice.
			if ("shop".equals(guiderType)) {
				officeId = currentUser.getOfficeId();
			} else if ("true".equals(Global.getPosProperties("pos.guide.allshop"))) {
				officeId = "ALL";
			} else {
				officeId = currentUser.getOfficeId();
			}

			// 营业员类型
			String posGuideType = Global.getPosProperties("pos.guide.type","10,11,2,3,4,7,8,9");
			// 根据","解析配置参数
			List<String> list = Arrays.asList(posGuideType.split(","));
			// 将参数集 解析到参数集合中
			StringBuilder sb = new StringBuilder(" user_type in (");
			for (int i = 0; i < list.size(); i++) {
				// 第一个入参直接添加'value'
				// 后面入参传入时添加',' 如：',value2'或者',value3'
				if (i != 0) {
					sb.append(",");
				}
				sb.append("'").append(list.get(i)).append("'");
			}
			sb.append(") ");
			String sqlContainer = DataBaseHelper.getSql("userGuiderExchange.query");
			// 参数替换
			sqlContainer = sqlContainer.replace("{0}", sb.toString());
			Object[] cond = new Object[] { officeId, officeId };
			List<User> userGuider = DataBaseHelper.queryAll(conn, User.class, sqlContainer, cond);
			if (userGuider != null) {
				return JSON.toJSONString(JsonResultFactory.success("查询营业员成功", userGuider));
			} else {
				return JSON.toJSONString(JsonResultFactory.success("未查询到营业员信息", null));
			}
		} catch (SQLException e) {
			LOG.error("查询失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询营业员失败"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * @describe 查询商品柜台导购员兑换
	 * @param goodsInfoList 商品集合
	 */
	public static String queryGoodsGuiderExchange(String goodsInfoList) {
		Connection conn = null;
		try {
			User currentUser = (User) Global.getContext("currentUser");
			// 默认GUIDE查询键
			String guiderCode = "ALL";
			conn = DataBaseHelper.getLocalH2DBConn();
			if (null == goodsInfoList || "".equals(goodsInfoList)) {
				return JSON.toJSONString(JsonResultFactory.error("参数错误,请指定商品选择导购员"));
			}
			List<GoodsBase> goodsBaseList = JSON.parseArray(goodsInfoList, GoodsBase.class);
			// 商品集合
			String sql = getGoodsContainers(conn, currentUser.getOfficeId(), goodsBaseList);
			List<User> userGuider = DataBaseHelper.queryAll(conn, User.class, sql, new Object[] {
					currentUser.getOfficeId(), currentUser.getOfficeId(), guiderCode, guiderCode, guiderCode });
			if (userGuider != null && userGuider.size() > 0) {
				return JSON.toJSONString(JsonResultFactory.success("查询营业员成功", userGuider));
			} else {
				return JSON.toJSONString(JsonResultFactory.success("未查询到商品柜台导购员信息", null));
			}
		} catch (SQLException e) {
			LOG.error("查询失败：", e);
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return JSON.toJSONString(JsonResultFactory.error("查询商品柜台导购员失败"));
		} catch (Exception e) {
			LOG.error("未查询到商品柜台导购员信息：", e);
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return JSON.toJSONString(JsonResultFactory.success("未查询到商品柜台导购员信息"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * 查询门店缴款银行
	 * @return
	 */
	public static String queryBankInfo(){
		Connection conn = null;
		try{
			User currentUser = (User) Global.getContext("currentUser");
			// Reads the server, not H2, so it fails offline with a network hint. The else branch
			// runs only when queryAll returns null; an empty list is still returned as a success.
			conn = DataBaseHelper.getMysqlConn();
			List<Bank> sysBank = DataBaseHelper.queryAll(conn, Bank.class, "SysBankInfo.query", new Object[] {currentUser.getOfficeId()});
			if(sysBank!=null){
				return JSON.toJSONString(JsonResultFactory.success("查询银行成功", sysBank));
			}else{
				return JSON.toJSONString(JsonResultFactory.success("未查询到银行数据，请到系统后台检查门店是否配置对应的缴款银行",null));
			}
		} catch (SQLException e) {
			LOG.error("查询缴款银行失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询不到缴款银行,请检查网络是否正常"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}
	
	/**
	 * 获取现金存入时的门店现金余额
	 * @return
	 */
	public static String getLastShopCashBalance(String type){
		Connection conn = null;
		try{
			User currentUser = (User) Global.getContext("currentUser");
			conn = DataBaseHelper.getMysqlConn();
			// Binds the office, the caller's type and the current user's id, in that order. No row
			// gives a success with null data, which the message tells the caller to treat as 0.
			SysShopCashLog lastShopCash = DataBaseHelper.queryOne(conn, SysShopCashLog.class, "SysShopCashMoneyLast.query", new Object[] {currentUser.getOfficeId(),type,currentUser.getId()});
			if(lastShopCash!=null){
				return JSON.toJSONString(JsonResultFactory.success("获取最后一次现金存入成功", lastShopCash));
			}else{
				return JSON.toJSONString(JsonResultFactory.success("未获取到最后一次现金存入,默认为0",null));
			}
		} catch (SQLException e) {
			LOG.error("获取最后一次现金存入：", e);
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				LOG.error("关闭数据库连接失败：", e1);
			}
			return JSON.toJSONString(JsonResultFactory.error("未获取到最后一次现金存入,请检查网络是否正常"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}
	
	/**
	 * 获取最后一次现金存入时的信息
	 * @return
	 */
	public static String getLastShopCashLog(){
		Connection conn = null;
		try{
			User currentUser = (User) Global.getContext("currentUser");
			conn = DataBaseHelper.getMysqlConn();
			// Same lookup as getLastShopCashBalance but without a type, so it returns the latest
			// entry of any type for this office and user.
			SysShopCashLog lastShopCash = DataBaseHelper.queryOne(conn, SysShopCashLog.class, "SysShopCashLogLast.query", new Object[] {currentUser.getOfficeId(),currentUser.getId()});
			if(lastShopCash!=null){
				return JSON.toJSONString(JsonResultFactory.success("获取最后一次现金存入成功", lastShopCash));
			}else{
				return JSON.toJSONString(JsonResultFactory.success("未获取到最后一次现金存入",null));
			}
		} catch (SQLException e) {
			LOG.error("获取最后一次现金存入：", e);
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				LOG.error("关闭数据库连接失败：", e1);
			}
			return JSON.toJSONString(JsonResultFactory.error("未获取到最后一次现金存入,请检查网络是否正常"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}
	
	/**
	 * 获取所有门店信息
	 * @return
	 */
	public static String getAllUseableShop(){
		Connection mysqlConn = null;
		try{
			// The server list is cached in Global under ShopInfoList. A non-empty cache is
			// returned as is, so entries added on the server later are not seen while it is set.
			List<Shop> shopList = (List<Shop>)Global.getContext("ShopInfoList");
			if(null != shopList && shopList.size()>0) {
				return JSON.toJSONString(JsonResultFactory.success("查询门店信息成功", shopList));
			}
			mysqlConn = DataBaseHelper.getMysqlConn();
			shopList = DataBaseHelper.queryAll(mysqlConn, Shop.class, "shop.all.query.mysql",null);
			if (CommonUtils.isNotEmptyForList(shopList)) {
				// Names are decorated once, before caching: code 001 and name East become
				// 【001】East. Cached entries are therefore never decorated twice. An empty result
				// is not cached and is still returned as a success.
				shopList.forEach( v -> v.setName("【"+v.getCode()+"】"+v.getName()));
				Global.putContex("ShopInfoList",shopList);
			}
			return JSON.toJSONString(JsonResultFactory.success("查询门店信息成功", shopList));
		} catch (SQLException e) {
			// After logging, control leaves the catch, finally closes the connection, and the
			// error return below runs.
			LOG.error("获取所有门店信息失败：", e);
		} finally {
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.error("获取所有门店信息失败"));
	}
	/**
	 * 根据收银员工号 去服务器获取收银员权限门店
	 *
	 * @Title: getShopByUserInfo
	 * @return String
	 */
	public static String getShopByUserInfo(String loginName) {
		// Switching shops is allowed unless the ChangeShopPos property holds something other than
		// true. The default is true, and the comparison ignores case.
		if(!"true".equalsIgnoreCase(Global.getPosProperties("ChangeShopPos","true"))){
			return JSON.toJSONString(JsonResultFactory.error("不允许进行切换门店操作，请联系公司系统管理员"));
		}
		Connection conn = null;
		try {
			conn = DataBaseHelper.getMysqlConn();
			Shop shopInfo = DataBaseHelper.queryOne(conn, Shop.class, "shop.QueryByUserInfo", new Object[] {loginName,loginName});
			// An unknown cashier still produces a success result. It carries a placeholder Shop
			// whose code is error and whose remarks hold the message, so callers must check the
			// code.
			if(null == shopInfo){
				shopInfo = new Shop();
				shopInfo.setName(" ");
				shopInfo.setCode(" ");
				shopInfo.setCode("error");
				shopInfo.setRemarks("没查询到此收银员，请检查该工号的是否有收银员权限");
			}else{
				Global.getContext("pos.shopId");
				// For a known cashier, the shop currently registered on this terminal (pos.shopId)
				// is looked up on the server. It is attached as the old shop, with its 【code】name
				// form in the remarks, so the caller can show the switch from old to new.
				Shop shopOldInfo = DataBaseHelper.queryOne(conn, Shop.class, "shop.query", new Object[] {Global.getContext("pos.shopId")});
				if(null != shopOldInfo){
					shopInfo.setRemarks("【"+shopOldInfo.getCode()+"】"+shopOldInfo.getName());
					shopInfo.setOldShopCode(shopOldInfo.getCode());
					shopInfo.setOldShopId(shopOldInfo.getId());
					shopInfo.setOldShopName(shopOldInfo.getName());
				}
			}
			return JSON.toJSONString(JsonResultFactory.success("查询门店信息成功", shopInfo));
		} catch (Exception e) {
			// Any exception is logged and falls through to the error return below, once the
			// connection is closed.
			LOG.error("从arm服务器获取门店信息失败收银员："+loginName, e);
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				LOG.error("关闭数据库连接失败：", e1);
			}
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("从arm服务器获取门店信息失败 收银员："+loginName));
	}
	
	
	
	/**
	 * Same caching and name decoration as getAllUseableShop, but reads shop.zy.query.mysql and
	 * caches under zyShopInfoList, so the two lists never overwrite each other.
	 */
	public static String getZyUseableShop(){
		Connection mysqlConn = null;
		try{
			List<Shop> shopList = (List<Shop>) Global.getContext("zyShopInfoList");
			if(null != shopList && shopList.size()>0) {
				return JSON.toJSONString(JsonResultFactory.success("查询门店信息成功", shopList));
			}
			mysqlConn = DataBaseHelper.getMysqlConn();
			shopList = DataBaseHelper.queryAll(mysqlConn, Shop.class, "shop.zy.query.mysql",null);
			if (CommonUtils.isNotEmptyForList(shopList)) {
				shopList.forEach( v -> v.setName("【"+v.getCode()+"】"+v.getName()));
				Global.putContex("zyShopInfoList",shopList);
			}
			return JSON.toJSONString(JsonResultFactory.success("查询门店信息成功", shopList));
		} catch (SQLException e) {
			LOG.error("从arm服务器获取直营门店信息失败：", e);
		} finally {
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.error("从arm服务器获取直营门店信息失败"));
	}
	/**
	 * Moves curFile to desFile, deleting an existing desFile first so the rename has a free
	 * target.
	 */
	private static void renameFile(String curFile, String desFile) {
		File file = new File(curFile);
        File backupFile = new File(desFile);
        LOG.error("curFile =" + curFile + "backupFile=" + backupFile);
        if (backupFile.exists()) {
        	backupFile.delete();
        }
        //将源文件改名为新文件
        file.renameTo(backupFile);
        
	}
	/**
	 * 切换门店注册码
	 *
	 * @param username
	 * @param password
	 * @param taxType
	 * @return JSON
	 */
	public static String changePos(String username, String password, String taxType) {
		// The old pos.code is read before posRegister runs, because it becomes the suffix of the
		// backup file name, for example config/posRegister.json-0101.
		String oldShopCode = (String) Global.getContext("pos.code");
		String regFile = Global.getAppDir()+"config/posRegister.json"; 
		String result = "";
		try {
			LOG.error("changePos username:" + username + " taxType=" +taxType);
			//当以"false"的方式进行切换收银机的时候，存在未同步单据则不允许切换
			if (taxType.toLowerCase().indexOf("false") > 0){
				int synNumber = DataSynForPos.getSynDataCount();
				if(synNumber>0){
					return JSON.toJSONString(JsonResultFactory.error("本门店还有未同步单据，请在联网状态下登录POS，确认单据在后台可以全部查询到后再切换."));
				}				
			}
			result = posRegister(username, password, taxType);
			// posRegister's JSON is parsed back only to read its result field. Only a success
			// result moves the old registration file aside, and the original string is returned
			// either way.
			JsonResultSuccess retObject = JSON.parseObject(result, JsonResultSuccess.class);
			LOG.error("retObject.isSuccess()" + retObject.isSuccess() + " ===" + retObject.getResult()+ retObject.getInfo());
			if (retObject.getResult().equalsIgnoreCase("success")){
				 renameFile(regFile, regFile + "-" + oldShopCode); 
			}
			return result;
		 } catch (Exception e) {
			 LOG.error("changePos", e);
			 return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
		 } 
	}
	/**
	 * synchronized, so only one registration runs at a time in this JVM, since it drops and
	 * recreates local tables. It validates the server user, then reuses or creates a SysShopPos
	 * row keyed by the user's office and this MAC. It refreshes local users and tokens, or runs a
	 * full DataSynForPos.initAllData for ChangePos. It returns pos.code, pos.macId and pos.shopId
	 * for the caller to store.
	 */
	public static synchronized String posRegister(String username, String password, String taxType) {
		String macAddress;
		try{
			// Registration binds the single address from getMACAddress. Login later accepts the
			// terminal if any address from getAllMac equals it.
			macAddress = PosUtils.getMACAddress();
		}catch(Exception e){
			LOG.error("获取本地mac地址失败:",e);
			return JSON.toJSONString(JsonResultFactory.error("获取本地mac地址失败！"));
		}
		Connection connMysql = null;
		Connection connH2 = null;
		try {
			connMysql = DataBaseHelper.getMysqlConn();
			connH2 = DataBaseHelper.getLocalH2DBConn();
			
			// The office config table is dropped, recreated from its DDL, filled with server rows
			// whose del_flag is 0, and committed before initGlobalCfg. That way the property reads
			// right after see the new values.
			Map<String, SynTableConfig> synTableCfg = Global.initSynTableConifg(connMysql);
			SynTableConfig synTableConfig = synTableCfg.get("sys_office_config");
			//重建门店配置表
			DataBaseHelper.DBDDLToPOS(connH2, "DROP TABLE IF EXISTS " + synTableConfig.getTableName().toUpperCase() + ";");
			DataBaseHelper.DBDDLToPOS(connH2, synTableConfig.getTableDdl());
			DataBaseHelper.CoverToPOS(connH2, connMysql, " del_flag='0'", synTableConfig.getTableName(), true);
			connH2.commit();
			Global.initGlobalCfg();
			
			// Checks run in a fixed order: the user exists, the user type is allowed (ALL or
			// substring match), the password equals the stored value exactly, and the office type
			// is 3. The first failure decides the message.
			String userType = Global.getPosProperties("shop.login_user_type", "ALL");
			// node comes from arm.home.page, defaulting to zxyuns, and is returned only when the
			// terminal was already registered.
			String node = Global.getPosPropertiesExt1("arm.home.page","zxyuns");
			//查询用户信息
			User currentUser = DataBaseHelper.queryOne(connMysql, User.class, "user.query.loginName",
					new Object[] { username, username });
			//验证用户
			if (null == currentUser) {
				return JSON.toJSONString(JsonResultFactory.error("用户不存在,或不是门店操作员!"));
			}
			//验证用户类型
			if (!userType.contains(currentUser.getUserType()) && !userType.equals("ALL")) {
				return JSON.toJSONString(
						JsonResultFactory.error("您的账号不能进行POS注册,请使用POS收银账号注册"));
			}
			//验证密码
			if (!password.equals(currentUser.getPassword())) {
				return JSON.toJSONString(JsonResultFactory.error("账号或密码错误！"));
			}
			//确保用户类型为门店用户
			if (!"3".equals(currentUser.getOfficeType())) {
				return JSON.toJSONString(JsonResultFactory.error("请使用门店操作员账号注册！"));
			}
			//判断是否在注册表中
			ShopPos shoPos = DataBaseHelper.queryOne(connMysql, ShopPos.class, "SysShopPos.query",
					new Object[] { currentUser.getOfficeId(), macAddress });
			//POS机是否在系统注册表中 直接获取门店
			if (shoPos != null) {
				// An existing registration for this office and MAC keeps its code, and nothing is
				// inserted on the server.
				List<User> shopUserList = DataBaseHelper.queryAll(connMysql, User.class, "user.query.shopUserList",
						new Object[] { currentUser.getOfficeId() });
				//根据用户信息获取门店
				Shop shop = DataBaseHelper.queryOne(connMysql, Shop.class, "shop.query",new Object[] { currentUser.getOfficeId() });
				if(null == shop){
					return JSON.toJSONString(JsonResultFactory.error("无对应门店！"));
				}
				// A taxType starting with ChangePos triggers initAllData on H2. Any other value,
				// including null, rebuilds the shop's local users, replaces the token tables and
				// calls FlushData.
				if (null != taxType && taxType.startsWith("ChangePos")) {
					DataSynForPos.initAllData(connH2);
				} else {
					SyncShopUser(connH2, shopUserList, currentUser.getOfficeId(),shop);
					//这里要把token 信息给同步了  不然 回来的时候收银员都登录不了
					SyncUserToken(connH2,connMysql,currentUser.getId(),currentUser.getOfficeId());
					DataSynForPos.FlushData(connH2);
				}
				// This branch also returns pos.node and leaves currentUser untouched, unlike the
				// new-registration branch below.
				Map<String, String> map = new HashMap<>();
				map.put("pos.code", shoPos.getCode());
				// 这里先按照一个门店只有一台pos机来处理后续需要进行扩展
				map.put("pos.macId", macAddress);
				map.put("pos.shopId", currentUser.getOfficeId());
				map.put("pos.node", node);
				return JSON.toJSONString(JsonResultFactory.success("注册POS成功", map));
			}
			// 注册POS机 不在注册表中进行注册
			List<Object> salesArgsList = new ArrayList<Object>();
			// A new terminal gets its number from getPosCode. One timestamp fills both the create
			// and last-modified columns, and the eleven values follow the column order noted
			// beside each add.
			String date = Global.getCurDateTime();
			//收银机注册编号
			String code = getPosCode(connMysql, currentUser.getOfficeId());
			//获取收银机注册编号失败
			if(code == null) {
				return JSON.toJSONString(JsonResultFactory.error("获取POS编号失败！"));
			}
			salesArgsList.add(code);//收银机编号
			salesArgsList.add(currentUser.getOfficeId());//营业部编号
			salesArgsList.add(macAddress);//收银机mac地址
			salesArgsList.add(null);//自定义模板编号
			salesArgsList.add("1");//收银机启用状态 1启用
			salesArgsList.add(currentUser.getId());//创建人
			salesArgsList.add(date);//创建时间
			salesArgsList.add(1);//更新次数
			salesArgsList.add(date);//最后修改时间
			salesArgsList.add("");//备注
			salesArgsList.add("0");//表记录状态 0新增
			DataBaseHelper.save(connMysql, "SysShopPos.insert", salesArgsList.toArray());
			List<User> shopUserList = DataBaseHelper.queryAll(connMysql, User.class, "user.query.shopUserList",
					new Object[] { currentUser.getOfficeId() });

			Shop shop = DataBaseHelper.queryOne(connMysql, Shop.class, "shop.query",new Object[] { currentUser.getOfficeId() });
			if(null == shop){
				return JSON.toJSONString(JsonResultFactory.error("无对应门店！"));
			}
			
			if (null != taxType && taxType.startsWith("ChangePos")) {
				DataSynForPos.initAllData(connH2);
			} else {
				SyncShopUser(connH2, shopUserList, currentUser.getOfficeId(),shop);
				SyncUserToken(connH2,connMysql,currentUser.getId(),currentUser.getOfficeId());
				// Here the server insert is committed after the local user and token tables are
				// rebuilt and before FlushData. In the ChangePos branch the commit is left to
				// finally.
				connMysql.commit();
				DataSynForPos.FlushData(connH2);
			}

			Map<String, String> map = new HashMap<>();
			map.put("pos.code", code);
			// 这里先按照一个门店只有一台pos机来处理后续需要进行扩展
			map.put("pos.macId", macAddress);
			map.put("pos.shopId", currentUser.getOfficeId());
			// Only a fresh registration sets currentUser, with the clear-text password attached.
			currentUser.setUnEncryptPwd(password);
			Global.putContex("currentUser",currentUser);
			return JSON.toJSONString(JsonResultFactory.success("注册POS成功", map));
		} catch (Exception e) {
			// A failure rolls back both connections and falls through to the generic 新注册请联系管理员
			// error. finally commits and closes both connections on every path, including the
			// early returns.
			LOG.error("注册门店POS机失败,请检查日志！", e);
			try {
				if (null != connH2) {
					connH2.rollback();
				}
				if (null != connMysql) {
					connMysql.rollback();
				}
			} catch (SQLException e1) {
				LOG.error("数据库回滚失败:", e);
			}
		}finally{
			try {
				if (null != connH2) {
					connH2.commit();
				}
				if (null != connMysql) {
					connMysql.commit();
				}
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(connMysql);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(connH2);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("POS注册失败！新注册请联系管理员"));
	}


	/**
	 * 同步用户信息表关联关系
	 * 
	 * @param connH2 连接
	 * @param shopUserList 所有用户列表信息
	 * @param ShopId 门店Id
	 * @throws SQLException 数据库异常
	 */
	private static void SyncShopUser(Connection connH2, List<User> shopUserList, String ShopId, Shop shop) throws SQLException {
		//创建用户表
		Map<String, SynTableConfig> synTableCfg = (Map<String, SynTableConfig>)Global.getContext("synTableCfg");
		// Reads the sync table map stored in Global under synTableCfg; posRegister calls
		// Global.initSynTableConifg before reaching here. The local user table is dropped and
		// recreated, so any user missing from shopUserList disappears from H2.
		SynTableConfig synTableConfig = synTableCfg.get("sys_user");
		DataBaseHelper.DBDDLToPOS(connH2,"DROP TABLE IF EXISTS " + synTableConfig.getTableName().toUpperCase()+";");
		DataBaseHelper.DBDDLToPOS(connH2, synTableConfig.getTableDdl());
		//查询本地门店
		Shop existShop = DataBaseHelper.queryOne(connH2, Shop.class, "shop.query",new Object[] { ShopId });
        if(shopUserList.size()!=0){
            // Each row has 23 values in the column order of user.query.insert, shared with
            // SyncUser. A missing login date becomes the current time, and a missing update date
            // falls back to the create date. Dates are written as yyyy-MM-dd HH:mm:ss text, so a
            // null create date makes the format call throw and aborts the sync.
            Object[][] param = new Object[shopUserList.size()][];
            for (int i = 0; i < shopUserList.size(); i++) {
                param[i] = new Object[23];
                param[i][0] = shopUserList.get(i).getId();
                param[i][1] = shopUserList.get(i).getCompanyId();
                param[i][2] = shopUserList.get(i).getOfficeType();
                param[i][3] = shopUserList.get(i).getOfficeId();
                param[i][4] = shopUserList.get(i).getLoginName();
                param[i][5] = shopUserList.get(i).getPassword();
                param[i][6] = shopUserList.get(i).getNo();
                param[i][7] = shopUserList.get(i).getName();
                param[i][8] = shopUserList.get(i).getEmail();
                param[i][9] = shopUserList.get(i).getPhone();
                param[i][10] = shopUserList.get(i).getUseable();
                param[i][11] = shopUserList.get(i).getMobile();
                param[i][12] = shopUserList.get(i).getUserType();
                param[i][13] = shopUserList.get(i).getPhoto();
                param[i][14] = shopUserList.get(i).getLoginIp();
                //为空判断
                if(shopUserList.get(i).getLoginDate()!=null && !shopUserList.get(i).getLoginDate().toString().isEmpty()){
                    param[i][15] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(shopUserList.get(i).getLoginDate());
                }else{
                    param[i][15] = Global.getCurDateTime();
                }
                Date updateDate = shopUserList.get(i).getUpdateDate();
                //为空判断
                if(updateDate==null||updateDate.toString().isEmpty())
                {
                    updateDate = shopUserList.get(i).getCreateDate();
                }
                param[i][16] = shopUserList.get(i).getLoginFlag();
                param[i][17] = shopUserList.get(i).getCreateBy();
                param[i][18] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(shopUserList.get(i).getCreateDate());
                param[i][19] = shopUserList.get(i).getUpdateBy();
                param[i][20] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(updateDate);
                param[i][21] = shopUserList.get(i).getRemarks();
                param[i][22] = shopUserList.get(i).getDelFlag();
            }
            // An empty list skips the batch and leaves the freshly created user table empty.
            DataBaseHelper.batchSave(connH2, "user.query.insert", param);
        }
		//门店表 同步
		if(null ==existShop){
			// 27 values in shop.insert column order. synShopInfo repeats the same mapping, so a
			// column change must be made in both places.
			Object[] shopArgs = new Object[27];
			shopArgs[0] = shop.getId();
			shopArgs[1] = shop.getName();
			shopArgs[2] = shop.getCode();
			shopArgs[3] = shop.getShopType();
			shopArgs[4] = shop.getGrade();
			shopArgs[5] = shop.getShopGroup();
			shopArgs[6] = shop.getAreaId();
			shopArgs[7] = shop.getAddress();
			shopArgs[8] = shop.getPostCode();
			shopArgs[9] = shop.getMaster();
			shopArgs[10] = shop.getPhone();
			shopArgs[11] = shop.getFax();
			shopArgs[12] = shop.getEmail();
			shopArgs[13] = shop.getUseable();
			shopArgs[14] = shop.getStockQuota();
			shopArgs[15] = shop.getStoreId();
			shopArgs[16] = shop.getStockSwitch();
			shopArgs[17] = shop.getStaffNum();
			shopArgs[18] = shop.getRental();
			shopArgs[19] = shop.getAcreage();
			shopArgs[20] = shop.getCompanyId();
			shopArgs[21] = shop.getCreateBy();
			shopArgs[22] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(shop.getCreateDate());
			shopArgs[23] = shop.getUpdateBy();
			  //为空判断
            Date updateDate = shop.getUpdateDate();
            if(updateDate==null||updateDate.toString().isEmpty())
            {
                updateDate = shop.getCreateDate();
            }
            shopArgs[24] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(updateDate);
			shopArgs[25] = shop.getRemarks();
			shopArgs[26] = shop.getDelFlag();
			DataBaseHelper.save(connH2, "shop.insert", shopArgs);
		}
	}

	/**
	 * 单用户数据同步
	 * @param myH2Conn
	 * @param user
	 * @throws SQLException
	 */
	private static void SyncUser(Connection myH2Conn, User user) throws SQLException {
		// Builds the same 23-value row as SyncShopUser, with the same date fallbacks, for one
		// user.
		Object[] param = new Object[23];
		param[0] = user.getId();
		param[1] = user.getCompanyId();
		param[2] = user.getOfficeType();
		param[3] = user.getOfficeId();
		param[4] = user.getLoginName();
		param[5] = user.getPassword();
		param[6] = user.getNo();
		param[7] = user.getName();
		param[8] = user.getEmail();
		param[9] = user.getPhone();
		param[10] = user.getUseable();
		param[11] = user.getMobile();
		param[12] = user.getUserType();
		param[13] = user.getPhoto();
		param[14] = user.getLoginIp();
		//为空判断
		if(user.getLoginDate()!=null && !user.getLoginDate().toString().isEmpty()){
			param[15] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(user.getLoginDate());
		}else{
			param[15] = Global.getCurDateTime();
		}
		Date updateDate = user.getUpdateDate();
		//为空判断
		if(updateDate==null||updateDate.toString().isEmpty())
		{
			updateDate = user.getCreateDate();
		}
		param[16] = user.getLoginFlag();
		param[17] = user.getCreateBy();
		param[18] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(user.getCreateDate());
		param[19] = user.getUpdateBy();
		param[20] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(updateDate);
		param[21] = user.getRemarks();
		param[22] = user.getDelFlag();
		//同步用户表
		if(StringUtils.isNullOrEmpty(user.getNo())&&StringUtils.isNullOrEmpty(user.getLoginName())){
			DataBaseHelper.delete(myH2Conn, "user.shopuser.deletebyIdAndNoAndLoginName",
					new Object[] {user.getId(),user.getNo(),user.getLoginName()});
		}else if(StringUtils.isNullOrEmpty(user.getNo())){
			DataBaseHelper.delete(myH2Conn, "user.shopuser.deletebyIdAndNo",
					new Object[] {user.getId(),user.getNo()});
		}else if(StringUtils.isNullOrEmpty(user.getLoginName())){
			DataBaseHelper.delete(myH2Conn, "user.shopuser.deletebyIdAndLoginName",
				new Object[] {user.getId(),user.getLoginName()});
		}else{
			DataBaseHelper.delete(myH2Conn, "user.shopuser.deletebyId",
					new Object[] {user.getId()});
		}
		DataBaseHelper.save(myH2Conn, "user.query.insert", param);
	}
	

	/** 查询门店基础信息
	 * @return Shop
	 */
	public static Shop getShopInfo(Connection connH2, String shopId) {
		try{

			// Any exception, not only SQLException, is logged and turned into null, so callers
			// cannot tell a missing shop from a failed query.
			Shop shop = DataBaseHelper.queryOne(connH2, Shop.class, "shop.query",new Object[] { shopId });
			return shop;
		}catch(Exception e){
			LOG.error("SHOP 获取失败", e);
			return null;
		}
	}
	
	/** @describe 查询本地门店基础信息，本地不存在时从服务器同步
	 * @return Shop
	 */
	static Shop synShopInfo(Connection connH2, Connection connMysql, String ShopId) throws SQLException {
		System.out.println("ShopId=" + ShopId);
		// H2 is checked first, and the server is queried only when H2 has no row. A server row
		// with an id is copied into H2 on the caller's connection without committing; in login the
		// commit happens later on the success path.
		Shop shop = DataBaseHelper.queryOne(connH2, Shop.class, "shop.query",new Object[] { ShopId });
		if(null == shop){
			LOG.error("SHOP 被异常清理， 从服务器同步");
            shop = DataBaseHelper.queryOne(connMysql, Shop.class, "shop.query",new Object[] { ShopId });
            // A server miss, or a row without an id, returns null. login turns that into
            // 请检查当前用户是否为门店用户.
            if(null != shop && null != shop.getId()){
            	Object[] shopArgs = new Object[27];
    			shopArgs[0] = shop.getId();
    			shopArgs[1] = shop.getName();
    			shopArgs[2] = shop.getCode();
    			shopArgs[3] = shop.getShopType();
    			shopArgs[4] = shop.getGrade();
    			shopArgs[5] = shop.getShopGroup();
    			shopArgs[6] = shop.getAreaId();
    			shopArgs[7] = shop.getAddress();
    			shopArgs[8] = shop.getPostCode();
    			shopArgs[9] = shop.getMaster();
    			shopArgs[10] = shop.getPhone();
    			shopArgs[11] = shop.getFax();
    			shopArgs[12] = shop.getEmail();
    			shopArgs[13] = shop.getUseable();
    			shopArgs[14] = shop.getStockQuota();
    			shopArgs[15] = shop.getStoreId();
    			shopArgs[16] = shop.getStockSwitch();
    			shopArgs[17] = shop.getStaffNum();
    			shopArgs[18] = shop.getRental();
    			shopArgs[19] = shop.getAcreage();
    			shopArgs[20] = shop.getCompanyId();
    			shopArgs[21] = shop.getCreateBy();
    			shopArgs[22] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(shop.getCreateDate());
    			shopArgs[23] = shop.getUpdateBy();
    			  //为空判断
                Date updateDate = shop.getUpdateDate();
                if(updateDate==null||updateDate.toString().isEmpty())
                {
                    updateDate = shop.getCreateDate();
                }
                shopArgs[24] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(updateDate);
    			shopArgs[25] = shop.getRemarks();
    			shopArgs[26] = shop.getDelFlag();
    			DataBaseHelper.save(connH2, "shop.insert", shopArgs);
            	return shop;
            }else{
            	return null;
            }
        }else{
        	return shop;
        }
	}

	/**
	 * 用户权限token同步
	 * @param myH2Conn
	 * @param mysqlConn
	 * @param UserId
	 * @param ShopId
	 * @throws SQLException
	 */
	private static void SyncUserToken(Connection myH2Conn, Connection mysqlConn, String UserId , String ShopId ) throws SQLException {
	    //删除本地token
		DataBaseHelper.delete(myH2Conn, "sys.token.delete");
		// Both local token tables are emptied in full, not per user or shop. After the refill, H2
		// holds exactly the server's token list and this shop's user-token links.
		DataBaseHelper.delete(myH2Conn, "sys.user.token.delete");
		//查询远程token列表
		List<SysToken> sysTokenList = DataBaseHelper.queryAll(mysqlConn, SysToken.class, "sys.token.query", new Object[] {});
		//获取当前门店token关联
		List<SysUserToken> sysUserTokenList = DataBaseHelper.queryAll(mysqlConn, SysUserToken.class, "sys.user.token.query", new Object[] {ShopId});
		//同步token
        Object[][] sysTokenParam = new Object[sysTokenList.size()][];
        // Each token becomes a 12-value row in sys.token.insert order. Its dates are passed as
        // returned instead of being formatted to text as in SyncUser.
        for (int i = 0; i < sysTokenList.size(); i++) {
        	SysToken sysToken = sysTokenList.get(i);
        	sysTokenParam[i] = new Object[12];
        	sysTokenParam[i][0] = sysToken.getId();
        	sysTokenParam[i][1] = sysToken.getName();
        	sysTokenParam[i][2] = sysToken.getCode();
        	sysTokenParam[i][3] = sysToken.getTokenValue();
        	sysTokenParam[i][4] = sysToken.getCategory();
        	sysTokenParam[i][5] = sysToken.getUseable();
        	sysTokenParam[i][6] = sysToken.getCreateBy();
        	sysTokenParam[i][7] = sysToken.getCreateDate();
        	sysTokenParam[i][8] = sysToken.getUpdateBy();
        	sysTokenParam[i][9] = sysToken.getUpdateDate();
        	sysTokenParam[i][10] = sysToken.getRemarks();
        	sysTokenParam[i][11] = sysToken.getDelFlag();
        }
        DataBaseHelper.batchSave(myH2Conn, "sys.token.insert", sysTokenParam);
        //用户相关token 权限
 		Object[][] param = new Object[sysUserTokenList.size()][];
 		// Each link row holds id, user id, office id and token id. All links for the shop are
 		// copied, not only those of the signed-in user.
 		for (int i = 0; i < sysUserTokenList.size(); i++) {
 			SysUserToken sysUserToken = sysUserTokenList.get(i);
 			param[i] = new Object[4];
 			param[i][0] = sysUserToken.getId();
 			param[i][1] = sysUserToken.getUserId();
 			param[i][2] = sysUserToken.getOfficeId();
 			param[i][3] = sysUserToken.getTokenId();
 		}
 		DataBaseHelper.batchSave(myH2Conn, "sys.user.token.insert", param);
	}
	
    /**
     * 根据门店ID生成收银机编号
     * @param conn
     * @param shopId
     * @return
     */
    private static String getPosCode(Connection conn, String shopId) {
        String code = null;
        String maxPosCode = null;
        try{
            // The first query returns the shop code, and null means no number can be made, so
            // registration fails. The code is also published in Global as shop.code.
            Object result = DataBaseHelper.queryOneColumn(conn, "SysShopPosCode.query",new Object[]{shopId});
            if(result == null) {
				return null;
			}
			code = String.valueOf(result);
            Global.putContex("shop.code",code);
                // If a highest terminal number exists, the next one keeps its width: pad builds a
                // zero pattern as long as maxPosCode, and max+1 is formatted against it. For
                // 010102 the pattern is 000000 and the value is 10103. Otherwise the shop code is
                // followed by 1 formatted with the 00 pattern. A non-numeric maximum makes
                // parseLong throw, which is not a SQLException.
                maxPosCode = (String)DataBaseHelper.queryOneColumn(conn, "SysShopPosNum.query",new Object[]{shopId});
                if(null != maxPosCode) {
                    String singFormat = StringUtils.pad("0", maxPosCode.length(), "0", true);
                    code = PosUtils.prefixLong(Long.parseLong(maxPosCode)+1, singFormat);
                }else{
                    code = code + PosUtils.prefixInteger(1, "00");
                }
        } catch (SQLException e) {
            LOG.error("查询门店POS机数量失败,请检查日志:",e);
            return null;
        }
        return code;
    }

	/**
	 * 判断是否全是数字
	 *
	 **/

	public static boolean isNumeric(String str) {
		// matches requires the whole string to fit [0-9]*, so 0101 and the empty string return
		// true and 01a returns false. A null argument throws.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * 查询门店存余
	 */
	public static String queryTotalBalance() {
		Connection conn = null;
		try {
			User currentUser = (User) Global.getContext("currentUser");
			conn = DataBaseHelper.getMysqlConn();
			// Server query by office only. No row gives a success with null data.
			SysShopCashLog sysShopCashLog = DataBaseHelper.queryOne(conn, SysShopCashLog.class,
					"SysShopCashLog.queryTotalBalance", new Object[] { currentUser.getOfficeId() });
			if (sysShopCashLog != null) {
				return JSON.toJSONString(JsonResultFactory.success("查询门店存余成功", sysShopCashLog));
			} else {
				return JSON.toJSONString(JsonResultFactory.success("未查询到门店存余", null));
			}
		} catch (SQLException e) {
			LOG.error("查询门店存余失败：", e);
			try {
				DbUtils.close(conn);
			} catch (SQLException e1) {
				LOG.error("关闭数据库连接失败：", e1);
			}
			return JSON.toJSONString(JsonResultFactory.error("查询不到门店存余,请检查网络是否正常"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * 现金存入
	 * 
	 * @return
	 */
	public static String submitShopCashLog(String shopCashLogJson) {
		Connection conn = null;
		try {
			User currentUser = (User) Global.getContext("currentUser");
			conn = DataBaseHelper.getMysqlConn();
			// 门店现金存入处理逻辑
			SysShopCashLog sysShopCashLog = JSON.parseObject(shopCashLogJson, SysShopCashLog.class);
			// 17 values in SysShopCashLog.insert order: the session office; the posted type and
			// cashier; this terminal's machine id; the posted amounts, bank and time range; the
			// current user and time twice, as creator and updater; the remarks; and 0 as the
			// record state.
			List<Object> sysShopCashLogList = new ArrayList<Object>();
			sysShopCashLogList.add(currentUser.getOfficeId());
			sysShopCashLogList.add(sysShopCashLog.getType());
			sysShopCashLogList.add(sysShopCashLog.getCashierId());
			sysShopCashLogList.add(Global.getMachineId());
			sysShopCashLogList.add(sysShopCashLog.getAmount());
			sysShopCashLogList.add(sysShopCashLog.getCashMoney());
			sysShopCashLogList.add(sysShopCashLog.getOldCashMoney());
			sysShopCashLogList.add(sysShopCashLog.getTotalBalance());
			sysShopCashLogList.add(sysShopCashLog.getBankId());
			sysShopCashLogList.add(sysShopCashLog.getBeginTime());
			sysShopCashLogList.add(sysShopCashLog.getEndTime());
			sysShopCashLogList.add(currentUser.getId());
			sysShopCashLogList.add(Global.getCurDateTime());
			sysShopCashLogList.add(currentUser.getId());
			sysShopCashLogList.add(Global.getCurDateTime());
			sysShopCashLogList.add(sysShopCashLog.getRemarks());
			sysShopCashLogList.add("0");
			DataBaseHelper.save(conn, "SysShopCashLog.insert", sysShopCashLogList.toArray());
			conn.commit();
			return JSON.toJSONString(JsonResultFactory.success("现金存入成功！"));
		} catch (SQLException e) {
			LOG.error("现金存入失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("现金存入失败,请检查网络是否正常"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * 现金存入修改
	 */
	public static String editCashLog(String shopCashLogJson) {
		Connection conn = null;
		try {
			User currentUser = (User) Global.getContext("currentUser");
			conn = DataBaseHelper.getMysqlConn();
			SysShopCashLog sysShopCashLog = JSON.parseObject(shopCashLogJson, SysShopCashLog.class);
			// Only amount and total balance change. The remark is always replaced with 调整现金存入, the
			// updater and time come from the session, and the row is chosen by the posted id.
			DataBaseHelper.update(conn, "SysShopCashLog.update", sysShopCashLog.getAmount(),
					sysShopCashLog.getTotalBalance(), "调整现金存入", currentUser.getId(), Global.getCurDateTime(),
					sysShopCashLog.getId());
			conn.commit();
			return JSON.toJSONString(JsonResultFactory.success("现金存入修改成功！"));
		} catch (SQLException e) {
			LOG.error("现金存入修改失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("现金存入修改失败,请检查网络是否正常"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * 查询注册用户权限门店
	 * 
	 * @return
	 */
	public static String queryLoginFromShop(String loginName) {
		Connection conn = null;
		try {
			// Blank input is rejected before a server connection is opened. A found user is
			// returned whole as the data.
			if (StringUtils.isNullOrEmpty(loginName)) {
				return JSON.toJSONString(JsonResultFactory.error("请输入注册用户信息！"));
			}
			conn = DataBaseHelper.getMysqlConn();
			User user = DataBaseHelper.queryOne(conn, User.class, "user.query.loginName",
					new Object[] { loginName, loginName });
			if (user == null) {
				return JSON.toJSONString(JsonResultFactory.error("用户不存在,或不是门店操作员!"));
			}
			return JSON.toJSONString(JsonResultFactory.success("查询门店信息成功！", user));
		} catch (SQLException e) {
			LOG.error("查询登录账号所属门店失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询登录账号所属门店失败,请检查网络是否正常"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}
	
	private static void delTmpGoodsNumber(Connection myH2Conn){
	}
    
	  /**
     * 登录ARM服务
     * @return
     */
    public static String loginArm() {
		try {
			// Sends the login call through HttpClientUtils.postArmMethod and expects a JSON object
			// with success, data and info. A missing success key unboxes null and throws, which
			// the catch reports as 登录ARM失败. On false, the server's info text becomes the error
			// message.
			String loginInfo = HttpClientUtils.postArmMethod("login");
			JSONObject object = JSON.parseObject(loginInfo);
			Boolean  bool = (Boolean)object.get("success");
			if(bool) {
				return JSON.toJSONString(JsonResultFactory.success("登录ARM成功！", object.get("data")));
			}else {
				return JSON.toJSONString(JsonResultFactory.error((String)object.get("info")));
			}
		} catch (Exception e) {
            LOG.error("登录ARM失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("登录ARM失败！"));
		}
    }
	
}
