/*
 * Sends a string to every registered observer, marking the state changed first, since Observable
 * notifies nobody otherwise.
 */
package com.lordalia.ysdk.utils;

import java.util.Observable;

public class HostObservable extends Observable {
    public void setChangeByData(String data) {
        setChanged();
        notifyObservers(data);
    }
}
