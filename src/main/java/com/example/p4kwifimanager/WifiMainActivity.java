/*
 * Lists nearby Wi-Fi networks and lets the user switch Wi-Fi on or off and connect to, forget or
 * disconnect from networks through WifiManager. Scan results reach the inner receiver, which is
 * registered in onResume and dropped in onPause. The receiver rebuilds parallel row lists in place
 * and notifies the adapter that shares them. Tapping a row opens one of three dialogs: the
 * saved-network dialog, the options for the current network, or a password dialog. All of them end
 * in WifiManager calls. The static networkInfo and connectionInfo fields are refreshed by the
 * receiver and by a delayed runnable, and the adapter reads them to mark the connected row. An
 * authentication failure removes the configuration last added by connectToNetwork, which is
 * tracked in lastConfiguration and lastAddedNetworkId.
 */
package com.example.p4kwifimanager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WifiMainActivity extends AppCompatActivity{
	/**
	 * Static so WifiNetworkAdapter can read the connection state while drawing rows; the receiver
	 * and refreshConnectionStateDelayed overwrite both.
	 */
	static NetworkInfo networkInfo;
	static WifiInfo connectionInfo;
	WifiManager wifiManager;
	ConnectivityManager connectivityManager;
	WifiNetworkAdapter networkAdapter;
	WifiStateReceiver stateReceiver;
	List<ScanResult> scanResults;
	List<WifiConfiguration> configuredNetworks;
	/**
	 * ssids, securities and signalLevels are the adapter's row data, one entry per distinct
	 * network name, and are changed in place so the adapter keeps holding the same list objects.
	 */
	ArrayList<String> ssids = new ArrayList<String>();
	/**
	 * scannedSsids and capabilities hold one entry per raw scan result, duplicates included, and
	 * serve only as scratch space while the row lists are rebuilt.
	 */
	ArrayList<String> scannedSsids = new ArrayList<String>();
	ArrayList<Integer> signalLevels = new ArrayList<Integer>();
	ArrayList<String> securities = new ArrayList<String>();
	ArrayList<String> capabilities = new ArrayList<String>();
	ListView networkList;
	String selectedSsid;
	String selectedSecurity;
	/**
	 * Set by connectToNetwork and cleared by the connect button of showConnectDialog; -1 marks
	 * that no added network id is tracked.
	 */
	WifiConfiguration lastConfiguration;
	int lastAddedNetworkId = -1;
	private String password = "";
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_main);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setCustomView(R.layout.wifi_custom_bar);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		connectionInfo = wifiManager.getConnectionInfo();
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		configuredNetworks = wifiManager.getConfiguredNetworks();

		// We create the wireless state broadcast receiver; onResume registers it for some intents
		// and onPause unregisters it.
		stateReceiver = new WifiStateReceiver();

        
        SwitchCompat wifiSwitch = (SwitchCompat) findViewById(R.id.wifiswitch);
        networkList = (ListView) findViewById(R.id.list);
        networkAdapter = new WifiNetworkAdapter(this, ssids,securities,signalLevels);
        networkList.setAdapter(networkAdapter);
        // The scan result arrives later through the receiver, which is registered only from
        // onResume onward, so the list fills once the screen has resumed.
        if(wifiManager.isWifiEnabled()){
        	wifiSwitch.setChecked(true);
        	wifiManager.startScan();
        }
        else{
        	Logger.logDebug("Device has wireless turned off");
        	wifiSwitch.setChecked(false);
        	ssids.clear();
        	securities.clear();
        	signalLevels.clear();
        }
        refreshConnectionStateDelayed();

        
        networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	  		    @Override
	  		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					final TextView ssidView=(TextView) view.findViewById(R.id.ssid);
					final TextView secView=(TextView) view.findViewById(R.id.security);
					// Row text is read back from the row's views, so selectedSecurity holds a
					// display label such as "WPA/WPA2 PSK", not the raw capabilities string.
					selectedSsid = ssidView.getText().toString().trim();
					selectedSecurity = secView.getText().toString().trim();

	  		    	if(!networkInfo.isConnected())
	  		    	{
	  		    		// Saved configurations store the SSID wrapped in double quotes, so a row
	  		    		// named Home matches a saved SSID of Home with its quotes.
	  		    		configuredNetworks = wifiManager.getConfiguredNetworks();
	  		    		for(WifiConfiguration item : configuredNetworks){
	  		    			if(item.SSID.equals("\""+selectedSsid+"\""))
	  		    			{
	  		    				showConnectDialog(item);
	  		    				return;
	  		    			}
	  		    		}
	  		    	}else{
	  		    		// connectionInfo reports the SSID quoted; stripping the quotes lets it
	  		    		// compare with the unquoted row name.
	  		    		String currentSsid = connectionInfo.getSSID().replace("\"", "");
	  		    		if(selectedSsid.equals(currentSsid)) {
	  		    			showNetworkOptions();
	  		    			return;
	  		    		}
	  		    		else{
	  		    			// This branch searches the cached configuredNetworks from the last
	  		    			// fetch instead of asking WifiManager again.
	  		    			for(WifiConfiguration item : configuredNetworks){
	  		    				if(item.SSID.equals("\""+selectedSsid+"\"")){
	  		    					showConnectDialog(item);
	  		    					return;
	  		    				}
	  		    			}
	  		    		}
	  		    	}	

	  				// Reached only when no saved configuration matched and the row is not the
	  				// current network; the label prefix picks the path, and open networks connect
	  				// at once with a placeholder password that the "open" branch of
	  				// connectToNetwork never reads.
	  				if(selectedSecurity.startsWith("WPA")) showPasswordDialog(selectedSsid, "WPA");
	  				else if(selectedSecurity.startsWith("WEP")) showPasswordDialog(selectedSsid, "WEP");
	  				else if(selectedSecurity.equals("Open network")) connectToNetwork(selectedSsid, " ", "open");
	  				else if(selectedSecurity.equals("Unknown security")) Toast.makeText(getApplicationContext(), "Unknown network security", Toast.LENGTH_SHORT).show();
	              }
	      });
        

        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// The switch stays disabled after Wi-Fi is turned on until the scan handler sees
				// Wi-Fi enabled and enables it again, which blocks repeated toggles in between.
				if(isChecked){
					disableWifiSwitch();
					wifiManager.setWifiEnabled(true);
				}
				else{
					// Clearing the shared lists and notifying empties the visible list at once,
					// since scan results are ignored while Wi-Fi is off.
					wifiManager.setWifiEnabled(false);
					enableWifiSwitch();
					ssids.clear();
					securities.clear();
					signalLevels.clear();
					networkAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.wifi_main_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onPause() {
		// Drops all three filters; onResume registers them again.
		unregisterReceiver(stateReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		//this intent will be received if anything is scanned.Our receiver will refresh the list every time it receives it.
		registerReceiver(stateReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		//this intent is fired when network name changes, on connects, disconnects and when network drops
		registerReceiver(stateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		//this intent is fired when wireless state changes
		registerReceiver(stateReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		super.onResume();
	}
	
	
	class WifiStateReceiver extends BroadcastReceiver {

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();

			// A CONNECTED or DISCONNECTED change refreshes the static network info and starts a
			// scan, so the scan branch rebuilds the list with the new connected row.
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				NetworkInfo netInfo = intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
				android.net.NetworkInfo.State state = netInfo.getState();
				
				if(state.equals(NetworkInfo.State.CONNECTED))
				{
					WifiMainActivity.networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					Toast.makeText(getApplicationContext(), R.string.connected_to_wireless, Toast.LENGTH_SHORT).show();
					wifiManager.startScan();
				}
				if(state.equals(NetworkInfo.State.DISCONNECTED))
				{
					WifiMainActivity.networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					wifiManager.startScan();
					if (!WifiMainActivity.networkInfo.isConnected()) return;
				}
			}
			if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
			{
				SupplicantState supl_state= intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				// Each supplicant state is only logged; no screen element reacts to it.
				switch(supl_state){
					case ASSOCIATED:Log.i("SupplicantState", "ASSOCIATED");
					break;
					case ASSOCIATING:Log.i("SupplicantState", "ASSOCIATING");
					break;
					case AUTHENTICATING:Log.i("SupplicantState", "Authenticating...");
					break;
					case COMPLETED:Log.i("SupplicantState", "Connected");
					break;
					case DISCONNECTED:Log.i("SupplicantState", "Disconnected");
					break;
					case DORMANT:Log.i("SupplicantState", "DORMANT");
					break;
					case FOUR_WAY_HANDSHAKE:Log.i("SupplicantState", "FOUR_WAY_HANDSHAKE");
					break;
					case GROUP_HANDSHAKE:Log.i("SupplicantState", "GROUP_HANDSHAKE");
					break;
					case INACTIVE:Log.i("SupplicantState", "INACTIVE");
					break;
					case INTERFACE_DISABLED:Log.i("SupplicantState", "INTERFACE_DISABLED");
					break;
					case INVALID:Log.i("SupplicantState", "INVALID");
					break;
					case SCANNING:Log.i("SupplicantState", "SCANNING");
					break;
					case UNINITIALIZED:Log.i("SupplicantState", "UNINITIALIZED");
					break;
					default:Log.i("SupplicantState", "Unknown");
				}

				// -1 is the default when the broadcast carries no error extra, so only a reported
				// authentication error triggers the cleanup below.
				int supl_error= intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				if(supl_error==WifiManager.ERROR_AUTHENTICATING)
				{
					Logger.logWarning("ERROR_AUTHENTICATING", "ERROR_AUTHENTICATING!");
					Toast.makeText(getApplicationContext(), R.string.could_not_connect, Toast.LENGTH_SHORT).show();
					// Removes the configuration added last by connectToNetwork; connecting to an
					// older saved one clears it, so nothing is removed for that one.
					configuredNetworks.remove(lastConfiguration);
					wifiManager.removeNetwork(lastAddedNetworkId);
					wifiManager.saveConfiguration();
				}
			}
			if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				// Results are ignored while Wi-Fi is off, which keeps a late broadcast from
				// refilling a list that the switch has just cleared.
				if(wifiManager.isWifiEnabled()) {

					connectionInfo = wifiManager.getConnectionInfo();
					if(!((SwitchCompat) findViewById(R.id.wifiswitch)).isEnabled()) enableWifiSwitch();
					scanResults = wifiManager.getScanResults(); // we receive a list of detected networks
					// An empty scan keeps the previous rows, and the adapter is still notified
					// below.
					if(!scanResults.isEmpty()){
						ssids.clear();
						scannedSsids.clear();
						securities.clear();
						capabilities.clear();
						signalLevels.clear();
						for(int i=0; i<scanResults.size(); i++) {
							scannedSsids.add(scanResults.get(i).SSID.trim());
							capabilities.add(scanResults.get(i).capabilities);
							signalLevels.add(scanResults.get(i).level);
						}
						// The HashSet drops duplicate names, such as two access points both named
						// Home, and its iteration order becomes the row order in place of the scan
						// order.
						HashSet<String> hs = new HashSet<String>(scannedSsids);
						for(String i : hs)
						{
							ssids.add(i); //this section basically has the purpose of removing duplicates
						}
						// The first scan result carrying each distinct name supplies its
						// capabilities and level. For example, scans A at -50, B at -70 and A at
						// -80 give rows A at -50 and B at -70, in hash order. signalLevels keeps
						// one slot per scan result, but getCount uses ssids, so only the first
						// ssids.size() entries are read.
						for(int i=0; i<ssids.size(); i++){
							for(int j=0; j<scannedSsids.size(); j++){
								if(ssids.get(i).equals(scannedSsids.get(j))){
									securities.add(capabilities.get(j));
									signalLevels.set(i, scanResults.get(j).level);
									break;
								}
							}
						}
						// Raw capabilities become display labels: "[WPA2-PSK-CCMP][ESS]" becomes
						// "WPA/WPA2 PSK", "[WEP][ESS]" becomes "WEP", "[ESS]" alone becomes "Open
						// network" and anything else becomes "Unknown security"; the item-click
						// handler matches on these labels.
						for(int k=0; k<securities.size(); k++)
						{
							String item=securities.get(k);
							if(item.startsWith("[WPA"))
								securities.set(k,"WPA/WPA2 PSK");
							else if(item.startsWith("[WEP"))
								securities.set(k,"WEP");
							else if(item.equals(" ")|| item.equals("[ESS]"))
								securities.set(k,"Open network");
							else securities.set(k,"Unknown security");
						}
						if(networkInfo.isConnected())
						{
							// the connected network is moved to the top of the list
							for(int l=0; l<ssids.size(); l++){
								Logger.logInfo("da");
								String currentSsid = connectionInfo.getSSID().replace("\"", "");
								if(ssids.get(l).equals(currentSsid)){
									String ss=ssids.get(l);
									String st=securities.get(l);
									Integer sl=signalLevels.get(l);
									ssids.remove(l);
									ssids.add(0,ss);
									securities.remove(l);
									securities.add(0,st);
									signalLevels.remove(l);
									signalLevels.add(0,sl);
								}
							}
							
						}
						
						
					}				
				// The delayed refresh updates the cached connection state a second later, but only
				// the next getView call shows it, since nothing notifies the adapter at that
				// point.
				refreshConnectionStateDelayed();
				networkAdapter.notifyDataSetChanged();
				}
			}
		}		
	}
	
  	/**
  	 * Builds the dialog for the network the device is currently connected to, offering forget,
  	 * disconnect and cancel.
  	 */
  	public void showNetworkOptions() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_action);
		builder.setMessage(getString(R.string.network)+": "+selectedSsid+" \n"+getString(R.string.security)+": "+selectedSecurity);
		builder.setIcon(R.drawable.info);

		builder.setNeutralButton(getString(R.string.forget), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				configuredNetworks = wifiManager.getConfiguredNetworks();
	  		    for(WifiConfiguration item : configuredNetworks){
	  		    	// Forgetting removes the first saved entry with the quoted name and returns,
	  		    	// so the disconnect call and the toast below run only when no saved entry
	  		    	// matched.
	  		    	if(item.SSID.equals("\""+selectedSsid+"\"")){	  		    			
	  		    			wifiManager.removeNetwork(item.networkId);
	  		    			configuredNetworks.remove(item);
	  		    			wifiManager.saveConfiguration();
	  		    			return;
	  		    	}
				}
	  		    wifiManager.disconnect();
				Toast.makeText(getApplicationContext(), getString(R.string.disconnected_from)+" "+selectedSsid, Toast.LENGTH_SHORT).show();
			}
		});

		builder.setPositiveButton(R.string.disconnect,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				wifiManager.disconnect();
				
			}
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int click) {
				dialog.cancel();
			}});
		
		builder.show();

	}
	
  	/**
  	 * Builds the dialog for a saved network that is not the current one; conf is the saved
  	 * configuration that matched the tapped row.
  	 */
  	public void showConnectDialog(final WifiConfiguration conf) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_action);
		builder.setMessage(getString(R.string.network)+": "+selectedSsid+" \n"+getString(R.string.security)+": "+selectedSecurity);
		builder.setIcon(R.drawable.info);

		builder.setNeutralButton(getString(R.string.forget), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
		    			wifiManager.removeNetwork(conf.networkId);
		    			configuredNetworks.remove(conf);
		    			wifiManager.saveConfiguration();			
			}
		});
		builder.setPositiveButton(R.string.connect,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The priority is raised above every saved network, for example from a current
				// maximum of 7 to 8, and is saved through updateNetwork before enableNetwork runs.
				int n = findMaxPriority(wifiManager);
				conf.priority=n+1;
				lastConfiguration = null;
				lastAddedNetworkId = -1;
        		wifiManager.updateNetwork(conf);
        		wifiManager.saveConfiguration();
        		// enableNetwork with true disables the other saved networks, and the disconnect
        		// and reconnect around it move the device onto this one.
        		wifiManager.disconnect();
        		wifiManager.enableNetwork(conf.networkId, true);
        		wifiManager.reconnect();    
				}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}});


		builder.show();

	}
	
	
	//refreshes the cached connection state (and thus the name of the connected network) after one second
	public void refreshConnectionStateDelayed(){
	    // The Handler binds to the calling thread's looper, the main thread here, so the runnable
	    // reads both managers on the UI thread.
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				connectionInfo = wifiManager.getConnectionInfo();
	        }
	    }, 1000);
	}
	
	



	/**
	 * Builds a new saved configuration from the name and password. securityType must be "open",
	 * "WEP" or "WPA"; any other value leaves the key settings at their defaults.
	 */
	public void connectToNetwork(String ssid, String pass, String securityType){
		int maxPriority=findMaxPriority(wifiManager);
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// WifiManager expects the SSID, and the text keys below, wrapped in double quotes.
		wifiConfig.SSID = String.format("\"%s\"", ssid);

		if ("open".equals(securityType)) { 
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}else if ("WEP".equals(securityType)) {
			// Quoting makes the typed text count as an ASCII key rather than hex digits.
			wifiConfig.wepKeys[0] = String.format("\"%s\"", pass);
			wifiConfig.wepTxKeyIndex = 0;
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			// Both WEP key lengths are allowed as the group cipher.
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

		} else if ("WPA".equals(securityType)) {
			wifiConfig.preSharedKey = String.format("\"%s\"", pass);    	  
		}
		wifiConfig.priority=maxPriority+1; //setting the priority to maximum + 1. This will make the newly connected network with highest priority among other configured networks
		// Recorded before addNetwork so the receiver can remove this entry if the supplicant later
		// reports an authentication failure.
		lastConfiguration=wifiConfig;
        int netId = wifiManager.addNetwork(wifiConfig);
        lastAddedNetworkId=netId;
        // addNetwork returns -1 when the configuration is rejected, which leads to the toast
        // instead of a connection attempt.
        if(netId!=-1)
        {
			configuredNetworks.add(wifiConfig);
			wifiManager.saveConfiguration();
    		// The list is fetched again to get the network id as saved; the first entry whose
    		// quoted SSID matches is the one enabled.
    		configuredNetworks = wifiManager.getConfiguredNetworks();
    		for (WifiConfiguration i : configuredNetworks) {
    			if(i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
    				wifiManager.disconnect();
    				wifiManager.enableNetwork(i.networkId, true);
    				wifiManager.reconnect();               
    				break;
    			}
    		}    
        }
        else 
			Toast.makeText(getApplicationContext(), R.string.could_not_connect, Toast.LENGTH_SHORT).show();
	}
	

	/**
	 * Builds a password dialog for the given network; securityType is passed to connectToNetwork
	 * unchanged.
	 */
	public void showPasswordDialog(final String ssid, final String securityType) {

		final Dialog pwDialog = new Dialog(this);

		pwDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		pwDialog.setContentView(R.layout.wifi_password_dialog);
		final EditText pwField = (EditText) pwDialog.findViewById(R.id.passwordInput);
		final CheckBox showPwCheckBox = (CheckBox) pwDialog.findViewById(R.id.showPasswordCheckbox);

		pwDialog.setTitle(ssid);

		Button ok = (Button) pwDialog.findViewById(R.id.dialogBtn_ok);
		Button cancel = (Button) pwDialog.findViewById(R.id.dialogBtn_cancel);
		
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				password=pwField.getText().toString();
				Logger.logDebug("Pw entered");
				// An empty entry keeps the dialog open and shows a toast; only a non-empty
				// password starts the connection and closes the dialog.
				if(password.equals("") || password.length() == 0)
					Toast.makeText(getApplicationContext(), R.string.please_enter_valid_pwd, Toast.LENGTH_SHORT).show();
				else {
					connectToNetwork(ssid, password, securityType);
					pwDialog.cancel();
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwDialog.cancel();				
			}
		});
			
		showPwCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton checkBox,
					boolean isChecked) {
				if (isChecked) {
					pwField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					pwField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		pwDialog.show();
		pwDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.info);
	}
	

	/**
	 * Starts from 0, so with no saved networks, or only negative priorities, the result is 0 and a
	 * new network gets priority 1; priorities 2, 5 and 3 give 5.
	 */
	private int findMaxPriority(WifiManager wifiManager){
    	int p=0;
    	for(WifiConfiguration i : wifiManager.getConfiguredNetworks())
    		p=i.priority>p?i.priority:p;
    	return p;
	}

	public void disableWifiSwitch(){
		((SwitchCompat) findViewById(R.id.wifiswitch)).setEnabled(false);
	}
	
	public void enableWifiSwitch(){
		((SwitchCompat) findViewById(R.id.wifiswitch)).setEnabled(true);
	}
}
