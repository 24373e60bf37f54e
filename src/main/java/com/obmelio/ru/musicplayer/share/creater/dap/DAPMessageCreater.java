/*
 * Builds the text and optional image URI for a post about the current track, reading track data
 * through getters inherited from AbsMessageCreater. createMessage uses the artist format unless
 * the artist name is null. If the artist message is longer than the limit, it falls back to the
 * no-artist format, which instead shortens the title with "..." to fit.
 */
package com.obmelio.ru.musicplayer.share.creater.dap;

import android.content.Context;
import android.net.Uri;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.share.creater.AbsMessageCreater;

/**
 * <p>
 *     DAP向けの投稿メッセージ作成クラス
 * </p>
 */
public final class DAPMessageCreater extends AbsMessageCreater {

    /**
     * コンストラクタ<br>
     *
     * @param context コンテキスト
     * @param player ミュージックプレーヤー
     */
    public DAPMessageCreater(Context context, MusicPlayer player) {
        super(context, player);
    }

    /**
     * <p>アーティスト付き投稿メッセージを作成</p>
     *
     * @param limitLength 文字数上限
     * @return 作成したメッセージ
     */
    private String createWithArtistNameMessage(int limitLength) {
        // Arguments fill the format's placeholders in this order: title, sampling rate, bit depth,
        // artist, brand tag, device tag.
        String message = this.getContext().getString(R.string.ONKMessagePostToSNSFormatWithArtistForDAP,
                this.getTitle(), this.getOriginalSamplingRate(), this.getBitDepth(), this.getArtistName(),
                this.getBrandHashTag(), this.getDeviceHashTag());
        // Any message too long with the artist is rebuilt without it, so the artist is dropped
        // whole and never truncated.
        if (message.length() > limitLength) { // 上限を超える場合はアーティスト情報を表示しない
            return this.createWithoutArtistNameMessage(limitLength);
        }
        return message;
    }

    /**
     * <p>アーティスト無し投稿メッセージを作成</p>
     *
     * @param limitLength 文字数上限
     * @return 作成したメッセージ
     */
    private String createWithoutArtistNameMessage(int limitLength) {
        String samplingRate = this.getOriginalSamplingRate();
        String bitDepth = this.getBitDepth();
        String brandHashTag = this.getBrandHashTag();
        String deviceHashTag = this.getDeviceHashTag();

        // 曲名が長い場合、"..."を付け、指定文字数に収まるようにカット
        String title = this.getTitle();
        // The budget counts the raw format string's length, placeholders included, plus bit depth
        // and both hashtags; the title gets the rest. Example: limit 140, format 40, these three
        // 20, so maxLength is 80; a 100-character title becomes its first 77 characters plus
        // "...", 80 in all.
        int format = this.getContext().getString(R.string.ONKMessagePostToSNSFormatWithoutArtistForDAP).length();
        int hashTagLength = bitDepth.length() + brandHashTag.length() + deviceHashTag.length();
        int maxLength = limitLength - format - hashTagLength;
        if (maxLength < title.length()) {
            title = title.substring(0, (maxLength - "...".length())) + "...";
        }

        return this.getContext().getString(R.string.ONKMessagePostToSNSFormatWithoutArtistForDAP,
                title, samplingRate, bitDepth, brandHashTag, deviceHashTag);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Uri createImageUri() {
        Uri uri = null;
        // 設定情報の画像種類を取得
        // 1 ー アートワーク画像
        if (SettingManager.getSharedManager().getSharedImageType() == 1) {
            String artWorkPath = getArtWorkPath();
            if (!artWorkPath.isEmpty() && artWorkPath.startsWith("content://")) {
                uri = Uri.parse(artWorkPath);
            }
        }
        return uri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String createMessage(int limitLength) {
        if (this.isArtistNameNull()) {
            return this.createWithoutArtistNameMessage(limitLength);
        } else {
            return this.createWithArtistNameMessage(limitLength);
        }
    }

}
