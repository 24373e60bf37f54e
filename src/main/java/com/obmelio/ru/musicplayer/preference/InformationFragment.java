/*
 * Shows license text: when the view is created, it reads one of two asset files line by line and
 * renders the text as HTML with clickable links. On resume, it sets the action bar title when the
 * host activity provides an ApplicationUiUtility. The file is chosen from a boolean resource or
 * from the destination id.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmelio.DestinationId;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.IApplicationUiUtilityGetter;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// ライセンス情報画面
public class InformationFragment extends Fragment {

	private final static int DESTINATION_ID = DestinationId.getDestinationId();
	
	private final static String LICENSE_FILE_NAME = "string_license.txt";
	private final static String LICENSE_JA_FILE_NAME = "string_license-ja.txt";

	/**
	 * Returns null when the fragment has no activity or the activity does not implement
	 * IApplicationUiUtilityGetter.
	 */
	private ApplicationUiUtility getApplicationUiUtility() {
		Activity activity = getActivity();
		ApplicationUiUtility utility = null;
		if (activity != null && activity instanceof IApplicationUiUtilityGetter) {
			IApplicationUiUtilityGetter getter = (IApplicationUiUtilityGetter) activity;
			utility = getter.getApplicationUiUtility();
		}
		return utility;
	}

	/**
	 * Picks the -ja license file when the lyrics-sync boolean resource is true, or, in the other
	 * branch, when DESTINATION_ID is 1; a null context gives the default file.
	 */
	private String getLicenseFileName(Context context) {
		boolean isWelmeRexLyircsEnabled = false;
		if ("hfplayer".equals("hfplayer")) {
			if (context != null) {
				final Resources res = context.getResources();
				if (res != null && res.getBoolean(R.bool.enabled_sync_power_lyrics)) {
					isWelmeRexLyircsEnabled = true;
				}
			}
		} else if (DESTINATION_ID == 1) {
			isWelmeRexLyircsEnabled = true;
		}
		return isWelmeRexLyircsEnabled ? LICENSE_JA_FILE_NAME : LICENSE_FILE_NAME;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_information, container, false);

		// ライセンス文書をアセットから読み込む
		String filename = getLicenseFileName(getActivity());
		
		StringBuilder licenseBuilder = new StringBuilder();
		{
			String laststring = null;
			BufferedReader bufferedReader = null;
			
			try {
				// Needs an attached activity; a missing asset raises IOException, which is printed
				// and leaves the text empty or partial.
				bufferedReader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(filename)));

				while ((laststring = bufferedReader.readLine()) != null)
				{
					licenseBuilder.append(laststring);
					// Html.fromHtml collapses these newlines, so visible line breaks must come
					// from HTML tags in the file.
					licenseBuilder.append("\n");
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				try {
					// Closes the reader whether reading succeeded or failed.
					if (bufferedReader != null) bufferedReader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		String licenseInfo = licenseBuilder.toString();
		
        TextView infoView = (TextView) view.findViewById(R.id.Setting_Information_TextView_Info);
		infoView.setText(Html.fromHtml(licenseInfo));
        // LinkMovementMethod makes the links produced by Html.fromHtml respond to taps.
        infoView.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
	}

	@Override
	public void onResume() {
		// Sets the title on every resume, and skips it when no utility is available.
		ApplicationUiUtility applicationUiUtility = getApplicationUiUtility();
		if (applicationUiUtility != null) {
			applicationUiUtility.setActionBarTitle(getString(R.string.ONKTitleLicenseInfo));
		}
		super.onResume();
	}
}
