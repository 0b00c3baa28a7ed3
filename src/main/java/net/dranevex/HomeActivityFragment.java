/*
 * Builds the home screen of a Home activity. It shows a themed background and three feature icons
 * (calls, apps, camera) that switch the activity's ViewPager page, plus notification and exit
 * controls and looping decorative animations. The enabled flags come from newInstance, or from
 * stored preferences in onCreate when the fragment was made with the no-argument constructor.
 * onCreate reads the saved theme, onCreateView inflates the layout, caches views and wires
 * listeners, and onViewCreated starts fade-ins and endless animations chosen by themeCode.
 * onDestroy resets blink and notification state held on the Home activity.
 */
package net.dranevex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.ui.ItemListFragment;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.ThemeConfig;

/**
 * Lint is silenced for the non-default constructor; a fragment rebuilt through the no-argument
 * constructor loses the constructor arguments, which is why the instantiated flag exists.
 */
@SuppressLint("ValidFragment")
public class HomeActivityFragment extends ItemListFragment{
	
	/**
	 * Holds the saved theme after onCreate, then AppConfig.defaultTheme after onCreateView; every
	 * animation branch reads that second value.
	 */
	int themeCode;
	/**
	 * Looked up in onCreateView; an icon is animated and clickable only when its matching enabled
	 * flag is true.
	 */
	ImageView callsIcon, appsIcon,cameraIcon;
	ImageView planeImage; //for animation only
	/**
	 * cloud2 to cloud4 are looked up only for theme 0 and stay null otherwise, which the animate
	 * helpers tolerate by skipping null views.
	 */
	ImageView cloud1,cloud2,cloud3,cloud4;
	ImageView sun;
	RelativeLayout notificationsLayout;
	ImageView exitButton;
	
	/**
	 * Compared with HONEYCOMB before calling setScaleX, setScaleY and setAlpha directly on a view.
	 */
	int sdkVersion = android.os.Build.VERSION.SDK_INT;
	
	boolean instantiated = false; //set by newInstance; onCreate then keeps the passed settings instead of loading them
	
	/**
	 * Decide icon visibility, which click listeners exist and which pager index each icon opens.
	 */
	boolean callsEnabled, cameraEnabled,appsEnabled; 

	
	/**
	 * Stores the flags but leaves instantiated false; only newInstance marks the instance so
	 * onCreate keeps these values.
	 */
	public HomeActivityFragment(boolean calls, boolean camera, boolean apps) {
		super();

        this.callsEnabled = calls;
        this.cameraEnabled = camera;
        this.appsEnabled = apps;   
        
        Logger.logDebug("HomeActivityFragment", "isCallsEnabled:"+calls);
	}

	/**
	 * Flags start false here and are filled from preferences in onCreate.
	 */
	public HomeActivityFragment() {
		super();
		
	}
	
	public static HomeActivityFragment newInstance(boolean calls, boolean camera, boolean apps) {
		Logger.logDebug("HomeActivityFragment", "newInstance(b,b,b)");
		HomeActivityFragment homeFr = new HomeActivityFragment(calls,camera,apps); 
		homeFr.instantiated = true;
		return homeFr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Logger.logDebug("HomeActivityFragment", "onCreate");
    	
    	// An instance the system recreates with the no-argument constructor loads the settings.
    	if (!instantiated) { //not created through newInstance, load the saved settings
    		Logger.logVerbose("HomeActivityFragment","onCreate - not INSTATIATED.. loading..");
    		// A key missing from the preferences reads as false, so that feature's icon is hidden.
    		callsEnabled = loadSettingsBoolean("isSelectedCalls", getActivity());
            cameraEnabled = loadSettingsBoolean("isSelectedCamera", getActivity());
            appsEnabled = loadSettingsBoolean("isSelectedApps", getActivity());
    	}
        

        themeCode = Home.getIntPref("selectedTheme",this.getActivity());
        Logger.logDebug("HomeActivityFragment", "codeSkin:"+themeCode+", isCallsEnabled:"+callsEnabled+ ", isCameraEnabled:"+cameraEnabled+
        		", isAppsEnabled:"+appsEnabled); 
        
        super.onCreate(savedInstanceState);
    }

	/**
	 * Reads from the application-wide preferences with a default of false; context is used only in
	 * the log message, but it is dereferenced there, so callers pass a non-null one.
	 */
	public boolean loadSettingsBoolean(String key, Context context) {
        Logger.logDebug("HomeActivityFragment","loadSettingsBoolean:"+key + ", Activity:"+context.getClass().toString());
        
        return MainApplication.getInstance().getPreferences().getBoolean(key, false);
    }
	
	
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		Logger.logDebug("codeSkin", "" + themeCode);
		int skinTemp = themeCode;
		// The layout is picked by AppConfig.defaultTheme, while the background below still uses
		// the saved theme kept in skinTemp; themeCode keeps the defaultTheme value for every later
		// theme check in this fragment.
		themeCode = AppConfig.defaultTheme;
		Logger.logDebug("codeSkin", "changed to " + themeCode);
		
        // homeLayouts is indexed by the theme code, so AppConfig.defaultTheme has to be a valid
        // index into it.
        View homeView = inflater.inflate(ThemeConfig.homeLayouts[themeCode], null);
        Logger.logDebug("skinTemp", "" + skinTemp);
       
        ImageView bg = (ImageView)homeView.findViewById(R.id.theme_bg);
        										
        // The background comes from the saved theme in skinTemp, not from the default theme used
        // for the layout.
        bg.setBackgroundResource(ThemeConfig.getThemeDrawable(skinTemp));
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //easy access to animated images
        callsIcon = (ImageView) homeView.findViewById(R.id.imgCalls);
        appsIcon = (ImageView) homeView.findViewById(R.id.imgApps);
        cameraIcon = (ImageView) homeView.findViewById(R.id.imgCamera);
        exitButton = (ImageView) homeView.findViewById(R.id.imageView2);
			
        // Disabled icons are made INVISIBLE rather than gone, so they keep their space in the
        // layout; the calls flag is also passed to Home through setBackToStartPage.
        if (!callsEnabled) { 
        	callsIcon.clearAnimation();
			callsIcon.setVisibility(ImageView.INVISIBLE);
			((Home) this.getActivity()).setBackToStartPage(false);
        }
		else ((Home) this.getActivity()).setBackToStartPage(true);

        if (!cameraEnabled) { 
        	cameraIcon.clearAnimation();
			cameraIcon.setVisibility(ImageView.INVISIBLE);
        }

        if (!appsEnabled) { 
        	appsIcon.clearAnimation();
			appsIcon.setVisibility(ImageView.INVISIBLE);
        }
		
		// Pager indices assume the calls page sits at index 0 only when calls is enabled; every
		// later page shifts down by one when it is not.
		if (callsEnabled)  {
			callsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (callsEnabled) if (getActivity() != null) //the fragment may already be detached
						((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(0);
				}
			});
		}
		if (appsEnabled) {
			appsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With calls enabled, apps is page 2; without, page 1. For example, calls off
					// and apps tapped gives setCurrentItem(1).
					if (callsEnabled) {
						if (getActivity() != null) ((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(2);
					} else 
					{
						if (getActivity() != null) ((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(1); //Apps
					}
					
				}
			});
		}
		if (cameraEnabled)
		{
			cameraIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Camera is page 3 with calls enabled and page 2 without, following the same
					// one-page shift as apps.
					if (callsEnabled) {
						if (getActivity() != null) ((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(3);
					} else 
					{
						if (getActivity() != null)((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(2);
					} 					
				}
			});
		}
		
		
		// Tapping the notifications area asks Home to show or hide its notifications.
		notificationsLayout = (RelativeLayout)homeView.findViewById(R.id.notifications);
		notificationsLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((Home) getActivity()).toggleNotifications();
			}});
		
		exitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((Home) getActivity()).showExitDialog("arx.net.action.exit");
			}});
		
		// The close button on the top bar is looked up and wired only when getTypeFirst returns 0,
		// and it opens the same exit dialog as exitButton.
		if (getTypeFirst() == 0) {
			View closeButton = homeView.findViewById(R.id.kids_top_bar_close);
			
			closeButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					((Home) getActivity()).showExitDialog("arx.net.action.exit");
				}});
		}

		
		planeImage = (ImageView)homeView.findViewById(R.id.imagePlane);
		cloud1 = (ImageView)homeView.findViewById(R.id.imgCloud1);
		// Only theme 0 has the extra clouds and sun, so only then are they looked up.
		if (themeCode == 0) 
		{
			cloud2 = (ImageView)homeView.findViewById(R.id.imgCloud2);
        	cloud3 = (ImageView)homeView.findViewById(R.id.imgCloud3);
        	cloud4 = (ImageView)homeView.findViewById(R.id.imgCloud4);
        	
        	sun = (ImageView)homeView.findViewById(R.id.imgSun);
		}

		return homeView;
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// When Home.animationsOn is false, no animation starts, but notification badges are still
		// updated below.
		if (Home.animationsOn) {
			showIntroAnimations();
		
			if (themeCode == 0) 
			{
				// The sun swings between -180 and 180 degrees, taking 60 seconds each way.
				animateRotation(sun,0, 180, 60000); //sun
				
				
			}
		
			if (themeCode == 0) 
			{
				animateRotation(cloud1,0, 120, 8000);
				animateTranslationX(cloud1, 0, 2, 3000);
				animateTranslationY(cloud1, 0, 2, 4000);
					
			} else if (themeCode == 1) 
			{
				animateRotation(cloud1, 0, 5, 5000);
			
			} else if (themeCode == 2) 
			{
				animateRotation(cloud1, 0, 5, 4000);
			}
			
			if (themeCode == 0) 
			{
				//rotate
				animateRotation(cloud3, 0, 50, 7500);
				// Start delays rise from 200 to 700 ms across the clouds so they drift out of step
				// with each other.
				animateTranslationX(cloud2, 200, 5, 4000);
				animateTranslationY(cloud2, 300, 5, 5000);
				
				animateRotation(cloud2, 0, 90, 7000);
				animateTranslationX(cloud3, 400, 10, 5000);
				animateTranslationY(cloud3, 500, 10, 6000);
				
				animateRotation(cloud4, 0, 20, 4000);
				animateTranslationX(cloud4, 600, 15, 6000);
				animateTranslationY(cloud4, 700, 15, 7000);
			}
			
			//Icons and Plane
			if (themeCode == 1) 
			{
				// Icons wobble by plus or minus 3 degrees with delays of 0, 500 and 1000 ms;
				// disabled icons are skipped because they are hidden.
				if (appsEnabled) animateRotation(appsIcon, 0, 3, 6000);
				if (callsEnabled) animateRotation(callsIcon, 500, 3, 5000);
				if (cameraEnabled)animateRotation(cameraIcon, 1000, 3, 4000);
				
				// In theme 1 the plane also drifts by 25 px horizontally and 35 px vertically, a
				// wider path than in themes 0 and 2.
				animateRotation(planeImage, 0, 5, 5400);
				animateTranslationX(planeImage, 600, 25, 6000);
				animateTranslationY(planeImage, 600, 35, 6000);
		
			}  else if (themeCode == 0) {
				
				animateRotation(planeImage, 0, 5, 4000);
				animateTranslationX(planeImage, 600, 5, 6000);
				animateTranslationY(planeImage, 600, 5, 6000);
					
			} else if (themeCode == 2) {
				
				if (appsEnabled)animateRotation(appsIcon, 0, 3, 6000);
				if (callsEnabled)animateRotation(callsIcon, 500, 3, 5000);
				if (cameraEnabled)animateRotation(cameraIcon, 1000, 3, 4000);
				
				animateRotation(planeImage, 0, 5, 4000);
				animateTranslationX(planeImage, 600, 4, 6000);
				animateTranslationY(planeImage, 600, 4, 6000);
				
			} else if (themeCode == 3) {
				
				// Theme 3 animates only the icons; no plane or cloud animation is started for it.
				if (appsEnabled) animateRotation(appsIcon, 0, 3, 6000);
				if (callsEnabled) animateRotation(callsIcon, 500, 3, 5000);
				if (cameraEnabled) animateRotation(cameraIcon, 1000, 3, 4000);

			} else if (themeCode ==  6) {
				
				
			} else if (themeCode ==  7) {
				
				
			} 
		} //if animations on
		
		((Home) getActivity()).updateNotificationBadges();
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	   @Override
	    public void onDestroy() {

	        // Clears the blinkAnimator reference and the notificationsVisible flag held on Home,
	        // so a later home fragment starts from a hidden-notifications state.
	        Logger.logVerbose(getClass().getSimpleName(), "onDestroy");
	        
	        super.onDestroy();
	        if (((Home) getActivity()).blinkAnimator != null){
				((Home) getActivity()).blinkAnimator = null;
			}
	        
	       ((Home) getActivity()).notificationsVisible = false;
	        
	    }
	   
	//ANIMATION ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		
	//endless back-and-forth animations between -angle and angle
	public void animateRotation(ImageView img, int delay, int angle, int duration) 
	{
		// Animates from -angle to angle; repeat count -1 loops forever and repeat mode 2 reverses
		// each cycle. For example, angle 5 with duration 5000 goes -5 to 5 degrees in 5 s, then
		// back. Null views, such as clouds missing in other themes, are skipped.
		if (img != null)
		{
			com.nineoldandroids.animation.ValueAnimator animation = com.nineoldandroids.animation.ObjectAnimator.ofFloat(img, "rotation", new float[]{-angle, angle});
		    animation.setDuration(duration);
		    animation.setStartDelay(delay);
		    animation.setRepeatCount(-1);
		    animation.setRepeatMode(2);
		    animation.start();
		}
	    
	}
	
	public void animateTranslationX(ImageView img, int delay, int angle, int duration) 
	{
		if (img != null)
		{
			// Here angle is a pixel offset: a value of 2 moves the view between -2 and 2 px along
			// X.
			com.nineoldandroids.animation.ValueAnimator animation = com.nineoldandroids.animation.ObjectAnimator.ofFloat(img, "translationX", new float[]{-angle, angle});
		    animation.setDuration(duration);
		    animation.setStartDelay(delay);
		    animation.setRepeatCount(-1);
		    animation.setRepeatMode(2);
		    animation.start();
		}
	}
	
	public void animateTranslationY(ImageView img, int delay, int angle, int duration) 
	{
		if (img != null)
		{
			// Same endless back-and-forth as animateTranslationX, on the Y axis.
			com.nineoldandroids.animation.ValueAnimator animation = com.nineoldandroids.animation.ObjectAnimator.ofFloat(img, "translationY", new float[]{-angle, angle});
		    animation.setDuration(duration);
		    animation.setStartDelay(delay);
		    animation.setRepeatCount(-1);
		    animation.setRepeatMode(2);
		    animation.start();
		}
	}
	
	
	@SuppressLint("NewApi")
	public void showIntroAnimations() {
		// start with overlap
		int pauseShort = 150;

		// Fade-ins are staggered: camera at 0 ms, calls at 150, apps at 300, cloud1 at 500, then
		// cloud2 to cloud4 at 800, 1100 and 1400. Each lasts 800 ms, so they overlap.
		if (cameraEnabled)  animateFadeIn(cameraIcon, 0);

		if (callsEnabled)animateFadeIn(callsIcon, pauseShort);
		if (appsEnabled)  animateFadeIn(appsIcon, 300);

		if (cloud1 != null)
		{
			animateFadeIn(cloud1, 500);
		}
		
		//Blue cloud animation
		if (themeCode == 0) 
		{
			animateFadeIn(cloud2, 800);
			animateFadeIn(cloud3, 1100);
			animateFadeIn(cloud4, 1400);
			
		}

		// scale down and up plane
		if (planeImage!=null && sdkVersion >=android.os.Build.VERSION_CODES.HONEYCOMB) {
			planeImage.setScaleX(0.5f);
			planeImage.setScaleY(0.5f);
			planeImage.setAlpha(0.0f);
		}
		if (planeImage!=null) {
			// No start delay is set, so the plane begins growing together with the camera icon.
			com.nineoldandroids.view.ViewPropertyAnimator.animate(planeImage).setDuration(1800L).scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
								.setInterpolator(new DecelerateInterpolator());
		}
	}
	
	

	@SuppressLint("NewApi")
	public void animateFadeIn(View V, long delay) {
		// Null views are ignored, so callers can pass clouds that were never looked up.
		if (V != null)
		{
			// start scaled down and transparent where the API supports it
			if (sdkVersion>=android.os.Build.VERSION_CODES.HONEYCOMB) {
				V.setScaleX(0.5f);
				V.setScaleY(0.5f);
				V.setAlpha(0.0f);
			}
			// Each view returns to full scale and opacity over 800 ms after its delay, and the
			// bounce interpolator makes it overshoot and settle.
			com.nineoldandroids.view.ViewPropertyAnimator.animate(V).setDuration(800L).scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setStartDelay(delay)
		                        .setInterpolator(new BounceInterpolator());
		}
	}



	
	
}
