/*
 * Shows one survey question for one lead as a checkable list of its answers, with rows checked
 * from what is already stored. On each resume it reads the question and lead from the intent
 * extras and loads the answers and stored choices from the active database. It sets the list's
 * choice mode from the question type and checks the matching rows. Clicking an OPN row opens a
 * dialog to edit its free text. save() writes every row's checked state and that text back, and
 * runs from Up, the save menu item and Back.
 */
package com.wellavex.swap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SurveyQuestionAnswerSelector extends SwapActivity implements AdapterView.OnItemClickListener, ShowActivity {
	
	private ListView mListView;
	private Context mContext;
	
	private SurveyQuestion question = null;
	private Lead lead = null;
	/**
	 * Answers in list order; index i is list row i, which onItemClick and save() rely on.
	 */
	SurveyAnswer[] answers;
	private SurveyAnswer otherAnswer;
	/**
	 * Free text for the OPN answer, shared by the dialog and save(); null after Delete or when
	 * none is stored.
	 */
	private String otherAnswerText;
	
	// instead of simply holding an int with the selected item in case of single choice question
	// we're using the same structure as for the multi-choice questions for consistency
	private List<Integer> selectedAnswerIds;
        
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.survey_question_answer_selector );
		
		mContext = this;
		mListView = (ListView) findViewById( android.R.id.list );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The screen is rebuilt from the database on every resume, using the questionId and leadId
		// extras; leadId falls back to 0 when missing.
		ShowDatabase db = ShowDatabase.getActiveDatabase( this );
		String questionId = getIntent().getStringExtra( "questionId" );
		question = db.lookupSurveyQuestionWithId( questionId );
		lead = db.lookupLead( getIntent().getLongExtra( "leadId", 0L ) );
        answers = db.answersForQuestion( question );
        // When no answers come back, the list stays empty, no click listener is set and save()
        // writes nothing.
        if ( answers != null ) {
        	((TextView)findViewById( R.id.textViewSurveyQuestion )).setText( question.text );
        	mListView.setAdapter( new SurveyAnswerAdapter( this, android.R.layout.simple_list_item_multiple_choice, answers ) );
            mListView.setItemsCanFocus( false );
            SurveyAnswer[] existingAnswers;
            // Stored choices are gathered as answer ids: any number for MLT questions, and at most
            // one otherwise.
            if ( question.questionTypeCode.equals( "MLT" ) ) {
            	existingAnswers = db.existingMultipleAnswers( question, lead );
            	selectedAnswerIds = new ArrayList<Integer>(existingAnswers.length);
            	for ( SurveyAnswer answer: existingAnswers )
            		selectedAnswerIds.add(answer.answerId);
            }
            else {
            	selectedAnswerIds = new ArrayList<Integer>(1);
            	SurveyAnswer answer = db.existingSingleAnswer(question, lead);
            	if (answer != null)
            		selectedAnswerIds.add(answer.answerId);
            }
            
            // The choice mode must be set before rows are checked below, because ListView ignores
            // setItemChecked while in CHOICE_MODE_NONE.
            if ( question.questionTypeCode.equals( "MLT" ) )
            	mListView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
            else
            	mListView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
            
            // Ids are mapped back to row positions; e.g. stored ids {12, 15} with answers 10, 12,
            // 15 check rows 1 and 2. Stored other text is loaded in the same pass, so only when
            // some answer was already selected.
            if ( ! selectedAnswerIds.isEmpty() ) {
            	for ( int j = 0 ; j < answers.length ; j++ ) {
            		SurveyAnswer ans = answers[j];
            		if ( selectedAnswerIds.contains(ans.answerId) )
            			mListView.setItemChecked( j, true );
            		if ( "OPN".equals( ans.answerTypeCode ) ) {
            			otherAnswer = ans;
						otherAnswerText = ShowDatabase.getActiveDatabase( this ).otherAnswer( ans, lead );
            		}
            	}
            }
            mListView.setOnItemClickListener( this );

			mFlurry.logSurveyViewEvent();
        }
    }
    
	@Override
	public void onItemClick( AdapterView<?> parent, View view, final int position, long id ) {
		System.out.println( "Item " + position + " clicked" );
		if ( "OPN".equals( answers[position].answerTypeCode ) ) {
			final Context ctx = mContext;
			// The OPN row stays checked while its text is edited; only Delete unchecks it, and
			// closing the dialog another way keeps the check and the earlier text.
			mListView.setItemChecked( position, true );
			final EditText otherField = new EditText( ctx );
			// Input is limited to 255 characters.
			otherField.setFilters( new InputFilter[]{ new InputFilter.LengthFilter( 255 ) } );
			if ( otherAnswerText != null )
				otherField.setText( otherAnswerText );
			new AlertDialog.Builder( ctx ).
					setMessage( "Enter other answer" ).
					setView( otherField ).
					setPositiveButton( "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							otherAnswerText = otherField.getText().toString();
						}
					}).
					setNegativeButton( "Delete", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							otherAnswerText = null;
							ListView lv = (ListView) findViewById( android.R.id.list );
							lv.setItemChecked( position, false );
						}
					}).
					create().show();
			mFlurry.logSurveyOtherViewEvent();
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.lead_edit_option_menu, menu );
		return super.onCreateOptionsMenu( menu );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
			case android.R.id.home:
				save();
				break;
			case R.id.save:
				save();
				finish();
				break;
		}
		return super.onOptionsItemSelected( item );
	}
	
	/**
	 * Writes every answer's checked state from the list, one call per answer, so unchecked answers
	 * are written too; the OPN answer also carries the current other text. The lead is then
	 * flagged unsynced and the caller gets RESULT_OK.
	 */
	private void save() {
		if ( answers != null ) {
			ShowDatabase database = ShowDatabase.getActiveDatabase( this );
			if ( ! question.questionTypeCode.equals( "MLT" ) ) {
			}
			for ( int i = 0 ; i < answers.length ; i++ ) {
				if ( "OPN".equals( answers[i].answerTypeCode ) )
					database.saveOtherAnswer( answers[i], question, otherAnswerText, lead, mListView.isItemChecked(i));
				else
					database.updateMultipleChoiceAnswer(question, answers[i], lead, mListView.isItemChecked(i));
			}
			lead.synced = false;
			database.markLeadUnSynced( lead.rowid );
			setResult( Activity.RESULT_OK );
		}
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			save();
		}
		return super.onKeyDown( keyCode, event );
	}
	
	/**
	 * Row adapter that applies the app's text size and lets rows grow to fit it.
	 */
	private class SurveyAnswerAdapter extends ArrayAdapter<SurveyAnswer> {
				
		public SurveyAnswerAdapter( Context context, int textViewResourceId, SurveyAnswer[] objects ) {
			super( context, textViewResourceId, objects );
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			View view = super.getView( position, convertView, parent );
			((TextView)view.findViewById( android.R.id.text1 )).setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.list_item_text1_text_size ) );
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// A fixed row height would clip the larger text, so the row becomes WRAP_CONTENT with
			// the old height as a minimum; e.g. 48 px becomes WRAP_CONTENT with at least 48 px.
			if ( params.height > 0 ) {
				int height = params.height;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				view.setLayoutParams( params );
				view.setMinimumHeight( height );
			}
			return view;
		}
		
	}
	
	public class SurveyQuestionAdapter extends ArrayAdapter<SurveyAnswer> {
		
		protected List<SurveyAnswer> answers;
		
		public SurveyQuestionAdapter(Context context, int textViewResourceId, List<SurveyAnswer> objects) {
			super(context, textViewResourceId, objects);
			this.answers = objects;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.survey_answer_item_row, null);
			}
			SurveyAnswer answer = answers.get(position);
			TextView tt = (TextView)v.findViewById(R.id.toptext);
			TextView bt = (TextView)v.findViewById(R.id.bottomtext);
			if (tt != null)
				tt.setText("Name: " + answer.text);
			if (bt != null)
				bt.setText("Status: " + answer.answerTypeCode);
			
			return v;
		}
	}
}
