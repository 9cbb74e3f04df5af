/*
 * Boots the real activity through the base class and checks what the user meets at start: the
 * loading and then menu levels on a phone, the refusal dialog when no device id is set, and the
 * options items that pause, resume, mute and unmute the game. Each check rebuilds the options
 * menu, since item visibility follows the game's state at that moment.
 */
package alrorio.feeding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends GameTestBase {
	@Test
	public void startOnPhoneShowsLoadingThenMenu() throws Exception {
		startOnPhone();
		waitLevel("loading");
		waitLevel("menu");
	}

	@Test
	public void startWithoutDeviceIdIsRefused() {
		main activity = start(null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry, emulator is not supported.", shadowOf(dlg).getMessage().toString());
		// A refused start builds no game processor, yet the mute item (FIRST + 2) is still
		// offered.
		assertNull(Hub.Processor);
		assertTrue(menu(activity).findItem(Menu.FIRST + 2).isVisible());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the click's queued work, after which the activity is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/**
	 * A new menu passed through create and prepare, so visibility reflects the current state
	 * rather than a stale one.
	 */
	private RoboMenu menu(main activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void optionsMenuPausesAndResumesTheGame() {
		main activity = startOnPhone();
		RoboMenu m = menu(activity);
		assertTrue(m.findItem(Menu.FIRST).isVisible());
		assertFalse(m.findItem(Menu.FIRST + 1).isVisible());

		// FIRST pauses the game thread; afterwards only FIRST + 1, which resumes it, is shown.
		activity.onOptionsItemSelected(m.findItem(Menu.FIRST));
		assertTrue(Hub.Processor.getThread().isPaused());
		m = menu(activity);
		assertFalse(m.findItem(Menu.FIRST).isVisible());
		assertTrue(m.findItem(Menu.FIRST + 1).isVisible());

		activity.onOptionsItemSelected(m.findItem(Menu.FIRST + 1));
		assertFalse(Hub.Processor.getThread().isPaused());
	}

	@Test
	public void soundOffIsKeptAcrossStarts() throws Exception {
		main activity = startOnPhone();
		waitLevel("menu");
		RoboMenu m = menu(activity);
		// FIRST + 2 mutes and clears AudioOn in main data, leaving FIRST + 3 as the visible
		// choice.
		activity.onOptionsItemSelected(m.findItem(Menu.FIRST + 2));
		assertTrue(Hub.Sound.isMuted());
		assertFalse(Hub.Data.getMainData().AudioOn);
		assertTrue(menu(activity).findItem(Menu.FIRST + 3).isVisible());
		// Saving state and stopping threads stands in for leaving the app, since the activity is
		// never destroyed; the second start must read the muted setting back.
		controller.saveInstanceState(new Bundle());
		stopThreads();

		activity = startOnPhone();
		assertTrue(Hub.Sound.isMuted());
		m = menu(activity);
		assertFalse(m.findItem(Menu.FIRST + 2).isVisible());
		activity.onOptionsItemSelected(m.findItem(Menu.FIRST + 3));
		assertFalse(Hub.Sound.isMuted());
		assertTrue(Hub.Data.getMainData().AudioOn);
	}
}
