/*
 * Unchecked wrapper that keeps the underlying exception as its cause, so callers need not declare
 * it.
 */
package com.oracle.iot.opc.demo.client.exception;

/**
 * Indicates a DB operation exception.
 */
public class IntegratorDBException extends RuntimeException {

    public IntegratorDBException(String msg, Exception e) {
        super(msg, e);
    }
    
    /**
     * Supplies a generic message when the caller has none.
     */
    public IntegratorDBException(Exception e) {
        super("Unspecified DB exception", e);
    }
}
