/*
 * Row-wise sparse matrix over numCols structural columns, kept by reference as given. The simplex
 * also needs columns, so a column-wise copy is built once, on first use, and then reused.
 */
package org.ixmerex.pl.milp2;

/** Matrice sparsa per righe, con indice per colonne calcolato alla prima richiesta. */
public final class SparseMatrix {

    public final int numCols;
    public final int numRows;
    private final int[][] rowCols;
    private final double[][] rowVals;

    // indice per colonne (lazy): le entrate della colonna j stanno in [colStart[j], colStart[j+1])
    private int[] colStart;
    private int[] colRow;
    private double[] colVal;

    /** Only the first numRows entries of the row arrays are read. */
    public SparseMatrix(int numCols, int numRows, int[][] rowCols, double[][] rowVals) {
        this.numCols = numCols;
        this.numRows = numRows;
        this.rowCols = rowCols;
        this.rowVals = rowVals;
    }

    public int[] getRowCols(int r) { return rowCols[r]; }

    public double[] getRowVals(int r) { return rowVals[r]; }

    /** Start offsets of each column in {@link #getColRows()} / {@link #getColVals()}. */
    public int[] getColStart() { ensureColumns(); return colStart; }

    public int[] getColRows() { ensureColumns(); return colRow; }

    public double[] getColVals() { ensureColumns(); return colVal; }

    private synchronized void ensureColumns() {
        if (colStart != null) return;
        int[] start = new int[numCols + 1];
        for (int r = 0; r < numRows; r++) {
            for (int c : rowCols[r]) start[c + 1]++;
        }
        for (int j = 0; j < numCols; j++) start[j + 1] += start[j];
        int[] cursor = java.util.Arrays.copyOf(start, numCols);
        int[] rows = new int[start[numCols]];
        double[] vals = new double[start[numCols]];
        for (int r = 0; r < numRows; r++) {
            int[] cols = rowCols[r];
            double[] v = rowVals[r];
            for (int k = 0; k < cols.length; k++) {
                int p = cursor[cols[k]]++;
                rows[p] = r;
                vals[p] = v[k];
            }
        }
        colRow = rows;
        colVal = vals;
        colStart = start;
    }
}
