/*
 * Turns captured image bytes into a JPEG file off the UI thread. onPreExecute shows a spinner that
 * cannot be cancelled. doInBackground decodes the image at half size, mirrors front-camera shots,
 * rotates landscape images by 90 degrees, can draw a scaled overlay resource on top, and writes a
 * quality-90 JPEG to filePath. onPostExecute then dismisses the dialog and runs onDone. All
 * settings come from the constructor, and context is used on both the UI and the background
 * thread.
 */
package arx.net.dranevex.image;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;

import arx.net.cosmotesmile.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 
 * Thread to save imagedata
 * 
 */
public class ImageSaveTask extends AsyncTask<byte[], String, String> {

  ProgressDialog progressDialog;
  Runnable onDone;
  Context context;
  /**
   * 0 means no overlay; any other value is decoded as a drawable resource.
   */
  int overlayResId;
  String filePath;
  /**
   * Compared with Camera.CameraInfo.CAMERA_FACING_FRONT to decide whether to mirror.
   */
  int cameraFacing;

  @Override
  protected String doInBackground(
    byte[]... params) {
    return decodeAndSave(params);
  }

  @Override
  protected void onPostExecute(
    String result) {
    onSaved(result);
  }

  public ImageSaveTask(
    Context ctx,
    String filePath,
    int cameraFacing,
    int overlayImageRes,
    Runnable onDone) {
    this.context = ctx;
    this.onDone = onDone;
    this.cameraFacing = cameraFacing;
    this.overlayResId = overlayImageRes;
    this.filePath = filePath;
  }

  @Override
  protected void onPreExecute() {
    // A dialog pops up

    super.onPreExecute();
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.saving));
    progressDialog.setTitle(context.getString(R.string.app_name));
    progressDialog.setIndeterminate(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  protected String decodeAndSave(
    byte[]... params) {

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Sampling by 2 halves each side, so a 4000x3000 image decodes to 2000x1500, and RGB_565
    // stores 2 bytes per pixel.
    options.inSampleSize = 2;
    options.inDither = false; // Disable Dithering mode
    options.inPurgeable = true; // Tell to gc that bitmap can be cleaned
    options.inInputShareable = true; // Which kind of reference will be used to
    // recover the Bitmap data after being
    // clear, when it will be used in the future
    options.inTempStorage = new byte[32 * 1024];
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    Bitmap bitmap =
      BitmapFactory.decodeByteArray(
        params[0],
        0,
        params[0].length,
        options);

    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // flip the image removing mirror selfie effect
      Matrix m = new Matrix();
      // Horizontally flip the image about the vertical axis
      Matrix mu = new Matrix();
      // The nine values form the diagonal (-1, 1, 1), a pure horizontal mirror, and createBitmap
      // keeps the width and height.
      float[] mv = new float[9];
      mv[0] = -1;
      mv[1] = 0;
      mv[2] = 0;
      mv[3] = 0;
      mv[4] = 1;
      mv[5] = 0;
      mv[6] = 0;
      mv[7] = 0;
      mv[8] = 1;
      mu.setValues(mv);
      m.postConcat(mu);
      bitmap =
        Bitmap.createBitmap(
          bitmap,
          0,
          0,
          bitmap.getWidth(),
          bitmap.getHeight(),
          m,
          true);
    }

    Bitmap bitmapToCompress;
    int rotation = 0;

    // Only landscape images rotate: a 2000x1500 bitmap becomes 1500x2000 after the 90-degree turn.
    if (bitmap.getHeight() < bitmap.getWidth()) rotation = 90;
    if (overlayResId != 0) {
      Bitmap overlay =
        BitmapFactory.decodeResource(
          context.getResources(),
          overlayResId);
      // The overlay is scaled so its width equals the photo's height, which is the width after
      // rotation. A 600x200 overlay on a 2000x1500 photo gives factor 2.5 and a 1500x500 overlay.
      double scaleFactor =
        (float) bitmap.getHeight()
          / overlay.getWidth();

      Bitmap resizedOverlay =
        Bitmap.createScaledBitmap(
          overlay,
          bitmap.getHeight(),
          (int) (scaleFactor * overlay.getHeight()),
          true);

      if (rotation != 0) {
        Matrix m = new Matrix();
        m.postRotate(rotation);

        // When the photo is at least as wide as the scaled overlay is tall, only its leftmost
        // resizedOverlay.getHeight() columns are rotated. So 2000x1500 with a 1500x500 overlay
        // yields a 1500x500 result.
        if (bitmap.getWidth() < resizedOverlay.getHeight()) bitmapToCompress =
          Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.getWidth(),
            bitmap.getHeight(),
            m,
            true);
        else bitmapToCompress =
          Bitmap.createBitmap(
            bitmap,
            0,
            0,
            resizedOverlay.getHeight(),
            bitmap.getHeight(),
            m,
            true);
      } else bitmapToCompress =
        Bitmap.createBitmap(
          bitmap,
          0,
          0,
          bitmap.getWidth(),
          bitmap.getHeight(),
          null,
          true);

      FileOutputStream out;
      try {
        out = new FileOutputStream(filePath);
        Bitmap toSave;
        if (overlayResId != 0) {
          toSave =
            Bitmap.createBitmap(
              bitmapToCompress.getWidth(),
              bitmapToCompress.getHeight(),
              bitmapToCompress.getConfig());
          // The canvas has the photo's size, and the overlay is drawn at its top-left corner over
          // the photo.
          Canvas canvas = new Canvas(toSave);

          // draw the orig bitmap
          canvas.drawBitmap(
            bitmapToCompress,
            new Matrix(),
            null);

          // draw the overlay
          canvas.drawBitmap(resizedOverlay, new Matrix(), null);
          toSave.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } else {
          toSave = null;
          bitmapToCompress.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        out.close();

        // Bitmaps are recycled only after compress has finished writing and the file is closed.
        if (bitmapToCompress != null) bitmapToCompress.recycle();
        if (overlay != null) overlay.recycle();
        if (resizedOverlay != null) resizedOverlay.recycle();
        if (bitmap != null) bitmap.recycle();

      } catch (IOException e) {
        // On an IOException the stack trace is printed and the recycling above is skipped.
        e.printStackTrace();
      }
    } else {
      FileOutputStream out;
      // Without an overlay, the rotated or copied bitmap is written as it is.
      if (rotation != 0) {
        Matrix m = new Matrix();
        m.postRotate(rotation);
        bitmapToCompress =
          Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.getWidth(),
            bitmap.getHeight(),
            m,
            true);
      } else bitmapToCompress =
        Bitmap.createBitmap(
          bitmap,
          0,
          0,
          bitmap.getWidth(),
          bitmap.getHeight(),
          null,
          true);
      try {
        out = new FileOutputStream(filePath);
        bitmapToCompress.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        if (bitmapToCompress != null) bitmapToCompress.recycle();
        if (bitmap != null) bitmap.recycle();
      } catch (IOException e) {
        e.printStackTrace();
      }

    }
    // The result is always null; it only travels on to super.onPostExecute.
    return null;
  }

  protected void onSaved(
    String result) {
    // Runs on the UI thread through onPostExecute. Errors from dismiss are swallowed so that
    // onDone still runs.
    super.onPostExecute(result);
    try {
      progressDialog.dismiss();
      progressDialog = null;
    } catch (Exception e) {
    }

    // onDone runs only while context is non-null, and onDone must then be non-null itself.
    if (context != null) {
      onDone.run();
    }
  }
}
