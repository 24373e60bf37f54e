/*
 * Runs the featured EQ screen. On a fresh start it puts a FeaturedEQFragment into its container,
 * locks the screen to portrait, and shows the current track's album art as the background. It
 * passes its lifecycle events on to ApplicationUiUtility. Between onResume and onPause it keeps a
 * MusicPlayer callback registered whose messages 1 and 2 redraw the background. The action bar
 * back icon finishes the activity, while the back key first tries to close the drawer.
 */
package com.obmelio.ru.musicplayer.equalizer.dap.obmelio;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtCacheManager;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;
import com.obmelio.ru.musicplayer.util.ArtWorkConstants;
import com.obmelio.ru.musicplayer.util.PlayerCommon;
import com.obmelio.ru.musicplayer.view.BgArtWorkImageView;

import unnamed.nolog;

public class FeaturedEQActivity extends FragmentActivity {
	private static final String	TAG	= "FeaturedEQActivity";
	public ActionBar			m_actionbar;
	private ApplicationUiUtility			mUiUtility;
	private BgArtWorkImageView	m_imgview_bg;

	/** callback of click event on back icon */
	private View.OnClickListener	mActionBarIconOnClickListener	= new View.OnClickListener() {
																@Override
																public void onClick(View v) {
																	finish();
																}
															};

	@Override
	public void onBackPressed() {
		/* close drawer */
		boolean result = mUiUtility.closeDrawerLayout();

		if(result) {
			/* don't call super!!! */
			return;
		}
		
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nolog.log();

		setContentView(R.layout.activity_featured_eq);
		/* setup UiUtility */
		mUiUtility = ApplicationUiUtility.getInstance(this);
		mUiUtility.onActivityCreated();
		mUiUtility.setMaskViewId(R.id.view_mask);
		/* set action bar title */
		String title = getString(R.string.ToBeRenamed_FeaturedEQ);
		mUiUtility.setActionBarTitle(title);
		/* set action bar back icon */
		mUiUtility.setActionBarIcon(getResources().getDrawable(R.drawable.action_bar_back_icon_image),
				mActionBarIconOnClickListener);
		/* lock orientation portrait */
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The fragment is added only on a fresh start, so a recreated activity keeps the fragment
		// the manager restores and does not get a duplicate.
		if(savedInstanceState == null) {
			FeaturedEQFragment fragment = new FeaturedEQFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.container_fragment, fragment);
			transaction.commit();
		}

		m_imgview_bg = (BgArtWorkImageView) findViewById(R.id.image_view_background);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_featured_eq, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mUiUtility.onActivityDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
			case R.id.item_open_menu: {
				mUiUtility.toggleDrawerView();
				break;
			}

			default: {
				// Menu ids other than the drawer toggle are only logged, then handed to the
				// superclass.
				String logMessage = "unsupport menu item id.(=" + id + ")";
				nolog.log();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		mUiUtility.onActivityPause();

		// Removing the callback here mirrors its addition in onResume, so no redraw reaches a
		// paused activity.
		MusicPlayer player = MusicPlayer.getSharedPlayer();
		player.removeCallback(mMusicPlayerCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The background is redrawn before the callback is added, which catches up on track
		// changes made while the activity was paused.
		refreshBackgroundAlbumArt(false);

		mUiUtility.onActivityResume();

		MusicPlayer player = MusicPlayer.getSharedPlayer();
		player.addCallback(mMusicPlayerCallback);
	}

	/** refresh background album art */
	private void refreshBackgroundAlbumArt(boolean trackChanged) {
		// Whatever trackChanged is, each call loads the current item's art at background size into
		// m_imgview_bg under the activity's monitor.
		MediaItem item = PlayerCommon.getCurrentItem();
			
		synchronized(this) {
			
			Drawable albumArt = AlbumArtCacheManager.getAlbumArtDrawable(this, item, ArtWorkConstants.ART_WORK_BG_SIZE, null);
			m_imgview_bg.setImageDrawable(albumArt);	
			
		}
	}

	// MusicPlayer callback
	private IMusicPlayerCallback mMusicPlayerCallback = new IMusicPlayerCallback() {
														@Override
														public void callback(MusicPlayer player, int message) {
															switch(message) {
																case 1:
																case 2: {
																	refreshBackgroundAlbumArt(true);
																	break;
																}
															}
														}
													};
}
