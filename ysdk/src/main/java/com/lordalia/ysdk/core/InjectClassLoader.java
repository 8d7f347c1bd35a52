/*
 * Loads classes from the plugin loader first and falls back to the original parent loader. A
 * plugin class therefore shadows a host class with the same name. Only ClassNotFoundException from
 * the plugin loader is caught and logged; any other error propagates.
 */
package com.lordalia.ysdk.core;

import com.lordalia.ysdk.utils.LOG;

/**
 * 说明：插件类加载和系统类加载双重委托
 */
public class InjectClassLoader extends ClassLoader {

    // 插件类加载器
    private ClassLoader externalClassLoader;

    public InjectClassLoader(ClassLoader original, ClassLoader external) {
        super(original);
        externalClassLoader = external;
    }

    /**
     * Overrides only the single-argument loadClass, so every lookup through this loader tries the
     * plugin first.
     */
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // 先进行插件类加载
        Class<?> clazz = null;
        if (externalClassLoader != null) {
            try {
                clazz = externalClassLoader.loadClass(name);
            } catch (ClassNotFoundException e) {
                LOG.i("wj","插件类加载器找不到类->"+name+" 错误信息"+e.getMessage());
            }
            if (clazz != null) {
                return clazz;
            }
        }

        // 插件加载不到时，交给父加载器去加载
        clazz = super.loadClass(name);

        if (clazz==null){
            LOG.i("wj","系统类加载器也没有加载到类->"+name);
        }
        return clazz;

    }
}
