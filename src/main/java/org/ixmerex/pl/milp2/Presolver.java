/*
 * Presolve before the tree search. With config.enablePresolve it repeats, until nothing changes,
 * a sweep over the rows (empty rows checked and dropped, singleton rows turned into bounds, rows
 * that can never be violated dropped), bound propagation through NodePropagator and rounding of
 * integer bounds; crossing bounds make the model infeasible. Variables whose bounds meet are then
 * fixed and removed, their objective part moving into the offset. Semicontinuous and SOS
 * variables are never fixed, and rows holding a semicontinuous variable are never dropped. With
 * presolve off the model passes through, with copied bounds, under an identity map. Both ways
 * the conflict graph and the variable-upper-bound map are read off the resulting rows.
 */
package org.ixmerex.pl.milp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated, and one
 * call to presolve returns a PresolveResult.
 */
public final class Presolver {

    /**
     * Base feasibility tolerance: tol scales it by the size of a row side, and integer rounding
     * uses it as slack, so a lower bound of 2.0000004 rounds to 2, not 3.
     */
    private static final double FEAS_TOL = 1e-6;
    /**
     * Bound gap at or below which a variable that is neither semicontinuous nor in an SOS counts
     * as fixed and is removed.
     */
    private static final double FIX_TOL = 1e-9;
    /** Righe con più binarie di così non entrano nel grafo dei conflitti. */
    private static final int MAX_CONFLICT_ROW_BINARIES = 200;
    /**
     * Caps the passes, so bounds that keep moving by small steps cannot keep the loop running
     * without end.
     */
    private static final int MAX_PASSES = 20;

    private Presolver() {}

    /** Esito del presolve. */
    public static final class PresolveResult {
        /**
         * When true, presolvedModel is the unchanged input model and the map, graph and VUB map
         * are null.
         */
        public final boolean infeasible;
        public final MipModel presolvedModel;
        public final PostsolveMap postsolveMap;
        public final ConflictGraph conflictGraph;
        public final Map<Integer, VubInfo> vubMap;

        PresolveResult(boolean infeasible, MipModel presolvedModel, PostsolveMap postsolveMap,
                       ConflictGraph conflictGraph, Map<Integer, VubInfo> vubMap) {
            this.infeasible = infeasible;
            this.presolvedModel = presolvedModel;
            this.postsolveMap = postsolveMap;
            this.conflictGraph = conflictGraph;
            this.vubMap = vubMap;
        }
    }

    /** Riporta un punto del modello ridotto nelle variabili originali. */
    public static final class PostsolveMap {
        /** presolvedToOrig[j] = indice originale della variabile ridotta j. */
        public final int[] presolvedToOrig;
        /** Valori delle variabili originali eliminate (le altre vengono sovrascritte). */
        private final double[] fixedValues;

        PostsolveMap(int[] presolvedToOrig, double[] fixedValues) {
            this.presolvedToOrig = presolvedToOrig;
            this.fixedValues = fixedValues;
        }

        /**
         * Starts from a copy of the fixed values and overwrites every kept position: with
         * presolvedToOrig = {0, 2}, fixedValues = {0, 7, 0} and presolved = {4, 5} the result is
         * {4, 7, 5}. The input needs one entry per kept variable.
         */
        public double[] unmapSolution(double[] presolved) {
            double[] x = Arrays.copyOf(fixedValues, fixedValues.length);
            for (int j = 0; j < presolvedToOrig.length; j++) x[presolvedToOrig[j]] = presolved[j];
            return x;
        }
    }

    /** Coppie di letterali binari incompatibili: 2*v per v = 1, 2*v+1 per v = 0. */
    public static final class ConflictGraph {
        /**
         * Symmetric adjacency: each conflict is stored under both literals, and a literal gets a
         * key only once it has a conflict.
         */
        private final Map<Integer, Set<Integer>> adj = new HashMap<>();

        /**
         * Self-pairs are ignored, and repeated pairs are absorbed by the sets.
         */
        public void addConflict(int a, int b) {
            if (a == b) return;
            adj.computeIfAbsent(a, k -> new HashSet<>()).add(b);
            adj.computeIfAbsent(b, k -> new HashSet<>()).add(a);
        }

        public boolean isEmpty() { return adj.isEmpty(); }

        /**
         * Returns a fresh array in set order, with no ordering promised; an unknown literal gives
         * an empty array.
         */
        public int[] getNeighbors(int lit) {
            Set<Integer> s = adj.get(lit);
            if (s == null) return new int[0];
            int[] out = new int[s.size()];
            int k = 0;
            for (int v : s) out[k++] = v;
            return out;
        }

        public boolean areConflicting(int a, int b) {
            Set<Integer> s = adj.get(a);
            return s != null && s.contains(b);
        }
    }

    /** Variable upper bound x_j <= coeff * z con z binaria. */
    public static final class VubInfo {
        /**
         * Index of z in the presolved model; coeff is the positive factor -c/a read off the row.
         */
        public final int binVar;
        public final double coeff;

        VubInfo(int binVar, double coeff) {
            this.binVar = binVar;
            this.coeff = coeff;
        }
    }

    /**
     * Tightens lb and ub in place across passes; rows are never edited, only marked dropped, and
     * are rebuilt with shifted sides once the loop ends.
     */
    public static PresolveResult presolve(MipModel m, SolverConfig config, SolverStats stats) {
        final int n = m.numVars;
        double[] lb = m.copyLb();
        double[] ub = m.copyUb();
        MipModel work = new MipModel(n, m.numRows, m.maximize, m.obj, m.objOffset, lb, ub,
                m.varType, m.isSemicont, m.semiLower, m.semiUpper, m.varNames,
                m.rowColIdx, m.rowVal, m.rowLhs, m.rowRhs, m.sosConstraints);
        // With presolve off every variable is kept under the identity map, and unmapSolution
        // overwrites all of the zero fixed values.
        if (!config.enablePresolve) {
            int[] identity = new int[n];
            for (int j = 0; j < n; j++) identity[j] = j;
            return finish(work, new PostsolveMap(identity, new double[n]));
        }

        // SOS members are marked so isFixed never removes them, which also keeps every SOS index
        // valid in the remap below.
        boolean[] inSos = new boolean[n];
        for (MipModel.SosConstraint sos : m.sosConstraints)
            for (int j : sos.varIndices) inSos[j] = true;
        // Drops persist across passes; a dropped row is neither rechecked nor rebuilt.
        boolean[] rowDropped = new boolean[m.numRows];
        NodePropagator prop = new NodePropagator(work, work.getColRowsForPropagation(m.numRows, Integer.MAX_VALUE), null);

        boolean changed = true;
        // Each pass snapshots the bounds, sweeps the rows, propagates and rounds, then compares
        // with the snapshot; a pass that drops no row and moves no bound ends the loop.
        for (int pass = 0; changed && pass < MAX_PASSES; pass++) {
            double[] lb0 = Arrays.copyOf(lb, n);
            double[] ub0 = Arrays.copyOf(ub, n);
            boolean rowsChanged = false;
            for (int r = 0; r < m.numRows; r++) {
                if (rowDropped[r]) continue;
                int[] cols = m.rowColIdx[r];
                double[] vals = m.rowVal[r];
                // fixedAct sums the fixed variables, while minAct and maxAct give the row's
                // activity range over all its variables' current bounds.
                double fixedAct = 0.0, minAct = 0.0, maxAct = 0.0;
                int free = 0, freePos = -1;
                boolean semi = false;
                for (int k = 0; k < cols.length; k++) {
                    int j = cols[k];
                    double a = vals[k];
                    // Zero coefficients are skipped so they neither count as free nor turn an
                    // infinite bound into NaN through 0 times infinity.
                    if (a == 0.0) continue;
                    semi |= m.isSemicont[j];
                    // A positive coefficient reaches its minimum at lb and a negative one at ub;
                    // an infinite bound makes the sum infinite, and mixed infinities make it NaN,
                    // which fails the redundancy test below because NaN compares false.
                    minAct += a > 0 ? a * lb[j] : a * ub[j];
                    maxAct += a > 0 ? a * ub[j] : a * lb[j];
                    if (isFixed(j, m, inSos, lb, ub)) fixedAct += a * lb[j];
                    else { free++; freePos = k; }
                }
                // A row with any semicontinuous variable is left untouched: not checked, not
                // turned into bounds, not dropped.
                if (semi) continue;
                double lhs = m.rowLhs[r], rhs = m.rowRhs[r];
                // Every variable fixed: the constant activity must lie within the sides up to the
                // relative tolerance, otherwise the whole model is infeasible.
                if (free == 0) {
                    if (fixedAct < lhs - tol(lhs) || fixedAct > rhs + tol(rhs))
                        return infeasible(m);
                    rowDropped[r] = rowsChanged = true;
                } else if (free == 1) {
                    int j = cols[freePos];
                    double a = vals[freePos];
                    double lo = (lhs - fixedAct) / a, hi = (rhs - fixedAct) / a;
                    if (a < 0) { double t = lo; lo = hi; hi = t; }
                    if (lo > lb[j]) lb[j] = lo;
                    if (hi < ub[j]) ub[j] = hi;
                    rowDropped[r] = rowsChanged = true;
                } else if (minAct >= lhs - tol(lhs) && maxAct <= rhs + tol(rhs)) {
                    rowDropped[r] = rowsChanged = true;
                }
            }
            // Propagation runs per variable on the same bound arrays; a false result ends presolve
            // as infeasible.
            for (int j = 0; j < n; j++) {
                if (!prop.propagateSingle(j, lb, ub, null)) return infeasible(m);
            }
            // Integer and binary bounds are rounded inward with FEAS_TOL slack; semicontinuous
            // ones are not rounded.
            for (int j = 0; j < n; j++) {
                if (m.varType[j] != MipModel.VAR_CONTINUOUS && !m.isSemicont[j]) {
                    lb[j] = Math.ceil(lb[j] - FEAS_TOL);
                    ub[j] = Math.floor(ub[j] + FEAS_TOL);
                }
                // A crossing beyond the relative tolerance is infeasible; a smaller one is closed
                // by raising ub to lb, so lb 3.0000001 and ub 3 give a variable fixed at
                // 3.0000001.
                if (lb[j] > ub[j] + tol(ub[j])) return infeasible(m);
                if (lb[j] > ub[j]) ub[j] = lb[j];
            }
            // Exact array comparison: any bound movement, however small, asks for another pass.
            changed = rowsChanged || !Arrays.equals(lb, lb0) || !Arrays.equals(ub, ub0);
        }

        // ---- Costruzione del modello ridotto ----
        int[] origToNew = new int[n];
        // origToNew holds -1 for removed variables; newToOrig fills its first nn entries in
        // increasing original order.
        int[] newToOrig = new int[n];
        double[] fixedValues = new double[n];
        int nn = 0;
        double offset = m.objOffset;
        // A fixed variable takes its lower bound as its value and adds obj·lb to the offset, so
        // obj 5 with lb = ub = 1 adds 5.
        for (int j = 0; j < n; j++) {
            if (isFixed(j, m, inSos, lb, ub)) {
                origToNew[j] = -1;
                fixedValues[j] = lb[j];
                offset += m.obj[j] * lb[j];
            } else {
                origToNew[j] = nn;
                newToOrig[nn++] = j;
            }
        }
        List<int[]> rCols = new ArrayList<>();
        List<double[]> rVals = new ArrayList<>();
        double[] rowLhs = new double[m.numRows], rowRhs = new double[m.numRows];
        // Kept rows are rebuilt in original order: removed columns move their activity into both
        // sides, and the other columns are renumbered.
        for (int r = 0; r < m.numRows; r++) {
            if (rowDropped[r]) continue;
            int[] cols = m.rowColIdx[r];
            int[] nc = new int[cols.length];
            double[] nv = new double[cols.length];
            int len = 0;
            double fixedAct = 0.0;
            for (int k = 0; k < cols.length; k++) {
                int j = cols[k];
                if (origToNew[j] < 0) fixedAct += m.rowVal[r][k] * fixedValues[j];
                else { nc[len] = origToNew[j]; nv[len++] = m.rowVal[r][k]; }
            }
            // Infinite sides stay infinite after the shift.
            double lhs = m.rowLhs[r] - fixedAct, rhs = m.rowRhs[r] - fixedAct;
            // A row with no columns left is only checked against zero and is not kept.
            if (len == 0) {
                if (0.0 < lhs - tol(lhs) || 0.0 > rhs + tol(rhs)) return infeasible(m);
                continue;
            }
            // Indexing by rCols.size() packs the kept rows without gaps.
            rowLhs[rCols.size()] = lhs;
            rowRhs[rCols.size()] = rhs;
            rCols.add(Arrays.copyOf(nc, len));
            rVals.add(Arrays.copyOf(nv, len));
        }
        int nm = rCols.size();
        List<MipModel.SosConstraint> sos = new ArrayList<>();
        // SOS members are never fixed, so origToNew is never -1 here.
        for (MipModel.SosConstraint s : m.sosConstraints) {
            int[] idx = new int[s.varIndices.length];
            for (int k = 0; k < idx.length; k++) idx[k] = origToNew[s.varIndices[k]];
            sos.add(new MipModel.SosConstraint(s.type, s.forced, s.binary, idx));
        }
        int[] keep = Arrays.copyOf(newToOrig, nn);
        // The reduced model takes the final bounds of the kept variables; a null name array stays
        // null.
        MipModel pm = new MipModel(nn, nm, m.maximize, pick(m.obj, keep), offset,
                pick(lb, keep), pick(ub, keep), pickTypes(m.varType, keep),
                pickFlags(m.isSemicont, keep), pick(m.semiLower, keep), pick(m.semiUpper, keep),
                m.varNames == null ? null : pickNames(m.varNames, keep),
                rCols.toArray(new int[0][]), rVals.toArray(new double[0][]),
                Arrays.copyOf(rowLhs, nm), Arrays.copyOf(rowRhs, nm), sos);
        return finish(pm, new PostsolveMap(keep, fixedValues));
    }

    private static boolean isFixed(int j, MipModel m, boolean[] inSos, double[] lb, double[] ub) {
        // Semicontinuous and SOS variables never count as fixed, whatever their bounds.
        return !m.isSemicont[j] && !inSos[j] && ub[j] - lb[j] <= FIX_TOL;
    }

    /**
     * Relative tolerance: a side of 100 gives 1.01e-4, and an infinite side gives just FEAS_TOL.
     */
    private static double tol(double side) {
        return FEAS_TOL * (1.0 + (Double.isInfinite(side) ? 0.0 : Math.abs(side)));
    }

    /**
     * Returns the input model, with no map, graph or VUB map.
     */
    private static PresolveResult infeasible(MipModel m) {
        return new PresolveResult(true, m, null, null, null);
    }

    /** Grafo dei conflitti e mappa VUB letti dalle righe del modello finale. */
    private static PresolveResult finish(MipModel pm, PostsolveMap map) {
        ConflictGraph cg = new ConflictGraph();
        Map<Integer, VubInfo> vubs = new HashMap<>();
        // Each row is read as an upper-bounded form twice: sign +1 as a·x <= rhs and sign -1 as
        // -a·x <= -lhs. An infinite side skips its form, so an equality row yields both forms and
        // a one-sided row one.
        for (int r = 0; r < pm.numRows; r++) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                double b = sign > 0 ? pm.rowRhs[r] : -pm.rowLhs[r];
                if (Double.isInfinite(b)) continue;
                addRowConflicts(pm, r, sign, b, cg);
                addRowVub(pm, r, sign, b, vubs);
            }
        }
        return new PresolveResult(false, pm, map, cg, vubs);
    }

    private static boolean isBinary(MipModel pm, int j) {
        // Exact bounds 0 and 1 are required, so a binary whose bounds differ from these is left
        // out of conflicts and VUBs.
        return pm.varType[j] == MipModel.VAR_BINARY && !pm.isSemicont[j] && pm.lb[j] == 0.0 && pm.ub[j] == 1.0;
    }

    /**
     * Sulla riga sign·a·x <= b, due letterali binari sono in conflitto quando, partendo dall'attività
     * minima, il loro aumento congiunto supera b.
     */
    private static void addRowConflicts(MipModel pm, int r, int sign, double b, ConflictGraph cg) {
        // minAct uses every column's bounds, while only binaries with a nonzero coefficient are
        // collected, by their position in the row.
        int[] cols = pm.rowColIdx[r];
        double minAct = 0.0;
        List<Integer> bins = new ArrayList<>();
        for (int k = 0; k < cols.length; k++) {
            int j = cols[k];
            double a = sign * pm.rowVal[r][k];
            minAct += a > 0 ? a * pm.lb[j] : a * pm.ub[j];
            if (a != 0.0 && isBinary(pm, j)) bins.add(k);
        }
        // An infinite or NaN minimum makes the pair test meaningless, and past 200 binaries the
        // pairwise loop, quadratic in their count, is skipped.
        if (Double.isNaN(minAct) || Double.isInfinite(minAct) || bins.size() > MAX_CONFLICT_ROW_BINARIES) return;
        double limit = b + tol(b);
        for (int p = 0; p < bins.size(); p++) {
            int kp = bins.get(p);
            double ap = sign * pm.rowVal[r][kp];
            for (int q = p + 1; q < bins.size(); q++) {
                int kq = bins.get(q);
                double aq = sign * pm.rowVal[r][kq];
                // Moving a binary away from its minimum raises activity by |a|: a positive a means
                // the literal v = 1, a negative a the literal v = 0. For x + y <= 1, minAct 0 plus
                // 1 + 1 exceeds 1 plus tolerance, so x = 1 and y = 1 conflict.
                if (minAct + Math.abs(ap) + Math.abs(aq) > limit) {
                    cg.addConflict(2 * cols[kp] + (ap > 0 ? 0 : 1), 2 * cols[kq] + (aq > 0 ? 0 : 1));
                }
            }
        }
    }

    /** Riga a·x + c·z <= 0 con a > 0, c < 0, x continua e z binaria: x <= (-c/a)·z. */
    private static void addRowVub(MipModel pm, int r, int sign, double b, Map<Integer, VubInfo> vubs) {
        int[] cols = pm.rowColIdx[r];
        // Only two-column rows whose side is exactly zero qualify.
        if (cols.length != 2 || b != 0.0) return;
        // Both orientations are tried, so either column may play x.
        for (int k = 0; k < 2; k++) {
            int x = cols[k], z = cols[1 - k];
            double a = sign * pm.rowVal[r][k], c = sign * pm.rowVal[r][1 - k];
            if (a > 0 && c < 0 && pm.varType[x] == MipModel.VAR_CONTINUOUS && isBinary(pm, z)) {
                // For x - 10z <= 0 this stores z with coeff 10; the first row found for a given x
                // wins.
                vubs.putIfAbsent(x, new VubInfo(z, -c / a));
            }
        }
    }

    /**
     * Gathers src at the kept indices in order; the three helpers below do the same for other
     * element types.
     */
    private static double[] pick(double[] src, int[] keep) {
        double[] out = new double[keep.length];
        for (int i = 0; i < keep.length; i++) out[i] = src[keep[i]];
        return out;
    }

    private static byte[] pickTypes(byte[] src, int[] keep) {
        byte[] out = new byte[keep.length];
        for (int i = 0; i < keep.length; i++) out[i] = src[keep[i]];
        return out;
    }

    private static boolean[] pickFlags(boolean[] src, int[] keep) {
        boolean[] out = new boolean[keep.length];
        for (int i = 0; i < keep.length; i++) out[i] = src[keep[i]];
        return out;
    }

    private static String[] pickNames(String[] src, int[] keep) {
        String[] out = new String[keep.length];
        for (int i = 0; i < keep.length; i++) out[i] = src[keep[i]];
        return out;
    }
}
