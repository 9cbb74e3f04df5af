package alrorio.engine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A named thing on the screen: position, visibility, a paint and its colour. The colour may fade
 * over time and may be given by a generator; the position may be moved by a generator.
 */
public abstract class GraphicElement {
	public interface CallBack4Param {
		float[] generate(float timeQuant, float a, float r, float g, float b);
	}

	public interface CallBack2Param {
		float[] generate(float timeQuant, float x, float y);
	}

	protected String mName;
	protected float mX = 0, mY = 0;
	protected boolean mVisible = true;
	protected Paint mPaint = new Paint();

	// current colour, a r g b in 0..1
	private float[] mColor = {1, 1, 1, 1};
	private float[] mFadeFrom = new float[4];
	private float[] mFadeTo = new float[4];
	private float mFadeTime = 0;
	private float mFadeElapsed = 0;

	private CallBack4Param mColorGen = null;
	private CallBack2Param mPosGen = null;
	protected float mGenX = 0, mGenY = 0;

	public GraphicElement(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setPos(float x, float y) {
		mX = x;
		mY = y;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public Paint getPaint() {
		return mPaint;
	}

	public void setColor(float a, float r, float g, float b) {
		mFadeTime = 0;
		mColor[0] = a;
		mColor[1] = r;
		mColor[2] = g;
		mColor[3] = b;
		applyColor(mColor);
	}

	// Fades from the current colour to the given one over time seconds (0 = at once).
	public void setColor(float a, float r, float g, float b, float time) {
		if (time <= 0) {
			setColor(a, r, g, b);
			return;
		}
		System.arraycopy(mColor, 0, mFadeFrom, 0, 4);
		mFadeTo[0] = a;
		mFadeTo[1] = r;
		mFadeTo[2] = g;
		mFadeTo[3] = b;
		mFadeElapsed = 0;
		mFadeTime = time;
	}

	public boolean isColorActive() {
		return mFadeTime > 0;
	}

	public void setColorGen(CallBack4Param gen) {
		mColorGen = gen;
		if (gen == null)
			applyColor(mColor);
	}

	public void setPosGen(CallBack2Param gen) {
		mPosGen = gen;
		mGenX = 0;
		mGenY = 0;
	}

	// Advances the fade and the generators by dt seconds.
	public void processBase(float dt) {
		if (mFadeTime > 0) {
			mFadeElapsed += dt;
			float k = Math.min(mFadeElapsed / mFadeTime, 1f);
			for (int i = 0; i < 4; i++)
				mColor[i] = mFadeFrom[i] + (mFadeTo[i] - mFadeFrom[i]) * k;
			if (k >= 1)
				mFadeTime = 0;
		}
		if (mColorGen != null)
			applyColor(mColorGen.generate(dt, mColor[0], mColor[1], mColor[2], mColor[3]));
		else
			applyColor(mColor);
		if (mPosGen != null) {
			float[] off = mPosGen.generate(dt, mX, mY);
			mGenX = off[0];
			mGenY = off[1];
		}
	}

	private void applyColor(float[] c) {
		mPaint.setColor(Color.argb(toByte(c[0]), toByte(c[1]), toByte(c[2]), toByte(c[3])));
	}

	private static int toByte(float v) {
		return Math.max(0, Math.min(255, Math.round(v * 255)));
	}

	public void draw(Canvas canvas) {
		if (mVisible)
			onDraw(canvas, mX + mGenX, mY + mGenY);
	}

	protected abstract void onDraw(Canvas canvas, float x, float y);
}
