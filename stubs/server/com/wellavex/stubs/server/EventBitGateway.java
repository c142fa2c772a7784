/*
 * Part of the stand-in for the show's web services (mobile services and EventBit API) used to run
 * the app here. This is the EventBit side: the SSO tokens eventBitSSO.ashx hands out, readers made
 * by POST /authreader, their schedules and company locations, and the capture upload the reader
 * log service posts to the CaptureTLSURI (a CaptureParcel whose content is a CaptureReport).
 * All methods run under the server's lock.
 */
package com.wellavex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellavex.swap.proto.CaptureParcel;
import com.wellavex.swap.proto.CaptureReport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class EventBitGateway {

	private static final String UNAUTHORIZED = "Authorization has been denied for this request.";

	static final class Reader {
		long readerId;
		String showCode;
		long companyId;
		long locationId;
		byte[] key;
	}

	private final BackOffice data;
	private final long startedAt;
	private final SecureRandom random = new SecureRandom();

	/** SSO token -> activation code */
	private final Map<String, String> ssoTokens = new HashMap<String, String>();
	private final Map<Long, Reader> readers = new LinkedHashMap<Long, Reader>();
	/** showCode|deviceId -> reader */
	private final Map<String, Reader> readersByDevice = new HashMap<String, Reader>();
	/** X-AUTH-CLAIMS value -> reader */
	private final Map<String, Reader> claims = new HashMap<String, Reader>();
	private final List<WebServiceStub.CaptureSample> samples = new ArrayList<WebServiceStub.CaptureSample>();
	private long nextReaderId = 4001;

	EventBitGateway(BackOffice data, long startedAt) {
		this.data = data;
		this.startedAt = startedAt;
	}

	/** a new SSO token for the activation's EventBit show; null when the show does not use EventBit */
	String issueSsoToken(BackOffice.ActivationCode code) {
		BackOffice.ShowData show = data.show(code.ShowCode);
		if (show == null || !show.isEventBit()) return null;
		String base = show.EventBit.SsoTokenBase != null ? show.EventBit.SsoTokenBase : "EBSSO-" + show.ShowCode;
		String token = base + "-" + WebServiceStub.randomHex(random, 12);
		ssoTokens.put(token, code.Code);
		return token;
	}

	List<WebServiceStub.CaptureSample> samples() {
		List<WebServiceStub.CaptureSample> copy = new ArrayList<WebServiceStub.CaptureSample>();
		for (WebServiceStub.CaptureSample sample : samples) copy.add(sample.copy());
		return copy;
	}

	long readerLocationId(long readerId) {
		Reader reader = readers.get(readerId);
		return reader == null ? 0 : reader.locationId;
	}

	/** POST /api/authreader */
	WebServiceStub.Response authReader(JsonElement body, String captureUrl) {
		if (body == null || !body.isJsonObject()) return badRequest("The request body is not a JSON object.");
		JsonObject request = body.getAsJsonObject();
		String token = WebServiceStub.str(request, "AuthToken");
		String codeName = token == null ? null : ssoTokens.get(token);
		BackOffice.ActivationCode code = data.activationCode(codeName);
		if (code == null) return error(401, "The AuthToken is not valid.");
		BackOffice.ShowData show = data.show(code.ShowCode);
		if (show == null || !show.isEventBit()) return error(401, "The show does not use EventBit.");
		String hubShowCode = show.EventBit.HubShowCode != null ? show.EventBit.HubShowCode : show.ShowCode;
		if (!hubShowCode.equalsIgnoreCase(String.valueOf(WebServiceStub.str(request, "HubShowCode")))) {
			return badRequest("HubShowCode " + WebServiceStub.str(request, "HubShowCode") + " does not match the AuthToken's show.");
		}
		// a device without an ANDROID_ID sends none; it still gets one reader
		String deviceId = WebServiceStub.str(request, "DeviceID");
		if (deviceId == null) deviceId = "";
		BackOffice.Company company = company(show, code.Code);
		if (company == null) return error(403, "No EventBit company holds this exhibitor's activation.");

		String deviceKey = show.ShowCode + "|" + deviceId;
		Reader reader = readersByDevice.get(deviceKey);
		if (reader == null) {
			reader = new Reader();
			reader.readerId = nextReaderId++;
			reader.showCode = show.ShowCode;
			reader.key = new byte[32];
			random.nextBytes(reader.key);
			readers.put(reader.readerId, reader);
			readersByDevice.put(deviceKey, reader);
		}
		if (reader.companyId != company.CompanyID) {
			reader.companyId = company.CompanyID;
			reader.locationId = company.DefaultLocationID;
		}
		long locationId = WebServiceStub.longValue(request, "LocationID", 0);
		if (locationId > 0) {
			BackOffice.Location location = location(show, locationId);
			if (location == null || location.CompanyID != company.CompanyID || !"act".equalsIgnoreCase(location.sysRowState)) {
				return badRequest("Location " + locationId + " is not an active location of " + company.Name + ".");
			}
			reader.locationId = locationId;
		}
		JsonObject claim = new JsonObject();
		claim.addProperty("ReaderID", reader.readerId);
		claim.addProperty("CompanyID", reader.companyId);
		claim.addProperty("HubShowCode", hubShowCode);
		claim.addProperty("IssuedAt", System.currentTimeMillis());
		String claimValue = Base64.getUrlEncoder().withoutPadding().encodeToString(claim.toString().getBytes(StandardCharsets.UTF_8))
				+ "." + WebServiceStub.randomHex(random, 16);
		claims.put(claimValue, reader);

		JsonObject reply = new JsonObject();
		reply.addProperty("ReaderID", reader.readerId);
		reply.addProperty("CaptureTLSURI", captureUrl);
		JsonArray companyReaders = new JsonArray();
		JsonObject companyReader = new JsonObject();
		companyReader.addProperty("sysRowState", "act");
		companyReader.addProperty("CompanyID", company.CompanyID);
		companyReader.addProperty("ReaderID", reader.readerId);
		companyReader.addProperty("Name", company.Name);
		companyReaders.add(companyReader);
		reply.add("CompanyReaders", companyReaders);
		BackOffice.Location location = location(show, reader.locationId);
		if (location != null) {
			reply.addProperty("LocationID", location.LocationID);
			JsonObject locationJson = new JsonObject();
			locationJson.addProperty("LocationID", location.LocationID);
			locationJson.addProperty("Name", location.Name);
			reply.add("Location", locationJson);
		}
		reply.addProperty("ScanDuration", show.EventBit.ScanDuration);
		reply.addProperty("ScanInterval", show.EventBit.ScanInterval);
		JsonArray keys = new JsonArray();
		JsonObject key = new JsonObject();
		key.addProperty("ReaderID", reader.readerId);
		key.addProperty("TLSKeyPlainBase64", Base64.getEncoder().encodeToString(reader.key));
		keys.add(key);
		reply.add("ReaderKeys", keys);

		WebServiceStub.Response response = WebServiceStub.Response.json(200, reply);
		response.headers.put("Set-Cookie", "EventBitSession=" + WebServiceStub.randomHex(random, 16) + "; Path=/; HttpOnly");
		response.headers.put("X-AUTH-CLAIMS", claimValue);
		return response;
	}

	/** GET /api/readerschedulecomposite/{readerId} */
	WebServiceStub.Response schedules(String claimValue, String readerIdText) {
		Reader reader = claimValue == null ? null : claims.get(claimValue);
		if (reader == null) return error(401, UNAUTHORIZED);
		long readerId;
		try {
			readerId = Long.parseLong(readerIdText);
		} catch (NumberFormatException e) {
			return badRequest("Reader id " + readerIdText + " is not a number.");
		}
		if (readerId != reader.readerId) return error(403, "The claims are not for reader " + readerId + ".");
		BackOffice.ShowData show = data.show(reader.showCode);
		JsonArray reply = new JsonArray();
		for (BackOffice.Schedule schedule : show.EventBit.Schedules) {
			JsonObject item = new JsonObject();
			item.addProperty("ReaderID", reader.readerId);
			item.addProperty("LocationID", reader.locationId);
			item.addProperty("StartDateEpoch", startedAt + schedule.StartOffsetMinutes * 60000L);
			item.addProperty("EndDateEpoch", startedAt + schedule.EndOffsetMinutes * 60000L);
			reply.add(item);
		}
		return WebServiceStub.Response.json(200, reply);
	}

	/** GET /api/location?CompanyID= */
	WebServiceStub.Response locations(String claimValue, String companyIdText) {
		Reader reader = claimValue == null ? null : claims.get(claimValue);
		if (reader == null) return error(401, UNAUTHORIZED);
		long companyId;
		try {
			companyId = Long.parseLong(String.valueOf(companyIdText));
		} catch (NumberFormatException e) {
			return badRequest("CompanyID " + companyIdText + " is not a number.");
		}
		if (companyId != reader.companyId) return error(403, "The claims are not for company " + companyId + ".");
		BackOffice.ShowData show = data.show(reader.showCode);
		JsonArray reply = new JsonArray();
		for (BackOffice.Location location : show.EventBit.Locations) {
			if (location.CompanyID != companyId) continue;
			JsonObject item = new JsonObject();
			item.addProperty("LocationID", location.LocationID);
			item.addProperty("CompanyID", location.CompanyID);
			item.addProperty("Name", location.Name);
			item.addProperty("sysRowState", location.sysRowState);
			if (location.sysIsSystemOwned != null) item.addProperty("sysIsSystemOwned", location.sysIsSystemOwned);
			reply.add(item);
		}
		return WebServiceStub.Response.json(200, reply);
	}

	/** POST to the CaptureTLSURI: the body is a CaptureParcel */
	WebServiceStub.Response capture(byte[] body) {
		CaptureParcel parcel;
		try {
			parcel = CaptureParcel.ADAPTER.decode(body);
		} catch (IOException | RuntimeException e) {
			return badRequest("The body is not a CaptureParcel: " + e);
		}
		Reader reader = readers.get(parcel.readerId);
		if (reader == null) return error(401, "Reader " + parcel.readerId + " is not registered.");
		if (!Arrays.equals(reader.key, parcel.authKey.toByteArray())) {
			return error(401, "The auth key does not belong to reader " + parcel.readerId + ".");
		}
		CaptureReport report;
		try {
			byte[] content = parcel.content.toByteArray();
			if (parcel.flags == CaptureParcel.CaptureEncodeFlag.DEFLATE_COMPRESSED) {
				content = inflate(content);
			}
			report = CaptureReport.ADAPTER.decode(content);
		} catch (IOException | DataFormatException | RuntimeException e) {
			return badRequest("The content is not a CaptureReport: " + e);
		}

		int count = 0;
		for (CaptureReport.CaptureBeacon beacon : report.beaconData) {
			for (CaptureReport.CaptureBeacon.CaptureSample captured : beacon.samples) {
				WebServiceStub.CaptureSample sample = new WebServiceStub.CaptureSample();
				sample.readerId = reader.readerId;
				sample.locationId = report.locationId != null ? report.locationId : reader.locationId;
				sample.uuid = uuid(beacon.uuid == null ? null : beacon.uuid.toByteArray());
				sample.major = beacon.major != null ? beacon.major : 0;
				sample.minor = beacon.minor != null ? beacon.minor : 0;
				sample.time = captured.time != null ? captured.time : 0;
				sample.distance = captured.distance != null ? captured.distance : 0;
				sample.rssi = captured.rssi != null ? captured.rssi : 0;
				samples.add(sample);
				count++;
			}
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("ReaderID", reader.readerId);
		reply.addProperty("Beacons", report.beaconData.size());
		reply.addProperty("Samples", count);
		return WebServiceStub.Response.json(200, reply);
	}

	/** a zlib stream, as the app's DeflaterOutputStream writes it */
	private static byte[] inflate(byte[] content) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(content);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}

	private static String uuid(byte[] bytes) {
		if (bytes == null) return "";
		String hex = HexFormat.of().withUpperCase().formatHex(bytes);
		if (hex.length() != 32) return hex;
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20)
				+ "-" + hex.substring(20);
	}

	private static BackOffice.Company company(BackOffice.ShowData show, String activationCode) {
		for (BackOffice.Company company : show.EventBit.Companies) {
			for (String code : company.ActivationCodes) {
				if (code.equalsIgnoreCase(activationCode)) return company;
			}
		}
		return null;
	}

	private static BackOffice.Location location(BackOffice.ShowData show, long locationId) {
		for (BackOffice.Location location : show.EventBit.Locations) {
			if (location.LocationID == locationId) return location;
		}
		return null;
	}

	/** a 400 carries [{"Text"}] */
	private static WebServiceStub.Response badRequest(String text) {
		JsonArray reply = new JsonArray();
		JsonObject item = new JsonObject();
		item.addProperty("Text", text);
		reply.add(item);
		return WebServiceStub.Response.json(400, reply);
	}

	/** other errors carry {"Message"} */
	private static WebServiceStub.Response error(int status, String message) {
		JsonObject reply = new JsonObject();
		reply.addProperty("Message", message);
		return WebServiceStub.Response.json(status, reply);
	}
}
