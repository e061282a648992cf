package com.tormerio.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapUtils {


	/**
	 * Merges the high and low priority (nested) map. The result is stored in a new HashMap without modifying the arguments.
	 * @param lowPriority a nested map whose values may be overridden.
	 * @param highPriority a nested map whose values take precedence.
	 * @return a new nested (deep) map that has info merged from both low and high priority nested maps.
	 */
	public static HashMap deepMerge(HashMap lowPriority, HashMap highPriority) {
		
		// Shallow copy: nested maps from lowPriority that highPriority does not touch are shared
		// with lowPriority, not copied.
		HashMap result = new HashMap(lowPriority);
		
		if(lowPriority == null) {
			throw new NullPointerException("lowPriority is null!");
		}
		if (highPriority == null) {
			return result;
		}
		

		
		for (Iterator<Map.Entry> i = highPriority.entrySet().iterator(); i.hasNext();) {
			Map.Entry rr = i.next();
			String key = (String) rr.getKey();
			Object value = rr.getValue();
			
			Object l = lowPriority.get(key);
			
			// A key missing or mapped to null in lowPriority takes the high value as is, even a
			// null one.
			if (l == null) {
				result.put(key, rr.getValue());
			}

			// At this point, l is not null, and we can assume result has everything
			else if ( ! (l instanceof HashMap)) {
				result.put(key, rr.getValue());
			}
			else if ( ! (value instanceof HashMap)) {
				result.put(key, rr.getValue());
			}
			else {
				// Recursion happens only when both sides are HashMaps; any other pairing replaces
				// the low value whole. Example: low {a:{x:1,y:2}} and high {a:{y:3}} give
				// {a:{x:1,y:3}}.
				HashMap<String, Object> lm = (HashMap<String, Object>) l;
				HashMap<String, Object> vm = (HashMap<String, Object>) value;
				HashMap<String, Object> rm = MapUtils.deepMerge(lm, vm);
				result.put(key, rm);
			}
		}
		
		return result;
	}

}
