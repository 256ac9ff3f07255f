/*
 * Checked exception with an optional message; the no-argument form leaves the message null.
 */
package com.oracle.iot.opc.demo.client.exception;

public class AddressSpaceNotFoundException extends Exception {
	public AddressSpaceNotFoundException() {
	}

	public AddressSpaceNotFoundException(String message) {
		super(message);
	}
}
