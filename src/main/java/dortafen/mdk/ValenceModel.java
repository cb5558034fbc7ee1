package dortafen.mdk;

import java.util.Set;

/**
 * An object of VALENCE_MODEL type holds the numbers of single, double and triple bonds
 * and the formal charge of one valence state.
 *
 *
 */


final class ValenceModel {

	/**
	 * Index 0 is unused, so that indexes 1 to 3 match single, double and triple bond orders, as in
	 * ValenceAtom.bondCounts.
	 */
	int orderCounts[] = new int[ 4 ];
	int	charge;
	Set extraData = null;

	/**
	 * These boxed constants are shared Integer values for the bond orders 1 to 3.
	 */
	static final Integer ONE = 1;
	static final Integer TWO = 2;
	static final Integer THREE = 3;

	// ValenceModel constructor with input numbers of single, double, ... bonds

	ValenceModel( int singleBonds, int doubleBonds, int tripleBonds, int charge ) {

		orderCounts[1] = singleBonds;
		orderCounts[2] = doubleBonds;
		orderCounts[3] = tripleBonds;

		this.charge = charge;

	}

	// ValenceModel constructor with input numbers of single, double, ... bonds and an extra set

	ValenceModel( int singleBonds, int doubleBonds, int tripleBonds, int charge, Set valenceES ) {

		// extraData stays null unless it is given through this constructor.
		this( singleBonds, doubleBonds, tripleBonds, charge );
		extraData = valenceES;

	}

	/** returns a string containing valence model info - useful for code debugging */
	public final String toString() {
		return "ValenceModel " + orderCounts[1] + " " + orderCounts[2] + " " + orderCounts[3] + " " + charge + " " + extraData;
	}

}
