/*
 * Holds solver tolerances, limits and feature switches, deriving the tolerances from an Epsilons
 * object with defaults when values are missing. Tolerances, thread count, simplex and LP limits
 * and justTakeFeasible are final. Feature flags and tuning knobs are public mutable fields. Two
 * private copy constructors build derived configs: withJustTakeFeasible gives a single-thread
 * copy, and forRinsSubMip gives a restricted sub-MIP setup.
 */
package org.ixmerex.pl.milp2;

import org.ixmerex.pl.milp.Epsilons;

/** Config solver, derivata da {@code Epsilons} dell'API esterna. */
public final class SolverConfig {

	public final double primalTol;
	public final double dualTol;
	public final double intTol;
	public final double feasCheckTol;
	public final double pivotTol;
	public final double zeroTol;
	// Soglia sotto la quale un reduced cost è considerato nullo.
	// Separata da zeroTol per essere più permissiva.
	public final double zeroReducedCostTol;

	public final int numThreads;
	public final int maxSimplexes;
	public final int maxLpIterations;
	public final boolean justTakeFeasible;
	public boolean enablePresolve = true;
	public boolean enableCuts = true;
	public boolean enableHeuristics = true;
	public boolean enableStrongBranching = true;
	public boolean enableRins = true;
	// probing post-presolve
	public boolean enableRootProbing = true;

	public int maxCutRoundsRoot = 20;
	public int maxCutRoundsTree = 1;
	public int maxCutDepthTree = 4;
	public int maxCutsPerRoundRoot = 30;
	public int maxCutsPerRoundTree = 8;
	public double minCutEfficacyRoot = 0.0001;
	public double minCutEfficacyTree = 0.001;
	public double maxCutParallelism = 0.9;

	public int reliabilityThreshold = 4;
	public int strongBranchCandidatesRoot = 8;
	public int strongBranchCandidatesTree = 4;
	public int strongBranchIterLimit = 50;

	public int maxPlungeDepth = 24;

	public SolverConfig(Epsilons eps, int numThreads, int maxSimplexes, int maxLpIterations, boolean justTakeFeasible) {
		// A null Epsilons or a null field falls back to the defaults 1e-10, 1e-8 and 1e-8.
		double baseEps = eps != null && eps.epsilon != null ? eps.epsilon.getValue() : 1e-10;
		double baseIeps = eps != null && eps.iepsilon != null ? eps.iepsilon.getValue() : 1e-8;
		double baseCeps = eps != null && eps.cepsilon != null ? eps.cepsilon.getValue() : 1e-8;
		// Primal/dual tolerance uguali: 10 * epsilon, clampata in [1e-9, 1e-7]
		this.primalTol = Math.max(1e-9, Math.min(1e-7, baseEps * 10));
		// For example, baseEps 1e-10 gives 1e-9 (the floor), 5e-9 gives 5e-8, and 1e-6 is capped
		// at 1e-7.
		this.dualTol = Math.max(1e-9, Math.min(1e-7, baseEps * 10));
		// Floored at 1e-12 with no upper cap.
		this.intTol = Math.max(1e-12, baseIeps);
		// Tolleranza della verifica di ammissibilità: 10 * cepsilon, mai sotto 1e-6.
		this.feasCheckTol = Math.max(1e-6, baseCeps * 10);
		this.pivotTol = 1e-9;
		this.zeroTol = 1e-13;  // soglia per "valore nullo"
		this.zeroReducedCostTol = 1e-9;  // tolleranza per reduced cost nullo
		// Zero or negative thread counts become 1.
		this.numThreads = Math.max(1, numThreads);
		this.maxSimplexes = maxSimplexes;
		this.maxLpIterations = maxLpIterations;
		this.justTakeFeasible = justTakeFeasible;
	}

	/**
	 * The thread count and justTakeFeasible come from the arguments; tolerances, limits and the
	 * six feature flags come from src.
	 */
	private SolverConfig(SolverConfig src, int numThreads, boolean justTakeFeasible) {
		this.primalTol		   = src.primalTol;
		this.dualTol		   = src.dualTol;
		this.intTol			   = src.intTol;
		this.feasCheckTol	   = src.feasCheckTol;
		this.pivotTol		   = src.pivotTol;
		this.zeroTol		   = src.zeroTol;
		this.zeroReducedCostTol = src.zeroReducedCostTol;
		this.numThreads		   = Math.max(1, numThreads);
		this.maxSimplexes	   = src.maxSimplexes;
		this.maxLpIterations   = src.maxLpIterations;
		this.justTakeFeasible  = justTakeFeasible;
		this.enablePresolve	   = src.enablePresolve;
		this.enableCuts		   = src.enableCuts;
		this.enableHeuristics  = src.enableHeuristics;
		this.enableStrongBranching = src.enableStrongBranching;
		this.enableRins		   = src.enableRins;
		this.enableRootProbing = src.enableRootProbing;
		// Gli altri campi pubblici (cut rounds, branching limits, plunge depth, …)
		// non vengono copiati da src e restano ai valori di default.
	}

	/**
	 * Restituisce una copia single-thread con le stesse tolleranze e gli stessi feature flag
	 * del presente, ma con un nuovo valore di {@code justTakeFeasible}.
	 */
	SolverConfig withJustTakeFeasible(boolean justTakeFeasible) {
		// The copy is single-threaded.
		return new SolverConfig(this, 1, justTakeFeasible);
	}

	/**
	 * Configurazione per la sub-MIP del RINS.
	 *
	 * <p>Caratteristiche:
	 * <ul>
	 *   <li>single-thread</li>
	 *   <li>budget di simplex esplicito ({@code subMaxSimplexes})</li>
	 *   <li>Cuts / RINS ricorsivo / Root probing <b>off</b>,
	 *       presolve ed euristiche on</li>
	 *   <li>strong branching off</li>
	 *   <li>LP iter limit al massimo 50k</li>
	 *   <li>{@code justTakeFeasible=false}</li>
	 * </ul>
	 */
	SolverConfig forRinsSubMip(final int subMaxSimplexes) {
		final SolverConfig sub = new SolverConfig(this, 1, false);
		sub.enableCuts				 = false;
		sub.enableStrongBranching	 = false;
		sub.enableRins				 = false;
		sub.enableRootProbing		 = false;
		// The two-argument constructor sets every feature flag itself and replaces maxSimplexes
		// with subMaxSimplexes, which is 150 when called from RINS.
		return new SolverConfig(sub, subMaxSimplexes);
	}

	/**
	 * Overload privato che imposta il nuovo {@code maxSimplexes}.
	 * Distinto dal costruttore {@code (SolverConfig, int, boolean)} grazie alla diversa signature.
	 */
	private SolverConfig(SolverConfig src, int overrideMaxSimplexes) {
		this.primalTol			= src.primalTol;
		this.dualTol			= src.dualTol;
		this.intTol				= src.intTol;
		this.feasCheckTol		= src.feasCheckTol;
		this.pivotTol			= src.pivotTol;
		this.zeroTol			= src.zeroTol;
		this.zeroReducedCostTol = src.zeroReducedCostTol;
		this.numThreads			= 1;  // sub-MIP single-thread
		this.maxSimplexes		= overrideMaxSimplexes;
		// For example, a source limit of 200000 becomes 50000, while 10000 stays 10000.
		this.maxLpIterations	= Math.min(src.maxLpIterations, 50000);
		this.justTakeFeasible	= false;
		// Feature flag
		this.enablePresolve		 = true;
		this.enableCuts			 = false;
		this.enableHeuristics	 = true;
		this.enableStrongBranching = false;
		this.enableRins			 = false;
		this.enableRootProbing	 = false;
		// Campi budget lasciati ai valori di default
	}
}
