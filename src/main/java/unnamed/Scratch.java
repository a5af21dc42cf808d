package unnamed;

/**
 * Shared temporary cell for frame columns.
 */
final class Scratch {

  int x, y;
}
