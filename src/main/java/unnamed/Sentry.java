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
  public final void update() {
    int hypot = PathFinder.manhattanDistance((int) x, (int) y);
    super.update();

    if (charges > 0 && hypot < 100 && cooldown == 0) {
      Projectile.spawn((short) 20480, 0.0f, x, y + 16,
          null, (byte) 0, false);
      charges--;
      cooldown = 5;
    }
  }
}
