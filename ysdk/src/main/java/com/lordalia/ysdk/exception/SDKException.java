package com.lordalia.ysdk.exception;

/**
 * 异常管理
 */
public class SDKException extends Exception{
	/**错误*/
	private int errorCode = 0;

	/** cfg文件不存在 */
	public static final int CFG_NOT_EXIST = 1001;
	/** cfg文件不合法 */
	public static final int CFG_ILLEGAL = 1002;
	/** 删除文件失败 */
	public static final int DELETE_FILE_ERROR = 1003;

    /**
     * Constructor.
     */
    public SDKException(int errorCode) {
        // Every constructor stores the code as given; nothing here checks that it is one of the
        // constants above.
        super();
        this.errorCode = errorCode;
    }

    /**
     * Constructor.
     *
     * @param message message
     */
    public SDKException(int errorCode,String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Constructor.
     *
     * @param cause cause
     */
    public SDKException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Constructor.
     *
     * @param message message
     * @param cause   cause
     */
    public SDKException(int errorCode, Throwable cause, String message) {
        // Unlike Exception, the cause comes before the message here, but both reach super in the
        // usual order.
        super(message, cause);
        this.errorCode = errorCode;
    }

}
