/*
 * Shows a FAQ page as an expandable list in which each question is a group with exactly one child,
 * its answer. Questions and answers come from two string-array resources, paired by index. On
 * resume, the fragment sets the action-bar title through the host activity, if the host provides
 * the utility getter.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.IApplicationUiUtilityGetter;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

import java.util.Arrays;
import java.util.List;

public class FaqListFragment extends Fragment {

    public FaqListFragment() {
    }

    /**
     * Returns null when the fragment is detached or the host does not implement
     * IApplicationUiUtilityGetter; onResume then leaves the title unchanged.
     */
    private ApplicationUiUtility getApplicationUiUtility()
    {
        Activity act = getActivity();
        if (null != act)
        {
            if (act instanceof IApplicationUiUtilityGetter)
            {
                return ((IApplicationUiUtilityGetter) act).getApplicationUiUtility();
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(R.layout.fragment_faq, container, false);

        ExpandableListView expListView= (ExpandableListView)viewRoot.findViewById(R.id.Setting_Faq_ListView);

        // The adapter reads both arrays once, at construction, using the activity's resources.
        FaqExpandableListAdapter adapter = new FaqExpandableListAdapter(getActivity());
        expListView.setAdapter(adapter);

        return viewRoot;
    }


    @Override
    public void onResume() {
        ApplicationUiUtility util = getApplicationUiUtility();
        if(null != util) {
            util.setActionBarTitle(getString(R.string.ONKStringFAQ));
        }
        super.onResume();
    }


    /**
     * The group count follows the questions array alone; the answers array is read at the same
     * index and is bounds-checked separately.
     */
    private static class FaqExpandableListAdapter extends BaseExpandableListAdapter {

        List<String> mQuestions = null;
        List<String> mAnswers = null;

        public FaqExpandableListAdapter(Context context) {
            mQuestions = Arrays.asList(context.getResources().getStringArray(R.array.faq_question));
            mAnswers = Arrays.asList(context.getResources().getStringArray(R.array.faq_answer));

        }

        @Override
        public int getGroupCount() {
            return mQuestions.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every question has exactly one child, the answer text.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // No data objects or stable ids are exposed; the views are filled straight from the
            // position.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Reuses the recycled row when given one, and inflates a new question row only when
            // convertView is null.
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = (TextView) View.inflate(parent.getContext(), R.layout.fragment_faq_question, null);

            }

            textView.setText(getQuestion(groupPosition));
            return textView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = (TextView) View.inflate(parent.getContext(), R.layout.fragment_faq_answer, null);

            }

            textView.setText(getAnswer(groupPosition));
            return textView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Answers are display-only and cannot be selected.
            return false;
        }

        String getQuestion(int position)
        {
            // An out-of-range position gives an empty string. With 5 questions and 4 answers, the
            // fifth group shows "Q." plus its text, and its answer shows as blank.
            if(null==mQuestions||position>=mQuestions.size()){
                return "";
            }else{
                return "Q."+mQuestions.get(position);
            }
        }

        String getAnswer(int position)
        {
            if(null==mAnswers||position>=mAnswers.size()) {
                return "";
            }else{
                return "A."+mAnswers.get(position);
            }
        }
    }
}
