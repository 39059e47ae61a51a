/*
 * Gives the same four RSA operations as Rsa2048Util by forwarding each to its package-private
 * worker with the provider name "BC". Cipher and signature therefore come from BouncyCastle, while
 * key parsing, block sizes and Base64 stay shared. The static block registers the provider when
 * the class is first loaded, before any of these methods can ask for it by name.
 */
package sh.api.util.rsa;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Protocol 00005: as Rsa2048Util, with cipher and signature from BouncyCastle's provider. Each
 * reads the other's output.
 */
public class Rsa2048UtilByBouncyCastle {
	/**
	 * This is the name BouncyCastleProvider registers under. Cipher.getInstance and
	 * Signature.getInstance throw NoSuchProviderException when no provider by that name is
	 * installed.
	 */
	static final String BC="BC";
	static {
		// Security.addProvider does nothing and returns -1 if a provider of this name is already
		// installed, so registering it again elsewhere is harmless.
		Security.addProvider(new BouncyCastleProvider());//只注册一次
	}

	public static String encryptByPublicKey(String text, String publicKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, IOException {
		return Rsa2048Util.ENCRYPT(text, publicKey, BC);
	}

	public static String decryptByPrivateKey(String cipherText, String privateKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, IOException {
		return Rsa2048Util.DECRYPT(cipherText, privateKey, BC);
	}

	public static String sign(String text, String privateKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException {
		return Rsa2048Util.SIGN(text, privateKey, BC);
	}

	public static boolean verify(String text, String publicKey, String signature) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException {
		return Rsa2048Util.VERIFY(text, publicKey, signature, BC);
	}
}
