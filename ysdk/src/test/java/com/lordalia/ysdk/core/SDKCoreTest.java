/*
 * Checks SDKCore's input dispatch: key events mark the device as a TV, and finger touches mark it
 * as a phone, both before the LaunchParameter interceptors run. The test installs its parameter on
 * the static SDKCore.mParameter, which tearDown clears so later tests start without it.
 */
package com.lordalia.ysdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lordalia.ysdk.GameActivity;
import com.lordalia.ysdk.bridge.DispatchTouchEventInterceptorImpl;
import com.lordalia.ysdk.bridge.LaunchParameter;
import com.lordalia.ysdk.utils.TVOptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKCoreTest {

    @After
    public void tearDown() {
        SDKCore.mParameter = null;
    }

    @Test
    public void keysMarkTvAndTouchesMarkPhoneBeforeTheInterceptors() {
        // The parameter wraps a real, set-up GameActivity.
        LaunchParameter parameter = new LaunchParameter(Robolectric.buildActivity(GameActivity.class).setup().get());
        final List<Integer> keys = new ArrayList<>();
        // The key interceptor records the key code and returns the result of List.add, which is
        // true; dispatchKeyEvent passes that back.
        parameter.setDispatchKeyEventInterceptor(event -> keys.add(event.getKeyCode()));
        parameter.setDispatchTouchEventInterceptor(new DispatchTouchEventInterceptorImpl());
        SDKCore.mParameter = parameter;

        assertTrue(SDKCore.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(TVOptionUtil.isTvOpt);
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, (int) keys.get(0));

        // A mouse touch returns false and leaves the TV mark set, because only the finger tool
        // type switches it.
        assertFalse(SDKCore.dispatchTouchEvent(touch(MotionEvent.TOOL_TYPE_MOUSE)));
        assertTrue("only a finger marks a phone", TVOptionUtil.isTvOpt);
        assertFalse(SDKCore.dispatchTouchEvent(touch(MotionEvent.TOOL_TYPE_FINGER)));
        assertFalse(TVOptionUtil.isTvOpt);
    }

    /**
     * Builds a one-pointer ACTION_DOWN at time zero with the given tool type, zero coordinates and
     * no meta or button state.
     */
    private static MotionEvent touch(int toolType) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
