/*
 * Logs every touch event it sees and returns false for all of them.
 */
package com.lordalia.ysdk.bridge;

import android.view.MotionEvent;

import com.lordalia.ysdk.utils.LOG;

public class DispatchTouchEventInterceptorImpl implements DispatchTouchEventInterceptor {


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LOG.i("wj", "dispatchTouchEvent====");

        return false;
    }
}
