/*
 * Stand-in for the maker's com.velsabex.security.sasl.Sasl, with the one member SaslClientUtils
 * calls. It hands on to the JDK's javax.security.sasl.Sasl and wraps what comes back in the
 * Harmony SaslClient interface the app uses.
 */
package com.velsabex.security.sasl;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslException;

import org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import org.apache.harmony.javax.security.sasl.SaslClient;

public class Sasl {

    private Sasl() {
    }

    /**
     * Creates a client for the first of the mechanisms the JDK supports (e.g. PLAIN, CRAM-MD5,
     * DIGEST-MD5). Returns null when it supports none of them, as the JDK does.
     */
    public static SaslClient createSaslClient(String[] mechanisms, String authorizationId,
            String protocol, String serverName, Map<String, ?> props,
            final CallbackHandler cbh) throws SaslException {
        javax.security.auth.callback.CallbackHandler handler = null;
        if (cbh != null) {
            handler = new javax.security.auth.callback.CallbackHandler() {
                @Override
                public void handle(Callback[] callbacks)
                        throws IOException, UnsupportedCallbackException {
                    cbh.handle(callbacks);
                }
            };
        }
        final javax.security.sasl.SaslClient client = javax.security.sasl.Sasl.createSaslClient(
                mechanisms, authorizationId, protocol, serverName, props, handler);
        if (client == null) {
            return null;
        }
        return new SaslClient() {
            @Override
            public boolean hasInitialResponse() {
                return client.hasInitialResponse();
            }

            @Override
            public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
                return client.evaluateChallenge(challenge);
            }

            @Override
            public boolean isComplete() {
                return client.isComplete();
            }

            @Override
            public Object getNegotiatedProperty(String propName) {
                return client.getNegotiatedProperty(propName);
            }
        };
    }
}
