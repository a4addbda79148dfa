/*
 * Looks up, reads, recharges and cancels sales of stored-value cards, working against a remote
 * MySQL database and a local H2 database. Each public method except rollbackPay returns a JSON
 * string built with JsonResultFactory, and most of them catch failures and turn them into error
 * results. Each method opens its own connections and closes them in finally. Writes are committed
 * explicitly, with MySQL committed before H2 where both are used. rechargeMsCard runs a chain of
 * checks before it updates the card and writes logs to both stores, and it calls rollbackPay on
 * each rejection to mark the local pay record. placeholders and bindInList expand a {0} marker in
 * stored SQL into a bound IN list.
 */
package com.belbelio.pos.card;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.RfCardUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsShiftCycleAllPayAmount;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.login.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class MsCardUtils {

  /**
   * Shared by every method; failures are logged here before an error result is built.
   */
  private static Logger LOG = LogManager.getLogger(MsCardUtils.class);

  public static final String CARDCONSUME = "3";// 礼金卡卡消费
  public static final String CARDREFUND = "A";// 礼金卡卡消费退款
  public static final String CARDRECHARGE = "7";// 礼金充值


  /**
   * @Description 用cardNo查询礼金卡信息
   * @param cardNo 卡号
   * @param status 状态
   * @return String json数据
   */
  public static String queryCardByCardNo(String cardNo, String status) {
    // The machine date check must return the literal "true", and any other value is sent back as
    // the error message. A "buy" status runs an office-scoped lookup and a "pay" status runs a
    // status-filtered lookup. Any other status runs neither lookup and returns success with no
    // card data.
    String retMsg = Global.checkMachineDate();
    if (!"true".equals(retMsg)) {
      return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
    }
    if (cardNo == null) {
      return JSON.toJSONString(JsonResultFactory.error("参数错误,卡号不能为空"));
    }
    Connection mySqlconn = null;
    MsCardDef msCard = null;
    try {
      mySqlconn = DataBaseHelper.getMysqlConn();
      User currentUser = (User) Global.getContext("currentUser");


      // When pos.card.pay.split is set and the typed number contains it, only the text before the
      // first separator is kept, with the separator re-appended. For example, separator "=" and
      // input "8800=123" give "8800=". Input without the separator yields one element and is kept
      // as is. String.split treats the separator as a regular expression, so characters such as
      // '.' or '|' don't match literally.
      String splitStr = Global.getPosProperties("pos.card.pay.split","");
      if(!StringUtils.isNullOrEmpty(splitStr)){
        String[] cardStr = cardNo.split(splitStr);
        if(cardStr.length > 1){
          cardNo = cardStr[0] + splitStr;
        }
        LOG.error("cardNo：{}", cardNo);
      }

      // For a sale, the card must belong to the current user's office and be in status "20".
      // Status "30" gets its own message because the code treats it as already sold.
      if (status.equals("buy")) {
        status = "20";
        msCard = DataBaseHelper.queryOne(mySqlconn, MsCardDef.class, "mscard.query.office.cardCert",
            new Object[] {cardNo, currentUser.getOfficeId()});
        if (msCard == null) {
          return JSON.toJSONString(JsonResultFactory.error("门店卡号不存在,请确认后输入"));
        } else if ("30".equals(msCard.getStatus())) {
          return JSON.toJSONString(JsonResultFactory.error("该卡已销售"));
        } else if (!"20".equals(msCard.getStatus())) {
          return JSON.toJSONString(JsonResultFactory.error("该卡不是待激活状态，无法销售"));
        }
      }
      // The lookup itself filters on status "30", so a card in any other state reads as not found
      // here.
      if (status.equals("pay")) {
        status = "30";
        msCard = DataBaseHelper.queryOne(mySqlconn, MsCardDef.class, "mscard.query.condition",
            new Object[] {cardNo,status});
        if (null == msCard) {
          return JSON.toJSONString(JsonResultFactory.error("门店卡号不存在,请确认后输入"));
        }
      }

      return JSON.toJSONString(JsonResultFactory.success("查询成功", msCard));
    } catch (SQLException e) {
      LOG.error("查询卡信息失败：", e);
      if (!Global.networkCheck()) {
        return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
      }
      return JSON.toJSONString(JsonResultFactory.error("查询卡信息失败 "));
    } finally {
      try {
        // This close runs on every path, including the early returns inside try.
        DbUtils.close(mySqlconn);
      } catch (SQLException e) {
        LOG.error("关闭数据库连接失败：", e);
      }
    }
  }

  /**
   * @Description 读取礼金卡信息
   * @param status
   * @return String json数据
   */
  public static String readMsCard(String status) {
    // Reads the card through RfCardUtils with argument 2. The reader answers JSON in which
    // "result" carries the outcome and "info" carries the certificate string used for the lookup.
    String result = RfCardUtils.readRfCard(2);
    if (StringUtils.isNullOrEmpty(result)) {
      return JSON.toJSONString(JsonResultFactory.error("无法读取卡片，请确认卡片是否放置正确"));
    }
    JSONObject jasonObject = JSONObject.parseObject(result);
    String flag = (String) jasonObject.get("result");
    if ("success".equals(flag)) {
      String cardCert = (String) jasonObject.get("info");
      User currentUser = (User) Global.getContext("currentUser");
      Connection mySqlconn = null;
      MsCardDef msCard = null;
      try {
        mySqlconn = DataBaseHelper.getMysqlConn();
        // First lookup uses the full certificate exactly as read from the card.
        msCard = DataBaseHelper.queryOne(mySqlconn, MsCardDef.class,
            "mscard.query.condition.cardCert", new Object[] {cardCert});
        if (null != msCard) {
          // Same rules as the typed-number lookup: selling needs the card's office to equal the
          // user's office and status "20", and recharging needs status "30".
          if (status.equals("buy")) {
            if (StringUtils.isNullOrEmpty(msCard.getOfficeId())
                || !msCard.getOfficeId().equals(currentUser.getOfficeId())) {
              return JSON.toJSONString(JsonResultFactory.error("该卡的售卡门店不正确，无法销售"));
            } else if (!"20".equals(msCard.getStatus())) {
              return JSON.toJSONString(JsonResultFactory.error("该卡状态不正确，无法销售，请确认是否还未销售"));
            }
          } else if (status.equals("pay")) {
            if (!"30".equals(msCard.getStatus())) {
              return JSON.toJSONString(JsonResultFactory.error("该卡状态不正确，无法充值，请确认是否已经销售"));
            }
          }
        } else {
          // 未找到时取读取内容的前12位再查询
          if (!StringUtils.isNullOrEmpty(cardCert)) {
            // Fallback for cards stored under a shorter certificate: the first 12 characters of
            // the read value are queried. A 16-character read uses characters 0 to 11, and a read
            // of 12 or fewer characters is queried unchanged a second time.
            String cardCertNo = cardCert.length() > 12 ? cardCert.substring(0, 12) : cardCert;
            msCard = DataBaseHelper.queryOne(mySqlconn, MsCardDef.class,
                "mscard.query.condition.cardCert", new Object[] {cardCertNo});
            if (null != msCard) {
              if (status.equals("buy")) {
                if (StringUtils.isNullOrEmpty(msCard.getOfficeId())
                    || !msCard.getOfficeId().equals(currentUser.getOfficeId())) {
                  return JSON.toJSONString(JsonResultFactory.error("该卡的售卡门店不正确，无法销售"));
                } else if (!"20".equals(msCard.getStatus())) {
                  return JSON.toJSONString(JsonResultFactory.error("该卡状态不正确，无法销售，请确认是否还未销售"));
                }
              } else if (status.equals("pay")) {
                if (!"30".equals(msCard.getStatus())) {
                  return JSON.toJSONString(JsonResultFactory.error("该卡状态不正确，无法充值，请确认是否已经销售"));
                }
              }
              // On a fallback match that passed the checks, the stored certificate is replaced
              // with the full read value so the next read matches on the first query. This is the
              // only write in the method and it is committed at once.
              if (null != msCard) {
                // 将读取到的完整卡证书号写回卡信息
                DataBaseHelper.update(mySqlconn, "mscardById.update.card_cert", cardCert,
                    currentUser.getId(), Global.getCurDateTime(), msCard.getId());
                msCard.setCardCert(cardCert);
                msCard.setUpdateBy(currentUser.getId());
                mySqlconn.commit();
              }

            }
          }
        }

        // Reached when both lookups miss, or when the reader returned an empty certificate.
        if (null == msCard) {
          return JSON.toJSONString(JsonResultFactory.error("卡号不存在,请确认卡片是否正确"));
        }

        return JSON.toJSONString(JsonResultFactory.success("查询成功", msCard));
      } catch (SQLException e) {
        LOG.error("查询卡信息失败：", e);
        if (!Global.networkCheck()) {
          return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        }
        return JSON.toJSONString(JsonResultFactory.error("查询卡信息失败 "));
      } finally {
        try {
          DbUtils.close(mySqlconn);
        } catch (SQLException e) {
          LOG.error("关闭数据库连接失败：", e);
        }
      }
    }
    // A reader answer whose result isn't "success" is returned unchanged, so the caller receives
    // the reader's own JSON rather than a JsonResultFactory result.
    return result;
  }

  /**
   * @Description 按卡号查询已销售的礼金卡信息
   *
   * @return String json数据
   */
  public static String readMsCardByNo(String cardNo) {
    // Requires a valid machine date and a reachable network. With the network down it returns a
    // success result that carries only a message, so callers must look for card data rather than
    // rely on the success flag. Only cards in status "30" are found.
    String retMsg = Global.checkMachineDate();
    if (!"true".equals(retMsg)) {
      return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
    }
    if (!Global.networkCheck()) {
      return JSON.toJSONString(JsonResultFactory.success("网络异常，不能查询卡片信息"));
    }
    Connection mySqlconn = null;
    MsCardDef msCard = null;
    try {
      mySqlconn = DataBaseHelper.getMysqlConn();
      msCard = DataBaseHelper.queryOne(mySqlconn, MsCardDef.class, "mscard.query.condition.no",
          new Object[] {cardNo,"30"});


      if (null != msCard) {
        return JSON.toJSONString(JsonResultFactory.success("查询成功", msCard));
      } else {
        return JSON.toJSONString(JsonResultFactory.error("该卡系统不存在或者状态不正确，无法充值，请确认是否已经销售"));
      }
    } catch (SQLException e) {
      LOG.error("查询卡信息失败：", e);
      if (!Global.networkCheck()) {
        return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
      }
      return JSON.toJSONString(JsonResultFactory.error("查询卡信息失败 "));
    } finally {
      try {
        DbUtils.close(mySqlconn);
      } catch (SQLException e) {
        LOG.error("关闭数据库连接失败：", e);
      }
    }
  }

  /**
   * 回滚交易
   * 
   * @param mscardRecharge
   * @param errMsg
   */
  public static void rollbackPay(MsCardRecharge mscardRecharge, String errMsg) {
    // Marks a payment record in local H2 with errMsg, keyed by the recharge's pay sequence. Only
    // pay types whose office config has ext1 equal to "offOnline" or empty are touched, and an
    // unknown pay type is left alone. Failures are logged and swallowed, so callers go on to
    // return their own error.
    Connection connH2DB = null;
    try {
      connH2DB = DataBaseHelper.getLocalH2DBConn();
      SysOfficeConfig payObject = Global.getShopPayTypeData(mscardRecharge.getPayType());
      if (null != payObject
          && ("offOnline".equals(payObject.getExt1()) || StringUtils.isNullOrEmpty(payObject.getExt1()))) {
        LOG.error("rollbackPay：" + mscardRecharge.getPaySeq() + ":" + mscardRecharge.getPayType() + ":"
            + payObject.getExt1());
        DataBaseHelper.update(connH2DB, "salesPayRollback.update", errMsg, mscardRecharge.getPaySeq());
        connH2DB.commit();
      }
    } catch (SQLException e) {
      LOG.error("rollbackPay：", e);
    } finally {
      try {
        DbUtils.close(connH2DB);
      } catch (SQLException e) {
        LOG.error("关闭数据库连接失败：", e);
      }
    }
  }

  /**
   * @Description 卡充值
   * @return String json数据
   */
  public static String rechargeMsCard(String tranId, String msRechargeJson) {
    // The checks run in a fixed order: connections, positive amount, balance arithmetic, open
    // shift, repeated request, configured maximum and server balance. Each rejection except a
    // repeated request calls rollbackPay before returning. Writes start only after all checks
    // pass.
    Connection mySqlconn = null;
    Connection connH2DB = null;
    MsCardRecharge msCardRecharge = null;
    try {
      LOG.error("rechargeMsCard:" + msRechargeJson);
      if (msRechargeJson == null) {
        return JSON.toJSONString(JsonResultFactory.error("充值信息为空"));
      } else {
        // fastjson maps the request onto MsCardRecharge. Amounts are scaled long values, and
        // dividing by Global.getMoneyScale gives the displayed money.
        msCardRecharge = JSON.parseObject(msRechargeJson, MsCardRecharge.class);
      }

      mySqlconn = DataBaseHelper.getMysqlConn();
      if (mySqlconn == null) {
        rollbackPay(msCardRecharge, "获取远程数据失败");
        return JSON.toJSONString(JsonResultFactory.error("获取远程数据失败，充值不成功"));
      }

      connH2DB = DataBaseHelper.getLocalH2DBConn();
      if (connH2DB == null) {
        rollbackPay(msCardRecharge, "连接本地数据库失败");
        return JSON.toJSONString(JsonResultFactory.error("连接本地数据库失败，充值不成功"));
      }

      long balanceBefore = msCardRecharge.getBeforeBalance();
      long rechargeMoney = msCardRecharge.getRechargeAmount();
      long moneyScale = Global.getMoneyScale();


      // Zero and negative amounts are both rejected before any balance check.
      if (rechargeMoney <= 0) {
        rollbackPay(msCardRecharge, "充值金额错误");
        return JSON.toJSONString(JsonResultFactory.error("充值金额错误,请重新支付"));
      }


      // 充值前的余额+充值金额+赠送金额-充值后的金额=0,做个误差处理
      if (Math.abs(msCardRecharge.getAfterBalance()
          - (msCardRecharge.getBeforeBalance() + msCardRecharge.getRechargeAmount()
              + msCardRecharge.getGiftAmount())) > 100) {
        // Reached when the stated after-balance misses before + recharge + gift by more than 100
        // scaled units. For example, before 10000, recharge 5000 and gift 500 expect 15500: an
        // after-balance of 15550 is off by 50 and passes, while 15700 is off by 200 and lands
        // here. The message uses long division, so fractions are dropped.
        rollbackPay(msCardRecharge, "充值金额错误");
        return JSON.toJSONString(JsonResultFactory.error(
            "充值前的余额:" + msCardRecharge.getBeforeBalance() / moneyScale
                + "充值金额:" + msCardRecharge.getRechargeAmount() / moneyScale
                + "赠送金额:" + msCardRecharge.getGiftAmount() / moneyScale
                + " 《不等于》 充值后的金额" + msCardRecharge.getAfterBalance() / moneyScale));
      }

      // 验证本地是否结班，如果结班，不能充值
      String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
      // The shift check must return exactly "CHECK_SUCCESS". Any other string is passed to the
      // caller as it is, in whatever format that check produces.
      if (!sRet.equals("CHECK_SUCCESS")) {
        rollbackPay(msCardRecharge, "充值金额错误");
        return sRet;
      }

      // When checkRequest returns false, the request is answered as a repeated submission of
      // tranId. Its pay row is left as it is, since it belongs to the recharge already done.
      if (Global.checkRequest(connH2DB, tranId)) {
        // 充值金额控制
        long maxRechargeMoney = Long.valueOf(Global.getPosProperties("max.pay.recharge"));
        // max.pay.recharge holds a whole money amount, and 0 selects the default of 5000. It is
        // multiplied by moneyScale before the comparison, so with a scale of 100 the default
        // allows up to 500000 scaled units. A value that isn't a number throws
        // NumberFormatException, which ends in the general catch and marks the pay record.
        if (maxRechargeMoney == 0) {
          maxRechargeMoney = 5000;// 默认5000
        }
        if (msCardRecharge.getRechargeAmount() > maxRechargeMoney * moneyScale) {
          rollbackPay(msCardRecharge, "充值金额大于系统设置的最大金额");
          return JSON.toJSONString(JsonResultFactory.error("充值金额大于系统设置的最大金额，充值不成功"));
        }

        // 云库查询卡信息，并验证余额
        MsCardDef msCard = DataBaseHelper.queryOne(mySqlconn, MsCardDef.class,
            "mscard.query.cardNoByOfficeIdForUpdate",
            new Object[] {msCardRecharge.getCardNo(), "30"});

        // The card is reloaded from MySQL by card number and status "30", so a card that changed
        // state since the client read it is refused.
        if (msCard == null) {
          rollbackPay(msCardRecharge, "卡失效或不存在，请重新查询");
          return JSON.toJSONString(JsonResultFactory.error(msCardRecharge.getCardNo() + "卡失效或不存在，请重新查询"));
        }
        // The server balance is stored as a string and must match the submitted before-balance
        // within 100 scaled units. For example, a server balance of 20000 passes against 20080 and
        // fails against 20150. The error divides as a float so the decimal part is shown.
        if (Math.abs(Long.parseLong(msCard.getBalance()) - balanceBefore) > 100) {
          rollbackPay(msCardRecharge, "余额不一致");
          return JSON.toJSONString(
              JsonResultFactory.error("提交的卡余额金额与服务器卡余额不一致，服务器卡余额为：\n" + (Float.parseFloat(msCard.getBalance()) / moneyScale)));
        }

        User currentUser = (User) Global.getContext("currentUser");
        // Positional arguments for mscard.pay.updateTotal are the negated recharge amount three
        // times, updater id, update time, a null and then the card id. The order must match the
        // statement's placeholders.
        List<Object> cardPayArgsList = new ArrayList<Object>();
        cardPayArgsList.add(-rechargeMoney);// 卡账号总金额,卡金额和赠送的金额
        cardPayArgsList.add(-rechargeMoney);// 所用总面值
        cardPayArgsList.add(-rechargeMoney);
        cardPayArgsList.add(currentUser.getId());
        cardPayArgsList.add(Global.getCurDateTime());
        cardPayArgsList.add(null);
        cardPayArgsList.add(msCard.getId());
        // 更新卡账号信息
        DataBaseHelper.update(mySqlconn, "mscard.pay.updateTotal", cardPayArgsList.toArray());

        // 保存卡日志信息
        Object[] cardLogParam = new Object[20];
        // Card log row of 20 positional values for mscard.insert in MySQL. The after-balance at
        // index 9 is before + recharge, and the gift amount goes separately at index 11. One
        // timestamp, taken once, fills both time slots.
        cardLogParam[0] = PosUtils.getSequence(8);
        cardLogParam[1] = null;
        cardLogParam[2] = msCard.getId();
        cardLogParam[3] = msCard.getCardNo();
        cardLogParam[4] = currentUser.getOfficeId();
        cardLogParam[5] = Global.getMachineId();
        cardLogParam[6] = msCardRecharge.getGuideId();
        cardLogParam[7] = balanceBefore;
        cardLogParam[8] = rechargeMoney;
        cardLogParam[9] = balanceBefore + rechargeMoney;
        cardLogParam[10] = msCardRecharge.getOperType();
        cardLogParam[11] = msCardRecharge.getGiftAmount();
        cardLogParam[12] = msCardRecharge.getPayType();
        cardLogParam[13] = msCardRecharge.getPaySeq();
        cardLogParam[14] = currentUser.getId();
        String date = Global.getCurDateTime();
        cardLogParam[15] = date;
        cardLogParam[16] = currentUser.getId();
        cardLogParam[17] = date;
        cardLogParam[18] = null;
        cardLogParam[19] = "0";


        // 保存充值记录信息
        Object[] msCardRechargeLog = new Object[22];
        // Recharge log row of 22 positional values, written to local H2 rather than MySQL. It
        // reuses the card log's timestamp and fixes the literals "0", "INITAL" and "msCard" at
        // indexes 16 to 18.
        msCardRechargeLog[0] = PosUtils.getSequence(8);
        msCardRechargeLog[1] = null;
        msCardRechargeLog[2] = null;
        msCardRechargeLog[3] = currentUser.getOfficeId();
        msCardRechargeLog[4] = balanceBefore;
        msCardRechargeLog[5] = rechargeMoney;
        msCardRechargeLog[6] = balanceBefore + rechargeMoney;
        msCardRechargeLog[7] = msCardRecharge.getGiftAmount();

        msCardRechargeLog[8] = msCardRecharge.getOperType();
        msCardRechargeLog[9] = msCardRecharge.getPayType();
        msCardRechargeLog[10] = msCardRecharge.getPaySeq();
        msCardRechargeLog[11] = msCardRecharge.getGuideId();
        msCardRechargeLog[12] = msCard.getId();
        msCardRechargeLog[13] = currentUser.getId();
        msCardRechargeLog[14] = date;
        msCardRechargeLog[15] = null;
        msCardRechargeLog[16] = "0";
        msCardRechargeLog[17] = "INITAL";
        msCardRechargeLog[18] = "msCard";
        msCardRechargeLog[19] = currentUser.getId();
        msCardRechargeLog[20] = date;
        msCardRechargeLog[21] = Global.getMachineId();
        DataBaseHelper.save(connH2DB, "msCardRechargeLog.insert", msCardRechargeLog);
        // 插入数据
        DataBaseHelper.save(mySqlconn, "mscard.insert", cardLogParam);

        // The card is read again on the same connection after the update, so the success result
        // reflects the balance as written.
        msCard = DataBaseHelper.queryOne(mySqlconn, MsCardDef.class,
            "mscard.query.condition.no", new Object[] {msCard.getCardNo(),"30"});

        // MySQL is committed before H2, and this method commits nothing earlier. A failure before
        // this point therefore leaves the writes on both connections uncommitted.
        mySqlconn.commit();
        connH2DB.commit();

        return JSON.toJSONString(JsonResultFactory.success("充值成功", msCard));
      } else {
        // A repeated tranId gets an error result that carries the tranId as its data.
        return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功",
            tranId));
      }
    } catch (SQLException e) {
      // SQL failures and any other exception both mark the pay record and return the same generic
      // message.
      LOG.error("充值失败：", e);
      rollbackPay(msCardRecharge, "充值失败");
      return JSON.toJSONString(JsonResultFactory.error("充值失败 "));
    } catch (Exception e) {
      LOG.error("充值失败：", e);
      rollbackPay(msCardRecharge, "充值失败");
      return JSON.toJSONString(JsonResultFactory.error("充值失败 "));
    } finally {
      try {
        // Each close has its own try, so a failure while closing MySQL still lets H2 close.
        DbUtils.close(mySqlconn);
      } catch (Exception e) {
        LOG.error("关闭数据库连接失败：", e);
      }
      try {
        DbUtils.close(connH2DB);
      } catch (Exception e) {
        LOG.error("关闭数据库连接失败：", e);
      }

    }
  }

  /**
   * @Description 查询卡交易记录
   *
   * @param cardNo 卡号
   * @return String json数据
   */
  public static String queryMsCardLog(String cardNo) {

    // Returns every log row for the card number from MySQL, and an empty list still counts as
    // success. Exceptions are logged and fall through to the generic error after finally.
    Connection connMysql = null;
    if (StringUtils.isNullOrEmpty(cardNo)) {
      return JSON.toJSONString(JsonResultFactory.error("参数有误"));
    }

    try {
      List<MsCardLog> msCardLog = null;
      // 获取数据连接
      connMysql = DataBaseHelper.getMysqlConn();

      msCardLog = DataBaseHelper.queryAll(connMysql, MsCardLog.class, "MsCardLogByCardNo.query",
          new Object[] {cardNo});

      return JSON.toJSONString(JsonResultFactory.success("礼金卡日志信息查询成功", msCardLog));
    } catch (Exception e) {
      LOG.error("查询礼金卡失败", e);
    } finally {
      try {
        DbUtils.close(connMysql);
      } catch (SQLException e) {
        LOG.error("关闭数据库连接失败：", e);
      }
    }
    return JSON.toJSONString(JsonResultFactory.error("查询礼金卡日志失败"));
  }

  /**
   * @Description 回退卡支付方式状态
   *
   * @param payId 支付流水号
   * @return String json数据
   */
  public static String returnPayStatusForCard(String payId) {

    // Runs rollBackSalesPay.update on local H2 for one pay id and commits. The updated row count
    // isn't checked, so an id that matches nothing still reports success.
    if (StringUtils.isNullOrEmpty(payId)) {
      return JSON.toJSONString(JsonResultFactory.error("参数有误"));
    }

    Connection conn = null;

    try {
      // 获取数据连接
      conn = DataBaseHelper.getLocalH2DBConn();

      DataBaseHelper.update(conn, "rollBackSalesPay.update", payId);
      conn.commit();
      return JSON.toJSONString(JsonResultFactory.success("修改支付方式状态成功"));
    } catch (Exception e) {
      LOG.error("修改支付方式状态失败", e);
    } finally {
      DataBaseHelper.closeWithoutException(conn);
    }
    return JSON.toJSONString(JsonResultFactory.error("修改支付方式状态失败"));
  }

  /**
   * @Description 查询礼金卡余额信息
   *
   * @param card 卡号
   * @return String json数据
   */
  public static String getMsCardDefBalance(String card) {

    // With the network down, a success result carries only a message. The card value is bound
    // twice to getMsCardDefBalance.query, and only the first row is returned when several match.
    if (StringUtils.isNullOrEmpty(card)) {
      return JSON.toJSONString(JsonResultFactory.error("参数有误"));
    }
    if (!Global.networkCheck()) {
      return JSON.toJSONString(JsonResultFactory.success("网络异常，不能查询礼金卡信息"));
    }

    Connection conn = null;

    try {
      // 获取数据连接
      conn = DataBaseHelper.getMysqlConn();
      List<MsCardDef> msCardDefList = DataBaseHelper.queryAll(conn, MsCardDef.class,
          "getMsCardDefBalance.query", new Object[] {card,card});
      if (msCardDefList.isEmpty()) {
        return JSON.toJSONString(JsonResultFactory.error("未获取到礼金卡信息 "));
      }
      return JSON.toJSONString(JsonResultFactory.success("礼金卡信息查询成功", msCardDefList.get(0)));
    } catch (Exception e) {
      LOG.error("获取礼金卡信息失败", e);
    } finally {
      DataBaseHelper.closeWithoutException(conn);
    }
    return JSON.toJSONString(JsonResultFactory.error("获取礼金卡信息失败"));
  }

  /**
   * @Description 获取销售单的所使用的礼金卡信息
   *
   * @param salesNo 销售单号
   * @return String json数据
   */
  public static String getCurrentUseMsCardLog(String salesNo) {

    // Every outcome, including a network failure, bad input, no rows and exceptions, is returned
    // as a success result. Only the message and the presence of data tell them apart. The network
    // check runs before the parameter check.
    if (!Global.networkCheck()) {
      return JSON.toJSONString(JsonResultFactory.success("网络异常，无法获取打印的礼金卡信息"));
    }

    if (StringUtils.isNullOrEmpty(salesNo)) {
      return JSON.toJSONString(JsonResultFactory.success("参数有误"));
    }

    Connection conn = null;

    try {
      // 获取数据连接
      conn = DataBaseHelper.getMysqlConn();
      List<MsCardLog> msCardLogList = DataBaseHelper.queryAll(conn, MsCardLog.class,
          "getCurrentUseMsCardLog.query", new Object[] {salesNo});
      if (msCardLogList.isEmpty()) {
        LOG.error("获取到销售单的所使用的礼金卡信息失败 salesNo:" + salesNo);
        return JSON.toJSONString(JsonResultFactory.success("未获取到销售单的所使用的礼金卡信息 "));
      }
      return JSON.toJSONString(JsonResultFactory.success("礼金卡信息查询成功", msCardLogList));
    } catch (Exception e) {
      LOG.error("获取到销售单的所使用的礼金卡信息失败", e);
    } finally {
      DataBaseHelper.closeWithoutException(conn);
    }
    return JSON.toJSONString(JsonResultFactory.success("获取到销售单的所使用的礼金卡信息失败"));
  }

  /**
   * @Description 分页查询卡销售单据信息
   *
   * @param pageNo
   * @return String json数据
   */
  public static String queryMsCardSalesInfoList(boolean showCurrentMachine, String officeId,
      String cardCondition, String cardNoList, String msCondition, String beginTime,
      String endTime, int pageNo, int pageSize, String showGoodsSalesStatusBtn) {

    // Without cardNoList the filters go through msCardSales.query with paging. With cardNoList the
    // listed numbers go into the IN list of msCardSales.queryNotPaySales, with no paging.
    Connection connMysql = null;
    // Stays "" unless msCondition is null or empty, in which case it becomes "ALL".
    String msAll = "";

    if (!Global.networkCheck()) {
      return JSON.toJSONString(JsonResultFactory.error("网络不通,不能查询礼金卡单据数据"));
    }

    try {
      // 获取数据连接
      connMysql = DataBaseHelper.getMysqlConn();

      // showGoodsSalesStatusBtn maps to a pay status: "false" gives "0", "ALL" gives "ALL", and
      // anything else, including null, gives "1".
      String payStatus = "1";
      if ("false".equals(showGoodsSalesStatusBtn)) {
        payStatus = "0";
      } else if ("ALL".equals(showGoodsSalesStatusBtn)) {
        payStatus = "ALL";
      }
      // "ALL" is passed unless only this machine's sales are wanted.
      String machineId = "ALL";
      if (showCurrentMachine) {
        machineId = Global.getMachineId();
      }

      // 查询礼金卡销售单据信息
      Map<String, Object> map = new HashMap<String, Object>();
      // Each optional filter is passed with a companion marker that is "ALL" when the filter is
      // empty, or it is passed twice. The argument order must match msCardSales.query exactly.
      if (StringUtils.isNullOrEmpty(cardNoList)) {
        if (msCondition == null || msCondition.equals("")) {
          msAll = "ALL";
        }

        // 礼金卡信息
        String cardAll = "ALL";
        if (!StringUtils.isNullOrEmpty(cardCondition)) {
          cardAll = "";
          // The card condition is wrapped in % wildcards, so "123" becomes "%123%", and its marker
          // is cleared.
          cardCondition = "%" + cardCondition + "%";
        }
        // 销售开始时间
        String beginTimeAll = "";
        if (StringUtils.isNullOrEmpty(beginTime)) {
          beginTimeAll = "ALL";
        }
        String endTimeAll = "";
        if (StringUtils.isNullOrEmpty(endTime)) {
          endTimeAll = "ALL";
        }

        // 分页信息
        List<MsCardSales> cardSalesList = DataBaseHelper.findPage(connMysql, MsCardSales.class,
            "msCardSales.query", pageNo, pageSize, cardCondition, cardAll, msCondition, msCondition,
            msAll, machineId, machineId, officeId, beginTime, beginTimeAll, endTime, endTimeAll,
            payStatus, payStatus);

        map.put("cardSalesList", cardSalesList);
      } else {
        // The split doesn't trim, so "A1, A2" yields " A2" with a leading space.
        String[] str = cardNoList.split("\\,");
        // 卡号以参数方式绑定到SQL
        List<String> cardNos = Arrays.asList(str);
        String depositSalesInfoSql = DataBaseHelper.getSql("msCardSales.queryNotPaySales");
        // bindInList must see the SQL before {0} is replaced, because it counts the ? marks before
        // the marker. With three ? before it, A1 and A2 are inserted after officeId.
        Object[] queryArgs = bindInList(depositSalesInfoSql, cardNos,
            new Object[] {machineId, machineId, officeId, payStatus, payStatus});
        // "{0}" becomes "?,?" for two card numbers, lining up with the arguments bound above.
        depositSalesInfoSql = depositSalesInfoSql.replace("{0}", placeholders(cardNos.size()));
        List<MsCardSales> cardSalesList = DataBaseHelper.queryAll(connMysql, MsCardSales.class,
            depositSalesInfoSql, queryArgs);

        map.put("cardSalesList", cardSalesList);
      }
      return JSON.toJSONString(JsonResultFactory.success("查询礼金卡单据成功", map));
    } catch (Exception e) {
      LOG.error("查询礼金卡单据失败：", e);
    } finally {
      DataBaseHelper.closeWithoutException(connMysql);

    }
    return JSON.toJSONString(JsonResultFactory.error("查询礼金卡单据失败"));
  }

  /**
   * @Description 查询卡销售单据明细信息
   *
   * @param salesNo
   * @return String json数据
   */
  public static String queryMsCardSalesDetails(String salesNo) {

    // Detail lines come from MySQL. Pay amounts come from local H2 first and fall back to MySQL
    // only when H2 gives no rows. Both lists are returned under fixed map keys.
    Connection connMysql = null;

    if (!Global.networkCheck()) {
      return JSON.toJSONString(JsonResultFactory.error("网络不通,不能查询礼金卡单据明细"));
    }
    Connection conn = null;

    try {
      // 获取数据连接
      connMysql = DataBaseHelper.getMysqlConn();
      conn = DataBaseHelper.getLocalH2DBConn();

      // 查询卡产品销售单据信息
      Map<String, Object> map = new HashMap<>();
      List<MsCardSalesDetail> cardSalesDetailList = DataBaseHelper.queryAll(connMysql,
          MsCardSalesDetail.class, "msCardSalesDetail.query", new Object[] {salesNo});

      List<GoodsShiftCycleAllPayAmount> salesPayAmountList =
          DataBaseHelper.queryAll(conn, GoodsShiftCycleAllPayAmount.class,
              "GoodsShiftCyclePayAmountBySalesNo.query", new Object[] {salesNo});
      if (CommonUtils.isEmptyForList(salesPayAmountList)) {
        salesPayAmountList =
            DataBaseHelper.queryAll(connMysql, GoodsShiftCycleAllPayAmount.class,
                "GoodsShiftCyclePayAmountBySalesNo.query", new Object[] {salesNo});
      }

      map.put("salesPayAmountList", salesPayAmountList);
      map.put("cardSalesDetailList", cardSalesDetailList);

      return JSON.toJSONString(JsonResultFactory.success("查询礼金卡单据明细成功", map));
    } catch (Exception e) {
      LOG.error("查询礼金卡单据明细失败：", e);
    } finally {
      DataBaseHelper.closeWithoutException(connMysql);
      DataBaseHelper.closeWithoutException(conn);
    }
    return JSON.toJSONString(JsonResultFactory.error("查询礼金卡单据明细失败"));
  }

  /**
   * 结算礼金卡销售单据取消
   *
   */
  public static String cancelSettlementCard(String salesNo) {
    // Cancels an unpaid card sale. The network must be up, and the sale must exist in MySQL with
    // at least one detail line. The sale, its details and its card logs are then marked deleted in
    // MySQL with the current user and one timestamp.
    Connection myqldbConn = null;
    Connection h2DBConn = null;
    try {
      if (!Global.networkCheck()) {
        return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能取消订单！"));
      }
      h2DBConn = DataBaseHelper.getLocalH2DBConn();
      myqldbConn = DataBaseHelper.getMysqlConn();
      if (myqldbConn == null) {
        return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
      }
      User currentUser = (User) Global.getContext("currentUser");
      MsCardSales salesInfo = DataBaseHelper.queryOne(myqldbConn, MsCardSales.class,
          "msCardSales.queryById", new Object[] {salesNo});

      if (salesInfo == null) {
        return JSON.toJSONString(JsonResultFactory.error("找不到礼金卡销售单据"));
      }

      // 判断结算单据是否正确
      if (!salesInfo.getPayStatus().equals("0")) {
        // Any pay status other than "0" is refused, so paid or already cancelled sales are left
        // untouched.
        return JSON.toJSONString(JsonResultFactory.error("礼金卡销售单据状态错误"));
      }

      List<MsCardSalesDetail> goodsSalesDetailList =
          DataBaseHelper.queryAll(myqldbConn, MsCardSalesDetail.class,
              "msCardSalesDetail.queryBySalesNo", new Object[] {salesNo});

      // 判断结算单据数量是否正确
      if (goodsSalesDetailList == null || goodsSalesDetailList.isEmpty()) {
        return JSON.toJSONString(JsonResultFactory.error("找不到礼金卡销售明细"));
      }

      String date = Global.getCurDateTime();

      // 更新表状态为删除状态
      DataBaseHelper.update(myqldbConn, "msCardSales.del", currentUser.getId(), date, salesNo);
      DataBaseHelper.update(myqldbConn, "msCardSalesDetail.del", currentUser.getId(), date, salesNo);
      DataBaseHelper.update(myqldbConn, "mscardLogBySalesNo.del",currentUser.getId(), date, salesNo);

      // 更新支付明细表信息
      int count = DataBaseHelper.update(h2DBConn, "goodsSalesPay.del", currentUser.getId(), date, salesNo);
      // Pay rows are first marked in local H2, and the same statement runs on MySQL only when H2
      // updated no row. salesPayInformation.delete runs only on H2.
      if (count == 0) {
        DataBaseHelper.update(myqldbConn, "goodsSalesPay.del", currentUser.getId(), date, salesNo);
      }
      DataBaseHelper.update(h2DBConn, "salesPayInformation.delete", currentUser.getId(), date, salesNo);

      // 删除服务费支付流水
      long serviceCount =
          (Long) DataBaseHelper.queryOneColumn(myqldbConn, "receivePaymentPayDetail.count", new Object[] {salesNo});
      // Service fee pay rows are deleted only when receivePaymentPayDetail.count reports at least
      // one; its result is cast to Long.
      if (serviceCount > 0) {
        DataBaseHelper.update(myqldbConn, "receivePaymentPayDetail.delBySalesId",
            currentUser.getId(), date, salesNo);
      }

      // MySQL is committed before H2. Any exception above skips both commits and returns the
      // generic failure.
      myqldbConn.commit();
      h2DBConn.commit();
      return JSON.toJSONString(JsonResultFactory.success("取消待支付的单据成功"));
    } catch (Exception e) {
      LOG.error("取消待支付的单据失败", e);
    } finally {
      DataBaseHelper.closeWithoutException(myqldbConn);
      DataBaseHelper.closeWithoutException(h2DBConn);
    }
    return JSON.toJSONString(JsonResultFactory.error("取消待支付的单据失败"));
  }

  /**
   * 售卡前检查所选礼金卡是否已销售或有未支付的销售订单
   * @param cardGoodsListJson
   * @return String json数据
   */
  public static String queryCardListByCardInfo(String cardGoodsListJson) {

    // Checks a JSON list of cards before a sale. The network check runs first, so nothing is
    // parsed while it is offline.
    Connection mySqlconn = null;
    // 查询礼金卡信息
    if (!Global.networkCheck()) {
      return JSON.toJSONString(JsonResultFactory.error("网络不通,不能查询礼金卡数据"));
    }
    try {
      List<MsCardDef> cardGoodsList = JSON.parseArray(cardGoodsListJson, MsCardDef.class);
      // An empty array stops here; after that, cards are checked in list order.
      if (cardGoodsList.size() <= 0) {
        return JSON.toJSONString(JsonResultFactory.error("当前没有选择所购买的卡信息！"));
      }
      User currentUser = (User) Global.getContext("currentUser");
      mySqlconn = DataBaseHelper.getMysqlConn();
      List<String> cardNoList = new ArrayList<>();
      ArrayList<String> salesList = new ArrayList<>();
      List<String> msCardIdList = new ArrayList<>();
      for (MsCardDef msCardDef : cardGoodsList) {
        // A card number that appears twice stops the check at its second occurrence, before any
        // later card is examined.
        if (CommonUtils.isNotEmptyForList(cardNoList) && cardNoList.contains(msCardDef.getCardNo())) {
          return JSON.toJSONString(JsonResultFactory.error("卡号:" + msCardDef.getCardNo() + " 相同不能重复销售"));
        }
        cardNoList.add(msCardDef.getCardNo());

        // Each card is looked up by number within the current office. A card that isn't found is
        // skipped silently and adds nothing to msCardIdList.
        MsCardDef cardDef = DataBaseHelper.queryOne(mySqlconn, MsCardDef.class, "mscard.query.office.cardNo",
            new Object[] {msCardDef.getCardNo(), currentUser.getOfficeId()});

        if (cardDef != null) {
          if ("30".equals(cardDef.getStatus())) {
            salesList.add(msCardDef.getCardNo());
          }
          msCardIdList.add(cardDef.getId());
        }
      }
      // All already-sold numbers are reported together, for example "C1,C3" followed by the
      // message.
      if (salesList.size() > 0) {
        String cardNos = salesList.stream().collect(Collectors.joining(","));
        return JSON.toJSONString(JsonResultFactory.error(cardNos + "礼金卡已销售，不能再次销售"));
      }

      String posCardSalesMenu = Global.getPosProperties("pos.card.sales.menu", "false");
      // The unpaid-order check runs only when pos.card.sales.menu is "true". A conflict comes back
      // as a success result whose map holds salesErrInfo and cardNos, so callers must look for
      // those keys.
      if ("true".equals(posCardSalesMenu)) {

        String depositSalesInfoSql = DataBaseHelper.getSql("msCardSalesDetail.queryNotPaySales");
        // bindInList runs on the unreplaced SQL, so the office id keeps its position relative to
        // the id list.
        Object[] queryArgs = bindInList(depositSalesInfoSql, msCardIdList,
            new Object[] {currentUser.getOfficeId()});
        depositSalesInfoSql = depositSalesInfoSql.replace("{0}", placeholders(msCardIdList.size()));
        List<MsCardSalesDetail> detailSalesList = DataBaseHelper.queryAll(mySqlconn, MsCardSalesDetail.class,
            depositSalesInfoSql, queryArgs);

        if (CommonUtils.isNotEmptyForList(detailSalesList)) {
          StringBuilder cardNos = new StringBuilder();

          for (int i = 0, count = detailSalesList.size(); i < count; i++) {
            if (i > 0) {
              cardNos.append(",");
            }
            cardNos.append(detailSalesList.get(i).getMsCardNo());
          }

          Map<String, Object> map = new HashMap<>();
          map.put("salesErrInfo", cardNos + "礼金卡有未支付销售订单，请重试或取消订单后再销售");
          map.put("cardNos", cardNos);
          return JSON.toJSONString(JsonResultFactory.success("查询成功", map));
        }
      }


      return JSON.toJSONString(JsonResultFactory.success("查询成功"));
    } catch (SQLException e) {
      LOG.error("查询卡信息失败：", e);
      return JSON.toJSONString(JsonResultFactory.error("查询卡信息失败 "));
    } finally {
      DataBaseHelper.closeWithoutException(mySqlconn);
    }
  }

  private static String placeholders(int count) {
    // Gives "?,?,?" for a count of 3 and an empty string for 0.
    return String.join(",", Collections.nCopies(count, "?"));
  }

  private static Object[] bindInList(String sql, List<?> values, Object[] params) {
    // Counts the ? marks before the first "{0}" and inserts the values at that index of params.
    // Without a marker, params is returned unchanged. For example, "a=? and b=? and id in ({0})
    // and c=?" with params [x,y,z] and values [v1,v2] gives [x,y,v1,v2,z]. Every ? before the
    // marker counts, including any inside string literals.
    int index = sql.indexOf("{0}");
    if (index < 0) {
      return params;
    }
    int pos = 0;
    for (int i = 0; i < index; i++) {
      if (sql.charAt(i) == '?') {
        pos++;
      }
    }
    List<Object> args = new ArrayList<Object>(Arrays.asList(params));
    // The insert position is capped at the params size, so if more ? precede the marker than there
    // are params, the values go at the end.
    args.addAll(Math.min(pos, args.size()), values);
    return args.toArray();
  }

}
