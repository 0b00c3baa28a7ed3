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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BrowserUtils {

	static String encoding ="UTF-8" ;
	static int bufferSize = 8192;
	
    public static void download(Activity con, String url, String contentDisposition, String mimeType, boolean aHost) {
        // The guessed filename is only used for the log line below; the download itself is started
        // from the url.
        final String filename = URLUtil.guessFileName(url, null, null);

        DownloadHandler.onDownloadStart(
                con, url, contentDisposition, mimeType, null, aHost);
        Logger.logWarning("Lightning", "Downloading" + filename);

    }
	
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    
    public static int dpToPx(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 10dp at density 1.5 gives
        // 15.5, which truncates to 15.
        return (int) (dp * scale + 0.5f);
    }
    
	public static List<Bookmark> loadBookmarks(Context con){			
	BufferedReader br1 = null;
	BufferedReader br2= null;
	String line1 = "";
	String line2 = "";
	List<Bookmark> result = new ArrayList<Bookmark>();


	// Any IOException, including either file missing, ends loading and returns whatever bookmarks
	// were read so far, possibly none.
	try {
		File file1 = new File(con.getFilesDir(),"bookurl");
		File file2 = new File(con.getFilesDir(),"bookmarks");
		InputStream fin1 = new FileInputStream(file1);	
		InputStream fin2 = new FileInputStream(file2);
		br1 = new BufferedReader(new InputStreamReader(fin1,encoding),bufferSize);
		br2 = new BufferedReader(new InputStreamReader(fin2,encoding),bufferSize);
		// urls and titles are stored line by line in two parallel files
		while (((line1 = br1.readLine()) != null) && ((line2 =br2.readLine())!= null)) {
			// Pairs line N of "bookurl" with line N of "bookmarks"; the loop stops at the shorter
			// file, so extra lines in the longer one are dropped.
			result.add(new Bookmark (line1,line2,R.drawable.ic_bookmark));
	}	

	br2.close();
	br1.close();
	}catch (IOException e) {

	}
	return result;
	}
}
