/*
 * Stand-in for the YouTube Android Player API (a jar that no registry serves): the player
 * service counts as present, so the safe-videos screen opens.
 */
package com.google.android.youtube.player;

import android.content.Context;

public class YouTubeApiServiceUtil {

	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
		return YouTubeInitializationResult.SUCCESS;
	}
}
