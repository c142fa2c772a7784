/*
 * Adapter for the lead detail list that maps each item to one of four row layouts by its type: a
 * two-line text row, a survey question with an answer button, a section title, or a validation
 * button. Row views are reused per type and then filled from the item. Button clicks go to the
 * hosting Context when it implements View.OnClickListener, and each button's tag tells that
 * listener what was tapped.
 */
package com.wellavex.swap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.wellavex.swap.R;
import com.wellavex.swap.model.LeadDetailListItem;

import java.util.ArrayList;

public class LeadDetailListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<LeadDetailListItem> mLeadDetailListItems;

    /**
     * These codes must stay distinct values from 0 to 3, because ListView requires every view type
     * to be below getViewTypeCount.
     */
    private static final int SIMPLE_VIEW = 0;
    private static final int SURVEY_VIEW = 1;
    private static final int SECTION_VIEW = 2;
    private static final int VALIDATION_VIEW = 3;

    public LeadDetailListAdapter(Context context, ArrayList<LeadDetailListItem> leadDetailListItems) {
        mContext = context;
        mLeadDetailListItems = leadDetailListItems;
    }

    @Override
    public int getCount() {
        return mLeadDetailListItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeadDetailListItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        LeadDetailListItem item = mLeadDetailListItems.get(position);

        switch (item.getType()) {
            case Simple:
                return SIMPLE_VIEW;
            case Survey:
                return SURVEY_VIEW;
            case Section:
                return SECTION_VIEW;
            case Validation:
                return VALIDATION_VIEW;
            default:
                // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so rows of any other item type are
                // never recycled.
                return -1;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        int type = getItemViewType(position);

        // Inflates only when there is no recycled view. Recycling follows getItemViewType, so a
        // reused view already has the layout for this type.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (type) {
                case SIMPLE_VIEW:
                    // With a null parent, layout parameters from the row's root element are not
                    // applied; this is why the InflateParams lint warning is suppressed.
                    view = inflater.inflate(R.layout.simple_list_layout_1, null);
                    break;
                case SURVEY_VIEW:
                    view = inflater.inflate(R.layout.lead_detail_survey_layout, null);
                    break;
                case SECTION_VIEW:
                    view = inflater.inflate(R.layout.simple_list_section_layout_1, null);
                    break;
                case VALIDATION_VIEW:
                    view = inflater.inflate(R.layout.lead_detail_validation_layout, null);
                    break;
                default:
                    break;
            }
        }

        LeadDetailListItem item = mLeadDetailListItems.get(position);

        switch (type) {
            case SIMPLE_VIEW:
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                text1.setText(item.getText1());
                text2.setText(item.getText2());
                break;
            case SURVEY_VIEW:
                TextView questionText = (TextView) view.findViewById(android.R.id.text1);
                Button answerButton = (Button) view.findViewById(R.id.button1);
                questionText.setText(item.getText1());
                answerButton.setText(item.getText2());
                // The question object travels on the button tag, so the shared click listener
                // knows which question is being answered.
                answerButton.setTag(item.getSurveyQuestion());
                // The listener is attached only when the context itself implements
                // View.OnClickListener; otherwise the button has no listener set here.
                if (mContext instanceof View.OnClickListener) {
                    answerButton.setOnClickListener((View.OnClickListener) mContext);
                }
                break;
            case SECTION_VIEW:
                TextView sectionTitle = (TextView) view.findViewById(android.R.id.text1);
                sectionTitle.setText(item.getText1());
                break;
            case VALIDATION_VIEW:
                Button validationButton = (Button) view.findViewById(R.id.button1);
                // The fixed "Validation" tag lets the same listener tell this button apart from
                // survey answer buttons, whose tags are question objects.
                validationButton.setTag("Validation");
                if (mContext instanceof View.OnClickListener) {
                    validationButton.setOnClickListener((View.OnClickListener) mContext);
                }
                break;
            default:
                break;
        }

        return view;
    }
}
