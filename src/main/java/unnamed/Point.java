/*
 * Holds a mutable pair of integer coordinates.
 */
package unnamed;

final class Point {

  int x, y;
}
