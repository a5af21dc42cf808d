package unnamed;

/**
 * Land base (low nibble 3) that keeps one plane out at a time.
 */
public final class Barracks extends Hunter {

  /** Low nibble of the plane type produced; 0 means no production. */
  byte rallyMode = 0;
  /** The plane this base has out. */
  public Turret rallyTarget = null;
  /** Ticks before the next plane once the last one is gone. */
  int productionDelay = 240;

  public Barracks(short code, float x, float y, float a) {
    super(code, x, y, a);
    radius = 48;
    frameSize = 48;
  }

  /** Starts producing planes of the given kind. */
  public final void setProduction(byte mode) {
    rallyMode = mode;
  }

  public final void setDurability(int value) {
    health = value;
  }

  /** Spawns a plane at the given point and makes it this base's plane. */
  public final Actor spawnUnit(short type, int x, int y) {
    Actor unit = spawn(type, x, y, facing);
    if (unit != null) {
      rallyTarget = (Turret) unit;
      rallyTarget.parent = this;
    }
    return unit;
  }

  /** Launches the next plane when the last one is gone and the delay has run out. */
  public void tick() {
    super.tick();
    if (rallyMode == 0)
      return;

    if (rallyTarget != null && rallyTarget.state == 5) {
      rallyTarget = null;
      lifeTimer = productionDelay;
    }
    if (rallyTarget == null && lifeTimer == 0)
      spawnUnit((short) ((typeCode & 0xF000) - 0x2000 | rallyMode), (int) posX, (int) posY);
  }
}
