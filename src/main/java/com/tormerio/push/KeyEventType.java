/*
 * Key event categories: unknown, back key, home key, or any other key.
 */
package com.tormerio.push;

public enum KeyEventType
{
	UNKNOWN,

	KEY_BACK,

	KEY_HOME,

	OTHER
}
