/*
 * LPs with known answers shared by the LP solver tests.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.TestModels.*;

final class LpTestModels {
    private LpTestModels() {}

    /**
     * max x + 2y + z with x + y = 4, 1 <= y - z <= 3, x in [0, 3], y >= 0, z free:
     * optimum 11 at (0, 4, 3).
     */
    static MipModel bounded() {
        return model(true, new double[] {1, 2, 1}, new double[] {0, 0, -INF},
                new double[] {3, INF, INF}, new byte[] {C, C, C},
                new int[][] {{0, 1}, {1, 2}}, new double[][] {{1, 1}, {1, -1}},
                new double[] {4, 1}, new double[] {4, 3});
    }

    /** x + y <= 1 with x >= 2, y >= 0. */
    static MipModel infeasible() {
        return model(false, new double[] {1, 1}, new double[] {2, 0}, new double[] {INF, INF},
                new byte[] {C, C}, new int[][] {{0, 1}}, new double[][] {{1, 1}},
                new double[] {-INF}, new double[] {1});
    }

    /** max x + y with x - y = 0, both free. */
    static MipModel unbounded() {
        return model(true, new double[] {1, 1}, new double[] {-INF, -INF}, new double[] {INF, INF},
                new byte[] {C, C}, new int[][] {{0, 1}}, new double[][] {{1, -1}},
                new double[] {0}, new double[] {0});
    }
}
