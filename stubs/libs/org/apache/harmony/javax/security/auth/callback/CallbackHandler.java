/*
 * Stand-in for Apache Harmony's CallbackHandler (org.apache.harmony.javax.security.auth.callback).
 * It is handed the JDK's callbacks (javax.security.auth.callback: NameCallback, PasswordCallback,
 * RealmCallback...), which the JDK's SASL mechanisms ask for.
 */
package org.apache.harmony.javax.security.auth.callback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

public interface CallbackHandler {

    /** Fills in the callbacks, or throws UnsupportedCallbackException for one it cannot. */
    void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException;
}
