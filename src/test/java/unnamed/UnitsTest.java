package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import game.Emu;
import game.GameView;
import game.PathFinder;
import game.Point;
import game.SaveManager;
import game.ScriptedEvent;

/** The unit rules the battle rests on, driven through level 2 (open water, the carrier at 512,700). */
public class UnitsTest {
	/** Level 2 in play with its briefing read; a far enemy keeps its script waiting (no waves). */
	static GameView calm() {
		GameView v = Emu.play(2);
		Actor.spawn((short) 24576, 950, 60, 0);
		for (int i = 0, quiet = 0; i < 400 && quiet < 20; i++) {
			if (Actor.mode == 2 && i % 4 == 0)
				Emu.press(-5);
			Emu.frames(v, 1);
			quiet = Actor.mode == 1 && SaveManager.state == 1 ? quiet + 1 : 0;
		}
		return v;
	}

	static int indexOf(Actor[] list, Actor a) {
		for (int i = 0; i < list.length; i++)
			if (list[i] == a)
				return i;
		return -1;
	}

	/** Presses a key and runs frames until the game has taken it (the emulator hands keys over on its own thread). */
	static void key(GameView v, int code, BooleanSupplier taken) throws InterruptedException {
		Emu.press(code);
		for (int i = 0; i < 400 && !taken.getAsBoolean(); i++) {
			Thread.sleep(5);
			Emu.frames(v, 1);
		}
	}

	static Turret airborneFrom(Actor parent) {
		for (int i = 0; i < 64; i++)
			if (Actor.planes[i] != null && ((Turret) Actor.planes[i]).parent == parent)
				return (Turret) Actor.planes[i];
		return null;
	}

	/** Selects the carrier with '7' and has it launch a fighter with '*', as the player does. */
	static Turret launch(GameView v) throws InterruptedException {
		key(v, 55, () -> Actor.activeTarget == Actor.flagship);
		key(v, 42, () -> airborneFrom(Actor.flagship) != null);
		return airborneFrom(Actor.flagship);
	}

	@Test
	public void selectedCarrierSentToAPointSailsThereAndStops() throws Exception {
		GameView v = calm();
		Spawner c = Actor.flagship;
		key(v, 55, () -> Actor.activeTarget == c);
		assertSame(c, Actor.activeTarget);
		assertTrue(Actor.moveSelectionTo(700, 500));
		assertEquals(1, c.state);
		for (int i = 0; i < 900 && c.state != 2; i++)
			Emu.frames(v, 1);
		assertEquals(2, c.state);
		assertTrue(c.posX + "," + c.posY, Math.abs(c.posX - 700) < 40 && Math.abs(c.posY - 500) < 40);
	}

	@Test
	public void damageToZeroDestroysReportsAndCountsByTypeNibble() throws Exception {
		GameView v = calm();
		Field kills = ScriptedEvent.class.getDeclaredField("kills");
		kills.setAccessible(true);
		short[] types = { 4096, 8192, 20481, 24576 };
		Actor[] u = new Actor[4];
		for (int i = 0; i < 4; i++)
			u[i] = Actor.spawn(types[i], 100 + 60 * i, 900, 0);
		int k = kills.getInt(SaveManager.logic); // level 2 counts its 20481 bombers by events 4 and 2
		int[] was = { Actor.destroyedOwnPlaneCount, Actor.destroyedOwnShipCount, Actor.destroyedEnemyPlaneCount, Actor.destroyedEnemyShipCount };
		int planes = Actor.ownPlaneCount, ships = Actor.ownShipCount, enemyPlanes = Actor.enemyPlaneCount, enemyShips = Actor.enemyShipCount;
		for (int i = 0; i < 4; i++)
			u[i].damage(u[i].health, (short) 4096);
		u[0].damage(50, (short) 4096); // a wreck is not counted twice
		int[] now = { Actor.destroyedOwnPlaneCount, Actor.destroyedOwnShipCount, Actor.destroyedEnemyPlaneCount, Actor.destroyedEnemyShipCount };
		for (int i = 0; i < 4; i++) {
			assertEquals(5, u[i].state);
			assertEquals(0, u[i].health, 0);
			assertEquals(types[i] + "", was[i] + 1, now[i]);
		}
		assertEquals(k - 1, kills.getInt(SaveManager.logic));
		Emu.frames(v, 1);
		for (int i = 0; i < 4; i++)
			assertEquals(-1, indexOf(i % 2 == 0 ? Actor.planes : Actor.ships, u[i]));
		assertEquals(planes - 1, Actor.ownPlaneCount);
		assertEquals(ships - 1, Actor.ownShipCount);
		assertEquals(enemyPlanes - 1, Actor.enemyPlaneCount);
		assertEquals(enemyShips - 1, Actor.enemyShipCount);
	}

	@Test
	public void fighterGunShellHitsAndDamagesItsTarget() {
		GameView v = calm();
		Actor target = Actor.spawn((short) 24576, 600, 300, 0);
		float health = target.health;
		// as Turret.fire: a 4096 fighter 100 px west of its target fires its primary gun
		assertNotNull(Effects.spawn((short) 4096, 4, 500, 300, target, (byte) 0, false));
		Emu.frames(v, 12);
		assertEquals(health - 8, target.health, 0.001);
	}

	@Test
	public void carrierLaunchesAFighterAndTakesItBackWhenItReturns() throws Exception {
		GameView v = calm();
		Spawner c = Actor.flagship;
		int airborne = Actor.ownPlaneCount, total = Actor.totalCount;
		assertEquals(5, c.strongReady);
		Turret p = launch(v);
		assertNotNull(p);
		assertEquals(4096, p.typeCode);
		assertEquals(airborne + 1, Actor.ownPlaneCount);
		assertEquals(4, c.strongCount);
		assertEquals(4, c.strongReady);
		assertEquals(-1, indexOf(c.slots, p));

		key(v, 57, () -> p.state == 3); // '9' with the carrier selected: all planes home
		assertEquals(3, p.state);
		for (int i = 0; i < 600 && indexOf(Actor.planes, p) >= 0; i++)
			Emu.frames(v, 1);
		assertEquals(-1, indexOf(Actor.planes, p));
		assertTrue(indexOf(c.slots, p) >= 0);
		assertEquals(airborne, Actor.ownPlaneCount);
		assertEquals(total, Actor.totalCount);
		assertEquals(5, c.strongCount);
		Emu.frames(v, 20); // one pass over the slots repairs and readies it
		assertEquals(5, c.strongReady);
		assertSame(p, launch(v));
	}

	@Test
	public void barracksKeepsOnePlaneOutAndReplacesItAfterItsDelay() {
		GameView v = calm();
		Barracks b = (Barracks) Actor.spawn((short) 12291, 200, 200, 0);
		b.setProduction((byte) 1); // as the scripts start production
		Emu.frames(v, 2);
		Turret p = b.rallyTarget;
		assertNotNull(p);
		assertEquals(4097, p.typeCode);
		assertSame(b, p.parent);
		assertTrue(indexOf(Actor.planes, p) >= 0);
		Emu.frames(v, 50);
		assertSame(p, b.rallyTarget);

		p.damage(p.health, (short) 4096);
		Emu.frames(v, 200);
		assertNull(b.rallyTarget);
		Emu.frames(v, 60);
		assertNotNull(b.rallyTarget);
		assertNotSame(p, b.rallyTarget);
	}

	static String snapshot() {
		StringBuffer s = new StringBuffer();
		Actor[][] all = { Actor.planes, Actor.ships, Actor.lands };
		for (int l = 0; l < 3; l++)
			for (int i = 0; i < 64; i++)
				if (all[l][i] != null)
					s.append(l + "/" + i + ":" + all[l][i].typeCode + "@" + (int) all[l][i].posX + "," + (int) all[l][i].posY + " ");
		Spawner c = Actor.flagship;
		return s + "carrier " + c.strongCount + c.weakCount + c.strongReady + c.weakReady + " counts " + Actor.ownPlaneCount
				+ Actor.ownShipCount + Actor.enemyShipCount + Actor.ownLandCount + Actor.totalCount;
	}

	@Test
	public void savedBattleLoadsBackWithItsUnitsCarrierSlotsAndLinks() throws Exception {
		GameView v = calm();
		Turret fighter = launch(v);
		Barracks b = (Barracks) Actor.spawn((short) 12291, 200, 200, 0);
		b.setProduction((byte) 1);
		Emu.frames(v, 2);
		int fi = indexOf(Actor.planes, fighter), bi = indexOf(Actor.lands, b), pi = indexOf(Actor.planes, b.rallyTarget);
		int ci = indexOf(Actor.ships, Actor.flagship);
		String before = snapshot();
		SaveManager.saveSnapshot();
		SaveManager.changeState((byte) 35); // the in-game menu's "load"
		assertEquals(1, SaveManager.state);
		assertEquals(before, snapshot());
		assertSame(Actor.ships[ci], Actor.flagship);
		assertSame(Actor.flagship, ((Turret) Actor.planes[fi]).parent);
		b = (Barracks) Actor.lands[bi];
		assertSame(Actor.planes[pi], b.rallyTarget);
		assertSame(b, b.rallyTarget.parent);
	}

	/** A full plane array stores nothing and leaves the counts equal to the planes there, so a save loads back. */
	@Test
	public void spawnIntoAFullArrayKeepsTheCounts() {
		calm();
		while (Actor.spawn((short) 20480, 950, 60, 0) != null)
			;
		int n = 0;
		for (int i = 0; i < 64; i++)
			n += Actor.planes[i] != null ? 1 : 0;
		assertEquals(64, n);
		assertEquals(n, Actor.ownPlaneCount + Actor.enemyPlaneCount);
	}

	/** From row 1 the up-right diagonal into row 0 is a step like the others. */
	@Test
	public void pathFromRowOneTakesTheUpRightDiagonal() {
		Point from = new Point(), to = new Point();
		from.y = 1;
		to.x = 1;
		assertEquals(1, PathFinder.findPath(new byte[] { 2, 1, 1, 2 }, 2, 2, from, to, 256).length);
	}

	/** A sentry (4098) drops its charges near the point it is sent to, far from the map's corner. */
	@Test
	public void sentryDropsNearItsPoint() throws Exception {
		GameView v = calm();
		Turret s = (Turret) Actor.spawn((short) 4098, 600, 900, 4);
		s.attack(800, 900, false);
		Field charges = Sentry.class.getDeclaredField("charges");
		charges.setAccessible(true);
		for (int i = 0; i < 300 && charges.getInt(s) == 5; i++)
			Emu.frames(v, 1);
		assertTrue(charges.getInt(s) < 5);
		assertTrue(s.posX + "", Math.abs(s.posX - 800) < 100);
	}
}
