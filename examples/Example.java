/*
 * Short example: a small integer program solved by branch and cut.
 *
 *   maximize 5x + 4y + 3z
 *   subject to 2x + 3y + z <= 5
 *              4x + y + 2z <= 11
 *              3x + 4y + 2z <= 8
 *              x, y, z integer in [0, 10]
 *
 * Optimum: x = 2, y = 0, z = 1, objective 13.
 */
import java.util.Arrays;
import java.util.Collections;

import org.ixmerex.pl.milp.Epsilons;
import org.ixmerex.pl.milp2.BranchAndCutSolver;
import org.ixmerex.pl.milp2.MipModel;
import org.ixmerex.pl.milp2.SolverConfig;

public class Example {
    public static void main(String[] args) {
        int n = 3;
        byte[] types = {MipModel.VAR_INTEGER, MipModel.VAR_INTEGER, MipModel.VAR_INTEGER};
        MipModel model = new MipModel(n, 3, true,
                new double[] {5, 4, 3}, 0.0,
                new double[] {0, 0, 0}, new double[] {10, 10, 10}, types,
                new boolean[n], new double[n], new double[n],
                new String[] {"x", "y", "z"},
                new int[][] {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}},
                new double[][] {{2, 3, 1}, {4, 1, 2}, {3, 4, 2}},
                new double[] {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY},
                new double[] {5, 11, 8},
                Collections.emptyList());
        SolverConfig config = new SolverConfig(new Epsilons(1e-10, 1e-8, 1e-8), 1, 10000, 100000, false);

        BranchAndCutSolver.SolveOutcome out = new BranchAndCutSolver(model, config).solve();
        System.out.println("status:    " + out.status);
        System.out.println("values:    " + Arrays.toString(out.incumbentValues));
        if (out.incumbentValues != null) {
            System.out.println("objective: " + model.evaluateOriginalObjective(out.incumbentValues));
        }
    }
}
