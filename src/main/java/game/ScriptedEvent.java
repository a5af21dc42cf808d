/*
 * Runs per-level mission scripts for the game: update() is called once per frame, steps a
 * per-level stage counter, spawns and orders units through Actor, and returns the game state
 * SaveManager should switch to. onUnitEvent() adjusts the counters and flags that update() reads,
 * and paint() draws a blinking frame over one tutorial target. reset(level) must run before
 * update(), after the unit pools are filled, because it clears the counters and rebuilds the
 * shared entities table from score tags. writeState() and readState() store and restore the
 * counters and that table in one fixed byte layout.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Actor;
import unnamed.Barracks;
import unnamed.CombatUnit;
import unnamed.Hunter;
import unnamed.Spawner;
import unnamed.Turret;
import unnamed.UnitPool;

public final class ScriptedEvent {
   /**
    * Static table of 256 scripted units shared by every instance. collectEntities fills it from
    * 0x02xxxxxx score tags, the level scripts also write spawned units into fixed slots, and
    * readState restores it as references into the Actor pools.
    */
   private static Actor[] entities = new Actor[256];
   /**
    * Current step of the level script. Tutorial steps are sparse (0, 2, 5, 10, 100, 200, 700 …
    * 2300); the other levels mostly count up by one.
    */
   int stage = 0;
   /**
    * Per-stage timer. Most stages reset it when they move on, and many wrap it (for example past
    * 150) so a hint bubble at tick 0 or 1 repeats. Level 3 starts it at -1800 to delay the first
    * raid.
    */
   int tick = 0;
   /**
    * Separate timer used by level 3 and updateDefense to space out spawns; a few other branches
    * only zero it.
    */
   private int spawnTimer = 0;
   private int hits = 0;
   /**
    * General counter whose meaning depends on the level. Examples: tutorial event count and
    * waypoint index, live 0x5001 raiders in levels 2, 14 and 15, spawned tagged units in levels 3
    * and 4, and a remaining budget in levels 6 and 10.
    */
   private int kills = 0;
   /**
    * Second per-level counter. It mostly tracks live units of typeCode 24577 through paired events
    * 4/2 in onUnitEvent, and it is a spawn budget in level 10.
    */
   private int threats = 0;
   /**
    * Third per-level counter, for hidden enemies, 8193 allies or raider variants depending on the
    * level; updateRaid seeds it with 2.
    */
   private int activeEnemies = 0;
   /**
    * A non-zero value makes the tutorial branch return STATE_CG. Level 10 uses it as the number of
    * 20485 raiders still allowed.
    */
   int countdown = 0;
   /**
    * Frame counter incremented at the start of every active update(). All the frame % N spawn
    * cadences and the paint blink read it. reset leaves it unchanged, and levels 4 and 12 set it
    * directly to shift their cadence.
    */
   private int frame = 0;
   /**
    * One-shot switches; the scripts mostly use indexes 0 to 2. reset clears all 16 and then sets
    * index 15.
    */
   private boolean[] flags = new boolean[16];
   private int level;
   private int extra;
   /**
    * Hint id kept by the tutorial; each tutorial lesson overwrites it.
    */
   int hintId = 3000;

   public ScriptedEvent() {
      this.stage = 0;
      this.tick = 0;
   }

   /**
    * Layout: the 9-byte marker, 11 ints in declaration order (stage … extra), 16 booleans, the
    * 5-byte marker, then one (slot int, typeCode short, pool index int) record per non-null
    * entity, then a (-1, -1, -1) terminator. readState must consume exactly this order. Exceptions
    * are only printed, so a partly written stream can result.
    */
   public final void writeState(DataOutputStream stream) {
      try {
         stream.write("[s_event]".getBytes());
         stream.writeInt(this.stage);
         stream.writeInt(this.tick);
         stream.writeInt(this.spawnTimer);
         stream.writeInt(this.hits);
         stream.writeInt(this.kills);
         stream.writeInt(this.threats);
         stream.writeInt(this.activeEnemies);
         stream.writeInt(this.countdown);
         stream.writeInt(this.frame);
         stream.writeInt(this.level);
         stream.writeInt(this.extra);

         for(int i = 0; i < 16; ++i) {
            stream.writeBoolean(this.flags[i]);
         }

         stream.write("[sko]".getBytes());

         for(int i = 0; i < 256; ++i) {
            if(entities[i] != null) {
               stream.writeInt(i);
               stream.writeShort(entities[i].typeCode);
               // An entity whose state is 5 is written with index -1, so readState rebuilds it as
               // a fresh detached actor instead of pointing into a pool slot that may have been
               // reused.
               if(entities[i].state != 5) {
                  stream.writeInt(entities[i].slotIndex);
               } else {
                  stream.writeInt(-1);
               }
            }

            // end-of-list marker
            if(i == 255) {
               // The terminator is written on the last loop iteration, after any record for slot
               // 255, so it is present even when the table is empty.
               stream.writeInt(-1);
               stream.writeShort(-1);
               stream.writeInt(-1);
            }
         }
      } catch (Exception e) {
         System.out.println("\u6570\u636e\u8bb0\u5f55\u51fa\u9519\uff01 " + e);
      }

   }

   /**
    * Reverses writeState. If the first marker does not match, nothing changes. If the second
    * marker does not match, the counters and flags have already been overwritten but the entities
    * table is left alone.
    */
   public final void readState(DataInputStream stream) {
      // One buffer serves both markers: 9 bytes for the first and 5 for the second, both within
      // 16.
      byte[] header = new byte[16];

      try {
         stream.read(header, 0, 9);
         if(!new String(header, 0, 9).equals("[s_event]")) {
            System.out.println("\u4e8b\u4ef6\u7684\u5373\u65f6\u6570\u636e\u8bfb\u53d6\u9519\u8bef\uff01[s_event]");
            return;
         }

         this.stage = stream.readInt();
         this.tick = stream.readInt();
         this.spawnTimer = stream.readInt();
         this.hits = stream.readInt();
         this.kills = stream.readInt();
         this.threats = stream.readInt();
         this.activeEnemies = stream.readInt();
         this.countdown = stream.readInt();
         this.frame = stream.readInt();
         this.level = stream.readInt();
         this.extra = stream.readInt();

         for(int i = 0; i < 16; ++i) {
            this.flags[i] = stream.readBoolean();
         }

         stream.read(header, 0, 5);
         if(!new String(header, 0, 5).equals("[sko]")) {
            System.out.println("\u4e8b\u4ef6\u7684\u5373\u65f6\u6570\u636e\u8bfb\u53d6\u9519\u8bef\uff01[sko]");
            return;
         }

         // Reads up to 256 records and stops early at the (-1, -1, -1) triple that writeState
         // always appends. Slots absent from the stream keep whatever reset or earlier code put
         // there.
         for(int i = 0; i < 256; ++i) {
            int slot = stream.readInt();
            short typeId = stream.readShort();
            int index = stream.readInt();
            if(slot == -1 && typeId == -1 && index == -1) {
               return;
            }

            // The upper four bits of the type code pick the pool: 1/5 planes, 2/6 ships, 3/7
            // lands. For example, 24577 >> 12 = 6 resolves through Actor.ships[index], and 4097 >>
            // 12 = 1 through Actor.planes. Any other category leaves the slot unchanged.
            if(index != -1) {
               switch(typeId >> 12) {
               case 1:
               case 5:
                  entities[slot] = Actor.planes[index];
                  break;
               case 2:
               case 6:
                  entities[slot] = Actor.ships[index];
                  break;
               case 3:
               case 7:
                  entities[slot] = Actor.lands[index];
                  break;
               default:
                  break;
               }
            } else {
               // A fresh actor at the origin marked state 5 keeps the slot non-null, so script
               // checks such as entities[n].state == 5 treat it as finished rather than throwing.
               entities[slot] = Actor.create(typeId, 0.0F, 0.0F, 0.0F, -1);
               entities[slot].state = 5;
            }
         }
      } catch (Exception e) {
         // A load failure is shown as a warning Alert on the MIDlet's display as well as being
         // printed.
         Alert alert = new Alert("\u8b66\u544a", "CGameEvent \u51fa\u9519\u4e86: loal_realtime_data" + e.toString(), null, AlertType.WARNING);
         Display.getDisplay(Chanwu.instance).setCurrent(alert);
         System.out.println("\u8bfb\u53d6\u5931\u8d25" + e);
      }

   }

   /**
    * Prepares a level: coins go to 30, counters and the static destroyed-ship tallies are zeroed,
    * and the entities table is cleared and refilled from the pools as they are now. The pools must
    * therefore be populated before this call. frame, extra and hintId (except for level 0) keep
    * their values.
    */
   public final void reset(int level) {
      SaveManager.coins = 30;
      if(level == 0) {
         this.hintId = 4013;
      }

      this.stage = 0;
      this.tick = 0;
      this.spawnTimer = 0;
      this.hits = 0;
      this.kills = 0;
      this.threats = 0;
      this.activeEnemies = 0;
      this.countdown = 0;
      this.level = level;
      Actor.destroyedEnemyShipCount = 0;
      Actor.destroyedOwnShipCount = 0;
      Effects.setMode((byte)0);

      for(int i = 0; i < entities.length; ++i) {
         entities[i] = null;
      }

      collectEntities();

      for(int i = 0; i < 16; ++i) {
         this.flags[i] = false;
      }

      this.flags[15] = true;
   }

   // Loads a scripted dialog and returns the dialog game state.
   private static byte startScript(int dialogId, byte unused) {
      // Drops the current bubble, loads dialog dialogId with its frame image, and sets the scene
      // to come back to STATE_GAME afterwards. The unused byte is ignored. Clearing hasPending
      // here keeps the tutorial's end-of-update check from acting on an old value.
      GameScene.instance.bubbleText = null;
      GameScene.instance.loadDialogFile(dialogId);
      GameScene.instance.loadFrameImage();
      GameScene.instance.timer = 0;
      GameScene.instance.nextScene = SaveManager.STATE_GAME;
      GameScene.instance.hasPending = false;
      return SaveManager.STATE_PASS;
   }

   /**
    * Moves the tutorial to its carrier lessons. Untagged (score 0) ships and planes are set to
    * state 5, then entities 0 to 2 and the flagship are set to state 2, a map tile is cleared, and
    * the flagship is selected. It assumes entities 0 to 2 are non-null.
    */
   public final void prepareNextStage() {
      for(int i = 0; i < 64; ++i) {
         if(Actor.ships[i] != null && Actor.ships[i].score == 0) {
            Actor.ships[i].setState((byte)5);
         }
      }

      for(int i = 0; i < 64; ++i) {
         if(Actor.planes[i] != null && Actor.planes[i].score == 0) {
            Actor.planes[i].setState((byte)5);
         }
      }

      // Runs after both marking passes so the compaction sees the units just set to state 5.
      UnitPool.compact();
      entities[0].setState((byte)2);
      entities[1].setState((byte)2);
      entities[2].setState((byte)2);
      Actor.flagship.state = 2;
      GameMap.setTile(87, 64, (byte)0);
      Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);
      this.tick = 0;
      this.flags[0] = false;
      Actor.setSelectedUnit(Actor.flagship);
      SaveManager.changeState(SaveManager.STATE_GAME);
   }

   // Ships tagged 0x05xxxxxx patrol between map markers xxxxxx and xxxxxx + 1.
   private static void assignPatrolRoutes() {
      for(int i = 0; i < Actor.ships.length; ++i) {
         Actor ship;
         // Example: score 0x05000003 (83886083) passes the mask test, so from is 3 and the ship
         // patrols between markers[3] and markers[4]. The marker after from must therefore exist.
         if((ship = Actor.ships[i]) != null && (ship.score & -16777216) == 83886080) {
            int from = ship.score & 16777215;
            int to = from + 1;
            ship.setRect(GameMap.instance.markers[from].x, GameMap.instance.markers[from].y, GameMap.instance.markers[to].x, GameMap.instance.markers[to].y);
         }
      }

   }

   // Units tagged 0x02xxxxxx are stored in the entity slot xxxxxx.
   private static void collectEntities() {
      // Uses the same index for ships and lands, so lands must have at least ships.length entries.
      // Example: score 0x0200000A stores the unit in slot 10. A land with the same tag overwrites
      // a ship, because it is checked second.
      for(int i = 0; i < Actor.ships.length; ++i) {
         if(Actor.ships[i] != null && (Actor.ships[i].score & -16777216) == 33554432) {
            entities[Actor.ships[i].score & 16777215] = Actor.ships[i];
         }

         if(Actor.lands[i] != null && (Actor.lands[i].score & -16777216) == 33554432) {
            entities[Actor.lands[i].score & 16777215] = Actor.lands[i];
         }
      }

   }

   /**
    * Sets every land structure whose low 12 type bits are 0 or 1 to state 2. Levels 2 and 14 run
    * the same test inline with a Hunter cast.
    */
   private static void activateDefences() {
      for(int i = 0; i < 64; ++i) {
         Actor structure;
         if((structure = Actor.lands[i]) != null && (structure.typeCode & 4095) < 2) {
            structure.setState((byte)2);
         }
      }

   }

   /**
    * Advances the current level by one frame and returns the next game state. The value starts as
    * SaveManager.state, so returning it unchanged means no transition. While Actor.mode is 2
    * nothing runs, not even the frame counter.
    */
   public final byte update() {
      byte next = SaveManager.state;
      if(Actor.mode == 2) {
         return next;
      }

      // The old value is tested, so once the increment wraps to a negative number the next call
      // sets it back to 0. This keeps the modulo cadences below mostly non-negative.
      if(this.frame++ < 0) {
         this.frame = 0;
      }

      // One coin every 16 active frames; for example, 160 frames add 10 coins.
      if(this.frame % 16 == 0) {
         ++SaveManager.coins;
      }

      // Levels 0 to 5 and 10 are scripted inline; 6 to 9 and 11 to 15 go to helper methods. Any
      // other level returns the current state unchanged.
      switch(this.level) {
      case 0: {
         // tutorial
         byte result = SaveManager.state;
         // Tutorial stage chain. Each stage waits for a player action or a timer, shows a bubble
         // or script, then jumps to a hard-coded next stage. Several stages read flags[0], which
         // onUnitEvent sets.
         switch(this.stage) {
         case 0:
            GameScene.instance.timer = 0;
            GameScene.instance.hasPending = false;
            collectEntities();
            // Entities 0, 1, 2, 3, 5 and 10 must all be filled by collectEntities; each is parked
            // in state 17 until its lesson sets it to state 2.
            entities[0].state = 17;
            entities[1].state = 17;
            entities[2].state = 17;
            entities[3].state = 17;
            entities[5].state = 17;
            entities[10].state = 17;
            Camera.centerOn(854, 1943);
            this.hintId = 4013;
            this.stage = 2;
            result = SaveManager.STATE_TEAC;
            break;
         case 2:
            this.stage = 5;
            result = startScript(3000, (byte)1);
            break;
         case 5:
            ++this.tick;
            // The opening battle ends when own ships fall to 5 or fewer, enemy ships to 2 or
            // fewer, or after 201 ticks, whichever comes first.
            if(Actor.ownShipCount <= 5 || Actor.enemyShipCount <= 2 || this.tick > 200) {
               for(int i = 0; i < 64; ++i) {
                  if(Actor.ships[i] != null && Actor.ships[i].score == 0) {
                     Actor.ships[i].setState((byte)5);
                  }
               }

               for(int i = 0; i < 64; ++i) {
                  if(Actor.planes[i] != null && Actor.planes[i].score == 0) {
                     Actor.planes[i].setState((byte)5);
                  }
               }

               UnitPool.compact();
               result = startScript(4000, (byte)1);
               this.tick = 0;
               this.stage = 10;
            }
            break;
         case 10:
            this.stage = 100;
            break;
         case 100: {
            CombatUnit leader = (CombatUnit)entities[0];
            leader.groupId = 0;
            // The leader is given a move order from its own position, and the result STATE_START
            // hands control to that sequence. Stage 200 then waits for the leader to reach state
            // 2.
            leader.setMoveTarget((int)leader.posX, (int)leader.posY, 0.0F, 16.0F);
            result = SaveManager.STATE_START;
            Camera.centerOn((int)leader.posX, (int)leader.posY);
            this.stage += 100;
            break;
         }
         case 200: {
            CombatUnit leader = (CombatUnit)entities[0];
            Camera.centerOn((int)leader.posX, (int)leader.posY);
            if(leader.state == 2) {
               Camera.centerOn((int)leader.posX + 8, (int)leader.posY + 8);
               result = startScript(4001, (byte)1);
               this.stage = 700;
               this.flags[0] = true;
               Actor.setSelectedUnit(entities[0]);
            }
            break;
         }
         case 300:
         case 400:
            this.stage += 100;
            this.tick = 0;
            break;
         case 500:
            // In selection-follow camera mode the bubble repeats every 302 ticks until a unit is
            // selected. In the other mode the instruction to switch modes repeats every 152 ticks.
            if(Camera.instance.mode == Camera.MODE_FOLLOW_SELECTION) {
               if(this.tick == 0) {
                  GameScene.instance.showBubble("\u60a8\u53ef\u4ee5\u901a\u8fc72\u30014\u30016\u30018\u952e\u6765\u79fb\u52a8\u8fd9\u4e2a\u9f20\u6807\uff0c\u5c06\u5149\u6807\u79fb\u52a8\u5230\u4e00\u8258\u9a71\u9010\u8230\u4e0a\uff0c\u6309\u4e0b5\u952e\u53ef\u4ee5\u9009\u4e2d\u8fd9\u8258\u9a71\u9010\u8230\u3002");
               }

               if(this.tick == 150) {
                  GameScene.instance.showBubble("\u9009\u4e2d\u5176\u4e2d\u4e00\u8258\u9a71\u9010\u8230");
               }

               if(Actor.activeTarget != null) {
                  GameScene.instance.showBubble("\u597d\u6781\u4e86\uff0c\u548c\u806a\u660e\u4eba\u8bf4\u8bdd\u5c31\u662f\u6109\u5feb\u3002");
                  this.tick = 100;
                  this.stage += 100;
               }

               // Post-increment: at tick 301 the test passes and tick returns to 0, so the tick 0
               // bubble shows again about 302 frames later.
               if(this.tick++ > 300) {
                  this.tick = 0;
               }
            } else {
               if(this.tick == 0) {
                  GameScene.instance.showBubble("\u8bf7\u63090\u952e\uff0c\u8fdb\u5165\u9f20\u6807\u6a21\u5f0f\u3002\u8fd9\u65f6\u4f60\u4f1a\u770b\u5230\u4e00\u4e2a\u95ea\u52a8\u7684\u7eff\u8272\u5149\u6807\u3002\u8fd9\u8868\u793a\u6211\u4eec\u5df2\u7ecf\u8fdb\u5165\u4e86\u9f20\u6807\u6a21\u5f0f\u3002");
                  GameScene.instance.showPopup("0:\u9f20\u6807/\u952e\u76d8\u6a21\u5f0f");
               }

               if(this.tick++ > 150) {
                  this.tick = 0;
               }
            }
            break;
         case 600:
            if(this.tick == 0) {
               GameScene.instance.showBubble("\u4e0b\u9762\u8bf7\u5c06\u9f20\u6807\u79fb\u52a8\u5230\u9a71\u9010\u8230\u4e1c\u5317\u9762A\u70b9\u9644\u8fd1\u7684\u6d77\u9762\uff0c\u518d\u6309\u786e\u5b9a\u952e\u6216\u80055\u952e\u4e00\u4e0b\u3002(\u5982\u679c\u5f53\u524d\u5728\u952e\u76d8\u6a21\u5f0f\u4e0b\u8bf70\u952e\u5207\u6362\u5230\u9f20\u6807\u6a21\u5f0f\u3002)");
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }

            // Tested only on ticks that are multiples of 10. Any of the first three entities
            // within an approximate distance of 155 of marker 0 completes the stage.
            for(int i = 0; this.tick % 10 == 0 && i < 3; ++i) {
               CombatUnit unit;
               if((unit = (CombatUnit)entities[i]) != null && PathFinder.approxDistance((int)unit.posX - GameMap.instance.markers[0].x, (int)unit.posY - GameMap.instance.markers[0].y) < 155) {
                  GameScene.instance.showBubble("\u6b63\u786e\uff01\u6b63\u5982\u60a8\u770b\u5230\u7684\uff0c\u9a71\u9010\u8230\u5728\u60a8\u6307\u6325\u4e0b\u5954\u8d74A\u70b9\u4e86\u3002");
                  this.stage += 100;
                  this.tick = 0;
                  this.flags[0] = true;
               }
            }
            break;
         case 700:
            // Stages 700 to 1100 each wait for one direction or fire key while the active unit is
            // in state 16. Stage 700 shows its bubble at tick 1 only if a unit is active.
            if(this.tick == 1 && Actor.activeTarget != null) {
               GameScene.instance.showBubble("\u57fa\u7840\u64cd\u4f5c\u4e00\uff1a\u6309\u65b9\u5411\u4e0a\u62162\u952e\u52a0\u901f");
               this.hintId = 3002;
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }

            // up key
            if(Actor.activeTarget != null && Actor.activeTarget.state == 16 && (Effects.keys & GameCanvas.UP_PRESSED) != 0) {
               this.stage += 100;
               this.tick = 0;
            }
            break;
         case 800:
            if(this.tick == 0) {
               GameScene.instance.showBubble("\u57fa\u7840\u64cd\u4f5c\u4e8c\uff1a\u6309\u5de6\u952e\u62164\u952e\u5de6\u8f6c\u3002");
               this.hintId = 3003;
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }

            // left key
            if(Actor.activeTarget != null && Actor.activeTarget.state == 16 && (Effects.keys & GameCanvas.LEFT_PRESSED) != 0) {
               this.stage += 100;
               this.tick = 0;
            }
            break;
         case 900:
            if(this.tick == 0) {
               GameScene.instance.showBubble("\u57fa\u7840\u64cd\u4f5c\u4e09\uff1a\u63a5\u7740\u6309\u53f3\u952e\u62166\u952e\u53f3\u8f6c\u3002");
               this.hintId = 3004;
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }

            // right key
            if(Actor.activeTarget != null && Actor.activeTarget.state == 16 && (Effects.keys & GameCanvas.RIGHT_PRESSED) != 0) {
               this.stage += 100;
               this.tick = 0;
            }
            break;
         case 1000:
            if(this.tick == 0) {
               GameScene.instance.showBubble("\u57fa\u7840\u64cd\u4f5c\u56db\uff1a\u8bf7\u6309\u65b9\u5411\u4e0b\u952e\u62168\u952e\u51cf\u901f\u5230\u505c\u6b62");
               this.hintId = 3005;
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }

            // down key
            if(Actor.activeTarget != null && Actor.activeTarget.state == 16 && (Effects.keys & GameCanvas.DOWN_PRESSED) != 0) {
               this.stage += 100;
               this.tick = 0;
            }
            break;
         case 1100:
            if(this.tick == 0) {
               GameScene.instance.showBubble("\u57fa\u7840\u64cd\u4f5c\u4e94\uff1a\u6700\u540e\uff0c\u6309\u786e\u5b9a\u952e\u62165\u952e\u53d1\u5c04\u9c7c\u96f7\u3002");
               this.hintId = 3006;
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }

            // fire key
            if(Actor.activeTarget != null && Actor.activeTarget.state == 16 && (Effects.keys & GameCanvas.FIRE_PRESSED) != 0) {
               this.tick = 0;
               this.tick = 0;
               // Stage 1105 is a 46-frame pause before script 4002 starts and entities[3] is set
               // to state 2.
               this.stage = 1105;
            }
            break;
         case 1105:
            if(this.tick++ > 45) {
               this.tick = 0;
               this.stage = 1110;
               this.flags[0] = false;
               entities[3].setState((byte)2);
               // Clearing this tile, like the other setTile calls in the tutorial, runs together
               // with setting an entity to state 2.
               GameMap.setTile(50, 105, (byte)0);
               result = startScript(4002, (byte)1);
            }
            break;
         case 1110:
            if(this.tick == 1) {
               GameScene.instance.showBubble("\u6559\u5b66\u4e00\uff1a\u8ddf\u968f\u5149\u6807\u524d\u8fdb\uff0c\u6d88\u706d\u4f4d\u4e8e\u5730\u56fe\u4e1c\u5357\u65b9\u5411\u7684\u9776\u8239\uff01\uff08\u6309\u201c0\u201d\u952e\u53ef\u67e5\u770b\u8be6\u7ec6\u63d0\u793a\uff09");
               this.hintId = 3007;
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }

            // entities[3] is the target that paint marks during this stage; it reaching state 5
            // ends the lesson.
            if(entities[3].state == 5) {
               this.tick = 0;
               this.stage = 1115;
               this.flags[0] = true;
               this.tick = 0;
            }
            break;
         case 1115:
            if(this.tick++ > 45) {
               this.tick = 0;
               this.stage = 1200;
               result = startScript(4003, (byte)1);
            }
            break;
         case 1200:
            // flags[0] was set on leaving stage 1110. The move orders are therefore issued only on
            // the first frame of stage 1200, and the flag is then cleared.
            if(this.flags[0]) {
               CombatUnit second = (CombatUnit)entities[1];
               second.groupId = 1;
               second.setMoveTarget((int)second.posX, (int)second.posY, 0.0F, 32.0F);
               CombatUnit third = (CombatUnit)entities[2];
               third.groupId = 2;
               third.setMoveTarget((int)third.posX, (int)third.posY, 0.0F, 32.0F);
               Camera.centerOn((int)third.posX, (int)third.posY);
               result = SaveManager.STATE_START;
               this.flags[0] = false;
            }

            if(SaveManager.state == SaveManager.STATE_START) {
               CombatUnit second = (CombatUnit)entities[1];
               Camera.centerOn((int)second.posX, (int)second.posY);
               if(second.state == 2) {
                  Camera.centerOn((int)second.posX + 8, (int)second.posY + 8);
                  result = startScript(4004, (byte)1);
                  this.stage = 1205;
                  this.tick = 0;
               }
            }
            break;
         case 1205:
            if(this.tick == 1) {
               GameScene.instance.showBubble("\u6559\u5b66\u4e8c\uff1a\u8fde\u7eed\u6309\u30101\u952e\u3011\u6216\u30103\u952e\u3011\u591a\u6b21\u9009\u62e9\u8239\u53ea\uff08\u6309\u201c0\u201d\u952e\u53ef\u67e5\u770b\u8be6\u7ec6\u63d0\u793a\uff09");
               this.hintId = 3008;
               GameScene.instance.showPopup("1:\u987a\u5e8f\u9009\u62e9\uff0c3:\u9006\u5e8f\u9009\u62e9");
            }

            // kills is incremented by onUnitEvent for events 241 and 243 while the stage is 1205;
            // three such events start script 4005.
            if(this.kills >= 3) {
               this.stage = 1300;
               result = startScript(4005, (byte)1);
               this.tick = 100;
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }
            break;
         case 1300:
            if(this.tick == 0) {
               GameScene.instance.showBubble("\u6559\u5b66\u4e09\uff1a\u8bf7\u6309\u4e0b#\u952e\uff0c\u6253\u5f00\u96f7\u8fbe \uff08\u6309\u201c0\u201d\u952e\u53ef\u67e5\u770b\u8be6\u7ec6\u63d0\u793a\uff09");
               this.hintId = 3009;
            }

            // Waits for the player to enter STATE_REAL, then starts dialog 4006 directly and
            // zeroes kills for later use as a waypoint index.
            if(SaveManager.state == SaveManager.STATE_REAL) {
               GameScene.instance.bubbleText = null;
               GameScene.instance.showBubble(" ");
               GameScene.instance.startDialog(4006);
               this.kills = 0;
               this.stage = 1800;
               this.tick = 0;
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }
            break;
         case 1800:
            // Equality on the old value fires exactly once, on the 35th frame of the stage.
            if(this.tick++ == 34) {
               this.prepareNextStage();
               result = startScript(4008, (byte)1);
               this.stage = 1810;
               this.tick = 0;
               this.flags[0] = false;
               Actor.setSelectedUnit(Actor.flagship);
            }
            break;
         case 1810:
            if(this.tick == 1) {
               GameScene.instance.showBubble("\u6559\u5b66\u56db:\u8bf7\u63097\u952e\u9009\u62e9\u822a\u6bcd\uff0c\u7136\u540e\u6309*\u952e\u51fa\u52a8\u8230\u8f7d\u673a\uff080\u952e\u89c1\u8be6\u7ec6\u64cd\u4f5c\u63d0\u793a\uff09");
               this.hintId = 3014;
            }

            if(this.tick++ > 100) {
               this.tick = 0;
            }

            // Set by onUnitEvent on event 6 while the stage is 1810.
            if(this.flags[0]) {
               result = startScript(4017, (byte)1);
               this.flags[0] = false;
               this.stage = 1812;
               this.tick = 0;
            }
            break;
         case 1812:
            if(this.tick == 50) {
               GameScene.instance.showBubble("OK\uff0c\u8bf7\u6309\u53f3\u8f6f\u952e\u5207\u6362\u5230\u98de\u673a\uff01");
            }

            if(this.tick++ > 100) {
               this.tick = 0;
            }

            // Type category 1 is the one readState maps to the plane pool, so the lesson passes
            // once such a unit is active.
            if(Actor.activeTarget != null && Actor.activeTarget.typeCode >> 12 == 1) {
               GameScene.instance.showBubble("\u73b0\u5728\u7ec8\u4e8e\u53ef\u4ee5\u64cd\u7eb5\u98de\u673a\u4e86\uff01");
               this.stage = 1815;
               this.tick = 0;
            }
            break;
         case 1815:
            if(this.tick++ > 120) {
               this.stage = 1820;
               this.tick = 0;
            }
            break;
         case 1820:
            if(this.tick == 1) {
               GameScene.instance.showBubble("\u6559\u5b66\u56db\uff1a\u8bf7\u9009\u4e2d\u822a\u6bcd,\u7136\u540e\u63099\u952e\u5168\u4f53\u98de\u673a\u8fd4\u822a\uff01\uff080\u952e\u89c1\u8be6\u7ec6\u64cd\u4f5c\u63d0\u793a\uff09");
               this.hintId = 3015;
            }

            if(this.tick++ > 100) {
               this.tick = 0;
            }

            if(Actor.ownPlaneCount == 0) {
               result = startScript(4014, (byte)1);
               this.stage = 1822;
               this.tick = 0;
            }
            break;
         case 1822:
            if(this.tick == 1) {
               GameScene.instance.showBubble("\u6559\u5b66\u56db\uff1a\u8bf7\u63091\uff0c3\u952e\u9009\u62e9\u9664\u822a\u6bcd\u5916\u7684\u4efb\u610f\u4e00\u53ea\u8239\u53ea,\u7136\u540e\u6309\u4e00\u6b219\u952e\uff01\uff080\u952e\u89c1\u8be6\u7ec6\u64cd\u4f5c\u63d0\u793a\uff09");
               this.hintId = 3016;
            }

            if(this.tick++ > 100) {
               this.tick = 0;
            }

            // onUnitEvent sets flags[0] and zeroes tick on event 249, when the active unit is not
            // typeCode 8200. tick then counts up and reaches 80 before the wrap at 101, so the
            // script starts 80 frames after the event.
            if(this.flags[0] && this.tick == 80) {
               result = startScript(4016, (byte)1);
               this.flags[0] = false;
               this.stage = 1825;
               this.tick = 0;
               Camera.centerOn(1400, 1000);
               // Moves the flagship and entities 0 to 2 to fixed coordinates near the camera
               // centre before the next lesson.
               Actor.flagship.setLocation(1400.0F, 1000.0F);
               Actor.setSelectedUnit(entities[0]);
               entities[0].setLocation(1200.0F, 1000.0F);
               entities[1].setLocation(1250.0F, 1080.0F);
               entities[2].setLocation(1200.0F, 920.0F);
            }
            break;
         case 1825:
            if(this.tick == 1) {
               GameScene.instance.showBubble("\u6559\u5b66\u56db\uff1a\u8bf7\u63091\uff0c3\u952e\u9009\u62e9\u9664\u822a\u6bcd\u5916\u7684\u4efb\u610f\u4e00\u53ea\u8239\u53ea,\u7136\u540e\u6309\u4f4f9\u952e\u6570\u79d2\uff01\uff080\u952e\u89c1\u8be6\u7ec6\u64cd\u4f5c\u63d0\u793a\uff09");
               this.hintId = 3017;
            }

            if(this.tick++ > 100) {
               this.tick = 0;
            }

            // Same pattern with event 8: the tick is zeroed by onUnitEvent, and the script starts
            // when the tick reaches 100 on the same frame as the increment.
            if(this.flags[0] && this.tick == 100) {
               result = startScript(4015, (byte)1);
               this.flags[0] = false;
               this.stage = 1850;
               this.tick = 0;
            }
            break;
         case 1850:
            if(this.tick++ > 45) {
               result = startScript(4012, (byte)1);
               this.tick = 0;
               this.stage = 1860;
               this.hintId = 3010;
            }
            break;
         case 1860:
            if(SaveManager.state != SaveManager.STATE_REAL && this.tick == 0) {
               GameScene.instance.showBubble("\u8bf7\u5207\u6362\u5230\u96f7\u8fbe\u89c6\u56fe\u4e2d\uff08#\u952e\u5207\u6362\uff09");
               GameScene.instance.showPopup("1:\u987a\u5e8f\u9009\u62e9\uff0c3:\u9006\u5e8f\u9009\u62e9");
            }

            if(SaveManager.state == SaveManager.STATE_REAL) {
               GameScene.instance.showBubble("\u6559\u5b66\u4e94\uff1a\u6307\u6325\u9c7c\u96f7\u8247\u5230\u8fbe\u76ee\u7684\u5730!\uff08\u6309\u201c0\u201d\u952e\u53ef\u67e5\u770b\u8be6\u7ec6\u63d0\u793a\uff09");
               this.hintId = 3010;
               this.stage = 1865;
               this.tick = 0;
               this.kills = 0;
               // kills indexes waypoints markers[16] and markers[17]; the target arrow is placed
               // on the first.
               GameScene.instance.setTarget(GameMap.instance.markers[16 + this.kills].x, GameMap.instance.markers[16 + this.kills].y);
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }
            break;
         case 1865:
            if(this.tick == 0) {
               GameScene.instance.showBubble("\u6559\u5b66\u4e94\uff1a\u6307\u6325\u9c7c\u96f7\u8247\u5230\u8fbe\u76ee\u7684\u5730!\uff08\u6309\u201c0\u201d\u952e\u53ef\u67e5\u770b\u8be6\u7ec6\u63d0\u793a\uff09");
               GameScene.instance.setTarget(GameMap.instance.markers[16 + this.kills].x, GameMap.instance.markers[16 + this.kills].y);
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }

            // When entities[1] is within 168 of the current waypoint, kills moves to the next one.
            // Reaching kills == 2 ends the lesson.
            if(PathFinder.approxDistance((int)entities[1].posX - GameMap.instance.markers[16 + this.kills].x, (int)entities[1].posY - GameMap.instance.markers[16 + this.kills].y) < 168) {
               GameScene.instance.showBubble("\u5f88\u597d\uff0c\u4e0b\u4e00\u4e2a\u76ee\u6807");
               this.tick = 1;
               ++this.kills;
               if(this.kills == 2) {
                  this.stage = 1900;
                  result = startScript(4007, (byte)1);
                  GameScene.instance.clearTarget();
                  entities[10].setState((byte)5);
                  // The right-hand side is evaluated first, so the replacement spawns at the old
                  // unit's position before the slot is overwritten. The break skips the setTarget
                  // below, which would index markers[18].
                  entities[10] = Actor.spawn((short)28672, (int)entities[10].posX, (int)entities[10].posY, 8.0F);
                  entities[10].setState((byte)17);
                  break;
               }

               GameScene.instance.setTarget(GameMap.instance.markers[16 + this.kills].x, GameMap.instance.markers[16 + this.kills].y);
            }
            break;
         case 1900:
            if(SaveManager.state == SaveManager.STATE_GAME && this.tick == 1) {
               GameScene.instance.showBubble("\u6309\u4e0b7\u952e\u4ee5\u786e\u4fdd\u822a\u6bcd\u9009\u4e2d,\u7136\u540e\u8fdb\u5165\u96f7\u8fbe\u6a21\u5f0f!(#\u952e\u5207\u6362)");
               GameScene.instance.showPopup("7:\u9009\u4e2d\u822a\u6bcd");
               GameScene.instance.setTarget((int)entities[10].posX, (int)entities[10].posY);
            } else if(SaveManager.state == SaveManager.STATE_REAL) {
               GameScene.instance.showBubble("\u6559\u5b66\u516d\uff1a\u51fa\u52a8\u98de\u673a\uff0c\u70b8\u6bc1\u5317\u65b9\u7684\u70ae\u53f0\uff01\uff080\u952e\u89c1\u8be6\u7ec6\u64cd\u4f5c\u63d0\u793a\uff09");
               this.hintId = 3011;
            }

            if(this.tick++ > 100) {
               this.tick = 0;
            }

            // The spawned replacement in entities[10] reaching state 5 finishes the lesson and
            // clears the target arrow.
            if(entities[10].state == 5) {
               this.tick = 0;
               this.stage += 100;
               result = startScript(4009, (byte)1);
               GameScene.instance.clearTarget();
            }
            break;
         case 2000:
            if(this.tick == 1) {
               GameScene.instance.showBubble("\u6559\u5b66\u516d\uff1a\u8bf7\u63097\u952e\u9009\u62e9\u822a\u6bcd\uff0c\u7136\u540e\u63099\u952e\uff0c\u5168\u4f53\u98de\u673a\u8fd4\u822a\uff01\uff080\u952e\u89c1\u8be6\u7ec6\u64cd\u4f5c\u63d0\u793a\uff09");
               this.hintId = 3012;
            }

            if(this.tick++ > 150) {
               this.tick = 0;
            }

            // When no own planes remain, entities 0 to 2, every plane and the flagship are set to
            // state 5. entities[5] is then set to state 2, selected and given a target arrow 80
            // units left of entities[10].
            if(Actor.ownPlaneCount == 0) {
               if(entities[0] != null) {
                  entities[0].setState((byte)5);
               }

               if(entities[1] != null) {
                  entities[1].setState((byte)5);
               }

               if(entities[2] != null) {
                  entities[2].setState((byte)5);
               }

               for(int i = 0; i < Actor.planes.length; ++i) {
                  if(Actor.planes[i] != null) {
                     Actor.planes[i].setState((byte)5);
                  }
               }

               Actor.flagship.setState((byte)5);
               this.stage += 100;
               result = startScript(4010, (byte)1);
               entities[5].state = 2;
               GameMap.setTile(71, 20, (byte)0);
               Camera.centerOn((int)entities[5].posX, (int)entities[5].posY);
               Actor.activeTarget = null;
               Actor.pendingTarget = null;
               this.tick = 0;
               GameScene.instance.setTarget((int)entities[10].posX - 80, (int)entities[10].posY);
               Actor.setSelectedUnit(entities[5]);
            }
            break;
         case 2100:
            PathFinder.approxDistance((int)(entities[5].posX - GameMap.instance.markers[1].x), (int)(entities[5].posY - GameMap.instance.markers[1].y));
            if(this.tick == 1) {
               GameScene.instance.showBubble("\u6559\u5b66\u4e03\uff1a\u64cd\u4f5c\u5de5\u7a0b\u8239\u5728\u5e9f\u589f\u4e0a\u4fee\u5efa\u70ae\u53f0 \uff080\u952e\u89c1\u8be6\u7ec6\u64cd\u4f5c\u63d0\u793a\uff09");
            }

            this.hintId = 3013;
            if(this.tick++ > 150) {
               this.tick = 0;
            }

            // Any positive repair count passes; the next stage then waits 301 frames before script
            // 4011.
            if(Actor.repairCount > 0) {
               this.stage += 100;
               GameScene.instance.showBubble("\u8fc7\u4e00\u4f1a\u8be5\u70ae\u53f0\u5c31\u7ef4\u4fee\u597d\u4e86\u3002");
               GameScene.instance.clearTarget();
               this.tick = 0;
            }
            break;
         case 2200:
            if(this.tick++ > 300) {
               result = startScript(4011, (byte)1);
               this.tick = 0;
               this.stage += 100;
            }
            break;
         case 2300:
            result = SaveManager.STATE_INTRO;
            break;
         default:
            break;
         }

         // These checks run after the stage switch and override its result in order: a non-zero
         // countdown gives STATE_CG, and a pending scene change overrides that with level 1 and
         // STATE_CHAPTHER.
         if(this.countdown != 0) {
            result = SaveManager.STATE_CG;
         }

         if(GameScene.instance.hasPending) {
            SaveManager.level = 1;
            result = SaveManager.STATE_CHAPTHER;
         }

         next = result;
         break;
      }
      case 1: {
         byte result = SaveManager.state;
         switch(this.stage) {
         // Stage 0 of level 1 turns entities 0 and 1 and spawns three 4097 units just off the
         // western edge into slots 2 to 4.
         case 0:
            Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);
            result = SaveManager.STATE_START;
            collectEntities();
            ((CombatUnit)entities[0]).setDirection(13);
            ((CombatUnit)entities[1]).setDirection(12);
            entities[2] = Actor.spawn((short)4097, -16.0F, 1688.0F, 4.0F);
            entities[3] = Actor.spawn((short)4097, -64.0F, 1752.0F, 4.0F);
            entities[4] = Actor.spawn((short)4097, -32.0F, 1836.0F, 4.0F);
            this.stage = 2;
            break;
         case 2:
            // Once entities 0 and 1 are both in state 5, the three spawned units head for (-64,
            // 1794).
            if(entities[0].state == 5 && entities[1].state == 5) {
               entities[2].attack(-64, 1794, true);
               entities[3].attack(-64, 1794, true);
               entities[4].attack(-64, 1794, true);
               this.stage = 5;
               this.tick = 0;
            }
            break;
         case 5:
            // A unit that crosses x < -16 is set to state 5. The stage ends when all three are
            // gone or after 121 ticks, and their slots are then emptied.
            if(entities[2].posX < -16.0F) {
               entities[2].setState((byte)5);
            }

            if(entities[3].posX < -16.0F) {
               entities[3].setState((byte)5);
            }

            if(entities[4].posX < -16.0F) {
               entities[4].setState((byte)5);
            }

            if(entities[2].state == 5 && entities[3].state == 5 && entities[4].state == 5 || this.tick++ > 120) {
               this.stage = 20;
               this.tick = 0;
               entities[2] = null;
               entities[3] = null;
               entities[4] = null;
            }
            break;
         case 20:
            for(int i = 0; i < 64; ++i) {
               CombatUnit unit;
               // Only side-0 ships tagged exactly 0x01000000 receive this move order.
               if((unit = (CombatUnit)Actor.ships[i]) != null && unit.side == 0 && unit.score == 16777216) {
                  unit.setMoveTarget((int)unit.posX, (int)unit.posY, 4.0F, 200.0F);
               }
            }

            this.stage = 100;
            result = SaveManager.STATE_START;
            this.flags[0] = true;
            this.flags[1] = true;
            assignPatrolRoutes();
            break;
         case 100:
            Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);
            if(Actor.flagship.state == 2) {
               result = startScript(204, (byte)1);
               this.stage += 10;
               Actor.setSelectedUnit(Actor.flagship);
            }
            break;
         case 110:
            GameScene.instance.startDialog(201);
            this.stage = 200;
            break;
         case 200: {
            Turret raider;
            // Short-circuit order matters: the spawn is attempted only every 320 frames while
            // there are fewer than 2 enemy planes and at most 7 enemy ships. The x position is
            // 886, 986, 1086, 1186 or 1286. The first successful spawn also plays script 203.
            if(this.frame % 320 == 0 && Actor.enemyPlaneCount < 2 && Actor.enemyShipCount <= 7 && (raider = (Turret)Actor.spawn((short)20480, 886 + PathFinder.random.nextInt(5) * 100, -32.0F, 8.0F)) != null && Actor.flagship != null) {
               if(this.flags[0]) {
                  result = startScript(203, (byte)1);
                  this.flags[0] = false;
               }

               raider.attack(1200, 1000, false);
            }

            // Repeats the hint every 50 frames while own planes exist, until the player activates
            // a category-1 unit.
            if(this.flags[1] && this.frame % 50 == 0 && Actor.ownPlaneCount > 0) {
               GameScene.instance.showBubble("\u6309\u53f3\u8f6f\u952e\u53ef\u5207\u6362\u5230\u98de\u673a\u63a7\u5236!");
            }

            if(Actor.activeTarget != null && Actor.activeTarget.typeCode >> 12 == 1) {
               this.flags[1] = false;
               GameScene.instance.bubbleText = null;
            }

            // Stage 200 ends on zero enemy ships; stage 300 also waits for zero enemy planes.
            if(Actor.enemyShipCount == 0) {
               this.stage += 100;
            }
            break;
         }
         case 300:
            if(Actor.enemyShipCount == 0 && Actor.enemyPlaneCount == 0) {
               result = startScript(202, (byte)1);
               this.stage += 100;
            }
            break;
         case 400:
            result = SaveManager.STATE_INTRO;
            break;
         default:
            break;
         }

         // Losing the flagship, or it reaching state 5, overrides any stage result with
         // STATE_LOAD.
         if(Actor.flagship == null || Actor.flagship != null && Actor.flagship.state == 5) {
            result = SaveManager.STATE_LOAD;
         }

         next = result;
         break;
      }
      case 2: {
         byte result = SaveManager.state;
         float spawnX = 0.0F;
         float spawnY = 0.0F;
         float heading = 0.0F;
         switch(this.stage) {
         case 0:
            Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);

            for(int i = 0; i < 64; ++i) {
               Hunter structure;
               if((structure = (Hunter)Actor.lands[i]) != null && (structure.typeCode & 4095) < 2) {
                  structure.setState((byte)2);
               }
            }

            ++this.stage;
            GameScene.instance.startDialog(301);
            break;
         case 1:
            if(Actor.enemyLandCount == 0 && Actor.enemyShipCount == 0) {
               GameScene.instance.startDialog(302);
               ++this.stage;
            }
            break;
         case 2: {
            // Stage 2 is a survival phase that lasts until the tick passes 14400. Dialog 303 plays
            // at tick 400, and from tick 800 enemy ships in state 2, except type 24577, are sent
            // towards the flagship every 100 frames.
            if(this.tick == 400) {
               GameScene.instance.startDialog(303);
            }

            if(this.tick++ > 14400) {
               ++this.stage;
            }

            if(this.tick > 800 && this.frame % 100 == 0) {
               for(int i = 0; Actor.flagship != null && i < Actor.ships.length; ++i) {
                  CombatUnit unit;
                  if((unit = (CombatUnit)Actor.ships[i]) != null && unit.side == 1 && unit.typeCode != 24577 && unit.state == 2) {
                     unit.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
                     unit.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
                  }
               }
            }

            // Spawns from one of four edge points. kills tracks live 20481 raiders, because
            // onUnitEvent adds one on event 4 and removes one on event 2, so a 20481 spawns only
            // when none is counted.
            if(this.tick > 800 && Actor.enemyPlaneCount < 3 && this.frame % 280 == 0) {
               switch(PathFinder.random.nextInt(4)) {
               case 0:
                  spawnX = -32.0F;
                  spawnY = 400.0F;
                  heading = 4.0F;
                  break;
               case 1:
                  spawnX = 600.0F;
                  spawnY = -32.0F;
                  heading = 8.0F;
                  break;
               case 2:
                  spawnX = 1200.0F;
                  spawnY = -32.0F;
                  heading = 8.0F;
                  break;
               case 3:
                  spawnX = 2050.0F;
                  spawnY = 400.0F;
                  heading = 12.0F;
                  break;
               default:
                  break;
               }

               Turret raider;
               if(this.kills == 0) {
                  raider = (Turret)Actor.spawn((short)20481, spawnX, spawnY, heading);
               } else {
                  raider = (Turret)Actor.spawn((short)20480, spawnX, spawnY, heading);
               }

               if(Actor.flagship != null) {
                  raider.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
               }
            }

            // threats tracks live 24577 ships the same way. At 2 or more, nextInt(2) << 1 gives
            // 24576 or 24578; otherwise nextInt(3) gives any of 24576 to 24578.
            if(this.tick > 100 && Actor.enemyShipCount < 18 && this.frame % 120 == 0) {
               short type;
               if(this.threats >= 2) {
                  type = (short)(24576 + (PathFinder.random.nextInt(2) << 1));
               } else {
                  type = (short)(24576 + PathFinder.random.nextInt(3));
               }

               int marker = PathFinder.random.nextInt(10);
               CombatUnit ship = (CombatUnit)Actor.spawn(type, GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y, 8.0F);
               // A 24577 ship heads for the fixed point (985, 938) instead of the flagship.
               if(type == 24577) {
                  ship.attack(985, 938, false);
                  ship.setTarget(985, 938);
               } else if(Actor.flagship != null) {
                  ship.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
                  ship.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
               }
            }

            // Sends in replacement aircraft when the flagship runs low.
            if(Actor.flagship != null && Actor.ownPlaneCount + Actor.flagship.strongCount + Actor.flagship.weakCount < 5 && this.frame % 400 == 0) {
               this.spawnTimer = 0;
               // x is 0, 400, 800 or 1200. Reinforcements enter from y 2050, are parented to the
               // flagship and head for it.
               float reinforcementX = PathFinder.random.nextInt(4) * 400;
               Turret reinforcement = (Turret)Actor.spawn((short)(PathFinder.random.nextInt(2) == 0 ? 4096 : 4097), reinforcementX, 2050.0F, 4.0F);
               if(Actor.flagship != null) {
                  reinforcement.parent = Actor.flagship;
                  reinforcement.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
               }
            }

            // flags[0] tracks whether an 8196 ally exists (event 4 sets it, event 2 clears it).
            // Without one, an 8196 is spawned; otherwise an 8192 or 8194 appears at one of markers
            // 10 to 13.
            if(Actor.ownShipCount < 10 && this.frame % 100 == 0) {
               short type;
               if(!this.flags[0]) {
                  type = 8196;
               } else {
                  type = (short)(8192 + (PathFinder.random.nextInt(2) << 1));
               }

               int marker = PathFinder.random.nextInt(4);
               CombatUnit ally = (CombatUnit)Actor.spawn(type, GameMap.instance.markers[marker + 10].x, GameMap.instance.markers[marker + 10].y, 0.0F);
               if(Actor.flagship != null) {
                  ally.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
               }
            }
            break;
         }
         // The level is won once enemy ships, land units and planes all reach zero after the
         // survival phase.
         case 3:
            if(Actor.enemyShipCount == 0 && Actor.enemyLandCount == 0 && Actor.enemyPlaneCount == 0) {
               ++this.stage;
               result = startScript(304, (byte)1);
            }
            break;
         case 4:
            result = SaveManager.STATE_INTRO;
            break;
         default:
            break;
         }

         if(Actor.flagship == null || Actor.flagship.state == 5) {
            result = SaveManager.STATE_LOAD;
         }

         next = result;
         break;
      }
      case 3: {
         byte result = SaveManager.state;
         int wave = 0;
         switch(this.stage) {
         case 0:
            Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);
            ++this.stage;
            // A negative start delays the first raid. tick advances only while fewer than 3 enemy
            // planes exist, so at least 2221 such frames pass before tick exceeds 420.
            this.tick = -1800;
            Actor.flagship.fillSlots(3, 0);
            this.flags[0] = true;

            for(int i = 0; i < 64; ++i) {
               CombatUnit unit;
               if((unit = (CombatUnit)Actor.ships[i]) != null && unit.side == 0) {
                  unit.setDirection(8);
               }
            }

            GameScene.instance.startDialog(401);
            break;
         case 1:
            if(Actor.enemyPlaneCount < 3 && this.tick++ > 420) {
               this.tick = 0;

               // Three 20484 raiders spawn at random x values from 0 to 1999 along the top edge.
               // wave ends at 3 whenever this loop runs.
               for(wave = 0; wave < 3; ++wave) {
                  Actor raider;
                  if((raider = Actor.spawn((short)20484, PathFinder.random.nextInt(2000), -32.0F, 8.0F)) != null && Actor.flagship != null) {
                     raider.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
                  }
               }
            }

            // kills counts 24585 pairs tagged 0x04000000 and is decremented by onUnitEvent when
            // one hits event 2. New pairs arrive every 601 frames while fewer than 2 are counted.
            if(Actor.flagship != null && this.kills < 2 && this.spawnTimer++ > 600) {
               this.spawnTimer = 0;
               // The y value depends on the flagship: 957 (east) or 1298 (west) above y 2460;
               // otherwise 3116 + (wave << 5), which is 3116, or 3212 if raiders spawned this
               // frame.
               CombatUnit east = (CombatUnit)Actor.spawn((short)24585, 2033.0F, Actor.flagship.posY < 2460.0F ? 957.0F : 3116 + (wave << 5), 12.0F);
               east.score = 67108864;
               ++this.kills;
               if(east != null && Actor.flagship != null) {
                  east.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
               }

               CombatUnit west = (CombatUnit)Actor.spawn((short)24585, 2.0F, Actor.flagship.posY < 2460.0F ? 1298.0F : 3116 + (wave << 5), 12.0F);
               west.score = 67108864;
               ++this.kills;
               if(west != null && Actor.flagship != null) {
                  west.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
               }
            }

            // The first time the flagship passes y 3050, every ship tagged 0x01000000 is sent at
            // it, retagged 0x04000000 and counted in kills, and dialog 402 plays once.
            if(this.flags[0] && Actor.flagship != null && Actor.flagship.posY > 3050.0F) {
               for(int i = 0; i < Actor.ships.length; ++i) {
                  CombatUnit unit;
                  if((unit = (CombatUnit)Actor.ships[i]) != null && unit.score == 16777216) {
                     unit.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
                     unit.score = 67108864;
                     ++this.kills;
                  }
               }

               GameScene.instance.startDialog(402);
               this.flags[0] = false;
            }

            // Passing y 3951 wins the level through script 403.
            if(Actor.flagship != null && Actor.flagship.posY > 3951.0F) {
               ++this.stage;
               result = startScript(403, (byte)1);
            }
            break;
         case 2:
            result = SaveManager.STATE_INTRO;
            break;
         default:
            break;
         }

         if(Actor.flagship == null || Actor.flagship.state == 5) {
            result = SaveManager.STATE_LOAD;
         }

         next = result;
         break;
      }
      case 4: {
         byte result = SaveManager.state;
         switch(this.stage) {
         case 0:
            GameScene.instance.startDialog(100);
            Actor.flagship.fillSlots(6, 0);
            this.tick = 0;
            ++this.stage;
            collectEntities();
            activateDefences();
            Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);
            GameScene.instance.startDialog(100);
            this.flags[0] = true;
            // After the increment at the top of the next update, frame is 697. The first frame %
            // 100 and frame % 700 checks therefore fire three frames later, at 700, instead of
            // after a full cycle.
            this.frame = 696;
            break;
         // Stages 1 and 2 each take one frame before the combat stage.
         case 1:
            ++this.stage;
            break;
         case 2:
            ++this.stage;
            break;
         case 3: {
            // A 24581 hunter spawns every 300 frames at x 20, 404, 788 or 1172 while fewer than 4
            // enemy ships exist.
            if(Actor.flagship != null && Actor.enemyShipCount < 4 && this.frame % 300 == 0) {
               CombatUnit hunter = (CombatUnit)Actor.spawn((short)24581, PathFinder.random.nextInt(4) * 384 + 20, 18.0F, 8.0F);
               hunter.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
               hunter.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
            }

            // tick advances only while the flagship exists. After tick 320, a raider spawns every
            // 100 frames while fewer than 9 enemy planes exist, and each spawn counts in kills.
            // threats limits 20481 raiders to one at a time; onUnitEvent decrements it on that
            // type's event 2.
            if(Actor.flagship != null && this.tick++ > 320 && Actor.enemyPlaneCount < 9 && this.frame % 100 == 0) {
               ++this.kills;
               int type;
               if(this.threats < 1) {
                  type = 20481;
                  ++this.threats;
               } else {
                  type = 20480;
               }

               Turret raider = (Turret)Actor.spawn((short)type, PathFinder.random.nextInt(4) * 240, 18.0F, 8.0F);
               // Java % keeps the sign of nextInt(), so each aim offset is between -31 and 31.
               raider.attack((int)Actor.flagship.posX + PathFinder.random.nextInt() % 32, (int)Actor.flagship.posY + PathFinder.random.nextInt() % 32, false);
            }

            // Every 700 frames, all side-1 ships retarget the flagship and side-1 planes attack
            // it.
            if(Actor.flagship != null && this.frame % 700 == 0) {
               for(int i = 0; i < Actor.ships.length; ++i) {
                  Actor ship;
                  if((ship = Actor.ships[i]) != null && ship.side == 1) {
                     ship.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
                  }
               }

               for(int i = 0; i < Actor.planes.length; ++i) {
                  Actor plane;
                  if((plane = Actor.planes[i]) != null && plane.side == 1) {
                     plane.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, true);
                  }
               }
            }

            // tick only grows, so script 103 plays once.
            if(this.tick == 1000) {
               result = startScript(103, (byte)1);
               ++this.tick;
            }

            // Dialog 101 plays once after 30 raider spawns; more than 60 spawns ends the combat
            // stage.
            if(this.flags[0] && this.kills > 30) {
               GameScene.instance.startDialog(101);
               this.flags[0] = false;
            }

            if(this.kills > 60) {
               ++this.stage;
               GameScene.instance.startDialog(102);
            }
            break;
         }
         case 4:
            if(Actor.enemyPlaneCount == 0 && Actor.enemyShipCount == 0) {
               ++this.stage;
               result = startScript(105, (byte)1);
            }
            break;
         case 5:
            result = SaveManager.STATE_INTRO;
            break;
         default:
            break;
         }

         if(Actor.flagship == null || Actor.flagship.state == 5) {
            result = SaveManager.STATE_LOAD;
         }

         next = result;
         break;
      }
      case 5: {
         byte result = SaveManager.state;
         switch(this.stage) {
         case 0:
            // Level 5 collects entities, assigns patrol routes and fills entities[10], which must
            // be a Spawner.
            collectEntities();
            assignPatrolRoutes();
            ++this.stage;
            this.tick = 0;
            ((Spawner)entities[10]).fillSlots(0, 0);
            GameScene.instance.startDialog(500);
            Actor.setDifficulty(1);
            break;
         case 1:
            // Every 41 ticks, entities[10] attacks a random point up to 219 units from marker 10
            // in x and y. entities[11] follows within 49 units of entities[10].
            if(this.tick++ > 40) {
               if(entities[10] != null && entities[10].state == 2) {
                  entities[10].attack(GameMap.instance.markers[10].x + PathFinder.random.nextInt(220), GameMap.instance.markers[10].y + PathFinder.random.nextInt(220), true);
               }

               if(entities[10] != null && entities[11] != null && entities[11].state == 2) {
                  entities[11].attack((int)entities[10].posX + PathFinder.random.nextInt(50), (int)entities[10].posY + PathFinder.random.nextInt(50), true);
               }

               this.tick = 0;
            }

            // The level is won when entities[10] is missing or in state 5; it is lost when no own
            // ships remain.
            if(entities[10] == null || entities[10].state == 5) {
               ++this.stage;
               result = startScript(501, (byte)1);
            }
            break;
         case 2:
            result = SaveManager.STATE_INTRO;
            break;
         default:
            break;
         }

         if(Actor.ownShipCount == 0) {
            result = SaveManager.STATE_LOAD;
         }

         next = result;
         break;
      }
      case 6:
         next = this.updateSalvo();
         break;
      case 7:
         next = this.updateDefense();
         break;
      case 8:
         next = this.updateNavy();
         break;
      case 9:
         next = this.updateEscort();
         break;
      case 10: {
         byte result = SaveManager.state;
         switch(this.stage) {
         case 0:
            // kills and threats act as budgets of 50 friendly fighters and 50 enemy raiders;
            // countdown allows 10 raiders of type 20485.
            this.kills = 50;
            this.threats = 50;
            this.countdown = 10;
            ++this.stage;
            Camera.centerOn(1285, 2966);
            this.flags[0] = true;
            Effects.setMode((byte)1);
            GameScene.instance.startDialog(104);
            break;
         case 1:
            // Every 10 frames a fighter spawns at x = 0 to 2880 in steps of 320. The first fighter
            // spawned becomes the pending target. The budget drops even if the spawn returns null.
            if(this.frame % 10 == 0 && Actor.ownPlaneCount < 15 && this.kills > 0) {
               Turret fighter;
               if((fighter = (Turret)Actor.spawn((short)4096, PathFinder.random.nextInt(10) * 320, 3122.0F, 0.0F)) != null) {
                  fighter.attack(1536, 1536, false);
                  if(this.flags[0]) {
                     Effects.setMode((byte)1);
                     Actor.pendingTarget = fighter;
                     this.flags[0] = false;
                  }
               }

               --this.kills;
            }

            if(this.frame % 10 == 0 && Actor.enemyPlaneCount < 15 && this.threats > 0) {
               float spawnX = PathFinder.random.nextInt(10) * 320;
               float spawnY = -32.0F;
               Turret raider;
               // activeEnemies counts 20485 raiders between event 4 and the hidden-unit event 2.
               // At most 5 are counted at once, and the rest fall back to 20480.
               if(this.activeEnemies < 5 && this.countdown > 0) {
                  raider = (Turret)Actor.spawn((short)20485, spawnX, spawnY, 8.0F);
                  --this.countdown;
               } else {
                  raider = (Turret)Actor.spawn((short)20480, spawnX, spawnY, 8.0F);
               }

               if(raider != null) {
                  raider.attack(1536, 1536, false);
               }

               --this.threats;
            }
            break;
         default:
            break;
         }

         // Both end checks run each frame. The win check comes second, so it overrides a loss on
         // the same frame.
         if(this.kills <= 0 && Actor.ownPlaneCount <= 0) {
            result = SaveManager.STATE_LOAD;
         }

         if(this.threats <= 0 && Actor.enemyPlaneCount <= 0) {
            result = SaveManager.STATE_INTRO;
         }

         next = result;
         break;
      }
      case 11:
         next = this.updateWaves();
         break;
      case 12:
         next = this.updateConvoy();
         break;
      case 13:
         next = this.updateBarrage();
         break;
      case 14:
         next = this.updateRaid();
         break;
      case 15:
         next = this.updateReconRun();
         break;
      default:
         break;
      }

      return next;
   }

   /**
    * Draws only in tutorial stage 1110 while in STATE_GAME, marking entities[3]. It reads the same
    * frame counter as the cadences.
    */
   public final void paint(Graphics graphics) {
      int markX = 0;
      int markY = 0;
      boolean marked = false;
      switch(this.level) {
      case 0:
         if(SaveManager.state == SaveManager.STATE_GAME) {
            switch(this.stage) {
            case 1110:
               markX = (int)entities[3].posX;
               markY = (int)entities[3].posY;
               marked = true;
               break;
            default:
               break;
            }
         }
         break;
      default:
         break;
      }

      if(marked) {
         // Converts to screen space and clamps so the 32-pixel frame stays visible. For example, a
         // target 50 pixels left of the view gives left 0, which becomes -16 after centring. top
         // is kept between 32 and viewHeight - 64 before centring.
         int left = markX - Camera.instance.offsetX;
         int top = markY - Camera.instance.offsetY;
         if(left < 0) {
            left = 0;
         }

         if(left > Camera.instance.viewWidth) {
            left = Camera.instance.viewWidth - 32;
         }

         if(top < 32) {
            top = 32;
         }

         if(top > Camera.instance.viewHeight - 32 - 32) {
            top = Camera.instance.viewHeight - 32 - 32;
         }

         left -= 16;
         top -= 16;
         // blinking target frame
         if(this.frame % 4 >= 2) {
            graphics.setColor(16711680);
            graphics.drawRect(left + this.frame % 4, top + this.frame % 4, 32 - this.frame % 4, 32 - this.frame % 4);
            return;
         }

         graphics.setColor(16777215);
         graphics.drawRect(left + this.frame % 4, top + this.frame % 4, 32 + this.frame % 4, 32 + this.frame % 4);
      }
   }

   /**
    * Receives unit events and adjusts the counters and flags that the level scripts read; it does
    * nothing while Actor.mode is 2. Most levels pair event 4 (increment) with event 2 (decrement)
    * for one typeCode, so the counter follows how many such units are between the two events.
    */
   public final void onUnitEvent(short event, Actor unit) {
      if(Actor.mode == 2) {
         return;
      }

      switch(this.level) {
      case 0:
         // Counts events 241 and 243 only during the stage that waits for three of them.
         if(this.stage == 1205 && (event == 241 || event == 243)) {
            ++this.kills;
         }

         if(SaveManager.state == SaveManager.STATE_REAL && (event == 241 || event == 243) && this.stage == 1500) {
            ++this.kills;
         }

         if(event == 5 && this.stage == 11) {
            this.flags[0] = true;
         }

         if(event == 6 && this.stage == 1810) {
            this.flags[0] = true;
         }

         // Sets the flag only once per wait, and only for events 249 from an active unit other
         // than typeCode 8200. Zeroing the tick starts the 80-frame delay in stage 1822.
         if(!this.flags[0] && Actor.activeTarget != null && Actor.activeTarget.typeCode != 8200 && event == 249 && this.stage == 1822) {
            this.flags[0] = true;
            this.tick = 0;
         }

         if(!this.flags[0] && event == 8 && this.stage == 1825) {
            this.flags[0] = true;
            this.tick = 0;
         }
         break;
      case 1:
         break;
      case 2:
         // Level 2: kills follows live 20481 raiders, threats follows 24577 ships, and flags[0]
         // follows whether an 8196 ally exists.
         if(event == 4 && unit.typeCode == 20481) {
            ++this.kills;
         }

         if(event == 2 && unit.typeCode == 20481) {
            --this.kills;
         }

         if(event == 4 && unit.typeCode == 24577) {
            ++this.threats;
         }

         if(event == 2 && unit.typeCode == 24577) {
            --this.threats;
         }

         if(event == 4 && unit.typeCode == 8196) {
            this.flags[0] = true;
         }

         if(event == 2 && unit.typeCode == 8196) {
            this.flags[0] = false;
         }
         break;
      case 3:
         // Level 3 counts down only 24585 ships carrying the 0x04000000 tag that the script
         // assigned.
         if(event == 2 && unit.typeCode == 24585 && unit.score == 67108864) {
            --this.kills;
         }
         break;
      case 4:
         if(event == 2 && unit.typeCode == 20481) {
            --this.threats;
         }
         break;
      case 5:
         break;
      case 6:
         // Level 6: kills counts down 28832 units toward the win at zero, and threats frees a
         // hunter slot when a tagged 24581 goes.
         if(event == 2 && unit.typeCode == 28832) {
            --this.kills;
         }

         if(event == 2 && unit.typeCode == 24581 && unit.score == 67108864) {
            --this.threats;
         }
         break;
      case 7:
         if(event == 4 && unit.typeCode == 24577) {
            ++this.threats;
         }

         if(event == 2 && unit.typeCode == 24577) {
            --this.threats;
         }
         break;
      case 9:
         break;
      case 10:
         if(event == 4 && unit.typeCode == 20485) {
            ++this.activeEnemies;
         }

         // Any hidden unit's event 2 shows the bubble and frees one active-enemy slot in level 10.
         if(event == 2 && unit.hidden) {
            GameScene.instance.showBubble("\u6ce8\u610f\u654c\u519b\u7684\u9690\u5f62\u98de\u673a\uff0c\u54c8\u54c8\uff0c\u6211\u53c8\u5e72\u6389\u4e00\u4e2a\u3002");
            --this.activeEnemies;
         }
         break;
      case 11:
         // Level 11: a side-1, category-6 unit tagged 0x02000000 that fires event 1 is counted and
         // set to state 5. updateWaves fails the level at 10.
         if(event == 1 && unit.side == 1 && unit.typeCode >> 12 == 6 && unit.score == 33554432) {
            ++this.kills;
            unit.setState((byte)5);
         }
         break;
      case 12:
         // Level 12 tracks 24577 ships in threats and hidden 20481 units in activeEnemies.
         if(event == 4 && unit.typeCode == 24577) {
            ++this.threats;
         }

         if(event == 2 && unit.typeCode == 24577) {
            --this.threats;
         }

         if(event == 2 && unit.typeCode == 20481 && unit.hidden) {
            --this.activeEnemies;
         }
         break;
      case 13:
         break;
      case 14:
         // Levels 14 and 15 use the same tracking: 20481 in kills, 24577 in threats, 8193 allies
         // in activeEnemies and 8196 presence in flags[0].
         if(event == 4 && unit.typeCode == 20481) {
            ++this.kills;
         }

         if(event == 2 && unit.typeCode == 20481) {
            --this.kills;
         }

         if(event == 4 && unit.typeCode == 24577) {
            ++this.threats;
         }

         if(event == 2 && unit.typeCode == 24577) {
            --this.threats;
         }

         if(event == 4 && unit.typeCode == 8193) {
            ++this.activeEnemies;
         }

         if(event == 2 && unit.typeCode == 8193) {
            --this.activeEnemies;
         }

         if(event == 4 && unit.typeCode == 8196) {
            this.flags[0] = true;
         }

         if(event == 2 && unit.typeCode == 8196) {
            this.flags[0] = false;
         }
         break;
      case 15:
         if(event == 4 && unit.typeCode == 20481) {
            ++this.kills;
         }

         if(event == 2 && unit.typeCode == 20481) {
            --this.kills;
         }

         if(event == 4 && unit.typeCode == 24577) {
            ++this.threats;
         }

         if(event == 2 && unit.typeCode == 24577) {
            --this.threats;
         }

         if(event == 4 && unit.typeCode == 8193) {
            ++this.activeEnemies;
         }

         if(event == 2 && unit.typeCode == 8193) {
            --this.activeEnemies;
         }

         if(event == 4 && unit.typeCode == 8196) {
            this.flags[0] = true;
         }

         if(event == 2 && unit.typeCode == 8196) {
            this.flags[0] = false;
         }
         break;
      case 114:
         if(event == 4 && unit.typeCode == 8193) {
            ++this.threats;
         }

         if(event == 2 && unit.typeCode == 8193) {
            --this.threats;
         }

         if(event == 2 && unit.typeCode == 4097) {
            --this.activeEnemies;
         }

         // Here 20485 and 20486 units are sent to a random one of markers 0 to 7 on event 4.
         if(event == 4 && unit.typeCode == 20485) {
            int marker = PathFinder.random.nextInt(8);
            unit.attack(GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y, false);
         }

         if(event == 4 && unit.typeCode == 20486) {
            int marker = PathFinder.random.nextInt(8);
            unit.attack(GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y, false);
         }

         if(event == 2 && unit.typeCode == 8195) {
            ++this.countdown;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Level 7 script. Barracks in slots 10 to 13 get 900 health, and waves run until more than 45
    * 24579 ships have been spawned. The level is lost at 15 destroyed own ships.
    */
   private byte updateDefense() {
      byte next = SaveManager.state;
      switch(this.stage) {
      case 0:
         this.tick = 0;
         ++this.stage;
         collectEntities();
         ((Barracks)entities[10]).setProduction((byte)1);
         ((Barracks)entities[12]).setProduction((byte)1);
         ((Barracks)entities[10]).health = 900;
         ((Barracks)entities[11]).health = 900;
         ((Barracks)entities[12]).health = 900;
         ((Barracks)entities[13]).health = 900;
         Camera.centerOn(411, 1589);
         GameScene.instance.startDialog(700);
         this.flags[0] = true;
         break;
      case 1:
         ++this.stage;
         break;
      case 2:
         ++this.stage;
         break;
      case 3: {
         // Every 301 spawnTimer ticks, while fewer than 3 enemy planes exist, a raider spawns at x
         // = 200 + marker × 768 and heads for that marker.
         if(Actor.enemyPlaneCount < 3 && this.spawnTimer++ > 300) {
            this.spawnTimer = 0;
            int marker = PathFinder.random.nextInt(6);
            Actor raider;
            if((raider = Actor.spawn((short)20480, 200 + marker * 768, -32.0F, 8.0F)) != null) {
               raider.attack(GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y, false);
            }
         }

         // Every 81 ticks, while fewer than 18 enemy ships exist: if carrierCount is below 6, a
         // 24579 spawns and is counted in kills. Otherwise threats picks 24576/24578 at 3 or more,
         // or any of 24576 to 24578.
         if(Actor.enemyShipCount < 18 && this.tick++ > 80) {
            this.tick = 0;
            short type;
            if(Actor.carrierCount < 6) {
               type = 24579;
               ++this.kills;
            } else if(this.threats >= 3) {
               type = (short)(24576 + (PathFinder.random.nextInt(2) << 1));
            } else {
               type = (short)(24576 + PathFinder.random.nextInt(3));
            }

            int marker = PathFinder.random.nextInt(6);
            Actor ship;
            if((ship = Actor.spawn(type, marker * 350 + 18, 18.0F, 8.0F)) != null) {
               ship.setTarget(GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y);
               ship.attack(GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y, false);
            }
         }

         if(this.flags[0] && this.kills > 30) {
            GameScene.instance.startDialog(701);
            this.flags[0] = false;
         }

         // Ending the waves also sends 12 friendly fighters, alternating 4096 and 4097, in rows 16
         // apart from y 1004 towards a random point near (2831, 1733).
         if(this.kills > 45) {
            ++this.stage;
            GameScene.instance.startDialog(702);

            for(int i = 0; i < 12; ++i) {
               // Unary minus binds before the shift, so x is (-n) << 4 with n from 0 to 7, giving
               // 0, -16 … -112.
               Turret fighter = (Turret)Actor.spawn(i % 2 == 0 ? (short)4096 : (short)4097, -PathFinder.random.nextInt(8) << 4, (i << 4) + 1004, 4.0F);
               fighter.attack(2831 + PathFinder.random.nextInt() % 64, 1733 + PathFinder.random.nextInt() % 64, false);
            }
         }
         break;
      }
      case 4:
         if(Actor.enemyPlaneCount == 0 && Actor.enemyShipCount == 0) {
            next = SaveManager.STATE_INTRO;
         }
         break;
      default:
         break;
      }

      if(Actor.destroyedOwnShipCount >= 15) {
         next = SaveManager.STATE_LOAD;
      }

      return next;
   }

   /**
    * Level 11 script. There is a long wait, then a column of tiles is opened, then 36 spawns
    * arrive from marker 0. The level is lost if 10 tagged runners are counted by onUnitEvent or
    * the flagship is missing.
    */
   private byte updateWaves() {
      byte next = SaveManager.state;
      switch(this.stage) {
      case 0:
         Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);
         GameScene.instance.startDialog(110);
         ++this.stage;
         break;
      case 1:
         // The first stage lasts 7681 ticks. It then clears rows 33 to 46 of tile column 0.
         if(this.tick++ >= 7680) {
            GameScene.instance.startDialog(111);
            ++this.stage;
            this.tick = 0;

            for(int row = 33; row <= 46; ++row) {
               GameMap.setTile(0, row, (byte)0);
            }
         }
         break;
      case 2:
         if(this.tick == 800) {
            GameScene.instance.startDialog(112);
         }

         if(Actor.enemyShipCount < 12 && this.tick++ >= 80) {
            this.tick = 0;
            // threats counts spawns. Its old values 0 to 35 spawn units, so 36 arrive in total,
            // and the 37th pass moves to stage 3.
            if(this.threats++ > 35) {
               ++this.stage;
               break;
            }

            // After the increment, values 5, 10 … 35 (7 of the 36) spawn a 24576 aimed at the
            // flagship. The other 29 are tagged runners sent to marker 1: about 7 in 10 are
            // 24576/24578 and the rest are 24577.
            if(this.threats % 5 != 0) {
               int type;
               if(PathFinder.random.nextInt(10) > 2) {
                  type = PathFinder.random.nextInt(2) == 0 ? 24576 : 24578;
               } else {
                  type = 24577;
               }

               Actor runner = Actor.spawn((short)type, GameMap.instance.markers[0].x, GameMap.instance.markers[0].y + PathFinder.random.nextInt(6) * 17, 12.0F);
               runner.score = 33554432;
               runner.attack(GameMap.instance.markers[1].x, GameMap.instance.markers[1].y + PathFinder.random.nextInt(64), true);
               break;
            }

            Actor attacker = Actor.spawn((short)24576, GameMap.instance.markers[0].x, GameMap.instance.markers[0].y + PathFinder.random.nextInt(6) * 17, 12.0F);
            if(Actor.flagship != null) {
               attacker.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
               attacker.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
            }
         }
         break;
      case 3:
         // The level is won when no enemy ships remain and fewer than 10 runners were counted.
         if(Actor.enemyShipCount == 0 && this.kills < 10) {
            next = SaveManager.STATE_INTRO;
         }
         break;
      default:
         break;
      }

      if(this.kills >= 10 || Actor.flagship == null) {
         next = SaveManager.STATE_LOAD;
      }

      return next;
   }

   /**
    * Level 14 script. It follows the same pattern as level 2, using markers 160 to 163 for allies,
    * marker 176 for 24577 ships and a reinforcement row at y 3090. The survival phase lasts until
    * the tick passes 12480, with dialog 141 at 8000.
    */
   private byte updateRaid() {
      byte next = SaveManager.state;
      float spawnX = 0.0F;
      float spawnY = 0.0F;
      float heading = 0.0F;
      switch(this.stage) {
      case 0:
         Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);

         for(int i = 0; i < 64; ++i) {
            Hunter structure;
            if((structure = (Hunter)Actor.lands[i]) != null && (structure.typeCode & 4095) < 2) {
               structure.setState((byte)2);
            }
         }

         ++this.stage;
         GameScene.instance.startDialog(140);
         // Starts the 8193 counter at 2, so 8193 allies are spawned only once it drops below 2
         // through event 2.
         this.activeEnemies = 2;
         break;
      case 1:
         ++this.stage;
         break;
      case 2: {
         if(this.tick++ > 12480) {
            ++this.stage;
         }

         if(this.tick == 8000) {
            GameScene.instance.startDialog(141);
         }

         // Every 100 frames, side-1 ships in state 2, except types 24577 and 24584, are sent at
         // the flagship.
         if(this.frame % 100 == 0) {
            for(int i = 0; Actor.flagship != null && i < Actor.ships.length; ++i) {
               CombatUnit unit;
               if((unit = (CombatUnit)Actor.ships[i]) != null && unit.side == 1 && unit.typeCode != 24577 && unit.typeCode != 24584 && unit.state == 2) {
                  unit.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
                  unit.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
               }
            }
         }

         if(this.tick > 300 && Actor.enemyPlaneCount < 3 && this.frame % 280 == 0) {
            switch(PathFinder.random.nextInt(4)) {
            case 0:
               spawnX = -32.0F;
               spawnY = 400.0F;
               heading = 4.0F;
               break;
            case 1:
               spawnX = 600.0F;
               spawnY = -32.0F;
               heading = 8.0F;
               break;
            case 2:
               spawnX = 1200.0F;
               spawnY = -32.0F;
               heading = 8.0F;
               break;
            case 3:
               spawnX = 2050.0F;
               spawnY = -32.0F;
               heading = 12.0F;
               break;
            default:
               break;
            }

            Turret raider;
            if(this.kills == 0) {
               raider = (Turret)Actor.spawn((short)20481, spawnX, spawnY, heading);
            } else {
               raider = (Turret)Actor.spawn((short)20480, spawnX, spawnY, heading);
            }

            if(Actor.flagship != null) {
               raider.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
            }
         }

         if(this.tick > 300 && Actor.enemyShipCount < 12 && this.frame % 120 == 0) {
            short type;
            if(this.threats >= 2) {
               type = (short)(24576 + (PathFinder.random.nextInt(2) << 1));
            } else {
               type = (short)(24576 + PathFinder.random.nextInt(3));
            }

            int marker = PathFinder.random.nextInt(10);
            CombatUnit ship = (CombatUnit)Actor.spawn(type, GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y, 8.0F);
            if(type == 24577) {
               float targetX = GameMap.instance.markers[176].x;
               float targetY = GameMap.instance.markers[176].y;
               ship.attack((int)targetX, (int)targetY, false);
               ship.setTarget((int)targetX, (int)targetY);
            } else if(Actor.flagship != null) {
               ship.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
               ship.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
            }
         }

         // Sends in replacement aircraft when the flagship runs low.
         if(Actor.flagship != null && Actor.ownPlaneCount + Actor.flagship.strongCount + Actor.flagship.weakCount < 5 && this.frame % 400 == 0) {
            this.spawnTimer = 0;
            float reinforcementX = PathFinder.random.nextInt(4) * 400;
            Turret reinforcement = (Turret)Actor.spawn((short)(PathFinder.random.nextInt(2) == 0 ? 4096 : 4097), reinforcementX, 3090.0F, 4.0F);
            if(Actor.flagship != null) {
               reinforcement.parent = Actor.flagship;
               reinforcement.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
            }
         }

         // Ally choice: 8196 if none exists, else 8193 while fewer than 2 are counted, else 8192
         // or 8194.
         if(Actor.ownShipCount < 10 && this.frame % 100 == 0) {
            short type;
            if(!this.flags[0]) {
               type = 8196;
            } else if(this.activeEnemies < 2) {
               type = 8193;
            } else {
               type = (short)(8192 + (PathFinder.random.nextInt(2) << 1));
            }

            int marker = PathFinder.random.nextInt(4);
            CombatUnit ally = (CombatUnit)Actor.spawn(type, GameMap.instance.markers[marker + 160].x, GameMap.instance.markers[marker + 160].y, 0.0F);
            if(Actor.flagship != null) {
               ally.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
            }
         }
         break;
      }
      // Stage 3 keeps reinforcing allies until enemy ships, land units and planes are all zero.
      case 3:
         if(Actor.ownShipCount < 10 && this.frame % 100 == 0) {
            short type;
            if(!this.flags[0]) {
               type = 8196;
            } else if(this.activeEnemies < 2) {
               type = 8193;
            } else {
               type = (short)(8192 + (PathFinder.random.nextInt(2) << 1));
            }

            int marker = PathFinder.random.nextInt(4);
            CombatUnit ally = (CombatUnit)Actor.spawn(type, GameMap.instance.markers[marker + 160].x, GameMap.instance.markers[marker + 160].y, 0.0F);
            if(Actor.flagship != null) {
               ally.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
            }
         }

         if(Actor.enemyShipCount == 0 && Actor.enemyLandCount == 0 && Actor.enemyPlaneCount == 0) {
            ++this.stage;
         }
         break;
      case 4:
         next = SaveManager.STATE_INTRO;
         break;
      default:
         break;
      }

      if(Actor.flagship == null || Actor.flagship.state == 5) {
         next = SaveManager.STATE_LOAD;
      }

      return next;
   }

   /**
    * Level 8 script. entities[3] is escorted along markers 0 and 1, entities[4] becomes the
    * player's escort, and the barracks in entities[2] later sends a unit whose fate decides the
    * result.
    */
   private byte updateNavy() {
      byte next = SaveManager.state;
      switch(this.stage) {
      case 0:
         collectEntities();
         entities[0].setTarget(-10000, -10000);
         entities[1].setTarget(-10000, -10000);
         entities[3].setTarget(-10000, -10000);
         ((CombatUnit)entities[0]).setDirection(8);
         ((CombatUnit)entities[1]).setDirection(8);
         ((CombatUnit)entities[3]).setMoveTarget((int)entities[3].posX, (int)entities[3].posY, 0.0F, 100.0F);
         next = SaveManager.STATE_START;
         ((Barracks)entities[2]).setDurability(100000);
         // Setup: entities 0, 1 and 3 get parked targets and directions, the barracks in slot 2
         // gets durability 100000, entities[3] gets an offset, and every land of type 28673 is set
         // to state 2.
         entities[3].setOffset(0, 112);

         for(int i = 0; i < 64; ++i) {
            Hunter structure;
            if((structure = (Hunter)Actor.lands[i]) != null && structure.typeCode == 28673) {
               structure.setState((byte)2);
            }
         }

         ++this.stage;
         break;
      case 1:
         // Once entities[3] reaches state 2 after its move order, it is sent to marker 0.
         Camera.centerOn((int)entities[3].posX, (int)entities[3].posY);
         if(entities[3].state == 2) {
            entities[3].attack(GameMap.instance.markers[0].x, GameMap.instance.markers[0].y, true);
            ++this.stage;
            this.flags[0] = true;
         }
         break;
      case 2:
         Camera.centerOn((int)entities[3].posX, (int)entities[3].posY);
         // After 101 ticks with entities[3] in state 2, entities 0 and 1 go to markers 2 and 3.
         // flags[1] then makes entities[3] head for marker 1 about 11 ticks later.
         if(this.flags[0] && entities[3].state == 2 && this.tick++ > 100) {
            entities[0].attack(GameMap.instance.markers[2].x, GameMap.instance.markers[2].y, true);
            entities[1].attack(GameMap.instance.markers[3].x, GameMap.instance.markers[3].y, true);
            this.flags[0] = false;
            this.flags[1] = true;
            this.tick = 0;
         }

         if(this.flags[1] && this.tick++ > 10) {
            entities[3].attack(GameMap.instance.markers[1].x, GameMap.instance.markers[1].y, true);
            this.flags[1] = false;
            ++this.stage;
            this.tick = 0;
            this.flags[2] = true;
         }
         break;
      case 3:
         if(SaveManager.state == SaveManager.STATE_START) {
            Camera.centerOn((int)entities[3].posX, (int)entities[3].posY);
            // When entities[3] passes above y 3535, a 4096 escort spawns, becomes the pending
            // target and is stored in entities[4], and the game switches to STATE_GAME.
            if(entities[3].posY < 3535.0F) {
               Turret escort = (Turret)Actor.spawn((short)4096, 46.0F, 4150.0F, 0.0F);
               escort.attack(1644, 2753, false);
               Actor.pendingTarget = escort;
               next = SaveManager.STATE_GAME;
               entities[4] = escort;
               GameScene.instance.startDialog(800);
               ++this.stage;
            }
         }
         break;
      case 4:
         // After 31 ticks, the barracks launches a 20483 unit toward (-100, 3385). The early
         // return skips this frame's end checks.
         if(this.flags[2] && entities[3].state == 2 && this.tick++ > 30) {
            ((Barracks)entities[2]).spawnUnit((short)20483, 1042, -64).attack(-100, 3385, true);
            this.tick = 0;
            this.flags[2] = false;
            ++this.stage;
            return next;
         }

         // Losing the escort gives STATE_LOAD, but entities[3] being gone is checked afterwards
         // and overrides it with STATE_INTRO.
         if(entities[4] == null || entities[4].state == 5) {
            next = SaveManager.STATE_LOAD;
         }

         if(entities[3] == null || entities[3].state == 5) {
            next = SaveManager.STATE_INTRO;
         }
         break;
      case 5:
         // Stage 5 result: the barracks' rally target gone gives STATE_INTRO, it passing x < -16
         // gives STATE_LOAD, and the escort gone also gives STATE_LOAD; later checks override
         // earlier ones.
         if(((Barracks)entities[2]).rallyTarget == null || ((Barracks)entities[2]).rallyTarget.state == 5) {
            next = SaveManager.STATE_INTRO;
         }

         if(((Barracks)entities[2]).rallyTarget != null && ((Barracks)entities[2]).rallyTarget.posX < -16.0F) {
            next = SaveManager.STATE_LOAD;
         }

         if(entities[4] == null || entities[4].state == 5) {
            next = SaveManager.STATE_LOAD;
         }
         break;
      default:
         break;
      }

      return next;
   }

   /**
    * Level 6 script. kills starts at 6 and onUnitEvent lowers it for each 28832 unit's event 2;
    * zero ends the level after a 51-tick pause.
    */
   private byte updateSalvo() {
      byte next = SaveManager.state;
      switch(this.stage) {
      case 0:
         Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);
         activateDefences();

         for(int i = 0; i < 64; ++i) {
            CombatUnit unit;
            if((unit = (CombatUnit)Actor.ships[i]) != null && unit.side == 0) {
               unit.setDirection(4);
            }
         }

         collectEntities();
         ((Barracks)entities[10]).setProduction((byte)1);
         this.kills = 6;
         ++this.stage;
         Actor.flagship.fillSlots(6, 0);
         GameScene.instance.startDialog(600);
         this.flags[0] = true;
         break;
      case 1:
         // threats counts live tagged 24581 hunters, so at most 2 exist. A new one spawns at one
         // of markers 0 to 3 every 150 frames.
         if(this.threats < 2 && this.frame % 150 == 0) {
            int marker = PathFinder.random.nextInt(4);
            CombatUnit hunter = (CombatUnit)Actor.spawn((short)24581, GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y, 8.0F);
            hunter.score = 67108864;
            ++this.threats;
            if(Actor.flagship != null) {
               hunter.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
               hunter.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
            }
         }

         if(this.frame % 100 == 0) {
            for(int i = 0; Actor.flagship != null && i < Actor.ships.length; ++i) {
               CombatUnit unit;
               // Only side-1 ships carrying this level's 0x04000000 tag, in state 2 and not of
               // types 24577 or 24584, are pushed at the flagship.
               if((unit = (CombatUnit)Actor.ships[i]) != null && unit.score == 67108864 && unit.side == 1 && unit.typeCode != 24577 && unit.typeCode != 24584 && unit.state == 2) {
                  unit.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
                  unit.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
               }
            }
         }

         if(this.kills == 0) {
            ++this.stage;
            this.tick = 0;
         }

         // Dialog 601 plays once, after entities 10, 11 and 12 all reach state 5.
         if(this.flags[0] && entities[10].state == 5 && entities[11].state == 5 && entities[12].state == 5) {
            GameScene.instance.startDialog(601);
            this.flags[0] = false;
         }
         break;
      case 2:
         if(this.tick++ > 50) {
            next = SaveManager.STATE_INTRO;
         }
         break;
      default:
         break;
      }

      if(Actor.flagship == null || Actor.flagship.state == 5) {
         next = SaveManager.STATE_LOAD;
      }

      return next;
   }

   /**
    * Level 12 script. Slots 10 and 11 must be Barracks with production set, and slots 16 to 19 get
    * 900 health. Waves run until more than 60 24579 ships have been spawned, and the level is lost
    * at 15 destroyed own ships.
    */
   private byte updateConvoy() {
      byte next = SaveManager.state;
      switch(this.stage) {
      case 0:
         this.tick = 0;
         ++this.stage;
         collectEntities();
         ((Barracks)entities[10]).setProduction((byte)1);
         ((Barracks)entities[11]).setProduction((byte)1);

         for(int i = 16; i < 20; ++i) {
            ((Barracks)entities[i]).health = 900;
         }

         Camera.centerOn(421, 1734);
         GameScene.instance.startDialog(120);
         // Resetting frame restarts every cadence, so the first frame % 300 and frame % 80 spawns
         // fire on the first combat frames.
         this.frame = 0;
         break;
      case 1:
         ++this.stage;
         break;
      case 2:
         ++this.stage;
         this.tick = 0;
         break;
      case 3: {
         if(this.tick++ == 500) {
            GameScene.instance.startDialog(121);
         }

         if(this.frame % 300 == 0 && Actor.enemyPlaneCount < 5) {
            int marker = PathFinder.random.nextInt(11);
            Actor raider;
            // The first three raiders are picked at random from 20485/20486 and counted; after
            // that, only 20485 spawns. x is marker << 8 (0 to 2560).
            if(this.activeEnemies >= 3) {
               raider = Actor.spawn((short)20485, marker << 8, -32.0F, 8.0F);
            } else {
               raider = Actor.spawn((short)(20485 + PathFinder.random.nextInt(2)), marker << 8, -32.0F, 8.0F);
               ++this.activeEnemies;
            }

            raider.attack(GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y, false);
         }

         if(this.frame % 80 == 0 && Actor.enemyShipCount < 12) {
            short type;
            // Every 80 frames: a 24579 spawns while carrierCount is below 4, and each is counted
            // in kills. Otherwise threats picks 24576/24578 at 3 or more, or 24577. x is marker ×
            // 250.
            if(Actor.carrierCount < 4) {
               type = 24579;
               ++this.kills;
            } else if(this.threats >= 3) {
               type = (short)(24576 + (PathFinder.random.nextInt(2) << 1));
            } else {
               type = 24577;
            }

            int marker = PathFinder.random.nextInt(11);
            Actor ship;
            if((ship = Actor.spawn(type, marker * 250, 18.0F, 8.0F)) != null) {
               ship.setTarget(GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y);
               ship.attack(GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y, false);
            }
         }

         // Dialog 122 fires when exactly 50 have spawned; more than 60 moves to the stage that
         // waits for no enemy ships.
         if(this.kills == 50 && !this.flags[0]) {
            this.flags[0] = true;
            GameScene.instance.startDialog(122);
         }

         if(this.kills > 60) {
            ++this.stage;
         }
         break;
      }
      case 4:
         if(Actor.enemyShipCount == 0) {
            next = SaveManager.STATE_INTRO;
         }
         break;
      default:
         break;
      }

      if(Actor.destroyedOwnShipCount >= 15) {
         next = SaveManager.STATE_LOAD;
      }

      return next;
   }

   /**
    * Level 9 script. Both barracks use production 4, enemy ships harass the flagship, and the
    * level is won once at least 13 lands of typeCode 12288 exist.
    */
   private byte updateEscort() {
      byte next = SaveManager.state;
      switch(this.stage) {
      case 0:
         Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);
         collectEntities();
         ((Barracks)entities[10]).setProduction((byte)4);
         ((Barracks)entities[11]).setProduction((byte)4);
         ++this.stage;
         GameScene.instance.startDialog(900);
         break;
      case 1:
         // A ship spawns every 500 frames only while fewer than 5 enemy ships exist and at least
         // one of entities 10 to 14 is not in state 5.
         if(this.frame % 500 == 0 && Actor.enemyShipCount < 5 && Actor.flagship != null && (entities[10].state != 5 || entities[11].state != 5 || entities[12].state != 5 || entities[13].state != 5 || entities[14].state != 5)) {
            int marker = PathFinder.random.nextInt(3);
            short type = (short)(PathFinder.random.nextInt(3) + 24576);
            CombatUnit ship = (CombatUnit)Actor.spawn(type, GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y, 8.0F);
            ship.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
            ship.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
         }

         if(this.frame % 100 == 0) {
            for(int i = 0; Actor.flagship != null && i < Actor.ships.length; ++i) {
               CombatUnit unit;
               if((unit = (CombatUnit)Actor.ships[i]) != null && unit.side == 1 && unit.state == 2 && unit.typeCode != 8193) {
                  unit.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
                  unit.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
               }
            }
         }
         break;
      default:
         break;
      }

      // Losing the flagship or entities[0] gives STATE_LOAD. The capture count below runs later
      // and can override it.
      if(Actor.flagship == null || Actor.flagship != null && Actor.flagship.state == 5) {
         next = SaveManager.STATE_LOAD;
      }

      if(entities[0] == null || entities[0] != null && entities[0].state == 5) {
         next = SaveManager.STATE_LOAD;
      }

      int captured = 0;

      // Counts only on frames that are multiples of 100. The win is set as soon as the running
      // count reaches 13 and stays set for the rest of the scan.
      for(int i = 0; this.frame % 100 == 0 && i < 64; ++i) {
         Hunter structure;
         if((structure = (Hunter)Actor.lands[i]) != null && structure.typeCode == 12288) {
            ++captured;
         }

         if(captured >= 13) {
            next = SaveManager.STATE_INTRO;
         }
      }

      return next;
   }

   /**
    * Level 13 script. Enemy groups tagged 0x01000000 + n are released one after another whenever
    * no active enemy ships remain.
    */
   private byte updateBarrage() {
      byte next = SaveManager.state;
      switch(this.stage) {
      case 0:
         for(int i = 0; i < 64; ++i) {
            CombatUnit unit;
            if((unit = (CombatUnit)Actor.ships[i]) != null && unit.side == 0) {
               unit.setDirection(4);
            }
         }

         GameScene.instance.startDialog(130);
         Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);
         ++this.stage;
         break;
      case 1:
         // Every 33 ticks, side-1 ships not in state 17 are counted and aimed at the flagship.
         if(this.tick++ >= 32) {
            int remaining = 0;
            int heading = 0;

            for(int i = 0; i < 64; ++i) {
               CombatUnit unit;
               if((unit = (CombatUnit)Actor.ships[i]) != null && unit.side == 1 && unit.state != 17) {
                  if(Actor.flagship != null) {
                     unit.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
                  }

                  ++remaining;
               }
            }

            // Once a wave is gone, the next tagged group (0x01000000 + wave) sets off.
            if(remaining == 0 && this.kills < 3) {
               for(int i = 0; i < 64; ++i) {
                  CombatUnit unit;
                  if((unit = (CombatUnit)Actor.ships[i]) != null && unit.side == 1 && unit.score == 16777216 + this.kills) {
                     switch(this.kills) {
                     case 0:
                        heading = 0;
                        break;
                     case 1:
                        heading = 8;
                        break;
                     case 2:
                        heading = 12;
                        break;
                     default:
                        break;
                     }

                     unit.setMoveTarget((int)unit.posX, (int)unit.posY, heading, 200.0F);
                  }
               }
            }

            // kills acts as the wave index. Empty checks at 0, 1 and 2 release waves with headings
            // 0, 8 and 12. The fourth empty check releases nothing and lifts kills to 4, which
            // ends the stage.
            if(remaining == 0) {
               ++this.kills;
            }

            if(remaining == 0 && this.kills > 3) {
               ++this.stage;
            }

            this.tick = 0;
         }
         break;
      case 2:
         // Stage 2 starts script 131 and stage 3 then returns STATE_INTRO.
         next = startScript(131, (byte)1);
         ++this.stage;
         break;
      case 3:
         next = SaveManager.STATE_INTRO;
         break;
      default:
         break;
      }

      if(Actor.flagship == null || Actor.flagship.state == 5) {
         next = SaveManager.STATE_LOAD;
      }

      return next;
   }

   /**
    * Level 15 script. It waits for entities[10] to reach state 5, then runs a survival phase that
    * lasts until the tick passes 21600, and wins once all enemy ships, land units and planes are
    * gone.
    */
   private byte updateReconRun() {
      byte next = SaveManager.state;
      switch(this.stage) {
      case 0:
         collectEntities();
         ++this.stage;
         GameScene.instance.startDialog(150);
         Camera.centerOn((int)Actor.flagship.posX, (int)Actor.flagship.posY);
         break;
      case 1:
         if(entities[10].state == 5) {
            GameScene.instance.startDialog(151);
            ++this.stage;
         }
         break;
      case 2:
         if(this.tick++ > 21600) {
            GameScene.instance.startDialog(152);
            ++this.stage;
         }

         if(this.tick > 300 && Actor.enemyPlaneCount < 3 && this.frame % 280 == 0) {
            int marker = PathFinder.random.nextInt(5);
            int spawnX = GameMap.instance.markers[marker].x;
            int spawnY = GameMap.instance.markers[marker].y;
            Turret raider;
            // kills follows live 20481 raiders through onUnitEvent, so a 20481 appears only when
            // none is counted. Raiders spawn at one of markers 0 to 4.
            if(this.kills == 0) {
               raider = (Turret)Actor.spawn((short)20481, spawnX, spawnY, 0.0F);
            } else {
               raider = (Turret)Actor.spawn((short)20480, spawnX, spawnY, 0.0F);
            }

            if(Actor.flagship != null) {
               raider.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
            }
         }

         if(this.tick > 300 && Actor.enemyShipCount < 12 && this.frame % 120 == 0) {
            short type;
            if(this.threats >= 2) {
               // With 2 or more 24577 ships alive, the pick of 24576 to 24581 maps 24577, 24579
               // and 24580 to 24581, leaving 24576, 24578 or 24581. With fewer, only 24577 spawns.
               if((type = (short)(24576 + PathFinder.random.nextInt(6))) == 24577 || type == 24579 || type == 24580) {
                  type = 24581;
               }
            } else {
               type = 24577;
            }

            int marker = PathFinder.random.nextInt(5);
            CombatUnit ship = (CombatUnit)Actor.spawn(type, GameMap.instance.markers[marker].x, GameMap.instance.markers[marker].y, 8.0F);
            if(type == 24577) {
               int targetX = GameMap.instance.markers[176].x;
               int targetY = GameMap.instance.markers[176].y;
               ship.attack(targetX, targetY, false);
               ship.setTarget(targetX, targetY);
               // The break leaves the stage switch after sending the 24577 to marker 176. The
               // flagship push below the switch still runs.
               break;
            }

            if(Actor.flagship != null) {
               ship.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
               ship.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
            }
         }
         break;
      case 3:
         if(Actor.enemyShipCount == 0 && Actor.enemyLandCount == 0 && Actor.enemyPlaneCount == 0) {
            next = SaveManager.STATE_INTRO;
         }
         break;
      default:
         break;
      }

      // The push toward the flagship runs every 100 frames in both stages 2 and 3, outside the
      // stage switch.
      if((this.stage == 2 || this.stage == 3) && this.frame % 100 == 0) {
         for(int i = 0; Actor.flagship != null && i < Actor.ships.length; ++i) {
            CombatUnit unit;
            if((unit = (CombatUnit)Actor.ships[i]) != null && unit.side == 1 && unit.typeCode != 24577 && unit.typeCode != 24584 && unit.state == 2) {
               unit.attack((int)Actor.flagship.posX, (int)Actor.flagship.posY, false);
               unit.setTarget((int)Actor.flagship.posX, (int)Actor.flagship.posY);
            }
         }
      }

      if(Actor.flagship == null || Actor.flagship.state == 5) {
         next = SaveManager.STATE_LOAD;
      }

      return next;
   }
}
