package com.obmelio.ru.musicplayer.graphics;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * Copies the frames of another AnimationDrawable, so a subclass gets one callback after a full
 * pass of those frames.
 */
public abstract class CustomAnimationDrawable extends AnimationDrawable {
	/**
	 * Handles the animation callback.
	 */
	protected Handler m_handler;

	/**
	 * The pending finish callback.
	 */
	private Runnable m_finishRunnable;

	/**
	 * Constructor
	 *
	 * @param aniDrawable The animation drawable whose frames are copied.
	 */
	public CustomAnimationDrawable(AnimationDrawable aniDrawable) {
		/* Add each frame to our animation drawable */
		for (int i = 0; i < aniDrawable.getNumberOfFrames(); i++) {
			this.addFrame(aniDrawable.getFrame(i), aniDrawable.getDuration(i));
		}
	}

	/**
	 * Called when the animation finishes.
	 */
	public abstract void onAnimationFinish();

	/**
	 * @return The duration in milliseconds.
	 */
	private int getFramesTotalDuration() {
		// Sum of all frame durations in milliseconds. For example, frames of 100, 100 and 200 give
		// 400.
		int iDuration = 0;

		for (int i = 0; i < getNumberOfFrames(); i++) {
			iDuration += getDuration(i);
		}

		return iDuration;
	}

	/**
	 * Called when the animation starts.
	 */
	@Override
	public void start() {
		super.start();

		/* Post a callback to be run when the animation has finished */
		if (m_handler != null) {
			m_handler.removeCallbacks(m_finishRunnable);
		}
		m_handler = new Handler();
		// Fires once, that total after start(), on the thread that called start(). stop() or a
		// later start() cancels it.
		m_finishRunnable = new Runnable() {
			@Override
			public void run() {
				onAnimationFinish();
			}
		};
		m_handler.postDelayed(m_finishRunnable, getFramesTotalDuration());
	}

	/**
	 * Called when the animation stops.
	 */
	@Override
	public void stop() {
		super.stop();
		if (m_handler != null) {
			m_handler.removeCallbacks(m_finishRunnable);
		}
	}
}
