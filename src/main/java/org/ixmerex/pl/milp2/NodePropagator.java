/*
 * Tightens variable bounds at a branch-and-bound node in place and records each change as a new
 * SearchNode.BoundDelta linked onto the chain the caller passes in. propagate seeds a row queue
 * with the rows incident to the given variables. It then pops at most 64 rows and derives implied
 * bounds from each row's minimum and maximum activity. Every changed bound re-enqueues that
 * variable's rows, and a varType 2 variable that becomes fixed pushes implied fixings along the
 * conflict graph. applyReducedCostFixing uses the LP gap to shrink integer ranges and writes the
 * touched variables into the shared seed buffer, so that buffer can be handed straight to
 * propagate. The queue, stamp array and seed buffer are unsynchronized instance state reused
 * across calls.
 */
package org.ixmerex.pl.milp2;

import java.util.Arrays;

/**
 * Motore di propagazione dei bound (domain propagation) per il branch-and-bound
 * MILP. Applica due regole di tightening:
 *
 * <ol>
 *   <li><b>Propagazione di riga (activity/bound propagation)</b> per ogni vincolo
 *       {@code lhs <= aᵀx <= rhs}: dai limiti di attività minima/massima della riga
 *       deduce bound impliciti sulle variabili oppure l'infeasibility del nodo.
 *   <li><b>Fissaggio via costi ridotti (reduced cost fixing)</b>: dato il valore
 *       dell'LP e un cutoff (incumbent), ogni variabile intera il cui costo ridotto
 *       è sufficientemente grande non può allontanarsi oltre una certa distanza dal
 *       bound corrente in una soluzione che migliori l'incumbent; il bound opposto
 *       viene ristretto di conseguenza.
 * </ol>
 *
 * <p>Le variabili semi-continue sono escluse dalle deduzioni.
 *
 * <p><b>Conflict propagation su grafo di clique.</b> Se è disponibile un
 * {@link Presolver.ConflictGraph} non vuoto, ogni volta che una variabile con
 * {@code varType == 2} risulta fissata a 0 o a 1 si propaga sui letterali vicini
 * nel grafo dei conflitti (letterale {@code 2*j} per {@code x_j = 1},
 * {@code 2*j+1} per {@code x_j = 0}):
 * <ul>
 *   <li>vicino pari ({@code 2*k}) → {@code x_k = 0} (upper bound 0); se {@code k}
 *       ha già {@code lb > 0} il nodo è infeasible.
 *   <li>vicino dispari ({@code 2*k+1}) → {@code x_k = 1} (lower bound 1); se
 *       {@code k} ha già {@code ub < 1} il nodo è infeasible.
 * </ul>
 * Ogni tightening aggiunge un {@link SearchNode.BoundDelta} a {@code resultBounds}
 * e riaccoda le righe incidenti alla variabile modificata.
 *
 * <p>Caratteristiche di performance:
 * <ul>
 *   <li><b>Coda di lavoro riusata</b>: array {@code rowQueue} di capacità
 *       {@code max(16, numRows)}, allocato una volta per istanza; le righe già in
 *       coda nella generazione corrente vengono filtrate via {@link #rowStamp}/{@link #stamp}.
 *   <li><b>Token painting</b>: {@code rowStamp[]} con {@code ++stamp}; l'array viene
 *       azzerato solo quando lo stamp raggiunge {@code Integer.MAX_VALUE}.
 *   <li><b>Righe incidenti via {@link #colRows}</b>: la lista di righe incidenti a una
 *       colonna {@code j} viene letta dall'indice precalcolato {@code colRows[j]}.
 * </ul>
 */
public final class NodePropagator {
    /** Numero massimo di righe estratte dalla coda in una singola chiamata a
     *  {@link #propagate}. */
    private static final int MAX_ROW_POPS = 64;

    private final MipModel model;
    /**
     * colRows[j] lists the rows in which column j appears; every enqueue reads it, so it must
     * match model.rowColIdx.
     */
    private final int[][] colRows;
    /**
     * May be null or empty, in which case propagateConflicts returns at once and only row
     * propagation runs.
     */
    private final Presolver.ConflictGraph conflictGraph;

    /** Coda delle righe da rielaborare. L'array viene riusato su tutta la durata
     *  del propagatore; gli inserimenti oltre la capacità vengono scartati. */
    private final int[] rowQueue;
    /** Token "painting" temporaneo: una riga è in coda iff {@code rowStamp[r] == stamp}. */
    private final int[] rowStamp;
    /** Lo stamp corrente; riportato a 1 quando raggiunge {@code Integer.MAX_VALUE}. */
    private int stamp;
    /** Catena di BoundDelta risultante dall'ultima propagazione o dall'ultimo
     *  fissaggio via costi ridotti. */
    private SearchNode.BoundDelta resultBounds;
    /** Buffer delle variabili seed, usato da {@link #propagateSingle} e per
     *  restituire le variabili fissate da {@link #applyReducedCostFixing}. */
    private final int[] seedBuf;

    public NodePropagator(MipModel model, int[][] colRows, Presolver.ConflictGraph conflictGraph) {
        this.model    = model;
        this.colRows  = colRows;
        this.conflictGraph        = conflictGraph;
        // A row keeps its stamp after it is popped, so it enters the queue at most once per
        // propagate call; numRows slots are therefore enough, and the floor of 16 covers tiny
        // models.
        this.rowQueue = new int[Math.max(16, model.numRows)];
        this.rowStamp = new int[Math.max(1, model.numRows)];
        // Sized to numVars because applyReducedCostFixing writes at most one entry per variable.
        this.seedBuf  = new int[Math.max(16, model.numVars)];
        // Starting at 0 makes the first call use stamp 1, which cannot match the zero-filled
        // rowStamp.
        this.stamp    = 0;
    }

    /** @return i BoundDeltas risultanti dopo l'ultima chiamata a {@link #propagate},
     *  {@link #propagateSingle} o {@link #applyReducedCostFixing}. */
    public SearchNode.BoundDelta getResultBounds() { return resultBounds; }

    /** Buffer pre-allocato di variabili di seed, dimensionato {@code max(16, numVars)}.
     *  Il chiamante può riempirne i primi {@code n} slot e chiamare {@link #propagate}. */
    public int[] getSeedBuffer() { return seedBuf; }

    /** Propagazione a partire da una sola variabile seed, senza allocare un int[].
     *  Un indice fuori intervallo non propaga nulla.
     *
     *  @return {@code false} se la propagazione conclude che il nodo è infeasible. */
    public boolean propagateSingle(int varIdx, double[] lb, double[] ub,
                                   SearchNode.BoundDelta baseBounds) {
        // An invalid index leaves the base chain unchanged and reports the node as feasible.
        if (varIdx < 0 || varIdx >= model.numVars) {
            this.resultBounds = baseBounds;
            return true;
        }
        // Overwrites slot 0 of the shared buffer, so seeds left there by applyReducedCostFixing
        // are replaced.
        seedBuf[0] = varIdx;
        return propagate(seedBuf, 1, lb, ub, baseBounds);
    }

    /** Propaga dalle variabili seed {@code seedVars[0..seedCount-1]}, elaborando al
     *  più {@link #MAX_ROW_POPS} righe. I bound {@code lb}/{@code ub} sono modificati
     *  sul posto.
     *
     *  @param seedVars array di indici di variabile le cui righe vanno accodate (no-copy);
     *  @param seedCount numero di seed validi in {@code seedVars};
     *  @param baseBounds catena di bound da cui partire;
     *  @return true se non è stata rilevata infeasibility; false se un seed ha
     *          {@code lb > ub} o un tightening ha reso la regione vuota.
     *          {@link #resultBounds} contiene la catena di {@code BoundDelta}
     *          prodotta dalla propagazione. */
    public boolean propagate(int[] seedVars, int seedCount,
                             double[] lb, double[] ub,
                             SearchNode.BoundDelta baseBounds) {
        // Set before any early return, so on a false result lb, ub and resultBounds still hold the
        // tightenings made before the failure. A caller that has just run applyReducedCostFixing
        // must pass getResultBounds() here to keep that chain.
        this.resultBounds = baseBounds;
        if (seedCount <= 0) return true;

        // Token painting: nuova generazione; all'overflow si azzera rowStamp
        int curStamp = ++stamp;
        // Clearing every stamp before restarting at 1 stops stale stamps from an older call from
        // matching the new generation.
        if (curStamp == Integer.MAX_VALUE) {
            Arrays.fill(rowStamp, 0);
            curStamp = 1; stamp = 1;
        }

        // Head and tail restart at 0 on each call; the head only advances, so popped slots are
        // never reused.
        int qHead = 0, qTail = 0;
        final int qCap = rowQueue.length;

        // Seeding: per ogni variabile seed verifica la coerenza dei bound, poi accoda
        // le righe incidenti e propaga sul grafo dei conflitti.
        for (int s = 0; s < seedCount; s++) {
            final int j = seedVars[s];
            // Out-of-range seeds are skipped silently, while a seed whose bounds cross by more
            // than 1e-5 ends the call at once.
            if (j < 0 || j >= model.numVars) continue;
            if (lb[j] > ub[j] + 1e-5) return false;    // bound di seed infeasibile

            qTail = enqueueIncidentRows(j, curStamp, qTail, qCap);
            // Runs for the seed too, so a binary fixed by branching immediately fixes its
            // conflict-graph neighbours. A result of -1 means infeasible.
            qTail = propagateConflicts(j, lb, ub, curStamp, qTail, qCap);
            if (qTail < 0) return false;                 // propagateConflicts segnala infeasibility
        }

        // After 64 pops the loop ends and returns true even with rows still queued; those rows are
        // not examined in this call.
        int popped = 0;
        while (qHead < qTail && popped < MAX_ROW_POPS) {
            final int r = rowQueue[qHead++]; popped++;

            final int[]    cols   = model.rowColIdx[r];
            final double[] vals   = model.rowVal[r];
            final int      len    = cols.length;
            final double   lhs    = model.rowLhs[r];  // -inf se assente
            final double   rhs    = model.rowRhs[r];  // +inf se assente

            // ---- Propagazione dal lato rhs (attività minima) ----
            // minAct = SUM_j min(a*lb, a*ub); i termini illimitati sono contati in 'minInf'.
            // Se minInf==0     → minAct esatto; controllo di infeasibility contro rhs e bound su ogni variabile.
            // Se minInf==1     → bound solo sulla variabile del termine illimitato.
            // Se minInf>=2     → nessuna propagazione possibile da questa riga.
            if (!Double.isInfinite(rhs)) {
                // Terms with a zero coefficient add nothing and are not counted. minInfPos keeps
                // the last unbounded term and matters only when exactly one exists.
                double minAct = 0.0; int minInf = 0; int minInfPos = -1;
                for (int k = 0; k < len; k++) {
                    final int j = cols[k]; final double a = vals[k];
                    if (a > 0.0) {
                        final double lj = lb[j];
                        // Counting the infinite contributions instead of adding them keeps minAct
                        // finite, so the one-term residual below can still be formed.
                        if (Double.isInfinite(lj)) { minInf++; minInfPos = k; }
                        else minAct += a*lj;
                    } else if (a < 0.0) {
                        final double uj = ub[j];
                        if (Double.isInfinite(uj)) { minInf++; minInfPos = k; }
                        else minAct += a*uj;
                    }
                }
                // Infeasibility: il minimo possibile della riga supera rhs oltre tolleranza.
                if (minInf == 0) {
                    // The tolerance grows with the magnitudes: with rhs 1000 and minAct 1000.005
                    // it is about 0.02, so the row is not declared infeasible.
                    final double tol = 1e-5 * (1.0 + Math.abs(rhs) + Math.abs(minAct));
                    if (minAct > rhs + tol) return false;
                }
                // Example: x + 2y <= 4 with integer x, y in [0,3] gives minAct 0. For x, impUb =
                // floor(4 + 1e-6) = 4, which is not below 3. For y, impUb = floor(2 + 1e-6) = 2,
                // so ub[y] drops to 2.
                if (minInf <= 1) {
                    for (int k = 0; k < len; k++) {
                        // With exactly one unbounded term, every other residual contains minus
                        // infinity, so only that term's variable can receive a bound. minAct
                        // already excludes it, which is why restMin equals minAct there.
                        if (minInf == 1 && k != minInfPos) continue;
                        final int j = cols[k];
                        // Semicontinuous columns still contribute to the activity sums but never
                        // receive a derived bound.
                        if (model.isSemicont[j]) continue;
                        final double a = vals[k];
                        // Coefficients below 1e-9 in magnitude are skipped here because dividing
                        // by them would give huge, meaningless bounds.
                        if (Math.abs(a) < 1e-9) continue;
                        // residuo escludendo la colonna k
                        final double restMin = (minInf == 0)
                                ? (minAct - (a > 0.0 ? a*lb[j] : a*ub[j]))
                                : minAct;
                        // a*x[j] <= rhs - restMin
                        if (a > 0.0) {
                            // a > 0 => upper bound implicito (floor per le intere)
                            final double eps = 1e-7 * (1.0 + Math.abs(rhs) + Math.abs(restMin));
                            // A nonzero varType is treated as integral. The +1e-6 before floor
                            // keeps a quotient such as 1.9999999 at 2, and for continuous columns
                            // eps slightly loosens the bound.
                            final double impUb = (model.varType[j] != MipModel.VAR_CONTINUOUS) ? Math.floor((rhs - restMin) / a + 1e-6)
                                                                         : (rhs - restMin + eps) / a;
                            // An implied upper bound under lb beyond a relative tolerance leaves
                            // the domain empty.
                            if (impUb < lb[j] - 1e-5*(1.0+Math.abs(lb[j]))) return false;
                            if (isSignificantUbTighten(j, impUb, ub[j])) {
                                // impUb can sit just under lb within the tolerance, so taking the
                                // max keeps lb <= ub.
                                final double newUb = Math.max(lb[j], impUb);
                                ub[j] = newUb;
                                resultBounds = new SearchNode.BoundDelta(resultBounds, j, lb[j], newUb);
                                // The column's rows are queued only if they have not already been
                                // queued in this call; a row already popped is not processed
                                // again.
                                qTail = enqueueIncidentRows(j, curStamp, qTail, qCap);
                                qTail = propagateConflicts(j, lb, ub, curStamp, qTail, qCap);
                                if (qTail < 0) return false;
                            }
                        } else {
                            // a < 0 => lower bound implicito (ceil per le intere)
                            final double eps = 1e-7 * (1.0 + Math.abs(rhs) + Math.abs(restMin));
                            // Dividing by a negative coefficient flips the inequality into a lower
                            // bound. The ceil with -1e-6 mirrors the floor case, and because a is
                            // negative, adding eps lowers, and so loosens, the continuous bound.
                            final double impLb = (model.varType[j] != MipModel.VAR_CONTINUOUS) ? Math.ceil((rhs - restMin) / a - 1e-6)
                                                                         : (rhs - restMin + eps) / a;
                            if (impLb > ub[j] + 1e-5*(1.0+Math.abs(ub[j]))) return false;
                            if (isSignificantLbTighten(j, impLb, lb[j])) {
                                final double newLb = Math.min(ub[j], impLb);
                                lb[j] = newLb;
                                resultBounds = new SearchNode.BoundDelta(resultBounds, j, newLb, ub[j]);
                                qTail = enqueueIncidentRows(j, curStamp, qTail, qCap);
                                qTail = propagateConflicts(j, lb, ub, curStamp, qTail, qCap);
                                if (qTail < 0) return false;
                            }
                        }
                    }
                }
            }

            // ---- Propagazione dal lato lhs (attività massima, simmetrica) ----
            // maxAct = Σ_j max(a·lb, a·ub). Se lhs illimitato, salta.
            if (!Double.isInfinite(lhs)) {
                // Mirrors the rhs pass with the roles of lb and ub swapped: it bounds the largest
                // activity and checks it against lhs.
                double maxAct = 0.0; int maxInf = 0; int maxInfPos = -1;
                for (int k = 0; k < len; k++) {
                    final int j = cols[k]; final double a = vals[k];
                    if (a > 0.0) { final double uj = ub[j]; if (Double.isInfinite(uj)) { maxInf++; maxInfPos = k;} else maxAct += a*uj; }
                    else if (a < 0.0) { final double lj = lb[j]; if (Double.isInfinite(lj)) { maxInf++; maxInfPos = k;} else maxAct += a*lj; }
                }
                if (maxInf == 0) {
                    // Infeasibility: il massimo possibile della riga è sotto lhs oltre tolleranza.
                    final double tol = 1e-5 * (1.0 + Math.abs(lhs) + Math.abs(maxAct));
                    // The row cannot reach lhs even with every variable at its most favourable
                    // bound.
                    if (maxAct < lhs - tol) return false;
                }
                if (maxInf <= 1) {
                    for (int k = 0; k < len; k++) {
                        if (maxInf == 1 && k != maxInfPos) continue;
                        final int j = cols[k]; final double a = vals[k];
                        if (model.isSemicont[j]) continue;
                        if (Math.abs(a) < 1e-9) continue;
                        // Removes column k's own maximal contribution; with one unbounded term
                        // maxAct already excludes it.
                        final double restMax = (maxInf == 0)
                                ? (maxAct - (a > 0.0 ? a*ub[j] : a*lb[j]))
                                : maxAct;
                        if (a > 0.0) {
                            // a > 0 => lower bound implicito (ceil per le intere)
                            final double eps = 1e-7 * (1.0 + Math.abs(lhs) + Math.abs(restMax));
                            // For a > 0, a*x >= lhs - restMax gives a lower bound. The -1e-6
                            // before ceil absorbs rounding, and subtracting eps loosens the
                            // continuous case.
                            final double impLb = (model.varType[j] != MipModel.VAR_CONTINUOUS) ? Math.ceil((lhs - restMax) / a - 1e-6)
                                                                         : (lhs - restMax - eps) / a;
                            if (impLb > ub[j] + 1e-5*(1.0+Math.abs(ub[j]))) return false;
                            if (isSignificantLbTighten(j, impLb, lb[j])) {
                                final double newLb = Math.min(ub[j], impLb);
                                lb[j] = newLb;
                                resultBounds = new SearchNode.BoundDelta(resultBounds, j, newLb, ub[j]);
                                qTail = enqueueIncidentRows(j, curStamp, qTail, qCap);
                                qTail = propagateConflicts(j, lb, ub, curStamp, qTail, qCap);
                                if (qTail < 0) return false;
                            }
                        } else {
                            // a < 0 => upper bound implicito (floor per le intere)
                            final double eps = 1e-7 * (1.0 + Math.abs(lhs) + Math.abs(restMax));
                            // For a < 0, the same inequality divided by a gives an upper bound,
                            // floored for integer columns.
                            final double impUb = (model.varType[j] != MipModel.VAR_CONTINUOUS) ? Math.floor((lhs - restMax) / a + 1e-6)
                                                                         : (lhs - restMax - eps) / a;
                            if (impUb < lb[j] - 1e-5*(1.0+Math.abs(lb[j]))) return false;
                            if (isSignificantUbTighten(j, impUb, ub[j])) {
                                final double newUb = Math.max(lb[j], impUb);
                                ub[j] = newUb;
                                resultBounds = new SearchNode.BoundDelta(resultBounds, j, lb[j], newUb);
                                qTail = enqueueIncidentRows(j, curStamp, qTail, qCap);
                                qTail = propagateConflicts(j, lb, ub, curStamp, qTail, qCap);
                                if (qTail < 0) return false;
                            }
                        }
                    }
                }
            }
        }
        // Reached both when the queue drains and when the pop limit stops the loop.
        return true;
    }

    /** Applica il fissaggio via costi ridotti sui bound correnti (modificati sul posto),
     *  costruendo una catena di {@link SearchNode.BoundDelta}s in {@link #resultBounds}.
     *  Le variabili il cui bound viene ristretto sono scritte nei primi slot del
     *  buffer restituito da {@link #getSeedBuffer()}.
     *
     *  <p>Se un costo ridotto ha segno incompatibile con lo stato della variabile
     *  (stato 1 con costo negativo o stato 2 con costo positivo) non si fissa nulla.
     *
     *  @param objVal       valore dell'LP del nodo.
     *  @param globalCutoff cutoff dell'incumbent attuale.
     *  @param reducedCosts costi ridotti per variabile.
     *  @param varStatus    stato per variabile del basis corrente (1 e 2 sono i due bound).
     *  @param lb           bound inferiori correnti (modificati sul posto).
     *  @param ub           bound superiori correnti (modificati sul posto).
     *  @param baseBounds   catena di bound da cui partire.
     *
     *  @return numero di bound ristretti (0 se i dati mancano o il gap non è utilizzabile). */
    public int applyReducedCostFixing(double objVal, double globalCutoff,
                                      double[] reducedCosts, byte[] varStatus,
                                      double[] lb, double[] ub,
                                      SearchNode.BoundDelta baseBounds) {
        this.resultBounds = baseBounds;
        // Missing data returns 0 with resultBounds reset to the base chain, so a caller can use
        // getResultBounds() unconditionally.
        if (reducedCosts == null || varStatus == null) return 0;
        if (!Double.isFinite(globalCutoff) || !Double.isFinite(objVal))     return 0;

        final double gap = globalCutoff - objVal;
        // A non-positive gap means the node LP is no better than the cutoff. A gap above 1e12 is
        // also rejected and fixes nothing.
        if (gap <= 0.0 || gap > 1e12) return 0;

        final int n = model.numVars;
        if (reducedCosts.length < n || varStatus.length < n) return 0;

        // Costi ridotti con segno sbagliato: basis non ottimo, nessun fissaggio.
        for (int j = 0; j < n; j++) {
            final byte st = varStatus[j];
            if (st == DualSimplexSolver.AT_LOWER && reducedCosts[j] < -1e-5) return 0;
            if (st == DualSimplexSolver.AT_UPPER && reducedCosts[j] >  1e-5) return 0;
        }

        // Widens the gap by a small margin relative to the cutoff, which makes every derived bound
        // slightly looser.
        final double safeGap = gap + 1e-6 * (1.0 + Math.abs(globalCutoff));

        int fixedCnt = 0;
        for (int j = 0; j < n; j++) {
            // Only integral, non-semicontinuous columns are fixed, since the new bounds are
            // rounded.
            if (model.varType[j] == MipModel.VAR_CONTINUOUS || model.isSemicont[j]) continue;
            final double lj = lb[j], uj = ub[j];
            if (uj - lj <= 1e-6) continue;  // già fissata

            final byte   st = varStatus[j];
            final double dj = reducedCosts[j];

            // Example: lb 0, ub 10, dj 2, gap 5 gives maxDelta of about 2.5. Since 2.5 < 9.5,
            // newUb = floor(2.5) = 2.
            if (st == DualSimplexSolver.AT_LOWER && dj > 1e-6 && !Double.isInfinite(lj)) {
                // variabile al lower bound: può salire al più di safeGap/dj
                final double maxDelta = safeGap / dj;
                // Requiring lj + maxDelta to sit more than 0.5 under uj makes the floor a real
                // reduction; an infinite uj is always tightened.
                if (Double.isInfinite(uj) || lj + maxDelta < uj - 0.5) {
                    final double newUb = Math.floor(lj + maxDelta);
                    if (newUb < uj - 1e-9 && newUb >= lj - 1e-9)  {
                        final double clampedUb = Math.max(lj, newUb);
                        ub[j] = clampedUb;
                        resultBounds = new SearchNode.BoundDelta(resultBounds, j, lj, clampedUb);
                        // At most one entry per variable is written, so seedBuf, sized to at least
                        // numVars, cannot overflow.
                        seedBuf[fixedCnt++] = j;
                    }
                }
            } else if (st == DualSimplexSolver.AT_UPPER && dj < -1e-6 && !Double.isInfinite(uj)) {
                // variabile all'upper bound: può scendere al più di safeGap/(-dj)
                final double maxDelta = safeGap / -dj;
                if (Double.isInfinite(lj) || uj - maxDelta > lj + 0.5) {
                    // Example: ub 10, dj -2, gap 5 gives maxDelta of about 2.5 and newLb =
                    // ceil(7.5) = 8.
                    final double newLb = Math.ceil(uj - maxDelta);
                    if (newLb > lj + 1e-9 && newLb <= uj + 1e-9) {
                        final double clampedLb = Math.min(uj, newLb);
                        lb[j] = clampedLb;
                        resultBounds = new SearchNode.BoundDelta(resultBounds, j, clampedLb, uj);
                        seedBuf[fixedCnt++] = j;
                    }
                }
            }
        }
        // The caller can pass getSeedBuffer() with this count to propagate so the fixings reach
        // the rows.
        return fixedCnt;
    }

    /** Soglia di miglioramento del bound: evita che tightening trascurabili riaccodino righe
     *  (per le intere serve un miglioramento di almeno 1). */
    private boolean isSignificantUbTighten(int j, double impUb, double curUb) {
        // An infinite current bound accepts any finite implied bound.
        if (Double.isInfinite(curUb)) return true;
        // Integer bounds are already floored, so an improvement must be a full unit: curUb 5
        // accepts impUb 4.
        if (model.varType[j] != MipModel.VAR_CONTINUOUS) return impUb <= curUb - 1.0 + 1e-9;
        // For continuous columns the threshold is relative; with curUb 1000 the implied bound must
        // be below 999.9.
        return impUb < curUb - Math.max(1e-5, 1e-4 * Math.abs(curUb));
    }

    /** Stessa logica di {@link #isSignificantUbTighten} per il lower bound. */
    private boolean isSignificantLbTighten(int j, double impLb, double curLb) {
        if (Double.isInfinite(curLb)) return true;
        // Mirror of the upper case: integer bounds must rise by a full unit, and continuous ones
        // by the larger of 1e-5 and 1e-4*|curLb|.
        if (model.varType[j] != MipModel.VAR_CONTINUOUS) return impLb >= curLb + 1.0 - 1e-9;
        return impLb > curLb + Math.max(1e-5, 1e-4 * Math.abs(curLb));
    }

    // ---- Helper enqueue/conflict (chiamate ad ogni tightening di bound) ----

    /** Accoda le righe {@code colRows[j][...]} non già presenti nella coda della
     *  generazione corrente (filtraggio tramite {@link #rowStamp}), nei limiti della
     *  capacità. Ritorna il nuovo {@code qTail}. */
    private int enqueueIncidentRows(int j, int curStamp, int qTail, int qCap) {
        final int[] rows = colRows[j];
        for (int k = 0; k < rows.length; k++) {
            final int r = rows[k];
            // When the queue is full, further rows are dropped silently instead of being queued.
            if (rowStamp[r] != curStamp && qTail < qCap) {
                rowStamp[r] = curStamp;
                rowQueue[qTail++] = r;
            }
        }
        return qTail;
    }

    /** Propaga il fissaggio della variabile {@code j} (con {@code varType == 2}) sui
     *  vicini secondo {@link #conflictGraph}. Ritorna il nuovo {@code qTail} (uguale
     *  all'input se nessun tightening) o {@code -1} se un vicino non può assumere il
     *  valore imposto. Per ogni vicino ristretto accoda le sue righe incidenti. */
    private int propagateConflicts(int j, double[] lb, double[] ub,
                                    int curStamp, int qTail, int qCap) {
        if (conflictGraph == null || conflictGraph.isEmpty()) return qTail;
        // Only varType 2 columns have literals in the conflict graph; any other type returns the
        // tail unchanged.
        if (model.varType[j] != MipModel.VAR_BINARY) return qTail;
        int fixedLit = -1;
        // Fixed at 1 when both bounds are within 1e-6 of 1 or above; the next test detects a fix
        // at 0. An unfixed variable has no literal.
        if (lb[j] >= 1.0 - 1e-6 && ub[j] >= 1.0 - 1e-6) fixedLit = 2*j;     // x_j = 1
        else if (ub[j] <= 1e-6 && lb[j] <= 1e-6)         fixedLit = 2*j + 1; // x_j = 0
        if (fixedLit < 0) return qTail;  // variabile non fissata

        final int[] neighbors = conflictGraph.getNeighbors(fixedLit);
        for (int k = 0; k < neighbors.length; k++) {
            final int nbLit = neighbors[k];
            // The literal's upper bits give the variable and its low bit gives the polarity: even
            // means x = 1 and odd means x = 0.
            final int nbVar = nbLit >>> 1;
            if (nbVar < 0 || nbVar >= model.numVars) continue;
            if (model.isSemicont[nbVar]) continue;
            if ((nbLit & 1) == 0) {
                // Letterale x_nbVar = 1 in conflitto: deve essere x_nbVar = 0 (ub 0).
                if (lb[nbVar] > 1e-5) return -1;   // lb > 0 -> nodo infeasible
                // A neighbour fixed here only has its rows queued. It is not expanded through the
                // conflict graph in this call unless a later row tightening touches it.
                if (ub[nbVar] > 1e-6) {
                    ub[nbVar] = 0.0;
                    resultBounds = new SearchNode.BoundDelta(resultBounds, nbVar, lb[nbVar], 0.0);
                    qTail = enqueueIncidentRows(nbVar, curStamp, qTail, qCap);
                }
            } else {
                // Letterale x_nbVar = 0 in conflitto: deve essere x_nbVar = 1 (lb 1).
                if (ub[nbVar] < 1.0 - 1e-5) return -1;   // ub < 1 -> nodo infeasible
                // Already at 1 within tolerance means nothing is recorded; otherwise lb becomes
                // exactly 1.
                if (lb[nbVar] < 1.0 - 1e-6) {
                    lb[nbVar] = 1.0;
                    resultBounds = new SearchNode.BoundDelta(resultBounds, nbVar, 1.0, ub[nbVar]);
                    qTail = enqueueIncidentRows(nbVar, curStamp, qTail, qCap);
                }
            }
        }
        return qTail;
    }
}
