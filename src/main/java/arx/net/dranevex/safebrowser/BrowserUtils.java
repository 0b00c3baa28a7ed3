/*
 * Static helpers for the in-app browser. download passes a link straight to DownloadHandler and
 * logs a file name guessed from the URL. showToast and dpToPx wrap Android display calls.
 * loadBookmarks rebuilds the bookmark list from two text files in the app's private files
 * directory.
 */
package arx.net.dranevex.safebrowser;

import android.app.Activity;
import android.content.Context;
import android.webkit.URLUtil;
import android.widget.Toast;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BrowserUtils {

	/**
	 * Charset and reader buffer size, used by loadBookmarks for both of its files.
	 */
	static String encoding ="UTF-8" ;
	static int bufferSize = 8192;
	
    public static void download(Activity activity, String url, String contentDisposition, String mimeType, boolean privateBrowsing) {
        // guessFileName gets only the URL here, so the name comes from the URL path. It is used
        // for the log line only; DownloadHandler receives the caller's raw arguments.
        final String filename = URLUtil.guessFileName(url, null, null);

        DownloadHandler.onDownloadStart(
                activity, url, contentDisposition, mimeType, null, privateBrowsing);
        Logger.logWarning("Lightning", "Downloading" + filename);

    }
	
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    
    public static int dpToPx(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dp at
        // density 1.5 gives 15.5, which casts to 15, and 10 dp at density 2.625 gives 26.75, which
        // casts to 26.
        return (int) (dp * scale + 0.5f);
    }
    
	public static List<Bookmark> loadBookmarks(Context con){			
	BufferedReader urlReader = null;
	BufferedReader titleReader= null;
	String url = "";
	String title = "";
	List<Bookmark> result = new ArrayList<Bookmark>();


	try {
		File urlFile = new File(con.getFilesDir(),"bookurl");
		File titleFile = new File(con.getFilesDir(),"bookmarks");
		urlReader = new BufferedReader(new InputStreamReader(new FileInputStream(urlFile),encoding),bufferSize);
		titleReader = new BufferedReader(new InputStreamReader(new FileInputStream(titleFile),encoding),bufferSize);
		// urls and titles are stored line by line in two parallel files
		while (((url = urlReader.readLine()) != null) && ((title =titleReader.readLine())!= null)) {
			// Every pair gets the same bookmark icon. Reading stops as soon as either file runs
			// out, so surplus lines in the longer file are ignored.
			result.add(new Bookmark (url,title,R.drawable.ic_bookmark));
	}	

	titleReader.close();
	urlReader.close();
	}catch (IOException e) {

	}
	// An IOException, such as a missing file, ends loading. The method then returns whatever pairs
	// were read before it, which may be an empty list.
	return result;
	}
}
