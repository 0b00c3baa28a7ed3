package net.dranevex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import arx.net.cosmotesmile.R;

/*
 * Shows the image whose file path is passed in the intent extras,
 * handing it to the ImageLoader together with an ImageView.
 */

public class ImageViewerActivity extends Activity {
	
	private final ImageLoader imageLoader = new ImageLoader();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imageviewer);
		
		Bundle b = getIntent().getExtras();				
		if (null != b) {
			String imagePath = b.getString( "imagevieweractivityfilepath" );
			if (null != imagePath) {
				ImageView v = (ImageView) findViewById(R.id.image_viewer_image);
				imageLoader.display( imagePath, v );
			}
		}
	}

}
