/*
 * Plays sound effects and one background loop through a SoundPool. Samples are loaded on first use
 * by raw resource id and kept in mSamples. When SoundPool.play starts nothing because a sample is
 * still loading, the request waits in mPending until onLoadComplete plays it. mLoopOn records
 * whether the loop is wanted, and mLoopStream holds its stream id, with 0 for none. Muting pauses
 * the loop, and unmuting restarts it if it is still wanted.
 */
package alrorio.engine;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import alrorio.feeding.Hub;
import alrorio.feeding.R;

/**
 * Sound effects and the one background loop, all through a SoundPool.
 */
public class SoundManager implements SoundPool.OnLoadCompleteListener {
	private static final int LOOP_RAW = R.raw.fg_loop;

	private SoundPool mPool;
	// raw resource id -> sample id
	private HashMap<Integer, Integer> mSamples = new HashMap<Integer, Integer>();
	// samples asked to play before they were loaded
	private HashMap<Integer, Boolean> mPending = new HashMap<Integer, Boolean>();
	private boolean mMuted = false;
	private boolean mLoopOn = false;
	private int mLoopStream = 0;

	@SuppressWarnings("deprecation")
	public static SoundManager Init() {
		SoundManager sm = new SoundManager();
		sm.mPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		sm.mPool.setOnLoadCompleteListener(sm);
		return sm;
	}

	/**
	 * Ratio of Hub.AudioVolume to Hub.AudioMaxVolume, so 7 of 15 gives about 0.47. A maximum of 0
	 * or less gives full volume instead of dividing by zero.
	 */
	private float volume() {
		return Hub.AudioMaxVolume > 0 ? (float) Hub.AudioVolume / Hub.AudioMaxVolume : 1f;
	}

	/**
	 * The first call for a raw id starts an asynchronous load and caches the sample id, so later
	 * calls reuse it.
	 */
	private synchronized int sample(int rawId) {
		Integer s = mSamples.get(rawId);
		if (s == null) {
			s = mPool.load(Hub.MainContext, rawId, 1);
			mSamples.put(rawId, s);
		}
		return s;
	}

	private synchronized int play(int rawId, int loop) {
		int s = sample(rawId);
		float v = volume();
		int stream = mPool.play(s, v, v, 1, loop, 1f);
		// A zero stream id means nothing started, as when the sample has just begun loading. The
		// request is kept, with whether it loops, for onLoadComplete.
		if (stream == 0)
			mPending.put(s, loop != 0);
		return stream;
	}

	public synchronized void onLoadComplete(SoundPool pool, int sampleId, int status) {
		Boolean loop = mPending.remove(sampleId);
		// remove has already dropped the request, so a failed load (status not 0) or a completion
		// while muted discards it for good.
		if (loop == null || status != 0 || mMuted)
			return;
		if (!loop) {
			float v = volume();
			mPool.play(sampleId, v, v, 1, 0, 1f);
		} else if (mLoopOn && mLoopStream == 0) {
			float v = volume();
			mLoopStream = mPool.play(sampleId, v, v, 1, -1, 1f);
		}
	}

	public void playSound(int rawId) {
		if (!mMuted)
			play(rawId, 0);
	}

	public void mute(boolean muted) {
		mMuted = muted;
		if (muted) {
			if (mLoopStream != 0)
				mPool.pause(mLoopStream);
		} else if (mLoopOn) {
			startLoop();
		}
	}

	public boolean isMuted() {
		return mMuted;
	}

	/**
	 * A paused loop stream is resumed; otherwise LOOP_RAW plays with loop -1 (forever). A zero
	 * result leaves mLoopStream at 0 until onLoadComplete sets it.
	 */
	private void startLoop() {
		if (mLoopStream != 0)
			mPool.resume(mLoopStream);
		else
			mLoopStream = play(LOOP_RAW, -1);
	}

	public void resumeLoopSound() {
		mLoopOn = true;
		if (!mMuted)
			startLoop();
	}

	public void pauseLoopSound() {
		mLoopOn = false;
		if (mLoopStream != 0)
			mPool.pause(mLoopStream);
	}

	/**
	 * A stopped stream cannot be resumed, so the id is cleared and the next resumeLoopSound plays
	 * the loop afresh.
	 */
	public void stopLoopSound() {
		mLoopOn = false;
		if (mLoopStream != 0)
			mPool.stop(mLoopStream);
		mLoopStream = 0;
	}
}
