/*
 * Builds the small models the tests solve: rows as lhs <= a.x <= rhs, no semicontinuous
 * variables and no SOS unless a test passes them.
 */
package org.ixmerex.pl.milp2;

import java.util.Collections;
import java.util.List;

import org.ixmerex.pl.milp.Epsilons;

final class TestModels {
    static final double INF = Double.POSITIVE_INFINITY;
    static final byte C = MipModel.VAR_CONTINUOUS, I = MipModel.VAR_INTEGER, B = MipModel.VAR_BINARY;

    private TestModels() {}

    static MipModel model(boolean max, double[] obj, double[] lb, double[] ub, byte[] types,
                          int[][] cols, double[][] vals, double[] lhs, double[] rhs) {
        // Defaults to no semicontinuous variables (an all-false array sized to the objective) and
        // an empty SOS list.
        return model(max, obj, lb, ub, types, new boolean[obj.length], cols, vals, lhs, rhs,
                Collections.emptyList());
    }

    static MipModel model(boolean max, double[] obj, double[] lb, double[] ub, byte[] types,
                          boolean[] semi, int[][] cols, double[][] vals, double[] lhs, double[] rhs,
                          List<MipModel.SosConstraint> sos) {
        // The row count is the number of column-index arrays, and the objective offset starts at
        // 0.
        int n = obj.length;
        // The second bound pair gets copies from clone, so writes to it reach neither the first
        // pair nor the caller's arrays.
        return new MipModel(n, cols.length, max, obj, 0.0, lb, ub, types, semi, lb.clone(), ub.clone(),
                null, cols, vals, lhs, rhs, sos);
    }

    static SolverConfig config() {
        // Each call returns a fresh SolverConfig, so a test may change its fields without
        // affecting the rest.
        return new SolverConfig(new Epsilons(null, null, null), 1, 100000, 100000, false);
    }
}
