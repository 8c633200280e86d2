/*
 * Separates cutting planes for the LP relaxation of a mixed-integer model: separate() runs Gomory
 * mixed-integer, single-row and two-row aggregated MIR, lifted knapsack cover, clique and flow
 * cover generators against the current LP point and returns a selected subset. Every generator
 * writes its cut into one shared scratch buffer (denseCut, nzIdx, inNz), passes it to
 * buildValidatedCut, and then calls clearDense so the buffer is all zero again before the next
 * cut. buildValidatedCut drops tiny coefficients and rejects cuts with too wide a coefficient
 * range or too little violation. It scales each surviving cut to unit Euclidean norm and sorts its
 * columns ascending. selectAndFilter then ranks candidates by score and greedily keeps cuts whose
 * cosine with every kept cut stays under the configured parallelism limit; all cuts have the form
 * sum a_j x_j <= rhs.
 */
package org.ixmerex.pl.milp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Orchestratore del ciclo di separazione tagli.
 *
 * Pipeline ad ogni separate():
 *   1. genera candidati (Gomory, MIR, Cover, Clique, Flow cover);
 *   2. valida numericamente ogni candidato (via buildValidatedCut);
 *   3. SELEZIONE + FILTRO DI PARALLELISMO: scarta tagli quasi
 *      paralleli ad uno gia' accettato (coseno normalizzato > maxCutParallelism).
 *
 * Convenzione su varType: 0 = continua, 2 = binaria, altri valori = intera.
 */
public final class CutManager {

    private final MipModel model;
    private final SolverConfig config;

    // Grafo di conflitto e mappa VUB ricevuti gia' costruiti;
    // mai ricostruiti dal CutManager.
    private final Presolver.ConflictGraph conflictGraph;
    private final Map<Integer, Presolver.VubInfo> vubMap;

    private final SolverStats stats;
    /**
     * Scratch row for solver.extractTableauRow, with one slot per structural and slack column; it
     * is replaced by a larger array when the solver holds more columns than the initial headroom
     * covers.
     */
    private double[] alphaBuf;

    /**
     * Dense accumulator for the cut being built, indexed by model column; every entry outside
     * those listed in nzIdx must be 0.0 between cuts, which clearDense restores.
     */
    private final double[] denseCut;
    /**
     * Columns touched in denseCut, in first-touch order; its first nzCount entries are the support
     * of the cut under construction.
     */
    private final int[] nzIdx;
    /**
     * Marks columns already listed in nzIdx, so repeated contributions to one column are summed
     * instead of being listed twice.
     */
    private final boolean[] inNz;
    /**
     * True for a model row whose slack is integral at every integer-feasible point, letting GMI
     * round that slack's coefficient as it would an integer column's.
     */
    private final boolean[] isIntRow;

    public CutManager(MipModel model, SolverConfig config,
            Presolver.ConflictGraph conflictGraph,
            Map<Integer, Presolver.VubInfo> vubMap,
            SolverStats stats) {
        this.model = model;
        this.config = config;
        this.conflictGraph = conflictGraph;
        this.vubMap = vubMap;
        this.stats = stats;
        // Tableau rows span structural plus slack columns; the extra 2048 slots leave room for
        // rows the solver holds beyond the model's own before the buffer has to grow.
        int maxCols = model.numVars + model.numRows + 2048;
        this.alphaBuf = new double[maxCols];

        // These buffers cover structural columns only: slack columns are always expanded into
        // their row's columns before anything is written, so indices never reach numVars.
        this.denseCut = new double[model.numVars];
        this.nzIdx = new int[model.numVars];
        this.inNz = new boolean[model.numVars];
        this.isIntRow = new boolean[model.numRows];

        // Identifica le righe "interamente intere" (coefficienti, bound e variabili interi).
        for (int i = 0; i < model.numRows; i++) {
            // Computed once here, so the flags reflect the model rows as they are at construction.
            isIntRow[i] = checkRowAllInteger(i);
        }
    }

    /**
     * A row passes only when both finite sides, every coefficient and every variable are integral
     * within 1e-11; an infinite side is ignored, and a row with no entries passes if its finite
     * sides are integral. For example 2x + 3y <= 7 with integer x and y passes, while 2x + 0.5y <=
     * 7 fails on the coefficient.
     */
    private boolean checkRowAllInteger(int row) {
        if (!Double.isInfinite(model.rowLhs[row])
                && Math.abs(model.rowLhs[row] - Math.rint(model.rowLhs[row])) > 1e-11)
            return false;
        if (!Double.isInfinite(model.rowRhs[row])
                && Math.abs(model.rowRhs[row] - Math.rint(model.rowRhs[row])) > 1e-11)
            return false;
        int[] cols = model.rowColIdx[row];
        double[] vals = model.rowVal[row];
        for (int k = 0; k < cols.length; k++) {
            if (model.varType[cols[k]] == 0)
                return false;
            if (Math.abs(vals[k] - Math.rint(vals[k])) > 1e-11)
                return false;
        }
        return true;
    }

    /**
     * Genera, valida, filtra e seleziona i tagli per l'LP corrente.
     * Richiede il DualSimplexSolver per le righe tableau (Gomory).
     *
     * @param isRoot true solo al nodo radice dell'albero B&B.
     */
    public List<Cut> separate(DualSimplexSolver solver,
            double[] xLp, double[] nodeLb, double[] nodeUb, boolean isRoot) {
        // The timing covers generation, validation and selection and is added to
        // stats.cutTimeNanos at the end.
        long t0 = System.nanoTime();
        List<Cut> candidates = new ArrayList<Cut>();

        // Soglie diverse tra nodo radice e albero.
        double minEfficacy = isRoot ? config.minCutEfficacyRoot : config.minCutEfficacyTree;
        int maxCuts = isRoot ? config.maxCutsPerRoundRoot : config.maxCutsPerRoundTree;

        // ---- Generazione dei candidati (ogni tipo e' responsabile della
        //      propria validazione). ----

        generateGmiCuts(solver, xLp, nodeLb, nodeUb, minEfficacy, candidates);
        // Each generator appends to the same list in the order Gomory, MIR, cover, clique, flow
        // cover; Collections.sort in selectAndFilter is stable, so candidates that tie on score
        // keep this order.
        generateMirCuts(xLp, nodeLb, nodeUb, minEfficacy, isRoot, candidates);
        generateCoverCuts(xLp, nodeLb, nodeUb, minEfficacy, candidates);

        // Clique sul grafo di conflitto, solo se presente e non vuoto.
        if (conflictGraph != null && !conflictGraph.isEmpty()) {
            generateCliqueCuts(xLp, nodeLb, nodeUb, minEfficacy, candidates);
        }

        // Flow cover sulle righe VUB. La vubMap non e' mutata dal CutManager.
        if (vubMap != null && !vubMap.isEmpty()) {
            generateFlowCoverCuts(xLp, nodeLb, nodeUb, minEfficacy, candidates);
        }

        // Counts only candidates that passed buildValidatedCut, because generators append nothing
        // else.
        stats.cutsGenerated.addAndGet(candidates.size());

        // ---- Selezione + filtro di parallelismo. ----
        List<Cut> selected = selectAndFilter(candidates, maxCuts, minEfficacy);

        // The per-type counters below count accepted cuts only; rejected candidates appear only in
        // cutsGenerated.
        stats.cutsAdded.addAndGet(selected.size());
        for (int i = 0; i < selected.size(); i++) {
            switch (selected.get(i).type) {
                case GMI:
                    stats.gmiCuts.incrementAndGet();
                    break;
                case MIR:
                    stats.mirCuts.incrementAndGet();
                    break;
                case COVER:
                    stats.coverCuts.incrementAndGet();
                    break;
                case CLIQUE:
                    stats.cliqueCuts.incrementAndGet();
                    break;
                case FLOW_COVER:
                    stats.flowCoverCuts.incrementAndGet();
                    break;
                default:
                    break;
            }
        }
        stats.cutTimeNanos.addAndGet(System.nanoTime() - t0);
        return selected;
    }

    // ===================================================================
    // GENERAZIONE CANDIDATI
    // ===================================================================

    private void generateGmiCuts(DualSimplexSolver solver, double[] xLp,
            double[] nodeLb, double[] nodeUb, double minEfficacy,
            List<Cut> out) {
        // Each nonbasic column at its lower bound (status 1) or upper bound (status 2) is written
        // as a nonnegative distance s_j from that bound. The GMI coefficient g_j is computed on
        // that distance, giving sum g_j s_j >= 1, which is stored negated as -sum g_j s_j <= -1;
        // that is why cutRhs starts at -1.0 and bound terms are then moved into it. At most 30
        // accepted cuts are produced per call.
        final int m = solver.getNumRows();
        final int n = model.numVars;
        final int totalCols = n + m;
        final int gmiLimit = 30;
        int generated = 0;

        // gmiLimit caps accepted cuts, not rows tried: rows rejected for any reason do not count
        // against it.
        for (int r = 0; r < m && generated < gmiLimit; r++) {
            int basicCol = solver.getBasicVar(r);
            // A row whose basic variable is a slack or a continuous column carries no integrality
            // to exploit, so it is skipped.
            if (basicCol >= n || model.varType[basicCol] == MipModel.VAR_CONTINUOUS)
                continue;

            double xb = solver.getBasicValue(r);
            double f0 = xb - Math.floor(xb);
            // Fractional parts within 0.02 of an integer make 1/f0 or 1/(1-f0) large (f0 = 0.01
            // gives 100), so those rows are skipped.
            if (f0 < 0.02 || f0 > 0.98)
                continue;

            // The solver may hold more rows than were counted at construction; the buffer is then
            // reallocated with 512 slots of headroom.
            if (alphaBuf.length < totalCols)
                alphaBuf = new double[totalCols + 512];
            solver.extractTableauRow(r, alphaBuf);

            // Stato 4: variabile libera fuori base, la riga non e' utilizzabile.
            boolean hasFree = false;
            // A nonbasic column with status 4 has no bound to measure a distance from, so any row
            // with a nonzero entry on one is dropped whole.
            for (int j = 0; j < totalCols; j++) {
                if (solver.getVarStatus(j) == DualSimplexSolver.FREE && Math.abs(alphaBuf[j]) > 1e-11) {
                    hasFree = true;
                    break;
                }
            }
            if (hasFree)
                continue;

            int nzCount = 0;
            double cutRhs = -1.0;
            boolean aborted = false;

            // Statuses 0, 3 and 4 are skipped, so only the two bound statuses contribute terms.
            for (int j = 0; j < totalCols; j++) {
                byte st = solver.getVarStatus(j);
                // Solo le non-basiche agli stati 1 (lower) e 2 (upper) contribuiscono.
                if (st == DualSimplexSolver.BASIC || st == DualSimplexSolver.FIXED || st == DualSimplexSolver.FREE)
                    continue;

                double alpha = alphaBuf[j];
                if (Math.abs(alpha) <= 1e-12)
                    continue;

                // For a column at its upper bound the distance is u - x, so the tableau
                // coefficient changes sign.
                double aPrime = (st == DualSimplexSolver.AT_LOWER) ? alpha : -alpha;

                // A slack counts as integral only for model rows flagged in isIntRow; slacks of
                // rows beyond the model are always handled as continuous.
                boolean uInt = false;
                if (j < n) {
                    uInt = model.varType[j] != MipModel.VAR_CONTINUOUS;
                } else {
                    int rowIdx = j - n;
                    if (rowIdx < model.numRows)
                        uInt = isIntRow[rowIdx];
                }

                double g;
                if (uInt) {
                    // Integer case: with f0 = 0.4, fj = 0.3 gives g = 0.3/0.4 = 0.75 and fj = 0.7
                    // gives g = 0.3/0.6 = 0.5; an integral aPrime contributes nothing.
                    double fj = aPrime - Math.floor(aPrime);
                    if (fj <= 1e-12 || fj >= 1.0 - 1e-12)
                        continue;
                    g = (fj <= f0) ? (fj / f0) : ((1.0 - fj) / (1.0 - f0));
                } else {
                    // Continuous case: a positive aPrime is scaled by 1/f0 and a negative one by
                    // 1/(1-f0); with f0 = 0.4, aPrime = -0.3 gives g = 0.5.
                    g = (aPrime >= 0.0) ? (aPrime / f0) : (-aPrime / (1.0 - f0));
                }
                if (g <= 1e-13)
                    continue;

                if (j < n) {
                    double bnd = (st == DualSimplexSolver.AT_LOWER) ? nodeLb[j] : nodeUb[j];
                    // A distance from an infinite bound cannot be substituted back, so the whole
                    // row is abandoned and the partial cut is cleared below.
                    if (Double.isInfinite(bnd)) {
                        aborted = true;
                        break;
                    }
                    // -g (x_j - l_j) puts -g on x_j and moves -g*l_j into the right side; -g (u_j
                    // - x_j) puts +g on x_j and moves +g*u_j.
                    double coeff = (st == DualSimplexSolver.AT_LOWER) ? -g : g;
                    if (!inNz[j]) {
                        inNz[j] = true;
                        nzIdx[nzCount++] = j;
                        denseCut[j] = coeff;
                    } else {
                        denseCut[j] += coeff;
                    }
                    cutRhs += (st == DualSimplexSolver.AT_LOWER) ? (-g * bnd) : (g * bnd);
                } else {
                    // Variabile di slack: si sostituisce con la riga corrispondente.
                    int rowIdx = j - n;
                    // The slack's bounds come from the solver and the slack is replaced by its
                    // row's activity a·x, so sign times each row coefficient is added to the cut
                    // and sign times the bound goes to the right side, exactly as for a structural
                    // column.
                    double bnd = (st == DualSimplexSolver.AT_LOWER) ? solver.getColLb(j) : solver.getColUb(j);
                    if (Double.isInfinite(bnd)) {
                        aborted = true;
                        break;
                    }
                    double sign = (st == DualSimplexSolver.AT_LOWER) ? -g : g;
                    int[] rCols;
                    double[] rVals;
                    // Model rows are read from the model's row arrays; rows past numRows exist
                    // only in the solver's matrix.
                    if (rowIdx < model.numRows) {
                        rCols = model.rowColIdx[rowIdx];
                        rVals = model.rowVal[rowIdx];
                    } else {
                        rCols = solver.getMatrix().getRowCols(rowIdx);
                        rVals = solver.getMatrix().getRowVals(rowIdx);
                    }
                    for (int t = 0; t < rCols.length; t++) {
                        int col = rCols[t];
                        double c = sign * rVals[t];
                        if (!inNz[col]) {
                            inNz[col] = true;
                            nzIdx[nzCount++] = col;
                            denseCut[col] = c;
                        } else {
                            denseCut[col] += c;
                        }
                    }
                    cutRhs += sign * bnd;
                }
            }

            // clearDense must run on abort too, or the partial coefficients would leak into the
            // next cut built in the shared buffer.
            if (aborted) {
                clearDense(nzCount);
                continue;
            }

            // clearDense follows validation whether or not a cut came back, returning the shared
            // buffer to all zeros.
            Cut cut = buildValidatedCut(nzCount, cutRhs, Cut.CutType.GMI, xLp, minEfficacy);
            clearDense(nzCount);
            if (cut != null) {
                out.add(cut);
                generated++;
            }
        }
    }

    /**
     * Each row with 2 to 200 entries is tried on its right side as written and on its left side
     * negated, so both become <= rows; the two-row aggregation runs only at the root.
     */
    private void generateMirCuts(double[] xLp, double[] nodeLb,
            double[] nodeUb, double minEfficacy, boolean isRoot, List<Cut> out) {
        for (int i = 0; i < model.numRows; i++) {
            int[] cols = model.rowColIdx[i];
            double[] vals = model.rowVal[i];
            if (cols.length < 2 || cols.length > 200)
                continue;
            if (!Double.isInfinite(model.rowRhs[i]))
                tryMirOnRow(cols, vals, 1.0, model.rowRhs[i], xLp, nodeLb, nodeUb, minEfficacy, out);
            if (!Double.isInfinite(model.rowLhs[i]))
                tryMirOnRow(cols, vals, -1.0, -model.rowLhs[i], xLp, nodeLb, nodeUb, minEfficacy, out);
        }
        if (isRoot) {
            generateAggregatedMirCuts(xLp, nodeLb, nodeUb, minEfficacy, out);
        }
    }

    /**
     * MIR su aggregazioni di due righe quasi attive nell'LP corrente.
     *
     * Per ogni riga r1 (lato attivo) e ogni variabile continua di collegamento
     * lontana dai propri bound, cerca una seconda riga r2 che la contenga e
     * abbia almeno una variabile intera; sceglie il moltiplicatore mu che
     * elimina la variabile di collegamento e applica tryMirOnRow() alla riga
     * aggregata r1 + mu * r2. Al piu' 400 aggregazioni per chiamata.
     */
    private void generateAggregatedMirCuts(double[] xLp,
            double[] nodeLb, double[] nodeUb, double minEfficacy, List<Cut> out) {
        // Aggregation is skipped entirely when the model has fewer than 2 or more than 2000 rows.
        final int m = model.numRows;
        final int n = model.numVars;
        if (m < 2 || m > 2000)
            return;

        // colRows[linkVar] is used below as the list of rows to try as partner r2 for a linking
        // column.
        final int[][] colRows = model.getColRowsForPropagation(m, 48);

        // Attivita' di riga e lati "stretti" (slack piccolo) nell'LP corrente.
        double[] rowAct = new double[m];
        boolean[] tightRhs = new boolean[m];
        boolean[] tightLhs = new boolean[m];
        for (int i = 0; i < m; i++) {
            int[] cols = model.rowColIdx[i];
            // Rows with fewer than 2 or more than 48 entries keep both tight flags false, so they
            // take part neither as r1 nor as r2.
            if (cols.length < 2 || cols.length > 48)
                continue;
            double[] vals = model.rowVal[i];
            double act = 0.0;
            for (int k = 0; k < cols.length; k++)
                act += vals[k] * xLp[cols[k]];
            rowAct[i] = act;
            if (!Double.isInfinite(model.rowRhs[i])) {
                double slack = model.rowRhs[i] - act;
                // A side is tight when its slack runs from slightly violated up to 1% of (1 +
                // |side|); for a right side of 10 that means slack in [-0.0011, 0.11].
                tightRhs[i] = slack >= -1e-4 * (1.0 + Math.abs(model.rowRhs[i]))
                        && slack <= 0.01 * (1.0 + Math.abs(model.rowRhs[i]));
            }
            if (!Double.isInfinite(model.rowLhs[i])) {
                double slack = act - model.rowLhs[i];
                tightLhs[i] = slack >= -1e-4 * (1.0 + Math.abs(model.rowLhs[i]))
                        && slack <= 0.01 * (1.0 + Math.abs(model.rowLhs[i]));
            }
        }

        // Buffer densi per la riga aggregata, azzerati selettivamente dopo ogni coppia.
        double[] aggDense = new double[n];
        int[] aggIdx = new int[n];
        boolean[] aggIn = new boolean[n];

        // pairsTried counts only aggregations handed to tryMirOnRow; pairs rejected earlier do not
        // use up the budget of 400.
        int pairsTried = 0;
        final int MAX_PAIRS = 400;

        for (int r1 = 0; r1 < m; r1++) {
            if (pairsTried >= MAX_PAIRS)
                break;
            if (!tightRhs[r1] && !tightLhs[r1])
                continue;
            int[] c1 = model.rowColIdx[r1];
            double[] v1 = model.rowVal[r1];
            // Pass 0 takes r1's right side as written and pass 1 its left side negated, so in both
            // cases r1 reads s1·a·x <= b1.
            for (int passSign = 0; passSign < 2; passSign++) {
                if (pairsTried >= MAX_PAIRS)
                    break;
                double s1, b1;
                if (passSign == 0) {
                    if (!tightRhs[r1])
                        continue;
                    s1 = 1.0;
                    b1 = model.rowRhs[r1];
                } else {
                    if (!tightLhs[r1])
                        continue;
                    s1 = -1.0;
                    b1 = -model.rowLhs[r1];
                }
                // r1 is not used on a side whose right side is zero.
                if (Math.abs(b1) <= 1e-9)
                    continue;

                for (int k1 = 0; k1 < c1.length; k1++) {
                    if (pairsTried >= MAX_PAIRS)
                        break;
                    int linkVar = c1[k1];
                    // La variabile di collegamento deve essere continua.
                    if (model.varType[linkVar] != MipModel.VAR_CONTINUOUS)
                        continue;
                    // The linking column must lie strictly inside both bounds by 1e-6 at the LP
                    // point; a column sitting on a bound is not eliminated.
                    boolean awayLb = Double.isInfinite(nodeLb[linkVar])
                            || xLp[linkVar] > nodeLb[linkVar] + 1e-6;
                    boolean awayUb = Double.isInfinite(nodeUb[linkVar])
                            || xLp[linkVar] < nodeUb[linkVar] - 1e-6;
                    if (!awayLb || !awayUb)
                        continue;
                    double a1 = s1 * v1[k1];
                    if (Math.abs(a1) < 1e-9)
                        continue;

                    int[] inc = colRows[linkVar];
                    for (int t = 0; t < inc.length; t++) {
                        if (pairsTried >= MAX_PAIRS)
                            break;
                        int r2 = inc[t];
                        if (r2 == r1)
                            continue;
                        if (!tightRhs[r2] && !tightLhs[r2])
                            continue;
                        int[] c2 = model.rowColIdx[r2];
                        double[] v2 = model.rowVal[r2];

                        double rawA2 = 0.0;
                        boolean hasIntInR2 = false;
                        for (int k2 = 0; k2 < c2.length; k2++) {
                            if (c2[k2] == linkVar)
                                rawA2 = v2[k2];
                            if (model.varType[c2[k2]] != 0)
                                hasIntInR2 = true;
                        }
                        if (!hasIntInR2)
                            continue;
                        if (Math.abs(rawA2) < 1e-9)
                            continue;

                        // Sceglie il lato di r2 che permette un mu positivo.
                        double s2, b2;
                        // mu must be positive so that adding mu times a <= row keeps a valid <=
                        // row, so the side of r2 is chosen to give its linking coefficient the
                        // sign opposite to a1. For example a1 = 2 and rawA2 = 4 share a sign, so
                        // the left side is used, a2 = -4 and mu = 0.5.
                        if (a1 * rawA2 < 0) {
                            if (!tightRhs[r2])
                                continue;
                            s2 = 1.0;
                            b2 = model.rowRhs[r2];
                        } else {
                            if (!tightLhs[r2])
                                continue;
                            s2 = -1.0;
                            b2 = -model.rowLhs[r2];
                        }
                        double a2 = s2 * rawA2;

                        // mu elimina la variabile di collegamento: a1 + mu * a2 = 0.
                        double mu = -a1 / a2;
                        // Multipliers outside [1e-5, 1e5] are not tried.
                        if (mu < 1e-5 || mu > 1e5)
                            continue; // guard numerico

                        // Costruisce la riga aggregata r1 + mu * r2 in forma densa.
                        int cnt = 0;
                        // r1's entries are written without checking aggIn because the buffer is
                        // clear at this point; r2's entries then merge into them, and the linking
                        // column cancels to near zero and is dropped by the 1e-11 test below.
                        for (int p = 0; p < c1.length; p++) {
                            int col = c1[p];
                            double coeff = s1 * v1[p];
                            aggIn[col] = true;
                            aggIdx[cnt++] = col;
                            aggDense[col] = coeff;
                        }
                        for (int p = 0; p < c2.length; p++) {
                            int col = c2[p];
                            double coeff = mu * s2 * v2[p];
                            if (!aggIn[col]) {
                                aggIn[col] = true;
                                aggIdx[cnt++] = col;
                                aggDense[col] = coeff;
                            } else {
                                aggDense[col] += coeff;
                            }
                        }

                        // Conta i coefficienti non-nulli (1e-11).
                        int clean = 0;
                        for (int p = 0; p < cnt; p++) {
                            if (Math.abs(aggDense[aggIdx[p]]) > 1e-11)
                                clean++;
                        }
                        // Aggregated rows with fewer than 2 or more than 80 surviving entries are
                        // discarded, and the buffer is still reset.
                        if (clean < 2 || clean > 80) {
                            // Reset del buffer prima di passare al candidato successivo.
                            for (int p = 0; p < cnt; p++) {
                                int col = aggIdx[p];
                                aggDense[col] = 0.0;
                                aggIn[col] = false;
                            }
                            continue;
                        }

                        int[] aCols = new int[clean];
                        double[] aVals = new double[clean];
                        int q = 0;
                        for (int p = 0; p < cnt; p++) {
                            int col = aggIdx[p];
                            double val = aggDense[col];
                            if (Math.abs(val) > 1e-11) {
                                aCols[q] = col;
                                aVals[q] = val;
                                q++;
                            }
                        }

                        pairsTried++;
                        // Both rows are already oriented as <= and mu > 0, so the sum is passed
                        // with rowSign 1 and right side b1 + mu*b2.
                        tryMirOnRow(aCols, aVals, 1.0, b1 + mu * b2, xLp, nodeLb, nodeUb, minEfficacy, out);

                        // Reset del buffer per la coppia successiva.
                        for (int p = 0; p < cnt; p++) {
                            int col = aggIdx[p];
                            aggDense[col] = 0.0;
                            aggIn[col] = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds MIR cuts from one row read as sum rowSign·a_j x_j <= rhs. Each column is shifted to a
     * bound, x = L + y or x = U - y with y >= 0, and bPrime is the right side after the shift. The
     * row is then divided by a scale taken from an integer column's coefficient, rounded with the
     * MIR formula, and mapped back to x; each distinct scale with a usable fractional part can
     * emit its own cut, so one row may give several.
     */
    private void tryMirOnRow(int[] cols, double[] vals, double rowSign,
            double rhs, double[] xLp, double[] nodeLb,
            double[] nodeUb, double minEfficacy, List<Cut> out) {
        int len = cols.length;
        boolean[] complemented = new boolean[len];
        double bPrime = rhs;
        boolean hasFracInt = false;

        for (int k = 0; k < len; k++) {
            int j = cols[k];
            boolean finLb = !Double.isInfinite(nodeLb[j]);
            boolean finUb = !Double.isInfinite(nodeUb[j]);
            // A column with no finite bound cannot be shifted, so the whole row is abandoned.
            if (!finLb && !finUb)
                return;
            if (finLb && finUb) {
                // With both bounds finite the nearer one is used: x = 7.8 in [0, 10] is written as
                // U - y; with a single finite bound, that bound is used.
                complemented[k] = (nodeUb[j] - xLp[j]) < (xLp[j] - nodeLb[j]);
            } else {
                complemented[k] = !finLb;
            }
            double a = rowSign * vals[k];
            if (complemented[k])
                bPrime -= a * nodeUb[j]; // x = U - y
            else
                bPrime -= a * nodeLb[j]; // x = L + y
            // Fractional here means a fractional part strictly between 0.02 and 0.98, the same
            // test the scale loop below applies.
            if (model.varType[j] != MipModel.VAR_CONTINUOUS) {
                double frac = xLp[j] - Math.floor(xLp[j]);
                if (frac > 0.02 && frac < 0.98)
                    hasFracInt = true;
            }
        }
        if (!hasFracInt)
            return; // nessuna variabile intera frazionaria

        // Il fattore di scala e' |a_j| di una variabile intera: al primo passo
        // solo le frazionarie, al secondo le altre intere. Massimo 6 scale distinte.
        double[] triedScales = new double[6];
        int trials = 0;
        for (int pass = 0; pass < 2 && trials < 6; pass++) {
            for (int s = 0; s < len && trials < 6; s++) {
                int js = cols[s];
                if (model.varType[js] == MipModel.VAR_CONTINUOUS)
                    continue;
                double frac = xLp[js] - Math.floor(xLp[js]);
                boolean isFrac = frac > 0.02 && frac < 0.98;
                // Pass 0 accepts only fractional integer columns as scale sources, pass 1 only the
                // remaining integer columns.
                if ((pass == 0) != isFrac)
                    continue;
                double scale = Math.abs(vals[s]);
                if (scale < 1e-8)
                    continue;
                boolean dup = false;
                for (int t = 0; t < trials; t++)
                    if (Math.abs(triedScales[t] - scale) <= 1e-9 * scale) {
                        dup = true;
                        break;
                    }
                if (dup)
                    continue;
                triedScales[trials++] = scale;

                double bHat = bPrime / scale;
                double f0 = bHat - Math.floor(bHat);
                // A fractional part within 1e-4 of 0 or 1 gives no cut at this scale, but the
                // scale still uses up one of the six trials.
                if (f0 < 1e-4 || f0 > 1.0 - 1e-4)
                    continue;

                // Arrotondamento MIR sulla riga scalata e complementata.
                double floorB = Math.floor(bHat);
                double oneMinusF0 = 1.0 - f0;
                int nzCount = 0;
                // The rounded row in y reads sum alpha_j y_j <= floor(bHat).
                double cutRhs = floorB;

                for (int k = 0; k < len; k++) {
                    int j = cols[k];
                    // For a complemented column, x = U - y turns a·x into -a·y, so the coefficient
                    // on y is negated.
                    double a = rowSign * vals[k] * (complemented[k] ? -1.0 : 1.0);
                    double aHat = a / scale;
                    double alpha;
                    if (model.varType[j] != MipModel.VAR_CONTINUOUS) {
                        double fl = Math.floor(aHat);
                        double fj = aHat - fl;
                        // Integer y: alpha = floor(aHat) + max(0, fj - f0)/(1 - f0); with f0 =
                        // 0.4, aHat = 2.7 gives 2 + 0.3/0.6 = 2.5, and aHat = 1.2 gives 1.
                        // Continuous y keeps only a negative part, aHat/(1 - f0), so aHat = -0.6
                        // gives -1.
                        alpha = fl + Math.max(0.0, fj - f0) / oneMinusF0;
                    } else {
                        alpha = aHat < 0.0 ? (aHat / oneMinusF0) : 0.0;
                    }
                    if (Math.abs(alpha) <= 1e-13)
                        continue;
                    // Mapping back: alpha·(U - x) puts -alpha on x and subtracts alpha·U from the
                    // right side, while alpha·(x - L) puts alpha on x and adds alpha·L.
                    if (complemented[k]) {
                        if (!inNz[j]) {
                            inNz[j] = true;
                            nzIdx[nzCount++] = j;
                            denseCut[j] = -alpha;
                        } else
                            denseCut[j] -= alpha;
                        cutRhs -= alpha * nodeUb[j];
                    } else {
                        if (!inNz[j]) {
                            inNz[j] = true;
                            nzIdx[nzCount++] = j;
                            denseCut[j] = alpha;
                        } else
                            denseCut[j] += alpha;
                        cutRhs += alpha * nodeLb[j];
                    }
                }
                Cut cut = buildValidatedCut(nzCount, cutRhs, Cut.CutType.MIR, xLp, minEfficacy);
                clearDense(nzCount);
                if (cut != null)
                    out.add(cut);
            }
        }
    }

    /**
     * Each row with 3 to 200 entries is tried on both sides, each turned into a <= row first.
     */
    private void generateCoverCuts(double[] xLp, double[] nodeLb,
            double[] nodeUb, double minEfficacy, List<Cut> out) {
        for (int i = 0; i < model.numRows; i++) {
            int[] cols = model.rowColIdx[i];
            double[] vals = model.rowVal[i];
            if (cols.length < 3 || cols.length > 200)
                continue;
            if (!Double.isInfinite(model.rowRhs[i]))
                tryCoverOnRow(cols, vals, 1.0, model.rowRhs[i],
                        xLp, nodeLb, nodeUb, minEfficacy, out);
            if (!Double.isInfinite(model.rowLhs[i]))
                tryCoverOnRow(cols, vals, -1.0, -model.rowLhs[i],
                        xLp, nodeLb, nodeUb, minEfficacy, out);
        }
    }

    /**
     * Builds one lifted knapsack cover from a row read as sum rowSign·a_j x_j <= rhs. Free
     * binaries with positive weight enter as x and those with negative weight as their complement
     * 1 - x. Every other column is fixed at the bound that makes its term smallest, which relaxes
     * the row into a knapsack with capacity cap.
     */
    private void tryCoverOnRow(int[] cols, double[] vals, double rowSign,
            double rhs, double[] xLp, double[] nodeLb,
            double[] nodeUb, double minEfficacy, List<Cut> out) {
        int len = cols.length;
        double cap = rhs;
        int binCount = 0;
        int[] bCols = new int[len];
        double[] bWeights = new double[len];
        boolean[] bComp = new boolean[len];
        double[] bValLp = new double[len];

        for (int k = 0; k < len; k++) {
            int j = cols[k];
            double a = rowSign * vals[k];
            // A binary takes part only while unfixed at this node: bounds inside [0, 1] and ub -
            // lb above 0.5.
            if (model.varType[j] == MipModel.VAR_BINARY
                    && nodeLb[j] >= -1e-9 && nodeUb[j] <= 1.0 + 1e-9
                    && (nodeUb[j] - nodeLb[j]) > 0.5) {
                if (a > 1e-9) {
                    bCols[binCount] = j;
                    bWeights[binCount] = a;
                    bComp[binCount] = false;
                    bValLp[binCount] = xLp[j];
                    binCount++;
                } else if (a < -1e-9) {
                    bCols[binCount] = j;
                    bWeights[binCount] = -a;
                    bComp[binCount] = true;
                    bValLp[binCount] = 1.0 - xLp[j];
                    // Substituting x = 1 - x̄ turns a·x into a - a·x̄, so the weight becomes -a
                    // and cap grows by -a.
                    cap -= a;
                    binCount++;
                }
            } else {
                // Positive terms are fixed at lb and negative ones at ub, the smallest value each
                // term can take; if that bound is infinite no knapsack can be formed and the row
                // is dropped.
                if (a > 0) {
                    if (Double.isInfinite(nodeLb[j]))
                        return;
                    cap -= a * nodeLb[j];
                } else if (a < 0) {
                    if (Double.isInfinite(nodeUb[j]))
                        return;
                    cap -= a * nodeUb[j];
                }
            }
        }
        // At least three free binaries and a positive capacity are required.
        if (binCount < 3 || cap <= 1e-9)
            return;

        Integer[] order = new Integer[binCount];
        for (int k = 0; k < binCount; k++)
            order[k] = k;
        // Sorting by (1 - x*)/w ascending puts heavy items near 1 in the LP first; x* = 0.9 with w
        // = 5 gives 0.02, x* = 0.5 with w = 2 gives 0.25.
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer i1, Integer i2) {
                double s1 = (1.0 - bValLp[i1]) / bWeights[i1];
                double s2 = (1.0 - bValLp[i2]) / bWeights[i2];
                return Double.compare(s1, s2);
            }
        });

        boolean[] inCover = new boolean[binCount];
        double weightSum = 0.0, lpSum = 0.0;
        int coverSize = 0;
        // Items are added in that order until the weight first exceeds cap; if all of them fit, no
        // cover exists and the row yields nothing.
        for (int t = 0; t < binCount; t++) {
            int k = order[t];
            inCover[k] = true;
            weightSum += bWeights[k];
            lpSum += bValLp[k];
            coverSize++;
            if (weightSum > cap + 1e-9)
                break;
        }
        if (weightSum <= cap + 1e-9)
            return;

        // Rende la cover minimale.
        for (int t = binCount - 1; t >= 0; t--) {
            int k = order[t];
            // Scanning from the end of the order, any cover item whose removal still leaves weight
            // above cap is removed, so every remaining item is needed to exceed cap.
            if (inCover[k] && (weightSum - bWeights[k]) > cap + 1e-9) {
                inCover[k] = false;
                weightSum -= bWeights[k];
                lpSum -= bValLp[k];
                coverSize--;
            }
        }
        // The cover inequality sum over C of x <= |C| - 1 is pursued only if the LP point violates
        // it by more than 1e-4.
        if (coverSize < 2 || lpSum <= coverSize - 1 + 1e-4)
            return;

        // Lifting sequenziale delle variabili fuori dalla cover.
        int[] liftedCoeff = new int[binCount];
        // Cover items get coefficient 1; all other items start at 0 and may be raised by lifting.
        for (int k = 0; k < binCount; k++)
            if (inCover[k])
                liftedCoeff[k] = 1;
        int maxVal = coverSize - 1;
        // Lifting uses a table sized |C| and is skipped when |C| - 1 exceeds 60, which leaves the
        // plain cover.
        if (maxVal <= 60) {
            // minW[v] is the least total weight that makes the cut's left side reach v with the
            // items processed so far; infinity marks an unreachable value.
            final double[] minW = new double[maxVal + 1];
            Arrays.fill(minW, Double.POSITIVE_INFINITY);
            minW[0] = 0.0;
            for (int k = 0; k < binCount; k++) {
                if (!inCover[k])
                    continue;
                double wk = bWeights[k];
                // Running v downward makes this a 0/1 knapsack update, so each item is counted at
                // most once.
                for (int v = maxVal; v >= 1; v--)
                    if (minW[v - 1] + wk < minW[v])
                        minW[v] = minW[v - 1] + wk;
            }
            for (int t = 0; t < binCount; t++) {
                int k = order[t];
                if (inCover[k])
                    continue;
                double wk = bWeights[k];
                // An item heavier than cap on its own is skipped and keeps coefficient 0.
                if (wk > cap + 1e-9)
                    continue;
                int bestV = 0;
                double limit = cap - wk + 1e-9;
                // bestV is the largest value the other items can still reach when this item is 1,
                // within the remaining capacity cap - wk, and the item may take the rest, maxVal -
                // bestV. Example: cover weights 4, 4, 4 with cap 10 give maxVal = 2 and minW = [0,
                // 4, 8]; an item of weight 6 has limit 4, so bestV = 1 and coefficient 1; weight 9
                // has limit 1, so bestV = 0 and coefficient 2.
                for (int v = maxVal; v >= 0; v--) {
                    if (minW[v] <= limit) {
                        bestV = v;
                        break;
                    }
                }
                int ak = maxVal - bestV;
                if (ak > 0) {
                    liftedCoeff[k] = ak;
                    // The lifted item joins the table with value ak and weight wk, so later items
                    // are lifted against it too; the processing order therefore affects the
                    // coefficients.
                    for (int v = maxVal; v >= ak; v--)
                        if (minW[v - ak] + wk < minW[v])
                            minW[v] = minW[v - ak] + wk;
                }
            }
        }

        int nzCount = 0;
        // The right side is |C| - 1; a complemented item c·(1 - x) moves c to the right side and
        // puts -c on x.
        double cutRhs = maxVal;
        for (int k = 0; k < binCount; k++) {
            int coeff = liftedCoeff[k];
            if (coeff == 0)
                continue;
            int j = bCols[k];
            double c = bComp[k] ? -coeff : coeff;
            if (bComp[k])
                cutRhs -= coeff;
            if (!inNz[j]) {
                inNz[j] = true;
                nzIdx[nzCount++] = j;
                denseCut[j] = c;
            } else
                denseCut[j] += c;
        }
        Cut cut = buildValidatedCut(nzCount, cutRhs, Cut.CutType.COVER, xLp, minEfficacy);
        clearDense(nzCount);
        if (cut != null)
            out.add(cut);
    }


    /**
     * Clique cut da grafo di conflitto, separato via greedy seed-expansion.
     *
     * I letterali delle binarie frazionarie (2*j diretto, 2*j+1 complementato)
     * sono ordinati per valore LP decrescente (cfr. litVal). Dai primi 20 si
     * semina una clique che cresce aggiungendo i vicini in conflitto con tutta
     * la clique. Se la somma dei valori supera 1.0001 si emette il taglio.
     */
    private void generateCliqueCuts(double[] xLp, double[] nodeLb,
            double[] nodeUb, double minEfficacy, List<Cut> out) {
        // Only binaries unfixed at this node and more than 1e-4 away from 0 and 1 are considered,
        // and both literals of each are listed.
        final int n = model.numVars;
        List<Integer> fracLits = new ArrayList<Integer>();
        for (int j = 0; j < n; j++) {
            if (model.varType[j] != MipModel.VAR_BINARY)
                continue;
            if (nodeUb[j] - nodeLb[j] < 0.5)
                continue;
            double x = xLp[j];
            if (x <= 1e-4 || x >= 1.0 - 1e-4)
                continue;
            fracLits.add(2 * j);
            fracLits.add(2 * j + 1);
        }
        // Fewer than two literals means no fractional binary, so there is nothing to seed.
        if (fracLits.size() < 2)
            return;

        Collections.sort(fracLits, new Comparator<Integer>() {
            @Override
            public int compare(Integer l1, Integer l2) {
                double v1 = CutManager.litVal(l1, xLp);
                double v2 = CutManager.litVal(l2, xLp);
                return Double.compare(v2, v1);
            }
        });

        // Only the 20 highest-valued literals serve as seeds; different seeds can grow the same
        // clique and so produce repeated candidates.
        final int tries = Math.min(20, fracLits.size());
        for (int s = 0; s < tries; s++) {
            int seed = fracLits.get(s);
            List<Integer> clique = new ArrayList<Integer>();
            clique.add(seed);
            double sum = litVal(seed, xLp);

            int[] nb = conflictGraph.getNeighbors(seed);
            Integer[] nbObj = new Integer[nb.length];
            for (int k = 0; k < nb.length; k++)
                nbObj[k] = nb[k];
            Arrays.sort(nbObj, new Comparator<Integer>() {
                @Override
                public int compare(Integer l1, Integer l2) {
                    double v1 = CutManager.litVal(l1, xLp);
                    double v2 = CutManager.litVal(l2, xLp);
                    return Double.compare(v2, v1);
                }
            });
            for (int k = 0; k < nbObj.length; k++) {
                int cand = nbObj[k];
                int var = cand >> 1;
                // Neighbours can be literals of any variable, so fixed variables and literals
                // whose LP value is at most 1e-6 are skipped here even though seeds were filtered.
                if (nodeUb[var] - nodeLb[var] < 0.5)
                    continue;
                if (litVal(cand, xLp) <= 1e-6)
                    continue;
                // A candidate joins only if it conflicts with every literal already chosen, so the
                // set stays pairwise conflicting; candidates are tried by descending LP value.
                boolean allConflict = true;
                for (int c = 0; c < clique.size(); c++) {
                    if (!conflictGraph.areConflicting(cand, clique.get(c))) {
                        allConflict = false;
                        break;
                    }
                }
                if (allConflict) {
                    clique.add(cand);
                    sum += litVal(cand, xLp);
                }
            }
            // The clique inequality allows at most one literal at 1, so a sum above 1.0001 means
            // the LP point violates it.
            if (clique.size() < 2 || sum <= 1.0001)
                continue;

            int nzCount = 0;
            double cutRhs = 1.0;
            for (int c = 0; c < clique.size(); c++) {
                int lit = clique.get(c);
                int var = lit >> 1;
                boolean comp = (lit & 1) == 1;
                // A complemented literal 1 - x_j contributes -1 on x_j and moves 1 to the right
                // side; literals x1 and 1 - x2 give the cut x1 - x2 <= 0.
                double coeff = comp ? -1.0 : 1.0;
                if (comp)
                    cutRhs -= 1.0;
                if (!inNz[var]) {
                    inNz[var] = true;
                    nzIdx[nzCount++] = var;
                    denseCut[var] = coeff;
                } else
                    denseCut[var] += coeff;
            }
            Cut cut = buildValidatedCut(nzCount, cutRhs, Cut.CutType.CLIQUE, xLp, minEfficacy);
            clearDense(nzCount);
            if (cut != null)
                out.add(cut);
        }
    }

    /**
     * Even literals read x_var and odd literals 1 - x_var.
     */
    private static double litVal(int lit, double[] xLp) {
        int var = lit >> 1;
        return (lit & 1) == 0 ? xLp[var] : (1.0 - xLp[var]);
    }

    // ===================================================================
    // FLOW COVER CUT DA VUB MAP (Variable Upper Bound)
    // ===================================================================

    /**
     * Flow cover cut da coppie (x_j, z_j) in vubMap, con x_j <= coeff_j * z_j.
     *
     * Sulle righe con almeno due variabili di flusso si costruisce una cover
     * C (ordinata per z_j decrescente nell'LP) la cui capacita' supera il rhs
     * di un eccesso lambda; il taglio e'
     *
     *   sum_{j in C} (a_j x_j - max(0, M_j - lambda) z_j) + sum_{neg} a_j x_j
     *       <= rhs - sum_{j in C} max(0, M_j - lambda)
     *
     * con M_j = a_j * coeff_j.
     */
    private void generateFlowCoverCuts(double[] xLp, double[] nodeLb,
            double[] nodeUb, double minEfficacy, List<Cut> out) {
        // Each row with 3 to 150 entries is tried on both sides, each turned into a <= row first.
        for (int i = 0; i < model.numRows; i++) {
            int[] cols = model.rowColIdx[i];
            double[] vals = model.rowVal[i];
            if (cols.length < 3 || cols.length > 150)
                continue;
            if (!Double.isInfinite(model.rowRhs[i]))
                tryFlowCoverOnRow(cols, vals, 1.0, model.rowRhs[i],
                        xLp, nodeLb, nodeUb, minEfficacy, out);
            if (!Double.isInfinite(model.rowLhs[i]))
                tryFlowCoverOnRow(cols, vals, -1.0, -model.rowLhs[i],
                        xLp, nodeLb, nodeUb, minEfficacy, out);
        }
    }

    /**
     * Builds at most one flow cover from a row read as sum rowSign·a_j x_j <= rhs, using the
     * formula described above with adjRhs, the right side after the non-flow columns are fixed, in
     * place of rhs.
     */
    private void tryFlowCoverOnRow(int[] cols, double[] vals, double rowSign,
            double rhs, double[] xLp, double[] nodeLb,
            double[] nodeUb, double minEfficacy, List<Cut> out) {
        int len = cols.length;

        // Le colonne con VUB e coefficiente positivo sono candidate alla cover;
        // le altre vengono portate a bound nel rhs oppure mantenute (negative con lb >= 0).
        List<Integer> flowIdx = new ArrayList<Integer>();
        List<Integer> negKeepIdx = new ArrayList<Integer>();
        double adjRhs = rhs;

        for (int k = 0; k < len; k++) {
            int j = cols[k];
            double a = rowSign * vals[k];
            Presolver.VubInfo vub = vubMap.get(j);
            // A flow column needs a positive coefficient, a VUB entry, lb >= 0, and a partner
            // binary bounded within [0, 1].
            if (a > 1e-9 && vub != null && nodeLb[j] >= -1e-9 && nodeLb[vub.binVar] >= -1e-9
                    && nodeUb[vub.binVar] <= 1.0 + 1e-9) {
                flowIdx.add(k);
            } else {
                // Any other positive term is fixed at its lb; an infinite lb drops the row.
                if (a > 0) {
                    if (Double.isInfinite(nodeLb[j]))
                        return;
                    adjRhs -= a * nodeLb[j];
                } else if (a < 0) {
                    // Negative terms with lb >= 0 stay in the cut with their coefficient;
                    // otherwise they are fixed at a finite ub, or at vub.coeff when the partner's
                    // ub is at most 1, and failing all three the row is dropped.
                    if (nodeLb[j] >= -1e-9)
                        negKeepIdx.add(k);
                    else if (!Double.isInfinite(nodeUb[j]))
                        adjRhs -= a * nodeUb[j];
                    else if (vub != null && nodeUb[vub.binVar] <= 1.0 + 1e-9)
                        adjRhs -= a * vub.coeff;
                    else
                        return;
                }
            }
        }
        // At least two flow columns and a positive adjusted right side are required.
        if (flowIdx.size() < 2 || adjRhs <= 1e-9)
            return;

        // Ordina per z_j discendente nell'LP.
        Collections.sort(flowIdx, new Comparator<Integer>() {
            @Override
            public int compare(Integer k1, Integer k2) {
                int z1 = vubMap.get(cols[k1]).binVar;
                int z2 = vubMap.get(cols[k2]).binVar;
                return Double.compare(xLp[z2], xLp[z1]);
            }
        });

        // Cover: si aggiungono flussi finche' la capacita' supera adjRhs.
        List<Integer> cover = new ArrayList<Integer>();
        double mSum = 0.0;
        // Flows enter in order of their binary's LP value, highest first, until the capacity sum M
        // exceeds adjRhs by more than 1e-6.
        for (int t = 0; t < flowIdx.size(); t++) {
            int k = flowIdx.get(t);
            int j = cols[k];
            double a = rowSign * vals[k];
            double mj = a * vubMap.get(j).coeff;
            cover.add(k);
            mSum += mj;
            if (mSum > adjRhs + 1e-6)
                break;
        }
        // lambda is the cover's excess over adjRhs; if every flow fits, lambda is not positive and
        // no cut results. Example: adjRhs = 10 and M = 6, 7 give lambda = 3, z coefficients 3 and
        // 4, and right side 10 - 3 - 4 = 3.
        double lambda = mSum - adjRhs;
        if (lambda <= 1e-6)
            return;

        int nzCount = 0;
        double cutRhs = adjRhs;

        // COVER: a_j x_j - max(0, M_j - lambda) z_j, rhs ridotto di conseguenza.
        for (int t = 0; t < cover.size(); t++) {
            int k = cover.get(t);
            int j = cols[k];
            double a = rowSign * vals[k];
            Presolver.VubInfo vub = vubMap.get(j);
            double mj = a * vub.coeff;
            // A flow with M_j at most lambda gets no z term and keeps only its x term.
            double coeffZ = Math.max(0.0, mj - lambda);
            if (!inNz[j]) {
                inNz[j] = true;
                nzIdx[nzCount++] = j;
                denseCut[j] = a;
            } else
                denseCut[j] += a;
            if (coeffZ > 1e-12) {
                int z = vub.binVar;
                if (!inNz[z]) {
                    inNz[z] = true;
                    nzIdx[nzCount++] = z;
                    denseCut[z] = -coeffZ;
                } else
                    denseCut[z] -= coeffZ;
                cutRhs -= coeffZ;
            }
        }

        // Termini negativi mantenuti: coefficiente invariato.
        for (int t = 0; t < negKeepIdx.size(); t++) {
            int k = negKeepIdx.get(t);
            int j = cols[k];
            double a = rowSign * vals[k];
            if (!inNz[j]) {
                inNz[j] = true;
                nzIdx[nzCount++] = j;
                denseCut[j] = a;
            } else
                denseCut[j] += a;
        }

        Cut cut = buildValidatedCut(nzCount, cutRhs, Cut.CutType.FLOW_COVER, xLp, minEfficacy);
        clearDense(nzCount);
        if (cut != null)
            out.add(cut);
    }

    // ===================================================================
    // VALIDAZIONE NORMALIZZATA, PARALLELISMO, SELEZIONE
    // ===================================================================

    private void clearDense(int nzCount) {
        // Resets exactly the columns listed in nzIdx, so it must get the same nzCount the cut was
        // built with; its cost follows the cut's support, not numVars.
        for (int k = 0; k < nzCount; k++) {
            int j = nzIdx[k];
            denseCut[j] = 0.0;
            inNz[j] = false;
        }
    }

    /**
     * Scarta coefficienti sotto 1e-12, verifica il dynamic range,
     * calcola l'efficacy NORMALIZZATA ((a·x* − rhs) / ||a||₂), e rilascia
     * il taglio gia' normalizzato (||a||₂ = 1, rhs_cut = cutRhs / ||a||₂).
     *
     * Normalizzare qui vale per tutti i tipi: il parallelismo e'
     * misurato a coseno, la selezione confronta solo tagli normalizzati.
     */
    private Cut buildValidatedCut(int nzCount, double cutRhs,
            Cut.CutType type, double[] xLp, double minEfficacy) {
        // Two passes over the same support: the first measures coefficient range, norm and
        // left-side value at xLp, and the second copies and scales survivors only after every test
        // has passed.
        int cleanLen = 0;
        double maxAbs = 0.0;
        double minAbs = Double.POSITIVE_INFINITY;
        double normSq = 0.0;
        double lhsVal = 0.0;

        for (int k = 0; k < nzCount; k++) {
            int j = nzIdx[k];
            double v = denseCut[j];
            if (Math.abs(v) > 1e-12) {
                double av = Math.abs(v);
                if (av > maxAbs)
                    maxAbs = av;
                if (av < minAbs)
                    minAbs = av;
                normSq += v * v;
                lhsVal += v * xLp[j];
                cleanLen++;
            }
        }
        // A cut with no coefficient above 1e-12 is dropped.
        if (cleanLen == 0 || normSq <= 1e-24)
            return null;

        // Controllo del dynamic range (10^6 per FLOW_COVER/MIR, 10^5 per gli altri).
        double maxRatio = (type == Cut.CutType.FLOW_COVER || type == Cut.CutType.MIR) ? 1e6 : 100000.0;
        // The range is largest over smallest absolute coefficient; coefficients 1e-5 and 2 give
        // 2e5, rejected for GMI, cover and clique but kept for MIR and flow cover.
        if (maxAbs / minAbs > maxRatio)
            return null;

        double norm = Math.sqrt(normSq);
        double invNorm = 1.0 / norm;
        // The right side is loosened by a relative 1e-10 before scaling, so the returned cut and
        // its violation are slightly weaker than computed. Example: a = (3, 4), rhs = 4, x* = (1,
        // 1) give lhs 7, norm 5, normRhs about 0.8 and violation about 0.6.
        double normRhs = (cutRhs + 1e-10 * (1.0 + Math.abs(cutRhs))) * invNorm;
        double violation = lhsVal * invNorm - normRhs;
        if (violation < minEfficacy)
            return null;

        int[] cols = new int[cleanLen];
        double[] vals = new double[cleanLen];
        int p = 0;
        for (int k = 0; k < nzCount; k++) {
            int j = nzIdx[k];
            double v = denseCut[j];
            if (Math.abs(v) > 1e-12) {
                cols[p] = j;
                vals[p] = v * invNorm;
                p++;
            }
        }
        // Columns end up ascending, which the merge in dotNormalizedCuts depends on.
        sortCutCols(cols, vals);
        return new Cut(cols, vals, normRhs, type, 1.0, violation);
    }

    /**
     * Insertion sort by column that moves each value with its column; columns within one cut are
     * distinct because the dense buffer merges repeats.
     */
    private static void sortCutCols(int[] cols, double[] vals) {
        for (int i = 1; i < cols.length; i++) {
            int kc = cols[i];
            double kv = vals[i];
            int j = i - 1;
            while (j >= 0 && cols[j] > kc) {
                cols[j + 1] = cols[j];
                vals[j + 1] = vals[j];
                j--;
            }
            cols[j + 1] = kc;
            vals[j + 1] = kv;
        }
    }

    /** Ordina per punteggio (scoreCut) e applica il filtro di parallelismo globale. */
    private List<Cut> selectAndFilter(List<Cut> candidates, int maxCuts, double minEfficacy) {
        // An empty input returns the immutable empty list, so the result must not be modified in
        // that case.
        if (candidates.isEmpty())
            return Collections.emptyList();

        // La soglia di efficacy resta gate; qui si scartano anche i tagli
        // troppo densi se non abbastanza violati.
        int maxAllowedDensity = Math.max(50, (int)(0.35 * model.numVars));
        // numVars = 100 gives density limits of 50 for non-GMI cuts and 30 for GMI cuts; numVars =
        // 400 gives 140 and 80, and the GMI limit always stays between 30 and 80.
        int maxGmiNnz = Math.min(80, Math.max(30, (int)(0.25 * model.numVars)));
        List<Cut> filtered = new ArrayList<Cut>();
        for (int i = 0; i < candidates.size(); i++) {
            Cut c = candidates.get(i);
            if (c.efficacy < minEfficacy)
                continue;
            if (c.type == Cut.CutType.GMI) {
                // GMI cuts with more than 120 entries are dropped whatever their violation.
                if (c.cols.length > 120) continue;
                // Gomory densi ammessi solo con violazione di almeno 0.25.
                if (c.cols.length > maxGmiNnz && c.efficacy < 0.25) continue; 
            } else {
                if (c.cols.length > maxAllowedDensity && c.efficacy < 0.05) continue; // Taglia i densi se non violati nettamente
            }
            filtered.add(c);
        }

        // The objective norm is computed once so that scoreCut can turn its dot product into a
        // cosine.
        double objNorm = 0.0;
        for (int j = 0; j < model.numVars; j++)
            objNorm += model.obj[j] * model.obj[j];
        objNorm = Math.sqrt(objNorm);
        final double fObjNorm = objNorm;

        // Sorted by descending score.
        Collections.sort(filtered, new Comparator<Cut>() {
            @Override
            public int compare(Cut a, Cut b) {
                return Double.compare(scoreCut(b, fObjNorm), scoreCut(a, fObjNorm));
            }
        });

        List<Cut> accepted = new ArrayList<Cut>();
        // Greedy in score order: a cut is compared only with cuts already accepted, so it can lose
        // only to a higher- or equal-scoring one, and at most maxCuts are kept.
        for (int i = 0; i < filtered.size() && accepted.size() < maxCuts; i++) {
            Cut c = filtered.get(i);
            boolean tooParallel = false;
            for (int k = 0; k < accepted.size(); k++) {
                // Both cuts have unit norm, so their dot product is the cosine; the absolute value
                // treats opposite directions as parallel too.
                double cos = Math.abs(dotNormalizedCuts(c, accepted.get(k)));
                if (cos > config.maxCutParallelism) {
                    tooParallel = true;
                    break;
                }
            }
            if (!tooParallel)
                accepted.add(c);
        }
        return accepted;
    }

    /**
     * Score = efficacy + 0.10 times the cut's |cosine| with the objective + 0.05 times the
     * fraction of its columns that are integer. Cut values have unit norm, so dividing the dot
     * product by objNorm gives the cosine. Example: efficacy 0.2, cosine 0.5 and 3 of 4 integer
     * columns give 0.2 + 0.05 + 0.0375 = 0.2875.
     */
    private double scoreCut(Cut c, double objNorm) {
        double objPar = 0.0;
        int intCnt = 0;
        // With a zero objective the cosine term stays 0 and only integer support adds to efficacy.
        if (objNorm > 1e-12) {
            double dot = 0.0;
            for (int k = 0; k < c.cols.length; k++) {
                int j = c.cols[k];
                dot += c.vals[k] * model.obj[j];
                if (model.varType[j] != MipModel.VAR_CONTINUOUS)
                    intCnt++;
            }
            objPar = Math.abs(dot) / objNorm;
        } else {
            for (int k = 0; k < c.cols.length; k++)
                if (model.varType[c.cols[k]] != 0)
                    intCnt++;
        }
        double intSupport = (double) intCnt / Math.max(1, c.cols.length);
        return c.efficacy + 0.10 * objPar + 0.05 * intSupport;
    }

    /** Prodotto scalare di due tagli gia' normalizzati (merge di indici ordinati). */
    private static double dotNormalizedCuts(Cut a, Cut b) {
        // Merge over both sorted column lists: only shared columns contribute, in time linear in
        // the two lengths.
        int i = 0, j = 0;
        double dot = 0.0;
        while (i < a.cols.length && j < b.cols.length) {
            int ca = a.cols[i], cb = b.cols[j];
            if (ca == cb) {
                dot += a.vals[i] * b.vals[j];
                i++;
                j++;
            } else if (ca < cb) {
                i++;
            } else {
                j++;
            }
        }
        return dot;
    }
}
