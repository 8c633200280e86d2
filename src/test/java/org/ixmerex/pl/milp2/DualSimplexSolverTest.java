/*
 * Checks DualSimplexSolver on small LP models. It covers the status, objective and point of a
 * first solve, the infeasible and unbounded reports, and reoptimising one solver instance after a
 * probe, a warm start with new bounds and an added cut.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.TestModels.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class DualSimplexSolverTest {

    @Test
    void solvesToTheInternalOptimum() {
        // Each solve in these tests gets an iteration limit of 1000.
        DualSimplexSolver.LpResult r = new DualSimplexSolver(LpTestModels.bounded(), config()).solveInitial(1000);
        assertEquals(DualSimplexSolver.LpStatus.OPTIMAL, r.status);
        assertEquals(-11.0, r.objVal, 1e-9);
        assertArrayEquals(new double[] {0, 4, 3}, r.primalValues, 1e-9);
    }

    @Test
    void reportsInfeasibleAndUnbounded() {
        assertEquals(DualSimplexSolver.LpStatus.INFEASIBLE,
                new DualSimplexSolver(LpTestModels.infeasible(), config()).solveInitial(1000).status);
        assertEquals(DualSimplexSolver.LpStatus.UNBOUNDED,
                new DualSimplexSolver(LpTestModels.unbounded(), config()).solveInitial(1000).status);
    }

    @Test
    void warmStartAndCutsReoptimise() {
        MipModel m = LpTestModels.bounded();
        DualSimplexSolver s = new DualSimplexSolver(m, config());
        DualSimplexSolver.LpResult root = s.solveInitial(1000);
        // Probing x in [1, 3] gives 9 and leaves the solver as it was.
        assertEquals(-9.0, s.strongBranchProbe(0, 1, 3, 1000).objVal, 1e-9);
        // Warm-starting from the root basis with x in [1, 3] must match the probe's -9.
        DualSimplexSolver.LpResult warm = s.warmStartSolve(root.basis,
                new double[] {1, 0, -INF}, new double[] {3, INF, INF}, 1000, true);
        assertEquals(-9.0, warm.objVal, 1e-9);
        // The cut z <= 1 on the original bounds moves the optimum to y = 4, z = 1: 9.
        s.warmStartSolve(root.basis, m.lb, m.ub, 1000, false);
        DualSimplexSolver.LpResult cut = s.addCutsAndReoptimize(
                List.of(new Cut(new int[] {2}, new double[] {1}, 1, Cut.CutType.MIR, 1, 1)), 1000);
        assertEquals(-9.0, cut.objVal, 1e-9);
        assertEquals(1.0, cut.primalValues[2], 1e-9);
    }
}
