/*
 * Reads the stored session end mode, treating zero or negative values as SIMPLE_TIMEOUT; values
 * above 1 give null.
 */
package com.tormerio.push;

import com.tormerio.util.PrefsUtils;

public class SessionEndHelper
{
	static SessionEndType getSessionEndType()
	{
		int sessionEndTypeValue = PrefsUtils.getInt("SessionEndType");
		if (sessionEndTypeValue <= 0)
			sessionEndTypeValue = 0;
		
		return SessionEndType.fromValue(sessionEndTypeValue);
	}
}
