/*
 * Lists the photos the camera page saved in a three-column grid and opens a tapped one in
 * ImageViewerActivity. onCreateView reads the folder CameraFragment.photoFolder gives for the
 * saved contacts package and sorts the names by takenAt. It keeps the P4K_ .jpg names and hands
 * their paths to an adapter that draws each through the shared ImageLoader.
 */
package net.dranevex;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import arx.net.dranevex.ui.ItemListFragment;

/**
 * The photos the camera page took, newest first, in the folder the camera saves to; a tap opens
 * one in ImageViewerActivity.
 */
public class PhotoGalleryFragment extends ItemListFragment {

	/**
	 * One loader serves every cell of the grid.
	 */
	final ImageLoader imageLoader = new ImageLoader();

	public static PhotoGalleryFragment newInstance() {
		return new PhotoGalleryFragment();
	}

	/** yyyyMMddHHmmss of the camera's name P4K_dd-MM-yyyy_HH-mm-ss.jpg: when the photo was taken. */
	private static String takenAt(String name) {
		// Names shorter than the 23 characters read below sort by themselves.
		if (name.length() < 23)
			return name;
		// With P4K_ at 0-3, dd sits at 4-5, MM at 7-8, yyyy at 10-13 and _HH-mm-ss at 14-22. The
		// key is yyyy, MM, dd, then _HH-mm-ss with its separators. Those separators sit in the
		// same places in every such name, so string order is time order.
		return name.substring(10, 14) + name.substring(7, 9) + name.substring(4, 6) + name.substring(14, 23);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ArrayList<String> photos = new ArrayList<String>();
		File folder = CameraFragment.photoFolder(getActivity(), getSettings().getContactsPackage());
		// list() returns null when the folder is missing or unreadable, and the grid is then
		// empty.
		String[] names = folder.list();
		if (names != null) {
			// b is compared with a, so the newest comes first. Other files are sorted too but
			// dropped by the filter below.
			Arrays.sort(names, new Comparator<String>() {
				public int compare(String a, String b) {
					return takenAt(b).compareTo(takenAt(a));
				}
			});
			for (String name : names)
				if (name.startsWith("P4K_") && name.endsWith(".jpg"))
					photos.add(new File(folder, name).getPath());
		}
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(3);
		// The layout resource 0 is never inflated because getView builds its own ImageView.
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), 0, photos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells are ImageViews made here, so the cast holds. New cells are 240
				// pixels high and cropped to fill.
				ImageView thumb = (ImageView) convertView;
				if (thumb == null) {
					thumb = new ImageView(getContext());
					thumb.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, 240));
					thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				imageLoader.display(getItem(position), thumb);
				return thumb;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// photos is the adapter's own list, so the grid position indexes the same path.
				startActivity(new Intent(getActivity(), ImageViewerActivity.class)
						.putExtra("imagevieweractivityfilepath", photos.get(position)));
			}
		});
		return grid;
	}
}
