/*
 * Draws a bar in the selected color one tab wide, slid along with page scrolls, once
 * setIndicatorBounds has given a positive tab width; before that the library's own underline is
 * drawn. Each overridden page event records the scroll position and then passes to the superclass.
 */
package com.dranoria.ui.helper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.viewpagerindicator.UnderlinePageIndicator;

/**
 * ViewPagerIndicator's underline, drawn under the tabs of a TabPageIndicatorEx: once the tab
 * bounds are set, the line is one tab wide and moves by one tab width per page.
 */
public class UnderlinePageIndicatorEx extends UnderlinePageIndicator {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int tabWidth;
	private int tabLeft;
	/**
	 * Page selected when the bounds were taken; onDraw counts its offset from this page.
	 */
	private int boundsPage;
	private int selectedPage;
	private int currentPage;
	private float positionOffset;
	private int scrollState;

	public UnderlinePageIndicatorEx(Context context) {
		super(context);
	}

	public UnderlinePageIndicatorEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Width and left edge of the selected tab, as TabPageIndicatorEx gives them. */
	public void setIndicatorBounds(int width, int left) {
		tabWidth = width;
		tabLeft = left;
		boundsPage = selectedPage;
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		super.setViewPager(viewPager);
		currentPage = selectedPage = viewPager.getCurrentItem();
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		currentPage = position;
		positionOffset = offset;
		super.onPageScrolled(position, offset, offsetPixels);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		super.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageSelected(int position) {
		selectedPage = position;
		// During a swipe onPageScrolled keeps the position instead, so the bar is not snapped
		// ahead mid-swipe.
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			positionOffset = 0;
		}
		super.onPageSelected(position);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (tabWidth <= 0) {
			super.onDraw(canvas);
			return;
		}
		paint.setColor(getSelectedColor());
		// With width 200, left 100, bounds taken on page 1 and a scroll at page 2 offset 0.5, left
		// = 100 + 200 * 1.5 = 400.
		float left = tabLeft + tabWidth * (currentPage + positionOffset - boundsPage);
		canvas.drawRect(left, getPaddingTop(), left + tabWidth, getHeight() - getPaddingBottom(), paint);
	}
}
