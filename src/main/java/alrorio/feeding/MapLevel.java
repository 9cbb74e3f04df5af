/*
 * Draws the campaign map: lock icons over camps not yet reached, a dotted path and a reward panel
 * for each completed camp, and a bobbing arrow at the current camp. Taps inside a reachable camp's
 * box open a yes/no query. When the answer comes back as message 7, a yes hands that camp to
 * Hub.Game.proceedWithMap. init recomputes progress from the profile's rewards array each time the
 * level starts. The two static animation callbacks keep their state in static fields, which every
 * instance shares.
 */
package alrorio.feeding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Point;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;
import alrorio.engine.GraphicElement;
import alrorio.engine.Sprite;
import alrorio.engine.Utils;

public class MapLevel extends BaseGameLevel {
    /**
     * Number of completed camps, which is also the index of the current camp, clamped to
     * 0..CAMPS_NO in openAfterResume.
     */
    private int mDrawCnt = 0;

    private Sprite mRewards;
    private Sprite mPanel;
    private Sprite mLock;
    private Sprite mArrow;
    private boolean mInfoMode;
    private boolean mWasPressInfo;
    /**
     * Each row holds a start point, two control points and an end point for one cubic Bezier path
     * between neighbouring camps.
     */
    private static final int[][] PATHS = {
            {222,456,180,458,119,470,81,437},
            {115,372,181,389,216,373,255,332},
            {229,271,206,271,169,271,157,271},
            {203,205,236,178,252,131,258,101},
            {201,88,186,116,152,132,116,121}};

    /**
     * RGB fractions for each path, at the same index as sprite aux1..aux5.
     */
    float [][] colors = {{0.98431372f,0.23137255f,0.23137255f},
            {0.30196078f,0.57647059f,0.01568627f},
            {0.11764706f,0.53333336f,0.92156863f},
            {0.85882354f,0.47058824f,0.20392157f},
            {0.95294118f,0.25490196f,0.57647059f}};

    /**
     * colorGen returns this same static array on every call, and cur_val keeps growing across
     * calls and instances.
     */
    static private float [] carr = {0,0,0,0};
    static private float cur_val = 0;
    // Pulses the alpha of the path to the current camp
    public static GraphicElement.CallBack4Param colorGen = new GraphicElement.CallBack4Param() {
        public float[] generate(float timeQuant,float a,float r,float g,float b){
            carr[0] = a;
            carr[1] = r;
            carr[2] = g;
            carr[3] = b;
            cur_val +=  timeQuant;
            // Only alpha is replaced, swinging between 0.1 and 1.0. Because of the abs, it repeats
            // every pi/8 (about 0.39) of accumulated time.
            carr[0] = (float)(0.1 + 0.9 * Math.abs(Math.sin(cur_val*8)));
            return carr;
        }
    };

    static private float [] arrow_pos = {0,0};
    static private float cur_val1 = 0;
    // Bobs the arrow up and down
    public static GraphicElement.CallBack2Param posGen = new GraphicElement.CallBack2Param() {
        public float[] generate(float timeQuant,float x,float y){
            cur_val1 +=  timeQuant;
            // x stays 0 and y swings between -6 and 6.
            arrow_pos[1] =  (float)(6 * Math.sin(cur_val1*5));
            return arrow_pos;
        }
    };

    public MapLevel() {
        // Each of the five paths pairs with a 1x1 sprite named aux1..aux5. The sprite only carries
        // the Paint and a color target; draw() strokes the path itself.
        p = new Path[5];
        for(int i = 0;i < 5;i++) {
            p[i] = new Path();
        }
        pt = new Sprite[5];
        for(int i = 0;i < 5;i++) {
            pt[i] = new Sprite("aux"+(i+1), 1, 1, Bitmap.Config.RGB_565);

        }

        // Corners are rounded with radius 10 first, then a radius-2 circle is stamped every 12
        // units along the path, turned to follow it. ComposePathEffect applies its inner effect,
        // pe, before the outer one.
        PathEffect pe = new CornerPathEffect(10);

        float phase = 0;

        Path o = new Path();
        o.addCircle(0,0,2, Path.Direction.CW);
        PathEffect pe1 = new PathDashPathEffect(o,12,phase,PathDashPathEffect.Style.ROTATE);
        for(int i = 0;i < 5;i++) {
            p[i].moveTo(PATHS[i][0], PATHS[i][1]);
            p[i].cubicTo(PATHS[i][2], PATHS[i][3], PATHS[i][4], PATHS[i][5], PATHS[i][6], PATHS[i][7]);
            pt[i].setVisible(false);
            pt[i].getPaint().setARGB(255, 0, 255, 0);
            pt[i].getPaint().setStyle(Paint.Style.STROKE);
            pt[i].getPaint().setStrokeWidth(5);
            pt[i].getPaint().setPathEffect(new ComposePathEffect(pe1,pe));
            pt[i].getPaint().setAntiAlias(true);
            pt[i].getPaint().setDither(true);
        }

        mRewards = null;
        mPanel = null;
        mLock = null;
        mArrow = null;
        mInfoMode = false;
        mWasPressInfo = false;
    }

    public void afterContLoad() {
        // Registering the aux sprites lets openAfterResume find them by name with getElement.
        for(int i = 0;i < 5;i++) {
            addElement(pt[i]);
        }
    }

    public void draw(Canvas canvas) {

        // The three shared sprites are hidden during drawAll so they don't appear at their stored
        // positions, then stamped by hand at each camp below.
        mRewards.setVisible(false);
        mPanel.setVisible(false);
        mLock.setVisible(false);

        drawAll(canvas);

        mRewards.setVisible(true);
        mLock.setVisible(true);
        mPanel.setVisible(true);

        // Camps after the current one get a lock; the current camp stays unlocked so it can be
        // chosen.
        for(int I = mDrawCnt+1;I < FgGen.CAMPS_NO;I++)
        {
            mLock.setPos(LOCK_POS[I].x,LOCK_POS[I].y);
            mLock.draw(canvas);
        }
        for(int I = 0;I < mDrawCnt;I++)
        {
            // Only five paths exist, so a sixth completed camp gets a panel but no path.
            if (I < 5) {
                canvas.drawPath(p[I], pt[I].getPaint());
            }

            mPanel.setPos(REWARD_POS[I].x,REWARD_POS[I].y);
            mPanel.draw(canvas);

            for(int J = 0;J < FgGen.LEVELS_PER_CAMP;J++) {
                // Only values 1..REWARDS_CNT are drawn, as frame value - 1, in slots 21 pixels
                // apart.
                if (Hub.Data.getProfileData().rewards[I*FgGen.LEVELS_PER_CAMP + J] <= FgGen.REWARDS_CNT && Hub.Data.getProfileData().rewards[I*FgGen.LEVELS_PER_CAMP + J] > 0)
                {
                    mRewards.setCurFrame(Hub.Data.getProfileData().rewards[I*FgGen.LEVELS_PER_CAMP + J]-1);
                    mRewards.setPos(REWARD_POS[I].x+J*21+1, REWARD_POS[I].y+3);
                    mRewards.draw(canvas);
                }
            }
        }

        if (mDrawCnt < FgGen.CAMPS_NO) {
            mArrow.draw(canvas);
        }

        if (mInfoMode) {
            Hub.Game.infoPresenter.draw(canvas);
        }
    }

    private static final int PLAY_YES = 1000;
    private static final int PLAY_NO = 1001;
    public int SelectedCamp = 0;

    public boolean handle(GameProcessor.ControlMessage msg) {

        // Message 7 carries the query answer. Anything other than yes resets SelectedCamp so taps
        // are accepted again.
        if (msg.message == 7)
        {
            Hub.Data.processQueries(msg.val1);

            if (msg.val1 == PLAY_YES)
            {
                Hub.Game.proceedWithMap(SelectedCamp);
            }
            else {
                SelectedCamp = 0;
            }
        }

        // While a dialog is open, every message is consumed here.
        if (Hub.Data.isDlgActive())
        {
            return true;
        }

        if (msg.message == 9) {
            if (!mWasPressInfo && !mInfoMode) {
                Hub.Game.infoPresenter.setMode(InfoPresenter.MODE_SHOWSCORE,null,0);
                mInfoMode = true;
            }
        }
        // mWasPressInfo stops the tap that closes the overlay from also selecting a camp or
        // reopening the overlay in the same frame; process() clears it.
        if (msg.message == 4 && mInfoMode) {
            mWasPressInfo = true;
            mInfoMode = false;
        }
        if (msg.message == 3 && !mWasPressInfo && SelectedCamp == 0) {
            // Camps 0..mDrawCnt can be chosen. BUTTONS rows are x, y, width and height, tested
            // with strict bounds.
            for(int i = 0;i < mDrawCnt+1;i++) {
                if (i<FgGen.CAMPS_NO &&
                        msg.val1 > BUTTONS[i][0] && msg.val1 < BUTTONS[i][0] + BUTTONS[i][2] &&
                        msg.val2 > BUTTONS[i][1] && msg.val2 < BUTTONS[i][1] + BUTTONS[i][3]) {
                    SelectedCamp = i;

                    // isCampPlayed is one-based, hence i+1.
                    if (isCampPlayed(i+1)) {
                        Utils.launchQueryBox("Do you want to replay it? If you get more valuable rewards they will be stored in your profile.",PLAY_YES,PLAY_NO);
                    }
                    else {
                        Utils.launchQueryBox("Do you want to play in this camp?",PLAY_YES,PLAY_NO);
                    }
                }
            }

        }

        return false;
    }

    /**
     * LOCK_POS, REWARD_POS, BUTTONS and ARROW_POS are all indexed by camp number.
     */
    private static final Point[] LOCK_POS = new Point[]{
            new Point(210,428),
            new Point(47,353),
            new Point(239,251),
            new Point(98,201),
            new Point(205,36),
            new Point(57,69)
    };

    private static final Point[] REWARD_POS = new Point[]{
        new Point(165,373),
        new Point(8,305),
        new Point(165,245),
        new Point(58,158),
        new Point(165,25),
        new Point(7,54)
    };

    private static final int[][] BUTTONS = new int[][]{
        {200,388,99,82},
        {23,320,111,123},
        {216,214,96,128},
        {53,162,157,137},
        {161,14,143,93},
        {32,51,100,96}
    };

    private static final Point[] ARROW_POS = new Point[]{
            new Point(240,386),
            new Point(60,349),
            new Point(258,242),
            new Point(111,187),
            new Point(236,27),
            new Point(72,64)
    };

    /**
     * Finds the first level with no reward and divides its index by LEVELS_PER_CAMP. For example,
     * if LEVELS_PER_CAMP were 5, a first unplayed index of 12 gives camp 2. With no zero reward,
     * the result is TOTAL_LEVELS / LEVELS_PER_CAMP.
     */
    private int getCurCamp() {
    	int i;
    	
        for(i = 0;i < FgGen.TOTAL_LEVELS;i++) {
            if (Hub.Data.getProfileData().rewards[i] == 0) {
                break;
            }
        }

        i /= FgGen.LEVELS_PER_CAMP;
        return i;
    }

    /**
     * True only if every level of one-based camp n has a nonzero reward.
     */
    private boolean isCampPlayed(int n) {
        boolean ret = true;
        for(int I = 0;I < FgGen.LEVELS_PER_CAMP;I++) {
            if (Hub.Data.getProfileData().rewards[(n-1)*FgGen.LEVELS_PER_CAMP + I] == 0) {
                ret = false;
            }
        }
        return ret;
    }

    Sprite pt[] = null;
    Path p[] = null;

    private void openAfterResume() {
        // These four sprites must exist in the level content, or draw() fails on null.
        mRewards = (Sprite)getElement("rewards");
        mPanel = (Sprite)getElement("panel");
        mLock = (Sprite)getElement("lock");
        mArrow = (Sprite)getElement("arrow");

        mArrow.setPosGen(posGen);

        mDrawCnt = getCurCamp();
        SelectedCamp = 0;

        if (mDrawCnt < 0) mDrawCnt = 0;
        if (mDrawCnt > FgGen.CAMPS_NO) mDrawCnt = FgGen.CAMPS_NO;

        if (mDrawCnt < FgGen.CAMPS_NO) {
            mArrow.setPos(ARROW_POS[mDrawCnt].x,ARROW_POS[mDrawCnt].y);
        }
        else {
           mArrow.setVisible(false);
        }

        // All paths first go back to full alpha without pulsing, clearing any pulse from an
        // earlier visit.
        for(int i = 0;i < 5;i++) {
            getElement("aux"+(i+1)).setColor(1,colors[i][0],colors[i][1],colors[i][2]);
            getElement("aux"+(i+1)).setColorGen(null);
        }

        // Path aux{mDrawCnt} leads into the current camp. It is hidden, then after 1.5 it starts
        // pulsing in its own color.
        if (mDrawCnt > 0 && mDrawCnt < FgGen.CAMPS_NO) {
            getElement("aux"+mDrawCnt).setColor(0,0,0,0);

            Hub.CallManager.addInlineTask(this, new Runnable() {
                public void run() {
                    getElement("aux"+mDrawCnt).setColorGen(colorGen);
                    getElement("aux"+mDrawCnt).setColor(1,
                            colors[mDrawCnt-1][0],
                            colors[mDrawCnt-1][1],
                            colors[mDrawCnt-1][2],
                            0.3f);

                }
            }, 1.5f);
        }
        // On a fresh campaign the map tip opens at once.
        if (mDrawCnt == 0) {
            Hub.Game.infoPresenter.setMode(InfoPresenter.MODE_SHOW_MAP_TIP,null,0);
            mInfoMode = true;
        }

        Hub.ResetTimer();
    }

    public void process(float timeQuant) {
        // Cleared every frame, so the guard in handle lasts only for the frame of the closing tap.
        mWasPressInfo = false;
        Hub.Data.processOnlineRequest();
        Hub.Game.infoPresenter.dt = timeQuant;
    }

    public void init() {
        openAfterResume();
    }

}
