package unnamed;

import game.GameMap;
import game.PathFinder;

/**
 * Ruin of a gun (low nibble 2). An own engineering ship that stops near it
 * rebuilds it as a gun.
 */
public final class Outpost extends Hunter {

  public Outpost(short code, float x, float y, float a) {
    super(code, x, y, a);
  }

  /** Looks for a stopped engineering ship and rebuilds the gun. */
  public void tick() {
    super.tick();
    if (state == 5 || tickCount % 16 != 0)
      return;

    for (int i = 0; i < ships.length; i++) {
      Actor ship;
      if ((ship = ships[i]) == null || ship.typeCode != 8196 || ship.state != 2 ||
          PathFinder.approxDistance((int) (ship.posX - posX), (int) (ship.posY - posY)) >= 160)
        continue;

      Hunter gun = (Hunter) spawn((short) 0x3000, posX, posY, 0.0f);
      if (gun != null) {
        gun.centerInTile();
        gun.setState((byte) 21);
        GameMap.setTile((int) posX >> 4, (int) posY >> 4, (byte) -1);
        repairCount++;
        setState((byte) 5);
      }
      break;
    }
  }
}
