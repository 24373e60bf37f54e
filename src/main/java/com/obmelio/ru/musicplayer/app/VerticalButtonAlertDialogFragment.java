/*
 * Shows an alert whose up to three buttons are stacked vertically in a custom layout. Title,
 * message, icon and an optional format string travel in the arguments, while buttons are
 * configured through the public setters. Those setters only store a title ID, a color and a
 * listener. onViewCreated later applies them to the inflated buttons, so they must be called
 * before the view is created. A click passes the dialog and the matching DialogInterface button
 * constant to the stored listener, then dismisses the fragment.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.R;

import unnamed.nolog;

public class VerticalButtonAlertDialogFragment
extends DialogFragment
{
    /**
     * Argument keys shared by newInstance, onCreate and setMessage.
     */
    static final String ARGUMENT_TITLE_KEY = "title";
    static final String ARGUMENT_MESSAGE_KEY = "message";
    static final String ARGUMENT_ICON_KEY = "icon";
    static final String ARGUMENT_FORMAT_STRING_KEY = "format_string";

    static final String TAG
        = "VeticalButtonAlertDialogFragment";

    /**
     * A title ID of 0 means the button is not set up. A color of 0 means the layout's text color
     * is kept, so fully transparent black cannot be requested.
     */
    private int mPositiveTitleId = 0;
    private int mNeutralTitleId = 0;
    private int mNegativeTitleId = 0;
    private int mPositiveTitleColor = 0;
    private int mNeutralTitleColor = 0;
    private int mNegativeTitleColor = 0;

    private int mTitleId;
    private int mMessageId;
    private int mIconId;
    private DialogInterface.OnClickListener mPositiveButonOnClickListener;
    private DialogInterface.OnClickListener mNeutralButtonOnClickListener;
    private DialogInterface.OnClickListener mNegativeButtonOnClickListener;

    /**
     * Filled by setView from the inflated layout and null until onViewCreated runs.
     */
    private TextView mMessageTextView;
    private LinearLayout mButtonPanel;
    private Button mPositiveButton;
    private Button mNeutralButton;
    private Button mNegativeButton;

    //---- VerticalButtonAlertDialogFragment : ファクトリメソッド ----

    public static VerticalButtonAlertDialogFragment newInstance(int titleId,
                                                                int messageId,
                                                                int iconId)
    {
        // A null format string makes setMessage show the message resource unchanged.
        return newInstance(titleId, messageId, iconId, null);
    }

    public static VerticalButtonAlertDialogFragment newInstance(int titleId,
                                                                int messageId,
                                                                int iconId,
                                                                String formatString)
    {
        VerticalButtonAlertDialogFragment fragment
            = new VerticalButtonAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_TITLE_KEY, titleId);
        args.putInt(ARGUMENT_MESSAGE_KEY, messageId);
        args.putInt(ARGUMENT_ICON_KEY, iconId);
        args.putString(ARGUMENT_FORMAT_STRING_KEY, formatString);
        fragment.setArguments(args);
        return fragment;
    }

    //---- VerticalButtonAlertDialogFragment : set

    private void setButtonPanelVisibility(int visibiligy)
    {
        // Does nothing before setView has looked up the panel.
        if (mButtonPanel != null) {
            mButtonPanel.setVisibility(visibiligy);
        }
    }

    private void setIcon(int iconId)
    {
        Dialog dialog = getDialog();
    }

    private void setMessage(int messageId)
    {
        if (mMessageTextView != null) {
            Bundle args = getArguments();
            String formatString = null;
            if (args != null) {
                formatString = args.getString(ARGUMENT_FORMAT_STRING_KEY, null);
            }
            // A missing format string means the resource is shown as is, without passing through
            // String.format.
            if (formatString == null) {
                mMessageTextView.setText(messageId);
            }
            else {
                String string = getString(messageId);
                // The format string is the single format argument; for example, a message "Cannot
                // open %s" with "Disk" gives "Cannot open Disk".
                String formattedString = String.format(string, formatString);
                mMessageTextView.setText(formattedString);
            }
        }
    }

    private void setNegativeButton(int titleId)
    {
        // A title ID of 0 or less skips the whole setup, so the button keeps whatever state the
        // layout gives it.
        if ((mNegativeButton != null) && (titleId > 0)) {
            mNegativeButton.setText(titleId);
            // Only the negative button is drawn in bold.
            mNegativeButton.setTypeface(null, Typeface.BOLD);

            if (mNegativeTitleColor != 0) {
                mNegativeButton.setTextColor(mNegativeTitleColor);
            }

            mNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // The listener is optional and runs before dismissal, while the dialog is
                        // still showing.
                        if (mNegativeButtonOnClickListener != null) {
                            Dialog dialog = getDialog();
                            mNegativeButtonOnClickListener.onClick(dialog,
                                                                   DialogInterface.BUTTON_NEGATIVE);
                        }
                        // Every click dismisses the fragment, whether or not a listener was set.
                        dismiss();
                    }
                });

            mNegativeButton.setVisibility(View.VISIBLE);
            setButtonPanelVisibility(View.VISIBLE);
        }
    }

    private void setNeutralButton(int titleId)
    {
        if ((mNeutralButton != null) && (titleId > 0)) {
            mNeutralButton.setText(titleId);
            if (mNeutralTitleColor != 0) {
                mNeutralButton.setTextColor(mNeutralTitleColor);
            }

            mNeutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (mNeutralButtonOnClickListener != null) {
                            mNeutralButtonOnClickListener.onClick(getDialog(),
                                                                  DialogInterface.BUTTON_NEUTRAL);
                        }
                        dismiss();
                    }
                });

            mNeutralButton.setVisibility(View.VISIBLE);
            // Showing any configured button also reveals the shared panel that holds the buttons.
            setButtonPanelVisibility(View.VISIBLE);
        }
    }

    private void setPositiveButton(int titleId)
    {
        if ((mPositiveButton != null) && (titleId > 0)) {
            mPositiveButton.setText(titleId);
            if (mPositiveTitleColor != 0) {
                mPositiveButton.setTextColor(mPositiveTitleColor);
            }

            mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (mPositiveButonOnClickListener != null) {
                            Dialog dialog = VerticalButtonAlertDialogFragment.this.getDialog();
                            mPositiveButonOnClickListener.onClick(dialog,
                                                                  DialogInterface.BUTTON_POSITIVE);
                        }
                        dismiss();
                    }
                });

            mPositiveButton.setVisibility(View.VISIBLE);
            setButtonPanelVisibility(View.VISIBLE);
        }
    }

    private void setTitle(int titleId)
    {
        Dialog dialog = getDialog();
        // When the fragment is not shown as a dialog, getDialog is null and no title is set.
        if (dialog != null) {
            String message = "dialog is " + dialog.toString();
            nolog.trace();
            dialog.setTitle(mTitleId);
        }
    }

    private void setView(View rootView)
    {
        // The layout IDs map button1 to positive, button2 to negative and button3 to neutral.
        mMessageTextView = (TextView)rootView.findViewById(R.id.message);
        mButtonPanel = (LinearLayout)rootView.findViewById(R.id.buttonPanel);
        mPositiveButton = (Button)rootView.findViewById(R.id.button1);
        mNegativeButton = (Button)rootView.findViewById(R.id.button2);
        mNeutralButton = (Button)rootView.findViewById(R.id.button3);
    }

    //---- DialogFragment : オーバーライド ----

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        nolog.trace();
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Bundle.getInt yields 0 for a missing key.
        mTitleId = args.getInt(ARGUMENT_TITLE_KEY);
        mMessageId = args.getInt(ARGUMENT_MESSAGE_KEY);
        mIconId = args.getInt(ARGUMENT_ICON_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        nolog.trace();
        // A single layout holds the message view, the button panel and the three buttons that
        // setView looks up.
        return View.inflate(getActivity(),
                            R.layout.alert_dialog_vertical_button,
                            null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // setView must run first so that the later steps find their views. The buttons are then
        // applied from the fields the public setters filled before this point.
        setView(view);
        setIcon(mIconId);
        setTitle(mTitleId);
        setMessage(mMessageId);
        setPositiveButton(mPositiveTitleId);
        setNeutralButton(mNeutralTitleId);
        setNegativeButton(mNegativeTitleId);
    }

    //---- VerticalButtonAlertDialogFragment : メソッド

    public void setNegativeButton(int titleId,
                                  int titleColor,
                                  DialogInterface.OnClickListener onClickListener)
    {
        // Only stored here; it takes effect in onViewCreated, and calling it after the view exists
        // changes nothing on screen. These values are not kept in the arguments, so a fragment
        // recreated from its arguments has no buttons.
        mNegativeTitleId = titleId;
        mNegativeTitleColor = titleColor;
        mNegativeButtonOnClickListener = onClickListener;
    }

    public void setNegativeButton(int titleId,
                                  DialogInterface.OnClickListener onClickListener)
    {
        mNegativeTitleId = titleId;
        // The two-argument form resets the color to 0, dropping any color set earlier.
        mNegativeTitleColor = 0;
        mNegativeButtonOnClickListener = onClickListener;
    }

    public void setNeutralButton(int titleId,
                                 int titleColor,
                                 DialogInterface.OnClickListener onClickListener)
    {
        mNeutralTitleId = titleId;
        mNeutralTitleColor = titleColor;
        mNeutralButtonOnClickListener = onClickListener;
    }

    public void setNeutralButton(int titleId,
                                 DialogInterface.OnClickListener onClickListener)
    {
        mNeutralTitleId = titleId;
        // As with the other two-argument setters, a neutral color set earlier is cleared.
        mNeutralTitleColor = 0;
        mNeutralButtonOnClickListener = onClickListener;
    }

    public void setPositiveButton(int titleId,
                                  int titleColor,
                                  DialogInterface.OnClickListener onClickListener)
    {
        mPositiveTitleId = titleId;
        mPositiveTitleColor = titleColor;
        mPositiveButonOnClickListener = onClickListener;
    }

    public void setPositiveButton(int titleId,
                                  DialogInterface.OnClickListener onClickListener)
    {
        // Passing a title ID of 0 here turns the positive button off at the next onViewCreated.
        mPositiveTitleId = titleId;
        mPositiveTitleColor = 0;
        mPositiveButonOnClickListener = onClickListener;
    }
}
