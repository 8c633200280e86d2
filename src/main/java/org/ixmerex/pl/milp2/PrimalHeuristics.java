/*
 * Tries to build a feasible MIP solution from LP values with four independent strategies:
 * rounding, diving, a feasibility pump and RINS. Each strategy works in the presolved variable
 * space. A candidate is mapped back with postsolveMap.unmapSolution, its integers are snapped by
 * original.snapIntegers, and it is returned only if original.verifyFeasibility accepts it;
 * otherwise the result is null. Rounding and the pump work on local arrays. Diving changes the
 * bounds of the shared DualSimplexSolver and calls restoreSolver on every path that has touched
 * it. RINS solves a separate bounded sub-MIP with a BranchAndCutSolver built from a reduced
 * config.
 */
package org.ixmerex.pl.milp2;

import java.util.Arrays;
import java.util.Random;

/**
 * Euristiche di incumbent: rounding, diving, feasibility pump, RINS. Lavorano sulla soluzione LP salvata (read-only) o
 * sul solver in-place applicando bound locali e ripristinando il root state.
 */
public final class PrimalHeuristics {

	/**
	 * Holds static methods only, so it is never instantiated.
	 */
	private PrimalHeuristics() {
	}

	/**
	 * Rounding: round-to-nearest prima, poi rounding guidato dai lock se fallisce.
	 */
	public static double[]  tryRounding(final MipModel presolved, final MipModel original, final Presolver.PostsolveMap postsolveMap,
			final double[] xLP, final double[] nodeLb, final double[] nodeUb, final SolverConfig cfg) {

		final int n = presolved.numVars;
		// A missing LP point, or one shorter than the presolved variable count, gives no
		// candidate.
		if (xLP == null || xLP.length < n)
			return null;

		// Tentativo 1: round-to-nearest standard (varType 0 = continua)
		final double[] rounded1 = Arrays.copyOf(xLP, n);
		for (int j = 0; j < n; j++) {
			if (presolved.varType[j] != MipModel.VAR_CONTINUOUS) {
				// clamp() only limits to the node bounds; rint rounds. For example, LP value
				// 2.6 with bounds [0, 2] goes to rint 3.0 and is then clamped to 2.0.
				rounded1[j] = clamp(Math.rint(rounded1[j]), nodeLb[j], nodeUb[j]);
			}
			// Semicontinue sotto il minimo → semiLower oppure 0
			if (presolved.isSemicont[j] && rounded1[j] < presolved.semiLower[j] - cfg.primalTol) {
				// This applies to continuous semicontinuous variables too. With semiLower 4, a
				// value of 2.5 (at least 2.0) jumps to 4, while 1.5 drops to 0.
				rounded1[j] = rounded1[j] >= 0.5 * presolved.semiLower[j] ? presolved.semiLower[j] : 0.0;
			}
		}
		// Feasibility is checked on the original model, so the presolved vector is unmapped first.
		final double[] mapped1 = postsolveMap.unmapSolution(rounded1);
		original.snapIntegers(mapped1);
		if (original.verifyFeasibility(mapped1, cfg)) {
			return mapped1;
		}

		// Tentativo 2: direzione di rounding guidata dai lock
		// Meno up-locks → ceil; meno down-locks → floor
		final int[] upLocks = presolved.getUpLocks();
		// Each fractional integer moves toward the direction with fewer locks. Equal lock counts
		// fall back to nearest rounding.
		final int[] downLocks = presolved.getDownLocks();
		final double[] rounded2 = Arrays.copyOf(xLP, n);
		for (int j = 0; j < n; j++) {
			if (presolved.varType[j] == MipModel.VAR_CONTINUOUS)
				continue;
			final double xj = rounded2[j];
			final double fl = Math.floor(xj);
			final double cl = Math.ceil(xj);
			// Values already integral within intTol are only cleaned by rint and are not clamped
			// to the node bounds.
			if (Math.abs(xj - Math.rint(xj)) <= cfg.intTol) {
				rounded2[j] = Math.rint(xj);
			} else if (upLocks[j] < downLocks[j]) {
				// Arrotondare verso l'alto viola meno vincoli → ceil
				rounded2[j] = clamp(cl, nodeLb[j], nodeUb[j]);
			} else if (downLocks[j] < upLocks[j]) {
				// Arrotondare verso il basso viola meno vincoli → floor
				rounded2[j] = clamp(fl, nodeLb[j], nodeUb[j]);
			} else {
				// Tie case, including both lock counts being zero: round to nearest, then clamp.
				rounded2[j] = clamp(Math.rint(xj), nodeLb[j], nodeUb[j]);
			}
		}
		final double[] mapped2 = postsolveMap.unmapSolution(rounded2);
		original.snapIntegers(mapped2);
		// The second attempt is the last one, so a failure here returns null.
		return original.verifyFeasibility(mapped2, cfg) ? mapped2 : null;
	}

	/**
	 * Diving euristico: fissa ad ogni passo la variabile intera meno frazionaria, fino a 35 livelli.
	 */
	public static double[] tryDiving(DualSimplexSolver solver, final MipModel presolved, final MipModel original,
			final Presolver.PostsolveMap postsolveMap, final double[] xRootLP, final double[] nodeLb, final double[] nodeUb,
			final BasisSnapshot rootBasis, final SolverConfig cfg, final SolverStats stats) {

		final int n = presolved.numVars;
		// Returns before the solver is touched, so no restore is needed on this path.
		if (n == 0 || xRootLP == null)
			return null;

		// Records the row count so that restoreSolver can drop any rows added to the solver while
		// diving.
		final int baseRows = solver.getNumRows();

		// Works on copies so that nodeLb and nodeUb stay intact; restoreSolver later reuses them
		// to bring the solver back to the node state.
		final double[] lb = Arrays.copyOf(nodeLb, n);
		final double[] ub = Arrays.copyOf(nodeUb, n);
		double[] xCur = Arrays.copyOf(xRootLP, n);
		BasisSnapshot basis = rootBasis;

		// Limite profondità dinamico: cap a 35
		final int maxDepth = Math.min(35, n + 5);

		// maxDepth is min(35, n + 5). For example, n = 10 allows 15 fixings, and n = 50 is capped
		// at 35.
		for (int depth = 0; depth < maxDepth; depth++) {

			int bestVar = -1;
			// The distance to the nearest integer is at most 0.5, so any fractional variable beats
			// the start value of 1.0. Between 2.9 (distance 0.1) and 3.4 (distance 0.4), variable
			// 2.9 is chosen.
			double bestFrac = 1.0;
			for (int j = 0; j < n; j++) {
				if (presolved.varType[j] == MipModel.VAR_CONTINUOUS)
					continue;
				final double frac = Math.abs(xCur[j] - Math.rint(xCur[j]));
				if (frac > cfg.intTol && frac < bestFrac) {
					bestFrac = frac;
					bestVar = j;
				}
			}

			// With no fractional integer left, a semicontinuous value strictly between 0 and
			// semiLower is the next thing to fix.
			if (bestVar < 0) {
				// Controlla se c'è una semicon inferiore violata
				for (int j = 0; j < n; j++) {
					if (presolved.isSemicont[j] && xCur[j] > cfg.primalTol && xCur[j] < presolved.semiLower[j] - cfg.primalTol) {
						bestVar = j;
						break;
					}
				}
				if (bestVar < 0) {
					// Tutto intero: tenta l'assegnazione
					final double[] cand = postsolveMap.unmapSolution(xCur);
					original.snapIntegers(cand);
					if (original.verifyFeasibility(cand, cfg)) {
						restoreSolver(solver, baseRows, rootBasis, nodeLb, nodeUb);
						return cand;
					}
					// The point is integral but not feasible. Diving stops here, but the fallback
					// rounding below is still tried.
					break; // intera ma infeasibile → abbandona il diving
				}
			}

			// Fissa la variabile euristicamente (round to nearest)
			if (presolved.isSemicont[bestVar] && xCur[bestVar] < presolved.semiLower[bestVar] - cfg.primalTol) {
				// Decidi: zero o salta al minimo
				if (xCur[bestVar] < 0.5 * presolved.semiLower[bestVar]) {
					// A value below half the semicontinuous minimum is forced to zero.
					lb[bestVar] = 0.0;
					ub[bestVar] = 0.0;
				} else {
					// Otherwise only the lower bound is raised to the minimum, and the upper bound
					// stays free.
					lb[bestVar] = Math.max(lb[bestVar], presolved.semiLower[bestVar]);
				}
			} else {
				// Fixes the variable to its nearest integer, clamped into the bounds tightened so
				// far in the dive.
				final double fix = clamp(Math.rint(xCur[bestVar]), lb[bestVar], ub[bestVar]);
				lb[bestVar] = fix;
				ub[bestVar] = fix;
			}

			// Warm-starts from the previous basis with a cap of 250 iterations, so each dive step
			// stays cheap.
			final DualSimplexSolver.LpResult r = solver.warmStartSolve(basis, lb, ub, 250, true);
			stats.simplexIterations.addAndGet(r.iterations);

			// Any status other than optimal ends the dive, and xCur keeps the last solved LP
			// point.
			if (r.status != DualSimplexSolver.LpStatus.OPTIMAL)
				break;
			// Solved LP values and basis carry to the next depth.
			xCur = r.primalValues;
			basis = r.basis;
		}

		// Prova rounding sull'ultimo fractional disponibile
		final double[] fallback = tryRounding(presolved, original, postsolveMap, xCur, lb, ub, cfg);
		// Restores only after the fallback, which clamps against the bounds tightened by the dive.
		restoreSolver(solver, baseRows, rootBasis, nodeLb, nodeUb);
		return fallback;
	}

	/**
	 * Feasibility Pump: cycling detection + flip casuale delle binarie.
	 */
	public static double[] tryFeasibilityPump(final MipModel presolved, final MipModel original, final Presolver.PostsolveMap postsolveMap,
			final double[] xLP, final SolverConfig cfg) {
		final int n = presolved.numVars;
		// Skipped on models with more than 600 variables, because each round solves a fresh LP
		// from scratch.
		if (n == 0 || n > 600 || xLP == null)
			return null;

		final double[] distanceObj = new double[n];
		final MipModel pumpModel = new MipModel(n, presolved.numRows, false, distanceObj, 0.0, presolved.copyLb(), presolved.copyUb(),
				presolved.varType, presolved.isSemicont, presolved.semiLower, presolved.semiUpper, presolved.varNames, presolved.rowColIdx, presolved.rowVal,
				presolved.rowLhs, presolved.rowRhs, presolved.sosConstraints);

		double[] xCur = Arrays.copyOf(xLP, n);
		final double[] xRound = new double[n];
		final double[] xRoundPrev = new double[n]; // per cycling detection
		Arrays.fill(xRoundPrev, Double.NaN);
		// A fixed seed makes the random flips repeat identically from run to run.
		final Random rng = new Random(42L);

		// At most 10 rounds are made. Each round is round, check, build the distance objective and
		// re-solve.
		for (int pumpIter = 0; pumpIter < 10; pumpIter++) {
			// Round to nearest
			for (int j = 0; j < n; j++) {
				if (presolved.varType[j] != MipModel.VAR_CONTINUOUS) {
					// Clamps against the presolved model bounds rather than any node bounds.
					xRound[j] = clamp(Math.rint(xCur[j]), presolved.lb[j], presolved.ub[j]);
				} else {
					xRound[j] = xCur[j];
				}
			}

			// Verifica feasibility
			final double[] candOrig = postsolveMap.unmapSolution(xRound);
			original.snapIntegers(candOrig);
			if (original.verifyFeasibility(candOrig, cfg))
				return candOrig;

			// Cycling detection: se il rounding è identico all'iterazione precedente → flip casuale
			// The first round has no previous rounding (NaN), so it cannot be cycling.
			boolean cycling = pumpIter > 0;
			for (int j = 0; j < n; j++) {
				// Cycling means that no integer variable moved by more than 0.5 compared with the
				// previous rounding.
				if (presolved.varType[j] != MipModel.VAR_CONTINUOUS && Math.abs(xRound[j] - xRoundPrev[j]) > 0.5) {
					cycling = false;
					break;
				}
			}
			if (cycling) {
				// Flip casuale (probabilità 25%) delle variabili binarie (varType 2) per uscire dal loop
				for (int j = 0; j < n; j++) {
					if (presolved.varType[j] == MipModel.VAR_BINARY && rng.nextDouble() < 0.25) {
						// The flip turns 0 into 1 and 1 into 0.
						xRound[j] = 1.0 - xRound[j];
					}
				}
			}
			// Stores the possibly flipped rounding for the cycling check in the next round.
			System.arraycopy(xRound, 0, xRoundPrev, 0, n);

			// Direzione L1: minimizza |x - round(x)| (varType 2 = binaria, 1 = intera)
			for (int j = 0; j < n; j++) {
				if (presolved.varType[j] == MipModel.VAR_BINARY) {
					// The pump model is built with maximize set to false. A coefficient of +1
					// therefore pulls a binary rounded to 0 downward, and -1 pulls one rounded to
					// 1 upward.
					pumpModel.obj[j] = xRound[j] < 0.5 ? 1.0 : -1.0;
				} else if (presolved.varType[j] == MipModel.VAR_INTEGER) {
					// For general integers, a rounding at or near a bound gets a one-sided
					// distance term. An interior rounding gets coefficient 0, so it does not steer
					// the LP.
					if (xRound[j] <= presolved.lb[j] + 0.5)
						pumpModel.obj[j] = 1.0;
					else if (xRound[j] >= presolved.ub[j] - 0.5)
						pumpModel.obj[j] = -1.0;
					else
						pumpModel.obj[j] = 0.0;
				} else {
					pumpModel.obj[j] = 0.0;
				}
			}

			// Builds a new solver each round and cold-solves it with a limit of 300 iterations.
			final DualSimplexSolver pumpSolver = new DualSimplexSolver(pumpModel, cfg);
			final DualSimplexSolver.LpResult r = pumpSolver.solveInitial(300);
			// A non-optimal distance LP ends the pump without a candidate.
			if (r.status != DualSimplexSolver.LpStatus.OPTIMAL)
				return null;
			xCur = r.primalValues;
		}
		return null;
	}

	/**
	 * RINS: fissa gli interi su cui LP e incumbent coincidono e risolve la sub-MIP sulle variabili restanti.
	 */
	public static double[] tryRins(final MipModel treeModel, final MipModel original, final Presolver.PostsolveMap postMap, final double[] xLP,
			final double[] incumbentOrig, final SolverConfig cfg) {

		if (xLP == null || incumbentOrig == null || treeModel == null || postMap == null)
			return null;
		final int n = treeModel.numVars;
		// Models with fewer than 6 presolved variables are not worth a sub-MIP.
		if (n < 6 || xLP.length < n)
			return null;

		// ── Costruisce i bound RINS
		// (fix degli interi con |LP - incumbent| piccolo) ─
		final double[] rinsLb = treeModel.copyLb();
		final double[] rinsUb = treeModel.copyUb();

		int intCount = 0;
		int fixCount = 0;
		for (int j = 0; j < n; j++) {

			// Solo interi non semicontinui; salta anche le gia fisse.
			if (treeModel.varType[j] == MipModel.VAR_CONTINUOUS || treeModel.isSemicont[j])
				continue;
			// Integers that are already fixed are neither counted nor changed.
			if (rinsUb[j] - rinsLb[j] <= 1e-6)
				continue;

			intCount++;
			// An index with no valid original position is counted in intCount but never fixed, so
			// it ends up among the free integers.
			final int origIdx = postMap.presolvedToOrig[j];
			if (origIdx < 0 || origIdx >= incumbentOrig.length)
				continue;
			final double incVal = incumbentOrig[origIdx];

			// FIX delle variabili che sono gia al valore incumbent
			// nella soluzione LP
			if (Math.abs(xLP[j] - incVal) <= 1e-4) {
				double iv = Math.rint(incVal);
				// In Java, -0.0 == 0.0 is true, so both zeros are stored as +0.0.
				if (iv == -0.0)
					iv = 0.0;
				// The variable is fixed only when the rounded incumbent value lies inside its
				// bounds, with a slack of 1e-6.
				if (iv >= rinsLb[j] - 1e-6 && iv <= rinsUb[j] + 1e-6) {
					rinsLb[j] = iv;
					rinsUb[j] = iv;
					fixCount++;
				}
			}
		}

		// Skip: troppo pochi interi fissi, nessun intero libero
		// o troppi interi liberi per la sub-MIP.
		final int freeCount = intCount - fixCount;
		// With intCount 40, sizeCap is min(80, 30) = 30. Then fixCount 12 leaves 28 free integers
		// and the sub-MIP runs, while fixCount 5 leaves 35 and RINS is skipped.
		final int sizeCap = Math.min(80, (intCount * 3) / 4);
		if (fixCount < 3 || freeCount < 1 || freeCount > sizeCap) {
			return null;
		}

		// ── sub-MIP nello spazio presolved
		// ─────────────────────
		try {
			// The sub-MIP keeps the tree model's objective and rows; only the bounds are replaced
			// with the RINS fixings.
			final MipModel rinsModel = new MipModel(n, treeModel.numRows, treeModel.maximize, treeModel.obj, treeModel.objOffset, rinsLb, rinsUb,
					treeModel.varType, treeModel.isSemicont, treeModel.semiLower, treeModel.semiUpper, treeModel.varNames, treeModel.rowColIdx,
					treeModel.rowVal, treeModel.rowLhs, treeModel.rowRhs, treeModel.sosConstraints);

			// The sub-MIP gets a budget of 150 simplex solves and runs single-threaded.
			final SolverConfig subCfg = cfg.forRinsSubMip(150);

			final BranchAndCutSolver solver = new BranchAndCutSolver(rinsModel, subCfg);
			// Il RINS restituisce solo la migliore soluzione della sub-MIP.
			final BranchAndCutSolver.SolveOutcome out = solver.solve();

			// The sub-MIP found no incumbent within its budget.
			if (out == null || out.incumbentValues == null)
				return null;

			// Unmap su original space + snap interi + verify
			// (si rifiuta cio che non supera verifyFeasibility).
			final double[] cand = postMap.unmapSolution(out.incumbentValues);
			original.snapIntegers(cand);
			// The sub-MIP works in presolved space, so its result is checked again after unmapping
			// to the original space.
			if (!original.verifyFeasibility(cand, cfg))
				return null;

			return cand;
		} catch (Throwable t) {
			// qualsiasi errore della sub-MIP: nessuna soluzione
		}
		// Reached only when the sub-MIP threw an error or exception.
		return null;
	}

	private static void restoreSolver(DualSimplexSolver solver, int baseRows, BasisSnapshot rootBasis, double[] nodeLb, double[] nodeUb) {
		// Drops any rows past the recorded base count.
		if (solver.getNumRows() > baseRows) {
			solver.truncateCuts(baseRows);
		}
		if (rootBasis != null) {
			// Re-solves from the root basis with the node bounds and a cap of 50 iterations, so
			// the solver's LP state matches the node again. A null basis skips this re-solve.
			solver.warmStartSolve(rootBasis, nodeLb, nodeUb, 50, false);
		}
	}

	/** Limita val a [lo, hi], ignorando i bound infiniti. */
	private static double clamp(double val, double lo, double hi) {
		// Infinite bounds never clamp. For example, clamp(3, 0, +inf) gives 3, while clamp(-1, 0,
		// 5) gives 0. A NaN value fails both comparisons and is returned unchanged.
		if (!Double.isInfinite(lo) && val < lo)
			return lo;
		if (!Double.isInfinite(hi) && val > hi)
			return hi;
		return val;
	}
}
