package dortafen.mdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An object of type Ionizer holds the valence rules of one element: the allowed numbers of
 * single, double and triple bonds together with the formal charge of that state. Implicit
 * hydrogens count as single bonds, and a radical as one (doublet) or two missing bonds.
 * <br>
 * A rule with an extra set holds only for an atom outside a ring, or for a ring atom whose number
 * of bonds (hydrogens included) leaving the ring is in the set; so a ring =S= matches no rule.
 * <br>
 * One object may be shared by several elements, so it keeps no state about the atoms it checks.
 */

final class Ionizer {

	private List rules = new ArrayList();	// ValenceModel objects
	/**
	 * Bond sums are never negative, so -1 matches no state.
	 */
	private int anyValence = -1;		// neutral states of this total valence are also allowed

	/** Adds the state of given numbers of single, double and triple bonds with given charge. */
	void addRule( int singleBonds, int doubleBonds, int tripleBonds, int charge ) {
		rules.add( new ValenceModel( singleBonds, doubleBonds, tripleBonds, charge ) );
	}

	/** Adds a state that holds only when the extra set allows it (see the class comment). */
	void addRule( int singleBonds, int doubleBonds, int tripleBonds, int charge, Set extra ) {
		rules.add( new ValenceModel( singleBonds, doubleBonds, tripleBonds, charge, extra ) );
	}

	/** Allows every neutral state with the given total valence. */
	void addRule( int valence ) {
		anyValence = valence;
	}

	/** Returns the number of bonds the radical electrons stand for. */
	private static int radicalBonds( int radicalType ) {
		if ( radicalType == 2 ) return 1;
		if ( radicalType == 1 || radicalType == 3 ) return 2;
		return 0;
	}

	/** Checks whether a state with given single bond count (hydrogens included) matches the rule. */
	private static boolean matches( ValenceModel rule, ValenceAtom atm, int singles ) {
		if ( rule.orderCounts[1] != singles || rule.orderCounts[2] != atm.bondCounts[2]
			|| rule.orderCounts[3] != atm.bondCounts[3] || rule.charge != atm.formalCharge )
			return false;
		// The extra set is ignored outside rings and when there is no atom to inspect.
		if ( rule.extraData == null || atm.atom == null || !atm.atom.isInRing() )
			return true;
		// Implicit hydrogens count as bonds leaving the ring. A ring =S= has 0 outside, so a set
		// without 0 rejects it.
		int outside = atm.implicitHydrogens;
		for ( Iterator i = atm.atom.bondIterator(); i.hasNext(); )
			if ( !( (Bond) i.next() ).isInRing() )
				outside++;
		return rule.extraData.contains( new Integer( outside ) );
	}

	/** Checks a state against all rules; singles include hydrogens and radical bonds. */
	private boolean allows( ValenceAtom atm, int singles ) {
		for ( Iterator i = rules.iterator(); i.hasNext(); )
			if ( matches( (ValenceModel) i.next(), atm, singles ) )
				return true;
		// Valence 4 allows, for example, two singles and one double (2 + 2), but only when
		// neutral.
		return atm.formalCharge == 0 && anyValence == singles + 2 * atm.bondCounts[2] + 3 * atm.bondCounts[3];
	}

	/** Checks whether the atom's bonds, hydrogens and charge match a rule; changes nothing. */
	boolean checkValid( ValenceAtom atm ) {
		return allows( atm, atm.bondCounts[1] + atm.implicitHydrogens + radicalBonds( atm.radicalType ) );
	}

	/**
	 * Sets the implicit hydrogen count of an atom whose count is not known yet from the rule that
	 * needs the fewest hydrogens. Returns whether the count was set.
	 */
	boolean checkNeutral( Atom atom, ValenceAtom atm ) {
		int base = atm.bondCounts[1] + radicalBonds( atm.radicalType );
		// The search tries 0 to 8 hydrogens, and the first allowed count is the smallest; if none
		// fits, the count is left unchanged.
		for ( int h = 0; h <= 8; h++ ) {
			if ( allows( atm, base + h ) ) {
				atom.setImplicitHydrogenCount( h );
				return true;
			}
		}
		return false;
	}

	/**
	 * Repairs an atom that matches no rule: first by dropping surplus hydrogens down to the nearest
	 * allowed count, then by its charge. Returns true only when the atom was changed.
	 */
	boolean fixValence( Atom atom, ValenceAtom atm ) {
		int base = atm.bondCounts[1] + radicalBonds( atm.radicalType );
		// The search starts one below the current count, so hydrogens are only ever removed.
		for ( int h = atm.implicitHydrogens - 1; h >= 0; h-- ) {
			if ( allows( atm, base + h ) ) {
				atom.setImplicitHydrogenCount( h );
				return true;
			}
		}
		// The charge is tried with the hydrogen count unchanged, in rule order; checkValid on a
		// new ValenceAtom also applies the ring extra set.
		int singles = atm.bondCounts[1] + atm.implicitHydrogens + radicalBonds( atm.radicalType );
		for ( Iterator i = rules.iterator(); i.hasNext(); ) {
			ValenceModel rule = (ValenceModel) i.next();
			if ( rule.orderCounts[1] == singles && rule.orderCounts[2] == atm.bondCounts[2]
				&& rule.orderCounts[3] == atm.bondCounts[3] && rule.charge != atm.formalCharge ) {
				atom.setFormalCharge( rule.charge );
				if ( checkValid( new ValenceAtom( atom ) ) )
					return true;
				// The old charge is restored when the new one is still invalid.
				atom.setFormalCharge( atm.formalCharge );
			}
		}
		return false;
	}

	/**
	 * Sets the orders of the undetermined (order 0) bonds of an atom where the rules force them:
	 * all single when that state is allowed, or the one multiple order that completes a rule when a
	 * single bond is undetermined. Returns true only when it changed an order.
	 */
	boolean checkCharged( Atom atom, ValenceAtom atm ) {
		List open = new ArrayList();
		for ( Iterator i = atom.bondIterator(); i.hasNext(); ) {
			Bond bond = (Bond) i.next();
			if ( bond.order() == 0 )
				open.add( bond );
		}
		// other codes (quadruple, query) are never changed
		if ( open.isEmpty() || open.size() != atm.otherBonds )
			return false;
		int singles = atm.bondCounts[1] + atm.implicitHydrogens + radicalBonds( atm.radicalType );
		if ( allows( atm, singles + open.size() ) ) {
			setOrders( open, 1 );
			return true;
		}
		if ( open.size() != 1 )
			return false;
		int found = 0;
		for ( int order = 2; order <= 3; order++ ) {
			// The open bond is counted as this order only for the test; the counts are reset
			// afterwards, so atm ends unchanged.
			atm.bondCounts[order]++;
			if ( allows( atm, singles ) )
				found = ( found == 0 ) ? order : -1;
			atm.bondCounts[order]--;
		}
		if ( found <= 0 )
			return false;
		setOrders( open, found );
		return true;
	}

	private static void setOrders( List bonds, int order ) {
		for ( Iterator i = bonds.iterator(); i.hasNext(); )
			( (Bond) i.next() ).setOrder( order );
	}

	/**
	 * Protonates acids and bases: an OH or SH on a carbon, sulphur or phosphorus that bears a
	 * double bond to oxygen or sulphur loses its proton, and a basic amine nitrogen (single bonds to
	 * saturated carbons or hydrogens only) gains one. Only charges and hydrogen counts change.
	 */
	static void ionize( Connectivity conn ) {
		for ( Iterator i = conn.atomIterator(); i.hasNext(); ) {
			Atom atom = (Atom) i.next();
			// Only neutral, non-aromatic atoms are changed, and each atom at most once per call.
			if ( atom.getFormalCharge() != 0 || atom.isAromatic() )
				continue;
			// A terminal OH or SH: one bond and one hydrogen.
			if ( atom.isOorS() && atom.getImplicitHydrogenCount() == 1 && atom.bondCount() == 1 ) {
				Bond bond = (Bond) atom.bondIterator().next();
				Atom center = bond.atom1 == atom ? bond.atom2 : bond.atom1;
				if ( bond.order() == 1 && isAcidCenter( center ) ) {
					atom.incrementImplicitHydrogenCount( -1 );
					atom.incrementFormalCharge( -1 );
				}
			} else if ( atom.isNitrogen() && isBasicAmine( atom ) ) {
				atom.incrementImplicitHydrogenCount( 1 );
				atom.incrementFormalCharge( 1 );
			}
		}
	}

	/** Checks for a C, S or P that bears a double bond to an uncharged O or S. */
	private static boolean isAcidCenter( Atom center ) {
		if ( !center.isCarbon() && !center.isSulphur() && !center.isPhosphorus() )
			return false;
		for ( Iterator i = center.bondIterator(); i.hasNext(); ) {
			Bond bond = (Bond) i.next();
			Atom other = bond.atom1 == center ? bond.atom2 : bond.atom1;
			// Aromatic double bonds and charged O or S do not make an acid centre.
			if ( bond.order() == 2 && !bond.isAromatic() && other.isOorS() && other.getFormalCharge() == 0 )
				return true;
		}
		return false;
	}

	/** Checks for an amine N whose bonds are single bonds to saturated carbons (or hydrogens). */
	private static boolean isBasicAmine( Atom atom ) {
		// An unknown (negative) hydrogen count is rejected; bonds plus hydrogens must total 3.
		if ( atom.getImplicitHydrogenCount() < 0 || atom.bondCount() + atom.getImplicitHydrogenCount() != 3 )
			return false;
		for ( Iterator i = atom.bondIterator(); i.hasNext(); ) {
			Bond bond = (Bond) i.next();
			Atom other = bond.atom1 == atom ? bond.atom2 : bond.atom1;
			if ( bond.order() != 1 || bond.isAromatic() )
				return false;
			if ( other.isHydrogen() )
				continue;
			// A total connection count of 4 marks a saturated carbon.
			if ( !other.isCarbon() || other.isAromatic() || other.getTotalConnectionCount() != 4 )
				return false;
		}
		return true;
	}
}
