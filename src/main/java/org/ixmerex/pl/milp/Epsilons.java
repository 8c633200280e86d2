/*
 * The three tolerances a caller hands to the solver: epsilon (primal and dual feasibility),
 * iepsilon (integrality) and cepsilon (final feasibility check). Any of them may be left null,
 * and SolverConfig then falls back to its default for it.
 */
package org.ixmerex.pl.milp;

/** Tolleranze dell'API esterna; un campo null lascia il default di SolverConfig. */
public final class Epsilons {

    /** Una singola tolleranza, letta con {@code getValue()}. */
    public static final class Epsilon {
        private final double value;

        public Epsilon(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    public final Epsilon epsilon;
    public final Epsilon iepsilon;
    public final Epsilon cepsilon;

    /** Each argument may be null, which leaves the matching field null. */
    public Epsilons(Double epsilon, Double iepsilon, Double cepsilon) {
        this.epsilon = epsilon == null ? null : new Epsilon(epsilon);
        this.iepsilon = iepsilon == null ? null : new Epsilon(iepsilon);
        this.cepsilon = cepsilon == null ? null : new Epsilon(cepsilon);
    }
}
