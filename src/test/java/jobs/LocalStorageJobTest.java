/*
 * Exercises the key-value items the front end keeps in the local database: setting, overwriting,
 * reading, removing and clearing them, with every item read back as one string to compare.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.goods.LocalStorageUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/** The front end's items kept in the local database (pos_local_storage). */
public class LocalStorageJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	@Test
	public void keepsItemsUntilRemovedOrCleared() {
		// Clearing first makes the item list independent of anything an earlier run left behind.
		ok(LocalStorageUtils.clear());
		ok(LocalStorageUtils.setItem("shift.lastBank", "B01"));
		ok(LocalStorageUtils.setItem("printer.name", "EPSON TM-T82"));
		// a key set again keeps one item with the new value
		ok(LocalStorageUtils.setItem("shift.lastBank", "B02"));
		assertEquals("B02", ok(LocalStorageUtils.getItem("shift.lastBank")).getString("data"));
		// The expected text needs allItems to give printer.name before shift.lastBank, although
		// shift.lastBank was set first.
		assertEquals("printer.name=EPSON TM-T82 shift.lastBank=B02 ", items());
		ok(LocalStorageUtils.removeItem("shift.lastBank"));
		// A removed key reads back as an empty string, not as null.
		assertEquals("", ok(LocalStorageUtils.getItem("shift.lastBank")).getString("data"));
		ok(LocalStorageUtils.clear());
		assertEquals("", items());
	}

	private static String items() {
		StringBuilder items = new StringBuilder();
		for (Object item : ok(LocalStorageUtils.allItems()).getJSONArray("data")) {
			// Each item adds key=value and a space, so an empty list gives an empty string and a
			// full one ends with a space.
			items.append(((JSONObject) item).getString("itemKey")).append('=').append(((JSONObject) item).getString("itemValue")).append(' ');
		}
		return items.toString();
	}
}
