/*
 * Keeps pseudo-costs: the average objective degradation per unit of fractionality, for each
 * variable and each branch direction, plus global averages over all variables. record adds one
 * observation. The read methods turn these averages into branching scores and expected
 * degradations. Estimates fall back from the variable's own average, to the global average, and
 * then to a constant (max(0.001, |c_j|) for scores, 0.001 for degradations). Every public method
 * holds the instance lock, so a batch fill sees one consistent state.
 */
package org.ixmerex.pl.milp2;

import java.util.List;

/**
 * Pseudo-costs dinamici per reliability branching.
 * Thread-safe: tutti i metodi che leggono o scrivono gli array e i contatori
 * sono synchronized sull'istanza.
 */
public final class PseudoCostTable {

	private final int numVars;

	/**
	 * Running sums of per-unit degradations; each divided by its count gives the variable's
	 * average.
	 */
	private final double[] downSum;
	private final double[] upSum;
	private final int[] downCount;
	private final int[] upCount;

	/**
	 * Totals over all variables, used when a variable has no observation in a direction.
	 */
	private double globalDownSum;
	private double globalUpSum;
	private int    globalDownCount;
	private int    globalUpCount;

	public PseudoCostTable(final int numVars) {
		this.numVars = numVars;
		this.downSum = new double[numVars];
		this.upSum   = new double[numVars];
		this.downCount = new int[numVars];
		this.upCount   = new int[numVars];
	}

	// ─────────────────────────────────────────────────────────────────────────
	// Scrittura — synchronized per evitare concorrenza con score()
	// ─────────────────────────────────────────────────────────────────────────

	public synchronized void record(int varIdx, boolean isUp, double frac, double degradation) {
		// Out-of-range indices are ignored silently.
		if (varIdx < 0 || varIdx >= numVars) return;
		// Skips near-zero fractions, whose division would blow the unit cost up.
		if (frac <= 1e-6) return;
		// Negative degradations count as 0, so every stored average is non-negative.
		double deg = Math.max(0.0, degradation);
		// For example, degradation 0.6 over fraction 0.3 records a unit cost of 2.0.
		double unit = deg / frac;

		if (isUp) {
			upSum[varIdx]   += unit;
			upCount[varIdx]++;
			globalUpSum   += unit;
			globalUpCount++;
		} else {
			downSum[varIdx]   += unit;
			downCount[varIdx]++;
			globalDownSum   += unit;
			globalDownCount++;
		}
	}

	// ─────────────────────────────────────────────────────────────────────────
	// Lettura — synchronized
	// ─────────────────────────────────────────────────────────────────────────

	public synchronized boolean isReliable(int varIdx, int reliabilityThreshold) {
		// A variable is reliable only when both directions have at least the threshold number of
		// observations.
		return downCount[varIdx] >= reliabilityThreshold
		    && upCount[varIdx]   >= reliabilityThreshold;
	}

	public synchronized double score(int varIdx, double fracDown, double absCj) {
		return scoreUnlocked(varIdx, fracDown, absCj);
	}

	/**
	 * Batch-snapshot atomico di tutte le grandezze necessarie al ranking
	 * dei candidati del ramo reliability: score, degradazioni attese e
	 * reliabilità, coerenti con un'istantanea dello stato degli array.
	 *
	 * <p>La fill avviene sotto un singolo lock invece di una chiamata
	 * synchronized per metrica e per candidato.
	 *
	 * @return {@code true} se c'è almeno una variabile candidato
	 *         sotto la soglia {@code reliability} in almeno una direzione.
	 */
	public synchronized boolean fillCandidateSnapshot(
			int[] vars, int count, double[] xLP, double[] nodeLb, double[] nodeUb,
			double[] obj, int reliabilityThreshold,
			double[] outScores, double[] outDownDeg, double[] outUpDeg, boolean[] outReliable) {

		boolean anyUnreliable = false;
		// Pre-calcolo i valori globali una sola volta fuori dal loop
		// (-1 = nessuna osservazione globale).
		double gDownAvg = globalDownCount > 0 ? globalDownSum / globalDownCount : -1.0;
		double gUpAvg   = globalUpCount   > 0 ? globalUpSum   / globalUpCount   : -1.0;

		for (int i = 0; i < count; i++) {
			int j = vars[i];
			double v = xLP[j];
			// Clamps the LP value into the node bounds before taking its fractional part.
			if (!Double.isInfinite(nodeLb[j]) && v < nodeLb[j]) v = nodeLb[j];
			if (!Double.isInfinite(nodeUb[j]) && v > nodeUb[j]) v = nodeUb[j];

			// For example, v = 2.3 gives fDown 0.3 and fUp 0.7.
			double fDown = v - Math.floor(v);
			double fUp   = 1.0 - fDown;
			double absCj = Math.abs(obj[j]);

			// Score con la stessa logica di scoreUnlocked ma inlinata
			double avgD = downCount[j] > 0 ? downSum[j] / downCount[j]
			            : (gDownAvg >= 0.0 ? gDownAvg : Math.max(0.001, absCj));
			double avgU = upCount[j]   > 0 ? upSum[j]   / upCount[j]
			            : (gUpAvg   >= 0.0 ? gUpAvg   : Math.max(0.001, absCj));
			double estD = avgD * fDown;
			double estU = avgU * fUp;
			// This is a product score, with each factor floored at 1e-6 so one zero side does not
			// erase the other. With average 2 down and 1 up at v = 2.3, the score is 0.6 * 0.7 =
			// 0.42.
			double s = Math.max(estD, 1e-6) * Math.max(estU, 1e-6);
			// Outputs are indexed by variable j, not by position i, so every out array must hold
			// at least as many entries as the largest candidate index.
			outScores[j] = (Double.isNaN(s)) ? 0.0 : s;

			// Degradazioni attese con la stessa fallback logic di estimateDegradation
			outDownDeg[j] = (downCount[j] > 0 ? downSum[j] / downCount[j]
			              : (gDownAvg >= 0.0 ? gDownAvg : 0.001)) * fDown;
			outUpDeg[j]   = (upCount[j]   > 0 ? upSum[j]   / upCount[j]
			              : (gUpAvg   >= 0.0 ? gUpAvg   : 0.001)) * fUp;

			// Reliability
			boolean rel = downCount[j] >= reliabilityThreshold
			           && upCount[j]   >= reliabilityThreshold;
			outReliable[j] = rel;
			// A single candidate that is unreliable in either direction makes the result true.
			if (!rel) anyUnreliable = true;
		}
		return anyUnreliable;
	}

	/**
	 * Versione batch: acquisisce il lock UNA sola volta e riempie
	 * tutti i punteggi in un colpo.
	 */
	public synchronized void fillScores(
			List<Integer> vars, double[] xLP, double[] obj, double[] outScores) {
		for (int i = 0; i < vars.size(); i++) {
			int j = vars.get(i);
			double v = xLP[j];
			// Unlike fillCandidateSnapshot, the LP value is not clamped to node bounds before
			// taking the fraction.
			double fracDown = v - Math.floor(v);
			double absCj = Math.abs(obj[j]);
			double s = scoreUnlocked(j, fracDown, absCj);
			outScores[j] = (Double.isNaN(s)) ? 0.0 : s;
		}
	}

	/** Versione senza lock — chiamare solo se già sotto lock. */
	private double scoreUnlocked(int varIdx, double fracDown, double absCj) {
		double fracUp = 1.0 - fracDown;
		double avgD = downCount[varIdx] > 0 ? downSum[varIdx] / downCount[varIdx]
		            : (globalDownCount > 0 ? globalDownSum / globalDownCount : Math.max(0.001, absCj));
		double avgU = upCount[varIdx]   > 0 ? upSum[varIdx]   / upCount[varIdx]
		            : (globalUpCount   > 0 ? globalUpSum   / globalUpCount   : Math.max(0.001, absCj));
		double estD = avgD * fracDown;
		double estU = avgU * fracUp;
		// Same product rule as the snapshot, with each directional estimate floored at 1e-6.
		return Math.max(estD, 1e-6) * Math.max(estU, 1e-6);
	}

	/** Stima della degradazione attesa nella direzione indicata. */
	public synchronized double estimateDegradation(int varIdx, boolean isUp, double frac) {
		if (isUp) {
			double avg = upCount[varIdx] > 0 ? upSum[varIdx] / upCount[varIdx]
			           : (globalUpCount > 0 ? globalUpSum / globalUpCount : 0.001);
			// frac is the caller's distance in the chosen direction, so the result is average unit
			// cost times distance.
			return avg * frac;
		} else {
			double avg = downCount[varIdx] > 0 ? downSum[varIdx] / downCount[varIdx]
			           : (globalDownCount > 0 ? globalDownSum / globalDownCount : 0.001);
			return avg * frac;
		}
	}
}
