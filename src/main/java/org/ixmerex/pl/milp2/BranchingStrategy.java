/*
 * Chooses how to split a branch-and-bound node from its LP solution, checking in a fixed priority
 * order: violated SOS groups first, then semicontinuous variables lying strictly between zero and
 * their semi lower bound, then fractional integer variables. Integer candidates are scored from a
 * pseudocost snapshot, optionally refined by strong-branching LP probes through the solver, which
 * may instead prune the node or tighten a bound in place in nodeLb/nodeUb. Every outcome is
 * returned as a BranchDecision built by a factory, and a null return means nothing needs
 * branching. A Scratch can be passed in so repeated calls reuse the same working arrays.
 */
package org.ixmerex.pl.milp2;

public final class BranchingStrategy {

    // ── Branch decision ────────────────────────────────────────────────────────
    public static final class BranchDecision {
        /**
         * Selects which other fields carry meaning; fields a given action does not use are left at
         * 0.0, -1, false or null.
         */
        public final Action action;
        public final int    varIdx;
        public final double varVal;
        /**
         * For BRANCH_INTEGER downBound is the down child's new upper bound (the floor) and upBound
         * the up child's new lower bound (the ceiling); for RESOLVE_TIGHTENED they hold the new
         * lower and upper bounds; for BRANCH_SEMICONT only upBound is set.
         */
        public final double downBound;
        public final double upBound;
        /**
         * Predicted child objectives: the node objective plus the estimated or probed degradation
         * of that side.
         */
        public final double downEstimate;
        public final double upEstimate;
        /**
         * Set when the down estimate exceeds the up estimate, so the child with the smaller
         * predicted objective comes first.
         */
        public final boolean preferUpFirst;

        /** For BRANCH_SOS: column indices to fix to 0 in the left child. */
        public final int[] sosLeftFixZero;

        /** For BRANCH_SOS: column indices to fix to 0 in the right child. */
        public final int[] sosRightFixZero;

        /**
         * Private, so decisions come only from the factories below; the SOS arrays are stored by
         * reference.
         */
        private BranchDecision(Action action, int varIdx, double varVal,
                               double downBound, double upBound,
                               double downEstimate, double upEstimate, boolean preferUpFirst,
                               int[] sosLeftFixZero, int[] sosRightFixZero) {
            this.action          = action;
            this.varIdx          = varIdx;
            this.varVal          = varVal;
            this.downBound       = downBound;
            this.upBound         = upBound;
            this.downEstimate    = downEstimate;
            this.upEstimate      = upEstimate;
            this.preferUpFirst   = preferUpFirst;
            this.sosLeftFixZero  = sosLeftFixZero;
            this.sosRightFixZero = sosRightFixZero;
        }

        /**
         * Both strong-branching children were fathomed, so the node needs no children; varIdx is
         * -1.
         */
        public static BranchDecision prune() {
            return new BranchDecision(Action.PRUNE_NODE, -1, 0.0, 0.0, 0.0, 0.0, 0.0, false, null, null);
        }

        /**
         * The new bounds travel in the downBound/upBound slots.
         */
        public static BranchDecision resolveTightened(int varIdx, double newLb, double newUb) {
            return new BranchDecision(Action.RESOLVE_TIGHTENED, varIdx, 0.0, newLb, newUb, 0.0, 0.0, false, null, null);
        }

        public static BranchDecision branchInt(int varIdx, double val,
                                               double downUb, double upLb,
                                               double downEst, double upEst, boolean preferUp) {
            // downUb lands in downBound and upLb in upBound.
            return new BranchDecision(Action.BRANCH_INTEGER, varIdx, val, downUb, upLb, downEst, upEst, preferUp, null, null);
        }

        public static BranchDecision branchSemi(int varIdx, double val, double upLb) {
            // downBound stays 0.0 and upBound carries the lower bound the up side must respect.
            return new BranchDecision(Action.BRANCH_SEMICONT, varIdx, val, 0.0, upLb, 0.0, 0.0, false, null, null);
        }

        public static BranchDecision branchSos(int[] leftZero, int[] rightZero) {
            // varIdx is -1 because SOS branching fixes groups of columns rather than splitting one
            // variable.
            return new BranchDecision(Action.BRANCH_SOS, -1, 0.0, 0.0, 0.0, 0.0, 0.0, false, leftZero, rightZero);
        }
    }

    private BranchingStrategy() {}

    /**
     * Reusable scratch arrays shared across branch-decision invocations so the hot path does not
     * allocate per node. All arrays have length {@code max(1, numVars)}.
     */
    public static final class Scratch {
        /**
         * fracVars is filled compactly from position 0, while scores, downDeg, upDeg and reliable
         * are indexed by column number, which is why each array needs numVars slots. selectBranch
         * overwrites them, so one Scratch cannot serve two calls running at the same time.
         */
        final int[]     fracVars;
        final double[]  scores;
        final double[]  downDeg;
        final double[]  upDeg;
        final boolean[] reliable;

        public Scratch(int numVars) {
            // At least 1 so a model with zero variables still gets valid arrays.
            int cap = Math.max(1, numVars);
            this.fracVars = new int[cap];
            this.scores   = new double[cap];
            this.downDeg  = new double[cap];
            this.upDeg    = new double[cap];
            this.reliable = new boolean[cap];
        }
    }

    public static BranchDecision selectBranch(
            MipModel           model,
            DualSimplexSolver  solver,
            PseudoCostTable    pseudoCosts,
            double[]           xLp,
            double[]           nodeLb,
            double[]           nodeUb,
            double             nodeObj,
            double             globalCutoff,
            int                depth,
            SolverConfig       config,
            SolverStats        stats) {
        // Passing null makes the full overload allocate a fresh Scratch on every call that reaches
        // the integer stage.
        return selectBranch(model, solver, pseudoCosts, xLp, nodeLb, nodeUb,
                nodeObj, globalCutoff, depth, config, stats, null);
    }

    public static BranchDecision selectBranch(
            MipModel           model,
            DualSimplexSolver  solver,
            PseudoCostTable    pseudoCosts,
            double[]           xLp,
            double[]           nodeLb,
            double[]           nodeUb,
            double             nodeObj,
            double             globalCutoff,
            int                depth,
            SolverConfig       config,
            SolverStats        stats,
            Scratch            scratch) {

        // ── Priority 1: SOS branching ──────────────────────────────────────────
        for (int g = 0; g < model.sosConstraints.size(); g++) {
            // Groups are tried in list order and the first one that yields a decision wins.
            MipModel.SosConstraint sos = model.sosConstraints.get(g);
            BranchDecision sosDec = checkSosBranch(sos, xLp, nodeLb, nodeUb, config);
            if (sosDec != null) return sosDec;
        }

        // ── Priority 2: Semicontinuous branching ───────────────────────────────
        for (int j = 0; j < model.numVars; j++) {
            if (model.isSemicont[j]) {
                double v = xLp[j];
                // Violation means v lies strictly inside (primalTol, semiLower - primalTol); with
                // semiLower 5, v = 2.3 branches, while v = 0 or v = 6 does not.
                if (v > config.primalTol && v < model.semiLower[j] - config.primalTol) {
                    double upLb = model.semiLower[j];
                    // Non-continuous variables get an integral up-side bound: 4.2 becomes 5, and
                    // subtracting 1e-9 keeps a value such as 5.0000000001 at 5 instead of rounding
                    // it up to 6.
                    if (model.varType[j] != MipModel.VAR_CONTINUOUS) upLb = Math.ceil(upLb - 1e-9);
                    return BranchDecision.branchSemi(j, v, upLb);
                }
            }
        }

        // ── Priority 3: Integer variable candidates ────────────────────────────
        if (scratch == null) scratch = new Scratch(model.numVars);
        int[] fracVars = scratch.fracVars;
        // Explicit counter of fractional candidates collected into fracVars.
        int fracCount = 0;

        for (int j = 0; j < model.numVars; j++) {
            if (model.varType[j] == MipModel.VAR_CONTINUOUS) continue;
            // Columns whose node bounds are within intTol of each other count as fixed and are
            // never candidates.
            if (nodeUb[j] - nodeLb[j] <= config.intTol) continue; // fixed
            // Clamping first measures the fraction of the value the node allows; an LP value
            // slightly above a finite upper bound of 3 is read as exactly 3.
            double v = clamp(xLp[j], nodeLb[j], nodeUb[j]);
            double frac = v - Math.floor(v);
            // A column is a candidate only when its fraction is more than intTol away from both 0
            // and 1; fracVars thus fills in ascending column order.
            if (frac > config.intTol && frac < 1.0 - config.intTol) {
                fracVars[fracCount++] = j;
            }
        }

        // Reached only when no SOS group or semicontinuous variable produced a decision.
        if (fracCount == 0) return null; // All integer vars are integral

        // Single-candidate fast path: skips the snapshot, sort and strong-branching gates.
        if (fracCount == 1) {
            int j = fracVars[0];
            double v = clamp(xLp[j], nodeLb[j], nodeUb[j]);
            double fl = Math.floor(v);
            double cl = Math.ceil(v);
            // For v = 2.3: fl = 2, cl = 3, the down distance is 0.3 and the up distance is 0.7,
            // each passed to estimateDegradation.
            double fDown = v - fl;
            double dEst = nodeObj + pseudoCosts.estimateDegradation(j, false, fDown);
            double uEst = nodeObj + pseudoCosts.estimateDegradation(j, true,  1.0 - fDown);
            return BranchDecision.branchInt(j, v, fl, cl, dEst, uEst, dEst > uEst);
        }

        // ── Pseudocost block: evaluate candidates and determine best branch var ──
        // Batch snapshot: one pass over the pseudocost table fills the scratch arrays that the
        // selection loop reads afterwards.
        double[]  cachedScores = scratch.scores;
        double[]  downDegs = scratch.downDeg;
        double[]  upDegs   = scratch.upDeg;
        boolean[] reliable = scratch.reliable;
        // The returned flag is used as "some candidate is unreliable" and is the first gate for
        // strong branching; the per-column arrays it fills feed both selection paths below.
        boolean anyUnreliable = pseudoCosts.fillCandidateSnapshot(fracVars, fracCount,
                xLp, nodeLb, nodeUb, model.obj, config.reliabilityThreshold,
                cachedScores, downDegs, upDegs, reliable);

        // Decide whether to invest in strong branching.
        boolean useStrongBranching = anyUnreliable
                && config.enableStrongBranching
                && solver != null
                && model.numVars >= 4
                && stats.lpSolves.get() < config.maxSimplexes / 2;

        if (!useStrongBranching) {
            // Pseudocost-only path: pick the variable with highest cached product-score
            // (single linear pass).
            int bestVar = fracVars[0];
            double bestScore = cachedScores[bestVar];
            for (int k = 1; k < fracCount; k++) {
                int j = fracVars[k];
                double s = cachedScores[j];
                // Strict comparison keeps the earliest, i.e. lowest-numbered, column on ties.
                if (s > bestScore) { bestScore = s; bestVar = j; }
            }

            double v = clamp(xLp[bestVar], nodeLb[bestVar], nodeUb[bestVar]);
            double fl = Math.floor(v);
            double cl = Math.ceil(v);
            double bestDownObj = nodeObj + downDegs[bestVar];
            double bestUpObj   = nodeObj + upDegs[bestVar];
            return BranchDecision.branchInt(bestVar, v, fl, cl, bestDownObj, bestUpObj, bestDownObj > bestUpObj);
        }

        // ── Strong branching lookahead ───────────────────────────────────────────
        // Use the cached snapshot for pseudocost fallback when an LP probe is skipped or fails.
        // Pre-sort fracVars by cached score descending so weak-looking candidates trigger the
        // K=4 non-improvement termination rule promptly: as soon as we have seen 4 probed
        // candidates in a row whose LP scores fail to beat bestScore, the remaining
        // (lower-ranked) candidates are unlikely to do better.
        sortIndicesByScoreDesc(fracVars, 0, fracCount - 1, cachedScores);

        // Depth-dependent LP budget: shallow nodes (depth <= 4) use the root candidate limit,
        // deeper nodes use the tree candidate limit.
        int bestVar = fracVars[0];
        // Probe scores are products of two factors each at least 1e-6, so the first probed
        // candidate always beats -1.0.
        double bestScore  = -1.0;
        double bestDownObj = nodeObj;
        double bestUpObj   = nodeObj;
        // Nodes at depth 0 through 4 use the root limit; deeper nodes use the tree limit.
        final int maxSbCands = (depth <= 4)
                ? config.strongBranchCandidatesRoot
                : config.strongBranchCandidatesTree;
        int sbEvaluated = 0;
        int nonImproving = 0;
        // Stop the strong-branching candidate loop after K=4 consecutive probed candidates
        // fail to improve bestScore.
        final int K_NON_IMPROVING = 4;

        for (int k = 0; k < fracCount; k++) {
            int j = fracVars[k];
            double v = clamp(xLp[j], nodeLb[j], nodeUb[j]);
            double fl = Math.floor(v);
            double cl = Math.ceil(v);
            double fDown = v - fl;
            double fUp   = 1.0 - fDown;

            // SB only probes unreliable variables; reliable ones fall back to their cached pseudocost score.
            if (sbEvaluated < maxSbCands && !reliable[j]) {
                sbEvaluated++;
                stats.strongBranchCalls.incrementAndGet();

                // Down child bounds are [nodeLb, floor] and up child bounds are [ceil, nodeUb],
                // each limited to strongBranchIterLimit iterations.
                DualSimplexSolver.LpResult downRes = solver.strongBranchProbe(j, nodeLb[j], fl, config.strongBranchIterLimit);
                stats.strongBranchIterations.addAndGet(downRes.iterations);

                DualSimplexSolver.LpResult upRes   = solver.strongBranchProbe(j, cl, nodeUb[j], config.strongBranchIterLimit);
                stats.strongBranchIterations.addAndGet(upRes.iterations);

                // A child is fathomed when its LP is infeasible or its optimum reaches the cutoff.
                boolean downFathomed = downRes.status == DualSimplexSolver.LpStatus.INFEASIBLE
                        || (downRes.status == DualSimplexSolver.LpStatus.OPTIMAL
                            && downRes.objVal >= globalCutoff - 1e-9);
                boolean upFathomed   = upRes.status   == DualSimplexSolver.LpStatus.INFEASIBLE
                        || (upRes.status   == DualSimplexSolver.LpStatus.OPTIMAL
                            && upRes.objVal   >= globalCutoff - 1e-9);
                // With both children fathomed neither can improve on the cutoff, so the whole node
                // is dropped.
                if (downFathomed && upFathomed) {
                    return BranchDecision.prune();
                }
                // Only the down side is fathomed, so the lower bound is raised to the ceiling in
                // the caller's nodeLb array and the node is re-solved; the loop ends here without
                // probing further candidates. The 1e-9 guard skips a tightening that would change
                // nothing.
                if (downFathomed && cl > nodeLb[j] + 1e-9) {
                    nodeLb[j] = cl;
                    return BranchDecision.resolveTightened(j, cl, nodeUb[j]);
                }
                // Mirror case: the upper bound is lowered to the floor in the caller's nodeUb
                // array.
                if (upFathomed && fl < nodeUb[j] - 1e-9) {
                    nodeUb[j] = fl;
                    return BranchDecision.resolveTightened(j, nodeLb[j], fl);
                }

                // Degradations from the probes where optimal, otherwise from the cached pseudocosts.
                double degDown = (downRes.status == DualSimplexSolver.LpStatus.OPTIMAL)
                        ? Math.max(0.0, downRes.objVal - nodeObj)
                        : downDegs[j];
                double degUp   = (upRes.status   == DualSimplexSolver.LpStatus.OPTIMAL)
                        ? Math.max(0.0, upRes.objVal   - nodeObj)
                        : upDegs[j];

                // Only optimal probes update the pseudocost table, each recorded with its side's
                // fractional distance.
                if (downRes.status == DualSimplexSolver.LpStatus.OPTIMAL) pseudoCosts.record(j, false, fDown, degDown);
                if (upRes.status   == DualSimplexSolver.LpStatus.OPTIMAL) pseudoCosts.record(j, true,  fUp,   degUp);

                // Flooring each factor keeps a zero-degradation side from zeroing the product:
                // degDown 0 and degUp 5 give 5e-6, which loses to 2 and 3 giving 6.
                double score = Math.max(degDown, 1e-6) * Math.max(degUp, 1e-6);
                if (score > bestScore) {
                    bestScore  = score;
                    bestVar    = j;
                    bestDownObj = nodeObj + degDown;
                    bestUpObj   = nodeObj + degUp;
                    nonImproving = 0;
                } else if (++nonImproving >= K_NON_IMPROVING) {
                    // K consecutive candidates fail to improve bestScore: stop probing remaining
                    // candidates.
                    break;
                }
            } else {
                // LP budget exhausted or variable reliable: score from the cached snapshot.
                double score = cachedScores[j];
                // Cached scores compete directly with probed scores in the same bestScore
                // comparison.
                if (score > bestScore) {
                    bestScore = score;
                    bestVar   = j;
                    bestDownObj = nodeObj + downDegs[j];
                    bestUpObj   = nodeObj + upDegs[j];
                }
            }
        }

        double v  = clamp(xLp[bestVar], nodeLb[bestVar], nodeUb[bestVar]);
        double fl = Math.floor(v);
        double cl = Math.ceil(v);
        // Recomputed from the winning column so the decision reflects whichever path chose it.
        boolean preferUp = bestDownObj > bestUpObj;
        return BranchDecision.branchInt(bestVar, v, fl, cl, bestDownObj, bestUpObj, preferUp);
    }

    /** Sorts an index array by per-index score in descending order (in-place). */
    private static void sortIndicesByScoreDesc(int[] arr, int lo, int hi, double[] scores) {
        // Ranges of at most 17 elements use insertion sort; larger ones are quicksorted. Both
        // order by score descending and break ties by ascending column index, so the result is
        // deterministic.
        if (hi - lo <= 16) {
            for (int i = lo + 1; i <= hi; i++) {
                int key = arr[i];
                double keyScore = scores[key];
                int j = i - 1;
                while (j >= lo
                        && (scores[arr[j]] < keyScore
                            || (scores[arr[j]] == keyScore && arr[j] > key))) {
                    arr[j + 1] = arr[j];
                    j--;
                }
                arr[j + 1] = key;
            }
            return;
        }
        // Unsigned shift keeps the midpoint correct even if lo + hi overflows.
        int mid = (lo + hi) >>> 1;
        int pivot = arr[mid];
        double pivotScore = scores[pivot];
        int i = lo, j = hi;
        while (i <= j) {
            // The two scans use the same score-then-index ordering with the middle element as
            // pivot, so equal scores still partition consistently.
            while (scores[arr[i]] > pivotScore
                   || (scores[arr[i]] == pivotScore && arr[i] < pivot)) i++;
            while (scores[arr[j]] < pivotScore
                   || (scores[arr[j]] == pivotScore && arr[j] > pivot)) j--;
            if (i <= j) {
                int tmp = arr[i]; arr[i] = arr[j]; arr[j] = tmp;
                i++; j--;
            }
        }
        if (lo < j) sortIndicesByScoreDesc(arr, lo, j, scores);
        if (i < hi) sortIndicesByScoreDesc(arr, i, hi, scores);
    }

    private static double clamp(double val, double lo, double hi) {
        // Infinite bounds are ignored, so an unbounded side never moves the value.
        if (!Double.isInfinite(lo) && val < lo) return lo;
        if (!Double.isInfinite(hi) && val > hi) return hi;
        return val;
    }

    private static BranchDecision checkSosBranch(
            MipModel.SosConstraint sos, double[] xLp, double[] nodeLb,
            double[] nodeUb, SolverConfig config) {
        // Compute weighted sum to find the dividing point among non-zero SOS vars
        int[] idx = sos.varIndices;
        // Positions i refer to the order of varIndices, not to column numbers; weightedPos / sumNz
        // is the value-weighted mean position of the nonzero members.
        int k = idx.length;
        int nzCount = 0;
        int firstNz = -1;
        int lastNz  = -1;
        double sumNz = 0.0;
        double weightedPos = 0.0;
        for (int i = 0; i < k; i++) {
            int v = idx[i];
            // Absolute value, so negative LP values count as nonzero too.
            double val = Math.abs(xLp[v]);
            if (val > config.primalTol) {
                nzCount++;
                if (firstNz < 0) firstNz = i;
                lastNz = i;
                sumNz += val;
                weightedPos += i * val;
            }
        }
        // Any type other than 1 is handled as SOS2.
        if (sos.type == MipModel.SOS_TYPE_1) {
            // SOS1: at most one variable can be non-zero. We branch as soon as TWO non-zero
            // variables are both currently nonzero (the LP solution violates SOS1).
            if (nzCount <= 1) return null;

            // The split is clamped to [firstNz, lastNz - 1] so each side keeps a nonzero. Example:
            // nonzeros at positions 1 and 4 with value 0.5 each give 2.5, floored to 2; the left
            // child zeros positions 3 onward and the right child zeros positions 0 to 2.
            int split = (int) Math.floor(weightedPos / Math.max(1e-12, sumNz));
            if (split < firstNz) split = firstNz;
            if (split >= lastNz) split = lastNz - 1;

            java.util.List<Integer> leftZero = new java.util.ArrayList<>();
            java.util.List<Integer> rightZero = new java.util.ArrayList<>();

            for (int i = split + 1; i < k; i++) {
                int v = idx[i];
                // Members already fixed at zero (both bounds within 1e-12) are left out of the
                // lists.
                if (Math.abs(nodeLb[v]) > 1e-12 || Math.abs(nodeUb[v]) > 1e-12) leftZero.add(v);
            }
            for (int i = 0; i <= split; i++) {
                int v = idx[i];
                if (Math.abs(nodeLb[v]) > 1e-12 || Math.abs(nodeUb[v]) > 1e-12) rightZero.add(v);
            }

            // If either list is empty this group yields no decision, and selectBranch moves on to
            // the next group.
            if (!leftZero.isEmpty() && !rightZero.isEmpty()) {
                return BranchDecision.branchSos(toIntArray(leftZero), toIntArray(rightZero));
            }
        } else {
            // SOS2: no branching when there are at most two non-zeros that are adjacent.
            if (nzCount <= 2 && (nzCount < 2 || lastNz - firstNz <= 1)) return null;

            // Rounded rather than floored, then clamped strictly between firstNz and lastNz; the
            // split position itself stays free in both children. Example: nonzeros of 1 at
            // positions 0 and 2 give split 1, so the left child zeros positions 2 onward and the
            // right child zeros position 0.
            int split = (int) Math.rint(weightedPos / Math.max(1e-12, sumNz));
            if (split <= firstNz) split = firstNz + 1;
            if (split >= lastNz) split = lastNz - 1;

            java.util.List<Integer> leftZero = new java.util.ArrayList<>();
            java.util.List<Integer> rightZero = new java.util.ArrayList<>();

            for (int i = split + 1; i < k; i++) {
                int v = idx[i];
                if (Math.abs(nodeLb[v]) > 1e-12 || Math.abs(nodeUb[v]) > 1e-12) leftZero.add(v);
            }
            for (int i = 0; i < split; i++) {
                int v = idx[i];
                if (Math.abs(nodeLb[v]) > 1e-12 || Math.abs(nodeUb[v]) > 1e-12) rightZero.add(v);
            }

            if (!leftZero.isEmpty() && !rightZero.isEmpty()) {
                return BranchDecision.branchSos(toIntArray(leftZero), toIntArray(rightZero));
            }
        }
        return null;
    }

    private static int[] toIntArray(java.util.List<Integer> list) {
        int[] res = new int[list.size()];
        // Unboxes each Integer into the new primitive array in list order.
        for (int i = 0; i < res.length; i++) res[i] = list.get(i);
        return res;
    }

    /**
     * PRUNE_NODE and RESOLVE_TIGHTENED come only from strong-branching probes; the other three
     * carry an actual split.
     */
    public enum Action { BRANCH_INTEGER, BRANCH_SEMICONT, BRANCH_SOS, PRUNE_NODE, RESOLVE_TIGHTENED }
}
