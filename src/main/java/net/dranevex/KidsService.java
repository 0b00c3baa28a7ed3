package net.dranevex;

import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while kids mode is on, so the screens can tell that the lock is live; its nested
 * receiver is the device-admin component the parent enables.
 */
public class KidsService extends Service {

	private static boolean running = false;

	public static boolean isRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static class DeviceAdminSampleReceiver extends DeviceAdminReceiver {
	}
}
