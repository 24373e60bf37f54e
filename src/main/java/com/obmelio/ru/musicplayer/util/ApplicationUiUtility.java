/*
 * Wraps an activity with shared music-player UI plumbing: the action-bar custom view (title,
 * album-art icon, back button), the navigation drawer (open, close, lock), a jacket-picture mask
 * colour, and forwarding of lifecycle calls. Instances come from getInstance or getInitInstance,
 * which choose this class or ProductUiUtility by the configured product brand. Build the instance
 * after the activity's layout is set, because the constructor looks up the slide-menu and drawer
 * views. The activity must call onActivityResume and onActivityPause in pairs, so the preference
 * listener stays registered only while the activity is resumed. Artwork refresh and the player
 * intent are hooks for subclasses; here they do nothing or return null.
 */
package com.obmelio.ru.musicplayer.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.MediaItemList;
import com.obmelio.MusicPlayer;
import com.obmelio.configuration.Configuration;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.IPlaylistPlayerAvailable;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.preference.SlideMenuSettingFragment;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;

import unnamed.nolog;

public class ApplicationUiUtility {

    static final private String TAG = "ApplicationUiUtility";

    /**
     * Optional helper that receives the activity lifecycle calls. It is null when built through
     * getInstance, so every forwarding method checks it first.
     */
    private AbsActivityUIUtility            mActivityUiUtility;
    protected final Activity                mActivity;
    /**
     * Holds the activity itself when it implements IPlaylistPlayerAvailable, otherwise null; it is
     * used to reach the current IPlaylistPlayer.
     */
    private final IPlaylistPlayerAvailable  mPlaylistListener;

    /**
     * Set by setMaskViewId. It names the view whose background is recoloured, and it is passed on
     * to the artwork hooks.
     */
    private int                     mMaskViewId;
    private int                     mJacketPictureOffMaskColor;
    private int                     mJacketPictureOnMaskColor;

    /**
     * Reacts only to the jacket-picture setting key and reapplies the mask colour. It is
     * registered in onActivityResume and removed in onActivityPause.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener
    = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            final String keyStr = mActivity.getString(R.string.key_setting_is_show_jacket_picture_v2);
            if (key.equals(keyStr)) {
                changeJacketPictureMaskColor();
            }
        }
    };

    protected ApplicationUiUtility(Activity activity) {
        this(activity, null);
    }

    /**
     * activityUiUtility may be null. A null activity is rejected, and the cast probe below decides
     * whether the activity can supply a player.
     */
    protected ApplicationUiUtility(Activity activity, AbsActivityUIUtility activityUiUtility) {

        if (activity == null) {
            throw new IllegalArgumentException("Activity object is null.");
        }

        mActivity = activity;

        IPlaylistPlayerAvailable playlistListener;
        // A failed cast is the normal case for activities without playback: the listener stays
        // null and the album-art click handler then does nothing.
        try {
            playlistListener = (IPlaylistPlayerAvailable) activity;
        } catch (ClassCastException e) {
            String msg = activity.toString() + "does not support nowplaying icon.";
            nolog.log();
            playlistListener = null;
        }
        mPlaylistListener = playlistListener;
        // initialize runs before mActivityUiUtility is assigned. It also calls the overridable
        // isLockClosedDrawerLayout before any subclass constructor body has run, so overrides must
        // not depend on subclass fields.
        initialize();
        mActivityUiUtility = activityUiUtility;
    }

    /**
     * Opens the player screen only when a player exists and its queue holds items, closing the
     * drawer first. The Intent comes from getPlayerActivityClass, which subclasses override.
     */
    private final View.OnClickListener mDefaultAlbumArtClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPlaylistListener == null) {
                nolog.log();
                return;
            }

            IPlaylistPlayer player =  mPlaylistListener.getPlaylistPlayer();

            if (player != null && !player.isCurrentQueueEmpty()) {
                closeDrawerLayout();
                Intent i = ApplicationUiUtility.this.getPlayerActivityClass();
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                mActivity.startActivity(i);
            }
        }
    };


    /**
     * Pops one fragment back-stack entry when the activity is a FragmentActivity and has one. The
     * activity is finished only when nothing was popped, or when it is not a FragmentActivity.
     */
    private final View.OnClickListener mBackIconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean isSuccess = true;
            if (mActivity instanceof FragmentActivity) {
                FragmentActivity act = (FragmentActivity)mActivity;
                FragmentManager mgr = act.getSupportFragmentManager();
                isSuccess = !(mgr.popBackStackImmediate());
            }
            if (isSuccess) {
                mActivity.finish();
            }
        }
    };

    /**
     * Inflates actionbar_custom_view the first time any action-bar setter runs, shows the back
     * icon and puts the back listener on the album-art container; later calls return the same
     * view. Returns null when the activity has no action bar, so every caller checks for null.
     */
    private View getActionBarCostomView() {
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar == null) {

            return null;
        }

        View customView = actionBar.getCustomView();
        if (customView == null) {
            actionBar.setCustomView(R.layout.actionbar_custom_view);

            customView = actionBar.getCustomView();

            View f = customView.findViewById(R.id.layout_album_art_container);
            ImageView iv = (ImageView)f.findViewById(R.id.image_view_action_bar_album_art);
            if (iv != null) {
                iv.setImageResource(R.drawable.action_bar_back_icon_image);
            }

            if (f != null) {
                f.setOnClickListener(mBackIconClickListener);
            }
        }
        return customView;
    }

    /**
     * Returns null when the drawer_layout id is missing or is not a DrawerLayout, which turns the
     * drawer methods into no-ops on screens without a drawer.
     */
    private final DrawerLayout getDrawerLayout() {
        View f = mActivity.findViewById(R.id.drawer_layout);
        if (f == null || !(f instanceof DrawerLayout)) {
            nolog.log();
            return null;
        }
        return (DrawerLayout)f;
    }

    private View getDrawerView() {
        View f = mActivity.findViewById(R.id.has_dap_slide_menu);
        if (f == null) {
            nolog.log();
        }
        return f;
    }

    /**
     * Makes the same choice as getInstance, but also builds an ActivityInitializationUtility with
     * the completion listener and passes it as the lifecycle helper, so the onActivity methods
     * forward to it.
     */
    public static final ApplicationUiUtility getInitInstance(
            Activity activity
            , ActivityInitializationUtility.IOnCompleteAppInitializeListener completeListener) {

        final int brand = Configuration.getProductBrand();
        ActivityInitializationUtility initUtility = new ActivityInitializationUtility(activity, completeListener);

        // Brand values 0 and 1 get ProductUiUtility; any other value gets this base class.
        switch(brand) {
        case 0:
        case 1: {
            return new ProductUiUtility(activity, initUtility);
        }

        default: {
            return new ApplicationUiUtility(activity, initUtility);
        }
        }
    }

    public static final ApplicationUiUtility getInstance(Activity activity) {
        final int brand = Configuration.getProductBrand();

        switch(brand) {
        case 0:
        case 1: {
            return new ProductUiUtility(activity);
        }

        default: {
            return new ApplicationUiUtility(activity);
        }
        }
    }

    /**
     * Routes the hardware volume keys to the music stream. It then places a
     * SlideMenuSettingFragment, whose close callback closes the drawer, into the
     * has_dap_slide_menu container when that container is a FrameLayout.
     */
    private void initialize() {
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final View slideMenu = mActivity.findViewById(R.id.has_dap_slide_menu);
        // Checking isFinishing avoids committing a fragment transaction for an activity that is
        // already going away.
        if (!mActivity.isFinishing() && slideMenu != null && slideMenu instanceof FrameLayout) {
            SlideMenuSettingFragment fragment = new SlideMenuSettingFragment();
            fragment.setSildeMenuCloseListener(new SlideMenuSettingFragment.ISlideMenuCloseListener() {

                @Override
                public void closeSlideMenu() {
                    closeDrawerLayout();
                }
            });
            // Uses the framework fragment manager, not the support one that the back listener
            // uses.
            mActivity.getFragmentManager().beginTransaction()
            .replace(R.id.has_dap_slide_menu, fragment)
            .commit();
        }

        // A subclass that returns true keeps the drawer shut, so it cannot be swiped open.
        if (isLockClosedDrawerLayout()) {
            lockClosedDrawerLayout();
        }
    }

    private void registerPreferenceChangeLisneter() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        pref.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    private void unregisterPreferenceChangeLisneter() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        pref.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    /**
     * Chooses between the two theme colours loaded by setMaskViewId according to SettingManager's
     * jacket-picture flag: the stored on-colour when the flag is false, the off-colour when it is
     * true. Does nothing when the mask view is absent.
     */
    public final void changeJacketPictureMaskColor() {
        try {
            final View maskView = mActivity.findViewById(mMaskViewId);

            if (maskView != null) {
                if (!SettingManager.getSharedManager().isShowJacketPicture()) {
                    maskView.setBackgroundColor(this.mJacketPictureOnMaskColor);
                } else {
                    maskView.setBackgroundColor(this.mJacketPictureOffMaskColor);
                }
            }

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the setting; it does not recolour the mask itself.
     */
    public final void changeJacketPictureOnOff(boolean isOn) {
        SettingManager.getSharedManager().setIsShowJacketPicture(isOn);
    }

    /**
     * Returns true only when the drawer was visible and a close was started. Returns false when
     * either view is missing or the drawer was already closed.
     */
    public final boolean closeDrawerLayout() {
        DrawerLayout d = getDrawerLayout();
        if (d == null) {
            nolog.log();
            return false;
        }

        View v = getDrawerView();
        if (v == null) {
            nolog.log();
            return false;
        }

        if (d.isDrawerVisible(v)) {
            d.closeDrawer(v);
            return true;
        }
        return false;
    }

    /**
     * The base version returns null; subclasses supply the Intent for the player screen.
     */
    public Intent getPlayerActivityClass() {
        return null;
    }

    public Intent getPlayerActivityClass(
            @SuppressWarnings("unused")
            int type) {
        return null;
    }

    /**
     * Hook read once from the constructor; the default leaves the drawer unlocked.
     */
    protected boolean isLockClosedDrawerLayout() {
        return false;
    }

    public final void lockClosedDrawerLayout() {
        DrawerLayout d = getDrawerLayout();

        if (d == null) {
            nolog.log();
            return;
        }

        d.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public final void onActivityCreated() {
        if (mActivityUiUtility != null) {
            mActivityUiUtility.onActivityCreated(mActivity);
        }
    }

    public final void onActivityDestroy() {
        if (mActivityUiUtility != null) {
            mActivityUiUtility.onActivityDestroyed(mActivity);
        }
    }

    /**
     * Pairs with the registration in onActivityResume; without it the listener would stay on the
     * shared preferences after the activity leaves the foreground.
     */
    public final void onActivityPause() {
        unregisterPreferenceChangeLisneter();

        if (mActivityUiUtility != null) {
            mActivityUiUtility.onActivityPaused(mActivity);
        }
    }

    /**
     * Re-registers the listener and reapplies the mask colour, so a setting change made while
     * paused is shown.
     */
    public final void onActivityResume() {
        registerPreferenceChangeLisneter();
        changeJacketPictureMaskColor();

        if (mActivityUiUtility != null) {
            mActivityUiUtility.onActivityResumed(mActivity);
        }
    }

    public final void onActivityStarted() {
        if (mActivityUiUtility != null) {
            mActivityUiUtility.onActivityStarted(mActivity);
        }
    }

    protected void onRefreshArtWork(
            IPlaylistPlayer player
            , int artWorkSizeType
            , int maskViewId) {
    }

    protected void onRefreshBgArtWork(
            IPlaylistPlayer player
            , int artWorkSizeType
            , int maskViewId) {
    }

    /**
     * Passes the current player, the size type (one of ArtWorkConstants) and the mask view id to
     * the hook. mPlaylistListener is used directly, so call this only from activities that
     * implement IPlaylistPlayerAvailable.
     */
    public final void refreshArtWork(int artWorkSizeType) {
        onRefreshArtWork(
                mPlaylistListener.getPlaylistPlayer(),
                artWorkSizeType,
                mMaskViewId);
    }

    public final void refreshBgArtWork(int artWorkSizeType) {
        onRefreshBgArtWork(
                mPlaylistListener.getPlaylistPlayer(),
                artWorkSizeType,
                mMaskViewId);
    }

    public final void setActionBarIcon(Drawable d) {
        View v = this.getActionBarCostomView();
        if (v != null) {
            ImageView iv = (ImageView)v.findViewById(R.id.image_view_action_bar_album_art);
            if (iv != null) {
                iv.setImageDrawable(d);
            }
        }
    }

    /**
     * Unlike the one-argument overload, this also replaces the container's click listener, which
     * otherwise is the back listener set when the view was inflated.
     */
    public final void setActionBarIcon(Drawable d, View.OnClickListener listener) {
        View v = this.getActionBarCostomView();
        if (v != null) {
            ImageView iv = (ImageView)v.findViewById(R.id.image_view_action_bar_album_art);
            if (iv != null) {
                iv.setImageDrawable(d);
            }
            View f = v.findViewById(R.id.layout_album_art_container);
            if (f != null) {
                f.setOnClickListener(listener);
            }
        }
    }

    /**
     * INVISIBLE keeps the frame's layout space, whereas setActionBarIconVisible uses GONE and
     * gives that space up.
     */
    public final void setActionBarIconFrameVisible(boolean isVisible) {
        View v = this.getActionBarCostomView();
        if (v != null) {
            ImageView iv = (ImageView)v.findViewById(R.id.image_view_action_bar_icon_frame);
            if (iv != null) {
                iv.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Reads the queue length while holding the queue's read lock. A null queue hides the icon; a
     * null player leaves the icon unchanged.
     */
    public void setActionBarIconVisible(MusicPlayer player) {

        if (player == null) {
            nolog.log();
            return;
        }

        MediaItemList actualQueue = player.getCurrentQueue();
        if (actualQueue == null) {
            setActionBarIconVisible(false);
            return;
        }

        try {
            actualQueue.rdLock();
            final int itemCount = actualQueue.getLength();
            setActionBarIconVisible(itemCount > 0);
        } finally {
            actualQueue.unlock();
        }
    }

    /**
     * A null player hides the icon, unlike the MusicPlayer overload, which leaves it untouched.
     */
    public void setActionBarIconVisible(IPlaylistPlayer player) {

        final boolean isVisible;
        if (player != null) {
            isVisible = !player.isCurrentQueueEmpty();
        } else {
            isVisible = false;
        }
        this.setActionBarIconVisible(isVisible);
    }

    public final void setActionBarIconVisible(boolean isVisible) {
        View actionbarIcon = this.getActionBarCostomView();
        if (actionbarIcon != null) {
            View f = actionbarIcon.findViewById(R.id.layout_album_art_container);
            if (f != null) {
                f.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public final void setActionBarTitle(String text) {
        View v = this.getActionBarCostomView();
        if (v != null) {
            TextView tv = (TextView)v.findViewById(R.id.text_view_title);
            if (tv != null) {
                tv.setText(text);
            }
        }
    }

    /**
     * Besides the text, sets the size in the given TypedValue unit, the colour and the typeface in
     * one call.
     */
    @Deprecated
    public final void setActionBarTitle(String text, int unit, float size, int color, Typeface typeFace) {
        View view = this.getActionBarCostomView();
        if (view != null) {
            TextView textView= (TextView)view.findViewById(R.id.text_view_title);
            if (textView != null) {
                textView.setText(text);
                textView.setTextSize(unit, size);
                textView.setTextColor(color);
                textView.setTypeface(typeFace);
            }
        }
    }

    /**
     * If the view with that id is not an ImageView, the ClassCastException is caught and printed
     * and nothing changes.
     */
    public final void setBackgroundImage(int viewId, Drawable d) {
        try {
            ImageView imageView = (ImageView)mActivity.findViewById(viewId);

            if (imageView != null) {
                imageView.setImageDrawable(d);
            }

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public final void setJacketPictureOffMaskColor(int jacketPictureOffMaskColor) {
        this.mJacketPictureOffMaskColor = jacketPictureOffMaskColor;
    }

    public final void setJacketPictureOnMaskColor(int jacketPictureOnMaskColor) {
        this.mJacketPictureOnMaskColor = jacketPictureOnMaskColor;
    }

    /**
     * Also loads both mask colours from the theme attributes layoutColorBgMaskOff and
     * layoutColorBgMaskOn; if the theme lacks an attribute, the earlier colour stays (zero at
     * first). Call this before onActivityResume applies the colour. One TypedValue serves both
     * lookups because each resolve overwrites it.
     */
    public final void setMaskViewId(int maskViewId) {
        this.mMaskViewId = maskViewId;
        final TypedValue typedValue = new TypedValue();

        if (this.mActivity.getTheme().resolveAttribute(R.attr.layoutColorBgMaskOff, typedValue, true)) {
            this.setJacketPictureOffMaskColor(typedValue.data);
        }

        if (this.mActivity.getTheme().resolveAttribute(R.attr.layoutColorBgMaskOn, typedValue, true)) {
            this.setJacketPictureOnMaskColor(typedValue.data);
        }
    }

    /**
     * visibility holds View system-UI flag bits, which are applied to the window's decor view.
     */
    public final void setSystemUiVisibility(int visibility) {
        View decorView = mActivity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(visibility);
    }

    /**
     * Opens the drawer when it is hidden and closes it when any part is showing; does nothing when
     * either view is missing.
     */
    public final void toggleDrawerView() {
        DrawerLayout d = getDrawerLayout();
        if (d == null) {
            nolog.log();
            return;
        }

        View v = getDrawerView();
        if (v == null) {
            nolog.log();
            return;
        }

        if (d.isDrawerVisible(v)) {
            d.closeDrawer(v);
        } else {
            d.openDrawer(v);
        }
    }

    public final void unlockDrawerLayout() {
        DrawerLayout d = getDrawerLayout();
        if (d == null) {
            nolog.log();
            return;
        }

        d.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
