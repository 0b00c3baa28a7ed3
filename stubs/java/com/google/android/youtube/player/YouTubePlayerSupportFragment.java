/*
 * Stand-in for the YouTube Android Player API's player fragment (see YouTubeApiServiceUtil):
 * no video plays; the fragment shows the id of the video it was asked to play.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private String videoId = "";
	private TextView screen;

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			public void loadVideo(String id) {
				videoId = id;
				if (screen != null)
					screen.setText("Playing video " + id);
			}
		}, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		screen = new TextView(getActivity());
		screen.setGravity(Gravity.CENTER);
		screen.setText("Playing video " + videoId);
		return screen;
	}
}
