/*
 * Builds the USB device information screen from the shared MusicPlayer. onCreateView reads the
 * device name, its supported sampling rates and its DSD direct support, writes them into the
 * usb_information layout with one text size, the default typeface and the skin color, and wires
 * the close button. The close listener finishes the hosting activity. onResume sets the action bar
 * title through the ApplicationUiUtility given to the constructor, and skips this when that
 * utility is null.
 */
package com.obmelio.ru.musicplayer.usbinfo.dap;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SkinManager;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import unnamed.nolog;

/**
 * Device information screen fragment
 */
public class UsbDeviceInfoFragment extends Fragment {
    /** @name Static Constant */
    //@{
    /** Logging tag. */
    private static final String TAG = "UsbDeviceInfoFragment";
    //@}

    private final ApplicationUiUtility mUiUtility;


    /**
     * Close button click listener
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {

        // Finishes the whole hosting activity rather than popping this fragment, so closing leaves
        // the screen.
        @Override
        public void onClick(View v) {
            nolog.isLoggingEnabled();

            getActivity().finish();
        }
    };

    /**
     * Leaves mUiUtility null, so onResume skips the title update for an instance built this way,
     * such as one the framework recreates through the no-argument constructor.
     */
    public UsbDeviceInfoFragment() {
        mUiUtility = null;
    }

    /** Constructor
     * @param uiUtility ApplicationUiUtility instance */
    public UsbDeviceInfoFragment(ApplicationUiUtility uiUtility) {
        mUiUtility = uiUtility;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        nolog.isLoggingEnabled();

        View view = inflater.inflate(R.layout.usb_information, container, false);

        MusicPlayer sharedPlayer = MusicPlayer.getSharedPlayer();

        // Both strings start with a tab so the text is indented. With no shared player they stay a
        // lone tab, and the rate list stays empty.
        String msgName = "\t";
        String msgInfo = "\t";
        int usbFreqNum;
        if(sharedPlayer != null ){
            usbFreqNum = sharedPlayer.getUsbFreqNum();
            msgName = "\t" + sharedPlayer.getUsbDeviceName();
            // A count of zero splits two ways. With USB state 0 the activity is finished, but the
            // view is still built and returned. Otherwise the count and name are read again, and
            // this second name has no leading tab.
            if ( usbFreqNum == 0 ) {
                if(sharedPlayer.getUsbState() == 0){
                    nolog.isLoggingEnabled();
                    getActivity().finish();
                } else {
                    usbFreqNum = sharedPlayer.getUsbFreqNum();
                    msgName = sharedPlayer.getUsbDeviceName();
                }
            }
            // Rates are joined with a newline and a tab between entries, with none before the
            // first. For example, two rates give "\t" + text(rate0) + "\n\t" + text(rate1), each
            // formatted by PlayerCommon.getSamplingRateString.
            for( int i = 0; i < usbFreqNum; i++ ){
                if(i != 0 ){
                    msgInfo += "\n\t";
                }
                int sampling = sharedPlayer.getUsbFreqAtIndex(i);
                msgInfo += PlayerCommon.getSamplingRateString(sampling);
            }
        }

        //DSD Direct message
        String msgDsdDirect = "";
        // The DSD line stays empty unless getUsbAsioSupported() is true. Item3 or Item4 is chosen
        // by isObmelioDeviceConnected().
        if (sharedPlayer != null && sharedPlayer.getUsbAsioSupported()){
            if (sharedPlayer.isObmelioDeviceConnected()){
                msgDsdDirect = this.getString(R.string.ONKStringUsbDeviceInfoItem3);
            } else {
                msgDsdDirect = this.getString(R.string.ONKStringUsbDeviceInfoItem4);
            }
        }
        nolog.isLoggingEnabled();

        // title
        String title = this.getString(R.string.ONKStringUsbDeviceInfoItem1);
        // Each view found gets the same styling: default typeface, size from text_size_usb_info,
        // and the color from SkinManager.getColorFFFFFF.
        TextView Title  = (TextView) view.findViewById(R.id.Usb_Information_TextView_Title);
        if( Title != null )
        {
            Title.setText( title );
            Title.setTypeface( Typeface.DEFAULT );
            // COMPLEX_UNIT_PX is needed because getDimension already returns pixels; passing the
            // value as sp would scale it a second time.
            Title.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.text_size_usb_info ) );
            Title.setTextColor( SkinManager.getColorFFFFFF() );
        }

        // msgName
        TextView Name  = (TextView) view.findViewById( R.id.Usb_Information_TextView_Name );
        if( Title != null )
        {
            Name.setText( msgName );
            Name.setTypeface( Typeface.DEFAULT );
            Name.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.text_size_usb_info ) );
            Name.setTextColor( SkinManager.getColorFFFFFF() );
        }

        // Info msgTitle
        String msgTitle = this.getString(R.string.ONKStringUsbDeviceInfoItem2);
        TextView InfoTitle  = (TextView) view.findViewById( R.id.Usb_Information_TextView_Info_Title );
        if( Title != null )
        {
            InfoTitle.setText( msgTitle );
            InfoTitle.setTypeface( Typeface.DEFAULT );
            InfoTitle.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.text_size_usb_info ) );
            InfoTitle.setTextColor( SkinManager.getColorFFFFFF() );
        }

        // Info msgInfo
        TextView Info  = (TextView) view.findViewById( R.id.Usb_Information_TextView_Info );
        if( Title != null )
        {
            Info.setText( msgInfo );
            Info.setTypeface( Typeface.DEFAULT );
            Info.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.text_size_usb_info ) );
            Info.setTextColor( SkinManager.getColorFFFFFF() );
        }
        // Info DSD Direct message
        TextView DsdDirect  = (TextView) view.findViewById( R.id.Usb_Information_TextView_DSDDirect );
        if (DsdDirect != null) {
            nolog.isLoggingEnabled();
            DsdDirect.setText(msgDsdDirect);
            DsdDirect.setTypeface(Typeface.DEFAULT);
            DsdDirect.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_usb_info));
            DsdDirect.setTextColor(SkinManager.getColorFFFFFF());
            // Only the DSD line is centered horizontally; the other text views keep their layout
            // gravity.
            DsdDirect.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        Button button1  = (Button) view.findViewById( R.id.Usb_Information_button1 );
        if( button1 != null )
        {
            nolog.isLoggingEnabled();
            
            // The button shows the close title and shares mButtonClickListener, which finishes the
            // activity.
            button1.setText( this.getString( R.string.ONKStringObmelioDeviceCloseButtonTitle ) );
            button1.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.text_size_usb_info ) );
            button1.setTextColor( SkinManager.getColorFFFFFF() );
            button1.setOnClickListener(mButtonClickListener);
        }

        return view;
    }

    @Override
    public void onResume() {
        nolog.isLoggingEnabled();

        if (mUiUtility != null) {
            mUiUtility.setActionBarTitle(getString(R.string.ONKTitleLicenseInfo));
        }

        super.onResume();
    }
}
