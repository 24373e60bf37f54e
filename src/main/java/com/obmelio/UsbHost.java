/*
 * Detects a USB audio device on an Android host, asks for permission to use it, and shows it as a
 * user route in the media router, while native methods handle its product type, sample rates and
 * volume. Attach, detach and permission broadcasts from observeUsbHostEvent and calls to
 * searchDevice drive one state in mUsbState, along with the stored device, route, connection and
 * wake lock. Those fields are static, so every instance shares them; the listener list and the
 * permission-requested flag belong to each instance. The usual path is attach or search, then a
 * permission request that notifies listeners, then a grant that selects the route, then
 * getFileDescriptor opening the device.
 */
package com.obmelio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.nolog;

public class UsbHost {

    private static final String TAG = "UsbHost";

    public static final boolean PREFERENCE_DEFAULT_USB_HF_AUDIO_DRIVER = true;

    /**
     * Product type codes matched against the ProductType resource array in checkDeviceType; only
     * kProductObmelio and kProductPioneer count as unlocked or entitled.
     */
    public static final int kProductOther   = 0;
    public static final int kProductObmelio   = 1;
    public static final int kProductTeac    = 2;
    public static final int kProductPioneer = 3;

    /**
     * Values of mUsbState. ConnectUsbAudio means a device was taken and permission may be pending,
     * OpenUsbAudio means getFileDescriptor opened it, and OpenErrorUsbAudio means the device to
     * open no longer matched the enumerated one.
     */
    public static final int DisConnectUSBAudio = 0;
    public static final int ConnectUsbAudio    = 1;
    public static final int OpenUsbAudio       = 2;
    public static final int OpenErrorUsbAudio  = 3;

    /**
     * Action of the PendingIntent passed to UsbManager.requestPermission; the answer comes back as
     * a broadcast with this action and is handled in observeUsbHostEvent.
     */
    public static final String ACTION_USB_PERMISSION = "com.obmelio.usbhost.hfplayer.USB_PERMISSION";

    /**
     * Static state shared by every UsbHost instance; each constructor call overwrites it and
     * resets the state to DisConnectUSBAudio.
     */
    private static MediaRouter mMediaRouter;
    private static MediaRouter.UserRouteInfo mUsbRoute;
    private static UsbManager mUsbManager;
    private static PendingIntent mPermissionIntent;
    /**
     * mAttachedDevice is the device a permission grant is compared with; mUsbDevice is the device
     * the class opens and reports.
     */
    private static UsbDevice mAttachedDevice;
    private static UsbDevice mUsbDevice;
    /**
     * Opened by getFileDescriptor and kept so closeUsbConnection can close it later.
     */
    private static UsbDeviceConnection mUsbDeviceConnection;
    private static int mSystemVolume;
    private static boolean mCloseInterrupt;

    /**
     * Created only for one device model in the constructor, so it is otherwise null and every use
     * checks for null.
     */
    private static PowerManager.WakeLock mWakeLock;

    private static String mDeviceName;

    private static int mDeviceType;
    private static int mUsbState;
    private static boolean mIsDetaching;
    private static Context mContext;
    private static AudioManager mAudioManager;

    /**
     * Set when a permission request is sent and cleared by executeEndInitializingDevice;
     * searchDevice reads it to avoid sending a second request.
     */
    private AtomicBoolean mIsRequestedPermission = new AtomicBoolean(false);

    /**
     * Guarded by locking the list itself; add, remove and both notify loops hold this lock.
     */
    private final ArrayList<UsbHostListener> mCallbacks = new ArrayList<>();

    /**
     * Callbacks around a permission request: begin fires right after a request is sent, end fires
     * from executeEndInitializingDevice, which the receiver calls when permission is denied.
     */
    public interface UsbHostListener {

        void onBeginInitializingDevice(final UsbHost host);

        void onEndInitializingDevice(final UsbHost host);

    }

    /**
     * Fetches the system services and resets the shared state. The application context is stored,
     * so the static field keeps no reference to the passed context. The PendingIntent uses request
     * code 0 and no flags, so every instance sends the same action.
     */
    public UsbHost(@NonNull final Context context) {
        super();

        nolog.isLoggingEnabled();

        final MediaRouter mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (mediaRouter != null) {
            mMediaRouter = mediaRouter;
        }

        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            final String modelMessage = "Model=" + Build.MODEL;
            nolog.isLoggingEnabled();
            // The partial wake lock is created only when Build.MODEL equals one fixed value,
            // ignoring case; on any other model mWakeLock keeps its previous value.
            if (Build.MODEL.equalsIgnoreCase("Nexus 7")) {
                nolog.isLoggingEnabled();
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UsbHost");
            }
        }

        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        mUsbState = DisConnectUSBAudio;

        mUsbRoute = null;
        mContext = context.getApplicationContext();
        mIsDetaching = false;
        mUsbDeviceConnection = null;
        mCloseInterrupt = false;

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Looks the device up in four parallel resource arrays that share an index: the first index
     * whose vendor and product ids both match sets mDeviceType and mDeviceName and passes the type
     * to native code. A null device, a DisConnectUSBAudio state or no match gives type 0 and a
     * null name, so callers set ConnectUsbAudio before calling. For example, ids matching index 2
     * take productType[2] and productName[2].
     */
    private void checkDeviceType(@Nullable final UsbDevice device) {
        if ((device != null) && (mUsbState != DisConnectUSBAudio)) {
            final Resources resources = mContext.getResources();
            final String packageName = ObmelioLibrary.getResourcePackageName();

            final int vendorIdId   = resources.getIdentifier("VendorID",    "array", packageName);
            final int productIdId  = resources.getIdentifier("ProductID",   "array", packageName);
            final int productTypeId = resources.getIdentifier("ProductType","array", packageName);
            final int productNameId = resources.getIdentifier("ProductName","array", packageName);

            final int[] vendorId   = resources.getIntArray(vendorIdId);
            final int[] productId  = resources.getIntArray(productIdId);
            final int[] productType = resources.getIntArray(productTypeId);
            final String[] productName = resources.getStringArray(productNameId);

            final String idMessage = "VendorId = " + device.getVendorId() + " ProductId = " + device.getProductId();
            nolog.isLoggingEnabled();

            // Only vendorId.length bounds the loop, so the other three arrays need at least as
            // many entries.
            for (int index = 0; index < vendorId.length; ++index) {
                if ((device.getVendorId() == vendorId[index]) && (device.getProductId() == productId[index])) {
                    mDeviceType = productType[index];
                    mDeviceName = productName[index];

                    final String typeMessage = "Device type =" + mDeviceType + "DeviceName=" + mDeviceName;
                    nolog.isLoggingEnabled();
                    jniSetUsbProductType(mDeviceType);
                    return;
                }
            }

            mDeviceName = null;
            mDeviceType = 0;
            jniSetUsbProductType(0);
        } else {
            mDeviceName = null;
            mDeviceType = 0;
            jniSetUsbProductType(0);
        }
    }

    /**
     * Builds a user route in its own non-grouping category, named from the ONKSectionTitleUSBAudio
     * string when that resource exists. Its maximum and current volume are copied from the music
     * stream at this moment and are not refreshed here.
     */
    private MediaRouter.UserRouteInfo createUsbInfo() {
        final MediaRouter.RouteCategory usbCategory = mMediaRouter.createRouteCategory("UsbHost", false);
        final MediaRouter.UserRouteInfo usbRoute    = mMediaRouter.createUserRoute(usbCategory);

        final Resources resources = mContext.getResources();
        final String packageName = ObmelioLibrary.getResourcePackageName();
        final int resourceId = resources.getIdentifier("ONKSectionTitleUSBAudio", "string", packageName);

        if (resourceId != 0) {
            usbRoute.setName(resources.getString(resourceId));
        }

        usbRoute.setVolumeMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        usbRoute.setVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        usbRoute.setPlaybackStream(AudioManager.STREAM_MUSIC);

        return usbRoute;
    }

    /**
     * Returns the first device from UsbManager that isAudioDevice accepts, or null when there is
     * none or no UsbManager. The list is a HashMap, so with several audio devices attached the
     * choice follows its iteration order.
     */
    private UsbDevice enumerateAudioDevice() {
        if (mUsbManager == null) {
            nolog.isLoggingEnabled();
            return null;
        }

        final HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (deviceList != null) {
            for (final UsbDevice device : deviceList.values()) {
                if (device != null) {
                    if (isAudioDevice(device)) {
                        return device;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Calls onBeginInitializingDevice on each listener in registration order while holding the
     * list lock.
     */
    private void executeBeginInitializingDevice() {
        synchronized (mCallbacks) {
            final int count = mCallbacks.size();
            for (int i = 0; i < count; ++i) {
                mCallbacks.get(i).onBeginInitializingDevice(this);
            }
        }
    }

    /**
     * Opens usbDevice only when it equals the device enumerateAudioDevice finds now. On success
     * the connection is kept, mUsbDevice is set and the state becomes OpenUsbAudio; a descriptor
     * of -1 closes the connection again. A null argument or a failed openDevice returns -1 without
     * changing the state, while a mismatch clears mUsbDevice and sets OpenErrorUsbAudio.
     */
    private int getFileDescriptor(@Nullable final UsbDevice usbDevice) {
        if (usbDevice == null) {
            return -1;
        }

        final UsbDevice device = enumerateAudioDevice();
        if ((device != null) && (usbDevice.equals(device))) {

            mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
            if (mUsbDeviceConnection == null) {
                return -1;
            }

            final int fd = mUsbDeviceConnection.getFileDescriptor();
            if (fd == -1) {
                mUsbDeviceConnection.close();
                mUsbDeviceConnection = null;
                return -1;
            }

            mUsbDevice = usbDevice;
            mUsbState = OpenUsbAudio;
            return fd;
        }

        nolog.isLoggingEnabled();

        mUsbDevice = null;
        mUsbState = OpenErrorUsbAudio;

        return -1;
    }

    /**
     * Accepts a device of class 0 with subclass 0, or class 239 with subclass 2 and protocol 1,
     * that also has an audio-class interface with subclass 1. For example, class 239, subclass 2,
     * protocol 1 with interfaces of audio subclass 1 and 2 passes at the first interface, while a
     * device of class 1 fails the first check.
     */
    private boolean isAudioDevice(@NonNull final UsbDevice device) {
        final int deviceClass		= device.getDeviceClass();
        final int deviceSubclass	= device.getDeviceSubclass();

        final String classMessage = "CLASS=" + deviceClass + ", SUBCLASS=" + deviceSubclass + "Interface=" + device.getInterfaceCount();
        nolog.isLoggingEnabled();

        // only per-interface (0) or miscellaneous (239) device classes
        if ((deviceClass != 0) && (deviceClass != 239)) {
            return false;
        }

        // check Composite Class
        if ((deviceClass == 0) && (deviceSubclass != 0)) {
            return false;
        }

        // check Miscellaneous class
        if ((deviceClass == 239)
                && ((deviceSubclass != 2) || (device.getDeviceProtocol() != 1))) {
            return false;
        }

        // check Audio in interfaces
        for (int index = 0; index < device.getInterfaceCount(); ++index) {
            final UsbInterface ui = device.getInterface(index);

            if ((ui.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) && (ui.getInterfaceSubclass() == 1)) {
                nolog.isLoggingEnabled();
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the driver setting from default shared preferences under the key held in the
     * key_setting_obmelio_usb_driver string; an absent key or a null mContext yields
     * PREFERENCE_DEFAULT_USB_HF_AUDIO_DRIVER, which is true.
     */
    private boolean isEnabledObmelioDriver() {
        boolean isEnabled = PREFERENCE_DEFAULT_USB_HF_AUDIO_DRIVER;

        if (mContext != null) {
            final Resources resources = mContext.getResources();
            final String packageName = ObmelioLibrary.getResourcePackageName();

            final int resourceId = resources.getIdentifier("key_setting_obmelio_usb_driver", "string", packageName);
            final String key = resources.getString(resourceId);

            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            isEnabled = pref.getBoolean(key, PREFERENCE_DEFAULT_USB_HF_AUDIO_DRIVER);
        }

        return isEnabled;
    }

    /**
     * Same test as hasEntitledDevice but also false while disconnected, so a type left from an
     * earlier check does not count.
     */
    private boolean isUnlocked() {
        if (mUsbState == DisConnectUSBAudio) {
            return false;
        } else {
            return ((mDeviceType == kProductObmelio) || (mDeviceType == kProductPioneer));
        }
    }

    /**
     * Matches exactly one vendor and product id pair; such a device is ignored by both the attach
     * handler and searchDevice.
     */
    private boolean isUnsupportedDevice(@NonNull final UsbDevice device) {
        final int vid = device.getVendorId();
        final int pid = device.getProductId();

        final boolean isUnsupported = (vid == 0x18D1) && (pid == 0x5034);

        final String supportMessage = "vid=" + vid + ", pid=" + pid + " not supported=" + isUnsupported;
        nolog.isLoggingEnabled();

        return isUnsupported;
    }

    /**
     * The native results are passed straight through, except in setUsbVolume, which treats a
     * negative current volume as an error.
     */
    private native boolean jniGetAsioSupported();

    private native int jniGetFreqAtIndex(final int index);

    private native int jniGetUsbFreqNum();

    private native int jniGetUsbVolume();

    private native void jniSetUsbProductType(final int type);

    private native int jniSetUsbVolume(final int volume);

    /**
     * Sends an asynchronous permission request whose answer arrives as an ACTION_USB_PERMISSION
     * broadcast, sets the state to ConnectUsbAudio, marks the request as sent and notifies
     * listeners. A null device does nothing, including no notification.
     */
    private void permissionRequest(@Nullable final UsbDevice device) {
        if (device == null) {
            return;
        }

        final String requestMessage = "Permission Request device = " + device.getDeviceName();
        nolog.isLoggingEnabled();
        mUsbManager.requestPermission(device, mPermissionIntent);
        mUsbState = ConnectUsbAudio;

        setRequestedPermission(true);

        // Notify
        executeBeginInitializingDevice();
    }

    /**
     * Uses apply, so the value is written in the background but is readable at once from the same
     * preferences.
     */
    private void setEnabledObmelioDriver(final boolean isEnabled) {
        if (mContext != null) {
            final Resources resources = mContext.getResources();
            final String packageName = ObmelioLibrary.getResourcePackageName();

            final int resourceId = resources.getIdentifier("key_setting_obmelio_usb_driver", "string", packageName);
            final String key = resources.getString(resourceId);

            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            pref.edit().putBoolean(key, isEnabled).apply();
        }
    }

    private void setRequestedPermission(final boolean isRequested) {
        mIsRequestedPermission.set(isRequested);
    }

    /**
     * Closes the connection from getFileDescriptor unless a skip is pending; with no connection it
     * does nothing and leaves mCloseInterrupt as it is.
     */
    void closeUsbConnection() {
        if (mUsbDeviceConnection != null) {
            // Once mCloseInterrupt is set, one close is skipped and the connection is kept in
            // mUsbDeviceConnection. The flag is then cleared, so the next call closes it.
            if (!mCloseInterrupt) {
                mUsbDeviceConnection.close();
                mUsbDeviceConnection = null;
            } else {
                mCloseInterrupt = false;
            }
        }
    }

    /**
     * Removes the route and state through removeUsbDevice, then clears both device references even
     * when the state was already disconnected, and ends the detaching phase.
     */
    public void closeUsbDevice() {
        removeUsbDevice();

        mUsbDevice = null;
        mAttachedDevice = null;
        mIsDetaching = false;
    }

    /**
     * Clears the permission-requested flag before notifying, so a listener that starts a new
     * search can send another request.
     */
    public void executeEndInitializingDevice() {
        setRequestedPermission(false);
        synchronized (mCallbacks) {
            final int count = mCallbacks.size();
            for (int i = 0; i < count; ++i) {
                mCallbacks.get(i).onEndInitializingDevice(this);
            }
        }
    }

    /**
     * Returns mUsbDevice only while the state is not DisConnectUSBAudio, so it is null after
     * removeUsbDevice or after a rejected device.
     */
    @Nullable
    public UsbDevice getConnectedDevice() {
        if (mUsbState != DisConnectUSBAudio) {
            return mUsbDevice;
        } else {
            return null;
        }
    }

    /**
     * Opens the current device, changing the state as the overload does; returns -1 when no device
     * is stored.
     */
    int getFileDescriptor() {
        return getFileDescriptor(mUsbDevice);
    }

    public boolean getUsbAsioSupported() {
        return jniGetAsioSupported();
    }

    /**
     * Set by checkDeviceType; removeUsbDevice does not clear it, so it can still hold the last
     * matched name after a disconnect.
     */
    @Nullable
    public String getUsbDeviceName() {
        return mDeviceName;
    }

    int getUsbDeviceType() {
        final String typeMessage = "return type =" + mDeviceType;
        nolog.isLoggingEnabled();
        return mDeviceType;
    }

    int getUsbFreqAtIndex(final int index) {
        final int freq = jniGetFreqAtIndex(index);

        final String freqMessage = "i=" + index + "freq=" + freq;
        nolog.isLoggingEnabled();

        return freq;
    }

    int getUsbFreqNum() {
        final int freqNum = jniGetUsbFreqNum();

        final String freqNumMessage = "freq num = " + freqNum;
        nolog.isLoggingEnabled();

        return freqNum;
    }

    int getUsbState() {
        return mUsbState;
    }

    public int getUsbVolume() {
        return jniGetUsbVolume();
    }

    /**
     * Unlike isUnlocked, ignores mUsbState.
     */
    boolean hasEntitledDevice() {
        return (mDeviceType == kProductObmelio) || (mDeviceType == kProductPioneer);
    }

    /**
     * Asks UsbManager about mUsbDevice; false when no device is stored.
     */
    public boolean isPermissionDevice() {
        if (mUsbDevice != null) {
            return mUsbManager.hasPermission(mUsbDevice);
        } else {
            nolog.isLoggingEnabled();
            return false;
        }
    }

    public boolean isRequestedPermission() {
        return mIsRequestedPermission.get();
    }

    /**
     * closeUsbDevice sets this back to false when it finishes, so it is true only between the
     * detach broadcast and that call returning.
     */
    public boolean isUsbDeviceDetaching() {
        return mIsDetaching;
    }

    /**
     * Registers a receiver on the given context for permission results, attaches and detaches;
     * each call registers a new receiver. Without a handler argument, onReceive runs on the main
     * thread.
     */
    void observeUsbHostEvent(@NonNull final Context context) {
        // ブロードキャストレシーバー
        final BroadcastReceiver usbReceiver_ = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, @Nullable final Intent intent) {
                if (intent == null) {
                    return;
                }

                final String action = intent.getAction();

                final String actionMessage = "action=" + action;
                nolog.isLoggingEnabled();

                if (ACTION_USB_PERMISSION.equalsIgnoreCase(action)) {
                    // Locks the receiver object, so permission results are handled one at a time.
                    synchronized (this) {
                        final UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            // A grant only takes effect when it can be compared with
                            // mAttachedDevice; if either device is null the user route is dropped
                            // instead.
                            if ((device != null) && (mAttachedDevice != null)) {
                                final String acceptedMessage = "permission accepted for device " + device.getDeviceName() + "attached device =" + mAttachedDevice.getDeviceName();
                                nolog.isLoggingEnabled();

                                // A grant for a device other than the one last attached sends a
                                // new request for the attached one and stops, so only that device
                                // goes on to route selection.
                                if (!mAttachedDevice.equals(device)) {
                                    final String retryMessage = "re-premission request attaced device = " + mAttachedDevice.getDeviceName();
                                    nolog.isLoggingEnabled();
                                    permissionRequest(mAttachedDevice);
                                    return;
                                }

                                // Replaces mUsbDevice with the equal object carried by the
                                // broadcast.
                                if (device.equals(mUsbDevice)) {
                                    mUsbDevice = device;
                                }

                                // With a route in place, a grant switches output to it and, where
                                // a wake lock exists, holds the lock until removeUsbDevice
                                // releases it.
                                if (mUsbRoute != null) {
                                    final String routeMessage = "select Route USB name =" + mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_USER | MediaRouter.ROUTE_TYPE_LIVE_AUDIO).getName().toString();
                                    nolog.isLoggingEnabled();

                                    if (mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_USER | MediaRouter.ROUTE_TYPE_LIVE_AUDIO).getName() != mUsbRoute.getName()) {
                                        mMediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_USER, mUsbRoute);
                                    }
                                }

                                if (mWakeLock != null) {
                                    if (!mWakeLock.isHeld()) {
                                        mWakeLock.acquire();
                                    }
                                }
                            } else {
                                nolog.isLoggingEnabled();

                                if (mUsbRoute != null) {
                                    mMediaRouter.removeUserRoute(mUsbRoute);
                                    mUsbRoute = null;
                                }
                            }
                        } else {
                            // On denial, output stays on the selected live audio route and
                            // listeners are told initialising ended; mUsbState is left as it is.
                            nolog.isLoggingEnabled();

                            mMediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO));

                            executeEndInitializingDevice();
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // Any detach carrying a device resets the shared state; the device is not
                    // compared with mUsbDevice.
                    final UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        mAttachedDevice = null;
                        final String detachedMessage = "Device " + device.getDeviceName() + "is detached.";
                        nolog.isLoggingEnabled();
                        mIsDetaching = true;
                        closeUsbDevice();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    final UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        final String attachedMessage = "Device " + device.getDeviceName() + "is attached.";
                        nolog.isLoggingEnabled();

                        // Attaches of the ignored id pair, or of the device already in use, change
                        // nothing.
                        if (isUnsupportedDevice(device)) {
                            return;
                        }

                        if (device.equals(mUsbDevice)) {
                            return;
                        }

                        if (isAudioDevice(device)) {

                            final boolean isEnabled = isEnabledObmelioDriver();
                            // Set before checkDeviceType because that method only matches devices
                            // while the state is not DisConnectUSBAudio.
                            mUsbState = ConnectUsbAudio;
                            checkDeviceType(device);

                            final String modeMessage = "mode = " + isEnabled + ", isObmelio" + isUnlocked();
                            nolog.isLoggingEnabled();

                            // A device other than Obmelio or Pioneer is taken only when the driver
                            // setting is on. Otherwise the attach is dropped and the state returns
                            // to disconnected.
                            if ((!isEnabled) && (!isUnlocked())) {
                                mUsbState = DisConnectUSBAudio;
                            } else {
                                if (mUsbDeviceConnection != null) {
                                    closeUsbConnection();
                                    // Set after the close, so this close goes through and the
                                    // next closeUsbConnection call leaves the connection open.
                                    mCloseInterrupt = true;
                                }
                                // mAttachedDevice is set right after the request; the grant
                                // handler later compares the granted device with it.
                                permissionRequest(device);
                                mAttachedDevice = device;
                                mUsbDevice = device;

                                // A route is created and added only once; later attaches reuse the
                                // existing one.
                                if (mUsbRoute == null) {
                                    mUsbRoute = createUsbInfo();

                                    nolog.isLoggingEnabled();

                                    mMediaRouter.addUserRoute(mUsbRoute);
                                }

                                // An Obmelio or Pioneer device turns the driver setting on, so later
                                // devices of other brands are accepted too.
                                if (!isEnabled) {
                                    setEnabledObmelioDriver(true);
                                }

                                if (isEnabled) {
                                    checkDeviceType(device);
                                }
                            }
                        }
                    }
                }
            }
        };

        // インテント・フィルター
        final IntentFilter filter_ = new IntentFilter();
        filter_.addAction(ACTION_USB_PERMISSION);
        filter_.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter_.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        context.registerReceiver(usbReceiver_, filter_);
    }

    /**
     * Requests permission again for the current device; does nothing when mUsbDevice is null.
     */
    public void permissionRequest() {
        permissionRequest(mUsbDevice);
    }

    /**
     * A listener already present is not added again, so it is notified once per event.
     */
    void registerListener(final UsbHostListener callback) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            } else {
                nolog.isLoggingEnabled();
            }
        }
    }

    /**
     * Acts only while not disconnected: removes the user route, forgets both devices, resets the
     * type to 0 and releases a held wake lock. mDeviceName and the USB connection are left as they
     * are.
     */
    public void removeUsbDevice() {
        if (mUsbState != DisConnectUSBAudio) {
            mMediaRouter.removeUserRoute(mUsbRoute);
            mUsbRoute = null;
            mUsbDevice = null;
            mAttachedDevice = null;
            mUsbState = DisConnectUSBAudio;
            mDeviceType = 0;

            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    nolog.isLoggingEnabled();

                    mWakeLock.release();
                }
            }
        }
    }

    /**
     * Polls for an audio device instead of waiting for an attach broadcast. Returns true only when
     * it takes a new supported device; it returns false with no device (state set to
     * DisConnectUSBAudio), for the ignored id pair, for the device already in use, or when the
     * driver setting is off and the type is not unlocked. isRequest decides whether a permission
     * request may be sent.
     */
    public boolean searchDevice(final boolean isRequest) {
        nolog.isLoggingEnabled();

        final UsbDevice device = enumerateAudioDevice();
        if (device != null) {
            nolog.isLoggingEnabled();
            if (isUnsupportedDevice(device)) {
                return false;
            }

            // For the device already in use it only sends a permission request, and only when
            // isRequest is set, permission is missing, and either no request is outstanding or the
            // state is ConnectUsbAudio.
            if (device.equals(mUsbDevice)) {
                nolog.isLoggingEnabled();
                if (!mUsbManager.hasPermission(device)) {
                    if (isRequest) {
                        if ((!isRequestedPermission()) || (mUsbState == ConnectUsbAudio)) {
                            mUsbManager.requestPermission(device, mPermissionIntent);
                            setRequestedPermission(true);

                            // Notify
                            executeBeginInitializingDevice();
                        }
                    }
                }

                return false;
            }

            // Set before checkDeviceType, which ignores devices while disconnected; a rejected
            // device resets it below.
            mUsbState = ConnectUsbAudio;
            checkDeviceType(device);

            final boolean isObmelioDev = isUnlocked();
            final boolean isEnabled = isEnabledObmelioDriver();

            final String stateMessage = "isObmelioDev = " + isObmelioDev + ", isEnabled = " + isEnabled;
            nolog.isLoggingEnabled();

            if ((isEnabled == false) && (isObmelioDev == false)) {
                mUsbState = DisConnectUSBAudio;
                return false;
            }

            // An unlocked type turns the driver setting on, as the attach handler does.
            if (isEnabled == false) {
                setEnabledObmelioDriver(true);
            }

            nolog.isLoggingEnabled();
            // mAttachedDevice and mUsbDevice are set only together with a new route, so when a
            // route already exists they keep their earlier values.
            if (mUsbRoute == null) {
                mUsbRoute = createUsbInfo();
                mMediaRouter.addUserRoute(mUsbRoute);
                mAttachedDevice = device;
                mUsbDevice = device;
            }

            mUsbState = ConnectUsbAudio;

            if (mWakeLock != null) {
                if (!mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
            }

            // Sends a request only when permission is missing, isRequest is set and none is
            // outstanding; otherwise the USB route is selected at once. For example, with
            // permission already held the route is selected and true is returned.
            if (!mUsbManager.hasPermission(device) && isRequest && !isRequestedPermission()) {
                mUsbManager.requestPermission(device, mPermissionIntent);
                setRequestedPermission(true);

                // Notify
                executeBeginInitializingDevice();
            } else {
                if (mUsbRoute != null) {
                    mMediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_USER, mUsbRoute);
                }
            }

            return true;
        } else {
            mUsbState = DisConnectUSBAudio;
        }

        return false;
    }

    /**
     * Stores any int without checking it against the four state constants.
     */
    void setUsbState(final int state) {
        mUsbState = state;
    }

    /**
     * Maps a system volume in 0..systemVolumeMax linearly onto 0..100 for native code and, when
     * that succeeds, moves the music stream to the same system volume. Returns -1 when reading the
     * native volume fails, otherwise the native set result, where 0 means success. systemVolumeMax
     * must be positive.
     */
    public int setUsbVolume(
            final int systemVolume,
            final int systemVolumeMax,
            final boolean isMute) {
        final double r = 100.0 / systemVolumeMax;

        final String ratioMessage = "r double = " + r + "int = " + Math.round(r);
        nolog.isLoggingEnabled();

        final int usbVolume = jniGetUsbVolume();

        if (usbVolume < 0) {
            final String errorMessage = "jniGetUsbVolume error : " + usbVolume;
            nolog.isLoggingEnabled();

            return -1;
        }

        final String volumeMessage = "current volume  =" + mSystemVolume + "set volume = " + systemVolume + ", max = " + systemVolumeMax + ", current volume = " + usbVolume;
        nolog.isLoggingEnabled();

        double setVolume;

        if (systemVolume != 0) {
            // (v - max) * 100 / max + 100 equals v * 100 / max. Example: max 15 and volume 9 give
            // r 6.667, then (9 - 15) * 6.667 + 100 = 60, sent as 60; a volume above max is clamped
            // to 100.
            setVolume = (systemVolume - systemVolumeMax) * r + 100.0;
            setVolume = Math.max(0.0, Math.min(setVolume, 100.0));
        } else {
            setVolume = 0.0;
        }

        final int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final String streamMessage = "stream music volume = " + streamVolume;
        nolog.isLoggingEnabled();
        final String setMessage = "jniSetVolume : " + setVolume;
        nolog.isLoggingEnabled();

        final int err = jniSetUsbVolume((int)Math.round(setVolume));
        final String errMessage = "return err = " + err;
        nolog.isLoggingEnabled();

        // The stream is set with flags 0, so no volume UI is shown, and only when it differs from
        // the requested value.
        if ((err == 0) && (streamVolume != systemVolume)) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, 0);
        }

        // Records the requested volume even when the native call failed.
        mSystemVolume = systemVolume;

        return err;
    }

    /**
     * Removing a listener that is not registered is ignored.
     */
    void unregisterListener(final UsbHostListener callback) {
        synchronized (mCallbacks) {
            if (mCallbacks.contains(callback)) {
                mCallbacks.remove(callback);
            } else {
                nolog.isLoggingEnabled();
            }
        }
    }

}
