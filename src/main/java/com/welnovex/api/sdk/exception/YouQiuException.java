/*
 * Checked exception base type, so callers must catch or declare it; each constructor passes its
 * arguments straight to Exception.
 */
package com.welnovex.api.sdk.exception;

public class YouQiuException extends Exception {
    private static final long serialVersionUID = 1L;

    public YouQiuException(String errMsg)
    {
        super(errMsg);
    }

    /**
     * Exception takes its message from reason.toString(), or null when reason is null.
     */
    public YouQiuException(Throwable reason)
    {
        super(reason);
    }

    public YouQiuException(String errMsg, Throwable reason)
    {
        super(errMsg, reason);
    }
}
