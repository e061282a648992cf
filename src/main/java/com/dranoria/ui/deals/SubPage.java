/*
 * Sub-pages of the deals section: hot, store, category and saved.
 */
package com.dranoria.ui.deals;

enum SubPage {
	SUBPAGE_HOT,
	SUBPAGE_STORE,
	SUBPAGE_CATEGORY,
	SUBPAGE_SAVED
}
