package com.lordalia.ysdk.bridge;

import android.view.KeyEvent;

/**
 * dispatchKeyEvent事件拦截器
 */
public interface DispatchKeyEventInterceptor {
    /**
     * @return true 事件被处理
     */
    boolean dispatchKeyEvent(KeyEvent event);
}
