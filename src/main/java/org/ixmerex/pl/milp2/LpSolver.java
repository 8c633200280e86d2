/*
 * Second, independent LP path used by BranchAndCutSolver when the dual simplex gives no usable
 * answer. It hands the continuous model on to the simplex of Apache Commons Math: every row
 * becomes one or two linear constraints, every finite bound one more, and the variables are left
 * free of the library's own sign constraint. With justTakeFeasible the objective is dropped and
 * any feasible point is returned. maxError is the point's largest bound or row violation.
 */
package org.ixmerex.pl.milp2;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.exception.TooManyIterationsException;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NoFeasibleSolutionException;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.PivotSelectionRule;
import org.apache.commons.math3.optim.linear.Relationship;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.linear.UnboundedSolutionException;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.ixmerex.pl.milp.SolutionType;

public final class LpSolver {

    /** Esito di una risoluzione LP. */
    public static final class LpOutcome {
        public final SolutionType status;
        /** Valori delle variabili del modello, null senza punto. */
        public final double[] solutionValues;
        public final int iterations;
        /** Massima violazione del punto; infinita se la risposta non è affidabile. */
        public final double maxError;

        LpOutcome(SolutionType status, double[] solutionValues, int iterations, double maxError) {
            this.status = status;
            this.solutionValues = solutionValues;
            this.iterations = iterations;
            this.maxError = maxError;
        }
    }

    private final MipModel model;
    private final SolverConfig config;

    public LpSolver(MipModel model, SolverConfig config) {
        this.model = model;
        this.config = config;
    }

    public LpOutcome solve() {
        int n = model.numVars;
        List<LinearConstraint> cons = new ArrayList<>();
        for (int r = 0; r < model.numRows; r++) {
            double[] a = new double[n];
            for (int k = 0; k < model.rowColIdx[r].length; k++) {
                a[model.rowColIdx[r][k]] += model.rowVal[r][k];
            }
            addRange(cons, a, model.rowLhs[r], model.rowRhs[r]);
        }
        for (int j = 0; j < n; j++) {
            double[] e = new double[n];
            e[j] = 1.0;
            addRange(cons, e, model.lb[j], model.ub[j]);
        }
        double[] c = config.justTakeFeasible ? new double[n] : model.obj;
        SimplexSolver simplex = new SimplexSolver();
        int maxIter = config.maxLpIterations > 0 ? config.maxLpIterations : Integer.MAX_VALUE;
        try {
            PointValuePair p = simplex.optimize(
                new MaxIter(maxIter),
                new LinearObjectiveFunction(c, 0.0),
                new LinearConstraintSet(cons),
                model.maximize ? GoalType.MAXIMIZE : GoalType.MINIMIZE,
                new NonNegativeConstraint(false),
                PivotSelectionRule.BLAND);
            double[] x = p.getPoint();
            SolutionType st = config.justTakeFeasible ? SolutionType.FEASIBLE : SolutionType.OPTIMUM;
            return new LpOutcome(st, x, simplex.getIterations(), maxViolation(x));
        } catch (NoFeasibleSolutionException e) {
            return new LpOutcome(SolutionType.VUOTUM, null, simplex.getIterations(), 0.0);
        } catch (UnboundedSolutionException e) {
            return new LpOutcome(SolutionType.ILLIMITATUM, null, simplex.getIterations(), 0.0);
        } catch (TooManyIterationsException e) {
            return new LpOutcome(SolutionType.MAX_ITERATIUM, null, simplex.getIterations(),
                                 Double.POSITIVE_INFINITY);
        }
    }

    /** lo ≤ a·x ≤ hi: un vincolo di uguaglianza o uno per ogni lato finito. */
    private static void addRange(List<LinearConstraint> cons, double[] a, double lo, double hi) {
        if (lo == hi) {
            cons.add(new LinearConstraint(a, Relationship.EQ, hi));
            return;
        }
        if (!Double.isInfinite(lo)) cons.add(new LinearConstraint(a, Relationship.GEQ, lo));
        if (!Double.isInfinite(hi)) cons.add(new LinearConstraint(a, Relationship.LEQ, hi));
    }

    private double maxViolation(double[] x) {
        double err = 0.0;
        for (int j = 0; j < model.numVars; j++) {
            err = Math.max(err, Math.max(model.lb[j] - x[j], x[j] - model.ub[j]));
        }
        for (int r = 0; r < model.numRows; r++) {
            double act = 0.0;
            for (int k = 0; k < model.rowColIdx[r].length; k++) {
                act += model.rowVal[r][k] * x[model.rowColIdx[r][k]];
            }
            err = Math.max(err, Math.max(model.rowLhs[r] - act, act - model.rowRhs[r]));
        }
        return Double.isNaN(err) ? Double.POSITIVE_INFINITY : err;
    }
}
