/*
 * A String-keyed map whose getInt reads a stored number and gives 0 when the key is absent.
 */
package com.belratix.base;

import java.util.HashMap;

public class StormHashMap extends HashMap<String, Object> {
	public int getInt(String key) {
		Object value = get(key);
		return value == null ? 0 : ((Number) value).intValue();
	}
}
