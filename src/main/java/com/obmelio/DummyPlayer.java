/*
 * Plays continuous silence through an AudioTrack on one background executor thread. start submits
 * the worker in a paused state. play and pause flip a volatile flag under a lock, and play signals
 * the condition the paused worker waits on. stop sets a stop flag, wakes the worker and blocks
 * until it returns. The worker writes a zero-filled buffer in a loop while playing. On pause it
 * flushes and stops the track, then waits; it releases the track when it exits.
 */
package com.obmelio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.nolog;

public class DummyPlayer {
    private static final String TAG = "DummyPlayer";

    /**
     * スレッドを終了する
     */
    private void stopImpl() {
        nolog.isLoggingEnabled();
        // The flag is set under the lock so a worker inside its await loop cannot miss it; the
        // signal then wakes it to exit.
        try {
            mPauseLock.lock();
            mThreadStop = true;
        } finally {
            mPauseCondition.signal();
            mPauseLock.unlock();
        }
    }

    /**
     * No signal is needed: a playing worker is not waiting and sees the volatile flag at the top
     * of its next loop pass.
     */
    public void pause() {
        nolog.isLoggingEnabled();
        try {
            mPauseLock.lock();
            mThreadPause = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    /**
     * Signals the condition so a worker blocked in the pause loop resumes writing.
     */
    public void play() {
        nolog.isLoggingEnabled();
        try {
            mPauseLock.lock();
            mThreadPause = false;
        } finally {
            mPauseCondition.signal();
            mPauseLock.unlock();
        }
    }

    /**
     * スレッドを開始する
     */
    public synchronized void start() {
        // A second start while the worker is still running does nothing. A new task is submitted
        // only when none exists or the last one has ended.
        if (mFuture == null || mFuture.isDone() || mFuture.isCancelled()) {
            try {
                mPauseLock.lock();
                // 実行命令
                mThreadStop = false;
                // The worker begins paused and writes nothing until play is called.
                mThreadPause = true;
            } finally {
                mPauseLock.unlock();
            }

            // The single-thread executor runs every worker on the same thread, one after another.
            mFuture = mExecutorService.submit(mRunnable);
        }
    }

    /**
     * スレッドを終了する
     */
    public synchronized void stop() {
        // Waits in mFuture.get until the worker leaves run and has released its AudioTrack;
        // synchronized with start so the two cannot interleave.
        if (mFuture != null) {
            try {
                stopImpl();
                mFuture.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (CancellationException e) {
                e.printStackTrace();
            } finally {
                // Cleared even on exception so the next start submits a fresh worker.
                mFuture = null;
            }
        }
    }

    private Future<?> mFuture;
    private final Lock mPauseLock = new ReentrantLock();
    private final Condition mPauseCondition = mPauseLock.newCondition();
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private final Runnable mRunnable = new Runnable() {
        // Owned by the worker thread only; created in run and released in its finally block.
        private AudioTrack mDummyAudio;
        private byte[] mZeroData;

        private void closeAudioTrack() {
            // Does nothing if the track was never created or is already closed.
            if (mDummyAudio != null) {
                nolog.isLoggingEnabled();
                mDummyAudio.stop();
                mDummyAudio.release();
                mDummyAudio = null;
            }
        }

        private void createDummyPlayer() {
            nolog.isLoggingEnabled();
            // 必ず作れるモノである事を確認する
            int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
            int minBuf = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for an unsupported configuration; the
            // code then retries once at 48000 Hz.
            if (minBuf < 0) {
                sampleRate = 48000;
                minBuf = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            }
            String msg = "minBuf = " + minBuf;
            nolog.isLoggingEnabled();
            // 作る
            mDummyAudio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBuf, AudioTrack.MODE_STREAM);

            // 無音データを用意する
            mZeroData = new byte[minBuf];
            for (int i = 0; i < minBuf; i++) {
                mZeroData[i] = 0;
            }
        }

        @Override
        public void run() {
            nolog.isLoggingEnabled();

            try {
                // If minBuf is still negative after the retry, the AudioTrack constructor rejects
                // it with IllegalArgumentException. The worker then ends at once and stop's get
                // returns normally.
                createDummyPlayer();
            } catch (IllegalArgumentException e) {
                return;
            }

            try
            {
                mDummyAudio.play();
                nolog.isLoggingEnabled();

                // In stream mode each write blocks until the track can take more data, which paces
                // this loop to the playback rate.
                for (;;) {

                    // スレッド終了しているか
                    if (mThreadStop) {
                        break;
                    }

                    // ポーズになったか
                    if (mThreadPause) {
                        // Flushing before stopping drops queued silence so nothing stale plays on
                        // resume.
                        mDummyAudio.flush();
                        mDummyAudio.stop();

                        try {
                            mPauseLock.lock();
                            // The loop guards against spurious wakeups and also exits on stop, so
                            // stopImpl can release a paused worker.
                            while (mThreadPause && !mThreadStop) {
                                nolog.isLoggingEnabled();

                                mPauseCondition.await();
                                nolog.isLoggingEnabled();
                            }
                        } catch (InterruptedException e) {
                            // An interrupt ends the wait early and the worker resumes writing.
                            e.printStackTrace();
                        } finally {
                            mPauseLock.unlock();
                        }
                        // mThreadStop == true 又は mThreadPause == false
                        mDummyAudio.write(mZeroData, 0, mZeroData.length);
                        // The buffer is filled before play so the track starts with data. When
                        // woken by stop, this pass writes once more and the loop top then breaks.
                        mDummyAudio.play();
                    } else {
                        mDummyAudio.write(mZeroData, 0, mZeroData.length);
                    }
                }
            } finally {
                // Releases the track even if write or play throws.
                closeAudioTrack();
            }
        }
    };
    /**
     * Volatile because the worker reads both flags at the top of its loop without the lock, while
     * other threads set them under it.
     */
    private volatile boolean mThreadStop = false;
    private volatile boolean mThreadPause = true;
}
