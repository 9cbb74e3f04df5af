/*
 * Draws one frame of an image strip split into equal cells laid out in rows. The bitmap comes from
 * Utils.loadImage, through the image cache when asked, or is created blank. onDraw finds the
 * current frame's cell and cuts it to the clip rectangle. It then draws it scaled about a pivot
 * point, at the position GraphicElement passes in.
 */
package alrorio.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * An image strip of one or more frames, laid out in rows of mFramesInRow.
 */
public class Sprite extends GraphicElement {
	private Bitmap mBitmap;
	private int mFrames = 1;
	private int mFramesInRow = 1;
	private int mCurFrame = 0;
	private int mFrameW, mFrameH;
	private float mScaleX = 1, mScaleY = 1;
	private float mPivotX = -1, mPivotY = -1;
	private int[] mClip = {-1, -1, -1, -1};
	private Rect mSrc = new Rect();
	private RectF mDst = new RectF();

	public Sprite(String name, String file) {
		this(name, file, 1, 1, false, true);
	}

	// filter: smooth the bitmap when scaled; cached: keep the image in the resource cache.
	public Sprite(String name, String file, int frames, int framesInRow, boolean filter, boolean cached) {
		super(name);
		mPaint.setFilterBitmap(filter);
		setBitmap(Utils.loadImage(file, cached), frames, framesInRow);
	}

	public Sprite(String name, int w, int h, Bitmap.Config config) {
		super(name);
		setBitmap(Bitmap.createBitmap(w, h, config), 1, 1);
	}

	/**
	 * Frames are at least 1 and frames per row lie between 1 and frames, with rows rounded up. For
	 * example, 7 frames at 3 per row make 3 rows, and a 300x180 bitmap then gives 100x60 frames.
	 * With a null bitmap the frame size stays 0 and onDraw draws nothing.
	 */
	private void setBitmap(Bitmap bmp, int frames, int framesInRow) {
		mBitmap = bmp;
		mFrames = Math.max(frames, 1);
		mFramesInRow = Math.max(Math.min(framesInRow, mFrames), 1);
		int rows = (mFrames + mFramesInRow - 1) / mFramesInRow;
		if (bmp != null) {
			mFrameW = bmp.getWidth() / mFramesInRow;
			mFrameH = bmp.getHeight() / rows;
		}
	}

	/**
	 * Not checked here: onDraw skips frames outside 0 to getFramesCount() - 1.
	 */
	public void setCurFrame(int frame) {
		mCurFrame = frame;
	}

	public int getFramesCount() {
		return mFrames;
	}

	public int getWidth() {
		return mFrameW;
	}

	public int getHeight() {
		return mFrameH;
	}

	public void setScale(float sx, float sy) {
		mScaleX = sx;
		mScaleY = sy;
	}

	/**
	 * Frame pixels that stay fixed under scaling; a negative value stands for the frame's centre
	 * on that axis.
	 */
	public void setPivot(float px, float py) {
		mPivotX = px;
		mPivotY = py;
	}

	// -1 stands for the frame's full extent.
	public void setClipRect(int l, int t, int r, int b) {
		mClip[0] = l;
		mClip[1] = t;
		mClip[2] = r;
		mClip[3] = b;
	}

	// Draws with PorterDuff.Mode.values()[mode], e.g. 15 SCREEN, 16 ADD.
	public void setMode(int mode) {
		// mode must be a valid index into PorterDuff.Mode.values().
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.values()[mode]));
	}

	@Override
	protected void onDraw(Canvas canvas, float x, float y) {
		if (mBitmap == null || mCurFrame < 0 || mCurFrame >= mFrames)
			return;
		// Negative left and top become 0. Negative right and bottom become the frame's width and
		// height, and larger values are capped to it. An empty result draws nothing.
		int l = mClip[0] < 0 ? 0 : mClip[0];
		int t = mClip[1] < 0 ? 0 : mClip[1];
		int r = mClip[2] < 0 ? mFrameW : Math.min(mClip[2], mFrameW);
		int b = mClip[3] < 0 ? mFrameH : Math.min(mClip[3], mFrameH);
		if (r <= l || b <= t)
			return;
		// The cell of frame 4 with 3 per row and 100x60 frames is column 1, row 1, at bitmap pixel
		// (100, 60).
		int fx = (mCurFrame % mFramesInRow) * mFrameW;
		int fy = (mCurFrame / mFramesInRow) * mFrameH;
		mSrc.set(fx + l, fy + t, fx + r, fy + b);
		// The destination is in frame-local pixels, so a clipped part stays where it sits in the
		// full frame.
		mDst.set(l, t, r, b);
		float px = mPivotX < 0 ? mFrameW / 2f : mPivotX;
		float py = mPivotY < 0 ? mFrameH / 2f : mPivotY;
		// Moving to the pivot, scaling, then moving back keeps frame pixel (px, py) at screen (x +
		// px, y + py) at any scale. save and restore keep the transform from leaking into later
		// elements.
		canvas.save();
		canvas.translate(x + px, y + py);
		canvas.scale(mScaleX, mScaleY);
		canvas.translate(-px, -py);
		canvas.drawBitmap(mBitmap, mSrc, mDst, mPaint);
		canvas.restore();
	}
}
