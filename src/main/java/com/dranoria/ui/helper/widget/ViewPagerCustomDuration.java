package com.dranoria.ui.helper.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 * ViewPager whose page-change scroll duration can be scaled through setScrollDurationFactor.
 */
public class ViewPagerCustomDuration extends ViewPager {

	private DurationScroller scroller;

	public ViewPagerCustomDuration(Context context) {
		super(context);
		scroller = null;
		postInitViewPager();
	}

	public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = null;
		postInitViewPager();
	}

	// Replaces the pager's private scroller with one whose scroll duration can be scaled.
	private void postInitViewPager() {
		try {
			Class<?> viewpager = ViewPager.class;
			Field scroller = viewpager.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			// Read with get(null): sInterpolator is a static field. Any failed lookup is swallowed
			// and the pager keeps its own scroller.
			Field interpolator = viewpager.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			this.scroller = new DurationScroller(getContext(),
					(Interpolator) interpolator.get(null));
			scroller.set(this, this.scroller);
		} catch (Exception e) {
		}
	}

	public void setScrollDurationFactor(double scrollFactor) {
		scroller.setDurationFactor(scrollFactor);
	}
}
