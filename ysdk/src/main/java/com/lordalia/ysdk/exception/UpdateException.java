/*
 * Checked exception for a failed update download; it keeps the error code and also puts it in the
 * message.
 */
package com.lordalia.ysdk.exception;

/**
 * 更新下载异常
 */
public class UpdateException extends Exception {
    /** 错误码, 1 下载中断 */
    private int errorCode;

    public UpdateException(int errorCode) {
        super("update error " + errorCode);
        this.errorCode = errorCode;
    }
}
