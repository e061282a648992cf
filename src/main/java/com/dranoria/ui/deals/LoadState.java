/*
 * Two load states: deals loading, or idle.
 */
package com.dranoria.ui.deals;

enum LoadState {
	
	DealsLoading,
	Idle;
	
}
