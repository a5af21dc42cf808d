package unnamed;

import game.PathFinder;

/**
 * Unit that fires a limited number of shots.
 */
public final class Sentry extends Turret {

  /** Remaining shots. */
  private int charges = 5;
  private int reloadTicks = 0;
  private int idleTicks2 = 0;

  /**
   * Creates a sentry unit.
   */
  public Sentry(short code, float x, float y, float a) {
    super(code, x, y, a);
  }

  /** Updates sentry firing pattern and state. */
  public final void tick() {
    int distance = PathFinder.approxDistance((int) posX - moveX, (int) posY - moveY);
    super.tick();

    if (charges > 0 && distance < 100 && lifeTimer == 0) {
      Effects.spawn((short) 20480, 0.0f, posX, posY + 16,
          null, (byte) 0, false);
      charges--;
      lifeTimer = 5;
    }
  }
}
