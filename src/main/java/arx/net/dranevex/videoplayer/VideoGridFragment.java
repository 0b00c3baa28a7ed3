/*
 * Shows a grid of channels loaded from a remote JSON list, puts three empty placeholder cells
 * ahead of the entries, and reports a tapped channel to the host activity. onCreate picks a
 * locale-specific base path. onCreateView fetches the list once and builds the adapter, and the
 * retained instance reuses that inflated view afterwards. The adapter and its filter read the
 * fragment's videos field; the filter swaps it for a narrowed list while the adapter's own list
 * keeps every entry. The host must implement OnVideoSelectedListener and supply a theme context
 * before the view is created.
 */
package arx.net.dranevex.videoplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import arx.net.cosmotesmile.R;
import net.dranevex.Home;
import arx.net.dranevex.catalog.CatalogItem;
import arx.net.dranevex.utils.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

public class VideoGridFragment extends ScrollPauseFragment {

	/**
	 * Every entry parsed from the last download; the adapter is built on this same list and uses
	 * it as its unfiltered source.
	 */
	private ArrayList<CatalogItem> allVideos;
	/**
	 * The list currently shown, possibly filtered; getCount, getItem, getView and
	 * notifyVideoSelected all index into it after subtracting headerCount.
	 */
	ArrayList<CatalogItem> videos;

	VideoAdapter adapter;

	private ActionBar actionBar;

	private OnVideoSelectedListener listener;

	/**
	 * Number of blank cells ahead of the first entry: position p shows videos[p - 3] for p >= 3,
	 * so 10 entries give 13 cells.
	 */
	private int headerCount = 3;

	View rootView;

	/**
	 * Set in onResume and cleared in onPause; the host activity reads it to decide whether search
	 * queries go to this grid.
	 */
	public boolean active = false;

	private String basePath;

	/**
	 * Used for the loading dialog in onCreateView, so it must be set through setThemeContext
	 * before the view is first created.
	 */
	private ContextThemeWrapper themeContext;

	public void setThemeContext(ContextThemeWrapper myContext) {
		themeContext = myContext;

	}

	@Override
	public void onPause() {
		active = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		active = true;
		// The retained fragment outlives its activity, so the bar is taken from the current one.
		actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
		if (!actionBar.isShowing()) {
			actionBar.show();
		}
		actionBar.setSubtitle(Home.buildTypefaceSpan(getString(R.string.app_name),"sans-serif-condensed"));
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// If anything here throws, for example because the host's searchMenuItem is still null
		// before its options menu exists, the title and icon are skipped as well.
		try {
			((VideosActivity) getActivity()).searchMenuItem.collapseActionView();
			actionBar.setTitle(Home.buildTypefaceSpan(getString(R.string.safe_videos),"sans-serif-condensed"));
			actionBar.setIcon(R.drawable.ic_safevideos);
		} catch (Exception e) {
		}

		// Called last so the inherited scroll listener is attached after the bar is set up;
		// listView already exists by then from onCreateView.
		super.onResume();
	}

	public VideoGridFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			listener = (OnVideoSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps rootView, allVideos and the adapter across configuration
		// changes, which is why onCreateView can reuse its view.
		setRetainInstance(true);
		actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
		Locale cur = getResources().getConfiguration().locale;
		Logger.logDebug("Locale is " + cur.getCountry());
		// A Greek locale (country GR) reads from the gr subfolder; any other country uses the
		// shared folder, e.g. assets/videos/channels.txt.
		switch (cur.getCountry()) {
		case "GR":
			basePath = "assets/videos/gr/";
			break;
		default:
			basePath = "assets/videos/";
		}
		super.onCreate(savedInstanceState);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list is fetched only on the first creation; later calls return the same view.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.ac_image_grid_videos,
					container, false);
			Logger.logVerbose("", "CurrentView==null");
			listView = (GridView) rootView.findViewById(R.id.gridview);
			// Dismissed from the download callback on success and on failure alike.
			final ProgressDialog pd = ProgressDialog.show(themeContext, "", getString(R.string.please_wait), false);
			pd.show();
			// The URL is the content host plus basePath plus listName(), e.g.
			// .../assets/videos/gr/channels.txt, passed through AppConfig.serviceUrl.
			String jsonPath = net.dranevex.AppConfig.serviceUrl("https://content.example/" + basePath + listName());
			Logger.logDebug("Ion", "videos url:" + jsonPath);
			// noCache makes each first creation fetch the list again; the callback runs once the
			// JSON object is parsed or the request fails.
			Ion.with(getActivity())
			.load(jsonPath).noCache().asJsonObject().setCallback(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, JsonObject msg) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
					// On failure the error is only printed, no adapter is set and the grid stays
					// empty.
					if (e != null) {
						e.printStackTrace();
					} else {
						Logger.logDebug("Ion", "onCompleted");
						Logger.logDebug("Ion", msg.toString());
						Gson gson = new Gson();
						// The response must hold an ITEM array; each element is mapped by Gson
						// onto a CatalogItem.
						JsonArray array = msg.getAsJsonArray("ITEM");
						allVideos = new ArrayList<CatalogItem>();
						for (int i = 0; i < array.size(); i++) {
							CatalogItem channel = gson.fromJson(array.get(i).getAsJsonObject()
									.toString(), CatalogItem.class);
							allVideos.add(channel);
							Logger.logDebug("VideoItem", channel.itemName);
						}
						
						if (allVideos != null) {
							// The adapter constructor also points the fragment's videos field at
							// this list, so the grid starts unfiltered.
							adapter = new VideoAdapter(allVideos);
							listView.setAdapter(adapter);

							// Replaces the listener attached in onResume with one using the same
							// settings: pause loading on fling, not on scroll.
							listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,false,true));
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// the leading header cells are empty placeholders
									if (position >= headerCount) {
										// Maps the cell back to an index in the current, possibly
										// filtered, list; e.g. position 5 selects videos[2].
										notifyVideoSelected(position - headerCount);
									}
								}
							});
						}
					}

				}
			});

		} else {
			Logger.logWarning("", "CurrentView not null");
			// A retained view may still belong to the previous container, and a view that has a
			// parent can't be added again, so it is detached first.
			try {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return rootView;

	}



	/**
	 * The list this grid shows, in the content folder.
	 */
	String listName() {
		return "channels.txt";
	}

	/**
	 * The position must already exclude the header cells and index into the current list.
	 */
	void notifyVideoSelected(int position) {
		listener.onChannelSelected(videos.get(position));

	}

	/**
	 * Adapter over the fragment's videos field plus headerCount placeholders; its own videos field
	 * keeps the full list it was built with, and the filter searches that list.
	 */
	public class VideoAdapter extends BaseAdapter implements Filterable {
		ArrayList<CatalogItem> videos;

		public VideoAdapter(ArrayList<CatalogItem> list) {
			videos = list;
			VideoGridFragment.this.videos = list;
		}

		@Override
		public Object getItem(int position) {
			// Header cells have no item: getItem returns null and getItemId returns 0.
			if (position < headerCount)
				return null;
			return VideoGridFragment.this.videos.get(position - headerCount);
		}

		@Override
		public long getItemId(int position) {
			if (position < headerCount)
				return 0;
			return position - headerCount;
		}

		@Override
		public int getCount() {
			return VideoGridFragment.this.videos.size() + headerCount;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep header placeholders and video cells in separate recycling pools,
			// so recycled video cells carry the ViewHolder tag set at inflation.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < headerCount)
				return 1;
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public android.widget.Filter getFilter() {

			// Created lazily and reused for every query.
			if (filter == null) {
				filter = new VideoFilter();
			}
			return filter;
		}

		private android.widget.Filter filter;

		// ------------------- GETVIEW METHOD -----------------------
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (position < headerCount) {

				if (convertView == null) {
					// Header cells are bare empty views.
					convertView = new View(getActivity());
				}

			} else {
				final ViewHolder holder;
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.item_grid_category, parent, false);
					holder = new ViewHolder();
					assert convertView != null;
					holder.image = (ImageView) convertView.findViewById(R.id.image);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.name.setText(VideoGridFragment.this.videos.get(position - headerCount).itemName);

				// The thumbnail URL is built like the list URL, with the item's thumbUrl in place
				// of the list name; displayOptions must already be set by
				// VideosActivity.initImageLoader.
				imageLoader.displayImage(net.dranevex.AppConfig.serviceUrl("https://content.example/" + basePath+ VideoGridFragment.this.videos.get(position - headerCount).thumbUrl), holder.image, VideosActivity.displayOptions,	new SimpleImageLoadingListener()
				{
					@Override
					public void onLoadingStarted(String imageUri,
							View view) {
						holder.progress.setProgress(0);
						holder.progress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {
						holder.progress.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(
							String imageUri, View view, Bitmap loadedImage) {
						// Hides the spinner only while the fragment is still attached, whereas the
						// failure path hides it unconditionally.
						if (VideoGridFragment.this.isAdded()) {
							holder.progress.setVisibility(View.GONE);
						}
					}
				},
				new ImageLoadingProgressListener()
				{
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
						// Percent of bytes received, e.g. 512 of 2048 gives 25.
						holder.progress.setProgress(Math.round(100.0f * current / total));
					}
				});

			}

			return convertView;
		}

		// ------------------- END GETVIEW METHOD -----------------------

		class ViewHolder {

			TextView name;
			ImageView image;
			ProgressBar progress;
		}

		private class VideoFilter extends android.widget.Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// Lowercasing both sides makes matching ignore case; e.g. the query Cat matches an
				// item named Funny Cats.
				constraint = constraint.toString().toLowerCase();

				// EMPTY CONSTRAINT: SET VALUES AND COUNT
				if (constraint.length() == 0) {

					// An empty query restores the adapter's full list; the focus listener in
					// VideosActivity relies on this to clear a filter.
					synchronized (this) {
						filterResults.values = videos;
						filterResults.count = videos.size();
					}

				} else {
					final ArrayList<CatalogItem> filtered = new ArrayList<>();
					// Searches the adapter's full list, not the fragment's filtered one, so a
					// wider query after a narrow one still finds everything.
					int count = videos.size();
                    String item;
					for (int i = 0; i < count; i++) {
						item = videos.get(i).itemName.toLowerCase();
						if (item.contains(constraint)) {
							filtered.add(videos.get(i));

						}
					}

					filterResults.values = filtered;
					filterResults.count = filtered.size();

				}

				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread and swaps the list the adapter reads; with no matches only
				// the three header cells remain.
				VideoGridFragment.this.videos = (ArrayList<CatalogItem>) results.values;
				if (results.count > 0) {
					VideoAdapter.this.notifyDataSetChanged();
				} else {
					VideoAdapter.this.notifyDataSetInvalidated();
				}

			}

		}
	}

	/**
	 * Implemented by the host activity; onAttach enforces this with its cast.
	 */
	public interface OnVideoSelectedListener {
		public void onChannelSelected(CatalogItem channel);
	}


}
