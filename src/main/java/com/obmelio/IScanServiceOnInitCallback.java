package com.obmelio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Tells the app that ScanService has opened the library database. HDLibraryMP.connectToService
 * calls it in the same process, so it keeps only the aidl form's Stub and asBinder.
 */
public interface IScanServiceOnInitCallback extends IInterface {

    abstract class Stub extends Binder implements IScanServiceOnInitCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onInitFinished() throws RemoteException;
}
