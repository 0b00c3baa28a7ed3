/*
 * Stand-in for the YouTube Android Player API's player (see YouTubeApiServiceUtil): it plays
 * nothing; the stand-in fragment shows which video it was asked to play.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void loadVideo(String videoId);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
