/*
 * Runs a camera screen that shows a live preview under a chosen overlay image, takes a photo and
 * hands the JPEG to ImageSaveTask together with the overlay id and the camera facing.
 * CameraOpenTask opens a camera in the background, and surfaceChanged then drives
 * configureParameters and startPreview, which sets readyToCapture. The shutter button either
 * autofocuses first or shoots at once, and pictureCallback writes the file into saveDir. After the
 * save, disposeRunnable shows a result dialog whose buttons delete or keep the file and restart
 * the preview. onPause releases the camera and onResume reopens it, so every camera call depends
 * on the shared camera field being non-null.
 */
package net.dranevex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.image.ImageSaveTask;
import arx.net.dranevex.ui.ItemListFragment;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.ThemeConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Keeps all camera state in plain fields that are shared between the UI thread and the AsyncTask
 * background threads.
 */
public class CameraFragment extends ItemListFragment {
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	/**
	 * True only after startPreview has started the preview; a shot clears it, so further shutter
	 * taps are ignored until the preview runs again.
	 */
	private boolean readyToCapture = false;
	/**
	 * Guards configureParameters so sizes are negotiated once per opened camera; it is cleared
	 * whenever a different camera is opened or reopened.
	 */
	private boolean previewSizeSet = false;
	private boolean hasAutoFocus;
	/**
	 * Set by the shutter button and read in autoFocusCallback, so a focus pass only leads to a
	 * picture when the user asked for one.
	 */
	private boolean focusRequested = false;
	private File saveDir;
	private String fileName;
	/**
	 * Drawable id of the chosen overlay, passed to ImageSaveTask; 0 means no overlay.
	 */
	private int selectedMask = 0;
	private int spareCount = 0;
	/**
	 * Lowers the back-camera minimum picture width in choosePictureSize from 1200 to 640 on the
	 * one device model detected in CameraOpenTask.
	 */
	private boolean frontCameraBug = false;
	
	private int cameraFacing;
	/**
	 * Stops CameraOpenTask from opening a second camera; onPause clears it so the next open can
	 * proceed.
	 */
	private boolean cameraOpened = false;
	/**
	 * Non-null while an open is pending; onResume only starts a new task when this and camera are
	 * both null.
	 */
	private CameraOpenTask openTask;
	/**
	 * Index of the front camera recorded by CameraOpenTask, used when switchCamera sets the
	 * display orientation.
	 */
	private int frontCameraId;
	private ImageView switchButton;
	/**
	 * Called by ImageSaveTask after saving, possibly once the fragment has been detached, so the
	 * dialog is shown only while it is still added.
	 */
	Runnable disposeRunnable;
	SurfaceHolder.Callback surfaceCallback;
	PowerManager powerManager;
	int[] buttonIds;
	
	public static CameraFragment newInstance() {
		return new CameraFragment();
	}
	
	/**
	 * Where the photos go, and where the gallery finds them: the app's folder on external storage
	 * when it is mounted, else a private directory; either is named after the child.
	 */
	static File photoFolder(Context context, String childFolder) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/"
					+ childFolder);
		return context.getDir(childFolder, Context.MODE_PRIVATE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		selectedMask = 0;
		
		// Without mounted storage the shutter is disabled, although saveDir still falls back to
		// the private directory.
		Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		saveDir = photoFolder(getActivity(), getSettings().getContactsPackage());
		if(!isSDPresent) {
			Toast.makeText(getActivity(), getString(R.string.download_no_sdcard_dlg_title), Toast.LENGTH_LONG).show();
			view.findViewById(R.id.button3).setEnabled(false);
		}
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		
		cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		
		disposeRunnable = new Runnable() {
			
			@Override
			public void run() {
				if(CameraFragment.this.isAdded())
					showSavedDialog();
				else
					Logger.logDebug("ERROR","Fragment Disposed");
			}
		};
		
		
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public void onStart() {
		
		ThemeConfig.initFragment(getActivity());
		
		super.onStart();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

        // The layout comes from ThemeConfig, so every view id used below has to exist in each
        // themed camera layout.
        final View root = inflater.inflate(ThemeConfig.cameraLayout, container, false);
       
        previewSizeSet = false;
        preview = (SurfaceView) root.findViewById(R.id.preview);
        previewHolder = preview.getHolder();
        
        surfaceCallback = new SurfaceHolder.Callback() {
			
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Logger.logVerbose("Switch", "surfaceChanged");
				// Height is passed as the width argument and width as the height argument.
				configureParameters(height, width);
				startPreview();
			}
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		};
        
        
        previewHolder.addCallback(surfaceCallback);
        // The push-buffers type is required on old platforms for a camera preview surface and is
        // ignored on newer ones.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        hasAutoFocus = getActivity().getPackageManager()
                                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        
        // Eleven overlay buttons are wired by index below, so ThemeConfig.buttonIds must return at
        // least eleven ids.
        int[] ids = ThemeConfig.buttonIds();
        
        ThemeConfig.getSpareIdsC();
        ThemeConfig.getSpareIdsD();
        buttonIds = ThemeConfig.getSpareIdsB(); 
                                    
        
        ((ImageView) root.findViewById(ids[0])).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each overlay button stores its drawable, shows it in maskImage and switches to
				// the overlay layout; the ten handlers below differ only in the drawable.
				selectedMask = R.drawable.clown;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(selectedMask);
				applyMaskLayout(root);
			}
		});
        
        root.findViewById(ids[1]).setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				selectedMask = R.drawable.party;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(selectedMask);
				applyMaskLayout(root);
			}
		});
        
        root.findViewById(ids[2]).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedMask = R.drawable.dog;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(selectedMask);
				applyMaskLayout(root);
			}
		});
        
        root.findViewById(ids[3]).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedMask = R.drawable.king;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(selectedMask);
				applyMaskLayout(root);
			}
		});

        root.findViewById(ids[4]).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedMask = R.drawable.queen;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(selectedMask);
				applyMaskLayout(root);
			}
		});
        
        root.findViewById(ids[5]).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedMask = R.drawable.lion;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(selectedMask);
				applyMaskLayout(root);
			}
		});
        
        root.findViewById(ids[6]).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedMask = R.drawable.animals;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(selectedMask);
				applyMaskLayout(root);
			}
		});
        
        root.findViewById(ids[7]).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedMask = R.drawable.car;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(selectedMask);
				applyMaskLayout(root);
			}
		});
        
        root.findViewById(ids[8]).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedMask = R.drawable.cow;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(selectedMask);
				applyMaskLayout(root);
			}
		});
        
        root.findViewById(ids[9]).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedMask = R.drawable.flower;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(selectedMask);
				applyMaskLayout(root);
			}
		});
        
        root.findViewById(ids[10]).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedMask = R.drawable.space;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(selectedMask);
				applyMaskLayout(root);
			}
		});
        
        
        
        root.findViewById(R.id.button3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps are ignored until a preview is running and between a shot and the next
				// preview start.
				if (readyToCapture) {
					focusRequested = true;
					// With autofocus the button stays disabled until autoFocusCallback fires,
					// which then enables it again and takes the picture.
					if (hasAutoFocus) {
						view.setEnabled(false);
						if (camera != null) {
							camera.autoFocus(autoFocusCallback);
						}
					}
						
					else {
						if (camera != null) {
							camera.takePicture(null, null, pictureCallback);
						}
						// Cleared even when camera is null, so the button then does nothing until
						// startPreview succeeds again.
						readyToCapture = false;
					}
				}
			}
		});
        
        root.findViewById(R.id.button4).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the overlay sets selectedMask to 0, so the saved photo gets no overlay,
				// and the views return to the full layout.
				selectedMask = 0;
				((ImageView) root.findViewById(R.id.maskImage)).setImageResource(android.R.color.transparent);
				resetLayout(root);
			}
		});
      
         
            
        switchButton = ((ImageView)root.findViewById(R.id.camera_switch));
            
        switchButton.setOnClickListener(new OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				Logger.logDebug("Switch", "Switch Pressed");
				new CameraSwitchTask().execute();
			}
		});
            
            
            // Devices with fewer than two cameras get no switch button, and switchCamera also
            // returns at once for them.
            if (Camera.getNumberOfCameras() < 2) {
				switchButton.setVisibility(View.GONE);
			}
       
           
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView)root.findViewById(R.id.horizontalScrollView11);
            horizontalScrollView.setOnTouchListener(new OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Keeps the parent from taking over horizontal drags in the overlay strip;
                    // returning false lets the scroll view handle the event itself.
                    v.getParent()
                     .requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

      
        
        // The first open starts here; openTask being non-null stops onResume from starting a
        // second one right after creation.
        openTask = new CameraOpenTask();
		openTask.execute();
        
        return root;
	}
	
	/**
	 * Undoes applyMaskLayout: the overlay fills the parent again and undermask goes back to
	 * wrapped height.
	 */
	private void resetLayout(View root) {
		root.findViewById(R.id.maskImage).setLayoutParams(fullLayout);
		root.findViewById(R.id.undermask).setLayoutParams(wrapLayout);
	}
	
	/**
	 * Shared layout params reused on every tap; maskLayout keeps its BELOW rule once it has been
	 * added.
	 */
	final RelativeLayout.LayoutParams fullLayout = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	final RelativeLayout.LayoutParams wrapLayout = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	final RelativeLayout.LayoutParams maskLayout = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

	/**
	 * Shrinks the overlay image to its content height and places undermask directly below it.
	 */
	private void applyMaskLayout(View root) {
		root.findViewById(R.id.maskImage).setLayoutParams(wrapLayout);
		maskLayout.addRule(RelativeLayout.BELOW, R.id.maskImage);
		root.findViewById(R.id.undermask).setLayoutParams(maskLayout);
	}


	/**
	 * Combines the display rotation with the sensor mount angle from CameraInfo to get the preview
	 * rotation.
	 */
	public void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
		int result;

		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();

		android.hardware.Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;break;

			case Surface.ROTATION_90:
				degrees = 90;break;

			case Surface.ROTATION_180:
				degrees = 180;break;

			case Surface.ROTATION_270:
				degrees = 270;break;

		}

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a front sensor mounted at 270 on a display at ROTATION_0 gives (0 + 270) %
			// 360 = 270, then (360 - 270) % 360 = 90.
			result = (degrees + info.orientation) % 360;
			// the front camera preview is mirrored
			result = (360 - result) % 360;
		} else {
			// Example: a back sensor at 90 on a display at ROTATION_90 gives (360 - 90) + 90 =
			// 360, which reduces to 0; the extra + 360 keeps the result in 0..359.
			result = ((360 - degrees) + info.orientation);
			result %= 360;
			result = (result + 360) % 360;
		}
		Logger.logDebug("Camera", "setCameraDisplayOrientation result:" + result);
		camera.setDisplayOrientation(result);
	}

	
	
	public void switchCamera() {
		
		// It also returns when no camera is open, for example during an open or after onPause.
		if (Camera.getNumberOfCameras() < 2 || camera == null)
			return;
		
		camera.stopPreview();
		
		camera.release();
		// cleared, so a failed open below leaves no released camera in the field
		camera = null;
		
		if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
			cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			// If the fragment was detached during the switch, the new camera stays open but no
			// preview display is attached to it.
			if (!isAdded())
				return;
			setCameraDisplayOrientation(getActivity(),frontCameraId, camera);
		} else {
			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		
		
		// Forces configureParameters to negotiate sizes for the new camera on the next
		// surfaceChanged.
		previewSizeSet = false;
		
		try {
			// The callback is added again so that surfaceChanged keeps driving configureParameters
			// and startPreview.
			camera.setPreviewDisplay(previewHolder);
			
			previewHolder.addCallback(surfaceCallback);
			previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} catch (IOException e) {
			camera.release();
			camera = null;
		}
	
	}
	
	
	@Override
	public void onResume() {
		Logger.logWarning("Camera STATE", "onResume");
		
		// Reopens after onPause released the camera; a task that is still running, or a camera
		// still held, prevents a second open.
		if (openTask == null && camera == null) {
			previewSizeSet = false;
			openTask = new CameraOpenTask();
	        openTask.execute();
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		Logger.logWarning("CAMERA", "RELEASE - onPause");
		
		// The camera is released on every pause, so other apps can open it; onResume reopens it
		// when both openTask and camera are null.
		if (camera != null) {
			try{	
				camera.stopPreview();
				camera.release();
				camera = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			readyToCapture = false;
		}
		// Lets the next CameraOpenTask open a camera again.
		cameraOpened = false;
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Runs in the background and releases only while a preview is running, since
		// readyToCapture is false whenever onPause has already released the camera.
		new CameraReleaseTask().execute();
		super.onDestroy();
	}

	/**
	 * Takes the picture whatever the focus result was; the success flag is not checked.
	 */
	AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera focusedCamera) {
			try {
				getActivity().findViewById(R.id.button3).setEnabled(true);
			} catch (Exception e) {
			}
			// The picture is taken only if the user requested it and the camera was not released
			// during the focus pass.
			if (camera != null && focusRequested) {
				try {
					camera.takePicture(null, null, pictureCallback);
					readyToCapture = false;
				} catch (Exception e) {
				}

			}

			return;
		}
	};
	
	ShutterCallback shutterCallback = new ShutterCallback() {
		
		@Override
		public void onShutter() {
			
		}
	};
	
	
	PictureCallback pictureCallback = new PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// A callback that arrives after the fragment has been detached is dropped without
			// saving.
			if (getActivity() == null)
				return;
			
			ThemeConfig.openCamera(getActivity());
			String timestamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.ENGLISH)
					.format(new Date());
			
			// Named P4K_ followed by day-month-year_hour-minute-second; the leading slash joins it
			// to saveDir, and the upload broadcast strips that slash again.
			fileName = "/P4K_" + timestamp + ".jpg";
			// The image is saved only if the directory exists or can be created; otherwise nothing
			// is written, the child is told, and the preview starts again.
			if (saveDir.isDirectory() || saveDir.mkdirs())

				// saves the picture with the selected mask, then runs disposeRunnable
				new ImageSaveTask(getActivity(), saveDir + fileName, cameraFacing,
						selectedMask,disposeRunnable)
						.execute(data);
			else {
				Toast.makeText(getActivity(), getString(R.string.download_no_sdcard_dlg_title), Toast.LENGTH_LONG).show();
				startPreviewSafe();
			}
		}
	};
	
	/**
	 * Touches camera from a worker thread and does nothing if the preview was never started.
	 */
	private class CameraReleaseTask extends AsyncTask<Void, Long, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			if (readyToCapture && camera!= null) {
				if (camera != null) {
					camera.stopPreview();
					camera.release();
					camera = null;
				}
				readyToCapture = false;
			}
			
			return null;
		}

	}
	
	
	/**
	 * Takes the supported preview size at position id, with no ranking, and resizes the preview
	 * view to that size's proportions; width and height are not used.
	 */
	private Size chooseBestPreviewSize(int width, int height, Camera.Parameters parameters, int id) {
		Size s = parameters.getSupportedPreviewSizes().get(id);
		Logger.logWarning("CAMERA", "getBestPreviewSize width:"+s.width+" height:"+s.height);
		adjustPreviewSize(s.width,s.height);
		return s;
	}
	
	/**
	 * Makes the SurfaceView as wide as the screen and as tall as the long-to-short ratio requires,
	 * so the preview is not stretched in portrait.
	 */
	void adjustPreviewSize(int destWidth, int destHeight) {
		int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams params = preview.getLayoutParams();
		params.width = screenWidth;
		// Example: a 1280x720 preview on a 720-pixel-wide screen gives (1280 / 720) * 720 = 1280
		// pixels of height.
		int screenHeight = (int) (((float) destWidth / (float) destHeight) * screenWidth);
		params.height = screenHeight;
		preview.setLayoutParams(params);
	}
	
	private Size largestPictureSize(Camera.Parameters parameters) {
		Iterator<Size> sizes = parameters.getSupportedPictureSizes().iterator();
		Size size = null;
		while (sizes.hasNext()) {
			Size next = sizes.next();
			if(size == null)
				size = next;
		}
		return size;
	}
	
	/**
	 * Returns the first supported picture size whose width falls within the range for the current
	 * facing and whose aspect ratio exactly equals desiredAR, or null if there is none.
	 */
	private Size choosePictureSize(Camera.Parameters parameters, float desiredAR) {
		
		Size selected = null;
		boolean picture_size_selected = false;
		Iterator<Size> sizes = parameters.getSupportedPictureSizes().iterator();
		
		while (sizes.hasNext()) {
			selected = sizes.next();
			float currentAR = (float) selected.width/selected.height;
			Logger.logInfo(selected.height+"x"+selected.width+"AR:"+currentAR+" (need:"+desiredAR+")");
			
			// The back camera needs a width of at least 1200 (or 640 with frontCameraBug), and the
			// front camera at least 640; both are capped at 2500.
			int minimumWidth = (!frontCameraBug)?1200:640;
			
			if(cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				if (selected.width < minimumWidth || selected.width > 2500)
					continue;
				// Exact float equality works for sizes with the same reduced ratio: 1920x1080 and
				// 1280x720 both divide to the float nearest 16/9, while 1920x1088 would be
				// rejected.
				if (currentAR == desiredAR) {
					Logger.logInfo("SELECTED PictureSize:"+selected.height+"x"+selected.width+"AR:"+currentAR);
					picture_size_selected = true;
					break;
				}
			} else {
				if (selected.width < 640 || selected.width > 2500)
					continue;
				
				if (currentAR == desiredAR) {
					Logger.logInfo("SELECTED PictureSize:"+selected.height+"x"+selected.width+"AR:"+currentAR);
					picture_size_selected = true;
					break;
				}
			}
		}
		
		// After the loop ends without a match, selected still holds the last size examined, so it
		// is set back to null here.
		if (!picture_size_selected)
			selected = null;
		
		Logger.logWarning("CAMERA", "picture_size_selected = "+picture_size_selected);
		return selected;
	}
	

	/**
	 * Attaches the surface, then picks a preview size and a picture size with matching aspect
	 * ratios and applies them together with JPEG format and autofocus where supported.
	 */
	private void configureParameters(int width, int height) {
		if (camera == null)
			return;
		
		// Before the surface exists, nothing is done; previewSizeSet stays false, so the next
		// surfaceChanged tries again.
		if (previewHolder.getSurface() == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(previewHolder);
		} catch (Throwable t) {
		}
		
		
		if (!previewSizeSet) {

			Camera.Parameters parameters = camera.getParameters();

			int tries = 0;
			Size selectedSize = null;
			int sizesCount = parameters.getSupportedPreviewSizes().size();
			
			// Tries the first preview size before searching the whole list.
			selectedSize = chooseBestPreviewSize(width,height,parameters,tries);
			Size pictureSize = choosePictureSize(parameters, (float)selectedSize.width / selectedSize.height);
			
			if (pictureSize == null) {
				// Walks the supported preview sizes in order until one of them has a picture size
				// with the same aspect ratio.
				while (tries < sizesCount) {
					Logger.logError("Switch", "TRY:"+tries);
					selectedSize = chooseBestPreviewSize(width,height,parameters,tries);
					
					pictureSize = choosePictureSize(parameters, (float)selectedSize.width / selectedSize.height);
					tries ++;
					if (pictureSize != null)
						break;
				}
				// With no matching pair, previewSizeSet stays false, so startPreview does nothing
				// and the shutter stays inactive.
				if(pictureSize == null)
					return;
			}
			
			
			parameters.setPreviewSize(selectedSize.width,selectedSize.height);
			parameters.setPictureSize(pictureSize.width,pictureSize.height);
			parameters.setPictureFormat(PixelFormat.JPEG);

			boolean modeSupported = false;
			for (String foc : camera.getParameters().getSupportedFocusModes()) {
				if (Camera.Parameters.FOCUS_MODE_AUTO.equals(foc)) {
					modeSupported = true;
					break;
				}
			}

			if (modeSupported)
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

			// Some devices reject the combination; the fallback below keeps the chosen preview
			// size and replaces only the picture size.
			try {
				camera.setParameters(parameters);
			} catch (Exception e10) {

				Size maxSize;
				try {
					maxSize = largestPictureSize(parameters);
					parameters.setPictureSize(maxSize.width, maxSize.height);
					camera.setParameters(parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Set even if both setParameters calls failed, so startPreview then proceeds with the
			// camera's current parameters.
			previewSizeSet = true;

		}
	}

	@SuppressLint("NewApi")
	private void startPreview() {

		// Requires configureParameters to have succeeded for the current camera.
		if (previewSizeSet && camera != null) {
			Parameters parameters = null;

			try {
				parameters = camera.getParameters();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (parameters != null) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

				// Rotates the preview to a fixed 90 degrees for portrait use, replacing any
				// orientation that switchCamera set; before Froyo, only the picture rotation
				// parameter is available.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					try {
						camera.stopPreview();
						camera.setDisplayOrientation(90);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							camera.stopPreview();
							camera.setDisplayOrientation(90);
						} catch (Exception e1) {
							e1.printStackTrace();
							// The last fallback rotates the saved picture through parameters, not
							// the preview.
							parameters.setRotation(90);
							camera.setParameters(parameters);
						}
					}

				} else {
					parameters.setRotation(90);
					camera.setParameters(parameters);
				}
				try {
					camera.startPreview();

					// Reached only if startPreview did not throw; this is the only place that
					// makes the shutter active.
					readyToCapture = true;
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Opens a camera off the UI thread behind a non-cancelable progress dialog, and disables the
	 * switch button until the open has finished.
	 */
	class CameraOpenTask extends AsyncTask<Void, Long, Object> {
		
		/**
		 * errorCode is set to this value only when opening a back camera throws; finishOpen then
		 * shows a toast.
		 */
		final int failureCode = 403;
		private ProgressDialog progressDialog;
		int errorCode = 0;
		
		@Override
		protected void onPreExecute() {
			switchButton.setEnabled(false);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(R.string.preparing_camera);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... arg0) {
			Logger.logWarning("Camera", "starting camera");
			
			// Cancellation is checked before each blocking step so a cancelled task returns
			// without opening a camera.
			if (isCancelled())
				return null;
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				Logger.logWarning("Camera", "number of cameras "+Camera.getNumberOfCameras());
				CameraInfo cameraInfo = new CameraInfo();

				if (isCancelled())
					return null;
				
				// On this model the flag lowers the back-camera width limit in choosePictureSize.
				if ("Tab2A7-10F".equals(android.os.Build.MODEL)) {
					Logger.logWarning("Camera", "FRONT_CAMERA_AS_BACK_BUG");
					frontCameraBug = true;
				}
				
				// Opens the first camera in index order that faces back or front and then stops,
				// so a front camera listed before the back one is the one opened.
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					
					if (isCancelled())
						return null;
					
					Camera.getCameraInfo(i, cameraInfo);
					
					if (isCancelled())
						return null;
					
					// Both camera == null and cameraOpened are checked, so nothing is opened if a
					// camera is already held.
					if ((cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) && camera == null && !cameraOpened) {
						try {
							if (isCancelled())
								return null;
							camera = Camera.open(i);
							cameraFacing = CameraInfo.CAMERA_FACING_BACK;
							Logger.logWarning("CURRENT_CAMERA", ""+cameraFacing);
							cameraOpened = true;
						} catch (Exception e) {
							errorCode = failureCode;
							e.printStackTrace();
						}
						Logger.logWarning("Camera", "cameraOpen back");
						break;
					}
					
					if (isCancelled())
						return null;
					
					if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT && camera == null && !cameraOpened) {
						try {
							if (isCancelled())
								return null;
							camera = Camera.open(i);
							frontCameraId = i;
							cameraFacing = CameraInfo.CAMERA_FACING_FRONT;
							Logger.logWarning("CURRENT_CAMERA", ""+cameraFacing);
							cameraOpened = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						Logger.logWarning("Camera", "cameraOpen front");
						break;
					}
				}
			}
			
			// A last attempt with the default camera when the loop opened none, as happens on
			// platforms before Gingerbread or after a failed open.
			if (camera == null) {
				try {
					camera = Camera.open();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			Logger.logDebug("Camera", "CURRENT_CAMERA:"+cameraFacing);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			finishOpen((Long)result);
		}

		/**
		 * result is always null here, since doInBackground returns null.
		 */
		protected void finishOpen(Long result) {
			if (isAdded()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					switchButton.setEnabled(true);
				}
				if (errorCode == failureCode)
					Toast.makeText(getActivity(),"Fail to connect to camera service", Toast.LENGTH_LONG).show();
				// Clearing openTask allows onResume to start a new open later.
				openTask = null;
				if(!isCancelled()) {
					// The visibility toggle re-lays out the SurfaceView once a camera is open,
					// before configuration and preview start in surfaceChanged.
					preview.setVisibility(View.GONE);
					preview.setVisibility(View.VISIBLE);
					
					super.onPostExecute(result);
				}
			}
		}
	}
	
	
	/**
	 * Runs switchCamera in the background behind a progress dialog; configuration and preview
	 * start again through surfaceChanged.
	 */
	class CameraSwitchTask extends AsyncTask<Void, Long, Object>{
		
		private ProgressDialog switchDialog;
		
		@Override
		protected void onPreExecute() {
			switchButton.setEnabled(false);
			switchDialog = new ProgressDialog(getActivity());
			
			switchDialog.setTitle(getString(R.string.switching_camera));
			switchDialog.setMessage(getString(R.string.please_wait));
			switchDialog.setCancelable(false);
			switchDialog.setIndeterminate(true);
			switchDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Void... arg0) {
			try {
				switchCamera();
			} catch (RuntimeException e) {
				// the other camera is busy; onResume opens one again
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			finishSwitch((Long) result);
		}

		/**
		 * The switch button is enabled again only when the dialog was still showing, and nothing
		 * happens at all if the fragment has been detached.
		 */
		protected void finishSwitch(Long result) {
			if (isAdded()) {
				preview.setVisibility(View.GONE);
				preview.setVisibility(View.VISIBLE);
				if (switchDialog != null && switchDialog.isShowing()) {
					switchDialog.dismiss();
					switchButton.setEnabled(true);
				}
				super.onPostExecute(result);
			}
		}
		
	}
	
	
	/**
	 * Non-cancelable, so the preview resumes only through one of the dialog's two buttons.
	 */
	private void showSavedDialog() {
		if (isAdded()) {
			Dialog dialog = createResultDialog();
			dialog.setCancelable(false);
			dialog.show();
		} else {
			Logger.logVerbose("Error", "Fragment not added");
		}
	}
	
	/**
	 * Sends an in-process broadcast on the LocalEvent action; the message extra SAVE_LOG tells the
	 * receiver which kind of event it is.
	 */
	private void sendSaveLogBroadcast(String message, int log_num) {
		Intent intent = new Intent("LocalEvent");
		intent.putExtra("message", "SAVE_LOG");
		intent.putExtra("string", message);
		intent.putExtra("type", log_num);
		
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}


	/**
	 * Passes the file name without its leading slash, not the full path, under the path extra.
	 */
	private void sendUploadBroadcast(String path) {
		Intent intent = new Intent("LocalEvent");
		intent.putExtra("message", "UPLOAD_IMG");
		intent.putExtra("path",path);
		
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	@SuppressLint("NewApi")
	public Dialog createResultDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Shows the saved file decoded at full size in the dialog's image view.
		View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog,null);
		
		((ImageView)dialogLayout.findViewById(R.id.image))
			.setImageBitmap(BitmapFactory.decodeFile(saveDir + fileName));
		
		builder.setView(dialogLayout)
				.setNegativeButton(getString(R.string.delete),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Delete removes the photo from saveDir and returns to the preview without
						// sending any broadcast.
						new File(saveDir + fileName).delete();
						startPreviewSafe();
					}
				})
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The preview restarts before the broadcasts, and they are sent
								// only while the fragment still has an activity.
								startPreviewSafe();
								if (getActivity() != null) {
									sendUploadBroadcast(fileName.substring(1));
									sendSaveLogBroadcast(getString(R.string.picture_taken),12);
								}
							}
						}).setTitle(getString(R.string.app_name));
		
		return builder.create();
	}
	
	/**
	 * Used after a shot, when the preview has stopped; any exception is swallowed, which leaves
	 * readyToCapture false until the next successful start.
	 */
	public void startPreviewSafe() {
		try {
			startPreview();
		} catch (Exception e) {
			
		}
	}
	
}
