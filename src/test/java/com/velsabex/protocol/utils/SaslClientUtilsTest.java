/*
 * Checks SaslClientUtils.Client_Auth for CRAM-MD5, where the token is passed as the server's
 * challenge. The answer must be Base64, without line breaks, of the user name, a space, and the
 * lowercase hex HMAC-MD5 of the token keyed by the password. The test computes that expected text
 * itself with javax.crypto and compares it with the decoded answer.
 */
package com.velsabex.protocol.utils;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Client_Auth runs a SASL exchange, the token standing as the server's challenge.
 */
@RunWith(RobolectricTestRunner.class)
public class SaslClientUtilsTest {

    private final CallbackHandler credentials = new CallbackHandler() {
        @Override
        public void handle(Callback[] callbacks) {
            // Fills in only the name and password callbacks; any other callback is left as it
            // comes.
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName("13800000000");
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword("secret".toCharArray());
                }
            }
        }
    };

    @Test
    public void cramMd5AnswersTheTokenWithTheKeyedDigest() throws Exception {
        String token = "<1896.697170952@platform>";

        String answer = SaslClientUtils.Client_Auth("CRAM-MD5", "caid", token, credentials);

        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(token.getBytes(StandardCharsets.UTF_8))) {
            // %02x prints a byte unsigned and two digits wide, so -1 gives "ff" and 5 gives "05".
            hex.append(String.format("%02x", b));
        }
        assertEquals("13800000000 " + hex,
                new String(Base64.decode(answer, Base64.NO_WRAP), StandardCharsets.UTF_8));
    }
}
