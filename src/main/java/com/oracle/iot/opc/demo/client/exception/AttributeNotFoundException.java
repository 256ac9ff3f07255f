/*
 * Checked exception, so callers must catch or declare it; the message text is optional.
 */
package com.oracle.iot.opc.demo.client.exception;

public class AttributeNotFoundException extends Exception {

    public AttributeNotFoundException() {
        super();
    }

    public AttributeNotFoundException(String msg) {
        super(msg);
    }
}
