/*
 * Services of the back office stand-in that the member code calls: member joint activities
 * (MsMemberJointUtils), the notices of the point withdraw (PointWithdrawController), and the
 * rewards, level changes and the syncs of super members (MsSuperMemberUtil). Each answers from the
 * ARM database (tables of stubs/arm/schema/members.sql) and fails with returnCode "1111" when the
 * member, instance or activity it is about does not exist.
 */
package standin.arm;

import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.supermember.MsSuperMemberInstance;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

import standin.ArmHttpServer;
import standin.ArmHttpServer.Failure;
import standin.ArmHttpServer.Request;

public class MembersServices {

	private static final QueryRunner RUNNER = new QueryRunner();

	public static void register(ArmHttpServer server) {
		server.register("getMemberJointData", MembersServices::memberJointData);
		server.register("getMemberJointQrcode", MembersServices::memberJointQrcode);
		server.register("sendNoticeMessage", MembersServices::sendNoticeMessage);
		server.register("sendNotice", MembersServices::sendNotice);
		server.register("dealSuperMemberReward", MembersServices::superMemberReward);
		server.register("openSuperMember", MembersServices::memberByNo);
		server.register("synSuperMemberToPtmini", MembersServices::memberByNo);
		server.register("posOpenSuperMemberChangeGuideSynYZ", MembersServices::changeGuide);
		server.register("posUpdateMemberLevelSynYZ", MembersServices::memberLevel);
		server.register("dealMsLevelRuleInstance", MembersServices::levelRuleInstance);
		server.register("recalMemberLevel", MembersServices::recalMemberLevel);
		server.register("synSuperMemberInfoToApp", MembersServices::superMemberInstance);
		server.register("synRefundSuperInfoToYouZan", MembersServices::refundSuperMember);
	}

	/**
	 * The member joint activities of a shop (shopId) running now, each with the bar codes of its
	 * goods (goodsSkuList); times in epoch seconds.
	 */
	private static Object memberJointData(Request request) throws Exception {
		String shopId = request.param("shopId");
		List<Map<String, Object>> rows = RUNNER.query(request.db(), "select id, goods_id, goods_name, main_img_url, rule_no, "
				+ "brand_type, buy_tips_type, channel_id, shop_ids, start_time, end_time, status from ms_member_joint_activity "
				+ "where find_in_set(?, shop_ids) > 0 and status = 1 and del_flag = '0' "
				+ "and start_time <= unix_timestamp() and end_time >= unix_timestamp() order by start_time, id",
				new MapListHandler(), shopId);
		List<Map<String, Object>> activities = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> activity = new LinkedHashMap<>();
			activity.put("activityId", row.get("id"));
			activity.put("goodsId", row.get("goods_id"));
			activity.put("goodsName", row.get("goods_name"));
			activity.put("mainImgUrl", row.get("main_img_url"));
			activity.put("ruleNo", row.get("rule_no"));
			activity.put("brandType", row.get("brand_type"));
			activity.put("buyTipsType", row.get("buy_tips_type"));
			activity.put("channelId", row.get("channel_id"));
			activity.put("shopIds", row.get("shop_ids"));
			activity.put("startTime", row.get("start_time"));
			activity.put("endTime", row.get("end_time"));
			activity.put("status", row.get("status"));
			activity.put("goodsSkuList", RUNNER.query(request.db(), "select bar_code as barCode from ms_member_joint_activity_goods "
					+ "where activity_id = ? order by id", new MapListHandler(), row.get("id")));
			activities.add(activity);
		}
		return activities;
	}

	/**
	 * The mini program page of an activity's goods (goodsId) shared by a guide (guideNo), the
	 * content of its QR code.
	 */
	private static Object memberJointQrcode(Request request) throws Exception {
		String goodsId = request.param("goodsId");
		String guideNo = request.param("guideNo");
		List<Map<String, Object>> rows = RUNNER.query(request.db(), "select rule_no, channel_id from ms_member_joint_activity "
				+ "where cast(goods_id as char) = ? and del_flag = '0' order by start_time desc", new MapListHandler(), goodsId);
		if (rows.isEmpty()) {
			throw new Failure("新客活动商品不存在：" + goodsId);
		}
		Long guides = RUNNER.query(request.db(), "select count(1) from sys_user where no = ? and del_flag = '0'",
				new ScalarHandler<Long>(), guideNo);
		if (null == guides || guides == 0) {
			throw new Failure("导购不存在：" + guideNo);
		}
		String channelId = null != request.param("channelId") ? request.param("channelId") : (String) rows.get(0).get("channel_id");
		Map<String, String> reply = new HashMap<>();
		reply.put("goodsId", goodsId);
		reply.put("ruleNo", (String) rows.get(0).get("rule_no"));
		reply.put("qrcodeContent", "pages/goods/detail?goodsId=" + goodsId + "&ruleNo=" + rows.get(0).get("rule_no")
				+ "&shareGuideNo=" + guideNo + "&channelId=" + channelId);
		return reply;
	}

	/** A message to a member (noticeReceiverList, the member id) on its mobile. */
	private static Object sendNoticeMessage(Request request) throws Exception {
		MsMemberDef member = member(request.db(), request.param("noticeReceiverList"));
		if (null == request.param("noticeCode")) {
			throw new Failure("通知模板编码为空");
		}
		Map<String, String> reply = new HashMap<>();
		reply.put("noticeCode", request.param("noticeCode"));
		reply.put("memberNo", member.getNo());
		reply.put("mobile", member.getMobile());
		return reply;
	}

	/** An SMS of a notice template (noticeCode) to the members of the mobiles (mobileList, comma separated). */
	private static Object sendNotice(Request request) throws Exception {
		String noticeCode = request.param("noticeCode");
		String mobiles = request.param("mobileList");
		if (null == noticeCode || null == mobiles || mobiles.trim().isEmpty()) {
			throw new Failure("通知模板编码或手机号为空");
		}
		int sent = 0;
		for (String mobile : mobiles.split(",")) {
			Long count = RUNNER.query(request.db(), "select count(1) from ms_member_def where mobile = ? and del_flag = '0'",
					new ScalarHandler<Long>(), mobile.trim());
			if (null != count && count > 0) {
				sent++;
			}
		}
		if (sent == 0) {
			throw new Failure("手机号不是会员：" + mobiles);
		}
		Map<String, String> reply = new HashMap<>();
		reply.put("noticeCode", noticeCode);
		reply.put("sendCount", String.valueOf(sent));
		return reply;
	}

	/**
	 * Grants the rewards of a super member grade (superMemberId) to the member of an instance
	 * (superMemberInstanceId): answers the rewards the grade has for the purchase.
	 */
	private static Object superMemberReward(Request request) throws Exception {
		MsSuperMemberInstance instance = instance(request.db(), request.param("superMemberInstanceId"));
		if (null != request.param("memberId") && !request.param("memberId").equals(instance.getMemberId())) {
			throw new Failure("超级会员实例不属于该会员：" + request.param("memberId"));
		}
		List<Map<String, Object>> rewards = RUNNER.query(request.db(), "select id, reward_name from ms_super_member_reward "
				+ "where entity_id = ? and event in ('buy', 'shop', 'exclusive') and del_flag = '0' order by id", new MapListHandler(),
				request.param("superMemberId"));
		StringBuilder names = new StringBuilder();
		for (Map<String, Object> reward : rewards) {
			names.append(names.length() == 0 ? "" : ",").append(reward.get("reward_name"));
		}
		Map<String, String> reply = new HashMap<>();
		reply.put("superMemberInstanceId", instance.getId());
		reply.put("rewardCount", String.valueOf(rewards.size()));
		reply.put("rewardNames", names.toString());
		return reply;
	}

	/** A member by its number (no): the call of the mini program after a purchase, or its sync after a refund. */
	private static Object memberByNo(Request request) throws Exception {
		List<MsMemberDef> members = DataBaseHelper.queryAll(request.db(), MsMemberDef.class, "msmemberByNoOrMobileNo.query",
				request.param("no"), request.param("no"), request.param("no"));
		if (members.isEmpty()) {
			throw new Failure("会员不存在：" + request.param("no"));
		}
		Map<String, String> reply = new HashMap<>();
		reply.put("memberId", members.get(0).getId());
		reply.put("no", members.get(0).getNo());
		reply.put("superMemberStatus", members.get(0).getExField13());
		return reply;
	}

	/** The guide (guideId) and office (officeId) of a member (memberId), passed on to the mall. */
	private static Object changeGuide(Request request) throws Exception {
		MsMemberDef member = member(request.db(), request.param("memberId"));
		Long guides = RUNNER.query(request.db(), "select count(1) from sys_user where id = ? and office_id = ? and del_flag = '0'",
				new ScalarHandler<Long>(), request.param("guideId"), request.param("officeId"));
		if (null == guides || guides == 0) {
			throw new Failure("导购不属于该门店：" + request.param("guideId"));
		}
		Map<String, String> reply = new HashMap<>();
		reply.put("memberId", member.getId());
		reply.put("guideId", member.getSalesmanId());
		return reply;
	}

	/** The level (levelId) of a member (memberId), passed on to the mall. */
	private static Object memberLevel(Request request) throws Exception {
		MsMemberDef member = member(request.db(), request.param("memberId"));
		String levelName = level(request.db(), request.param("levelId"));
		Map<String, String> reply = new HashMap<>();
		reply.put("memberId", member.getId());
		reply.put("levelId", request.param("levelId"));
		reply.put("levelName", levelName);
		return reply;
	}

	/** The level rules of a change of a member's level (oldLevel to newLevel). */
	private static Object levelRuleInstance(Request request) throws Exception {
		MsMemberDef member = member(request.db(), request.param("memberId"));
		level(request.db(), request.param("newLevel"));
		Map<String, String> reply = new HashMap<>();
		reply.put("memberId", member.getId());
		reply.put("oldLevel", request.param("oldLevel"));
		reply.put("newLevel", request.param("newLevel"));
		return reply;
	}

	/**
	 * The level of a member (memberId) without super member: the level of its effective super member
	 * instance if it has one left, else its present level.
	 */
	private static Object recalMemberLevel(Request request) throws Exception {
		MsMemberDef member = member(request.db(), request.param("memberId"));
		List<Map<String, Object>> rows = RUNNER.query(request.db(), "select member_level_id from ms_super_member_instance "
				+ "where member_id = ? and instance_status = 'effective' and invalidate_date >= now() and member_level_id is not null "
				+ "and del_flag = '0' order by invalidate_date desc", new MapListHandler(), member.getId());
		Map<String, String> reply = new HashMap<>();
		reply.put("memberId", member.getId());
		reply.put("levelId", rows.isEmpty() ? member.getLevelId() : (String) rows.get(0).get("member_level_id"));
		return reply;
	}

	/** A super member instance (superMemberInstanceId) added to or deleted from the app (type add/delete). */
	private static Object superMemberInstance(Request request) throws Exception {
		MsSuperMemberInstance instance = instance(request.db(), request.param("superMemberInstanceId"));
		Map<String, String> reply = new HashMap<>();
		reply.put("superMemberInstanceId", instance.getId());
		reply.put("type", request.param("type"));
		reply.put("instanceStatus", instance.getInstanceStatus());
		return reply;
	}

	/**
	 * The refund (id, price) of a super member instance (oriId) of a member (memberId), passed on to
	 * the mall. The POS sends it before it commits the refund, so the answer rests on what the
	 * request carries: the original instance and its member.
	 */
	private static Object refundSuperMember(Request request) throws Exception {
		MsSuperMemberInstance original = instance(request.db(), request.param("oriId"));
		if (!original.getMemberId().equals(request.param("memberId"))) {
			throw new Failure("超级会员实例不属于该会员：" + request.param("memberId"));
		}
		Map<String, String> reply = new HashMap<>();
		reply.put("id", request.param("id"));
		reply.put("oriId", original.getId());
		reply.put("memberId", original.getMemberId());
		reply.put("price", request.param("price"));
		return reply;
	}

	private static MsMemberDef member(Connection db, String memberId) throws Exception {
		MsMemberDef member = DataBaseHelper.queryOne(db, MsMemberDef.class, "msmemberById.query", memberId);
		if (null == member) {
			throw new Failure("会员不存在：" + memberId);
		}
		return member;
	}

	private static MsSuperMemberInstance instance(Connection db, String instanceId) throws Exception {
		MsSuperMemberInstance instance = DataBaseHelper.queryOne(db, MsSuperMemberInstance.class, "msSuperMemberInstanceById.query",
				instanceId);
		if (null == instance) {
			throw new Failure("超级会员实例不存在：" + instanceId);
		}
		return instance;
	}

	private static String level(Connection db, String levelId) throws Exception {
		List<Map<String, Object>> rows = RUNNER.query(db, "select name from ms_member_level where id = ? and del_flag = '0'",
				new MapListHandler(), levelId);
		if (rows.isEmpty()) {
			throw new Failure("会员等级不存在：" + levelId);
		}
		return (String) rows.get(0).get("name");
	}
}
