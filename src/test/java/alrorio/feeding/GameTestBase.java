package alrorio.feeding;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import alrorio.engine.GameProcessor;

/**
 * Starts the real activity as Android would on a phone and lets its game thread run.
 */
public abstract class GameTestBase {
	protected ActivityController<main> controller;

	protected main start(String deviceId) {
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId(deviceId);
		controller = Robolectric.buildActivity(main.class).setup();
		return controller.get();
	}

	protected main startOnPhone() {
		return start("356938035643809");
	}

	// Polls until the condition holds, running the UI thread's queue meanwhile.
	protected void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitLevel(final String name) throws Exception {
		waitFor("level " + name, new Callable<Boolean>() {
			public Boolean call() {
				return Hub.Levels != null && name.equals(Hub.Levels.getActiveName());
			}
		});
	}

	// A finger on the game view: down and up at (x, y).
	protected void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		Hub.Processor.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Hub.Processor.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	// Hands a message to the active level as the game thread does (the thread must be paused).
	protected boolean send(int message, int val1, int val2) {
		GameProcessor.ControlMessage msg = new GameProcessor.ControlMessage();
		msg.message = message;
		msg.val1 = val1;
		msg.val2 = val2;
		return Hub.Levels.getActive().handle(msg);
	}

	@After
	public void stopThreads() {
		// Hub.DeInit halts the JVM, so the activity is never destroyed: stop its threads instead.
		if (Hub.Processor != null)
			Hub.Processor.killThread();
		Hub.killNetThread();
	}
}
