/*
 * Draws element "bg1" 15 times each frame, moving it along a triangular path, to test a blend mode
 * that is set once after content loads; input, init and per-tick processing do nothing.
 */
package alrorio.feeding;

import android.graphics.AvoidXfermode;
import android.graphics.Canvas;
import android.graphics.Color;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;

public class GraphTest extends BaseGameLevel {
	/**
	 * The 18 values step 10 down to 1 and back up to 9, so indexing them cyclically gives a
	 * repeating triangle wave.
	 */
	private int[] offs = new int[]{ 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	private int val = 0;
	@Override
	public void afterContLoad() {
		getElement("bg1").getPaint().setXfermode(new AvoidXfermode(Color.rgb(255, 255, 255), 20, AvoidXfermode.Mode.TARGET));
	}

	@Override
	public void draw(Canvas canvas) {
		// val persists across frames and wraps at 18; x uses offs[val] and y the mirrored index,
		// shifted by -5 into the range -4..5.
		for (int i = 0; i < 15; i++) {		
		val++;
		if (val > offs.length-1) val = 0;
		
		getElement("bg1").setPos(offs[val] - 5.0f, offs[offs.length - val - 1] - 5.0f);
		getElement("bg1").draw(canvas);
		}
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		return false;
	}

	@Override
	public void init() {
	}

	@Override
	public void process(float timeQuant) {
	}
}
