/*
 * An IOException subclass without a message; its constructor passes nothing on.
 */
package com.velsabex.protocol.base64;

import java.io.IOException;

public class CEStreamExhausted extends IOException {
	private static final long serialVersionUID = 1L;

	public CEStreamExhausted() {
		super();
	}
}
