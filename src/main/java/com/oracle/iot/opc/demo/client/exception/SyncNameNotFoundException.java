/*
 * Checked exception, so callers must catch or declare it; the message text is optional.
 */
package com.oracle.iot.opc.demo.client.exception;

public class SyncNameNotFoundException extends Exception {

    public SyncNameNotFoundException() {
        super();
    }

    public SyncNameNotFoundException(String msg) {
        super(msg);
    }
}
