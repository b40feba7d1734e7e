/*
 * Turns a key id into an AES key and encrypts or decrypts single string values with AES-GCM.
 * encrypt puts a fresh random 12-byte IV before each ciphertext and Base64-encodes the whole;
 * decrypt splits the same layout back apart. Equal ids always give equal keys, so a value
 * encrypted under an id decrypts with a helper built later from that id.
 */
package com.ibm.ecm.configuration.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.ecm.serviceability.AdminLogger;

/**
 * Encrypts and decrypts secret values with AES in GCM mode. The key of a key id is derived from that
 * id, so a value encrypted in one run decrypts in the next.
 */
public final class CryptoHelper {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec key;

	private CryptoHelper(SecretKeySpec key) {
		this.key = key;
	}

	/**
	 * Gives the cipher of a key id.
	 * 
	 * @param keyId
	 *            the key id
	 * @return the cipher
	 */
	public static CryptoHelper cipher(String keyId) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyId.getBytes(StandardCharsets.UTF_8));
			// The key is the first 16 bytes of the SHA-256 digest of the id's UTF-8 bytes, an
			// AES-128 key.
			return new CryptoHelper(new SecretKeySpec(digest, 0, 16, "AES"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts a value.
	 * 
	 * @param value
	 *            the plain value
	 * @return the encrypted value as Base64 text, or null when it cannot be encrypted
	 */
	public String encrypt(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new IV per call makes the same plain value encrypt to different text each time;
			// GCM requires that an IV never repeat under one key.
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// The layout is IV, then ciphertext with its 16-byte tag; a 6-byte value gives 12 + 6
			// + 16 = 34 bytes, which Base64 turns into 48 characters.
			byte[] output = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(output);
		} catch (GeneralSecurityException e) {
			AdminLogger.logError(CryptoHelper.class, "encrypt", "Failed to encrypt a value", e);
			// Callers get null rather than an exception, after the failure is logged.
			return null;
		}
	}

	/**
	 * Decrypts a value that {@link #encrypt(String)} gave.
	 * 
	 * @param value
	 *            the encrypted value
	 * @return the plain value
	 * @throws GeneralSecurityException
	 *             when the value was not encrypted with this key
	 */
	public String decrypt(String value) throws GeneralSecurityException {
		byte[] input = Base64.getDecoder().decode(value);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The first 12 decoded bytes are the IV; the rest, tag included, is checked and decrypted,
		// and a wrong key or altered text fails the tag check with a GeneralSecurityException.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, input, 0, IV_LENGTH));
		return new String(cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
