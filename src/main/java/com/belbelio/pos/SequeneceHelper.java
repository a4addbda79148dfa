/*
 * Hands out document numbers for the point-of-sale app by gluing an optional prefix, the date, the
 * machine id and sometimes the hour onto a six-digit counter. getSequenece is the main entry
 * point. It either draws the counter from a separate H2 sequence file through getH2KeySequenece,
 * or reserves a block of numbers in the ARMPOS_SEQUENCE table and keeps that block in a static
 * in-memory queue. Two other methods read a database sequence directly: getH2Sequenece from the
 * caller's connection and getServiceSequenece through a server-side function.
 * getBatchServerSequenceNo fetches a comma-separated batch from the MySQL connection.
 */
package com.belbelio.pos;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.goods.GoodsSalesPay;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.store.fs.FileUtils;
import org.h2.util.StringUtils;

public class SequeneceHelper {
	private static Logger LOG = LogManager.getLogger(SequeneceHelper.class);
	/**
	 * Cache of reserved numbers, keyed by sequence name plus the formatted date, so a new day
	 * starts with a fresh key.
	 */
	private static Map<String, LinkedList<String>> map = new HashMap<>();
	private static Connection seqConnect = null;
	/**
	 * Set once H2KEYSEQ has been created and aligned; while it is false, getH2KeySequenece redoes
	 * that setup.
	 */
	private static  boolean initH2Seq = false;
	/**
	 * Offset added to the last sale's counter when H2KEYSEQ is re-aligned; it grows by 100 after
	 * each use, so 300, then 400, and so on.
	 */
	private static int AddSeq = 300; //流水号自动增减值

	/**
	 * 批量获取序列
	 * 
	 * @Title: getSequenece
	 * @param seqName
	 * @param prex
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public static String getSequenece(String seqName, String prex, Connection conn) throws SQLException {
		String dateFormat = Global.getPosProperties("sequence_date_format", "yyyyMMdd");
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String dateString = sdf.format(new Date());
		String seqKey = seqName + dateString;
		String sequencePrex = prex;
		String posCode = Global.getMachineId();

		// Only prex is blanked here; sequencePrex keeps the caller's value, so the hour is still
		// added for S, PS, D, PD and E.
		if (Global.getPosProperties("sequence_only_number", "false").equals("true")) {
			prex = "";
		}
		// In random mode the table and the cache are skipped entirely. Example: date 20240101,
		// machine 01, hour 09 and counter 123456 give S20240101010 9123456 without the space.
		if (Global.getPosProperties("sequence_type_random", "false").equals("true")) {
			String seq = null;
			if (null != sequencePrex && ("S".equals(sequencePrex) || "PS".equals(sequencePrex) || "D".equals(sequencePrex) || "PD".equals(sequencePrex)|| "E".equals(sequencePrex))) {
				sdf = new SimpleDateFormat("HH");
				String hourString = sdf.format(new Date());	
				seq = prex + dateString + posCode + hourString + prefixInteger(Integer.parseInt(getH2KeySequenece()),"000000");
			}else {
				seq = prex + dateString + posCode + prefixInteger(Integer.parseInt(getH2KeySequenece()),"000000");
			}
			
			return seq;
		}

		// Numbers left over from an earlier reservation are served first, one per call, without
		// touching the database.
		if (map.get(seqKey) != null && !map.get(seqKey).isEmpty()) {
			return map.get(seqKey).poll();
		}

		ArmPosSequence sequence = null;
		try {
			sequence = DataBaseHelper.queryOne(conn, ArmPosSequence.class, "sequence.query", new Object[] { seqName });
		} catch (SQLException e) {
			LOG.error("ARMPOS_SEQUENCE表缺失", e);
		}

		try {
			if (sequence == null) {
				createArmPosSequence(conn, seqName);
				sequence = DataBaseHelper.queryOne(conn, ArmPosSequence.class, "sequence.query",
						new Object[] { seqName });
				if (sequence == null) {
					throw new SQLException("请先同步POS序号表:ARMPOS_SEQUENCE");
				}
			}

			boolean needUpdateDate = false;
			// The stored date differs on the first call of a new day, so the counter restarts at 1
			// and every cached key for this name is dropped.
			if (!sequence.getDate().equals(dateString)) {
				sequence.setCurValue(1);
				needUpdateDate = true;

				Iterator<Map.Entry<String, LinkedList<String>>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, LinkedList<String>> entry = it.next();
					if (entry.getKey().startsWith(seqName)) {
						it.remove();
					}
				}
			}

			LinkedList<String> list = new LinkedList<>();
			// When the increment is greater than 1, one number is built for each step of the
			// increment. Each value is curValue + i + HHSS*10000. For example, curValue 1, i 0 and
			// HHSS 37 give 370001.
			if (sequence.getSeqIncrement() > 1) {
				sdf = new SimpleDateFormat("HH");
				String hourString = sdf.format(new Date());
				
				if (null != sequencePrex && ("S".equals(sequencePrex) || "PS".equals(sequencePrex) || "D".equals(sequencePrex) || "PD".equals(sequencePrex)|| "E".equals(sequencePrex))) {
					for (int i = 0; i < sequence.getSeqIncrement(); i++) {
						int HHSS = Integer.parseInt(PosUtils.getFixLenthString(2));
						String seq = prex + dateString + posCode + hourString + prefixInteger(sequence.getCurValue()+ i+ HHSS*10000,"000000");
						list.offer(seq);
					}
				}else {
					for (int i = 0; i < sequence.getSeqIncrement(); i++) {
						int HHSS = Integer.parseInt(PosUtils.getFixLenthString(2));
						String seq = prex + dateString + posCode + prefixInteger(sequence.getCurValue()+ i+ HHSS*10000,"000000");
						list.offer(seq);
					}
				}
				
			} else {
				// With an increment of 1 or less only one number is built, so the next call finds
				// the cache empty and reads the table again.
				int HHSS = Integer.parseInt(PosUtils.getFixLenthString(2));
				if (null != sequencePrex && ("S".equals(sequencePrex) || "PS".equals(sequencePrex) || "D".equals(sequencePrex) || "PD".equals(sequencePrex)|| "E".equals(sequencePrex))) {
					sdf = new SimpleDateFormat("HH");
					String hourString = sdf.format(new Date());
					String seq = prex + dateString + posCode + hourString + prefixInteger(sequence.getCurValue()+HHSS*10000,"000000");
					list.offer(seq);
				} else {
					String seq = prex + dateString + posCode + prefixInteger(sequence.getCurValue()+HHSS*10000,"000000");
					list.offer(seq);
				}

			}
			// The table is advanced past the whole block before it is cached. This keeps a later
			// reservation from reusing these numbers; when the date changed, the new date is
			// written in the same update.
			if (needUpdateDate) {
				DataBaseHelper.update(conn, "sequence.update.date",
						sequence.getCurValue() + sequence.getSeqIncrement(), dateString, seqName);
			} else {
				DataBaseHelper.update(conn, "sequence.update", sequence.getCurValue() + sequence.getSeqIncrement(),
						seqName);
			}
			map.put(seqKey, list);
			return map.get(seqKey).poll();
		} catch (SQLException e) {
			LOG.error("获取Seq失败,seq_name = {}", seqName, e);
			// The message is kept but the original exception is not attached as the cause; it has
			// already been logged just above.
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * 初始化创建本地序列号
	 * 
	 * @param conn
	 * @param seqName
	 * @throws SQLException
	 */
	private static void createArmPosSequence(Connection conn, String seqName) throws SQLException {
		// Creates the table and its primary key if they are missing, then inserts a row. The row
		// starts at a random multiple of 100 between 0 and 10000, and its step depends on the
		// name. Any other name inserts the row named PAY_SEQ.
		Statement updateH2DB = conn.createStatement();
		String ddlSql = "CREATE  TABLE IF NOT EXISTS PUBLIC.ARMPOS_SEQUENCE(NAME VARCHAR(64) NOT NULL,CUR_VALUE INTEGER NOT NULL,SEQ_INCREMENT INTEGER NOT NULL,DATE VARCHAR(64)); ALTER TABLE  PUBLIC.ARMPOS_SEQUENCE ADD CONSTRAINT  IF NOT EXISTS  PUBLIC.CONSTRAINT_F PRIMARY KEY(NAME); ";
		String seqNameSql = null;
		updateH2DB.executeUpdate(ddlSql);
		if ("PAS_SEQ".equals(seqName)) {
			seqNameSql = "INSERT INTO PUBLIC.ARMPOS_SEQUENCE(NAME, CUR_VALUE, SEQ_INCREMENT, DATE) VALUES ('PAS_SEQ', round(rand()*100)*100, 100,  FORMATDATETIME(CURRENT_DATE,'YYYYMMdd'));";
		} else if ("MEM_SEQ".equals(seqName)) {
			seqNameSql = "INSERT INTO PUBLIC.ARMPOS_SEQUENCE(NAME, CUR_VALUE, SEQ_INCREMENT, DATE) VALUES ('MEM_SEQ', round(rand()*100)*100, 50,FORMATDATETIME(CURRENT_DATE,'YYYYMMdd'));";
		} else if ("SN_SEQ".equals(seqName)) {
			seqNameSql = "INSERT INTO PUBLIC.ARMPOS_SEQUENCE(NAME, CUR_VALUE, SEQ_INCREMENT, DATE) VALUES ('SN_SEQ',  round(rand()*100)*100, 1, FORMATDATETIME(CURRENT_DATE,'YYYYMMdd'));";
		} else if ("SD_SEQ".equals(seqName)) {
			seqNameSql = "INSERT INTO PUBLIC.ARMPOS_SEQUENCE(NAME, CUR_VALUE, SEQ_INCREMENT, DATE) VALUES ('SD_SEQ',  round(rand()*100)*100, 100, FORMATDATETIME(CURRENT_DATE,'YYYYMMdd'));";
		} else {
			seqNameSql = "INSERT INTO PUBLIC.ARMPOS_SEQUENCE(NAME, CUR_VALUE, SEQ_INCREMENT, DATE) VALUES ('PAY_SEQ', round(rand()*100)*100, 100, FORMATDATETIME(CURRENT_DATE,'YYYYMMdd'));";
		}
		updateH2DB.executeUpdate(seqNameSql);
		LOG.error("创建POS序列：" + seqName);
	}

	/**
	 * The pattern 000000 pads with leading zeros to at least six digits, so 5 becomes 000005;
	 * longer values are not cut, so 1234567 stays seven digits.
	 */
	private static String prefixInteger(int input, String format) {
		DecimalFormat df = new DecimalFormat(format);
		return df.format(input);
	}

	/**
	 * 单个获取Seq
	 * 
	 * @Title: getH2Sequenece
	 * @param seqName
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public static String getH2Sequenece(String seqName, Connection conn) throws SQLException {
		try {
			PreparedStatement pre;
			// The sequence name is concatenated into the SQL text. Only the first result row is
			// read, and null is returned if there is none.
			pre = conn.prepareStatement("select NEXT VALUE FOR " + seqName + "");
			ResultSet ret = pre.executeQuery();

			while (ret.next()) {
				return ret.getString(1);
			}
		} catch (SQLException e) {
			LOG.error("获取Seq失败,seq_name = {}", seqName, e);
			throw e;
		}
		return null;
	}

	/**
	 * 获取远程Seq
	 * 
	 * @Title: getServiceSequenece
	 * @param seqName
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public static String getServiceSequenece(String seqName, Connection conn) throws SQLException {
		try {
			PreparedStatement pre;
			// Asks the server function _nextval for the named sequence and reads the column
			// aliased Seq; null is returned when no row comes back.
			pre = conn.prepareStatement("select   _nextval(?) as Seq ");
			pre.setString(1, seqName);
			ResultSet ret = pre.executeQuery();

			while (ret.next()) {
				return ret.getString("Seq");
			}
		} catch (SQLException e) {
			LOG.error("获取远程Seq失败,seq_name = {}", seqName, e);
			throw e;
		}
		return null;
	}

	/**
	 * 初始化H2流水号序列表
	 * @Title: initH2Seq       
	 */
	public static void initH2Seq(){
		// Clearing the flag makes the next getH2KeySequenece call re-check the connection and
		// re-align H2KEYSEQ.
		initH2Seq = false;
	}
	/**
	 * 获取本地Seq
	 * @Title: getH2KeySequenece       
	 * @return String    返回类型       
	 */
	public static String getH2KeySequenece(){
 		   PreparedStatement pre = null;
		   ResultSet ret = null;
		   Connection h2db = null;
		try {
			   // The setup runs on the first call, after initH2Seq(), or when there is no
			   // connection. Otherwise the method only draws the next value.
			   if(!initH2Seq || null == seqConnect) {
			        
					if( null == seqConnect ||seqConnect.isClosed() ) {
						final String H2_DB_URL = "jdbc:h2:" + Global.getAppDir() + "config/arm_seq.h2db;MODE=MySQL;DB_CLOSE_DELAY=0;WRITE_DELAY=0";
						seqConnect = DriverManager.getConnection(H2_DB_URL, "pos", "CHANGE_ME_PASSWORD");
					}
					seqConnect.setAutoCommit(true);

					// The sequence stays within 100000 to 999999 and wraps around, so every value
					// has six digits.
					pre = seqConnect.prepareStatement("CREATE SEQUENCE IF NOT EXISTS H2KEYSEQ "
							+ "START WITH 100000 INCREMENT BY 1  MINVALUE 100000 MAXVALUE 999999 CYCLE");
					pre.execute();
					pre.close();
					
					int startSeq = 100000;
					h2db = DataBaseHelper.getLocalH2DBConn();
					// The start point comes from the last six digits of today's last sale id plus
					// AddSeq. For example, an id ending 123456 gives 123756 the first time.
					// Without such a sale the current time as HHmmss is used.
					GoodsSalesPay goodsSalesPayLast = DataBaseHelper.queryOne(h2db, GoodsSalesPay.class, "GoodsSalesPay.last.query", new Object[] { Global.getCurDate() });
					if(goodsSalesPayLast !=null&&!StringUtils.isNullOrEmpty(goodsSalesPayLast.getId()) && goodsSalesPayLast.getId().length() >6 ){
						startSeq = Integer.parseInt(goodsSalesPayLast.getId().substring(goodsSalesPayLast.getId().length()-6));
						startSeq +=AddSeq;
						AddSeq +=100;
					}else {
						String dateFormat = "HHmmss";
						SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
						String dateString = sdf.format(new Date());
						startSeq = Integer.valueOf(dateString);
					}

					// The time in HHmmss can be below 100000 before 10 o'clock. For example,
					// 093015 parses to 93015, and adding 100000 gives 193015.
					if(startSeq >=999999 || startSeq < 100000){ //小于100000加十万,大于等于999999重置为100000
						if(startSeq < 100000){
							startSeq += 100000;
						}else {
							startSeq = 100000;
						}

					}
					int nowSeq = 0;
					String newSeq= "";
					pre = seqConnect.prepareStatement("select NEXT VALUE FOR H2KEYSEQ as Seq ");
					ret = pre.executeQuery();
					while (ret.next()) {
						newSeq = ret.getString("Seq");
						nowSeq =  Integer.parseInt(newSeq);
					}
					ret.close();
					pre.close();

					LOG.error("nowSeq="+nowSeq);
					LOG.error("startSeq="+startSeq);
					// If the sequence is already at or past the start point, the value just drawn
					// is returned as is. Otherwise that value is discarded, the sequence restarts
					// at startSeq, and the draw below returns startSeq.
					if(nowSeq >=startSeq) {
						initH2Seq = true;
						return newSeq;
					}

					pre = seqConnect.prepareStatement("ALTER SEQUENCE IF EXISTS H2KEYSEQ RESTART WITH "+startSeq);
					LOG.error("初始化arm_seq.h2db startSeq="+startSeq);
					pre.execute();
					pre.close();
			   }
			initH2Seq = true;
			pre = seqConnect.prepareStatement("select NEXT VALUE FOR H2KEYSEQ as Seq ");
			ret = pre.executeQuery();
			while (ret.next()) {
				return ret.getString("Seq");
			}
			ret.close();
			pre.close();
		} catch (Exception e){
			String dbName = Global.getAppDir() + "config/arm_seq.h2db.mv.db";
			try {
				DbUtils.close(seqConnect);
				FileUtils.delete(dbName);
				initH2Seq = false;
			} catch (Exception e1) {
				LOG.error("删除H2KeyDB出错："+e1.getMessage());
			}    			
			LOG.error("getH2KeySequenece出错："+e.getMessage());
		} finally {
			try {
				if (ret != null) {
					ret.close();
				}
				if (pre != null) {
					pre.close();
				}
				// h2db is opened only during setup; the returns inside the try still pass through
				// this block, so the statement and result set are closed there.
				DbUtils.close(h2db);
			} catch (Exception e) {
				LOG.error("getH2KeySequenece关闭出错："+e.getMessage());
			}

		}
		 int start = 100000; // 起始数字
	      int end = 999999; // 结束数字
	     // 生成随机数
	     String numberStr= String.valueOf(new Random().nextInt(end - start + 1) + start);
	     LOG.error("getH2KeySequenece随机数生成："+numberStr);
	     return numberStr;
	}
	
	/**
	 * 从服务端批量获取序列
	 * 
	 * @param sequenceName
	 * @param batchSize
	 * @return
	 */
	public static List<String> getBatchServerSequenceNo(String sequenceName, int batchSize) {
		List<String> sequenceNoList = new ArrayList<String>();
		Connection mysqlConnection = null;
		try {
			mysqlConnection = DataBaseHelper.getMysqlConn();
			// The query returns one string of numbers separated by commas; empty pieces are
			// skipped, so "1,,2" gives two entries.
			String seqstr = (String) DataBaseHelper.queryOneColumn(mysqlConnection, "serverSequence.queryList",
					new Object[] { sequenceName, batchSize });
			if (!StringUtils.isNullOrEmpty(seqstr)) {
				String[] seqs = seqstr.split(",");
				for (String seq : seqs) {
					if (!StringUtils.isNullOrEmpty(seq)) {
						sequenceNoList.add(seq);
					}
				}

			}
			// The commit is needed here: it keeps whatever the server query changed when the
			// connection is closed.
			mysqlConnection.commit();
			LOG.error("getBatchServerSequenceNo====>{}", JSON.toJSONString(sequenceNoList));
		} catch (SQLException e) {
			// A failure is only logged, so callers get an empty or partial list instead of an
			// exception.
			LOG.error("获取库存失败：", e);
		} finally {
			try {
				DbUtils.close(mysqlConnection);
			} catch (SQLException e1) {
				LOG.error("关闭数据库连接失败：", e1);
			}
		}

		return sequenceNoList;
	}

}
