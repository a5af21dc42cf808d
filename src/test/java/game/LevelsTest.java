package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;


import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Actor;

/** Each level's map and script play to 'mission complete' (20); each kind of loss ends in 2. */
public class LevelsTest {
	static GameView v;
	static int result, clock;

	/** Runs frames until done holds, n frames pass or the mission ends; fire answers dialogs, act runs every k frames. */
	static boolean play(int n, int k, Runnable act, BooleanSupplier done) {
		for (int i = 0; i < n && result == 0; i++) {
			if (done.getAsBoolean())
				return true;
			if (k > 0 && i % k == 0)
				act.run();
			byte s = SaveManager.state;
			if ((s == 17 || GameScene.instance.pendingLine != null && (s == 1 || s == 5 || s == 7)) && clock++ % 2 == 0)
				Emu.press(-5);
			Emu.frames(v, 1);
			if (SaveManager.state == 20 || SaveManager.state == 2)
				result = SaveManager.state;
		}
		return false;
	}

	static void load(int n) {
		v = Emu.play(n);
		result = 0;
	}

	static int run(int n) {
		play(n, 0, null, () -> false);
		return result;
	}

	/** Presses a key; waits till the emulator's event thread has handed it to the canvas. */
	static void key(int code) {
		Emu.press(code);
		run(2);
	}


	/** Sinks a unit as a shell does. */
	static void kill(Actor a) {
		if (a != null && a.state != 5)
			a.damage(1e6f, (short) 0);
	}

	static void enemies() {
		for (Actor[] list : new Actor[][] { Actor.ships, Actor.planes, Actor.lands })
			for (Actor a : list)
				if (a != null && a.side == 1 && a.state != 17)
					kill(a);
	}

	/** Runs n frames sinking the enemies in sight every k frames. */
	static int fight(int n, int k) {
		play(n, k, LevelsTest::enemies, () -> false);
		return result;
	}

	static Actor find(Actor[] list, int type) {
		for (Actor a : list)
			if (a != null && a.typeCode == type && a.state != 5)
				return a;
		return null;
	}

	static void calm() {
		play(2000, 0, null, () -> SaveManager.state == 1 && GameScene.instance.pendingLine == null);
	}

	/** Waits for script stage s, then for play with no dialog. */
	static void step(int s) {
		assertTrue("stage " + s, play(6000, 0, null, () -> SaveManager.logic.stage == s));
		calm();
	}

	/** As a player: opens the radar, moves its cursor to (x, y), presses fire (and picks carrier menu row m), closes it. */
	static void radar(int x, int y, int m) {
		calm();
		key(35);
		for (int i = 0, dx, dy; i < 80; i++) {
			dx = (x >> 4) - GameScene.instance.tileX - 4;
			dy = (y >> 4) - GameScene.instance.tileY - 4;
			if (dx * dx <= 16 && dy * dy <= 16)
				break;
			Emu.press(dx > 4 ? -4 : dx < -4 ? -3 : dy > 4 ? -2 : -1);
			run(1);
		}
		key(-5);
		for (int i = 0; i < m; i++)
			key(-2);
		if (m >= 0)
			key(-5);
		key(35);
	}

	/** Selects ship u with key 1 and sends it to (x, y) by radar; waits till it stops. */
	static void order(Actor u, int x, int y) {
		for (int i = 0; i < 9 && Actor.activeTarget != u; i++)
			key(49);
		radar(x, y, -1);
		play(3000, 0, null, () -> u.state == 2);
	}

	@Test
	public void level0() {
		load(0);
		play(100, 0, null, () -> SaveManager.state == 36);
		key(-5); // the tutorial from its start
		step(700);
		for (int k : new int[] { -1, -1, -3, -4, -2, -5 }) // steer the boat by hand: up, left, right, down, fire
			key(k);
		step(1110);
		Actor target = find(Actor.ships, 24577);
		order(Actor.activeTarget, (int) target.posX - 80, (int) target.posY); // the boat sinks the target
		step(1205);
		for (int i = 0; i < 3; i++)
			key(49); // cycle the ships
		step(1300);
		key(35); // the radar
		step(1810);
		key(55);
		key(42); // the carrier launches planes
		step(1812);
		play(300, 20, () -> Emu.press(Effects.mode == 0 ? -7 : 49), () -> Actor.activeTarget.typeCode >> 12 == 1);
		step(1820);
		key(55);
		key(57); // all planes home
		step(1822);
		key(49);
		key(57); // one ship home
		step(1825);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(57); // 9 held: all ships home
		Emu.drain();
		run(45);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(57);
		Emu.drain();
		step(1860);
		key(35);
		key(35);
		Actor boat = find(Actor.ships, 8194);
		order(boat, 900, 700); // the two marks
		order(boat, 600, 1100);
		step(1900);
		key(55);
		Actor tower = find(Actor.lands, 28672);
		for (int i = 0; i < 6; i++)
			radar((int) tower.posX, (int) tower.posY, i & 1); // fighters and bombers at the new tower
		step(2000);
		key(55);
		key(57);
		step(2100);
		order(Actor.activeTarget, 632, 144); // the engineering ship to the ruin
		assertEquals(20, run(1000));
	}

	@Test
	public void level1() {
		load(1);
		step(200); // the intro's bombers sink the two boats
		assertEquals(20, fight(5000, 50));
	}

	/** Waves on a timer of t frames: fight, skip the rest of the wait, fight to the end. */
	static void waves(int n, int t) {
		load(n);
		fight(2000, 40);
		assertEquals(2, SaveManager.logic.stage);
		SaveManager.logic.tick = t;
		assertEquals(20, fight(3000, 20));
	}

	@Test
	public void level2() {
		waves(2, 14400);
	}

	@Test
	public void level3() {
		load(3);
		for (int i = 0; i < 4 && SaveManager.logic.stage < 2; i++) { // fire on a dialog stops the carrier: order it on
			step(1);
			key(55);
			radar(1024, 4080, 2);
			play(6000, 50, LevelsTest::enemies, () -> Actor.flagship.state == 16);
		}
		assertEquals(20, run(500));
	}

	@Test
	public void level4() {
		load(4);
		assertEquals(20, fight(12000, 60));
	}

	@Test
	public void level5() {
		load(5);
		run(100);
		kill(find(Actor.ships, 24584));
		assertEquals(20, run(300));
	}

	@Test
	public void level6() {
		load(6);
		run(300);
		for (Actor a : Actor.lands)
			if (a != null && a.typeCode == 28832)
				kill(a); // the depots
		assertEquals(20, run(300));
	}

	@Test
	public void level7() {
		load(7);
		assertEquals(20, fight(9000, 60));
	}

	@Test
	public void level8() {
		load(8);
		step(4);
		radar(1644, 2753, -1); // fire on the dialog put the fighter under manual control: send it on
		assertEquals(20, run(6000));
	}

	@Test
	public void level9() {
		load(9);
		Actor e0 = find(Actor.ships, 8196);
		for (int[] p : new int[][] { { 150, 440 }, { 860, 440 }, { 490, 660 } }) {
			order(e0, p[0], p[1]); // the engineering ship rebuilds each cluster of ruins
			fight(100, 50);
		}
		assertEquals(20, fight(400, 50));
	}

	@Test
	public void level10() {
		load(10);
		assertEquals(20, fight(8000, 10));
	}

	@Test
	public void level11() {
		load(11);
		run(100);
		SaveManager.logic.tick = 7680; // the timer before the runners
		assertEquals(20, fight(8000, 100));
	}

	@Test
	public void level12() {
		load(12);
		assertEquals(20, fight(9000, 60));
	}

	@Test
	public void level13() {
		load(13);
		assertEquals(20, fight(3000, 200));
	}

	@Test
	public void level14() {
		waves(14, 12480);
	}

	@Test
	public void level15() {
		waves(15, 21600);
	}

	@Test
	public void carrierSunkLoses() {
		load(1);
		step(200);
		kill(Actor.flagship);
		assertEquals(2, run(100));
	}

	/** A kamikaze plane (20484) sinks the selected carrier inside updateUnits; the frame paints no freed carrier. */
	@Test
	public void kamikazeSinksSelectedCarrierLoses() throws Exception {
		load(3);
		calm();
		key(55);
		Actor c = Actor.flagship;
		c.health = 50;
		Actor k = Actor.spawn((short) 20484, c.posX, c.posY, 0f);
		k.linkedActor = c;
		Field near = Actor.class.getDeclaredField("spawnLimit");
		near.setAccessible(true);
		near.setInt(k, 0); // as its own tick sets it next to the target
		assertEquals(2, run(100));
	}

	@Test
	public void fifteenShipsLostLose() {
		load(7);
		run(100);
		for (Actor a : Actor.ships)
			if (a != null && a.side == 0)
				kill(a);
		assertEquals(2, run(100));
	}

	@Test
	public void tenRunnersEscapedLose() {
		load(11);
		run(100);
		SaveManager.logic.tick = 7680;
		play(8000, 50, () -> {
			for (Actor a : Actor.ships)
				if (a != null && a.side == 1 && a.score != 0x2000000)
					kill(a); // the attackers only
		}, () -> false);
		assertEquals(2, result);
		assertEquals(2, Actor.flagship.state); // the carrier is whole
	}

	/** The selected boat sinks while the tutorial waits for the steering keys; the tutorial goes on. */
	@Test
	public void tutorialGoesOnWhenTheSelectedBoatSinks() {
		load(0);
		play(100, 0, null, () -> SaveManager.state == 36);
		key(-5);
		step(700);
		kill(Actor.activeTarget);
		run(5);
		assertEquals(null, Actor.activeTarget);
		assertEquals(700, SaveManager.logic.stage);
	}

	/** The convoy's dialog 122 at 50 supply ships shows once, not again on each frame while the count stays. */
	@Test
	public void convoyDialogAtFiftyShowsOnce() throws Exception {
		load(12);
		step(3);
		Field kills = ScriptedEvent.class.getDeclaredField("kills"), frame = ScriptedEvent.class.getDeclaredField("frame");
		kills.setAccessible(true);
		frame.setAccessible(true);
		kills.setInt(SaveManager.logic, 50);
		play(10, 0, null, () -> Actor.mode == 2);
		assertEquals(2, Actor.mode);
		calm();
		frame.setInt(SaveManager.logic, 1); // no supply ship in the next frames
		kills.setInt(SaveManager.logic, 50);
		Emu.frames(v, 3);
		assertEquals(1, Actor.mode);
	}

	/** Map entries of a type no unit class takes are skipped; the rest of the map loads. */
	@Test
	public void unknownMapTypesAreSkipped() {
		Emu.game();
		Actor.clearSlots();
		assertTrue(GameMap.instance.loadMap(99)); // a test map: an unknown marker, a destroyer, an unknown object
		assertEquals(120, (int) find(Actor.ships, 24576).posX);
	}
}
