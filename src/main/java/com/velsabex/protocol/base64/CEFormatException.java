/*
 * An IOException subclass that only passes its message to the parent.
 */
package com.velsabex.protocol.base64;

import java.io.IOException;

public class CEFormatException extends IOException {
	private static final long serialVersionUID = 1L;

	public CEFormatException(String message) {
		super(message);
	}
}
