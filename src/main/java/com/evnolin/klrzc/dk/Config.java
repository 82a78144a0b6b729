package com.evnolin.klrzc.dk;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The game server's address, this channel's platform id and the signing of requests to the server.
 */
public class Config {
	/** The game server's base URL, ending in "/"; the system property game.server sets it. */
	public static final String HTTP_URL = System.getProperty("game.server", "http://localhost:8080/");
	/** This channel's platform id. */
	public static final int PlatformID = 1;
	private static final String SIGN_KEY = "klrzc_dk_sign";

	/** url + params + "&sign=" + the MD5 hex of params and the key. */
	public static String getSignUrl(String url, String params) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest((params + SIGN_KEY).getBytes(StandardCharsets.UTF_8));
			return url + params + "&sign=" + String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
