/*
 * The outcome of a solve, as the solver and its LP fallback report it.
 */
package org.ixmerex.pl.milp;

/** Esito di una risoluzione. */
public enum SolutionType {
    /** Soluzione ottima dimostrata. */
    OPTIMUM,
    /** Soluzione ammissibile, senza prova di ottimalita'. */
    FEASIBLE,
    /** Problema inammissibile. */
    VUOTUM,
    /** Problema illimitato. */
    ILLIMITATUM,
    /** Limite di iterazioni LP raggiunto. */
    MAX_ITERATIUM,
    /** Budget di risoluzioni LP (simplessi) esaurito. */
    MAX_NUM_SIMPLEX
}
