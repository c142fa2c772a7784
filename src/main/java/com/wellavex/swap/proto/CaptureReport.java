/*
 * Defines a three-level protocol buffer message for the Wire runtime: a report holding
 * device-state values and a repeated list of beacons, where each beacon holds required identifiers
 * and a repeated list of timed samples. Each level is an immutable Message with a mutable Builder
 * and a private ProtoAdapter. Decode reads tags into a fresh Builder and finishes with build.
 * Encode writes each set field with its tag and then the stored unknown-field bytes. Inner levels
 * are read and written through their own ADAPTER, so a missing required field in a beacon or
 * sample makes the whole report fail to decode.
 */
package com.wellavex.swap.proto;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

/**
 * Top-level report. Every field is optional on the wire, so build never rejects a report for a
 * missing value, and any scalar may be null after decode. All fields are final, and the scalar
 * types are immutable boxed values.
 */
public final class CaptureReport extends Message<CaptureReport, CaptureReport.Builder> {
  /**
   * Shared adapter passed to super by both constructors. It is the first static initialiser, so it
   * exists before any instance is created.
   */
  public static final ProtoAdapter<CaptureReport> ADAPTER = new ProtoAdapter_CaptureReport();

  private static final long serialVersionUID = 0L;

  /**
   * Zero and empty values declared for the optional fields. Decode and build here leave an absent
   * field null and do not put these in its place, so callers must check for null before unboxing.
   */
  public static final Long DEFAULT_LOCATIONID = 0L;

  public static final Double DEFAULT_BATTERYLEVEL = 0D;

  public static final String DEFAULT_NETWORK = "";

  public static final Double DEFAULT_SIGNAL = 0D;

  public static final Boolean DEFAULT_BLUETOOTHENABLED = false;

  public static final Boolean DEFAULT_BLUETOOTHBATCHSUPPORT = false;

  public static final Boolean DEFAULT_BLUETOOTHTRANSMIT = false;

  public static final Boolean DEFAULT_LOCATIONSERVICEENABLED = false;

  public static final String DEFAULT_APPVERSION = "";

  public static final String DEFAULT_OSVERSION = "";

  /**
   * Repeated at tag 1: each occurrence of tag 1 in the input adds one beacon, kept in input order.
   */
  @WireField(
      tag = 1,
      adapter = "com.wellavex.swap.proto.CaptureReport$CaptureBeacon#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<CaptureBeacon> beaconData;

  /**
   * Optional scalars occupy tags 2 to 11. When a tag appears more than once in the input, decode
   * keeps the last value because each setter overwrites the previous one.
   */
  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#INT64"
  )
  public final Long locationId;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE"
  )
  public final Double batteryLevel;

  @WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String network;

  @WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE"
  )
  public final Double signal;

  @WireField(
      tag = 6,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL"
  )
  public final Boolean bluetoothEnabled;

  @WireField(
      tag = 7,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL"
  )
  public final Boolean bluetoothBatchSupport;

  @WireField(
      tag = 8,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL"
  )
  public final Boolean bluetoothTransmit;

  @WireField(
      tag = 9,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL"
  )
  public final Boolean locationServiceEnabled;

  @WireField(
      tag = 10,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String appVersion;

  @WireField(
      tag = 11,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String osVersion;

  /**
   * Form with no unknown fields. Use the longer form when bytes for unrecognised tags read earlier
   * must be kept and written back out.
   */
  public CaptureReport(List<CaptureBeacon> beaconData, Long locationId, Double batteryLevel,
      String network, Double signal, Boolean bluetoothEnabled, Boolean bluetoothBatchSupport,
      Boolean bluetoothTransmit, Boolean locationServiceEnabled, String appVersion,
      String osVersion) {
    this(beaconData, locationId, batteryLevel, network, signal, bluetoothEnabled, bluetoothBatchSupport, bluetoothTransmit, locationServiceEnabled, appVersion, osVersion, ByteString.EMPTY);
  }

  public CaptureReport(List<CaptureBeacon> beaconData, Long locationId, Double batteryLevel,
      String network, Double signal, Boolean bluetoothEnabled, Boolean bluetoothBatchSupport,
      Boolean bluetoothTransmit, Boolean locationServiceEnabled, String appVersion,
      String osVersion, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // Only the list goes through Internal.immutableCopyOf. The scalars are immutable boxed values
    // and are stored as given.
    this.beaconData = Internal.immutableCopyOf("beaconData", beaconData);
    this.locationId = locationId;
    this.batteryLevel = batteryLevel;
    this.network = network;
    this.signal = signal;
    this.bluetoothEnabled = bluetoothEnabled;
    this.bluetoothBatchSupport = bluetoothBatchSupport;
    this.bluetoothTransmit = bluetoothTransmit;
    this.locationServiceEnabled = locationServiceEnabled;
    this.appVersion = appVersion;
    this.osVersion = osVersion;
  }

  @Override
  public Builder newBuilder() {
    // Preloads a Builder with this report's values, so editing it and calling build yields a
    // modified report while this one stays unchanged. The list is handed over through
    // Internal.copyOf rather than assigned directly. Unknown-field bytes are carried over so a
    // rebuilt report still re-encodes them.
    Builder builder = new Builder();
    builder.beaconData = Internal.copyOf("beaconData", beaconData);
    builder.locationId = locationId;
    builder.batteryLevel = batteryLevel;
    builder.network = network;
    builder.signal = signal;
    builder.bluetoothEnabled = bluetoothEnabled;
    builder.bluetoothBatchSupport = bluetoothBatchSupport;
    builder.bluetoothTransmit = bluetoothTransmit;
    builder.locationServiceEnabled = locationServiceEnabled;
    builder.appVersion = appVersion;
    builder.osVersion = osVersion;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    // Identity short-cut first, then a type check. Unknown fields are compared before the known
    // ones, so two reports with equal known fields but different unrecognised bytes are not equal.
    if (other == this) return true;
    if (!(other instanceof CaptureReport)) return false;
    CaptureReport o = (CaptureReport) other;
    return Internal.equals(unknownFields(), o.unknownFields())
        && Internal.equals(beaconData, o.beaconData)
        && Internal.equals(locationId, o.locationId)
        && Internal.equals(batteryLevel, o.batteryLevel)
        && Internal.equals(network, o.network)
        && Internal.equals(signal, o.signal)
        && Internal.equals(bluetoothEnabled, o.bluetoothEnabled)
        && Internal.equals(bluetoothBatchSupport, o.bluetoothBatchSupport)
        && Internal.equals(bluetoothTransmit, o.bluetoothTransmit)
        && Internal.equals(locationServiceEnabled, o.locationServiceEnabled)
        && Internal.equals(appVersion, o.appVersion)
        && Internal.equals(osVersion, o.osVersion);
  }

  @Override
  public int hashCode() {
    // Caches the result in the inherited hashCode field, where 0 means not yet computed. A report
    // whose hash really is 0 is recomputed on every call, which gives the same answer because the
    // fields are final.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      // Folds the fields in declaration order as result*37 + fieldHash, wrapping on int overflow.
      // For unknown-field hash u and two fields a and b, the result is (u*37 + a)*37 + b. A null
      // list counts as 1 and a null scalar counts as 0.
      result = result * 37 + (beaconData != null ? beaconData.hashCode() : 1);
      result = result * 37 + (locationId != null ? locationId.hashCode() : 0);
      result = result * 37 + (batteryLevel != null ? batteryLevel.hashCode() : 0);
      result = result * 37 + (network != null ? network.hashCode() : 0);
      result = result * 37 + (signal != null ? signal.hashCode() : 0);
      result = result * 37 + (bluetoothEnabled != null ? bluetoothEnabled.hashCode() : 0);
      result = result * 37 + (bluetoothBatchSupport != null ? bluetoothBatchSupport.hashCode() : 0);
      result = result * 37 + (bluetoothTransmit != null ? bluetoothTransmit.hashCode() : 0);
      result = result * 37 + (locationServiceEnabled != null ? locationServiceEnabled.hashCode() : 0);
      result = result * 37 + (appVersion != null ? appVersion.hashCode() : 0);
      result = result * 37 + (osVersion != null ? osVersion.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    // Each present field is appended with a leading comma and space. The replace call then swaps
    // the first two characters for the class prefix. With only locationId = 5 appended, ",
    // locationId=5" becomes "CaptureReport{locationId=5}". If nothing is appended,
    // StringBuilder.replace clamps the end to the empty length, giving "CaptureReport{}".
    StringBuilder builder = new StringBuilder();
    if (beaconData != null) builder.append(", beaconData=").append(beaconData);
    if (locationId != null) builder.append(", locationId=").append(locationId);
    if (batteryLevel != null) builder.append(", batteryLevel=").append(batteryLevel);
    if (network != null) builder.append(", network=").append(network);
    if (signal != null) builder.append(", signal=").append(signal);
    if (bluetoothEnabled != null) builder.append(", bluetoothEnabled=").append(bluetoothEnabled);
    if (bluetoothBatchSupport != null) builder.append(", bluetoothBatchSupport=").append(bluetoothBatchSupport);
    if (bluetoothTransmit != null) builder.append(", bluetoothTransmit=").append(bluetoothTransmit);
    if (locationServiceEnabled != null) builder.append(", locationServiceEnabled=").append(locationServiceEnabled);
    if (appVersion != null) builder.append(", appVersion=").append(appVersion);
    if (osVersion != null) builder.append(", osVersion=").append(osVersion);
    return builder.replace(0, 2, "CaptureReport{").append('}').toString();
  }

  /**
   * Mutable accumulator used by callers and by decode. Decode appends straight to the public
   * beaconData list instead of going through the setter.
   */
  public static final class Builder extends Message.Builder<CaptureReport, Builder> {
    public List<CaptureBeacon> beaconData;

    public Long locationId;

    public Double batteryLevel;

    public String network;

    public Double signal;

    public Boolean bluetoothEnabled;

    public Boolean bluetoothBatchSupport;

    public Boolean bluetoothTransmit;

    public Boolean locationServiceEnabled;

    public String appVersion;

    public String osVersion;

    public Builder() {
      // Starts with an empty mutable list so decode can add beacons without a null check.
      beaconData = Internal.newMutableList();
    }

    /**
     * Rejects a list that holds null elements, then keeps the caller's list object itself. Changes
     * the caller makes to that list before build therefore still reach the report.
     */
    public Builder beaconData(List<CaptureBeacon> beaconData) {
      Internal.checkElementsNotNull(beaconData);
      this.beaconData = beaconData;
      return this;
    }

    public Builder locationId(Long locationId) {
      this.locationId = locationId;
      return this;
    }

    public Builder batteryLevel(Double batteryLevel) {
      this.batteryLevel = batteryLevel;
      return this;
    }

    public Builder network(String network) {
      this.network = network;
      return this;
    }

    public Builder signal(Double signal) {
      this.signal = signal;
      return this;
    }

    public Builder bluetoothEnabled(Boolean bluetoothEnabled) {
      this.bluetoothEnabled = bluetoothEnabled;
      return this;
    }

    public Builder bluetoothBatchSupport(Boolean bluetoothBatchSupport) {
      this.bluetoothBatchSupport = bluetoothBatchSupport;
      return this;
    }

    public Builder bluetoothTransmit(Boolean bluetoothTransmit) {
      this.bluetoothTransmit = bluetoothTransmit;
      return this;
    }

    public Builder locationServiceEnabled(Boolean locationServiceEnabled) {
      this.locationServiceEnabled = locationServiceEnabled;
      return this;
    }

    public Builder appVersion(String appVersion) {
      this.appVersion = appVersion;
      return this;
    }

    public Builder osVersion(String osVersion) {
      this.osVersion = osVersion;
      return this;
    }

    /**
     * No field is required at this level, so build does not fail for unset values. The unknown
     * fields gathered by decode or newBuilder are attached to the new report.
     */
    @Override
    public CaptureReport build() {
      return new CaptureReport(beaconData, locationId, batteryLevel, network, signal, bluetoothEnabled, bluetoothBatchSupport, bluetoothTransmit, locationServiceEnabled, appVersion, osVersion, buildUnknownFields());
    }
  }

  /**
   * One beacon. The uuid bytes and the major and minor numbers are required, and build throws
   * without them. Samples is a repeated list of readings and may be empty.
   */
  public static final class CaptureBeacon extends Message<CaptureBeacon, CaptureBeacon.Builder> {
    public static final ProtoAdapter<CaptureBeacon> ADAPTER = new ProtoAdapter_CaptureBeacon();

    private static final long serialVersionUID = 0L;

    /**
     * Declared defaults for the required fields. Decode does not apply them, so a beacon whose
     * input lacks any of these tags fails in build.
     */
    public static final ByteString DEFAULT_UUID = ByteString.EMPTY;

    public static final Integer DEFAULT_MAJOR = 0;

    public static final Integer DEFAULT_MINOR = 0;

    /**
     * The REQUIRED label is enforced only by Builder.build. The public constructors assign uuid,
     * major and minor without checking them.
     */
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#BYTES",
        label = WireField.Label.REQUIRED
    )
    public final ByteString uuid;

    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.REQUIRED
    )
    public final Integer major;

    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.REQUIRED
    )
    public final Integer minor;

    @WireField(
        tag = 4,
        adapter = "com.wellavex.swap.proto.CaptureReport$CaptureBeacon$CaptureSample#ADAPTER",
        label = WireField.Label.REPEATED
    )
    public final List<CaptureSample> samples;

    public CaptureBeacon(ByteString uuid, Integer major, Integer minor,
        List<CaptureSample> samples) {
      // Form with no unknown fields, for callers that construct a beacon directly.
      this(uuid, major, minor, samples, ByteString.EMPTY);
    }

    public CaptureBeacon(ByteString uuid, Integer major, Integer minor,
        List<CaptureSample> samples, ByteString unknownFields) {
      super(ADAPTER, unknownFields);
      this.uuid = uuid;
      this.major = major;
      this.minor = minor;
      // Only samples goes through Internal.immutableCopyOf. The uuid ByteString and the boxed
      // integers are stored as given.
      this.samples = Internal.immutableCopyOf("samples", samples);
    }

    @Override
    public Builder newBuilder() {
      // Copies every field and the unknown-field bytes into a fresh Builder. The samples list goes
      // through Internal.copyOf.
      Builder builder = new Builder();
      builder.uuid = uuid;
      builder.major = major;
      builder.minor = minor;
      builder.samples = Internal.copyOf("samples", samples);
      builder.addUnknownFields(unknownFields());
      return builder;
    }

    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof CaptureBeacon)) return false;
      CaptureBeacon o = (CaptureBeacon) other;
      // Unknown fields are compared first, as in the report. Two beacons that differ only in
      // unrecognised bytes are not equal.
      return Internal.equals(unknownFields(), o.unknownFields())
          && Internal.equals(uuid, o.uuid)
          && Internal.equals(major, o.major)
          && Internal.equals(minor, o.minor)
          && Internal.equals(samples, o.samples);
    }

    @Override
    public int hashCode() {
      // Uses the same cached 37-multiplier fold as the report: ((((u*37 + uuid)*37 + major)*37 +
      // minor)*37 + samples). A null samples list counts as 1.
      int result = hashCode;
      if (result == 0) {
        result = unknownFields().hashCode();
        result = result * 37 + (uuid != null ? uuid.hashCode() : 0);
        result = result * 37 + (major != null ? major.hashCode() : 0);
        result = result * 37 + (minor != null ? minor.hashCode() : 0);
        result = result * 37 + (samples != null ? samples.hashCode() : 1);
        hashCode = result;
      }
      return result;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      // The uuid is printed through ByteString's own toString, not as decoded text. The leading ",
      // " is replaced as in the report.
      if (uuid != null) builder.append(", uuid=").append(uuid);
      if (major != null) builder.append(", major=").append(major);
      if (minor != null) builder.append(", minor=").append(minor);
      if (samples != null) builder.append(", samples=").append(samples);
      return builder.replace(0, 2, "CaptureBeacon{").append('}').toString();
    }

    /**
     * LENGTH_DELIMITED lets a beacon appear as a length-prefixed record inside the report's
     * repeated tag 1.
     */
    private static final class ProtoAdapter_CaptureBeacon extends ProtoAdapter<CaptureBeacon> {
      ProtoAdapter_CaptureBeacon() {
        super(FieldEncoding.LENGTH_DELIMITED, CaptureBeacon.class);
      }

      @Override
      public int encodedSize(CaptureBeacon value) {
        // Must match the bytes encode writes exactly, because each beacon's length prefix inside
        // the report is taken from this size. The required fields are sized without a null check,
        // just as encode writes them.
        return ProtoAdapter.BYTES.encodedSizeWithTag(1, value.uuid)
            + ProtoAdapter.INT32.encodedSizeWithTag(2, value.major)
            + ProtoAdapter.INT32.encodedSizeWithTag(3, value.minor)
            + CaptureSample.ADAPTER.asRepeated().encodedSizeWithTag(4, value.samples)
            + value.unknownFields().size();
      }

      @Override
      public void encode(ProtoWriter writer, CaptureBeacon value) throws IOException {
        // Tags are written in ascending order, followed by the unknown-field bytes verbatim.
        // Unknown fields therefore always come last, wherever they appeared in the input.
        ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.uuid);
        ProtoAdapter.INT32.encodeWithTag(writer, 2, value.major);
        ProtoAdapter.INT32.encodeWithTag(writer, 3, value.minor);
        // The repeated form of the sample adapter writes one tag-4 length-prefixed record per
        // element, so an empty list writes nothing.
        if (value.samples != null) CaptureSample.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.samples);
        writer.writeBytes(value.unknownFields());
      }

      @Override
      public CaptureBeacon decode(ProtoReader reader) throws IOException {
        Builder builder = new Builder();
        // beginMessage and endMessage bracket this beacon's bytes. nextTag returns -1 at the end
        // of that bracketed range, so reading stops at the beacon's own length.
        long token = reader.beginMessage();
        for (int tag; (tag = reader.nextTag()) != -1;) {
          switch (tag) {
            case 1: builder.uuid(ProtoAdapter.BYTES.decode(reader)); break;
            case 2: builder.major(ProtoAdapter.INT32.decode(reader)); break;
            case 3: builder.minor(ProtoAdapter.INT32.decode(reader)); break;
            // Each tag-4 record decodes one whole sample, which throws if it lacks time or
            // distance, and appends it in input order.
            case 4: builder.samples.add(CaptureSample.ADAPTER.decode(reader)); break;
            default: {
              // An unrecognised tag is read with the raw adapter for its wire type and stored on
              // the builder, so encode writes it back after the known fields.
              FieldEncoding fieldEncoding = reader.peekFieldEncoding();
              Object value = fieldEncoding.rawProtoAdapter().decode(reader);
              builder.addUnknownField(tag, fieldEncoding, value);
            }
          }
        }
        reader.endMessage(token);
        // Build enforces uuid, major and minor. A beacon missing any of them makes decoding fail
        // with the exception built by Internal.missingRequiredFields.
        return builder.build();
      }

      @Override
      public CaptureBeacon redact(CaptureBeacon value) {
        // Works on a builder copy. Samples are redacted element by element through the sample
        // adapter, and unknown fields are dropped. The uuid, major and minor are kept as they are.
        Builder builder = value.newBuilder();
        Internal.redactElements(builder.samples, CaptureSample.ADAPTER);
        builder.clearUnknownFields();
        return builder.build();
      }
    }

    /**
     * One timed reading. Time and distance are required; rssi is optional and stays null when
     * absent.
     */
    public static final class CaptureSample extends Message<CaptureSample, CaptureSample.Builder> {
      public static final ProtoAdapter<CaptureSample> ADAPTER = new ProtoAdapter_CaptureSample();

      private static final long serialVersionUID = 0L;

      /**
       * Declared defaults. Decode does not apply them, so time and distance must be present in the
       * input or build throws.
       */
      public static final Long DEFAULT_TIME = 0L;

      public static final Double DEFAULT_DISTANCE = 0D;

      public static final Integer DEFAULT_RSSI = 0;

      @WireField(
          tag = 1,
          adapter = "com.squareup.wire.ProtoAdapter#INT64",
          label = WireField.Label.REQUIRED
      )
      public final Long time;

      @WireField(
          tag = 2,
          adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
          label = WireField.Label.REQUIRED
      )
      public final Double distance;

      /**
       * Optional, so encodedSize and encode skip it when null, while time and distance are always
       * written.
       */
      @WireField(
          tag = 3,
          adapter = "com.squareup.wire.ProtoAdapter#INT32"
      )
      public final Integer rssi;

      public CaptureSample(Long time, Double distance, Integer rssi) {
        this(time, distance, rssi, ByteString.EMPTY);
      }

      /**
       * Stores the values without checking them. Only Builder.build enforces the required pair.
       */
      public CaptureSample(Long time, Double distance, Integer rssi, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.time = time;
        this.distance = distance;
        this.rssi = rssi;
      }

      @Override
      public Builder newBuilder() {
        // Copies the three values and the unknown-field bytes into a fresh Builder, so edits
        // followed by build give a modified sample.
        Builder builder = new Builder();
        builder.time = time;
        builder.distance = distance;
        builder.rssi = rssi;
        builder.addUnknownFields(unknownFields());
        return builder;
      }

      @Override
      public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof CaptureSample)) return false;
        CaptureSample o = (CaptureSample) other;
        // Unknown fields are compared first, then time, distance and rssi. A null rssi equals only
        // another null rssi.
        return Internal.equals(unknownFields(), o.unknownFields())
            && Internal.equals(time, o.time)
            && Internal.equals(distance, o.distance)
            && Internal.equals(rssi, o.rssi);
      }

      @Override
      public int hashCode() {
        // For unknown-field hash u the value is ((u*37 + hash(time))*37 + hash(distance))*37 +
        // hash(rssi), wrapping on int overflow. A null rssi contributes 0. A genuine hash of 0 is
        // recomputed on each call.
        int result = hashCode;
        if (result == 0) {
          result = unknownFields().hashCode();
          result = result * 37 + (time != null ? time.hashCode() : 0);
          result = result * 37 + (distance != null ? distance.hashCode() : 0);
          result = result * 37 + (rssi != null ? rssi.hashCode() : 0);
          hashCode = result;
        }
        return result;
      }

      @Override
      public String toString() {
        // Absent fields are left out. A sample with time 7, distance 1.5 and no rssi prints as
        // "CaptureSample{time=7, distance=1.5}".
        StringBuilder builder = new StringBuilder();
        if (time != null) builder.append(", time=").append(time);
        if (distance != null) builder.append(", distance=").append(distance);
        if (rssi != null) builder.append(", rssi=").append(rssi);
        return builder.replace(0, 2, "CaptureSample{").append('}').toString();
      }

      public static final class Builder extends Message.Builder<CaptureSample, Builder> {
        public Long time;

        public Double distance;

        public Integer rssi;

        /**
         * Starts with every value null and has no list to initialise.
         */
        public Builder() {
        }

        public Builder time(Long time) {
          this.time = time;
          return this;
        }

        public Builder distance(Double distance) {
          this.distance = distance;
          return this;
        }

        public Builder rssi(Integer rssi) {
          this.rssi = rssi;
          return this;
        }

        @Override
        public CaptureSample build() {
          // Throws when either required value is unset. Rssi is not checked because it is
          // optional.
          if (time == null
              || distance == null) {
            throw Internal.missingRequiredFields(time, "time",
                distance, "distance");
          }
          return new CaptureSample(time, distance, rssi, buildUnknownFields());
        }
      }

      /**
       * Length-delimited, so each sample appears as a prefixed record inside its beacon's tag 4.
       */
      private static final class ProtoAdapter_CaptureSample extends ProtoAdapter<CaptureSample> {
        ProtoAdapter_CaptureSample() {
          super(FieldEncoding.LENGTH_DELIMITED, CaptureSample.class);
        }

        @Override
        public int encodedSize(CaptureSample value) {
          // Sizes time and distance unconditionally and rssi only when present, matching encode
          // exactly. A mismatch would corrupt the enclosing beacon's length prefix. Worked: time 7
          // costs one tag byte plus one varint byte, and distance costs one tag byte plus eight
          // fixed bytes, giving 11 bytes before rssi.
          return ProtoAdapter.INT64.encodedSizeWithTag(1, value.time)
              + ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.distance)
              + (value.rssi != null ? ProtoAdapter.INT32.encodedSizeWithTag(3, value.rssi) : 0)
              + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, CaptureSample value) throws IOException {
          // Required values are written without a null guard. Instances made through Builder.build
          // always have them set.
          ProtoAdapter.INT64.encodeWithTag(writer, 1, value.time);
          ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.distance);
          if (value.rssi != null) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.rssi);
          writer.writeBytes(value.unknownFields());
        }

        @Override
        public CaptureSample decode(ProtoReader reader) throws IOException {
          Builder builder = new Builder();
          long token = reader.beginMessage();
          // Reads tags until the end of this sample's bracketed bytes. A tag that repeats
          // overwrites the earlier value through its setter, so the last occurrence wins.
          for (int tag; (tag = reader.nextTag()) != -1;) {
            switch (tag) {
              case 1: builder.time(ProtoAdapter.INT64.decode(reader)); break;
              case 2: builder.distance(ProtoAdapter.DOUBLE.decode(reader)); break;
              case 3: builder.rssi(ProtoAdapter.INT32.decode(reader)); break;
              default: {
                // Unrecognised tags are read by wire type and kept, so a sample that passes
                // through this code keeps bytes it does not understand.
                FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                builder.addUnknownField(tag, fieldEncoding, value);
              }
            }
          }
          reader.endMessage(token);
          // Throws through build when time or distance never appeared in the input, and that
          // exception aborts the enclosing beacon and report.
          return builder.build();
        }

        @Override
        public CaptureSample redact(CaptureSample value) {
          // Leaves time, distance and rssi unchanged and drops only the unknown fields. Build then
          // re-checks the required pair.
          Builder builder = value.newBuilder();
          builder.clearUnknownFields();
          return builder.build();
        }
      }
    }

    /**
     * Mutable accumulator for a beacon. Decode appends straight to the public samples list.
     */
    public static final class Builder extends Message.Builder<CaptureBeacon, Builder> {
      public ByteString uuid;

      public Integer major;

      public Integer minor;

      public List<CaptureSample> samples;

      public Builder() {
        // Starts with an empty mutable list so decode can append samples without a null check.
        samples = Internal.newMutableList();
      }

      public Builder uuid(ByteString uuid) {
        this.uuid = uuid;
        return this;
      }

      public Builder major(Integer major) {
        this.major = major;
        return this;
      }

      public Builder minor(Integer minor) {
        this.minor = minor;
        return this;
      }

      /**
       * Rejects null elements, then keeps the caller's list object itself rather than a copy.
       * Later changes to that list before build reach the beacon.
       */
      public Builder samples(List<CaptureSample> samples) {
        Internal.checkElementsNotNull(samples);
        this.samples = samples;
        return this;
      }

      @Override
      public CaptureBeacon build() {
        // All three identifiers must be non-null. Samples may be empty.
        if (uuid == null
            || major == null
            || minor == null) {
          throw Internal.missingRequiredFields(uuid, "uuid",
              major, "major",
              minor, "minor");
        }
        return new CaptureBeacon(uuid, major, minor, samples, buildUnknownFields());
      }
    }
  }

  /**
   * Adapter for the top-level report. Its decode starts from a fresh Builder, and its encode
   * writes only the fields that are set.
   */
  private static final class ProtoAdapter_CaptureReport extends ProtoAdapter<CaptureReport> {
    ProtoAdapter_CaptureReport() {
      super(FieldEncoding.LENGTH_DELIMITED, CaptureReport.class);
    }

    @Override
    public int encodedSize(CaptureReport value) {
      // Each optional field is sized only when non-null, mirroring encode. Beacons are sized by
      // the repeated adapter as one tagged, length-prefixed record each. Worked: locationId = 5
      // adds 2 bytes (one tag byte, one varint byte), and a set batteryLevel adds 9 (one tag byte,
      // eight fixed bytes).
      return CaptureBeacon.ADAPTER.asRepeated().encodedSizeWithTag(1, value.beaconData)
          + (value.locationId != null ? ProtoAdapter.INT64.encodedSizeWithTag(2, value.locationId) : 0)
          + (value.batteryLevel != null ? ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.batteryLevel) : 0)
          + (value.network != null ? ProtoAdapter.STRING.encodedSizeWithTag(4, value.network) : 0)
          + (value.signal != null ? ProtoAdapter.DOUBLE.encodedSizeWithTag(5, value.signal) : 0)
          + (value.bluetoothEnabled != null ? ProtoAdapter.BOOL.encodedSizeWithTag(6, value.bluetoothEnabled) : 0)
          + (value.bluetoothBatchSupport != null ? ProtoAdapter.BOOL.encodedSizeWithTag(7, value.bluetoothBatchSupport) : 0)
          + (value.bluetoothTransmit != null ? ProtoAdapter.BOOL.encodedSizeWithTag(8, value.bluetoothTransmit) : 0)
          + (value.locationServiceEnabled != null ? ProtoAdapter.BOOL.encodedSizeWithTag(9, value.locationServiceEnabled) : 0)
          + (value.appVersion != null ? ProtoAdapter.STRING.encodedSizeWithTag(10, value.appVersion) : 0)
          + (value.osVersion != null ? ProtoAdapter.STRING.encodedSizeWithTag(11, value.osVersion) : 0)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, CaptureReport value) throws IOException {
      // Fields are written in tag order, each only when set, followed by the unknown bytes. With
      // only locationId = 5 set, the output is the two bytes counted above plus any unknown
      // fields.
      if (value.beaconData != null) CaptureBeacon.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.beaconData);
      if (value.locationId != null) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.locationId);
      if (value.batteryLevel != null) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.batteryLevel);
      if (value.network != null) ProtoAdapter.STRING.encodeWithTag(writer, 4, value.network);
      if (value.signal != null) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.signal);
      if (value.bluetoothEnabled != null) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.bluetoothEnabled);
      if (value.bluetoothBatchSupport != null) ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.bluetoothBatchSupport);
      if (value.bluetoothTransmit != null) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.bluetoothTransmit);
      if (value.locationServiceEnabled != null) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.locationServiceEnabled);
      if (value.appVersion != null) ProtoAdapter.STRING.encodeWithTag(writer, 10, value.appVersion);
      if (value.osVersion != null) ProtoAdapter.STRING.encodeWithTag(writer, 11, value.osVersion);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public CaptureReport decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // Loops until nextTag reports the end of the report's bytes. Scalar tags that repeat keep
      // their last value.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // Each tag-1 record decodes one full beacon and appends it. A beacon missing uuid, major
          // or minor throws here, and the whole report fails to decode.
          case 1: builder.beaconData.add(CaptureBeacon.ADAPTER.decode(reader)); break;
          case 2: builder.locationId(ProtoAdapter.INT64.decode(reader)); break;
          case 3: builder.batteryLevel(ProtoAdapter.DOUBLE.decode(reader)); break;
          case 4: builder.network(ProtoAdapter.STRING.decode(reader)); break;
          case 5: builder.signal(ProtoAdapter.DOUBLE.decode(reader)); break;
          case 6: builder.bluetoothEnabled(ProtoAdapter.BOOL.decode(reader)); break;
          case 7: builder.bluetoothBatchSupport(ProtoAdapter.BOOL.decode(reader)); break;
          case 8: builder.bluetoothTransmit(ProtoAdapter.BOOL.decode(reader)); break;
          case 9: builder.locationServiceEnabled(ProtoAdapter.BOOL.decode(reader)); break;
          case 10: builder.appVersion(ProtoAdapter.STRING.decode(reader)); break;
          case 11: builder.osVersion(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            // Unrecognised tags are read by wire type and stored, so encode writes them back at
            // the end of the report.
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      // No field is required here. A report with no recognised tags decodes to an empty beacon
      // list with every scalar null.
      return builder.build();
    }

    @Override
    public CaptureReport redact(CaptureReport value) {
      // Each beacon is redacted in turn, which also redacts its samples, and unknown fields are
      // dropped at this level. The scalar fields are kept unchanged.
      Builder builder = value.newBuilder();
      Internal.redactElements(builder.beaconData, CaptureBeacon.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
