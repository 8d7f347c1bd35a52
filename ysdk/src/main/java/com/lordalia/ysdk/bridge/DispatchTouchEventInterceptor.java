package com.lordalia.ysdk.bridge;

import android.view.MotionEvent;

/**
 * dispatchTouchEvent事件拦截器
 */
public interface DispatchTouchEventInterceptor {
    /**
     * @return true 事件被处理
     */
    boolean dispatchTouchEvent(MotionEvent ev);
}
