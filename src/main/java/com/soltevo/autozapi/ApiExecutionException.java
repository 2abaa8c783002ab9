/*
 * Unchecked error for a failed server reply, whose message is the error code, one space, then the
 * reason.
 */
package com.soltevo.autozapi;

public class ApiExecutionException extends RuntimeException {

    public ApiExecutionException(String errorCode, String errorReason) {
        super(errorCode + " " + errorReason);
    }
}
