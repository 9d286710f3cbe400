// Replacement for the dabase library's server-error exception (com.kmfrog.dabase.exception.AppException):
// an error code and message that the server sent.
package com.kmfrog.dabase.exception;

public class AppException extends Exception {
    private final int code;

    public AppException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
