package alrorio.feeding;

import android.graphics.Canvas;
import android.graphics.Paint;

import alrorio.engine.Sprite;

/**
 * The playing field of the feeding level: the kids' grid (FgGen.d.creatures) moving down to the
 * exit, the food row, the bonus slots and the balls.
 *
 * Row r of the grid (0 the top, 5 the lowest, 6 the row leaving the field) has its top at
 * FIELD_Y + (r - 1) * ROW_H + fieldBias, so at bias 0 row 0 waits above the field and row 6 is
 * below it; column c starts at x FIELD_X + COL_W * c.
 */
public class GamePanel {
	public static GamePanel obj = null;
	/**
	 * Three bonus slots 51 px wide; the last one ends at the pacifier box (x 156).
	 */
	public static final int[] BONUSES_X = {3, 54, 105};

	private static final int FIELD_X = 5;
	private static final int FIELD_Y = 60;
	private static final int FIELD_B = 360;
	private static final int COL_W = 52;
	private static final int ROW_H = 60;
	private static final int FOOD_Y = 400;
	private static final int W = FgGen.GF_W;
	private static final int H = FgGen.GF_H;

	// Pixels per second at a speed factor of 1: a row takes about 6.7 s on the first level.
	private static final float FIELD_SPEED = 8.0f;
	private static final float START_TIME = 2.0f;
	private static final float PROP_TIME = 0.6f;

	/**
	 * Counts down at level start; the clock and the field wait for it.
	 */
	public float mStartTimer = 0;
	/**
	 * 9 frames, one per food; frame 8 is milk.
	 */
	public Sprite mFoodSprite = null;
	/**
	 * Three per kid type, index type * 3 + state (0 waiting, 1 fed, 2 crying at the exit);
	 * [24] is the omnivore.
	 */
	public Sprite[] mCrSprites = new Sprite[FgGen.CR_CNT * 3];

	private FeedLevel mLevel;
	private Sprite mBallSprite = null;
	private Sprite mBonusSprite = null;
	// the bonus sprite at half size, marking a kid that carries a bonus
	private Sprite mBonusMark = null;
	private Paint mSelPaint = new Paint();
	private Paint mTintPaint = new Paint();

	// the selected food slot, -1 for none; it stays selected after a feed
	private int mSelFood = -1;
	private boolean mEnded = false;
	// kids marked with BONINDSPEC_PROPELLER fly until this runs out
	private float mPropTimer = 0;

	// Short effects: a fed kid fading, a ball falling out, a kid lifted away (over the panels).
	private static class Fx {
		Sprite sp;
		float x, y, vy, time;
		boolean over;
	}
	private Fx[] mFx = new Fx[16];

	public GamePanel(FeedLevel level) {
		mLevel = level;
		obj = this;
		for (int i = 0; i < mFx.length; i++)
			mFx[i] = new Fx();
		mSelPaint.setColor(0xa0ffffff);
		mTintPaint.setColor(0x50ffffff);
	}

	public void init() {
		mFoodSprite = new Sprite("food", "img/fg/food.png", FgGen.FOOD_CNT, FgGen.FOOD_CNT, false, true);
		for (int i = 0; i < mCrSprites.length; i++) {
			mCrSprites[i] = new Sprite("cr" + i, "img/fg/cr" + (i / 3) + ".png", 3, 3, false, true);
			mCrSprites[i].setCurFrame(i % 3);
		}
		mBallSprite = new Sprite("ball", "img/fg/ball.png");
		mBonusSprite = new Sprite("bonus", "img/fg/bonuses.png", FgGen.BONUSES_CNT, FgGen.BONUSES_CNT, false, true);
		mBonusMark = new Sprite("bonusmark", "img/fg/bonuses.png", FgGen.BONUSES_CNT, FgGen.BONUSES_CNT, true, true);
		mBonusMark.setScale(0.5f, 0.5f);
	}

	/**
	 * Called before FeedLevel restores or refills the generator, so it touches only the panel and
	 * the field position. A new field starts one row up (as after a restore), so its lowest row
	 * is a row away from the exit.
	 */
	public void reset(boolean resetData) {
		if (resetData)
			mLevel.mData.fieldBias = -ROW_H;
		mStartTimer = START_TIME;
		mSelFood = -1;
		mEnded = false;
		mPropTimer = 0;
		for (int i = 0; i < mFx.length; i++)
			mFx[i].time = 0;
	}

	public void process(float dt) {
		for (int i = 0; i < mFx.length; i++) {
			if (mFx[i].time > 0) {
				mFx[i].time -= dt;
				mFx[i].y += mFx[i].vy * dt;
			}
		}
		if (mEnded)
			return;

		FeedLevel.SaveData data = mLevel.mData;
		FgGen gen = Hub.Game.fgGen;
		int[] cr = gen.d.creatures;

		if (mStartTimer > 0) {
			mStartTimer -= dt;
		} else if (data.stopTime > 0) {
			// The field stands; FeedLevel tests stopTime == 0 to run its clock forward again.
			data.stopTime -= dt;
			if (data.stopTime <= 0)
				data.stopTime = 0;
		} else {
			data.fieldBias += dt * FIELD_SPEED * gen.fieldSpeed * gen.d.fieldSpeed;
			while (data.fieldBias >= ROW_H && !mEnded) {
				data.fieldBias -= ROW_H;
				shiftRows();
			}
		}

		mPropTimer -= dt;
		if (mPropTimer <= 0) {
			for (int i = 0; i < cr.length; i++)
				if (cr[i] != FgGen.CR_BALL && cr[i] / FgGen.BONUSFLAG == FgGen.BONINDSPEC_PROPELLER)
					cr[i] = -1;
		}

		// A ball rests on a kid or on a resting ball; rows 5 and 6 have nothing under them in the
		// field. Going up from the bottom, each ball left without support falls and is collected.
		for (int r = H; r >= 0 && !mEnded; r--) {
			for (int c = 0; c < W && !mEnded; c++) {
				int i = r * W + c;
				if (cr[i] != FgGen.CR_BALL)
					continue;
				if (r < H - 1 && (isKid(cr[i + W]) || cr[i + W] == FgGen.CR_BALL))
					continue;
				cr[i] = -1;
				addFx(mBallSprite, cellX(c) + 11, cellY(r) + 26, 400, 1.0f, false);
				// addBall ends the level itself when the count is reached
				mLevel.addBall();
				if (!mEnded)
					mLevel.updateBallsProgress();
			}
		}
	}

	// Moves every row down one: the kids now in row 6 leave the field, and a new row 0 comes.
	private void shiftRows() {
		int[] cr = Hub.Game.fgGen.d.creatures;
		System.arraycopy(cr, 0, cr, W, H * W);
		Hub.Game.fgGen.generateCrLine(0, true);
		for (int i = H * W; i < (H + 1) * W; i++) {
			if (isKid(cr[i]) && !mEnded)
				mLevel.addSoska(-1);
		}
	}

	private static boolean isKid(int v) {
		return v >= 0 && v != FgGen.CR_BALL && v / FgGen.BONUSFLAG != FgGen.BONINDSPEC_PROPELLER;
	}

	private float cellX(int col) {
		return FIELD_X + COL_W * col;
	}

	private float cellY(int row) {
		return FIELD_Y + (row - 1) * ROW_H + mLevel.mData.fieldBias;
	}

	// The grid index of the lowest kid in the column (rows 5 up to 1, as FgGen scans), or -1.
	private int lowestKid(int col) {
		int[] cr = Hub.Game.fgGen.d.creatures;
		for (int r = H - 1; r >= 1; r--) {
			if (isKid(cr[r * W + col]))
				return r * W + col;
		}
		return -1;
	}

	private void addFx(Sprite sp, float x, float y, float vy, float time, boolean over) {
		for (int i = 0; i < mFx.length; i++) {
			if (mFx[i].time <= 0) {
				mFx[i].sp = sp;
				mFx[i].x = x;
				mFx[i].y = y;
				mFx[i].vy = vy;
				mFx[i].time = time;
				mFx[i].over = over;
				return;
			}
		}
	}

	private void drawFx(Canvas canvas, boolean over) {
		for (int i = 0; i < mFx.length; i++) {
			Fx f = mFx[i];
			if (f.time <= 0 || f.over != over)
				continue;
			f.sp.setColor(Math.min(1, f.time / 0.3f), 1, 1, 1);
			f.sp.setPos(f.x, f.y);
			f.sp.draw(canvas);
			f.sp.setColor(1, 1, 1, 1);
		}
	}

	public void drawField(Canvas canvas) {
		int[] cr = Hub.Game.fgGen.d.creatures;
		float bias = mLevel.mData.fieldBias;
		for (int r = 0; r <= H; r++) {
			for (int c = 0; c < W; c++) {
				int v = cr[r * W + c];
				if (v == -1)
					continue;
				float x = cellX(c);
				float y = cellY(r);
				if (v == FgGen.CR_BALL) {
					mBallSprite.setPos(x + 11, y + 26);
					mBallSprite.draw(canvas);
					continue;
				}
				int type = v % FgGen.BONUSFLAG;
				int bon = v / FgGen.BONUSFLAG;
				if (bon == FgGen.BONINDSPEC_PROPELLER) {
					// flies up and fades out
					float k = 1 - Math.max(mPropTimer, 0) / PROP_TIME;
					Sprite sp = mCrSprites[type * 3 + 1];
					sp.setColor(1 - k, 1, 1, 1);
					sp.setPos(x + 4, y + 8 - k * 150);
					sp.draw(canvas);
					sp.setColor(1, 1, 1, 1);
					continue;
				}
				// the lowest row cries once it is half way to the exit
				int state = (r >= H - 1 && (r == H || bias > ROW_H / 2)) ? 2 : 0;
				Sprite sp = mCrSprites[type * 3 + state];
				sp.setPos(x + 4, y + 8);
				sp.draw(canvas);
				if (bon > 0 && bon <= FgGen.BONUSES_CNT) {
					// a half-size bonus over the kid's top right corner
					mBonusMark.setCurFrame(bon - 1);
					mBonusMark.setPos(x + 15, y - 3);
					mBonusMark.draw(canvas);
				}
			}
		}
		drawFx(canvas, false);
	}

	public void drawFood(Canvas canvas) {
		int[] food = Hub.Game.fgGen.d.food;
		for (int i = 0; i < W; i++) {
			float x = cellX(i);
			if (i == mSelFood)
				canvas.drawRect(x, FOOD_Y - 4, x + COL_W, FOOD_Y + 48, mSelPaint);
			if (food[i] < 0)
				continue;
			mFoodSprite.setCurFrame(food[i]);
			mFoodSprite.setPos(x + 4, FOOD_Y);
			mFoodSprite.draw(canvas);
		}
	}

	public void drawBonuses(Canvas canvas) {
		FeedLevel.SaveData data = mLevel.mData;
		for (int i = 0; i < data.bonuses.length; i++) {
			if (data.bonuses[i] < 0)
				continue;
			if (data.mode == FeedLevel.GMODE_BONUS && i == data.selectedBonusCell)
				canvas.drawRect(BONUSES_X[i], 2, BONUSES_X[i] + 51, 54, mSelPaint);
			mBonusSprite.setCurFrame(data.bonuses[i]);
			mBonusSprite.setPos(BONUSES_X[i] + 3, 5);
			mBonusSprite.draw(canvas);
		}
	}

	// A bonus waits for a field tap: the field is tinted.
	public void drawBonusMode(Canvas canvas) {
		canvas.drawRect(0, FIELD_Y, 320, FIELD_B, mTintPaint);
	}

	public void drawOverlay(Canvas canvas) {
		drawFx(canvas, true);
	}

	public void selectFood(int col) {
		mSelFood = col;
	}

	/**
	 * Feeds the lowest kid of the column with the selected food: when the types match, the food
	 * is milk or the kid is the omnivore. The slot then takes its second food and the generator
	 * refills; a kid carrying bonus index b gives bonus b - 1.
	 */
	public boolean feedCreature(int col) {
		FgGen gen = Hub.Game.fgGen;
		if (mSelFood < 0 || gen.d.food[mSelFood] < 0)
			return false;
		int i = lowestKid(col);
		if (i < 0)
			return false;
		int food = gen.d.food[mSelFood];
		int type = gen.d.creatures[i] % FgGen.BONUSFLAG;
		int bon = gen.d.creatures[i] / FgGen.BONUSFLAG;
		if (type != food && food != FgGen.FOOD_MILK_ID && type != FgGen.CR_OMNI_ID)
			return false;

		addFx(mCrSprites[type * 3 + 1], cellX(col) + 4, cellY(i / W) + 8, 0, 0.3f, false);
		gen.d.creatures[i] = -1;
		gen.d.food[mSelFood] = gen.d.food[mSelFood + W];
		gen.d.food[mSelFood + W] = -1;
		gen.generateFood();
		if (bon > 0 && bon <= FgGen.BONUSES_CNT)
			addBonus(bon - 1);
		return true;
	}

	// Puts the bonus into the first free slot; with all three full it is lost.
	public void addBonus(int type) {
		int[] bonuses = mLevel.mData.bonuses;
		for (int i = 0; i < bonuses.length; i++) {
			if (bonuses[i] == -1) {
				bonuses[i] = type;
				return;
			}
		}
	}

	/**
	 * Uses the bonus in the slot: true when it took effect at once (the slot empties), false for
	 * AIRBALL and PROPELLER, which wait for a field tap (releaseBonus).
	 */
	public boolean activateBonus(int cell) {
		FeedLevel.SaveData data = mLevel.mData;
		switch (data.bonuses[cell]) {
		case FgGen.BONUS_SOSKA:
			mLevel.addSoska(1);
			break;
		case FgGen.BONUS_WHEEL: {
			// Back one row, as on a restore: the row that left the field would show again, so
			// it is emptied.
			int[] cr = Hub.Game.fgGen.d.creatures;
			data.fieldBias -= ROW_H;
			for (int i = H * W; i < (H + 1) * W; i++)
				cr[i] = -1;
			break;
		}
		case FgGen.BONUS_MILK:
			for (int i = 0; i < W; i++)
				Hub.Game.fgGen.d.food[i] = FgGen.FOOD_MILK_ID;
			mLevel.startBonMilkEffect();
			break;
		case FgGen.BONUS_HRGLASS:
			data.stopTime = FgGen.CFG_STOPTIME;
			break;
		default:
			return false;
		}
		data.bonuses[cell] = -1;
		return true;
	}

	/**
	 * A field tap in bonus mode at column col, screen y: AIRBALL lifts the column's lowest kid
	 * away, PROPELLER flies off the kid under the tap. True when the bonus took effect (its slot
	 * empties); false when there was no kid to take. n is not used by the field.
	 */
	public boolean releaseBonus(int col, int y, int n) {
		FeedLevel.SaveData data = mLevel.mData;
		int[] cr = Hub.Game.fgGen.d.creatures;
		if (data.selectedBonusCell < 0)
			return false;
		int bonus = data.bonuses[data.selectedBonusCell];
		int i = -1;
		if (bonus == FgGen.BONUS_AIRBALL) {
			i = lowestKid(col);
			if (i < 0)
				return false;
			Sprite sp = mCrSprites[(cr[i] % FgGen.BONUSFLAG) * 3 + 1];
			addFx(sp, cellX(col) + 4, cellY(i / W) + 8, -300, 1.2f, true);
			cr[i] = -1;
		} else if (bonus == FgGen.BONUS_PROPELLER) {
			int r = (int)Math.floor((y - FIELD_Y - data.fieldBias) / ROW_H) + 1;
			if (r < 1 || r >= H || !isKid(cr[r * W + col]))
				return false;
			i = r * W + col;
			cr[i] = FgGen.BONINDSPEC_PROPELLER * FgGen.BONUSFLAG + cr[i] % FgGen.BONUSFLAG;
			mPropTimer = PROP_TIME;
		} else {
			return false;
		}
		data.bonuses[data.selectedBonusCell] = -1;
		return true;
	}

	/**
	 * The field stops: no more rows, balls or pacifiers; effects finish.
	 */
	public void onGameEnd(boolean win) {
		mEnded = true;
	}

	public void addFieldBias(float d) {
		mLevel.mData.fieldBias += d;
	}
}
