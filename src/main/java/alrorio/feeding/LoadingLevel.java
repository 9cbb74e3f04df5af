/*
 * A level with no logic of its own, which only draws its loaded elements and ignores every control
 * message.
 */
package alrorio.feeding;

import android.graphics.Canvas;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;

public class LoadingLevel extends BaseGameLevel
{  
	public void	afterContLoad(){}

	public void draw(Canvas canvas) 
	{
		drawAll(canvas);
	}
	
	public boolean handle(GameProcessor.ControlMessage msg)
	{		
		return false;
	}
	
	public void process(float timeQuant) 
	{
		
	}

	public void init() 
	{}
}
