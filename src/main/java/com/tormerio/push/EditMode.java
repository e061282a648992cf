/*
 * Two-state mode held by BaseFragment.editMode, which starts as NORMAL.
 */
package com.tormerio.push;

public enum EditMode {
	
	NORMAL, EDIT;
	
}
