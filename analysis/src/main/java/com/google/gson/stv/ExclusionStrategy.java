package com.google.gson.stv;

import com.google.gson.FieldAttributes;

/**
 * Callers skip any class or field for which these methods return true.
 */
public abstract interface ExclusionStrategy {
	/**
	 * @param clazz
	 * @return true to skip serialization
	 */
	public abstract boolean shouldSkipClass(Class<?> clazz);

	/**
	 * @param f
	 * @return true to skip serialization
	 */
	public abstract boolean shouldSkipField(FieldAttributes f);
}
