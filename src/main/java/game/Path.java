/*
 * Search result: cells from start to goal, and the number of moves.
 */
package game;

public final class Path
{
    public Point[] steps;
    public int length;
}
