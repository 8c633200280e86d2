package org.ixmerex.vrp;

import java.util.Collection;

/**
 * Represents the solution to a Capacitated Vehicle Routing Problem (CVRP).
 * <p>
 * The {@link VRPResult} class encapsulates the results of solving a CVRP, including the routes taken by vehicles, the total cost, and 
 * the number of vehicles used. This class provides methods to retrieve the details of the solution.
 * </p>
 *
 */
public class VRPResult {

	private Solution solution;
	private double totalCost;
	private int numberOfVehiclesSetByUser = 0;
	
	VRPResult(Solution percorsi, int numberOfVehiclesSetByUser){
		this.solution = percorsi;
		// The total is fixed here. Later changes to the routes in the solution do not update it,
		// although getRoutes and getNumberOfVehiclesUsed read the live map.
		this.totalCost = percorsi.getCostoTotale();
		this.numberOfVehiclesSetByUser = numberOfVehiclesSetByUser;
	}
	
 	/**
     * Retrieves the routes taken by the vehicles in the solution.
     *
     * @return A collection of {@link Route} objects representing the routes of each vehicle.
     */
	public Collection<Route> getRoutes(){
		// This is a live view of the map's values, so removing a route from it also removes that
		// route from the solution.
		return solution.values();
	}
	
 	/**
     * Retrieves the total cost of the solution.
     *
     * @return The total cost of the routes in the solution.
     */
	public double getTotalCost() {
		return totalCost;
	}
	
 	/**
     * Retrieves the number of vehicles used in the solution.
     *
     * @return The number of vehicles used in the solution.
     */
	public int getNumberOfVehiclesUsed() {
		// This counts routes actually present, which can differ from the count set by the user.
		return solution.size();
	}

 	/**
     * Retrieves the number of vehicles set by the user for the solution.
     *
     * @return The number of vehicles set by the user.
     */
	public int getNumberOfVehiclesSetByUser() {
		return numberOfVehiclesSetByUser;
	}
}
