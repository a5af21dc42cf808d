/*
 * Drives the game's top-level state machine and keeps progress in two MIDP record stores. update
 * runs each frame on the current state: during play it spawns random aircraft and boats and asks
 * the scripted logic for the next state. changeState prepares the destination's resources and then
 * stores it as the current state. exitState releases the current state's resources, clears the
 * world, passes through the wipe state and records the requested destination in lastState. One
 * store holds a snapshot of a level in progress; the other holds the highest unlocked level,
 * per-level scores and settings.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import unnamed.Actor;

public final class SaveManager {
	public static SaveManager instance = new SaveManager();
	public static ScriptedEvent logic = new ScriptedEvent();
	public static byte state = SaveManager.STATE_MAIN; // 一直加载出来的状态
	/**
	 * exitState sets this to its requested destination, and state 23 sets it to the state that was
	 * current when it was entered.
	 */
	public static byte lastState = SaveManager.STATE_GAME;
	public static int level = 1;
	public static int coins = 0;
	private static boolean tilesLoaded = false; // 地图状态记录 yes or no
	public static int maxLevel = 1; // 最高通关
	/**
	 * Sixteen slots, but the records only write and read indices 0 to 14.
	 */
	public static int[] levelScores = new int[16];
	public static int score = 0;
	public static int bonus = 0; // 临时奖励点
	
	public static int continues = 0;  // 1继续游戏, 2游戏完成, 0游戏未开始
	public static int difficulty = 10; // 默认
	
	// 状态更新
	static final byte STATE_MAIN = 6; // 所有游戏状态
	static final byte STATE_LASTED = 3;
	static final byte STATE_LASTED2 = 16;
	static final byte STATE_START = 7;
	static final byte STATE_GAME = 1;
	static final byte STATE_CHAPTHER = 18;
	static final byte STATE_PASS = 17;
	static final byte STATE_NEXT = 4;
	
	static final byte STATE_REAL_MAP = 35;
	static final byte STATE_REAL = 5;
	
	static final byte STATE_LOAD = 2;
	static final byte STATE_DELAY = 8;
	static final byte STATE_WIPE = 9;
	static final byte STATE_MENU = 0;

	static final byte STATE_LOADING = 19;
	static final byte STATE_INTRO = 20;

	static final byte STATE_SEL = 24;
	static final byte STATE_CG = 22;
	static final byte STATE_CG2 = 33;
	
	static final byte STATE_TEAC = 36;
	static final byte STATE_LOGO = 34;
	
	// 数据初始化
	public static void loadOrStart() {
		continues = 0;
		changeState(SaveManager.STATE_MAIN);
		unnamed.Music.play("main.mid");
		
		// 存档记录
		try {
			// A missing store is handled inside loadRecords; anything that still escapes, such as
			// getRecord failing, leaves the game marked as not started.
			loadRecords();
		}catch (Exception e){
			continues = 0;
		}		
	}
		
	public static void update() {
		int heading = 0, spawnX = 0;
		byte nextState;

		switch (state) {
		case STATE_MENU: // 0	
			break;

		// Every 150 frames while actor mode is 1 and fewer than 5 rockets exist, a craft spawns 32
		// px above the view. With a 240-wide view its x lies between offsetX+100 and offsetX+339.
		case STATE_GAME: // 1
		case STATE_REAL: // 5
			// 添加飞行器
			if (unnamed.Actor.mode == 1 && (GameScene.frameCounter % 150) == 0 && unnamed.Effects.rocketCount < 5)
				unnamed.Effects.spawn((short) -32764, 0f,
						Camera.instance.offsetX + 100
								+ PathFinder.random.nextInt(Camera.instance.viewWidth),
						Camera.instance.offsetY - 32, null,
						(byte) 0, false);
			// 添加小船
			if (unnamed.Actor.mode == 1 && (GameScene.frameCounter % 80) == 0 && unnamed.Effects.mineCount < 3) {
				// Boats spawn every 80 frames while fewer than 3 mines exist, with x from 100 px
				// left of the view to 100 px right of it. For offsetX 0 that is -100..339; spawnX
				// 50 is left of centre 120, so heading is 5..8, otherwise it is 9..11.
				spawnX = Camera.instance.offsetX - 100
						+ PathFinder.random.nextInt(Camera.instance.viewWidth + 200);
				heading = spawnX < (Camera.instance.offsetX + Camera.instance.viewWidth / 2) ? (5 + PathFinder.random
						.nextInt(4)) : (9 + PathFinder.random.nextInt(3));
				unnamed.Effects.spawn((short) -32761, heading, spawnX, Camera.instance.offsetY - 8, null, (byte) 0, false);
			}
			
			// Moving to the next-level or chapter state goes through exitState, so stage images
			// are released and the wipe runs first; any other new state is entered directly.
			if ((nextState = SaveManager.logic.update()) != state) {
				if (nextState == SaveManager.STATE_NEXT || nextState == SaveManager.STATE_CHAPTHER)
					exitState(nextState, 0);
				else
					changeState(nextState);
			}
			break;

		case STATE_CHAPTHER: // 18
			break;

		case STATE_NEXT: // 4
			break;

		case STATE_LASTED: //3
		case STATE_LASTED2: // 16
			break;

		case STATE_PASS: // 17
			break;

		case STATE_LOAD: // 2
			break;

		case STATE_DELAY: // 8
			break;

		case STATE_WIPE: // 9
			break;

		case STATE_START: // 7
			if ((nextState = SaveManager.logic.update()) != state)
				changeState(nextState);
			break;

		case STATE_SEL: // 24
			// Runs the stage selection and stops the music on every frame spent in this state.
			StageSelect.update();
			unnamed.Music.stop();
		}
	}

	public static void changeState(byte dstState) {
		// Kept separate from dstState so the snapshot-restore case can finish in STATE_GAME
		// instead of the requested state; the assignment after the switch applies it.
		int newState = dstState;

		// 确保一个干净的剪辑区域
		if (Chanwu.instance.displayable != null && Chanwu.instance.displayable.graphics != null)
			Chanwu.instance.displayable.graphics.setClip(0, 0, Camera.instance.viewWidth,
					Camera.instance.viewHeight);

		switch (dstState) {
		case STATE_MENU:
			GameMap.instance.state = 1;		
			unnamed.Actor.clearSlots();
			GameMap.instance.clear();
			GameScene.loadMenuImages();
			GameScene.instance.tileX = 3;
			GameScene.instance.tileY = 0;
			GameScene.instance.verticalSpeed = 0;
			GameScene.instance.needsRedraw = true;
			GameScene.instance.timer = 0;
			GameScene.instance.finished = false;
			
			level = 0;
			if (!unnamed.Music.currentTrack().equals("main.mid"))
				unnamed.Music.play("main.mid");
			break;
		case STATE_GAME:
			// Play clips the bottom 32 px, so a 240x320 view draws into 240x288.
			Chanwu.instance.displayable.graphics.setClip(0, 0, Camera.instance.viewWidth, Camera.instance.viewHeight - 32);
			GameScene.instance.markRedraw();
			unnamed.Actor.mode = 1;
			GameMap.instance.state = 0;
			GameScene.instance.timer = 0;
			break;
		case STATE_LOGO:
			GameScene.instance.timer = 0;
			GameScene.loadLogoImage();
			break;
		case STATE_TEAC:
			GameScene.loadTeachImage();
			unnamed.Actor.mode = 2;
			GameScene.instance.tileY = 0;		
			break;
		case STATE_LASTED:
		case STATE_LASTED2: // 显示记录状态 16
			GameScene.instance.verticalSpeed = 0;
			GameScene.instance.timer = 0;
			GameScene.instance.tileX = (Camera.instance.viewWidth / 2) - 60;
			GameScene.instance.tileY = (Camera.instance.viewHeight / 2) - 60;
			GameScene.showLastedTitle(dstState);
			break;
		case STATE_WIPE: // 9
			unnamed.Actor.clearSlots();
			GameMap.instance.clear();

			GameMap.instance.state = 1;
			GameScene.instance.tileX = 0;
			GameScene.instance.tileY = -1;
			GameScene.instance.bubbleText = null;
			break;
		case STATE_LOADING:  // 19
			GameScene.instance.finished = false;
			GameMap.instance.state = 1;
			GameScene.instance.tileY = 0;

			GameScene.loadLoadingImages();
			GameScene.instance.verticalSpeed = 4;
			try {
				if (SaveManager.maxLevel < 15)
					SaveManager.loadRecords();
			} catch (Exception e) {
				SaveManager.continues = 0;
			}
			break;
		case STATE_INTRO:  // 20
			GameScene.instance.bubbleText = null;
			GameScene.instance.pendingLine = null;
			GameScene.instance.timer = 0;
			GameScene.instance.tileX = 0;
			unnamed.Actor.mode = 2;
			GameMap.instance.state = 0;
			break;
		case 21:
			unnamed.Actor.mode = 2;
			GameMap.instance.state = 1;
			GameScene.instance.tileY = 0;
			break;
		case STATE_START:  // 7
			GameMap.instance.state = 0;
			unnamed.Actor.pendingTarget = null;
			break;
		case STATE_PASS:  // 17
			GameScene.instance.bubbleText = null;
			unnamed.Actor.mode = 2;
			GameMap.instance.state = 0;
			GameScene.instance.speakerIndex = 0;
			GameScene.instance.dialogIndex = 0;
			GameScene.instance.tileY = 0;
			GameScene.instance.pageIndex = 0;
			break;
		case STATE_LOAD:  // 2
			GameScene.instance.bubbleText = null;
			GameScene.instance.pendingLine = null;
			GameMap.instance.state = 1;
			unnamed.Actor.mode = 2;
			GameScene.instance.timer = 0;
			break;
		case STATE_REAL:  // 5
			Chanwu.instance.displayable.graphics.setClip(0, 0, Camera.instance.viewWidth, Camera.instance.viewHeight - 32);
			unnamed.Sprites.release();
			GameMap.instance.state = 1;
			GameScene.instance.resetSelection();
			GameScene.instance.timer = 0;
			break;
		case STATE_DELAY: // 8
			// Actor and tile images load only once; exitState resets the flag when leaving play
			// for any state other than this one.
			if (tilesLoaded == false) {
				Actor.loadImages();
				GameMap.instance.loadTileImage("/tileres.png"); // 16*16
				tilesLoaded = true;
			}
			Camera.setMode(Camera.MODE_FOLLOW_HERO);
			GameScene.instance.bubbleText = null;
			GameScene.instance.pendingLine = null;
			GameScene.instance.finished = false;
			GameScene.instance.clearTarget();
			unnamed.Actor.clearSlots();
			unnamed.Effects.clearAll();
			unnamed.Effects.reset();
			unnamed.Effects.init();

			GameMap.instance.clear();
			unnamed.Actor.clearSlots();
			unnamed.Actor.resetCounters();
			// Stage resources load before the map. A failed map load is only printed, and the
			// state still advances with whatever tiles are present.
			GameScene.instance.loadStageResources(level);
			GameScene.instance.tileX = -200;
			GameScene.instance.verticalSpeed = Camera.instance.viewWidth;
			GameScene.instance.timer = 0;
			if (!GameMap.instance.loadMap(level))
				System.out.println("读取地图失败！");
			// The script logic is reset for the level after the map is loaded.
			SaveManager.logic.reset(level);
			unnamed.Actor.mode = 2;
			GameMap.instance.state = 1;
			unnamed.Music.play("battle.mid");
			System.gc();
			break;
		case STATE_NEXT:  // 4
			unnamed.Music.play("score.mid");
			// Finishing a level at or past the highest unlocked one unlocks the next; for example,
			// level 3 with maxLevel 3 gives 4. saveRecords then clamps the value to 15.
			if (level >= maxLevel)
				maxLevel = level + 1;
			try {
				// Save failures are ignored, so the battle report still shows.
				SaveManager.saveRecords(true);
			} catch (Exception e) {
			}
			GameMap.instance.state = 1;
			GameScene.instance.loadBattleReport();
			GameScene.instance.timer = 0;
			break;
		case STATE_REAL_MAP: // 35
			if (tilesLoaded == false) {
				Actor.loadImages();
				GameMap.instance.loadTileImage("/tileres.png"); // 16*16
				tilesLoaded = true;
			}
			Camera.setMode(Camera.MODE_FOLLOW_HERO);
			GameScene.instance.bubbleText = null;
			GameScene.instance.pendingLine = null;
			unnamed.Actor.clearSlots();
			unnamed.Effects.clearAll();
			unnamed.Effects.reset();

			GameMap.instance.clear();
			unnamed.Actor.clearSlots();
			GameScene.instance.tileX = -200;
			GameScene.instance.verticalSpeed = Camera.instance.viewWidth;
			GameScene.instance.timer = 0;
			unnamed.Actor.mode = 2;
			GameMap.instance.state = 1;

			try {
				// On a failed restore the menu is entered and the method returns early, skipping
				// the final assignment because the nested changeState already set state.
				if (!loadSnapshot()) {
					System.out.println("即时存档错误！");
					changeState(SaveManager.STATE_MENU);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			GameScene.instance.loadStageResources(level);
			GameScene.instance.loadFrameImage();
			// loadSnapshot has already switched to STATE_GAME on success, and this keeps that as
			// the final state.
			newState = STATE_GAME;
			unnamed.Music.play("battle.mid");
			System.gc();
			break;
			
		case STATE_CHAPTHER:
			unnamed.Music.play("dialog.mid");
			GameMap.instance.state = 1;
			GameScene.instance.loadChapterScene(level);
			GameScene.instance.speakerIndex = 0;
			GameScene.instance.dialogIndex = 0;
			GameScene.instance.tileX = Camera.instance.viewWidth / 2;
			GameScene.instance.timer = 0;
			GameScene.instance.pageIndex = 0;
			break;
		case 32:	
			GameScene.loadCurrentDialog();
			GameScene.beginSend();
			GameMap.instance.state = 1;
			unnamed.Actor.mode = 2;
			break;

		case STATE_CG2:
			GameScene.instance.tileY = -48;
			GameScene.instance.finished = false;
			GameScene.startEndingDialog();
			break;

		case STATE_CG:
			GameScene.instance.finished = false;
			unnamed.Actor.mode = 2;
			GameMap.instance.state = 1;
			GameScene.instance.tileY = 0;
			GameScene.startStoryDialog();
			break;

		case 23:
			GameScene.instance.finished = false;
			// state still holds the state being left here, because it is only overwritten after
			// the switch.
			lastState = state; // 记住返回的状态
			unnamed.Actor.mode = 2;
			GameMap.instance.state = 1;
			GameScene.instance.tileY = 0;
			GameScene.startIntroDialog();
			break;
		}
		state = (byte) newState;
	}

	public static void exitState(byte dstState, int dstcolor) { // 退出当前状态
		switch (state) { // 状态
		case STATE_MENU: // 0
			GameScene.releaseMenuImages();
			break;

		case STATE_GAME:
		case STATE_REAL: // 5
		case STATE_LOAD: // 2
		case STATE_INTRO:
		case 21:
			// Leaving play for the delay state keeps the tile and actor images, since that state
			// would otherwise reload them; any other target releases them and clears tilesLoaded.
			if (dstState != STATE_DELAY) {
				if (tilesLoaded == true) {
					unnamed.Effects.clearAll();
					unnamed.Effects.reset();
					Actor.unloadImages();
					GameMap.instance.releaseTileImage();
					tilesLoaded = false;
				}
			}
			GameScene.instance.releaseStageImages();
			break;
			
		case STATE_CHAPTHER:
			GameScene.instance.releaseAll();
			break;
		case STATE_LASTED2: // 16
			GameScene.releaseDialogImage();
			break;
		case 23:
			GameScene.clearDialog();
			break;
		case STATE_LOADING:
			GameScene.releaseLoadingImages();
			break;
		case STATE_NEXT: // 4
			GameScene.releaseLoadImage();
			break;
		}

		// 退出
		unnamed.Actor.clearSlots();
		GameMap.instance.clear();
		unnamed.Effects.clearAll();
		unnamed.Effects.reset();
		// The colour argument becomes the scene background before the wipe state starts.
		GameScene.bgColor = dstcolor;
		changeState(STATE_WIPE); // 快速切换
		// Written after changeState so the wipe setup cannot replace the requested destination.
		lastState = dstState;
		System.gc();
	}

	public static void saveSnapshot() throws Exception {
		String rmsName = "HanwuRealStore";
		try {
			// The store is deleted and recreated so the new snapshot is its first record, which
			// loadSnapshot reads as id 1.
			RecordStore.deleteRecordStore(rmsName);
		} catch (Exception e) {
			System.out.println("删除记录集失败！" + e);
		}
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(rmsName, true);
		} catch (Exception e) {
			System.out.println("记录打开失败！" + e);
			return;
		}

		ByteArrayOutputStream bytesOut = new java.io.ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesOut);
		try {

			// int-1+byte-1+int-1
			out.writeInt(level);
			out.writeByte(state);
			out.writeInt(coins);

			// 游戏单位 + 游戏动画 + 脚本剧情事件 + 相机位置 + 地面装饰
			unnamed.Actor.saveState(out);
			unnamed.Effects.save(out);

			logic.writeState(out);
			out.writeInt(Camera.instance.offsetX);
			out.writeInt(Camera.instance.offsetY);
			out.write(GameMap.instance.tiles);
			out.write("[real_end]".getBytes()); // 结束标记

			out.flush();
		} catch (Exception e) {

		}
		// The buffer is stored even if writing stopped early; a missing end marker then makes
		// loadSnapshot reject it.
		byte[] data = bytesOut.toByteArray();

		try {
			recordStore.addRecord(data, 0, data.length);
			out.close();
			bytesOut.close();
		} finally {
			recordStore.closeRecordStore();
		}
	}

	// //////////////////////////////////////////////////////////////
	// 读取游戏存档状态
	private static boolean loadSnapshot() throws Exception {
		RecordStore recordStore;
		String rmsName = "HanwuRealStore";
		ByteArrayInputStream bytesIn;
		DataInputStream in;
		try {
			recordStore = RecordStore.openRecordStore(rmsName, false);
			bytesIn = new ByteArrayInputStream(recordStore.getRecord(1));// 1是因为之前添加了一条记录,其ID将为1
			in = new java.io.DataInputStream(bytesIn);
		} catch (Exception e) {
			System.out.println("记录打开失败!");
			return false;
		}

		try {
			// The map load and logic reset sit between the state byte and the coins so that the
			// saved actors, camera and tiles read afterwards overwrite the fresh level.
			level = in.readInt();
			SaveManager.state = in.readByte();
									
			if (!GameMap.instance.loadMap(level))
				System.out.println("读取地图失败！");
			logic.reset(level);
			coins = in.readInt();
			unnamed.Actor.clearSlots();

			unnamed.Effects.clearAll();
			unnamed.Effects.reset();
			unnamed.Actor.resetCounters();
			Actor.loadState(in);
			unnamed.Effects.load(in);
			logic.readState(in);
			Camera.instance.offsetX = in.readInt();
			Camera.instance.offsetY = in.readInt();
			// Overwrites the tiles from loadMap with the saved ones; the array length sets how
			// many bytes are read.
			in.read(GameMap.instance.tiles);
			// 读取文件结束标记
			byte[] str = new byte[16];
			// Only 10 bytes of the 16-byte buffer are used, matching the marker's length.
			in.read(str, 0, 10);
			String s = new String(str, 0, 10);
			if (!s.equals("[real_end]")) {
				System.out.println("即时数据读取错误！" + "[real_end]");
				return false; // 错误
			}
			System.out.println("即时存档读取成功！");
			// Entering STATE_GAME sets the clip, redraw and actor mode; map state is then forced
			// back to 0.
			changeState(SaveManager.STATE_GAME);
			GameMap.instance.state = 0;	

		} catch (Exception e) {
			// A read failure shows a warning alert on the display and reports failure to the
			// caller.
			Alert alert = new Alert("警告", "及时存档出错了: CGameCourse" + e.toString(), null, AlertType.WARNING);
			Display.getDisplay(Chanwu.instance).setCurrent(alert);
			return false;
		} finally {
			in.close();
			bytesIn.close();
			recordStore.closeRecordStore();
		}
		return true;
	}

	// //////////////////////////////////////////////////////////////////
	public static void saveRecords(boolean addKillBonus) throws Exception {
		int i;
		ByteArrayOutputStream bytesOut;
		DataOutputStream out;
		RecordStore recordStore;
		String rmsName = "HanwuStore";

		// 删除已存在的记录
		try {
			// Same single-record scheme as the snapshot: delete, recreate and add, so loadRecords
			// finds the data at id 1.
			RecordStore.deleteRecordStore(rmsName);
		} catch (Exception e) {
			System.out.println("删除记录集失败！" + e);
		}
		recordStore = RecordStore.openRecordStore(rmsName, true);

		bytesOut = new java.io.ByteArrayOutputStream();
		out = new DataOutputStream(bytesOut);
		try {
			// Clamped to 0..15 before writing, so a stored value never exceeds 15.
			if (maxLevel < 0)
				maxLevel = 0;
			else if (maxLevel > 15)
				maxLevel = 15;
			out.writeInt(maxLevel); // 表示可玩的最高关+1

			// Level 0 stores no score. With kill bonus, score 500, 3 enemy planes, 1 enemy ship
			// and 1 own plane lost gives 500+300+200-100 = 900.
			if (level > 0) {
				if (addKillBonus)
					levelScores[level] = (score + unnamed.Actor.destroyedEnemyPlaneCount * 100
							+ unnamed.Actor.destroyedEnemyShipCount * 200 - unnamed.Actor.destroyedOwnPlaneCount * 100 - unnamed.Actor.destroyedOwnShipCount * 200);
				else
					levelScores[level] = score;
			}
			// The record is 18 ints: maxLevel, 15 scores, bonus, continues and difficulty.
			for (i = 0; i < 15; i++)
				out.writeInt(levelScores[i]); // 15个int,每个int为一关的积分

			out.writeInt(bonus); // int
			out.writeInt(continues);
			out.writeInt(difficulty);

		} catch (Exception e) {}

		out.flush();
		byte[] data = bytesOut.toByteArray();
		int id = recordStore.addRecord(data, 0, data.length);
		System.out.println("添加了一个新记录:" + id + " level" + data);

		out.close();
		bytesOut.close();
		recordStore.closeRecordStore();
	}

	// //////////////////////////////////////////////////////////////////
	private static void loadRecords() throws Exception {
		String rmsName = "HanwuStore";
		ByteArrayInputStream bytesIn;
		DataInputStream in;
		RecordStore recordStore = null;

		try {
			// A missing store gives defaults of continues 0 and difficulty 10 with no exception.
			recordStore = RecordStore.openRecordStore(rmsName, false);
		} catch (Exception e) {
			System.out.println("记录打开失败!");
			System.out.println("游戏存档不存在！");
			continues = 0;
			difficulty = 10;
			return;
		}

		// Errors from getRecord are not caught here and reach the caller, whose catch resets
		// continues.
		bytesIn = new java.io.ByteArrayInputStream(recordStore.getRecord(1));

		in = new java.io.DataInputStream(bytesIn);

		try {
			maxLevel = in.readInt();
			if (maxLevel < 0)
				maxLevel = 0;
			else if (maxLevel > 15)
				maxLevel = 15;
			for (int i = 0; i < 15; i++)
				levelScores[i] = in.readInt();
			// The score shown is the one for the level before the highest unlocked one. A maxLevel
			// of 0 makes the index -1 throw, which the catch below handles with bonus left unread.
			score = levelScores[maxLevel - 1];

			bonus = in.readInt();
			continues = in.readInt();
			difficulty = in.readInt();	
            
		} catch (Exception e) {
			// A damaged record sets difficulty 0, unlike the missing-store default of 10.
			continues = 0;
			difficulty = 0;
		} finally {
			in.close();
			bytesIn.close();
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		}
		
		// Until the game is completed (continues 2), at most two levels stay open; for example, a
		// stored 7 with continues 1 becomes 2.
		if (continues < 2 && maxLevel > 2) {
			maxLevel = 2;
		}	
		
		System.out.println("读取了记录:level" + maxLevel);
	}

	/**
	 * Wipes progress to one unlocked level with zero scores and writes it at once. With level 0
	 * and no kill bonus, no score slot is recomputed.
	 */
	public static void resetAll() {
		maxLevel = 1;
		levelScores = null;
		levelScores = new int[16];
		score = 0;
		bonus = 0;
		level = 0;
		try {
			SaveManager.saveRecords(false);
		} catch (Exception e) {
			System.out.println("原始记录存储失败");
			e.printStackTrace();
		}
	}
}
