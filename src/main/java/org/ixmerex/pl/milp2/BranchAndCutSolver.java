/*
 * Solves a mixed-integer model by branch and cut. It first solves the LP relaxation of the model
 * as given and returns at once if that point already passes the feasibility check. Otherwise it
 * presolves, solves and cuts the presolved root LP, runs primal heuristics and optional binary
 * probing, then explores a tree of bound-change nodes from a shared NodeQueue with one or more
 * worker threads. Candidate points are mapped back through the postsolve map and offered to a
 * synchronized incumbent update, which lowers a shared cutoff in internal units; workers prune any
 * node whose bound reaches it.
 */
package org.ixmerex.pl.milp2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.ixmerex.pl.milp.SolutionType;

/**
 * Objective values named "internal" follow the convention that smaller is better: improvement and
 * pruning tests compare with less-than, and nodes whose bound is at or above the cutoff are
 * dropped. Each instance keeps per-solve state in its fields, so one instance serves one solve
 * call.
 */
public final class BranchAndCutSolver {
  private final MipModel originalModel;
  private final SolverConfig config;
  private final SolverStats stats;

  /**
   * Result of a solve. relaxedValues is the root LP point of the unpresolved model, and stays null
   * when that LP did not end optimal. incumbentValues is the best point found in the original
   * variable space, or null when none was found.
   */
  public static final class SolveOutcome {
    public final SolutionType status;
    public final double[] relaxedValues;
    public final double[] incumbentValues;
    public final SolverStats stats;

    public SolveOutcome(
        SolutionType status, double[] relaxedValues, double[] incumbentValues, SolverStats stats) {
      this.status = status;
      this.relaxedValues = relaxedValues;
      this.incumbentValues = incumbentValues;
      this.stats = stats;
    }
  }

  /**
   * Presolved model with the accepted root cuts appended as extra rows; every worker builds its
   * own solver on it, and root probing writes tightened bounds into its lb and ub arrays before
   * the workers start.
   */
  private MipModel treeModel;
  /**
   * Per-column row lists used by the node propagators and by probing; a column with an empty list
   * is never chosen as a probing candidate.
   */
  private int[][] propColRows;
  private Presolver.PostsolveMap postMap;

  /**
   * Filled by presolve and extended by root probing. In each of the four cases where probing adds
   * a pair, index 2*v is read as v = 1 and 2*v + 1 as v = 0, so one pair forbids both of its
   * literals holding at once.
   */
  private Presolver.ConflictGraph conflictGraph;
  private Map<Integer, Presolver.VubInfo> vubMap;

  /**
   * Shared by all workers; each solved child whose node records a branching variable adds the
   * objective change since its parent's bound.
   */
  private PseudoCostTable pseudoCosts;
  private NodeQueue queue;
  /**
   * When true, the cutoff is moved to one unit below a new incumbent, so nodes that cannot improve
   * by a full unit are pruned.
   */
  private boolean pureIntegerObjective;

  private double[] relaxedValues;
  /**
   * Volatile because workers read it without the lock; it is only replaced, as a fresh copy,
   * inside the synchronized tryUpdateIncumbent.
   */
  private volatile double[] incumbentValues;
  private double incumbentInternalObj = Double.POSITIVE_INFINITY;
  /**
   * Only ever lowered. Any node or LP bound at or above cutoff minus 1e-9 is pruned.
   */
  private volatile double globalCutoff = Double.POSITIVE_INFINITY;

  private final AtomicBoolean hitMaxSimplex = new AtomicBoolean(false);
  private final AtomicBoolean workerError = new AtomicBoolean(false);
  /**
   * Keeps the first throwable raised by a worker (compareAndSet from null); solveInternal rethrows
   * it after all workers have finished.
   */
  private final AtomicReference<Throwable> workerFailure = new AtomicReference<>(null);
  private final AtomicBoolean rinsRunning = new AtomicBoolean(false);
  /**
   * Node-count threshold for the next RINS run; each claim multiplies it by four, so the
   * thresholds run 250, 1000, 4000 and so on.
   */
  private final AtomicLong nextRinsNode = new AtomicLong(250);

  /**
   * Smallest parent bound among nodes whose LP could not be solved even by the fallback. If it
   * stays below the cutoff, optimality cannot be claimed. The read-compare-write is done under
   * unresolvedLock because a volatile double alone does not make the update atomic.
   */
  private volatile double minUnresolvedBound = Double.POSITIVE_INFINITY;
  private final Object unresolvedLock = new Object();

  /**
   * The solver of the first, unpresolved root LP, reused to re-optimise continuous variables once
   * integers are fixed. polishBaseSnap is its warm-start basis and is advanced after each
   * successful polish.
   */
  private DualSimplexSolver polishSolver;
  private BasisSnapshot polishBaseSnap;

  public BranchAndCutSolver(MipModel originalModel, SolverConfig config) {
    this.originalModel = originalModel;
    this.config = config;
    this.stats = new SolverStats();
  }

  /**
   * The finally block records total time even when solveInternal throws, for example on a worker
   * failure or an unrecoverable LP error.
   */
  public SolveOutcome solve() {
    long totalStart = System.nanoTime();
    try {
      return solveInternal();
    } finally {
      stats.totalTimeNanos = System.nanoTime() - totalStart;
    }
  }

  private SolveOutcome solveInternal() {
    // Step one solves the LP relaxation of the model exactly as given, before presolve, so that
    // its point and basis can be reused for relaxedValues and for polishing.
    DualSimplexSolver origSolver = new DualSimplexSolver(originalModel, config);
    long tLp = System.nanoTime();
    DualSimplexSolver.LpResult origRoot = origSolver.solveInitial(config.maxLpIterations);
    stats.lpTimeNanos.addAndGet(System.nanoTime() - tLp);
    stats.lpSolves.incrementAndGet();
    stats.simplexIterations.addAndGet(origRoot.iterations);

    if (origRoot.status == DualSimplexSolver.LpStatus.INFEASIBLE) {
      return new SolveOutcome(SolutionType.VUOTUM, null, null, stats);
    }
    if (origRoot.status == DualSimplexSolver.LpStatus.UNBOUNDED) {
      return new SolveOutcome(SolutionType.ILLIMITATUM, null, null, stats);
    }
    if (origRoot.status == DualSimplexSolver.LpStatus.ITERATION_LIMIT) {
      return new SolveOutcome(SolutionType.MAX_ITERATIUM, null, null, stats);
    }

    // A status outside the three handled above, or an optimal status without a primal point, is
    // retried through the LpSolver-based fallback. If the fallback ends with a numerical error,
    // the next block is skipped and relaxedValues stays null.
    if (origRoot.status != DualSimplexSolver.LpStatus.OPTIMAL || origRoot.primalValues == null) {
      origRoot =
          solveModelLpFallback(
              originalModel, originalModel.lb, originalModel.ub, Double.NEGATIVE_INFINITY);
      if (origRoot.status == DualSimplexSolver.LpStatus.INFEASIBLE) {
        return new SolveOutcome(SolutionType.VUOTUM, null, null, stats);
      }
      if (origRoot.status == DualSimplexSolver.LpStatus.UNBOUNDED) {
        return new SolveOutcome(SolutionType.ILLIMITATUM, null, null, stats);
      }
      if (origRoot.status == DualSimplexSolver.LpStatus.ITERATION_LIMIT) {
        return new SolveOutcome(SolutionType.MAX_ITERATIUM, null, null, stats);
      }
    }

    if (origRoot.status == DualSimplexSolver.LpStatus.OPTIMAL) {
      relaxedValues = Arrays.copyOf(origRoot.primalValues, originalModel.numVars);
      stats.rootRelaxedObj = originalModel.toOriginalObjective(origRoot.objVal);

      polishSolver = origSolver;
      polishBaseSnap = origRoot.basis;

      // If the relaxation point already passes the full feasibility check, no search is needed.
      // The point is polished, or copied as is if polishing fails, and the outcome reports
      // bestBound equal to its objective.
      if (originalModel.verifyFeasibility(relaxedValues, config)) {
        double[] polished = polishFixedIntegerSolution(relaxedValues);
        incumbentValues =
            (polished != null) ? polished : Arrays.copyOf(relaxedValues, originalModel.numVars);
        double obj = originalModel.evaluateOriginalObjective(incumbentValues);
        incumbentInternalObj = originalModel.toInternalObjective(obj);
        stats.incumbentObj = obj;
        stats.bestBound = obj;
        SolutionType st = config.justTakeFeasible ? SolutionType.FEASIBLE : SolutionType.OPTIMUM;
        return new SolveOutcome(st, relaxedValues, incumbentValues, stats);
      }
    }

    // The simplex budget counts LP solves, fallback solves included, not iterations.
    if (stats.lpSolves.get() >= config.maxSimplexes) {
      return new SolveOutcome(SolutionType.MAX_NUM_SIMPLEX, relaxedValues, null, stats);
    }

    Presolver.PresolveResult pres = Presolver.presolve(originalModel, config, stats);
    if (pres.infeasible) {
      return new SolveOutcome(SolutionType.VUOTUM, relaxedValues, null, stats);
    }
    MipModel pModel = pres.presolvedModel;
    this.postMap = pres.postsolveMap;
    this.conflictGraph = pres.conflictGraph;
    this.vubMap = pres.vubMap;

    this.pureIntegerObjective = pModel.hasPureIntegerObjective();
    this.queue = new NodeQueue(config.justTakeFeasible);

    // Presolve eliminated every variable, so the whole solution comes from the postsolve map
    // applied to an empty vector; it is then snapped to integers and checked once.
    if (pModel.numVars == 0) {
      double[] origSol = postMap.unmapSolution(new double[0]);
      originalModel.snapIntegers(origSol);
      if (originalModel.verifyFeasibility(origSol, config)) {
        incumbentValues = origSol;
        double obj = originalModel.evaluateOriginalObjective(origSol);
        incumbentInternalObj = originalModel.toInternalObjective(obj);
        stats.incumbentObj = obj;
        stats.bestBound = obj;
        SolutionType st = config.justTakeFeasible ? SolutionType.FEASIBLE : SolutionType.OPTIMUM;
        return new SolveOutcome(st, relaxedValues, incumbentValues, stats);
      }
      return new SolveOutcome(SolutionType.VUOTUM, relaxedValues, null, stats);
    }

    // The presolved root LP is counted as the first explored node.
    DualSimplexSolver rootSolver = new DualSimplexSolver(pModel, config);
    tLp = System.nanoTime();
    DualSimplexSolver.LpResult pRoot = rootSolver.solveInitial(config.maxLpIterations);
    stats.lpTimeNanos.addAndGet(System.nanoTime() - tLp);
    stats.lpSolves.incrementAndGet();
    stats.simplexIterations.addAndGet(pRoot.iterations);
    stats.nodesExplored.incrementAndGet();

    if (pRoot.status == DualSimplexSolver.LpStatus.INFEASIBLE) {
      return new SolveOutcome(SolutionType.VUOTUM, relaxedValues, null, stats);
    }
    if (pRoot.status == DualSimplexSolver.LpStatus.UNBOUNDED) {
      return new SolveOutcome(SolutionType.ILLIMITATUM, relaxedValues, null, stats);
    }
    if (pRoot.status == DualSimplexSolver.LpStatus.ITERATION_LIMIT) {
      return new SolveOutcome(SolutionType.MAX_ITERATIUM, relaxedValues, null, stats);
    }

    if (pRoot.status != DualSimplexSolver.LpStatus.OPTIMAL || pRoot.primalValues == null) {
      pRoot = solveModelLpFallback(pModel, pModel.lb, pModel.ub, Double.NEGATIVE_INFINITY);
      if (pRoot.status == DualSimplexSolver.LpStatus.INFEASIBLE) {
        return new SolveOutcome(SolutionType.VUOTUM, relaxedValues, null, stats);
      }
      if (pRoot.status == DualSimplexSolver.LpStatus.UNBOUNDED) {
        return new SolveOutcome(SolutionType.ILLIMITATUM, relaxedValues, null, stats);
      }
      if (pRoot.status == DualSimplexSolver.LpStatus.ITERATION_LIMIT) {
        return new SolveOutcome(SolutionType.MAX_ITERATIUM, relaxedValues, null, stats);
      }
      // After the fallback, any status other than OPTIMAL with a point is treated as fatal,
      // because the tree would have no root bound to start from.
      if (pRoot.status != DualSimplexSolver.LpStatus.OPTIMAL || pRoot.primalValues == null) {
        throw new IllegalStateException(
            "Unrecoverable numerical error at presolved root LP: " + pRoot.status);
      }
    }

    // Working copies of the root bounds; probing later tightens them in place, and heuristics and
    // branching read them.
    double[] rootLb = pModel.copyLb();
    double[] rootUb = pModel.copyUb();

    if (config.enableHeuristics) {
      double[] rCand =
          PrimalHeuristics.tryRounding(
              pModel, originalModel, postMap, pRoot.primalValues, rootLb, rootUb, config);
      if (rCand != null) {
        tryUpdateIncumbent(rCand, true);
        if (config.justTakeFeasible && incumbentValues != null) {
          return new SolveOutcome(SolutionType.FEASIBLE, relaxedValues, incumbentValues, stats);
        }
      }
    }

    // The root LP point is unmapped and checked directly. If it is accepted and its bound already
    // reaches the cutoff, no better point can exist and the search ends here.
    double[] pSnapOrig = postMap.unmapSolution(pRoot.primalValues);
    if (originalModel.verifyFeasibility(pSnapOrig, config)
        && tryUpdateIncumbent(pSnapOrig, false)) {
      if (pRoot.objVal >= globalCutoff - 1e-9) {
        stats.bestBound = originalModel.toOriginalObjective(pRoot.objVal);
        SolutionType st = config.justTakeFeasible ? SolutionType.FEASIBLE : SolutionType.OPTIMUM;
        return new SolveOutcome(st, relaxedValues, incumbentValues, stats);
      }
    }

    List<Cut> rootCuts = new ArrayList<>();

    // Cut budgets scale with the row count. Example: with 50 rows, soft = min(120, max(40, 25)) =
    // 40 and hard = min(600, max(40, 50)) = 50; with 1000 rows, soft = 120 and hard = 600.
    final int softRootCutCap = Math.min(120, Math.max(40, pModel.numRows / 2));
    final int hardRootCutCap = Math.min(600, Math.max(softRootCutCap, pModel.numRows));
    if (config.enableCuts
        && pRoot.basis != null
        && pModel.numRows > 0
        && pModel.hasIntegerOrBinaryVars()) {
      CutManager rootCutMgr = new CutManager(pModel, config, conflictGraph, vubMap, stats);
      double prevObj = pRoot.objVal;
      int stallCount = 0;
      boolean lastRoundStrong = false;
      // Rounds also stop as soon as the root bound reaches the cutoff, since that already proves
      // the incumbent optimal.
      for (int round = 0;
          round < config.maxCutRoundsRoot && !(pRoot.objVal >= globalCutoff - 1e-9);
          round++) {

        if (stats.lpSolves.get() >= config.maxSimplexes) {
          break;
        }
        if (rootCuts.size() >= hardRootCutCap) {
          break;
        }
        // Past the soft cap, further rounds are allowed only while the previous round moved the
        // bound strongly; the hard cap is never exceeded.
        if (rootCuts.size() >= softRootCutCap && !lastRoundStrong) {
          break;
        }

        List<Cut> newCuts =
            rootCutMgr.separate(rootSolver, pRoot.primalValues, rootLb, rootUb, true);
        // Once past the soft cap, only sparse cuts with at most 32 nonzeros are kept, to limit row
        // density in the tree LPs.
        if (rootCuts.size() >= softRootCutCap && !newCuts.isEmpty()) {
          List<Cut> sparse = new ArrayList<>(newCuts.size());
          for (Cut c : newCuts) {
            if (c.cols.length <= 32) {
              sparse.add(c);
            }
          }
          newCuts = sparse;
        }
        if (newCuts.isEmpty()) {
          break;
        }
        int activeCap =
            (rootCuts.size() >= softRootCutCap && !lastRoundStrong)
                ? softRootCutCap
                : hardRootCutCap;
        // New cuts are trimmed to the space left under the active cap. Example: cap 50, 45 cuts
        // held, 8 separated, so only the first 5 are added.
        int remainingBudget = activeCap - rootCuts.size();
        if (newCuts.size() > remainingBudget) {
          newCuts = new ArrayList<>(newCuts.subList(0, remainingBudget));
        }
        tLp = System.nanoTime();
        DualSimplexSolver.LpResult nextRes =
            rootSolver.addCutsAndReoptimize(newCuts, config.maxLpIterations);
        stats.lpTimeNanos.addAndGet(System.nanoTime() - tLp);
        stats.lpSolves.incrementAndGet();
        stats.simplexIterations.addAndGet(nextRes.iterations);

        // An infeasible LP after adding cuts is read as the end of the search: with an incumbent
        // it is reported optimal, otherwise the model is reported infeasible.
        if (nextRes.status == DualSimplexSolver.LpStatus.INFEASIBLE) {
          if (incumbentValues != null) {
            stats.bestBound = stats.incumbentObj;
            return new SolveOutcome(SolutionType.OPTIMUM, relaxedValues, incumbentValues, stats);
          }
          return new SolveOutcome(SolutionType.VUOTUM, relaxedValues, null, stats);
        }
        // Any other non-optimal status ends cutting. pRoot and rootCuts keep the last optimal
        // round, so the rejected cuts are not carried into the tree model.
        if (nextRes.status != DualSimplexSolver.LpStatus.OPTIMAL) {
          break;
        }
        pRoot = nextRes;
        rootCuts.addAll(newCuts);

        if (config.enableHeuristics) {
          double[] rCand =
              PrimalHeuristics.tryRounding(
                  pModel, originalModel, postMap, pRoot.primalValues, rootLb, rootUb, config);
          if (rCand != null) {
            tryUpdateIncumbent(rCand, true);
            if (config.justTakeFeasible && incumbentValues != null) {
              return new SolveOutcome(SolutionType.FEASIBLE, relaxedValues, incumbentValues, stats);
            }
          }
        }
        // A round is strong when the bound rises by at least 1e-4 * (1 + |prev|) and stalls when
        // it rises by less than 1e-6 * (1 + |prev|). Example: prevObj = 100 needs a gain of 0.0101
        // to be strong, and a gain under 0.000101 stalls; two stalls in a row stop cutting.
        double delta = pRoot.objVal - prevObj;
        lastRoundStrong = delta >= 1e-4 * (1.0 + Math.abs(prevObj));
        if (rootCuts.size() >= softRootCutCap && !lastRoundStrong) {
          break;
        }
        if (delta < 1e-6 * (1.0 + Math.abs(prevObj))) {
          stallCount++;
          if (stallCount >= 2) {
            break;
          }
        } else {
          stallCount = 0;
        }
        prevObj = pRoot.objVal;
      }
    }
    // Stored in original objective sense, for reporting only.
    stats.rootAfterCutsObj = originalModel.toOriginalObjective(pRoot.objVal);

    double[] postCutOrig = postMap.unmapSolution(pRoot.primalValues);
    if (originalModel.verifyFeasibility(postCutOrig, config)) {
      tryUpdateIncumbent(postCutOrig, false);
    }

    // Diving starts from the cut root basis. The feasibility pump is tried only when still no
    // incumbent exists, and in feasible-only mode the first point found ends the solve.
    if (config.enableHeuristics && pRoot.objVal < globalCutoff - 1e-9) {
      double[] diveCand =
          PrimalHeuristics.tryDiving(
              rootSolver,
              pModel,
              originalModel,
              postMap,
              pRoot.primalValues,
              rootLb,
              rootUb,
              pRoot.basis,
              config,
              stats);
      if (diveCand != null) {
        tryUpdateIncumbent(diveCand, true);
        if (config.justTakeFeasible && incumbentValues != null) {
          return new SolveOutcome(SolutionType.FEASIBLE, relaxedValues, incumbentValues, stats);
        }
      }

      if (incumbentValues == null) {
        double[] fpCand =
            PrimalHeuristics.tryFeasibilityPump(pModel, originalModel, postMap, pRoot.primalValues, config);
        if (fpCand != null) {
          tryUpdateIncumbent(fpCand, true);
          if (config.justTakeFeasible && incumbentValues != null) {
            return new SolveOutcome(SolutionType.FEASIBLE, relaxedValues, incumbentValues, stats);
          }
        }
      }
    }

    // The root bound at or above the cutoff proves the incumbent optimal before any branching.
    if (pRoot.objVal >= globalCutoff - 1e-9) {
      stats.bestBound = stats.incumbentObj;
      SolutionType st = config.justTakeFeasible ? SolutionType.FEASIBLE : SolutionType.OPTIMUM;
      return new SolveOutcome(st, relaxedValues, incumbentValues, stats);
    }
    if (stats.lpSolves.get() >= config.maxSimplexes) {
      return new SolveOutcome(SolutionType.MAX_NUM_SIMPLEX, relaxedValues, incumbentValues, stats);
    }

    // With no root cuts the tree model is pModel itself; otherwise cuts become rows with no lower
    // side (-inf <= a.x <= rhs).
    this.treeModel = buildTreeModelWithRootCuts(pModel, rootCuts);
    treeModel.ensureLocksComputed();
    this.propColRows = treeModel.getColRowsForPropagation(pModel.numRows, 64);
    this.pseudoCosts = new PseudoCostTable(treeModel.numVars);

    // Probing returns false when both values of some binary fail propagation. Nothing feasible
    // then remains within the current bounds, so an existing incumbent is optimal; without one the
    // model is infeasible.
    if (config.enableRootProbing && treeModel.numRows > 0 && treeModel.hasIntegerOrBinaryVars()) {
      if (!runRootBinaryProbing(pRoot.primalValues, rootLb, rootUb)) {
        if (incumbentValues != null) {
          stats.bestBound = stats.incumbentObj;
          return new SolveOutcome(SolutionType.OPTIMUM, relaxedValues, incumbentValues, stats);
        }
        return new SolveOutcome(SolutionType.VUOTUM, relaxedValues, null, stats);
      }
    }

    DualSimplexSolver treeRootSolver = new DualSimplexSolver(treeModel, config);

    // The cut root basis is reused only if its row count matches the tree model. With no root
    // cuts, pRoot.basis is used as it stands, which may itself be null.
    BasisSnapshot rootSnap =
        (!rootCuts.isEmpty()
                && (pRoot.basis == null || pRoot.basis.numRows != treeModel.numRows))
            ? null
            : pRoot.basis;

    // The tree root LP is re-solved from that basis, because probing may have tightened rootLb and
    // rootUb. Only an optimal point replaces pRoot; any other non-infeasible status keeps the
    // earlier root result.
    if (rootSnap != null) {
      DualSimplexSolver.LpResult reRoot =
          treeRootSolver.warmStartSolve(
              rootSnap, rootLb, rootUb, config.maxLpIterations, false);
      if (reRoot.status == DualSimplexSolver.LpStatus.INFEASIBLE) {
        if (incumbentValues != null) {
          stats.bestBound = stats.incumbentObj;
          return new SolveOutcome(SolutionType.OPTIMUM, relaxedValues, incumbentValues, stats);
        }
        return new SolveOutcome(SolutionType.VUOTUM, relaxedValues, null, stats);
      }
      if (reRoot.status == DualSimplexSolver.LpStatus.OPTIMAL && reRoot.primalValues != null) {
        pRoot = reRoot;
        rootSnap = reRoot.basis;
        if (pRoot.objVal >= globalCutoff - 1e-9 && incumbentValues != null) {
          stats.bestBound = stats.incumbentObj;
          SolutionType st = config.justTakeFeasible ? SolutionType.FEASIBLE : SolutionType.OPTIMUM;
          return new SolveOutcome(st, relaxedValues, incumbentValues, stats);
        }
      }
    }

    // Depth 0. The solver is passed only when a basis exists, so branching scores can work from
    // it; otherwise the call receives null.
    BranchingStrategy.BranchDecision rootDec =
        BranchingStrategy.selectBranch(
            treeModel,
            (rootSnap != null ? treeRootSolver : null),
            pseudoCosts,
            pRoot.primalValues,
            rootLb,
            rootUb,
            pRoot.objVal,
            globalCutoff,
            0,
            config,
            stats);
    // No branching candidate remains, so the root LP point is the final candidate: it is checked
    // directly, then polished if the direct check fails.
    if (rootDec == null) {
      double[] orig = postMap.unmapSolution(pRoot.primalValues);
      if ((originalModel.verifyFeasibility(orig, config) && tryUpdateIncumbent(orig, false))
          || tryPolishAndUpdateIncumbent(orig)) {
        stats.bestBound = stats.incumbentObj;
        return new SolveOutcome(
            config.justTakeFeasible ? SolutionType.FEASIBLE : SolutionType.OPTIMUM,
            relaxedValues,
            incumbentValues,
            stats);
      }
      return new SolveOutcome(SolutionType.VUOTUM, relaxedValues, null, stats);
    }
    if (rootDec.action == BranchingStrategy.Action.PRUNE_NODE) {
      if (incumbentValues != null) {
        stats.bestBound = stats.incumbentObj;
        return new SolveOutcome(SolutionType.OPTIMUM, relaxedValues, incumbentValues, stats);
      }
      return new SolveOutcome(SolutionType.VUOTUM, relaxedValues, null, stats);
    }
    // The root is queued again with one variable's bounds tightened, at the same bound and depth.
    // branchVar is -1, so no pseudo-cost is recorded when it is solved.
    if (rootDec.action == BranchingStrategy.Action.RESOLVE_TIGHTENED) {
      SearchNode.BoundDelta rootTight =
          new SearchNode.BoundDelta(null, rootDec.varIdx, rootDec.downBound, rootDec.upBound);
      SearchNode tightenedRoot =
          new SearchNode(rootTight, rootSnap, pRoot.objVal, pRoot.objVal, 0, -1, false, 0.0);
      queue.push(tightenedRoot);
    } else {
      pushDecisionChildren(rootDec, null, rootLb, rootUb, rootSnap, pRoot.objVal, 0);
    }

    // With one thread the tree is explored on the calling thread, so any exception propagates
    // directly instead of going through workerFailure.
    if (config.numThreads <= 1) {
      runWorkerLoop(true);
    } else {
      // At most 64 workers share the queue. The latch makes this thread wait until every worker
      // has returned or failed before results are read.
      int workers = Math.min(config.numThreads, 64);
      ExecutorService pool = Executors.newFixedThreadPool(workers);
      CountDownLatch latch = new CountDownLatch(workers);
      try {
        for (int w = 0; w < workers; w++) {
          pool.submit(
              new Runnable() {
                public void run() {
                  try {
                    runWorkerLoop(false);
                  } catch (Throwable t) {
                    workerFailure.compareAndSet(null, t);
                    workerError.set(true);
                    // On OutOfMemoryError the queue is emptied to free node memory; other failures
                    // only ask the remaining workers to stop.
                    if (t instanceof OutOfMemoryError) {

                      queue.clearOnAbort();
                    } else {
                      queue.requestStop();
                    }
                  } finally {
                    latch.countDown();
                  }
                }
              });
        }
        latch.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        workerFailure.compareAndSet(null, new RuntimeException("Branch-and-Cut interrupted", e));
        workerError.set(true);
        queue.requestStop();
      } finally {
        pool.shutdownNow();
      }
    }

    // The first worker failure is rethrown. Errors and RuntimeExceptions pass through unchanged;
    // checked throwables are wrapped.
    Throwable err = workerFailure.get();
    if (err != null) {
      if (err instanceof Error) {
        throw (Error) err;
      }
      if (err instanceof RuntimeException) {
        throw (RuntimeException) err;
      }
      throw new RuntimeException("Worker failure in Branch-and-Cut", err);
    }

    // When the LP budget stopped the search, the best point so far is returned without an
    // optimality claim.
    if (hitMaxSimplex.get()) {
      return new SolveOutcome(SolutionType.MAX_NUM_SIMPLEX, relaxedValues, incumbentValues, stats);
    }

    // Un nodo con rilassamento LP irrisolto impedisce di dimostrare l'ottimalita',
    // a meno che il suo bound non sia gia' oltre il cutoff dell'incumbente.
    double unresolvedBnd = minUnresolvedBound;
    if (unresolvedBnd < Double.POSITIVE_INFINITY) {
      boolean prunedByIncumbent = (incumbentValues != null)
          && (unresolvedBnd >= globalCutoff - 1e-9);
      if (!prunedByIncumbent) {

        // Feasible-only mode needs no proof, so an incumbent is still returned even though a
        // node's LP stayed unsolved.
        if (config.justTakeFeasible && incumbentValues != null) {
          return new SolveOutcome(SolutionType.FEASIBLE, relaxedValues, incumbentValues, stats);
        }
        throw new IllegalStateException(
            "Unrecoverable numerical error in Branch-and-Cut LP relaxation "
                + "(unresolvedBound=" + unresolvedBnd
                + ", cutoff=" + globalCutoff + ")");
      }
    }

    // The queue is exhausted with no unresolved nodes, so an incumbent is optimal and its absence
    // means infeasible.
    if (incumbentValues != null) {
      stats.bestBound = stats.incumbentObj;
      SolutionType st = config.justTakeFeasible ? SolutionType.FEASIBLE : SolutionType.OPTIMUM;
      return new SolveOutcome(st, relaxedValues, incumbentValues, stats);
    }
    return new SolveOutcome(SolutionType.VUOTUM, relaxedValues, null, stats);
  }

  /**
   * One worker's search loop. Each worker owns its LP solver, cut manager, bound work arrays,
   * propagator, branching scratch and local depth-first stack. Queue, statistics, pseudo-costs and
   * the incumbent are shared. A popped node is followed by plunging into its primary child, while
   * siblings go to the shared queue or to the local stack.
   */
  private void runWorkerLoop(boolean singleThread) {
    DualSimplexSolver solver = new DualSimplexSolver(treeModel, config);
    CutManager cutMgr =
        (!config.enableCuts || treeModel.numRows <= 0 || !treeModel.hasIntegerOrBinaryVars())
            ? null
            : new CutManager(treeModel, config, conflictGraph, vubMap, stats);
    // Row count of the tree model before node cuts; node cuts added past it are truncated before
    // the next node is solved.
    final int baseTreeRows = solver.getBaseNumRows();
    final int n = treeModel.numVars;
    double[] workLb = new double[n];
    double[] workUb = new double[n];
    NodePropagator propagator = new NodePropagator(treeModel, propColRows, conflictGraph);
    BranchingStrategy.Scratch branchScratch = new BranchingStrategy.Scratch(n);

    ArrayDeque<SearchNode> localDfsStack = new ArrayDeque<>();
    long localNodeCount = 0L;
    while (!queue.isStopRequested()) {
      // A null from popOrWait means no more work will arrive, and the worker ends.
      SearchNode current = queue.popOrWait();
      if (current == null) {
        break;
      }
      // The finally block pairs each popped node with one markWorkerFinished call, even when an
      // exception escapes the plunge.
      try {
        int plungeDepth = 0;
        boolean hotLuAvailable = false;
        while ((current != null || !localDfsStack.isEmpty()) && !queue.isStopRequested()) {
          // A node taken from the local stack is unrelated to the solver's current factorisation,
          // so the plunge depth and the hot-LU flag are reset.
          if (current == null) {
            current = localDfsStack.pop();
            plungeDepth = 0;
            hotLuAvailable = false;
          }
          if (stats.lpSolves.get() >= config.maxSimplexes) {
            hitMaxSimplex.set(true);
            queue.requestStop();
            break;
          }
          // Cheap pruning before any LP work: the cutoff may have fallen since the node was
          // created.
          if (current.parentBound >= globalCutoff - 1e-9) {
            stats.nodesPrunedByBound.incrementAndGet();
            current = null;
            continue;
          }

          // Cuts added at the previous node are removed so this node is solved on the tree model's
          // rows only; the factorisation then no longer matches, so hot-LU is switched off.
          if (solver.getNumRows() > baseTreeRows) {
            solver.truncateCuts(baseTreeRows);
            hotLuAvailable = false;
          }
          // Fills workLb and workUb from the tree model's bounds plus the node's chain of bound
          // deltas.
          current.materializeBounds(treeModel.lb, treeModel.ub, workLb, workUb);

          SearchNode.BoundDelta currentBounds = current.bounds;
          if (currentBounds != null) {
            // Only the node's own bound change is propagated. On success, currentBounds becomes
            // the propagator's extended delta chain, so children inherit the implied tightenings.
            if (!propagator.propagateSingle(
                currentBounds.varIdx, workLb, workUb, currentBounds)) {
              stats.nodesPrunedByInfeasibility.incrementAndGet();
              current = null;
              continue;
            }
            currentBounds = propagator.getResultBounds();
          }
          long tLp = System.nanoTime();
          DualSimplexSolver.LpResult res =
              solver.warmStartSolve(
                  current.basis, workLb, workUb, config.maxLpIterations, hotLuAvailable);
          stats.lpTimeNanos.addAndGet(System.nanoTime() - tLp);
          stats.lpSolves.incrementAndGet();
          stats.simplexIterations.addAndGet(res.iterations);
          stats.nodesExplored.incrementAndGet();
          localNodeCount++;

          // A warm start that neither proves optimality nor infeasibility is retried once from
          // scratch, with no basis, if a basis or hot LU was used.
          if (res.status != DualSimplexSolver.LpStatus.OPTIMAL
              && res.status != DualSimplexSolver.LpStatus.INFEASIBLE) {
            if (current.basis != null || hotLuAvailable) {
              tLp = System.nanoTime();
              res = solver.warmStartSolve(null, workLb, workUb, config.maxLpIterations, false);
              stats.lpTimeNanos.addAndGet(System.nanoTime() - tLp);
              stats.lpSolves.incrementAndGet();
              stats.simplexIterations.addAndGet(res.iterations);
              hotLuAvailable = false;
            }
          }
          if (res.status != DualSimplexSolver.LpStatus.OPTIMAL
              && res.status != DualSimplexSolver.LpStatus.INFEASIBLE) {
            // Last resort is the LpSolver fallback, which keeps any bound it returns no lower than
            // the node's parent bound.
            res = solveModelLpFallback(treeModel, workLb, workUb, current.parentBound);
            hotLuAvailable = false;
          }
          if (res.status == DualSimplexSolver.LpStatus.INFEASIBLE) {
            stats.nodesPrunedByInfeasibility.incrementAndGet();
            current = null;
            continue;
          }
          // An unsolvable node is dropped from the search, but its parent bound is remembered so
          // the final status can refuse to claim optimality.
          if (res.status != DualSimplexSolver.LpStatus.OPTIMAL) {
            recordUnresolvedNode(current.parentBound);
            current = null;
            continue;
          }

          if (current.branchVar >= 0) {
            // Degradation is the child's LP value minus the parent bound. Example: parent 10.0,
            // child 12.5 gives 2.5, recorded with the branching side and fractional distance.
            double deg = res.objVal - current.parentBound;
            pseudoCosts.record(current.branchVar, current.branchUp, current.branchFrac, deg);
          }
          if (res.objVal >= globalCutoff - 1e-9) {
            stats.nodesPrunedByBound.incrementAndGet();
            current = null;
            continue;
          }

          // One round of local cuts, only at depths up to maxCutDepthTree. If the cut LP ends
          // neither optimal nor infeasible, the result without cuts is kept.
          if (cutMgr != null
              && res.basis != null
              && current.depth <= config.maxCutDepthTree
              && config.maxCutRoundsTree > 0) {
            List<Cut> nodeCuts =
                cutMgr.separate(solver, res.primalValues, workLb, workUb, false);
            if (!nodeCuts.isEmpty()) {
              tLp = System.nanoTime();
              DualSimplexSolver.LpResult cutRes =
                  solver.addCutsAndReoptimize(nodeCuts, config.maxLpIterations);
              stats.lpTimeNanos.addAndGet(System.nanoTime() - tLp);
              stats.lpSolves.incrementAndGet();
              stats.simplexIterations.addAndGet(cutRes.iterations);
              if (cutRes.status == DualSimplexSolver.LpStatus.INFEASIBLE) {
                stats.nodesPrunedByInfeasibility.incrementAndGet();
                current = null;
                continue;
              }
              if (cutRes.status == DualSimplexSolver.LpStatus.OPTIMAL) {
                res = cutRes;
                if (res.objVal >= globalCutoff - 1e-9) {
                  stats.nodesPrunedByBound.incrementAndGet();
                  current = null;
                  continue;
                }
              }
            }
          }

          double[] origCand = null;
          // With SOS constraints present, every LP point is unmapped and checked against the
          // original model; otherwise only points that isDiscreteFeasible accepts are.
          // tryUpdateIncumbent returns true for any feasible point, improving or not, and the node
          // then needs no branching.
          if (!treeModel.sosConstraints.isEmpty()
              || treeModel.isDiscreteFeasible(res.primalValues, config)) {
            origCand = postMap.unmapSolution(res.primalValues);
            if (originalModel.verifyFeasibility(origCand, config)
                && tryUpdateIncumbent(origCand, false)) {
              current = null;
              continue;
            }
          }

          boolean hasInc = (incumbentValues != null);
          boolean runRounding;
          if (config.enableHeuristics) {
            if (!hasInc) {
              // Rounding frequency: without an incumbent, at depth up to 12 or every 4th node this
              // worker solves ((count & 3) == 0); with one, at depth up to 6 or every 8th node.
              runRounding = (current.depth <= 12) || ((localNodeCount & 3) == 0);
            } else {
              runRounding = (current.depth <= 6) || ((localNodeCount & 7) == 0);
            }
          } else {
            runRounding = false;
          }
          if (runRounding) {
            double[] rCand =
                PrimalHeuristics.tryRounding(
                    treeModel, originalModel, postMap, res.primalValues, workLb, workUb, config);
            if (rCand != null) {
              tryUpdateIncumbent(rCand, true);
              if (res.objVal >= globalCutoff - 1e-9 || queue.isStopRequested()) {
                current = null;
                continue;
              }
            }
          }

          // RINS: eseguito di rado (la soglia di nodi esplorati quadruplica
          // a ogni esecuzione) e da un solo worker alla volta.
          boolean runRins = config.enableHeuristics && config.enableRins
              && incumbentValues != null && res.objVal < globalCutoff - 1e-4;
          if (runRins) {
            long explored = stats.nodesExplored.get();
            long target = nextRinsNode.get();
            // The worker that moves the threshold with compareAndSet claims this run. If another
            // RINS is still active the claimed threshold is used up without running, and
            // rinsRunning keeps runs to one at a time.
            if (explored >= target && nextRinsNode.compareAndSet(target, target * 4)) {
              if (rinsRunning.compareAndSet(false, true)) {
                try {
                  // Reads the volatile incumbent once, so RINS works on one consistent array even
                  // if another worker replaces it.
                  double[] incSnap = incumbentValues;
                  double[] rinsCand = PrimalHeuristics.tryRins(
                      treeModel, originalModel, postMap, res.primalValues, incSnap, config);
                  if (rinsCand != null) {
                    tryUpdateIncumbent(rinsCand, true);
                    if (res.objVal >= globalCutoff - 1e-9 || queue.isStopRequested()) {
                      current = null;
                      continue;
                    }
                  }
                } finally {
                  rinsRunning.set(false);
                }
              }
            }
          }

          // Reduced-cost fixing needs an incumbent for the cutoff, plus the basis status and
          // reduced costs of this LP. rcFixed counts the variables whose bounds it tightened, and
          // those seed a new propagation pass.
          if (incumbentValues != null && res.basis != null && res.reducedCosts != null) {
            int rcFixed =
                propagator.applyReducedCostFixing(
                    res.objVal,
                    globalCutoff,
                    res.reducedCosts,
                    res.basis.varStatus,
                    workLb,
                    workUb,
                    currentBounds);
            if (rcFixed > 0) {
              currentBounds = propagator.getResultBounds();
              if (!propagator.propagate(
                  propagator.getSeedBuffer(), rcFixed, workLb, workUb, currentBounds)) {
                stats.nodesPrunedByInfeasibility.incrementAndGet();
                current = null;
                continue;
              }
              currentBounds = propagator.getResultBounds();
              // If the LP point now lies outside the tightened bounds by more than 1e-6, the same
              // node is solved again at the same depth with the new bounds and basis, rather than
              // branching on a stale point.
              boolean lpViolated = false;
              for (int j = 0; j < n; j++) {
                double xv = res.primalValues[j];
                if (xv < workLb[j] - 1e-6 || xv > workUb[j] + 1e-6) {
                  lpViolated = true;
                  break;
                }
              }
              if (lpViolated) {
                current = new SearchNode(
                    currentBounds, res.basis, res.objVal, res.objVal,
                    current.depth, -1, false, 0.0);
                hotLuAvailable =
                    (res.basis != null && solver.getNumRows() == baseTreeRows);
                continue;
              }
            }
          }

          BranchingStrategy.BranchDecision dec =
              BranchingStrategy.selectBranch(
                  treeModel,
                  (res.basis != null ? solver : null),
                  pseudoCosts,
                  res.primalValues,
                  workLb,
                  workUb,
                  res.objVal,
                  globalCutoff,
                  current.depth,
                  config,
                  stats,
                  branchScratch);
          // No branching candidate: the LP point, unmapped once and reused if already done above,
          // is tried directly and then through polishing.
          if (dec == null) {
            if (origCand == null) {
              origCand = postMap.unmapSolution(res.primalValues);
            }
            if (!(originalModel.verifyFeasibility(origCand, config)
                && tryUpdateIncumbent(origCand, false))) {

              tryPolishAndUpdateIncumbent(origCand);
            }
            current = null;
            continue;
          }
          if (dec.action == BranchingStrategy.Action.PRUNE_NODE) {
            stats.nodesPrunedByBound.incrementAndGet();
            current = null;
            continue;
          }
          // The node is solved again with one variable's bounds tightened, keeping depth and bound
          // and recording no pseudo-cost.
          if (dec.action == BranchingStrategy.Action.RESOLVE_TIGHTENED) {
            SearchNode.BoundDelta tightDelta =
                new SearchNode.BoundDelta(currentBounds, dec.varIdx, dec.downBound, dec.upBound);
            current =
                new SearchNode(
                    tightDelta,
                    res.basis,
                    res.objVal,
                    res.objVal,
                    current.depth,
                    -1,
                    false,
                    0.0);
            hotLuAvailable = (res.basis != null);
            continue;
          }

          // In memory-saving mode children stay on this worker's local stack, and plunging has no
          // depth limit. When the queue asks for it, the basis is dropped from the node stored for
          // later (queuedSnap), while the primary child always keeps the current basis.
          boolean memSave = queue.isMemorySavingMode();
          BasisSnapshot queuedSnap = queue.shouldDropBasis() ? null : res.basis;
          SearchNode[] children =
              buildChildren(
                  dec, currentBounds, workLb, workUb, res.basis, queuedSnap, res.objVal, current.depth);
          SearchNode primaryChild = children[0];
          SearchNode secondaryChild = children[1];
          if (memSave) {
            if (secondaryChild != null) {
              localDfsStack.push(secondaryChild);
            }
            if (primaryChild != null) {
              current = primaryChild;
              plungeDepth++;
              hotLuAvailable = (res.basis != null && solver.getNumRows() == baseTreeRows);
            } else {
              current = null;
            }
          } else {
            // Otherwise the sibling goes to the shared queue, and the oldest local-stack node is
            // also handed over while fewer than 4096 nodes are live, so other workers get work.
            // The primary child is followed only while plungeDepth is below maxPlungeDepth.
            if (secondaryChild != null) {
              queue.push(secondaryChild);
            }
            if (!localDfsStack.isEmpty() && queue.getLiveNodes() < 4096) {
              queue.push(localDfsStack.pollLast());
            }
            if (primaryChild != null && plungeDepth < config.maxPlungeDepth) {
              current = primaryChild;
              plungeDepth++;
              hotLuAvailable = (res.basis != null && solver.getNumRows() == baseTreeRows);
            } else {
              if (primaryChild != null) {
                queue.push(primaryChild);
              }
              current = null;
            }
          }
        }
      } finally {
        // Nodes left on the local stack when the plunge ends by a stop request, the simplex budget
        // or an exception are discarded.
        localDfsStack.clear();
        queue.markWorkerFinished();
      }
    }
  }

  /**
   * Used for the root, where both children receive the same basis snapshot and both are pushed to
   * the shared queue in primary-then-secondary order.
   */
  private void pushDecisionChildren(
      BranchingStrategy.BranchDecision dec,
      SearchNode.BoundDelta parentDelta,
      double[] lb,
      double[] ub,
      BasisSnapshot snap,
      double parentObj,
      int depth) {
    SearchNode[] children =
        buildChildren(dec, parentDelta, lb, ub, snap, snap, parentObj, depth);
    if (children[0] != null) {
      queue.push(children[0]);
    }
    if (children[1] != null) {
      queue.push(children[1]);
    }
  }

  /**
   * Returns {primary, secondary}, where a slot is null if that child's bound range would be empty
   * beyond primalTol. Each child's delta is chained onto parentDelta. Only integer branching
   * children carry a branching variable and fraction for pseudo-costs; the others use -1.
   */
  private SearchNode[] buildChildren(
      BranchingStrategy.BranchDecision dec,
      SearchNode.BoundDelta parentDelta,
      double[] lb,
      double[] ub,
      BasisSnapshot primarySnap,
      BasisSnapshot secondarySnap,
      double parentObj,
      int depth) {
    SearchNode c1 = null;
    SearchNode c2 = null;
    if (dec.action == BranchingStrategy.Action.BRANCH_INTEGER) {
      int j = dec.varIdx;
      double v = dec.varVal;
      // Distances to the rounded bounds. Example: v = 2.3 with downBound 2 and upBound 3 gives
      // fDown 0.3 and fUp 0.7.
      double fDown = v - dec.downBound;
      double fUp = dec.upBound - v;
      // When the up child is preferred, the arrays are swapped so the preferred child is first and
      // gets primarySnap.
      BasisSnapshot snapDown = dec.preferUpFirst ? secondarySnap : primarySnap;
      BasisSnapshot snapUp = dec.preferUpFirst ? primarySnap : secondarySnap;
      if (lb[j] <= dec.downBound + config.primalTol) {
        SearchNode.BoundDelta dDelta = new SearchNode.BoundDelta(parentDelta, j, lb[j], dec.downBound);
        c1 = new SearchNode(dDelta, snapDown, parentObj, dec.downEstimate, depth + 1, j, false, fDown);
      }
      if (ub[j] >= dec.upBound - config.primalTol) {
        SearchNode.BoundDelta uDelta = new SearchNode.BoundDelta(parentDelta, j, dec.upBound, ub[j]);
        c2 = new SearchNode(uDelta, snapUp, parentObj, dec.upEstimate, depth + 1, j, true, fUp);
      }
      return dec.preferUpFirst ? new SearchNode[] {c2, c1} : new SearchNode[] {c1, c2};
    } else if (dec.action == BranchingStrategy.Action.BRANCH_SEMICONT) {
      int j = dec.varIdx;
      // Semicontinuous split: one child fixes the variable to zero, which requires zero to lie
      // within its bounds; the other raises its lower bound to dec.upBound. Both use the parent's
      // objective as their estimate.
      if (lb[j] <= config.primalTol && ub[j] >= -config.primalTol) {
        SearchNode.BoundDelta zDelta =
            new SearchNode.BoundDelta(parentDelta, j, Math.max(lb[j], 0.0), Math.min(ub[j], 0.0));
        c1 = new SearchNode(zDelta, primarySnap, parentObj, parentObj, depth + 1, -1, false, 0.0);
      }
      if (ub[j] >= dec.upBound - config.primalTol) {
        SearchNode.BoundDelta iDelta =
            new SearchNode.BoundDelta(parentDelta, j, Math.max(lb[j], dec.upBound), ub[j]);
        c2 = new SearchNode(iDelta, secondarySnap, parentObj, parentObj, depth + 1, -1, false, 0.0);
      }
      return new SearchNode[] {c1, c2};
    } else if (dec.action == BranchingStrategy.Action.BRANCH_SOS) {
      // Each SOS side fixes a list of members to zero. A side is dropped entirely if any member's
      // bounds exclude zero.
      if (dec.sosLeftFixZero != null) {
        SearchNode.BoundDelta lDelta = parentDelta;
        boolean ok = true;
        for (int k = 0; k < dec.sosLeftFixZero.length; k++) {
          int idx = dec.sosLeftFixZero[k];
          if (lb[idx] > config.primalTol || ub[idx] < -config.primalTol) {
            ok = false;
            break;
          }
          lDelta =
              new SearchNode.BoundDelta(lDelta, idx, Math.max(lb[idx], 0.0), Math.min(ub[idx], 0.0));
        }
        if (ok) {
          c1 = new SearchNode(lDelta, primarySnap, parentObj, parentObj, depth + 1, -1, false, 0.0);
        }
      }
      if (dec.sosRightFixZero != null) {
        SearchNode.BoundDelta rDelta = parentDelta;
        boolean ok = true;
        for (int k = 0; k < dec.sosRightFixZero.length; k++) {
          int idx = dec.sosRightFixZero[k];
          if (lb[idx] > config.primalTol || ub[idx] < -config.primalTol) {
            ok = false;
            break;
          }
          rDelta =
              new SearchNode.BoundDelta(rDelta, idx, Math.max(lb[idx], 0.0), Math.min(ub[idx], 0.0));
        }
        if (ok) {
          c2 = new SearchNode(rDelta, secondarySnap, parentObj, parentObj, depth + 1, -1, false, 0.0);
        }
      }
      return new SearchNode[] {c1, c2};
    } else {
      return new SearchNode[] {null, null};
    }
  }

  /**
   * LP-only recovery path. It builds a copy of the model with every variable continuous (type 0),
   * no semicontinuous flags and no SOS, over the given bounds, and solves it with LpSolver.
   * Infeasibility and optimality are believed only when the reported maxError is finite.
   */
  private DualSimplexSolver.LpResult solveModelLpFallback(
      MipModel baseModel, double[] lb, double[] ub, double parentBound) {
    int n = baseModel.numVars;
    byte[] allCont = new byte[n];
    boolean[] noSemi = new boolean[n];
    double[] zeroArr = new double[n];

    MipModel localContModel =
        new MipModel(
            n,
            baseModel.numRows,
            baseModel.maximize,
            baseModel.obj,
            baseModel.objOffset,
            Arrays.copyOf(lb, n),
            Arrays.copyOf(ub, n),
            allCont,
            noSemi,
            zeroArr,
            zeroArr,
            baseModel.varNames,
            baseModel.rowColIdx,
            baseModel.rowVal,
            baseModel.rowLhs,
            baseModel.rowRhs,
            Collections.emptyList());

    long tLp = System.nanoTime();
    LpSolver.LpOutcome out = new LpSolver(localContModel, config).solve();
    stats.lpTimeNanos.addAndGet(System.nanoTime() - tLp);
    stats.lpSolves.incrementAndGet();
    stats.simplexIterations.addAndGet(out.iterations);

    if (out.status == SolutionType.VUOTUM
        && !Double.isInfinite(out.maxError)) {
      return new DualSimplexSolver.LpResult(
          DualSimplexSolver.LpStatus.INFEASIBLE, Double.POSITIVE_INFINITY, null, null, out.iterations);
    }
    if (out.status == SolutionType.ILLIMITATUM) {
      return new DualSimplexSolver.LpResult(
          DualSimplexSolver.LpStatus.UNBOUNDED, Double.NEGATIVE_INFINITY, null, null, out.iterations);
    }
    if (out.status == SolutionType.MAX_ITERATIUM) {
      return new DualSimplexSolver.LpResult(
          DualSimplexSolver.LpStatus.ITERATION_LIMIT, Double.NaN, null, null, out.iterations);
    }
    if (out.status == SolutionType.OPTIMUM
        || out.status == SolutionType.FEASIBLE) {
      if (out.solutionValues != null && !Double.isInfinite(out.maxError)) {

        double origSenseObj = localContModel.evaluateOriginalObjective(out.solutionValues);
        double internalObj = localContModel.toInternalObjective(origSenseObj);
        // The bound is lowered slightly so it stays valid despite solver error, and is never
        // reported below the parent bound. Example: internal 200 gives 200 - 1e-7 * 201 =
        // 199.9999799.
        double validBound =
            Math.max(parentBound, internalObj - 1e-7 * (1.0 + Math.abs(internalObj)));
        return new DualSimplexSolver.LpResult(
            DualSimplexSolver.LpStatus.OPTIMAL,
            validBound,
            out.solutionValues,
            null,
            out.iterations);
      }
    }

    // Second attempt searches only for a feasible point. Such a point carries no new bound, so it
    // is accepted only with a finite parent bound, which it reports unchanged. At the root,
    // parentBound is -infinity, so this pass can only prove infeasibility.
    tLp = System.nanoTime();
    SolverConfig feasCfg = config.withJustTakeFeasible(true);
    LpSolver.LpOutcome feasOut = new LpSolver(localContModel, feasCfg).solve();
    stats.lpTimeNanos.addAndGet(System.nanoTime() - tLp);
    stats.lpSolves.incrementAndGet();
    stats.simplexIterations.addAndGet(feasOut.iterations);
    int totalIters = out.iterations + feasOut.iterations;

    if (feasOut.status == SolutionType.VUOTUM
        && !Double.isInfinite(feasOut.maxError)) {
      return new DualSimplexSolver.LpResult(
          DualSimplexSolver.LpStatus.INFEASIBLE, Double.POSITIVE_INFINITY, null, null, totalIters);
    }
    if (parentBound > Double.NEGATIVE_INFINITY
        && (feasOut.status == SolutionType.FEASIBLE
            || feasOut.status == SolutionType.OPTIMUM)
        && feasOut.solutionValues != null
        && !Double.isInfinite(feasOut.maxError)) {
      return new DualSimplexSolver.LpResult(
          DualSimplexSolver.LpStatus.OPTIMAL,
          parentBound,
          feasOut.solutionValues,
          null,
          totalIters);
    }
    return new DualSimplexSolver.LpResult(
        DualSimplexSolver.LpStatus.NUMERICAL_ERROR, Double.NaN, null, null, totalIters);
  }

  private void recordUnresolvedNode(double parentBound) {
    synchronized (unresolvedLock) {
      if (parentBound < minUnresolvedBound) {
        minUnresolvedBound = parentBound;
      }
    }
  }

  /**
   * Probes up to 80 unfixed binaries that appear in at least one propagation row, taking
   * fractional root values (strictly between 0.01 and 0.99) in the first pass and the rest in the
   * second. Each candidate is propagated at 0 and at 1 on copies of the root bounds. Results are
   * written into rootLb, rootUb and the tree model's bounds, and new implications are added as
   * conflicts.
   */
  private boolean runRootBinaryProbing(double[] xRoot, double[] rootLb, double[] rootUb) {
    int n = treeModel.numVars;
    int[] candidates = new int[Math.min(80, n)];
    int candCount = 0;

    for (int pass = 0; pass < 2 && candCount < candidates.length; pass++) {
      for (int j = 0; j < n && candCount < candidates.length; j++) {
        if (treeModel.varType[j] != MipModel.VAR_BINARY || treeModel.isSemicont[j]) {
          continue;
        }
        if (rootUb[j] - rootLb[j] <= 0.5) {
          continue;
        }
        if (propColRows[j].length == 0) {
          continue;
        }
        boolean isFrac = (xRoot != null && j < xRoot.length && xRoot[j] > 0.01 && xRoot[j] < 0.99);
        if ((pass == 0) == isFrac) {
          candidates[candCount++] = j;
        }
      }
    }
    if (candCount == 0) {
      return true;
    }

    NodePropagator prop = new NodePropagator(treeModel, propColRows, conflictGraph);
    double[] lb0 = new double[n];
    double[] ub0 = new double[n];
    double[] lb1 = new double[n];
    double[] ub1 = new double[n];

    for (int c = 0; c < candCount; c++) {
      int j = candidates[c];
      // An earlier probe may already have fixed this candidate through propagation.
      if (rootUb[j] - rootLb[j] <= 0.5) {
        continue;
      }
      System.arraycopy(rootLb, 0, lb0, 0, n);
      System.arraycopy(rootUb, 0, ub0, 0, n);
      ub0[j] = 0.0;
      boolean ok0 = prop.propagateSingle(j, lb0, ub0, null);
      System.arraycopy(rootLb, 0, lb1, 0, n);
      System.arraycopy(rootUb, 0, ub1, 0, n);
      lb1[j] = 1.0;
      boolean ok1 = prop.propagateSingle(j, lb1, ub1, null);

      // Both values fail, so no point exists within the root bounds.
      if (!ok0 && !ok1) {
        return false;
      }
      if (!ok0) {

        // Only value 1 survives: the variable is fixed to 1, the fix is propagated over the root
        // bounds, and all root bounds are copied into the tree model.
        rootLb[j] = 1.0;
        treeModel.lb[j] = 1.0;
        if (!prop.propagateSingle(j, rootLb, rootUb, null)) {
          return false;
        }
        System.arraycopy(rootLb, 0, treeModel.lb, 0, n);
        System.arraycopy(rootUb, 0, treeModel.ub, 0, n);
        continue;
      }
      if (!ok1) {

        rootUb[j] = 0.0;
        treeModel.ub[j] = 0.0;
        if (!prop.propagateSingle(j, rootLb, rootUb, null)) {
          return false;
        }
        System.arraycopy(rootLb, 0, treeModel.lb, 0, n);
        System.arraycopy(rootUb, 0, treeModel.ub, 0, n);
        continue;
      }

      for (int k = 0; k < n; k++) {
        if (k == j) {
          continue;
        }
        // Both values survive, so any bound implied in both branches holds at the root. Example:
        // lb0[k] = 2, lb1[k] = 3 and root lb 0 give a new lb of 2; it is clamped so lb never
        // passes ub.
        double commonLb = Math.min(lb0[k], lb1[k]);
        if (commonLb > rootLb[k] + 1e-6 * (1.0 + Math.abs(rootLb[k]))) {
          rootLb[k] = Math.min(rootUb[k], commonLb);
          treeModel.lb[k] = rootLb[k];
        }
        double commonUb = Math.max(ub0[k], ub1[k]);
        if (commonUb < rootUb[k] - 1e-6 * (1.0 + Math.abs(rootUb[k]))) {
          rootUb[k] = Math.max(rootLb[k], commonUb);
          treeModel.ub[k] = rootUb[k];
        }
        // For a still-unfixed binary k, each forced value of k becomes a conflict pair, for
        // example j = 0 forcing k = 0 forbids j = 0 together with k = 1.
        if (conflictGraph != null
            && treeModel.varType[k] == MipModel.VAR_BINARY
            && rootUb[k] - rootLb[k] > 0.5) {
          if (ub0[k] <= 1e-6) {
            conflictGraph.addConflict(2 * j + 1, 2 * k);
          } else if (lb0[k] >= 1.0 - 1e-6) {
            conflictGraph.addConflict(2 * j + 1, 2 * k + 1);
          }
          if (ub1[k] <= 1e-6) {
            conflictGraph.addConflict(2 * j, 2 * k);
          } else if (lb1[k] >= 1.0 - 1e-6) {
            conflictGraph.addConflict(2 * j, 2 * k + 1);
          }
        }
      }
    }

    return true;
  }

  /**
   * Accepts the point only if every non-continuous variable is within 1e-3 of an integer (3.0004
   * passes, 3.002 fails); it is then polished and offered as an incumbent.
   */
  private synchronized boolean tryPolishAndUpdateIncumbent(double[] origX) {
    if (origX == null) {
      return false;
    }
    for (int j = 0; j < originalModel.numVars; j++) {
      if (originalModel.varType[j] == MipModel.VAR_CONTINUOUS) {
        continue;
      }
      if (Math.abs(origX[j] - Math.rint(origX[j])) > 1e-3) {
        return false;
      }
    }
    double[] candidate = polishFixedIntegerSolution(origX);
    if (candidate == null) {
      return false;
    }
    return tryUpdateIncumbent(candidate, false);
  }

  /**
   * Synchronized, so incumbent, cutoff and polish basis change atomically across workers. It
   * returns true whenever the polished candidate is feasible, even if it does not improve; only an
   * improvement of more than 1e-11 replaces the incumbent.
   */
  private synchronized boolean tryUpdateIncumbent(double[] origX, boolean fromHeuristic) {
    if (!originalModel.verifyFeasibility(origX, config)) {
      return false;
    }
    double[] candidate = polishFixedIntegerSolution(origX);
    if (candidate == null) {
      return false;
    }
    double origObj = originalModel.evaluateOriginalObjective(candidate);
    double intObj = originalModel.toInternalObjective(origObj);
    if (incumbentValues == null || intObj < incumbentInternalObj - 1e-11) {
      incumbentValues = Arrays.copyOf(candidate, candidate.length);
      incumbentInternalObj = intObj;
      stats.incumbentObj = origObj;
      if (fromHeuristic) {
        stats.heuristicSolutions.incrementAndGet();
      }
      // Pure integer objective: intObj = 17 gives 16.000001, so any node whose bound cannot go
      // below that is pruned. Otherwise the cutoff is intObj - 1e-9. The cutoff is only ever
      // lowered and is pushed to the queue; in feasible-only mode the first improvement stops the
      // search.
      double newCutoff =
          pureIntegerObjective ? Math.rint(intObj) - 1.0 + 1e-6 : intObj - 1e-9;
      if (newCutoff < globalCutoff) {
        globalCutoff = newCutoff;
      }
      queue.updateCutoff(globalCutoff);
      if (config.justTakeFeasible) {
        queue.requestStop();
      }
    }
    return true;
  }

  /**
   * If the model has continuous variables and a polish solver exists, integers are fixed to their
   * rounded values and the continuous part is re-optimised from the unpresolved root basis. A
   * feasible result advances that basis; otherwise, unless the LP was infeasible, the snapped
   * input is tried. Pure integer models are only snapped and checked. Returns null if nothing
   * passes the check.
   */
  private double[] polishFixedIntegerSolution(double[] origX) {
    boolean hasContinuous = false;
    for (int j = 0; j < originalModel.numVars; j++) {
      if (originalModel.varType[j] == MipModel.VAR_CONTINUOUS) {
        hasContinuous = true;
        break;
      }
    }
    final int n = originalModel.numVars;
    if (hasContinuous && polishSolver != null) {
      double[] pLb = new double[n];
      double[] pUb = new double[n];
      for (int j = 0; j < n; j++) {
        if (originalModel.varType[j] != MipModel.VAR_CONTINUOUS) {
          double iv = Math.rint(origX[j]);
          // In Java -0.0 == 0.0 holds, so any zero rounding result is stored as positive 0.0.
          pLb[j] = (iv == -0.0) ? 0.0 : iv;
          pUb[j] = (iv == -0.0) ? 0.0 : iv;
        } else if (originalModel.isSemicont[j]) {
          // A semicontinuous value near zero stays off; otherwise it is kept in its on-range, from
          // max(lb, semiLower) to ub.
          if (Math.abs(origX[j]) <= config.feasCheckTol) {
            pLb[j] = 0.0;
            pUb[j] = 0.0;
          } else {
            pLb[j] = Math.max(originalModel.lb[j], originalModel.semiLower[j]);
            pUb[j] = originalModel.ub[j];
          }
        } else {
          pLb[j] = originalModel.lb[j];
          pUb[j] = originalModel.ub[j];
        }
      }

      if (!originalModel.sosConstraints.isEmpty()) {
        for (int g = 0; g < originalModel.sosConstraints.size(); g++) {
          MipModel.SosConstraint sos = originalModel.sosConstraints.get(g);
          for (int k = 0; k < sos.varIndices.length; k++) {
            int v = sos.varIndices[k];
            // SOS members that are zero in the input are fixed at zero, so the re-optimised point
            // keeps the same members off.
            if (Math.abs(origX[v]) <= config.feasCheckTol) {
              pLb[v] = 0.0;
              pUb[v] = 0.0;
            }
          }
        }
      }

      DualSimplexSolver.LpResult res =
          polishSolver.warmStartSolve(
              polishBaseSnap, pLb, pUb, config.maxLpIterations, false);
      if (res.status == DualSimplexSolver.LpStatus.OPTIMAL && res.primalValues != null) {
        double[] polished = Arrays.copyOf(res.primalValues, n);
        originalModel.snapIntegers(polished);
        if (originalModel.verifyFeasibility(polished, config)) {

          polishBaseSnap = res.basis;
          return polished;
        }
      }
      if (res.status != DualSimplexSolver.LpStatus.INFEASIBLE) {
        double[] snapped = Arrays.copyOf(origX, n);
        originalModel.snapIntegers(snapped);
        if (originalModel.verifyFeasibility(snapped, config)) {
          return snapped;
        }
      }
      return null;
    }

    double[] snapped = Arrays.copyOf(origX, n);
    originalModel.snapIntegers(snapped);
    return originalModel.verifyFeasibility(snapped, config) ? snapped : null;
  }

  /**
   * Returns pModel itself when there are no cuts. Otherwise the original rows are followed by one
   * row per cut in list order, each bounded only above by the cut's rhs; row arrays and the
   * remaining fields are taken from pModel by reference.
   */
  private static MipModel buildTreeModelWithRootCuts(MipModel pModel, List<Cut> rootCuts) {
    if (rootCuts == null || rootCuts.isEmpty()) {
      return pModel;
    }
    int oldM = pModel.numRows;
    int newM = oldM + rootCuts.size();
    int[][] rCols = new int[newM][];
    double[][] rVals = new double[newM][];
    double[] rLhs = new double[newM];
    double[] rRhs = new double[newM];
    for (int i = 0; i < oldM; i++) {
      rCols[i] = pModel.rowColIdx[i];
      rVals[i] = pModel.rowVal[i];
      rLhs[i] = pModel.rowLhs[i];
      rRhs[i] = pModel.rowRhs[i];
    }
    for (int k = 0; k < rootCuts.size(); k++) {
      Cut c = rootCuts.get(k);
      rCols[oldM + k] = c.cols;
      rVals[oldM + k] = c.vals;
      rLhs[oldM + k] = Double.NEGATIVE_INFINITY;
      rRhs[oldM + k] = c.rhs;
    }
    return new MipModel(
        pModel.numVars,
        newM,
        pModel.maximize,
        pModel.obj,
        pModel.objOffset,
        pModel.lb,
        pModel.ub,
        pModel.varType,
        pModel.isSemicont,
        pModel.semiLower,
        pModel.semiUpper,
        pModel.varNames,
        rCols,
        rVals,
        rLhs,
        rRhs,
        pModel.sosConstraints);
  }
}
