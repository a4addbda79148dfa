/*
 * Static id, formatting and host helpers. Time-based ids come from getPosRandom, with a random
 * tail, or from getSequence and getSecondSequence, whose tail comes from the shared SEQUENCE
 * counter that AtomicLong updates atomically; getPosCodeRandom puts the machine id in front.
 * buildInCondByList produces SQL text that callers splice into "{0}" placeholders, and
 * getMACAddress falls back to getAllMac.
 */
package com.belbelio.common.utils;

import com.belbelio.common.config.Global;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * POS helpers: ids and serial numbers, SQL IN lists, deep copies and the MAC addresses of this
 * machine.
 */
public class PosUtils {

	private static final String MILLIS_PATTERN = "yyyyMMddHHmmssSSS";
	private static final String SECOND_PATTERN = "yyyyMMddHHmmss";

	/** Counter behind getSequence and getSecondSequence; its last digits end those ids. */
	private static final AtomicLong SEQUENCE = new AtomicLong();

	/**
	 * A string of len random decimal digits, for example getFixLenthString(3) gives "072".
	 */
	public static String getFixLenthString(int len) {
		// len 0 gives an empty string; a negative len makes the StringBuilder constructor throw
		// NegativeArraySizeException.
		StringBuilder sb = new StringBuilder(len);
		ThreadLocalRandom random = ThreadLocalRandom.current();
		for (int i = 0; i < len; i++) {
			// nextInt(10) gives 0 to 9, so leading zeros can appear, which is why the result stays
			// text.
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * The current time in the pattern followed by len random digits, for example
	 * getPosRandom("yyyyMMddHHmmssSSS", 3) gives "20240501103015123" + "482".
	 */
	public static String getPosRandom(String pattern, int len) {
		// A fresh SimpleDateFormat per call keeps its mutable state out of other threads; a
		// pattern it cannot read throws IllegalArgumentException.
		return new SimpleDateFormat(pattern).format(new Date()) + getFixLenthString(len);
	}

	/**
	 * The current time to the millisecond (yyyyMMddHHmmssSSS) followed by len random digits.
	 */
	public static String getPosRandom(int len) {
		return getPosRandom(MILLIS_PATTERN, len);
	}

	/**
	 * The machine id (pos.code) followed by getPosRandom(len).
	 */
	public static String getPosCodeRandom(int len) {
		// defaultString turns a null machine id into "", so the id then starts directly with the
		// time.
		return StringUtils.defaultString(Global.getMachineId()) + getPosRandom(len);
	}

	/**
	 * The current time to the millisecond (yyyyMMddHHmmssSSS) followed by the last len digits of
	 * a counter that grows on every call, so ids from one process differ unless 10^len of them
	 * fall in the same millisecond.
	 */
	public static String getSequence(int len) {
		return new SimpleDateFormat(MILLIS_PATTERN).format(new Date()) + nextCounter(len);
	}

	/**
	 * Like getSequence, with the time to the second (yyyyMMddHHmmss).
	 */
	public static String getSecondSequence(int len) {
		return new SimpleDateFormat(SECOND_PATTERN).format(new Date()) + nextCounter(len);
	}

	private static String nextCounter(int len) {
		// bound becomes 10^len, e.g. len 5 gives 100000; len 0 leaves bound 1, so the tail is "0".
		long bound = 1;
		for (int i = 0; i < len; i++) {
			bound *= 10;
		}
		// getAndIncrement gives each caller its own value even under concurrent calls; e.g. with
		// len 3 the counter 12345 becomes 345, and 7 is padded to "007".
		return StringUtils.leftPad(String.valueOf(SEQUENCE.getAndIncrement() % bound), len, '0');
	}

	/**
	 * Formats the number with a DecimalFormat pattern, for example (7, "00") gives "07". Longer
	 * values are not cut.
	 */
	public static String prefixInteger(int input, String format) {
		return new DecimalFormat(format).format(input);
	}

	/**
	 * Same as prefixInteger for long values, e.g. (42L, "000000") gives "000042".
	 */
	public static String prefixLong(long input, String format) {
		return new DecimalFormat(format).format(input);
	}

	/**
	 * A random UUID without the dashes (32 hex digits).
	 */
	public static String uuid() {
		// UUID.toString has four dashes at fixed places, so removing them leaves 32 lower-case hex
		// characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * The values quoted for a SQL IN list, without the brackets: [a, b] gives 'a','b'. Quotes
	 * inside a value are doubled. An empty list gives '' so the IN clause stays valid.
	 */
	public static String buildInCondByList(List<String> list) {
		// The '' fallback keeps "IN ('')" from becoming "IN ()", and it matches only empty-string
		// values.
		if (list == null || list.isEmpty()) {
			return "''";
		}
		// String.valueOf turns a null element into the text 'null'; doubling quotes turns it's
		// into 'it''s', so the value stays inside one SQL literal.
		return list.stream().map(it -> "'" + StringUtils.replace(String.valueOf(it), "'", "''") + "'")
				.collect(Collectors.joining(","));
	}

	/**
	 * Same quoted IN list as buildInCondByList, for values typed or scanned by users (such as
	 * bottom codes) that may hold quotes.
	 */
	public static String specialCharacterConvert(List<String> list) {
		// Delegates entirely, so both methods always produce identical text.
		return buildInCondByList(list);
	}

	/**
	 * A deep copy made through Java serialization. The object and everything it holds must be
	 * Serializable. Null gives null.
	 */
	public static Object deepClone(Object obj) {
		// The cast throws ClassCastException when obj is not Serializable; a held field that
		// cannot be serialized makes the clone fail with a runtime exception.
		return SerializationUtils.clone((Serializable) obj);
	}

	/**
	 * The MAC address of the interface that carries this host's address, as upper-case hex pairs
	 * joined by '-', for example "00-1A-2B-3C-4D-5E". When that interface has none, the first
	 * address from getAllMac() is returned.
	 */
	public static String getMACAddress() throws Exception {
		// When the host name resolves to loopback, getByInetAddress finds the loopback interface,
		// which has no hardware address, so the fallback below runs.
		NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
		if (ni != null && ni.getHardwareAddress() != null) {
			return formatMac(ni.getHardwareAddress());
		}
		List<String> macList = getAllMac();
		if (macList.isEmpty()) {
			throw new Exception("没有找到mac地址");
		}
		return macList.get(0);
	}

	/**
	 * The MAC addresses of all interfaces of this machine, in the format of getMACAddress(),
	 * without repeats. Interfaces without a hardware address (loopback) are left out.
	 */
	public static List<String> getAllMac() throws SocketException {
		List<String> macList = new ArrayList<>();
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces != null && interfaces.hasMoreElements()) {
			byte[] mac = interfaces.nextElement().getHardwareAddress();
			if (mac != null && mac.length > 0) {
				String macStr = formatMac(mac);
				// Several interfaces can report the same address; contains keeps the first, and
				// the list follows enumeration order, which decides what getMACAddress falls back
				// to.
				if (!macList.contains(macStr)) {
					macList.add(macStr);
				}
			}
		}
		return macList;
	}

	private static String formatMac(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			if (i > 0) {
				sb.append('-');
			}
			// %02X on the masked byte prints two upper-case digits, e.g. byte -1 becomes "FF".
			sb.append(String.format("%02X", mac[i] & 0xff));
		}
		return sb.toString();
	}
}
