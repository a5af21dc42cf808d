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

    switch (code) {
    case 0x3000:
    case 0x7000:
      loopAnim = false;
      baseX = 0;
      baseY = code == 0x3000 ? 16 : 0;
      frameX = baseX;
      frameY = baseY;
      radius = 16;
      frameSize = 16;
      kind = 17;
      health = 500;
      break;
    case 0x3001:
    case 0x7001:
      loopAnim = false;
      baseX = 0;
      baseY = code == 0x3001 ? 32 : 48;
      frameX = baseX;
      frameY = baseY;
      radius = 16;
      frameSize = 16;
      kind = 17;
      health = 300;
      break;
    default:
      break;
    }
  }

  /** Shifts the position by half the frame size. */
  public void centerOnTarget() {
    x += frameSize >> 1;
    y += frameSize >> 1;
  }

  /** Flashing overlay state. */
  private boolean flashing;
  /** Set when hit; triggers an event on the next 32nd tick. */
  private boolean retargetPending = false;

  public void update() {
    super.update();
    if ((code & 0xFFF) == 2 || (code & 0xFFF) == 3)
      return;

    switch (kind) {
    case 2: {
      flashing = false;

      if (target != null && cooldown == 0) {
        int hypotx = (int) (target.x - x);
        int hypoty = (int) (target.y - y);
        targetDist = PathFinder.manhattanDistance(hypotx, hypoty);

        int nfacing = (int) facing;
        nfacing = quantizeFacing(nfacing, hypotx, -hypoty);

        if ((code & 0xFFF) == 0) {
          if (nfacing != (int) facing) {
            facing = nfacing;
            offset.x = (int) facing / 2;
            frameX = baseX + offset.x * frameSize;
            frameY = baseY;
            transform = Sprite.TRANS_NONE;
          }
          spawnEffect((short) 4103);
          cooldown = 8;
        } else {
          frameX = 16;
          spawnEffect((short) 4112);
          cooldown = 16;
        }

        if (targetDist > 160 || target.kind == 5) {
          target = null;
          targetDist = 10000;
        }
      }
      if (frameX != 0 && cooldown == 8 && (code & 0xFFF) == 1)
        frameX = 0;

      switch (code & 0xFFF) {
      case 0:
        if (target == null && tick % 16 == 0) {
          for (int i = 0; i < foes.length; i++) {
            Actor nearest;
            if ((nearest = foes[i]) == null || nearest.team == team || nearest.dead)
              continue;

            int hypotn = PathFinder.manhattanDistance((int) (nearest.x - x), (int) (nearest.y - y));

            if (target != null && hypotn < targetDist || target == null && hypotn < 220) {
              target = nearest;
              targetDist = hypotn;
              break;
            }
          }
        }

        if (tick % 32 == 0 && retargetPending) {
          postEvent((short) 5, this);
          retargetPending = false;
        }
        break;
      case 1:
        if (target == null && tick % 16 == 0) {
          for (int i = 0; i < ownUnits.length; i++) {
            Actor nearest;
            if ((nearest = ownUnits[i]) == null)
              continue;

            if (nearest.team == team)
              continue;

            int hypotn = PathFinder.manhattanDistance((int) (nearest.x - x), (int) (nearest.y - y));

            if (target != null && hypotn < targetDist || target == null && hypotn < 160) {
              target = nearest;
              targetDist = hypotn;
              break;
            }
          }
        }

        if (tick % 32 == 0 && retargetPending) {
          postEvent((short) 5, this);
          retargetPending = false;
        }
        break;
      default:
        break;
      }
    }
      break;
    case 21: {
      if (tick % 6 < 3) { // Quick blinking.
        flashing = true;
      } else {
        flashing = false;
      }

      if (cooldown == 0) {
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
    if (target == null && (code & 0xFFF) == 1)
      return;

    int effx = (int) x;
    int effy = (int) y;

    Projectile.spawn(effect, facing, effx, effy, target, team, false);
  }

  /** Renders the hunter unit with kind-specific optional flashing overlay. */
  public void paint(Graphics g) {
    int cx = Camera.instance.originX;
    int cy = Camera.instance.originY;
    int cw = Camera.instance.viewWidth;
    int ch = Camera.instance.viewHeight;

    switch (kind) {
    case 2:
    case 17:
      if (sprites == null ||
          x + radius <= cx ||
          x - radius >= cx + cw ||
          y + radius <= cy ||
          y - radius >= cy + ch)
        break;

      g.drawRegion(sprites,
          frameX, frameY, frameSize, frameSize,
          transform,
          (int) x - cx - (frameSize >> 1),
          (int) y - cy - (frameSize >> 1),
          Graphics.TOP | Graphics.LEFT);
      break;
    case 21:
      if (sprites == null ||
          x + radius <= cx ||
          x - radius >= cx + cw ||
          y + radius <= cy ||
          y - radius >= cy + ch)
        break;

      g.drawRegion(sprites,
          32, 64, frameSize, frameSize,
          transform,
          (int) x - cx - (frameSize >> 1),
          (int) y - cy - (frameSize >> 1),
          Graphics.TOP | Graphics.LEFT);
      if (flashing) {
        g.drawRegion(sprites, 16, 64, 8, 8, Sprite.TRANS_NONE,
            (int) x - cx - 8,
            (int) y - cy - 8,
            Graphics.TOP | Graphics.LEFT);
      }

      break;
    default:
      break;
    }
  }

  /** Writes marker tiles into the map for the given unit code at the given position. */
  public static void markTiles(short action, int x, int y) {
    if (GameMap.instance.isEmpty())
      return;

    switch (action & 0x0FFF) {
    case 0:
      GameMap.setTile(x >> 4, y >> 4, (byte) 0xA5);
      break;
    case 1:
      GameMap.setTile(x >> 4, y >> 4, (byte) 0xA6);
      break;
    case 3:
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
  public void takeDamage(float amount, short source) {
    super.takeDamage(amount, source);

    if ((code & 0xFFF) < 2)
      retargetPending = true;

    if (kind == 5) {
      markTiles(code, (int) x, (int) y);
    }
  }

  /**
   * Changes the unit state.
   * 
   * @param state new state
   */
  public final boolean setState(byte state) {
    switch (state) {
    case 2:
      cooldown = 8;
      frameX = 0;
      break;
    case 17:
      frameX = 0;
      break;
    case 21:
      cooldown = 240;
      flashing = true;
      break;
    default:
      break;
    }

    return super.setState(state);
  }
}
