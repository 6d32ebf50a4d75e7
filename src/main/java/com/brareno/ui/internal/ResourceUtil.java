package com.brareno.ui.internal;

import com.brareno.ui.R;

public class ResourceUtil {
	/** The id of the named string in com.brareno.ui.R. */
	public static int get_string(String name) {
		try {
			return R.string.class.getField(name).getInt(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("no string " + name, e);
		}
	}
}
