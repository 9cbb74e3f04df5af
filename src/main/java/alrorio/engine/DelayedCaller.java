package alrorio.engine;

import java.util.ArrayList;

/**
 * Runs tasks on the game thread once their delay of game time has passed.
 */
public class DelayedCaller {
	private static class Task {
		Object owner;
		Runnable runnable;
		float left;
	}

	private ArrayList<Task> mTasks = new ArrayList<Task>();
	private ArrayList<Task> mDue = new ArrayList<Task>();

	public synchronized void addInlineTask(Object owner, Runnable runnable, float seconds) {
		Task t = new Task();
		t.owner = owner;
		t.runnable = runnable;
		t.left = seconds;
		mTasks.add(t);
	}

	public synchronized void killAllObjectTasks(Object owner) {
		for (int i = mTasks.size() - 1; i >= 0; i--)
			if (mTasks.get(i).owner == owner)
				mTasks.remove(i);
	}

	// Called by the game loop each frame.
	public void process(float dt) {
		synchronized (this) {
			for (int i = 0; i < mTasks.size(); i++) {
				Task t = mTasks.get(i);
				t.left -= dt;
				if (t.left <= 0) {
					mDue.add(t);
					mTasks.remove(i--);
				}
			}
		}
		// Run outside the lock: a task may add or kill tasks.
		for (int i = 0; i < mDue.size(); i++)
			mDue.get(i).runnable.run();
		mDue.clear();
	}
}
