/*
 * Sets up a screen whose action bar receives two tabs that each carry only a drawable. It handles
 * one tab callback by writing "Selected: " followed by tab.getText() into selectedLabel.
 */
package net.dranevex;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import arx.net.cosmotesmile.R;

public class TabNavigation extends AppCompatActivity implements ActionBar.TabListener {
 
	private TextView selectedLabel;
 
	@Override
	public void onCreate(Bundle inp) {
		super.onCreate(inp);
		setContentView(R.layout.tab_navigation);
		selectedLabel = (TextView) findViewById(R.id.selectedLabel);
 
		// The action bar object comes from getSupportActionBar(), and the tabs are created from
		// bar.newTab() and attached with bar.addTab.
		ActionBar bar = getSupportActionBar();
 
		// tabs navigation mode
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
 
		ActionBar.Tab galleryTab = bar.newTab();
 
		ActionBar.Tab cameraTab = bar.newTab();
 
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
 
		galleryTab.setIcon(R.drawable.collection).setTabListener(this);
		cameraTab.setIcon(R.drawable.shoot).setTabListener(this);
 
		bar.addTab(galleryTab);
		bar.addTab(cameraTab);
	}
 
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		selectedLabel.setText( "Selected: "+ tab.getText());
	}
 
	/**
	 * Left empty, as is onTabReselected below.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
 
	}
 
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}
}
