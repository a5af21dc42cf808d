/*
 * Keeps two fixed pools of short-lived projectiles and visual effects, chosen by the high nibble
 * of a 16-bit type code, and runs each live entry once per frame. spawn picks the pool, and the
 * constructor sets the sprite cell, size, speed and life budget for the type. Each render pass
 * calls update and then draw on every live entry, and frees slots whose state reached 3 on the
 * following pass. Impacts call Actor.damage and spawn follow-up animation entries into the same
 * pools, so one shot can leave a chain of effects. save and load write and read both pools as one
 * flat record list, and only renderEnemyBullets advances the shared animation toggle that both
 * pools read.
 */
package unnamed;

import game.Camera;
import game.Chanwu;
import game.GameMap;
import game.PathFinder;
import game.SaveManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Effects {
   /**
    * Loop bound for the sweeps in clearAll and both render methods, so it must stay equal to the
    * length of both arrays, which are both sized by it.
    */
   private static int MAX_COUNT = 256;
   /**
    * Pool for types whose high nibble (type >> 12) is -8, 1 or 5; a null slot is free, and spawn
    * fills the lowest free index.
    */
   private static Effects[] playerBullets = new Effects[MAX_COUNT];
   /**
    * Pool for types whose high nibble is -7, 2 or 6, for example 8193 >> 12 = 2 and -28672 >> 12 =
    * -7.
    */
   private static Effects[] enemyBullets = new Effects[MAX_COUNT];
   /**
    * Shared sprite sheet: each entry draws a size-by-size square cut from it at (srcX, srcY), and
    * while it is null nothing is drawn.
    */
   public static Image bulletImage;
   /**
    * Counts live entries of type -32764: raised in spawn, lowered in update when one is dropped
    * outside the view or in spawn when the pool is full, and set back to 0 only by reset.
    */
   public static int rocketCount = 0;
   /**
    * Same bookkeeping for entries of type -32761.
    */
   public static int mineCount = 0;
   /**
    * Two-step toggle read by types 4101, 4102 and 4103 to choose between two sprite rows; it
    * alternates 0 and 1 as renderEnemyBullets runs.
    */
   private static byte animFrame;
   /**
    * Passed on to every child effect this entry spawns; in the enemy hit scans, an actor whose
    * side equals it is skipped.
    */
   private byte ownerId = 0;
   /**
    * 1 while active and 3 once finished; a finished entry is not drawn, and it is nulled out of
    * its pool on the next render pass.
    */
   private int state = 1;
   /**
    * Ticks since creation, raised at the start of each update before the type logic, so the first
    * update sees 1.
    */
   private int age = 0;
   /**
    * Countdown used only by type 20480, whose update changes sprite cells at 60, 20 and 1.
    */
   private int delay = 0;
   /**
    * Edge length in pixels of the drawn square; 0, which the emitter types keep, means the entry
    * is never drawn.
    */
   private int size = 0;
   private short type;
   private float x;
   /**
    * Direction index into Actor.sinTable and Actor.negCosTable, truncated to int before use;
    * shifted left by 3 it also selects an 8-pixel sprite column.
    */
   private float y;
   private float angle;
   /**
    * Last known target position, copied from the target on every update while target is set; the
    * homing types and type 4096 steer towards it.
    */
   private float targetX;
   private float targetY;
   private float velocityX;
   private float velocityY;
   /**
    * Pixels per tick for the straight-line types, and for several of them also the life charged
    * per tick.
    */
   private float speed;
   /**
    * For the homing types, this is both the cap on each velocity component and the life charged
    * per tick.
    */
   private float speedCap;
   private int srcX;
   private int srcY;
   /**
    * Amount passed to Actor.damage on a hit.
    */
   private float damage;
   /**
    * Remaining travel budget in pixels for aimed shots, or a tick counter for emitters and
    * drifting effects; most types finish once it is 0 or less.
    */
   private float life;
   /**
    * Per-tick acceleration towards the target for the homing types; each homing constructor branch
    * overwrites this default.
    */
   private float steer = 2.0F;
   private Actor target;
   /**
    * Selects the aiming and hit rules. When false, a shot aims at its target and can damage only
    * that target. When true, it flies along angle, and some types can hit any ship or land actor
    * whose side differs from ownerId.
    */
   private boolean unaimed;

   /**
    * Must run before the first draw, because until then bulletImage is null and draw skips every
    * entry.
    */
   public static void init() {
      loadImage();
   }

   /**
    * Writes the 10-byte ASCII tag, then the player and enemy counts, then one fixed-layout record
    * per entry: type, x, y, angle, ownerId, target slot and typeCode (or -1 and -1), unaimed,
    * state, delay, targetX, targetY, speed, velocityX, velocityY and life. load reads this exact
    * order, so the two must change together. An exception is only printed, which leaves the stream
    * partly written.
    */
   public static void save(DataOutputStream stream) {
      int enemyCount = 0;
      int playerCount = 0;

      try {
         stream.write("[s_bullet]".getBytes());

         int i;
         // Occupied slots are counted first because both counts come before the records in the
         // stream.
         for(i = 0; i < playerBullets.length; ++i) {
            if (playerBullets[i] != null) {
               ++playerCount;
            }
         }

         for(i = 0; i < enemyBullets.length; ++i) {
            if (enemyBullets[i] != null) {
               ++enemyCount;
            }
         }

         stream.writeInt(playerCount);
         stream.writeInt(enemyCount);

         // The count drops by one per written record, so the loop stops right after the last
         // occupied slot instead of scanning the rest of the pool.
         for(i = 0; i < playerBullets.length && playerCount > 0; ++i) {
            Effects bullet;
            if ((bullet = playerBullets[i]) != null) {
               stream.writeShort(bullet.type);
               stream.writeFloat(bullet.x);
               stream.writeFloat(bullet.y);
               stream.writeFloat(bullet.angle);
               stream.writeByte(bullet.ownerId);
               // A target in state 5 is written as -1, the same as having no target.
               if (bullet.target != null && bullet.target.state != 5) {
                  stream.writeInt(bullet.target.slotIndex);
                  stream.writeShort(bullet.target.typeCode);
               } else {
                  stream.writeInt(-1);
                  stream.writeShort(-1);
               }

               stream.writeBoolean(bullet.unaimed);
               stream.writeByte(bullet.state);
               stream.writeInt(bullet.delay);
               stream.writeFloat(bullet.targetX);
               stream.writeFloat(bullet.targetY);
               stream.writeFloat(bullet.speed);
               stream.writeFloat(bullet.velocityX);
               stream.writeFloat(bullet.velocityY);
               stream.writeFloat(bullet.life);
               --playerCount;
            }
         }

         for(i = 0; i < enemyBullets.length && enemyCount > 0; ++i) {
            Effects bullet;
            if ((bullet = enemyBullets[i]) != null) {
               stream.writeShort(bullet.type);
               stream.writeFloat(bullet.x);
               stream.writeFloat(bullet.y);
               stream.writeFloat(bullet.angle);
               stream.writeByte(bullet.ownerId);
               if (bullet.target != null) {
                  stream.writeInt(bullet.target.slotIndex);
                  stream.writeShort(bullet.target.typeCode);
               } else {
                  stream.writeInt(-1);
                  stream.writeShort(-1);
               }

               stream.writeBoolean(bullet.unaimed);
               stream.writeByte(bullet.state);
               stream.writeInt(bullet.delay);
               stream.writeFloat(bullet.targetX);
               stream.writeFloat(bullet.targetY);
               stream.writeFloat(bullet.speed);
               stream.writeFloat(bullet.velocityX);
               stream.writeFloat(bullet.velocityY);
               stream.writeFloat(bullet.life);
               --enemyCount;
            }
         }
      } catch (Exception e) {
         System.out.println("子弹数据存贮错误" + e);
      }
   }

   /**
    * Reads what save wrote. A record whose target actor cannot be found is read in full and
    * discarded, so the next record starts at the right byte. For the other records, spawn rebuilds
    * the entry from type, angle, position, target, ownerId and unaimed, and the saved motion
    * fields then overwrite what the constructor computed. On failure a warning Alert is shown on
    * the midlet's display.
    */
   public static void load(DataInputStream stream) {
      Actor target = null;
      byte[] header = new byte[16];

      try {
         // Only the 10 tag bytes are read into the 16-byte buffer; on a mismatch the method
         // returns with just the tag consumed.
         stream.read(header, 0, 10);
         if (!new String(header, 0, 10).equals("[s_bullet]")) {
            System.out.println("即时数据读取错误！[s_bullet]");
            return;
         }

         // The two counts are summed because spawn sorts each record back into its pool by type.
         int count = stream.readInt() + stream.readInt();

         for(int i = 0; i < count; ++i) {
            short type = stream.readShort();
            float x = stream.readFloat();
            float y = stream.readFloat();
            float angle = stream.readFloat();
            byte ownerId = stream.readByte();
            int targetSlot = stream.readInt();
            short targetType = stream.readShort();
            boolean unaimed = stream.readBoolean();
            target = null;
            // The saved slot is used directly as the index into the chosen actor table.
            if (targetSlot != -1) {
               // the high nibble of the type code selects the actor table
               switch(targetType >> 12) {
               case 1:
               case 5:
                  target = Actor.planes[targetSlot];
                  break;
               case 2:
               case 6:
                  target = Actor.ships[targetSlot];
                  break;
               case 3:
               case 7:
                  target = Actor.lands[targetSlot];
                  break;
               default:
                  break;
               }
            }

            if (target != null) {
               Effects bullet;
               // The saved state, aim, speed, velocity and life replace the constructor's fresh
               // aim, so a shot resumes mid-flight instead of re-aiming from its saved position.
               if ((bullet = spawn(type, angle, x, y, target, ownerId, unaimed)) != null) {
                  bullet.state = stream.readByte();
                  bullet.delay = stream.readInt();
                  bullet.targetX = stream.readFloat();
                  bullet.targetY = stream.readFloat();
                  bullet.speed = stream.readFloat();
                  bullet.velocityX = stream.readFloat();
                  bullet.velocityY = stream.readFloat();
                  bullet.life = stream.readFloat();
               }
            } else {
               // The byte, the int and the six floats match the tail of a record, so skipping them
               // keeps the following records aligned.
               stream.readByte();
               stream.readInt();
               stream.readFloat();
               stream.readFloat();
               stream.readFloat();
               stream.readFloat();
               stream.readFloat();
               stream.readFloat();
            }
         }
      } catch (Exception e) {
         Alert alert = new Alert("出错", "子弹数据读取错误" + e.toString(), null, AlertType.WARNING);
         Display.getDisplay(Chanwu.instance).setCurrent(alert);
         System.out.println("子弹数据读取错误" + e);
      }
   }

   /**
    * Clears only the counters; the pools are emptied by clearAll.
    */
   public static void reset() {
      rocketCount = 0;
      mineCount = 0;
   }

   /**
    * Empties both pools but leaves rocketCount and mineCount as they are.
    */
   public static void clearAll() {
      for(int i = 0; i < MAX_COUNT; ++i) {
         playerBullets[i] = null;
         enemyBullets[i] = null;
      }

   }

   /**
    * Runs one frame for the enemy pool: advances animFrame, then for each entry either frees a
    * finished slot or updates and draws it. An entry that finishes during update is still passed
    * to draw, which skips it, and its slot is freed on the next call. Nothing runs while
    * Actor.mode is 2, and only drawing is skipped while SaveManager.state is 5.
    */
   public static void renderEnemyBullets(Graphics graphics) {
      // Post-increment: 0 becomes 1, and 1 becomes 2 and is reset to 0, so the value alternates on
      // every call.
      if (animFrame++ > 0) {
         animFrame = 0;
      }

      if (Actor.mode == 2) {
         return;
      } else {
         for(int i = 0; i < MAX_COUNT; ++i) {
            Effects bullet;
            if ((bullet = enemyBullets[i]) != null) {
               if (bullet.state == 3) {
                  enemyBullets[i] = null;
               } else {
                  // If spawn places a child at a higher index in the pool being swept, that child
                  // is updated in this same pass; a child placed at a lower index waits until the
                  // next frame.
                  bullet.update();
                  if (SaveManager.state != 5) {
                     bullet.draw(graphics);
                  }
               }
            }
         }

      }
   }

   /**
    * Works like renderEnemyBullets for the player pool but leaves animFrame alone, so these
    * entries read whatever value the last enemy pass left.
    */
   public static void renderPlayerBullets(Graphics graphics) {
      if (Actor.mode == 2) {
         return;
      } else {
         for(int i = 0; i < MAX_COUNT; ++i) {
            Effects bullet;
            if ((bullet = playerBullets[i]) != null) {
               if (bullet.state == 3) {
                  playerBullets[i] = null;
               } else {
                  bullet.update();
                  if (SaveManager.state != 5) {
                     bullet.draw(graphics);
                  }
               }
            }
         }

      }
   }

   /**
    * Chooses the pool from the high nibble of type, builds the entry and stores it in the lowest
    * free slot. For example, -32764 >> 12 is -8 because the shift keeps the sign, so the entry
    * goes to playerBullets; 20480 >> 12 is 5, also playerBullets; 24577 >> 12 is 6, so
    * enemyBullets. Returns null for any other nibble or when the pool is full, and the calls in
    * update ignore the result.
    */
   public static Effects spawn(short type, float angle, float x, float y, Actor target, byte ownerId, boolean unaimed) {
      Effects[] pool;
      switch(type >> 12) {
      case -8:
      case 1:
      case 5:
         pool = playerBullets;
         break;
      case -7:
      case 2:
      case 6:
         pool = enemyBullets;
         break;
      default:
         return null;
      }

      Effects bullet = new Effects(type, angle, x, y, target, ownerId, unaimed);
      int i;
      for(i = 0; i < pool.length; ++i) {
         if (pool[i] == null) {
            pool[i] = bullet;
            break;
         }
      }

      // The loop runs off the end only when every slot was taken.
      if (i == pool.length) {
         return null;
      }

      // The counter is raised here and lowered only in update, when such an entry is dropped
      // outside the view.
      if (type == -32764) {
         ++rocketCount;
      }

      if (type == -32761) {
         ++mineCount;
      }

      return bullet;
   }

   /**
    * Sets up one entry by type. Animation types get a starting sprite cell and size. The emitter
    * types -32760, -32758 and -28671 get only a life count and keep size 0, so they are invisible.
    * Aimed types compute a velocity towards a randomly offset point near the target and use its
    * distance as life. Branches that read target.posX without a null check need a non-null target,
    * and an unknown type is marked finished at once.
    */
   private Effects(short type, float angle, float x, float y, Actor target, byte ownerId, boolean unaimed) {
      this.x = x;
      this.y = y;
      this.type = type;
      this.target = target;
      this.angle = angle;
      this.ownerId = ownerId;
      this.unaimed = unaimed;
      switch(type) {
      case -32768:
      case -32767:
         this.state = 1;
         this.srcX = 0;
         this.srcY = 32;
         this.age = 0;
         this.size = 8;
         return;
      case -32766:
         this.state = 1;
         this.srcX = 0;
         this.srcY = 96;
         this.age = 0;
         this.size = 16;
         return;
      case -32765:
         this.state = 1;
         this.srcX = 8;
         this.srcY = 0;
         this.age = 0;
         this.size = 8;
         return;
      case -32764:
         this.state = 1;
         this.srcX = 128;
         // One of two sprite rows is picked at random for each instance.
         this.srcY = PathFinder.random.nextInt(2) == 0 ? 0 : 32;
         this.age = 0;
         this.size = 32;
         // life counts down by one per tick from the view height, but the entry is dropped only
         // once it is also outside the view margin (see update).
         this.life = Camera.instance.viewHeight;
         return;
      case -32763:
         this.state = 1;
         this.srcX = 72;
         this.srcY = 32;
         this.age = 0;
         this.size = 8;
         return;
      case -32762:
         this.state = 1;
         this.srcX = 0;
         this.srcY = 64;
         this.age = 0;
         this.size = 32;
         return;
      case -32761:
         this.state = 1;
         this.speed = 1.2F;
         // Drifts along angle at a fixed 1.2 pixels per tick.
         this.velocityX = this.speed * Actor.sinTable[(int)this.angle];
         this.velocityY = this.speed * Actor.negCosTable[(int)this.angle];
         this.srcX = 0;
         this.srcY = 8;
         this.age = 0;
         this.size = 8;
         this.life = Camera.instance.viewHeight;
         return;
      case -32760:
         // Ticks of emitting: starting from 16, update spawns a child at life 16, 12, 8, 4 and 0
         // and finishes on the 17th tick.
         this.life = 16.0F;
         return;
      case -32759:
         this.state = 1;
         this.srcX = 48;
         this.srcY = 0;
         this.age = 0;
         this.size = 16;
         return;
      case -32758:
         this.life = 16.0F;
         return;
      case -32757:
         this.state = 1;
         this.srcX = 8;
         this.srcY = 0;
         this.age = 0;
         this.size = 8;
         return;
      case -28672:
         this.state = 1;
         this.srcX = 40;
         this.srcY = 32;
         this.age = 0;
         this.size = 8;
         return;
      case -28671:
         this.life = 20.0F;
         return;
      case -28670:
         this.state = 1;
         this.srcX = 0;
         this.srcY = 128;
         this.age = 0;
         this.size = 16;
         return;
      case 4096: {
         this.speed = 12.0F;
         // The aim point is the target position plus 0 to 7 steps of the target's jitterX and
         // jitterY.
         float dx = target.posX - this.x + PathFinder.random.nextInt(8) * target.velocityX;
         float dy = target.posY - this.y + PathFinder.random.nextInt(8) * target.velocityY;
         // Dividing by this distance gives a velocity of about 12 along the aim line. life is the
         // distance capped at 240, and update charges 12.5 per tick, so the shot lasts at most 20
         // ticks (240 / 12.5 = 19.2).
         float dist = PathFinder.octileDistance(dx, dy);
         this.life = dist;
         if (this.life > 240.0F) {
            this.life = 240.0F;
         }

         // Enemy shots ignore the aim line and fly straight along angle.
         if (!unaimed) {
            this.velocityX = this.speed * dx / dist;
            this.velocityY = this.speed * dy / dist;
         } else {
            this.velocityX = this.speed * Actor.sinTable[(int)this.angle];
            this.velocityY = this.speed * Actor.negCosTable[(int)this.angle];
         }

         this.state = 1;
         // Each of the 16 direction indices owns an 8-pixel column; for example, angle 5 starts at
         // x 40.
         this.srcX = (int)this.angle << 3;
         this.srcY = 24;
         this.damage = 8.0F;
         this.size = 8;
         return;
      }
      case 4097:
      case 4100:
         // speedCap caps each velocity component, and life 300 is spent at speedCap per tick, so the
         // missile lives 30 ticks (300 / 10), or 25 ticks when the speedCap of 12 below applies.
         this.speedCap = 10.0F;
         this.state = 1;
         this.life = 300.0F;
         this.srcX = (int)this.angle << 3;
         this.srcY = this.type == 4097 ? 24 : 56;
         this.velocityX = this.speedCap * Actor.sinTable[(int)this.angle];
         this.velocityY = this.speedCap * Actor.negCosTable[(int)this.angle];
         this.steer = 1.7F;
         this.damage = 30.0F;
         // Against a hidden target the missile turns more gently (steer 0.3) but is allowed a
         // higher speed cap.
         if (this.target != null && this.target.hidden) {
            this.steer = 0.3F;
            this.speedCap = 12.0F;
         }

         this.size = 8;
         return;
      case 4098:
         this.speedCap = 8.0F;
         this.state = 1;
         this.life = 300.0F;
         this.srcX = (int)this.angle << 3;
         this.srcY = 24;
         this.velocityX = this.speedCap * Actor.sinTable[(int)this.angle];
         this.velocityY = this.speedCap * Actor.negCosTable[(int)this.angle];
         this.steer = 1.5F;
         this.damage = 20.0F;
         if (this.target != null && this.target.hidden) {
            this.steer = 0.3F;
            this.speedCap = 10.0F;
         }

         this.size = 8;
         return;
      case 4099:
         // update charges this slow shot 40 life per tick, so it bursts on its 8th tick (300 - 8 *
         // 40 = -20) after moving about 8 pixels.
         this.speed = 1.0F;
         this.state = 1;
         this.life = 300.0F;
         this.srcX = (int)this.angle << 3;
         this.srcY = 48;
         this.velocityX = this.speed * Actor.sinTable[(int)this.angle];
         this.velocityY = this.speed * Actor.negCosTable[(int)this.angle];
         this.damage = 15.0F;
         this.size = 8;
         return;
      case 4101: {
         this.speed = 8.2F;
         // Scatter is wider than for type 4096, up to 15 jitter steps.
         float dx = target.posX - this.x + PathFinder.random.nextInt(16) * target.velocityX;
         float dy = target.posY - this.y + PathFinder.random.nextInt(16) * target.velocityY;
         // angle is recomputed from the aim vector, although this type's sprite column stays fixed
         // at 96.
         this.angle = Actor.quantizeDirection16((int)this.angle, (int)dx, -((int)dy));
         float dist = PathFinder.octileDistance(dx, dy);
         this.velocityX = this.speed * dx / dist;
         this.velocityY = this.speed * dy / dist;
         this.state = 1;
         this.srcX = 96;
         this.srcY = 96;
         this.life = dist;
         this.damage = 2.5F;
         this.size = 8;
         return;
      }
      case 4102: {
         this.speed = 8.2F;
         // nextInt() % 12 ranges from -11 to 11, so the offset can fall on either side of the
         // target.
         float dx = target.posX - this.x + (PathFinder.random.nextInt() % 12);
         float dy = target.posY - this.y + (PathFinder.random.nextInt() % 12);
         float dist = PathFinder.octileDistance(dx, dy);
         this.angle = Actor.quantizeDirection16((int)this.angle, (int)dx, -((int)dy));
         this.velocityX = this.speed * dx / dist;
         this.velocityY = this.speed * dy / dist;
         this.state = 1;
         this.srcX = 0;
         this.srcY = 112;
         this.life = dist;
         this.damage = 15.0F;
         this.size = 8;
         return;
      }
      case 4103:
         this.speed = 8.2F;
         if (target != null) {
            float dx = target.posX - this.x + PathFinder.random.nextInt(24) * target.velocityX;
            float dy = target.posY - this.y + PathFinder.random.nextInt(24) * target.velocityY;
            float dist = PathFinder.octileDistance(dx, dy);
            this.angle = Actor.quantizeDirection16((int)this.angle, (int)dx, -((int)dy));
            this.velocityX = this.speed * dx / dist;
            this.velocityY = this.speed * dy / dist;
            this.state = 1;
            this.srcX = 0;
            this.srcY = 112;
            this.life = dist;
            // Damage is rolled once at spawn, from 20 to 29.
            this.damage = 20 + PathFinder.random.nextInt(10);
            this.size = 8;
            return;
         }
         break;
      case 4112:
         this.speedCap = 8.0F;
         this.state = 1;
         this.life = 300.0F;
         this.srcX = (int)this.angle << 3;
         // ownerId 0 selects sprite row 24, and any other owner selects row 40.
         if (ownerId == 0) {
            this.srcY = 24;
         } else {
            this.srcY = 40;
         }

         this.velocityX = this.speedCap * Actor.sinTable[(int)this.angle];
         this.velocityY = this.speedCap * Actor.negCosTable[(int)this.angle];
         this.steer = 1.5F;
         this.damage = 30.0F;
         this.size = 8;
         return;
      case 8193:
      case 8195:
      case 8198:
         this.speed = 3.0F;
         // A non-enemy shot aims at its target and travels exactly the aim distance; an enemy shot
         // flies along angle for 120 pixels.
         if (!unaimed) {
            float dx = target.posX - this.x + (PathFinder.random.nextInt() % 16);
            float dy = target.posY - this.y + (PathFinder.random.nextInt() % 16);
            float dist = PathFinder.octileDistance(dx, dy);
            this.velocityX = this.speed * dx / dist;
            this.velocityY = this.speed * dy / dist;
            this.angle = Actor.quantizeDirection16((int)this.angle, (int)dx, -((int)dy));
            this.life = dist;
         } else {
            this.velocityX = this.speed * Actor.sinTable[(int)this.angle];
            this.velocityY = this.speed * Actor.negCosTable[(int)this.angle];
            this.life = 120.0F;
         }

         this.state = 1;
         this.srcX = (int)this.angle << 3;
         this.srcY = 16;
         this.damage = 15.0F;
         if (this.type == 8198 || this.type == 24582) {
            this.life = 95.0F;
            this.damage = 30.0F;
         }

         this.size = 8;
         return;
      case 20480:
         this.speed = 0.2F;
         this.state = 1;
         // Counts down by one per tick; update switches sprite cells at 60, 20 and 1 and stops the
         // drift at 1.
         this.delay = 100;
         this.life = 300.0F;
         this.srcX = 16;
         this.srcY = 8;
         // At 0.2 pixels per tick the drift covers about 20 pixels (99 ticks) before it stops at
         // delay 1.
         this.velocityX = this.speed * Actor.sinTable[(int)this.angle];
         this.velocityY = this.speed * Actor.negCosTable[(int)this.angle];
         this.size = 8;
         return;
      case 20483: {
         this.speed = 8.2F;
         float dx = target.posX - this.x + (PathFinder.random.nextInt() % 16);
         float dy = target.posY - this.y + (PathFinder.random.nextInt() % 16);
         float dist = PathFinder.octileDistance(dx, dy);
         this.velocityX = this.speed * dx / dist;
         this.velocityY = this.speed * dy / dist;
         this.state = 1;
         this.srcX = 0;
         this.srcY = 0;
         this.life = dist;
         this.size = 8;
         return;
      }
      case 24577:
      case 24582: {
         this.speed = 3.0F;
         float dx = target.posX - this.x + (PathFinder.random.nextInt() % 16);
         float dy = target.posY - this.y + (PathFinder.random.nextInt() % 16);
         float dist = PathFinder.octileDistance(dx, dy);
         this.velocityX = this.speed * dx / dist;
         this.velocityY = this.speed * dy / dist;
         this.angle = Actor.quantizeDirection16((int)this.angle, (int)dx, -((int)dy));
         this.state = 1;
         this.srcX = (int)this.angle << 3;
         this.srcY = 16;
         this.life = dist;
         this.damage = 20.0F;
         if (this.type == 8198 || this.type == 24582) {
            this.life = 95.0F;
            this.damage = 30.0F;
         }

         this.size = 8;
         return;
      }
      case 24579: {
         this.speed = 4.0F;
         float dx = target.posX - this.x + (PathFinder.random.nextInt() % 16);
         float dy = target.posY - this.y + (PathFinder.random.nextInt() % 16);
         float dist = PathFinder.octileDistance(dx, dy);
         this.velocityX = this.speed * dx / dist;
         this.velocityY = this.speed * dy / dist;
         this.angle = Actor.quantizeDirection16((int)this.angle, (int)dx, -((int)dy));
         this.state = 1;
         this.srcX = (int)this.angle << 3;
         this.srcY = 16;
         this.life = dist;
         this.damage = 14.0F;
         this.size = 8;
         return;
      }
      default:
         // An unrecognised type is finished before its first update and freed on the next render
         // pass.
         this.state = 3;
      }

   }

   /**
    * Advances one entry by one tick. The shared work runs first: it reads the map tile under the
    * position before any movement, raises age and copies the target position into targetX and
    * targetY. The type switch then moves the entry, animates it, tests for hits and sets state 3
    * when done, often spawning follow-up effects through spawn into either pool.
    */
   private void update() {
      // Pixel position >> 4 gives the 16-pixel tile cell; the impact branches below treat tiles 0
      // and -53 alike.
      byte tile = GameMap.getTile((int)this.x >> 4, (int)this.y >> 4);
      // Keeps age non-negative if it ever wraps past Integer.MAX_VALUE.
      if (++this.age < 0) {
         this.age = 0;
      }

      if (this.target != null) {
         this.targetX = this.target.posX;
         this.targetY = this.target.posY;
      }

      switch(this.type) {
      case -32768:
      case -32767:
         // Four cells 8 pixels apart, each held for two ticks: age 1 to 7 gives srcX 0, 8, 8, 16,
         // 16, 24, 24, and the entry finishes at age 8.
         if (this.age > 7) {
            this.state = 3;
            return;
         }

         this.srcX = this.age >> 1 << 3;
         this.srcY = 32;
         return;
      case -32766:
         if (this.age > 11) {
            this.state = 3;
            return;
         }

         this.srcX = this.age >> 1 << 4;
         this.srcY = 96;
         return;
      case -32765:
         if (this.age > 19) {
            this.state = 3;
            return;
         }

         // age >> 2 holds each cell for four ticks, giving five cells before the entry finishes at
         // age 20.
         this.srcX = 8 + (this.age >> 2 << 3);
         this.srcY = 0;
         return;
      case -32764:
         this.x -= 0.5F;
         this.y += 0.5F;
         --this.life;
         // The entry stays while life is still non-negative or while it is within 32 pixels of the
         // camera rectangle; only when both fail is it dropped and rocketCount lowered.
         if (this.life >= 0.0F || this.x >= (Camera.instance.offsetX - 32) && this.x <= (Camera.instance.offsetX + Camera.instance.viewWidth + 32) && this.y >= (Camera.instance.offsetY - 32) && this.y <= (Camera.instance.offsetY + Camera.instance.viewHeight + 32)) {
            break;
         }

         --rocketCount;
         this.state = 3;
         return;
      case -32763:
         if (this.age > 19) {
            this.state = 3;
            return;
         }

         this.x -= 1.0F;
         ++this.y;
         this.srcX = 72 + (this.age >> 2 << 3);
         this.srcY = 32;
         return;
      case -32762:
         if (this.age > 9) {
            this.state = 3;
            return;
         }

         this.srcX = this.age >> 1 << 5;
         return;
      case -32761:
         this.x += this.velocityX;
         this.y += this.velocityY;
         --this.life;
         // age wraps to 0 after 4, so age takes the values 1, 2, 3, 4, 0 and age >> 2 is 0 or 1,
         // which alternates two cells.
         if (this.age > 4) {
            this.age = 0;
         }

         this.srcX = this.age >> 2 << 3;
         this.srcY = 8;
         // Same keep rule as type -32764: the entry is dropped, and mineCount lowered, only when
         // life is negative and the entry is outside the 32-pixel margin.
         if (this.life >= 0.0F || !(this.x < (Camera.instance.offsetX - 32) || this.x > (Camera.instance.offsetX + Camera.instance.viewWidth + 32)) && !(this.y < (Camera.instance.offsetY - 32) || this.y > (Camera.instance.offsetY + Camera.instance.viewHeight + 32))) {
            return;
         }

         this.state = 3;
         --mineCount;
         return;
      case -32760:
         // A child is spawned whenever life is a multiple of 4, scattered by up to 11 pixels on
         // each axis.
         if (this.life % 4.0F == 0.0F) {
            spawn((short)-32766, 0.0F, this.x + (PathFinder.random.nextInt() % 12), this.y + (PathFinder.random.nextInt() % 12), null, this.ownerId, false);
         }

         // the value before the decrement decides
         if (this.life-- <= 0.0F) {
            this.state = 3;
         }
         break;
      case -32759:
         if (this.age > 9) {
            this.state = 3;
            return;
         }

         this.srcX = 48 + (this.age >> 1 << 4);
         this.srcY = 0;
         return;
      case -32758:
         if (this.life % 4.0F == 0.0F) {
            spawn((short)-32759, 0.0F, this.x + (PathFinder.random.nextInt() % 10), this.y + (PathFinder.random.nextInt() % 10), null, this.ownerId, false);
         }

         if (this.life-- <= 0.0F) {
            this.state = 3;
         }
         break;
      case -32757:
         // Steps one 8-pixel cell per tick and finishes at age 5, so the visible cells run from 16
         // to 40.
         this.srcX = 8 + (this.age << 3);
         this.srcY = 0;
         if (this.age > 4) {
            this.state = 3;
         }
         break;
      case -28672:
         if (this.age > 31) {
            this.state = 3;
            return;
         }

         this.srcX = 40 + (this.age >> 3 << 3);
         this.srcY = 32;
         return;
      case -28671:
         if (this.life % 4.0F == 0.0F) {
            spawn((short)-28672, 0.0F, this.x + (PathFinder.random.nextInt() % 12), this.y + (PathFinder.random.nextInt() % 12), null, this.ownerId, false);
         }

         if (this.life-- <= 0.0F) {
            this.state = 3;
         }
         break;
      case -28670:
         if (this.age > 11) {
            this.state = 3;
            // Ends by leaving a -28672 effect 4 pixels lower, which then runs for 31 more ticks.
            spawn((short)-28672, 0.0F, this.x, this.y + 4.0F, null, this.ownerId, false);
            return;
         }

         this.srcX = this.age >> 1 << 4;
         this.srcY = 128;
         return;
      case 4096:
         this.x += this.velocityX;
         this.y += this.velocityY;
         // Besides its velocity, each axis is nudged 0.5 pixels towards the target's current
         // position, which bends the path if the target moves.
         if (this.x < this.targetX) {
            this.x += 0.5F;
         } else {
            this.x -= 0.5F;
         }

         if (this.y < this.targetY) {
            this.y += 0.5F;
         } else {
            this.y -= 0.5F;
         }

         // Charges the speed plus the 0.5-pixel nudge each tick.
         this.life -= this.speed + 0.5F;
         if (this.life <= 0.0F) {
            // Damage lands only if the target's area contains the end point; on a miss, the tile
            // decides which effect marks the spot.
            if (this.target != null && this.target.contains((int)this.x, (int)this.y)) {
               this.target.damage(this.damage, this.type);
               this.state = 3;
               spawn((short)-32759, 0.0F, this.x, this.y, null, this.ownerId, false);
               spawn((short)-32765, 0.0F, this.target.posX, this.target.posY, null, this.ownerId, false);
            } else if (tile == 0 || tile == -53) {
               spawn((short)-28670, 0.0F, this.x, this.y, null, this.ownerId, false);
            } else {
               spawn((short)-32768, 0.0F, this.x, this.y, null, this.ownerId, false);
            }

            this.state = 3;
         }
         break;
      case 4097:
      case 4098:
      case 4100:
      case 4112: {
         // homing: steer towards the target with a little jitter
         float dx = this.targetX + (PathFinder.random.nextInt() % 8) - this.x;
         float dy = this.targetY + (PathFinder.random.nextInt() % 8) - this.y;
         float dist = PathFinder.approxDistance((int)dx, (int)dy);
         this.velocityX += this.steer * dx / dist;
         this.velocityY += this.steer * dy / dist;
         this.angle = Actor.quantizeDirection16((int)this.angle, (int)this.velocityX, -((int)this.velocityY));
         this.srcX = (int)this.angle << 3;
         // A component beyond speedCap is cut by a quarter, for example 12 becomes 9 with speedCap 10;
         // this is a damping step rather than a hard clamp, so the speed can stay above speedCap for
         // a few ticks.
         if (this.velocityX > this.speedCap || this.velocityX < -this.speedCap) {
            this.velocityX *= 0.75F;
         }

         if (this.velocityY > this.speedCap || this.velocityY < -this.speedCap) {
            this.velocityY *= 0.75F;
         }

         // The next position is tested as well, so a missile moving up to speedCap pixels per tick
         // does not step over a small target between ticks.
         if (this.target != null && (this.target.contains((int)this.x, (int)this.y) || this.target.contains((int)(this.x + this.velocityX), (int)(this.y + this.velocityY)))) {
            this.target.damage(this.damage, this.type);
            spawn((short)-32765, 0.0F, this.target.posX, this.target.posY, null, this.ownerId, false);
            spawn((short)-32759, 0.0F, this.x, this.y, null, this.ownerId, false);
            this.state = 3;
            return;
         }

         this.x += this.velocityX;
         this.y += this.velocityY;
         this.life -= this.speedCap;
         if (this.life <= 0.0F) {
            spawn((short)-32768, 0.0F, this.x, this.y, null, this.ownerId, false);
            this.state = 3;
         }

         // Every fourth tick leaves a trail effect at the new position.
         if (this.age % 4 == 0) {
            spawn((short)-32757, 0.0F, this.x, this.y, null, this.ownerId, false);
            return;
         }
         break;
      }
      case 4099:
         this.x += this.velocityX;
         this.y += this.velocityY;
         this.life -= 40.0F;
         if (this.life <= 0.0F) {
            // A player shot can hit only its own target, within 8 pixels.
            if (!this.unaimed && this.target != null && this.target.isNear((int)this.x, (int)this.y, 8)) {
               this.target.damage(this.damage, this.type);
               spawn((short)-32768, 0.0F, this.x, this.y, null, this.ownerId, false);
               this.state = 3;
            }

            if (this.unaimed) {
               // An enemy shot tests the first 64 slots of both Actor.ships and Actor.lands, skips
               // actors whose side equals ownerId, and can damage several actors in one
               // burst; this loop expects both tables to have at least 64 slots.
               for(int i = 0; i < 64; ++i) {
                  Actor ship;
                  if ((ship = Actor.ships[i]) != null && ship.side != this.ownerId && ship.isNear((int)this.x, (int)this.y, 8)) {
                     ship.damage(this.damage, this.type);
                     this.state = 3;
                     spawn((short)-32765, 0.0F, ship.posX, ship.posY, null, this.ownerId, false);
                  }

                  Actor land;
                  if ((land = Actor.lands[i]) != null && land.side != this.ownerId && land.isNear((int)this.x, (int)this.y, 8)) {
                     land.damage(this.damage, this.type);
                     this.state = 3;
                  }
               }
            }

            // Hit or miss, the shot ends here with a -32768 effect.
            spawn((short)-32768, 0.0F, this.x, this.y, null, this.ownerId, false);
            this.state = 3;
            return;
         }
         break;
      case 4101:
         this.x += this.velocityX;
         this.y += this.velocityY;
         this.srcX = 96;
         // animFrame flips the cell between rows 96 and 104 on alternate frames.
         this.srcY = animFrame < 1 ? 96 : 104;
         this.life -= this.speed;
         // Only a hit gets an effect; a miss disappears without one.
         if (this.life <= 0.0F) {
            if (this.target != null && this.target.contains((int)this.x, (int)this.y)) {
               spawn((short)-32768, 0.0F, this.x, this.y, null, this.ownerId, false);
               this.target.damage(this.damage, this.type);
            }

            this.state = 3;
         }
         break;
      case 4102:
      case 4103:
         this.x += this.velocityX;
         this.y += this.velocityY;
         this.life -= this.speed;
         this.srcX = (int)this.angle << 3;
         this.srcY = animFrame < 1 ? 112 : 120;
         if (this.life <= 0.0F) {
            // The hit radius here is 4 pixels, tighter than the 8 used by type 4099.
            if (this.target != null && this.target.isNear((int)this.x, (int)this.y, 4)) {
               this.target.damage(this.damage, this.type);
               spawn((short)-32768, 0.0F, this.x, this.y, null, this.ownerId, false);
            } else if (tile == 0 || tile == -53) {
               spawn((short)-28670, 0.0F, this.x, this.y, null, this.ownerId, false);
            } else {
               spawn((short)-32768, 0.0F, this.x, this.y, null, this.ownerId, false);
            }

            this.state = 3;
         }
         break;
      case 8193:
      case 8195:
      case 8198:
      case 24577:
      case 24579:
      case 24582:
         this.x += this.velocityX;
         this.y += this.velocityY;
         // tile was read at the position before this move. Any tile other than 0 or -53 stops the
         // shot, and tile 4 is also removed from the map at that earlier cell.
         if (tile != 0 && tile != -53) {
            if (tile == 4) {
               GameMap.removeTile((int)(this.x - this.velocityX) >> 4, (int)(this.y - this.velocityY) >> 4);
            }

            this.state = 3;
            spawn((short)-32766, 0.0F, this.x, this.y, null, this.ownerId, false);
         }

         // A player shot can damage only its own target.
         if (!this.unaimed && this.target != null && this.target.contains((int)this.x, (int)this.y)) {
            this.target.damage(this.damage, this.type);
            spawn((short)-32766, 0.0F, this.x, this.y, null, this.ownerId, false);
            this.state = 3;
         }

         if (this.unaimed) {
            // An enemy shot damages the first ship it is inside and stops scanning.
            for(int i = 0; i < Actor.ships.length; ++i) {
               Actor ship;
               if ((ship = Actor.ships[i]) != null && ship.side != this.ownerId && ship.contains((int)this.x, (int)this.y)) {
                  ship.damage(this.damage, this.type);
                  this.state = 3;
                  spawn((short)-32766, 0.0F, this.x, this.y, null, this.ownerId, false);
                  break;
               }
            }

            if (this.state == 3) {
               return;
            }
         }

         // Distance is charged after the hit tests; when it runs out, the shot ends with a -28670
         // effect.
         this.life -= this.speed;
         if (this.life <= 0.0F) {
            this.state = 3;
            spawn((short)-28670, 0.0F, this.x, this.y, null, this.ownerId, false);
            return;
         }
         break;
      case 20480:
         this.x += this.velocityX;
         this.y += this.velocityY;
         if (this.delay != 0) {
            --this.delay;
         }

         // Only the delay values 1, 20 and 60 change the sprite; the others leave it as it is, and
         // update never sets state 3 for this type, so the entry stays until clearAll.
         switch(this.delay) {
         case 1:
            // The resting cell depends on where the entry stopped relative to the map's first
            // marker: left of it gives 24, otherwise 32, and a y greater than the marker's
            // overrides either with 40.
            if (this.x < GameMap.instance.markers[0].x) {
               this.srcX = 24;
            } else {
               this.srcX = 32;
            }

            if (this.y > GameMap.instance.markers[0].y) {
               this.srcX = 40;
            }

            this.velocityX = 0.0F;
            this.velocityY = 0.0F;
            return;
         case 20:
            this.srcX = 0;
            return;
         case 60:
            this.srcX = 8;
         }
      }

   }

   /**
    * Converts the world position to screen space by subtracting the camera offset and centring the
    * size square, then skips entries that are more than one size outside the view.
    */
   private void draw(Graphics graphics) {
      int cameraX = Camera.instance.offsetX;
      int cameraY = Camera.instance.offsetY;
      int viewWidth = Camera.instance.viewWidth;
      int viewHeight = Camera.instance.viewHeight;
      if (this.state == 3) {
         return;
      } else {
         int drawX = (int)(this.x - cameraX) - (this.size >> 1);
         int drawY = (int)(this.y - cameraY) - (this.size >> 1);
         // Anchor 20 is Graphics.TOP | Graphics.LEFT, and transform 0 draws the region unrotated.
         if (bulletImage != null && drawX + this.size > 0 && drawX - this.size < viewWidth && drawY + this.size > 0 && drawY - this.size < viewHeight && this.size > 0) {
            graphics.drawRegion(bulletImage, this.srcX, this.srcY, this.size, this.size, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
         }

      }
   }

   /**
    * If the resource cannot be read, this prints a message, leaves bulletImage null and returns
    * false; init ignores the result, and draw then skips every entry.
    */
   private static boolean loadImage() {
      try {
         bulletImage = Image.createImage("/bullet.png");
         return true;
      } catch (IOException e) {
         System.out.println("无法读取角色资源位图！bullet.png");
         bulletImage = null;
         return false;
      }
   }
}
