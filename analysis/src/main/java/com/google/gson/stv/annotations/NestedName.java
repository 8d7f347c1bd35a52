package com.google.gson.stv.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 嵌套解析的层级信息
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NestedName {

	/** 对应的性能的名称 */
	String value();

	/** 父级性能的名称 */
	String parent();
}
