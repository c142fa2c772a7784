/*
 * Edits the free-text answer that a lead gave to one survey question. It loads the lead and
 * question from the intent extras and finds the answer row linked to that question. It fills the
 * field with any saved text and writes the text back when the user taps Save or presses Back.
 */
package com.wellavex.swap;

import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

public class FreeFormEntry extends SwapActivity implements ShowActivity {
    private Lead lead;
    private SurveyQuestion question;
    private SurveyAnswer answer;
    private String originalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.freeform);
        ShowDatabase db = ShowDatabase.getActiveDatabase(this);
        // If the leadId extra is missing, it falls back to 0.
        lead = db.lookupLead(getIntent().getLongExtra("leadId", 0));
        question = db.lookupSurveyQuestionWithId(getIntent().getStringExtra("questionId"));
        // Only the first matching answer row is used. If there is none, answer stays null and is
        // passed on as is to saveOtherAnswer.
        Cursor c = db.getDatabase().rawQuery("SELECT answerId FROM surveyAnswers WHERE linkedQuestionId = ?", new String[]{Long.toString(question.questionId)});
        if (c.moveToNext())
            answer = db.lookupSurveyAnswerWithId(c.getString(0));
        c.close();
        ((TextView) findViewById(R.id.textViewSurveyQuestion)).setText(question.text);
        originalText = db.openAnswerToQuestion(question, lead);
        if (originalText != null) {
            EditText textField = (EditText) findViewById(R.id.text_field);
            textField.setText(originalText);
            // Puts the text cursor after the existing text.
            textField.setSelection(originalText.length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.free_form_entry_option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                save();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        EditText textField = (EditText) findViewById(R.id.text_field);
        String newText = textField.getText().toString();
        // When the text is unchanged, nothing is written and no result is set. With no saved
        // answer, originalText is null, so any entry, even an empty one, counts as a change.
        if (!newText.equals(originalText)) {
            ShowDatabase.getActiveDatabase(this).saveOtherAnswer(answer, question, newText, lead, true);
            // The lead is marked unsynced both on this object and in its database row.
            lead.synced = false;
            ShowDatabase.getActiveDatabase(this).markLeadUnSynced(lead.rowid);
            // RESULT_OK tells the caller the answer changed. Otherwise the result stays at its
            // default, RESULT_CANCELED.
            setResult(RESULT_OK);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves first, then lets super handle the key, which closes the screen. The Save menu
        // path calls finish itself, so each path saves once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            save();
        }
        return super.onKeyDown(keyCode, event);
    }
}
