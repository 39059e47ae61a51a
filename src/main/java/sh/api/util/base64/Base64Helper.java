/*
 * Wraps the JDK's Base64 encoder, giving padded text without line breaks.
 */
package sh.api.util.base64;

import java.util.Base64;

public class Base64Helper {
	//标准Base64文本
	public static String encode2str(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
