/*
 * Renders the Wi-Fi list rows from three parallel lists held by reference, so WifiMainActivity
 * edits them in place and calls notifyDataSetChanged to redraw. Each row shows a name, a security
 * label and a signal icon. The connected network gets a marker and a different background, chosen
 * from the activity's static connection fields.
 */
package com.example.p4kwifimanager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import arx.net.cosmotesmile.R;

import java.util.ArrayList;

public class WifiNetworkAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<String> ssids;

	private ArrayList<String> securities;
	private static LayoutInflater inflater=null;
	private ArrayList<Integer> signalLevels;

	RelativeLayout rowLayout;
	

	
	/**
	 * The lists are not copied; index i in each must describe the same network, and ssids alone
	 * sets the row count.
	 */
	public WifiNetworkAdapter(Activity activity, ArrayList <String> ssids, ArrayList <String> securities, ArrayList <Integer> signalLevels) {
		this.activity = activity;
		this.ssids = ssids;
		this.securities= securities;
		this.signalLevels=signalLevels;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return ssids.size();
	}

	@Override
	public Object getItem(int position) {
		// The position serves as both item and id; the click handler reads the row's text views
		// instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		// Recycled rows are reused, so both branches below set the marker visibility and
		// background to overwrite the previous row's state.
		if(convertView==null)
			vi = inflater.inflate(R.layout.wifi_list_row, null);

		TextView ssid = (TextView) vi.findViewById(R.id.ssid);
		TextView security = (TextView) vi.findViewById(R.id.security);
		ImageView listImage = (ImageView) vi.findViewById(R.id.list_image);
		ImageView connectedimg=(ImageView) vi.findViewById(R.id.connectedimg);
		String name=ssids.get(position);
		String secu=securities.get(position);
		int level=signalLevels.get(position);


		//this section sets up the connectedimg field of every list element properly and sets the ssid info in the listview
		String currentSsid = WifiMainActivity.networkInfo.isConnected() ? WifiMainActivity.connectionInfo.getSSID().replace("\"", "") :  " ";
		if(name.equals(currentSsid)){
			connectedimg.setVisibility(View.VISIBLE);
			rowLayout = (RelativeLayout) vi.findViewById(R.id.layo);
			rowLayout.setBackgroundResource(R.drawable.list_selector_s);
		}else{
			connectedimg.setVisibility(View.INVISIBLE);
			rowLayout = (RelativeLayout) vi.findViewById(R.id.layo);
			rowLayout.setBackgroundResource(R.drawable.list_selector);
		}
		ssid.setText(name);
		security.setText(secu);
		
		// Thresholds are in dBm: -95 gives strength_1, -80 gives strength_2, -70 gives strength_3
		// and -50 gives strength_4; -60 itself falls in strength_4.
		if(level < -90)
			listImage.setImageResource(R.drawable.strength_1);
		else if(level < -75)
			listImage.setImageResource(R.drawable.strength_2);
		else if(level < -60)
			listImage.setImageResource(R.drawable.strength_3);
		else if(level < 0)
			listImage.setImageResource(R.drawable.strength_4);
		
		return vi;
	}
		

}
