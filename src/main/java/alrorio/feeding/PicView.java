package alrorio.feeding;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * One letterbox strip around the game view, tiled with Hub.Pat. side is 1 top, 2 bottom, 3 left,
 * 4 right; the tiles are laid from the screen's corner, so the pattern runs on across the strips.
 */
public class PicView extends View {
	private int mSide;

	public PicView(Context context, int side) {
		super(context);
		mSide = side;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (Hub.Pat == null) return;
		// The strip's top left corner on the screen, laid out as in main.onCreate.
		int x0 = 0, y0 = 0;
		int top = (Hub.ResY - Hub.ScreenY) / 2;
		if (mSide == 2) y0 = top + Hub.ScreenY;
		if (mSide == 3) y0 = top;
		if (mSide == 4) {
			x0 = (Hub.ResX - Hub.ScreenX) / 2 + Hub.ScreenX;
			y0 = top;
		}
		int pw = Hub.Pat.getWidth();
		int ph = Hub.Pat.getHeight();
		for (int y = -(y0 % ph); y < getHeight(); y += ph)
			for (int x = -(x0 % pw); x < getWidth(); x += pw)
				canvas.drawBitmap(Hub.Pat, x, y, null);
	}
}
