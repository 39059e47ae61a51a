/*
 * Encrypts, decrypts, signs and verifies text with RSA. Each public method passes a null provider
 * to a package-private worker, and Rsa2048UtilByBouncyCastle calls the same workers with its own
 * provider. Every worker turns its Base64 key into a key object through PUBLIC_KEY or PRIVATE_KEY,
 * builds a Cipher or Signature, and works on the UTF-8 bytes. Encryption and decryption both go
 * through CRYPT_BLOCKS, which cuts the input into fixed-size pieces so that text longer than one
 * RSA block can be handled.
 */
package sh.api.util.rsa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Protocol 00003: RSA-2048 from the JDK's provider. Keys are the Base64 of their X.509 (public)
 * and PKCS#8 (private) encodings. The UTF-8 text goes in blocks of at most 245 bytes and comes
 * back in blocks of 256; cipher text and SHA256withRSA signature as Base64.
 */
public class Rsa2048Util {
	/**
	 * PKCS#1 v1.5 padding takes 11 bytes of each 256-byte block of a 2048-bit key, which leaves at
	 * most 245 bytes of text per block.
	 */
	static final String CIPHER_ALG="RSA/ECB/PKCS1Padding";
	static final String SIGN_ALG="SHA256withRSA";

	public static String encryptByPublicKey(String text, String publicKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, IOException {
		return ENCRYPT(text, publicKey, null);
	}

	public static String decryptByPrivateKey(String cipherText, String privateKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, IOException {
		return DECRYPT(cipherText, privateKey, null);
	}

	public static String sign(String text, String privateKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException {
		return SIGN(text, privateKey, null);
	}

	public static boolean verify(String text, String publicKey, String signature) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException {
		return VERIFY(text, publicKey, signature, null);
	}

	//provider为null时用JDK自带实现，Rsa2048UtilByBouncyCastle传入"BC"
	static String ENCRYPT(String text, String publicKey, String provider) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, IOException {
		// With a null provider, the JDK picks the first registered provider that supports the
		// algorithm.
		Cipher cipher=provider==null?Cipher.getInstance(CIPHER_ALG):Cipher.getInstance(CIPHER_ALG, provider);
		cipher.init(Cipher.ENCRYPT_MODE, PUBLIC_KEY(publicKey));
		// For example, 500 bytes of text go as 245, 245 and 10 bytes, give 3 × 256 = 768 cipher
		// bytes, and are Base64-encoded once as a whole.
		return Base64.getEncoder().encodeToString(CRYPT_BLOCKS(cipher, text.getBytes("utf-8"), 245));
	}

	static String DECRYPT(String cipherText, String privateKey, String provider) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, IOException {
		Cipher cipher=provider==null?Cipher.getInstance(CIPHER_ALG):Cipher.getInstance(CIPHER_ALG, provider);
		cipher.init(Cipher.DECRYPT_MODE, PRIVATE_KEY(privateKey));
		// The cipher bytes are cut back into 256-byte RSA blocks and the plain pieces are joined
		// before UTF-8 decoding. A character split across two 245-byte pieces therefore comes back
		// whole.
		return new String(CRYPT_BLOCKS(cipher, Base64.getDecoder().decode(cipherText), 256), "utf-8");
	}

	/**
	 * doFinal is called once per piece, which also resets the cipher for the next piece, and the
	 * last piece may be shorter. Empty input runs no loop and gives an empty array, so empty text
	 * encrypts to an empty string and back.
	 */
	static byte[] CRYPT_BLOCKS(Cipher cipher, byte[] in, int block) throws IllegalBlockSizeException, BadPaddingException, IOException {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		for (int i=0;i<in.length;i+=block){
			out.write(cipher.doFinal(in, i, Math.min(block, in.length-i)));
		}
		return out.toByteArray();
	}

	static String SIGN(String text, String privateKey, String provider) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException {
		Signature signer=provider==null?Signature.getInstance(SIGN_ALG):Signature.getInstance(SIGN_ALG, provider);
		signer.initSign(PRIVATE_KEY(privateKey));
		signer.update(text.getBytes("utf-8"));
		// The signature is one block as long as the modulus, 256 bytes here, so it is not split.
		return Base64.getEncoder().encodeToString(signer.sign());
	}

	static boolean VERIFY(String text, String publicKey, String signature, String provider) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException {
		Signature verifier=provider==null?Signature.getInstance(SIGN_ALG):Signature.getInstance(SIGN_ALG, provider);
		verifier.initVerify(PUBLIC_KEY(publicKey));
		verifier.update(text.getBytes("utf-8"));
		// A signature that does not match gives false. A signature that is badly encoded can throw
		// SignatureException instead, and text that is not Base64 throws IllegalArgumentException.
		return verifier.verify(Base64.getDecoder().decode(signature));
	}

	/**
	 * The key is always built by the default KeyFactory, whatever provider the caller named. A
	 * string that is not a Base64 X.509 encoding throws InvalidKeySpecException or
	 * IllegalArgumentException.
	 */
	static PublicKey PUBLIC_KEY(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
	}

	/**
	 * The private key must be the Base64 of a PKCS#8 encoding; otherwise this throws
	 * InvalidKeySpecException or IllegalArgumentException.
	 */
	static PrivateKey PRIVATE_KEY(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
	}
}
