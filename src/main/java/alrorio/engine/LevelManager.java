package alrorio.engine;

import java.util.HashMap;

import alrorio.feeding.Hub;

/**
 * Knows the levels by name and which one is active.
 */
public class LevelManager {
	private HashMap<String, BaseGameLevel> mLevels = new HashMap<String, BaseGameLevel>();
	private BaseGameLevel mActive = null;
	private String mActiveName = null;
	private String mPending = null;

	public static LevelManager Init() {
		return new LevelManager();
	}

	public void link(String name, BaseGameLevel level) {
		mLevels.put(name, level);
	}

	public BaseGameLevel get(String name) {
		return mLevels.get(name);
	}

	public BaseGameLevel getActive() {
		return mActive;
	}

	public String getActiveName() {
		return mActiveName;
	}

	// Loads the level's content once.
	public void load(String name) {
		BaseGameLevel level = mLevels.get(name);
		if (level.mContLoaded)
			return;
		try {
			level.load("levels/" + name + ".xml");
		} catch (Exception e) {
			Hub.Log(e);
		}
		level.afterContLoad();
		level.mContLoaded = true;
	}

	// Switches now.
	public void setActiveForced(String name) {
		if (mActive != null)
			mActive.done();
		load(name);
		mActive = mLevels.get(name);
		mActiveName = name;
		mActive.init();
		Hub.Game.onAfterLevelInit(name);
	}

	// Switches at the start of the next frame.
	public synchronized void setActive(String name) {
		mPending = name;
	}

	// Called by the game loop at the start of a frame.
	public void processSwitch() {
		String name;
		synchronized (this) {
			name = mPending;
			mPending = null;
		}
		if (name != null)
			setActiveForced(name);
	}
}
