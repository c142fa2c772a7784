/*
 * Decrypts and unpacks a secure contact record tied to a barcode. getRecordHMAC derives keys with
 * HMAC-SHA256, keyed by the SHA-256 of the uppercased barcode and run over an uppercased label:
 * "ID" yields the lookup key and "KEY" the AES key. decodeData reads a flag byte, decrypts with
 * AES-CBC or CBC with ciphertext stealing, optionally inflates the result, then splits
 * zero-terminated UTF-8 fields and maps them in order onto the caller's field names.
 */
package com.wellavex.utility;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContactSecureDecoder
{
	private static ContactSecureDecoder instance = null;
	/**
	 * The one shared instance is created on first use.
	 */
	public static ContactSecureDecoder getInstance()
	{
		if (instance == null)
			instance = new ContactSecureDecoder();
		return instance;
	}
	
	/**
	 * These are bits of the payload's first byte; CBC is tested before CTS, so a byte with both
	 * bits set decrypts as plain CBC, and one with neither set throws.
	 */
	public final byte FLAG_ENCRYPT_CBC = 1;
	public final byte FLAG_ENCRYPT_CTS = 2;
	public final byte FLAG_COMPRESS_DEFLATE = 4;
	
	public final byte[] COMPRESS_SUFFIX = new byte[] { 0x00, 0x00, (byte)0xFF, (byte)0xFF, 0x03, 0x00 };
	public final int FIELDS_MAX = 70000;
	
	private ContactSecureDecoder()
	{
	}
	
	private byte[] getRecordHMAC (String barCode, String type) throws Exception
	{
		byte[] text = type.toUpperCase().getBytes("UTF-8");

		MessageDigest md = MessageDigest.getInstance("SHA256");
		byte[] digest = new byte[md.getDigestLength()];
		md.update(barCode.toUpperCase().getBytes("UTF-8"));
		md.digest(digest, 0, digest.length);

		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(digest, "HmacSHA256"));
		return mac.doFinal(text);
	}
	
	public byte[] getRecordKey (String barCode) throws Exception
	{
		byte[] digest = getRecordHMAC (barCode, "ID");
		
		// Only the first 8 of the 32 HMAC bytes form the record key, which the helper
		// base64-encodes to look up the payload.
		byte[] key = new byte[8];
		System.arraycopy(digest, 0, key, 0, key.length);
		
		return key;
	}
	
	
	public HashMap<String, String> decodeData (byte[] data, String barCode, String[] fieldNames) throws Exception
	{
			// decrypt data
			byte flags = data[0];

			byte[] enc = new byte[data.length - 1];
			System.arraycopy(data, 1, enc, 0, enc.length);

			// The full 32-byte HMAC over "KEY" is the AES key, so this is AES-256.
			byte[] digest = getRecordHMAC (barCode, "KEY");
			SecretKeySpec keySpec = new SecretKeySpec(digest, "AES");

			Cipher cipher;
			byte[] raw;
			if ((flags & FLAG_ENCRYPT_CBC) != 0)
			{
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				IvParameterSpec ivSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
				cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

				raw = cipher.doFinal(enc);
			}
			else if ((flags & FLAG_ENCRYPT_CTS) != 0)
			{
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
				IvParameterSpec ivSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
				cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

				int blockSize = cipher.getBlockSize();
				if (enc.length % blockSize == 0)
					// regular CBC if data size is divisible by block size
					raw = cipher.doFinal(enc);
				else
				{
					// CBC with ciphertext stealing for the last two blocks
					int blockA = blockSize * (enc.length / blockSize);
					// Example with 16-byte blocks and 37 bytes: blockA 32, blockB 16, blockL 5.
					int blockB = blockA - blockSize;
					int blockL = enc.length % blockSize;

					// decrypt the second-to-last ciphertext block on its own
					byte[] b = new byte[blockSize];
					System.arraycopy(enc, blockB, b, 0, b.length);
					byte[] t = cipher.doFinal(b);

					// decrypt CTS mode
					cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

					// Continuing the example, the 48-byte buffer holds bytes 0 to 15 unchanged,
					// then the 5 tail bytes plus bytes 5 to 15 of t as a rebuilt full block, then
					// the block from 16 to 31; CBC-decrypting it and keeping the first 37 bytes
					// gives the plaintext.
					b = new byte[blockB + blockSize + blockSize];
					System.arraycopy(enc, 0, b, 0, blockB);
					System.arraycopy(enc, blockA, b, blockB, blockL);
					System.arraycopy(t, blockL, b, blockB + blockL, blockSize - blockL);
					System.arraycopy(enc, blockB, b, blockA, blockSize);

					b = cipher.doFinal(b);

					t = new byte[enc.length];
					System.arraycopy(b, 0, t, 0, t.length);

					raw = t;
				}
			}
			else
				throw new RuntimeException("Unrecognized encryption format.");


			// decompress data
			if ((flags & FLAG_COMPRESS_DEFLATE) != 0)
			{
				byte[] b = new byte[raw.length + COMPRESS_SUFFIX.length];
				System.arraycopy(raw, 0, b, 0, raw.length);
				System.arraycopy(COMPRESS_SUFFIX, 0, b, raw.length, COMPRESS_SUFFIX.length);

				Inflater decompresser = new Inflater();
				try
				{
					decompresser.setInput(b, 0, b.length);

					// A single inflate call writes into a FIELDS_MAX buffer, and the output is
					// trimmed to the count it returns.
					byte[] result = new byte[FIELDS_MAX];
					int resultLength = decompresser.inflate(result);
					raw = new byte[resultLength];
					System.arraycopy(result, 0, raw, 0, raw.length);
				}
				finally
				{
					// end() frees the Inflater's native memory even when inflating throws.
					decompresser.end();
				}
			}

			// unpack fields
			byte[] b = new byte[FIELDS_MAX];
			int position = 0;
			ArrayList<String> fieldArrayList = new ArrayList<String>();

			// Each zero byte ends one field: "a\0\0b\0" gives "a", "" and "b".
			for (byte bb : raw)
			{
				if (bb == 0)
				{
					byte[] t = new byte[position];
					System.arraycopy(b, 0, t, 0, position);

					fieldArrayList.add(new String(t, "UTF-8"));
					position = 0;
				}
				else
					b[position++] = bb;
			}

			// Bytes after the last zero form an unterminated field, so the payload is rejected.
			if (position != 0)
				throw new RuntimeException("Invalid field data in secure contact payload.");
			
			String[] fieldArray = fieldArrayList.toArray(new String[0]);
			// Values beyond the count of fieldNames are ignored.
			if (fieldArray.length < fieldNames.length)
				throw new RuntimeException("Unexpected number of field values.");

			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < fieldNames.length; i++)
				map.put(fieldNames[i], fieldArray[i]);

			return map;
	}
}
