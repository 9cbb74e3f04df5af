/*
 * Runs one level of the feeding game. It keeps everything a resume needs in SaveData, passes
 * touches to GamePanel, advances timers in process and paints the layered screen in draw.
 * afterContLoad binds the text elements and sets up the panel. init then takes the first sixteen
 * graphic elements as special sprites and calls startGameLevel, which either starts fresh or
 * restores saved data. The mode stored in mData.mode (normal play, bonus targeting, help, or end
 * of game) decides what handle, process and draw do. The ball count or the soska count ends the
 * level through startShowWinResult, and a touch after the end animation finishes leaves through
 * endGameLevel.
 */
package alrorio.feeding;

import android.graphics.Canvas;
import android.view.KeyEvent;

import java.io.Serializable;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;
import alrorio.engine.GraphicElement;
import alrorio.engine.Sprite;
import alrorio.engine.Text;

public class FeedLevel extends BaseGameLevel {
    public static final int GMODE_NORMAL = 0;
    public static final int GMODE_END_GAME = 1;
    public static final int GMODE_SHOW_HELP = 2;
    public static final int GMODE_BONUS = 3;

    /**
     * Persistent level state. getSaveData hands out this object itself, and loadData replaces it
     * whole, so any field added here is saved and restored with the rest.
     */
    public static class SaveData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	// data level
	public int mode = GMODE_NORMAL;
	public boolean win = false;
	public int balls = 0;
	public int ballsMax = 1;
	/**
	 * Seconds of play. They only accumulate once the panel's start timer has run out.
	 */
	public float timeElapsed = 0;
	/**
	 * In main mode this starts at 0 and rises by one each time the elapsed time passes
	 * getRewardTime. In single mode it starts at 5 and drops by one per 20 balls, never below 0.
	 * It also selects the frame of the reward sprites.
	 */
	public int rewardIndex = 0;
	/**
	 * Kept in 0..9 by addSoska. A decrease below zero ends the level.
	 */
	public int soska = 0;
	/**
	 * Bonus slot chosen for targeting, or -1 when there is none.
	 */
	public int selectedBonusCell = -1;
	/**
	 * Three bonus slots where -1 means empty. A touch on an empty slot does nothing.
	 */
	public int bonuses[] = {-1, -1, -1};
	public float fieldBias = 0;
	/**
	 * While this is nonzero, process feeds negative time to processTimers. While it is above zero,
	 * bonuses cannot be activated.
	 */
	public float stopTime = 0;
	public boolean isSingleMode = false;

	/**
	 * Shares the generator's data object. A fresh start stores Hub.Game.fgGen.d here, and a resume
	 * assigns it back, so saved and live generator state are the same instance.
	 */
	FgGen.SaveData fgData = null;
    }             
    
    public SaveData mData = new SaveData();
    
    private GamePanel mPanel = null;
    
    InfoPresenter mInfoPresenter = null;    
    
    // special sprites
    
    private static final int SP_MAIN1 = 0;
    private static final int SP_MAIN2 = 1;
    private static final int SP_MAIN3 = 2;
    private static final int SP_MAIN4 = 3;
    private static final int SP_PROGRESS = 4;
    private static final int SP_LIFEGLOW = 5;
    private static final int SP_REWARD = 6;
    private static final int SP_WIN = 7;
    private static final int SP_LOSS = 8;
    private static final int SP_GLOW_REW = 9;
    private static final int SP_TOTSCORE = 10;    
    private static final int SP_PRAISE = 11;
    private static final int SP_PROG_ROUND = 12;
    private static final int SP_LEVEL = 13;
    private static final int SP_REW_UPG = 14;
    private static final int SP_REW_BIG = 15;
    
    private static final int SP_COUNT = 16;
    
    /**
     * Indexed by the SP_ constants, which are positions in mGraphicElementsArray. The level
     * content must list these sixteen sprites first and in this order.
     */
    Sprite mSpecSprites[] = new Sprite[SP_COUNT];            

    private Text mScoreText = null;
    private Text mTotScoreText = null;    
    private Text mTimeText = null;
    private Text mTimeTextMax = null;
    private Text mLifeText = null;
       
    private Text mLevelText = null;
    
    /**
     * Frame counters for the reward-upgrade and soska effects. draw plays an effect only while its
     * counter is below the sprite's frame count and advances it one frame per drawn frame, so
     * setting 0 restarts it and 100 leaves it idle.
     */
    private int mRewUpgFri = 100;
    private int mSoskaEffFri = 100;

    private static final int SOSKA_X = 156;
    private static final int SOSKA_Y = 3;
    private static final int SOSKA_R = 228;
    private static final int SOSKA_B = 57;
    
    // functional memebers
    
    private boolean mDataLoaded = false; 
    /**
     * Drives the level banner. It falls from 1 at 0.6 per second, so the banner lasts about 1.7 s.
     */
    private float mLevelTimer = 0;
    /**
     * Once set, level 0 shows the table help page instead of its first help page.
     */
    private boolean firstScreenShowed = false;
    
    private long mFrameMsec = 0;
    
    private int mTestIpm = 0;
    
    /**
     * Static, so it outlives the level instance. It scales every time step in process.
     */
    private static float mDbgTimerMult = 1.0f;
    
    /**
     * Takes the shared info presenter and empties the three bonus slots.
     */
    public FeedLevel() {
	mPanel = new GamePanel(this);	
	mInfoPresenter = Hub.Game.infoPresenter;
	for (int i = 0; i < mData.bonuses.length; i++)
	    mData.bonuses[i] = -1;
    }
    
    /**
     * Binds the six text elements by their content names and turns on subpixel, antialiased and
     * dithered painting for each. Panel init runs after they are bound.
     */
    @Override
    public void afterContLoad() {
	// initialize members
	mScoreText = (Text)getElement("scoretext");
	mScoreText.getPaint().setSubpixelText(true);
	mScoreText.getPaint().setAntiAlias(true); 
        mScoreText.getPaint().setDither(true);

	mTotScoreText = (Text)getElement("totscoretext");
	mTotScoreText.getPaint().setSubpixelText(true);
	mTotScoreText.getPaint().setAntiAlias(true); 
        mTotScoreText.getPaint().setDither(true);
	
	mTimeText = (Text)getElement("timetext");
	mTimeText.getPaint().setSubpixelText(true);
	mTimeText.getPaint().setAntiAlias(true); 
        mTimeText.getPaint().setDither(true);

	mTimeTextMax = (Text)getElement("timetextmax");
	mTimeTextMax.getPaint().setSubpixelText(true);
	mTimeTextMax.getPaint().setAntiAlias(true); 
        mTimeTextMax.getPaint().setDither(true);
	
	mLifeText = (Text)getElement("lifestext");
	mLifeText.getPaint().setSubpixelText(true);
	mLifeText.getPaint().setAntiAlias(true); 
        mLifeText.getPaint().setDither(true);
	
	mLevelText = (Text)getElement("leveltext");
	mLevelText.getPaint().setSubpixelText(true);
	mLevelText.getPaint().setAntiAlias(true); 
        mLevelText.getPaint().setDither(true);
	
	mPanel.init();	
    }

    private void initSpecialSprites() {
	
	for (int k = 0; k < SP_COUNT; k++) {
	    mSpecSprites[k] = (Sprite)mGraphicElementsArray[k];
	}
	
	// Reward glow uses drawing mode 15, the same mode drawPrize uses for its pulsing pass.
	mSpecSprites[SP_GLOW_REW].setMode(15);
    }
    
    private void deInitSpecialSprites() {	
    }
    
    @Override
    public void init() {
	// Sprites must be bound before startGameLevel, which touches them. A loaded save means resume
	// rather than reset, and the flag is cleared so the next init starts fresh.
	initSpecialSprites();
	startGameLevel(!mDataLoaded);
	mDataLoaded = false;
    }    

    /**
     * Clamps the profile level to the last defined one and resets the panel. Then it either
     * restores the generator and timers from mData or builds a new round: generator fill, soska,
     * ball target, reward index, slots and mode. Both paths end by refreshing the level label,
     * progress bar and reward time.
     */
    public void startGameLevel(boolean resetData) {
	int curLev = Hub.Data.getProfileData().level;
	if (curLev >= FgGen.TOTAL_LEVELS)
	    curLev = FgGen.TOTAL_LEVELS - 1;
	int tv = 0;
	
	mPanel.reset(resetData);
	mWrTimer = 0;
	
	// Any nonzero game mode counts as single mode, which always plays as level 0.
	mData.isSingleMode = Hub.Data.getMainData().gameMode != 0;
	
	if (!mData.isSingleMode) {
	    tv = curLev;
	    Hub.Game.fgGen.setLevelIndex(curLev);
	} else {
	    tv = 0;
	}
	
	// hide glow
	mSpecSprites[SP_GLOW_REW].setVisible(false);
	
	// Resume path. A saved help screen drops back to normal play, the field is shifted by 60, and
	// the GF_W creature entries starting at GF_SIZE are cleared.
	if (!resetData) {
	    Hub.Game.fgGen.resetAll();
	    if (mData.fgData != null)
		Hub.Game.fgGen.d = mData.fgData;
	    if (mData.mode == GMODE_SHOW_HELP) {
		 mData.mode = GMODE_NORMAL;
	    }
	    
	    mData.fieldBias -= 60;
	    for (int i = 0; i < FgGen.GF_W; i++) {
		Hub.Game.fgGen.d.creatures[i+ FgGen.GF_SIZE] = -1;
	    }
	    // A zero change only refreshes the soska text and restarts its effect, without the glow
	    // flash.
	    addSoska(0);
	    // Above 1, so processTimers(0) passes its once-per-second check and redraws the clock
	    // immediately, leaving 0.1.
	    mTimeElapsedDelta = 1.1f;
	    processTimers(0);
	} else {
	    mData.fgData = Hub.Game.fgGen.d;
	    Hub.Game.fgGen.initialFill();
	    mData.soska = 0;
	    // Starting soska grows with level, e.g. tv = 17 gives 17/8 + 2 = 4.
	    addSoska(tv/8 + 2);
	    mData.balls = 0;
	    mData.ballsMax = FgGen.cfgBallsPerLevel[tv];
	    
	    if (!mData.isSingleMode)
		mData.rewardIndex = 0;
	    else {
		mData.rewardIndex = 5;
	    }
	    
	    mData.timeElapsed = 0;
	    mData.bonuses[0] = mData.bonuses[1] = mData.bonuses[2] = -1;
	    mData.stopTime = 0;
	    mData.selectedBonusCell = -1;
	    setMode(GMODE_NORMAL);
	    mPanel.process(0);
	    
	    // The start sound plays here only when no help page appears; otherwise handle plays it
	    // when help is dismissed.
	    if (!showHelpOnStart()) {
		Hub.Sound.playSound(R.raw.fg_levstart);
	    }
	    
	    mPraiseDens = 0;
	}
	
	mLevelTimer = 1.0f;
	
	// Label is camp.level, both 1-based, from the level index.
	mLevelText.setText((tv / FgGen.LEVELS_PER_CAMP + 1) + "." + (tv % FgGen.LEVELS_PER_CAMP + 1));
	updateBallsProgress();
	
	int rewtime = Hub.Game.fgGen.getRewardTime(mData.rewardIndex);
	// Shown as MM:SS, e.g. 95 s gives "01:35".
	mTimeTextMax.setText(String.format("%02d:%02d", rewtime / 60, rewtime % 60));
	mSpecSprites[SP_REWARD].setCurFrame(mData.rewardIndex);
    }
    
    // return true if helps shows
    private boolean showHelpOnStart() {
	boolean res = false;
	
	if (Hub.Data.getMainData().gameMode == 1) {
	    mInfoPresenter.setMode(InfoPresenter.MODE_GT6_SINGLEMODE, null, 0);
	    setMode(GMODE_SHOW_HELP);
	    res = true;
	} else {
	    if (!firstScreenShowed) {
		switch (Hub.Data.getProfileData().level) {
		case 0:
		    mInfoPresenter.setMode(InfoPresenter.MODE_GT1, null, 0);
		    break;
		case 2:
		    mInfoPresenter.setMode(InfoPresenter.MODE_GT2, null, 0);
		    break;
		case 7:
		    mInfoPresenter.setMode(InfoPresenter.MODE_GT3, null, 0);
		    break;
		case 23:
		    mInfoPresenter.setMode(InfoPresenter.MODE_GT4, null, 0);
		    break;
		case 9:
		    mData.bonuses[0] = FgGen.BONUS_AIRBALL;
		    mInfoPresenter.setMode(InfoPresenter.MODE_GT5, null, 0);
		    break;
		default:
		    return false;
		}
		
		setMode(GMODE_SHOW_HELP);
	    } else {
		switch (Hub.Data.getProfileData().level) {
		case 0:
		    mInfoPresenter.setMode(InfoPresenter.MODE_TABLE, null, 0);
		    setMode(GMODE_SHOW_HELP);
		    break;
		default:
		    return false;
		}
	    }
	    res = true;
	}
	
	return res;
    }
    
    
    /**
     * A loss goes to the "info" level; a win continues the main game.
     */
    public void endGameLevel() {
	if (!mData.win) {
	    Hub.Game.startGameLevel("info");
	} else {
	    Hub.Game.proceedWithMainGameLevel();
	}
    }
    
    /**
     * Throttles to about 30 frames per second by sleeping out the rest of 33 ms since the previous
     * frame. It then paints back to front: background, field, end or bonus layer, panels, food,
     * progress, texts, overlays, then banners and effects on top.
     */
    @Override
    public void draw(Canvas canvas) {

	long curMsec = System.currentTimeMillis();
	long dTime = curMsec - mFrameMsec;
	mFrameMsec = curMsec;
	if (dTime > 0 && dTime < 33)
	    try {
 		Thread.sleep(33 - dTime);
 	    } catch (InterruptedException e) {
 	    }
	// Re-read after the sleep so the next delta is measured from this frame's real start.
	mFrameMsec = System.currentTimeMillis();
	
	// id 0 = fon	
	mSpecSprites[SP_MAIN1].draw(canvas);
	
	// panels, bonuses, etc
	mPanel.drawField(canvas);
	switch (mData.mode) {
	case GMODE_END_GAME:
	    drawWinResult(canvas);
	    break;
	case GMODE_BONUS:
	    mPanel.drawBonusMode(canvas);
	    break;
	default:
	    break;
	}
	
	// left panel
	mSpecSprites[SP_MAIN2].draw(canvas);
	
	// right panel
	mSpecSprites[SP_MAIN3].draw(canvas);
	
	mPanel.drawFood(canvas);
		
	mSpecSprites[SP_MAIN4].draw(canvas);
	
	// progress
	mSpecSprites[SP_PROGRESS].draw(canvas);
	
	if (!mData.isSingleMode) {
	    mSpecSprites[SP_PROG_ROUND].draw(canvas);
	}
	
	// texts
	mScoreText.draw(canvas);
	
	// over bonus and mover
	mScoreText.draw(canvas);
	mPanel.drawBonuses(canvas);
	mPanel.drawOverlay(canvas);
	
	// lives
	if (mSpecSprites[SP_LIFEGLOW].isColorActive())
	    mSpecSprites[SP_LIFEGLOW].draw(canvas);
	
	mLifeText.draw(canvas);
	mTimeText.draw(canvas);
	
	if (!mData.isSingleMode) {
	    mTimeTextMax.draw(canvas);
	} 
	
	mSpecSprites[SP_REWARD].draw(canvas);

	switch (mData.mode) {
	case GMODE_END_GAME:
	    drawPrize(canvas);
	    break;	
	case GMODE_SHOW_HELP:
	    mInfoPresenter.draw(canvas);
	    break;
	}
	
	if (!mData.isSingleMode && mData.mode == GMODE_NORMAL)
	    drawLevel(canvas);
	
	drawPraise(canvas);
	
	mSpecSprites[SP_GLOW_REW].draw(canvas);
	
	// anim rew upd
	int effFc = mSpecSprites[SP_REW_UPG].getFramesCount();
	if (mRewUpgFri < effFc) {
	    mSpecSprites[SP_REW_UPG].setPos(265, 0);
	    mSpecSprites[SP_REW_UPG].setCurFrame(mRewUpgFri);
	    mSpecSprites[SP_REW_UPG].draw(canvas);
	    mRewUpgFri++;
	}
	// anim soska upgrade
	if (mSoskaEffFri < effFc) {
	    mSpecSprites[SP_REW_UPG].setPos(SOSKA_X + 13, -1);
	    mSpecSprites[SP_REW_UPG].setCurFrame(mSoskaEffFri);
	    mSpecSprites[SP_REW_UPG].draw(canvas);
	    mSoskaEffFri++;	    
	}
	// bonus milk effect
	if (mBonMilkTimer > 0)
	    drawBonMilkEffects(canvas);
    }

    /**
     * Six staggered bursts, one per 52 px column. Column i shows frame (1 − timer)·20 − i, e.g.
     * timer 0.5 gives frame 10 for column 0 and 5 for column 5; frames out of range are skipped.
     */
    private void drawBonMilkEffects(Canvas canvas) {
	for (int i = 0; i < 6; i++) {
	    int cf = (int)((1 - mBonMilkTimer) * 20) - i;
	    int x = i * 52 - 2;
	    if (cf >= 0 && cf < mSpecSprites[SP_REW_UPG].getFramesCount()) {		
		mSpecSprites[SP_REW_UPG].setPos(x, 392);
		mSpecSprites[SP_REW_UPG].setCurFrame(cf);
		mSpecSprites[SP_REW_UPG].draw(canvas);
	    }
	}
    }

    /**
     * Over the first 15 % of the banner time the scale pops with t + 0.6·sin(πt), e.g. 1.1 at t =
     * 0.5. Over the last 20 % it shrinks linearly to zero. The level text is drawn only while the
     * scale is exactly 1.
     */
    private void drawLevel(Canvas canvas) {
	if (mLevelTimer <= 0)
	    return;
		
	float sc = 1.0f;
	float pt = 1 - mLevelTimer;
	
	if (pt < 0.15f) {
	    float t = pt / 0.15f;
	    sc = t + 0.6f * (float)Math.sin(Math.PI * t);
	}
	if (pt > 0.8f) {
	    float t = (1 - pt) / 0.2f;
	    sc = t;
	}
	
	mSpecSprites[SP_LEVEL].setScale(sc,  sc);
	mSpecSprites[SP_LEVEL].setPos(160 - mSpecSprites[SP_LEVEL].getWidth() / 2 , 183);
        mSpecSprites[SP_LEVEL].draw(canvas);
        if (sc == 1)
        mLevelText.draw(canvas);
    }

    @Override
    public boolean handle(GameProcessor.ControlMessage msg) {
	boolean res = false;
	
	// 4 = touch down
	if (msg.message == 4) {
	    switch (mData.mode) {
	    case GMODE_NORMAL:
	    case GMODE_BONUS: {
		// Field columns are checked first. In bonus mode a field touch tries to release the bonus
		// there and returns to normal play only if the panel accepts.
		int fldColIdx = getSelFieldCol(msg.val1, msg.val2);
		
		if (mData.mode == GMODE_BONUS && fldColIdx != -1) {
		    if (mPanel.releaseBonus(fldColIdx, msg.val2, 0)) {
			setMode(GMODE_NORMAL);
			mData.selectedBonusCell = -1;
		    }
		    return true;
		}
		
		if (fldColIdx != -1) {
		    // Each successful feed adds 1 to praise density, so three quick feeds pass the 2.7
		    // threshold.
		    if (mPanel.feedCreature(fldColIdx))
			mPraiseDens += 1.0f;		    
		    return true;
		}		

		int foodColIdx = getSelFoodCol(msg.val1, msg.val2);
		if (foodColIdx != -1 && mData.mode == GMODE_NORMAL) {
		    mPanel.selectFood(foodColIdx);
		    return true;
		}
		
		int bonusIdx = getSelBonusIdx(msg.val1, msg.val2);
		if (mData.mode == GMODE_NORMAL &&
		    bonusIdx != -1 && mData.bonuses[bonusIdx] != -1 && mData.stopTime <= 0) {
		    mData.selectedBonusCell = bonusIdx;
		    activateBonus(bonusIdx);
		}
		
		break;
	    }
	    // Ignored until the end animation has reached 1.
	    case GMODE_END_GAME:
		stopShowWinResult();
		break;	    
	    
	    case GMODE_SHOW_HELP:
		// On level 0 the first tap turns the first page into the table page, because
		// showHelpOnStart now takes its second branch; later taps close help.
		if (Hub.Data.getProfileData().level == 0 && !firstScreenShowed) {
		    firstScreenShowed = true;
		    showHelpOnStart();
		} else {
		    setMode(GMODE_NORMAL);
		    Hub.Sound.playSound(R.raw.fg_levstart);
		}
		break;
	    default:
		break;
	    }
	}
	
	// 2 = key down
	if (msg.message == 2 && Hub.DebugKeysAvailable) {
	    res = true;
	    doTestActions(msg.val1);
	}
	
	return res;
    }

    private void doTestActions(int keycode) {
	switch (keycode) {
	
	case KeyEvent.KEYCODE_L:
	    mPanel.addBonus(FgGen.BONUS_AIRBALL);
	    break;
	case KeyEvent.KEYCODE_K:
	    mPanel.addBonus(FgGen.BONUS_WHEEL);
	    break;
	case KeyEvent.KEYCODE_1:
	    if (mDbgTimerMult > 0.5f)
		mDbgTimerMult = 0.1f;
	    else
		mDbgTimerMult = 1.0f;
	    break;
	case KeyEvent.KEYCODE_T:
	{
	    int rewtime = Hub.Game.fgGen.getRewardTime(mData.rewardIndex);
	    if (rewtime < 10000)
		mData.timeElapsed = rewtime - 12;
	    
	    
	    break;
	}
	case KeyEvent.KEYCODE_I:
	{	   
	    mInfoPresenter.setMode(mTestIpm, null, 0);
	    mTestIpm = (mTestIpm + 1) % 9;
	    setMode(GMODE_SHOW_HELP);
	    
	    break;
	}
	case KeyEvent.KEYCODE_P:
	    mPraiseFri = (mPraiseFri + 1) % 4;
	    mPraiseTimer = PRAISE_TIME;
	    break;
	case KeyEvent.KEYCODE_B:
	{
	    for (int i = 0; i < 10; i++) {
		addBall();
	    }
	    break;
	}
	case KeyEvent.KEYCODE_G:
	    startGameLevel(true);
	    break;
	
	case KeyEvent.KEYCODE_S:
	{
	    addSoska(1);
	    break;	    
	}
	case KeyEvent.KEYCODE_2:
	    mData.balls = mData.ballsMax;
	    mData.rewardIndex = 0;
	    updateBallsProgress();
	    startShowWinResult(true);
	    break;
	case KeyEvent.KEYCODE_3:
	    mData.balls = mData.ballsMax;
	    mData.rewardIndex = 1;
	    updateBallsProgress();
	    startShowWinResult(true);
	    break;
	case KeyEvent.KEYCODE_4:
	    mData.balls = mData.ballsMax;
	    mData.rewardIndex = 2;
	    updateBallsProgress();
	    startShowWinResult(true);
	    break;
	case KeyEvent.KEYCODE_5:
	    mData.balls = mData.ballsMax;
	    mData.rewardIndex = 3;
	    updateBallsProgress();
	    startShowWinResult(true);
	    break;
	case KeyEvent.KEYCODE_6:
	    mData.balls = mData.ballsMax;
	    mData.rewardIndex = 4;
	    updateBallsProgress();
	    startShowWinResult(true);
	    break;
	case KeyEvent.KEYCODE_7:
	    mData.balls = mData.ballsMax;
	    mData.rewardIndex = 5;
	    updateBallsProgress();
	    startShowWinResult(true);
	    break;
	}
    }

    /**
     * A true result from the panel means the bonus acted at once. Otherwise it needs a target
     * column, so bonus mode is entered and the selected slot is kept.
     */
    private void activateBonus(int bonCellIdx) {
	boolean ab = mPanel.activateBonus(bonCellIdx);
	if (!ab) {
	    setMode(GMODE_BONUS);
	} else {
	    mData.selectedBonusCell = -1;
	}
    }

    private void setMode(int gmode) {
	mData.mode = gmode;
    }

    /**
     * Top strip up to y 52 holds three 51 px slots starting at BONUSES_X[0], clamped to 0..2.
     * Touches right of the third slot give -1, e.g. BONUSES_X[0] + 120 gives 2.
     */
    private int getSelBonusIdx(int sx, int sy) {
	int bi = -1;
	if (sy <= 52) {
	    if (sx <= GamePanel.BONUSES_X[2] + 51) {
		bi = (sx - GamePanel.BONUSES_X[0]) / 51;
		if (bi < 0)
		    bi = 0;
		if (bi > 2)
		    bi = 2;
	    }
	}	
	return bi;
    }
    
    /**
     * Bottom row from y 399 holds six 52 px columns starting at x 5, clamped to 0..5, e.g. sx 110
     * gives 105/52 = 2.
     */
    private int getSelFoodCol(int sx, int sy) {
	int fi = -1;
	if (sy >= 399) {
	    fi = (sx - 5) / 52;
	    if (fi < 0)
		fi = 0;
	    if (fi > 5)
		fi = 5;
	}
	return fi;
    }
    
    /**
     * Same column math as the food row, for touches between y 60 and 360.
     */
    private int getSelFieldCol(int sx, int sy) {
	int fi = -1;
	
	if (sy >= 60 && sy <= 360) {
	    fi = (sx - 5) / 52;
	    if (fi < 0)
		fi = 0;
	    if (fi > 5)
		fi = 5;
	}
	return fi;
    }

    @Override
    public void process(float timeQuant) {
	// Help mode only hands the step to the presenter, so timers and panel pause there. The milk
	// timer falls in every mode and may go negative; draw checks it for > 0.
	timeQuant *= mDbgTimerMult;
	
	if (mSpecSprites[SP_LIFEGLOW].isColorActive())
	    mSpecSprites[SP_LIFEGLOW].processBase(timeQuant);
	
	if (mSpecSprites[SP_GLOW_REW].isColorActive()) {
	    mSpecSprites[SP_GLOW_REW].processBase(timeQuant);
	}
	
	switch (mData.mode) {
	case GMODE_NORMAL:
	    if (mData.stopTime == 0) {
		processTimers(timeQuant);
		mPanel.process(timeQuant);
		processPraise(timeQuant);
	    } else {
		// With stopTime set, the clock runs backwards while the panel keeps moving.
		processTimers(-timeQuant);
		mPanel.process(timeQuant);
		processPraise(timeQuant);
	    }
	    break;	
	case GMODE_END_GAME:
	    mPanel.process(timeQuant);
	    processWinResult(timeQuant);
	    break;	
	case GMODE_SHOW_HELP:
	    mInfoPresenter.dt = timeQuant;
	    break;
	case GMODE_BONUS:
	    mPanel.process(timeQuant);
	    processPraise(timeQuant);
	    break;
	default:
	    break;
	}
	
	mBonMilkTimer -= timeQuant;
    }

    // praising

    private static final float PRAISE_TIME = 2.5f;
    private float mPraiseDens = 0;
    private float mPraiseTimer = 0;
    private int mPraiseFri = 0;
    
    GraphicElement[] mNonDead = null;  
    
    /**
     * Density above 2.7 starts a 2.5 s praise with a random frame 0..3. Density decays at 1/(0.85
     * + 0.30·n^0.42) per second for n creature types, e.g. n = 1 gives about 0.87/s, so more types
     * decay more slowly.
     */
    private void processPraise(float dt) {
	if (mPraiseDens > 2.7f) {
	    mPraiseTimer = PRAISE_TIME;
	    mPraiseDens = 0;
	    mPraiseFri = (int)(Math.random() * 4);
	}
	float prDecMult = 
		1 / (0.85f + 0.30f * (float)Math.pow(Hub.Game.fgGen.getCrTypes(), 0.42f));
	mPraiseTimer -= dt;
	mPraiseDens -= dt * prDecMult;
	if (mPraiseDens < 0)
	    mPraiseDens = 0;
    }
    
    /**
     * Same pop curve as the level banner: it grows over the first 0.22 s and shrinks over the last
     * 0.3 s, centred at x 160.
     */
    private void drawPraise(Canvas canvas) {
	if (mPraiseTimer <= 0)
	    return;
	
	float sc = 1.0f;
	float pt = PRAISE_TIME - mPraiseTimer;
	
	if (pt < 0.22f) {
	    float t = pt / 0.22f;
	    sc = t + 0.6f * (float)Math.sin(Math.PI * t);
	}
	if (pt > PRAISE_TIME - 0.3f) {
	    float t = (PRAISE_TIME - pt) / 0.3f;
	    sc = t;
	}
	
	mSpecSprites[SP_PRAISE].setCurFrame(mPraiseFri);	
	mSpecSprites[SP_PRAISE].setScale(sc,  sc);
	mSpecSprites[SP_PRAISE].setPos(160 - mSpecSprites[SP_PRAISE].getWidth() / 2 , 90);
        mSpecSprites[SP_PRAISE].draw(canvas);
    }

    // ---------------------------*** SERVICE ***--------------------------------

    private float mTimeElapsedDelta = 0;
    
    private void processTimers(float dt) {
	mTimeElapsedDelta += dt;
	if (mPanel.mStartTimer <= 0) {
	    mData.timeElapsed += dt;
	}
	
	int rewtime = Hub.Game.fgGen.getRewardTime(mData.rewardIndex);
	
	if (!mData.isSingleMode) {
	    float rt = rewtime - mData.timeElapsed; 
	    // Within 5 s of the reward time the glow flickers with alpha sin(12·t). Under 0.5 s the
	    // upgrade effect restarts each tick, so it plays out as the reward changes.
	    if (rt < 5) {
		float wave = (float)Math.sin(mData.timeElapsed * 12.0);
		mSpecSprites[SP_GLOW_REW].setColor(wave, 1, 1, 1);
		mSpecSprites[SP_GLOW_REW].setVisible(true);
		
		if (rt < 0.5f)
		    mRewUpgFri = 0;
	    } else { 
		mSpecSprites[SP_GLOW_REW].setVisible(false);
	    }
	}
	
	if (mTimeElapsedDelta > 1 || mTimeElapsedDelta < -1) {
	    // Removes one second while keeping the sign and the remainder.
	    mTimeElapsedDelta = mTimeElapsedDelta - Math.signum(mTimeElapsedDelta);
	    
	    int min = (int)mData.timeElapsed / 60;
	    int sec = (int)mData.timeElapsed %60;
	    // Padding trick, e.g. 125 s gives min 2 and sec 5, so 12005, which becomes "12:05" and
	    // then "02:05".
	    mTimeText.setIntValue((min + 10) * 1000 + sec);
	    // turn "1MMSS" into "MM:SS"
	    mTimeText.getInfBuf()[2] = ':';
	    mTimeText.getInfBuf()[0]--;
	    
	    if (!mData.isSingleMode) {
		// At most one reward step per second tick. A reward time of 100000 or more blanks the
		// target text.
		if (mData.timeElapsed > rewtime) {
		    mData.rewardIndex++;
		    rewtime = Hub.Game.fgGen.getRewardTime(mData.rewardIndex);
		    if (rewtime < 100000)
			mTimeTextMax.setText(String.format("%02d:%02d", rewtime / 60, rewtime % 60));
		    else
			mTimeTextMax.setText("");
		    mSpecSprites[SP_REWARD].setCurFrame(mData.rewardIndex);
		    
		    Hub.Sound.playSound(R.raw.fg_rewchange);
		}
	    } else {
		
		// For example, 45 balls give 5 − 2 = 3. From 100 balls it stays at 0. A change fires the
		// reward glow.
		int newRi = 5 - mData.balls / 20;
		if (newRi < 0)
		    newRi = 0;
		if (mData.rewardIndex != newRi) {
		    mData.rewardIndex = newRi;   
		    
		    mSpecSprites[SP_GLOW_REW].setColor(1,1,1,1,0);
		    mSpecSprites[SP_GLOW_REW].setColor(0,1,1,1,1.2f);		    
		    mSpecSprites[SP_GLOW_REW].setVisible(true);
		}
		mSpecSprites[SP_REWARD].setCurFrame(mData.rewardIndex);
		
		Hub.Game.fgGen.recalcSurvival((int)mData.timeElapsed);
	    }	    
	}
	
	mLevelTimer -= dt * 0.6f;
    }    

    // ----------------------------- program service ----------------------------
    
    @Override
    public Object getSaveData() {
	return mData;
    }

    @Override
    public void loadData(Object load_data) {
	if (load_data != null) {
	    try {
		// A failed cast is printed and the current data kept; mDataLoaded stays false, so init
		// starts fresh.
		mData = (SaveData)load_data;
		mDataLoaded = true;
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    public void openAfterResume() {  }
    
    /**
     * Drops the graphic elements, cancels tasks scheduled for this object and clears mContLoaded.
     */
    @Override
    public void done() {
	deInitSpecialSprites();
	
	mGraphicElements.clear();
	mGraphicElementsArray = new GraphicElement[0];
	Hub.CallManager.killAllObjectTasks(this);
	
	mContLoaded = false;
    }
    
    // ---------------------------- functionals ---------------------------------
    
    public void addSoska(int incVal) {
	// Below zero ends the level as a loss in main mode but as a win in single mode, where the ball
	// count is the score. The count is capped at 9, a nonzero change flashes the lives glow, and
	// the soska effect always restarts.
	int sosCnt = mData.soska + incVal;
	if (sosCnt < 0) {
	    sosCnt = 0;
	    if (!mData.isSingleMode)
		startShowWinResult(false);
	    else
		startShowWinResult(true);
	}
	
	if (sosCnt > 9)
	    sosCnt = 9;
	mLifeText.setIntValue(sosCnt);
	mData.soska = sosCnt;
	if (incVal != 0) {
	    mSpecSprites[SP_LIFEGLOW].setColor(1, 1, 1, 1, 0);
	    mSpecSprites[SP_LIFEGLOW].setColor(0, 1, 1, 1, 0.8f);
	}
	mSoskaEffFri = 0;
    }
    
    public void addBall() {
	mData.balls++;
	// Only main mode has a target; reaching exactly ballsMax ends the level with a win.
	if (!mData.isSingleMode)
	if (mData.balls == mData.ballsMax) {
	    updateBallsProgress();
	    startShowWinResult(true);
	}
    }
    
    /**
     * Stops any praise, switches to end mode and reports a win: single mode submits the ball
     * count, main mode the reward index.
     */
    private void startShowWinResult(boolean win) {
	mPraiseTimer = 0;
	mData.win = win;
	setMode(GMODE_END_GAME);

	mPanel.onGameEnd(win);
	if (win) {	    
	    if (mData.isSingleMode) {
		Hub.Game.survivalPassed(mData.balls);
		mTotScoreText.setIntValue(mData.balls);
	    } else {
		Hub.Game.mainGameLevelPassed(mData.rewardIndex);
	    }
	    Hub.Sound.playSound(R.raw.fg_win);
	} else {
	    Hub.Sound.playSound(R.raw.fg_loss);
	}	
    }

    /**
     * Progress of the end animation, 0..1. Reset in startGameLevel.
     */
    private float mWrTimer = 0;
    
    private void stopShowWinResult() {
	if (mWrTimer < 1)
	    return;
	endGameLevel();	
    }

    /**
     * Main mode fills the bar in proportion, e.g. width 200 with 3 of 12 balls gives 50 px. The
     * round cap is hidden at 0 and kept inside the bar.
     */
    public void updateBallsProgress() {
	if (!mData.isSingleMode) {
	    mScoreText.setText(mData.balls + "/" + mData.ballsMax);

	    int px = mSpecSprites[SP_PROGRESS].getWidth() * mData.balls / mData.ballsMax;
	    mSpecSprites[SP_PROGRESS].setClipRect(0, 0, px, -1);
	    mSpecSprites[SP_PROG_ROUND].setVisible(px > 0);
	    
	    if (px > mSpecSprites[SP_PROGRESS].getWidth() - mSpecSprites[SP_PROG_ROUND].getWidth())
		px = mSpecSprites[SP_PROGRESS].getWidth() - mSpecSprites[SP_PROG_ROUND].getWidth();
	    mSpecSprites[SP_PROG_ROUND].setPos(mSpecSprites[SP_PROGRESS].getX() + px,
		    	mSpecSprites[SP_PROGRESS].getY());	    
	} else {
	    mScoreText.setIntValue(mData.balls);
	}
	if (mData.balls > 0)
	    Hub.Sound.playSound(R.raw.fg_ballfld);
    }
    
    private void processWinResult(float dt) {
	// The timer rises 0.72 per second, about 1.4 s to reach 1, while the field scrolls at 400 px
	// per second.
	float step = dt * 0.8f;	
	mWrTimer += step * 0.9f;
	if (mWrTimer > 1)
	    mWrTimer = 1;
	
	mPanel.addFieldBias(-step * 500);
    }
    
    /**
     * Main mode raises six frames from y 399 on the ease-out 2t − t², staggered by 0.1. For
     * example, at timer 0.4 column 0 has t 0.6 and sits at 399 − 168 = 231, and each column ends
     * at 199.
     */
    private void drawWinResult(Canvas canvas) {
	Sprite wrs = mSpecSprites[SP_LOSS];
	if (mData.win) {
	    wrs = mSpecSprites[SP_WIN];
	}

	if (mData.isSingleMode) {
	    mSpecSprites[SP_TOTSCORE].draw(canvas);
	    mTotScoreText.draw(canvas);
	} else {	    
	    for (int i = 0; i < 6; i++) {
		float tt = mWrTimer * 1.5f - i * 0.10f;
		if (tt > 1)
		    tt = 1;
		wrs.setPos(5 + i * 52, 399 - (2 * tt - tt * tt) * 200);
		wrs.setCurFrame(i);
		wrs.draw(canvas);
	    }
	}
    }
    
    /**
     * On a win the big reward moves from (285, 8) to (131, 88). Its scale grows from 20/37 to
     * exactly 1 and is reached at timer about 0.59. A second pass in mode 15 pulses alpha between
     * 0.6 and 1.0, ten cycles per unit of timer.
     */
    private void drawPrize(Canvas canvas) {
	float rewt = mWrTimer * 1.7f;
	if (rewt > 1)
	    rewt = 1;
	if (mData.win) {	    
	    mSpecSprites[SP_REW_BIG].setPivot(0, 0);
	    float sc = 20.0f / 37 + (34 * rewt) / 74; 
	    mSpecSprites[SP_REW_BIG].setScale(sc, sc);
	    mSpecSprites[SP_REW_BIG].setCurFrame(mData.rewardIndex);
	    mSpecSprites[SP_REW_BIG].setPos(131 * rewt + 285 * (1 - rewt), 88 * rewt + 8 * (1 - rewt) );
	    mSpecSprites[SP_REW_BIG].setMode(16);
	    mSpecSprites[SP_REW_BIG].setColor(1, 1, 1, 1);
	    mSpecSprites[SP_REW_BIG].draw(canvas);
	    
	    float aa = 0.8f + 0.2f * (float)Math.sin(mWrTimer * Math.PI * 20);
	    mSpecSprites[SP_REW_BIG].setMode(15);
	    mSpecSprites[SP_REW_BIG].setColor(aa, 1, 1, 1);
	    mSpecSprites[SP_REW_BIG].draw(canvas);
		    
	}
    }

    /**
     * Set to 1 on start and lowered by process, so the milk effect shows for one second.
     */
    public float mBonMilkTimer = 0;
    
    public void startBonMilkEffect() {
	mBonMilkTimer = 1;
	Hub.Sound.playSound(R.raw.fg_bmilk);
    }

}
