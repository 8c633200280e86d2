/*
 * Runs Presolver on small models and checks the reduced model, the postsolve map back to the
 * original variables, the conflict graph over binaries and the variable-upper-bound map. Two tests
 * then run BranchAndCutSolver on the original model to check that the full solve still finds the
 * expected optimum. One test turns presolve off and expects the model's shape kept under an
 * identity map.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.TestModels.*;
import static org.junit.jupiter.api.Assertions.*;

import org.ixmerex.pl.milp.SolutionType;
import org.junit.jupiter.api.Test;

class PresolverTest {

    @Test
    void removesFixedVariablesAndRowsAndMapsBack() {
        Presolver.PresolveResult r = Presolver.presolve(BranchAndCutSolverTest.reducible(), config(), new SolverStats());
        MipModel p = r.presolvedModel;
        assertFalse(r.infeasible);
        assertEquals(4, p.numVars);
        assertEquals(3, p.numRows);
        assertEquals(2.0, p.objOffset, 1e-12);
        assertEquals(2.0, p.ub[2], 1e-12);
        // Four presolved values come back as five: the fourth original variable returns as 2 and
        // the later presolved value shifts one place right.
        double[] x = r.postsolveMap.unmapSolution(new double[] {1, 2, 3, 4});
        assertArrayEquals(new double[] {1, 2, 3, 2, 4}, x, 1e-12);
    }

    @Test
    void modelWhosePresolveFixesEverythingIsSolved() {
        // min -x with 5x in [1, 9]: the LP point 1.8 is fractional, presolve fixes x = 1.
        MipModel m = model(false, new double[] {-1}, new double[] {0}, new double[] {10},
                new byte[] {I}, new int[][] {{0}}, new double[][] {{5}}, new double[] {1}, new double[] {9});
        // Among integers in [0, 10], only x = 1 puts 5x in [1, 9] (0 gives 0, 2 gives 10), so no
        // variables remain.
        assertEquals(0, Presolver.presolve(m, config(), new SolverStats()).presolvedModel.numVars);
        BranchAndCutSolver.SolveOutcome out = new BranchAndCutSolver(m, config()).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        assertArrayEquals(new double[] {1}, out.incumbentValues, 1e-9);
    }

    /** Set packing b0 + b1 + b2 <= 1, b0 <= b3, flow x <= 10 b4, and x + b1 + b2 <= 6 keeping them. */
    static MipModel packingAndFlow() {
        // Indices 0 to 4 are binaries and 5 is the continuous x in [0, 10]; all lower bounds are
        // 0.
        return model(false, new double[] {-1, -1, -1, 1, 1, -1}, new double[6],
                new double[] {1, 1, 1, 1, 1, 10}, new byte[] {B, B, B, B, B, C},
                new int[][] {{0, 1, 2}, {0, 3}, {5, 4}, {5, 1, 2}},
                new double[][] {{1, 1, 1}, {1, -1}, {1, -10}, {1, 1, 1}},
                new double[] {-INF, -INF, -INF, -INF}, new double[] {1, 0, 0, 6});
    }

    @Test
    void readsConflictsAndVariableUpperBounds() {
        Presolver.PresolveResult r = Presolver.presolve(packingAndFlow(), config(), new SolverStats());
        Presolver.ConflictGraph g = r.conflictGraph;
        // Literal 2j stands for variable j at 1 and 2j + 1 for it at 0; b0 and b2 both at 1 break
        // the packing row.
        assertTrue(g.areConflicting(2 * 0, 2 * 2));
        assertTrue(g.areConflicting(2 * 1, 2 * 0));
        // Row b0 - b3 <= 0 forbids b0 = 1 with b3 = 0, so b0 conflicts with b3's complement but
        // not with b3 itself.
        assertTrue(g.areConflicting(2 * 0, 2 * 3 + 1));
        assertFalse(g.areConflicting(2 * 0, 2 * 3));
        // Row x - 10 b4 <= 0 reads as x <= 10 b4, so the entry is keyed by x and names b4 with
        // coefficient 10.
        Presolver.VubInfo vub = r.vubMap.get(5);
        assertEquals(4, vub.binVar);
        assertEquals(10.0, vub.coeff, 1e-12);
    }

    @Test
    void presolveOffKeepsTheModelUnderAnIdentityMap() {
        // config() builds a new object on each call, so clearing presolve here leaves other tests
        // unaffected.
        SolverConfig off = config();
        off.enablePresolve = false;
        MipModel m = BranchAndCutSolverTest.reducible();
        Presolver.PresolveResult r = Presolver.presolve(m, off, new SolverStats());
        assertEquals(m.numVars, r.presolvedModel.numVars);
        assertEquals(m.numRows, r.presolvedModel.numRows);
        // Even with presolve off, the presolved model holds its own ub array.
        assertNotSame(m.ub, r.presolvedModel.ub);
        assertArrayEquals(new double[] {1, 2, 3, 4, 5}, r.postsolveMap.unmapSolution(new double[] {1, 2, 3, 4, 5}));
    }

    @Test
    void cutsFromTheGraphAndTheMapKeepTheOptimum() {
        // The root LP has b4 = 0.5; the optimum is -5 (x = 6 with b4 = 1, or x = 5 with b1 too).
        BranchAndCutSolver.SolveOutcome out = new BranchAndCutSolver(packingAndFlow(), config()).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        // With b1 = b2 = 0 the last row allows x = 6, giving -6 + 1 = -5; adding b0 forces b3 = 1,
        // netting zero.
        assertEquals(-5.0, out.stats.incumbentObj, 1e-9);
    }
}
