package unnamed;

import javax.microedition.lcdui.Graphics;
import game.GameScene;
import game.Hud;

/**
 * Carrier unit that keeps child units in slots, repairs stored units
 * and deploys them.
 */
public final class Spawner extends CombatUnit {

  /**
   * Child unit slots that this spawner manages.
   */
  Turret[] slots = new Turret[20];
  /** Current slot index being processed. */
  private int slotIndex = 0;
  /** Count of strong units in this spawner. */
  public int strongCount = 0;
  /** Count of weak units in this spawner. */
  public int weakCount = 0;
  /** Count of ready strong units. */
  public int strongReady = 0;
  /** Count of ready weak units. */
  public int weakReady = 0;
  /** Whether spawner wants to spawn new units. */
  public boolean wantsSpawn = false;
  /** Type code of strong units. */
  private short strongType = 0;
  /** Type code of weak units. */
  private short weakType = 0;

  /**
   * Creates a spawner unit.
   * 
   * @param code unit code
   */
  public Spawner(short code, float x, float y, float a) {
    super(code, x, y, a);

    if (code == 0x6008) {
      health = 500;
      strongType = 0x5000;
      weakType = 0x5001;
      fillSlots(3, 3);
    } else {
      health = 300;
      strongType = 0x1000;
      weakType = 0x1001;
    }
  }

  /** Recounts units in this spawner and resets counters. */
  public final void stopMoving() {
    int strong = 0, weak = 0;
    int strongAvailable = 0, weakAvailable = 0;
    Actor a = null;
    for (int i = 0; i < slots.length; i++) {
      if ((a = slots[i]) == null)
        continue;

      if (a.code == strongType) {
        strong++;
        if (a.kind == 2) {
          strongAvailable++;
        }
      } else {
        weak++;
        if (a.kind == 2) {
          weakAvailable++;
        }
      }
    }
    weakCount = weak;
    strongCount = strong;
    weakReady = weakAvailable;
    strongReady = strongAvailable;
  }

  /** Updates spawner state, handles spawning and unit counts. */
  public final void update() {
    super.update();

    if (weakReady > weakCount || strongReady > strongCount) {
      stopMoving();
    }

    if (code == 0x6008 && tick % 14 == 0) {
      // Deploy a strong unit towards a nearby team 0 unit, else a weak one towards a nearby foe.
      Actor enemy = null;
      for (int i = 0; i < ownUnits.length; i++) {
        if ((enemy = ownUnits[i]) == null || enemy.team != 0 ||
            Math.abs((int) (enemy.x - x)) >= 150 ||
            Math.abs((int) (enemy.y - y)) >= 150) {
          enemy = null;
          continue;
        }

        if (!deployUnit(0, (int) enemy.x, (int) enemy.y))
          enemy = null;
        break;
      }

      for (int i = 0; enemy == null && i < foes.length; i++) {
        Actor foe;
        if ((foe = foes[i]) != null && foe.team == 0 && !foe.dead &&
            Math.abs((int) (foe.x - x)) < 150 &&
            Math.abs((int) (foe.y - y)) < 150) {
          deployUnit(1, (int) foe.x, (int) foe.y);
          break;
        }
      }
    }

    if (++slotIndex >= slots.length)
      slotIndex = 0;

    // Increase health of stored children units.
    if (slots[slotIndex] != null && slots[slotIndex].kind == 5) {
      Turret a = slots[slotIndex];
      a.health += 2;
      if (a.health >= 100.0f)
        a.health = 100.0f;

      boolean healed = false;
      if (a.health == 100.0f) { // restored
        a.setState((byte) 2);
        healed = true;
      }
      if (healed) {
        if (slots[slotIndex].code == strongType) {
          strongReady++;
        } else {
          weakReady++;
        }

        if (slots[slotIndex].kind == 2 &&
            slots[slotIndex] == ownUnits[slots[slotIndex].ownIndex]) {
          ownUnits[slots[slotIndex].ownIndex] = null;
          if (team == 0)
            playerCount--;
          else
            enemyCount--;
          unitCount--;
        }
        GameScene.instance.markRedraw();
      }
    }

    attacking = false;
    if (health < 300.0f) {
      raiseAlert();
      attacking = true;
    }

    if (wantsSpawn) {
      if (strongReady > 0)
        deployUnit(0, (int) (x + 60 * Actor.dirCos[(int) facing]),
            (int) (y + 60 * Actor.dirSin[(int) facing]));
      else
        deployUnit(1, (int) (x + 60 * Actor.dirCos[(int) facing]),
            (int) (y + 60 * Actor.dirSin[(int) facing]));
      wantsSpawn = false;
    }
  }

  /** Renders the spawner unit. */
  public final void paint(Graphics g) {
    super.paint(g);
  }

  /**
   * Deploys a unit from the spawner.
   * 
   * @param type  0 for a strong unit, 1 for a weak unit
   * @param destx destination x
   * @param desty destination y
   */
  public final boolean deployUnit(int type, int destx, int desty) {
    int i = 0;
    for (i = 0; i < slots.length; i++) {
      Turret a = null;
      if ((a = slots[i]) == null)
        continue;

      if (a.code == strongType + type &&
          a.kind == 2) {
        for (int j = 0; j < 64; j++) {
          if (ownUnits[j] == null) {
            ownUnits[j] = a;
            a.x = x;
            a.y = y;
            a.velX = 0;
            a.velY = 0;
            a.setAngle(facing);
            a.moveTo(destx, desty, false);
            a.idle = false;
            if (a.team == 0)
              playerCount++;
            else
              enemyCount++;
            postEvent((short) 4, a);
            unitCount++;
            a.parent = this;
            a.ownIndex = j;
            if (a.code == strongType) {
              strongCount--;
              strongReady--;
            } else {
              weakCount--;
              weakReady--;
            }
            slots[i] = null;
            break;
          }
        }
        break;
      }
    }

    if (i == slots.length)
      return false;

    stopMoving();
    GameScene.instance.markRedraw();
    return true;
  }

  /**
   * Adds a unit to this spawner's slot list.
   * 
   * @param a unit to add
   */
  public final void addUnit(Turret a) {
    if (a == null)
      return;

    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != null)
        continue;

      slots[i] = a;
      a.groupIndex = ownIndex;
      if (a.code == strongType)
        strongCount++;
      else
        weakCount++;
      break;
    }

    stopMoving();
    if (a == Actor.selectedUnit)
      Hud.setMode((byte) 0);
    GameScene.instance.markRedraw();
  }

  /** Slowly regenerates health up to 300. */
  public final void raiseAlert() {
    health += 0.125;
    if (health > 300.0f) {
      health = 300.0f;
    }

    if (Actor.selectedUnit == this && tick % 20 == 0)
      GameScene.instance.markRedraw();
  }

  /** Refills the slots with the given numbers of strong and weak units. */
  public final void fillSlots(int strong, int weak) {
    strongCount = 0;
    strongReady = 0;
    weakCount = 0;
    weakReady = 0;

    for (int i = 0; i < slots.length; i++) {
      Turret a = null;

      slots[i] = null;
      if (strong > 0) {
        a = slots[i] = new Turret(strongType, 0.0f, 0.0f, 0.0f);
        a.groupIndex = ownIndex;
        a.setState((byte) 2);
        strong--;
        strongCount++;
        strongReady++;
      } else if (weak > 0) {
        a = slots[i] = new Turret(weakType, 0.0f, 0.0f, 0.0f);
        a.groupIndex = ownIndex;
        a.setState((byte) 2);
        weak--;
        weakCount++;
        weakReady++;
      }
    }
  }
}
