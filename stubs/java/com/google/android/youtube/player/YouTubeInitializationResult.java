/*
 * Stand-in for the YouTube Android Player API's result of the service check (see
 * YouTubeApiServiceUtil).
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING;

	public boolean isUserRecoverableError() {
		return this == SERVICE_MISSING;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("The video player is missing.").create();
	}
}
