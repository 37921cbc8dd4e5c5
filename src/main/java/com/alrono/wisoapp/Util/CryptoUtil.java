package com.alrono.wisoapp.Util;

import android.os.Build;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	
	private static final byte[] keyBuffer = {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 
	};

	private synchronized static void appendHexByte(StringBuffer buffer, byte value) {
		final String hexArray = "0123456789ABCDEF";
		buffer.append(hexArray.charAt((value >> 4) & 0x0F)).append(hexArray.charAt(value & 0x0F));
	}
	
	// derive encryption key from password
	private synchronized static byte[] deriveKey(byte[] password)
			throws NoSuchAlgorithmException, NoSuchProviderException {

		// The key is the SHA-256 digest of the password, the same on every platform. A seeded
		// SHA1PRNG from the "Crypto" provider gave the key before SDK 24, which has no such
		// provider, and other SHA1PRNG providers ignore the seed.
		return MessageDigest.getInstance("SHA-256").digest(password);
	}

	// AES encrypt byte data using AES key
	private synchronized static byte[] aesEncrypt(byte[] key, byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(data);
	}

	// AES decrypt byte data using AES key
	private synchronized static byte[] aesDecrypt(byte[] key, byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher.doFinal(data);
	}

	public synchronized static String decrypt(byte[] password, String aesData)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, 
							BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		System.arraycopy(password, 0, keyBuffer, 0, (password.length < keyBuffer.length) ? password.length : keyBuffer.length);

		String hexData = new String(Base64.decode(aesData, Base64.DEFAULT));		// base64 decode
		byte[] key = deriveKey(password);						// derive key
		byte[] encrypted = toByte(hexData);
		byte[] decrypted = aesDecrypt(key, encrypted);			// decrypt
		return new String(decrypted);					// return plaintext
	}

	public synchronized static String encrypt(byte[] password, String plainText)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, 
							BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] key = deriveKey(password);						// derive key
		byte[] encrypted = aesEncrypt(key, plainText.getBytes());	// encrypt
		String hexData = toHex(encrypted);						// hex encode
		String result = new String(Base64.encodeToString(hexData.getBytes(), Base64.DEFAULT));	// base64 encode
		DateKeyUtils.decryptKey(password);
		return result;
	}

	// convert hex string to byte array
	public synchronized static byte[] toByte(String data) {
		int len = data.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = Integer.valueOf(data.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return result;
	}

	// convert byte array to hex string
	public synchronized static String toHex(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(data.length * 2);
		for (int index = 0; index < data.length; index++) {
			appendHexByte(buffer, data[index]);
		}
		return buffer.toString();
	}

}
