/*
 * Hashes text into a hex SHA-256 digest, which is compared to check a message.
 */
package sh.api.util.digest;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaDigestUtil {
	/**
	 * SHA-256 of the UTF-8 bytes, as 64 hex digits.
	 */
	public static String GEN_DIGEST(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] hash=MessageDigest.getInstance("SHA-256").digest(text.getBytes("utf-8"));
		// %064x pads with zeros, so a hash with a leading zero byte still gives 64 digits. Signum
		// 1 keeps a set top bit from making the number negative.
		return String.format("%064x", new BigInteger(1, hash));
	}
}
