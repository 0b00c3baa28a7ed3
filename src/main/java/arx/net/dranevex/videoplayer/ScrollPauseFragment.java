/*
 * Fragment base that attaches an image-loading pause listener to the subclass's list view each
 * time it resumes, so a subclass must set listView before onResume runs.
 */
package arx.net.dranevex.videoplayer;

import android.os.Bundle;
import android.widget.AbsListView;

public class ScrollPauseFragment extends ImageLoaderFragment {
	protected AbsListView listView;
	/**
	 * Defaults keep loading during ordinary scrolls and pause it during flings.
	 */
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;

	@Override
	public void onResume() {
		super.onResume();
		attachScrollListener();
	}

	private void attachScrollListener() {
		listView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, pauseOnScroll,
				pauseOnFling));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
		outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
	}
}
