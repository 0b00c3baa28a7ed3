/*
 * Hosts channel browsing, a channel's videos and the player in one container, swapping fragments
 * as the user drills down. The channels grid is placed without a back-stack entry, while the
 * videos list and the player are pushed onto the back stack so Back and Up unwind one level at a
 * time. The search box sends submitted queries to whichever list fragment is showing and is
 * disabled while the player is on screen. Pausing the activity brings Home forward and finishes
 * this activity.
 */
package arx.net.dranevex.videoplayer;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import arx.net.cosmotesmile.R;
import net.dranevex.Home;
import arx.net.dranevex.catalog.CatalogItem;
import arx.net.dranevex.utils.Logger;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideosActivity extends android.support.v7.app.AppCompatActivity
implements VideoGridFragment.OnVideoSelectedListener, ChannelVideosFragment.OnVideoSelectedListener
{
	/**
	 * The latest fragments created by showChannels, showVideos and playVideo; the menu handlers
	 * check their active or resumed flags to find the one on screen.
	 */
	VideoGridFragment channelsFragment;
	ChannelVideosFragment videosFragment;
	VideoPlayerFragment playerFragment;
	public MenuItem searchMenuItem;
	public ContextThemeWrapper themeContext;
	/**
	 * Shared by the thumbnail requests in VideoGridFragment and set by initImageLoader.
	 */
	static DisplayImageOptions displayOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		// The global loader is configured before any fragment displays an image.
		initImageLoader(VideosActivity.this);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(Home.buildTypefaceSpan(getString(R.string.safe_videos),"sans-serif-condensed"));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Created before showChannels because the grid needs it for its loading dialog.
		themeContext = new ContextThemeWrapper(this, R.style.Theme_Vanilla);
		setContentView(R.layout.container);
		showChannels();
	}

	private void showChannels() {
		FragmentTransaction xaction = getSupportFragmentManager().beginTransaction();
		channelsFragment = new VideoGridFragment();
		channelsFragment.setThemeContext(themeContext);
		// No back-stack entry is added, so Back from the grid leaves the activity.
		xaction.replace(R.id.container_safevideos, channelsFragment);
		xaction.commit();
	}

	private void showVideos(CatalogItem channel) {
		videosFragment = new ChannelVideosFragment();
		videosFragment.setChannelAndContext(channel,themeContext);
		FragmentTransaction xaction = getSupportFragmentManager().beginTransaction();
		// The four animations cover enter and exit both when pushing and when popping back.
		xaction.addToBackStack(null);
		xaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.container_safevideos, videosFragment, "GridFragment");
		xaction.commit();
	}

	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config;

		// Memory cache only, no disk cache; images decode as RGB_565 scaled exactly to the view
		// after a 50 ms delay, and the play icon is shown for empty or failed URLs.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.transparent)
				.showImageForEmptyUri(R.drawable.ic_action_play_over_video)
				.showImageOnFail(R.drawable.ic_action_play_over_video).resetViewBeforeLoading(true)
				.delayBeforeLoading(50)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
				.build();

		// LIFO serves the most recently requested thumbnails first, and only one size per image is
		// kept in memory.
		config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
		.threadPriority(3)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.defaultDisplayImageOptions(displayOptions)
		.build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	private void playVideo(CatalogItem video) {
		String videoId = extractVideoId(video.itemUrl);
		Logger.logDebug("youtube", video.itemUrl);
		// A URL with no recognisable id yields an empty string, and the tap does nothing.
		if (videoId.length() > 0) {
			playerFragment = VideoPlayerFragment.newInstance(videoId);
			FragmentTransaction xaction = getSupportFragmentManager().beginTransaction();
			xaction.addToBackStack(null);
			xaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
					R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.container_safevideos, playerFragment, "VideoPlayer");
			xaction.commit();
			// Search is disabled while the player shows; Back and Up turn it back on when
			// leaving the player.
			searchMenuItem.setEnabled(false);
		}
	}

	@Override
	public void onVideoSelected(CatalogItem item) {
		getSupportActionBar().setTitle(Home.buildTypefaceSpan(item.itemName,"sans-serif-condensed"));
		// Relies on videosFragment being set, since selected videos come from it.
		getSupportActionBar().setSubtitle(Home.buildTypefaceSpan(videosFragment.channel.itemName,"sans-serif-condensed"));
		playVideo(item);
		Logger.logDebug("onRssItemSelected", "starting PlayerViewDemoActivity");

	}
	
	@Override
	public void onChannelSelected(CatalogItem item) {
		getSupportActionBar().setTitle(Home.buildTypefaceSpan(item.itemName,"sans-serif-condensed"));
		showVideos(item);
	}

	public static String extractVideoId(String ytUrl) {
		String vId = "";

		Pattern pattern = Pattern.compile(
				"(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*");
		Matcher matcher = pattern.matcher(ytUrl);
		if (matcher.find()) {
			vId = matcher.group();
		}
		return vId;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Up mirrors Back: from the player it re-enables search and pops one level, from the
			// videos list it pops back to the grid, and from the grid it closes the activity.
			if (playerFragment != null && playerFragment.resumed) {
				searchMenuItem.setEnabled(true);
				getSupportFragmentManager().popBackStackImmediate();
			}else if (videosFragment!=null && videosFragment.resumed){
				getSupportFragmentManager().popBackStackImmediate();
			} else {
				this.finish();
			}
			return true;
		}

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Any pause, including another app coming forward, starts Home and finishes this activity.
		returnToHome();
		this.finish();
		super.onPause();
	}
	
	private void returnToHome(){
		// Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK;
		// REORDER_TO_FRONT brings an existing Home forward instead of stacking a new one.
		Intent i = new Intent(this, Home.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		this.getApplicationContext().startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_videos, menu);

		// Stored for the fragments and playVideo, which collapse, disable or re-enable it; it
		// stays null until the menu is created.
		searchMenuItem = menu.findItem(R.id.menu_search);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
		}

		SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				try {
					// When a videos fragment exists, an active grid still takes precedence, and
					// otherwise the resumed videos list gets the query. Exceptions, such as an
					// adapter not yet built because its list hasn't loaded, are printed and the
					// query is dropped.
					if (videosFragment != null && videosFragment.adapter.getFilter() != null) {
						if (channelsFragment != null && channelsFragment.active) {
							channelsFragment.adapter.getFilter().filter(query);
						} else if (videosFragment != null && videosFragment.resumed) {
							videosFragment.adapter.getFilter().filter(query);
						}
					} else if (channelsFragment != null && channelsFragment.adapter.getFilter() != null) {
						if (channelsFragment != null && channelsFragment.active) {
							channelsFragment.adapter.getFilter().filter(query);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing alone doesn't filter; only a submitted query does.
				return true;
			}
		};

		if (searchView != null) {
			searchView.setOnQueryTextListener(listener);
			
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Focusing the box clears any filter on the visible list by filtering with an
					// empty query, which restores the full list.
					if(hasFocus) {
						if (channelsFragment != null && channelsFragment.active) {
							channelsFragment.adapter.getFilter().filter("");
						} else if (videosFragment != null && videosFragment.resumed) {
							videosFragment.adapter.getFilter().filter("");
						}
					}
					
				}

				
			});
			
			
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed() {
		// Leaving the player re-enables search before the back stack pops.
		if (playerFragment != null && playerFragment.resumed){
			searchMenuItem.setEnabled(true);
		}
		super.onBackPressed();
	}



}
