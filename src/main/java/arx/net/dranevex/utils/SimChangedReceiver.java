/*
 * Broadcast receiver that compares the current SIM with the serial saved under "simInfo" and locks
 * the device when the card looks swapped or removed. Locking and unlocking are both package-scoped
 * "LOCK" broadcasts, carrying FORCELOCK or FORCEUNLOCK. The shared static Home.stolen flag records
 * that a lock happened. If the saved SIM returns while that flag is set, the receiver runs a
 * ChildSettingsAdvancedTask, which reports back through onIndexChanged; only a reply of 0 sends
 * the unlock. The context, preferences and task are kept in fields so that the reply can reach the
 * context from the latest broadcast.
 */
package arx.net.dranevex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import com.securepreferences.SecurePreferences;

import net.dranevex.Home;
import net.dranevex.MainApplication;
import arx.net.dranevex.ui.OnIndexChangedListener;

public class SimChangedReceiver extends BroadcastReceiver implements OnIndexChangedListener {
	SecurePreferences prefs;
	Context context;
	/**
	 * Its answer arrives through onIndexChanged, because this receiver is passed in as the
	 * listener.
	 */
	ChildSettingsAdvancedTask lockTask;

	public SimChangedReceiver(){}	
	private void lockDevice(Context context){
		Logger.logInfo("SimStateListener", "sending lock broadcast");
		Intent intent = new Intent("LOCK");
		intent.putExtra("action", "FORCELOCK");
		intent.setPackage(context.getPackageName());
		// The flag is set before the broadcast, so a later return of the saved SIM leads to the
		// unlock check rather than being ignored.
		Home.stolen=true;
		context.sendBroadcast(intent);
	}

	private void unlockDevice(Context context){
		Logger.logInfo("SimStateListener", "sending unlock broadcast");
		Intent intent = new Intent("LOCK");
		intent.putExtra("action", "FORCEUNLOCK");
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}


	@Override
	public void onReceive(final Context ctx, Intent intent) {
		// Stored for onIndexChanged, which may run after this method has returned.
		this.context = ctx;
		if (this.prefs == null) {
			prefs = MainApplication.getInstance().getPreferences();
		}
		if (this.lockTask == null || this.lockTask.getStatus() == AsyncTask.Status.FINISHED) {
			// An AsyncTask runs only once, so a finished check is replaced by a new one with the
			// ids saved now.
			this.lockTask = new ChildSettingsAdvancedTask(this.prefs.getString("userid", "-1"),this.prefs.getString("savedchildid", "-1"),ctx,this);
		}
		
		String savedSimInfo = this.prefs.getString("simInfo", "no");
		// "no" is the default when no serial was ever saved, so nothing is compared or locked
		// until one exists.
		if ("no".equals(savedSimInfo)) {					
			Logger.logDebug("SimStateListener","No saved sim information, do nothing");
			return;
		}
				
		final TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE); 
		switch (telephonyManager.getSimState()) { 
			case TelephonyManager.SIM_STATE_READY: 
				Logger.logWarning("SimStateListener","Sim State ready");
				
				String currentSim = telephonyManager.getSimSerialNumber();
				// A null serial never counts as the same card; it falls through to the last else
				// branch.
				if ((currentSim != null) && (currentSim.equals(savedSimInfo))) {
					Logger.logDebug("SimStateListener", "Same sim card with S/N:"+currentSim);
					
					if (Home.stolen) {																		
						// A running task is not started a second time; a pending one is executed
						// once here.
						if (this.lockTask != null && this.lockTask.getStatus() != AsyncTask.Status.RUNNING) {
							this.lockTask.execute();
						}
					} else {
						Logger.logDebug("SimStateListener", "STATE_STOLEN = false, dont unlock");
					}					
				} else if (currentSim != null && currentSim.length()>0) {
					// Only a non-empty serial that differs from the saved one counts as a swap; an
					// empty serial is only logged.
					Logger.logDebug("SimStateListener", "Different S/N: was "+savedSimInfo+" now is '"+currentSim+"'");					
					
					/* this is the normal way for detecting a theft */
					if (!Home.stolen) {
						Home.stolen=true;
						lockDevice(ctx);
					}									
				} else {
					Logger.logDebug("SimStateListener", "ELSE - S/N: was "+savedSimInfo+" now is '"+currentSim+"', STATE:"+Home.stolen);
				}
				break;
			case TelephonyManager.SIM_STATE_ABSENT: 
				Logger.logWarning("SimStateListener", "Sim State absent");
				// Only a saved value longer than five characters is treated as a real serial. The
				// lock then waits 15 seconds so that a brief absence does not trigger it.
				if (savedSimInfo != null && savedSimInfo.length()>5) {					
					Logger.logWarning("SimStateListener", "Sim was saved as "+savedSimInfo+", now is absent.. must lock device within 15sec");					
					// Handler() binds to the looper of the thread running onReceive, normally the
					// main thread. The SIM state is queried again when the delayed check runs.
					Handler handler = new Handler();
			        handler.postDelayed(new Runnable() {
			           @Override
			           public void run() {
			                // lock only if the sim is still absent after the delay
			                if (TelephonyManager.SIM_STATE_ABSENT == telephonyManager.getSimState()) {
				        		lockDevice(ctx);
			                }
			            }
			        }, 15 * 1000);
				} 	        
				break; 
			// The remaining states are only logged and change neither the lock nor Home.stolen.
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED: 				
				Logger.logWarning("SimStateListener","Sim State network locked");
				break; 						
			case TelephonyManager.SIM_STATE_PIN_REQUIRED: 
				Logger.logWarning("SimStateListener", "Sim State pin required");
				break; 
			case TelephonyManager.SIM_STATE_PUK_REQUIRED: 				
				Logger.logWarning("SimStateListener", "Sim State puk required");
				break; 
			case TelephonyManager.SIM_STATE_UNKNOWN: 
				Logger.logWarning("SimStateListener","Sim State unknown");
				break; 
		}				
	}
	
	@Override
	public void onIndexChanged(int index) {
		// An index of 1 keeps the lock, 0 sends the unlock broadcast, and any other value is only
		// logged. Home.stolen is not changed in any branch.
		if (index==1) {
			Logger.logDebug("SimStateListener", "The web returned locked, so don't unlock");
			return;
		} else if (index == 0) {
			Logger.logDebug("SimStateListener", "the web returned unlocked");
			// context is null only if this instance has not yet received a broadcast.
			if (this.context != null) {
				unlockDevice(this.context); 
			}
		} else {
			Logger.logVerbose("SimStateListener", "could not get lock parameter"); 
		}		
	}	
}
