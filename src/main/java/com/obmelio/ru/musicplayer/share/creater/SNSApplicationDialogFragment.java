/*
 * Shows a full-screen popup grid of apps that can receive a plain-text share of the current track,
 * and launches the one the user picks. onCreateDialog runs first. It builds a send intent from a
 * message creater's text and image URI, queries the activities that handle it, drops packages in
 * the exclusion set and binds the rest to the grid. The intent lives in a field shared with the
 * item click listener, which points it at the tapped activity, starts it and then dismisses the
 * popup.
 */
package com.obmelio.ru.musicplayer.share.creater;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import unnamed.nolog;

public class SNSApplicationDialogFragment extends DialogFragment {

    static final String TAG = "SNSApplicationDialogFragment";
    /**
     * Case-insensitive ordering makes the package-name lookup ignore letter case.
     */
    static final TreeSet<String> IGNORE_SNS_SERVICES = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    Intent mIntent = null;
    private PackageArrayAdapter mPackageArrayAdapter = null;

    static {
        IGNORE_SNS_SERVICES.add("com.facebook.katana");
        IGNORE_SNS_SERVICES.add("com.google.android.talk");
        IGNORE_SNS_SERVICES.add("jp.naver.line.android");
        IGNORE_SNS_SERVICES.add("com.microsoft.office.onenote");
        IGNORE_SNS_SERVICES.add("com.android.nfc");
        IGNORE_SNS_SERVICES.add("com.android.bluetooth");
        IGNORE_SNS_SERVICES.add("com.android.mms");
    }

    /**
     * Shows each resolved activity with its icon and label; the row layout must contain the
     * imageView and textView ids.
     */
    private class PackageArrayAdapter extends ArrayAdapter<ResolveInfo> {

        private PackageManager mPackageManager;

        PackageArrayAdapter(Context context, ResolveInfo[] packages) {
            super(context, R.layout.linearlayout_package_row, R.id.textView, packages);
            mPackageManager = context.getPackageManager();
        }

        /** {@inheritDoc} */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            nolog.log();
            // Only a missing row is built by the superclass; a recycled row is reused and just has
            // its icon and label replaced below.
            if (convertView == null) {
                convertView = super.getView(position, convertView, parent);
            }

            ResolveInfo resolveInfo = getItem(position);
            if (resolveInfo != null) {
                ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
                if (imageView != null) {
                    imageView.setImageDrawable(resolveInfo.loadIcon(mPackageManager));
                }

                TextView textView = (TextView)convertView.findViewById(R.id.textView);
                if (textView != null) {
                    textView.setText(resolveInfo.loadLabel(mPackageManager));
                }
            }

            return convertView;
        }

    }

    /**
     * Returns the handlers of mIntent minus excluded packages, or null when no package manager is
     * available; mIntent must already be built.
     */
    private List<ResolveInfo> getEnabledPackages() {
        PackageManager packageManager = getActivity().getPackageManager();
        if (packageManager == null) {
            return null;
        }
        List<ResolveInfo> resovleInfoList = packageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Matching indexes are collected first and removed afterwards, so the list is not changed
        // while it is being scanned.
        List<Integer> indexList = new ArrayList<Integer>();
        for (int j=0; j < resovleInfoList.size(); j++ ) {
            String item = resovleInfoList.get(j).activityInfo.packageName;
            if (IGNORE_SNS_SERVICES.contains(item)) {
                indexList.add(Integer.valueOf(j));
            }
        }
        if (indexList.size() > 0) {
            // Removing from the highest index down keeps the lower stored indexes valid: for
            // matches at 1 and 3, removing 3 first leaves item 1 in place. intValue selects
            // removal by position rather than by object.
            for (int i = indexList.size() - 1; i >= 0; i--) {
                resovleInfoList.remove(indexList.get(i).intValue());
            }
        }

        return resovleInfoList;
    }

    /**
     * Returns null when the fragment has no activity or no packages could be listed; the grid then
     * receives a null adapter.
     */
    private PackageArrayAdapter getPackageArrayAdapter() {
        PackageArrayAdapter adapter = null;

        Activity activity = getActivity();
        if (activity != null) {
            List<ResolveInfo> list = getEnabledPackages();
            if (list != null) {
                // The adapter constructor takes an array, so the list is copied into one of the
                // same size.
                ResolveInfo[] resolveInfo = new ResolveInfo[list.size()];
                list.toArray(resolveInfo);

                adapter = new PackageArrayAdapter(activity, resolveInfo);
            }
        }

        return adapter;
    }

    private MusicPlayer getSharedPlayer() {
        return MusicPlayer.getSharedPlayer();
    }

    public static SNSApplicationDialogFragment newInstance() {
        SNSApplicationDialogFragment fragment = new SNSApplicationDialogFragment();
        return fragment;
    }

    /**
     * Builds a dialog with no title that holds the grid, fills the window over a transparent
     * background and closes on a touch outside it.
     */
    private Dialog showPopupPackages() {

        View contentView;
        Dialog dialog = null;

        contentView = View.inflate(getActivity(), R.layout.popup_content_listview, null);
        GridView gridView = (GridView)contentView.findViewById(R.id.gridView);
        gridView.setAdapter(mPackageArrayAdapter);
        gridView.setOnItemClickListener(mOnItemClickListener);

        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);

        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
        Color.TRANSPARENT));

        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        nolog.log();

        // The intent must be complete before getPackageArrayAdapter runs, since the app list comes
        // from querying it.
        mIntent = new Intent(Intent.ACTION_SEND);
        mIntent.setType("text/plain");
        AbsMessageCreater messageCreater = AbsMessageCreater.getMessageCreater(getActivity(), getSharedPlayer());
        // A limit of Integer.MAX_VALUE means the message is never shortened here.
        mIntent.putExtra(Intent.EXTRA_TEXT, messageCreater.getTweetsMessage(Integer.MAX_VALUE));
        mIntent.putExtra(Intent.EXTRA_STREAM, messageCreater.getTweetsImageUri());
        // Lets the receiving app read the shared content URI
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mPackageArrayAdapter = getPackageArrayAdapter();

        return showPopupPackages();
    }

    final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
        /** {@inheritDoc} */
        @Override
        public void onDismiss(DialogInterface dialog) {
            getActivity().setRequestedOrientation(
                    getActivity().getRequestedOrientation());
        }
    };

    /**
     * Ignores which and only dismisses the given dialog when there is one.
     */
    final DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            nolog.log();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, int position, final long id) {
            nolog.log();

            // Without a context nothing can be started, so the click is dropped and the popup
            // stays open.
            Context context = adapterView != null ? adapterView.getContext() : null;
            if (context == null) {
                nolog.log();
                return;
            }

            ResolveInfo resolveInfo = (ResolveInfo)adapterView.getItemAtPosition(position);
            if (resolveInfo != null) {
                nolog.log();
                // Setting the component makes the shared intent explicit; each tap overwrites the
                // previous target.
                mIntent.setClassName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                try {
                    context.startActivity(mIntent);
                } catch (ActivityNotFoundException e) {
                    // When the activity cannot be launched, a short toast informs the user instead
                    // of the exception propagating.
                    Toast.makeText(context, R.string.ONKMessageCannotStartApplication, Toast.LENGTH_SHORT).show();
                }

            }

            // The popup is dismissed after every click that has a context, whether or not the
            // launch succeeded.
            mOnClickListener.onClick(getDialog(), position);
        }
    };


}
