/*
 * Detects whether the device is a supported Reborn model and, if so, applies its destination and
 * audio capabilities. getInstance probes only once: first hidden Build fields read by reflection,
 * then a fixed list of Fujitsu model names. It caches the result, even a null one, in a holder.
 * applyToSystem then maps the DID to a destination ID and adds capability bits chosen by the model
 * config, or only a regional fallback when no config is usable.
 */
package com.obmelio.reborn;

import android.os.Build;
import android.support.annotation.Nullable;

import com.obmelio.DestinationId;
import com.obmelio.DeviceCapability;

import java.lang.reflect.Field;

import unnamed.nolog;

/**
 * リボーン(Reborn)型番(DID)を管理するクラス
 * <p/>
 * <p>{@link #getInstance()}を最初に呼び出すと{@link Build}クラスより、</p>
 * <ul>
 * <li>Codeネーム(型番の別名)</li>
 * <li>DID(Destination ID)</li>
 * <li>モデルコンフィグ</li>
 * </ul>
 * <p>を読み込みます。{@link #getInstance()}以降は保持されたインスタンスを戻り値として返します。</p>
 */
public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();
    /**
     * This is a holder, not the instance itself. Null here means no probe has run yet, while a
     * holder whose mIns is null means the probe found no supported model, so it is not repeated.
     */
    private static Instance mInstance;
    private final String mModel;
    private final int mModelCode;
    private final int mDid;
    private final ModelConfig mModelConfig;

    private DeviceInfo(
            String model,
            int modelCode,
            int did,
            ModelConfig modelConfig) {
        mModel = model;
        mModelCode = modelCode;
        mDid = did;
        mModelConfig = modelConfig;
    }

    /**
     * Records which detection path matched: OPI for the Build fields, Fujitsu for the model-name
     * list.
     */
    public static final int ModelCodeUnknown = 0;
    public static final int ModelCodeOPI = 1;
    public static final int ModelCodeFujitsu = 2;

    /**
     * Compared against the low four bits of the DID in applyToSystem.
     */
    public static final int RebornDidJapan = 1;
    public static final int RebornDidUS = 2;
    public static final int RebornDidEU = 3;
    public static final int RebornDidHangKong = 6;
    public static final int RebornDidSingapore = 4;
    public static final int RebornDidTaiwan = 5;

    /**
     * デバイスにリボーンのモデル情報が含まれるかチェックし、存在すれば各種セットアップを行います。
     * <p/>含まれない場合、下記処理同等の処理をだけ行います。関連したセットアップはできなくなります。</p>
     * <ul>
     * <li>{@link DestinationId#setDestinationId(int)}のセットアップ。</li>
     * <li>{@link DeviceCapability#addCapability(int)}のセットアップ。</li>
     * </ul>
     */
    public void applyToSystem() {
        // Destination IDs use the same numbering as the Reborn DIDs; anything else maps to 0
        int did = DestinationId.Unknown;
        // Only the low four bits select the region, so a DID of 0x13 maps to EU; values outside 1
        // to 6 leave Unknown.
        switch (getDid() & 0xF) {
            case RebornDidEU:
                did = DestinationId.EU;
                break;
            case RebornDidHangKong:
                did = DestinationId.HangKong;
                break;
            case RebornDidJapan:
                did = DestinationId.Japan;
                break;
            case RebornDidSingapore:
                did = DestinationId.Singapore;
                break;
            case RebornDidTaiwan:
                did = DestinationId.Taiwan;
                break;
            case RebornDidUS:
                did = DestinationId.US;
                break;
        }
        DestinationId.setDestinationId(did);
        // With an empty model name only the destination is set and no capability is added.
        if (!getModel().isEmpty()) {
            if (isModelConfigSupported()) {
                // 0x2 base, 0x4 SP regulation, 0x8 OpenSL ES offload int24, 0x10 dual oscillator
                int capability = 2;
                if (mModelConfig.withSpRegulation()) {
                    capability |= DeviceCapability.SpRegulation;
                }
                if (mModelConfig.withOpenSLESOffloadInt24()) {
                    capability |= DeviceCapability.OpenSLESOffloadInt24;
                }
                if (mModelConfig.withDualOscillator()) {
                    capability |= DeviceCapability.DualOscillator;
                }
                DeviceCapability.addCapability(capability);
            } else {
                // Without a usable model config, EU and Hong Kong destinations still get SP
                // regulation and other regions get nothing.
                switch (did) {
                    case DestinationId.EU: // EU
                    case DestinationId.HangKong: // Hong Kong
                        DeviceCapability.addCapability(DeviceCapability.SpRegulation);
                        break;
                }
            }
        }
    }

    @Nullable public static DeviceInfo getInstance() {
        if (null != mInstance) {
            return mInstance.mIns;
        }
        // Runs the probe on the first call and caches whatever it returns, null included.
        mInstance = new Instance(getInstanceImpl());
        return mInstance.mIns;
    }

    @Nullable private static DeviceInfo getInstanceImpl() {
        // まずOPI向け型番判定
        try {
            Field REBORN_MODEL = Build.class.getDeclaredField("REBORN_MODEL");
            String strModel    = (String) REBORN_MODEL.get(null);

            Field REBORN_DID   = Build.class.getDeclaredField("REBORN_DID");
            String DID         = (String) REBORN_DID.get(null);

            // A non-numeric DID string throws NumberFormatException, a subclass of
            // IllegalArgumentException. It lands in that catch, and detection falls through to the
            // Fujitsu list.
            int did = Integer.valueOf(DID);
            String didMessage = "DID=" + did;
            nolog.log();

            return new DeviceInfo(strModel, ModelCodeOPI,
                                  did, RebornModelConfig.create());
        } catch (NoSuchFieldException ignored) {
            // 対象フィールドが存在しない
        } catch (IllegalAccessException ignored) {
            // 対象フィールドにアクセス権が無い
        } catch (IllegalArgumentException ignored) {
            // 対象フィールドが無効
        } catch (ClassCastException ignored) {
            // 対象フィールドが文字列型でない
        }
        // Fujitsu向け型番判定
        String[] FujitsuModel = {
                "F-01K",
                "FJDEV056",
                "F-04K",
                "FJDEV059",
        };
        for ( String s : FujitsuModel ) {
            // Compares case-insensitively; a match always reports the Japan DID regardless of
            // region.
            if ( s.equalsIgnoreCase(Build.MODEL) ) {
                return new DeviceInfo(Build.MODEL, ModelCodeFujitsu,
                                      RebornDidJapan,
                                      FujitsuModelConfig.create());
            }
        }

        // Neither probe matched, so getInstance hands null to every caller from now on.
        return null;
    }

    /**
     * インスタンスで保持しているDIDを取得
     * @return DID値
     */
    public int getDid() {
        return mDid;
    }

    /**
     * インスタンスで保持している型番を取得
     * @return 型番別名文字列
     */
    public String getModel() {
        return mModel;
    }

    /**
     * インスタンスで保持している型番コードを取得
     * @return 型番コード
     */
    public int getModelCode() {
        return mModelCode;
    }

    public boolean isModelConfigSupported() {
        // Delegates to the config chosen at detection: Fujitsu configs are always valid, Reborn
        // configs only when the platform class was loaded.
        return mModelConfig.isValid();
    }

    static class Instance {
        public final DeviceInfo mIns;

        Instance(DeviceInfo ins) {
            mIns = ins;
        }
    }
}
