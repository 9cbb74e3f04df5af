/*
 * Drives the menu, map and info levels by handing messages straight to the active level while the
 * game thread is paused, then applying the level switch the thread would make. The checks cover
 * profile slots, exit, the map's camp dialog and score view, and the info level's reward texts and
 * timed hand-over. Dialog answers briefly unpause the thread so it can clear the dialog flag, then
 * pause it again.
 */
package alrorio.feeding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import alrorio.engine.GraphicElement;
import alrorio.engine.Text;

@RunWith(RobolectricTestRunner.class)
public class MenuMapInfoTest extends GameTestBase {
	// Menu buttons (centres) on the first page, then the profiles page; slot 6 lies where the
	// first page has Profiles.
	static final int PLAY = 178, SINGLE = 258, EXIT = 418, SLOT6 = 338, BACK = 448;

	private main menu() throws Exception {
		main act = startOnPhone();
		waitLevel("menu");
		// Pausing leaves the test as the only code touching the levels through send and
		// processSwitch.
		Hub.Processor.getThread().pause();
		return act;
	}

	private String active() {
		return Hub.Levels.getActiveName();
	}

	// A touch, then the level switch the game thread would make.
	private void touch(int message, int x, int y) {
		// send only lets the level react; processSwitch applies any level change it requested, as
		// the game thread would on its next pass.
		send(message, x, y);
		Hub.Levels.processSwitch();
	}

	private void press(int x, int y) {
		touch(3, x, y);
	}

	private String text(String name) {
		// trim drops the padding around the text held in the element's buffer.
		return new String(((Text)Hub.Levels.getActive().getElement(name)).getInfBuf()).trim();
	}

	@Test
	public void playAndProfileSlots() throws Exception {
		startOnPhone();
		waitLevel("menu");
		// A fresh install: the menu kept slot 0's fresh profile, so Play opens the map and its tip.
		tap(160, PLAY);
		waitLevel("map");
		Hub.Processor.getThread().pause();
		assertEquals(InfoPresenter.MODE_SHOW_MAP_TIP, Hub.Game.infoPresenter.mMode);
		assertEquals("Player 1", Hub.Data.getProfileData().name);

		// Profiles, then an empty slot starts a new profile.
		Hub.Levels.setActiveForced("menu");
		// The first press lands on Profiles on the first page, the second on slot 6 of the
		// profiles page; slots count from 0, giving currentSlot 5 and "Player 6".
		press(160, SLOT6);
		press(160, SLOT6);
		assertEquals("map", active());
		assertEquals(5, Hub.Data.getMainData().currentSlot);
		assertEquals("Player 6", Hub.Data.getProfileData().name);

		// A used slot plays its saved profile.
		Hub.Data.getProfileData().level = 9;
		// Level 9 is saved to slot 5, then zeroed in memory; reading 9 after the press proves the
		// profile was loaded from the save, and a used slot leads to info, not the map.
		Hub.Data.saveProfile(5);
		Hub.Levels.setActiveForced("menu");
		assertEquals("Player 6", text("prof_slot6_t"));
		assertEquals("- empty -", text("prof_slot2_t"));
		Hub.Data.getProfileData().level = 0;
		press(160, SLOT6);
		assertEquals("info", active());
		assertEquals(9, Hub.Data.getProfileData().level);

		Hub.Levels.setActiveForced("menu");
		// BACK returns to the first page, where SINGLE starts the feeding level with gameMode 1.
		press(160, BACK);
		press(160, SINGLE);
		assertEquals("feeding", active());
		assertEquals(1, Hub.Data.getMainData().gameMode);
	}

	@Test
	public void exitMarksUserExit() throws Exception {
		main act = menu();
		press(160, EXIT);
		assertTrue(act.isFinishing());
		assertTrue(Hub.Data.getMainData().userExit);
		// Kept in the saved main data for the next start.
		DataHolder saved = new DataHolder();
		saved.loadMain();
		assertTrue(saved.getMainData().userExit);
	}

	private void answer(int button) throws Exception {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The thread must run to take the answer and clear the dialog flag.
		Hub.Processor.getThread().unpause();
		waitFor("answer", new Callable<Boolean>() {
			public Boolean call() {
				return !Hub.Data.isDlgActive();
			}
		});
		Hub.Processor.getThread().pause();
	}

	@Test
	public void mapAsksForOpenCampAndShowsScores() throws Exception {
		menu();
		Hub.Levels.setActiveForced("map");
		// The touch that closes the tip picks no camp.
		send(4, 250, 430);
		send(3, 250, 430);
		Hub.Levels.getActive().process(0.02f);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Message 9 switches the presenter to the score view; 4 followed by a process step leaves
		// it.
		send(9, 160, 240);
		assertEquals(InfoPresenter.MODE_SHOWSCORE, Hub.Game.infoPresenter.mMode);
		send(4, 160, 240);
		Hub.Levels.getActive().process(0.02f);

		// Camp 2 is locked.
		send(3, 78, 380);
		assertFalse(Hub.Data.isDlgActive());

		send(3, 250, 430);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Hub.Data.isDlgActive());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("map", active());

		send(3, 250, 430);
		shadowOf(Looper.getMainLooper()).idle();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitLevel("info");
	}

	@Test
	public void infoShowsRewardsThenGoesOn() throws Exception {
		menu();
		byte[] rewards = Hub.Data.getProfileData().rewards;
		rewards[0] = 1;
		rewards[1] = 1;
		rewards[2] = 6;
		// Level 42: the final picture, revealed by a tap; the map after 3 s.
		Hub.Data.getProfileData().level = 42;
		Hub.Levels.setActiveForced("info");
		assertEquals("6100", text("text7"));
		GraphicElement fin = Hub.Levels.getActive().getElement("final");
		fin.processBase(0f);
		assertEquals(255, Color.alpha(fin.getPaint().getColor()));
		send(4, 160, 240);
		fin.processBase(1f);
		assertEquals(0, Color.alpha(fin.getPaint().getColor()));
		// 2.9 s is not enough for a touch to leave info; after 0.2 s more, 3.1 s in all, the touch
		// opens the map.
		Hub.CallManager.process(2.9f);
		touch(4, 160, 240);
		assertEquals("info", active());
		Hub.CallManager.process(0.2f);
		touch(4, 160, 240);
		assertEquals("map", active());

		Hub.Data.getProfileData().level = 9;
		Hub.Levels.setActiveForced("info");
		assertEquals("x 2 = 6000", text("text1"));
		assertEquals("x 1 = 100", text("text6"));
		assertEquals("2.3", text("level"));
		touch(4, 160, 240);
		assertEquals("info", active());
		// At level 9, 1.1 s is enough for the touch to move on to feeding.
		Hub.CallManager.process(1.1f);
		touch(4, 160, 240);
		assertEquals("feeding", active());
	}
}
