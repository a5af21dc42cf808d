package unnamed;

/**
 * Frees the slots of destroyed planes and ships at once, outside the frame update.
 */
public final class UnitPool {

  /** Frees units in state 5 and keeps the counters in step, as Actor.updateUnits does. */
  public static void compact() {
    for (int i = 0; i < 64; i++) {
      Actor a;
      if ((a = Actor.planes[i]) != null && (a.state == 5 || a.retreating)) {
        Actor.uncount(a.typeCode);
        Actor.totalCount--;
        Actor.planes[i] = null;
      }
      if ((a = Actor.ships[i]) != null && a.state == 5) {
        Actor.uncount(a.typeCode);
        if (a.typeCode == 8200)
          Actor.flagship = null;
        Actor.totalCount--;
        Actor.ships[i] = null;
      }
    }
  }
}
