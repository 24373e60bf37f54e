/*
 * Keeps a home-screen widget for the music player up to date by filling RemoteViews with track
 * text, album art, audio format, equalizer state and transport buttons, then handing them to
 * AppWidgetManager. The views are filled in one of two ways: initControls queries the bound player
 * through getMpServiceBinder, while updateWidgetInfo reads the same state from a playback Bundle
 * passed to onPlaybackInfoChanged. After the content is set, updateAppWidgetWithAppWidgetOptions
 * shows or hides buttons based on the host's reported minimum width for the layout in use, and
 * getLayoutIDBy chooses between two layouts based on height. Album art is read from the static
 * MusicPlayerIntentService.item, which is shared with the service.
 */
package com.obmelio.ru.musicplayer.dap.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.obmelio.AudioTrackInfo;
import com.obmelio.MediaItem;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtCacheManager;
import com.obmelio.ru.musicplayer.appwidget.MusicPlayerBaseWidgetProvider;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.MusicPlayerIntentService;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import java.util.Arrays;

import unnamed.nolog;

/**
 * Relies on the base provider for pending intents, getRemoteViews, updateAppWidget,
 * updateRemoteViews and debugLog, and supplies only the view contents and the layout-specific
 * rules.
 */
public class MusicPlayerWidgetProvider extends MusicPlayerBaseWidgetProvider {
    /**
     * Passed as the tag to every debugLog call in this class.
     */
    private final static String TAG = "MusicPlayerWidget";

    /**
     * Each threshold is compared with a strict greater-than against
     * AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, which is in dp. For example, a width of 187
     * hides the card 1 skip-back button and a width of 188 shows it.
     */
    private final static int CARD_TYPE_1_MIN_WIDTH = 187;
    private final static int CARD_TYPE_2_MIN_WIDTH = 273;
    private final static int ARTWORK_TYPE_1_MIN_WIDTH = 129;

//=====================================================
// utils
//=====================================================
    private void debugOptions(Bundle options) {
    }

    private Bundle getEqualizerInfo(IPlaylistPlayer player) {
        if (player == null) {
            // make Bundle from service disabled.

            Bundle defEqInfoBundle = new Bundle();
            defEqInfoBundle.putBoolean("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_MODE", false);
            return defEqInfoBundle;
        } else {
            return player.getEqualizerInfo();
        }
    }

    /**
     * Only state 1 selects a pause drawable, and every other value selects a play drawable. Card 1
     * and artwork 1 get the 4x1 variants. For example, state 2, which is the null-player default
     * from getPlaybackState, on card 2 gives selector_btn_play_hfplayer.
     */
    @DrawableRes
    private int getPlayToggleResource(int playbackState, int initialLayout) {
        if (playbackState == 1) {
            if (initialLayout == R.layout.appwidget_card_1 || initialLayout == R.layout.appwidget_artwork_1) {
                return R.drawable.selector_btn_pause_widget4x1_hfplayer;
            } else {
                return R.drawable.selector_btn_pause_hfplayer;
            }
        } else {
            if (initialLayout == R.layout.appwidget_card_1 || initialLayout == R.layout.appwidget_artwork_1) {
                return R.drawable.selector_btn_play_widget4x1_hfplayer;
            } else {
                return R.drawable.selector_btn_play_hfplayer;
            }
        }
    }

    /**
     * With no player, every format and rate field is -1 and every text field is empty. Fed to
     * refreshAudioTrackInfo, that makes the validity check fail and produces the "---"
     * placeholders. Fed to refreshMusicInfo, it leaves the art lookup skipped.
     */
    private Bundle getPlaybackMusicInfo(IPlaylistPlayer player) {
        if (player == null) {
            // make Bundle for playback music info.

            Bundle playbackMusicInfo = new Bundle();
            playbackMusicInfo.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.DISPLAYED_FORMAT", -1);
            playbackMusicInfo.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.OUTPUT_FORMAT", -1);
            playbackMusicInfo.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ORIGINAL_SAMPLINGRATE", -1);
            playbackMusicInfo.putInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.SAMPLINGRATE", -1);
            playbackMusicInfo.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.TITLE", "");
            playbackMusicInfo.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ALBUM_TITLE", "");
            playbackMusicInfo.putString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ARTIST_NAME", "");
            return playbackMusicInfo;
        } else {
            return player.getPlaybackMusicInfo();
        }
    }

    /**
     * Returns 2 when there is no player. getPlayToggleResource then shows the play drawable,
     * because only 1 maps to pause.
     */
    private int getPlaybackState(IPlaylistPlayer player) {
        if (player == null) {
            // make disabled button if service is disabled.
            return 2;
        } else {
            return player.getPlaybackState();
        }
    }

    /**
     * Maps 1 to the repeat-one drawable, 2 to repeat-all, and 0 or any unknown value to
     * repeat-off. The layout argument is checked, but both branches return the same drawable for
     * every mode.
     */
    @DrawableRes
    private int getRepeatResource(int lastRepeateMode, int initialLayout) {

        if (lastRepeateMode == 1) {
            if (initialLayout == R.layout.appwidget_card_1 || initialLayout == R.layout.appwidget_artwork_1) {
                return R.drawable.selector_btn_repeat_one_hfplayer;
            } else {
                return R.drawable.selector_btn_repeat_one_hfplayer;
            }
        }

        if (lastRepeateMode == 2) {
            if (initialLayout == R.layout.appwidget_card_1 || initialLayout == R.layout.appwidget_artwork_1) {
                return R.drawable.selector_btn_repeat_all_hfplayer;
            } else {
                return R.drawable.selector_btn_repeat_all_hfplayer;
            }
        }

        if (lastRepeateMode == 0) {
            if (initialLayout == R.layout.appwidget_card_1 || initialLayout == R.layout.appwidget_artwork_1) {
                return R.drawable.selector_btn_repeat_off_hfplayer;
            } else {
                return R.drawable.selector_btn_repeat_off_hfplayer;
            }
        }
        return R.drawable.selector_btn_repeat_off_hfplayer;
    }

    /**
     * With no player, returns 0, which getRepeatResource turns into the repeat-off drawable.
     */
    private int getRepeateMode(IPlaylistPlayer player) {
        if (player == null) {
            // make button of REPEAT_MODE_NONE.

            return 0;
        } else {
            return player.getRepeatMode();
        }
    }

    /**
     * With no player, returns false, which getShuffleResource turns into the shuffle-off drawable.
     */
    private boolean getShuffleMode(IPlaylistPlayer player) {
        if (player == null) {
            // make off-randam button for player.
            return false;
        } else {
            return player.getShuffleMode();
        }
    }

    /**
     * true selects shuffle-on and false selects shuffle-off. Both layout branches return the same
     * drawable.
     */
    @DrawableRes
    private int getShuffleResource(boolean lastRandamMode, int initialLayout) {
        if (lastRandamMode) {
            if (initialLayout == R.layout.appwidget_card_1 || initialLayout == R.layout.appwidget_artwork_1) {
                return R.drawable.selector_btn_shuffle_on_hfplayer;
            } else {
                return R.drawable.selector_btn_shuffle_on_hfplayer;
            }
        }

        if (initialLayout == R.layout.appwidget_card_1 || initialLayout == R.layout.appwidget_artwork_1) {
            return R.drawable.selector_btn_shuffle_off_hfplayer;
        } else {
            return R.drawable.selector_btn_shuffle_off_hfplayer;
        }
    }

    /**
     * Fills the views by querying the live player service, and is used from onUpdate,
     * onAppWidgetOptionsChanged and onConfigrationChanged. Width-based visibility is not touched
     * here, so callers apply it afterwards.
     */
    private void initControls(Context context, RemoteViews rviews) {
        // set broadcast intent for remote client's click events.
        rviews.setOnClickPendingIntent(R.id.widget_content, getWidgetTapPendingIntent(context, null));
        // The four tap targets are wired before the player lookup, so the widget still responds to
        // taps when the service is unavailable.
        rviews.setOnClickPendingIntent(R.id.imageButton_skip, getSkipPendingIntent(context));
        rviews.setOnClickPendingIntent(R.id.imageButton_skipBack, getSkipBackPendingIntent(context));
        rviews.setOnClickPendingIntent(R.id.imageButton_play, getPlayTogglePendingIntent(context));

        // When this is null, only the default intents above are set and the method ends at
        // nolog.log().
        IPlaylistPlayer player = getMpServiceBinder(context);
        if (player != null) {
            // Replaces the null-argument tap intent set earlier with one built from the player's
            // active activity.
            rviews.setOnClickPendingIntent(R.id.widget_content,
                    getWidgetTapPendingIntent(context, player.getActiveActivity()));

            // MusicInfoUpdate
            {
                // One playback Bundle feeds all three refreshes, so title, format text and MQA
                // icon reflect the same snapshot.
                Bundle playbackMusicInfo = getPlaybackMusicInfo(player);
                refreshMusicInfo(context, playbackMusicInfo, rviews);
                refreshAudioTrackInfo(context, playbackMusicInfo, rviews);
                refreshMqaTypeIcon(context, playbackMusicInfo, rviews);
            }
            refreshEqualizerInfo(context, getEqualizerInfo(player), rviews);

            // ShuffleMode
            {
                // player is non-null inside this branch, so each get*Mode helper forwards directly
                // to the player. The layout id picks the drawable family.
                int initialLayout = rviews.getLayoutId();
                boolean isShuffleMode = getShuffleMode(player);
                rviews.setImageViewResource(R.id.imageButton_shuffle, getShuffleResource(isShuffleMode, initialLayout));
                // The shuffle pending intent is built from the current mode, so tapping it again
                // acts on the state that was just displayed.
                rviews.setOnClickPendingIntent(R.id.imageButton_shuffle, getShufflePendingIntent(context, isShuffleMode));
            }

            // RepeateMode
            {
                int initialLayout = rviews.getLayoutId();
                int repeteMode = getRepeateMode(player);
                rviews.setImageViewResource(R.id.imageButton_repeat, getRepeatResource(repeteMode, initialLayout));
                rviews.setOnClickPendingIntent(R.id.imageButton_repeat, getRepeatPendingIntent(context, repeteMode));
            }

            // ToggleButton
            {
                int initialLayout = rviews.getLayoutId();
                int playbackState = getPlaybackState(player);
                // Unlike updateWidgetInfo, this block sets only the image and not the play
                // button's click intent, which was already set before the player check.
                rviews.setImageViewResource(R.id.imageButton_play, getPlayToggleResource(playbackState, initialLayout));
            }
            return;
        }
        nolog.log();
    }

    /**
     * Passing a ComponentName to updateAppWidget applies the same views to every widget instance
     * of this provider, not to one id.
     */
    protected static void pushWidgetUpdate(Context context, RemoteViews rviews) {
        debugLog(TAG, "pushWidgetUpdate");

        final ComponentName compoName = new ComponentName(context, MusicPlayerWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(compoName, rviews);
    }

    /**
     * Builds the format and sampling-rate texts. For a non-MQA track, the combined text is
     * inputFormat + " " + inputRate + " / " + outputFormat + " " + outputRate, using the strings
     * from PlayerCommon.
     */
    private void refreshAudioTrackInfo(
            Context context,
            Bundle playbackInfo,
            RemoteViews rviews) {

        String inputFormatString = "";
        String inputSamplingRateString = "";
        String outputFormatString = "";
        String outputSamplingRateString = "";
        String inputFormatAndOutputFormatString = "";

        // A null Bundle leaves all five strings empty, so every text view is blanked and the MQA
        // icon is hidden.
        if (playbackInfo != null) {
            // enabled
            int samplingRate = playbackInfo.getInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.SAMPLINGRATE", -1);
            int originalSamplingRate = playbackInfo.getInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ORIGINAL_SAMPLINGRATE", -1);
            int inputFormat = playbackInfo.getInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.DISPLAYED_FORMAT", -1);
            int outputFormat = playbackInfo.getInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.OUTPUT_FORMAT", -1);

            // All four values must be present. A negative rate or a format equal to -1 sends the
            // method to the "---" branch, so partially filled info never produces a half-built
            // line.
            if (samplingRate >= 0 &&
                    originalSamplingRate >= 0 &&
                    inputFormat != -1 &&
                    outputFormat != -1) {

                // The leading space separates the rate from the format name when the two are
                // concatenated below.
                inputSamplingRateString = " " + PlayerCommon.getSamplingRateString(originalSamplingRate);
                outputSamplingRateString = " " + PlayerCommon.getSamplingRateString(samplingRate);
                outputFormatString = PlayerCommon.getOutputFormatString(outputFormat);

                String separator = " / ";
                // For MQA and MQA Studio, only the input sampling rate remains. The combined text
                // then becomes just " " + the original rate, and the MQA icon carries the format.
                if (inputFormat == AudioTrackInfo.DisplayedFormatTypeMqa ||
                        inputFormat == AudioTrackInfo.DisplayedFormatTypeMqaStudio) {

                    // In case of MQA or MQA Studio,
                    // the inputs and the output does not displayed.
                    inputFormatString = "";
                    outputFormatString = "";
                    outputSamplingRateString = "";
                    separator = "";
                    rviews.setViewVisibility(R.id.image_view_mqa_icon, View.VISIBLE);
                } else {
                    inputFormatString = PlayerCommon.getDisplayedFormatString(inputFormat);
                    rviews.setViewVisibility(R.id.image_view_mqa_icon, View.GONE);
                }

                // For example, with MQA, every part except inputSamplingRateString is empty, so
                // the result is the leading space plus the original rate string.
                inputFormatAndOutputFormatString = inputFormatString + inputSamplingRateString +
                        separator +
                        outputFormatString + outputSamplingRateString;
            } else {
                // disabled
                inputFormatString = "---";
                inputSamplingRateString = "---";
                outputFormatString = "---";
                outputSamplingRateString = "---";
                inputFormatAndOutputFormatString = "--- --- / --- ---";
                rviews.setViewVisibility(R.id.image_view_mqa_icon, View.GONE);
            }
        } else {
            // With no Bundle, the MQA icon is hidden here, and the texts are cleared from the
            // empty defaults below.
            rviews.setViewVisibility(R.id.image_view_mqa_icon, View.GONE);
        }

        // All five text views are written on every path, so stale values from an earlier track are
        // always overwritten.
        rviews.setTextViewText(R.id.textView_inputFormat_and_outputFormat, inputFormatAndOutputFormatString);
        rviews.setTextViewText(R.id.textView_inputFormat, inputFormatString + inputSamplingRateString);
        // The sampling-rate strings go through Html.fromHtml, so any markup in them is rendered as
        // styled text, while the "---" placeholder shows as plain text.
        rviews.setTextViewText(R.id.textView_inputSamplingRate, Html.fromHtml(inputSamplingRateString));
        rviews.setTextViewText(R.id.textView_outputFormat, outputFormatString + outputSamplingRateString);
        rviews.setTextViewText(R.id.textView_outputSamplingRate, Html.fromHtml(outputSamplingRateString));
    }

    // refresh equalizer info on remote views.
    private void refreshEqualizerInfo(Context context, Bundle eqinfo, RemoteViews rviews) {
        // EQ_MODE comes from Bundle.getBoolean, which yields false when the key is absent. A
        // Bundle without equalizer keys, such as a playback Bundle, therefore shows the "off"
        // labels.
        debugLog(TAG, "refreshEqualizerInfo(Bundle)");

        // A null Bundle leaves both equalizer text views exactly as they were.
        if (eqinfo == null) {
            // do nothing.
        } else {
            boolean isEqSettingEnabled = eqinfo.getBoolean("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_MODE");
            if (isEqSettingEnabled) {
                String eqSettingName = eqinfo.getString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_NAME", "");
                int eqSettingType = eqinfo.getInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EQ_TYPE", -1);

                // A negative type or an empty name means the data is incomplete. The method
                // returns without writing, so the previous labels stay visible.
                if (eqSettingType < 0 || "".equals(eqSettingName)) {
                    // fail to update equalizer info.
                    return;
                }

                String eqSettingTypeStr = "";
                // Type 3 shows the featured label and type 2 the preset label, both with the given
                // name. Type 1 shows the preset label with the name replaced by the custom string.
                // Any other non-negative type shows an empty type label next to the given name.
                if (eqSettingType == 3) {
                    eqSettingTypeStr = context.getString(R.string.str_eq_featured);
                } else if (eqSettingType == 2) {
                    eqSettingTypeStr = context.getString(R.string.str_eq_preset);
                } else if (eqSettingType == 1) {
                    eqSettingTypeStr = context.getString(R.string.str_eq_preset);
                    eqSettingName = context.getString(R.string.str_eq_custom);
                }

                rviews.setTextViewText(R.id.textView_equalizerType, eqSettingTypeStr);
                rviews.setTextViewText(R.id.textView_equalizerName, eqSettingName);
            } else {
                rviews.setTextViewText(R.id.textView_equalizerType, context.getString(R.string.str_eq_preset_off_type));
                rviews.setTextViewText(R.id.textView_equalizerName, context.getString(R.string.str_eq_preset_off));
            }
        }
    }

    /**
     * Sets only the MQA type badge. The separate MQA icon is handled in refreshAudioTrackInfo.
     */
    private void refreshMqaTypeIcon(
            Context context,
            Bundle playbackInfo,
            RemoteViews rviews) {

        if (rviews == null) {
            // unexpected situation.
            return;
        }

        // A missing Bundle and any displayed format other than the two MQA types both hide the
        // badge. A -1 default from a missing key therefore also hides it.
        if (playbackInfo == null) {
            // disabled
            rviews.setViewVisibility(R.id.image_view_mqa_type_icon, View.GONE);
        } else {
            int displayedFormat = playbackInfo.getInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.DISPLAYED_FORMAT", -1);
            if (displayedFormat == AudioTrackInfo.DisplayedFormatTypeMqa) {
                rviews.setViewVisibility(R.id.image_view_mqa_type_icon, View.VISIBLE);
                rviews.setImageViewResource(R.id.image_view_mqa_type_icon, R.drawable.hfp15_onk_p_090); // mqa only.
            } else if (displayedFormat == AudioTrackInfo.DisplayedFormatTypeMqaStudio) {
                rviews.setViewVisibility(R.id.image_view_mqa_type_icon, View.VISIBLE);
                rviews.setImageViewResource(R.id.image_view_mqa_type_icon, R.drawable.hfp15_onk_p_089); // mqa-studio.
            } else {
                rviews.setViewVisibility(R.id.image_view_mqa_type_icon, View.GONE);
            }
        }
    }

    /**
     * Writes the title, album and artist texts, and loads the album art from the cache for the
     * item held in MusicPlayerIntentService.item. The Bundle supplies only the texts, while the
     * artwork source is the static item.
     */
    private void refreshMusicInfo(
            final Context context,
            Bundle playbackMusicInfo,
            RemoteViews rviews) {

        //==========================================
        // debugMethod.
        //==========================================

        {
            debugLog(TAG, "refreshMusicInfo");
        }

        //------------------------------------------
        // PickUp info.
        //------------------------------------------

        String title = "";
        String albumTitle = "";
        String artistName = "";
        // This is read once up front, so both artwork lookups below use the same item even if the
        // static field changes in the meantime.
        MediaItem albumArtworkHolder = MusicPlayerIntentService.item;
        if (playbackMusicInfo != null) {
            title = playbackMusicInfo.getString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.TITLE", "");
            albumTitle = playbackMusicInfo.getString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ALBUM_TITLE", "");
            artistName = playbackMusicInfo.getString("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ARTIST_NAME", "");
        }

        //------------------------------------------
        // Refresh MusicInfo.
        //------------------------------------------

        Bitmap cachedBitmap = null;
        Bitmap cachedBitmapLargeSize = null;
        // When all three texts are empty, no artwork is fetched, so both bitmaps stay null and the
        // image views are cleared below, unless the memory check picks the defaults.
        if (title.isEmpty() && albumTitle.isEmpty() && artistName.isEmpty()) {
            // 更新情報無し
        } else {
            // Size index 0 is requested for the small thumbnail, used by every layout.
            cachedBitmap = AlbumArtCacheManager.getCopyArtWork(context, albumArtworkHolder, 0); // get small art work bitmap
            // Only the two artwork layouts get the large background bitmap, so card layouts avoid
            // the extra copy.
            if(rviews.getLayoutId() == R.layout.appwidget_artwork_1 || rviews.getLayoutId() == R.layout.appwidget_artwork_2) {
                cachedBitmapLargeSize = AlbumArtCacheManager.getCopyArtWork(context, albumArtworkHolder, 2); // get large art work bitmap
            }
        }

        rviews.setTextViewText(R.id.textView_contentTitle, title);
        rviews.setTextViewText(R.id.textView_albumTitle, albumTitle);
        rviews.setTextViewText(R.id.textView_artistName, artistName);

        // The combined byte count of both bitmaps is checked before they are attached. For
        // example, a 300x300 bitmap at 4 bytes per pixel counts 360000 bytes.
        int refreshBitmapByteSize =
                (cachedBitmap != null? cachedBitmap.getByteCount() : 0) +
                (cachedBitmapLargeSize != null? cachedBitmapLargeSize.getByteCount() : 0);

        // If the base check reports the limit exceeded, bundled drawables replace both bitmaps so
        // the views stay valid.
        if (isExceededBitmapMemoryUsage(context, refreshBitmapByteSize)) {
            rviews.setImageViewResource(R.id.imageView_albumArt, R.drawable.default_art_work_small);
            rviews.setImageViewResource(R.id.imageview_background_albumArt, R.drawable.default_art_work_large);
        }else {
            rviews.setImageViewBitmap(R.id.imageView_albumArt, cachedBitmap);
            rviews.setImageViewBitmap(R.id.imageview_background_albumArt, cachedBitmapLargeSize);
        }
    }

    /**
     * Card 1 rule: the skip-back button appears only when the min width is above 187 dp.
     */
    private void updateAppWidgetForMinWidth1(
            RemoteViews rviews,
            int minW) {

        if (CARD_TYPE_1_MIN_WIDTH < minW) {
            rviews.setViewVisibility(R.id.imageButton_skipBack, View.VISIBLE);
        } else {
            rviews.setViewVisibility(R.id.imageButton_skipBack, View.GONE);
        }
    }

    /**
     * Card 2 and artwork 2 rule: shuffle and repeat appear together only above 273 dp.
     */
    private void updateAppWidgetForMinWidth2(
            RemoteViews rviews,
            int minW) {

        if (CARD_TYPE_2_MIN_WIDTH < minW) {
            rviews.setViewVisibility(R.id.imageButton_shuffle, View.VISIBLE);
            rviews.setViewVisibility(R.id.imageButton_repeat, View.VISIBLE);
        } else {
            rviews.setViewVisibility(R.id.imageButton_shuffle, View.GONE);
            rviews.setViewVisibility(R.id.imageButton_repeat, View.GONE);
        }
    }

    /**
     * Artwork 1 rule: both skip buttons appear together only above 129 dp.
     */
    private void updateAppWidgetForMinWidth3(
            RemoteViews rviews,
            int minW) {

        if (ARTWORK_TYPE_1_MIN_WIDTH < minW) {
            rviews.setViewVisibility(R.id.imageButton_skipBack, View.VISIBLE);
            rviews.setViewVisibility(R.id.imageButton_skip, View.VISIBLE);
        } else {
            rviews.setViewVisibility(R.id.imageButton_skipBack, View.GONE);
            rviews.setViewVisibility(R.id.imageButton_skip, View.GONE);
        }
    }

    /**
     * option must be non-null. It supplies the host's reported min width, which is routed to the
     * rule for the current layout.
     */
    private void updateAppWidgetWithAppWidgetOptions(RemoteViews rviews, Bundle option) {
        int initialLayout = rviews.getLayoutId();
        // A missing width key reads as 0, which is below every threshold, so all width-dependent
        // buttons are hidden.
        int minWidth = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        // Layouts not listed here keep whatever visibility their XML and earlier calls set.
        switch (initialLayout) {
            case R.layout.appwidget_card_1:
                updateAppWidgetForMinWidth1(rviews, minWidth);
                break;
            case R.layout.appwidget_card_2:
                updateAppWidgetForMinWidth2(rviews, minWidth);
                break;
            case R.layout.appwidget_artwork_1:
                updateAppWidgetForMinWidth3(rviews, minWidth);
                break;
            case R.layout.appwidget_artwork_2:
                updateAppWidgetForMinWidth2(rviews, minWidth);
                break;
        }
    }

    /**
     * Fills the views from a playback Bundle instead of the service. Missing keys fall back to
     * shuffle off, repeat 0 and playback state 0, which give the off, off and play drawables.
     */
    private void updateWidgetInfo(Context context, RemoteViews rviews, Bundle playbackInfo) {
        // The tap intent here is built from the playback Bundle itself, whereas initControls uses
        // the player's active activity.
        rviews.setOnClickPendingIntent(R.id.widget_content, getWidgetTapPendingIntent(context, playbackInfo));

        // The same Bundle is also handed to refreshEqualizerInfo below. The equalizer labels
        // therefore come from whatever EQ keys that Bundle carries, and show "off" when EQ_MODE is
        // absent.
        refreshMusicInfo(context, playbackInfo, rviews); // include album artwork image.
        refreshAudioTrackInfo(context, playbackInfo, rviews);
        refreshMqaTypeIcon(context, playbackInfo, rviews);

        // refresh equalizer info
        refreshEqualizerInfo(context, playbackInfo, rviews);

        // randam mode.
        {
            int initialLayout = rviews.getLayoutId();
            // A null Bundle means shuffle off. The click intent is built from the displayed mode
            // so the next tap toggles from it.
            boolean lastRandamMode = (playbackInfo != null) ?
                    playbackInfo.getBoolean("com.obmelio.ru.musicplayer.MusicPlayerService.extra.SHUFFLE", false) : false;
            rviews.setImageViewResource(R.id.imageButton_shuffle, getShuffleResource(lastRandamMode, initialLayout));
            rviews.setOnClickPendingIntent(R.id.imageButton_shuffle, getShufflePendingIntent(context, lastRandamMode));
        }

        // repeat mode
        {
            int initialLayout = rviews.getLayoutId();
            // A null Bundle or a missing key means repeat mode 0, which shows the repeat-off
            // drawable.
            int lastRepeateMode = (playbackInfo != null) ?
                    playbackInfo.getInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.REPEAT", 0) : 0;
            rviews.setImageViewResource(R.id.imageButton_repeat, getRepeatResource(lastRepeateMode, initialLayout));
            rviews.setOnClickPendingIntent(R.id.imageButton_repeat, getRepeatPendingIntent(context, lastRepeateMode));
        }

        // ToggleButton
        {
            int initialLayout = rviews.getLayoutId();
            // State 0 is not 1, so a missing Bundle or key shows the play drawable.
            int playbackState = (playbackInfo != null)?
                    playbackInfo.getInt("com.obmelio.ru.musicplayer.MusicPlayerService.extra.PLAYBACK_STATE", 0) : 0;
            rviews.setImageViewResource(R.id.imageButton_play, getPlayToggleResource(playbackState, initialLayout));
            rviews.setOnClickPendingIntent(R.id.imageButton_play, getPlayTogglePendingIntent(context));
        }

        // Skip intents carry no state, so they are simply rewired on each full refresh.
        rviews.setOnClickPendingIntent(R.id.imageButton_skip, getSkipPendingIntent(context));
        rviews.setOnClickPendingIntent(R.id.imageButton_skipBack, getSkipBackPendingIntent(context));
    }

//-----------------------------------------------------
// overrides
//-----------------------------------------------------

    @Override
    protected Class<?> getComponentClass() {
        // Used by isSupportedAppWidgetSize to build the ComponentName whose widget ids are
        // queried.
        return MusicPlayerWidgetProvider.class;
    }

    /**
     * Only two layouts come out of this method: artwork 2 when the height check passes, and card 1
     * otherwise, including when no widget of this provider exists yet.
     */
    @Override
    protected int getLayoutIDBy(Context context, Bundle configrations) {
        // return initialLayout id correspond to configrations set by widget host.
        if (isSupportedAppWidgetSize(context, configrations)) {
            return R.layout.appwidget_artwork_2;
        } else {
            return R.layout.appwidget_card_1;
        }
    }

    /**
     * Decides whether the host's height allows the taller layout. The provider's minResizeHeight
     * is compared with the host-reported min and max height options, both in dp.
     */
    protected final boolean isSupportedAppWidgetSize(Context context, Bundle option) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName compoName = new ComponentName(context, getComponentClass());
        // With no placed widgets there is no provider info to compare against, so the method
        // answers false.
        final int[] existAppWidgetIds = appWidgetManager.getAppWidgetIds(compoName);
        if (existAppWidgetIds.length <= 0) {
            String message = "could not visible widget of " + compoName + ".";
            nolog.log();
            return false;
        }
        // The provider info is read from the first existing id. Every instance of this component
        // shares the same provider info.
        final AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(existAppWidgetIds[0]);
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // minResizeHeight is in pixels and is converted to dp, then truncated by the cast. For
        // example, 220 px at density 2.0 gives 110 dp.
        final int residentWidgetMinHeightDp = (int)(appWidgetProviderInfo.minResizeHeight/dm.density);
        // A missing height key reads as 0, which satisfies the <= test below.
        final int widgetMinHeightDp = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        final int widgetMaxHeightDp = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // display cannot show initial layout.
        if (widgetMinHeightDp <= residentWidgetMinHeightDp &&
                widgetMaxHeightDp <= residentWidgetMinHeightDp) {
            // Both heights must be at or below the resize minimum to fail. With a resize minimum
            // of 110, min 100 with max 110 fails, while min 100 with max 180 passes.
            debugLog(TAG, "cannot show initialLayout.");
            return false;
        }

        // display can show initial layout.
        debugLog(TAG, "can show initialLayout.");
        // Passing means at least one of the two reported heights exceeds the resize minimum.
        return true;
    }

    /**
     * After the base class handles the change, rebuilds this widget's views from the player,
     * applies the new width rules and pushes the update for this id only.
     */
    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions) {

        debugLog(TAG, "onAppWidgetOptionsChanged : " + newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // The views come from the base class for this id. Content is filled first, and the width
        // rules are applied second from newOptions.
        RemoteViews rviews = getRemoteViews(context, appWidgetId);
        initControls(context, rviews);
        // Applied after initControls so the visibility comes from the new width.
        updateAppWidgetWithAppWidgetOptions(rviews, newOptions);
        debugOptions(newOptions);
        updateAppWidget(context, appWidgetId, rviews);
    }

    /**
     * Re-runs the full player-driven fill through the base class's updateRemoteViews. The width
     * rules are not applied here.
     */
    @Deprecated
    @Override
    protected void onConfigrationChanged(final Context context) {
        // Captures the final context so the anonymous op can call initControls later.
        final IRefreshRemoteViews op = new IRefreshRemoteViews() {
            @Override
            public void refresh(RemoteViews rviews) {
                initControls(context, rviews);
            }
        };

        updateRemoteViews(context, op);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        debugLog(TAG, "onDeleted");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        debugLog(TAG, "onDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        debugLog(TAG, "onEnabled");
        super.onEnabled(context);
    }

    /**
     * Rewrites only the two equalizer labels through the base class's updateRemoteViews, using the
     * given equalizer Bundle.
     */
    @Deprecated
    @Override
    protected void onEqualizerModeChanged(final Context context, final Bundle equalizerInfo) {
        final IRefreshRemoteViews op = new IRefreshRemoteViews() {
            @Override
            public void refresh(RemoteViews rviews) {
                refreshEqualizerInfo(context, equalizerInfo, rviews);
            }
        };

        updateRemoteViews(context, op);
    }

    /**
     * The main refresh path. The Ex variant hands the op a second Bundle, which is used as the
     * widget options, so content and width rules are reapplied together.
     */
    @Override
    public void onPlaybackInfoChanged(final Context context, final Bundle playbackInfo) {
        final IRefreshRemoteViewsEx op = new IRefreshRemoteViewsEx() {
            @Override
            public void refresh(RemoteViews rviews, Bundle options) {
                updateWidgetInfo(context, rviews, playbackInfo);
                // Runs after updateWidgetInfo so the width rules come after the content fill.
                updateAppWidgetWithAppWidgetOptions(rviews, options);
            }
        };

        updateRemoteViewsEx(context, op);
    }

    /**
     * Updates only the play button image and intent. getPlayToggleResource picks the drawable from
     * the given state and the layout id.
     */
    @Deprecated
    @Override
    protected void onPlaybackStateChanged(final Context context, final int playbackState, Bundle supportLog) {
        final IRefreshRemoteViews op = new IRefreshRemoteViews() {
            @Override
            public void refresh(RemoteViews rviews) {
                rviews.setImageViewResource(
                        R.id.imageButton_play,
                        getPlayToggleResource(playbackState, rviews.getLayoutId()));
                rviews.setOnClickPendingIntent(R.id.imageButton_play, getPlayTogglePendingIntent(context));
            }
        };

        updateRemoteViews(context, op);
    }

    /**
     * Updates only the repeat button image and its intent for the given mode.
     */
    @Deprecated
    @Override
    protected void onRepeatModeChagned(final Context context, final int repeatMode, Bundle supportLog) {
        final IRefreshRemoteViews op = new IRefreshRemoteViews() {
            @Override
            public void refresh(RemoteViews rviews) {
                rviews.setImageViewResource(R.id.imageButton_repeat, getRepeatResource(repeatMode, rviews.getLayoutId()));
                rviews.setOnClickPendingIntent(R.id.imageButton_repeat, getRepeatPendingIntent(context, repeatMode));
            }
        };

        updateRemoteViews(context, op);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        debugLog(TAG, "onRestored(" + Arrays.toString(oldWidgetIds) + "," + Arrays.toString(newWidgetIds) + ")");
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Updates only the shuffle button image and its intent for the given mode.
     */
    @Deprecated
    @Override
    protected void onShuffleModeChanged(final Context context, final boolean mode, Bundle supportLog) {
        final IRefreshRemoteViews op = new IRefreshRemoteViews() {
            @Override
            public void refresh(RemoteViews rviews) {
                rviews.setImageViewResource(R.id.imageButton_shuffle, getShuffleResource(mode, rviews.getLayoutId()));
                rviews.setOnClickPendingIntent(R.id.imageButton_shuffle, getShufflePendingIntent(context, mode));
            }
        };

        updateRemoteViews(context, op);
    }

    /**
     * Refreshes the track text, art and format lines. The MQA type badge and equalizer labels are
     * left as they were.
     */
    @Deprecated
    @Override
    protected void onTrackChanged(final Context context, final Bundle musicInfo) {
        final IRefreshRemoteViews op = new IRefreshRemoteViews() {
            @Override
            public void refresh(RemoteViews rviews) {
                refreshMusicInfo(context, musicInfo, rviews);
                refreshAudioTrackInfo(context, musicInfo, rviews);

                // Skip intents are rewired with the new track info, because they carry no state of
                // their own.
                rviews.setOnClickPendingIntent(R.id.imageButton_skip, getSkipPendingIntent(context));
                rviews.setOnClickPendingIntent(R.id.imageButton_skipBack, getSkipBackPendingIntent(context));
            }
        };

        updateRemoteViews(context, op);
    }

    /**
     * For each id, the views are rebuilt from the player, the id's current options set the width
     * rules, and that id is updated. Each widget therefore gets rules for its own size.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        {
            debugLog(TAG, "onUpdate");
        }

        // The base class runs first, and this loop then writes each widget id's views.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // do update remote views.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews rviews = getRemoteViews(context, appWidgetId);
            initControls(context, rviews);
            // The options are fetched per id from AppWidgetManager, so each instance uses its own
            // reported width.
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateAppWidgetWithAppWidgetOptions(rviews, appWidgetOptions);
            updateAppWidget(context, appWidgetId, rviews);
        }
    }
}
