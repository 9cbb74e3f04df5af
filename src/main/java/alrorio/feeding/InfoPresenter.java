/*
 * Draws a help or score panel over the game, chosen by mode. setMode fills a fixed pool of Text
 * lines from the TXTSTR and TXTPROPS rows for that mode, or builds a reward score table for
 * MODE_SHOWSCORE, and stacks the lines vertically. draw must be called after setMode, with dt set
 * by the caller. It runs mOriginTimer down to fade the panel in, then draws that mode's sprites,
 * its text lines and a bobbing arrow. setOriginPoint gives the point the score box grows out of.
 */
package alrorio.feeding;

import android.graphics.Canvas;
import android.graphics.Paint;

import alrorio.engine.GraphicElement;
import alrorio.engine.Sprite;
import alrorio.engine.Text;

public class InfoPresenter
{
	public final static int				MODE_GT1		=0;
	public final static int				MODE_GT2		=1;
	public final static int				MODE_GT3		=2;
	public final static int				MODE_GT4		=3;
	public final static int				MODE_GT5		=4;
	public final static int				MODE_GT6_SINGLEMODE		=5;
	public final static int				MODE_SHOWSCORE	=6; 
	public final static int				MODE_SHOW_MAP_TIP =7;
	public final static int				MODE_TABLE	=8;
	public final static int				MODE_GT_END	=9;
	
	
	/**
	 * Indices into mSprites, which is built from SPRITENAMES, so each index below SP_COUNT needs a
	 * matching path.
	 */
	public final static int				SP_BG=0;
	public final static int				SP_GPANEL=1000;
	public final static int				SP_PACIFIER=2;
	public final static int				SP_RAMKA=1;
	public final static int				SP_ARROW=3;
	public final static int				SP_TABLE=4;
	public final static int				SP_COUNT=5;
	
	
	private static final String			SPRITENAMES[]=
	    {
			"img/fg/help.jpg",
			"img/fg/ramka.jpg",
			"img/fg/b1.png",
			"img/fg/arrow.png",
			"img/fg/table.jpg",
		};
	
	// Per text line: vertical offset, color, font size
	private static final int TXTPROPS[][] = 	
	{
			{10,0xff6040,16,80,0x15319c,19},//MODE_GT1,0
			{40,0x15319c,18,60,0x15319c,18},//MODE_GT2,1
			{80,0x15319c,19,20,0x15319c,19},//MODE_GT3,2
			{60,0xff6040,19,30,0x15319c,19,40,0xff6040,19},//MODE_GT4,3
			{0,0xff0000e0,19,40,0x15319c,19,40,0xffee80,19},//MODE_GT5,4
			{0,0xffffffff,19,80,0xffff31e0,19,20,0x15319c,19,60,0xffee80,19},//MODE_GT6,5
			{0,0xfffff050,19,30,0xffe0e0ff,19,30,0xffff7020,19,
									 30,0xffffe010,19,30,0xffe0e0f0,19,
									 30,0xffff7020,19,40,0xffffffff,19},//MODE_SHOWSCORE,6
		     {3,0xff6040,17,80,0x15319c,19},   //MODE_SHOW_MAP_TIP,7
		     {0,0xff6040,19,80,0x15319c,19},//MODE_TABLE,8
	  };
			
	
	/**
	 * Row order follows the MODE_ constants, and each string in a row needs three ints in the same
	 * TXTPROPS row. For example, MODE_GT4 has 3 strings and 9 ints. The trailing empty strings
	 * still count toward the lines drawn.
	 */
	private static final String TXTSTR[][] = 
	{
	    { 	"Give kids delicacies\nthey like before they\nreach the exit!\nTap a delicacy, then\ntap a kid.\nKitten likes mice,\nbear cub likes honey,\netc.",""},
	    {   "Pacifier\nsoothes kids\nif you have no time\n to feed them."	 	, "" },
	    {	"Everybody\nlikes milk!"			, "" },
	    {   "Omnivor"	,"can eat\neverything!"	, "" },
	    {	"Bonus"		,"Tap the bonus\nto activate it.", "" },
	    {   "Single Game","Collect balls!" 		,"Speed and hardness\nare increasing\ngradually"			, "" },
	    {   "     x  %d  =  %d", "     x  %d  =  %d", 
	    	"     x  %d  =  %d", "     x  %d  =  %d",
	    	"     x  %d  =  %d", "     x  %d  =  %d",      
	    	"TOTAL:  %d", } ,
	    { "When you pass all\nlevels in a camp,\nthe next one becomes\navailable. To get\nmore valuable\nrewards you may\nreplay any available\ncamp.", "" },
	    { "","" }
	};
	
	/**
	 * One x,y pair per mode from MODE_GT1 to MODE_GT_END; -100,-100 puts the arrow off screen.
	 */
	private static final float ARROW_XY[] = 
	{
		-100,-100, 204,35,
		-100,-100, -100,-100,
		52,36, 160,378,
		-100,-100, -100,-100, 
		238,415, -100,-100,
	};
	
	private final static int TUT_COLOR = 0xff6040;
	private final static int TXT_COLOR = 0x15319c;
	private final static int TUT_FSZ	= 19;
	private final static int TITLE_FSZ	= 22;
	private final static int BODY_FSZ	= 19;
	private final static int TUT_STR	= 20;
	
	private final static int TEXTBEG_Y=30;
	/**
	 * This is both the size of the mTexts pool and the row spacing the constructor uses.
	 */
	private final static int TEXTLINES=24;
	private final static int TEXTCENTER=206;
	
	private	Text					mTexts[]=new Text[TEXTLINES];
	private	int						mLastTextIdx=0;
	/**
	 * Running sum of the vertical offsets of the lines laid out; the score box uses it for its
	 * height.
	 */
	private	int						mTotBias=0;
	private int						mTopY=100;
	public	int						mMode=-1;
	Paint							mPaint=new Paint();
	private Sprite					mSprites[]=new Sprite[SP_COUNT];
	public Sprite					mBallSprite=null;
	public Sprite					mRewardSprite=null;
	private int						mCurParam=0;
	private float					mOriginX=-1;
	private float					mOriginY=-1;
	/**
	 * Set to 1.2 by setMode and reduced by dt*5 on each draw; mode content appears only once it
	 * falls below -0.08.
	 */
	private float					mOriginTimer=0f;
	private float 					mAnimTimer=0f;
	private boolean					mOriginSetmodeFlag=false;
	public float dt=0;
	private int mRewCnt[] = new int[FgGen.REWARDS_CNT];
	
	/**
	 * The top byte of col32 is dropped and 1f is passed first. For example, 0x15319c gives
	 * 0x15/255, 0x31/255 and 0x9c/255.
	 */
	private void setColorToGrEl(int col32, GraphicElement gre)
	{
		gre.setColor(1f,
				((col32>>16)&0xff)/255f,
				((col32>>8)&0xff)/255f,
				(col32&0xff)/255f);
	}
	
	public void setOriginPoint(float sx, float sy)
	{
		mOriginX=sx;
		mOriginY=sy;
	}
	
	/**
	 * MODE_GT_END is 9, which equals TXTSTR.length, so it skips both branches, leaves dInd at 0
	 * and shows no text.
	 */
	public void setMode(int mode, Object obj, int param)
	{
		mOriginTimer=1.2f;
		int dInd=0;
		mTopY=100;
		mMode=mode;
		mCurParam=param;
		float biasX=0;
		
		if(mode>=0&&mode<TXTSTR.length&&mode!=MODE_SHOWSCORE)
		{
		  dInd=TXTSTR[mode].length;
	      for(int i=0;i<dInd;i++)
	      {
		       mTexts[i].setText(TXTSTR[mode][i]);
		       setColorToGrEl(TXTPROPS[mode][i*3+1],mTexts[i]);
		  }
		}
		
		switch(mode)
		{
		case MODE_SHOWSCORE:
			dInd=TXTSTR[mode].length;
			int totScore=0;
			for(int i = 0; i<FgGen.REWARDS_CNT; i++){
				mRewCnt[i] = 0;
			}
			for(int i = 0; i<FgGen.TOTAL_LEVELS; i++){
				// Stored values 1..REWARDS_CNT map to slots 0 and up. A stored 0 gives -1, since
				// Java's % keeps the sign, and is skipped.
				int reward = (Hub.Data.getProfileData().rewards[i]-1)%FgGen.REWARDS_CNT;
				if(reward>=0){
					mRewCnt[reward]++;
				}
			}
			
			for(int i=0;i<FgGen.REWARDS_CNT;i++)
			{
				int score = mRewCnt[i] * FgGen.REWARD_RATIOS[i];
				totScore+=score;
				// A count of 3 with a ratio of 10 renders as "     x  3  =  30".
				mTexts[i].setText(String.format(TXTSTR[mode][i], mRewCnt[i], score));
		       	setColorToGrEl(TXTPROPS[mode][i*3+1],mTexts[i]);
		 	}
			
			mTexts[6].setText(String.format(TXTSTR[mode][6], totScore));
			
			// Score lines are left-aligned in draw, so their anchor is moved 100 pixels left of
			// TEXTCENTER.
			biasX=-100;
			
			break;
		}
		mLastTextIdx=dInd;
	    
				
	    mTotBias=0;
		
        // Each line's y is the sum of the offsets so far plus TEXTBEG_Y plus mTopY. For MODE_GT2,
        // offsets 40 and 60 put the lines at 170 and 230.
        for(int i=0;i<mLastTextIdx;i++)
        {
		       mTotBias+=TXTPROPS[mode][i*3+0];
		       mTexts[i].setPos(TEXTCENTER+biasX,mTotBias+TEXTBEG_Y+mTopY);
		       mTexts[i].setFontSize(TXTPROPS[mode][i*3+2]);
        }
	}
	
	InfoPresenter()
	{
		// Every pooled line is centred, uses the same asset font and starts one row apart; setMode
		// later overrides text, color, size and position.
		for(int i=0;i<mTexts.length;i++)
		{			
			mTexts[i]=new Text("txtInfo","abc");
			mTexts[i].getPaint().setSubpixelText(true);
			mTexts[i].getPaint().setAntiAlias(true);
			mTexts[i].getPaint().setDither(true);
			mTexts[i].getPaint().setTextAlign(Paint.Align.CENTER);
			mTexts[i].setColor(1,1,1,1);
			mTexts[i].setFontSize(14);
			mTexts[i].setFontFromAsset("fonts/COOPBL.TTF");
			mTexts[i].setPos(TEXTCENTER,i*TEXTLINES+TEXTBEG_Y);
			
		}
		mPaint.setAntiAlias(true);
		mPaint.setColor(0xffffffff);
		
		for(int i=0;i<mSprites.length;i++)
		{
			mSprites[i]=new Sprite("sp"+i,SPRITENAMES[i]);
		}
		mBallSprite=new Sprite("food_a","img/fg/balls_a.png",6,6,false,true);
		mRewardSprite=new Sprite("rew","img/map/rewards.png",6,6,false,true);
	}
	
	public void draw(Canvas canvas)
	{
			float alpha=1f;
			// The timer drops before it is read, so each frame advances the fade. For example, a
			// timer of 1.2 gives alpha 0, 0.25 gives 0.5, and 0 or below gives 1.
			mOriginTimer-=(dt*5f);
			if(mMode!=MODE_SHOWSCORE&&mMode!=MODE_TABLE)			
			{
				if(mOriginTimer>=0)
				{
					alpha=1f-Math.min((float)Math.pow(mOriginTimer,0.5f),1f);
				}
				
				mSprites[SP_BG].setPos(160-mSprites[SP_BG].getWidth()/2,mTopY);
				mSprites[SP_BG].setColor(alpha,1f,1f,1f);
				mSprites[SP_BG].draw(canvas);
				
				// Content appears only after the background has faded in
				if(mOriginTimer>=-0.08f)
				return;
			}
			
			mAnimTimer+=dt;			
			final float CX=TEXTCENTER;
			// The arrow moves by up to 5 pixels on both axes together. ARROW_XY is read at
			// mMode*2, so mMode must be between 0 and MODE_GT_END here.
			float dp= 5*(float)Math.sin(mAnimTimer*4);
			mSprites[SP_ARROW].setPos(dp+ARROW_XY[mMode*2],dp+ARROW_XY[mMode*2+1]);
			
			Sprite sp;
			switch(mMode)
			{
			case MODE_GT1:
				break;
			
			case MODE_GT2:
				mSprites[SP_PACIFIER].setPos(CX-20,18+mTopY);
				mSprites[SP_PACIFIER].draw(canvas);
				
				break;
			
			case MODE_GT3:
				mSprites[SP_RAMKA].setPos(CX-27,18+mTopY);
				mSprites[SP_RAMKA].draw(canvas);
				GamePanel.obj.mFoodSprite.setCurFrame(FgGen.FOOD_MILK_ID);
				GamePanel.obj.mFoodSprite.setPos(CX-22,23+mTopY);
				GamePanel.obj.mFoodSprite.draw(canvas);
				break;
				
			case MODE_GT4:
				mSprites[SP_RAMKA].setPos(CX-27,10+mTopY);
				mSprites[SP_RAMKA].draw(canvas);
				sp=GamePanel.obj.mCrSprites[24];
				sp.setCurFrame(0);
				sp.setPos(CX-22,15+mTopY);
				sp.draw(canvas);
				break;
				
			case MODE_GT5:
				break;
			case MODE_GT6_SINGLEMODE:
				for(int i=0;i<5;i++)
				{
					mBallSprite.setCurFrame(i);
					mBallSprite.setPos(CX-22-(i-2)*20,mTopY+44+4f*(float)Math.sin((i*5.0+mAnimTimer*4f)));
					mBallSprite.draw(canvas);
				}
				break;
				
			
			case MODE_SHOWSCORE:{
				final int RECT_W = 110;
				final int LINE_H = 20;
				final float TABLE_CX = 160;
				float rectLeft= TABLE_CX-RECT_W;
				float rectTop=mTopY;
				float rectRight= TABLE_CX+RECT_W;
				float rectBottom=mTopY+mTotBias+TEXTBEG_Y+10;
				
				// While the timer is non-negative, every edge is blended toward the origin point
				// with weight k=min(sqrt(timer),1), so the box grows out of that point.
				if(mOriginTimer>=0)
				{
					float k=0, _k=1;
					
					k=Math.min((float)Math.pow(mOriginTimer,0.5f),1f);
					_k=1-k;
					
					rectLeft=_k*rectLeft+k*mOriginX;
					rectTop=_k*rectTop+k*mOriginY;
					rectRight=_k*rectRight+k*mOriginX;
					rectBottom=_k*rectBottom+k*mOriginY;
				}
				
				mPaint.setColor(0xD0000000);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, mPaint);
				mPaint.setColor(0xd0ffffd0);
				mPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, mPaint);
				
				if(mOriginTimer>=-0.08f)
					return;
			
				for(int i=0;i<FgGen.REWARDS_CNT;i++)
				{
					// One icon is drawn per reward kind at x 90, 30 pixels apart (LINE_H*3/2),
					// with the frame index equal to the kind.
					mRewardSprite.setPos(TABLE_CX-LINE_H*3.5f,mTopY+LINE_H-10+i*LINE_H*3/2);
					mRewardSprite.setCurFrame(i);
					mRewardSprite.draw(canvas);					
				}
			}
				
				break;
				
			case MODE_SHOW_MAP_TIP:
				break;
				
			case MODE_TABLE:
				mSprites[SP_TABLE].setPos(160-mSprites[SP_TABLE].getWidth()/2,85);
				mSprites[SP_TABLE].draw(canvas);
				
				break;
			case MODE_GT_END:
			default:
			}
		
		// The alignment is reset on every draw because the same Text objects are reused across
		// modes: left for the score table, centre otherwise.
		for(int i=0;i<mLastTextIdx;i++)
		{
			switch(mMode)
			{
			case MODE_SHOWSCORE:
				mTexts[i].getPaint().setTextAlign(Paint.Align.LEFT);
				break;
				
			default:
				mTexts[i].getPaint().setTextAlign(Paint.Align.CENTER);
				break;
			}
			mTexts[i].draw(canvas);
		}
		mSprites[SP_ARROW].draw(canvas);
	}
}
