/*
 * Session end modes keyed by an integer; a SparseArray filled once in the static block maps 0 and
 * 1 back to their constants, and fromValue returns null for any other value.
 */
package com.tormerio.push;

import android.util.SparseArray;

enum SessionEndType
{
	SIMPLE_TIMEOUT(0), 
	BACK_AND_HOME_KEY(1);
	
	private static final SparseArray BY_VALUE = new SparseArray();
	private int value;

	static
	{
		for (SessionEndType type : values())
			BY_VALUE.put(type.getValue(), type);
	}

	private SessionEndType(int value)
	{
		this.value = value;
	}

	public static SessionEndType fromValue(int value)
	{
		return (SessionEndType) BY_VALUE.get(value);
	}

	public int getValue()
	{
		return this.value;
	}
}
