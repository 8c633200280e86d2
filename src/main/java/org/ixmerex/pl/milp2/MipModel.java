/*
 * Holds a mixed-integer model as public arrays: objective and offset, original bounds, variable
 * kinds, semicontinuous bands, a row-wise sparse constraint matrix with two-sided row ranges, and
 * SOS groups. The constructor keeps the caller's arrays by reference and copies only the SOS list
 * into an unmodifiable one. The objective helpers flip the sign when maximize is set, so solver
 * code works on a minimized value and converts back. The checking methods test a candidate point
 * against bounds, integrality, row ranges and SOS rules, with tolerances read from a SolverConfig.
 * Rounding locks and a column-to-rows index are built once under the object's lock and then
 * returned as the same cached arrays.
 */
package org.ixmerex.pl.milp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// ============================================================
// MipModel — descrizione immutabile del problema MIP.
// I dati sono read-only; le tolleranze di verifica arrivano da SolverConfig.
// ============================================================
public final class MipModel {

    // ---------- tipi di variabile ----------
    public static final byte VAR_CONTINUOUS = 0;
    /**
     * Every check compares varType against these codes, and any value other than VAR_CONTINUOUS
     * counts as discrete in hasIntegerOrBinaryVars, snapIntegers and the integer-objective test.
     */
    public static final byte VAR_INTEGER    = 1;
    public static final byte VAR_BINARY     = 2;

    /**
     * verifySos tests only for SOS_TYPE_1, so any other type value goes down the SOS2 path.
     */
    public static final int SOS_TYPE_1 = 1;
    public static final int SOS_TYPE_2 = 2;

    /** Vincolo SOS1/SOS2 sparso (indici strutturali; peso = indice dentro varIndices). */
    public static final class SosConstraint {
        public final int type;
        /**
         * true  = la selezione è OBBLIGATORIA: la somma dei valori deve valere 1 (SOS1) o 2 (SOS2).
         * false = la selezione è al massimo; l'insieme vuoto è ammesso.
         */
        public final boolean forced;
        /**
         * true  = ogni elemento deve valere 0/1 (entro intTol), oltre al rispetto del vincolo SOS.
         * false = nessun controllo di binarietà sugli elementi.
         */
        public final boolean binary;
        /** Indici di variabile STRUTTURALI (j) coinvolti, ordinati per peso. */
        public final int[] varIndices;
        /**
         * The array is stored as given, and its order defines adjacency in the SOS2 check:
         * positions k and k+1 are neighbours.
         */
        public SosConstraint(int type, boolean forced, boolean binary, int[] varIndices) {
            this.type = type; this.forced = forced; this.binary = binary; this.varIndices = varIndices;
        }
    }

    // ---------- struttura (immutabile, condivisa tra worker) ----------
    public final int numVars;
    public final int numRows;
    /**
     * When true, the objective helpers return the negated value, so the rest of the solver can
     * always minimize.
     */
    public final boolean maximize;

    /** Coefficienti obiettivo sulle variabili strutturali. */
    public final double[] obj;
    /** Costante additiva dell'obiettivo. */
    public final double objOffset;

    // bounds originali (base, prima di fix/bound-push dei nodi)
    public final double[] lb;
    public final double[] ub;
    /** Tipo di ogni variabile. */
    public final byte[] varType;
    /** Marker SEMICONT (MPS): variabile continua con {@code 0 ∪ [semiLower, semiUpper]}. */
    public final boolean[] isSemicont;
    /** Limiti della banda per le semicontinue. */
    public final double[] semiLower;
    /**
     * For semicontinuous variables, verifyFeasibility checks this band and zero instead of lb and
     * ub.
     */
    public final double[] semiUpper;
    /** Nomi delle variabili (per diagnostica e output). */
    public final String[] varNames;
    /** Matrice dei vincoli "per righe": per la riga r i suoi non-zeri stanno in
     *  rowColIdx[r] (indici di variabile) e rowVal[r] (coefficienti), egualmente lunghi. */
    public final int[][] rowColIdx;
    public final double[][] rowVal;
    /** Range per riga: lhs ≤ a·x ≤ rhs (±inf se il lato è assente). */
    public final double[] rowLhs;
    /**
     * An infinite entry means the side is absent, and the lock count and the feasibility check
     * both skip it through Double.isInfinite.
     */
    public final double[] rowRhs;

    /** Vincoli SOS1/SOS2 sparsi (immutabili, condivisi tra worker). */
    public final List<SosConstraint> sosConstraints;

    // locks calcolate una volta (lazy, synchronized)
    private volatile int[] cachedUpLocks;   // # vincoli che bloccano l'arrotondamento di x_j verso l'alto
    /**
     * This array is filled together with cachedUpLocks in ensureLocksComputed, so both are null or
     * both are set.
     */
    private volatile int[] cachedDownLocks; // # vincoli che bloccano l'arrotondamento di x_j verso il basso

    // indice colonna→righe (lazy): le righe della colonna j sono cachedColRows[j][k].
    // Solo struttura pattern (niente coefficienti): serve alla propagazione dei bound.
    private int[][] cachedColRows;

    /**
     * Any later change to the passed arrays shows through this object, because none of them is
     * copied.
     */
    public MipModel(int numVars, int numRows, boolean maximize,
                    double[] obj, double objOffset,
                    double[] lb, double[] ub, byte[] varType,
                    boolean[] isSemicont, double[] semiLower, double[] semiUpper,
                    String[] varNames,
                    int[][] rowColIdx, double[][] rowVal,
                    double[] rowLhs, double[] rowRhs,
                    List<SosConstraint> sosConstraints) {
        this.numVars = numVars;
        this.numRows = numRows;
        this.maximize = maximize;
        this.obj = obj;
        this.objOffset = objOffset;
        this.lb = lb;
        this.ub = ub;
        this.varType = varType;
        this.isSemicont = isSemicont;
        this.semiLower = semiLower;
        this.semiUpper = semiUpper;
        this.varNames = varNames;
        this.rowColIdx = rowColIdx;
        this.rowVal = rowVal;
        this.rowLhs = rowLhs;
        this.rowRhs = rowRhs;
        // A null list becomes an empty list, so the SOS loops never need a null check.
        this.sosConstraints = sosConstraints == null
            ? Collections.<SosConstraint>emptyList()
            : Collections.unmodifiableList(new ArrayList<SosConstraint>(sosConstraints));
    }

    // ============================================================
    // Valutazione obiettivo nello spazio ORIGINALE (x · obj + offset)
    // ============================================================
    public double evaluateOriginalObjective(double[] x) {
        // Zero coefficients are skipped. For example, with obj {2,0,3}, offset 1 and x {1,5,2},
        // val is 1+2+6 = 9, in the original sense whether or not maximize is set.
        double val = objOffset;
        for (int j = 0; j < numVars; j++) {
            double cj = obj[j];
            if (cj != 0.0) val += cj * x[j];
        }
        return val;
    }

    /** Converte un obiettivo interno (minimizzato) nel verso originale. */
    public double toOriginalObjective(double internalObj) {
        // Infinities and NaN pass through unchanged, so their sign is not flipped even when
        // maximize is set.
        if (Double.isInfinite(internalObj) || Double.isNaN(internalObj)) return internalObj;
        return maximize ? -internalObj : internalObj;
    }

    /** Converte un obiettivo originale nello spazio interno (minimizzato). */
    public double toInternalObjective(double originalObj) {
        // As in toOriginalObjective, non-finite values keep their sign, and only finite values are
        // negated for maximization.
        if (Double.isInfinite(originalObj) || Double.isNaN(originalObj)) return originalObj;
        return maximize ? -originalObj : originalObj;
    }

    // ============================================================
    // Helper su tipi/obiettivo
    // ============================================================

    /** Vero se almeno una variabile è intera o binaria. */
    public boolean hasIntegerOrBinaryVars() {
        // Returns at the first non-continuous variable, and returns false when there are no
        // variables.
        for (int j = 0; j < numVars; j++) {
            if (varType[j] != VAR_CONTINUOUS) return true;
        }
        return false;
    }

    /** Vero se l'obiettivo assume solo valori interi su ogni soluzione ammissibile. */
    public boolean hasPureIntegerObjective() {
        // The same tight absolute tolerance is used for every integrality and equality test below.
        final double INT_EPS = 1e-12;

        // 0) L'offset dell'obiettivo deve essere intero
        if (Math.abs(objOffset - Math.rint(objOffset)) > INT_EPS) return false;

        // 1) Coefficienti interi; se c'e' una continua con coeff obj != 0 serve la verifica successiva
        boolean hasContInObj = false;
        for (int j = 0; j < numVars; j++) {
            double cj = obj[j];
            if (Math.abs(cj) > INT_EPS) {
                // Any objective coefficient with a fraction, such as 2.5, ends the test at once
                // with false.
                if (Math.abs(cj - Math.rint(cj)) > INT_EPS) return false;
                if (varType[j] == VAR_CONTINUOUS) {
                    hasContInObj = true;
                }
            }
        }
        if (!hasContInObj) return true;   // tutte le colonne con obj!=0 sono intere o binarie

        // 2) Propagazione: una riga di uguaglianza con rhs e coefficienti interi, in cui una sola
        //    continua (non semicontinua) compare con coefficiente ±1, la rende implicitamente intera.
        boolean[] impliedInt = new boolean[numVars];
        for (int j = 0; j < numVars; j++) {
            // A semicontinuous variable starts as not implied-integer even when its type is
            // integer or binary.
            impliedInt[j] = (varType[j] != VAR_CONTINUOUS) && !isSemicont[j];
        }
        // At most two sweeps are made. A variable proven integer in the first sweep can unlock
        // another row in the second sweep, but longer chains are not followed.
        for (int pass = 0; pass < 2; pass++) {
            boolean changed = false;
            for (int i = 0; i < numRows; i++) {
                double lhs = rowLhs[i], rhs = rowRhs[i];
                // Only equality rows qualify: both sides finite, equal within INT_EPS, and
                // integral.
                if (Double.isInfinite(lhs) || Double.isInfinite(rhs)) continue;
                if (Math.abs(rhs - lhs) > INT_EPS) continue;
                if (Math.abs(rhs - Math.rint(rhs)) > INT_EPS) continue;
                int[] cols = rowColIdx[i];
                double[] vals = rowVal[i];
                int singleCont = -1; double singleContCoeff = 0;
                boolean valid = true;
                for (int k = 0; k < cols.length; k++) {
                    int col = cols[k]; double v = vals[k];
                    if (Math.abs(v - Math.rint(v)) > INT_EPS) { valid = false; break; }
                    if (!impliedInt[col]) {
                        // A second non-integer variable, or a semicontinuous one, makes the row
                        // unusable.
                        if (singleCont >= 0 || isSemicont[col]) { valid = false; break; }
                        singleCont = col; singleContCoeff = v;
                    }
                }
                // A row whose variables are all already integer adds nothing and is skipped.
                if (!valid || singleCont < 0) continue;
                // The coefficient must be ±1. In 2x + y = 4 with x integer, y = 4 - 2x is
                // integral, but in x + 2y = 4, y could be 1.5.
                if (Math.abs(Math.abs(singleContCoeff) - 1.0) > INT_EPS) continue;
                impliedInt[singleCont] = true;
                changed = true;
            }
            if (!changed) break;
        }

        // 3) Verifica: ogni variabile con obj != 0 deve essere ora (implicitamente) intera
        for (int j = 0; j < numVars; j++) {
            // Every variable with a nonzero objective coefficient must now be integer, either
            // declared or implied.
            if (Math.abs(obj[j]) > INT_EPS && !impliedInt[j]) return false;
        }
        return true;
    }

    /** Arrotonda a intero le variabili intere/binarie e azzera le semicontinue quasi nulle. */
    public void snapIntegers(double[] x) {
        for (int j = 0; j < numVars; j++) {
            if (varType[j] != VAR_CONTINUOUS) {
                // Math.rint rounds halves to the even neighbour, so 2.5 becomes 2.0 and 3.5
                // becomes 4.0.
                x[j] = Math.rint(x[j]);
                // The comparison is also true for +0.0, and the assignment always leaves positive
                // zero, which removes the -0.0 that rint yields for small negative values.
                if (x[j] == -0.0) x[j] = 0.0;
            }
            // Semicontinuous values within 1e-12 of zero are set to exactly zero so they read as
            // off.
            if (isSemicont[j] && Math.abs(x[j]) <= 1e-12) x[j] = 0.0;
        }
    }

    /** Vero se x è intera (entro intTol) su tutte le variabili intere/binarie e rispetta le semicontinue. */
    public boolean isDiscreteFeasible(double[] x, SolverConfig cfg) {
        // A null or short vector is rejected rather than indexed.
        if (x == null || x.length < numVars) return false;
        final double iTol = cfg.intTol;
        final double pTol = cfg.primalTol;
        for (int j = 0; j < numVars; j++) {
            byte vt = varType[j];
            double v = x[j];
            if (vt == VAR_BINARY) {
                // A binary value passes only when it lies within iTol of 0 or of 1.
                if (Math.abs(v) > iTol && Math.abs(v - 1) > iTol) return false;
            } else if (vt == VAR_INTEGER) {
                if (Math.abs(v - Math.rint(v)) > iTol) return false;
            }
            if (isSemicont[j]) {
                // Only values strictly between zero and the band's lower end fail here. Bounds,
                // the band's upper end and rows are not checked by this method.
                if (v > pTol && v < semiLower[j] - pTol) return false;
            }
        }
        return true;
    }

    // ============================================================
    // Locks (rounding aware)
    // ============================================================

    /** Calcola locks una volta in modo thread-safe (synchronized). */
    public synchronized void ensureLocksComputed() {
        // Later calls return at once, so the arrays are built only once.
        if (cachedUpLocks != null) return;
        final int[] up = new int[numVars];
        final int[] dn = new int[numVars];
        for (int i = 0; i < numRows; i++) {
            final boolean hasL = !Double.isInfinite(rowLhs[i]);
            final boolean hasR = !Double.isInfinite(rowRhs[i]);
            int[] cols = rowColIdx[i];
            double[] vals = rowVal[i];
            for (int k = 0; k < cols.length; k++) {
                final int j = cols[k]; final double coeff = vals[k];
                // A finite rhs with a positive coefficient means raising x_j can break a·x ≤ rhs,
                // so it is an up lock. An equality row locks each nonzero variable in both
                // directions.
                if (hasR) { // a·x <= rhs
                    if (coeff > 0) up[j]++; else if (coeff < 0) dn[j]++;
                }
                if (hasL) { // a·x >= lhs
                    if (coeff > 0) dn[j]++; else if (coeff < 0) up[j]++;
                }
            }
        }
        // Both fields are assigned only after the arrays are fully counted, so a reader never sees
        // a partial result.
        cachedUpLocks = up;
        cachedDownLocks = dn;
    }

    /**
     * Both getters return the cached array itself, so callers share one array and must not change
     * it.
     */
    public int[] getUpLocks() { if (cachedUpLocks == null) ensureLocksComputed(); return cachedUpLocks; }
    public int[] getDownLocks() { if (cachedDownLocks == null) ensureLocksComputed(); return cachedDownLocks; }

    // ============================================================
    // Indice colonna→righe per la propagazione (lazy, calcolato una volta).
    // Considera solo le prime maxRowsToIndex righe con lunghezza in [2, maxRowLen].
    // ============================================================
    public synchronized int[][] getColRowsForPropagation(int maxRowsToIndex, int maxRowLen) {
        // Once built, the cache is returned for any later arguments, so only the first call's
        // limits count.
        if (cachedColRows != null) return cachedColRows;
        final int mLimit = Math.min(numRows, maxRowsToIndex);
        // Un solo contatore per colonna: il primo passo conta, il secondo lo riusa come cursore.
        int[] counts = new int[numVars];
        for (int i = 0; i < mLimit; i++) {
            int[] cols = rowColIdx[i];
            // Rows with fewer than two entries or more than maxRowLen entries are left out of the
            // index.
            if (cols.length < 2 || cols.length > maxRowLen) continue;
            for (int k = 0; k < cols.length; k++) counts[cols[k]]++;
        }
        int[][] cr = new int[numVars][];
        // Each counter is reset to zero so it can serve as the write cursor in the second sweep.
        for (int j = 0; j < numVars; j++) { cr[j] = counts[j] > 0 ? new int[counts[j]] : new int[0]; counts[j] = 0; }
        for (int i = 0; i < mLimit; i++) {
            int[] cols = rowColIdx[i];
            if (cols.length < 2 || cols.length > maxRowLen) continue;
            // Rows are visited in increasing order, so each column's row list comes out sorted.
            for (int k = 0; k < cols.length; k++) { int j = cols[k]; cr[j][counts[j]++] = i; }
        }
        cachedColRows = cr;
        return cr;
    }

    // ============================================================
    // Verifica ammissibilità della soluzione (x nello spazio originale).
    // Controlla bound (con SEMICONT), integralità (int/bin), range di riga entro feasCheckTol e SOS.
    // ============================================================
    public boolean verifyFeasibility(double[] x, SolverConfig cfg) {
        if (x == null || x.length < numVars) return false;
        // The row and bound checks use feasCheckTol, not primalTol, which isDiscreteFeasible uses.
        final double pTol = cfg.feasCheckTol, iTol = cfg.intTol;
        for (int j = 0; j < numVars; j++) {
            double v = x[j];
            if (Double.isNaN(v) || Double.isInfinite(v)) return false;
            // A semicontinuous value is accepted when it is near zero or inside its band, and its
            // lb and ub are not consulted.
            if (isSemicont[j]) {
                boolean atZero = Math.abs(v) <= pTol;
                boolean inInterval = v >= semiLower[j] - pTol && v <= semiUpper[j] + pTol;
                if (!atZero && !inInterval) return false;
            } else {
                if (v < lb[j] - pTol || v > ub[j] + pTol) return false;
            }
            if (varType[j] == VAR_BINARY) {
                if (Math.abs(v) > iTol && Math.abs(v - 1) > iTol) return false;
            } else if (varType[j] == VAR_INTEGER) {
                if (Math.abs(v - Math.rint(v)) > iTol) return false;
            }
        }
        for (int r = 0; r < numRows; r++) {
            int[] cols = rowColIdx[r]; double[] vals = rowVal[r];
            double act = 0;
            // The row activity is the sparse dot product of the row with x.
            for (int k = 0; k < cols.length; k++) act += vals[k] * x[cols[k]];
            // Tolleranza relativa: scalata su max(1, |lhs|, |rhs|) ignorando i lati infiniti.
            double scale = Math.max(1, Math.max(
                Math.abs(rowLhs[r]) < 1e300 ? Math.abs(rowLhs[r]) : 0,
                Math.abs(rowRhs[r]) < 1e300 ? Math.abs(rowRhs[r]) : 0));
            // For example, with rhs 500 and pTol 1e-6, tol is 5e-4. Sides with a magnitude of
            // 1e300 or more count as 0 in the scale.
            double tol = pTol * scale;
            if (!Double.isInfinite(rowLhs[r]) && act < rowLhs[r] - tol) return false;
            if (!Double.isInfinite(rowRhs[r]) && act > rowRhs[r] + tol) return false;
        }
        // Vincoli SOS1/SOS2 (ammissibilità della soluzione).
        for (int g = 0; g < sosConstraints.size(); g++) {
            SosConstraint sos = sosConstraints.get(g);
            // The first violated SOS group rejects the whole point.
            if (!verifySos(sos, x, pTol, iTol)) return false;
        }
        return true;
    }

    /**
     * Ammissibilità SOS di una soluzione: SOS1 ⇒ al più 1 non-zero (e somma 1 se {@code forced});
     * SOS2 ⇒ al più 2 non-zero, e se 2 su indici adiacenti (somma 2 se {@code forced}).
     * Tollera |x| &lt;= pTol come zero. Se {@code sos.binary}, ogni variabile deve inoltre essere
     * 0/1 (entro iTol).
     */
    private boolean verifySos(SosConstraint sos, double[] x, double pTol, double iTol) {
        // The values of the group are read in varIndices order, which defines the adjacency.
        int[] idx = sos.varIndices;
        int nzCount = 0, firstNz = -1, lastNz = -1;
        double sum = 0;
        for (int k = 0; k < idx.length; k++) {
            double v = x[idx[k]];
            // For binary groups, a value far from both 0 and 1 fails immediately, before any
            // counting.
            if (sos.binary && Math.abs(v) > iTol && Math.abs(v - 1) > iTol) return false; // non binaria
            sum += v;
            // Values above pTol count as nonzero, and the first and last such positions are
            // recorded.
            if (Math.abs(v) > pTol) {
                nzCount++; if (firstNz < 0) firstNz = k; lastNz = k;
            }
        }
        if (sos.type == SOS_TYPE_1) {
            if (nzCount > 1) return false;
            if (sos.forced && Math.abs(sum - 1.0) > pTol) return false;
        } else { // SOS2: al più 2 elementi, e se 2 allora adiacenti
            if (nzCount > 2) return false;
            // Two nonzeros at positions 1 and 3 have a gap of 2 and fail, while positions 2 and 3
            // are adjacent and pass.
            if (nzCount == 2 && (lastNz - firstNz) > 1) return false;
            // A forced SOS2 needs the values to sum to 2 within pTol, in addition to the adjacency
            // rule.
            if (sos.forced && Math.abs(sum - 2.0) > pTol) return false;
        }
        return true;
    }

    // ============================================================
    // Conversioni
    // ============================================================

    /** Costruisce una SparseMatrix per righe dai vincoli del modello. */
    public SparseMatrix toSparseMatrix() {
        // Senza righe si passa comunque una riga vuota.
        int m = Math.max(1, numRows);
        // A model without rows still yields a matrix with one empty row, since m is at least 1.
        int[][] rCols; double[][] rVals;
        if (numRows == 0) {
            rCols = new int[][] { new int[0] }; rVals = new double[][] { new double[0] };
        } else {
            // The model's own row arrays are handed over, not copies.
            rCols = rowColIdx; rVals = rowVal;
        }
        return new SparseMatrix(numVars, m, rCols, rVals);
    }

    /** Copie modificabili dei bound originali. */
    public double[] copyLb() { return Arrays.copyOf(lb, numVars); }
    /**
     * Both copies have length numVars and are independent of the model's bound arrays.
     */
    public double[] copyUb() { return Arrays.copyOf(ub, numVars); }
}
