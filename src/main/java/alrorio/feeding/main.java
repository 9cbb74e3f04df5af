/*
 * Runs the game as a fullscreen Android activity that sets up the shared Hub state, lays out the
 * game view and steers it through the activity lifecycle. onCreate reads the device id, then does
 * one of two things: it shows a dialog whose OK button finishes the activity, or it creates the
 * resource, data, level, sound, audio and network objects in Hub. In the second case it also
 * places a fixed 320x480 GameProcessor view with PicView strips around it, loads saved progress
 * and starts the processor. The options menu toggles pause and sound, showing only the item that
 * fits the current state. Lifecycle callbacks pause and resume looped sound, save data when state
 * is saved, and stop threads before Hub.DeInit on destroy.
 */
package alrorio.feeding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import alrorio.engine.DelayedCaller;
import alrorio.engine.GameProcessor;
import alrorio.engine.LevelManager;
import alrorio.engine.ResourceManager;
import alrorio.engine.SoundManager;
import alrorio.engine.Utils;

/**
 * Main starting activity
 *
 */

public class main extends Activity {
	// ID's of menu items
	private static final int MENU_PAUSE = Menu.FIRST;
	/**
	 * The ids run on from Menu.FIRST, so each of the four items gets a distinct id for
	 * onPrepareOptionsMenu and onOptionsItemSelected to look up.
	 */
	private static final int MENU_RESUME = Menu.FIRST + 1;
	private static final int MENU_PAUSE_SOUND = Menu.FIRST + 2;
	private static final int MENU_RESUME_SOUND = Menu.FIRST + 3;

	// The window is fullscreen and opaque.
    protected boolean isFullscreenOpaque() {
    	return true;
    }
        
    // Add options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
        // All four items are added once here, and onPrepareOptionsMenu hides one item of each pair
        // before every display.
        menu.add(Menu.NONE, MENU_PAUSE, Menu.NONE, "Pause").setIcon(R.drawable.pause);
        menu.add(Menu.NONE, MENU_RESUME, Menu.NONE, "Resume").setIcon(R.drawable.resume);
        menu.add(Menu.NONE, MENU_PAUSE_SOUND, Menu.NONE, "Sound Off").setIcon(R.drawable.soundoff);
        menu.add(Menu.NONE, MENU_RESUME_SOUND, Menu.NONE, "Sound On").setIcon(R.drawable.soundon);
        return true;
    }
    
    // Show only the menu items that apply to the current state.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Pause is offered unless a processor with a thread reports that it is paused, so Pause
        // shows while Processor is still null.
        boolean res = super.onPrepareOptionsMenu(menu);
        //Pause on / Resume on options menu decision
        boolean show_pause = true;
        if (Hub.Processor != null &&
        	Hub.Processor.getThread() != null &&
        	Hub.Processor.getThread().isPaused()) {
        	show_pause = false;
        }
        if (show_pause) {
        	menu.findItem(MENU_PAUSE).setVisible(true);
        	menu.findItem(MENU_RESUME).setVisible(false);
        }
        else {
        	menu.findItem(MENU_RESUME).setVisible(true);
        	menu.findItem(MENU_PAUSE).setVisible(false);
        }
        //Sound on  / off options menu decision
        if (Hub.Sound == null || !Hub.Sound.isMuted()) {
        	// With no SoundManager, sound counts as on, so "Sound Off" shows even though choosing
        	// it then only resets the timer.
        	menu.findItem(MENU_RESUME_SOUND).setVisible(false);
        	menu.findItem(MENU_PAUSE_SOUND).setVisible(true);
        } else {
        	menu.findItem(MENU_RESUME_SOUND).setVisible(true);
        	menu.findItem(MENU_PAUSE_SOUND).setVisible(false);
        }
        
        return res;
    }

    // "Item select" handler.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        // Unknown ids fall through with handled false, so the framework can process them.
        switch (item.getItemId()) {
        // Pause the game.
        case MENU_PAUSE: {
            // The game and its looped sound are paused together, and MENU_RESUME reverses both.
            Hub.PauseGame();
        	if (Hub.Sound != null) {
                Hub.Sound.pauseLoopSound();
        	}
            handled = true;
        } break;
        // Resume the game.
        case MENU_RESUME: {
        	 Hub.ResumeGame();
        	if (Hub.Sound != null) Hub.Sound.resumeLoopSound();
            handled = true;
        } break;
        case MENU_PAUSE_SOUND: {
        	// AudioOn in the main data changes only together with the mute call, so the stored
        	// setting follows the SoundManager.
        	if (Hub.Sound != null) {
        		Hub.Sound.mute(true);
        		Hub.Data.getMainData().AudioOn = false;
            }
        	// The timer is reset whether or not a SoundManager exists.
        	Hub.ResetTimer();
        	handled = true;
        } break;
        case MENU_RESUME_SOUND: {
        	if (Hub.Sound != null) {
        	    Hub.Sound.mute(false);
        	    Hub.Data.getMainData().AudioOn = true;
        	}
        	Hub.ResetTimer();
        	handled = true;
        } break;
        }

        return handled;
    }

  /** Called when the activity is first created. */
    @Override
    public void onCreate
    (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set View content to fullscreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        // Android requires window features to be requested before any content view is set, and
        // that happens later in this method.
        getWindow().setFlags(WindowManager.LayoutParams. FLAG_FULLSCREEN, 
        					WindowManager.LayoutParams. FLAG_FULLSCREEN); 


        // Hub.Init runs before the id check, so it runs even when the activity ends through the
        // dialog.
        Hub.Init();
        
        // Get Device Id (IMEI)
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId may return null, and that case gets the same placeholder that the check
        // below compares against.
        String imei = mTelephonyMgr.getDeviceId();  // Requires READ_PHONE_STATE
        if (imei == null) {
        	// Replace a missing id with zeros.
        	imei = "000000000000000";
        }
        // Only last 18 symbols are matter.
        if (imei.length() > 18) {
        	// Keeps only the trailing 18 characters, so a 20-character id loses its first 2.
        	imei = imei.substring(imei.length() - 18);
        }
        Hub.Imei = imei;
        // On this path no other Hub object is created, and the lifecycle methods below find Sound,
        // Processor and Data null, so their null checks skip those steps.
        if (Hub.CheckImei && Hub.Imei.equals("000000000000000")) {
        	// IMEI is 0 since we're in emulator or device has disabled it.
	    	AlertDialog.Builder dlgbldr = new AlertDialog.Builder(this);
	        dlgbldr.setIcon(R.drawable.alert_dialog_icon);
	        dlgbldr.setTitle("Tap'n'Feed");
	        dlgbldr.setMessage("Sorry, emulator is not supported.");
	        dlgbldr.setPositiveButton("OK", 
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	finish();
	            }
	        });
	        dlgbldr.show();
        } else {
        
        	// With the check disabled, the placeholder is swapped for a different fixed value
        	// before the id is used.
        	if (Hub.Imei.equals("000000000000000")) Hub.Imei = "111111111111111";
        	
	        // Create resource manager.
	        Hub.MainContext = this;
	        // MainContext is set before the managers are built, and it is used a few lines below
	        // to get the audio service.
	        Hub.ResManager = ResourceManager.Init();
	        Hub.Game = new MainGame();
	        Hub.Data = new DataHolder();	        
	        Hub.CallManager = new DelayedCaller();        
	        Hub.Levels = LevelManager.Init();
	        Hub.Sound = SoundManager.Init();
	        Hub.Audio = (AudioManager)Hub.MainContext.getSystemService(Context.AUDIO_SERVICE);
	        Hub.AudioMaxVolume = Hub.Audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        // The start volume is a quarter of the stream maximum raised to the power 1.5 and
	        // truncated, so a maximum of 15 gives 3.75^1.5 ≈ 7.26, stored as 7.
	        Hub.AudioVolume = (int)Math.pow((Hub.AudioMaxVolume / 4.0f), 1.5d);
	        
	        // Orientation: true when landscape.
	        Hub.Orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	
	        // Normal screen width/height in pixels.
	        Hub.ScreenX = 320;
	        // This is the logical game size, and the layout below gives the processor view exactly
	        // these dimensions.
	        Hub.ScreenY = 480;
	
	        // Create processor.
	        Hub.Processor = new GameProcessor(this);
	        
	        // Set desired screen size
	        Hub.Processor.setMinimumHeight(Hub.ScreenY);
	        Hub.Processor.setMinimumWidth(Hub.ScreenX);
	
	        // Actual screen resolution in pixels (depends on android firmware).
	        DisplayMetrics dm = new DisplayMetrics();
	        // The real display size is compared with the logical size to choose between a direct
	        // view and a padded layout.
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        Hub.ResX = dm.widthPixels;
	        Hub.ResY = dm.heightPixels;
	
	        // Create internal pattern bitmap.
	        Hub.Pat = Utils.loadImage("img/common/pattern.png", true);

	        // Set content view according to screen resolution to cover it all.
	        if(Hub.ResX == Hub.ScreenX && Hub.ResY == Hub.ScreenY) {
	            // resolution is Ok, we may perform fullscreen
	            setContentView(Hub.Processor, new ViewGroup.LayoutParams(Hub.ResX, Hub.ResY));
	            // Only a display of exactly 320x480 makes the processor the whole content view.
	            Hub.Processor.requestFocus();
	        }else{
	        	// Set background pattern on unused display area
		        Hub.PView1 = new PicView(this, 1);
		        Hub.PView2 = new PicView(this, 2);
		        Hub.PView3 = new PicView(this, 3);
		        Hub.PView4 = new PicView(this, 4);
		        Hub.GView1 = new LinearLayout(this);
		        Hub.GView2 = new LinearLayout(this);
		        Hub.GView1.setOrientation(LinearLayout.HORIZONTAL);
		        // Each side strip gets half the spare width, so a 480-pixel-wide display gives
		        // (480 - 320) / 2 = 80 each. When the spare width is odd, integer division drops
		        // one pixel.
		        Hub.GView1.addView(Hub.PView3, (Hub.ResX - Hub.ScreenX) / 2, Hub.ScreenY);
		        Hub.GView1.addView(Hub.Processor, Hub.ScreenX, Hub.ScreenY);
		        Hub.GView1.addView(Hub.PView4, (Hub.ResX - Hub.ScreenX) / 2, Hub.ScreenY);
		        
		        Hub.GView2.setOrientation(LinearLayout.VERTICAL);
		                
		        // The top and bottom strips split the spare height the same way, so an
		        // 800-pixel-high display gives 160 each around the 480-pixel row holding GView1.
		        Hub.GView2.addView(Hub.PView1, Hub.ResX, (Hub.ResY - Hub.ScreenY) / 2);
		        Hub.GView2.addView(Hub.GView1, Hub.ResX, Hub.ScreenY);
		        Hub.GView2.addView(Hub.PView2, Hub.ResX, (Hub.ResY - Hub.ScreenY) / 2);
		        
		        setContentView(Hub.GView2, new ViewGroup.LayoutParams(Hub.ResX, Hub.ResY));
		        Hub.GView2.requestFocus();
		        
	        }
	        
	        // The network requester starts before saved data is loaded and before the processor
	        // runs.
	        Hub.Net = new OnlineRequester();
	        Hub.Net.start();        
	        
	        // Get game progress from local storage.
	        Hub.Data.loadMain();
	        // Start processor.
	        startApp();
        }
    }

    // Start the game processor.
    public void startApp() {
        // Processor is assigned only in the non-dialog branch of onCreate.
        if (Hub.Processor != null) {
            Hub.Processor.go();
        }
    }
    
    // When configuration is changed.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only landscape and portrait change the flag, and any other orientation value keeps the
        // previous one.
        super.onConfigurationChanged(newConfig);
        // Track the current orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	Hub.Orientation = true;
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	Hub.Orientation = false;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Only looped sound is paused here, while the game itself is paused in onStop and
        // onSaveInstanceState.
        if (Hub.Sound != null) Hub.Sound.pauseLoopSound();
    }
    
    @Override 
    protected void onResume() {
        super.onResume();
        // FadeShown is cleared on every return to the foreground.
        Hub.FadeShown = false;
        if (Hub.Sound != null) Hub.Sound.resumeLoopSound();
    }
    
    @Override 
    protected void onStart() {
        super.onStart();
    }
    
    @Override 
    protected void onSaveInstanceState(Bundle outState) {
    	// The game is paused on every state save, even when DontSaveData turns saving off.
    	Hub.PauseGame();
    	// Save data
    	if (Hub.Data != null && !Hub.DontSaveData) {
    		long startTime = System.currentTimeMillis();
    		// userExit is set false before saveAll, so every save made from here stores false.
    		Hub.Data.getMainData().userExit = false;
    		Hub.Data.saveAll();
    		long elapsed = System.currentTimeMillis() - startTime;
    		Hub.Log("During save elapsed " + elapsed + "ms");
    	}
        super.onSaveInstanceState(outState);
        // Only when both debug flags are set does a state save also exit the game, and that
        // happens after the framework has stored its state.
        if (Hub.DbgKillProcess && Hub.DebugKeysAvailable) Hub.ExitGame();

    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (Hub.Sound != null) {
            Hub.Sound.pauseLoopSound();
        }
        Hub.PauseGame();
    }
    
    @Override
    protected void onDestroy() {
        // Teardown stops looped sound, then the processor thread, then the network thread, and
        // runs Hub.DeInit last.
        super.onDestroy();
        if (Hub.Sound != null) {
            Hub.Sound.stopLoopSound();
        }
        if(Hub.Processor != null){
    		Hub.Processor.killThread(); 
        }
        Hub.killNetThread();
        Hub.DeInit();        
    }

}
