/*
 * Switch of the device stand-ins (stubs/devices, small C libraries in place of the card terminal and
 * card reader libraries): a test's own call, or a line of the start, sets one to approve or decline,
 * e.g. "DeviceStandins.approve com.belbelio.pos.onlinepay.MisPosInf$MisPosInfDll true".
 */
package standin;

import com.sun.jna.Library;

import java.lang.reflect.Proxy;

public class DeviceStandins {

	/**
	 * Has the library behind a JNA interface of the program (its Instance, loaded as the program
	 * loads it) approve ("true") or decline what follows.
	 */
	public static String approve(String libraryInterface, String approve) throws Exception {
		Object instance = Class.forName(libraryInterface).getField("Instance").get(null);
		((Library.Handler) Proxy.getInvocationHandler(instance)).getNativeLibrary().getFunction("standin_approve")
				.invoke(new Object[] { Boolean.parseBoolean(approve) ? 1 : 0 });
		return libraryInterface + (Boolean.parseBoolean(approve) ? " approves" : " declines");
	}
}
