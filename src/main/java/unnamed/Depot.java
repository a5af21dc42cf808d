/*
 * Passes its constructor arguments straight to Hunter and adds nothing.
 */
package unnamed;

/**
 * Enemy depot (28832).
 */
public final class Depot extends Hunter {

  public Depot(short code, float x, float y, float a) {
    super(code, x, y, a);
  }
}
