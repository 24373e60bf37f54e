/*
 * Lets the user set the device lock range through a seven-position seek bar in a dialog, working
 * with DAPControl directly rather than through stored preferences. The device uses a 15-step
 * scale. changeLockRangeAdjustValueTo7Step folds that scale into steps 1 to 7, the bar shows step
 * 7 at progress 0, and mLockRangeAdjustValue maps each progress back to a device value. Releasing
 * the bar applies a wide range at once, while the narrowest steps first ask for confirmation;
 * cancelling that prompt moves the bar back to the device's current value.
 */
package com.obmelio.ru.musicplayer.preference.dap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.obmelio.DAPControl;
import com.obmelio.ru.musicplayer.R;

/**
 * ロック範囲をスライダー形式で調整するプリファレンス。
 *
 */
public class SettingLockRangeAdjustPreference extends DialogPreference {

	/**
	 * Bounds of the seven-step scale; the bar's maximum is their difference, 6.
	 */
	private static final int MAX_LOCK_RANGE_VALUE = 7;
	private static final int MIN_LOCK_RANGE_VALUE = 1;
	/**
	 * Used both as the device value 4 and as the step returned for device values outside 0 to 15.
	 */
	private static final int DEFAULT_LOCK_RANGE_VALUE = 4;
	/**
	 * Steps at or below this value need the confirmation dialog; it is also the device value that
	 * maps to step 2.
	 */
	private static final int NARROW_LOCK_RANGE_VALUE = 3;

	/**
	 * The device's 15-step value sent for each progress, widest first. Its length, 7, bounds the
	 * progress accepted by setLockRangeAdjust.
	 */
	private final int [] mLockRangeAdjustValue = {15, 12, 7, 5, 4, 3, 1};

	private SeekBar mSeekBar;
	private Context mContext;
	/**
	 * Created once in the constructor; every dialog use reads the device value from it and writes
	 * the device value to it.
	 */
	private DAPControl mDapControl;

	public SettingLockRangeAdjustPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mDapControl = new DAPControl(mContext);
		setDialogLayoutResource(R.layout.preference_lock_range_adjust);
	}

	/**
	 * SDK側の設定値は15段階で設定されているが、ここでは7段階で設定している。
	 * そのため、SDK側のロックレンジ調整の値を7段階の間隔に変換する。
	 * @param lockRangeValue：SDKの値
	 * @return　変換後のロックレンジ調整の値（1～7）
	 */
	private int changeLockRangeAdjustValueTo7Step(int lockRangeValue) {
		// Traced examples: 15 gives 7, 13 gives 6, 9 gives 5, 6 gives 4, 4 gives 3, 3 gives 2 and
		// 0 gives 1. A negative value, or one above 15, falls through to 4.
		if (lockRangeValue == 15) {
			return MAX_LOCK_RANGE_VALUE;
		} else if (lockRangeValue <= 14 && lockRangeValue >= 12) {
			return MAX_LOCK_RANGE_VALUE - 1;
		} else if (lockRangeValue <= 11 && lockRangeValue >= 7) {
			// SDK側では7段階数字が存在しないが、今後もし設定されても5と同じロックレンジ調整値とする
			return MAX_LOCK_RANGE_VALUE - 2;
		} else if (lockRangeValue <= 6 && lockRangeValue >= 5) {
			return MAX_LOCK_RANGE_VALUE - 3;
		} else if (lockRangeValue == DEFAULT_LOCK_RANGE_VALUE) {
			return DEFAULT_LOCK_RANGE_VALUE - 1;
		} else if (lockRangeValue == NARROW_LOCK_RANGE_VALUE) {
			return NARROW_LOCK_RANGE_VALUE - 1;
		} else if (lockRangeValue <= 2 && lockRangeValue >= 0){
			return MIN_LOCK_RANGE_VALUE;
		}
		return DEFAULT_LOCK_RANGE_VALUE;
	}

	/**
	 * 現在保持しているロック範囲調整の値を取得する
	 * @return 現在保持しているロック範囲調整の値
	 */
	private int getLockRangeAdjustInProgress(){
		// This is the inverse of setLockRangeAdjust, so a lock range of 5 shows as progress 3.
		return MAX_LOCK_RANGE_VALUE - changeLockRangeAdjustValueTo7Step(mDapControl.getLockRange());
	}

	/**
	 * ロック範囲の値をSDKに設定する
	 */
	private void setLockRangeAdjust(){
		// Progress 0 sends 15, the widest range, and progress 6 sends 1, the narrowest. Progress 3,
		// for example, sends 5.
		if(mDapControl != null && mSeekBar.getProgress() < mLockRangeAdjustValue.length) {
			// 15段階の値でSDKに設定
			int value = mLockRangeAdjustValue[mSeekBar.getProgress()];
			mDapControl.setLockRange(value);
		}
	}

	/**
	 * ロック範囲を広い範囲から変更する場合にダイアログを表示する
	 */
	private void showChangeToNarrowAlertDialog() {
		// OK sends the bar's current progress to the device. Cancel rereads the device value and
		// moves the bar back, so nothing is sent.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.ONKSlidemenuLockRangeAdjust));
		builder.setMessage(mContext.getResources().getString(R.string.ONKLockRangeAdjustMessage));
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ロック範囲をSDKに設定
						setLockRangeAdjust();
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ロック範囲の値を保持している値に戻す
						mSeekBar.setProgress(getLockRangeAdjustInProgress());
					}
				});
		builder.create().show();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// A max of 6 gives seven positions, for steps 7 down to 1.
		mSeekBar = (SeekBar)view.findViewById(R.id.seekbar_lock_range_adjust);
		//開始は広い状態（1番狭い状態のときは値が1。一番広い状態のときは値が7）
		mSeekBar.setMax(MAX_LOCK_RANGE_VALUE - MIN_LOCK_RANGE_VALUE);
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// nothing
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// nothing
			}

			/**
			 * ロック範囲調整値を設定
			 */
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mDapControl != null) {
					// Progress 4 or more means a step of 3 or less, which needs confirmation.
					// Wider values apply as soon as the bar is released.
					if ((MAX_LOCK_RANGE_VALUE - seekBar.getProgress()) <= NARROW_LOCK_RANGE_VALUE) {
						showChangeToNarrowAlertDialog();
					} else {
						setLockRangeAdjust();
					}
				}
			}

		};
		mSeekBar.setOnSeekBarChangeListener(listener);

		// The listener only acts in onStopTrackingTouch, so setting the starting progress here
		// sends nothing to the device.
		mSeekBar.setProgress(getLockRangeAdjustInProgress());
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		DialogInterface.OnClickListener listener = null;
		// Neither button has a listener. OK only closes the dialog, because values were already
		// sent when the bar was released. The negative button gets an empty label, which
		// AlertDialog does not show as a button.
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton("", listener);

		// シークバーの指定位置にステップを表示する処理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// mSeekBar must already be bound here; the framework calls onBindDialogView before
			// this method. On Lollipop and later only the progress tint is overridden. Older
			// versions rebuild the drawable from its background layer alone, so no filled progress
			// layer remains. A drawable that is not a LayerDrawable is left unchanged.
			mSeekBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#00000000")));
		} else {
			Drawable drawable = mSeekBar.getProgressDrawable();
			if (drawable instanceof LayerDrawable) {
				LayerDrawable backgroundProgress = (LayerDrawable) drawable;
				Drawable normalProgress = backgroundProgress.findDrawableByLayerId(android.R.id.background);
				LayerDrawable progress = new LayerDrawable(new Drawable[] {
					normalProgress});
				mSeekBar.setProgressDrawable(progress);
			}
		}
	}
}
