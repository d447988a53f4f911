package com.belnolia.mitone;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts as `openssl enc -aes-256-cbc -a -A -pass pass:belnolia` does (salted, key and IV from
 * the passphrase by OpenSSL's EVP_BytesToKey with SHA-256), so that
 * `openssl enc -d -aes-256-cbc -a -A -pass pass:belnolia` gives the text back.
 */
public class OpensslCrypt {
	private static final byte[] PASSPHRASE = "belnolia".getBytes(StandardCharsets.UTF_8);

	public static String encrypt(String text) {
		try {
			byte[] salt = new byte[8];
			new SecureRandom().nextBytes(salt);
			// EVP_BytesToKey: D1 = H(pass + salt), Di = H(Di-1 + pass + salt), until key and IV are filled
			byte[] keyIv = new byte[48];
			byte[] block = new byte[0];
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			for (int filled = 0; filled < keyIv.length; filled += block.length) {
				sha.update(block);
				sha.update(PASSPHRASE);
				sha.update(salt);
				block = sha.digest();
				System.arraycopy(block, 0, keyIv, filled, Math.min(block.length, keyIv.length - filled));
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[16 + encrypted.length];
			System.arraycopy("Salted__".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 8);
			System.arraycopy(salt, 0, out, 8, 8);
			System.arraycopy(encrypted, 0, out, 16, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
