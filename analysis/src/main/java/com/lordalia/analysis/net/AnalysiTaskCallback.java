/*
 * Receives an AnalsiApiTask result: the response body, or an AnalsiNetConstants error code.
 */
package com.lordalia.analysis.net;

public interface AnalysiTaskCallback<T> {
    void onSuccess(T t);
    void onError(int errorCode);
}
