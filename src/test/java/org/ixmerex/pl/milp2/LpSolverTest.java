/*
 * Solves the shared LPs from LpTestModels with the default test config and checks status, point
 * and reported error, also with just-take-feasible set.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.TestModels.*;
import static org.junit.jupiter.api.Assertions.*;

import org.ixmerex.pl.milp.SolutionType;
import org.junit.jupiter.api.Test;

class LpSolverTest {

    @Test
    void findsTheOptimumWithEqualityRangedRowsAndFreeVariables() {
        LpSolver.LpOutcome out = new LpSolver(LpTestModels.bounded(), config()).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        // Substituting x = 4 - y gives 4 + y + z, and z <= y - 1, so 3 + 2y peaks at y = 4: point
        // (0, 4, 3), value 11.
        assertArrayEquals(new double[] {0, 4, 3}, out.solutionValues, 1e-9);
        assertTrue(out.maxError < 1e-9);
    }

    @Test
    void reportsInfeasibleAndUnbounded() {
        assertEquals(SolutionType.VUOTUM, new LpSolver(LpTestModels.infeasible(), config()).solve().status);
        assertEquals(SolutionType.ILLIMITATUM, new LpSolver(LpTestModels.unbounded(), config()).solve().status);
    }

    @Test
    void justTakeFeasibleGivesAFeasiblePointEvenWhenTheObjectiveIsUnbounded() {
        LpSolver.LpOutcome out = new LpSolver(LpTestModels.unbounded(), config().withJustTakeFeasible(true)).solve();
        assertEquals(SolutionType.FEASIBLE, out.status);
        // The row x - y = 0 holds at any feasible point, so only the two values' equality is
        // checked.
        assertEquals(out.solutionValues[0], out.solutionValues[1], 1e-9);
    }
}
