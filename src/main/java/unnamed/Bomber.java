/*
 * Passes its constructor arguments straight to CombatUnit and adds nothing.
 */
package unnamed;

/**
 * Enemy raider ship (24585).
 */
public final class Bomber extends CombatUnit {

  public Bomber(short code, float x, float y, float a) {
    super(code, x, y, a);
  }
}
