/*
 * Checks that a feeding level in progress and its profile survive an Android state save and
 * restart, and that the scores of a passed level reach a local score server once it starts. Before
 * each test, menuThenProfile pauses the game thread and sets up the slot's profile.
 */
package alrorio.feeding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class DataOnlineTest extends GameTestBase {
	// The menu is up; the game thread is paused and the slot's profile set as Play leaves it.
	private void menuThenProfile(int slot, int level) throws Exception {
		startOnPhone();
		waitLevel("menu");
		Hub.Processor.getThread().pause();
		Hub.Data.getMainData().currentSlot = slot;
		Hub.Data.getMainData().gameMode = 0;
		Hub.Data.getProfileData().name = "Player " + (slot + 1);
		Hub.Data.getProfileData().level = level;
	}

	@Test
	public void feedingLevelResumesWithItsField() throws Exception {
		menuThenProfile(2, 3);
		Hub.Game.startGameLevel("feeding");
		Hub.Levels.processSwitch();
		FeedLevel feed = (FeedLevel)Hub.Levels.get("feeding");
		// played on after the entry save: the save Android asks for must hold the changes
		feed.addSoska(3);
		// The field and the pacifier count are recorded after the extra pacifiers are added, so
		// the restored level must hold changes made since its entry save.
		int[] field = Arrays.copyOf(Hub.Game.fgGen.d.creatures, 36);
		int soska = feed.mData.soska;
		controller.saveInstanceState(new Bundle());
		stopThreads();

		startOnPhone();
		waitLevel("feeding");
		Hub.Processor.getThread().pause();
		feed = (FeedLevel)Hub.Levels.get("feeding");
		assertEquals(soska, feed.mData.soska);
		assertArrayEquals(field, Arrays.copyOf(Hub.Game.fgGen.d.creatures, 36));
		assertEquals(3, Hub.Data.getProfileData().level);

		// An empty slot fails to load and leaves a fresh profile in memory, named after its
		// 1-based slot number.
		assertFalse(Hub.Data.loadProfile(4, false));
		assertEquals("Player 5", Hub.Data.getProfileData().name);
		assertEquals(0, Hub.Data.getProfileData().level);
	}

	@Test
	public void passedLevelScoresReachTheServerOnceItIsUp() throws Exception {
		menuThenProfile(0, 6);
		byte[] rew = Hub.Data.getProfileData().rewards;
		rew[0] = 1; rew[1] = 1; rew[2] = 2; rew[3] = 6; rew[42] = 1;
		Hub.Data.getProfileData().surv_score = 100;
		// reward 3 for level 6: 3000 + 3000 + 2000 + 100 + 1500
		Hub.Game.mainGameLevelPassed(2);
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			Hub.Data.processOnlineRequest();
			Thread.sleep(20);
		}
		// With no server running, a full second of polling yields no answer.
		assertNull(Hub.Data.mOnlineAnswer);

		ScoreServer server = ScoreServer.start(8089);
		try {
			server.submit("other", "Other", 20000, 50);
			server.submit(Hub.Imei, "Old", 0, 900);
			// The game thread is paused, so the test moves the requester's outcome into
			// mOnlineAnswer itself.
			waitFor("the answer", () -> {
				Hub.Data.processOnlineRequest();
				return Hub.Data.mOnlineAnswer != null;
			});
			// Other's camp score of 20000 beats 9600, giving camp place 2. Our 900 beats 50,
			// giving survival place 1. This device's old entry is taken over instead of added, so
			// there are 2 players.
			assertEquals("camp_place=2&surv_place=1&players=2", Hub.Data.mOnlineAnswer);
			ScoreServer.Entry e = server.getEntry(Hub.Imei);
			assertEquals("Player 1", e.name);
			assertEquals(9600, e.camp);
			// The survival score stays 900, even though the profile holds 100.
			assertEquals(900, e.surv);
		} finally {
			server.stop();
		}
	}
}
