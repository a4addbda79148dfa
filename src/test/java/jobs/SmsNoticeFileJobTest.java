/*
 * Checks the back office's SMS codes and member notices, and the round trip of files through the
 * object store, against fixed data for member MPR1. The SMS test reads the code back from
 * sys_sms_captcha, because that is the only place it can be found. The file test writes temporary
 * files, uploads them under names made unique with nanoTime, downloads them again and compares the
 * bytes. It then deletes one upload and checks that it can no longer be fetched. Tests share no
 * state except MOBILE, and each one stands alone.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.pos.promotion.GoodsTicket;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMS codes and notices through the back office (its stand-in keeps the codes in
 * sys_sms_captcha and sends nothing), files to and from the object store stand-in
 * (standin.ObjectStoreServer; sys_param points the clients at it: OBS client, tenant pr, bucket
 * pos-files). Data: stubs/arm/data/printing.sql, member MPR1, mobile 13900009191.
 */
public class SmsNoticeFileJobTest {

	/**
	 * The mobile of the member in the fixture data; notices to other numbers are refused.
	 */
	private static final String MOBILE = "13900009191";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	/**
	 * Reads only the success flag, for the calls that are expected to fail.
	 */
	private static boolean success(String reply) {
		return JSON.parseObject(reply).getBooleanValue("success");
	}

	/**
	 * A ticket with only its id and member set, which is all the notices below need.
	 */
	private static GoodsTicket ticket(String id, String memberId) {
		GoodsTicket ticket = new GoodsTicket();
		ticket.setId(id);
		ticket.setMemberId(memberId);
		return ticket;
	}

	/**
	 * One entry of an upload list; type "add" sends the file at path under uploadName.
	 */
	private static JSONObject file(String type, Path path, String uploadName) {
		JSONObject file = new JSONObject();
		// A "del" entry has no path, so the upload name also serves as its name.
		file.put("name", null == path ? uploadName : path.getFileName().toString());
		file.put("type", type);
		file.put("path", null == path ? null : path.toString());
		file.put("uploadName", uploadName);
		return file;
	}

	@Test
	public void anSmsCodeIsSentAndChecksOnce() throws Exception {
		ok(CommonUtils.posSendSmsCode(MOBILE));
		String code;
		try (Connection arm = DataBaseHelper.getMysqlConn()) {
			// The newest code for the mobile, taken by the highest id, is the one just sent.
			code = DataBaseHelper.queryOneColumn(arm, "select code from sys_sms_captcha where mobile = ? order by id desc limit 1", MOBILE);
		}
		// A code with a leading "x" can never match, so this check must fail without using up the
		// real code.
		assertFalse(success(CommonUtils.PosCheckSmsCode(MOBILE, "x" + code)));
		ok(CommonUtils.PosCheckSmsCode(MOBILE, code));
		// A code is accepted only once: checking it again after it was accepted fails.
		assertFalse(success(CommonUtils.PosCheckSmsCode(MOBILE, code)));
		// An empty mobile is refused before anything is sent.
		assertFalse(success(CommonUtils.posSendSmsCode("")));
		// the code an authorising user is sent goes the same way
		ok(CommonUtils.posSendSmsCaptcha("{\"mobile\":\"" + MOBILE + "\"}"));
	}

	@Test
	public void noticesReachMembersOnly() {
		ok(CommonUtils.posNotice(MOBILE, "pointsWithdraw", "{\"money\":\"1.00\"}"));
		Map<String, Object> params = new HashMap<>();
		params.put("money", "2.00");
		// The template parameters may be given as a JSON string or as a map; both must succeed.
		ok(CommonUtils.posNotice(MOBILE, "pointsWithdraw", params));
		// This number belongs to no member, so the notice is refused.
		assertFalse(success(CommonUtils.posNotice("13800000009", "pointsWithdraw", "{\"money\":\"1.00\"}")));
		// An empty template name is refused.
		assertFalse(success(CommonUtils.posNotice(MOBILE, "", params)));

		// Both tickets belong to MPR1, so one call notifies the same member twice.
		ok(CommonUtils.posNotice4Ticket("member.voucher.notification", "send", Arrays.asList(ticket("TPR1", "MPR1"), ticket("TPR2", "MPR1"))));
		// The ticket's member NOBODY does not exist, so the notice fails.
		assertFalse(success(CommonUtils.posNotice4Ticket("member.use.notification", "use", Collections.singletonList(ticket("TPR3", "NOBODY")))));
	}

	@Test
	public void filesGoUpToTheObjectStoresAndComeBack() throws Exception {
		Path dir = Files.createTempDirectory("pr-oss");
		Path report = Files.write(dir.resolve("report.txt"), "shift report 1001".getBytes(StandardCharsets.UTF_8));
		// A few binary bytes, so the comparison below catches any text conversion of the content.
		Path photo = Files.write(dir.resolve("photo.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3 });
		// Makes the upload names unique to this run, so the later delete and the "not found" check
		// cannot hit older files.
		String id = String.valueOf(System.nanoTime());
		JSONArray upload = new JSONArray();
		upload.add(file("add", report, "r" + id + ".txt"));
		upload.add(file("add", photo, "p" + id + ".png"));
		// Both files go under the prefix pos/img/; the download below adds the tenant folder pr in
		// front of it.
		ok(CommonUtils.uploadFileOss(upload, "pos/img/"));
		// a download names the whole key, the tenant's folder too
		ok(CommonUtils.downloadFileOss("pr/pos/img/r" + id + ".txt", dir.resolve("r.txt").toString()));
		ok(CommonUtils.downloadFileOss("pr/pos/img/p" + id + ".png", dir.resolve("p.png").toString()));
		// The downloaded bytes must equal the uploaded ones exactly.
		assertArrayEquals(Files.readAllBytes(report), Files.readAllBytes(dir.resolve("r.txt")));
		assertArrayEquals(Files.readAllBytes(photo), Files.readAllBytes(dir.resolve("p.png")));

		// the logs go to the store whose address the code holds (its host name points here)
		File log = Files.write(dir.resolve("pos" + id + ".zip"), "zip".getBytes(StandardCharsets.UTF_8)).toFile();
		ok(CommonUtils.uploadHckjFileOss(log, "poslogs/"));
		Path stored = dir.resolve("stored.zip");
		// The stored log is read back over plain HTTP from the local server under
		// unite-view/poslogs/, the same prefix as the upload.
		try (InputStream in = new URL("http://127.0.0.1:18090/unite-view/poslogs/" + log.getName()).openStream()) {
			Files.copy(in, stored);
		}
		assertArrayEquals(Files.readAllBytes(log.toPath()), Files.readAllBytes(stored));

		// a deleted file, like one never sent, is not downloaded
		ok(CommonUtils.uploadFileOss(new JSONArray(Collections.singletonList(file("del", null, "r" + id + ".txt"))), "pos/img/"));
		assertFalse(success(CommonUtils.downloadFileOss("pr/pos/img/r" + id + ".txt", dir.resolve("r2.txt").toString())));
		// A name that was never uploaded fails the same way as the deleted one.
		assertFalse(success(CommonUtils.downloadFileOss("pr/pos/img/none.txt", dir.resolve("n.txt").toString())));
	}
}
