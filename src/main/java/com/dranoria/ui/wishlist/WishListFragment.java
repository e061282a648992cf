/*
 * Lists every wish list from WishlistManager and acts on a tap in one of two ways. When
 * addingToList is set, it adds pendingItems to the tapped list and goes back. Otherwise it opens
 * the tapped list in a WishListDetailFragment. After a long click, SELECT mode lets taps toggle
 * flags in selectedMap. selectedCount then decides the menu id, and the "Delete" and "Rename"
 * actions act on the flagged indexes. Renames change the Wishlist name in place and call
 * DataSaver.save. The wishLists snapshot is re-read after deletes, renames and onPrepare, so the
 * indexes in selectedMap always refer to the current order.
 */
package com.dranoria.ui.wishlist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ihandysoft.barcode.R;
import com.tormerio.analytics.HSAnalytics;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.image.DataSaver;
import com.dranoria.ui.helper.BackgroundHelper;
import com.dranoria.ui.helper.FocusHideListener;
import com.dranoria.wishlist.Wishlist;
import com.dranoria.wishlist.WishlistManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class WishListFragment extends BaseFragment {
	private ListView listView = null;
	private View rootView = null;
	/**
	 * DataSaver.load runs when the fragment object is built, before onCreateView reads
	 * WishlistManager's lists.
	 */
	public WishListFragment() {
		DataSaver.load();
	}

	@Override
	public String getPageName() {
		return "Wish List";
	}
	
	/**
	 * i must be the list's index in WishlistManager.getWishlists(), because the detail fragment
	 * reloads its items by that index. The Wishlist object supplies its page title.
	 */
	public void openWishList(Wishlist wishlist, int i) {
		WishListDetailFragment fragment = new WishListDetailFragment();
		fragment.setPosition(i);
		fragment.setWishList(wishlist);
		((MainActivity)getActivity()).fragJumpMgr.jumpTo(fragment);
	}

	ArrayList<Wishlist> wishLists;
	/**
	 * Products to add to the next tapped list while addingToList is true.
	 */
	Vector pendingItems;
	int selectedCount = 0;
	@SuppressLint("UseSparseArrays")
	Map<Integer, Boolean> selectedMap = new HashMap();
	WishListMode mode = WishListMode.COMMON;
	EditText nameInput;

	@Override
	@SuppressLint("InlinedApi")
	public void onSearch(String name) {
		// Delete gathers the indexes flagged true, e.g. {0:false, 1:true} gives [1] for
		// removeWishlists. It then re-reads the lists, zeroes the count, clears the flags and
		// collapses the title bar.
		if(name.equals("Delete")){	
			Set ids = selectedMap.keySet();
			if(ids.size() == 0)
				return;
			Iterator itr = ids.iterator();
			ArrayList index = new ArrayList();
			while(itr.hasNext()){
				int id = (Integer) itr.next();
				if((Boolean) selectedMap.get(id)){
					index.add(id);
					Log.d("MMM", "The delete id is"+id);
				}
			}
			Log.d("MMM", "The delete id SIZE is"+index.size());
			WishlistManager.removeWishlists(index);
			wishLists = WishlistManager.getWishlists();
			selectedCount = 0;
			setTitleBarState(selectedCount);
			selectedMap.clear();
			collapseTitleBar();
			adapter.notifyDataSetChanged();
			return;
		}
		else if(name.equals("Rename")){
			// Rename needs at least one key, but a key may hold only false, in which case the
			// dialog opens with an empty name.
			if(selectedMap.size() == 0)
				return;
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.create_wishlist_dialog, null);
			nameInput = (EditText) layout.findViewById(R.id.Create_New_Wishlist);
			nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

			int id = -1;
			// Picks the lowest index flagged true, checking every list's index (a row not yet drawn has no key).
			for(int i = 0; i < wishLists.size(); i++){
				if(Boolean.TRUE.equals(selectedMap.get(i))){
					id = i;
					break;
				}
			}
			// Prefills the lowest selected list's current name.
			if(id != -1){
				nameInput.setText(((Wishlist) wishLists.get(id)).name);
			}
			FocusHideListener focusListener = new FocusHideListener(nameInput, getActivity());
			nameInput.setOnFocusChangeListener(focusListener);
			// Puts the cursor after the prefilled name, so typing adds to it instead of replacing
			// it.
			CharSequence text = nameInput.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			// Below ICS the dialog's button order is reversed, so the positive and negative roles
			// are swapped there to keep OK and Cancel in the same places on both.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				builder.setTitle("Rename Wish List")
				.setView(layout)
				.setPositiveButton(
						"Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								selectedCount = 0;
								setTitleBarState(selectedCount);
								((MainActivity)getActivity()).invalidateOptionsMenu();
								adapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(
						"OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// OK searches again at click time for the lowest index flagged
								// true, renames that list and saves. If nothing is flagged,
								// nothing is renamed. The flags and SELECT mode stay, and only the
								// count drops to 0.
								int id = -1;
								for(int i = 0; i < wishLists.size(); i++){
									if(Boolean.TRUE.equals(selectedMap.get(i))){
										id = i;
										break;
									}
								}
								
								if(id != -1){
									((Wishlist) wishLists.get(id)).name = nameInput.getText().toString();
									DataSaver.save();
								}
								dialog.dismiss();
								selectedCount = 0;
								setTitleBarState(selectedCount);
								((MainActivity)getActivity()).invalidateOptionsMenu();
								wishLists = WishlistManager.getWishlists();
								adapter.notifyDataSetChanged();
							}
						});
			} else {
				builder.setTitle("Rename Wish List")
				.setView(layout)
				.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								int id = -1;
								for(int i = 0; i < wishLists.size(); i++){
									if(Boolean.TRUE.equals(selectedMap.get(i))){
										id = i;
										break;
									}
								}
								
								if(id != -1){
									((Wishlist) wishLists.get(id)).name = nameInput.getText().toString();
									DataSaver.save();
								}
								dialog.dismiss();
								selectedCount = 0;
								setTitleBarState(selectedCount);
								((MainActivity)getActivity()).invalidateOptionsMenu();
								wishLists = WishlistManager.getWishlists();
								adapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(
						"Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel resets the count and menu the same way but leaves every
								// name unchanged.
								dialog.dismiss();
								selectedCount = 0;
								setTitleBarState(selectedCount);
								((MainActivity)getActivity()).invalidateOptionsMenu();
								adapter.notifyDataSetChanged();
							}
						});
			}

			// Kept in a field so refreshUi can dismiss it. The dialog opens at the top of the
			// screen with the soft keyboard shown.
			renameDialog = builder.create();
			renameDialog.getWindow().setGravity(Gravity.TOP);
			renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			renameDialog.show();

			return;
		}
		else{
			return;
		}
	}

	public void setPendingItems(Vector vector) {
		pendingItems = vector;
	}

	/**
	 * Set together with setPendingItems. It is cleared after a single add, so only one tap adds
	 * the pending items.
	 */
	public boolean addingToList = false;
	public void setAddingToList(boolean adding) {
		addingToList = adding;
	}

	@Override
	public int getMenuId() {
		// Example: in SELECT mode, exactly one selected list gives menu 2 and any other count, 0
		// included, gives 1. Outside SELECT the menu is 0.
		if (mode == WishListMode.SELECT) {
			if (selectedCount == 1) {
				return 2;
			} else {
				return 1;
			}

		} else {
			return 0;
		}
	}

	@Override
	public int[] getIconIds() {
		return new int[] { R.drawable.navigationbar_delete_button,R.drawable.navigationbar_rewrite_button };
	}

	@Override
	public String[] getActions() {
		// Matches getIconIds by index: "Delete" with the delete icon and "Rename" with the rewrite
		// icon.
		return new String[] { "Delete", "Rename" };
	}

	WishListAdapter adapter = null;

	@Override
	public void onPrepare() {
		super.onPrepare();
		// Refreshes the snapshot each time the page is shown. The adapter is null until
		// onCreateView has run.
		wishLists = WishlistManager.getWishlists();
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		
	}

	@Override
	public void onRelease() {
		// Leaves SELECT mode and clears flags and count, which assumes the adapter has already
		// been created.
		mode = WishListMode.COMMON;
		selectedMap.clear();
		adapter.notifyDataSetChanged();
		selectedCount = 0;
	}

	@Override
	public void onRefresh() {
		// Select all: flags each list index and sets the count to the number of lists.
		for (int i = 0; i < wishLists.size(); i++) {
			selectedMap.put(i, true);
		}
		selectedCount = wishLists.size();
		setTitleBarState(selectedCount);
		((MainActivity)getActivity()).invalidateOptionsMenu();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onReset() {
		// Clear all writes false for each index, so tap toggles still find a key.
		for (int i = 0; i < wishLists.size(); i++) {
			selectedMap.put(i, false);
		}
		selectedCount = 0;
		adapter.notifyDataSetChanged();
		setTitleBarState(selectedCount);
		((MainActivity)getActivity()).invalidateOptionsMenu();
	}

	DisplayImageOptions imageOptions;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView =inflater.inflate(R.layout.wishlist_ui_first, container,
				false);
		listView = (ListView) rootView.findViewById(R.id.wishlistview);
		listView.setCacheColorHint(0);
		// Missing or failed images show the default picture, with a memory cache only.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.history_noimage_defaultimage)
		.showImageOnFail(R.drawable.history_noimage_defaultimage)
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.build();
		setupList();
		// Logs the number of wish lists as text under "Count" when the view is created.
		Map<String, String> map = new HashMap<String, String>();
		map.put("Count", "" + WishlistManager.wishlists.size());
		HSAnalytics.getInstance().logEvent("WishList_Item_Count", map);
		return rootView;
	}
	
	AlertDialog renameDialog  = null;
	RelativeLayout overlayLayout = null;
	Button footerButton = null;
	@Override
	public void refreshUi() {
		super.refreshUi();
		// Closes any rename dialog left open before BackgroundHelper.release runs.
		if(renameDialog!=null)
			renameDialog.dismiss();
		BackgroundHelper.release();

	}

	public void setupList() {
		// Starts with no flags, so a recreated view does not carry over an old selection.
		selectedMap.clear();
		wishLists = WishlistManager.getWishlists();
		adapter = new WishListAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View arg1, int position,
					long arg3) {
				if (mode == WishListMode.COMMON) {
					// Position 0 is not a wish list, so position 1 maps to list 0.
					int i = position - 1;
					if (addingToList) {
						// Adds the pending products to list i, clears the adding flag, shows a
						// toast and pops back to the previous fragment.
						WishlistManager.addProducts(i, pendingItems);
						addingToList = false;
						Toast.makeText(AppUtils.appContext, "Wish List Added",
								Toast.LENGTH_SHORT).show();
						((MainActivity)getActivity()).fragJumpMgr.popFragment();
					} else {
						openWishList((Wishlist) wishLists.get(i), i);
					}
				} else {
					// Toggles the flag at the tapped position and moves the count by one. The
					// Boolean cast assumes the key was already written.
					if (!(Boolean) selectedMap.get(position)) {
						selectedMap.put(position, true);
						selectedCount += 1;
						setTitleBarState(selectedCount);
						((MainActivity)getActivity()).invalidateOptionsMenu();
					} else {
						selectedMap.put(position, false);
						selectedCount -= 1;
						setTitleBarState(selectedCount);
						((MainActivity)getActivity()).invalidateOptionsMenu();
					}
					adapter.notifyDataSetChanged();
					
				}
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View v,
					int position, long id) {
				// Only the first long click enters SELECT. It clears old flags, flags position-1,
				// passes the list count to onTitleBarAction and raises the count. Returning true
				// consumes the long click, so it is not also handled as a tap.
				if (mode != WishListMode.SELECT) {
					adapter.notifyDataSetChanged();
					selectedMap.clear();
					mode = WishListMode.SELECT;
					selectedMap.put(position - 1, true);
					onTitleBarAction(wishLists.size());
					selectedCount += 1;
					setTitleBarState(selectedCount);
					((MainActivity)getActivity()).invalidateOptionsMenu();
					adapter.notifyDataSetChanged();
					return true;
				}
				return true;
			}
		});
	}

}
