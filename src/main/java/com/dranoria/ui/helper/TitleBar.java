/*
 * Owns the custom title bar's views and switches them between the normal, search and edit layouts.
 * setTitle runs for each page shown: it sets the name and the menu or back button, ends edit mode
 * and posts attachToPage, which gives the old page onDetachBar and the new one onAttachBar.
 * handleAction starts edit mode for one page, setState updates the count and the select-all
 * choice, and collapse or Done ends it with onRelease. The view calls and the handler's posts
 * belong on the main thread.
 */
package com.dranoria.ui.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.dranoria.MainActivity;
import com.dranoria.ui.titlesearch.TitleSearchFragment;

/**
 * The bar shown as the action bar's custom view. Normal: the menu button on root pages or the back
 * button on pushed ones, the page name, and the title search field in search mode. Expanded (edit
 * mode of a page): Done and the select-all spinner showing "N selected".
 */
public class TitleBar {

	/**
	 * A spinner that reports every choice from its drop-down, also a choice of the item already
	 * shown, and nothing on layout.
	 */
	static class ActionSpinner extends Spinner {
		/**
		 * Called on every setSelection, including calls from code, not only on choices made by the
		 * user.
		 */
		AdapterView.OnItemSelectedListener choiceListener;

		ActionSpinner(Context context) {
			super(context, Spinner.MODE_DROPDOWN);
		}

		@Override
		public void setSelection(int position) {
			super.setSelection(position);
			if (choiceListener != null) {
				// The position is passed as the id as well.
				choiceListener.onItemSelected(this, getSelectedView(), position, position);
			}
		}
	}

	public View view;
	public View selectAllView;

	private final MainActivity activity;
	private final Button menuButton;
	private final ImageButton backButton;
	private final TextView titleText;
	private final EditText searchField;
	private final Button doneButton;
	private final ActionSpinner selectAllSpinner;
	private final SelectAllAdapter selectAllAdapter;

	/**
	 * True from a successful handleAction until collapse.
	 */
	private boolean expanded = false;
	private boolean searchMode = false;
	private boolean rootPage = true;
	/**
	 * The page in edit mode; null outside edit mode.
	 */
	private BaseFragment editedPage;
	/**
	 * The count given to handleAction, which setState compares against.
	 */
	private int itemCount;
	/**
	 * The page that last got onAttachBar, so a page is attached only once while it stays on top.
	 */
	private BaseFragment attachedPage;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Attaches the bar to the page on top once its view exists (the navigator's transaction has
	 * run): the page it leaves gets onDetachBar, the new one onAttachBar.
	 */
	private final Runnable attachToPage = new Runnable() {
		@Override
		public void run() {
			// Nothing is attached while the activity is finishing.
			if (activity.isFinishing()) {
				return;
			}
			// Running pending transactions first makes currentFragment and its view reflect the
			// latest jump.
			activity.getSupportFragmentManager().executePendingTransactions();
			BaseFragment page = activity.fragJumpMgr.currentFragment();
			// With no page, the same page again or a page without a view, nothing happens until
			// the next setTitle posts this again.
			if (page == null || page == attachedPage || page.getView() == null) {
				return;
			}
			if (attachedPage != null) {
				attachedPage.onDetachBar();
			}
			attachedPage = page;
			page.onAttachBar();
		}
	};

	public TitleBar(MainActivity mainActivity) {
		activity = mainActivity;
		LayoutInflater inflater = LayoutInflater.from(activity);
		view = inflater.inflate(R.layout.title_bar, null);
		menuButton = (Button) view.findViewById(R.id.title_menu_button);
		backButton = (ImageButton) view.findViewById(R.id.title_back_button);
		titleText = (TextView) view.findViewById(R.id.title_text);
		searchField = (EditText) view.findViewById(R.id.title_search_field);
		Button clearButton = (Button) view.findViewById(R.id.title_search_clear);
		doneButton = (Button) view.findViewById(R.id.title_done_button);

		menuButton.setOnClickListener(new SlidingMenuToggleListener());
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
		searchField.setOnFocusChangeListener(new FocusHideListener(searchField, activity, clearButton));
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyword is trimmed, and search ignores an empty one, so "  " does nothing.
				search(searchField.getText().toString().trim());
				// Returning true consumes every editor action from the field.
				return true;
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchField.setText("");
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapse();
			}
		});

		// Must be a TextView, because setState casts it to show the count.
		selectAllView = inflater.inflate(R.layout.title_select_all, null);
		selectAllAdapter = new SelectAllAdapter(activity, R.layout.sherlock_spinner_dropdown_item,
				new String[] { "Select all" });
		// An ActionSpinner, so choosing its only item again still toggles.
		selectAllSpinner = new ActionSpinner(activity);
		selectAllSpinner.setId(R.id.title_select_all);
		selectAllSpinner.setAdapter(selectAllAdapter);
		selectAllSpinner.choiceListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Choices are ignored outside edit mode.
				if (editedPage == null) {
					return;
				}
				// From SELECTALL a choice calls deselectAll and the page's onRefresh; from any
				// other mode it calls selectAll and onReset.
				if (selectAllAdapter.getMode() == SelectMode.SELECTALL) {
					selectAllAdapter.deselectAll();
					editedPage.onRefresh();
				} else {
					selectAllAdapter.selectAll();
					editedPage.onReset();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		// Hidden until edit mode; it is added as the last child of the bar's root, which must be a
		// ViewGroup.
		selectAllSpinner.setVisibility(View.GONE);
		((android.view.ViewGroup) view).addView(selectAllSpinner);
	}

	/**
	 * Root pages get the menu button, pushed pages the back button. Another page ends edit mode,
	 * and the bar attaches to the page on top.
	 */
	public void setTitle(String title, boolean isRoot) {
		if (expanded) {
			collapse();
		}
		// Removing a pending post first means several setTitle calls in a row attach once, to
		// whatever page is on top when the post runs.
		handler.removeCallbacks(attachToPage);
		handler.post(attachToPage);
		titleText.setText(title == null ? "" : title);
		// Kept so showEditViews restores the right button when edit mode ends.
		rootPage = isRoot;
		menuButton.setVisibility(isRoot ? View.VISIBLE : View.GONE);
		backButton.setVisibility(isRoot ? View.GONE : View.VISIBLE);
	}

	public boolean isSearchMode() {
		return searchMode;
	}

	public void enterSearchMode() {
		searchMode = true;
		titleText.setVisibility(View.GONE);
		searchField.setVisibility(View.VISIBLE);
		searchField.requestFocus();
	}

	public void exitSearchMode() {
		searchMode = false;
		searchField.clearFocus();
		searchField.setVisibility(View.GONE);
		// The title stays hidden while edit mode is still on.
		titleText.setVisibility(expanded ? View.GONE : View.VISIBLE);
	}

	/**
	 * Runs the keyword on the title search page: a page already on top searches again, otherwise
	 * its view starts the search when it is shown.
	 */
	void search(String keyword) {
		if (keyword.length() == 0) {
			return;
		}
		TitleSearchFragment page = activity.titleSearchFragment;
		boolean onTop = activity.fragJumpMgr.currentFragment() == page && page.getView() != null;
		// The keyword is set before jumpTo, so the page has it in both cases.
		page.setKeyword(keyword);
		activity.fragJumpMgr.jumpTo(page, onTop ? FragmentType.TitleSearchFragment : FragmentType.NullCommend);
	}

	/**
	 * Starts edit mode for the page, which has count items to select. Refused while already in
	 * edit mode.
	 */
	public boolean handleAction(BaseFragment current, int count) {
		if (expanded || current == null) {
			return false;
		}
		expanded = true;
		editedPage = current;
		itemCount = count;
		// Edit mode always starts by offering "Select all".
		selectAllAdapter.selectAll();
		showEditViews(true);
		return true;
	}

	/**
	 * Shows "N selected"; once all items are selected, the spinner offers "Deselect all".
	 */
	public void setState(int selectedCount) {
		((TextView) selectAllView).setText(selectedCount + " selected");
		// With itemCount 5, selecting 5 offers deselect and selecting 4 offers select all; with
		// zero items it never switches to deselect.
		if (itemCount > 0 && selectedCount >= itemCount) {
			selectAllAdapter.deselectAll();
		} else {
			selectAllAdapter.selectAll();
		}
	}

	/**
	 * Returns a boxed Boolean; the three aliases below unbox it.
	 */
	public Boolean isExpanded() {
		return expanded;
	}

	public boolean isEditing() {
		return isExpanded();
	}

	public boolean isEditMode() {
		return isExpanded();
	}

	public boolean isSelectMode() {
		return isExpanded();
	}

	/**
	 * Leaves edit mode: the page drops its selection and the options menu is built anew.
	 */
	public void collapse() {
		if (!expanded) {
			return;
		}
		expanded = false;
		// editedPage is cleared before onRelease, so a call back into the bar from the page
		// already sees edit mode as over.
		BaseFragment page = editedPage;
		editedPage = null;
		showEditViews(false);
		page.onRelease();
		activity.invalidateOptionsMenu();
	}

	private void showEditViews(boolean edit) {
		int normal = edit ? View.GONE : View.VISIBLE;
		// For example, a pushed page in normal mode shows the back button and hides the menu
		// button; edit mode hides both.
		menuButton.setVisibility(edit || !rootPage ? View.GONE : View.VISIBLE);
		backButton.setVisibility(edit || rootPage ? View.GONE : View.VISIBLE);
		titleText.setVisibility(edit || searchMode ? View.GONE : View.VISIBLE);
		// The search field shows only in search mode when not editing.
		searchField.setVisibility(searchMode ? normal : View.GONE);
		// The hidden clear button gives its room to "N selected" while editing.
		view.findViewById(R.id.title_search_clear).setVisibility(edit ? View.GONE : View.INVISIBLE);
		doneButton.setVisibility(edit ? View.VISIBLE : View.GONE);
		selectAllSpinner.setVisibility(edit ? View.VISIBLE : View.GONE);
	}

	/**
	 * The page's sub-menu: an icon button whose drop-down lists items; a choice calls
	 * onTitleChanged with its text.
	 */
	public View subMenuView(final BaseFragment page, final String[] items, int iconId) {
		ImageSpinnerAdapter adapter = new ImageSpinnerAdapter(activity, R.layout.sherlock_spinner_dropdown_item, items);
		int size = activity.getResources().getDimensionPixelSize(R.dimen.title_bar_button_size);
		// Passes one eighth of the button size and the full size, so a 48 px button gives 6 and
		// 48.
		adapter.configureIcon(iconId, size / 8, size);
		ActionSpinner spinner = new ActionSpinner(activity);
		spinner.setId(R.id.title_sub_menu);
		spinner.setAdapter(adapter);
		spinner.choiceListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Passes the chosen item's text, and the page decides what it means.
				page.onTitleChanged(items[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		// The caller places the spinner; it has its own id, title_sub_menu.
		return spinner;
	}
}
