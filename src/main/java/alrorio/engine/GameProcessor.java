package alrorio.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import alrorio.feeding.Hub;

/**
 * The game view and its thread. Input is queued here on the UI thread as ControlMessages and
 * handed to the active level on the game thread: 4 touch down, 3 touch up, 9 long press (x, y in
 * val1, val2), 2 key down (key code in val1), 7 a query box's answer (its id in val1).
 */
public class GameProcessor extends SurfaceView implements SurfaceHolder.Callback {
	public static class ControlMessage {
		public int message;
		public int val1;
		public int val2;
	}

	public class GameThread extends Thread {
		private volatile boolean mRun = true;
		private volatile boolean mPaused = false;
		private final Object mFrameLock = new Object();

		public void pause() {
			mPaused = true;
			// wait for the frame in progress to end
			synchronized (mFrameLock) {
			}
		}

		public void unpause() {
			Hub.ResetTimer();
			mPaused = false;
		}

		public boolean isPaused() {
			return mPaused;
		}

		@Override
		public void run() {
			Hub.ResetTimer();
			while (mRun && Hub.ThreadRun) {
				if (mPaused) {
					sleepMs(50);
					continue;
				}
				boolean drawn;
				synchronized (mFrameLock) {
					if (mPaused || !mRun)
						continue;
					drawn = frame();
				}
				if (!drawn)
					sleepMs(15);
			}
		}

		private void sleepMs(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	private GameThread mThread;
	private SurfaceHolder mHolder;
	private boolean mSurfaceReady = false;
	private ArrayList<ControlMessage> mMessages = new ArrayList<ControlMessage>();
	private GestureDetector mGestures;
	// the level that was handed the last touch down: only it gets the touch up
	private BaseGameLevel mTouchLevel = null;

	public GameProcessor(Context context) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		mThread = new GameThread();
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				postMessage(9, (int) e.getX(), (int) e.getY());
			}
		});
	}

	public GameThread getThread() {
		return mThread;
	}

	public void go() {
		mThread.start();
	}

	// Stops the thread; waits for it unless called from the game thread itself.
	public void killThread() {
		mThread.mRun = false;
		if (Thread.currentThread() == mThread)
			return;
		boolean retry = true;
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	public void postMessage(int message, int val1, int val2) {
		ControlMessage msg = new ControlMessage();
		msg.message = message;
		msg.val1 = val1;
		msg.val2 = val2;
		synchronized (mMessages) {
			mMessages.add(msg);
		}
	}

	// One frame; returns false when there was no canvas to draw on.
	private boolean frame() {
		if (!Hub.Game.isStarted())
			Hub.Game.startGame();

		Hub.CurTime = System.currentTimeMillis();
		float dt = (Hub.CurTime - Hub.LastTime) / 1000f;
		Hub.LastTime = Hub.CurTime;
		Hub.TimeQuantum = Hub.TimeQuantum * Hub.TimerInertness + dt * (1 - Hub.TimerInertness);

		ControlMessage[] msgs;
		synchronized (mMessages) {
			msgs = mMessages.toArray(new ControlMessage[mMessages.size()]);
			mMessages.clear();
		}
		for (ControlMessage msg : msgs) {
			BaseGameLevel active = Hub.Levels.getActive();
			if (active == null || (msg.message == 3 && active != mTouchLevel))
				continue;
			if (msg.message == 4)
				mTouchLevel = active;
			active.handle(msg);
		}

		Hub.CallManager.process(Hub.TimeQuantum);
		Hub.Levels.processSwitch();

		BaseGameLevel level = Hub.Levels.getActive();
		if (level == null)
			return false;
		level.process(Hub.TimeQuantum);

		Canvas canvas = mSurfaceReady ? mHolder.lockCanvas() : null;
		if (canvas == null)
			return false;
		try {
			level.draw(canvas);
		} finally {
			mHolder.unlockCanvasAndPost(canvas);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestures.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN)
			postMessage(4, (int) event.getX(), (int) event.getY());
		else if (action == MotionEvent.ACTION_UP)
			postMessage(3, (int) event.getX(), (int) event.getY());
		try {
			Thread.sleep(Hub.TouchSleepInterval);
		} catch (InterruptedException e) {
		}
		return true;
	}

	// The level sees every key; Android handles it too, so Back still works.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		postMessage(2, keyCode, 0);
		return super.onKeyDown(keyCode, event);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// waits for a frame that draws on the surface
		synchronized (mThread.mFrameLock) {
			mSurfaceReady = false;
		}
	}
}
