package arx.net.dranevex.safebrowser;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

/**
 * Hands a download the safe browser met to the system's download manager, which saves it in
 * the public downloads folder.
 */
public class DownloadHandler {

	public static void onDownloadStart(Activity activity, String url, String contentDisposition, String mimeType,
			String referer, boolean privateBrowsing) {
		String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setMimeType(mimeType);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}
}
