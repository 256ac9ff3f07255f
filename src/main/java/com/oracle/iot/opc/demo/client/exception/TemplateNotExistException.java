/*
 * Checked exception, so callers must catch or declare it; the message text is optional.
 */
package com.oracle.iot.opc.demo.client.exception;

public class TemplateNotExistException extends Exception {

    public TemplateNotExistException() {
        super();
    }

    public TemplateNotExistException(String msg) {
        super(msg);
    }
}
