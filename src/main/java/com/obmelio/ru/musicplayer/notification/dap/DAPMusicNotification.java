/*
 * Builds and refreshes a media-player notification from two RemoteViews: a compact view from a
 * layout id supplied by the caller, and an expanded view that always uses custom_notification.
 * Both views are filled with the current track, artwork, shuffle, repeat and play state. The
 * expanded view also shows equalizer, sample-rate, format and MQA details. Every button sends an
 * Intent to the class returned by MusicPlayerServiceFactory.getServiceClass(). Tapping the body
 * opens the activity recorded by onForegroundActivityChanged, or the package launch intent if none
 * is recorded. One onCreate builds a new Notification through a builder; the other puts fresh
 * views into an existing one.
 */
package com.obmelio.ru.musicplayer.notification.dap;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.obmelio.AudioTrackInfo;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.BuildConfig;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtCacheManager;
import com.obmelio.ru.musicplayer.configuration.Actions;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.notification.AbsMusicPlayerNotification;
import com.obmelio.ru.musicplayer.service.MusicPlayerServiceFactory;
import com.obmelio.ru.musicplayer.util.ArtWorkConstants;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

/**
 * Each build or refresh creates new RemoteViews, so any visibility or text not set here falls back
 * to what the layout XML declares.
 */
public final class DAPMusicNotification extends AbsMusicPlayerNotification {
    private static final String TAG = "DAPMusicNotification";
    /**
     * Every service PendingIntent in this class shares request code 1, so the platform tells them
     * apart only by the Intent's action and component, never by its extras.
     */
    private static final int REQUET_CODE_NOTIFICATION = 1;
    private static final String SAMPLE_RATE_STRING_FORMAT = "<b>%s</b>%s";

    /**
     * Layout for the compact view; the expanded view always uses R.layout.custom_notification.
     */
    private final int mLayoutId;
    /**
     * Content intent for the current foreground activity, set by onForegroundActivityChanged and
     * cleared when that activity is null; getContentPendingIntent prefers it over the launch
     * intent.
     */
    private PendingIntent mPendingIntent;

    public DAPMusicNotification(Context context, int layoutId) {
        super(context);
        mLayoutId = layoutId;
    }

    /**
     * Returns the cached foreground-activity intent when one exists; otherwise builds a fresh one
     * from the package launch intent on each call, without caching it.
     */
    private PendingIntent getContentPendingIntent() {
        if (mPendingIntent != null) {
            return mPendingIntent;
        }

        final Intent intent = getContext()
                .getPackageManager()
                .getLaunchIntentForPackage(getContext().getPackageName());

        // getLaunchIntentForPackage returns null when the package has no launcher activity;
        // callers then leave the content intent unset.
        if (intent != null) {
            // FLAG_ACTIVITY_RESET_TASK_IF_NEEDED brings an existing task to the front in a reset
            // state instead of stacking a new launch on top of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            return PendingIntent.getActivity(
                    getContext(), 0, intent, 0);
        }

        return null;
    }

    private int getCustomSkipBackResource() {
        return R.drawable.ic_custom_notification_skipBack;
    }

    private int getCustomSkipResource() {
        return R.drawable.ic_custom_notification_skip;
    }

    /**
     * Maps a playback state to an expanded-view drawable: 1 gives the pause icon, 0 and 2 give the
     * play icon, and any other value gives 0.
     */
    private int getCustomToggleResource(final int state) {
        if (state == 2) {
            return R.drawable.ic_custom_notification_play;
        } else if (state == 1) {
            return R.drawable.ic_custom_notification_pause;
        } else if (state == 0) {
            return R.drawable.ic_custom_notification_play;
        }

        return 0;
    }

    /**
     * Builds the ACTION_REMOVE_NOTIFICTION service intent with flags 0; the same PendingIntent is
     * used for swipe-dismiss and for the remove button.
     */
    private PendingIntent getDeleteIntent() {
        Intent intent = new Intent(getContext(), MusicPlayerServiceFactory.getServiceClass());
        intent.setAction(Actions.ACTION_REMOVE_NOTIFICTION);

        PendingIntent pendingIntent = getPendingIntentService(
                getContext(),
                REQUET_CODE_NOTIFICATION,
                intent,
                0);

        return pendingIntent;
    }

    /**
     * Shows or hides the remove button in both views and points it at the service's remove action,
     * then returns that same PendingIntent for use as the notification's delete intent. It returns
     * null without touching either view if one of them is missing.
     */
    private PendingIntent getDeletePendingIntent(RemoteViews fullView, RemoteViews customView) {
        if (fullView == null || customView == null) {
            return null;
        }

        PendingIntent pendingIntent = getDeleteIntent();

        // INVISIBLE rather than GONE keeps the button's space in the layout, so the other controls
        // do not shift between API levels.
        final int visibility = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ? View.INVISIBLE
                : View.VISIBLE;

        // The remove button is hidden on Lollipop and later
        fullView.setViewVisibility(R.id.image_button_notification_remove, visibility);
        customView.setViewVisibility(R.id.image_button_notification_remove, visibility);

        // Tapping the remove button and swiping the notification away both deliver the same
        // ACTION_REMOVE_NOTIFICTION intent to the service.
        fullView.setOnClickPendingIntent(R.id.image_button_notification_remove, pendingIntent);
        customView.setOnClickPendingIntent(R.id.image_button_notification_remove, pendingIntent);

        return pendingIntent;
    }

    /**
     * The intent only carries ACTION_PLAY_TOGGLE; the service decides whether to play or pause, so
     * the same PendingIntent works in either state.
     */
    private PendingIntent getPlayBackStatePendingIntent(Context context, final int state) {
        Intent intent = new Intent(Actions.ACTION_PLAY_TOGGLE);
        intent.setClass(context, MusicPlayerServiceFactory.getServiceClass());
        // These extra keys are read by the service, so the literal strings must be kept exactly as
        // written.
        intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 1);
        intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ACTION_FROM", 0);

        // FLAG_UPDATE_CURRENT is requested because request codes are shared; an existing equal
        // PendingIntent then has its extras replaced instead of keeping stale ones.
        return getPendingIntentService(
                context,
                REQUET_CODE_NOTIFICATION,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The Intent carries the mode to switch to, not the current one. For example, repeat 1 sends
     * 2, and 2 or any unexpected value sends 0.
     */
    private PendingIntent getRepeatPendingIntent(Context context, final int repeat) {
        Intent intent = new Intent(Actions.ACTION_REPEAT);
        intent.setClass(context, MusicPlayerServiceFactory.getServiceClass());

        // cycle the repeat mode: off -> one -> all -> off
        int nextRepeat;
        if (repeat == 0) {
            nextRepeat = 1;
        } else if (repeat == 1) {
            nextRepeat = 2;
        } else {
            nextRepeat = 0;
        }
        // The service reads this extra to set the new mode. Because request code 1 is shared, the
        // rebuilt PendingIntent must replace the old extras, which is why FLAG_UPDATE_CURRENT is
        // passed below.
        intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.REPEAT", nextRepeat);
        intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ACTION_FROM", 0);

        return getPendingIntentService(
                context,
                REQUET_CODE_NOTIFICATION,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Matches the cycle in getRepeatPendingIntent: 0 gives the off icon, 1 the repeat-one icon, 2
     * the repeat-all icon, and any other value gives 0.
     */
    private int getRepeatResource(final int repeat) {
        if (repeat == 1) {
            return R.drawable.ic_notification_repeat_one;
        } else if (repeat == 2) {
            return R.drawable.ic_notification_repeat_all;
        } else if (repeat == 0) {
            return R.drawable.ic_notification_repeat_off;
        }

        return 0;
    }

    /**
     * Like repeat, shuffle sends the requested new value.
     */
    private PendingIntent getShufflePendingIntent(Context context, final boolean shuffle) {
        Intent intent = new Intent(Actions.ACTION_SHUFFLE);
        intent.setClass(context, MusicPlayerServiceFactory.getServiceClass());
        // The value is negated, so tapping while shuffle is on sends false, and tapping while it
        // is off sends true.
        intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.SHUFFLE", !shuffle);
        intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ACTION_FROM", 0);

        return getPendingIntentService(
                context,
                REQUET_CODE_NOTIFICATION,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The icon shows the current shuffle state, while the click intent set next to it requests the
     * opposite state.
     */
    private int getShuffleResource(final boolean isShuffleOn) {
        if (isShuffleOn) {
            return R.drawable.ic_notification_shuffle_on;
        } else {
            return R.drawable.ic_notification_shuffle_off;
        }
    }

    /**
     * Sends the same sender and action-from extras as the play toggle, under ACTION_SKIP_BACK.
     */
    private PendingIntent getSkipBackPendingIntent(Context context) {
        Intent intent = new Intent(Actions.ACTION_SKIP_BACK);
        intent.setClass(context, MusicPlayerServiceFactory.getServiceClass());
        intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 1);
        intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ACTION_FROM", 0);

        return getPendingIntentService(
                context,
                REQUET_CODE_NOTIFICATION,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private int getSkipBackResource() {
        return R.drawable.ic_notification_skipBack;
    }

    /**
     * Same as getSkipBackPendingIntent but with ACTION_SKIP; the two actions differ, so the two
     * PendingIntents stay separate even though both use request code 1.
     */
    private PendingIntent getSkipPendingIntent(Context context) {
        Intent intent = new Intent(Actions.ACTION_SKIP);
        intent.setClass(context, MusicPlayerServiceFactory.getServiceClass());
        intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 1);
        intent.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ACTION_FROM", 0);

        return getPendingIntentService(
                context,
                REQUET_CODE_NOTIFICATION,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private int getSkipResource() {
        return R.drawable.ic_notification_skip;
    }

    /**
     * Compact-view counterpart of getCustomToggleResource, with the same mapping: 1 gives pause, 0
     * and 2 give play, anything else gives 0.
     */
    private int getToggleResource(final int state) {
        if (state == 2) {
            return R.drawable.ic_notification_play;
        } else if (state == 1) {
            return R.drawable.ic_notification_pause;
        } else if (state == 0) {
            return R.drawable.ic_notification_play;
        }

        return 0;
    }

    /**
     * Fills the compact view. A null player returns early and leaves the layout defaults, so the
     * buttons have no click intents.
     */
    private void initContentView(RemoteViews remoteViews, MusicPlayer mp) {
        if (mp == null) {
            return;
        }

        // Each refresh sets both the icon and the click intent, so the icon and the intent it
        // sends are always built from the same player value.
        refreshToggleButton(remoteViews, mp.getPlaybackState());
        refreshShuffleButton(remoteViews, mp.getShuffleMode());
        refreshRepeatButton(remoteViews, mp.getRepeatMode());
        refreshTrackInfo(remoteViews, mp);
        setupSkipButton(remoteViews);
        setupSkipBackButton(remoteViews);
    }

    /**
     * Fills the expanded view with the same controls as the compact view, plus equalizer and
     * audio-format rows. Unlike initContentView, it does not check for a null player, so mp must
     * be non-null here.
     */
    private void initCustomView(
            RemoteViews customView,
            MusicPlayer mp,
            EQSettingManager eqMgr) {

        if (customView == null) {
            return;
        }

        // The play, skip and skip-back buttons use the custom drawables; shuffle and repeat share
        // the compact-view drawables and view ids.
        refreshTrackInfo(customView, mp);
        refreshShuffleButton(customView, mp.getShuffleMode());
        refreshRepeatButton(customView, mp.getRepeatMode());
        refreshCustomToggleButton(customView, mp.getPlaybackState());
        setupCustomSkipButton(customView);
        setupCustomSkipBackButton(customView);
        // refreshEqualizerInfo reads eqMgr only when the player's equalizer mode is on, so eqMgr
        // must then be non-null.
        refreshEqualizerInfo(getContext(), eqMgr, customView, mp);
        refreshAudioTorackInfo(customView, mp);
        refreshMqaTypeIcon(customView, mp);
    }

    /**
     * Fills the input and output format and sample-rate text views from the player's latest
     * AudioTrackInfo. Invalid or missing data leaves every text empty.
     */
    private void refreshAudioTorackInfo(RemoteViews customView, MusicPlayer mp) {
        // These defaults stay empty unless every track value is valid, so the views are cleared
        // rather than left showing old values.
        String inputFormatText = "";
        String inputSamplingText = "";
        String outputFormatText = "";
        String outputSamplingText = "";
        String dividerText = "";
        final AudioTrackInfo audioTrackInfo = mp.getLatestAudioTrackInfo();

        // A null AudioTrackInfo is handled like invalid values: the MQA icon is hidden, the
        // input-format view is visible, and all texts are empty.
        if (audioTrackInfo != null) {
            final int samplingRate = audioTrackInfo.getSamplingRate();
            final int originalSamplingRate = audioTrackInfo.getOriginalSamplingRate();
            final int format = audioTrackInfo.getDisplayedFormat();
            final int outputFormat = audioTrackInfo.getOutputFormat();

            // A negative sample rate or a format of -1 marks the data as unusable. Only two
            // visibilities are set here; the output and divider views keep their layout defaults.
            if (samplingRate < 0
                    || originalSamplingRate < 0
                    || format == -1
                    || outputFormat == -1) {
                // The input-format view is made visible even though its text will be empty, so the
                // row keeps its layout.
                customView.setViewVisibility(R.id.image_view_notification_mqa_icon,
                                            View.GONE);
                customView.setViewVisibility(R.id.text_view_notification_inputFormat,
                                            View.VISIBLE);
            } else {
                // MQA formats show the MQA icon instead of the format texts
                if (format == AudioTrackInfo.DisplayedFormatTypeMqa
                        || format == AudioTrackInfo.DisplayedFormatTypeMqaStudio) {
                    // The input sample rate view is not hidden here, so an MQA track still shows
                    // its original rate next to the icon.
                    customView.setViewVisibility(R.id.image_view_notification_mqa_icon,
                            View.VISIBLE);
                    customView.setViewVisibility(R.id.text_view_notification_inputFormat,
                            View.GONE);
                    customView.setViewVisibility(R.id.text_view_notification_outputFormat,
                            View.GONE);
                    customView.setViewVisibility(R.id.text_view_notification_outputSamplingRate,
                            View.GONE);
                    customView.setViewVisibility(R.id.text_view_notification_inputOutput_divider,
                            View.GONE);
                } else {
                    customView.setViewVisibility(R.id.image_view_notification_mqa_icon,
                            View.GONE);
                    customView.setViewVisibility(R.id.text_view_notification_inputFormat,
                            View.VISIBLE);
                    customView.setViewVisibility(R.id.text_view_notification_outputFormat,
                            View.VISIBLE);
                    customView.setViewVisibility(R.id.text_view_notification_outputSamplingRate,
                            View.VISIBLE);
                    customView.setViewVisibility(R.id.text_view_notification_inputOutput_divider,
                            View.VISIBLE);
                }
                // The flavors are compared as plain strings against BuildConfig.FLAVOR, so
                // renaming a flavor silently switches it to the formatted branch.
                if (BuildConfig.FLAVOR.equals("obmelio")
                        || BuildConfig.FLAVOR.equals("hfplayer")) {
                    inputSamplingText = PlayerCommon.getSamplingRateString(originalSamplingRate);
                    outputSamplingText = PlayerCommon.getSamplingRateString(samplingRate);
                } else {
                    // SAMPLE_RATE_STRING_FORMAT has two placeholders; the first comes out bold
                    // once Html.fromHtml parses the result. The obmelio and hfplayer flavors get
                    // plain strings instead.
                    inputSamplingText
                            = PlayerCommon.getSamplingRateString(originalSamplingRate, SAMPLE_RATE_STRING_FORMAT);
                    outputSamplingText
                            = PlayerCommon.getSamplingRateString(samplingRate, SAMPLE_RATE_STRING_FORMAT);
                }
                // The trailing space separates each format from the sample-rate text that follows
                // it, and the divider separates the input pair from the output pair.
                inputFormatText = PlayerCommon.getDisplayedFormatString(format) + " ";
                outputFormatText = PlayerCommon.getOutputFormatString(outputFormat) + " ";
                dividerText = " / ";
            }
        } else {
            customView.setViewVisibility(R.id.image_view_notification_mqa_icon,
                                        View.GONE);
            customView.setViewVisibility(R.id.text_view_notification_inputFormat,
                                        View.VISIBLE);
        }

        // The texts are written after the branches, so every path sets all five views, to real
        // values or to empty strings.
        customView.setTextViewText(R.id.text_view_notification_inputFormat,
                                   inputFormatText);
        // Sample-rate strings always pass through Html.fromHtml, so the bold markup from
        // SAMPLE_RATE_STRING_FORMAT is rendered; plain or empty strings come out unchanged.
        customView.setTextViewText(R.id.text_view_notification_inputSamplingRate,
                                   Html.fromHtml(inputSamplingText));
        customView.setTextViewText(R.id.text_view_notification_outputFormat,
                                   outputFormatText);
        customView.setTextViewText(R.id.text_view_notification_outputSamplingRate,
                                   Html.fromHtml(outputSamplingText));
        customView.setTextViewText(R.id.text_view_notification_inputOutput_divider,
                                   dividerText);
    }

    /**
     * Expanded-view counterpart of refreshToggleButton, using the custom drawables and the custom
     * play button id.
     */
    private void refreshCustomToggleButton(RemoteViews customView, final int state) {
        if (customView == null) {
            return;
        }

        customView.setImageViewResource(
                R.id.image_button_custom_notification_play,
                getCustomToggleResource(state));

        // State 0 gets the play icon but no click intent. Since the view is new, the button then
        // has no action until a later refresh with another state.
        if (state != 0) {
            customView.setOnClickPendingIntent(
                    R.id.image_button_custom_notification_play,
                    getPlayBackStatePendingIntent(getContext(), state));
        }
    }

    /**
     * When the equalizer is on, the view shows its type and preset name and hides the off label.
     * When it is off, the result depends on the build flavor.
     */
    private void refreshEqualizerInfo(Context context, @NonNull EQSettingManager eqMgr, RemoteViews customView, MusicPlayer mp) {
        boolean equalizerMode = mp.getEqualizerMode();
        String equalizerType = "";
        String equalizerName = "";

        if (equalizerMode) {
            // The preset name is read before the type so that an empty name can stop the update
            // together with a negative type.
            equalizerName = eqMgr.getCurrentEqSetting().getPresetName();
            int mode = eqMgr.getCurrentEQType();

            // An early return here sets no text or visibility, so the view keeps the layout's
            // defaults for the equalizer rows.
            if (mode < 0 || "".equals(equalizerName)) {
                return;
            }

            // Type 3 shows the featured label and type 2 the preset label, both with the preset
            // name. Type 1 shows the preset label with the custom label in place of the name. Any
            // other non-negative type shows an empty type next to the preset name.
            if (mode == 3) {
                equalizerType = context.getString(R.string.str_eq_featured);
            } else if (mode == 2) {
                equalizerType = context.getString(R.string.str_eq_preset);
            } else if (mode == 1) {
                equalizerType = context.getString(R.string.str_eq_preset);
                equalizerName = context.getString(R.string.str_eq_custom);
            }

            customView.setTextViewText(
                    R.id.text_view_notification_equalizerType,
                    equalizerType);
            customView.setTextViewText(
                    R.id.text_view_notification_equalizerName,
                    equalizerName);
            // INVISIBLE hides the off label but keeps its space, so the type and name rows do not
            // move.
            customView.setViewVisibility(
                    R.id.text_view_notification_equalizerOff,
                    View.INVISIBLE);
            return;
        }

        // for the Obmelio and HFPlayer flavors
        if (BuildConfig.FLAVOR.equals("obmelio")
                || BuildConfig.FLAVOR.equals("hfplayer")) {
            // For these flavors the off state is written into the type and name rows, and the off
            // label's visibility is left at its layout default.
            customView.setTextViewText(
                    R.id.text_view_notification_equalizerType,
                    context.getString(R.string.str_eq_preset_off_type));
            customView.setTextViewText(
                    R.id.text_view_notification_equalizerName,
                    context.getString(R.string.str_eq_preset_off));
        } else {
            // For the other flavors both rows are emptied and the separate off label is shown
            // instead.
            customView.setTextViewText(
                    R.id.text_view_notification_equalizerType,
                    equalizerType);
            customView.setTextViewText(
                    R.id.text_view_notification_equalizerName,
                    equalizerName);
            customView.setViewVisibility(
                    R.id.text_view_notification_equalizerOff,
                    View.VISIBLE);
        }
    }

    /**
     * Shows a small badge that tells the two MQA formats apart. refreshAudioTorackInfo decides
     * whether the larger MQA icon replaces the format text.
     */
    private void refreshMqaTypeIcon(RemoteViews customView,
                               MusicPlayer mp) {

        // With no player, the badge is hidden and nothing else is read.
        if (mp == null) {
            customView.setViewVisibility(R.id.image_view_mqa_type_icon,
                                         View.GONE);
            return;
        }

        final AudioTrackInfo latestTrackInfo = mp.getLatestAudioTrackInfo();
        if (latestTrackInfo != null) {
            final int format = latestTrackInfo.getDisplayedFormat();
            // Plain MQA and MQA Studio each get their own drawable. Every other format, and a
            // missing track info, hides the badge with GONE so it takes no space.
            if (format == AudioTrackInfo.DisplayedFormatTypeMqa) {
                customView.setViewVisibility(R.id.image_view_notification_mqa_type_icon,
                                             View.VISIBLE);
                customView.setImageViewResource(R.id.image_view_notification_mqa_type_icon,
                                                R.drawable.ic_custom_notification_mqa_icon);
            } else if (format == AudioTrackInfo.DisplayedFormatTypeMqaStudio) {
                customView.setViewVisibility(R.id.image_view_notification_mqa_type_icon,
                                             View.VISIBLE);
                customView.setImageViewResource(R.id.image_view_notification_mqa_type_icon,
                                                R.drawable.ic_custom_notification_mqa_type_icon);
            } else {
                customView.setViewVisibility(R.id.image_view_notification_mqa_type_icon,
                                             View.GONE);
            }
        } else {
            customView.setViewVisibility(R.id.image_view_notification_mqa_type_icon,
                                         View.GONE);
        }
    }

    /**
     * Sets the repeat icon for the current mode and a click intent that asks the service for the
     * next mode in the cycle.
     */
    private void refreshRepeatButton(RemoteViews remoteViews, final int repeat) {
        if (remoteViews == null) {
            return;
        }

        remoteViews.setImageViewResource(
                R.id.image_button_notification_repeat,
                getRepeatResource(repeat));

        // This is rebuilt on every refresh; a stale PendingIntent would keep requesting the mode
        // that came after an old value.
        remoteViews.setOnClickPendingIntent(
                R.id.image_button_notification_repeat,
                getRepeatPendingIntent(getContext(), repeat));
    }

    /**
     * Sets the icon from the current shuffle state and a click intent that requests the opposite
     * state.
     */
    private void refreshShuffleButton(RemoteViews remoteViews, final boolean isShuffleOn) {
        if (remoteViews == null) {
            return;
        }

        remoteViews.setImageViewResource(
                R.id.image_button_notification_shuffle,
                getShuffleResource(isShuffleOn));
        remoteViews.setOnClickPendingIntent(
                R.id.image_button_notification_shuffle,
                getShufflePendingIntent(getContext(), isShuffleOn));
    }

    /**
     * Sets the play or pause icon for the current state and, unless the state is 0, a click intent
     * for the play toggle.
     */
    private void refreshToggleButton(RemoteViews remoteViews, final int state) {
        if (remoteViews == null) {
            return;
        }

        remoteViews.setImageViewResource(
                R.id.image_button_notification_play,
                getToggleResource(state));

        // With state 0, no click intent is set, so tapping the button does nothing until a later
        // refresh.
        if (state != 0) {
            remoteViews.setOnClickPendingIntent(
                    R.id.image_button_notification_play,
                    getPlayBackStatePendingIntent(getContext(), state));
        }
    }

    /**
     * Fills the title, album and artist texts and the artwork from PlayerCommon.getCurrentItem().
     * Without a current item, all three texts are empty.
     */
    private void refreshTrackInfo(RemoteViews remoteViews, MusicPlayer mp) {
        if (remoteViews == null) {
            return;
        }

        String titleText = "";
        String artistNameText = "";
        String albumNameText = "";
        Bitmap bitmap = null;

        // The item comes from PlayerCommon's current item, not from the player passed in.
        final MediaItem mi = PlayerCommon.getCurrentItem();
        if (mi != null) {
            // Commons.emptyToUnknown replaces an empty tag with a placeholder, so a track with
            // missing tags still shows text instead of a blank line.
            titleText = Commons.emptyToUnknown(
                    getContext(), mi.getString(MediaItemProperty.ContentTitle));
            artistNameText = Commons.emptyToUnknown(
                    getContext(), mi.getString(MediaItemProperty.Artist));
            albumNameText = Commons.emptyToUnknown(
                    getContext(), mi.getString(MediaItemProperty.Album));

            // Asks AlbumArtCacheManager for a copy of the artwork at the small size; the result
            // can be null, which is handled below.
            bitmap = AlbumArtCacheManager.getCopyArtWork(getContext(), mi, ArtWorkConstants.ART_WORK_SMALL_SIZE);
        }

        remoteViews.setTextViewText(R.id.text_view_notification_title, titleText);
        remoteViews.setTextViewText(R.id.text_view_notification_album_title, albumNameText);
        remoteViews.setTextViewText(R.id.text_view_notification_artist_name, artistNameText);

        // The bitmap's byte count, or 0 when there is no bitmap, is checked against the memory
        // limit before use. RemoteViews carry bitmaps to another process, so large ones must be
        // kept out.
        long result = 0;
        if (bitmap != null) {
            result = bitmap.getByteCount();
        }

        // When the limit is exceeded, the bundled small default artwork is used instead of the
        // bitmap.
        if ( ! isExceededBitmapMemoryUsage(getContext(), result)) {
            remoteViews.setImageViewBitmap(R.id.image_view_notification_art_work, bitmap);
        } else {
            remoteViews.setImageViewResource(R.id.image_view_notification_art_work, R.drawable.default_art_work_small);
        }
    }

    /**
     * Uses the custom skip-back drawable but the same view id and PendingIntent as the compact
     * view's skip-back button.
     */
    private void setupCustomSkipBackButton(RemoteViews customView) {
        if (customView == null) {
            return;
        }

        customView.setImageViewResource(
                R.id.image_button_notification_skipBack,
                getCustomSkipBackResource());
        customView.setOnClickPendingIntent(
                R.id.image_button_notification_skipBack,
                getSkipBackPendingIntent(getContext()));
    }

    /**
     * Uses the custom skip drawable but the same view id and PendingIntent as the compact view's
     * skip button.
     */
    private void setupCustomSkipButton(RemoteViews customView) {
        if (customView == null) {
            return;
        }

        customView.setImageViewResource(
                R.id.image_button_notification_skip,
                getCustomSkipResource());
        customView.setOnClickPendingIntent(
                R.id.image_button_notification_skip,
                getSkipPendingIntent(getContext()));
    }

    /**
     * Compact-view skip-back button; it has no state, so it only needs an icon and the
     * ACTION_SKIP_BACK intent.
     */
    private void setupSkipBackButton(RemoteViews remoteViews) {
        if (remoteViews == null) {
            return;
        }

        remoteViews.setImageViewResource(
                R.id.image_button_notification_skipBack,
                getSkipBackResource());
        remoteViews.setOnClickPendingIntent(
                R.id.image_button_notification_skipBack,
                getSkipBackPendingIntent(getContext()));
    }

    /**
     * Compact-view skip button; it has no state, so it only needs an icon and the ACTION_SKIP
     * intent.
     */
    private void setupSkipButton(RemoteViews remoteViews) {
        if (remoteViews == null) {
            return;
        }

        remoteViews.setImageViewResource(
                R.id.image_button_notification_skip,
                getSkipResource());
        remoteViews.setOnClickPendingIntent(
                R.id.image_button_notification_skip,
                getSkipPendingIntent(getContext()));
    }

    /**
     * Builds a new notification: the builder gets the small icon, the compact view and the content
     * and delete intents. The expanded view is attached to the built notification afterwards.
     */
    @Override
    protected Notification onCreate(
            @NonNull Notification.Builder builder,
            MusicPlayer mp,
            EQSettingManager eqMgr) {
        // New RemoteViews objects are created on every call, so no actions from a previous
        // notification carry over.
        final RemoteViews fullView = new RemoteViews(getContext().getPackageName(), mLayoutId);
        final RemoteViews customView = new RemoteViews(
                getContext().getPackageName(),
                R.layout.custom_notification);

        // The compact view is filled before builder.setContent, so the builder receives it fully
        // set up.
        initContentView(fullView, mp);

        // If the intent is null, no content intent is set, and tapping the notification body does
        // nothing.
        final PendingIntent pendingIntent = getContentPendingIntent();

        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContent(fullView);

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // This call also changes the remove button in both views, so it must run after both views
        // exist and before the notification is built and posted.
        final PendingIntent deletePendingIntent
                = getDeletePendingIntent(fullView, customView);

        if (deletePendingIntent != null) {
            builder.setDeleteIntent(deletePendingIntent);
        }

        // builder.setContent covers only the compact view, so the expanded view is assigned to the
        // built Notification directly.
        final Notification notification = builder.build();

        notification.bigContentView = customView;
        // initCustomView can run after the assignment because bigContentView holds a reference to
        // the same RemoteViews, so its later changes still reach the posted notification.
        initCustomView(customView, mp, eqMgr);

        return notification;
    }

    /**
     * Refreshes an existing notification in place by swapping in newly filled views and intents,
     * keeping its other fields, such as the small icon. With no existing notification, it falls
     * back to a full build.
     */
    @Override
    protected Notification onCreate(
            @NonNull Notification.Builder builder,
            MusicPlayer mp,
            EQSettingManager eqMgr,
            Notification notification) {

        // A null notification delegates to the builder-based onCreate; only that path uses the
        // builder.
        if (notification == null) {
            return onCreate(builder, mp, eqMgr);
        }

        // Both views are rebuilt from scratch instead of being changed in place, because
        // RemoteViews only build up a list of changes and never reset earlier ones.
        final RemoteViews fullView = new RemoteViews(getContext().getPackageName(), mLayoutId);
        final RemoteViews customView = new RemoteViews(
                getContext().getPackageName(),
                R.layout.custom_notification);

        initContentView(fullView, mp);
        // contentView is replaced directly, because no builder is used on this path.
        notification.contentView = fullView;

        initCustomView(customView, mp, eqMgr);
        notification.bigContentView = customView;

        final PendingIntent deletePendingIntent
                = getDeletePendingIntent(fullView, customView);

        // A null delete or content intent leaves the notification's existing one in place instead
        // of clearing it.
        if (deletePendingIntent != null) {
            notification.deleteIntent = deletePendingIntent;
        }

        // Reads the cached foreground-activity intent when there is one, so a refresh after
        // onForegroundActivityChanged sends taps to that activity.
        final PendingIntent pendingIntent = getContentPendingIntent();
        if (pendingIntent != null) {
            notification.contentIntent = pendingIntent;
        }

        return notification;
    }

    /**
     * Records which activity a tap on the notification body should bring back. A null activity
     * clears the record, and getContentPendingIntent then falls back to the launch intent.
     */
    @Override
    public void onForegroundActivityChanged(Activity activity) {
        // Clearing the field alone does not update a notification already posted; it keeps its old
        // content intent until it is rebuilt.
        if (activity == null) {
            mPendingIntent = null;
            return;
        }

        // An explicit component Intent reopens that activity class. FLAG_ACTIVITY_SINGLE_TOP
        // delivers the Intent to an instance already on top instead of creating a second one.
        final Intent intent = (new Intent())
                .setComponent(activity.getComponentName())
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Copying the action from the activity's own launch intent makes the relaunch look like
        // the original start to the activity.
        final Intent launchIntent = activity.getIntent();
        if (launchIntent != null) {
            intent.setAction(launchIntent.getAction());
        }

        // FLAG_CANCEL_CURRENT cancels any equal PendingIntent before creating a new one, so a
        // notification still holding the old intent loses it until the notification is rebuilt.
        mPendingIntent = PendingIntent.getActivity(
                getContext(),
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
