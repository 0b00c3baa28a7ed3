package arx.net.dranevex.videoplayer;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * Plays one video through the YouTube player.
 */
public class VideoPlayerFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {

	boolean resumed = false;

	public static VideoPlayerFragment newInstance(String videoId) {
		VideoPlayerFragment fragment = new VideoPlayerFragment();
		Bundle args = new Bundle();
		args.putString("videoId", videoId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize("", this);
	}

	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		if (!wasRestored)
			player.loadVideo(getArguments().getString("videoId"));
	}

	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		Toast.makeText(getActivity(), result.toString(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}
}
