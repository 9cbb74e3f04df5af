package alrorio.feeding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * The feeding level driven as the game thread drives it: handle() for taps, process() for time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedLevelTest extends GameTestBase {
	private FeedLevel mLev;
	private int[] mCr;

	// Opens the feeding level on the profile level, with an empty field and no start delay.
	private void play(int level, int gameMode) throws Exception {
		startOnPhone();
		waitLevel("loading");
		Hub.Processor.getThread().pause();
		Hub.Data.getProfileData().level = level;
		Hub.Data.getMainData().gameMode = gameMode;
		Hub.Game.startGameLevel("feeding");
		Hub.Levels.processSwitch();
		mLev = (FeedLevel) Hub.Levels.getActive();
		mCr = Hub.Game.fgGen.d.creatures;
		Arrays.fill(mCr, -1);
		GamePanel.obj.mStartTimer = 0;
	}

	private void step(float dt) {
		Hub.Levels.getActive().process(dt);
	}

	private void tapFood(int slot) {
		send(4, 31 + 52 * slot, 420);
	}

	private void tapField(int col) {
		send(4, 31 + 52 * col, 200);
	}

	private int mode() {
		return mLev.mData.mode;
	}

	@Test
	public void campaignLevelFeedsCollectsBallsAndWins() throws Exception {
		play(3, 0);
		// milk skipped before kid 2's food, then kid 3 fed: no kid is left to take the milk
		mCr[30] = 2;
		mCr[31] = 3;
		int[] last = {3, FgGen.FOOD_MILK_ID, 2, 4, 4, 4, 7, 7, 7, 7, 7, 7};
		System.arraycopy(last, 0, Hub.Game.fgGen.d.food, 0, last.length);
		tapFood(0);
		tapField(1);
		assertEquals(-1, mCr[31]);
		Arrays.fill(mCr, -1);

		// column 0: kid 1 lowest, kid 2 above, a ball on top; column 1: kid 3
		mCr[30] = 1;
		mCr[24] = 2;
		mCr[18] = FgGen.CR_BALL;
		mCr[31] = 3;
		int[] food = {1, 2, FgGen.FOOD_MILK_ID, 4, 4, 4, 7, 7, FgGen.FOOD_MILK_ID, 7, 7, 7};
		System.arraycopy(food, 0, Hub.Game.fgGen.d.food, 0, food.length);

		mCr[4] = 4;
		tapFood(3);
		tapField(4);
		assertEquals("a kid in row 0 is not yet within reach", 4, mCr[4]);
		tapFood(1);
		tapField(0);
		assertEquals("kid 1 does not eat food 2", 1, mCr[30]);
		tapFood(0);
		tapField(0);
		assertEquals(-1, mCr[30]);
		assertEquals("only the lowest kid eats", 2, mCr[24]);
		assertEquals("the slot takes its second food", 7, Hub.Game.fgGen.d.food[0]);
		tapFood(2);
		tapField(1);
		assertEquals("milk feeds any kid", -1, mCr[31]);
		step(0.01f);
		assertEquals("the ball rests on kid 2", FgGen.CR_BALL, mCr[18]);
		assertEquals(0, mLev.mData.balls);

		// the field as drawn: kid 2 in row 4, milk in food slot 2
		Bitmap bmp = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		mLev.draw(new Canvas(bmp));
		assertEquals(0xfff0c040, bmp.getPixel(31, 270 + (int) mLev.mData.fieldBias));
		assertEquals(0xffffffff, bmp.getPixel(135, 422));

		tapField(0);
		step(0.01f);
		assertEquals("the ball fell", -1, mCr[18]);
		assertEquals(1, mLev.mData.balls);
		mCr[32] = FgGen.CR_OMNI_ID;
		tapFood(3);
		tapField(2);
		assertEquals("the omnivore eats any food", -1, mCr[32]);

		// past the first reward's time, the last ball wins the second reward
		mLev.mData.balls = mLev.mData.ballsMax - 1;
		mLev.mData.timeElapsed = Hub.Game.fgGen.getRewardTime(0) + 0.5f;
		step(1.1f);
		mCr[35] = FgGen.CR_BALL;
		step(0.01f);
		assertEquals(FeedLevel.GMODE_END_GAME, mode());
		assertTrue(mLev.mData.win);
		assertEquals(2, Hub.Data.getProfileData().rewards[3]);
		assertEquals(4, Hub.Data.getProfileData().level);

		step(2);
		send(4, 160, 240);
		Hub.Levels.processSwitch();
		assertEquals("info", Hub.Levels.getActiveName());
	}

	@Test
	public void kidsLeavingUsePacifiersThenLose() throws Exception {
		play(3, 0);
		mLev.mData.soska = 1;
		mCr[30] = 1;
		mLev.mData.fieldBias = 59.9f;
		step(0.05f);
		assertEquals("the row moved down and out", 1, mCr[36]);
		int kids = 0;
		for (int c = 0; c < 6; c++)
			kids += mCr[c] >= 0 ? 1 : 0;
		assertEquals("a new top row, its ball fallen", 5, kids);
		assertEquals(1, mLev.mData.balls);
		assertEquals(0, mLev.mData.soska);
		assertEquals(FeedLevel.GMODE_NORMAL, mode());

		mCr[30] = 4;
		mLev.mData.fieldBias = 59.9f;
		step(0.05f);
		assertEquals(FeedLevel.GMODE_END_GAME, mode());
		assertFalse(mLev.mData.win);
		assertEquals(3, Hub.Data.getProfileData().level);
	}

	@Test
	public void bonusKidFillsSlotAndBonusesAct() throws Exception {
		play(3, 0);
		mCr[30] = (FgGen.BONUS_SOSKA + 1) * FgGen.BONUSFLAG + 2;
		Hub.Game.fgGen.d.food[0] = 2;
		tapFood(0);
		tapField(0);
		assertEquals(FgGen.BONUS_SOSKA, mLev.mData.bonuses[0]);

		// immediate: one more pacifier
		int soska = mLev.mData.soska;
		send(4, 20, 20);
		assertEquals(soska + 1, mLev.mData.soska);
		assertEquals(-1, mLev.mData.bonuses[0]);

		// targeted: the air ball lifts the tapped column's lowest kid
		mLev.mData.bonuses[1] = FgGen.BONUS_AIRBALL;
		mCr[32] = 5;
		mCr[26] = 6;
		send(4, 70, 20);
		assertEquals(FeedLevel.GMODE_BONUS, mode());
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		mLev.draw(canvas);
		tapField(4);
		assertEquals("no kid there: still waiting", FeedLevel.GMODE_BONUS, mode());
		tapField(2);
		assertEquals(-1, mCr[32]);
		assertEquals(6, mCr[26]);
		assertEquals(-1, mLev.mData.bonuses[1]);
		assertEquals(FeedLevel.GMODE_NORMAL, mode());
		mLev.draw(canvas);

		// the propeller flies off the tapped kid; the ball on it then falls
		mLev.mData.bonuses[1] = FgGen.BONUS_PROPELLER;
		mCr[33] = 7;
		mCr[27] = 8;
		mCr[21] = FgGen.CR_BALL;
		send(4, 70, 20);
		send(4, 31 + 52 * 3, 270 + (int) mLev.mData.fieldBias);
		assertEquals(FgGen.BONINDSPEC_PROPELLER * FgGen.BONUSFLAG + 8, mCr[27]);
		assertEquals(7, mCr[33]);
		int balls = mLev.mData.balls;
		step(1);
		assertEquals(-1, mCr[27]);
		assertEquals(balls + 1, mLev.mData.balls);

		// milk for all food; the wheel rolls the field back a row and empties the one that left
		mLev.mData.bonuses[0] = FgGen.BONUS_MILK;
		send(4, 20, 20);
		for (int i = 0; i < 6; i++)
			assertEquals(FgGen.FOOD_MILK_ID, Hub.Game.fgGen.d.food[i]);
		mLev.mData.bonuses[0] = FgGen.BONUS_WHEEL;
		mCr[36] = 3;
		float wheelBias = mLev.mData.fieldBias;
		send(4, 20, 20);
		assertEquals(wheelBias - 60, mLev.mData.fieldBias, 0);
		assertEquals(-1, mCr[36]);

		// the hourglass stands the field and runs the clock back to exactly 0
		mLev.mData.bonuses[2] = FgGen.BONUS_HRGLASS;
		mLev.mData.timeElapsed = 30;
		send(4, 120, 20);
		float bias = mLev.mData.fieldBias;
		step(1);
		assertEquals(bias, mLev.mData.fieldBias, 0);
		step(12.5f);
		assertEquals(0f, mLev.mData.stopTime, 0);
		assertEquals(16.5f, mLev.mData.timeElapsed, 0.01f);
		step(0.1f);
		assertTrue(mLev.mData.fieldBias > bias);
	}

	@Test
	public void survivalEndsWhenPacifiersRunOut() throws Exception {
		play(5, 1);
		assertEquals(FeedLevel.GMODE_SHOW_HELP, mode());
		mLev.mInfoPresenter.setMode(InfoPresenter.MODE_GT_END, null, 0);
		step(1);
		mLev.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		send(4, 160, 240);
		assertEquals(FeedLevel.GMODE_NORMAL, mode());
		mLev.mData.soska = 0;
		mLev.mData.balls = 7;
		mCr[30] = 1;
		mLev.mData.fieldBias = 59.9f;
		step(0.05f);
		assertEquals(FeedLevel.GMODE_END_GAME, mode());
		assertTrue(mLev.mData.win);
		assertEquals(7, Hub.Data.getProfileData().surv_score);
	}
}
