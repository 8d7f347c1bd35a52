package com.lordalia.ysdk.core;

import dalvik.system.DexClassLoader;

/**
 * 说明：插件信息
 */
public class PluginInfo {
    // 插件的classloader
    private DexClassLoader mClassLoader;
    // 父类加载器
    private ClassLoader mParentClassloader;

}
