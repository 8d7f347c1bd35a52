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

    public static PluginManager getInstance() {
        return new PluginManager();
    }

    public void install() {

    }

}
