/*
 * Checked exception with an optional message; the no-argument form leaves the message null.
 */
package com.oracle.iot.opc.demo.client.exception;

public class NodeNotFoundException extends Exception {
	public NodeNotFoundException() {
	}

	public NodeNotFoundException(String message) {
		super(message);
	}
}
