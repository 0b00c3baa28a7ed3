/*
 * One-shot static flag: consumeFlag returns true once for each setting and then clears it.
 */
package arx.net.dranevex.safebrowser;

public class PendingFlag {
	static boolean pending = false;

	public static boolean consumeFlag() {
		boolean flag = pending;
		if (flag) {
			pending = false;
		}
		return flag;
	}
}
