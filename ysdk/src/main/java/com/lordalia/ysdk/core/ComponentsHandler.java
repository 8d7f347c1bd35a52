/*
 * Holds only a log tag constant and has no behaviour.
 */
package com.lordalia.ysdk.core;

/**
 * 说明：组件处理者
 */
public class ComponentsHandler {

    public static final String TAG = "PluginManager";
}
