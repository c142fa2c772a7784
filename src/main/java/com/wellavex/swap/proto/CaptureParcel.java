/*
 * A Wire protobuf message holding a reader id, an auth key, optional encoding flags and a content
 * payload. Values are made through Builder, whose build() rejects a missing required field, and
 * are turned into bytes and back by the ProtoAdapter in ADAPTER. Tags this class does not know are
 * kept as unknown fields on decode and written back on encode. equals and hashCode also take those
 * unknown fields into account.
 */
package com.wellavex.swap.proto;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireEnum;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

public final class CaptureParcel extends Message<CaptureParcel, CaptureParcel.Builder> {
  public static final ProtoAdapter<CaptureParcel> ADAPTER = new ProtoAdapter_CaptureParcel();

  private static final long serialVersionUID = 0L;

  /**
   * These are schema defaults, and nothing in this class fills them in, so a builder with
   * readerId, authKey or content left unset still fails in build().
   */
  public static final Long DEFAULT_READERID = 0L;

  public static final ByteString DEFAULT_AUTHKEY = ByteString.EMPTY;

  public static final CaptureEncodeFlag DEFAULT_FLAGS = CaptureEncodeFlag.NONE;

  public static final ByteString DEFAULT_CONTENT = ByteString.EMPTY;

  /**
   * reader that encoded the capture
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT64",
      label = WireField.Label.REQUIRED
  )
  public final Long readerId;

  /**
   * Required bytes at tag 2, written on every encode.
   */
  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#BYTES",
      label = WireField.Label.REQUIRED
  )
  public final ByteString authKey;

  /**
   * Flag the encoding options on the parcel
   */
  @WireField(
      tag = 3,
      adapter = "com.wellavex.swap.proto.CaptureParcel$CaptureEncodeFlag#ADAPTER"
  )
  public final CaptureEncodeFlag flags;

  /**
   * Required payload at tag 4. Because flags holds a single enum value rather than a bitmask, a
   * parcel is marked either compressed or padded, never both.
   */
  @WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#BYTES",
      label = WireField.Label.REQUIRED
  )
  public final ByteString content;

  public CaptureParcel(Long readerId, ByteString authKey, CaptureEncodeFlag flags,
      ByteString content) {
    this(readerId, authKey, flags, content, ByteString.EMPTY);
  }

  /**
   * Performs no null checks, so the required-field rule is enforced only when a parcel is made
   * through Builder.build() or decoded by ADAPTER.
   */
  public CaptureParcel(Long readerId, ByteString authKey, CaptureEncodeFlag flags,
      ByteString content, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.readerId = readerId;
    this.authKey = authKey;
    this.flags = flags;
    this.content = content;
  }

  /**
   * Copies every field and the unknown fields, so calling build() on the result gives a parcel
   * equal to this one.
   */
  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.readerId = readerId;
    builder.authKey = authKey;
    builder.flags = flags;
    builder.content = content;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof CaptureParcel)) return false;
    CaptureParcel o = (CaptureParcel) other;
    // Unknown fields are compared first, so two parcels with the same four fields but different
    // retained unknown bytes are not equal.
    return Internal.equals(unknownFields(), o.unknownFields())
        && Internal.equals(readerId, o.readerId)
        && Internal.equals(authKey, o.authKey)
        && Internal.equals(flags, o.flags)
        && Internal.equals(content, o.content);
  }

  @Override
  public int hashCode() {
    // The hashCode field inherited from Message caches the result, with 0 meaning not yet
    // computed; a hash that really comes out as 0 is recomputed on each call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (readerId != null ? readerId.hashCode() : 0);
      result = result * 37 + (authKey != null ? authKey.hashCode() : 0);
      result = result * 37 + (flags != null ? flags.hashCode() : 0);
      result = result * 37 + (content != null ? content.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (readerId != null) builder.append(", readerId=").append(readerId);
    if (authKey != null) builder.append(", authKey=").append(authKey);
    if (flags != null) builder.append(", flags=").append(flags);
    if (content != null) builder.append(", content=").append(content);
    // Every part starts with ", ", so replacing the first two characters adds the prefix: readerId
    // 7 alone gives ", readerId=7" and then "CaptureParcel{readerId=7}".
    return builder.replace(0, 2, "CaptureParcel{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<CaptureParcel, Builder> {
    public Long readerId;

    public ByteString authKey;

    public CaptureEncodeFlag flags;

    public ByteString content;

    public Builder() {
    }

    /**
     * reader that encoded the capture
     */
    public Builder readerId(Long readerId) {
      this.readerId = readerId;
      return this;
    }

    public Builder authKey(ByteString authKey) {
      this.authKey = authKey;
      return this;
    }

    /**
     * Flag the encoding options on the parcel
     */
    public Builder flags(CaptureEncodeFlag flags) {
      this.flags = flags;
      return this;
    }

    public Builder content(ByteString content) {
      this.content = content;
      return this;
    }

    @Override
    public CaptureParcel build() {
      // Only the three REQUIRED fields are checked; flags may stay null.
      if (readerId == null
          || authKey == null
          || content == null) {
        throw Internal.missingRequiredFields(readerId, "readerId",
            authKey, "authKey",
            content, "content");
      }
      return new CaptureParcel(readerId, authKey, flags, content, buildUnknownFields());
    }
  }

  /**
   * A single-value encoding option. fromValue maps a wire number back to its constant and returns
   * null for any number not listed.
   */
  public enum CaptureEncodeFlag implements WireEnum {
    NONE(0),

    DEFLATE_COMPRESSED(1),

    CONTENT_PADDED(2);

    public static final ProtoAdapter<CaptureEncodeFlag> ADAPTER = ProtoAdapter.newEnumAdapter(CaptureEncodeFlag.class);

    private final int value;

    CaptureEncodeFlag(int value) {
      this.value = value;
    }

    @Override
    public int getValue() {
      return value;
    }

    public static CaptureEncodeFlag fromValue(int value) {
      switch (value) {
        case 0: return NONE;
        case 1: return DEFLATE_COMPRESSED;
        case 2: return CONTENT_PADDED;
        default: return null;
      }
    }
  }

  /**
   * Defines the wire format for CaptureParcel as a length-delimited message; encodedSize must
   * count exactly the bytes that encode writes.
   */
  private static final class ProtoAdapter_CaptureParcel extends ProtoAdapter<CaptureParcel> {
    ProtoAdapter_CaptureParcel() {
      super(FieldEncoding.LENGTH_DELIMITED, CaptureParcel.class);
    }

    @Override
    public int encodedSize(CaptureParcel value) {
      // flags is counted only when non-null, matching the check in encode, and the raw
      // unknown-field bytes are added at the end.
      return ProtoAdapter.INT64.encodedSizeWithTag(1, value.readerId)
          + ProtoAdapter.BYTES.encodedSizeWithTag(2, value.authKey)
          + (value.flags != null ? CaptureEncodeFlag.ADAPTER.encodedSizeWithTag(3, value.flags) : 0)
          + ProtoAdapter.BYTES.encodedSizeWithTag(4, value.content)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, CaptureParcel value) throws IOException {
      ProtoAdapter.INT64.encodeWithTag(writer, 1, value.readerId);
      ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.authKey);
      if (value.flags != null) CaptureEncodeFlag.ADAPTER.encodeWithTag(writer, 3, value.flags);
      ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.content);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public CaptureParcel decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of the message, which ends the loop. Fields may arrive in
      // any order, and a repeated tag overwrites the earlier value through the builder setter.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.readerId(ProtoAdapter.INT64.decode(reader)); break;
          case 2: builder.authKey(ProtoAdapter.BYTES.decode(reader)); break;
          case 3: {
            try {
              builder.flags(CaptureEncodeFlag.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              // An enum number with no constant is not dropped but stored as an unknown varint
              // field at tag 3, so re-encoding keeps it; flags is left as it was.
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          case 4: builder.content(ProtoAdapter.BYTES.decode(reader)); break;
          // Any other tag is read with the raw adapter for its wire type and kept as an unknown
          // field.
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      // build() throws when readerId, authKey or content never appeared in the input.
      return builder.build();
    }

    @Override
    public CaptureParcel redact(CaptureParcel value) {
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
