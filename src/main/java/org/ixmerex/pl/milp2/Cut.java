/*
 * One cutting plane, sum vals[k] * x[cols[k]] <= rhs, over structural columns. CutManager builds
 * it already scaled to unit Euclidean norm, with its columns ascending, and records its efficacy
 * (the violation at the LP point it was separated from).
 */
package org.ixmerex.pl.milp2;

/** Taglio {@code sum vals[k] * x[cols[k]] <= rhs}. */
public final class Cut {

    /** Famiglia del generatore che ha prodotto il taglio. */
    public enum CutType { GMI, MIR, COVER, CLIQUE, FLOW_COVER }

    public final int[] cols;
    public final double[] vals;
    public final double rhs;
    public final CutType type;
    /** Norma euclidea dei coefficienti (1.0 per i tagli gia' normalizzati). */
    public final double norm;
    /** Violazione normalizzata nel punto LP di separazione. */
    public final double efficacy;

    /** The arrays are kept by reference. */
    public Cut(int[] cols, double[] vals, double rhs, CutType type, double norm, double efficacy) {
        this.cols = cols;
        this.vals = vals;
        this.rhs = rhs;
        this.type = type;
        this.norm = norm;
        this.efficacy = efficacy;
    }
}
