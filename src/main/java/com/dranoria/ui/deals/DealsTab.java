/*
 * Lists the four deals tabs: today's deal, store, category and saved.
 */
package com.dranoria.ui.deals;

enum DealsTab {

	TodayDeal,Store,Category,Saved
	
}
