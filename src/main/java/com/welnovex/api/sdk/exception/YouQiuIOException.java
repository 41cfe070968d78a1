/*
 * Subtype of YouQiuException, so handlers that catch the base type also receive it.
 */
package com.welnovex.api.sdk.exception;

public class YouQiuIOException extends YouQiuException {
    private static final long serialVersionUID = 1L;

    public YouQiuIOException(Throwable reason) {
        super(reason);
    }
}
