package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Actor;

public class SaveTest {
	static void until(GameView v, int state) {
		Emu.until(v, state, 300);
	}

	/** Forgets the records in memory and starts the game again, which reads them from RMS. */
	static void relaunch(GameView v) {
		SaveManager.maxLevel = SaveManager.bonus = SaveManager.continues = SaveManager.difficulty = 0;
		SaveManager.levelScores = new int[16];
		v.init();
	}

	@Test
	public void recordsComeBackAndLevelsStayCappedUntilTwoActivations() throws Exception {
		GameView v = Emu.game();
		SaveManager.maxLevel = 6;
		SaveManager.level = 5;
		SaveManager.score = 1234;
		SaveManager.bonus = 99;
		SaveManager.continues = 2;
		SaveManager.difficulty = 7;
		SaveManager.saveRecords(false);
		relaunch(v);
		assertEquals(6, SaveManager.maxLevel);
		assertEquals(1234, SaveManager.levelScores[5]);
		assertEquals(99, SaveManager.bonus);
		assertEquals(2, SaveManager.continues);
		assertEquals(7, SaveManager.difficulty);

		SaveManager.continues = 1;
		SaveManager.saveRecords(false);
		relaunch(v);
		assertEquals(2, SaveManager.maxLevel);
		assertEquals(1, SaveManager.continues);
	}

	@Test
	public void battleReportAddsKillsAndLossesToTheScore() {
		GameView v = Emu.play(1);
		SaveManager.score = 1000;
		SaveManager.bonus = 0;
		Actor.destroyedEnemyPlaneCount = 3;
		Actor.destroyedEnemyShipCount = 2;
		Actor.destroyedOwnPlaneCount = 1;
		Actor.destroyedOwnShipCount = 1;
		SaveManager.changeState((byte) 20); // the script's "mission complete"
		until(v, 4);
		assertEquals(2, SaveManager.maxLevel);
		assertEquals(1400, SaveManager.levelScores[1]); // what the record keeps
		Emu.press(-5);
		Emu.frames(v, 10);
		assertEquals(1400, SaveManager.score);
		assertEquals(1400, SaveManager.bonus);
		Emu.press(-5);
		until(v, 18);
		assertEquals(2, SaveManager.level);
	}

	/** Level 1 in battle (script stage 200), its dialogs clicked through, no key held. */
	static GameView battle() {
		GameView v = Emu.play(1);
		for (int i = 0; i < 3000; i++) {
			v.frame();
			if (SaveManager.state == 1 && SaveManager.logic.stage >= 200 && GameScene.instance.pendingLine == null
					&& Effects.keys == 0)
				break;
			if (i % 3 == 0 && (SaveManager.state == 17 || GameScene.instance.pendingLine != null))
				Emu.press(-5);
		}
		assertEquals(1, SaveManager.state);
		return v;
	}

	/** In the in-game menu (state 21): moves down to the row and takes it. */
	static void pick(GameView v, int row) {
		for (int i = 0; i < row; i++) {
			Emu.press(-2);
			Emu.frames(v, 2);
		}
		Emu.press(-5);
		v.frame();
	}

	static String world() {
		String s = SaveManager.level + " " + SaveManager.coins + " " + SaveManager.logic.stage + " " + SaveManager.logic.tick
				+ " " + Camera.instance.offsetX + "," + Camera.instance.offsetY + " " + Arrays.hashCode(GameMap.instance.tiles);
		Actor[][] all = { Actor.planes, Actor.ships, Actor.lands };
		for (int k = 0; k < 3; k++)
			for (int i = 0; i < 64; i++)
				if (all[k][i] != null)
					s += " " + i + ":" + all[k][i].typeCode + "@" + all[k][i].posX + "," + all[k][i].posY + "/" + all[k][i].health;
		return s;
	}

	/** The shells part of the quick save in RMS. */
	static String shells() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("HanwuRealStore", false);
		String s = new String(rs.getRecord(1), "ISO-8859-1");
		rs.closeRecordStore();
		return s.substring(s.indexOf("[s_bullet]"), s.indexOf("[s_event]"));
	}

	@Test
	public void quickSaveLoadsBackIntoPlay() throws Exception {
		GameView v = battle();
		v.keyPressed(-6); // the in-game menu; the battle stands still behind it
		v.frame();
		Actor carrier = Actor.flagship, enemy = null;
		for (int i = 0; i < 64; i++)
			if (Actor.ships[i] != null && Actor.ships[i].side != carrier.side)
				enemy = Actor.ships[i];
		unnamed.Effects.clearAll(); // only shells in flight, one each way
		unnamed.Effects.spawn((short) 4098, 3, carrier.posX, carrier.posY, enemy, carrier.side, false);
		unnamed.Effects.spawn((short) 4098, 9, enemy.posX, enemy.posY, carrier, enemy.side, false);
		GameMap.setTile(1, 1, (byte) (GameMap.getTile(1, 1) + 1));
		String before = world();
		pick(v, 2); // quick save
		assertEquals(1, SaveManager.state);
		String shells = shells();
		assertEquals(10 + 8 + 2 * 51, shells.length()); // tag, two counts, two records
		SaveManager.level = SaveManager.coins = SaveManager.logic.stage = Camera.instance.offsetX = 0;
		v.keyPressed(-6);
		v.frame();
		pick(v, 1); // load the quick save
		assertEquals(35, SaveManager.lastState);
		SaveManager.changeState(SaveManager.lastState); // as the wipe ends
		assertEquals(1, SaveManager.state);
		assertEquals(before, world());
		v.keyPressed(-6);
		v.frame();
		pick(v, 2); // saved again: the same shells
		assertEquals(shells, shells());
	}

	/** The lines of a .tt file: 8 header bytes, UTF-16LE, each "<" face pose text "#\r\n". */
	static String[] lines(int id) throws Exception {
		DataInputStream in = new DataInputStream(SaveTest.class.getResourceAsStream("/jq/dialog" + id + ".tt"));
		byte[] b = new byte[in.available()];
		in.readFully(b);
		String[] s = new String(b, 8, b.length - 8, "UTF-16LE").split("#\r\n");
		for (int i = 0; i < s.length; i++)
			s[i] = s[i].substring(3);
		return s;
	}

	@Test
	public void dialogFileIsReadLineByLineAndWrapped() throws Exception {
		GameView v = Emu.play(1);
		for (int id : new int[] { 1008, 99 }) { // 99, a test file, is longer than 5120 bytes
			GameScene.instance.startDialog(id); // as the script opens a dialog in play
			v.frame();
			String[] want = lines(id);
			assertTrue(want.length > 1);
			for (int i = 0; i < want.length; i++) {
				assertEquals(want[i], GameScene.instance.pendingLine);
				assertEquals(2, Actor.mode);
				Emu.press(-5);
				Emu.frames(v, 2);
			}
			assertNull(GameScene.instance.pendingLine);
			assertEquals(1, Actor.mode);
		}

		GameScene.instance.startDialog(1003);
		String help = GameScene.instance.pendingLine;
		assertEquals(lines(1003)[0], help);
		Font f = v.graphics.getFont();
		for (int width : new int[] { 150, 50 }) {
			Vector w = GameScene.wrapText(help, f, width, "");
			String joined = "";
			for (int i = 0; i < w.size(); i++) {
				assertTrue(f.stringWidth((String) w.elementAt(i)) <= width);
				joined += w.elementAt(i);
			}
			assertEquals(help.replace("\n", ""), joined);
			assertTrue(w.size() >= help.split("\n").length);
		}
	}
}
