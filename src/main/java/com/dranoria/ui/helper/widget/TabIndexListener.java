/*
 * A callback that is told the page index of a selected tab.
 */
package com.dranoria.ui.helper.widget;

public interface TabIndexListener
{
	public void onTabSelected(int pageIndex);
}
