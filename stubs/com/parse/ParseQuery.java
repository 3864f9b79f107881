package com.parse;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the Parse SDK's query, written for this project from its callers: it selects
 * the saved installations whose field equals each given value, or, for an array field such as
 * channels, holds it.
 */
public class ParseQuery<T> {

	final Map<String, Object> constraints = new LinkedHashMap<String, Object>();

	public ParseQuery<T> whereEqualTo(String key, Object value) {
		constraints.put(key, value);
		return this;
	}

	boolean matches(Map<String, Object> fields) {
		for (Map.Entry<String, Object> constraint : constraints.entrySet()) {
			Object field = fields.get(constraint.getKey());
			boolean holds = field instanceof Collection
					? ((Collection<?>) field).contains(constraint.getValue())
					: field != null && field.equals(constraint.getValue());
			if (!holds)
				return false;
		}
		return true;
	}
}
