/*
 * Part of the stand-in for the show's web services (mobile services and EventBit API) used to run
 * the app here. This is the back office's seed data, read with Gson from stubs/data/backoffice.json.
 * Field names are the JSON names, which are also the names the app reads where the same records go
 * out on the wire (configs, demographic fields, surveys).
 */
package com.wellavex.stubs.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BackOffice {

	Map<String, Version> Versions = new LinkedHashMap<String, Version>();
	List<Config> EnterpriseConfigs = new ArrayList<Config>();
	List<ShowData> Shows = new ArrayList<ShowData>();
	List<ActivationCode> ActivationCodes = new ArrayList<ActivationCode>();

	static class Version {
		String cur;
		String req;
		String min;
	}

	static class Config {
		String KeyName;
		String ItemValue;
		String ConfigXML;
		/** change sequence: the Configuration view sends what changed after Since */
		transient long seq;
	}

	static class ShowData {
		String ShowCode;
		String ShowName;
		String ShowShortName;
		String HelpPhone;
		String ClientAbbreviation;
		/** badge barcodes are BadgeUrlBase/<connectKey>/<Last>/<First>/<Company> */
		String BadgeUrlBase;
		boolean CompressSecureContacts;
		List<Config> Configs = new ArrayList<Config>();
		List<DemoField> DemoFields = new ArrayList<DemoField>();
		List<Survey> Surveys = new ArrayList<Survey>();
		List<Attendee> Attendees = new ArrayList<Attendee>();
		EventBit EventBit;

		transient long demoFieldsSeq;
		transient long surveysSeq;

		Attendee attendee(String connectKey) {
			if (connectKey == null) return null;
			for (Attendee attendee : Attendees) {
				if (attendee.ConnectKey.equalsIgnoreCase(connectKey.trim())) return attendee;
			}
			return null;
		}

		boolean isEventBit() {
			return EventBit != null && EventBit.Enabled;
		}

		Answer answer(long surveyAnswerId) {
			for (Survey survey : Surveys) {
				for (Question question : survey.SurveyQuestions) {
					for (Answer answer : question.SurveyAnswers) {
						if (answer.SurveyAnswerID == surveyAnswerId) return answer;
					}
				}
			}
			return null;
		}
	}

	static class DemoField {
		String FieldName;
		String FieldTypeCode;
		String Description;
		List<FieldPick> FieldPicks = new ArrayList<FieldPick>();
	}

	static class FieldPick {
		String PickCode;
		String Description;
	}

	static class Survey {
		int SurveyID;
		String Name;
		String Description;
		int DisplayOrder;
		boolean IsActive;
		List<Question> SurveyQuestions = new ArrayList<Question>();
	}

	static class Question {
		int SurveyQuestionID;
		String Text;
		String SurveyQuestionTypeCode;
		int DisplayOrder;
		boolean IsActive;
		List<Answer> SurveyAnswers = new ArrayList<Answer>();
	}

	static class Answer {
		int SurveyAnswerID;
		String Text;
		String SurveyAnswerTypeCode;
		int DisplayOrder;
		boolean IsActive;
	}

	static class Attendee {
		String ConnectKey;
		String FirstName;
		String LastName;
		String Title;
		String Company;
		String Email;
		String Phone;
		String Address;
		String Address2;
		String Address3;
		String City;
		String StateCode;
		String StateName;
		String ZipCode;
		String CountryCode;
		/** registration demographics, FieldName -> Response (pick codes, comma separated for MLT) */
		Map<String, String> Demographics = new LinkedHashMap<String, String>();
		Beacon Beacon;
		/** the badge's barcode; computed from the show's BadgeUrlBase when the data leaves it out */
		String Barcode;

		/** change sequence of the secure contact made from this attendee */
		transient long seq;
	}

	static class Beacon {
		int Major;
		int Minor;
	}

	static class EventBit {
		boolean Enabled;
		String SsoTokenBase;
		String HubShowCode;
		String BeaconUuid;
		double ScanDuration;
		double ScanInterval;
		List<Company> Companies = new ArrayList<Company>();
		List<Location> Locations = new ArrayList<Location>();
		List<Schedule> Schedules = new ArrayList<Schedule>();
	}

	static class Company {
		long CompanyID;
		String Name;
		List<String> ActivationCodes = new ArrayList<String>();
		long DefaultLocationID;
	}

	static class Location {
		long LocationID;
		long CompanyID;
		String Name;
		String sysRowState;
		Boolean sysIsSystemOwned;
	}

	/** offsets in minutes from the server's start */
	static class Schedule {
		long StartOffsetMinutes;
		long EndOffsetMinutes;
	}

	static class ActivationCode {
		String Code;
		String ShowCode;
		String FirstName;
		String LastName;
		String ConnectKey;
		String Company;
		String Email;
		/** activations still available; a negative number means no limit */
		int ActivationsLeft;
		boolean Deactivated;
	}

	static BackOffice read(InputStream in) throws IOException {
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			BackOffice data = new Gson().fromJson(reader, BackOffice.class);
			if (data == null) throw new IOException("empty back office data");
			for (ShowData show : data.Shows) {
				if (show.ShowCode == null) throw new IOException("a show without ShowCode");
				for (Attendee attendee : show.Attendees) {
					if (attendee.Barcode == null || attendee.Barcode.length() == 0) {
						attendee.Barcode = show.BadgeUrlBase + "/" + attendee.ConnectKey + "/" + urlPart(attendee.LastName)
								+ "/" + urlPart(attendee.FirstName) + "/" + urlPart(attendee.Company);
					}
				}
			}
			return data;
		}
	}

	/** the app reads "_" back as a space when it splits a badge barcode */
	private static String urlPart(String value) {
		return value == null ? "" : value.trim().replace(' ', '_').replace("/", "_");
	}

	ShowData show(String showCode) {
		for (ShowData show : Shows) {
			if (show.ShowCode.equalsIgnoreCase(showCode)) return show;
		}
		return null;
	}

	ActivationCode activationCode(String code) {
		if (code == null) return null;
		String wanted = code.replace("-", "").trim();
		for (ActivationCode activationCode : ActivationCodes) {
			if (activationCode.Code.equalsIgnoreCase(wanted)) return activationCode;
		}
		return null;
	}
}
