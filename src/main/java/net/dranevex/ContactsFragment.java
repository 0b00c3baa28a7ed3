/*
 * Shows a full-screen list of contacts fetched from a server and cached in a local table, and
 * places calls or opens an SMS screen when a row or its button is tapped. A Runnable posted on the
 * fragment's Handler from onCreateView and from an "updateContacts" local broadcast starts
 * LoadOnlineContactsTask. When that request or its parsing fails, the task starts
 * LoadLocalContactsTask, which reads the cached table instead. Both tasks share the fragment's
 * contacts list, contactAdapter and rowLayoutRes: the background step builds the adapter and the
 * post-execute step attaches it to listView with the call handler. onDestroy cancels both tasks,
 * the pending Runnable and image requests, then unregisters the receiver.
 */
package net.dranevex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.ui.BaseDialogFragment;
import arx.net.dranevex.utils.ActionManagerClient;
import arx.net.dranevex.utils.ContactImageLoader;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;
import arx.net.dranevex.utils.ThemeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields below are written both on the main thread and in the tasks' background steps, which
 * assign contacts, contactDatabase and contactAdapter.
 */
@SuppressLint("NewApi")
public class ContactsFragment extends BaseDialogFragment {

	ProgressBar progressBar;
	ListView listView;
	ContactAdapter contactAdapter;
	/**
	 * List currently shown. The online task replaces it on each non-empty response and the local
	 * task fills it from the database; it is null until one of them runs.
	 */
	List<Contact> contacts;
	private int backgroundRes;
	private int emergencyIconRes;
	ContactsDatabase contactDatabase;
	int theme;
	Bitmap placeholderBitmap;
	/**
	 * At most one task of each kind is tracked: a new one is created only after the previous one
	 * is cancelled.
	 */
	LoadLocalContactsTask localLoadTask;
	LoadOnlineContactsTask onlineLoadTask;
	Handler handler = new Handler();
	Runnable refreshRunnable;
	/**
	 * List shown before the latest online response, compared with the new one so an unchanged list
	 * skips rebuilding and saving; starts empty.
	 */
	List<Contact> previousContacts;
	private int primaryTextColor;
	private int secondaryTextColor;

	/**
	 * Does not load inside onReceive; it posts refreshRunnable to the handler, which then cancels
	 * or replaces the online task.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logger.logDebug("onReceive", "onReceive called on "+getClass().toString());

			handler.post(refreshRunnable);
		}
	};

	public static ContactsFragment newInstance()
	{
		ContactsFragment fragment = new ContactsFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Called before super.onCreate so the dialog built later uses the full-screen, no-title
		// style.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);

		// Theme index from preferences; it indexes the ThemeConfig arrays read at the end of
		// onCreate, so it must lie within their bounds.
		theme = Home.getIntPref("selectedTheme", getActivity());

		primaryTextColor = Color.BLACK;
		secondaryTextColor = Color.BLACK;
		// Theme 10 uses grey text; every other theme keeps black.
		if( theme == 10 )
		{
			primaryTextColor = Color.parseColor("#333333");
			secondaryTextColor = Color.parseColor("#666666");
		}


		// Decoded once and reused by every row as the photo shown before its own image loads.
		placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
		previousContacts = new ArrayList<Contact>();
		refreshRunnable = new Runnable()
		{
			// Starts a fresh online load. If the previous task has finished it reloads only when a
			// network is present; if no task exists yet or one is still running, it cancels it and
			// starts again.
			public void run()
			{
				try
				{
					if( onlineLoadTask != null && onlineLoadTask.getStatus().equals(AsyncTask.Status.FINISHED))
					{
						if(isNetworkAvailable())
						{
							if(onlineLoadTask != null)
								onlineLoadTask.cancel(true);
							onlineLoadTask = new LoadOnlineContactsTask();
							onlineLoadTask.execute();
						}
					}
					else
					{
						try
						{
							if(onlineLoadTask != null)
								onlineLoadTask.cancel(true);
							onlineLoadTask = new LoadOnlineContactsTask();
							onlineLoadTask.execute();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				catch(Exception e)
				{
					try
					{
						e.printStackTrace();
						if(onlineLoadTask != null)
							onlineLoadTask.cancel(true);

						onlineLoadTask = new LoadOnlineContactsTask();
						onlineLoadTask.execute();
					}
					catch(Exception e1)
					{
						e1.printStackTrace();
					}
				}

			}
		};

		// Read with the preference theme, before onCreateView replaces theme with
		// AppConfig.defaultTheme.
		this.backgroundRes = ThemeConfig.photoBackgrounds[theme];
		this.emergencyIconRes = ThemeConfig.policeDrawables[theme];

		// Registered here and unregistered in onDestroy, so broadcasts are handled for the whole
		// life of the fragment, not only while its view exists.
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("updateContacts"));
	}

	/**
	 * Returns false when there is no active network, and true when the active one is connected or
	 * connecting.
	 */
	public boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}

	/**
	 * Row layout for ContactAdapter. It is 0 until onCreateView runs, so adapters must be built
	 * only after the view exists.
	 */
	int rowLayoutRes = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rowLayoutRes = R.layout.home_contact_cell;
		// From here on theme is the app default, not the preference value. It chooses the layouts
		// below and is also passed to setMaskedBitmap and ContactImageLoader.
		theme = AppConfig.defaultTheme;

		View view = inflater.inflate(ThemeConfig.contactsPickerLayouts[theme], null);
		progressBar = (ProgressBar)view.findViewById(R.id.contacts_progress_bar);
		rowLayoutRes = ThemeConfig.contactCellLayouts[theme];

		bindLabel((TextView)view.findViewById(ThemeConfig.defaultTheme), getString(R.string.calls));
		listView = (ListView)view.findViewById(R.id.list);



		// Tapping this image moves the activity's pager to page 1.
		view.findViewById(  R.id.imageView2  ).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ViewPager viewPager = (ViewPager)getActivity().findViewById(R.id.pager);
				viewPager.setCurrentItem(1);
			}
		});



		// First load after 50 ms when online, or after 5 s otherwise. onlineLoadTask is still null
		// at this point, so the runnable takes its else branch and starts a task even without a
		// network.
		if( this.isNetworkAvailable() )
			handler.postDelayed(refreshRunnable, 50);
		else
			handler.postDelayed(refreshRunnable, 5000);

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Fade animation for showing and hiding the dialog.
		dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation_fade;

		return dialog;
	}

	@Override
	public void onDestroy() 
	{
		// Tasks are cancelled first; a cancelled AsyncTask calls onCancelled instead of
		// onPostExecute, so its bind step does not run against a released list.
		if (localLoadTask != null)
		{
			localLoadTask.cancel(true);
			localLoadTask = null;
		}

		if (onlineLoadTask != null)
		{
			onlineLoadTask.cancel(true);
			onlineLoadTask = null;
		}

		handler.removeCallbacks(refreshRunnable);

		// Drops pending Ion requests tagged with the "contact_images" group.
		com.koushikdutta.ion.Ion.getDefault(getActivity()).cancelAll("contact_images");
		super.onDestroy();

		releaseViews(listView);
		listView = null;
		contactAdapter = null;
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);

		System.gc();
	}

	// Helper method to release as much as possible to give back to the system
	private void releaseViews(View view)
	{
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}

		// AdapterView rejects removeAllViews, so for the ListView passed in from onDestroy only
		// its background callback is cleared.
		if(view instanceof ViewGroup && !(view instanceof AdapterView))
		{
			// Visits every child depth-first and removes them only after all have been visited, so
			// the index loop stays valid.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				releaseViews(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	private class ContactAdapter extends ArrayAdapter<Contact>
	{
		/**
		 * getView and the SMS listener read rows from this copy, made at construction, not from
		 * the list passed in.
		 */
		private ArrayList<Contact> items;

		public ContactAdapter(Context context, int resource, List<Contact> contacts)
		{
			super(context, resource, contacts);
			items = new ArrayList<Contact>();
			items.addAll( contacts );
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			ViewHolder viewHolder;

			// New rows are inflated and their views looked up once; recycled rows reuse the
			// ViewHolder stored as the row's tag.
			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				row = inflater.inflate(rowLayoutRes, null);

				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView)row.findViewById(R.id.txtContactName);
				viewHolder.numberView = (TextView)row.findViewById(R.id.txtContactNumber);
				viewHolder.photoView = (ImageView)row.findViewById(R.id.quickContactBadge1);
				viewHolder.smsButton = (ImageView)row.findViewById(R.id.sms);
				row.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder)row.getTag();

			// Colors are set on every bind because rows are recycled.
			viewHolder.nameView.setTextColor(primaryTextColor);
			viewHolder.numberView.setTextColor(secondaryTextColor);

			Contact contact = null;
			try
			{
				contact = items.get(position);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// A new listener is set on every bind so a recycled row's button uses the current
			// position. It reads items when clicked, not when bound.
			viewHolder.smsButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent i = new Intent(getActivity(), SMS.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					i.putExtra("arx.net.PHONE",items.get(position).phoneNumber);
					i.putExtra("arx.net.NAME",items.get(position).name);
					i.putExtra("is_emergency", items.get(position).emergency);

					startActivity(i);
				}
			});

			viewHolder.numberView.setText(contact.getPhoneNumber());
			viewHolder.isEmergency = contact.isEmergency();

			String emergencyNumber = getActivity().getString(R.string.emergency_number);
			String cosmoteNumber = getActivity().getString(R.string.cosmote_number);

			// The placeholder is set first so a recycled row does not keep the previous contact's
			// photo while the new one loads.
			setMaskedBitmap(placeholderBitmap, viewHolder.photoView);

			// ContactImageLoader receives only the ImageView, so this tag is the only contact data
			// attached to it here.
			viewHolder.photoView.setTag(contact.getPhoneNumber());
			viewHolder.nameView.setText(contact.getName());

			// The emergency number gets the emergency label and themed icon with no background.
			// The other special number from resources gets the about icon on the theme background.
			// Any other number starts an asynchronous photo load.
			if(contact.getPhoneNumber().equals(emergencyNumber))
			{
				viewHolder.nameView.setText(getString(R.string.emergency));
				viewHolder.photoView.setImageResource(emergencyIconRes);
				viewHolder.photoView.setBackgroundResource(0);
			}
			else if(contact.getPhoneNumber().equals(cosmoteNumber))
			{
				viewHolder.photoView.setImageResource(R.drawable.ic_action_about);
				viewHolder.photoView.setBackgroundResource(backgroundRes);
			}
			else
			{
				new ContactImageLoader(getActivity(), theme).execute(viewHolder.photoView);
			}

			return row;
		}
	}

	/**
	 * Row view references cached in the row's tag. The item click handler reads isEmergency from
	 * here, so it must be set on every bind.
	 */
	private class ViewHolder
	{
		TextView nameView;
		TextView numberView;
		ImageView photoView;
		ImageView smsButton;
		Boolean isEmergency;
	}

	/**
	 * Reads the cached contacts off the main thread and then binds them. In the shown code it is
	 * started only as a fallback from fetchContacts.
	 */
	class LoadLocalContactsTask extends AsyncTask<String, Object, Object>
	{
		@Override
		protected Object doInBackground(String... params)
		{
			return loadFromDatabase(params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showLocalContacts((String) result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		protected String loadFromDatabase(String... strings)
		{
			// When cancelled or detached it builds nothing; contactAdapter keeps its previous
			// value, and showLocalContacts still sets it on the list.
			if (!isCancelled() && isAdded())
			{
				contactDatabase = ContactsDatabase.getInstanceForTable(getActivity(), "contacts");
				loadContacts();
				// The adapter is built in the background step but attached to the list only in
				// showLocalContacts on the main thread.
				contactAdapter = new ContactAdapter(getActivity().getApplicationContext(), rowLayoutRes, contacts);
			}
			return null;
		}

		protected void showLocalContacts(String errorMessage)
		{
			super.onPostExecute(errorMessage);

			if (isAdded())
			{
				listView.setAdapter(contactAdapter);
				if(progressBar != null)
					progressBar.setVisibility(View.GONE);
				// On tap the number and emergency flag come from the row's ViewHolder. The handler
				// returns without calling when PhoneUtils refuses the call for inactive hours.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						ViewHolder tag = (ViewHolder)view.getTag();
						String selectedNumber = (String)tag.numberView.getText();
						boolean isEmergency = tag.isEmergency.booleanValue();

						if(!PhoneUtils.isAllowedDuringInactiveHours( isEmergency, getActivity() ))
							return;

						String phone = "tel:" + selectedNumber;
						Intent callIntent;
						// "112" opens the dialer with ACTION_DIAL and is always reported as an
						// emergency call. Any other number is called directly with ACTION_CALL and
						// reported with its row's flag.
						if("112".equals(selectedNumber))
						{
							callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));

							callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

							// The package that resolves the intent is stored as the dialer package
							// when it differs, so reportCallStart names the package that will
							// handle the call.
							ResolveInfo resolveInfo = getActivity().getPackageManager().resolveActivity(callIntent, 0);
							if(resolveInfo != null)
							{
								if(resolveInfo.activityInfo.packageName != null && !resolveInfo.activityInfo.packageName.equals(AppSettings.getDialerPackage()))
								{
									AppSettings.setDialerPackage(resolveInfo.activityInfo.packageName);
									Logger.logDebug("ACTION_DIAL", resolveInfo.activityInfo.packageName);
								}
							}

							((Home)getActivity()).reportCallStart(AppSettings.getDialerPackage(), selectedNumber, (String)((TextView)view.findViewById(R.id.txtContactName)).getText(), true);
						}
						else
						{
							callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
							callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

							ResolveInfo resolveInfo = getActivity().getPackageManager().resolveActivity(callIntent, 0);
							if(resolveInfo != null)
							{
								if(resolveInfo.activityInfo.packageName != null)
								{
									if(!resolveInfo.activityInfo.packageName.equals(AppSettings.getPhonePackage()))
									{
										AppSettings.setPhonePackage(resolveInfo.activityInfo.packageName);
										Logger.logDebug("ACTION_CALL", resolveInfo.activityInfo.packageName);
									}
								}
							}

							((Home)getActivity()).reportCallStart(AppSettings.getPhonePackage(), selectedNumber, (String)((TextView)view.findViewById(R.id.txtContactName)).getText(), isEmergency);
						}

						// The count limit is turned off before the call starts; a failing
						// startActivity is only logged.
						AppSettings.setCountLimitEnabled(false, "HomeContacts Load");
						try
						{
							startActivity(callIntent);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * Uses contactDatabase, which loadFromDatabase sets just before calling this.
	 */
	private void loadContacts()
	{
		contacts = contactDatabase.getAllContacts(getActivity());
	}

	/**
	 * Replaces the table's contents: it deletes all rows, then inserts each contact except the
	 * emergency entry, which fetchContacts appends after every fetch. The same list is then handed
	 * to MainApplication. A failure is only logged and leaves the table as far as it got.
	 */
	private void saveContacts()
	{
		try
		{
			contactDatabase = ContactsDatabase.getInstanceForTable(getActivity(), "contacts");
			contactDatabase.deleteContacts();

			String emergencyNumber = getActivity().getString(R.string.emergency_number);
			for (int i = 0; i < contacts.size(); i++)
				if(!contacts.get(i).getPhoneNumber().equals(emergencyNumber))
					contactDatabase.insertContact(contacts.get(i));

			((MainApplication)getActivity().getApplicationContext()).setContacts(contacts);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Result contract for showContacts: null after a new adapter was built and saved, "n" when
	 * nothing changed, and "failed" when the local fallback was started.
	 */
	class LoadOnlineContactsTask extends AsyncTask<String, Object, Object>
	{
		long startTime, endTime;
		String response;

		@Override
		protected Object doInBackground(String... params)
		{
			return fetchContacts(params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showContacts((String) result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			response = "";
		}

		protected String fetchContacts(String... strings)
		{
			if (!isCancelled())
			{
				try
				{
					// Request parameters are built from the user and child ids, app version code,
					// device type 1 and an update flag.
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("userid", String.valueOf(getSettings().getUserId()));
					parameters.put("childid", String.valueOf(getSettings().getChildId()));
					parameters.put("app_version", String.valueOf(getVersionCode()));
					parameters.put("device_type", String.valueOf(1));
					parameters.put("is_update", "true");

					com.google.gson.JsonObject json = ActionManagerClient.jsonRequest(getActivity(), "read_contacts.asp", parameters);
					// When the request returns no JSON, response keeps the "" set in onPreExecute.
					if(json != null)
						response = json.get("results").getAsString();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					if (localLoadTask != null)
						localLoadTask.cancel(true);
					
					localLoadTask = new LoadLocalContactsTask();
					localLoadTask.execute();
					return "failed";
				}

				// An empty response (no JSON, or a request that returned null) skips parsing; a list
				// already loaded then stays as it is shown.
				if (! "".equals(response))
				{
					// Keeps the shown list for comparison before it is replaced.
					if (contacts != null)
						previousContacts = contacts;

					contacts = new ArrayList<Contact>();
					try
					{
						JSONArray results = new JSONArray(response);
						for (int i = 0; i < results.length(); i++)
						{
							JSONObject current = results.getJSONObject(i);
							// Each element needs name, phone and is_emergency; a missing key or
							// wrong type throws JSONException and falls back to the cache.
							contacts.add(new Contact(current.getString("name"), current.getString("phone"), 0, current.getInt("is_emergency")));
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						if (localLoadTask != null)
							localLoadTask.cancel(true);
						
						localLoadTask = new LoadLocalContactsTask();
						localLoadTask.execute();
						return "failed";
					}
				}
				else if (contacts != null)
					return "n";

				// contacts is null here only when the response was empty and nothing was loaded
				// yet; the list then holds just the emergency entry.
				if (contacts == null)
					contacts = new ArrayList<Contact>();

				// ADD DEFAULT (EMERGENCY) CONTACT
				String emergencyNumber = getActivity().getString(R.string.emergency_number);
				// The emergency entry is always appended last, after the server's contacts.
				contacts.add(new Contact(getString(R.string.emergency), emergencyNumber, 0, 1));

				// Equal sizes with an existing adapter lead to an element-by-element check. For
				// example, 3 shown and 3 fetched, all matching, returns "n" without saving; any
				// other case builds a new adapter and saves.
				if(previousContacts.size() == contacts.size() && contactAdapter != null)
				{
					if (sameContacts(previousContacts, contacts))
					{
						Logger.logVerbose("UPDATE", "UPDATE IS THE SAME");
						return "n";
					}
					else
					{
						Logger.logVerbose("UPDATE", "UPDATING");
						contactAdapter = new ContactAdapter(getActivity().getApplicationContext(), rowLayoutRes, contacts);
					}
				}
				else
				{
					Logger.logVerbose("UPDATE", "UPDATING");
					contactAdapter = new ContactAdapter(getActivity().getApplicationContext(), rowLayoutRes, contacts);
				}
				saveContacts();
			}
			return null;
		}

		/**
		 * Compares entries in order by name, number and emergency flag, and returns false at the
		 * first mismatch. It indexes currentContacts by position in previousContacts, so the
		 * caller must pass lists of equal size.
		 */
		public boolean sameContacts(List<Contact> previousContacts, List<Contact> currentContacts)
		{
			boolean different = false;
			int i = 0;
			for (Contact contact : previousContacts)
			{
				if ( !currentContacts.get(i).getName().equals(contact.getName()) ||
						!currentContacts.get(i).getPhoneNumber().equals(contact.getPhoneNumber()) ||
						currentContacts.get(i).isEmergency() != contact.isEmergency()
						)
					return different;
				i++;
			}

			return true;
		}

		protected void showContacts(String errorMessage)
		{
			super.onPostExecute(errorMessage);

			if (isAdded())
			{
				// Binds only on a null result with an adapter. "n" leaves the list as it is, and
				// on "failed" the local task does the binding.
				if(errorMessage == null && contactAdapter != null)
				{
					listView.setAdapter(contactAdapter);
					if(progressBar != null)
						progressBar.setVisibility(View.GONE);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id)
						{
							ViewHolder tag = (ViewHolder)view.getTag();
							String selectedNumber = (String)tag.numberView.getText();
							boolean isEmergency = tag.isEmergency.booleanValue();

							if(!PhoneUtils.isAllowedDuringInactiveHours( isEmergency, getActivity() ))
								return;

							String phone = "tel:" + selectedNumber;
							Intent callIntent;
							if("112".equals(selectedNumber))
							{
								callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));

								callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

								ResolveInfo resolveInfo = getActivity().getPackageManager().resolveActivity(callIntent, 0);
								if(resolveInfo != null)
								{
									if(resolveInfo.activityInfo.packageName != null && !resolveInfo.activityInfo.packageName.equals(AppSettings.getDialerPackage()))
									{
										AppSettings.setDialerPackage(resolveInfo.activityInfo.packageName);
										Logger.logDebug("ACTION_DIAL", resolveInfo.activityInfo.packageName);
									}
								}

								((Home)getActivity()).reportCallStart(AppSettings.getDialerPackage(), selectedNumber, (String)((TextView)view.findViewById(R.id.txtContactName)).getText(), true);
							}
							else
							{
								callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
								callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

								ResolveInfo resolveInfo = getActivity().getPackageManager().resolveActivity(callIntent, 0);
								if(resolveInfo != null)
								{
									if(resolveInfo.activityInfo.packageName != null)
									{
										// Logs the resolved package next to the stored phone,
										// dialer and contacts packages before the phone package is
										// updated.
										Logger.logDebug("caller","resolved phone:"+resolveInfo.activityInfo.packageName+", Default phone:"+AppSettings.getPhonePackage()+", Default dialer:"+AppSettings.getDialerPackage()+", Default contacts:"+AppSettings.getContactsPackage());

										if(!resolveInfo.activityInfo.packageName.equals(AppSettings.getPhonePackage()))
										{
											AppSettings.setPhonePackage(resolveInfo.activityInfo.packageName);
											Logger.logDebug("ACTION_CALL", resolveInfo.activityInfo.packageName);
										}
									}
								}

								((Home)getActivity()).reportCallStart(AppSettings.getPhonePackage(), selectedNumber, (String)((TextView)view.findViewById(R.id.txtContactName)).getText(), isEmergency);
							}

							AppSettings.setCountLimitEnabled(false, "HomeContacts LoadOnline");
							try
							{
								startActivity(callIntent);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
					});
				}

				// Time measured from onPreExecute and logged while attached, whether or not
				// binding happened.
				endTime = System.currentTimeMillis();
				Logger.logInfo("Loading Took: " + (endTime - startTime));
			}
		}
	}

	/**
	 * Masks the bitmap into the view using the current theme, which at this point is the value set
	 * in onCreateView.
	 */
	public void setMaskedBitmap(Bitmap bitmap, ImageView photoView)
	{
		PhoneUtils.setMaskedIcon(theme, getActivity(), bitmap, photoView);
	}

}
