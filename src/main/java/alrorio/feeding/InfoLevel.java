/*
 * Shows the screen between levels: it tallies the rewards stored for every level in the profile,
 * prints a count and score for each kind plus the total, and labels the next level as camp.level.
 * load picks which elements to read, depending on whether the profile level has reached
 * FgGen.TOTAL_LEVELS, and init fills them in. A delayed task from Hub.CallManager sets allowExit,
 * and handle only calls proceedWithInfoLevel once that flag is set.
 */
package alrorio.feeding;

import android.graphics.Canvas;
import android.view.KeyEvent;

import org.xmlpull.v1.XmlPullParserException;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;
import alrorio.engine.Sprite;
import alrorio.engine.Text;
import alrorio.engine.Utils;

public class InfoLevel extends BaseGameLevel
{  
	private boolean allowExit=false;
	private boolean hideScreen=false;	
	
	public void	afterContLoad()
	{
		// text1 to text7 are stacked 38 pixels apart from y 37, so text1 sits at 37 and text2 at
		// 75; text7 is moved right after this loop.
		for(int i=1;i<8;i++)
		{
			getElement("text"+i).getPaint().setSubpixelText(true);
			getElement("text"+i).getPaint().setAntiAlias(true);
			getElement("text"+i).getPaint().setDither(true);
			
			getElement("text"+i).setPos(120f,(i-1)*38+37);
			getElement("text"+i).setColor(1f,0x03/255f,0x16/255f,0x4f/255f);
		}
		
		getElement("text7").setPos(153f,270f);
		getElement("text7").setColor(1f,0,0,0);
		if(getElement("creature")!=null)
			((Sprite)getElement("creature")).setCurFrame(Utils.getRandomInt(8));
		
		
		if(getElement("level")!=null)
		{
			getElement("level").getPaint().setFakeBoldText(true);
			getElement("level").getPaint().setSubpixelText(true);	
			getElement("level").getPaint().setAntiAlias(true);
			getElement("level").getPaint().setDither(true);
			
			getElement("level").setColor(1f,0x7e/255f,0xfe/255f,0x90/255f);
		}
	}

	public void draw(Canvas canvas) 
	{
		drawAll(canvas);
	}
	
	public boolean handle(GameProcessor.ControlMessage msg)
	{		
		// On the last level, the first message 4 does not leave the screen. It reveals "final" and
		// schedules allowExit after 3f, and hideScreen stops a second tap from scheduling the task
		// again.
		if(!allowExit&&msg.message==4&&Hub.Data.getProfileData().level==FgGen.TOTAL_LEVELS&&!hideScreen)
		{
			hideScreen=true;
			getElement("final").setColor(1f,1f,1f,1f);
			getElement("final").setColor(0f,1f,1f,1f,1f);
			
			Hub.CallManager.addInlineTask(this,new Runnable(){public void run(){allowExit=true;}},3f);
		}
		
		if(allowExit&&msg.message==4)
			Hub.Game.proceedWithInfoLevel();
		
		
		if(Hub.DebugKeysAvailable&&msg.message==2)
			switch(msg.val1)
			{
			case KeyEvent.KEYCODE_2:
				if(Hub.Data.getProfileData().level>0)
					Hub.Data.getProfileData().level--;
				break;
			
			case KeyEvent.KEYCODE_1:
				if(Hub.Data.getProfileData().level<FgGen.TOTAL_LEVELS)
					Hub.Data.getProfileData().level++;
				break;
			}
		
		return false;
	}
	
	public void process(float timeQuant) 
	{
		
	}

	public void init() 
	{
		allowExit=false;
		int rewards[] = new int[FgGen.REWARDS_CNT];
		
		// Only reward values 1 to 6 are counted, each into slot value-1; any other value is
		// skipped. For example, rewards {2,2,5,0} gives slot 1 a count of 2 and slot 4 a count of
		// 1.
		for(int i=0;i<FgGen.TOTAL_LEVELS;i++)
			for(int j=1;j<7;j++)		
				if(Hub.Data.getProfileData().rewards[i]==j)
					rewards[j-1]++;
		
		int sum=0;
		for(int i=1;i<7;i++)
		{
			((Text)getElement("text"+i)).setText("x "+rewards[i-1]+
					" = "+rewards[i-1]*FgGen.REWARD_RATIOS[i-1]);
			sum+=rewards[i-1]*FgGen.REWARD_RATIOS[i-1];
		}
		((Text)getElement("text7")).setText(""+sum);	
		
		if(Hub.Data.getProfileData().level<FgGen.TOTAL_LEVELS)
		{
			// Both parts are 1-based, derived from the 0-based profile level by division and
			// remainder over LEVELS_PER_CAMP.
			int camp=Hub.Data.getProfileData().level/FgGen.LEVELS_PER_CAMP+1;
			int lev=Hub.Data.getProfileData().level%FgGen.LEVELS_PER_CAMP+1;
			((Text)getElement("level")).setText(camp+"."+lev);
		}
		
		if(Hub.Data.getProfileData().level<FgGen.TOTAL_LEVELS)
		Hub.CallManager.addInlineTask(this,new Runnable(){public void run(){allowExit=true;}},1f);
		
		hideScreen=false;
	}

	@Override
	public void load(String file_name) throws XmlPullParserException 
	{
		String[] arr=null;
		
		// A level equal to TOTAL_LEVELS means every level is done, so "creature" and "level" are
		// replaced by the final elements; afterContLoad and init check for this before touching
		// those two.
		if(Hub.Data.getProfileData().level<FgGen.TOTAL_LEVELS)
		{
			arr=new String[]{"bg","creature", 
			       "text1","text2","text3","text4","text5","text6","text7","level"};
		}
		else
		{
			arr=new String[]{"bg","final_bg","final", 
				       "text1","text2","text3","text4","text5","text6","text7"};
		}
		
		if(arr!=null)
		{
			load(file_name, arr);
		}
	}
}
