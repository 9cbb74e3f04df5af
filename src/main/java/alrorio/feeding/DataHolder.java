package alrorio.feeding;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;

import alrorio.engine.BaseGameLevel;

/**
 * The main data and the current profile, kept in files in the app's private storage, and the
 * profile's scores on their way to the score server.
 */
public class DataHolder {
	public static class MainData implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean AudioOn = true;
		public boolean userExit = false;
		public int gameMode = 0;
		public int currentSlot = 0;
	}

	public static class ProfileData implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name = "";
		public int level = 0;
		public int camp_score = 0;
		public int surv_score = 0;
		public byte[] rewards = new byte[43];
		public String view = "";
	}

	private static final String MAIN_FILE = "main.dat";
	// A failed send is handed to the network thread again after this many ms.
	private static final long ONLINE_RETRY_MS = 2000;

	private MainData mMainData = new MainData();
	private ProfileData mProfileData = new ProfileData();

	// The scores handed to the network thread, kept until the server answers.
	private String mOnlineQuery = null;
	// When a failed send is handed again; 0 while a send is on its way.
	private long mOnlineRetryTime = 0;
	// The server's last answer (the player's places).
	String mOnlineAnswer = null;

	public MainData getMainData() { return mMainData; }
	public ProfileData getProfileData() { return mProfileData; }

	private static String profileFile(int slot) {
		return "profile" + slot + ".dat";
	}

	public void loadMain() {
		try {
			ObjectInputStream in = new ObjectInputStream(Hub.MainContext.openFileInput(MAIN_FILE));
			mMainData = (MainData)in.readObject();
			in.close();
		} catch (Exception e) {
			// first start: the defaults
			mMainData = new MainData();
		}
		Hub.Sound.mute(!mMainData.AudioOn);
	}

	public void saveMain() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					Hub.MainContext.openFileOutput(MAIN_FILE, Context.MODE_PRIVATE));
			out.writeObject(mMainData);
			out.close();
		} catch (Exception e) {
			Hub.Log(e);
		}
	}

	// The profile with the active level as its view, then that level's own data.
	public void saveProfile(int slot) {
		String view = Hub.Levels.getActiveName();
		// Nothing to keep before the profile is read (loading).
		if (view == null || view.equals("loading"))
			return;
		mProfileData.view = view;
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					Hub.MainContext.openFileOutput(profileFile(slot), Context.MODE_PRIVATE));
			out.writeObject(mProfileData);
			out.writeObject(Hub.Levels.getActive().getSaveData());
			out.close();
		} catch (Exception e) {
			Hub.Log(e);
		}
	}

	public void saveAll() {
		saveMain();
		saveProfile(mMainData.currentSlot);
	}

	// False when the slot has no profile: a fresh profile is then in memory.
	public boolean loadProfile(int slot, boolean withState) {
		mProfileData = new ProfileData();
		mProfileData.name = "Player " + (slot + 1);
		if (!isProfileExist(slot))
			return false;
		boolean res = false;
		try {
			ObjectInputStream in = new ObjectInputStream(Hub.MainContext.openFileInput(profileFile(slot)));
			mProfileData = (ProfileData)in.readObject();
			res = true;
			Object state = in.readObject();
			in.close();
			BaseGameLevel level = Hub.Levels.get(mProfileData.view);
			if (withState && level != null)
				level.loadData(state);
		} catch (Exception e) {
			Hub.Log(e);
		}
		return res;
	}

	public boolean isProfileExist(int n) {
		return Hub.MainContext.getFileStreamPath(profileFile(n)).exists();
	}

	public boolean isDlgActive() { return Hub.DialogShown; }
	public void processQueries(int answer) { Hub.DialogShown = false; }

	// Hands the profile's scores to the network thread.
	public void doInitialOnlineRequest() {
		// The campaign score is the total InfoLevel shows: every reward 1..6 of the 42 levels
		// at its ratio.
		int sum = 0;
		for (int i = 0; i < FgGen.TOTAL_LEVELS; i++) {
			int r = mProfileData.rewards[i];
			if (r >= 1 && r <= FgGen.REWARDS_CNT)
				sum += FgGen.REWARD_RATIOS[r - 1];
		}
		mProfileData.camp_score = sum;
		try {
			mOnlineQuery = "id=" + URLEncoder.encode(Hub.Imei, "UTF-8") +
				"&name=" + URLEncoder.encode(mProfileData.name, "UTF-8") +
				"&camp=" + sum + "&surv=" + mProfileData.surv_score;
		} catch (Exception e) {
			Hub.Log(e);
			return;
		}
		mOnlineRetryTime = 0;
		if (Hub.Net != null)
			Hub.Net.send(mOnlineQuery);
	}

	// Game thread: takes the network thread's outcome; a failed send is handed again later.
	public void processOnlineRequest() {
		if (mOnlineQuery == null || Hub.Net == null)
			return;
		if (mOnlineRetryTime == 0) {
			if (!Hub.Net.hasOutcome())
				return;
			String answer = Hub.Net.takeAnswer();
			if (answer != null) {
				mOnlineAnswer = answer;
				mOnlineQuery = null;
				Hub.Log("Score server: " + answer);
			} else {
				mOnlineRetryTime = System.currentTimeMillis() + ONLINE_RETRY_MS;
			}
		} else if (System.currentTimeMillis() >= mOnlineRetryTime) {
			mOnlineRetryTime = 0;
			Hub.Net.send(mOnlineQuery);
		}
	}
}
