package org.ixmerex.vrp;

/**
 * Represents a node in a Capacitated Vehicle Routing Problem (CVRP).
 * <p>
 * A node is characterized by an index {@link #numNode} and an associated {@link #demand}.
 *
 */
public final class Node {

	/**
     * Identifier for the node.
     */
    public final int numNode;
    
    /**
     * Demand for the node.
     */
    public final double demand;
    
    /**
     * The route to which the node is assigned.
     */
    Route   route;

    @Override
	public String toString() {
		// Only the index is printed, so a printed list of nodes shows node numbers without
		// demands.
		return String.valueOf(numNode);
	}

	Node(int nodo1, double domanda) {
		this.numNode = nodo1;
		this.demand = domanda;
		this.route = null;
	}
	
	/**
	 * This behaves like the two-argument constructor with demand 0. Route stays null until the
	 * node is assigned.
	 */
	Node(int nodo1) {
		this.numNode = nodo1;
		this.demand = 0;
		this.route = null;
	}
	
	public int getNode() {
		return this.numNode;
	}

	public double getDomand() {
		return this.demand;
	}
}
