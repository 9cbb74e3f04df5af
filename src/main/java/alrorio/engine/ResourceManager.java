package alrorio.engine;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The cache of loaded images, so that one file is decoded once.
 */
public class ResourceManager {
	private HashMap<String, Bitmap> mImages = new HashMap<String, Bitmap>();

	public static ResourceManager Init() {
		return new ResourceManager();
	}

	public synchronized Bitmap getImage(String path) {
		return mImages.get(path);
	}

	public synchronized void putImage(String path, Bitmap bmp) {
		mImages.put(path, bmp);
	}
}
