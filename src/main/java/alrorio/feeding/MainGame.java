/*
 * Steers play between the loading, menu, info, feeding and map levels through Hub.Levels, picking
 * each next level from the profile's level, the main data's game mode and the saved view name.
 * startGame must run first: it creates the shared fgGen and infoPresenter, links the levels, loads
 * the profile of the current slot and, after a 0.5 delay, either resumes the saved view through
 * openGame or goes to the menu. The proceed methods are called as levels finish and choose the
 * next level. mainGameLevelPassed records rewards and advances the level. onAfterLevelInit saves
 * the profile once one of four levels has started.
 */
package alrorio.feeding;

import alrorio.engine.Utils;

public class MainGame {
    public static final int BIG_BANG_VAL = 3000;
    public static final int BIG_BANG_EXTRA_VAL = 6000;
    public static final int BIG_BANG_SUPER_VAL = 9000;

    /**
     * Stay null until initGlobalObjects runs, which startGame does before anything else.
     */
    public FgGen fgGen = null;
    public InfoPresenter infoPresenter = null;
    private boolean mStarted = false;

    public void initGlobalObjects() {
        fgGen= new FgGen();
        infoPresenter = new InfoPresenter();
    }

    public boolean isStarted() { return mStarted; }

    public void startGame() {
        initGlobalObjects();

        if (Hub.DebugCardinalGame) {
            mStarted = true;
            Hub.Data.getProfileData().camp_score = 10000;
            Hub.Data.getProfileData().level = 28;
            Hub.Data.getMainData().gameMode = 0;

            Hub.Levels.link("feeding", new FeedLevel());
            startGameLevel("feeding");
        }
        else {

            mStarted = true;
            if (Hub.DebugGame) {
                Hub.Levels.link("info", new InfoLevel());

                Hub.Data.getMainData().currentSlot = 6;
                Hub.Data.getMainData().userExit = false;
                Hub.Data.getProfileData().level = FgGen.TOTAL_LEVELS;
                Hub.Data.getProfileData().name = "___";
                Hub.Data.getProfileData().camp_score = 6500;
                Hub.Data.getProfileData().surv_score = 6500;
                Hub.Data.getMainData().currentSlot = 0;

                // Fills every one of the TOTAL_LEVELS reward slots with a nonzero value, so the
                // debug info screen sees a finished profile.
                for (int I = 0; I < FgGen.TOTAL_LEVELS; I++) {
                    Hub.Data.getProfileData().rewards[I] = (byte) (Utils.getRandomInt(5) + 1);
                }

                startGameLevel("info");
                return;
            }

            Hub.Levels.link("loading", new LoadingLevel());
            Hub.Levels.link("menu", new MenuLevel());
            Hub.Levels.link("feeding", new FeedLevel());
            Hub.Levels.link("info", new InfoLevel());
            Hub.Levels.link("map", new MapLevel());

            // Loading is forced active right away, so it stays on screen while the profile loads
            // and the delayed task below waits.
            Hub.Levels.setActiveForced("loading");

            // Only slots 0 to 6 are loaded; any other slot skips loading and falls through to the
            // menu branch below, because the same range check fails there too.
            if (Hub.Data.getMainData().currentSlot >= 0 && Hub.Data.getMainData().currentSlot < 7) {
                if (Hub.Data.getMainData().userExit) {
                    Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false);
                } else
                if (Hub.EmergencyStart) {
                    Hub.Data.getMainData().userExit = true;
                    Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false);
                } else {
                    Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, true);
                }
            }
            // The inner Runnable needs this outer instance as the owner of the second delayed
            // task.
            final MainGame that = this;
            Hub.CallManager.addInlineTask(this, new Runnable() {
                public void run() {
                    // Resumes only when the user did not exit, the slot is valid and the saved
                    // view is a real level other than the menu; otherwise the menu is shown.
                    if (!Hub.Data.getMainData().userExit &&
                            (Hub.Data.getMainData().currentSlot>=0 && Hub.Data.getMainData().currentSlot<7 ) &&
                            Hub.Data.getProfileData().view.length() > 0 &&
                            !Hub.Data.getProfileData().view.equals("menu")) {
                        openGame(true);
                    } else {
                        // The flag is cleared so the next start resumes normally; the menu is
                        // loaded now and made active 2.0 later.
                        Hub.Data.getMainData().userExit = false;
                        ((MenuLevel) Hub.Levels.get("menu")).resetPageNo();
                        Hub.Levels.load("menu");
                        Hub.CallManager.addInlineTask(that, new Runnable() {
                            public void run() {
                                Hub.Levels.setActiveForced("menu");
                            }
                        }, 2.0f);
                    }

                }
            }, 0.5f);

        }
    }

    /**
     * Checks run in order: a saved view wins only when state_loaded is true. Level 0 opens the map
     * and a finished campaign opens info. A level on a camp boundary opens the map and anything
     * inside a camp opens info. For example, level 2*LEVELS_PER_CAMP opens the map, and the level
     * after it opens info.
     */
    public void openGame(boolean state_loaded) {
        if (Hub.DebugGame) {
            Hub.Data.getProfileData().level = 2;

            Hub.Data.getProfileData().camp_score = 6500;
            Hub.Data.getProfileData().surv_score = 6500;

            Hub.Data.getMainData().currentSlot = 0;

            startGameLevel("map");

        }
        else
        if (state_loaded && Hub.Data.getProfileData().view.length() > 0 &&
                !Hub.Data.getProfileData().view.equals("menu")) {
            startGameLevel(Hub.Data.getProfileData().view);
        }
        else
        if (Hub.Data.getProfileData().level == 0) {
            startGameLevel("map");
        }
        else
        if (Hub.Data.getProfileData().level == FgGen.TOTAL_LEVELS) {
            startGameLevel("info");
        }
        else
        if ((Hub.Data.getProfileData().level % FgGen.LEVELS_PER_CAMP) == 0) {
            startGameLevel("map");
        }
        else {
            startGameLevel("info");
        }
    }

    public void proceedDBG() {
        // Skips one whole camp and returns to the map.
        Hub.Data.getProfileData().level += FgGen.LEVELS_PER_CAMP;
        startGameLevel("map");
    }
    public void proceedDBG1() {
    }

    public boolean playProfile(int n) {
       return play(n,0);
    }

    /**
     * Mode 1 (survival) leaves the slot and the loaded profile as they are and goes straight to
     * feeding. Mode 0 stores the slot, clears userExit and saves the main data before it loads the
     * profile. It returns false when the profile is missing or fails to load.
     */
    private boolean play(int n,int game_mode) {
        if (Hub.Data.isProfileExist(n)) {
            if (game_mode==1) {
                Hub.Data.getMainData().gameMode = game_mode;
                startGameLevel("feeding");
                return true;
            } else {
                Hub.Data.getMainData().currentSlot = n;
                Hub.Data.getMainData().gameMode = game_mode;
                Hub.Data.getMainData().userExit = false;
                Hub.Data.saveMain();
                if (Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false)) {
                    openGame(false);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean playCurProfile() {
        return play(Hub.Data.getMainData().currentSlot,0);
    }

    public boolean playSurvival() {
        return play(Hub.Data.getMainData().currentSlot,1);
    }

    public void mainGameLevelPassed(int score) {

        // A reward is stored as score + 1, so 0 means unplayed. On a replay the smaller stored
        // value is kept. The index is the level before it is advanced below.
        if (Hub.Data.getProfileData().rewards[Hub.Data.getProfileData().level] == 0)
            Hub.Data.getProfileData().rewards[Hub.Data.getProfileData().level] = (byte) (score + 1);
        else
        if (Hub.Data.getProfileData().rewards[Hub.Data.getProfileData().level] > score + 1)
            Hub.Data.getProfileData().rewards[Hub.Data.getProfileData().level] = (byte) (score + 1);
        // The level goes up only while it is at most TOTAL_LEVELS.
        if (Hub.Data.getProfileData().level<=FgGen.TOTAL_LEVELS) {
            Hub.Data.getProfileData().level++;
        }

        Hub.Data.processOnlineRequest();
        Hub.Data.doInitialOnlineRequest();
    }

    public void survivalPassed(int score) {
        // Overwrites the survival score whether the new score is higher or lower.
        Hub.Data.getProfileData().surv_score = score;

        Hub.Data.processOnlineRequest();
        Hub.Data.doInitialOnlineRequest();
    }

    public void proceedWithMainGameLevel() {
        // Survival returns to the menu. Inside a camp the next step is info. At a camp boundary it
        // is the map, or info again once all TOTAL_LEVELS are done.
        if (Hub.Data.getMainData().gameMode==1) {
            startGameLevel("menu");
        } else
        if ((Hub.Data.getProfileData().level % FgGen.LEVELS_PER_CAMP) != 0) {
            startGameLevel("info");
        } else
        if (Hub.Data.getProfileData().level < FgGen.TOTAL_LEVELS) {
            startGameLevel("map");
        } else {
            startGameLevel("info");
        }
    }

    public void proceedWithInfoLevel() {
        if (Hub.Data.getProfileData().level < FgGen.TOTAL_LEVELS)
            startGameLevel("feeding");
        else
            startGameLevel("map");
    }

    public void proceedWithMap(int camp) {
        // camp is zero-based, as MapLevel passes it, so this lands on the first level of that
        // camp.
        Hub.Data.getProfileData().level = camp * FgGen.LEVELS_PER_CAMP;
        startGameLevel("info");
    }

    public void proceedWithFinal() {

        Hub.Data.doInitialOnlineRequest();

        startGameLevel("menu");
    }

    public void startGameLevel(String name) {
        // Uses the non-forced setActive, unlike the forced switches in startGame.
        Hub.Levels.setActive(name);
    }
    public void onAfterLevelInit(String nm) {
       // The profile is saved to the current slot after these four levels start. Loading is left
       // out, so the profile is never written before it has been loaded.
       if (nm.equals("info") || nm.equals("feeding") ||
           nm.equals("map") || nm.equals("menu")) {
          Hub.Data.saveProfile(Hub.Data.getMainData().currentSlot);
       }
    }

}
