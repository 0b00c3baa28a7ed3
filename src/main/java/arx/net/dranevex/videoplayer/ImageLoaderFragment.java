package arx.net.dranevex.videoplayer;

import android.support.v4.app.Fragment;

import com.e.a.b.d_2;

/**
 * Every subclass uses the one process-wide loader configured in VideosActivity.initImageLoader.
 */
public abstract class ImageLoaderFragment extends Fragment {

	protected d_2 imageLoader = d_2.a();

	public ImageLoaderFragment() {
		super();
	}

}
