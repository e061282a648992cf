/*
 * Shows one clickable text tab per page of a bound ViewPager in a horizontally scrolling strip,
 * and keeps the selection and scroll position in step with the pager. setViewPager must come
 * first: it makes this view the pager's page listener and builds the tabs through
 * notifyDataSetChanged, and setCurrentItem throws until a pager is bound. Page events arrive here,
 * update selectedIndex and the tabs' selected states, then pass on to the optional listener. The
 * typeface and text color are kept in fields so tabs rebuilt later get them too.
 */
package com.dranoria.ui.helper.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.viewpagerindicator.PageIndicator;

/**
 * ViewPagerIndicator's tab strip with TabView cells, a settable typeface and text color, and the
 * selected tab's bounds for UnderlinePageIndicatorEx.
 */
public class TabPageIndicatorEx extends HorizontalScrollView implements PageIndicator {

	/** Widest a tab may be, -1 for no limit; read by TabView. */
	int maxTabWidth = -1;

	/**
	 * Single row holding the tabs; child i is the tab for page i, which getChildAt(selectedIndex)
	 * relies on.
	 */
	private final LinearLayout tabLayout;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int selectedIndex;
	private Typeface typeface;
	/**
	 * Integer rather than int so null can mean no color was set, leaving new tabs with their
	 * default color.
	 */
	private Integer textColor;

	private final OnClickListener tabClickListener = new OnClickListener() {
		public void onClick(View view) {
			// Only changes the pager's page; the tab selection follows when the pager reports
			// onPageSelected back to this indicator.
			viewPager.setCurrentItem(((TabView) view).getTabIndex());
		}
	};

	public TabPageIndicatorEx(Context context) {
		this(context, null);
	}

	public TabPageIndicatorEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new LinearLayout(context);
		// The row is as wide as its tabs and as tall as this view, so the strip scrolls when the
		// tabs are wider than it.
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setTypeFace(Typeface typeface) {
		this.typeface = typeface;
		// Applies to existing tabs at once; tabs built later pick it up in notifyDataSetChanged.
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			((TabView) tabLayout.getChildAt(i)).setTypeface(typeface);
		}
	}

	public void setTypeFaceColor(int color) {
		textColor = color;
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			((TabView) tabLayout.getChildAt(i)).setTextColor(color);
		}
	}

	/** Width of the selected tab. */
	public int getTabWidth() {
		View tab = tabLayout.getChildAt(selectedIndex);
		return tab == null ? 0 : tab.getWidth();
	}

	/** Left edge of the selected tab, in this indicator's coordinates. */
	public int getTabLeft() {
		View tab = tabLayout.getChildAt(selectedIndex);
		// Subtracts the scroll offset so the value is where the tab shows: a tab at 300 in a strip
		// scrolled by 120 gives 180, plus the row's own left.
		return tab == null ? 0 : tabLayout.getLeft() + tab.getLeft() - getScrollX();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an exact width the row is stretched to the viewport, so the weighted tabs share any
		// spare width.
		setFillViewport(widthMode == MeasureSpec.EXACTLY);
		final int childCount = tabLayout.getChildCount();
		if (childCount > 1 && widthMode != MeasureSpec.UNSPECIFIED) {
			// Caps each tab before the children are measured: with 3 or more tabs at 0.4 of the
			// width, 400 px of 1000; with exactly 2 tabs at half, 500 px.
			maxTabWidth = childCount > 2 ? (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f)
					: MeasureSpec.getSize(widthMeasureSpec) / 2;
		} else {
			maxTabWidth = -1;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Checked first because notifyDataSetChanged reads the adapter without a null check.
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		viewPager = view;
		// Replaces the pager's previous listener; outside code hears page events only through
		// setOnPageChangeListener.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			TabView tab = new TabView(this, getContext());
			tab.tabIndex = i;
			tab.setFocusable(true);
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(tabClickListener);
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			if (typeface != null) {
				tab.setTypeface(typeface);
			}
			if (textColor != null) {
				tab.setTextColor(textColor);
			}
			// Each tab is as wide as its label, and the room left over is shared out, so labels keep
			// to one line.
			tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		// With 5 tabs and index 7 the selection becomes 4; with no tabs it becomes 0 and no tab is
		// selected or scrolled to.
		if (selectedIndex >= count) {
			selectedIndex = Math.max(count - 1, 0);
		}
		setCurrentItem(selectedIndex);
		requestLayout();
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		selectedIndex = item;
		viewPager.setCurrentItem(item);
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			tabLayout.getChildAt(i).setSelected(i == item);
		}
		final View tab = tabLayout.getChildAt(item);
		if (tab != null) {
			// Posted so the scroll runs after layout, when the tab's left and width are known.
			post(new Runnable() {
				public void run() {
					// Centers the tab: a 200 px tab at left 900 in a 600 px strip scrolls to 900 -
					// 200 = 700.
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			});
		}
	}

	/**
	 * Page events reach the listener through this indicator. Registering again on the pager keeps
	 * the tabs following swipes after another indicator has been bound to the same pager.
	 */
	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(this);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Updates the tabs before the outside listener sees the change.
		setCurrentItem(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}
}
