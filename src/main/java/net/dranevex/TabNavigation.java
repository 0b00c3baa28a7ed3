/*
 * Sets up a screen whose action bar receives two tabs that each carry only a drawable. It handles
 * one tab callback by writing "Selected: " followed by tab.c() into selectedLabel.
 */
package net.dranevex;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.d;
import android.widget.TextView;

import arx.net.cosmotesmile.R;

public class TabNavigation extends d implements ActionBar.c {
 
	private TextView selectedLabel;
 
	@Override
	public void onCreate(Bundle inp) {
		super.onCreate(inp);
		setContentView(R.layout.tab_navigation);
 
		// The action bar object comes from b(), and the tabs are created from bar.c() and attached
		// with bar.a.
		ActionBar bar = b();
 
		// tabs navigation mode
		bar.c(2);
 
		ActionBar.b_2 tab1 = bar.c();
 
		ActionBar.b_2 tab2 = bar.c();
 
		bar.b(false);
		bar.d(false);
 
		tab1.a(R.drawable.collection);
		tab2.a(R.drawable.shoot);
 
		bar.a(tab1);
		bar.a(tab2);
	}
 
	@Override
	public void a(ActionBar.b_2 tab, FragmentTransaction transaction) {
		selectedLabel.setText( "Selected: "+ tab.c());
	}
 
	/**
	 * Left empty, as is c below.
	 */
	@Override
	public void b(ActionBar.b_2 tab, FragmentTransaction transaction) {
 
	}
 
	@Override
	public void c(ActionBar.b_2 tab, FragmentTransaction transaction) {
	}
}
