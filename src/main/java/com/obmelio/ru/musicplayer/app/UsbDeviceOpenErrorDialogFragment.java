/*
 * Builds a one-button alert telling the user that a USB device could not be opened, naming the
 * device the shared player reports, or a default name from resources when it reports none.
 * onCreateDialog hands off to makeDialog, which reads the name, formats it into the message string
 * and creates the AlertDialog. newInstance sets no arguments, so everything the dialog shows comes
 * from resources and the player at creation time.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;

import unnamed.nolog;

public class UsbDeviceOpenErrorDialogFragment
extends DialogFragment
{
    private static final String TAG
        = "UsbDeviceOpenErrorDialogFragment";

    private Dialog makeDialog()
    {
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        String usbDeviceName = null;
        // Without a shared player the name stays null and the default name is used.
        if (player != null) {
            usbDeviceName = player.getUsbDeviceName();
        }
        String defaultDeviceName = null;
        String deviceName = null;
        // Both a null and an empty name fall back to the default string, so the message
        // placeholder always receives a resource string instead of blank text.
        if ((usbDeviceName == null) || (usbDeviceName.isEmpty()) == true) {
            defaultDeviceName
                = getString(R.string.ONKStringUsbDeviceOpenErrorDialogDefaultDeviceName);
            deviceName = defaultDeviceName;
        }
        else {
            deviceName = usbDeviceName;
        }
        String title = getString(R.string.ONKStringUsbDeviceOpenErrorDialogTitle);
        String message = getString(R.string.ONKStringUsbDeviceOpenErrorDialogMessage,
                                   deviceName);
        String buttonTitle
            = getString(R.string.ONKStringUsbDeviceOpenErrorDialogOKButtonTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        // The null listener means tapping OK just dismisses the dialog.
        builder.setPositiveButton(buttonTitle, null);
        AlertDialog dialog = builder.create();
        return dialog;
    }

    public static UsbDeviceOpenErrorDialogFragment newInstance()
    {
        UsbDeviceOpenErrorDialogFragment fragment
            = new UsbDeviceOpenErrorDialogFragment();
        return fragment;
    }

    //---- ライフサイクルメソッド ----

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        nolog.trace();
        // The dialog is rebuilt on each creation, so a recreated fragment reads the current device
        // name again.
        return makeDialog();
    }
}
