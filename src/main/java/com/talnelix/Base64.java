package com.talnelix;

/**
 * The SDK's Base64, with the signature of android.util.Base64, to which it hands on.
 */
public class Base64 {
	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
