/*
 * Static helpers for maps; isNullOrEmpty treats null and a map with no entries the same.
 */
package com.tormerio.net.util;

import java.util.Map;

/**
 * Common utility methods for Maps.
 */
public class MapUtils {

	/**
	 * Null-safe check if the specified map is empty.
	 *
	 * @param map	the map to check,
	 *	may be null
	 *
	 * @return true if empty or null
	 */
	public static boolean isNullOrEmpty(Map map) {
		return map == null || map.isEmpty();
	}
	
}
