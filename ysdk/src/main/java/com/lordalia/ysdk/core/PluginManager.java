/*
 * Lazily created singleton holding a string-keyed map of PluginInfo; getInstance builds the
 * instance on the first call.
 */
package com.lordalia.ysdk.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 说明：插件管理器
 */
public class PluginManager {

    // 保存加载的插件
    private Map<String, PluginInfo> plugins = new HashMap<>();

    private PluginManager() {

    }

    private static PluginManager instance;

    public static PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public void install() {

    }

}
