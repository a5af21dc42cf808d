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
  public final void tick() {
    super.tick();

    if (state == 2 && escort != null) {
      attack((int) escort.posX, (int) escort.posY, false);
    }
    if (linkedActor != null && spawnLimit < 32) {
      linkedActor.damage(75.0f, typeCode);
      // Also apply damage to self.
      this.damage(120.0f, typeCode);
      Effects.spawn((short) -32768, 0.0f, this.posX, this.posY, null, (byte) 0, false);
      Effects.spawn((short) -32768, 0.0f, linkedActor.posX, linkedActor.posY, null, (byte) 0, false);
      return;
    }
  }
}
