/*
 * Separates the detail list's normal tapping, which opens an item, from picking rows to delete.
 */
package com.dranoria.ui.wishlist;

enum SelectionMode {
	COMMON, SELECTING
}
