/*
 * Controls which fragment fills the main container of the current MainActivity, keeping its own
 * list of shown fragments beside the FragmentManager back stack. The jumpTo calls pass a fragment
 * to showFragment, which either resets navigation to a root fragment or pushes the fragment on
 * top. popFragment and removeTopFragment take the top off, skip any scan page this uncovers, and
 * prepare the new top. After each change the title bar and options menu are refreshed from the top
 * of the list.
 */
package com.dranoria.ui.helper;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.dranoria.MainActivity;
import com.dranoria.ui.deals.DealsFragment;
import com.dranoria.ui.detail.ProductDetailFragment;
import com.dranoria.ui.scan.ScanFragment;
import com.dranoria.ui.titlesearch.TitleSearchFragment;
import com.dranoria.ui.wishlist.WishListFragment;

import java.util.ArrayList;

public class FragmentNavigator {

	
	/**
	 * Raw list of BaseFragment, oldest first, whose last element is the visible fragment; only the
	 * root path clears it, and the pop paths never shrink it below one entry.
	 */
	private ArrayList fragmentStack;

	public FragmentNavigator() {
		fragmentStack = new ArrayList();
	}

	private void showFragment(BaseFragment fragment, boolean animation) {
		// Nothing happens when the fragment has the same class as the current one, so choosing the
		// same screen twice is a no-op; detail and result pages are exempt and may stack on their
		// own kind.
		if (currentFragment() == null
				|| fragment.getClass() != currentFragment().getClass()
				|| fragment instanceof ProductDetailFragment
				|| fragment instanceof ResultFragment) {
			if((currentFragment()!=null)&&currentFragment() instanceof ResultFragment)
			{
				((ResultFragment)currentFragment()).hideMap();
			}
			Logger.logDebug("DDD", "jump return");
			Logger.logDebug("DDD","fragment stack size:"+fragmentStack.size());
			((MainActivity)AppUtils.currentActivity).titleBar.setTitle(fragment.getPageName(),isRootFragment(fragment));
			// Going to any page other than title search ends the title bar's search mode.
			if(((MainActivity)AppUtils.currentActivity).titleBar.isSearchMode()&&(!(fragment instanceof TitleSearchFragment)))
			{
				((MainActivity)AppUtils.currentActivity).titleBar.exitSearchMode();
			}
			FragmentManager fm = ((MainActivity)AppUtils.currentActivity).getSupportFragmentManager();
			// A root fragment resets navigation: each back stack entry is popped, the fragment
			// replaces the container's content, and the list becomes just this fragment.
			if (isRootFragment(fragment)) {
				int stackCount = fm.getBackStackEntryCount();
				Logger.logDebug("OUTPUT", "pop stack count:"+stackCount);
				for (int i=0;i<stackCount;i++)
				{
					FragmentTransaction ft = fm.beginTransaction();
					fm.popBackStack();
					ft.commit();
				}
				hideFragment(fragment);
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.main_f_layout, fragment);
				ft.commit();
				fragmentStack.clear();
				fragmentStack.add(fragment);
				((MainActivity)AppUtils.currentActivity).invalidateOptionsMenu();
				fragment.onShow();
			} else {
				// Other fragments are added over the current one with a back stack entry, so back
				// returns to the page beneath; detail and result pages get no zoom animation.
				Logger.logDebug("OUTPUT","not root fragment");
				hideFragment(fragment);
				FragmentTransaction ft = fm.beginTransaction();
				if(!(fragment instanceof ProductDetailFragment)&&!(fragment instanceof ResultFragment))
				{
					ft.setCustomAnimations(R.anim.fragment_zoom_in,
							R.anim.fragment_zoom_out,
							R.anim.fragment_zoom_in,
							R.anim.fragment_zoom_out);
				}
				ft.add(R.id.main_f_layout, fragment);
				ft.addToBackStack(null);
				fragmentStack.add(fragment);
				ft.commit();
				fm.executePendingTransactions();
				((MainActivity)AppUtils.currentActivity).invalidateOptionsMenu();
				fragment.onShow();
			}
		}
	}

	/**
	 * Acts only on a fragment that is already added. It is removed, so that the add or replace
	 * that follows shows it again.
	 */
	private void hideFragment(BaseFragment fragment) {
		if (fragment.isAdded()) {
			FragmentManager fm = ((MainActivity)AppUtils.currentActivity)
					.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commit();
			fm.executePendingTransactions();
		}
	}

	/**
	 * Drops a scan page uncovered after a pop, so going back skips over the scanner. A scan page
	 * at the bottom stays, as the list keeps at least one fragment.
	 */
	private void popScanFragment()
	{
		if((fragmentStack.size()>1)&&(currentFragment() instanceof ScanFragment))
		{
			fragmentStack.remove(fragmentStack.size()-1);

			FragmentManager fm = ((MainActivity)AppUtils.currentActivity).getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			fm.popBackStack();
			ft.commit();
		}
	}

	/**
	 * Example: with [Home, Scan, Detail], Detail gets onHide, one back stack entry is popped and
	 * Detail is dropped, leaving [Home, Scan]; popScanFragment then drops Scan and pops again, so
	 * Home gets onPrepare and its title. With a single entry nothing is hidden or removed, but the
	 * back stack is still popped and the title refreshed.
	 */
	public void popFragment() {
		Logger.logDebug("OUTPUT","fragment poped.fragment stack size:"+(fragmentStack.size()-1));
		if(fragmentStack.size()>1)
			((BaseFragment)fragmentStack.get(fragmentStack.size()-1)).onHide();
		FragmentManager fm = ((MainActivity)AppUtils.currentActivity).getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		fm.popBackStack();
		ft.commit();
		if ((fragmentStack.size() > 1))
		{
			fragmentStack.remove(fragmentStack.size() - 1);
		}
		popScanFragment();
		if(fragmentStack.size()>=1)
		{
			BaseFragment currentFragment = (BaseFragment)fragmentStack.get(fragmentStack
					.size() - 1);
			currentFragment.onPrepare();
		}

		Logger.logDebug("OUTPUT", "changing title:"+currentFragment().getPageName());
		((MainActivity)AppUtils.currentActivity).titleBar.setTitle(currentFragment().getPageName(),
				isRootFragment(currentFragment()));
		((MainActivity)AppUtils.currentActivity).invalidateOptionsMenu();
	}

	/**
	 * The fragment receives NullCommend through onItemSelected before it is shown; the
	 * two-argument form passes the caller's command instead.
	 */
	public void jumpTo(BaseFragment fragment) {
        fragment.onItemSelected(FragmentType.NullCommend);
		showFragment(fragment, false);
	}

	public void jumpTo(BaseFragment fragment, FragmentType command) {
        fragment.onItemSelected(command);
		showFragment(fragment, false);
	}

    /**
     * For any type the current fragment first refreshes its UI, and only DealsFragment then acts.
     * If Deals is already on top its hot tab is shown in place; otherwise the activity's
     * dealsFragment, created if absent, is flagged to open on the hot tab, the sliding menu is
     * refreshed and the fragment is shown.
     */
    public void jumpTo(FragmentType type)
    {
        BaseFragment fragment = currentFragment();
        if(fragment != null)
        {
            fragment.refreshUi();
        }

        if (type == FragmentType.DealsFragment)
        {
                if(fragment != null && fragment instanceof DealsFragment)
                {
                    ((DealsFragment)fragment).showHotTab();
                }else if(((MainActivity)AppUtils.currentActivity).dealsFragment != null)
                {
                    ((MainActivity)AppUtils.currentActivity).dealsFragment.jumpToHot = true;
                    ((MainActivity)AppUtils.currentActivity).slidingMenuFragment.refreshMenu();
                    this.jumpTo(((MainActivity)AppUtils.currentActivity).dealsFragment);
                }else
                {
                    ((MainActivity)AppUtils.currentActivity).dealsFragment = new DealsFragment();
                    ((MainActivity)AppUtils.currentActivity).dealsFragment.jumpToHot = true;
                    ((MainActivity)AppUtils.currentActivity).slidingMenuFragment.refreshMenu();
                    this.jumpTo(((MainActivity)AppUtils.currentActivity).dealsFragment);
                }
        }
    }

    /**
     * Works like popFragment, except that the top entry is dropped only from the list and not from
     * the FragmentManager back stack; popScanFragment may still pop one back stack entry for an
     * uncovered scan page.
     */
    public void removeTopFragment(){
        if(fragmentStack.size()>1)
            ((BaseFragment)fragmentStack.get(fragmentStack.size()-1)).onHide();
        if ((fragmentStack.size() > 1)) {
            fragmentStack.remove(fragmentStack.size() - 1);
        }
        popScanFragment();
        if(fragmentStack.size()>=1)
        {
            BaseFragment currentFragment = (BaseFragment)fragmentStack.get(fragmentStack
                    .size() - 1);
            currentFragment.onPrepare();
        }

        Logger.logDebug("OUTPUT", "changing title:"+currentFragment().getPageName());
        ((MainActivity)AppUtils.currentActivity).titleBar.setTitle(currentFragment().getPageName(),
                isRootFragment(currentFragment()));
        ((MainActivity)AppUtils.currentActivity).invalidateOptionsMenu();
    }

	/**
	 * A fragment is root when it is the same instance as an entry in the activity's rootFragment
	 * list; a WishListFragment in addingToList mode is never root, so it is pushed over the
	 * current page instead of resetting navigation.
	 */
	public boolean isRootFragment(BaseFragment fragment) {
		if(fragment instanceof WishListFragment&&((WishListFragment)fragment).addingToList)
		{
			return false;
		}
		else
		{
			boolean isRoot = false;
			for (int i = 0; i < ((MainActivity)AppUtils.currentActivity).rootFragment.size(); i++) {
				if (fragment == ((MainActivity)AppUtils.currentActivity).rootFragment
						.get(i)) {
					isRoot=true;
					break;
				}
			}
			return isRoot;
		}
	}

    public BaseFragment currentFragment(){
        BaseFragment fragment = null;
        if (fragmentStack.size() > 0) {
            fragment = (BaseFragment) fragmentStack
                    .get(fragmentStack.size() - 1);
        }
        return fragment;

    }
}
