/*
 * Counters and values of one solve. Workers share the instance, so every counter they touch is
 * an AtomicLong; the plain fields are written by the solving thread under the incumbent lock or
 * once at the end. Objective values are in the model's original sense and stay NaN until set.
 */
package org.ixmerex.pl.milp2;

import java.util.concurrent.atomic.AtomicLong;

/** Statistiche di una risoluzione branch-and-cut. */
public final class SolverStats {

    // ---------- LP ----------
    public final AtomicLong lpSolves = new AtomicLong();
    public final AtomicLong lpTimeNanos = new AtomicLong();
    public final AtomicLong simplexIterations = new AtomicLong();

    // ---------- albero ----------
    public final AtomicLong nodesExplored = new AtomicLong();
    public final AtomicLong nodesPrunedByBound = new AtomicLong();
    public final AtomicLong nodesPrunedByInfeasibility = new AtomicLong();

    // ---------- strong branching ----------
    public final AtomicLong strongBranchCalls = new AtomicLong();
    public final AtomicLong strongBranchIterations = new AtomicLong();

    // ---------- tagli ----------
    public final AtomicLong cutsGenerated = new AtomicLong();
    public final AtomicLong cutsAdded = new AtomicLong();
    public final AtomicLong gmiCuts = new AtomicLong();
    public final AtomicLong mirCuts = new AtomicLong();
    public final AtomicLong coverCuts = new AtomicLong();
    public final AtomicLong cliqueCuts = new AtomicLong();
    public final AtomicLong flowCoverCuts = new AtomicLong();
    public final AtomicLong cutTimeNanos = new AtomicLong();

    // ---------- euristiche ----------
    public final AtomicLong heuristicSolutions = new AtomicLong();

    // ---------- valori (verso originale dell'obiettivo) ----------
    public volatile double bestBound = Double.NaN;
    public volatile double incumbentObj = Double.NaN;
    public volatile double rootRelaxedObj = Double.NaN;
    public volatile double rootAfterCutsObj = Double.NaN;
    public volatile long totalTimeNanos;
}
