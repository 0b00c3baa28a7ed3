package arx.net.dranevex.videoplayer;

import android.view.ContextThemeWrapper;

import arx.net.dranevex.catalog.CatalogItem;
import net.dranevex.Home;

/**
 * The videos of one channel: the channel grid's screen, filled from the list the channel names.
 */
public class VideoGridFragment2 extends VideoGridFragment {

	public interface OnVideoSelectedListener {
		void onVideoSelected(CatalogItem item);
	}

	/** The channel shown. */
	CatalogItem video;
	boolean resumed = false;

	public void setVideoAndContext(CatalogItem channel, ContextThemeWrapper themeContext) {
		video = channel;
		setThemeContext(themeContext);
	}

	@Override
	String listName() {
		return video.itemUrl;
	}

	@Override
	void notifyVideoSelected(int position) {
		((OnVideoSelectedListener) getActivity()).onVideoSelected(videos.get(position));
	}

	@Override
	public void onResume() {
		super.onResume();
		((VideosActivity) getActivity()).getSupportActionBar().setTitle(Home.buildTypefaceSpan(video.itemName, "sans-serif-condensed"));
		resumed = true;
	}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}
}
