/*
 * Keeps every plane, ship and land unit in three fixed 64-slot static arrays, where a unit's
 * slotIndex is its array index, and drives them as a group each frame. spawn and create build the
 * subclass chosen by typeCode, where the high nibble (typeCode >> 12) gives the category and the
 * side. updateUnits hands the pending selection over, ticks live units and frees units in state 5
 * while keeping the static counters in step. saveState and loadState write and read the same byte
 * layout, so the two must change together. The quantize and turnStep helpers work in a 16-step
 * direction space.
 */
package unnamed;

import game.Chanwu;
import game.GameScene;
import game.PathFinder;
import game.SaveManager;
import game.Camera;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 实体游戏对象
 */
public class Actor {

	/** 飞机 */
	public static Actor[] planes = new Actor[64];
	/** 战舰 */
	public static Actor[] ships = new Actor[64];
	/** 地面设施 */
	public static Actor[] lands = new Actor[64];

	/**
	 * Sprite sheets chosen in draw by the type nibble. loadImages fills them, and unloadImages and
	 * releaseResources set them back to null.
	 */
	private static Image objectAImage = null;
	private static Image objectBHImage = null;
	private static Image planeImage = null;
	public static Image landImage = null;
	
	/**
	 * Eight slots, but loadImages and unloadImages only touch indices 0 to 5.
	 */
	public static Image[] cursorImages = new Image[8];

	public static int mode = 1; // 为 1 时更新全部单位

	/**
	 * spawn increments these counters, updateUnits decrements them when it frees a slot, and save
	 * and load copy them as raw values. create never touches them, so a caller of create owns the
	 * counts.
	 */
	public static int ownPlaneCount = 0; // 我方飞机数量
	public static int enemyPlaneCount = 0; // 敌方飞机数量
	public static int ownShipCount = 0; // 我方战舰数量
	public static int enemyShipCount = 0; // 敌方战舰数量
	public static int ownLandCount = 0; // 我方地面设施数量
	public static int enemyLandCount = 0; // 敌方地面设施数量
	public static int totalCount = 0; // 总数

	/**
	 * Changed only for type 8195, in spawn, uncount (through spawn and UnitPool.compact) and updateUnits, and otherwise only saved and loaded.
	 */
	static int transportCount = 0; // 类型 8195 的战舰数量
	public static int carrierCount = 0; // 类型 24579 的战舰数量

	/**
	 * In this file these two are only written by saveState and read by loadState.
	 */
	public static int spawnCountN = 0;
	public static int spawnCountO = 0;

	/** 是否隐藏 */
	public boolean hidden = false;

	/** 随机偏移量，重置计数器时取 0-27 */
	public static int randomOffset = 0;

	/** 被消灭的我方战舰数量 */
	public static int destroyedOwnShipCount = 0;

	/** 被消灭的敌方战舰数量 */
	public static int destroyedEnemyShipCount = 0;

	/** 被消灭的我方飞机数量 */
	public static int destroyedOwnPlaneCount = 0;

	/** 被消灭的敌方飞机数量 */
	public static int destroyedEnemyPlaneCount = 0;

	/** 工程船修复废墟的次数 */
	public static int repairCount = 0;

	static Scratch scratchA = new Scratch();

	static Scratch scratchB = new Scratch();

	/** 当前选中的单位 */
	public static Actor activeTarget = null;
	
	/** 待选中的单位，下一次更新时生效 */
	public static Actor pendingTarget = null;

	/** 旗舰引用 */
	public static Spawner flagship = null;

	/**
	 * These cursors persist between cyclePlane and cycleShip calls. resetCounters sets both back
	 * to 0.
	 */
	private static int shipCursor = 0, planeCursor = 0;
	
	/** -cos 值表，16 个方向，每步 22.5 度，与 sinTable 配合使用 */
	public final static float negCosTable[] =
	{	
		-1,
		-0.923f,
		-0.707f,
		-0.382f,

		0,
		0.382f,
		0.707f,
		0.923f,

		1,
		0.923f,
		0.707f,
		0.382f,

		0,
		-0.382f,
		-0.707f,
		-0.923f
	};

	/** sin 值表，16 个方向，每步 22.5 度 */
	public final static float sinTable[] =
	{ 	
		0,
		0.382f,
		0.707f,
		0.923f,

		1,
		0.923f,
		0.707f,
		0.382f,

		0,
		-0.382f,
		-0.707f,
		-0.923f,

		-1,
		-0.923f,
		-0.707f,
		-0.382f
	};

	private static byte damageLevel = 1;

	public static void setDifficulty(int level) {
		damageLevel = (byte) level;
	}

	/**
	 * 标记为已结束，参数不使用
	 */
	public static void finish(boolean value) {
		finished = true;
	}

	/**
	 * releaseResources sets finished and cleared back to false.
	 */
	public static boolean finished = false;
	public static boolean cleared = false;

	/** 写入所有单位共有的字段 */
	private static void writeCommonFields(Actor actor, DataOutputStream stream) {
		// Writes the shared record. readUnit reads the same fields in the same order, and the two
		// rect points appear only when hasRect is true. Any exception is printed and swallowed, so
		// saveState carries on with the rest of the stream.
		try {
			stream.writeShort(actor.typeCode);
			stream.writeFloat(actor.posX);
			stream.writeFloat(actor.posY);
			stream.writeFloat(actor.facing);
			stream.writeInt(actor.slotIndex);
			stream.writeByte(actor.state);
			stream.writeFloat(actor.health);
			stream.writeFloat(actor.targetX);
			stream.writeFloat(actor.targetY);
			stream.writeFloat(actor.velocityX);
			stream.writeFloat(actor.velocityY);
			stream.writeFloat(actor.moveSpeed);
			stream.writeInt(actor.score);
			stream.writeInt(actor.kills);
			stream.writeBoolean(actor.retreating);
			stream.writeBoolean(actor.hidden);
			stream.writeBoolean(actor.hasRect);
			if (actor.hasRect) {
				stream.writeInt(actor.rectA.x);
				stream.writeInt(actor.rectA.y);
				stream.writeInt(actor.rectB.x);
				stream.writeInt(actor.rectB.y);
			}
			stream.writeInt(actor.lifeTimer);

		} catch (Exception e) {
			System.out.println("普通数据出错！");
		}
	}

	/** 序列化并保存对象属性相关信息 */
	public static void saveState(DataOutputStream stream) {
		// Layout: 16 counter ints, then the "[s_plane]" marker and plane records, then "[s_ship]"
		// and ship records, then "[s_land]" with an explicit land count followed by the land
		// records. All planes are cast to Turret, all ships to CombatUnit and all lands to Hunter.
		try {
			// 声明临时变量
			CombatUnit ship = null;
			Turret plane = null;
			Hunter land = null;
			Spawner spawner = null;

			// 写入第一部分，各种计数器
			stream.writeInt(mode);
			stream.writeInt(ownPlaneCount);
			stream.writeInt(enemyPlaneCount);
			stream.writeInt(ownShipCount);
			stream.writeInt(enemyShipCount);
			stream.writeInt(ownLandCount);
			stream.writeInt(enemyLandCount);
			stream.writeInt(totalCount);
			stream.writeInt(transportCount);
			stream.writeInt(carrierCount);
			stream.writeInt(spawnCountN);
			stream.writeInt(spawnCountO);
			stream.writeInt(destroyedOwnShipCount);
			stream.writeInt(destroyedEnemyShipCount);
			stream.writeInt(destroyedOwnPlaneCount);
			stream.writeInt(destroyedEnemyPlaneCount);

			// 写入第二部分
			stream.write("[s_plane]".getBytes()); // 写入校验点一
			// 写入 planes 数据
			int count = ownPlaneCount + enemyPlaneCount;
			for (int i = 0; i < planes.length; i++) {
				if (planes[i] != null) {
					plane =  (Turret) planes[i]; // 强制转型
					// 保存普通信息
					writeCommonFields(plane, stream);
					// 核心数据
					stream.writeFloat(plane.accel);
					stream.writeFloat(plane.aimAngle);
					stream.writeInt(plane.idleTicks);
					stream.writeBoolean(plane.hasTarget);
					stream.writeFloat(plane.offsetDist);
					stream.writeInt(plane.moveX);
					stream.writeInt(plane.moveY);
					stream.writeInt(plane.homeX);
					stream.writeInt(plane.homeY);
					stream.writeInt(plane.groupIndex);
					count--;
				}
			}
			// loadState reads exactly ownPlaneCount + enemyPlaneCount plane records. The
			// counters must therefore equal the number of non-null slots, or the ship marker will
			// not line up. A mismatch here is only printed.
			if (count != 0) {
				System.out.println("m_plane_A_count与实际数据不匹配");
			}

			// 写入第三部分
			// 写入 ships 数据
			stream.write("[s_ship]".getBytes()); // 写入校验点
			count = ownShipCount + enemyShipCount;
			for (int i = 0; i < ships.length; i++) {
				if (ships[i] != null) {
					// 保存普通信息
					ship = (CombatUnit) ships[i];
					writeCommonFields(ship, stream);
					// 核心数据
					stream.writeInt((int) ship.targetX);
					stream.writeInt((int) ship.targetY);
					stream.writeInt(ship.goalX);
					stream.writeInt(ship.goalY);
					// 写入衍生信息（子类对象）
					if (ship.typeCode == 8200
							|| ship.typeCode == 24584) {
						spawner = (Spawner) ship;
						// Saving has a side effect: recount is called on each carrier type
						// before its data is written.
						spawner.recount();
						stream.writeInt(spawner.strongCount);
						stream.writeInt(spawner.weakCount);
						stream.writeInt(spawner.weakReady);
						stream.writeInt(spawner.strongReady);
						// 写入舰载飞机
						for (int j = 0; j < spawner.slots.length; j++) {
							Turret slotUnit =  spawner.slots[j];
							if (slotUnit != null) {
								stream.writeShort(slotUnit.typeCode);
								stream.writeFloat(slotUnit.health);
								stream.writeByte(slotUnit.state);
							}
						}
					}
					count--;
				}
			}
			if (count != 0) {
				System.out.println("m_ship_A_count与实际数据不匹配");
			}

			// 写入第四部分
			// 写入 lands 数据
			stream.write("[s_land]".getBytes()); // 写入校验点
			// Unlike planes and ships, the land count is counted from the slots and written out,
			// so the land counters are not needed to read this section back.
			count = 0;
			for (int i = 0; i < lands.length; i++) {
				if (lands[i] != null) {
					count++;
				}
			}
			stream.writeInt(count);

			for (int i = 0; i < lands.length; i++) {
				if (lands[i] != null) {
					land = (Hunter) lands[i];
					// 写入通用信息，包括坐标等数据。
					writeCommonFields(land, stream);

					if (land.typeCode == 12291
							|| land.typeCode == 28675) {
						// This lifeTimer is written again after the common record, and readUnit
						// reads both copies.
						stream.writeInt(land.lifeTimer);
						stream.writeByte(((Barracks) land).rallyMode);
						if (((Barracks) land).rallyTarget != null) {
							// The rally target is stored as its plane slotIndex, with -1 meaning
							// none. readUnit turns it back into a reference into planes.
							stream.writeInt(((Barracks) land).rallyTarget.slotIndex);
						} else {
							stream.writeInt(-1);
						}
					}
					// 计数-1
					count--;
				}
			}
			if (count != 0) {
				System.out.println("m_land_A_count与实际数据不匹配");
			}
		} catch (Exception e) {
			System.out.println("数据记录出错！ " + e);
		}
	}

	/** 读取一个单位并创建到其原槽位 */
	private static Actor readUnit(DataInputStream stream) {
		// Rebuilds one unit from a record. The fifth value is the saved slotIndex, which is passed
		// to create so the unit returns to its old slot without touching counters. The type nibble
		// then picks which extra fields follow. On any exception it shows an alert and returns
		// whatever was built, possibly null.
		Actor unit = null;
		CombatUnit ship = null;
		Hunter land = null;
		Spawner spawner = null;
		Turret plane = null;

		try {
			// 位置
			short type = stream.readShort();
			float x = stream.readFloat();
			float y = stream.readFloat();
			float facing = stream.readFloat();
			int slotIndex = stream.readInt();
			// 存入数组
			unit = Actor.create(type, x, y, facing, slotIndex);
			// 一些普通属性
			unit.state = stream.readByte();
			unit.health = stream.readFloat();
			unit.targetX = stream.readFloat();
			unit.targetY = stream.readFloat();
			unit.velocityX = stream.readFloat();
			unit.velocityY = stream.readFloat();
			unit.moveSpeed = stream.readFloat();
			unit.score = stream.readInt();
			unit.kills = stream.readInt();
			unit.retreating = stream.readBoolean();
			unit.hidden = stream.readBoolean();
			unit.hasRect = stream.readBoolean();
			if (unit.hasRect) {
				unit.rectA.x = stream.readInt();
				unit.rectA.y = stream.readInt();
				unit.rectB.x = stream.readInt();
				unit.rectB.y = stream.readInt();
			}
			unit.lifeTimer = stream.readInt();

			// 核心控制数据
			switch (unit.typeCode >> 12) {
			case 1:
			case 5:
				// 飞机的数据读取
				plane = (Turret) unit;
				// 核心数据
				plane.accel = stream.readFloat();
				plane.aimAngle = stream.readFloat();
				plane.idleTicks = stream.readInt();
				plane.hasTarget = stream.readBoolean();
				plane.offsetDist = stream.readFloat();
				plane.moveX = stream.readInt();
				plane.moveY = stream.readInt();
				plane.homeX = stream.readInt();
				plane.homeY = stream.readInt();
				plane.groupIndex = stream.readInt();
				// 只保留状态 1、3、19，其余改为 2
				switch (plane.state) {
				case 1:
				case 3:
				case 19:
					break;
				default:
					plane.state = 2;
					break;
				}
				break;
			case 2:
			case 6:
				// 战舰的数据读取
				ship = (CombatUnit) unit;
				// 核心数据
				ship.targetX = stream.readInt();
				ship.targetY = stream.readInt();
				ship.goalX = stream.readInt();
				ship.goalY = stream.readInt();
				// 读取衍生信息（子类对象）
				if (ship.typeCode == 8200) {
					flagship = (Spawner) ship;
				}
				if (ship.typeCode == 8200
						|| ship.typeCode == 24584) {
					spawner = (Spawner) ship;

					// The counts and slots are cleared first so the entries read below land in a
					// fresh array.
					spawner.strongCount = 0;
					spawner.strongReady = 0;
					spawner.weakCount = 0;
					spawner.weakReady = 0;
					for (int j = 0; j < spawner.slots.length; j++) {
						spawner.slots[j] = null;
					}

					spawner.strongCount = stream.readInt();
					spawner.weakCount = stream.readInt();
					spawner.weakReady = stream.readInt();
					spawner.strongReady = stream.readInt();

					int fighters = spawner.strongCount + spawner.weakCount;
					// 读取舰载飞机
					for (int k = 0; k < fighters; k++) {
						short planeType = stream.readShort();
						float planeHealth = stream.readFloat();
						byte planeState = stream.readByte();
						// 放入第一个空槽位
						for (int i = 0; i < spawner.slots.length; i++) {
							if (spawner.slots[i] == null) {
								spawner.slots[i] = new Turret(planeType, 0, 0, 0);
								spawner.slots[i].health = planeHealth;
								spawner.slots[i].state = planeState;
								spawner.slots[i].groupIndex = spawner.slotIndex;
								break;
							}
						}
					}
				}

				// 按状态恢复移动
				switch (ship.state) {
				case 1:
					ship.attack(ship.goalX, ship.goalY, false);
					break;
				case 3:
				case 19:
					ship.attack(ship.goalX, ship.goalY, true);
					break;
				default:
					ship.state = 2;
					break;
				}
				break;
			case 3:
			case 7:
				// 地面设施 Land 的读取处理
				land = (Hunter) unit;

				if (land.typeCode == 12291
						|| land.typeCode == 28675) {
					// Planes are read before lands, so planes[targetIndex] is already filled when
					// the rally link and the plane's parent are set.
					land.lifeTimer = stream.readInt();
					((Barracks) land).rallyMode = stream.readByte();
					int targetIndex = stream.readInt();
					if (targetIndex != -1) {
						((Barracks) land).rallyTarget = (Turret) planes[targetIndex];
						((Turret) planes[targetIndex]).parent = land;
					}
				}
				// Every loaded land unit restarts in state 2 whatever state was saved.
				land.state = 2;
				break;
			}
		} catch (Exception e) {
			Alert alert = new Alert("警告",
					"出错了: load_a_object_realtime" + e.toString(), null,
					AlertType.WARNING);
			Display.getDisplay(Chanwu.instance).setCurrent(alert);
		}
		return unit;
	}

	/** 读取战斗数据 */
	public static void loadState(DataInputStream stream) {

		// Holds the section markers. The plane marker is 9 bytes and the ship and land markers are
		// 8 bytes each.
		byte[] tagBuffer = new byte[16];
		try {
			// -- 第一级数量缓存
			mode = stream.readInt();
			ownPlaneCount = stream.readInt();
			enemyPlaneCount = stream.readInt();
			ownShipCount = stream.readInt();
			enemyShipCount = stream.readInt();
			ownLandCount = stream.readInt();
			enemyLandCount = stream.readInt();
			totalCount = stream.readInt();
			transportCount = stream.readInt();
			carrierCount = stream.readInt();
			spawnCountN = stream.readInt();
			spawnCountO = stream.readInt();
			destroyedOwnShipCount = stream.readInt();
			destroyedEnemyShipCount = stream.readInt();
			destroyedOwnPlaneCount = stream.readInt();
			destroyedEnemyPlaneCount = stream.readInt();

			// 准备读取 Plane 相关数据
			stream.read(tagBuffer, 0, 9);
			tagBuffer[9] = 0;

			if (new String(tagBuffer, 0, 9).equals("[s_plane]")) {
				int planeCount = ownPlaneCount + enemyPlaneCount;
				for (int i = 0; i < planeCount; i++) {
					readUnit(stream);
				}
			} else {
				System.out.println("飞机即时数据读取错误！[s_plane]");
				// On a mismatched marker loading stops here, with the counters already replaced
				// and earlier sections already placed.
				return;
			}
			// 准备读取 Ship 相关数据
			stream.read(tagBuffer, 0, 8);
			if (new String(tagBuffer, 0, 8).equals("[s_ship]")) {
				int shipCount = ownShipCount + enemyShipCount;
				for (int i = 0; i < shipCount; i++) {
					readUnit(stream);
				}
			} else {
				System.out.println("舰船的即时数据读取错误！");
				return;
			}
			// 准备读取 Land 相关数据
			stream.read(tagBuffer, 0, 8);
			if (new String(tagBuffer, 0, 8).equals("[s_land]")) {
				// The land count comes from the stream, not from ownLandCount or enemyLandCount.
				int landCount = stream.readInt();
				for (int i = 0; i < landCount; i++) {
					readUnit(stream);
				}
			} else {
				System.out.println("陆地单位的即时数据读取错误！");
				return;
			}

			// 恢复引用
			for (int i = 0; i < Actor.planes.length; i++) {
				Turret plane = (Turret) Actor.planes[i];
				if (plane != null) {
					if (plane.groupIndex != -1
							&& ships[plane.groupIndex] != null) {
						plane.parent = Actor.ships[plane.groupIndex];
					}
				}
			}

		} catch (Exception e) {
			Alert alert = new Alert("警告",
					"出错了: load_record_realtime" + e.toString(), null,
					AlertType.WARNING);
			Display.getDisplay(Chanwu.instance).setCurrent(alert);
		}
	}

	public int x = 0, y = 0, radius = 0;

	int dirX = 0, dirY = 0, dirZ = 0;

	Point rectA = new Point(), rectB = new Point();

	boolean hasRect = false;

	int tickCount = 0; // 计时器
	boolean isDirty = false;

	int frameSize = 0; // 帧的像素大小

	int animStart = 0;
	int frameX = 0, frameY = 0; // 图片切割参数
	int transform = 0;

	int hudOffset = 0, hudCount = 0, hudTimer = 0, hudMark = 0;

	int drawOffsetX = 0, drawOffsetY = 0; // 绘制偏移量

	int boundsOffsetX = 0, boundsOffsetY = 0;

	int fxCount = 0; // 附加特效数量，大于 0 绘制第一个，等于 2 时再绘制第二个

	int fxSrcX = 0, fxSrcY = 0; // 第一个特效的图像来源
	int fxOffsetX = 0, fxOffsetY = 0; // 第一个特效的绘制偏移
	int fxFrame = 0; // 第一个特效的变换

	int fx2SrcX = 0, fx2SrcY = 0; // 第二个特效的图像来源
	int fx2OffsetX = 0, fx2OffsetY = 0; // 第二个特效的绘制偏移
	int fx2Frame = 0; // 第二个特效的变换

	public Actor linkedActor;

	int spawnLimit = 10000;

	int reserve = 0;

	int reserveCount = 0;

	public int groupId;

	/** 单位速度向量 X */
	float velocityX = 0;
	/** 单位速度向量 Y */
	float velocityY = 0;
	/** 移动速度 */
	float moveSpeed = 3;
	/** 最大移动速度 */
	float maxSpeed = 3;
	/** 转向量 */
	float turnRate = 1;

	/** 实体血量 */
	public float health = 100;

	/** 阵营：0-我方（类型高位不大于 4），1-敌方 */
	public byte side = 0;

	/** 计时值，每次心跳减一，不低于 0 */
	int lifeTimer;

	/** 状态控制器 */
	public byte state = 2;

	/** 上一个状态 */
	byte prevState = 2;

	byte stance = 0;

	/** 用于区分不同的单位类型 */
	public short typeCode;

	/** 单位在所属数组中的索引 */
	public int slotIndex;

	/** 实体坐标 X */
	public float posX = 0;
	/** 实体坐标 Y */
	public float posY = 0;

	/** 朝向：16 个方向之一，作 sinTable/negCosTable 的下标 */
	public float facing = 0;

	/** 目标点坐标 */
	public float targetX = 0, targetY = 0;

	/** 对象属性 */
	public int score = 0;

	/** 对象击杀数 */
	public int kills;

	/** 正在返航 */
	public boolean retreating = false;

	/** 对象构造 */
	public Actor(short typeCode, float x, float y, float facing) {
		// 保存
		this.typeCode = typeCode;
		// 根据类型高位确定阵营
		if (this.typeCode >> 12 <= 4) {
			// Example: 8200 >> 12 is 2, giving side 0, while 24584 >> 12 is 6, giving side 1. The
			// constructor then staggers tickCount randomly over 0-999 and sends event 4. That
			// event fires before any subclass constructor body runs and before create or spawn
			// sets slotIndex.
			side = 0;
		} else {
			side = 1;
		}

		// 坐标
		this.posX = x;
		this.posY = y;
		this.facing = facing;

		// 敌方单位（类型 24579 除外）以当前位置为目标点
		if (side == 1 && this.typeCode != 24579) {
			// Enemy units other than type 24579 start with their target set to their own position,
			// so they have no pending movement.
			targetX = posX;
			targetY = posY;
		}

		// 随机初始值，错开各单位的计时
		tickCount = PathFinder.random.nextInt(1000);

		// 发送对象建立完毕通知
		Actor.sendEvent((short) 4, this);
	}

	public boolean setState(byte state) {
		this.state = state;
		return true;
	}

	/**
	 * 设置显示对象需要显示的 x，y 图片偏移
	 */
	public boolean setOffset(int x, int y) {
		// x and y are the top-left of this unit's frame on its sprite sheet. setHidden derives
		// frameY from y.
		this.x = x;
		this.y = y;
		return true;
	}

	/**
	 * 心跳定时器回调
	 */
	public void tick() {
		// After Integer.MAX_VALUE the increment wraps negative, and the count restarts at 0.
		tickCount++;
		if (tickCount < 0) { // 溢出归零
			tickCount = 0;
		}

		// lifeTimer counts down once per tick and stays at 0 once it gets there.
		lifeTimer--;
		if (lifeTimer < 0) {
			lifeTimer = 0;
		}
	}

	/**
	 * 瞬移到目标
	 */
	public final void setLocation(float x, float y) {
		// Teleports without pathing and goes through setState, so any override sees the switch to
		// state 2.
		posX = x;
		posY = y;
		setState((byte) 2);
	}

	public boolean attack(int tileX, int tileY, boolean routeOnly) {
		// The base version moves nothing and reports false. setRect and moveSelectionTo pass on
		// whatever the override returns.
		return false;
	}

	public final boolean setRect(int x1, int y1, int x2, int y2) {
		// The area is stored for saving (hasRect plus the two points), and the unit is sent toward
		// the first corner.
		rectA.x = x1;
		rectA.y = y1;
		rectB.x = x2;
		rectB.y = y2;
		hasRect = true;
		attack(x1, y1, false);
		return true;
	}

	/**
	 * 发送事件通知
	 */
	public static void sendEvent(short code, Actor unit) {
		// Codes raised in this class: 4 from the constructor, 2 when damage brings health to 0, 7
		// from returnAllPlanes and 8 from retreatAllShips.
		SaveManager.logic.onUnitEvent(code, unit);
	}

	/**
	 * 绘制图像
	 */
	public void draw(Graphics graphics) {
		// 游戏视角坐标
		int viewX = Camera.instance.offsetX;
		// Camera origin and size in world units. Screen position is world position minus origin.
		int viewY = Camera.instance.offsetY;
		int viewWidth = Camera.instance.viewWidth;
		int viewHeight = Camera.instance.viewHeight;

		Image objectImage = null;

		// 选择图片
		switch (this.typeCode >> 12) {
		// Types 3 and 7 get no image here, so this method draws nothing for land units.
		case 1:
		case 5:
			objectImage = planeImage;
			break;
		case 2:
			objectImage = objectAImage;
			break;
		case 6:
			objectImage = objectBHImage;
			break;
		}

		// Culling uses the radius as a margin. Example: with originX 100, viewWidth 240 and radius
		// 16, a unit at posX 350 is drawn because 350 - 16 < 340.
		if (objectImage != null
				&& (posX + radius) > viewX
				&& (posX - radius) < (viewX + viewWidth)
				&& (posY + radius) > viewY
				&& (posY - radius) < (viewY + viewHeight)) {
			// 绘制本体
			graphics.drawRegion(objectImage, frameX, frameY, frameSize, frameSize, Sprite.TRANS_NONE, (int) posX + drawOffsetX - viewX,	(int) posY + drawOffsetY - viewY, Graphics.TOP | Graphics.LEFT);

			// 绘制战舰的附加特效
			if ((typeCode & 0xF000) == 0x2000 || (typeCode & 0xf000) == 0x6000) {
				// Effect frames are 8x8 regions from the same sheet, drawn with fxFrame or
				// fx2Frame as the transform. Only ship nibbles 2 and 6 get them.
				if (fxCount > 0) {
					// 绘制一个特效
					graphics.drawRegion(objectImage, fxSrcX, fxSrcY, 8, 8, fxFrame, (int) posX + fxOffsetX - viewX, (int) posY + fxOffsetY - viewY, Graphics.TOP | Graphics.LEFT);
					// 绘制两个
					if (fxCount == 2) {
						graphics.drawRegion(objectImage, fx2SrcX, fx2SrcY, 8, 8, fx2Frame, (int) posX + fx2OffsetX - viewX, (int) posY + fx2OffsetY - viewY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	/** 粗类碰撞检测 */
	public boolean isNear(int x, int y, int range) {
		// Example: radius 24 and range 8 give a threshold of 12 + 8 = 20, so a distance of 19
		// counts as near.
		int distance = PathFinder.approxDistance((int) (x - posX), (int) (y - posY));
		if (distance < (radius >> 1) + range) {
			return true;
		}
		return false;
	}

	/** 挑拣判断 */
	public boolean contains(int x, int y) {
		// Like isNear with range 0: only distances under half the radius hit, for example under 12
		// for radius 24.
		int distance = PathFinder.approxDistance((int) (x - posX), (int) (y - posY));
		if (distance < (radius >> 1)) {
			return true;
		}
		return false;
	}

	/**
	 * 对象受到攻击
	 */
	public void damage(float amount, short source) {
		// 状态为 17 的战舰不再受到伤害
		if (this.state == 17	&& (this.typeCode >> 12 == 2 || this.typeCode >> 12 == 6)) {
			// A ship in state 17 ignores damage completely and also skips the redraw check below.
			return;
		}
		// A unit already in state 5 loses no more health and is not counted twice, but the
		// selection redraw still runs.
		if (this.state != 5) {
			if (Actor.damageLevel == 1 && this.side != 1) {
				this.health -= amount; // 减去伤害
			} else {
				this.health -= amount; // 减去伤害
			}
			// 判断单位是否该死翘翘了？
			if (this.health <= 0) {
				// Health is clamped to 0. The unit then gets effects, a counter increment, state 5
				// and event 2. updateUnits frees its slot on a later pass.
				this.health = 0;
				// 生成被消灭的特效
				if ((this.typeCode >> 12) == 2 || (this.typeCode >> 12) == 6) {
					if (this.radius >= 24) {
						// Ships (nibbles 2 and 6) get effect -32760 plus effect -28671 jittered by
						// up to 7 units either way. All other types get effect -32758.
						Effects.spawn((short) -32760, 0, this.posX, this.posY, null, side,false);
					} else {
						Effects.spawn((short) -32760, 0, this.posX, this.posY, null, side,false);
					}
					Effects.spawn((short) -28671,0, this.posX + PathFinder.random.nextInt() % 8,this.posY + PathFinder.random.nextInt() % 8, null, side, false);
				} else {
					Effects.spawn((short) -32758, 0, this.posX,this.posY, null, side, false);
				}
				// 统计被消灭数量
				switch (typeCode >> 12) {
				case 1:
					// Counters are chosen by type nibble: 1, 2, 5 and 6 each have one. Land
					// nibbles 3 and 7 increment nothing.
					Actor.destroyedOwnPlaneCount++;
					break;
				case 2:
					Actor.destroyedOwnShipCount++;
					break;
				case 5:
					Actor.destroyedEnemyPlaneCount++;
					break;
				case 6:
					Actor.destroyedEnemyShipCount++;
					break;
				}
				// The state changes to 5 before event 2 is sent, so the handler already sees the
				// unit as destroyed.
				this.setState((byte) 5);
				Actor.sendEvent((short) 2, this);
			}
		}
		// 刷新数据
		if (Actor.activeTarget != null && Actor.activeTarget == this) {
			// 更新 UI 状态
			GameScene.instance.markRedraw();
		}
	}

	/**
	 * 设置隐藏状态
	 */
	public final void setHidden(boolean value) {
		hidden = value;
		if (hidden) {
			// The hidden frame is the row directly below the normal frame. Example: y 32 and
			// frameSize 16 give frameY 48.
			frameY = y + frameSize;
		} else {
			frameY = y;
		}
	}

	/**
	 * 修改目标坐标
	 */
	public final void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	/** 把偏移量化为 8 个方向之一（返回 0-14 的偶数），无偏移时返回 fallback */
	static int quantizeDirection8(int fallback, int dx,
			int dy) {
		// Maps a vector to an even index in 0-14. Example: (10, 1) starts as dirX 1, dirY 1. Since
		// 1 * 4 < 10, dirY becomes 0, the key is 3, and the result is 4. Example: (-5, -5) keeps
		// both signs, the key is -4, and the result is 10.
		int dirX = 0;
		int dirY = 0;

		if (dx == 0 && dy == 0) {
			return fallback;
		} else {
			// A zero component first takes the -1 sign, then loses it to the ratio test, since 0
			// << 2 is below the other magnitude.
			if (dx > 0) {
				dirX = 1;
			} else {
				dirX = -1;
			}

			if (dy > 0) {
				dirY = 1;
			} else {
				dirY = -1;
			}

			// 判断实际偏移量的影响
			if (Math.abs(dx) << 2 < Math.abs(dy)) {
				// 太偏 Y
				dirX = 0;
			} else if (Math.abs(dy) << 2 < Math.abs(dx)) {
				// 太偏 X
				dirY = 0;
			}

			// 判断最终结果
			switch (dirX * 3 + dirY) {
			// Key is dirX * 3 + dirY, so each of the eight sign combinations gets a distinct value
			// from -4 to 4.
			case -4:
				return 10;
			case -3:
				return 12;
			case -2:
				return 14;
			case -1:
				return 8;
			case 1:
				return 0;
			case 2:
				return 6;
			case 3:
				return 4;
			case 4:
				return 2;
			}
			return fallback;
		}
	}

	/** 把偏移量化为 16 个方向之一，无偏移时返回 fallback */
	static int quantizeDirection16(int fallback, int dx,
			int dy) {
		// Works like the 8-way version with a finer split. Each axis gets magnitude 2, 1 or 0 from
		// the ratio |x| / |y|, and the key (dirX << 3) + dirY picks one of 16 indices.
		int dirX = 0;
		int dirY = 0;

		float ratio = 0;

		if (dx == 0 && dy == 0) {
			return fallback;
		} else {
			// When y is 0, the nonzero x divided by 0f gives Infinity. That exceeds 5 and forces
			// dirY to 0, so (10, 0) yields key 16 and direction 4.
			ratio = Math.abs(dx)
					/ (float) Math.abs(dy);
			if (dx > 0) {
				dirX = +2;
			} else {
				dirX = -2;
			}

			if (dy > 0) {
				dirY = +2;
			} else {
				dirY = -2;
			}

			// Below 0.2 the x part is dropped, and from 0.2 up to 0.6671 it is halved. Above 1.5
			// the y part is halved, and above 5 it is dropped.
			if (ratio < 0.6671f) {
				if (ratio < 0.2f) {
					dirX = 0; // 取消
				} else {
					if (dirX < 0) {
						dirX = -1;
					} else {
						dirX = +1;
					}
				}
			}

			if (ratio > 1.5f) {
				if (ratio > 5f) {
					dirY = 0;
				} else {
					if (dirY < 0) {
						dirY = -1;
					} else {
						dirY = +1;
					}
				}
			}

			// Example: (3, -6) gives ratio 0.5, so dirX is 1 and dirY is -2. The key is 8 - 2 = 6,
			// which returns 7. Example: (10, 10) keeps 2 and 2, the key is 18, and the result is
			// 2.
			int dir = (dirX << 3) + dirY;
			// 判断最终结果
			switch (dir) {
			case -18:
				return 10;
			case -17:
				return 11;
			case -16:
				return 12;
			case -15:
				return 13;
			case -14:
				return 14;
			case -10:
				return 9;
			case -6:
				return 15;
			case -2:
				return 8;
			case 10:
				return 1;
			case 14:
				return 6;
			case 15:
				return 5;
			case 16:
				return 4;
			case 17:
				return 3;
			case 18:
				return 2;
			case 6:
				return 7;
			case 2:
				return 0;
			}
		}
		return fallback;
	}

	// 计算从方向 from 转向 to 时的转向量（16 方向）
	static float turnStep(int from, int to, float rate) {
		// Returns +rate or -rate for the shorter way round a 16-step circle, or 0 if
		// already aligned. Example: from 14 to 2 the diff is -12, beyond -8, so the result
		// is positive: 14, 15, 0, 1, 2.
		float result = 0;
		int diff = 0;
		diff = to - from;
		if (diff == 8 || diff == -8) { // 相差半圈
			if (PathFinder.random.nextInt(2) == 0) {
				result = rate;
			} else {
				result = -rate;
			}
		} else if (diff > 0) {
			// A diff over 8 means the forward arc is longer than the backward one. Example: 1 to
			// 13 is 12 steps forward but 4 back, so the result is negative.
			if (diff > 8) { // 超过半圈，反向转
				result = -rate;
			} else {
				result = rate;
			}
		} else if (diff < 0) {
			if (diff < -8) { // 超过半圈，反向转
				result = rate;
			} else {
				result = -rate;
			}
		}
		// 方向相同，不转
		else if (diff == 0) {
			result = 0;
		}
		return result;
	}

	// ====================================================================================
	// ---------------------------游戏通用方法调用---------------------------------------
	// ====================================================================================
	/** 点击移动 */
	public static boolean moveSelectionTo(int x, int y) {
		//有一艘被选中的单位，那就更新点击位置
		if (activeTarget != null) {
			// Sends the current selection, of any type, to the point through its attack override.
			return activeTarget.attack(x, y, false);
		}
		return false;
	}

	/** 全部飞机归航！ */
	public static void returnAllPlanes() {
		// 仅在状态 1 或 5 时召回
		if (SaveManager.state == 1
				|| SaveManager.state == 5) {
			// Only own planes (side 0) get state 3, and only when SaveManager.state is 1 or
			// 5. Event 7 and the bubble follow the loop.
			for (int i = 0; i < planes.length; i++) {
				if (planes[i] != null) {
					if (planes[i].side == 0) {
						planes[i].setState((byte) 3);
					}
				}
			}
			sendEvent((short) 7, null);
			GameScene.instance.showBubble("全体飞机返航");
		}
	}

	/** 重置随机偏移量 */
	public static void resetRandomOffset() {
		// Sets randomOffset to 0. resetCounters is the one that randomises it.
		randomOffset = 0;
	}

	/** 设置当前要显示 UI 信息的单位 */
	public static void setSelectedUnit(Actor unit) {
		// Selection is deferred: updateUnits copies pendingTarget into activeTarget on its next
		// run.
		pendingTarget = unit;
	}

	/** 向前或向后切换飞机 */
	public static void cyclePlane(int step) {
		if (activeTarget != null && activeTarget.state == 5
		&& (activeTarget.state == 17))
		{
			pendingTarget = null;
		}
		// The cursor moves on if its slot is the current selection, empty, enemy, or in state 17.
		// Otherwise the unit already under the cursor is chosen.
		if (planes[planeCursor] == activeTarget //判断是同一个，那么递增 
				|| planes[planeCursor] == null //空位，也递增
				|| planes[planeCursor].side != 0  //敌方单位，也递增
				|| planes[planeCursor].state == 17) {
			// At most planes.length steps of size step, wrapping at both ends. If no plane qualifies,
			// pendingTarget keeps its old value.
			planeLoop: for (int tries = 0; tries < planes.length; tries++) {
				//递增
				planeCursor += step;
				//达到最前面了，翻过来
				if (planeCursor < 0) {
					planeCursor = planes.length - 1;
				}
				//达到末尾了，翻到前面
				if (planeCursor >= planes.length) {
					planeCursor = 0;
				}
				if (planes[planeCursor] != null 
						&& planes[planeCursor].side == 0
						&& planes[planeCursor].state != 17) {
					pendingTarget = planes[planeCursor];
					break planeLoop;
				}
			}
		} else {
			pendingTarget = planes[planeCursor];
		}
		GameScene.instance.markRedraw(); // 更新 UI 状态
	}

	/**
	 * 向前或向后切换战舰
	 */
	public static void cycleShip(int step) {
		if (activeTarget != null
				&& activeTarget.state == 5
				&& activeTarget.state != 17) {
			pendingTarget = null;
		}

		// Ships also skip types 8201, 8200 and 8195, so these can never be reached by cycling.
		// Stepping and wrapping work as in cyclePlane.
		if (ships[shipCursor] == activeTarget
				|| ships[shipCursor] == null
				|| ships[shipCursor].side != 0  //敌方单位
				|| ships[shipCursor].typeCode == 8201
				|| ships[shipCursor].typeCode == 8200 //忽略旗舰
				|| ships[shipCursor].typeCode == 8195
				|| ships[shipCursor].state == 17) {
			shipLoop: for (int tries = 0; tries < ships.length; tries++) {
				shipCursor += step;
				if (shipCursor < 0) {
					shipCursor = ships.length - 1;
				}
				if (shipCursor >= ships.length) {
					shipCursor = 0;
				}
				if (ships[shipCursor] != null
						&& ships[shipCursor].side == 0
						&& ships[shipCursor].typeCode != 8201
						&& ships[shipCursor].typeCode != 8200
						&& ships[shipCursor].typeCode != 8195
						&& ships[shipCursor].state != 17) {
					pendingTarget = ships[shipCursor];
					break shipLoop;
				}
			}
		} else {
			pendingTarget = ships[shipCursor];
		}
		GameScene.instance.markRedraw(); // 更新 UI 状态
	}

	/** 触摸点中，选中一艘属于本阵营的战舰 */
	public static boolean selectUnitAt(int x, int y) {
		// Picks the first qualifying own ship in slot order within isNear range 8. Planes and
		// lands are never hit-tested here.
		for (int i = 0; i < ships.length; i++) {
			Actor obj = ships[i];
			if (obj != null && obj.side == 0
					&& obj.state != 5 && obj.state != 17
					&& obj.isNear(x, y, 8)) {
				pendingTarget = ships[i];
				return true;
			}
		}
		return false;
	}

	/** 释放占用资源，归零数据 */
	public static void releaseResources() {
		// Drops the flagship and selection references and the sprite sheets, then clears every
		// slot. Through clearSlots, this also calls markTiles for each land.
		flagship = null;
		activeTarget = null;
		objectAImage = null;
		objectBHImage = null;
		planeImage = null;
		landImage = null;
		clearSlots();
		finished = false;
		cleared = false;
	}

	public static void loadImages() {
		try {
			landImage = null;
			objectAImage = null;
			objectBHImage = null;
			planeImage = null;
			// Reloads all four sheets from the jar root. Any IOException clears them, shows an
			// alert and quits the app.
			objectAImage = Image.createImage("/object_A.png");
			objectBHImage = Image.createImage("/object_B_H.png");

			planeImage = Image.createImage("/object_Plane.png");
			landImage = Image.createImage("/land.png");

			// Only cursor_0 to cursor_5 are loaded. Indices 6 and 7 stay as they were.
			for (int i = 0; i < 6; i++) {
				cursorImages[i] = null;
				cursorImages[i] = Image.createImage("/cursor_" + i + ".png");
			}

		} catch (IOException e) {
			System.out.println("无法读取角色资源位图！object.png");
			objectAImage = null;
			objectBHImage = null;
			planeImage = null;
			landImage = null;
			Alert alert = new Alert("警告", "object res 读取失败!" + e.toString(), null, AlertType.WARNING);
			Display.getDisplay(Chanwu.instance).setCurrent(alert);
			Chanwu.quitApp();
		}
	}

	public static void unloadImages() {
		// 释放图片
		objectAImage = null;
		objectBHImage = null;
		planeImage = null;
		for (int i = 0; i < 6; i++) {
			cursorImages[i] = null;
		}
		landImage = null;
	}

	/**
	 * 命令全体战舰向旗舰靠拢
	 */
	public static void retreatAllShips() {
		Actor ship = null;
		// The loop condition ends at once when there is no flagship. Every own ship that is not
		// the flagship and not in state 17 is routed to the flagship's position and marked as
		// retreating.
		for (int i = 0; i < ships.length && flagship != null; i++) {
			ship = ships[i];
			if (ship != null && ship.side == 0 // 我方单位
					&& ship.typeCode != 8200 // 不是旗舰
					&& ship.state != 17) {
				// 向旗舰移动
				ship.attack((int) flagship.posX, (int) flagship.posY, true);
				ship.retreating = true;
			}
		}
		// Event 8 and the bubble are sent even when the loop moved no ship.
		sendEvent((short) 8, null);

		GameScene.instance.showBubble("全舰靠拢航母");
	}

	/** 更新选中单位，并更新全部单位 */
	public static void updateUnits() {
		// 不允许选中已被消灭的单位
		if (pendingTarget != null && pendingTarget.state == 5) {
			// A unit that died after being chosen is dropped before it can become active.
			pendingTarget = null;
			GameScene.instance.markRedraw(); // UI刷新
		}
		//更新对象到活动指令单位
		if (Actor.activeTarget != pendingTarget) {
			// This is the only place activeTarget follows pendingTarget, and it triggers a UI
			// redraw on each change.
			Actor.activeTarget = pendingTarget;
			GameScene.instance.markRedraw(); // UI刷新
		}

		// In SaveManager state 1 with camera mode 0, any key in mask 0x166 puts a live selection
		// into state 16. States 5, 16 and 20 are left alone.
		if (SaveManager.state == 1 
				&& Camera.instance.mode == Camera.MODE_FOLLOW_HERO
				&& (game.Effects.keys & 0x166) != 0) {
			if ((Actor.activeTarget != null)
					&& (Actor.activeTarget.state != 5 && 
						Actor.activeTarget.state != 16) 
					&& Actor.activeTarget.state != 20) {
				Actor.activeTarget.setState((byte) 16);
			}
		}

		// Unit ticking and cleanup run only when mode is 1. With any other value nothing is ticked
		// or removed.
		if (mode == 1) {
			for (int i = 0; i < planes.length; i++) {
				Actor plane = planes[i];
				if (plane != null) {
					// Planes are removed when destroyed or when retreating, which drops their
					// counter and totalCount. Planes in state 17 are still ticked.
					if (plane.state == 5
							|| plane.retreating) {
						if (plane.typeCode >> 12 == 1) {
							ownPlaneCount--;
						} else {
							enemyPlaneCount--;
						}
						totalCount--;
						planes[i] = null;
					}
					// 执行常规逻辑
					else {
						plane.tick();
					}
				}
			}

			// 战舰
			for (int i = 0; i < ships.length; i++) {
				Actor ship = ships[i];
				if (ship != null) {
					// Ships in state 17 are neither ticked nor removed, so they keep their slot
					// and counts until something else changes their state.
					if (ship.state != 17) {
						if (ship.state == 5) {
							if (ship.typeCode >> 12 == 2) {
								ownShipCount--;
							} else {
								enemyShipCount--;
							}
							ships[i] = null;
							totalCount--;
							// These counters mirror the increments in spawn for the same two
							// types, so the two methods must change together.
							if (ship.typeCode == 8195) {
								transportCount--;
							}
							if (ship.typeCode == 24579) {
								carrierCount--;
							}
							// 旗舰被消灭
							if (ship.typeCode == 8200) {
								// Losing the 8200 ship clears flagship, which disables
								// retreatAllShips.
								flagship = null;
							}
						}
						// 执行常规逻辑
						else {
							ship.tick();
						}
					}
				}
			}

			// 陆地单位的逻辑处理
			for (int i = 0; i < lands.length; i++) {
				Actor land = lands[i];
				if (land != null) {
					if (land.state != 17) {
						if (land.state == 5) {
							// Types 12290 and 28674 are skipped here, as spawn never counts them.
							// totalCount still drops for them.
							if (!(land.typeCode == 12290
									|| land.typeCode == 28674)
							) {
								if (land.typeCode >> 12 == 3) {
									ownLandCount--;
								} else {
									enemyLandCount--;
								}
							}
							totalCount--;
							lands[i] = null;
						} else {
							land.tick();
						}
					}
				}
			}
		}
	}

	/**
	 * 绘制全部战舰
	 */
	public static void drawShips(Graphics graphics) {
		// No ships are drawn while SaveManager.state is 5 or 21, and ships in state 17 stay
		// hidden. Lands and planes use the same state gate but do not check state 17.
		if (SaveManager.state != 5
				&& SaveManager.state != 21) {
			for (int i = 0; i < ships.length; i++) {
				if (ships[i] != null && ships[i].state != 17) {
					ships[i].draw(graphics);
				}
			}
		}
	}

	/**
	 * 绘制陆地对象
	 */
	public static void drawLands(Graphics graphics) {
		if (SaveManager.state != 5
				&& SaveManager.state != 21) {
			for (int i = 0; i < lands.length; i++) {
				if (lands[i] != null) {
					lands[i].draw(graphics);
				}
			}
		}
	}

	/**
	 * 绘制飞机
	 */
	public static void drawPlanes(Graphics graphics) {
		if (SaveManager.state != 5
				&& SaveManager.state != 21) {
			for (int i = 0; i < planes.length; i++) {
				if (planes[i] != null) {
					planes[i].draw(graphics);
				}
			}
		}
	}

	/**
	 * 根据类型代码在指定槽位生成单位，不更新计数器
	 */
	public static Actor create(short typeCode, float x, float y, float facing, int index) {
		// Builds a unit for an exact slot without touching counters or totalCount, as readUnit
		// needs when restoring counters from a stream. Any previous occupant of the slot is
		// overwritten.
		Actor unit = null;
		Actor[] list = null;

		switch (typeCode >> 12) {
		case 1: // 己方 Plane
		case 5: // 敌方 Plane
			list = planes;
			switch (typeCode) {
			default:
				unit = new Turret(typeCode, x, y, facing);
				break;
			case 4098:
				unit = new Sentry(typeCode, x, y, facing);
				break;
			case 20484:
				unit = new Defender(typeCode, x, y, facing);
				break;
			}
			break;
		case 2: // 本方 Ship
		case 6: // 敌方战舰
			list = ships;
			switch (typeCode) {
			default:
				unit = new CombatUnit(typeCode, x, y, facing);
				break;
			case 8196:
				unit = new Fighter(typeCode, x, y, facing);
				break;
			case 24585:
				unit = new Bomber(typeCode, x, y, facing);
				break;
			//旗舰
			case 8200:
				unit = new Spawner(typeCode, x, y, facing);
				break;
			case 8202:
				unit = new Spawner(typeCode, x, y, facing);
				break;
			case 24584:
				unit = new Spawner (typeCode, x, y, facing);
				break;
			}
			break;
		case 3: // 本方 Land
		case 7: // 敌方 Land
			list = Actor.lands;
			// The low 12 bits pick the land class. Example: 12291 is 0x3003, low bits 3, so it
			// becomes a Barracks. 28832 does not match 0, 1, 2 or 3 and only reaches Depot through
			// the exact-code test.
			if ((typeCode & 0xfff) < 2) {
				unit = new Hunter(typeCode, x, y, facing);
			} 
			else if ((typeCode & 0xfff) == 2) {
				unit = new Outpost(typeCode, x, y, facing);
			}
			else if ((typeCode & 0xfff) == 3) {
				unit = new Barracks(typeCode, x, y, facing);
			}
			else if (typeCode == 28832) {
				unit = new Depot(typeCode, x, y, facing);
			}
			break;
		default:
			return null;
		}
		// Index -1 builds a detached unit that sits in no array but still has slotIndex -1.
		if (index != -1) {
			list[index] = unit;
		}
		unit.slotIndex = index;
		return unit;
	}
	
	/**
	 * 生产新的单位，放入第一个空槽位并更新计数器，没有空位时返回 null
	 */
	public static Actor spawn(short typeCode, float x, float y, float facing) {
		// Same class choice as create, but counters are raised before the free-slot search and
		// lowered again when no slot is found. The unit goes into the lowest empty slot, and
		// totalCount grows only when a slot is found.
		Actor unit = null;
		Actor[] list = null;

		switch (typeCode >> 12) {
		case 1: // 己方 Plane
		case 5: // 敌方 Plane
			list = planes;
			switch (typeCode) {
			default:
				unit = new Turret(typeCode, x, y, facing);
				break;
			case 4098:
				unit = new Sentry(typeCode, x, y, facing);
				break;
			case 20484:
				unit = new Defender(typeCode, x, y, facing);
				break;
			}
			if ((typeCode >> 12) == 1) {
				ownPlaneCount ++;
			} else {
				enemyPlaneCount ++;
			}
			break;
		case 2: // 本方 Ship
		case 6: // 敌方战舰
			list = ships;
			switch (typeCode) {
			default:
				unit = new CombatUnit(typeCode, x, y, facing);
				break;
			case 8196:
				unit = new Fighter(typeCode, x, y, facing);
				break;
			case 24585:
				unit = new Bomber(typeCode, x, y, facing);
				break;
			//旗舰
			case 8200:
				unit = new Spawner(typeCode, x, y, facing);
				break;
			case 8202:
				unit = new Spawner(typeCode, x, y, facing);
				break;
			case 24584:
				unit = new Spawner (typeCode, x, y, facing);
				break;
			}
			if ((typeCode >> 12) == 2) {
				ownShipCount ++;
			} else {
				enemyShipCount ++;
			}
			if (typeCode == 8195) {
				transportCount ++;
			}
			if (typeCode == 24579) {
				carrierCount ++;
			}
			break;
		case 3: // 本方 Land
		case 7: // 敌方 Land
			list = Actor.lands;
			if ((typeCode & 0xfff) < 2) {
				unit = new Hunter(typeCode, x, y, facing);
			} 
			else if ((typeCode & 0xfff) == 2) {
				unit = new Outpost(typeCode, x, y, facing);
			}
			else if ((typeCode & 0xfff) == 3) {
				unit = new Barracks(typeCode, x, y, facing);
			}
			else if (typeCode == 28832) {
				unit = new Depot(typeCode, x, y, facing);
			}
			// 类型 12290 和 28674 不计数
			if (typeCode != 12290 && typeCode != 28674) {
				// Nibble 3 is counted as own land and anything else here, meaning 7, as enemy
				// land.
				if ((typeCode >> 12) == 3) {
					ownLandCount ++;
				} else {
					enemyLandCount ++;
				}
			}
			break;
		default:
			return null;
		}
		// 查找空位，插入
		int i = 0;
		// Scans from 0, so freed low slots are reused first, and slotIndex always equals the array
		// position.
		for (; i < list.length; i ++) {
			if (list[i] == null && unit != null) {
				list[i] = unit;
				unit.slotIndex = i;
				totalCount++; //统计处理
				break;
			}
		}
		// 没有空位
		if (i == list.length) {
			// A full array, or a land type with no class, returns null, and the counters raised
			// above are lowered again.
			unit = null;
			uncount(typeCode);
		}
		return unit;
	}

	/** Lowers the counters that spawn raises for a unit of this type; totalCount is left to the caller. */
	static void uncount(short typeCode) {
		switch (typeCode >> 12) {
		case 1:
			ownPlaneCount --;
			break;
		case 5:
			enemyPlaneCount --;
			break;
		case 2:
		case 6:
			if ((typeCode >> 12) == 2) {
				ownShipCount --;
			} else {
				enemyShipCount --;
			}
			if (typeCode == 8195) {
				transportCount --;
			}
			if (typeCode == 24579) {
				carrierCount --;
			}
			break;
		case 3:
		case 7:
			if (typeCode != 12290 && typeCode != 28674) {
				if ((typeCode >> 12) == 3) {
					ownLandCount --;
				} else {
					enemyLandCount --;
				}
			}
		}
	}

	/**
	 * 重置计数器和选择状态。
	 */
	public static void resetCounters() {
		// Clears counts, selection and cursors. mode, spawnCountN and spawnCountO are not reset.
		ownPlaneCount = 0;
		enemyPlaneCount = 0;
		ownShipCount = 0;
		enemyShipCount = 0;
		ownLandCount = 0; 
		enemyLandCount = 0; 
		totalCount = 0;
		transportCount = 0;
		carrierCount = 0;
		flagship = null;
		pendingTarget = null;
		activeTarget = null;
		planeCursor = 0;
		shipCursor = 0;
		destroyedOwnShipCount = 0;
		destroyedEnemyShipCount = 0;
		destroyedOwnPlaneCount = 0;
		destroyedEnemyPlaneCount = 0;
		repairCount = 0;
		// nextInt(28) gives a new randomOffset from 0 to 27 on each reset.
		randomOffset = PathFinder.random.nextInt(28);
	}

	public static void clearSlots() {
		// One index runs over all three arrays, which relies on planes, ships and lands having the
		// same length (64 each).
		for (int i = 0; i < Actor.planes.length; i++) {
			planes[i] = null;
			ships[i] = null;
			if (lands[i] != null) {
				// markTiles gets each land's type and integer position before its slot is cleared.
				// Planes and ships are simply nulled.
				Hunter.markTiles(lands[i].typeCode, (int)(lands[i].posX), (int)(lands[i].posY));
				lands[i] = null;
			}
		}
	}

}
