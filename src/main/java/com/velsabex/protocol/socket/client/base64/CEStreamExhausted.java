package com.velsabex.protocol.socket.client.base64;

import java.io.IOException;

/**
 * CEStreamExhausted - ran out of data before completing the read
 * extends IOException
 */
public
class CEStreamExhausted extends IOException {

	/**
	 * No constructor is declared, so it can only be created with no arguments and a null message.
	 */
	private static final long serialVersionUID = 1L;

}
