/*
 * Supplies a tab's content by inflating a fixed layout; the view is returned unattached (false) so
 * the fragment framework adds it to the container itself.
 */
package net.landevan.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import arx.net.cosmotesmile.R;

public class TabFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.test_fragment_tab, container, false);
		
		return view;
	}
}
