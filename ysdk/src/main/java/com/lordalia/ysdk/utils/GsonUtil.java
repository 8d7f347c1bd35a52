/*
 * Serializes any object to JSON through one Gson instance shared by every call.
 */
package com.lordalia.ysdk.utils;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson gson = new Gson();

    public static String bean2Json(Object bean) {
        return gson.toJson(bean);
    }
}
