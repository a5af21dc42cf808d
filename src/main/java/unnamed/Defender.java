package unnamed;

/**
 * Unit that follows its escort and explodes next to its target,
 * damaging both.
 */
public final class Defender extends Turret {

  /**
   * Creates a defender unit.
   */
  public Defender(short code, float x, float y, float a) {
    super(code, x, y, a);
  }

  /** Update defender movement and explosion. */
  public final void update() {
    super.update();

    if (kind == 2 && escort != null) {
      moveTo((int) escort.x, (int) escort.y, false);
    }
    if (target != null && targetDist < 32) {
      target.takeDamage(75.0f, code);
      // Also apply damage to self.
      this.takeDamage(120.0f, code);
      Projectile.spawn((short) -32768, 0.0f, this.x, this.y, null, (byte) 0, false);
      Projectile.spawn((short) -32768, 0.0f, target.x, target.y, null, (byte) 0, false);
      return;
    }
  }
}
