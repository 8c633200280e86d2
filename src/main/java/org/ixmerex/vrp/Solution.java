package org.ixmerex.vrp;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a solution to a Capacitated Vehicle Routing Problem (CVRP).
 * <p>
 * The {@link Solution} class extends {@link HashMap} and stores a collection of {@link Route} objects,
 * each associated with an integer key. It provides a method to 
 * calculate the total cost for the entire solution.
 * </p>
 *
 */
public final class Solution extends HashMap<Integer, Route> {
	
	private static final long serialVersionUID = 1L;
	
    /**
     * Default constructor for the {@link Solution} class.
     */
	public Solution() {
		super();
	}

    /**
     * Constructs a {@link Solution} with a specified map of routes.
     *
     * @param m The map containing vehicle routes.
     */
	public Solution(Map<? extends Integer, ? extends Route> m) {
		// This copies the map entries, but the Route objects are shared with the source map, not
		// cloned.
		super(m);
	}
	
    /**
     * Calculates the total cost of all routes in the solution.
     *
     * @return The total cost of the solution, which is the sum of all route costs.
     */
	double getCostoTotale() {
		// An empty solution gives 0. Keys play no part in the sum. For example, route costs 12.5
		// and 7.5 give 20.0.
		double costoTotale = 0;
		for(Route percorso : values()){
			costoTotale += percorso.getCost();
		}
		return costoTotale;
	}
}
