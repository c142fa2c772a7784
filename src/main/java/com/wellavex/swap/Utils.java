/*
 * Static helpers used across the app: reading raw text resources, deriving environment flags from
 * a fixed string, looking up configuration values, inspecting the "Messages" array of JSON
 * responses, showing a simple alert, building the printable text for a lead, and shrinking a
 * TextView's font until its text fits the screen width. getPrintContent is the largest of these.
 * It refreshes the lead and address from the active ShowDatabase, then appends contact, address,
 * demographic, survey and note sections to one string. The JSON helpers call the public hasMessage
 * check before scanning messages by ID.
 */
package com.wellavex.swap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Reads the resource line by line and appends '\n' after each line, so any non-empty result
     * ends with a newline and "\r\n" endings come back as '\n'. An empty resource gives an empty
     * string, and a failed read returns null.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        // try-with-resources closes the BufferedReader, which also closes the wrapped reader and
        // resource stream, on both the normal path and the error path.
        try (buffreader) {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    /**
     * Parses a fixed base URI and returns its builder, so callers can add path segments and query
     * parameters.
     */
    public static Uri.Builder getExhPortalBuilder() {
        return Uri.parse("https://portal.example").buildUpon();
    }

    /**
     * The tested string is fixed, so the result never varies: "androidprod" contains no "rt", so
     * this returns false.
     */
    public static Boolean isRT2000() {
        return "androidProd".toLowerCase(Locale.US).contains("rt");
    }

    /**
     * Likewise always false, since "androidprod" contains no "tablet".
     */
    public static Boolean isTablet() {
        return "androidProd".toLowerCase(Locale.US).contains("tablet");
    }

    /**
     * Always true, since "androidprod" contains "prod".
     */
    public static Boolean isProd() {
        return "androidProd".toLowerCase(Locale.US).contains("prod");
    }

    /**
     * The replacements run before lowercasing and are case-sensitive: "androidProd" loses
     * "android" to give "Prod", which lowercases to "prod".
     */
    public static String getEnvironmentCode() {
        return "androidProd".replace("rt", "")
                .replace("tablet","")
                .replace("android", "")
                .toLowerCase(Locale.US);
    }

    /**
     * True whenever neither isRT2000 nor isTablet matches, and with the fixed string above that is
     * always the case.
     */
    public static Boolean isAndroid() {
        return !isRT2000() && !isTablet();
    }

    /**
     * Scans the entries in order and returns the ItemValue of the first one whose KeyName equals
     * config exactly, case included. Returns an empty string when configuration or its list is
     * null, or when no key matches.
     */
    public static String ValueForConfig(API.Configuration configuration, String config) {
        if (configuration != null && configuration.Configs != null) {
            for (API.Configuration.ConfigurationValue value : configuration.Configs) {
                if (value.KeyName.equals(config)) {
                    return value.ItemValue;
                }
            }
        }

        return "";
    }

    /**
     * optJSONArray yields null when "Messages" is absent or is not an array, so this is true only
     * for a present, non-empty array; a null object gives false.
     */
    public static Boolean hasMessage(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.optJSONArray("Messages") != null && jsonObject.optJSONArray("Messages").length() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true at the first message whose "MessageID" string equals messageId. optString gives
     * "" for a missing ID, so such entries never match a non-empty ID. getJSONObject throws
     * JSONException if an element is not an object.
     */
    private static Boolean hasMessage(JSONObject jsonObject, String messageId) throws JSONException {
        if (hasMessage(jsonObject)) {
            JSONArray messages = jsonObject.optJSONArray("Messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.optString("MessageID").equals(messageId))
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Looks for message ID "2000" with the private scan.
     */
    public static Boolean hasInvalidCredentialMessage(JSONObject jsonObject) throws JSONException {
        return hasMessage(jsonObject, "2000");
    }

    /**
     * Same scan for message ID "316".
     */
    public static Boolean hasNotCurrentEventBarcodeMessage(JSONObject jsonObject) throws JSONException {
        return hasMessage(jsonObject, "316");
    }
    /**
     * Same scan for message ID "1010".
     */
    public static Boolean hasNoLongerAvtivatedMessage(JSONObject jsonObject) throws JSONException {
         return hasMessage(jsonObject, "1010");
     }

    /**
     * Follows the private hasMessage scan but returns the first matching message's "MessageText",
     * trimmed of surrounding whitespace. Yields an empty string when there are no messages or none
     * matches.
     */
    public static String getMessage(JSONObject jsonObject, String messageId) throws JSONException {
        if (hasMessage(jsonObject)) {
            JSONArray messages = jsonObject.optJSONArray("Messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.optString("MessageID").equals(messageId))
                    return message.optString("MessageText").trim();
            }
            return "";
        }
        return "";
    }

    /**
     * Shows a dialog with the given text and a single "OK" button; its null listener means a tap
     * only dismisses the dialog.
     */
    public static void displayDeactivatedMessage(Context ctx, String message, Show show) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setNegativeButton("OK", null);

        builder.create().show();
    }

    /**
     * Builds the plain-text block printed for a lead, and a null lead gives an empty string. Each
     * section is appended only when its value is non-null and non-empty, and the block always ends
     * with a dashed separator line.
     */
    public static String getPrintContent(Context context, Lead lead, Address address) {
        if (lead == null) return "";

        Show show = ShowDatabase.getActiveShow(context);
        ShowDatabase db = ShowDatabase.getActiveDatabase(context);
        Lead tmp = null;
        // Prefers the stored copy of the lead: by rowid when it is positive, otherwise by a
        // non-empty connectKey. If neither lookup finds a row, the caller's object is used as
        // given.
        if (lead.rowid > 0) {
            tmp = db.lookupLead(lead.rowid);
        } else if (lead.connectKey != null && lead.connectKey.length() > 0) {
            tmp = db.lookupLeadByConnectKey(lead.connectKey);
        }
        if (tmp != null) {
            lead = tmp;
        }

        StringBuilder sb = new StringBuilder();

        // The first line is the capture date and then the time, both in the device's locale
        // formats.
        sb.append(DateFormat.getDateFormat(context).format(lead.captureDate)
                + " "
                + DateFormat.getTimeFormat(context).format(lead.captureDate)
                + "\n");

        if (lead.connectKey != null && lead.connectKey.length() > 0) {
            // Example: connect key "ABC123" with show code "EXPO" prints "ABC123 / EXPO".
            sb.append(lead.connectKey + " / " + show.showCode + "\n");
        }

        // The name prints as "Last, First" when both parts exist, e.g. "Doe, Jane"; otherwise
        // whichever part is present stands alone on the line.
        if (lead.lastNameComposite() != null && lead.lastNameComposite().length() > 0) {
            sb.append(lead.lastNameComposite());

            if (lead.firstNameComposite() != null && lead.firstNameComposite().length() > 0) {
                sb.append(", " + lead.firstNameComposite());
            }

            sb.append("\n");
        } else if (lead.firstNameComposite() != null && lead.firstNameComposite().length() > 0) {
            sb.append(lead.firstNameComposite() + "\n");
        }

        if (lead.companyComposite() != null && lead.companyComposite().length() > 0) {
            sb.append(lead.companyComposite());

            if (lead.company2Composite() != null && lead.company2Composite().length() > 0) {
                // The second company line follows after a space, so "Acme" and "Labs" print as
                // "Acme Labs".
                sb.append(" " + lead.company2Composite());
            }

            sb.append("\n");
        } else if (lead.company2Composite() != null && lead.company2Composite().length() > 0) {
            sb.append(lead.company2Composite() + "\n");
        }

        if (lead.emailComposite() != null && lead.emailComposite().length() > 0) {
            sb.append(lead.emailComposite() + "\n");
        }

        // Example: phone "555-0100" with extension "12" prints "Phone:555-0100 ext. 12", with no
        // space after the colon.
        if (lead.phoneComposite() != null && lead.phoneComposite().length() > 0) {
            sb.append("Phone:" + lead.phoneComposite());

            if (lead.phoneExtComposite() != null && lead.phoneExtComposite().length() > 0) {
                sb.append(" ext. " + lead.phoneExtComposite());
            }

            sb.append("\n");
        }

        if (lead.faxComposite() != null && lead.faxComposite().length() > 0) {
            sb.append("Fax:" + lead.faxComposite() + "\n");
        }

        // The stored address, looked up by the lead's rowid, wins over the address argument. If
        // neither exists, an empty Address is used so the composite getters below can still be
        // called.
        Address temp = db.lookupAddress(lead.rowid);

        if (temp != null) {
            address = temp;
        } else if (address == null) {
            address = new Address();
        }

        if (address.address1Composite(lead) != null && address.address1Composite(lead).length() > 0) {
            sb.append(address.address1Composite(lead) + "\n");
        }

        if (address.address2Composite(lead) != null && address.address2Composite(lead).length() > 0) {
            sb.append(address.address2Composite(lead) + "\n");
        }

        if (address.address3Composite(lead) != null && address.address3Composite(lead).length() > 0) {
            sb.append(address.address3Composite(lead) + "\n");
        }

        // Tracks whether any of city, state or zip printed, so the combined line gets exactly one
        // trailing newline. Example: city "Springfield", state "IL" and zip "62701" give
        // "Springfield, IL 62701"; with no city the line is "IL 62701", and with only a zip it is
        // "62701".
        boolean hasCityStZip = false;
        if (address.cityComposite(lead) != null && address.cityComposite(lead).length() > 0) {
            sb.append(address.cityComposite(lead));

            hasCityStZip = true;
        }

        String state = "";
        if (address.stateComposite(lead) != null && address.stateComposite(lead).length() > 0) {
            state = address.stateComposite(lead);
        }
        if (state.length() > 0) {
            if (address.cityComposite(lead) != null && address.cityComposite(lead).length() > 0) {
                sb.append(", ");
            }

            sb.append(state);

            hasCityStZip = true;
        }

        if (address.zipCodeComposite(lead) != null && address.zipCodeComposite(lead).length() > 0) {
            if ((address.cityComposite(lead) != null && address.cityComposite(lead).length() > 0) || state.length() > 0) {
                sb.append(" ");
            }

            sb.append(address.zipCodeComposite(lead));

            hasCityStZip = true;
        }

        if (hasCityStZip) {
            sb.append("\n");
        }

        if (address.countryComposite(lead) != null && address.countryComposite(lead).length() > 0) {
            sb.append(address.countryComposite(lead) + "\n");
        }

        Map<String,String> demos = db.getLeadDemos(lead);

        // Demographic answers follow a blank line. Each prints as a bracketed field description
        // over its pick description, and entries whose description is null or empty are skipped.
        if (demos != null && demos.size() > 0) {
            sb.append("\n");

            for (String key : demos.keySet()) {
                String displayName = show.demoFieldDescription(key);
                String pickDescription = show.demoFieldValue(key, demos.get(key));

                if (pickDescription != null && !pickDescription.isEmpty()) {
                    sb.append("[" + displayName + "]\n");
                    sb.append(pickDescription + "\n");
                }
            }
        }

        // survey Q&A
        if (Settings.isPrintSurveyQA()) {
            // Survey answers print only when the setting is on and a survey is selected. They are
            // gathered in a separate builder, so the leading blank line is added only if at least
            // one question produced output.
            Survey survey = db.selectedSurvey(context);
            if (survey != null) {
                StringBuilder questionAndAnswerStringBuilder = new StringBuilder();

                SurveyQuestion[] questions = db.questionsForSurvey(survey);
                for (int i = 0; i < questions.length; i++) {
                    SurveyQuestion question = questions[i];
                    SurveyAnswer[] answers = db.answersForQuestion(question, lead);

                    StringBuilder answerStringBuilder = new StringBuilder();

                    if (answers != null) {
                        for (SurveyAnswer answer : answers) {
                            if (answer.isSelected()) {
                                // Selected answers are marked with "* " and show the other-answer
                                // text in place of the answer text when it is non-empty;
                                // unselected answers print their text unmarked.
                                answerStringBuilder.append("* " + ((answer.getOtherAnswer() != null && answer.getOtherAnswer().length() > 0) ? answer.getOtherAnswer() : answer.text) + "\n");
                            } else {
                                answerStringBuilder.append(answer.text + "\n");
                            }
                        }
                    }

                    // A question prints if it has text or any answer lines. A blank line separates
                    // consecutive questions, and a null question text prints as "[]".
                    if ((question.text != null && question.text.length() > 0) || answerStringBuilder.length() > 0) {
                        if (questionAndAnswerStringBuilder.length() > 0) {
                            questionAndAnswerStringBuilder.append("\n");
                        }

                        questionAndAnswerStringBuilder.append("[" + (question.text == null ? "" : question.text) + "]\n");
                        questionAndAnswerStringBuilder.append(answerStringBuilder.toString());
                    }
                }
                if (questionAndAnswerStringBuilder.length() > 0) {
                    sb.append("\n" + questionAndAnswerStringBuilder.toString());
                }
            }
        }
        // end survey q&a

        // add lead notes
        if (lead.notes != null && lead.notes.length() > 0) {
            // Notes form the last section, under a "[Note]" heading after a blank line.
            sb.append("\n[Note]\n" + lead.notes + "\n");
        }

        sb.append("\n----------\n");	// separator

        return sb.toString();
    }

    /**
     * Hides the view when its text is empty. Otherwise it shrinks the font in 0.25 px steps until
     * the text's measured width fits the display width less 5 dp of padding on each side. The size
     * is only ever reduced, never grown.
     */
    @SuppressLint("NewApi")
    public static void scaleToFit(TextView view) {
        float textSize = 0;
        String text = view.getText().toString();

        if (text.length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point max = new Point();

            // Display.getSize exists only from HONEYCOMB_MR2 on, so older devices read the width
            // and height directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                max.x = display.getWidth();
                max.y = display.getHeight();
            } else {
                display.getSize(max);
            }

            // account for horizontal padding
            float padding = 5f;
            Resources r = view.getContext().getResources();
            // Converts 5 dp to pixels for this screen; at a density of 2.0 that is 10 px, so 20 px
            // come off the width.
            padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, r.getDisplayMetrics());
            max.x = (int) (max.x - 2 * padding);

            float width = view.getPaint().measureText(text);

            // start here and get smaller
            textSize = view.getTextSize();

            // getTextSize returns pixels, so each step sets the size in COMPLEX_UNIT_PX and
            // measures again with the updated paint. Example: a 48 px font steps to 47.75, then
            // 47.5 and so on, until measureText fits within max.x.
            while (width > max.x) {
                textSize -= 0.25f;
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                width = view.getPaint().measureText(text);
            }
        }
    }


}
