package arx.net.dranevex.videoplayer;

import android.view.ContextThemeWrapper;

import arx.net.dranevex.catalog.CatalogItem;
import net.dranevex.Home;

/**
 * The videos of one channel: the channel grid's screen, filled from the list the channel names.
 */
public class ChannelVideosFragment extends VideoGridFragment {

	public interface OnVideoSelectedListener {
		void onVideoSelected(CatalogItem item);
	}

	/** The channel shown. */
	CatalogItem channel;
	boolean resumed = false;

	public void setChannelAndContext(CatalogItem channel, ContextThemeWrapper themeContext) {
		this.channel = channel;
		setThemeContext(themeContext);
	}

	@Override
	String listName() {
		return channel.itemUrl;
	}

	@Override
	void notifyVideoSelected(int position) {
		((OnVideoSelectedListener) getActivity()).onVideoSelected(videos.get(position));
	}

	@Override
	public void onResume() {
		super.onResume();
		((VideosActivity) getActivity()).getSupportActionBar().setTitle(Home.buildTypefaceSpan(channel.itemName, "sans-serif-condensed"));
		resumed = true;
	}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}
}
