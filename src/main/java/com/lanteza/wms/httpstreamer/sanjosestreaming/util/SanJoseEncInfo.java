package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
 * Encryption key of a live stream, the URL the player gets it from, and the key as handed to a repeater.
 */
public class SanJoseEncInfo
{
	private String encKey = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;

	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	/*
	 * The key encrypted with the shared secret, safe to hand to a repeater.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String sharedSecret)
	{
		return repeaterCipher(Cipher.ENCRYPT_MODE, encKeyBytes, sharedSecret);
	}

	/*
	 * The key back from the repeater bytes; null where the shared secret does not fit.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterBytes, String sharedSecret)
	{
		return repeaterCipher(Cipher.DECRYPT_MODE, encRepeaterBytes, sharedSecret);
	}

	private static byte[] repeaterCipher(int mode, byte[] data, String sharedSecret)
	{
		try
		{
			byte[] secretKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(sharedSecret.getBytes("UTF-8")), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(secretKey, "AES"));
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
