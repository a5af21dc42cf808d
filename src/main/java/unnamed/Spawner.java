package unnamed;

import javax.microedition.lcdui.Graphics;
import game.GameScene;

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
  private int cursor = 0;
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
  public final void recount() {
    int strong = 0, weak = 0;
    int strongAvailable = 0, weakAvailable = 0;
    Actor a = null;
    for (int i = 0; i < slots.length; i++) {
      if ((a = slots[i]) == null)
        continue;

      if (a.typeCode == strongType) {
        strong++;
        if (a.state == 2) {
          strongAvailable++;
        }
      } else {
        weak++;
        if (a.state == 2) {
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
  public final void tick() {
    super.tick();

    if (weakReady > weakCount || strongReady > strongCount) {
      recount();
    }

    if (typeCode == 0x6008 && tickCount % 14 == 0) {
      // Deploy a strong unit towards a nearby team 0 unit, else a weak one towards a nearby foe.
      Actor enemy = null;
      for (int i = 0; i < planes.length; i++) {
        if ((enemy = planes[i]) == null || enemy.side != 0 ||
            Math.abs((int) (enemy.posX - posX)) >= 150 ||
            Math.abs((int) (enemy.posY - posY)) >= 150) {
          enemy = null;
          continue;
        }

        if (!deployUnit(0, (int) enemy.posX, (int) enemy.posY))
          enemy = null;
        break;
      }

      for (int i = 0; enemy == null && i < ships.length; i++) {
        Actor foe;
        if ((foe = ships[i]) != null && foe.side == 0 && !foe.hidden &&
            Math.abs((int) (foe.posX - posX)) < 150 &&
            Math.abs((int) (foe.posY - posY)) < 150) {
          deployUnit(1, (int) foe.posX, (int) foe.posY);
          break;
        }
      }
    }

    if (++cursor >= slots.length)
      cursor = 0;

    // Increase health of stored children units.
    if (slots[cursor] != null && slots[cursor].state == 5) {
      Turret a = slots[cursor];
      a.health += 2;
      if (a.health >= 100.0f)
        a.health = 100.0f;

      boolean healed = false;
      if (a.health == 100.0f) { // restored
        a.setState((byte) 2);
        healed = true;
      }
      if (healed) {
        if (slots[cursor].typeCode == strongType) {
          strongReady++;
        } else {
          weakReady++;
        }

        if (slots[cursor].state == 2 &&
            slots[cursor] == planes[slots[cursor].slotIndex]) {
          planes[slots[cursor].slotIndex] = null;
          if (side == 0)
            ownPlaneCount--;
          else
            enemyPlaneCount--;
          totalCount--;
        }
        GameScene.instance.markRedraw();
      }
    }

    regenerating = false;
    if (health < 300.0f) {
      regenerate();
      regenerating = true;
    }

    if (wantsSpawn) {
      if (strongReady > 0)
        deployUnit(0, (int) (posX + 60 * Actor.sinTable[(int) facing]),
            (int) (posY + 60 * Actor.negCosTable[(int) facing]));
      else
        deployUnit(1, (int) (posX + 60 * Actor.sinTable[(int) facing]),
            (int) (posY + 60 * Actor.negCosTable[(int) facing]));
      wantsSpawn = false;
    }
  }

  /** Renders the spawner unit. */
  public final void draw(Graphics g) {
    super.draw(g);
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

      if (a.typeCode == strongType + type &&
          a.state == 2) {
        int j;
        for (j = 0; j < 64; j++) {
          if (planes[j] == null) {
            planes[j] = a;
            a.posX = posX;
            a.posY = posY;
            a.velocityX = 0;
            a.velocityY = 0;
            a.setAngle(facing);
            a.attack(destx, desty, false);
            a.retreating = false;
            if (a.side == 0)
              ownPlaneCount++;
            else
              enemyPlaneCount++;
            sendEvent((short) 4, a);
            totalCount++;
            a.parent = this;
            a.groupIndex = slotIndex;
            a.slotIndex = j;
            if (a.typeCode == strongType) {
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
        if (j == 64)
          return false;
        break;
      }
    }

    if (i == slots.length)
      return false;

    recount();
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
      a.groupIndex = slotIndex;
      if (a.typeCode == strongType)
        strongCount++;
      else
        weakCount++;
      break;
    }

    recount();
    if (a == Actor.activeTarget)
      game.Effects.setMode((byte) 0);
    GameScene.instance.markRedraw();
  }

  /** Slowly regenerates health up to 300. */
  public final void regenerate() {
    health += 0.125;
    if (health > 300.0f) {
      health = 300.0f;
    }

    if (Actor.activeTarget == this && tickCount % 20 == 0)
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
        a.groupIndex = slotIndex;
        a.setState((byte) 2);
        strong--;
        strongCount++;
        strongReady++;
      } else if (weak > 0) {
        a = slots[i] = new Turret(weakType, 0.0f, 0.0f, 0.0f);
        a.groupIndex = slotIndex;
        a.setState((byte) 2);
        weak--;
        weakCount++;
        weakReady++;
      }
    }
  }
}
