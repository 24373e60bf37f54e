/*
 * Lists the device's storage volumes and filters their mount paths. getVolumes builds Volume
 * records, from API 26 up through the public StorageVolume list in getVolumesV28, and on older
 * releases by calling non-public StorageManager and StorageVolume methods through reflection. When
 * no volume was collected, both fall back to getVolumesSafely, which gives a single entry for the
 * primary external storage directory. The public path getters each pass a Predicate to one private
 * getStoragePaths, which keeps the paths of matching volumes in list order.
 */
package com.obmelio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import unnamed.nolog;

/**
 * ストレージの一覧管理
 */
public class StorageDeviceManager {

    private static final String TAG = "StorageDeviceManager";


    /**
     * ボリューム情報
     */
    public static final class Volume {

        private final String mPath;
        private final boolean mIsRemovable;
        private final boolean mIsEmulated;
        private final String mState;
        /**
         * Resource id of the description. Only the reflective listing can set it; the other two
         * listings store 0.
         */
        private final int mDescId;
        private final String mDescription;
        private final String mUuid;

        Volume(String path, boolean isRemovable, boolean isEmulated, String state,
                    int descId, String description, String uuid) {
            mPath = path;
            mIsRemovable = isRemovable;
            mIsEmulated = isEmulated;
            mState = state;
            mDescId = descId;
            mDescription = description;
            mUuid = uuid;
        }

        private void dump() {
            String pathMessage = "mPath=" + mPath;
            nolog.v();
            String descriptionMessage = "Description=" + mDescription;
            nolog.v();
        }

        public @Nullable String getDescription() {
            return mDescription;
        }

        /**
         * With no resource id, the last path segment is returned, so "/storage/sdcard1" gives
         * "sdcard1". An id that cannot be resolved gives null.
         */
        @Deprecated
        public @Nullable String getDescription(final Context application) {
            if(mDescId == 0){
                return new File(mPath).getName();
            }
            else{
                try {
                    return application.getResources().getString(mDescId);
                } catch(Resources.NotFoundException nfe) {
                    return null;
                }
            }
        }

        @Deprecated
        public int getDescriptionId() {
            return mDescId;
        }

        public String getPath() {
            return mPath;
        }

        public String getState() {
            return mState;
        }

        @Deprecated
        public String getUserLabel() {
            return "";
        }

        public String getUuid() {
            return mUuid;
        }

        public boolean isEmulated() {
            return mIsEmulated;
        }

        public boolean isRemovable() {
            return mIsRemovable;
        }

        /**
         * Plain substring test anywhere in the path, so "/mnt/usbhost1" matches; a null path gives
         * false.
         */
        public boolean isUsbHost() {
            if (mPath == null) {
                return false;
            } else {
               return mPath.contains("usbhost");
            }
        }
    }

    /**
     * Test applied to each Volume by getStoragePaths; true keeps that volume's path.
     */
    private interface Predicate {
        boolean test(final Volume volume);
    }


    /**
     * 保有しているボリュームのうち，リムーバブルなマウントポイントのパスを取得します。
     *
     * @return パスの文字列配列
     */
    public static @NonNull String[] getRemovableStoragePaths() {
        return getStoragePaths(ObmelioLibrary.getContext(), new Predicate() {
            @Override
            public boolean test(final Volume volume) {
                if (volume.isRemovable()) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 保有しているボリュームの，マウントポイントのパスを取得します。
     *
     * @return パスの文字列配列
     */
    public static @NonNull String[] getStoragePaths() {
        return getStoragePaths(ObmelioLibrary.getContext(), new Predicate() {
            @Override
            public boolean test(final Volume volume) {
                return true;
            }
        });
    }

    /**
     * 保有しているボリュームの，マウントポイントのパスを取得します。
     *
     * @param context {@link Context} クラス
     * @return パスの文字列配列
     */
    public static @NonNull String[] getStoragePaths(final Context context) {
        return getStoragePaths(context, new Predicate() {
            @Override
            public boolean test(final Volume volume) {
                return true;
            }
        });
    }


    /**
     * 保有しているストレージ機器のうち，述語"pred"を満たすものの，マウントポイントのパスを取得します。
     *
     * @param context {@link Context} クラス
     * @param pred 述語
     * @return パスの文字列配列
     */
    private static @NonNull String[] getStoragePaths(final Context context, final Predicate pred) {
        // The public getters pass ObmelioLibrary.getContext(), so a null context is possible; it
        // yields an empty array instead of an exception.
        if (context == null) {
            return new String[0];
        }
        Volume[] volumes = getVolumes(context);
        List<String> paths = new ArrayList<>();
        for (Volume volume : volumes) {
            if (pred.test(volume)) {
                paths.add(volume.getPath());
            }
        }
        return paths.toArray(new String[0]);
    }


    /**
     *　アンマウントされたストレージのパスを取得します。
     *
     * @return パスの文字列配列
     */
    public static @NonNull String[] getUnmountedPaths() {
        return StorageDeviceManager.getStoragePaths(ObmelioLibrary.getContext(), new Predicate() {
            @Override
            public boolean test(final Volume volume) {
                String state = volume.getState();
                // Only removable volumes qualify, and only in the removed or unmounted state; any
                // other state, such as checking, is left out.
                if (volume.isRemovable()
                        && (Environment.MEDIA_REMOVED.equals(state)
                            || Environment.MEDIA_UNMOUNTED.equals(state))) {
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * ストレージ一覧情報を取得します。
     *
     * @param context {@link Context} インスタンス
     * @return ボリューム情報配列
     */
    public static @NonNull Volume[] getVolumes(Context context){
        // getVolumesV28 is chosen from API 26 (O) up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getVolumesV28(context);
        }
        @NonNull
        List<Volume> volumes = new ArrayList<>();
        Class<?> classStorageVolume;
        Method methodGetVolumeList;
        Method methodGetDescription = null;
        Method methodGetDescriptionId = null;

        String desc;
        int descId;

        try {
            StorageManager manager =
                    (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (manager != null) {
                Class<? extends StorageManager> classStorageManager = manager.getClass();
                // getDeclaredMethod searches only the runtime class itself, not its superclasses.
                // If a required lookup or call below fails, control jumps to the outer catches and
                // ends the loop, but volumes already added are kept.
                methodGetVolumeList = classStorageManager.getDeclaredMethod("getVolumeList");
                Object[] volumeList = (Object[]) methodGetVolumeList.invoke(manager);

                for (Object obj : volumeList) {
                    classStorageVolume = obj.getClass();
                    Method methodGetPath = classStorageVolume.getDeclaredMethod("getPath");
                    Method methodIsRemovable = classStorageVolume.getDeclaredMethod("isRemovable");
                    Method methodIsUsbStorage = classStorageVolume.getDeclaredMethod("isEmulated");

                    String strPath = (String) methodGetPath.invoke(obj);
                    boolean isRemovable = (Boolean) methodIsRemovable.invoke(obj);
                    boolean isEmulated = (Boolean) methodIsUsbStorage.invoke(obj);

                    // 対応IFが見つかったら処理する
                    descId = 0;
                    // For each optional property, a missing method leaves the default, 0 or an
                    // empty string. An exception thrown from inside an invoked method still
                    // reaches the outer catches.
                    try {
                        methodGetDescriptionId = classStorageVolume.getDeclaredMethod("getDescriptionId");
                        descId = (Integer) methodGetDescriptionId.invoke(obj);
                    }
                    catch(NoSuchMethodException e) {
                        nolog.v();
                    }
                    desc = "";
                    try {
                        methodGetDescription = classStorageVolume.getDeclaredMethod("getDescription", Context.class);
                        String tmp = (String) methodGetDescription.invoke(obj, context);
                        if(tmp != null){
                            desc = tmp;
                        }
                    }
                    catch(NoSuchMethodException e) {
                        nolog.v();
                    }

                    String state = "";
                    try{
                        Method methodGetState = classStorageVolume.getDeclaredMethod("getState");
                        String tmp = (String) methodGetState.invoke(obj);
                        if(tmp != null){
                            state = tmp;
                        }
                    }
                    catch(NoSuchMethodException e) {
                        nolog.v();
                    }

                    // The resource id is used only when getDescription gave nothing; an id that
                    // cannot be resolved leaves desc empty.
                    if(desc.isEmpty() && descId > 0){
                        Resources resources = context.getResources();
                        if(resources != null){
                            try {
                                desc = resources.getString(descId);
                            }
                            catch (Resources.NotFoundException e) {
                                // ignore
                            }
                        }
                    }

                    String uuid = "";
                    try{
                        Method methodGetUuid = classStorageVolume.getDeclaredMethod("getUuid");
                        String tmp = (String) methodGetUuid.invoke(obj);
                        if(tmp != null){
                            uuid= tmp;
                        }
                    }
                    catch(NoSuchMethodException e) {
                        nolog.v();
                    }
                    volumes.add(new Volume(strPath, isRemovable, isEmulated, state, descId, desc, uuid));
                }
            }
        } catch(ClassCastException e) {
            e.printStackTrace();
        } catch(NoSuchMethodException e) {
            e.printStackTrace();
        } catch(InvocationTargetException e) {
            e.printStackTrace();
        } catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        // An empty result is replaced by the single fallback entry. It occurs when there is no
        // manager or when the first volume fails.
        if(volumes.size() == 0){
            return getVolumesSafely(context);
        }
        return volumes.toArray(new Volume[0]);
    }

    /**
     * ストレージ一覧情報の取得に失敗した際のセーフモード．
     *
     * @param context {@link Context} インスタンス
     * @return ボリューム情報配列
     */
    private static @NonNull Volume[] getVolumesSafely(Context context){
        // Describes only the primary external storage directory, with its name as description,
        // descId 0 and an empty uuid.
        File file = Environment.getExternalStorageDirectory();

        String state = Environment.getExternalStorageState(file);
        boolean isRemovable = Environment.isExternalStorageRemovable(file);
        boolean isUsbStorage = Environment.isExternalStorageEmulated(file);

        List<Volume> volumes = new ArrayList<>();
        volumes.add(new Volume(file.getAbsolutePath(), isRemovable, isUsbStorage, state, 0, file.getName(), ""));
        return volumes.toArray(new Volume[0]);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static @NonNull Volume[] getVolumesV28(Context context){
        @NonNull
        List<Volume> volumes = new ArrayList<>();
        Class<?> classStorageVolume;

        try {
            StorageManager manager =
                    (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (manager != null) {
                List<StorageVolume> l = manager.getStorageVolumes();
                for (StorageVolume storage : l) {
                    classStorageVolume = storage.getClass();

                    Method methodGetPath = null;
                    // getPath gives the app-visible mount point, not the backing filesystem path
                    // of getInternalPath. If the runtime class does not declare it, the second
                    // lookup's exception ends the loop through the outer catch.
                    try {
                        methodGetPath = classStorageVolume.getDeclaredMethod("getPath");
                    } catch (NoSuchMethodException e) {
                    }
                    if (methodGetPath == null) {
                        methodGetPath = classStorageVolume.getDeclaredMethod("getPath");
                        if (methodGetPath == null) {
                            continue;
                        }
                    }

                    String strPath = (String) methodGetPath.invoke(storage);
                    boolean isRemovable = storage.isRemovable();
                    boolean isUsbStorage = storage.isEmulated();

                    String desc = storage.getDescription(context);
                    String state = storage.getState();
                    String uuid = storage.getUuid();
                    volumes.add(new Volume(strPath, isRemovable, isUsbStorage, state, 0, desc, uuid));
                }
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if(volumes.size() == 0){
            return getVolumesSafely(context);
        }
        return volumes.toArray(new Volume[0]);
    }
}
