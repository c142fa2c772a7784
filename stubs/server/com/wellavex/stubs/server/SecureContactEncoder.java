/*
 * Part of the stand-in for the show's web services (mobile services and EventBit API) used to run
 * the app here. It encodes secure contacts the way the app's ContactSecureDecoder reads them and
 * writes the snapshot file SecureContact / SecureBeaconContact load.
 *
 * Record: k = SHA-256(UTF-8(upper(barcode))); id = first 8 bytes of HMAC-SHA256(k, "ID");
 * AES-256 key = HMAC-SHA256(k, "KEY"), IV all zero. Payload = one flags byte (1 = AES/CBC/PKCS5,
 * 4 = the plaintext is a zlib stream) followed by the ciphertext. Plaintext: the field values as
 * UTF-8, each ended by a NUL byte, in field-list order.
 *
 * Snapshot file, big-endian: u8 format (ignored by the app); for contacts only u16 length + the
 * comma separated field list; i32 record count; per record the 8-byte id, u16 (payload length - 16)
 * and the payload; last u16 length + the NextSinceValue.
 */
package com.wellavex.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SecureContactEncoder {

	static final byte FLAG_ENCRYPT_CBC = 1;
	static final byte FLAG_COMPRESS_DEFLATE = 4;

	/** the file's payload size field leaves out these 16 bytes */
	private static final int PAYLOAD_SIZE_ADJUSTMENT = 16;
	private static final int FILE_FORMAT = 1;

	/** the contact fields, in payload order; ContactSecureDecoderHelper reads them by name */
	static final String[] CONTACT_FIELDS = { "FirstName", "LastName", "Title", "Company", "Email", "Phone",
			"Address", "City", "StateCode", "ZipCode", "CountryCode" };
	static final String CONTACT_FIELD_LIST = String.join(",", CONTACT_FIELDS);

	/** one encoded record: the 8-byte id and the payload (flags byte + ciphertext) */
	static final class Record {
		final byte[] id;
		final byte[] payload;

		Record(byte[] id, byte[] payload) {
			this.id = id;
			this.payload = payload;
		}
	}

	private SecureContactEncoder() {
	}

	static Record encodeContact(BackOffice.Attendee attendee, boolean compress) {
		String[] values = { attendee.FirstName, attendee.LastName, attendee.Title, attendee.Company, attendee.Email,
				attendee.Phone, attendee.Address, attendee.City, attendee.StateCode, attendee.ZipCode, attendee.CountryCode };
		return encode(attendee.Barcode, values, compress);
	}

	/** the key the booth view builds from a ranged beacon: UPPER(uuid):major:minor */
	static String beaconKey(String uuid, int major, int minor) {
		return uuid.toUpperCase(Locale.US) + ":" + major + ":" + minor;
	}

	static Record encodeBeacon(String uuid, BackOffice.Attendee attendee) {
		return encode(beaconKey(uuid, attendee.Beacon.Major, attendee.Beacon.Minor), new String[] { attendee.Company }, false);
	}

	static Record encode(String barcode, String[] values, boolean compress) {
		try {
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			for (String value : values) {
				byte[] bytes = (value == null ? "" : value.replace('\0', ' ')).getBytes(StandardCharsets.UTF_8);
				plain.write(bytes);
				plain.write(0);
			}
			byte[] raw = plain.toByteArray();
			byte flags = FLAG_ENCRYPT_CBC;
			if (compress) {
				// a whole zlib stream; the suffix the decoder appends after it is never read
				Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
				deflater.setInput(raw);
				deflater.finish();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				while (!deflater.finished()) {
					out.write(buffer, 0, deflater.deflate(buffer));
				}
				deflater.end();
				raw = out.toByteArray();
				flags |= FLAG_COMPRESS_DEFLATE;
			}

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(recordHmac(barcode, "KEY"), "AES"),
					new IvParameterSpec(new byte[cipher.getBlockSize()]));
			byte[] encrypted = cipher.doFinal(raw);

			byte[] payload = new byte[encrypted.length + 1];
			payload[0] = flags;
			System.arraycopy(encrypted, 0, payload, 1, encrypted.length);
			return new Record(recordId(barcode), payload);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("cannot encode a secure contact", e);
		}
	}

	static byte[] recordId(String barcode) throws GeneralSecurityException {
		return Arrays.copyOf(recordHmac(barcode, "ID"), 8);
	}

	private static byte[] recordHmac(String barcode, String type) throws GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] digest = md.digest(barcode.toUpperCase(Locale.US).getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(digest, "HmacSHA256"));
		return mac.doFinal(type.toUpperCase(Locale.US).getBytes(StandardCharsets.UTF_8));
	}

	/** fieldList null = a beacon file, which has none */
	static byte[] snapshotFile(String fieldList, List<Record> records, String nextSinceValue) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(FILE_FORMAT);
			if (fieldList != null) {
				byte[] list = fieldList.getBytes(StandardCharsets.UTF_8);
				out.writeShort(list.length);
				out.write(list);
			}
			out.writeInt(records.size());
			for (Record record : records) {
				out.write(record.id);
				out.writeShort(record.payload.length - PAYLOAD_SIZE_ADJUSTMENT);
				out.write(record.payload);
			}
			byte[] since = nextSinceValue.getBytes(StandardCharsets.UTF_8);
			out.writeShort(since.length);
			out.write(since);
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
