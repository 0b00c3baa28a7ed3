/*
 * Hosts two pages, a photo list and a camera grid, and swaps them into one container through the
 * child fragment manager while two indicator views mark the selected tab. A tab tap starts a short
 * AsyncTask whose background step does nothing. It shows a progress dialog and then, on the main
 * thread, swaps the page if the fragment is still added. Both page fragments are created once in
 * onCreate, and mode stops repeated swaps to the page already shown. Home.refreshOnPageChange is
 * set true for the grid tab and false for the list.
 */
package net.dranevex;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import arx.net.cosmotesmile.R;

/**
 * The main two tabs view. This fragment hosts the tabs, tab indicators and a
 * fragment placeholder for each of the 2 tabs.
 * 
 */
public class ThemeTabFragment extends Fragment {

	ImageView shootIndicator;
	ImageView collectionIndicator;
	private PhotoGalleryFragment listFragment;
	private CameraFragment gridFragment;
	/**
	 * Starts at 0; it is 1 once the list has been requested and 2 for the grid.
	 */
	private int mode;
	/**
	 * Kept so that a still-running camera task can be cancelled when the grid tab is tapped again.
	 */
	PrepareCameraTask prepTask;

	public static ThemeTabFragment newInstance() {
		ThemeTabFragment fragment = new ThemeTabFragment();
		return fragment;
	}

	/** Worker task for cameraFragment **/
	private class PrepareCameraTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Built together with the task object and needs getActivity(), so a task may only be
		 * constructed while the fragment is attached.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			// do things before task.execute() here
			progressDialog.setMessage(getString(R.string.prep_cam));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;// noop
		}

		/**
		 * Runs on the main thread. isAdded keeps the child-manager transaction from being
		 * attempted after the fragment was detached during the wait. The dialog is dismissed
		 * either way.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// The fragment transaction runs on the main thread, while this fragment is added.
			if (isAdded())
				showGridPage();
			dismissDialog(result);
		}

		protected void dismissDialog(Void result) {
			progressDialog.dismiss();
			super.onPostExecute(result);

		}
	}

	private class LoadingTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.loading_pic));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;// noop
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded())
				showListPage(); // load pics
			dismissDialog(result);
		}

		protected void dismissDialog(Void result) {
			progressDialog.dismiss();
			super.onPostExecute(result);

		}
	}

	/**
	 * Makes the same page switch as LoadingTask but without a dialog; it is used on creation and
	 * from initTabs.
	 */
	private class ShowCollectionTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;// noop
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded())
				showListPage(); // load pics
		}
	}

	/**
	 * The list indicator gets 0xffff2b2e and the camera indicator 0xffffc1c2; selectGridTab swaps
	 * the two colours.
	 */
	public void selectListTab() {
		new LoadingTask().execute();
		collectionIndicator.setBackgroundColor(0xffff2b2e);
		shootIndicator.setBackgroundColor(0xffffc1c2);
		Home.refreshOnPageChange = false;
	}

	/**
	 * Each colour change is wrapped separately, so a call before onCreateView, while the
	 * indicators are still null, only logs the NullPointerException. The list page is then
	 * requested only when both views exist.
	 */
	public void initTabs() {
		try {
			collectionIndicator.setBackgroundColor(0xffff2b2e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			shootIndicator.setBackgroundColor(0xffffc1c2);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (shootIndicator != null && collectionIndicator != null) {
			new ShowCollectionTask().execute();
		}
	}

	public void selectGridTab() {
		if (prepTask == null) {
			prepTask = new PrepareCameraTask();
		}
		// An AsyncTask instance can be executed only once, so a new one is built for every tap. A
		// still-running earlier task is cancelled first, and a cancelled AsyncTask does not reach
		// onPostExecute.
		if (prepTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			prepTask.cancel(true);
		}
		prepTask = new PrepareCameraTask();
		prepTask.execute();
		collectionIndicator.setBackgroundColor(0xffffc1c2);
		shootIndicator.setBackgroundColor(0xffff2b2e);
		Home.refreshOnPageChange = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.test_activity_fragment_tab,
				container, false);

		ImageView listTab = (ImageView) view.findViewById(R.id.list_view_tab);
		ImageView gridTab = (ImageView) view.findViewById(R.id.grid_view_tab);

		collectionIndicator = (ImageView) view
				.findViewById(R.id.collection_indicator);
		shootIndicator = (ImageView) view.findViewById(R.id.shoot_indicator);

		listTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectListTab();
			}
		});
		gridTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectGridTab();
			}
		});

		return view;
	}

	/**
	 * Returns at once when the list is already requested, and commits nothing when listFragment is
	 * null. commitAllowingStateLoss allows the swap even after the activity saved its state, but
	 * that change is then missing from the saved state.
	 */
	public void showListPage() {
		if (mode == 1)
			return;
		mode = 1;

		FragmentManager fmgr = getChildFragmentManager();
		if (fmgr == null) { // fail fast

			return;
		}

		try {

			if (listFragment != null) {
				FragmentTransaction ft = fmgr.beginTransaction();
				ft.replace(R.id.fragment_content, listFragment);
				ft.commitAllowingStateLoss();
				Home.refreshOnPageChange = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Has no null check on gridFragment, so it relies on onCreate having created it before any tab
	 * task finishes.
	 */
	public void showGridPage() {
		if (mode == 2)
			return;
		mode = 2;

		FragmentManager fmgr = getChildFragmentManager();
		if (fmgr == null)
			return; // fail fast

		FragmentTransaction ft = fmgr.beginTransaction();
		ft.replace(R.id.fragment_content, gridFragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Both page fragments are made here, before any view, so every later swap reuses the same
	 * instances. ShowCollectionTask is queued now, and its onPostExecute runs later on the main
	 * thread, so the list is the first page shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gridFragment = CameraFragment.newInstance();
		listFragment = PhotoGalleryFragment.newInstance();

		new ShowCollectionTask().execute();
	}

	/**
	 * Removes both page fragments from the child manager before the parent is destroyed. A failing
	 * commit is ignored so that destruction continues.
	 */
	@Override
	public void onDestroy() {
		FragmentManager fmgr = getChildFragmentManager();
		if (fmgr != null) {
			FragmentTransaction ft = fmgr.beginTransaction();
			ft.remove(gridFragment);
			ft.remove(listFragment);
			try {
				ft.commitAllowingStateLoss();
			} catch (Exception e) {
				// ignore
			}
		}
		super.onDestroy();
	}
}
