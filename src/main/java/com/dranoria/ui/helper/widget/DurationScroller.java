/*
 * A Scroller that multiplies the duration of every startScroll call by a settable factor, which
 * starts at 1.0.
 */
package com.dranoria.ui.helper.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller 
{
	private double durationFactor;
	
	public DurationScroller(Context context, Interpolator interpolator) 
	{
		super(context, interpolator);
		durationFactor = 1.0;
	}
	
	public void setDurationFactor(double factor)
	{
		durationFactor = factor;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) 
	{
		// The int cast truncates the product: a factor of 2.0 turns 250 ms into 500 ms, and 0.5
		// turns 251 ms into 125 ms.
		super.startScroll(startX, startY, dx, dy, (int)(duration * durationFactor));
	}
}
