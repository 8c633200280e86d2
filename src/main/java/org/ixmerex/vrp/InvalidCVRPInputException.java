package org.ixmerex.vrp;

/**
 * The {@code InvalidCVRPInputException} class represents an exception that is
 * thrown when invalid input is provided for a Capacitated Vehicle Routing Problem (CVRP).
 * This exception extends {@link IllegalArgumentException} and is used to indicate that
 * the parameters passed for solving a CVRP are incorrect or do not meet the expected criteria.
 *
 */
public class InvalidCVRPInputException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
     * Constructs a new {@code InvalidCVRPInputException} with the specified detail message.
     *
     * @param message The detail message explaining the reason for the exception.
     */
	public InvalidCVRPInputException(String message) {
		// Because this extends IllegalArgumentException, it is unchecked, and a caller catching
		// IllegalArgumentException also catches this exception.
		super(message);
	}
}
