/*
 * Callback that receives the ordinal of the ActionType a user chose.
 */
package com.tormerio.push;

public abstract interface ActionListener
{
	public abstract void onActionSelected(int actionType);
}
