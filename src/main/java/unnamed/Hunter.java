/*
 * Runs a stationary gun unit. While in state 2 it scans one of two actor arrays every 16 ticks for
 * an opposing actor in range, fires an effect at it on a countdown, and drops it when it strays
 * too far or reaches state 5. The low 12 bits of typeCode pick the variant: 0 scans ships, turns
 * its sprite in eight directions and fires every 8 ticks; 1 scans planes and fires every 16; 2 and
 * 3 skip this logic. Damage queues event 5, and destruction writes marker tiles into the map.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import game.Camera;
import game.GameMap;
import game.PathFinder;

/**
 * Hunter unit that picks a nearby target and shoots at it.
 */
public class Hunter extends Actor {

  /**
   * Creates a hunter unit.
   */
  public Hunter(short code, float x, float y, float a) {
    super(code, x, y, a);

    // Codes pick a sprite row: 0x7000 uses y 0, 0x3000 uses 16, 0x3001 uses 32 and 0x7001 uses 48;
    // other codes leave these fields as the superclass set them.
    switch (code) {
    case 0x3000:
    case 0x7000:
      isDirty = false;
      this.x = 0;
      this.y = code == 0x3000 ? 16 : 0;
      frameX = this.x;
      frameY = this.y;
      radius = 16;
      frameSize = 16;
      state = 17;
      health = 500;
      break;
    case 0x3001:
    case 0x7001:
      isDirty = false;
      this.x = 0;
      this.y = code == 0x3001 ? 32 : 48;
      frameX = this.x;
      frameY = this.y;
      radius = 16;
      frameSize = 16;
      state = 17;
      health = 300;
      break;
    default:
      break;
    }
  }

  /** Shifts the position by half the frame size. */
  public void centerInTile() {
    // With frameSize 16, both coordinates move by 8.
    posX += frameSize >> 1;
    posY += frameSize >> 1;
  }

  /** Flashing overlay state. */
  private boolean flashing;
  /** Set when hit; triggers an event on the next 32nd tick. */
  private boolean retargetPending = false;

  public void tick() {
    super.tick();
    // Variants 2 and 3 get only the base tick, with no targeting, firing or events.
    if ((typeCode & 0xFFF) == 2 || (typeCode & 0xFFF) == 3)
      return;

    switch (state) {
    case 2: {
      flashing = false;

      // Fires only when the lifeTimer countdown is zero; spawnLimit caches the distance to the
      // current target.
      if (linkedActor != null && lifeTimer == 0) {
        int dx = (int) (linkedActor.posX - posX);
        int dy = (int) (linkedActor.posY - posY);
        spawnLimit = PathFinder.approxDistance(dx, dy);

        // Passes -dy, which flips the screen y axis for the direction helper; the result is a
        // facing from which half gives the sprite column, so facing 6 with frameSize 16 gives
        // frameX = x + 48.
        int newFacing = quantizeDirection8((int) facing, dx, -dy);

        if ((typeCode & 0xFFF) == 0) {
          if (newFacing != (int) facing) {
            facing = newFacing;
            scratchA.x = (int) facing / 2;
            frameX = x + scratchA.x * frameSize;
            frameY = y;
            transform = Sprite.TRANS_NONE;
          }
          spawnEffect((short) 4103);
          lifeTimer = 8;
        } else {
          frameX = 16;
          spawnEffect((short) 4112);
          lifeTimer = 16;
        }

        // Drops targets beyond 160 or in state 5; 10000 stands for no target distance.
        if (spawnLimit > 160 || linkedActor.state == 5) {
          linkedActor = null;
          spawnLimit = 10000;
        }
      }
      // Variant 1 shows frame column 16 when it fires and goes back to column 0 once lifeTimer
      // equals 8.
      if (frameX != 0 && lifeTimer == 8 && (typeCode & 0xFFF) == 1)
        frameX = 0;

      switch (typeCode & 0xFFF) {
      case 0:
        // Scans only every 16th tick and only while untargeted, skipping own side and hidden
        // ships; the first ship within 220 is taken, not the nearest.
        if (linkedActor == null && tickCount % 16 == 0) {
          for (int i = 0; i < ships.length; i++) {
            Actor nearest;
            if ((nearest = ships[i]) == null || nearest.side == side || nearest.hidden)
              continue;

            int distance = PathFinder.approxDistance((int) (nearest.posX - posX), (int) (nearest.posY - posY));

            if (linkedActor != null && distance < spawnLimit || linkedActor == null && distance < 220) {
              linkedActor = nearest;
              spawnLimit = distance;
              break;
            }
          }
        }

        // Sends at most one event 5 per 32-tick boundary, however many hits arrived in between.
        if (tickCount % 32 == 0 && retargetPending) {
          sendEvent((short) 5, this);
          retargetPending = false;
        }
        break;
      case 1:
        if (linkedActor == null && tickCount % 16 == 0) {
          // Plane scan uses range 160 and does not skip hidden actors.
          for (int i = 0; i < planes.length; i++) {
            Actor nearest;
            if ((nearest = planes[i]) == null)
              continue;

            if (nearest.side == side)
              continue;

            int distance = PathFinder.approxDistance((int) (nearest.posX - posX), (int) (nearest.posY - posY));

            if (linkedActor != null && distance < spawnLimit || linkedActor == null && distance < 160) {
              linkedActor = nearest;
              spawnLimit = distance;
              break;
            }
          }
        }

        if (tickCount % 32 == 0 && retargetPending) {
          sendEvent((short) 5, this);
          retargetPending = false;
        }
        break;
      default:
        break;
      }
    }
      break;
    case 21: {
      // Ticks 0 to 2 of each 6 show the overlay, 3 to 5 hide it.
      if (tickCount % 6 < 3) { // Quick blinking.
        flashing = true;
      } else {
        flashing = false;
      }

      if (lifeTimer == 0) {
        setState((byte) 2);
      }
    }
      break;
    default:
      break;
    }
  }

  /** Spawns a projectile towards the current target. */
  private void spawnEffect(short effect) {
    // Variant 1 never fires without a target; variant 0 can spawn with a null target.
    if (linkedActor == null && (typeCode & 0xFFF) == 1)
      return;

    Effects.spawn(effect, facing, (int) posX, (int) posY, linkedActor, side, false);
  }

  /** Renders the hunter unit with state-specific optional flashing overlay. */
  public void draw(Graphics g) {
    int cx = Camera.instance.offsetX;
    int cy = Camera.instance.offsetY;
    int cw = Camera.instance.viewWidth;
    int ch = Camera.instance.viewHeight;

    switch (state) {
    case 2:
    case 17:
      // Skips drawing when the radius-expanded bounds fall outside the camera view, e.g. posX 10
      // with radius 16 and offsetX 30 is culled because 26 <= 30.
      if (landImage == null ||
          posX + radius <= cx ||
          posX - radius >= cx + cw ||
          posY + radius <= cy ||
          posY - radius >= cy + ch)
        break;

      // Subtracting half the frame size centres the sprite on the unit position.
      g.drawRegion(landImage,
          frameX, frameY, frameSize, frameSize,
          transform,
          (int) posX - cx - (frameSize >> 1),
          (int) posY - cy - (frameSize >> 1),
          Graphics.TOP | Graphics.LEFT);
      break;
    case 21:
      if (landImage == null ||
          posX + radius <= cx ||
          posX - radius >= cx + cw ||
          posY + radius <= cy ||
          posY - radius >= cy + ch)
        break;

      // State 21 draws a fixed frame at (32, 64), with an 8x8 overlay from (16, 64) placed 8
      // pixels up and left.
      g.drawRegion(landImage,
          32, 64, frameSize, frameSize,
          transform,
          (int) posX - cx - (frameSize >> 1),
          (int) posY - cy - (frameSize >> 1),
          Graphics.TOP | Graphics.LEFT);
      if (flashing) {
        g.drawRegion(landImage, 16, 64, 8, 8, Sprite.TRANS_NONE,
            (int) posX - cx - 8,
            (int) posY - cy - 8,
            Graphics.TOP | Graphics.LEFT);
      }

      break;
    default:
      break;
    }
  }

  /** Writes marker tiles into the map for the given unit code at the given position. */
  public static void markTiles(short typeCode, int x, int y) {
    // An empty map receives no tiles.
    if (GameMap.instance.isEmpty())
      return;

    switch (typeCode & 0x0FFF) {
    case 0:
      // Shifting by 4 turns pixels into 16-pixel tiles, e.g. x 40 gives tile column 2.
      GameMap.setTile(x >> 4, y >> 4, (byte) 0xA5);
      break;
    case 1:
      GameMap.setTile(x >> 4, y >> 4, (byte) 0xA6);
      break;
    case 3:
      // Marks a 3x2 block after shifting the origin, e.g. (100, 50) gives tiles (4, 2) to (6, 3).
      x -= 24;
      y -= 16;
      x >>= 4;
      y >>= 4;
      GameMap.setTile(x, y, (byte) 0xA7);
      GameMap.setTile(x + 1, y, (byte) 0xA7);
      GameMap.setTile(x + 2, y, (byte) 0xA7);
      GameMap.setTile(x, y + 1, (byte) 0xAF);
      GameMap.setTile(x + 1, y + 1, (byte) 0xAF);
      GameMap.setTile(x + 2, y + 1, (byte) 0xAF);
      break;
    case 0xA0:
      GameMap.setTile(x >> 4, y >> 4, (byte) 0x5C);
      break;
    default:
      break;
    }
  }

  /** Takes damage and marks the map tiles once the unit is destroyed. */
  public void damage(float amount, short source) {
    super.damage(amount, source);

    // Only variants 0 and 1 queue the event sent from tick.
    if ((typeCode & 0xFFF) < 2)
      retargetPending = true;

    // Each damage call that finds state 5 writes the tiles again.
    if (state == 5) {
      markTiles(typeCode, (int) posX, (int) posY);
    }
  }

  /**
   * Changes the unit state.
   * 
   * @param state new state
   */
  public final boolean setState(byte state) {
    // State 2 delays the first shot by an 8-tick lifeTimer; state 21 starts a 240-tick blink that
    // tick ends by returning to state 2.
    switch (state) {
    case 2:
      lifeTimer = 8;
      frameX = 0;
      break;
    case 17:
      frameX = 0;
      break;
    case 21:
      lifeTimer = 240;
      flashing = true;
      break;
    default:
      break;
    }

    return super.setState(state);
  }
}
