package com.google.gson.stv;

/**
 * Stand-in for the repackaged Gson that the analytics library was built against: the two calls it
 * makes are handed on to com.google.code.gson.
 */
public final class Gson {
	private final com.google.gson.Gson gson = new com.google.gson.Gson();

	public String toJson(Object src) {
		return gson.toJson(src);
	}

	public <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}
}
