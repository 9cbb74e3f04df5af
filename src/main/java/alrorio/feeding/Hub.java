/*
 * Global static holder for the game's shared objects and flags, with helpers that act on them
 * together. PauseGame and ResumeGame pause or resume the processor thread and the loop sound as a
 * pair. ExitGame marks a user exit, stops the processor and network threads, then finishes the
 * activity. Init resets state at startup, while DeInit clears it and halts the process. All log
 * helpers write under one tag.
 */
package alrorio.feeding;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.util.Log;
import android.widget.LinearLayout;

import alrorio.engine.DelayedCaller;
import alrorio.engine.GameProcessor;
import alrorio.engine.LevelManager;
import alrorio.engine.ResourceManager;
import alrorio.engine.SoundManager;

public class Hub {
	
	public static final String LOGTAG = "Tap'n'Feed";
	
	public static MainGame Game = null;
	public static SoundManager Sound = null;
	public static LevelManager Levels = null;
	public static DelayedCaller CallManager = null;
	public static main MainContext = null;
	public static GameProcessor Processor = null;
	public static OnlineRequester Net = null;
	public static float TimeQuantum = 0.0f;
	public static float TimerInertness = 0.3f;
	public static long LastTime = 0;
	public static long CurTime = 0;
	public static int BaseFps = 0;
	public static boolean ShowInfo = false;
	public static ResourceManager ResManager = null;
	public static boolean DebugGame = false;
	public static boolean DebugCardinalGame = false;
	public static boolean DebugKeysAvailable = true;
	public static boolean ThreadRun = false;
	public static AudioManager Audio = null;
	// Флаг работы сетевого потока
	public static boolean NetThreadRun = false;
	public static int AudioMaxVolume = 0;
	public static int AudioVolume = 0;
	public static boolean DontSaveData = false;
	public static DataHolder Data = null;
	public static String Imei = "";
	public static boolean CheckImei = false;
	public static boolean Orientation = false;
	
	// Находится ли какой-нибудь диалог в настоящий момент?
	public static boolean DialogShown = false;
	public static boolean FadeShown = false;
	
	public static boolean DbgKillProcess = false;
	
	public static PicView PView1 = null; 
	public static PicView PView2 = null;
	public static PicView PView3 = null;
	public static PicView PView4 = null; 
		
	public static LinearLayout GView1 = null; 
	public static LinearLayout GView2 = null;
	
	// Свое разрешение
	public static int ResX = 0, ResY = 0;
	// Размеры экрана
	public static int ScreenX = 0, ScreenY = 0;
	
	public static Bitmap Pat = null;
	
	public static boolean EmergencyStart = false;
	// Количество милисекунд, с которыми должен работать sleep при
	// тач-панельном интерфейсе
	public static int TouchSleepInterval = 40;
	
	/**
	 * Does nothing unless both Processor and its thread exist; the loop sound is paused only in
	 * that case.
	 */
	public static void PauseGame() {
		if(Processor != null)
		if(Processor.getThread() != null) {
			Processor.getThread().pause();
			if (Sound != null) {
				Sound.pauseLoopSound();
			}
		}
	}
	public static void ResumeGame() {
		if((Processor != null) && 
				(Processor.getThread() != null)) {
			Processor.getThread().unpause();
			if (Sound != null) {
				Sound.resumeLoopSound();
			}
		}
	}
	public static void ExitGame() {
		// userExit is set only when Game is non-null, and Data is dereferenced without its own
		// check.
		if(Game != null) {
			Data.getMainData().userExit = true;
		}
		if(Processor != null)
			Processor.killThread();
		
		killNetThread();
				
		if(MainContext != null) {
			MainContext.finish();
		}
	}
	
	/**
	 * Clears NetThreadRun before joining Net. An InterruptedException repeats the join, so the
	 * wait is not given up. Any other exception is logged and ends the wait. In both cases Net is
	 * set to null afterwards.
	 */
	public static void killNetThread() {
		if(Net != null) {
			
			NetThreadRun = false;
			boolean retry = true;
			while(retry) {
			try {
				Net.join();
				retry = false;
			}
			catch (InterruptedException e) {
				// Нельзя прерывать процесс ожидания
			}
			catch (Exception e) { Hub.Log(e); break; }
			}
			Net = null;
		}
	}
	
	/**
	 * Sets both timestamps to now and zeroes the quantum, so the next time step is measured from
	 * this call.
	 */
	public static void ResetTimer() {
		Hub.LastTime = System.currentTimeMillis();
		Hub.CurTime = Hub.LastTime;
		Hub.TimeQuantum = 0.0f;
	}
	/**
	 * Turns both run flags on and clears every shared reference. Note that TimerInertness becomes
	 * 0.2, not the 0.3 from the field initializer, and CheckImei is turned on.
	 */
	public static void Init() {
		ThreadRun = true;
		NetThreadRun = true;
		Game = null;
		Sound = null;
		Levels = null;
		CallManager = null;
		MainContext = null;
		Processor = null;
		
		Audio = null;

		TimeQuantum = 0.0f;
		TimerInertness = 0.2f;
		LastTime = 0;
		CurTime = 0;
		BaseFps = 0;
		
		ResManager = null;
		Data = null;
		Orientation = false;
		DialogShown = false;
		FadeShown = false;
		DontSaveData = false;
		AudioMaxVolume = 0;
		AudioVolume = 0;
		
		TouchSleepInterval = 40;
		EmergencyStart = false;
		Pat = null;
		
		DbgKillProcess = false;
		
		CheckImei = true;
		
		ShowInfo = false;
		
		DebugGame = false;
		DebugCardinalGame = false;
		DebugKeysAvailable = false;
	}
	public static void DeInit() {
		EmergencyStart = false;
		NetThreadRun = false;
		ThreadRun = false;
		Game = null;
		Sound = null;
		Levels = null;
		CallManager = null;
		MainContext = null;
		Processor = null;
		Data = null;
		TimeQuantum = 0.0f;
		TimerInertness = 0.9f;
		LastTime = 0;
		CurTime = 0;
		BaseFps = 0;
		ShowInfo = false;
		ResManager = null;
		DebugGame = false;
		DebugCardinalGame = false;
		DebugKeysAvailable = false;
		Orientation = false;
		DialogShown = false;
		FadeShown = false;
		DontSaveData = false;
		Audio = null;
		AudioMaxVolume = 0;
		AudioVolume = 0;
		CheckImei = false;
		Pat = null;
		
		// Halts the JVM at once, without running shutdown hooks, so no code after a DeInit call
		// runs.
		Runtime.getRuntime().halt(0);
	}
	
	public static void Log(Throwable e) {
		Log.v(LOGTAG, "Caught an exception:");
		// String.valueOf turns a null message into the text "null" before it is logged.
		Log.v(LOGTAG, String.valueOf(e.getMessage()));
		e.printStackTrace();
	}
	public static void Log(String s) {
		Log.v(LOGTAG, s);
	}
	public static void LogError(String s) {
		Log.e(LOGTAG, s);
	}
	public static void gc() {
		System.gc();
	}	
}
