/*
 * Declares a single no-argument hook, onComplete, for signalling finished work.
 */
package arx.net.dranevex.utils;

public interface Callback {

	public void onComplete();
}
