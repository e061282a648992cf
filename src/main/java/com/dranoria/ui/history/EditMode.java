/*
 * Marks whether the history grids are in multi-select edit mode or in normal browsing.
 */
package com.dranoria.ui.history;

	public enum EditMode
	{
		EDIT,
		DONE;
		
		private EditMode()
		{
		
		}
	}
