/*
 * Bounded simplex over a MipModel's LP relaxation, minimising the internal objective (the sign of
 * the objective is flipped when the model maximises, as MipModel does). Every row r gets a slack
 * column n + r equal to its activity, bounded by the row's range, so the system is A x - s = 0
 * and columns 0..n-1 are the structural variables. The basis inverse is kept dense and updated
 * by Gauss-Jordan pivots, and rebuilt from scratch every REFACTOR_EVERY pivots; primal values and
 * duals are recomputed from it at each iteration. A dual feasible basis is driven to optimality
 * by the dual simplex; otherwise boxed columns are flipped to their other bound and the rest get
 * temporary cost shifts, and once the point is primal feasible the shifts are dropped and the
 * primal simplex finishes. After a long run of degenerate pivots both switch to Bland's rule.
 */
package org.ixmerex.pl.milp2;

import java.util.Arrays;
import java.util.List;

/** Simplesso duale (con fase primale di chiusura) su variabili limitate, per il branch-and-cut. */
public final class DualSimplexSolver {

    public enum LpStatus { OPTIMAL, INFEASIBLE, UNBOUNDED, ITERATION_LIMIT, NUMERICAL_ERROR }

    /** Esito di una risoluzione LP; l'obiettivo e' interno (minimizzato, offset incluso). */
    public static final class LpResult {
        public final LpStatus status;
        public final double objVal;
        /** Valori delle variabili strutturali (lunghezza n), null se non ottimo. */
        public final double[] primalValues;
        public final BasisSnapshot basis;
        /** Costi ridotti delle strutturali, null se non disponibili. */
        public final double[] reducedCosts;
        public final int iterations;

        public LpResult(LpStatus status, double objVal, double[] primalValues, BasisSnapshot basis, int iterations) {
            this(status, objVal, primalValues, basis, null, iterations);
        }

        LpResult(LpStatus status, double objVal, double[] primalValues, BasisSnapshot basis,
                 double[] reducedCosts, int iterations) {
            this.status = status;
            this.objVal = objVal;
            this.primalValues = primalValues;
            this.basis = basis;
            this.reducedCosts = reducedCosts;
            this.iterations = iterations;
        }
    }

    // ---------- stati di colonna (letti anche da CutManager e NodePropagator) ----------
    static final byte BASIC = 0;
    static final byte AT_LOWER = 1;
    static final byte AT_UPPER = 2;
    static final byte FIXED = 3;
    static final byte FREE = 4;

    private static final int REFACTOR_EVERY = 64;
    private static final int DEGENERATE_LIMIT = 50;

    private final SolverConfig config;
    private final MipModel model;
    private final int n;
    private final int baseRows;
    /** Costi interni (minimizzati) delle strutturali e offset interno. */
    private final double[] cost;
    private final double objOffset;

    private int m;
    private int[][] rowCols;
    private double[][] rowVals;
    private SparseMatrix matrix;

    // per colonna (n + m): bound, stato, valore, costo ridotto, shift di costo
    private double[] lo;
    private double[] hi;
    private byte[] status;
    private double[] x;
    private double[] d;
    private double[] shift;
    private boolean shifted;

    /** Colonna in base per riga; prima di factorize e' solo la lista delle candidate. */
    private int[] head;
    private double[][] binv;
    private boolean factorOk;
    private int pivots;

    // buffer di lavoro
    private double[] y;
    private double[] work;
    private double[] colBuf;
    private double[] alphaRow;

    public DualSimplexSolver(MipModel model, SolverConfig config) {
        this.model = model;
        this.config = config;
        this.n = model.numVars;
        this.matrix = model.toSparseMatrix();
        this.m = matrix.numRows;
        this.baseRows = m;
        this.rowCols = new int[m][];
        this.rowVals = new double[m][];
        for (int i = 0; i < m; i++) {
            rowCols[i] = matrix.getRowCols(i);
            rowVals[i] = matrix.getRowVals(i);
        }
        this.cost = new double[n];
        for (int j = 0; j < n; j++) cost[j] = model.maximize ? -model.obj[j] : model.obj[j];
        this.objOffset = model.maximize ? -model.objOffset : model.objOffset;
        resize();
        for (int i = 0; i < m; i++) {
            // La riga vuota aggiunta da toSparseMatrix per un modello senza righe resta libera.
            lo[n + i] = i < model.numRows ? model.rowLhs[i] : Double.NEGATIVE_INFINITY;
            hi[n + i] = i < model.numRows ? model.rowRhs[i] : Double.POSITIVE_INFINITY;
        }
        this.head = new int[0];
    }

    // ============================================================
    // API usata dal branch-and-cut
    // ============================================================

    /** Risolve da zero (base di slack) con i bound del modello. */
    public LpResult solveInitial(int iterLimit) {
        setStructuralBounds(model.lb, model.ub);
        slackBasis();
        return run(iterLimit);
    }

    /**
     * Risolve con i bound strutturali dati partendo dalla base salvata (null = base di slack).
     * With hot set, the current factorisation is reused when its basis is the saved one.
     */
    public LpResult warmStartSolve(BasisSnapshot basis, double[] lb, double[] ub, int iterLimit, boolean hot) {
        setStructuralBounds(lb, ub);
        if (basis == null) {
            slackBasis();
        } else {
            installBasis(basis, hot);
        }
        return run(iterLimit);
    }

    /** Aggiunge i tagli come righe {@code -inf <= a.x <= rhs} e riottimizza dalla base corrente. */
    public LpResult addCutsAndReoptimize(List<Cut> cuts, int iterLimit) {
        int old = m;
        int nm = m + cuts.size();
        int[] oldHead = head;
        rowCols = Arrays.copyOf(rowCols, nm);
        rowVals = Arrays.copyOf(rowVals, nm);
        m = nm;
        resize();
        head = Arrays.copyOf(oldHead, oldHead.length + cuts.size());
        for (int t = 0; t < cuts.size(); t++) {
            Cut c = cuts.get(t);
            int r = old + t;
            rowCols[r] = c.cols;
            rowVals[r] = c.vals;
            lo[n + r] = Double.NEGATIVE_INFINITY;
            hi[n + r] = c.rhs;
            status[n + r] = BASIC;
            head[oldHead.length + t] = n + r;
        }
        matrix = new SparseMatrix(n, m, rowCols, rowVals);
        factorOk = false;
        return run(iterLimit);
    }

    /** Elimina le righe oltre {@code numRows} (i tagli aggiunti dopo). */
    public void truncateCuts(int numRows) {
        if (numRows >= m) return;
        int kept = 0;
        int[] cand = new int[head.length];
        for (int c : head) if (c < n + numRows) cand[kept++] = c;
        m = numRows;
        resize();
        rowCols = Arrays.copyOf(rowCols, m);
        rowVals = Arrays.copyOf(rowVals, m);
        matrix = new SparseMatrix(n, m, rowCols, rowVals);
        head = Arrays.copyOf(cand, kept);
        factorOk = false;
    }

    public int getNumRows() { return m; }

    public int getBaseNumRows() { return baseRows; }

    /**
     * Risolve con la colonna j ristretta a [lb, ub] partendo dallo stato corrente, poi ripristina
     * bound, base e fattorizzazione com'erano.
     */
    public LpResult strongBranchProbe(int j, double lb, double ub, int iterLimit) {
        double saveLo = lo[j], saveHi = hi[j];
        byte[] saveStatus = status.clone();
        int[] saveHead = head.clone();
        double[][] saveBinv = null;
        if (factorOk) {
            saveBinv = new double[m][];
            for (int i = 0; i < m; i++) saveBinv[i] = binv[i].clone();
        }
        boolean saveOk = factorOk;
        int savePivots = pivots;
        double[] saveX = x.clone(), saveD = d.clone();

        lo[j] = lb;
        hi[j] = ub;
        LpResult res = run(iterLimit);

        lo[j] = saveLo;
        hi[j] = saveHi;
        status = saveStatus;
        head = saveHead;
        binv = saveBinv;
        factorOk = saveOk;
        pivots = savePivots;
        x = saveX;
        d = saveD;
        return res;
    }

    public int getBasicVar(int r) { return head[r]; }

    public double getBasicValue(int r) { return x[head[r]]; }

    /** Riga r di B^-1 [A, -I]: un posto per ogni colonna strutturale e di slack. */
    public void extractTableauRow(int r, double[] buf) {
        computeAlphaRow(r, buf);
    }

    /** 0 in base, 1 al lower, 2 all'upper, 3 fissata (lb = ub), 4 libera fuori base (a zero). */
    public byte getVarStatus(int j) { return status[j]; }

    public double getColLb(int j) { return lo[j]; }

    public double getColUb(int j) { return hi[j]; }

    /** Matrice per righe corrente, righe dei tagli incluse. */
    public SparseMatrix getMatrix() { return matrix; }

    // ============================================================
    // Base
    // ============================================================

    private void resize() {
        int cols = n + m;
        lo = Arrays.copyOf(lo == null ? new double[0] : lo, cols);
        hi = Arrays.copyOf(hi == null ? new double[0] : hi, cols);
        status = Arrays.copyOf(status == null ? new byte[0] : status, cols);
        x = new double[cols];
        d = new double[cols];
        shift = new double[cols];
        alphaRow = new double[cols];
        y = new double[m];
        work = new double[m];
        colBuf = new double[m];
    }

    private void setStructuralBounds(double[] lb, double[] ub) {
        System.arraycopy(lb, 0, lo, 0, n);
        System.arraycopy(ub, 0, hi, 0, n);
    }

    private void slackBasis() {
        for (int j = 0; j < n; j++) status[j] = nonbasicStatus(j, cost[j] < 0 ? AT_UPPER : AT_LOWER);
        head = new int[m];
        for (int i = 0; i < m; i++) {
            head[i] = n + i;
            status[n + i] = BASIC;
        }
        factorOk = false;
    }

    /**
     * Copies the saved statuses; rows added since the snapshot get their slack basic, and slacks of
     * rows dropped since are left out. factorize later repairs a basis of the wrong size.
     */
    private void installBasis(BasisSnapshot b, boolean hot) {
        int keep = Math.min(m, b.numRows);
        for (int j = 0; j < n; j++) status[j] = b.varStatus[j];
        for (int i = 0; i < m; i++) status[n + i] = i < keep ? b.varStatus[n + i] : BASIC;
        if (hot && factorOk && b.numRows == m && Arrays.equals(b.basicVars, head)) return;
        int[] cand = new int[b.basicVars.length + m - keep];
        int c = 0;
        for (int v : b.basicVars) if (v < n + keep) cand[c++] = v;
        for (int i = keep; i < m; i++) cand[c++] = n + i;
        head = Arrays.copyOf(cand, c);
        factorOk = false;
    }

    /** Stato fuori base compatibile con i bound correnti, preferendo {@code pref}. */
    private byte nonbasicStatus(int j, byte pref) {
        boolean fl = !Double.isInfinite(lo[j]);
        boolean fu = !Double.isInfinite(hi[j]);
        if (fl && fu && hi[j] <= lo[j]) return FIXED;
        if (pref == AT_UPPER && fu) return AT_UPPER;
        if (fl) return AT_LOWER;
        return fu ? AT_UPPER : FREE;
    }

    private double nonbasicValue(int j) {
        switch (status[j]) {
            case AT_UPPER: return hi[j];
            case FREE: return 0.0;
            default: return lo[j];
        }
    }

    /**
     * Builds B^-1 by Gauss-Jordan over the candidate columns in head, in order: a column that is
     * (numerically) dependent on those already taken, or one too many, goes out of the basis, and
     * slacks fill the rows left without a pivot.
     */
    private void factorize() {
        double[][] t = new double[m][m];
        for (int i = 0; i < m; i++) t[i][i] = 1.0;
        boolean[] done = new boolean[m];
        boolean[] inBasis = new boolean[n + m];
        int[] nh = new int[m];
        int piv = 0;
        for (int c : head) {
            if (piv < m && !inBasis[c] && pivotIn(t, c, done, 1e-9, nh, inBasis)) piv++;
        }
        for (int i = 0; i < m && piv < m; i++) {
            if (!inBasis[n + i] && pivotIn(t, n + i, done, 1e-12, nh, inBasis)) piv++;
        }
        for (int j = 0; j < n + m; j++) {
            if (inBasis[j]) status[j] = BASIC;
            else if (status[j] == BASIC) status[j] = nonbasicStatus(j, AT_LOWER);
        }
        head = nh;
        binv = t;
        factorOk = true;
        pivots = 0;
    }

    private boolean pivotIn(double[][] t, int c, boolean[] done, double tol, int[] nh, boolean[] inBasis) {
        transformColumn(t, c, colBuf);
        int p = -1;
        double best = tol;
        for (int i = 0; i < m; i++) {
            if (!done[i] && Math.abs(colBuf[i]) > best) {
                best = Math.abs(colBuf[i]);
                p = i;
            }
        }
        if (p < 0) return false;
        eliminate(t, colBuf, p);
        done[p] = true;
        nh[p] = c;
        inBasis[c] = true;
        return true;
    }

    /** v = T * (colonna c di [A, -I]). */
    private void transformColumn(double[][] t, int c, double[] v) {
        if (c >= n) {
            int r = c - n;
            for (int i = 0; i < m; i++) v[i] = -t[i][r];
            return;
        }
        Arrays.fill(v, 0, m, 0.0);
        int[] start = matrix.getColStart();
        int[] rows = matrix.getColRows();
        double[] vals = matrix.getColVals();
        for (int p = start[c]; p < start[c + 1]; p++) {
            int r = rows[p];
            double a = vals[p];
            for (int i = 0; i < m; i++) v[i] += t[i][r] * a;
        }
    }

    /** Pivot di Gauss-Jordan che porta v su e_p; e' anche l'aggiornamento di B^-1. */
    private void eliminate(double[][] t, double[] v, int p) {
        double[] tp = t[p];
        double pv = v[p];
        for (int k = 0; k < m; k++) tp[k] /= pv;
        for (int i = 0; i < m; i++) {
            double f = v[i];
            if (i == p || f == 0.0) continue;
            double[] ti = t[i];
            for (int k = 0; k < m; k++) ti[k] -= f * tp[k];
        }
    }

    // ============================================================
    // Primali, duali, riga del tableau
    // ============================================================

    private void computePrimal() {
        Arrays.fill(work, 0.0);
        int[] start = matrix.getColStart();
        int[] rows = matrix.getColRows();
        double[] vals = matrix.getColVals();
        for (int j = 0; j < n + m; j++) {
            if (status[j] == BASIC) continue;
            double v = nonbasicValue(j);
            x[j] = v;
            if (v == 0.0) continue;
            if (j >= n) {
                work[j - n] -= v;
                continue;
            }
            for (int p = start[j]; p < start[j + 1]; p++) work[rows[p]] += vals[p] * v;
        }
        for (int r = 0; r < m; r++) {
            double[] br = binv[r];
            double s = 0.0;
            for (int k = 0; k < m; k++) s += br[k] * work[k];
            x[head[r]] = -s;
        }
    }

    private void computeDuals() {
        Arrays.fill(y, 0.0);
        for (int r = 0; r < m; r++) {
            int j = head[r];
            double cb = (j < n ? cost[j] : 0.0) + shift[j];
            if (cb == 0.0) continue;
            double[] br = binv[r];
            for (int k = 0; k < m; k++) y[k] += cb * br[k];
        }
        int[] start = matrix.getColStart();
        int[] rows = matrix.getColRows();
        double[] vals = matrix.getColVals();
        for (int j = 0; j < n; j++) {
            if (status[j] == BASIC) { d[j] = 0.0; continue; }
            double s = cost[j] + shift[j];
            for (int p = start[j]; p < start[j + 1]; p++) s -= y[rows[p]] * vals[p];
            d[j] = s;
        }
        for (int i = 0; i < m; i++) d[n + i] = status[n + i] == BASIC ? 0.0 : shift[n + i] + y[i];
    }

    private void computeAlphaRow(int r, double[] out) {
        double[] rho = binv[r];
        Arrays.fill(out, 0, n, 0.0);
        for (int i = 0; i < m; i++) {
            double ri = rho[i];
            out[n + i] = -ri;
            if (ri == 0.0) continue;
            int[] cols = rowCols[i];
            double[] vals = rowVals[i];
            for (int k = 0; k < cols.length; k++) out[cols[k]] += ri * vals[k];
        }
    }

    private double ptol(double bound) {
        return config.primalTol * Math.max(1.0, Math.abs(bound));
    }

    /** Riga della base piu' violata (Bland: colonna di indice minimo), -1 se ammissibile. */
    private int chooseLeaving(boolean bland) {
        int best = -1;
        double bestInf = 0.0;
        for (int r = 0; r < m; r++) {
            int j = head[r];
            double inf = 0.0;
            if (x[j] < lo[j] - ptol(lo[j])) inf = lo[j] - x[j];
            else if (x[j] > hi[j] + ptol(hi[j])) inf = x[j] - hi[j];
            if (inf <= 0.0) continue;
            if (bland ? (best < 0 || j < head[best]) : inf > bestInf) {
                best = r;
                bestInf = inf;
            }
        }
        return best;
    }

    /** How far column j's reduced cost is on the wrong side for its status (0 if none). */
    private double dualInfeasibility(int j) {
        switch (status[j]) {
            case AT_LOWER: return Math.max(0.0, -d[j]);
            case AT_UPPER: return Math.max(0.0, d[j]);
            case FREE: return Math.abs(d[j]);
            default: return 0.0;
        }
    }

    private boolean dualInfeasible() {
        for (int j = 0; j < n + m; j++) if (dualInfeasibility(j) > config.dualTol) return true;
        return false;
    }

    /** Porta la base a essere duale ammissibile: flip dei bound finiti, altrimenti shift del costo. */
    private void removeDualInfeasibility() {
        for (int j = 0; j < n + m; j++) {
            if (dualInfeasibility(j) <= config.dualTol) continue;
            if (status[j] == AT_LOWER && !Double.isInfinite(hi[j])) {
                status[j] = AT_UPPER;
            } else if (status[j] == AT_UPPER && !Double.isInfinite(lo[j])) {
                status[j] = AT_LOWER;
            } else {
                shift[j] -= d[j];
                shifted = true;
            }
        }
    }

    // ============================================================
    // Iterazioni
    // ============================================================

    private LpResult run(int iterLimit) {
        for (int j = 0; j < n + m; j++) {
            if (lo[j] > hi[j] + ptol(lo[j])) return result(LpStatus.INFEASIBLE, 0);
            if (status[j] != BASIC) status[j] = nonbasicStatus(j, status[j]);
        }
        Arrays.fill(shift, 0.0);
        shifted = false;
        int iter = 0;
        int degenerate = 0;
        while (true) {
            if (!factorOk || pivots >= REFACTOR_EVERY) factorize();
            computePrimal();
            computeDuals();
            boolean bland = degenerate > DEGENERATE_LIMIT;
            int r = chooseLeaving(bland);
            boolean dualInf = dualInfeasible();
            if (r < 0 && shifted) {
                // Primale ammissibile: si tolgono gli shift e la fase primale chiude.
                Arrays.fill(shift, 0.0);
                shifted = false;
                continue;
            }
            if (r < 0 && !dualInf) return optimal(iter);
            if (iter >= iterLimit) return result(LpStatus.ITERATION_LIMIT, iter);
            if (r >= 0 && dualInf) {
                removeDualInfeasibility();
                continue;
            }
            iter++;
            double step = (r < 0) ? primalIteration(bland) : dualIteration(r, bland);
            if (Double.isNaN(step)) {
                return result(r < 0 ? LpStatus.UNBOUNDED : LpStatus.INFEASIBLE, iter);
            }
            degenerate = step <= 1e-12 ? degenerate + 1 : 0;
        }
    }

    /**
     * One dual simplex pivot on row r with a Harris two-pass ratio test (Bland: smallest ratio,
     * then smallest column). Returns the dual step, or NaN when no column can enter, which proves
     * the LP infeasible.
     */
    private double dualIteration(int r, boolean bland) {
        computeAlphaRow(r, alphaRow);
        int leaving = head[r];
        boolean below = x[leaving] < lo[leaving];
        double sgn = below ? -1.0 : 1.0;
        double tol = config.pivotTol;
        double dTol = config.dualTol;
        double thMax = Double.POSITIVE_INFINITY;
        for (int j = 0; j < n + m; j++) {
            double a = alphaRow[j];
            if (!eligible(status[j], sgn * a, tol)) continue;
            thMax = Math.min(thMax, (dualSlack(j) + dTol) / Math.abs(a));
        }
        if (thMax == Double.POSITIVE_INFINITY) return Double.NaN;
        int q = -1;
        double bestA = 0.0, bestRatio = Double.POSITIVE_INFINITY;
        for (int j = 0; j < n + m; j++) {
            double a = alphaRow[j];
            if (!eligible(status[j], sgn * a, tol)) continue;
            double ratio = dualSlack(j) / Math.abs(a);
            if (bland) {
                if (ratio < bestRatio) { bestRatio = ratio; q = j; }
            } else if (ratio <= thMax && Math.abs(a) > bestA) {
                bestA = Math.abs(a);
                bestRatio = ratio;
                q = j;
            }
        }
        transformColumn(binv, q, colBuf);
        status[leaving] = nonbasicStatus(leaving, below ? AT_LOWER : AT_UPPER);
        eliminate(binv, colBuf, r);
        head[r] = q;
        status[q] = BASIC;
        pivots++;
        return bestRatio;
    }

    private static boolean eligible(byte st, double s, double tol) {
        return (st == AT_LOWER && s > tol) || (st == AT_UPPER && s < -tol) || (st == FREE && Math.abs(s) > tol);
    }

    /** Costo ridotto dal lato giusto per lo stato (0 se leggermente dal lato sbagliato). */
    private double dualSlack(int j) {
        switch (status[j]) {
            case AT_LOWER: return Math.max(0.0, d[j]);
            case AT_UPPER: return Math.max(0.0, -d[j]);
            default: return Math.abs(d[j]);
        }
    }

    /**
     * One primal simplex step: Dantzig pricing (Bland after long degeneracy), Harris ratio test,
     * and a bound flip when the entering column reaches its other bound first. Returns the primal
     * step, or NaN when nothing limits it, which proves the LP unbounded.
     */
    private double primalIteration(boolean bland) {
        int q = -1;
        double best = config.dualTol;
        for (int j = 0; j < n + m; j++) {
            double inf = dualInfeasibility(j);
            if (inf > best) {
                q = j;
                if (bland) break;
                best = inf;
            }
        }
        double dir = (status[q] == AT_LOWER || (status[q] == FREE && d[q] < 0)) ? 1.0 : -1.0;
        transformColumn(binv, q, colBuf);
        double tol = config.pivotTol;
        double tMax = Double.POSITIVE_INFINITY;
        for (int r = 0; r < m; r++) {
            double g = -dir * colBuf[r];
            int j = head[r];
            if (g < -tol && !Double.isInfinite(lo[j])) tMax = Math.min(tMax, (x[j] - lo[j] + ptol(lo[j])) / -g);
            else if (g > tol && !Double.isInfinite(hi[j])) tMax = Math.min(tMax, (hi[j] - x[j] + ptol(hi[j])) / g);
        }
        double range = hi[q] - lo[q];
        if (tMax == Double.POSITIVE_INFINITY && Double.isInfinite(range)) return Double.NaN;
        if (range <= tMax) {
            status[q] = status[q] == AT_LOWER ? AT_UPPER : AT_LOWER;
            return range;
        }
        int p = -1;
        double bestG = 0.0, bestT = Double.POSITIVE_INFINITY;
        for (int r = 0; r < m; r++) {
            double g = -dir * colBuf[r];
            int j = head[r];
            double t;
            if (g < -tol && !Double.isInfinite(lo[j])) t = Math.max(0.0, (x[j] - lo[j]) / -g);
            else if (g > tol && !Double.isInfinite(hi[j])) t = Math.max(0.0, (hi[j] - x[j]) / g);
            else continue;
            if (t > tMax) continue;
            if (bland ? (t < bestT || (t == bestT && j < head[p])) : Math.abs(g) > bestG) {
                p = r;
                bestG = Math.abs(g);
                bestT = t;
            }
        }
        int leaving = head[p];
        status[leaving] = nonbasicStatus(leaving, -dir * colBuf[p] < 0 ? AT_LOWER : AT_UPPER);
        eliminate(binv, colBuf, p);
        head[p] = q;
        status[q] = BASIC;
        pivots++;
        return bestT;
    }

    // ============================================================
    // Risultati
    // ============================================================

    private LpResult optimal(int iter) {
        double obj = objOffset;
        for (int j = 0; j < n; j++) obj += cost[j] * x[j];
        if (Double.isNaN(obj)) return result(LpStatus.NUMERICAL_ERROR, iter);
        BasisSnapshot snap = new BasisSnapshot(m, Arrays.copyOf(status, n + m), head.clone());
        return new LpResult(LpStatus.OPTIMAL, obj, Arrays.copyOf(x, n), snap, Arrays.copyOf(d, n), iter);
    }

    private LpResult result(LpStatus st, int iter) {
        double obj = st == LpStatus.INFEASIBLE ? Double.POSITIVE_INFINITY
                : st == LpStatus.UNBOUNDED ? Double.NEGATIVE_INFINITY : Double.NaN;
        return new LpResult(st, obj, null, null, iter);
    }
}
