package sh.api.util.aes;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Protocols 00002, 00004 and 00006: AES-256 with the key's 32 characters taken as their UTF-8
 * bytes, so the default key and a working key from the gateway both fit. Otherwise as AesUtil.
 */
public class AesUtil256 {
	public static String AES_ENC_256(String text, String key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		return AesUtil.AES_ENC(text, key.getBytes("utf-8"));
	}

	public static String AES_DEC_256(String cipherText, String key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		return AesUtil.AES_DEC(cipherText, key.getBytes("utf-8"));
	}
}
