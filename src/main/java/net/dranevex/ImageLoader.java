/*
 * Loads image files into ImageViews off the main thread, one AsyncTask per request. display puts a
 * black placeholder drawable into the view, and that drawable holds a weak reference to the task,
 * so the view itself records which load it is waiting for. A new request for the same view cancels
 * the earlier task unless both are for the same path. A finished task sets its bitmap only if the
 * view still points to it, so a reused view does not show the image of an older request.
 */
package net.dranevex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageLoader  {

	public void display(String path, ImageView imageView) {
		if (needsReload(path, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			imageView.setImageDrawable(new AsyncDrawable(task));
			task.execute(path);
		}
	}

	private Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 150;
		options.outHeight = 150;
		// BitmapFactory.decodeFile returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path, options);
	}

	private boolean needsReload(String path, ImageView imageView) {
		boolean doDecode = true;
		BitmapWorkerTask task = getTask(imageView);
		if (task != null) {
			// path is assigned only in doInBackground. A task that has not started yet therefore
			// reports null, and it is cancelled and replaced even if it was asked for the same
			// path.
			String imagePath = task.getPath();
			if (imagePath == null || !imagePath.equals(path)) {
				task.cancel(true);
			} else {
				// same image is already loading into this view
				doDecode = false;
			}
		}
		return doDecode;
	}

	/**
	 * Reads the task back from the view's current drawable. It returns null for a null view, for a
	 * view showing anything other than an AsyncDrawable, and for a task already reclaimed by the
	 * garbage collector.
	 */
	private BitmapWorkerTask getTask(ImageView imageView) {
		BitmapWorkerTask result = null;
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				result = asyncDrawable.getTask();
			}
		}
		return result;
	}

	private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

		private String path;

		public String getPath() {
			return path;
		}

		/**
		 * Weak, so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewRef;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}

		protected void showBitmap(Bitmap bitmap) {
			if (imageViewRef != null) {
				ImageView imageView = imageViewRef.get();
				// If the view was collected, imageView is null, getTask returns null and the
				// identity check fails, so nothing is set. The same check drops the result when
				// the view has since been given a newer placeholder.
				BitmapWorkerTask bwTask = getTask(imageView);
				if (this == bwTask) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			path = params[0];
			return decodeThumbnail(path);
		}
	}

	private class AsyncDrawable extends ColorDrawable {
		private final WeakReference<BitmapWorkerTask> taskRef;

		public AsyncDrawable(BitmapWorkerTask task) {
			super(Color.BLACK);
			taskRef = new WeakReference<BitmapWorkerTask>(task);
		}

		public BitmapWorkerTask getTask() {
			return taskRef.get();
		}
	}

}
