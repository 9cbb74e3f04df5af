package alrorio.feeding;

import android.graphics.Canvas;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;
import alrorio.engine.GraphicElement;
import alrorio.engine.Sprite;
import alrorio.engine.Text;

/**
 * Main menu with two pages: the first (Play, Single Game, Profiles, Exit) and the profiles page
 * (seven slots and Back). Elements named "main_..." show on the first page, "prof_..." on the
 * profiles page, the rest on both.
 */
public class MenuLevel extends BaseGameLevel {
	private static final int PAGE_MAIN = 0;
	private static final int PAGE_PROFILES = 1;
	private static final int SLOTS = 7;

	private static final int BTN_PLAY = 0;
	private static final int BTN_SINGLE = 1;
	private static final int BTN_PROFILES = 2;
	private static final int BTN_EXIT = 3;
	private static final int BTN_SLOT1 = 4;
	private static final int BTN_BACK = BTN_SLOT1 + SLOTS;

	/**
	 * Rows are {page, x, y, width, height} with exclusive edges, indexed by the BTN_ ids; the
	 * slots 1..7 follow BTN_SLOT1 in order.
	 */
	private static final int[][] BUTTONS = new int[][]{
		{PAGE_MAIN,60,150,200,56},
		{PAGE_MAIN,60,230,200,56},
		{PAGE_MAIN,60,310,200,56},
		{PAGE_MAIN,60,390,200,56},
		{PAGE_PROFILES,40,76,240,44},
		{PAGE_PROFILES,40,124,240,44},
		{PAGE_PROFILES,40,172,240,44},
		{PAGE_PROFILES,40,220,240,44},
		{PAGE_PROFILES,40,268,240,44},
		{PAGE_PROFILES,40,316,240,44},
		{PAGE_PROFILES,40,364,240,44},
		{PAGE_PROFILES,60,420,200,56}
	};

	private int mPage = PAGE_MAIN;

	public void resetPageNo() {
		mPage = PAGE_MAIN;
	}

	public void afterContLoad() {}

	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	public boolean handle(GameProcessor.ControlMessage msg) {
		// Buttons act on touch up, as the map's camps do.
		if (msg.message != 3) {
			return false;
		}
		for (int i = 0; i < BUTTONS.length; i++) {
			if (BUTTONS[i][0] == mPage &&
					msg.val1 > BUTTONS[i][1] && msg.val1 < BUTTONS[i][1] + BUTTONS[i][3] &&
					msg.val2 > BUTTONS[i][2] && msg.val2 < BUTTONS[i][2] + BUTTONS[i][4]) {
				press(i);
				break;
			}
		}
		return false;
	}

	private void press(int btn) {
		switch (btn) {
		case BTN_PLAY:
			if (!Hub.Game.playCurProfile()) setPage(PAGE_PROFILES);
			break;
		case BTN_SINGLE:
			if (!Hub.Game.playSurvival()) setPage(PAGE_PROFILES);
			break;
		case BTN_PROFILES:
			setPage(PAGE_PROFILES);
			break;
		case BTN_EXIT:
			// Saved with the exit mark, so the next start opens the menu.
			Hub.Data.getMainData().userExit = true;
			Hub.Data.saveMain();
			Hub.ExitGame();
			break;
		case BTN_BACK:
			setPage(PAGE_MAIN);
			break;
		default:
			playSlot(btn - BTN_SLOT1);
		}
	}

	// An empty slot first gets a fresh profile ("Player n") saved in it.
	private void playSlot(int n) {
		if (!Hub.Data.isProfileExist(n)) {
			// Fails for the empty slot and leaves a fresh profile in memory.
			Hub.Data.loadProfile(n, false);
			Hub.Data.saveProfile(n);
		}
		Hub.Game.playProfile(n);
	}

	private void setPage(int page) {
		mPage = page;
		showPage();
	}

	// Shows the elements of the current page and marks each slot used (frame 1) or empty (0).
	private void showPage() {
		for (GraphicElement e : mGraphicElementsArray) {
			if (e.getName().startsWith("main_")) e.setVisible(mPage == PAGE_MAIN);
			if (e.getName().startsWith("prof_")) e.setVisible(mPage == PAGE_PROFILES);
		}
		if (mPage == PAGE_PROFILES) {
			for (int i = 0; i < SLOTS; i++) {
				boolean used = Hub.Data.isProfileExist(i);
				((Sprite)getElement("prof_slot" + (i + 1))).setCurFrame(used ? 1 : 0);
				((Text)getElement("prof_slot" + (i + 1) + "_t")).setText(
						used ? "Player " + (i + 1) : "- empty -");
			}
		}
	}

	public void process(float timeQuant) {}

	public void init() {
		showPage();
	}
}
