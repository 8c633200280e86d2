/*
 * Runs BranchAndCutSolver end to end on small hand-built models and checks the returned status,
 * the incumbent point and the statistics. Each test builds a fresh solver through solve.
 * assertOptimum adds three checks: the point satisfies the model, and its objective matches the
 * expected value both when recomputed from the model and as reported in the stats. The models
 * cover maximisation, equality and ranged rows, free variables, unbounded and integer-infeasible
 * cases, iteration and simplex limits, presolve on and off, several workers, and SOS and
 * semicontinuous rules.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.TestModels.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.ixmerex.pl.milp.SolutionType;
import org.junit.jupiter.api.Test;

class BranchAndCutSolverTest {

    /**
     * A new solver per call, so no state carries over between tests or between the two runs of one
     * test.
     */
    private static BranchAndCutSolver.SolveOutcome solve(MipModel m, SolverConfig c) {
        return new BranchAndCutSolver(m, c).solve();
    }

    /**
     * Checks the status, that the point satisfies the model, and that the objective matches both
     * when recomputed from the model and as reported in the stats.
     */
    private static void assertOptimum(MipModel m, SolverConfig c, double expected) {
        BranchAndCutSolver.SolveOutcome out = solve(m, c);
        assertEquals(SolutionType.OPTIMUM, out.status);
        assertTrue(m.verifyFeasibility(out.incumbentValues, c));
        assertEquals(expected, m.evaluateOriginalObjective(out.incumbentValues), 1e-6);
        assertEquals(expected, out.stats.incumbentObj, 1e-6);
    }

    /** max 5x + 4y + 3z on three <= rows, integers in [0, 10]: optimum 13 at (2, 0, 1). */
    static MipModel knapsack() {
        // Rows at (2, 0, 1): 5 <= 5, 10 <= 11 and 8 <= 8, so the first and third rows are tight
        // there.
        return model(true, new double[] {5, 4, 3}, new double[3], new double[] {10, 10, 10},
                new byte[] {I, I, I}, new int[][] {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}},
                new double[][] {{2, 3, 1}, {4, 1, 2}, {3, 4, 2}},
                new double[] {-INF, -INF, -INF}, new double[] {5, 11, 8});
    }

    @Test
    void solvesMaximisationToItsOptimum() {
        BranchAndCutSolver.SolveOutcome out = solve(knapsack(), config());
        assertEquals(SolutionType.OPTIMUM, out.status);
        // Also pins the exact point, which the optimum value alone would not.
        assertArrayEquals(new double[] {2, 0, 1}, out.incumbentValues, 1e-6);
        assertEquals(13.0, out.stats.incumbentObj, 1e-6);
    }

    /**
     * min x + y - 2z with x + y = 3.5, 1 <= y - z <= 4, x + z >= 2, y free, z in [-5, 5]:
     * the LP optimum z = 2.5 is fractional, the MILP optimum is (0, 3.5, 2) with -0.5.
     */
    static MipModel fractionalRoot() {
        return model(false, new double[] {1, 1, -2}, new double[] {0, -INF, -5},
                new double[] {10, INF, 5}, new byte[] {I, C, I},
                new int[][] {{0, 1}, {1, 2}, {0, 2}}, new double[][] {{1, 1}, {1, -1}, {1, 1}},
                new double[] {3.5, 1, 2}, new double[] {3.5, 4, INF});
    }

    @Test
    void handlesEqualityRangedRowsAndFreeVariables() {
        assertOptimum(fractionalRoot(), config(), -0.5);
    }

    @Test
    void integerInfeasibleModelIsVuotum() {
        // 2x - 2y = 1 has LP solutions but no integer one.
        MipModel m = model(false, new double[] {1, 1}, new double[2], new double[] {5, 5},
                new byte[] {I, I}, new int[][] {{0, 1}}, new double[][] {{2, -2}},
                new double[] {1}, new double[] {1});
        // Integers make 2x - 2y even, so it can never equal 1, while x = 0.5, y = 0 satisfies the
        // LP.
        assertEquals(SolutionType.VUOTUM, solve(m, config()).status);
    }

    @Test
    void unboundedModelIsIllimitatum() {
        // x is an integer with an infinite upper bound, y stays at most 3, and the only row is x -
        // y >= -2, so maximising x + y has no limit.
        MipModel m = model(true, new double[] {1, 1}, new double[2], new double[] {INF, 3},
                new byte[] {I, C}, new int[][] {{0, 1}}, new double[][] {{1, -1}},
                new double[] {-2}, new double[] {INF});
        assertEquals(SolutionType.ILLIMITATUM, solve(m, config()).status);
    }

    @Test
    void lpIterationLimitIsMaxIteratium() {
        // The fourth argument is 1 here against 100000 in the other explicit configs, and the
        // solve must stop with MAX_ITERATIUM.
        SolverConfig c = new SolverConfig(null, 1, 100000, 1, false);
        assertEquals(SolutionType.MAX_ITERATIUM, solve(knapsack(), c).status);
    }

    @Test
    void rootCutsKeepTheEnumeratedOptimum() {
        // Brute force over all 5^4 = 625 points with each variable in 0..4: k is read as base-5
        // digits, so k = 7 gives (2, 1, 0, 0). The zero point is feasible, so best always ends
        // finite.
        double[] obj = {-7, -9, -4, -6};
        double[][] rows = {{3, 5, 2, 4}, {4, 2, 3, 5}, {2, 4, 1, 3}};
        double[] rhs = {17.5, 16.3, 12.7};
        double best = INF;
        for (int k = 0; k < 625; k++) {
            int[] x = {k % 5, k / 5 % 5, k / 25 % 5, k / 125};
            boolean ok = true;
            double v = 0;
            for (int r = 0; r < 3; r++) {
                double act = 0;
                for (int j = 0; j < 4; j++) act += rows[r][j] * x[j];
                ok &= act <= rhs[r];
            }
            for (int j = 0; j < 4; j++) v += obj[j] * x[j];
            if (ok) best = Math.min(best, v);
        }
        int[] cols = {0, 1, 2, 3};
        MipModel m = model(false, obj, new double[4], new double[] {4, 4, 4, 4},
                new byte[] {I, I, I, I}, new int[][] {cols, cols, cols}, rows,
                new double[] {-INF, -INF, -INF}, rhs);
        BranchAndCutSolver.SolveOutcome out = solve(m, config());
        assertEquals(best, out.stats.incumbentObj, 1e-6);
        // The solve must also have produced at least one GMI cut.
        assertTrue(out.stats.gmiCuts.get() > 0);
    }

    /** Fixed and singleton-bounded variables, an always-satisfied row and a chain of rows. */
    static MipModel reducible() {
        // Presolve finds x3 fixed at 2, bounds x2 by 2.5 from 2x2 <= 5 and rounds that to 2, and
        // drops x0 + x1 <= 100, whose activity never exceeds 20. The optimum -19 is at (4, 7, 0,
        // 2, 1): x4 = 1 lets x0 be positive under x0 <= 10x4, and rows 0 and 4 are tight at 17 and
        // 9.
        return model(false, new double[] {-3, -2, -4, 1, 5}, new double[] {0, 0, 0, 2, 0},
                new double[] {10, 10, 10, 2, 1}, new byte[] {I, I, I, C, B},
                new int[][] {{0, 1, 2, 3}, {2}, {0, 1}, {0, 4}, {1, 2, 3}},
                new double[][] {{2, 1, 3, 1}, {2}, {1, 1}, {1, -10}, {1, 1, 1}},
                new double[] {-INF, -INF, -INF, -INF, -INF}, new double[] {17, 5, 100, 0, 9});
    }

    @Test
    void presolveOnAndOffGiveTheSameOptimum() {
        SolverConfig off = config();
        off.enablePresolve = false;
        assertOptimum(reducible(), config(), -19);
        assertOptimum(reducible(), off, -19);
    }

    @Test
    void parallelWorkersReachTheSameOptimum() {
        // Same model and optimum with 4 as the second config argument, where the other explicit
        // configs pass 1.
        assertOptimum(reducible(), new SolverConfig(null, 4, 100000, 100000, false), -19);
    }

    @Test
    void presolveProvenInfeasibilityIsVuotum() {
        // 5x in [1, 4] leaves the integer x no value although the LP has one.
        MipModel m = model(false, new double[] {1, 1}, new double[2], new double[] {3, 3},
                new byte[] {I, I}, new int[][] {{0}, {0, 1}}, new double[][] {{5}, {1, 1}},
                new double[] {1, 1}, new double[] {4, 3});
        // 5x0 in [1, 4] bounds x0 by [0.2, 0.8], which rounding turns into [1, 0], so presolve
        // itself reports infeasibility.
        assertTrue(Presolver.presolve(m, config(), new SolverStats()).infeasible);
        assertEquals(SolutionType.VUOTUM, solve(m, config()).status);
    }

    @Test
    void justTakeFeasibleStopsAtAFeasiblePoint() {
        MipModel m = knapsack();
        SolverConfig c = config().withJustTakeFeasible(true);
        BranchAndCutSolver.SolveOutcome out = solve(m, c);
        // Only feasibility is checked, not the objective value.
        assertEquals(SolutionType.FEASIBLE, out.status);
        assertTrue(m.verifyFeasibility(out.incumbentValues, c));
    }

    @Test
    void simplexBudgetEndsTheSearch() {
        // A third argument of 1 ends the search with MAX_NUM_SIMPLEX on the model whose root LP is
        // fractional.
        SolverConfig c = new SolverConfig(null, 1, 1, 100000, false);
        assertEquals(SolutionType.MAX_NUM_SIMPLEX, solve(fractionalRoot(), c).status);
    }

    @Test
    void sosAndSemicontinuousRulesHold() {
        // max x + 2y + z with x + y + z <= 10: SOS1 {y, z} keeps one of them at 0, and the
        // semicontinuous x is 0 or in [3, 4].
        boolean[] semi = {true, false, false};
        // The optimum 16 takes x = 4, y = 6, z = 0: the row is tight at 10 and y has the largest
        // objective coefficient.
        MipModel m = model(true, new double[] {1, 2, 1}, new double[] {3, 0, 0},
                new double[] {4, 6, 6}, new byte[] {C, C, C}, semi,
                new int[][] {{0, 1, 2}}, new double[][] {{1, 1, 1}}, new double[] {-INF},
                new double[] {10},
                List.of(new MipModel.SosConstraint(MipModel.SOS_TYPE_1, false, false, new int[] {1, 2})));
        assertOptimum(m, config(), 16);
    }
}
