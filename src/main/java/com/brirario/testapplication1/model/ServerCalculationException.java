/*
 * Unchecked exception holding the error code from a "failed" server reply.
 */
package com.brirario.testapplication1.model;

public class ServerCalculationException extends RuntimeException {
    private String errorCode;

    public ServerCalculationException(String errorCode) {
        this.errorCode=errorCode;
    }
}
