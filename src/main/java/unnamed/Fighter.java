package unnamed;

/**
 * Engineering ship (8196); an Outpost ruin it stops next to is rebuilt.
 */
public final class Fighter extends CombatUnit {

  public Fighter(short code, float x, float y, float a) {
    super(code, x, y, a);
  }
}
