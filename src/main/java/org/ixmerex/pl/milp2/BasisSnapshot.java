/*
 * A saved simplex basis: the status of every structural and slack column and the basic column of
 * each row, for a solver with numRows rows. Status codes are DualSimplexSolver's (0 basic, 1 at
 * lower, 2 at upper, 3 fixed, 4 free at zero). The arrays are never changed after creation, so one
 * snapshot may be shared by several nodes and workers.
 */
package org.ixmerex.pl.milp2;

/** Base LP salvata per il warm-start. */
public final class BasisSnapshot {

    public final int numRows;
    /** Stato per colonna: strutturali 0..n-1, poi le slack n..n+numRows-1. */
    public final byte[] varStatus;
    /** Colonna in base per ogni riga. */
    final int[] basicVars;

    BasisSnapshot(int numRows, byte[] varStatus, int[] basicVars) {
        this.numRows = numRows;
        this.varStatus = varStatus;
        this.basicVars = basicVars;
    }
}
