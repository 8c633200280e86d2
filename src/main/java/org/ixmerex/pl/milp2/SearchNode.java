/*
 * Represents a branch-and-bound node by storing only its own bound changes as a chain of
 * BoundDelta links ending at the root. Siblings share their common ancestors. materializeBounds
 * rebuilds full bound arrays from the root bounds on demand. Each node gets a unique id from a
 * static AtomicLong, so ids stay unique when nodes are created on several threads.
 */
package org.ixmerex.pl.milp2;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Nodo dell'albero di branch-and-bound.
 * Usa delta-encoded bounds (linked list verso il root) per ridurre la memoria.
 */
public final class SearchNode {

	/**
	 * The counter is shared by all nodes; incrementAndGet gives ids starting from 1.
	 */
	private static final AtomicLong ID_SEQ = new AtomicLong();

	public final long		id;
	public final BoundDelta	bounds;	// può essere null → usa i bound del root
	public final BasisSnapshot			basis;	// base LP di cui fare warm-start
	public final double					parentBound;	// bound ereditato dal padre
	public final double					estimate;		// stima del nodo
	public final int depth;
	public final int    branchVar;
	public final boolean branchUp;
	public final double branchFrac;

	/**
	 * volatile, so a prune mark set by one thread is seen by threads reading the pool.
	 */
	public volatile boolean removed;	// flag "prune dal pool, ignorare"

	public static final class BoundDelta {
		/**
		 * Link toward the root; null ends the chain.
		 */
		public final BoundDelta parent;
		public final int varIdx;
		/**
		 * A NaN fails both comparisons in materializeBounds and leaves that bound unchanged.
		 */
		public final double lb;	// nuovo lb (se NaN, ignora)
		public final double ub;	// nuovo ub (se NaN, ignora)

		public BoundDelta(final BoundDelta parent, final int varIdx, final double lb, final double ub) {
			this.parent = parent;
			this.varIdx = varIdx;
			this.lb = lb;
			this.ub = ub;
		}
	}

	public SearchNode(final BoundDelta bounds, final BasisSnapshot basis, final double parentBound, final double estimate, final int depth,
			final int branchVar, final boolean branchUp, final double branchFrac) {
		this.id = ID_SEQ.incrementAndGet();
		this.bounds = bounds;
		this.basis = basis;
		this.parentBound = parentBound;
		this.estimate = estimate;
		this.depth = depth;
		this.branchVar = branchVar;
		this.branchUp = branchUp;
		this.branchFrac = branchFrac;
	}

	/** Ricostruisce i bound completi per questo nodo a partire dai bound del root. */
	public void materializeBounds(final double[] rootLb, final double[] rootUb, final double[] outLb, final double[] outUb) {
		// Starts from the root bounds; the out arrays must be at least as long as the root arrays.
		System.arraycopy(rootLb, 0, outLb, 0, rootLb.length);
		System.arraycopy(rootUb, 0, outUb, 0, rootUb.length);
		// Deltas only tighten: lb takes the maximum and ub the minimum, so walk order does not
		// matter. With root [0, 10] and deltas lb 3 and lb 5, the result is [5, 10].
		for (BoundDelta d = bounds; d != null; d = d.parent) {
			final int j = d.varIdx;
			if (d.lb > outLb[j])
				outLb[j] = d.lb;
			if (d.ub < outUb[j])
				outUb[j] = d.ub;
		}
	}
}
