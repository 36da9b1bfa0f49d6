/*
 * One cipher, keyed at construction, runs across all blocks of a chunk fed in order to
 * encryptChunk. The flag on the last block finishes the stream, and after close every call returns
 * null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * AES-128 CBC encryption of the blocks of one chunk; the last block is padded.
 */
public class SanJoseEncryptor
{
	private Cipher cipher = null;

	public SanJoseEncryptor(byte[] key, byte[] iv) throws Exception
	{
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
	}

	public byte[] encryptChunk(byte[] data, int offset, int len, boolean isLast)
	{
		if (cipher == null)
			return null;
		try
		{
			// update can return null, or fewer bytes than given, while a partial block waits;
			// doFinal emits those bytes with padding.
			return isLast ? cipher.doFinal(data, offset, len) : cipher.update(data, offset, len);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void close()
	{
		cipher = null;
	}
}
