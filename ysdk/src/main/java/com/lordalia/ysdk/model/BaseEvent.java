/*
 * Generic event that pairs a name with a payload of type T; it is filled only through its two
 * setters.
 */
package com.lordalia.ysdk.model;

/**
 * 发给插件的事件, 以JSON形式传递
 */
public class BaseEvent<T> {
    private String eventName;
    private T data;

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setData(T data) {
        this.data = data;
    }
}
