/*
 * Works out which audio output a MediaRouter route stands for and reports it as an int code.
 * getCurrentRoute calls getCurrentRouteImple, which tries in turn the device type on Android N and
 * later, the route's hidden name resource id read by reflection, the route's display name compared
 * with framework strings, and finally AudioManager flags; the first answer other than
 * ROUTE_UNKNOWN wins. The framework string ids come from getIds, which looks them up once by
 * reflection and keeps them in the static mIds. getCurrentRoute then maps the internal code onto
 * the numbering callers receive.
 */
package com.obmelio;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import unnamed.nolog;

class MediaRouteDetector {
    // android.media.AudioSystem
    private static final int DEVICE_BIT_DEFAULT = 0x40000000;
    /**
     * Each output constant is a single bit, so a device value naming several outputs matches none
     * of them in the equality tests and switch below; DEVICE_OUT_AUX_DIGITAL and DEVICE_OUT_HDMI
     * share 0x400.
     */
    private static final int DEVICE_OUT_EARPIECE = 0x1;
    private static final int DEVICE_OUT_SPEAKER = 0x2;
    private static final int DEVICE_OUT_WIRED_HEADSET = 0x4;
    private static final int DEVICE_OUT_WIRED_HEADPHONE = 0x8;
    private static final int DEVICE_OUT_BLUETOOTH_SCO = 0x10;
    private static final int DEVICE_OUT_BLUETOOTH_SCO_HEADSET = 0x20;
    private static final int DEVICE_OUT_BLUETOOTH_SCO_CARKIT = 0x40;
    private static final int DEVICE_OUT_BLUETOOTH_A2DP = 0x80;
    private static final int DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES = 0x100;
    private static final int DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER = 0x200;
    private static final int DEVICE_OUT_AUX_DIGITAL = 0x400;
    private static final int DEVICE_OUT_HDMI = 0x400;
    private static final int DEVICE_OUT_ANLG_DOCK_HEADSET = 0x800;
    private static final int DEVICE_OUT_DGTL_DOCK_HEADSET = 0x1000;
    private static final int DEVICE_OUT_USB_ACCESSORY = 0x2000;
    private static final int DEVICE_OUT_USB_DEVICE = 0x4000;
    private static final int DEVICE_OUT_REMOTE_SUBMIX = 0x8000;
    private static final int DEVICE_OUT_TELEPHONY_TX = 0x10000;
    private static final int DEVICE_OUT_LINE = 0x20000;
    private static final int DEVICE_OUT_HDMI_ARC = 0x40000;
    private static final int DEVICE_OUT_SPDIF = 0x80000;
    private static final int DEVICE_OUT_FM = 0x100000;
    private static final int DEVICE_OUT_AUX_LINE = 0x200000;
    private static final int DEVICE_OUT_SPEAKER_SAFE = 0x400000;
    private static final int DEVICE_OUT_FM_TX = 0x1000000;
    private static final int DEVICE_OUT_PROXY = 0x2000000;
    private static final int DEVICE_OUT_DEFAULT = DEVICE_BIT_DEFAULT;

    // android.media.AudioSystem
    private static final String DEVICE_OUT_EARPIECE_NAME = "earpiece";
    /**
     * Short names for the output bits, used only to turn a device value into readable text in
     * getOutputDeviceName.
     */
    private static final String DEVICE_OUT_SPEAKER_NAME = "speaker";
    private static final String DEVICE_OUT_WIRED_HEADSET_NAME = "headset";
    private static final String DEVICE_OUT_WIRED_HEADPHONE_NAME = "headphone";
    private static final String DEVICE_OUT_BLUETOOTH_SCO_NAME = "bt_sco";
    private static final String DEVICE_OUT_BLUETOOTH_SCO_HEADSET_NAME = "bt_sco_hs";
    private static final String DEVICE_OUT_BLUETOOTH_SCO_CARKIT_NAME = "bt_sco_carkit";
    private static final String DEVICE_OUT_BLUETOOTH_A2DP_NAME = "bt_a2dp";
    private static final String DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES_NAME = "bt_a2dp_hp";
    private static final String DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER_NAME = "bt_a2dp_spk";
    private static final String DEVICE_OUT_AUX_DIGITAL_NAME = "aux_digital";
    private static final String DEVICE_OUT_HDMI_NAME = "hdmi";
    private static final String DEVICE_OUT_ANLG_DOCK_HEADSET_NAME = "analog_dock";
    private static final String DEVICE_OUT_DGTL_DOCK_HEADSET_NAME = "digital_dock";
    private static final String DEVICE_OUT_USB_ACCESSORY_NAME = "usb_accessory";
    private static final String DEVICE_OUT_USB_DEVICE_NAME = "usb_device";
    private static final String DEVICE_OUT_REMOTE_SUBMIX_NAME = "remote_submix";
    private static final String DEVICE_OUT_TELEPHONY_TX_NAME = "telephony_tx";
    private static final String DEVICE_OUT_LINE_NAME = "line";
    private static final String DEVICE_OUT_HDMI_ARC_NAME = "hmdi_arc";
    private static final String DEVICE_OUT_SPDIF_NAME = "spdif";
    private static final String DEVICE_OUT_FM_NAME = "fm_transmitter";
    private static final String DEVICE_OUT_AUX_LINE_NAME = "aux_line";
    private static final String DEVICE_OUT_SPEAKER_SAFE_NAME = "speaker_safe";
    private static final String DEVICE_OUT_FM_TX_NAME = "fm_tx";
    private static final String DEVICE_OUT_PROXY_NAME = "proxy";

    private static final String TAG = "MediaRouteDetector";

    /**
     * Framework string resource ids for the built-in route names. Fields start at -1 and getIds
     * fills all five; a name that could not be resolved holds 0.
     */
    private static class InternalRouteNameIds {
        int mHdmi = -1;
        int mDockSpeaker = -1;
        int mHeadphone = -1;
        int mDefault = -1;
        int mBalancedHeadphones = -1;
    }

    /**
     * Cache for getIds, filled on the first successful lookup and never reset; a failed lookup
     * leaves it null so the next call tries again.
     */
    private static InternalRouteNameIds mIds;

    /**
     * Internal route codes returned by the detection steps; getCurrentRoute translates them before
     * they leave this class.
     */
    private static final int ROUTE_UNKNOWN = 0;
    private static final int ROUTE_DEFAULT = 1;
    private static final int ROUTE_HEADPHONES = 2;
    private static final int ROUTE_DOCKSPEAKER = 3;
    private static final int ROUTE_HDMI = 4;
    private static final int ROUTE_BLUETOOTHA2DP = 10;
    private static final int ROUTE_BALANCEDHEADPHONES = 256;
    private static final int ROUTE_USB_ACCESSORY = 512;
    private static final int ROUTE_USB_DEVICE = 1024;

    /**
     * Translates the internal code into the caller's numbering, which reuses the same constant
     * values with other meanings. For example, wired headphones detected as ROUTE_HEADPHONES (2)
     * are returned as 3, Bluetooth A2DP (10) as 2, and unknown, default, dock speaker and HDMI all
     * collapse to 1; balanced headphones and the two USB codes pass through unchanged.
     */
    static int getCurrentRoute(@NonNull final Context context, @NonNull final MediaRouter.RouteInfo route) {
        int currentRoute = getCurrentRouteImple(context, route);
        switch (currentRoute) {
            case ROUTE_UNKNOWN:
            case ROUTE_DEFAULT:
            case ROUTE_DOCKSPEAKER:
            case ROUTE_HDMI:
                return ROUTE_DEFAULT;
            case ROUTE_HEADPHONES:
                return ROUTE_DOCKSPEAKER;
            case ROUTE_BLUETOOTHA2DP:
                return ROUTE_HEADPHONES;
            case ROUTE_BALANCEDHEADPHONES:
            case ROUTE_USB_ACCESSORY:
            case ROUTE_USB_DEVICE:
                return currentRoute;
        }
        // Reached for any code not listed in the switch, which falls back to 1.
        return ROUTE_DEFAULT;
    }

    private static int getCurrentRouteFromAudioSystem() {
        try {
            Class audioSystemClass = Class.forName("android.media.AudioSystem");
            Method method = audioSystemClass.getDeclaredMethod("getDevicesForStream", int.class);
            Integer device = (Integer) method.invoke(null, AudioManager.STREAM_MUSIC);

            String message = "getOutputDeviceName: " + device + " - " + getOutputDeviceName(device);
            nolog.log();

            if (device == DEVICE_OUT_SPEAKER) {
                return getDefaultOrBalanced();
            }
            if (device == DEVICE_OUT_WIRED_HEADSET || device == DEVICE_OUT_WIRED_HEADPHONE) {
                return ROUTE_HEADPHONES;
            }
            if (device == DEVICE_OUT_BLUETOOTH_A2DP || device == DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES || device == DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER) {
                return ROUTE_BLUETOOTHA2DP;
            }
            if (device == DEVICE_OUT_USB_ACCESSORY) {
                return ROUTE_USB_ACCESSORY;
            }
            if (device == DEVICE_OUT_USB_DEVICE) {
                return ROUTE_USB_DEVICE;
            }

        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassNotFoundException | NoSuchMethodException | ClassCastException e) {
            return ROUTE_UNKNOWN;
        }
        return ROUTE_DEFAULT;
    }

    /**
     * Compares the route's localized display name with the framework's route name strings. Returns
     * ROUTE_UNKNOWN when the name is null, when the ids are unavailable or when nothing matches.
     */
    private static int getCurrentRouteFromName(@NonNull final Context context, @NonNull final MediaRouter.RouteInfo route) {
        final String curRouteName = (String) route.getName(context);
        if (curRouteName == null) {
            return ROUTE_UNKNOWN;
        }

        try {
            final InternalRouteNameIds ids = getIds(context);
            if (ids == null) {
                return ROUTE_UNKNOWN;
            }
            // Checked in the order default, HDMI, headphones, dock speaker, balanced; the first
            // equal string decides. An id of 0 from getID makes getText throw
            // Resources.NotFoundException, which ends the chain at that point, so the later names
            // are not compared.
            if (curRouteName.equals(context.getText(ids.mDefault))) {
                return getDefaultOrBalanced();
            }

            if (curRouteName.equals(context.getText(ids.mHdmi))) {
                return ROUTE_HDMI;
            }

            if (curRouteName.equals(context.getText(ids.mHeadphone))) {
                return ROUTE_HEADPHONES;
            }

            if (curRouteName.equals(context.getText(ids.mDockSpeaker))) {
                return ROUTE_DOCKSPEAKER;
            }

            if (curRouteName.equals(context.getText(ids.mBalancedHeadphones))) {
                nolog.log();
                return ROUTE_BALANCEDHEADPHONES;
            }
        } catch (Resources.NotFoundException ignored) {
            // 文字列定数の取得に失敗した場合には内部定数が変更されたと判断し、何もしない。以降の判定からUNKNOWNとして返る。
        }

        return ROUTE_UNKNOWN;
    }

    /**
     * Matches the route by the integer resource id behind its name, read from the RouteInfo field
     * mNameResId, so the result does not depend on the display language.
     */
    private static int getCurrentRouteFromId(@NonNull final Context context, @NonNull final MediaRouter.RouteInfo route) {
        InternalRouteNameIds ids = getIds(context);

        if (ids == null) {
            return ROUTE_UNKNOWN;
        }

        int resId;
        try {
            Field route_mName = MediaRouter.RouteInfo.class.getDeclaredField("mNameResId");
            // setAccessible lets getInt read the field even when it is not public; if that or the
            // field lookup fails, the catch below leaves the result ROUTE_UNKNOWN.
            AccessibleObject.setAccessible(new AccessibleObject[]{route_mName}, true);
            resId = route_mName.getInt(route);

            // An id of 0 is not a valid resource, and unresolved entries in ids also hold 0, so
            // this check stops a 0 from matching one of them.
            if (resId == 0) {
                return ROUTE_UNKNOWN;
            }

            // Default route name: on devices that report balanced headphones without detection
            // this becomes ROUTE_BALANCEDHEADPHONES, otherwise ROUTE_DEFAULT.
            if (resId == ids.mDefault) {
                return getDefaultOrBalanced();
            }

            if (resId == ids.mDockSpeaker) {
                return ROUTE_DOCKSPEAKER;
            }

            if (resId == ids.mHdmi) {
                return ROUTE_HDMI;
            }

            if (resId == ids.mHeadphone) {
                return ROUTE_HEADPHONES;
            }

            if (resId == ids.mBalancedHeadphones) {
                return ROUTE_BALANCEDHEADPHONES;
            }
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ignored) {
            // フィールド名の取得に失敗した場合やデバイス名の取得に失敗した場合には内部定数が変更されたと判断し、何もしない。
        }

        return ROUTE_UNKNOWN;
    }

    /**
     * Runs the detection steps from most to least specific. A null route skips straight to the
     * AudioManager checks.
     */
    private static int getCurrentRouteImple(@NonNull final Context context, @Nullable final MediaRouter.RouteInfo route) {
        if (route != null) {
            // RouteInfo.getDeviceType exists from Android N on; only a Bluetooth device type is
            // answered here, other types fall through to the id and name checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int type = route.getDeviceType();
                String message = "route DeviceType=" + type;
                nolog.log();
                if (type == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH) {
                    return ROUTE_BLUETOOTHA2DP;
                }
            }

            // The name comparison runs only when the id lookup yields ROUTE_UNKNOWN, which also
            // covers every reflection failure there.
            int currentRoute = getCurrentRouteFromId(context, route);
            if (currentRoute != ROUTE_UNKNOWN) {
                return currentRoute;
            }

            currentRoute = getCurrentRouteFromName(context, route);
            if (currentRoute != ROUTE_UNKNOWN) {
                return currentRoute;
            }
        }

        // Last resort when the route could not be classified: the global audio state.
        // getSystemService may return null, which is treated as unknown.
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return ROUTE_UNKNOWN;
        }

        // Checked in this order, so when A2DP and another flag are on together A2DP wins, and the
        // speakerphone beats a wired headset.
        if (audioManager.isBluetoothA2dpOn()) {
            nolog.log();
            return ROUTE_BLUETOOTHA2DP;
        }
        if (audioManager.isSpeakerphoneOn()) {
            nolog.log();
            return getDefaultOrBalanced();
        }
        if (audioManager.isWiredHeadsetOn()) {
            nolog.log();
            return ROUTE_HEADPHONES;
        }
        // No flag set: getCurrentRoute maps this ROUTE_UNKNOWN to ROUTE_DEFAULT.
        return ROUTE_UNKNOWN;
    }

    /**
     * Used wherever a route is recognised as the built-in default output: returns 256 when
     * DeviceCapability reports balanced headphones that need no detection, otherwise 1.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static int getDefaultOrBalanced() {
        return DeviceCapability.isBalacedHeadphonesWithoutDetectionSupported() ? ROUTE_BALANCEDHEADPHONES : ROUTE_DEFAULT;
    }

    /**
     * Reads a static int field by name through reflection, returning 0 when the field is missing
     * or cannot be read, so callers can treat 0 as not found. NoSuchFieldError is caught alongside
     * the checked exception.
     */
    @SuppressWarnings({"WeakerAccess", "TryWithIdenticalCatches"})
    private static int getID(@NonNull final Class cls, @NonNull final String fieldName) {
        int id = 0;
        try {
            Field f = cls.getDeclaredField(fieldName);
            try {
                id = (int) f.get(null);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // nop
            }
        } catch (NoSuchFieldException | NoSuchFieldError e) {
            // nop
        }
        return id;
    }

    @SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
    @Nullable
    private static InternalRouteNameIds getIds (@NonNull final Context context) {
        // Cached ids are returned as they are, even if some of them are 0.
        if (mIds != null) {
            return mIds;
        }

        Class<?> stringCls;
        try {
            // The framework's internal string resource class; if it cannot be loaded, null is
            // returned and nothing is cached.
            stringCls = Class.forName("com.android.internal.R$string");
        } catch (ClassNotFoundException ignored) {
            return null;
        }

        final InternalRouteNameIds ids = new InternalRouteNameIds();
        ids.mHeadphone = getID(stringCls, "default_audio_route_name_headphones");
        ids.mDockSpeaker = getID(stringCls, "default_audio_route_name_dock_speakers");
        ids.mHdmi = getID(stringCls, "default_media_route_name_hdmi");
        ids.mDefault = getID(stringCls, "default_audio_route_name");
        // Each lookup is independent: a name missing on this build yields 0 for that field while
        // the others still resolve.
        ids.mBalancedHeadphones = getID(stringCls, "default_audio_route_name_obmelio");

        mIds = ids;
        return mIds;
    }

    /**
     * Turns a device value into a short readable label. A value matching a single constant returns
     * its name, for example 0x4 gives "headset"; 0x400 gives "hdmi", the one case written for that
     * value; anything else, such as 0x6, comes back as its decimal text "6".
     */
    @NonNull
    private static String getOutputDeviceName(final int deviceState) {
        switch (deviceState) {
            case DEVICE_OUT_EARPIECE:
                return DEVICE_OUT_EARPIECE_NAME;
            case DEVICE_OUT_SPEAKER:
                return DEVICE_OUT_SPEAKER_NAME;
            case DEVICE_OUT_WIRED_HEADSET:
                return DEVICE_OUT_WIRED_HEADSET_NAME;
            case DEVICE_OUT_WIRED_HEADPHONE:
                return DEVICE_OUT_WIRED_HEADPHONE_NAME;
            case DEVICE_OUT_BLUETOOTH_SCO:
                return DEVICE_OUT_BLUETOOTH_SCO_NAME;
            case DEVICE_OUT_BLUETOOTH_SCO_HEADSET:
                return DEVICE_OUT_BLUETOOTH_SCO_HEADSET_NAME;
            case DEVICE_OUT_BLUETOOTH_SCO_CARKIT:
                return DEVICE_OUT_BLUETOOTH_SCO_CARKIT_NAME;
            case DEVICE_OUT_BLUETOOTH_A2DP:
                return DEVICE_OUT_BLUETOOTH_A2DP_NAME;
            case DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES:
                return DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES_NAME;
            case DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER:
                return DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER_NAME;
            case DEVICE_OUT_HDMI:
                return DEVICE_OUT_HDMI_NAME;
            case DEVICE_OUT_ANLG_DOCK_HEADSET:
                return DEVICE_OUT_ANLG_DOCK_HEADSET_NAME;
            case DEVICE_OUT_DGTL_DOCK_HEADSET:
                return DEVICE_OUT_DGTL_DOCK_HEADSET_NAME;
            case DEVICE_OUT_USB_ACCESSORY:
                return DEVICE_OUT_USB_ACCESSORY_NAME;
            case DEVICE_OUT_USB_DEVICE:
                return DEVICE_OUT_USB_DEVICE_NAME;
            case DEVICE_OUT_REMOTE_SUBMIX:
                return DEVICE_OUT_REMOTE_SUBMIX_NAME;
            case DEVICE_OUT_TELEPHONY_TX:
                return DEVICE_OUT_TELEPHONY_TX_NAME;
            case DEVICE_OUT_LINE:
                return DEVICE_OUT_LINE_NAME;
            case DEVICE_OUT_HDMI_ARC:
                return DEVICE_OUT_HDMI_ARC_NAME;
            case DEVICE_OUT_SPDIF:
                return DEVICE_OUT_SPDIF_NAME;
            case DEVICE_OUT_FM:
                return DEVICE_OUT_FM_NAME;
            case DEVICE_OUT_AUX_LINE:
                return DEVICE_OUT_AUX_LINE_NAME;
            case DEVICE_OUT_SPEAKER_SAFE:
                return DEVICE_OUT_SPEAKER_SAFE_NAME;
            case DEVICE_OUT_FM_TX:
                return DEVICE_OUT_FM_TX_NAME;
            case DEVICE_OUT_PROXY:
                return DEVICE_OUT_PROXY_NAME;
            default:
                return Integer.toString(deviceState);
        }
    }

}
