/*
 * Builds two AES/CBC/PKCS5Padding ciphers, one to encrypt and one to decrypt, that share one key
 * and one fixed IV, and uses the decrypt side to turn hex ciphertext into UTF-8 text. Both
 * constructors end in initCiphers, which must succeed before decryptHex can work. The key is
 * either random or the MD5 digest of a secret string.
 */
package mitazo.calldispatcher;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	public static String SEED_ONE = "SEED_ONE_PLACEHOLDER";
	public static String SEED_TWO = "SEED_TWO_PLACEHOLDER";
	public static String SEED_THREE = "SEED_THREE_PLACEHOLDER";
	byte[] buffer = new byte[1024];

	Cipher encryptCipher;
	Cipher decryptCipher;

	/**
	 * Uses a fresh random 128-bit key, so this instance can decrypt only data encrypted under that
	 * same key. If key generation fails, the error is printed, initCiphers never runs and both
	 * ciphers stay null.
	 */
	public AesCipher() {
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(128);
			SecretKey key = keyGenerator.generateKey();
			initCiphers(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AesCipher(String secret) {
		// MD5 gives 16 bytes, which is exactly a 128-bit AES key, so the same secret always yields
		// the same key.
		SecretKeySpec skeySpec = new SecretKeySpec(md5Bytes(secret), "AES");
		initCiphers(skeySpec);
	}

	private void initCiphers(SecretKey key) {
		// Both ciphers get this same IV, so decryption matches only ciphertext that was produced
		// with it.
		byte[] iv = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		IvParameterSpec paramSpec = new IvParameterSpec(iv);
		try {
			encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Packs two hex digits into each byte, high nibble first: "1f" gives (1 << 4) + 15 = 31. An
	 * odd-length string reads past its end at i + 1 and throws.
	 */
	public static byte[] hexToBytes(String str) {
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2) {
			byte value = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
			bytes[i / 2] = value;
		}
		return bytes;
	}

	/**
	 * Returns the 16-byte MD5 digest of the UTF-8 bytes, or null if digesting throws.
	 */
	private static byte[] md5Bytes(String seedString) {
		byte[] bytes = null;
		try {
			byte[] utf8 = seedString.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			bytes = md.digest(utf8);
		} catch (Exception e) {

		}
		return bytes;
	}

	/**
	 * Returns null for an empty string, a null argument, bad hex or padding, or any other
	 * decryption failure, so callers must check the result.
	 */
	public String decryptHex(String encrypted) {
		try {
			if (encrypted.length() > 0) {
				byte[] original = decryptCipher.doFinal(hexToBytes(encrypted));
				return new String(original, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
