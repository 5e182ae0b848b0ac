package com.velsabex.protocol.socket.client.base64;

import java.io.IOException;

/**
 * CEFormatException - an encoding format exception
 * extended IOException
 */
public
class CEFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; as an IOException it can be caught alongside other I/O errors.
     */
    public CEFormatException (String s) {
	super (s);
    }

}
