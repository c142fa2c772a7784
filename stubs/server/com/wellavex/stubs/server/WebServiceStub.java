/*
 * The stand-in for the show's web services (mobile services and EventBit API) used to run the app
 * here. One small HTTP server on 127.0.0.1 does the work of both hosts from what the app sends,
 * with its state in memory, seeded from stubs/data/backoffice.json:
 *
 *   <base>/index.json                 app versions per platform
 *   <base>/v520/Search.ashx           the views (ProductActivation, Configuration, DemoFields, Survey,
 *                                     SurveyLead, LeadSync, LeadDemoSync, LeadAddressSync,
 *                                     SnapshotSecure, SnapshotBeaconSecure, ContactSecureSync,
 *                                     ContactBeaconSecureSync, CountOnly)
 *   <base>/v520/Activate.ashx, Save.ashx, Capture.ashx, diagnostic.ashx, eventBitSSO.ashx
 *   <base>/snapshot/<show>/contacts|beacons   the snapshot files the Snapshot views hand out
 *   <base>/portal/sso?t=                      the leads portal page an activation's SSO link opens
 *   <base>/api/authreader, /api/readerschedulecomposite/<id>, /api/location?CompanyID=
 *   <base>/capture                            the CaptureTLSURI: reader log uploads (CaptureParcel)
 *
 * The app is pointed at it with the system properties swap.services.url = servicesUrl() and
 * swap.eventbit.url = eventBitUrl(). Run alone:
 *   java -cp <test classes, app classes and test class path> com.wellavex.stubs.server.WebServiceStub [port] [data file]
 */
package com.wellavex.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.zip.CRC32;

public final class WebServiceStub {

	public static final String DEFAULT_DATA_FILE = "stubs/data/backoffice.json";

	/** the services' version segment; index.json sits in front of it */
	private static final String SERVICES_PATH = "/v520/";
	private static final String EVENTBIT_PATH = "/api";
	private static final String CAPTURE_PATH = "/capture";

	private static final int DEFAULT_PAGE = 500;
	private static final int DEFAULT_CONTACT_PAGE = 1000;
	private static final int MAX_PAGE = 5000;
	private static final int SEVERITY_ERROR = 2;

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** A lead as the back office holds it for one activation code. */
	public static final class StoredLead {
		public long leadId;
		public String connectKey;
		public String barcode;
		public String firstName;
		public String lastName;
		public String title;
		public String company;
		public String company2;
		public String email;
		public String phone;
		public String phoneExt;
		public String fax;
		public String notes;
		public String address;
		public String address2;
		public String address3;
		public String city;
		public String stateCode;
		public String stateName;
		public String zipCode;
		public String countryCode;
		public long captureDate;
		public String stamp;
		long seq;
		long addressSeq;

		StoredLead copy() {
			StoredLead copy = GSON.fromJson(GSON.toJson(this), StoredLead.class);
			copy.seq = seq;
			copy.addressSeq = addressSeq;
			return copy;
		}
	}

	/** A survey answer given to a lead (a SurveyLead). */
	public static final class StoredSurveyAnswer {
		public long surveyLeadId;
		public long leadId;
		public long surveyAnswerId;
		public String answerText;
		public boolean deleted;
		public String stamp;
		long seq;

		StoredSurveyAnswer copy() {
			StoredSurveyAnswer copy = GSON.fromJson(GSON.toJson(this), StoredSurveyAnswer.class);
			copy.seq = seq;
			return copy;
		}
	}

	/** One beacon sample decoded from a reader log upload. */
	public static final class CaptureSample {
		public long readerId;
		public long locationId;
		/** upper-case with dashes */
		public String uuid;
		public int major;
		public int minor;
		public long time;
		public double distance;
		public int rssi;

		CaptureSample copy() {
			return GSON.fromJson(GSON.toJson(this), CaptureSample.class);
		}
	}

	/** An HTTP answer. */
	static final class Response {
		final int status;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		/** Members set to null go out as JSON null, as the web services send an empty field. */
		static Response json(int status, JsonElement body) {
			return new Response(status, "application/json; charset=utf-8", GSON.newBuilder().serializeNulls().create().toJson(body).getBytes(StandardCharsets.UTF_8));
		}

		static Response text(int status, String contentType, String body) {
			return new Response(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A refusal the mobile services answer with HTTP 200 and a Messages array. */
	private static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final JsonObject body;

		Refusal(JsonObject body) {
			super(body.toString());
			this.body = body;
		}
	}

	private static final class CodeState {
		int activationsLeft;
		boolean deactivated;
		/** the DeviceIds Activate.ashx activated */
		final Set<String> devices = new HashSet<String>();
		/** DeviceId -> FCM token */
		final Map<String, String> pushTokens = new LinkedHashMap<String, String>();
		final List<StoredLead> leads = new ArrayList<StoredLead>();
		final List<DemoRow> demoRows = new ArrayList<DemoRow>();
		final List<StoredSurveyAnswer> surveyAnswers = new ArrayList<StoredSurveyAnswer>();
		String portalToken;
	}

	private static final class DemoRow {
		long seq;
		String connectKey;
		String fieldName;
		String response;
	}

	/** the activation code, its show and state, and the device that called */
	private static final class Caller {
		BackOffice.ActivationCode code;
		BackOffice.ShowData show;
		CodeState state;
		String deviceId;
	}

	private final BackOffice data;
	private final long startedAt = System.currentTimeMillis();
	private final Object lock = new Object();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, CodeState> codes = new HashMap<String, CodeState>();
	private final Map<BackOffice.Attendee, SecureContactEncoder.Record> contactRecords =
			new IdentityHashMap<BackOffice.Attendee, SecureContactEncoder.Record>();
	private final Map<BackOffice.Attendee, SecureContactEncoder.Record> beaconRecords =
			new IdentityHashMap<BackOffice.Attendee, SecureContactEncoder.Record>();
	private final List<String> diagnostics = new ArrayList<String>();
	private final EventBitGateway eventBit;
	private long seq;
	private long nextLeadId = 70001;
	private long nextSurveyLeadId = 90001;
	private boolean verbose;

	private final HttpServer server;
	private final ExecutorService executor;

	private WebServiceStub(int port, BackOffice data) throws IOException {
		this.data = data;
		for (BackOffice.Config config : data.EnterpriseConfigs) config.seq = nextSeq();
		for (BackOffice.ShowData show : data.Shows) {
			for (BackOffice.Config config : show.Configs) config.seq = nextSeq();
			show.demoFieldsSeq = nextSeq();
			show.surveysSeq = nextSeq();
			for (BackOffice.Attendee attendee : show.Attendees) attendee.seq = nextSeq();
		}
		for (BackOffice.ActivationCode code : data.ActivationCodes) {
			CodeState state = new CodeState();
			state.activationsLeft = code.ActivationsLeft;
			state.deactivated = code.Deactivated;
			state.portalToken = randomHex(random, 12);
			codes.put(code.Code.toUpperCase(Locale.US), state);
		}
		eventBit = new EventBitGateway(data, startedAt);

		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "web-service-stub");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	// ---------------------------------------------------------------- public API

	public static WebServiceStub start(int port, File dataFile) throws IOException {
		try (InputStream in = new FileInputStream(dataFile)) {
			return start(port, in);
		}
	}

	public static WebServiceStub start(int port, InputStream dataFile) throws IOException {
		return new WebServiceStub(port, BackOffice.read(dataFile));
	}

	/** stubs/data/backoffice.json, looked up from the working folder and its parents */
	public static File defaultDataFile() {
		File dir = new File("").getAbsoluteFile();
		while (dir != null) {
			File file = new File(dir, DEFAULT_DATA_FILE);
			if (file.isFile()) return file;
			dir = dir.getParentFile();
		}
		return new File(DEFAULT_DATA_FILE);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** the value for swap.services.url */
	public String servicesUrl() {
		return baseUrl() + SERVICES_PATH;
	}

	/** the value for swap.eventbit.url */
	public String eventBitUrl() {
		return baseUrl() + EVENTBIT_PATH;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** the leads the back office holds for an activation code */
	public List<StoredLead> getLeads(String activationCode) {
		synchronized (lock) {
			List<StoredLead> leads = new ArrayList<StoredLead>();
			CodeState state = codes.get(activationCode.toUpperCase(Locale.US));
			if (state != null) for (StoredLead lead : state.leads) leads.add(lead.copy());
			return leads;
		}
	}

	/** the survey answers (SurveyLeads) the back office holds for an activation code */
	public List<StoredSurveyAnswer> getSurveyAnswers(String activationCode) {
		synchronized (lock) {
			List<StoredSurveyAnswer> answers = new ArrayList<StoredSurveyAnswer>();
			CodeState state = codes.get(activationCode.toUpperCase(Locale.US));
			if (state != null) for (StoredSurveyAnswer answer : state.surveyAnswers) answers.add(answer.copy());
			return answers;
		}
	}

	/** the push tokens uploaded for an activation code, one per device */
	public List<String> getPushTokens(String activationCode) {
		synchronized (lock) {
			CodeState state = codes.get(activationCode.toUpperCase(Locale.US));
			return state == null ? new ArrayList<String>() : new ArrayList<String>(state.pushTokens.values());
		}
	}

	public int getActivationsLeft(String activationCode) {
		synchronized (lock) {
			CodeState state = codes.get(activationCode.toUpperCase(Locale.US));
			return state == null ? 0 : state.activationsLeft;
		}
	}

	/** the back office publishes app versions for a platform (as index.json names it, e.g. "Android") */
	public void setVersions(String platform, String current, String required, String minimum) {
		synchronized (lock) {
			BackOffice.Version version = new BackOffice.Version();
			version.cur = current;
			version.req = required;
			version.min = minimum;
			data.Versions.put(platform, version);
		}
	}

	/** the back office deactivates (or restores) an activation code */
	public void setDeactivated(String activationCode, boolean deactivated) {
		synchronized (lock) {
			CodeState state = codes.get(activationCode.toUpperCase(Locale.US));
			if (state == null) throw new IllegalArgumentException("unknown activation code " + activationCode);
			state.deactivated = deactivated;
		}
	}

	/** the beacon samples decoded from every reader log upload, in arrival order */
	public List<CaptureSample> getCaptureSamples() {
		synchronized (lock) {
			return eventBit.samples();
		}
	}

	/** the location the back office holds for an EventBit reader (0 for an unknown reader) */
	public long getReaderLocationId(long readerId) {
		synchronized (lock) {
			return eventBit.readerLocationId(readerId);
		}
	}

	/** the diagnostic bodies posted to diagnostic.ashx, as JSON text */
	public List<String> getDiagnostics() {
		synchronized (lock) {
			return new ArrayList<String>(diagnostics);
		}
	}

	/** the barcode printed on an attendee's badge (what a scan of it yields), or null */
	public String getBadgeBarcode(String showCode, String connectKey) {
		BackOffice.ShowData show = data.show(showCode);
		BackOffice.Attendee attendee = show == null ? null : show.attendee(connectKey);
		return attendee == null ? null : attendee.Barcode;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File file = args.length > 1 ? new File(args[1]) : defaultDataFile();
		WebServiceStub stub = start(port, file);
		stub.verbose = true;
		System.out.println("Web service stand-in, data " + file.getPath());
		System.out.println("swap.services.url=" + stub.servicesUrl());
		System.out.println("swap.eventbit.url=" + stub.eventBitUrl());
		System.out.flush();
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private String baseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Response response;
		String method = exchange.getRequestMethod().toUpperCase(Locale.US);
		String path = exchange.getRequestURI().getRawPath();
		try {
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			synchronized (lock) {
				try {
					response = route(method, path, query, body, exchange);
				} catch (Refusal refusal) {
					response = Response.json(200, refusal.body);
				}
			}
		} catch (Throwable e) {
			// errors too, so that every exchange gets an answer and no client waits forever
			e.printStackTrace();
			JsonObject error = new JsonObject();
			error.addProperty("Message", "Internal error: " + e);
			response = Response.json(500, error);
		}
		if (verbose) {
			System.out.println(method + " " + exchange.getRequestURI() + " -> " + response.status + " " + response.body.length + " bytes");
		}
		try {
			for (Map.Entry<String, String> header : response.headers.entrySet()) {
				exchange.getResponseHeaders().add(header.getKey(), header.getValue());
			}
			if (response.contentType != null) exchange.getResponseHeaders().set("Content-Type", response.contentType);
			exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
			if (response.body.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(response.body);
				}
			}
		} finally {
			exchange.close();
		}
	}

	private Response route(String method, String path, Map<String, String> query, byte[] body, HttpExchange exchange) {
		String lower = path.toLowerCase(Locale.US);
		if (lower.equals("/index.json")) {
			return get(method) ? Response.json(200, GSON.toJsonTree(data.Versions)) : notAllowed();
		}
		if (lower.startsWith(SERVICES_PATH)) {
			String name = lower.substring(SERVICES_PATH.length());
			switch (name) {
				case "search.ashx":
					return get(method) ? Response.json(200, search(query)) : notAllowed();
				case "activate.ashx":
					return get(method) ? Response.json(200, activate(query)) : notAllowed();
				case "save.ashx":
					return post(method) ? Response.json(200, save(query, body)) : notAllowed();
				case "capture.ashx":
					return post(method) ? Response.json(200, capture(query, body)) : notAllowed();
				case "diagnostic.ashx":
					return post(method) ? Response.json(200, diagnostic(query, body)) : notAllowed();
				case "eventbitsso.ashx":
					return get(method) ? eventBitSso(query) : notAllowed();
				default:
					return notFound(path);
			}
		}
		if (lower.startsWith("/snapshot/")) {
			String[] parts = path.substring("/snapshot/".length()).split("/");
			return get(method) && parts.length == 2 ? snapshotFile(decode(parts[0]), parts[1]) : notFound(path);
		}
		if (lower.equals("/portal/sso")) {
			return get(method) ? portal(query) : notAllowed();
		}
		if (lower.equals(CAPTURE_PATH)) {
			return post(method) ? eventBit.capture(body) : notAllowed();
		}
		if (lower.startsWith(EVENTBIT_PATH + "/")) {
			String rest = path.substring(EVENTBIT_PATH.length() + 1);
			String claims = exchange.getRequestHeaders().getFirst("X-AUTH-CLAIMS");
			if (rest.equalsIgnoreCase("authreader")) {
				return post(method) ? eventBit.authReader(parseJson(body), baseUrl() + CAPTURE_PATH) : notAllowed();
			}
			if (rest.toLowerCase(Locale.US).startsWith("readerschedulecomposite/")) {
				return get(method) ? eventBit.schedules(claims, rest.substring("readerschedulecomposite/".length())) : notAllowed();
			}
			if (rest.equalsIgnoreCase("location")) {
				return get(method) ? eventBit.locations(claims, query.get("CompanyID")) : notAllowed();
			}
		}
		return notFound(path);
	}

	private static boolean get(String method) {
		return method.equals("GET");
	}

	private static boolean post(String method) {
		return method.equals("POST");
	}

	private static Response notFound(String path) {
		JsonObject error = new JsonObject();
		error.addProperty("Message", "No resource at " + path);
		return Response.json(404, error);
	}

	private static Response notAllowed() {
		JsonObject error = new JsonObject();
		error.addProperty("Message", "The method is not allowed here.");
		return Response.json(405, error);
	}

	// ---------------------------------------------------------------- activation

	private JsonObject lookupActivation(Map<String, String> query) {
		Caller caller = activationCaller(query);
		JsonObject reply = new JsonObject();
		JsonArray messages = new JsonArray();
		if (caller.state.devices.contains(caller.deviceId)) {
			messages.add(message(2001, "This activation code is already activated on this device."));
		} else if (caller.state.activationsLeft == 0) {
			messages.add(message(315, "All activations of this code have been used. Purchase more activations to use it on this device."));
		}
		if (messages.size() > 0) reply.add("Messages", messages);

		BackOffice.ActivationCode code = caller.code;
		BackOffice.ShowData show = caller.show;
		JsonObject activation = new JsonObject();
		activation.addProperty("FirstName", code.FirstName);
		activation.addProperty("LastName", code.LastName);
		activation.addProperty("ConnectKey", code.ConnectKey);
		activation.addProperty("Company", code.Company);
		activation.addProperty("Email", code.Email);
		activation.addProperty("ShowCode", show.ShowCode);
		activation.addProperty("ShowName", show.ShowName);
		activation.addProperty("ShowShortName", show.ShowShortName);
		activation.addProperty("HelpPhone", show.HelpPhone);
		activation.addProperty("ActivationChecksum", checksum(code));
		activation.addProperty("ClientAbbreviation", show.ClientAbbreviation);
		activation.addProperty("SSO", baseUrl() + "/portal/sso?t=" + caller.state.portalToken);
		activation.addProperty("inventoryID", query.get("deviceName"));
		activation.add("ProductDeactivations", new JsonArray());
		JsonArray activations = new JsonArray();
		activations.add(activation);
		reply.add("ProductActivations", activations);
		return reply;
	}

	/** uses up one activation; activating again on a device that has it uses none */
	private JsonObject activate(Map<String, String> query) {
		Caller caller = activationCaller(query);
		long checksum;
		try {
			checksum = Long.parseLong(String.valueOf(query.get("ActivationChecksum")));
		} catch (NumberFormatException e) {
			checksum = -1;
		}
		if (checksum != checksum(caller.code)) {
			throw refusal(304, "This activation is out of date. Please look the activation code up again.");
		}
		if (!caller.state.devices.contains(caller.deviceId)) {
			if (caller.state.activationsLeft == 0) {
				throw refusal(315, "All activations of this code have been used. Purchase more activations to use it on this device.");
			}
			if (caller.state.activationsLeft > 0) caller.state.activationsLeft--;
			caller.state.devices.add(caller.deviceId);
		}
		return new JsonObject();
	}

	/** the checks of lookup and activation: 307 unknown code, 1010 deactivated, 302 not this code's badge */
	private Caller activationCaller(Map<String, String> query) {
		String actCode = query.get("ActCode");
		BackOffice.ActivationCode code = data.activationCode(actCode);
		if (code == null) throw refusal(307, "The activation code " + actCode + " is not valid.");
		Caller caller = caller(code, query);
		if (caller.state.deactivated) {
			throw refusal(1010, "The activation code " + code.Code + " has been deactivated. Please call the help desk.");
		}
		String connectKey = query.get("ConnKey");
		if (connectKey != null && connectKey.trim().length() > 0 && !connectKey.trim().equals("0")
				&& !connectKey.trim().equalsIgnoreCase(code.ConnectKey)) {
			throw refusal(302, "Badge ID " + connectKey.trim() + " does not belong to this activation code.");
		}
		return caller;
	}

	/** the checks of every other call: 2000 wrong code or badge, 2000 and 1010 deactivated */
	private Caller authorize(Map<String, String> query) {
		BackOffice.ActivationCode code = data.activationCode(query.get("ActCode"));
		if (code == null) throw refusal(2000, "Invalid credential: the activation code is not known.");
		String connectKey = query.get("ConnKey");
		if (connectKey == null || !connectKey.trim().equalsIgnoreCase(code.ConnectKey)) {
			throw refusal(2000, "Invalid credential: the badge does not belong to the activation code.");
		}
		Caller caller = caller(code, query);
		if (caller.state.deactivated) {
			JsonObject body = new JsonObject();
			JsonArray messages = new JsonArray();
			messages.add(message(2000, "This activation has been deactivated."));
			messages.add(message(1010, "This device is no longer activated for " + caller.show.ShowName + "."));
			body.add("Messages", messages);
			throw new Refusal(body);
		}
		return caller;
	}

	private Caller caller(BackOffice.ActivationCode code, Map<String, String> query) {
		Caller caller = new Caller();
		caller.code = code;
		caller.show = data.show(code.ShowCode);
		caller.state = codes.get(code.Code.toUpperCase(Locale.US));
		caller.deviceId = String.valueOf(query.get("DeviceId"));
		if (caller.show == null) throw new IllegalStateException("activation code " + code.Code + " names no show of the data");
		return caller;
	}

	private static long checksum(BackOffice.ActivationCode code) {
		CRC32 crc = new CRC32();
		crc.update((code.Code.toUpperCase(Locale.US) + "|" + code.ConnectKey + "|" + code.ShowCode).getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}

	// ---------------------------------------------------------------- Search.ashx

	private JsonObject search(Map<String, String> query) {
		String view = String.valueOf(query.get("View"));
		switch (view) {
			case "ProductActivation":
				return lookupActivation(query);
			case "Configuration":
				return configuration(query);
			case "DemoFields":
				return demoFields(query);
			case "Survey":
				return surveys(query);
			case "SurveyLead":
				return surveyLeads(query);
			case "LeadSync":
				return leadSync(query);
			case "LeadDemoSync":
				return leadDemoSync(query);
			case "LeadAddressSync":
				return leadAddressSync(query);
			case "SnapshotSecure":
				return snapshot(query, "contacts");
			case "SnapshotBeaconSecure":
				return snapshot(query, "beacons");
			case "ContactSecureSync":
				return contacts(query, false);
			case "ContactBeaconSecureSync":
				return contacts(query, true);
			default:
				throw refusal(400, "Unknown view " + view + ".");
		}
	}

	/** ActCode=null is the enterprise configuration, which answers {} when nothing changed */
	private JsonObject configuration(Map<String, String> query) {
		String actCode = query.get("ActCode");
		long since = since(query);
		if (actCode == null || actCode.length() == 0 || actCode.equals("null")) {
			long latest = 0;
			for (BackOffice.Config config : data.EnterpriseConfigs) latest = Math.max(latest, config.seq);
			if (query.get("Since") != null && since >= latest) return new JsonObject();
			return configs(data.EnterpriseConfigs, since, latest);
		}
		Caller caller = authorize(query);
		long latest = since;
		for (BackOffice.Config config : caller.show.Configs) latest = Math.max(latest, config.seq);
		return configs(caller.show.Configs, since, latest);
	}

	private static JsonObject configs(List<BackOffice.Config> configs, long since, long latest) {
		JsonArray items = new JsonArray();
		for (BackOffice.Config config : configs) {
			if (config.seq > since) items.add(GSON.toJsonTree(config));
		}
		JsonObject reply = new JsonObject();
		reply.add("Configs", items);
		reply.addProperty("NextSinceValue", String.valueOf(latest));
		return reply;
	}

	private JsonObject demoFields(Map<String, String> query) {
		Caller caller = authorize(query);
		long since = since(query);
		JsonObject reply = new JsonObject();
		reply.add("FieldInfos", since < caller.show.demoFieldsSeq ? GSON.toJsonTree(caller.show.DemoFields) : new JsonArray());
		reply.addProperty("NextSinceValue", String.valueOf(Math.max(since, caller.show.demoFieldsSeq)));
		return reply;
	}

	private JsonObject surveys(Map<String, String> query) {
		Caller caller = authorize(query);
		long since = since(query);
		JsonObject reply = new JsonObject();
		reply.add("Surveys", since < caller.show.surveysSeq ? GSON.toJsonTree(caller.show.Surveys) : new JsonArray());
		reply.addProperty("NextSinceValue", String.valueOf(Math.max(since, caller.show.surveysSeq)));
		return reply;
	}

	private JsonObject leadSync(Map<String, String> query) {
		return page(query, "Leads", authorize(query).state.leads, lead -> lead.seq, lead -> {
			JsonObject item = leadJson(lead);
			item.addProperty("Notes", lead.notes);
			item.addProperty("CaptureDate", lead.captureDate);
			return item;
		});
	}

	private JsonObject leadDemoSync(Map<String, String> query) {
		return page(query, "RegDemos", authorize(query).state.demoRows, row -> row.seq, row -> {
			JsonObject item = new JsonObject();
			item.addProperty("ConnectKey", row.connectKey);
			item.addProperty("FieldName", row.fieldName);
			item.addProperty("Response", row.response);
			return item;
		});
	}

	private JsonObject leadAddressSync(Map<String, String> query) {
		return page(query, "LeadAddresss", authorize(query).state.leads, lead -> lead.addressSeq, lead -> {
			JsonObject item = new JsonObject();
			item.addProperty("LeadID", lead.leadId);
			item.addProperty("Address", lead.address);
			item.addProperty("Address2", lead.address2);
			item.addProperty("Address3", lead.address3);
			item.addProperty("City", lead.city);
			item.addProperty("CountryCode", lead.countryCode);
			item.addProperty("StateCode", lead.stateCode);
			item.addProperty("StateName", lead.stateName);
			item.addProperty("ZipCode", lead.zipCode);
			return item;
		});
	}

	private JsonObject surveyLeads(Map<String, String> query) {
		return page(query, "SurveyLeads", authorize(query).state.surveyAnswers, answer -> answer.seq, WebServiceStub::surveyLeadJson);
	}

	/**
	 * One page of a paged view: the rows changed after Since, in change order, at most Count of
	 * them; NextSinceValue is the last one's change number, so a short page ends the client's loop.
	 */
	private static <T> JsonObject page(Map<String, String> query, String name, List<T> rows,
			ToLongFunction<T> seq, Function<T, JsonObject> json) {
		List<T> sorted = new ArrayList<T>(rows);
		sorted.sort(Comparator.comparingLong(seq));
		long since = since(query);
		int count = count(query, DEFAULT_PAGE);
		JsonArray items = new JsonArray();
		long next = since;
		for (T row : sorted) {
			if (seq.applyAsLong(row) <= since) continue;
			if (items.size() == count) break;
			items.add(json.apply(row));
			next = seq.applyAsLong(row);
		}
		JsonObject reply = new JsonObject();
		reply.add(name, items);
		reply.addProperty("NextSinceValue", String.valueOf(next));
		return reply;
	}

	/** the lead's id, stamp and contact values, as LeadSync and Capture.ashx give them */
	private static JsonObject leadJson(StoredLead lead) {
		JsonObject item = new JsonObject();
		item.addProperty("LeadID", lead.leadId);
		item.addProperty("Stamp", lead.stamp);
		item.addProperty("ConnectKey", lead.connectKey);
		item.addProperty("FirstName", lead.firstName);
		item.addProperty("LastName", lead.lastName);
		item.addProperty("Title", lead.title);
		item.addProperty("Company", lead.company);
		item.addProperty("Email", lead.email);
		item.addProperty("Phone", lead.phone);
		return item;
	}

	private static JsonObject surveyLeadJson(StoredSurveyAnswer answer) {
		JsonObject item = new JsonObject();
		item.addProperty("LeadID", answer.leadId);
		item.addProperty("SurveyAnswerID", answer.surveyAnswerId);
		item.addProperty("SurveyLeadID", answer.surveyLeadId);
		item.addProperty("Stamp", answer.stamp);
		if (answer.deleted) item.addProperty("Delete", "deleteMe");
		if (answer.answerText != null) item.addProperty("AnswerText", answer.answerText);
		return item;
	}

	// ---------------------------------------------------------------- secure contacts

	private JsonObject snapshot(Map<String, String> query, String kind) {
		Caller caller = authorize(query);
		JsonObject snapshot = new JsonObject();
		snapshot.addProperty("SnapshotURL", baseUrl() + "/snapshot/" + caller.show.ShowCode + "/" + kind);
		JsonArray snapshots = new JsonArray();
		snapshots.add(snapshot);
		JsonObject reply = new JsonObject();
		reply.add("Snapshots", snapshots);
		return reply;
	}

	private Response snapshotFile(String showCode, String kind) {
		BackOffice.ShowData show = data.show(showCode);
		if (show == null || !(kind.equals("contacts") || kind.equals("beacons"))) return notFound("/snapshot/" + showCode + "/" + kind);
		boolean beacons = kind.equals("beacons");
		List<SecureContactEncoder.Record> records = new ArrayList<SecureContactEncoder.Record>();
		long latest = 0;
		for (BackOffice.Attendee attendee : secureContacts(show, beacons)) {
			records.add(record(show, attendee, beacons));
			latest = Math.max(latest, attendee.seq);
		}
		byte[] file = SecureContactEncoder.snapshotFile(beacons ? null : SecureContactEncoder.CONTACT_FIELD_LIST, records,
				String.valueOf(latest));
		return new Response(200, "application/octet-stream", file);
	}

	/** pages of Count, each advancing NextSinceValue; the page after the last one is empty */
	private JsonObject contacts(Map<String, String> query, boolean beacons) {
		Caller caller = authorize(query);
		long since = since(query);
		List<BackOffice.Attendee> changed = new ArrayList<BackOffice.Attendee>();
		for (BackOffice.Attendee attendee : secureContacts(caller.show, beacons)) {
			if (attendee.seq > since) changed.add(attendee);
		}
		JsonObject reply = new JsonObject();
		if ("1".equals(query.get("CountOnly"))) {
			reply.addProperty("Count", changed.size());
			return reply;
		}
		int count = count(query, DEFAULT_CONTACT_PAGE);
		JsonArray items = new JsonArray();
		long next = since;
		for (BackOffice.Attendee attendee : changed) {
			if (items.size() == count) break;
			SecureContactEncoder.Record record = record(caller.show, attendee, beacons);
			JsonObject item = new JsonObject();
			item.addProperty("Key", Base64.getEncoder().encodeToString(record.id));
			item.addProperty("Payload", Base64.getEncoder().encodeToString(record.payload));
			items.add(item);
			next = attendee.seq;
		}
		reply.addProperty("Count", items.size());
		reply.addProperty("NextSinceValue", String.valueOf(next));
		reply.add("ContactSecures", items);
		return reply;
	}

	/** attendees in change order; for beacons those with a beacon at an EventBit show */
	private static List<BackOffice.Attendee> secureContacts(BackOffice.ShowData show, boolean beacons) {
		List<BackOffice.Attendee> list = new ArrayList<BackOffice.Attendee>();
		for (BackOffice.Attendee attendee : show.Attendees) {
			if (beacons && (attendee.Beacon == null || !show.isEventBit() || show.EventBit.BeaconUuid == null)) continue;
			list.add(attendee);
		}
		list.sort(Comparator.comparingLong(attendee -> attendee.seq));
		return list;
	}

	private SecureContactEncoder.Record record(BackOffice.ShowData show, BackOffice.Attendee attendee, boolean beacon) {
		Map<BackOffice.Attendee, SecureContactEncoder.Record> cache = beacon ? beaconRecords : contactRecords;
		SecureContactEncoder.Record record = cache.get(attendee);
		if (record == null) {
			record = beacon ? SecureContactEncoder.encodeBeacon(show.EventBit.BeaconUuid, attendee)
					: SecureContactEncoder.encodeContact(attendee, show.CompressSecureContacts);
			cache.put(attendee, record);
		}
		return record;
	}

	// ---------------------------------------------------------------- Save.ashx

	/** the body tells what is saved: SurveyLeads, Leads or PushNoteTokens */
	private JsonObject save(Map<String, String> query, byte[] body) {
		Caller caller = authorize(query);
		JsonObject request = requestObject(body);
		if (request.has("SurveyLeads")) return saveSurveyLeads(caller, array(request, "SurveyLeads"));
		if (request.has("Leads")) return saveLeads(caller, array(request, "Leads"));
		if (request.has("PushNoteTokens")) {
			for (JsonElement element : array(request, "PushNoteTokens")) {
				String token = element.isJsonObject() ? str(element.getAsJsonObject(), "FCMToken") : null;
				if (token != null && token.length() > 0) caller.state.pushTokens.put(caller.deviceId, token);
			}
			return new JsonObject();
		}
		throw refusal(400, "Nothing to save: the body holds no Leads, SurveyLeads or PushNoteTokens.");
	}

	private JsonObject saveLeads(Caller caller, JsonArray leads) {
		JsonArray results = new JsonArray();
		for (JsonElement element : leads) {
			JsonObject item = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
			JsonObject result = new JsonObject();
			result.add("ClientID", item.has("ClientID") ? item.get("ClientID") : JsonNull.INSTANCE);
			String connectKey = str(item, "ConnectKey");
			BackOffice.Attendee attendee = caller.show.attendee(connectKey);
			if (attendee == null) {
				result.add("Messages", messages(message(330, "Badge " + connectKey + " is not registered for this show.")));
			} else {
				StoredLead lead = findLead(caller.state, attendee.ConnectKey);
				if (lead == null) lead = newLead(caller.state, attendee);
				applyUpload(lead, item);
				lead.seq = nextSeq();
				lead.stamp = String.valueOf(lead.seq);
				result.addProperty("LeadID", lead.leadId);
				result.addProperty("Stamp", lead.stamp);
			}
			results.add(result);
		}
		JsonObject reply = new JsonObject();
		reply.add("Leads", results);
		return reply;
	}

	/** name and contact values overwrite when given and not empty; Notes whenever given */
	private void applyUpload(StoredLead lead, JsonObject item) {
		lead.barcode = pick(item, "Barcode", lead.barcode);
		lead.firstName = pick(item, "FirstName", lead.firstName);
		lead.lastName = pick(item, "LastName", lead.lastName);
		lead.title = pick(item, "Title", lead.title);
		lead.company = pick(item, "Company", lead.company);
		lead.company2 = pick(item, "Company2", lead.company2);
		lead.email = pick(item, "Email", lead.email);
		lead.phone = pick(item, "Phone", lead.phone);
		lead.phoneExt = pick(item, "PhoneExt", lead.phoneExt);
		lead.fax = pick(item, "Fax", lead.fax);
		if (item.has("Notes") && !item.get("Notes").isJsonNull()) lead.notes = str(item, "Notes");
		long captureDate = longValue(item, "CaptureDate", 0);
		if (captureDate > 0) lead.captureDate = captureDate;

		String[] before = { lead.address, lead.address2, lead.address3, lead.city, lead.stateCode, lead.zipCode, lead.countryCode };
		lead.address = pick(item, "Address", lead.address);
		lead.address2 = pick(item, "Address2", lead.address2);
		lead.address3 = pick(item, "Address3", lead.address3);
		lead.city = pick(item, "City", lead.city);
		String stateCode = pick(item, "StateCode", lead.stateCode);
		if (stateCode != null && !stateCode.equals(lead.stateCode)) lead.stateName = stateCode;
		lead.stateCode = stateCode;
		lead.zipCode = pick(item, "ZipCode", lead.zipCode);
		lead.countryCode = pick(item, "CountryCode", lead.countryCode);
		String[] after = { lead.address, lead.address2, lead.address3, lead.city, lead.stateCode, lead.zipCode, lead.countryCode };
		if (!Arrays.equals(before, after)) lead.addressSeq = nextSeq();
	}

	private JsonObject saveSurveyLeads(Caller caller, JsonArray answers) {
		JsonArray results = new JsonArray();
		for (JsonElement element : answers) {
			JsonObject item = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
			JsonObject result = new JsonObject();
			result.add("ClientID", item.has("ClientID") ? item.get("ClientID") : JsonNull.INSTANCE);
			long leadId = longValue(item, "LeadID", 0);
			long answerId = longValue(item, "SurveyAnswerID", 0);
			long surveyLeadId = longValue(item, "SurveyLeadID", 0);
			StoredLead lead = null;
			for (StoredLead candidate : caller.state.leads) {
				if (candidate.leadId == leadId) lead = candidate;
			}
			BackOffice.Answer answer = caller.show.answer(answerId);
			StoredSurveyAnswer stored = null;
			for (StoredSurveyAnswer candidate : caller.state.surveyAnswers) {
				if (surveyLeadId > 0 ? candidate.surveyLeadId == surveyLeadId
						: candidate.leadId == leadId && candidate.surveyAnswerId == answerId) {
					stored = candidate;
				}
			}
			if (lead == null) {
				result.add("Messages", messages(message(331, "Lead " + leadId + " was not found.")));
			} else if (answer == null) {
				result.add("Messages", messages(message(332, "Survey answer " + answerId + " does not exist.")));
			} else if (surveyLeadId > 0 && stored == null) {
				result.add("Messages", messages(message(333, "Survey lead " + surveyLeadId + " was not found.")));
			} else {
				if (stored == null) {
					stored = new StoredSurveyAnswer();
					stored.surveyLeadId = nextSurveyLeadId++;
					caller.state.surveyAnswers.add(stored);
				}
				stored.leadId = leadId;
				stored.surveyAnswerId = answerId;
				stored.deleted = item.has("Delete");
				if ("OPN".equals(answer.SurveyAnswerTypeCode) && item.has("AnswerText") && !item.get("AnswerText").isJsonNull()) {
					stored.answerText = str(item, "AnswerText");
				}
				stored.seq = nextSeq();
				stored.stamp = String.valueOf(stored.seq);
				result.addProperty("SurveyLeadID", stored.surveyLeadId);
				result.addProperty("Stamp", stored.stamp);
			}
			results.add(result);
		}
		JsonObject reply = new JsonObject();
		reply.add("SurveyLeads", results);
		return reply;
	}

	// ---------------------------------------------------------------- Capture.ashx

	private JsonObject capture(Map<String, String> query, byte[] body) {
		Caller caller = authorize(query);
		JsonObject request = requestObject(body);
		if (request.has("LeadValidation")) {
			JsonElement validation = request.get("LeadValidation");
			String connectKey = validation.isJsonObject() ? str(validation.getAsJsonObject(), "ConnectKey") : null;
			BackOffice.Attendee attendee = caller.show.attendee(connectKey);
			if (attendee == null) throw refusal(316, "This badge is not for the current event.");
			JsonObject reply = new JsonObject();
			JsonObject choices = new JsonObject();
			choices.addProperty("ConnectKey", connectKey);
			choices.add("Choices", letterChoices(attendee.LastName));
			reply.add("LeadValidation", choices);
			return reply;
		}
		JsonArray leads = array(request, "Leads");
		if (leads.size() == 0) throw refusal(400, "Nothing to capture: the body holds no Leads or LeadValidation.");
		JsonArray results = new JsonArray();
		for (JsonElement element : leads) {
			JsonObject item = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
			BackOffice.Attendee attendee = caller.show.attendee(str(item, "ConnectKey"));
			String letter = str(item, "FirstLetterOfLastName");
			if (attendee == null) throw refusal(316, "This badge is not for the current event.");
			if (letter != null && letter.trim().length() > 0 && (attendee.LastName == null || attendee.LastName.length() == 0
					|| !attendee.LastName.substring(0, 1).equalsIgnoreCase(letter.trim().substring(0, 1)))) {
				throw refusal(317, "Lead not captured: Incorrect letter! Please try again.");
			}
			StoredLead lead = findLead(caller.state, attendee.ConnectKey);
			if (lead == null) {
				lead = newLead(caller.state, attendee);
				lead.barcode = pick(item, "Barcode", null);
				long captureDate = longValue(item, "CaptureDate", 0);
				lead.captureDate = captureDate > 0 ? captureDate : System.currentTimeMillis();
				lead.seq = nextSeq();
				lead.stamp = String.valueOf(lead.seq);
			}
			JsonObject result = leadJson(lead);
			result.add("ClientID", item.has("ClientID") ? item.get("ClientID") : JsonNull.INSTANCE);
			result.addProperty("Address", lead.address);
			result.addProperty("Address2", lead.address2);
			result.addProperty("City", lead.city);
			result.addProperty("StateCode", lead.stateCode);
			result.addProperty("ZipCode", lead.zipCode);
			result.addProperty("CountryCode", lead.countryCode);
			results.add(result);
		}
		JsonObject reply = new JsonObject();
		reply.add("Leads", results);
		return reply;
	}

	/** 12 distinct upper-case letters in random order, one of them the last name's first letter */
	private JsonArray letterChoices(String lastName) {
		char right = lastName == null || lastName.length() == 0 ? 'A' : Character.toUpperCase(lastName.charAt(0));
		List<String> letters = new ArrayList<String>();
		letters.add(String.valueOf(right));
		while (letters.size() < 12) {
			String letter = String.valueOf((char) ('A' + random.nextInt(26)));
			if (!letters.contains(letter)) letters.add(letter);
		}
		Collections.shuffle(letters, random);
		JsonArray choices = new JsonArray();
		for (String letter : letters) choices.add(new JsonPrimitive(letter));
		return choices;
	}

	private static StoredLead findLead(CodeState state, String connectKey) {
		for (StoredLead lead : state.leads) {
			if (lead.connectKey.equalsIgnoreCase(connectKey)) return lead;
		}
		return null;
	}

	/** a lead made from the attendee's registration, with its demographics and address */
	private StoredLead newLead(CodeState state, BackOffice.Attendee attendee) {
		StoredLead lead = new StoredLead();
		lead.leadId = nextLeadId++;
		lead.connectKey = attendee.ConnectKey;
		lead.firstName = attendee.FirstName;
		lead.lastName = attendee.LastName;
		lead.title = attendee.Title;
		lead.company = attendee.Company;
		lead.email = attendee.Email;
		lead.phone = attendee.Phone;
		lead.address = attendee.Address;
		lead.address2 = attendee.Address2;
		lead.address3 = attendee.Address3;
		lead.city = attendee.City;
		lead.stateCode = attendee.StateCode;
		lead.stateName = attendee.StateName;
		lead.zipCode = attendee.ZipCode;
		lead.countryCode = attendee.CountryCode;
		lead.addressSeq = nextSeq();
		for (Map.Entry<String, String> demographic : attendee.Demographics.entrySet()) {
			DemoRow row = new DemoRow();
			row.seq = nextSeq();
			row.connectKey = attendee.ConnectKey;
			row.fieldName = demographic.getKey();
			row.response = demographic.getValue();
			state.demoRows.add(row);
		}
		state.leads.add(lead);
		return lead;
	}

	// ---------------------------------------------------------------- diagnostic, EventBit SSO, portal

	private JsonObject diagnostic(Map<String, String> query, byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8);
		String guid = UUID.randomUUID().toString();
		JsonElement posted = parseJson(body);
		JsonObject record = new JsonObject();
		record.addProperty("LogGuId", guid);
		record.addProperty("DeviceId", query.get("DeviceId"));
		record.addProperty("RoleName", query.get("RoleName"));
		record.add("Body", posted != null ? posted : new JsonPrimitive(text));
		diagnostics.add(GSON.toJson(record));
		JsonObject diagnostic = new JsonObject();
		diagnostic.addProperty("LogGuId", guid);
		JsonObject reply = new JsonObject();
		reply.add("Diagnostic", diagnostic);
		return reply;
	}

	/** plain text: a token for an EventBit show, nothing for another; refusals come as JSON */
	private Response eventBitSso(Map<String, String> query) {
		Caller caller;
		try {
			caller = authorize(query);
		} catch (Refusal refusal) {
			return Response.json(200, refusal.body);
		}
		String token = eventBit.issueSsoToken(caller.code);
		return Response.text(200, "text/plain; charset=utf-8", token == null ? "" : token);
	}

	private Response portal(Map<String, String> query) {
		String token = String.valueOf(query.get("t"));
		for (BackOffice.ActivationCode code : data.ActivationCodes) {
			CodeState state = codes.get(code.Code.toUpperCase(Locale.US));
			if (!token.equals(state.portalToken)) continue;
			BackOffice.ShowData show = data.show(code.ShowCode);
			StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Leads portal</title></head><body>");
			html.append("<h1>").append(escape(code.Company)).append(" at ").append(escape(show.ShowName)).append("</h1>");
			html.append("<p>").append(state.leads.size()).append(" leads synced by ").append(escape(code.FirstName)).append(' ')
					.append(escape(code.LastName)).append(".</p><ul>");
			for (StoredLead lead : state.leads) {
				html.append("<li>").append(escape(lead.firstName)).append(' ').append(escape(lead.lastName)).append(", ")
						.append(escape(lead.company)).append("</li>");
			}
			html.append("</ul>");
			if ("eventbit".equals(query.get("l"))) html.append("<p>EventBit booth traffic is collected for this show.</p>");
			html.append("</body></html>");
			return Response.text(200, "text/html; charset=utf-8", html.toString());
		}
		return Response.text(404, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><p>This link is not valid.</p></body></html>");
	}

	private static String escape(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- helpers

	private long nextSeq() {
		return ++seq;
	}

	/** random bytes as lower-case hex */
	static String randomHex(SecureRandom random, int bytes) {
		byte[] value = new byte[bytes];
		random.nextBytes(value);
		return HexFormat.of().formatHex(value);
	}

	private static long since(Map<String, String> query) {
		try {
			return Math.max(0, Long.parseLong(String.valueOf(query.get("Since")).trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int count(Map<String, String> query, int fallback) {
		try {
			int count = Integer.parseInt(String.valueOf(query.get("Count")).trim());
			return count < 1 ? fallback : Math.min(count, MAX_PAGE);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static JsonObject message(int id, String text) {
		JsonObject message = new JsonObject();
		message.addProperty("MessageID", id);
		message.addProperty("MessageText", text);
		message.addProperty("Severity", SEVERITY_ERROR);
		return message;
	}

	private static JsonArray messages(JsonObject message) {
		JsonArray messages = new JsonArray();
		messages.add(message);
		return messages;
	}

	private static Refusal refusal(int id, String text) {
		JsonObject body = new JsonObject();
		body.add("Messages", messages(message(id, text)));
		return new Refusal(body);
	}

	private static JsonElement parseJson(byte[] body) {
		try {
			JsonElement element = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
			return element.isJsonNull() ? null : element;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static JsonObject requestObject(byte[] body) {
		JsonElement element = parseJson(body);
		if (element == null || !element.isJsonObject()) throw refusal(400, "The request body is not a JSON object.");
		return element.getAsJsonObject();
	}

	private static JsonArray array(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
	}

	/** a member as text (numbers too), or null */
	static String str(JsonObject object, String name) {
		JsonElement element = object.get(name);
		if (element == null || element.isJsonNull()) return null;
		return element.isJsonPrimitive() ? element.getAsString() : element.toString();
	}

	static long longValue(JsonObject object, String name, long fallback) {
		String text = str(object, name);
		if (text == null) return fallback;
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(text.trim());
			} catch (NumberFormatException e2) {
				return fallback;
			}
		}
	}

	/** the member's text when given and not empty, else the current value */
	private static String pick(JsonObject object, String name, String current) {
		String value = str(object, name);
		return value == null || value.trim().length() == 0 ? current : value;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (rawQuery == null || rawQuery.length() == 0) return query;
		for (String pair : rawQuery.split("&")) {
			if (pair.length() == 0) continue;
			int equals = pair.indexOf('=');
			String key = decode(equals < 0 ? pair : pair.substring(0, equals));
			String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
			if (!query.containsKey(key)) query.put(key, value);
		}
		return query;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
