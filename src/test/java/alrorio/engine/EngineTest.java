/*
 * Covers three engine pieces: DelayedCaller timing and killing tasks by owner, the colour fade and
 * int value drawing of Text, and how levels switch and get input through the game processor. Probe
 * writes down its calls in order, so each test can compare the whole sequence as one string.
 */
package alrorio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import alrorio.feeding.GameTestBase;
import alrorio.feeding.Hub;

@RunWith(RobolectricTestRunner.class)
public class EngineTest extends GameTestBase {
	// A level that writes down what the engine does with it.
	static class Probe extends BaseGameLevel {
		ArrayList<String> calls = new ArrayList<String>();
		String next = null;
		public void afterContLoad() { calls.add("loaded"); }
		public void draw(Canvas canvas) {}
		public boolean handle(GameProcessor.ControlMessage m) {
			calls.add("msg " + m.message + " " + m.val1 + "," + m.val2);
			// A touch down can switch the level from inside handle, which lets the last test check
			// what the new level receives.
			if (m.message == 4 && next != null)
				Hub.Levels.setActive(next);
			return true;
		}
		public void process(float dt) {}
		public void init() { calls.add("init"); }
		@Override
		public void done() { calls.add("done"); super.done(); }
	}

	@Test
	public void taskRunsAfterItsDelayUnlessKilled() {
		DelayedCaller dc = new DelayedCaller();
		final int[] runs = {0};
		Runnable r = new Runnable() { public void run() { runs[0]++; } };
		Object owner = new Object();
		dc.addInlineTask(owner, r, 0.5f);
		// 0.3 s of the 0.5 s delay has passed, so the task has not run yet.
		dc.process(0.3f);
		assertEquals(0, runs[0]);
		dc.process(0.3f);
		// The task runs once, after 0.6 s in total; the extra second does not run it a second
		// time.
		dc.process(1f);
		assertEquals(1, runs[0]);
		dc.addInlineTask(owner, r, 0.5f);
		dc.addInlineTask(this, r, 0.5f);
		// Only the task owned by owner is dropped; the one owned by this still runs, so the count
		// goes to 2.
		dc.killAllObjectTasks(owner);
		dc.process(1f);
		assertEquals(2, runs[0]);
	}

	@Test
	public void colorFadesOverItsTime() {
		Text t = new Text("t", "");
		t.setColor(1, 1, 1, 1);
		t.setColor(0, 1, 1, 1, 1f);
		assertTrue(t.isColorActive());
		t.processBase(0.5f);
		// Halfway through a 1 s fade from alpha 1 to 0, alpha is about 127.5 of 255, hence 128
		// with a tolerance of 1.
		assertEquals(128, t.getPaint().getColor() >>> 24, 1);
		assertTrue(t.isColorActive());
		t.processBase(0.6f);
		assertEquals(0, t.getPaint().getColor() >>> 24);
		assertFalse(t.isColorActive());
	}

	@Test
	public void intValueEditedAsFeedLevelDoesDrawsClock() {
		final StringBuilder drawn = new StringBuilder();
		// This canvas records the characters passed to drawText and draws nothing, so the test can
		// read the text that was shown.
		Canvas canvas = new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
				drawn.append(text, index, count);
			}
		};
		Text t = new Text("time", "00:00:00:00");
		t.setIntValue((3 + 10) * 1000 + 7);
		t.getInfBuf()[2] = ':';
		t.getInfBuf()[0]--;
		t.draw(canvas);
		assertEquals("03:07", drawn.toString());
	}

	@Test
	public void levelSwitchAndInput() throws Exception {
		startOnPhone();
		waitLevel("menu");
		final Probe a = new Probe(), b = new Probe();
		// The game thread is paused so that the test drives the level switch steps itself.
		Hub.Processor.getThread().pause();
		Hub.Levels.link("a", a);
		Hub.Levels.link("b", b);
		Hub.Levels.setActiveForced("a");
		assertEquals("[loaded, init]", a.calls.toString());
		// setActive only schedules the switch; "a" stays active until processSwitch runs done on a
		// and then afterContLoad and init on b.
		Hub.Levels.setActive("b");
		assertEquals("a", Hub.Levels.getActiveName());
		Hub.Levels.processSwitch();
		assertEquals("[loaded, init, done]", a.calls.toString());
		assertEquals("[loaded, init]", b.calls.toString());

		Hub.Processor.getThread().unpause();
		tap(100, 200);
		waitFor("touch", new Callable<Boolean>() {
			public Boolean call() { return b.calls.size() > 3; }
		});
		// Entries 0 and 1 are loaded and init, so the tap shows up as a touch down (4) and then a
		// touch up (3) at the same point.
		assertEquals("msg 4 100,200", b.calls.get(2));
		assertEquals("msg 3 100,200", b.calls.get(3));

		// a touch down that switches the level: the new level does not get its touch up
		final Probe c = new Probe();
		Hub.Levels.link("c", c);
		b.next = "c";
		Hub.Processor.postMessage(4, 10, 20);
		waitLevel("c");
		Hub.Processor.postMessage(3, 10, 20);
		Hub.Processor.postMessage(2, 7, 0);
		waitFor("key", new Callable<Boolean>() {
			public Boolean call() { return c.calls.size() > 2; }
		});
		// The touch up posted after the switch never reaches c; only the key message does.
		assertEquals("[loaded, init, msg 2 7,0]", c.calls.toString());
	}
}
