/*
 * Encrypts UTF-8 text to Base64 with AES in ECB mode and PKCS5 padding, and decrypts it back. The
 * public pair takes the key as hex text and converts it with HEX2BYTES before handing off to the
 * byte-array pair, where the Cipher is built and run.
 */
package sh.api.util.aes;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protocol 00001: AES-128, the key read as 32 hex digits. AES/ECB/PKCS5Padding over the UTF-8
 * text, the cipher text as Base64 since it sits inside XML elements.
 */
public class AesUtil {
	/**
	 * The key is hex text, so 32 digits give 16 bytes and therefore AES-128.
	 */
	public static String AES_ENC(String text, String key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		return AES_ENC(text, HEX2BYTES(key));
	}

	public static String AES_DEC(String cipherText, String key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		return AES_DEC(cipherText, HEX2BYTES(key));
	}

	/**
	 * Each pair of hex digits becomes one byte, for example "1f" gives 31 and "ff" gives 255,
	 * which the cast stores as -1 with the same bits. An odd last digit is dropped by the halving,
	 * and a pair that is not hex throws NumberFormatException.
	 */
	static byte[] HEX2BYTES(String hex) {
		byte[] b=new byte[hex.length()/2];
		for (int i=0;i<b.length;i++){
			b[i]=(byte)Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
		}
		return b;
	}

	//AesUtil256共用，密钥长度决定AES-128或AES-256
	static String AES_ENC(String text, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		// A new Cipher is made on every call, so no cipher state carries from one call to the
		// next.
		Cipher cipher=Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("utf-8")));
	}

	static String AES_DEC(String cipherText, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		Cipher cipher=Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// A wrong key usually shows up here as BadPaddingException from the padding check, and
		// text that is not Base64 throws IllegalArgumentException from the decoder.
		return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), "utf-8");
	}
}
