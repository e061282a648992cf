/*
 * A tab label that uses the indicator's tab style and caps its width at the owning indicator's
 * maxTabWidth. It does this by measuring a second time when the first pass is too wide; a
 * maxTabWidth of zero or less means no cap.
 */
package com.dranoria.ui.helper.widget;

import android.content.Context;
import android.widget.TextView;

import com.ihandysoft.barcode.R;

class TabView extends TextView {

	final TabPageIndicatorEx owner;

	public TabView(TabPageIndicatorEx indicator, Context context) {
		super(context, null, R.attr.vpiTabPageIndicatorStyle);
		owner = indicator;
	}

	int tabIndex;

	public int getTabIndex() {
		return tabIndex;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Re-measure if we went beyond our maximum size.
		if (owner.maxTabWidth > 0 && getMeasuredWidth() > owner.maxTabWidth) {
			// Only the width is forced, to EXACTLY maxTabWidth, while the original height spec is
			// reused, so the height is measured again under the narrower width.
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(owner.maxTabWidth,
							MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}
}
