/*
 * Background task that loads a contact's picture into an ImageView whose tag holds the phone
 * number. doInBackground looks up the contact row for that number and reads its photo from the
 * contacts provider. If there is no local photo, it downloads a PNG from the service. That file's
 * path is built from the user and child folders in MainApplication storage and sent encrypted in
 * the query. onPostExecute passes the bitmap to PhoneUtils.setMaskedIcon, but only if the view's
 * tag still matches the number captured at the start.
 */
package arx.net.dranevex.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.ImageView;

import arx.net.cosmotesmile.R;
import net.dranevex.MainApplication;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

public class ContactImageLoader extends AsyncTask{

	/**
	 * The view and number are stored by loadContactImage on the worker thread and read later by
	 * showBitmap, so one instance serves one view.
	 */
	ImageView imageView;
	private final Context context;
	final String folder = "contact_images";
	int contactId = 0;
	String phoneNumber;

	@Override
	protected Object doInBackground(Object[] params) {
		// The ImageView must be the first execute() argument; anything else fails the cast.
		return loadContactImage((ImageView) params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		showBitmap((Bitmap)result);
	}

	public ContactImageLoader(Context context,int contactID){
		this.context = context.getApplicationContext();
		contactId = contactID;

	}
	protected Bitmap loadContactImage(ImageView... params) {

		Bitmap bitmap = null;
		imageView = params[0];
		// The tag must be set before execute(); a null tag throws here.
		phoneNumber = imageView.getTag().toString();
		// isCancelled() is checked before each slow step, so a cancelled task stops early and
		// returns null.
		if (!isCancelled()) {
			long contactRowId = PhoneUtils.getContactIdFromNumber(imageView.getTag().toString(), context);
			// A row id of -1 skips every lookup, and the result stays null.
			if (contactRowId != -1) {
				if (!isCancelled()) {
					Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactRowId);
					if (!isCancelled()) {
						InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
						if (!isCancelled()) {
							if (photoStream == null) {
								if (!isCancelled()) {
									// no local photo, fetch the uploaded one from the server
									final String imageFilename = "upload/" + ((MainApplication)context.getApplicationContext()).getStorage().getUserFolder() + "/" +((MainApplication)context.getApplicationContext()).getStorage().getChildFolder() + "/contacts/" + phoneNumber+".png";

									Logger.logWarning("ImageLoader", imageFilename);
									// The path is encrypted and then URL-encoded, because the
									// ciphertext may contain characters that are not allowed in a
									// query string.
									String encryptedName = CipherUtil.encrypt(imageFilename);
										String url = null;
										try {
											url = net.dranevex.AppConfig.serviceUrl("https://app-service.example/get_contact_image.asp?file=" + URLEncoder.encode(encryptedName, "UTF-8"));
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
										Bitmap bmp = null;
										try {
											// group(folder) tags the request with "contact_images"
											// so Ion can manage these requests together. get()
											// blocks this worker thread until the bitmap arrives.
											bmp = com.koushikdutta.ion.Ion.with(context)
													.load(url)
													.group(folder)
													.asBitmap()
													.get();
										} catch (InterruptedException e) {

										} catch (ExecutionException e) {

										}

										// An interrupted or failed download leaves bmp null and
										// falls through to the else branch.
										if (bmp!=null) {
											bitmap = bmp;
										}
										else {
											// After cancel(true), AsyncTask calls onCancelled
											// instead of onPostExecute, so no image is set for
											// this contact.
											cancel(true);
											if (!isCancelled()) {
												bitmap = BitmapFactory.decodeResource(context.getResources(),
														R.drawable.ic_contact_picture);
											}
										}
								}

							} else {
								if (!isCancelled()) {
									bitmap = BitmapFactory.decodeStream(photoStream);
								}

							}				
						}
						// The stream is closed on every path that opened one, including when the
						// task was cancelled after opening it.
						if (photoStream != null) {
							try {
								photoStream.close();
							} catch (java.io.IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Runs on the UI thread through onPostExecute. Any exception, such as a tag cleared in the
	 * meantime, is caught and printed.
	 */
	protected void showBitmap(Bitmap result) {
		try{
			// A row recycled for another contact carries another number as its tag by now.
			if(imageView.getTag().toString().equals(phoneNumber)){
				if (result != null) {
					// A null bitmap leaves the view unchanged.
					PhoneUtils.setMaskedIcon(contactId, context, result, imageView);
				}
			}		
			else{
				Logger.logVerbose("ERROR", "Tag not the same as phone on number"
						+phoneNumber+ " with tag "+imageView.getTag().toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
