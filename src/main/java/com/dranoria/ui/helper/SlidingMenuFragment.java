/*
 * Lists fixed entries in the drawer. A tap closes the drawer, then starts the scanner, opens title
 * search or jumps to the matching root page held by MainActivity, and then refreshes the
 * highlight. The order of ENTRIES and the order of the pages array in pageOf must match, because
 * one entry index selects from both.
 */
package com.dranoria.ui.helper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.dranoria.MainActivity;
import com.dranoria.zxingscan.camera.ScanActivity;

/**
 * The menu page in the drawer. Its entries open the scanner, the title search field and each root
 * page; the entry of the page on top is highlighted when it is a root page.
 */
public class SlidingMenuFragment extends Fragment {

	/**
	 * open handles indexes 0 and 1 itself, and pageOf maps indexes 2 to 8 to pages in this same
	 * order.
	 */
	static final String[] ENTRIES = { "Scan", "Search", "Home", "History", "Wish Lists", "Deals", "Popular",
			"QR Code Creator", "Settings" };

	ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (ListView) inflater.inflate(R.layout.sliding_menu, container, false);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.sliding_menu_item, ENTRIES));
		// Single choice lets setItemChecked keep exactly one entry highlighted.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(position);
			}
		});
		refresh();
		return listView;
	}

	private MainActivity main() {
		return (MainActivity) getActivity();
	}

	/**
	 * The root page of each entry, null for Scan and Search.
	 */
	private BaseFragment pageOf(int entry) {
		MainActivity activity = main();
		// Read from the activity on each call, so if the activity replaces a page object, the new
		// one is still matched.
		BaseFragment[] pages = { null, null, activity.homeFragment, activity.history_fragment,
				activity.wishListFragment, activity.dealsFragment, activity.popularFragment,
				activity.qr_ge_fragment, activity.settingsFragment };
		return pages[entry];
	}

	void open(int entry) {
		MainActivity activity = main();
		closeMenu();
		if (entry == 0) {
			activity.startActivity(new Intent(activity, ScanActivity.class));
		} else if (entry == 1) {
			activity.titleBar.enterSearchMode();
		} else {
			// Leaves search mode so the chosen page's title shows in place of the search field.
			if (activity.titleBar.isSearchMode()) {
				activity.titleBar.exitSearchMode();
			}
			activity.fragJumpMgr.jumpTo(pageOf(entry));
		}
		refresh();
	}

	/**
	 * Highlights the entry of the page on top, if it is a root page. Posted, so a call
	 * made just before a navigation sees its result.
	 */
	public void refresh() {
		if (listView == null) {
			return;
		}
		listView.post(new Runnable() {
			@Override
			public void run() {
				// The posted runnable can run after the fragment is detached, when it has no
				// activity.
				if (getActivity() == null) {
					return;
				}
				BaseFragment current = main().fragJumpMgr.currentFragment();
				int selected = ListView.INVALID_POSITION;
				// Starts at 2 because Scan and Search map to null, which would otherwise match a
				// null current fragment.
				for (int i = 2; i < ENTRIES.length; i++) {
					if (pageOf(i) == current) {
						selected = i;
					}
				}
				if (selected == ListView.INVALID_POSITION) {
					listView.clearChoices();
					// requestLayout makes the cleared highlight show on the rows.
					listView.requestLayout();
				} else {
					listView.setItemChecked(selected, true);
				}
			}
		});
	}

	public void refreshMenu() {
		refresh();
	}

	public void updateSelection() {
		refresh();
	}

	public void resetSelection() {
		// Clears at once instead of posting, unlike refresh.
		if (listView != null) {
			listView.clearChoices();
			listView.requestLayout();
		}
	}

	public void closeMenu() {
		main().closeSlidingMenu();
	}
}
