/*
 * Stand-in for Apache Harmony's SaslClient (org.apache.harmony.javax.security.sasl), with the
 * members SaslClientUtils calls. com.velsabex.security.sasl.Sasl hands out one that runs on the
 * JDK's javax.security.sasl client.
 */
package org.apache.harmony.javax.security.sasl;

import javax.security.sasl.SaslException;

public interface SaslClient {

    /** true when the mechanism sends a response before any challenge. */
    boolean hasInitialResponse();

    /** Answers a server challenge (null or empty for the initial response). */
    byte[] evaluateChallenge(byte[] challenge) throws SaslException;

    boolean isComplete();

    /** A property agreed on in the exchange; only once it is complete. */
    Object getNegotiatedProperty(String propName);
}
