/*
 * Shows the available themes as a grid of named thumbnails and passes the tapped position to the
 * hosting Home activity. onCreateView fills two parallel lists through loadThemes: names resolved
 * from ThemeConfig string resource ids, and thumbnails from ThemeConfig or a built-in fallback.
 * Both lists go to ThemeAdapter, which binds entry i of each list to cell i. Position is the only
 * link between a cell and a theme, so both lists must keep the same order.
 */
package net.dranevex;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.utils.ThemeConfig;

import java.util.ArrayList;

public class ThemeSelectorFragment extends Fragment {
	private ThemeAdapter themeAdapter;
	private GridView themeGrid;
	private ArrayList<Integer> themeImageIds;
	private ArrayList<String> themeNames;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.theme_selector, null);

		// create names, ids list
		
		loadThemes();
		// loadThemes must run first. The adapter keeps the list references it is given, and any
		// lists built by a later loadThemes call are never seen by it.
		themeAdapter = new ThemeAdapter(getActivity(), themeNames,
				themeImageIds);

		themeGrid = (GridView) v.findViewById(R.id.gridView1);

		themeGrid.setAdapter(themeAdapter);

		// The fragment must be hosted by Home, or the cast below throws ClassCastException on the
		// first tap.
		themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((Home) getActivity()).applyTheme(position);
			}
		});

		return v;
	}

	/**
	 * Builds new lists on every call; names come from getString on each resource id that
	 * ThemeConfig supplies.
	 */
	public void loadThemes(){
		
		themeNames = new ArrayList<String>();
		for (int id : ThemeConfig.getThemeNames()) {
			themeNames.add(getString(id));
		}
		
		themeImageIds = ThemeConfig.getThemeThumbs();
		// A null from getThemeThumbs selects the fixed list of seven thumbnails below.
		if(themeImageIds == null){
			themeImageIds = new ArrayList<Integer>();
			themeImageIds.add(R.drawable.screen_default);
			themeImageIds.add(R.drawable.screen_football);
			themeImageIds.add(R.drawable.screen_comic);
			themeImageIds.add(R.drawable.screen_girly);
			themeImageIds.add(R.drawable.screen_aqua);
			themeImageIds.add(R.drawable.screen_space);
			themeImageIds.add(R.drawable.screen_space);
			
		}
	
	}
	
	/**
	 * Binds name i and thumbnail i to grid cell i, reading the lists held by the fragment rather
	 * than copies.
	 */
	public class ThemeAdapter extends BaseAdapter {

		private ArrayList<String> names;
		private ArrayList<Integer> imageIds;
		private Activity activity;

		@Override
		public Object getItem(int position) {
			return getName(position);
		}

		public ThemeAdapter(Activity activity, ArrayList<String> names,
				ArrayList<Integer> imageIds) {
			this.names = names;
			this.imageIds = imageIds;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// The row count follows names only. imageIds must hold at least as many entries, or
			// getView throws IndexOutOfBoundsException for the extra rows.
			return names.size();
		}

		public String getName(int position) {
			return names.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so click handling has to use the position, as the grid
			// listener does.
			return 0;
		}

		/**
		 * Stored as the row view's tag, so a recycled row finds its title and image without
		 * another findViewById.
		 */
		public class ViewHolder {
			public TextView title;
			public ImageView background;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater inflater = activity.getLayoutInflater();
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.gridview_row, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.background = (ImageView) convertView
						.findViewById(R.id.theme_bg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Colour, title and image are set on every call, reused row or not, because a recycled
			// row still shows the values of the position it last held.
			holder.title.setTextColor(Color.GRAY);
			holder.title.setText(names.get(position));
			holder.background.setImageResource(imageIds.get(position));
			return convertView;
		}

	}

}
