package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.Actor;

/** The number, star, pound and soft keys as the canvas hands them to the game. */
public class KeysTest {
	/** Level n in play with its opening dialogs dismissed and the units running. */
	static GameView level(int n) {
		return calm(Emu.play(n));
	}

	/** Dismisses dialogs with fire until play runs on. */
	static GameView calm(GameView v) {
		for (int i = 0, calm = 0; i < 3000 && calm < 30; i++) {
			calm = SaveManager.state == 1 && Actor.mode == 1 ? calm + 1 : 0;
			if (calm == 0 && i % 4 == 0)
				Emu.press(-5);
			v.frame();
		}
		return v;
	}

	static DisplayAccess da() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void key(GameView v, int code) {
		Emu.press(code);
		Emu.frames(v, 2);
	}

	/** The own unit after skip others in the list, the carrier left out. */
	static Actor own(Actor[] list, int skip) {
		for (int i = 0; i < 64; i++)
			if (list[i] != null && list[i].side == 0 && list[i] != Actor.flagship && skip-- == 0)
				return list[i];
		return null;
	}

	@Test
	public void zeroTogglesCursorModeAndOpensTheTutorialHint() {
		GameView v = level(14);
		int x = Camera.instance.offsetX, y = Camera.instance.offsetY;
		key(v, '0');
		assertEquals(Camera.MODE_FOLLOW_SELECTION, Camera.instance.mode);
		assertEquals(x, Camera.instance.offsetX); // the cursor starts in the view's centre: no jump
		assertEquals(y, Camera.instance.offsetY);
		key(v, '0');
		assertEquals(Camera.MODE_FOLLOW_HERO, Camera.instance.mode);
		v = level(0);
		key(v, '0');
		assertEquals(22, SaveManager.state);
		assertEquals(Camera.MODE_FOLLOW_HERO, Camera.instance.mode);
		key(v, -7);
		assertEquals(1, SaveManager.state);
	}

	@Test
	public void oneAndThreeCycleShipsOrPlanesWhichTheRightSoftKeySteers() {
		GameView v = level(7);
		key(v, '1');
		Actor a = Actor.activeTarget;
		key(v, '1');
		Actor b = Actor.activeTarget;
		assertEquals(2, b.typeCode >> 12);
		assertNotSame(a, b);
		key(v, '3');
		assertSame(a, Actor.activeTarget);
		key(v, -7);
		assertEquals(1, Effects.mode);
		a = Actor.activeTarget;
		assertEquals(1, a.typeCode >> 12);
		key(v, '1');
		assertEquals(1, Actor.activeTarget.typeCode >> 12);
		assertNotSame(a, Actor.activeTarget);
	}

	@Test
	public void sevenSelectsTheCarrierAndStarLaunches() {
		GameView v = level(14);
		key(v, '1');
		key(v, '*'); // only the selected carrier launches
		assertEquals(0, Actor.ownPlaneCount);
		key(v, '7');
		assertSame(Actor.flagship, Actor.activeTarget);
		key(v, '*');
		assertEquals(1, Actor.ownPlaneCount);
	}

	@Test
	public void nineReturnsPlanesOrSendsTheShipBackAndHeldGathersAllShips() {
		GameView v = level(14);
		key(v, '7');
		key(v, '*');
		Emu.frames(v, 5);
		key(v, '9');
		assertEquals(3, own(Actor.planes, 0).state);
		key(v, '1');
		Actor a = Actor.activeTarget, b = own(Actor.ships, a == own(Actor.ships, 0) ? 1 : 0);
		key(v, '9');
		assertEquals(19, a.state);
		Emu.frames(v, 45);
		assertEquals(2, b.state);
		da().keyPressed('9');
		Emu.drain();
		Emu.frames(v, 45);
		da().keyReleased('9');
		assertEquals(19, b.state);
		assertTrue(b.retreating);
	}

	@Test
	public void poundOpensTheRadarWhereTheCursorMovesAndFireCommands() {
		GameView v = level(14);
		key(v, '1');
		Actor a = Actor.activeTarget;
		key(v, '#');
		assertEquals(5, SaveManager.state);
		int x = GameScene.instance.tileX;
		key(v, -4);
		assertEquals(x + 8, GameScene.instance.tileX);
		key(v, -5); // the ship heads for the cursor
		assertEquals(1, a.state);
		key(v, '7');
		key(v, -5); // the carrier's menu opens; its first entry launches a plane there
		key(v, -5);
		assertEquals(1, Actor.ownPlaneCount);
		key(v, '#');
		assertEquals(1, SaveManager.state);
	}

	/** Opens the in-game menu with the left soft key, picks a row and returns the state n frames later. */
	static int menu(GameView v, int row, int n) {
		key(v, -6);
		assertEquals(21, SaveManager.state);
		for (int i = 0; i < row; i++)
			key(v, -2);
		key(v, -5);
		Emu.frames(v, n);
		return SaveManager.state;
	}

	@Test
	public void leftSoftKeyOpensTheMenuWhoseEntriesLeadOn() throws Exception {
		GameView v = level(14);
		assertEquals(1, menu(v, 0, 0)); // resume
		int saves = SaveManager.difficulty;
		assertEquals(1, menu(v, 2, 0)); // quick save
		assertEquals(saves - 1, SaveManager.difficulty);
		assertEquals(22, menu(v, 3, 0)); // briefing
		key(v, -7);
		assertEquals(23, menu(v, 4, 0)); // help, back to play
		key(v, -7);
		assertEquals(1, SaveManager.state);
		boolean on = musicOn();
		assertEquals(1, menu(v, 5, 0)); // music
		assertEquals(!on, musicOn());
		menu(v, 5, 0);
		assertEquals(9, menu(v, 1, 0)); // load the quick save
		Emu.frames(v, 40);
		assertEquals(1, SaveManager.state);
		assertEquals(8, menu(v, 6, 40)); // restart the level
		v = level(14);
		assertEquals(0, menu(v, 7, 40)); // main menu
	}

	@Test
	public void tutorialCountsTheKeyEventsAndTheLaunch() {
		ScriptedEvent t = SaveManager.logic;
		GameView v = level(0);
		t.stage = 1205; // select ships with 1 and 3 three times
		key(v, '1');
		key(v, '3');
		assertEquals(1205, t.stage);
		key(v, '1');
		assertEquals(1300, t.stage);
		calm(v);
		t.stage = 1822; // 9 with a ship other than the carrier selected
		key(v, '9');
		Emu.frames(v, 80);
		assertEquals(1825, t.stage);
		calm(v);
		t.stage = 1810; // 7 then * launches aircraft
		key(v, '7');
		key(v, '*');
		assertEquals(1812, t.stage);
	}

	static boolean musicOn() throws Exception {
		java.lang.reflect.Field f = unnamed.Music.class.getDeclaredField("on");
		f.setAccessible(true);
		return f.getBoolean(null);
	}

	/** From the main menu, the row r steps down. */
	static void row(GameView v, int r) {
		for (int i = 0; i < r; i++) {
			Emu.press(-2);
			Emu.frames(v, 4);
		}
		key(v, -5);
	}

	@Test
	public void softKeysAnswerTheMusicQuestionAndThePurchasePage() throws Exception {
		GameView v = Emu.game();
		if (!musicOn())
			unnamed.Music.toggle();
		key(v, -7); // 否
		assertFalse(musicOn());
		assertEquals(34, SaveManager.state);
		Emu.frames(v, 80);
		row(v, 1); // a level from the list, unpaid, asks to buy
		Emu.frames(v, 40);
		key(v, -5);
		Emu.frames(v, 40);
		assertEquals(32, SaveManager.state);
		key(v, -7); // 取消
		Emu.frames(v, 40);
		assertEquals(0, SaveManager.state);
		row(v, 1);
		Emu.frames(v, 40);
		key(v, -5);
		Emu.frames(v, 40);
		key(v, -6); // 开启: the stand-in refuses and an alert says so
		for (int i = 0; i < 100 && !(da().getCurrent() instanceof Alert); i++)
			Thread.sleep(20);
		assertTrue(da().getCurrent() instanceof Alert);
		assertEquals(32, SaveManager.state);
		unnamed.Music.toggle(); // on again, as a phone starts
	}

	@Test
	public void rightSoftKeyLeavesThePagesAndAnyKeyTheEnding() {
		GameView v = Emu.game();
		key(v, -6);
		Emu.frames(v, 80);
		int[][] pages = { { 1, 19 }, { 4, 23 }, { 5, 33 } }; // level list, help, about
		for (int i = 0; i < pages.length; i++) {
			row(v, pages[i][0]);
			Emu.frames(v, 40);
			assertEquals(pages[i][1], SaveManager.state);
			key(v, -7);
			Emu.frames(v, 40);
			assertEquals(0, SaveManager.state);
		}
		SaveManager.exitState((byte) 3, 0);
		Emu.frames(v, 40);
		da().keyPressed(-5); // fire speeds the ending up, and does not leave it
		Emu.frames(v, 60);
		da().keyReleased(-5);
		assertEquals(3, SaveManager.state);
		key(v, -5);
		Emu.frames(v, 40);
		assertEquals(0, SaveManager.state);
	}
}
