/*
 * On its broadcast, sets Home.afterReboot unless Home.exiting is set, then sends a "LOCK"
 * broadcast asking for page 0 and, five seconds later, another asking for page 1.
 */
package net.dranevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import arx.net.dranevex.utils.Logger;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, Intent intent){
		try{
			if(!Home.exiting) {
				Logger.logDebug("AFTER_REBOOT", "setting AFTER_REBOOT to true");
				Home.afterReboot = true;
			}
			
			Intent it = new Intent("LOCK");
			it.putExtra("action", "PAGER.GOTOPAGE");
			it.putExtra("page", 0);
			context.sendBroadcast(it);
			
			// kept alive until the delayed broadcast is sent
			final PendingResult pending = goAsync();
			// onReceive runs on the main thread, so this Handler posts to the main looper.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent it = new Intent("LOCK");
					it.putExtra("action", "PAGER.GOTOPAGE");
					it.putExtra("page", 1);
					context.sendBroadcast(it);
					pending.finish();
				}
			}, 5000);
		}catch(Exception e){
			e.printStackTrace();
        }
	}
}
