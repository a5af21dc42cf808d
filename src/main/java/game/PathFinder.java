/*
 * Greedy grid path search plus small distance helpers and a rotating wave table. findPath works on
 * its own copy of the grid, so the caller's grid is not changed. random is shared, and GameMap
 * uses it for tile variants. advanceWave keeps waveFrames as a rotated copy of waveTable.
 */
package game;

import java.util.Random;

public final class PathFinder {
    /**
     * Size of the node array; the search stops once count reaches it.
     */
    private static int maxNodes = 512;
    public static Random random = new Random();
    /**
     * waveTable is assigned inside this initializer; its later declaration has no initializer, so
     * it keeps this table.
     */
    public static final int[] waveFrames = new int[(waveTable = new int[] { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1 }).length];
    private static int[] waveTable;
    private static float wavePhase = 0.0F;
    
    public static void advanceWave(final float delta) {
        int j = 0;
        PathFinder.wavePhase += delta;
        if (PathFinder.wavePhase < 0.0F) {
            PathFinder.wavePhase = 0.0F;
        }
        // The integer part of the phase mod 10 picks the start: phase 3.7 gives 3, 4, 5, 4, 3, 2,
        // 1, 0, 1, 2.
        j = (int)PathFinder.wavePhase % PathFinder.waveFrames.length;
        for (int k = 0; k < PathFinder.waveFrames.length; ++k) {
            PathFinder.waveFrames[k] = PathFinder.waveTable[j++];
            if (j >= PathFinder.waveFrames.length) {
                j = 0;
            }
        }
    }
    
    public static int approxDistance(final int dx, final int dy) {
        final int absX = Math.abs(dx);
        final int absY = Math.abs(dy);
        final int min = Math.min(absX, absY);
        // Integer estimate of straight-line length, |x| + |y| minus about 7/16 of the smaller: (3,
        // 4) gives 6, and (10, 10) gives 13.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
    }
    
    public static float octileDistance(final float a, final float b) {
        final float absX = Math.abs(a);
        final float absY = Math.abs(b);
        final float min = Math.min(absX, absY);
        // Same shape as approxDistance but removing 5/8 of the smaller: (3, 4) gives 5.125.
        return absX + absY - min / 2.0F - min / 4.0F + min / 8.0F;
    }
    
    public static float turnDistance(final int mode, final float a, final float b) {
        float low;
        float high;
        if (a < b) {
            low = a;
            high = b;
        }
        else {
            low = b;
            high = a;
        }
        final float diff = high - low;
        // Positions lie on a 16-step circle, so the gap the other way round is 16 - diff: 2 and 15
        // give 3.
        final float wrapped = 16 - diff;
        if (diff < wrapped) {
            return diff;
        }
        return wrapped;
    }
    
    private static int chebyshevDistance(final int x1, final int y1, final int x2, final int y2) {
        final int absX = Math.abs(x2 - x1);
        final int absY = Math.abs(y2 - y1);
        // The larger axis difference, so a diagonal step counts as 1.
        if (absX <= absY) {
            return absY;
        }
        return absX;
    }
    
    public static final Path findPath(final byte[] grid, final int columns, final int rows, final Point start, final Point goal, final int nodeLimit) {
        int deadEnds = 0;
        Path path = null;
        // start and goal must lie inside columns x rows.
        if (grid == null || columns <= 0 || rows <= 0 || start == null || goal == null || start.y >= rows || start.x >= columns || start.x < 0 || start.y < 0 || goal.x >= columns || goal.x < 0 || goal.y >= rows || goal.y < 0 || 256 > PathFinder.maxNodes) {
            return null;
        }
        final Node[] nodes = new Node[PathFinder.maxNodes];
        // Copy so the visit marks (8) stay out of the caller's grid.
        final byte[] cells = new byte[columns * rows];
        System.arraycopy(grid, 0, cells, 0, columns * rows);
        cells[start.y * columns + start.x] = 1;
        // Only cells holding 1 are entered; a goal cell of 2 is refused, and any other goal value
        // is opened.
        if (cells[goal.y * columns + goal.x] == 2) {
            return null;
        }
        cells[goal.y * columns + goal.x] = 1;
        nodes[0] = new Node();
        // Score is cost so far plus Chebyshev distance to the goal, the same rule used for every
        // later node.
        nodes[0].score = 0 + chebyshevDistance(start.x, start.y, goal.x, goal.y);
        nodes[0].x = start.x;
        nodes[0].y = start.y;
        nodes[0].parent = null;
        nodes[0].cost = 0;
        nodes[0].status = 1;
        Node current = nodes[0];
        // 8 marks a visited cell so no second node is created there.
        cells[start.y * columns + start.x] = 8;
        int count = 1;
        // count reaches maxNodes (512) and breaks before this bound.
        while (count < 1024) {
            // pick the free neighbour closest to the goal
            int dx = 0;
            int dy = 0;
            // Starts far above any real distance, so the first open neighbour wins; ties keep the
            // earlier direction in the order left, right, up, down, then diagonals.
            int best = 161061273;
            int distance;
            final int x = current.x;
            final int y = current.y;
            if (x - 1 >= 0 && cells[y * columns + x - 1] == 1) {
                distance = chebyshevDistance(x - 1, y, goal.x, goal.y);
                dx = -1;
                dy = 0;
                best = distance;
            }
            if (x + 1 < columns && cells[y * columns + x + 1] == 1 && (distance = chebyshevDistance(x + 1, y, goal.x, goal.y)) < best) {
                dx = 1;
                dy = 0;
                best = distance;
            }
            if (y - 1 >= 0 && cells[(y - 1) * columns + x] == 1 && (distance = chebyshevDistance(x, y - 1, goal.x, goal.y)) < best) {
                dx = 0;
                dy = -1;
                best = distance;
            }
            if (y + 1 < rows && cells[(y + 1) * columns + x] == 1 && (distance = chebyshevDistance(x, y + 1, goal.x, goal.y)) < best) {
                dx = 0;
                dy = 1;
                best = distance;
            }
            if (x - 1 >= 0 && y - 1 >= 0 && cells[(y - 1) * columns + x - 1] == 1 && (distance = chebyshevDistance(x - 1, y - 1, goal.x, goal.y)) < best) {
                dx = -1;
                dy = -1;
                best = distance;
            }
            if (x - 1 >= 0 && y + 1 < rows && cells[(y + 1) * columns + x - 1] == 1 && (distance = chebyshevDistance(x - 1, y + 1, goal.x, goal.y)) < best) {
                dx = -1;
                dy = 1;
                best = distance;
            }
            if (x + 1 < columns && y - 1 >= 0 && cells[(y - 1) * columns + x + 1] == 1 && (distance = chebyshevDistance(x + 1, y - 1, goal.x, goal.y)) < best) {
                dx = 1;
                dy = -1;
                best = distance;
            }
            if (x + 1 < columns && y + 1 < rows && cells[(y + 1) * columns + x + 1] == 1 && (distance = chebyshevDistance(x + 1, y + 1, goal.x, goal.y)) < best) {
                dx = 1;
                dy = 1;
            }
            // No open neighbour makes the node dead; the search ends once every node created is
            // dead.
            if (dx == 0 && dy == 0) {
                current.status = 2;
                if (++deadEnds == count) {
                    break;
                }
            }
            else {
                ++count;
                // Reaching maxNodes ends the search without a path.
                if (count >= PathFinder.maxNodes) {
                    break;
                }
                if (nodes[count - 1] == null) {
                    nodes[count - 1] = new Node();
                    nodes[count - 1].x = current.x + dx;
                    nodes[count - 1].y = current.y + dy;
                    nodes[count - 1].score = current.cost + 1 + chebyshevDistance(current.x + dx, current.y + dy, goal.x, goal.y);
                    nodes[count - 1].parent = current;
                    nodes[count - 1].cost = current.cost + 1;
                    nodes[count - 1].status = 1;
                    current = nodes[count - 1];
                    cells[current.y * columns + current.x] = 8;
                }
            }
            // dead end or worse than the parent: continue from the cheapest open node
            if (current.status == 2 || (current.parent != null && current.score > current.parent.score)) {
                int lowest = 9999999;
                // <= lets the last open node with the lowest score win ties.
                for (int i = 0; i < count; ++i) {
                    if (nodes[i].status == 1 && nodes[i].score <= lowest) {
                        lowest = nodes[i].score;
                        current = nodes[i];
                    }
                }
            }
            // On an open grid, start (0, 0) and goal (2, 1) step right to (1, 0), then diagonally
            // to (2, 1), giving length 2 and steps (0,0), (1,0), (2,1).
            if (current.x == goal.x && current.y == goal.y) {
                path = new Path();
                path.length = current.cost;
                // steps[0] is the start and steps[length] the goal; length counts moves.
                path.steps = new Point[current.cost + 1];
                int step = current.cost;
                while (current != null) {
                    (path.steps[step] = new Point()).x = current.x;
                    path.steps[step].y = current.y;
                    --step;
                    current = current.parent;
                }
                break;
            }
        }
        // Drops node references before returning.
        for (int i = 0; i < count; ++i) {
            if (nodes[i] != null) {
                nodes[i] = null;
            }
        }
        // Otherwise path is null whenever the goal was not reached.
        if (count == 256 && count == deadEnds) {
            return null;
        }
        return path;
    }
}
