/*
 * Runs a client-side SASL exchange, returns its first response in Base64, and passes password
 * encryption to JniClient. The mechanism named by pwdType receives the SSO token bytes as its
 * challenge until it reports completion. Responses and any negotiated session key are written to
 * static fields that all callers share.
 */
package com.velsabex.protocol.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import com.velsabex.security.sasl.Sasl;
import com.velsabex.tsp.JniClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import org.apache.harmony.javax.security.sasl.SaslClient;

/**
 * 标记当前类为客户端
 **/
public class SaslClientUtils {

	/**
	 * Holds the session key from the most recent Client_Auth that produced one. It is static, so
	 * each such call overwrites it.
	 */
	static String global_ks = null;

	public static void send(byte[] pwd, String type) {
	}

	/**
	 * Read input from the console.
	 * 
	 * @param prompt
	 *            the prompt to display
	 */
	private static String readDataFromConsole(String prompt) {
		String str = null;
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		try {
			System.out.print(prompt);
			str = br.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * 接收server发来的challenge
	 * 
	 * @param base64pwd
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static byte[] recieve(String base64pwd) {
		// Decoding uses NO_WRAP, the same flag Client_Auth uses when encoding.
		return Base64.decode(base64pwd, Base64.NO_WRAP);
	}
	/**
	 * These hold the first and the later Base64 responses of the last exchange; resultString2
	 * keeps only the newest later response.
	 */
	static String resultString1 = null;
	static String resultString2 = null;

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String Client_Auth(String pwdType, String caid,
			String ssoToken, CallbackHandler cbh) throws Exception {
		byte[] cb = null;
		boolean initialResponse = true;
		int i = 0;
		String firstResponse = null;

		SaslClient sc = Sasl.createSaslClient(new String[] { pwdType }, null,
				"rxmpp", "localhost", null, cbh);

		// After this step, initialResponse is the inverse of hasInitialResponse: it is true only
		// when the mechanism does not send data first.
		initialResponse = sc.hasInitialResponse();

		if (initialResponse == true) {
			initialResponse = false;
		} else {
			initialResponse = true;
		}

		while (!sc.isComplete()) {

			if ((sc.hasInitialResponse() == false) && (initialResponse == true)) {
				cb = recieve(Base64.encodeToString(ssoToken.getBytes(),
						Base64.NO_WRAP));
				initialResponse = false;
			}

			if (initialResponse == true) {
				cb = recieve(Base64.encodeToString(ssoToken.getBytes(),
						Base64.NO_WRAP));
			}

			byte[] b = sc.evaluateChallenge(cb);

			if (b != null) {
				// Only non-null responses are counted, so firstResponse is the first non-null one.
				if (i == 0) {
					firstResponse = Base64.encodeToString(b, Base64.NO_WRAP);
					resultString1 = firstResponse;
				} else {
					resultString2 = Base64.encodeToString(b, Base64.NO_WRAP);
				}
				i++;
			}

			if (sc.hasInitialResponse() == true) {
				initialResponse = true;
			}
		}

		// Property values are cast to String. If a key exists, the timestamp is read as seconds
		// and multiplied by 1000 for Date, so a missing timestamp makes Long.valueOf throw.
		String ks = (String) sc.getNegotiatedProperty("SERVER_SESSION_KEY");

		if (ks != null) {

			global_ks = ks;

			String tsts = (String) sc
					.getNegotiatedProperty("SERVER_SESSION_TIMESTAMP");

			System.out.println("Session TimeStamp=" + tsts);

			Date d = new Date(Long.valueOf(tsts) * 1000L);
			System.out.println("Session TimeStamp=" + d.toString());

			String period = (String) sc
					.getNegotiatedProperty("SERVER_SESSION_PERIOD");

			System.out.println("Session Period=" + period);

		}
		// Returns null if the mechanism produced no non-null response.
		return firstResponse;
	}

	/**
	 * Both encrypt methods pass the IMEI and the password unchanged to JniClient and return its
	 * string.
	 */
	public static String encryptLoginPwd(String imei, String pwd) {
		return JniClient.encryptPwd(imei, pwd);
	}
	
	public static String encryptCtrlPwd(String imei, String pwd)
	{
		return JniClient.encryptCtrlPwd(imei, pwd);
	}

}
