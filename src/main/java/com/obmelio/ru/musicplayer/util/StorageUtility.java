package com.obmelio.ru.musicplayer.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.obmelio.StorageDeviceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.nolog;

/**
 * ストレージ情報に関するユーティリティー
 */
public class StorageUtility {
    private static final String TAG = "StorageUtility";
    private static String UNSELECTED_URL_SCHEME = "unselected://";

    /**
     * 当パッケージ以下のContent Provideが物理的に配置されている<br>
     * Volume一覧を取得する。<br>
     * @param context コンテキスト
     * @return Volume一覧
     */
    public static String[] getStorageDirectories(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Commons.getStorageDirectories(context);
        } else {
            return StorageDeviceManager.getStoragePaths(context);
        }
    }

    /**
     * 選択Volumeに物理的に所属しているDeviceの一覧を取得する。<br>
     * @param context コンテキスト
     * @param selectPaths 選択Volume一覧
     * @return Device一覧
     */
    @NonNull
    public static String[] getSyncTargetPath(final Context context, final Collection<String> selectPaths) {
        final List<String> syncPath = new ArrayList<>();
        retrieveSyncTargetPath(context, selectPaths, syncPath);
        // The list starts empty, so the result holds only what retrieveSyncTargetPath adds.
        return syncPath.toArray(new String[0]);
    }

    /**
     * 非選択Volumeに属する非選択URLを取得する。<br>
     * @param context コンテキスト
     * @param selectPaths 選択Volume一覧
     * @return 非選択URL一覧
     */
    @NonNull
    public static String[] getUnselectedStorage(Context context, final Collection<String> selectPaths) {
        final String[] volumePaths = getStorageDirectories(context);
        List<String> unselectedPaths = new ArrayList<>();

        for (String volumePath : volumePaths) {
            // 選択済みのVolumePathか調べる
            boolean isVolumeSelected = false;
            for (String selectPath : selectPaths) {
                // A volume counts as selected as soon as any selected path starts with its root.
                if (selectPath.startsWith(volumePath)) {
                    isVolumeSelected = true;
                    break;
                }
            }

            if (!isVolumeSelected) {
                // 未選択ならば
                unselectedPaths.add(UNSELECTED_URL_SCHEME + volumePath);
            }
        }

        return unselectedPaths.toArray(new String[0]);
    }

    /**
     * 該当するパスが存在しているかのチェック<br>
     * @param targetPath ターゲットのパス
     * @param volumePaths 既知のVolume一覧のパス
     * @return 存在しているかのチェック
     */
    private static boolean inVolume(String targetPath, String[] volumePaths) {
        for (String checkPath : volumePaths) {
            // This is a prefix test only, so the root /storage/sd also matches /storage/sd2 and
            // any other path sharing that start.
            if (targetPath.startsWith(checkPath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 指定されたコレクションを存在しうる既知のVolumeのうちのいずれかに存在するか確認しつつ、<br>
     * 存在しないものを削除する。<br>
     * @param context コンテキスト
     * @param selectPaths Volume一覧
     */
    public static void removeIfInvalidVolumePath(Context context, final Collection<String> selectPaths) {
        final String[] volumePaths = getStorageDirectories(context);

        Collection<String> validatePath = new ArrayList<>();
        for (String currentPath : selectPaths) {
            if (currentPath.startsWith(UNSELECTED_URL_SCHEME)) {
                // 未選択URLからスキームを除去
                String unselectedPath = currentPath.substring(UNSELECTED_URL_SCHEME.length());
                // A marker is checked by the volume root it names, not by the scheme-prefixed
                // string, but the marker itself is what is kept.
                if (inVolume(unselectedPath, volumePaths)) {
                    validatePath.add(currentPath);
                }
            } else {
                if (inVolume(currentPath, volumePaths)) {
                    validatePath.add(currentPath);
                }
            }
        }
        // When no entry is valid, the collection is left as it was rather than emptied. Otherwise
        // retainAll removes every entry not found in validatePath.
        if(selectPaths != null && !selectPaths.isEmpty() && !validatePath.isEmpty()) {
            try {
                selectPaths.retainAll(validatePath);
            } catch (NullPointerException e) {
                String errMsg = "NullPointerException : " + e.getMessage();
                nolog.a();
            }
        }
    }

    public static void retrieveSyncTargetPath(Context context, final Collection<String> selectPaths, final Collection<String> setSyncPath) {
        // On Lollipop and older, the whole selection is copied as it is, markers included, with no
        // volume check.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            setSyncPath.addAll(selectPaths);
            return;
        }

        // 現在確認されているすべてのVolume一覧を取得
        final String[] volumes = StorageUtility.getStorageDirectories(context);

        final List<String> unknownPaths = new ArrayList<String>();

        // 選択パスのうち既知のVolumeに存在するものを同期対象に追加する。
        for (String selectPath : selectPaths) {
            if (selectPath.startsWith(UNSELECTED_URL_SCHEME)) {
                // 未選択URLは同期対象に追加しない。
                String unselectedPath = selectPath.substring(UNSELECTED_URL_SCHEME.length());
                // A marker on a known volume is recorded by its bare root, so the second loop can
                // skip that volume.
                if (inVolume(unselectedPath, volumes)) {
                    // 該当VolumePathは存在する未選択パス。除外対象として記録する。
                    unknownPaths.add(unselectedPath);
                }
            } else {
                // 選択済みURL、デバイスが存在するので該当URLをVolume一覧に追加。
                if (inVolume(selectPath, volumes)) {
                    // 該当VolumePathは存在する同期パス。
                    setSyncPath.add(selectPath);
                }
            }
        }

        for (String volume : volumes) {
            // 同期対象Pathかどうかを判定、既にVolumeが含まれている場合調査対象外とする。
            boolean isContains = false;
            for (String currentPath : setSyncPath) {
                if (currentPath.startsWith(volume)) {
                    // 同期対象に含まれているので、以降の調査は不要。
                    isContains = true;
                    break;
                }
            }

            // contains is an exact string match, so a marker skips a volume only when its stripped
            // path equals that root exactly.
            if (!isContains) {
                // 同期対象に含まれていない
                if (!unknownPaths.contains(volume)) {
                    // 該当VolumePathは未選択パスとして含まれていないので同期対象
                    setSyncPath.add(volume);
                }
            }
        }
    }
}
