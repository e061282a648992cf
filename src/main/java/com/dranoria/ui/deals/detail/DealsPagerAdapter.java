/*
 * Serves pager pages from two parallel arrays given to setData: page i is a ViewFragment wrapping
 * views[i] and titled titles[i]. The page count comes from titles, so both arrays must have the
 * same length, and setData must run before the pager asks for pages.
 */
package com.dranoria.ui.deals.detail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.dranoria.ui.deals.ViewFragment;

public class DealsPagerAdapter extends FragmentPagerAdapter {

	public DealsPagerAdapter(Fragment fragment) {
		super(fragment.getChildFragmentManager());
	}

	@Override
	public Fragment getItem(int position) {
		return ViewFragment.newInstance(this.views[position]);
	}

	@Override
	public int getCount() {
		return this.titles.length;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return this.titles[position];
	}
	
	public void setData(String[] titles, View[] views){
		this.titles = titles;
		this.views = views;
	}
	
	String[] titles;
	View[] views;
}
