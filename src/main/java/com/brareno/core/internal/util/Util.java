package com.brareno.core.internal.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Util {
	/**
	 * A map of the given keys and values, in their order: newMap("a", 1, "b", 2).
	 */
	public static Map<String, Object> newMap(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
