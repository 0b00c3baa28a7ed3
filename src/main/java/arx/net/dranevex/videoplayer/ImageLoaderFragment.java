/*
 * Base fragment that hands subclasses the shared ImageLoader singleton through a protected field,
 * fetched when the fragment is constructed.
 */
package arx.net.dranevex.videoplayer;

import android.support.v4.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class ImageLoaderFragment extends Fragment {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	public ImageLoaderFragment() {
		super();
	}

}
