/*
 * Holds its text in a reusable char buffer with a length, which grows but never shrinks.
 * setIntValue writes a number's digits straight into that buffer. onDraw splits the buffer at '\n'
 * and draws each line one font spacing lower. Typefaces come from a static cache shared by all
 * instances.
 */
package alrorio.engine;

import android.graphics.Canvas;
import android.graphics.Typeface;

import java.util.HashMap;

import alrorio.feeding.Hub;

/**
 * A text drawn from a live char buffer; a '\n' starts a new line.
 */
public class Text extends GraphicElement {
	// Fonts by asset path, so each file is read once.
	private static HashMap<String, Typeface> sFonts = new HashMap<String, Typeface>();

	private char[] mBuf = new char[16];
	private int mLen = 0;

	public Text(String name, String text) {
		super(name);
		mPaint.setAntiAlias(true);
		setText(text);
	}

	public void setText(String text) {
		// Characters past mLen are stale and never drawn.
		if (text.length() > mBuf.length)
			mBuf = new char[text.length()];
		text.getChars(0, text.length(), mBuf, 0);
		mLen = text.length();
	}

	// Writes the digits of val into the buffer without allocating.
	public void setIntValue(int val) {
		// long makes the absolute value of Integer.MIN_VALUE fit. For -305: digits 3, len 4, so
		// "305" is written from index 3 down to 1 and '-' goes at 0.
		long v = Math.abs((long) val);
		int digits = 1;
		for (long t = v; t >= 10; t /= 10)
			digits++;
		int len = digits + (val < 0 ? 1 : 0);
		if (len > mBuf.length)
			mBuf = new char[len];
		for (int i = len - 1; i >= len - digits; i--) {
			mBuf[i] = (char) ('0' + v % 10);
			v /= 10;
		}
		if (val < 0)
			mBuf[0] = '-';
		mLen = len;
	}

	/**
	 * The live buffer, where only the first mLen chars are current. It is replaced when a longer
	 * text needs more room.
	 */
	public char[] getInfBuf() {
		return mBuf;
	}

	public void setFontSize(float size) {
		mPaint.setTextSize(size);
	}

	public void setFontFromAsset(String path) {
		Typeface tf;
		// The static map is shared by every Text, so reads and fills are locked together.
		synchronized (sFonts) {
			tf = sFonts.get(path);
			if (tf == null) {
				tf = Typeface.createFromAsset(Hub.MainContext.getAssets(), path);
				sFonts.put(path, tf);
			}
		}
		mPaint.setTypeface(tf);
	}

	@Override
	protected void onDraw(Canvas canvas, float x, float y) {
		float lineH = mPaint.getFontSpacing();
		int start = 0;
		// The i == mLen case flushes the last line. "a\nb" draws "a" at y and "b" at y + lineH,
		// and a trailing '\n' adds an empty line.
		for (int i = 0; i <= mLen; i++) {
			if (i == mLen || mBuf[i] == '\n') {
				canvas.drawText(mBuf, start, i - start, x, y, mPaint);
				y += lineH;
				start = i + 1;
			}
		}
	}
}
