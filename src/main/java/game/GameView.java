/*
 * Canvas that runs the game. A thread calls frame about every 60 ms. Each frame reads the key
 * states, drains queued key events, and updates units, save logic, scene, camera and map. It then
 * paints the layers back to front and flushes. Key callbacks from the UI thread only queue codes
 * in a synchronized buffer, and the frame thread dispatches them by SaveManager.state. A held 9 is
 * timed by counting frames until its release event arrives.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Actor;
import unnamed.Music;
import unnamed.Sms;
import unnamed.Spawner;

/** The game's canvas: one Graphics for every paint call, and the frame thread. */
public final class GameView extends GameCanvas implements Runnable {
	public Graphics graphics;
	volatile boolean running = true;
	/**
	 * Fixed queue of 32 codes; presses that arrive while it is full are dropped.
	 */
	private final int[] events = new int[32];
	private int eventCount;
	/**
	 * -1 when 9 is not held; otherwise the number of frames since 9 was pressed during play.
	 */
	private int nineHeld = -1;

	GameView() {
		super(false);
		setFullScreenMode(true);
		graphics = getGraphics();
	}

	public void run() {
		init();
		while (running) {
			long start = System.currentTimeMillis();
			frame();
			// Sleeps whatever is left of a 60 ms budget, but at least 5 ms: a 52 ms frame sleeps
			// 8, and a 70 ms frame sleeps 5.
			long rest = 60 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	void init() {
		Font font = graphics.getFont();
		GameScene.setCharWidth(font.charWidth('中'));
		GameScene.setLineHeight(font.getHeight());
		Camera.reset(getWidth(), getHeight());
		GameScene.initGame();
		SaveManager.loadOrStart();
	}

	/** One frame, under Sms.frameLock: a purchase report waits till the frame that asked for the send is over. */
	void frame() {
		// Held for the whole frame, so Sms reports reach GameScene only between frames.
		synchronized (Sms.frameLock) {
			Effects.keys = getKeyStates();
			handleEvents();
			Actor.updateUnits();
			SaveManager.update();
			GameScene.updateState();
			Camera.instance.update();
			GameMap.tick();
			Graphics g = graphics;
			GameMap.render(g);
			Actor.drawLands(g);
			Actor.drawShips(g);
			unnamed.Effects.renderEnemyBullets(g);
			unnamed.Effects.renderPlayerBullets(g);
			Actor.drawPlanes(g);
			SaveManager.logic.paint(g);
			GameScene.paint(g);
			flushGraphics();
		}
	}

	protected void keyPressed(int code) {
		queue(code);
	}

	protected void keyReleased(int code) {
		if (code == KEY_NUM9)
			queue(~code);
	}

	private synchronized void queue(int e) {
		if (eventCount < events.length)
			events[eventCount++] = e;
	}

	private synchronized int next() {
		if (eventCount == 0)
			return 0;
		int e = events[0];
		System.arraycopy(events, 1, events, 0, --eventCount);
		return e;
	}

	private void handleEvents() {
		for (int e; (e = next()) != 0;) {
			if (e == ~KEY_NUM9)
				nineHeld = -1;
			else
				key(e);
		}
		// Fires once, on the 40th frame counted from the 9 press in play; later frames pass 40,
		// and the release resets the count to -1.
		if (nineHeld >= 0 && ++nineHeld == 40 && (SaveManager.state == SaveManager.STATE_GAME || SaveManager.state == SaveManager.STATE_REAL))
			Actor.retreatAllShips();
	}

	/** One key press, as the screen on show takes it. */
	void key(int code) {
		switch (SaveManager.state) {
		case SaveManager.STATE_MAIN: // 是否打开音乐？ left yes, right no
			if (code == -7)
				Music.toggle();
			if (code == -6 || code == -7)
				SaveManager.changeState(SaveManager.STATE_LOGO);
			break;
		case 32: // 短信: left 开启, right 取消
			if (code == -6 || code == -7)
				GameScene.resolveSend(code == -6);
			break;
		case SaveManager.STATE_LOADING:
		case SaveManager.STATE_CG:
		case 23:
		case SaveManager.STATE_CG2:
			if (code == -7)
				GameScene.instance.finished = true;
			break;
		case SaveManager.STATE_LASTED: // the ending stays on its title until a key; fire only speeds the scroll before
			if (GameScene.instance.timer >= 90000)
				SaveManager.exitState(SaveManager.STATE_MENU, 0);
			break;
		case SaveManager.STATE_GAME:
		case SaveManager.STATE_REAL:
			if (Actor.mode != 2)
				command(code);
		}
	}

	private void command(int code) {
		Spawner carrier = Actor.flagship;
		if (code >= KEY_NUM0 && code <= KEY_NUM9)
			Actor.sendEvent((short) (0xF0 + code - KEY_NUM0), Actor.activeTarget);
		switch (code) {
		case KEY_NUM0:
			if (SaveManager.level == 0) {
				SaveManager.logic.countdown = 1;
			} else if (Camera.instance.mode == Camera.MODE_FOLLOW_HERO) {
				// Places the point 8 px up and left of the view centre: offset 100 and width 240
				// give 212.
				GameScene.instance.pixelX = Camera.instance.offsetX + (Camera.instance.viewWidth >> 1) - 8;
				GameScene.instance.pixelY = Camera.instance.offsetY + (Camera.instance.viewHeight >> 1) - 8;
				Camera.setMode(Camera.MODE_FOLLOW_SELECTION);
			} else {
				Camera.setMode(Camera.MODE_FOLLOW_HERO);
			}
			break;
		case KEY_NUM1:
		case KEY_NUM3:
			if (Effects.mode == 1)
				Actor.cyclePlane(code == KEY_NUM1 ? 1 : -1);
			else
				Actor.cycleShip(code == KEY_NUM1 ? 1 : -1);
			break;
		case KEY_NUM7:
			Effects.setMode((byte) 0);
			Actor.setSelectedUnit(carrier);
			break;
		case KEY_STAR:
			if (carrier != null && Actor.activeTarget == carrier) {
				carrier.wantsSpawn = true;
				Actor.sendEvent((short) 6, carrier);
			}
			break;
		case KEY_NUM9:
			nineHeld = 0;
			Actor a = Actor.activeTarget;
			// When nothing, the carrier or a unit whose type's top nibble is 1 is selected, all
			// planes return. Any other unit is sent to attack the carrier's position.
			if (a == null || a == carrier || a.typeCode >> 12 == 1)
				Actor.returnAllPlanes();
			else if (carrier != null)
				a.attack((int) carrier.posX, (int) carrier.posY, true);
			break;
		case KEY_POUND:
			SaveManager.changeState(SaveManager.state == SaveManager.STATE_GAME ? SaveManager.STATE_REAL : SaveManager.STATE_GAME);
			break;
		case -7: // right soft: steer planes, again: ships
			// Flips the control class, then steps the selection within the new class.
			Effects.setMode((byte) (Effects.mode == 1 ? 0 : 1));
			if (Effects.mode == 1)
				Actor.cyclePlane(1);
			else
				Actor.cycleShip(1);
			break;
		case -6: // left soft: the in-game menu
			SaveManager.changeState((byte) 21);
		}
	}
}
