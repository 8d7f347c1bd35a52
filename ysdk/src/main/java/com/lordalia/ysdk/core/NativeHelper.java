/*
 * Keeps no state; the constructor takes a Context and ignores it.
 */
package com.lordalia.ysdk.core;

import android.content.Context;

public class NativeHelper {
    public NativeHelper(Context context){
    }
}
