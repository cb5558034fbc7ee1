package dortafen.mdk;

import java.util.Iterator;

/**
 * An object of VALENCE_ATOM type encapsulates valence information for a single atom.
 *
 *
 */

final class ValenceAtom {

	int			bondCounts[] = new int[ 4 ]; // the number of single, double, ... bonds on this atom which is checked ( index 0 not used - no such bond )
	int			totalBonds;
	int			otherBonds;
	int			valence = 0; // valence counted from single, double and triple bonds
	int			implicitHydrogens; // implicit hydrogens ( 0 if not defined )
	int			formalCharge; // formal charge
	int			radicalType; // radical type
	boolean		hasImplicitH;
	Ionizer model = null; // valence data for this element ( null if the element is not in the valence table )
	Atom atom = null;

	ValenceAtom( Atom argAtom ) {

		Ionizer valenceModel = null;
		// For an element that is not in the valence table the object stays empty: model and atom
		// are null and all counts are zero.
		if ( ( valenceModel  = (Ionizer) Valence.valenceTable.get( new Integer( argAtom.getAtomicNumber() ) ) ) == null ) {
			return;
		}

		model = valenceModel;
		atom = argAtom;
		countBonds( argAtom );

	}

	private void countBonds( Atom argAtom ) {

		Bond bond;
		int bondOrder;
		
		for ( Iterator i = argAtom.bondIterator(); i.hasNext(); ) {

			bond = ( (Bond) i.next() );

			// Bonds of any order other than 1, 2 or 3, including 0, count only in otherBonds and
			// add nothing to valence.
			switch ( bondOrder = bond.order() ) {
				case 1:
					bondCounts[1]++;
					break;
				case 2:
					bondCounts[2]++;
					break;
				case 3:
					bondCounts[3]++;
					break;
				default:
					otherBonds++;
			}
		}

		totalBonds = bondCounts[1] + bondCounts[2] + bondCounts[3];
		// The valence weights each bond by its order; for example 2 single bonds and 1 double bond
		// give 2 + 2 = 4.
		valence = bondCounts[1] + ( bondCounts[2] << 1 ) + ( bondCounts[3] * 3 );
		// An implicit hydrogen count of -1 means not defined; in that case implicitHydrogens is 0
		// and hasImplicitH is false.
		hasImplicitH = argAtom.getImplicitHydrogenCount() == -1 ? false : true;
		implicitHydrogens = hasImplicitH  ? argAtom.getImplicitHydrogenCount() : 0;
		formalCharge = argAtom.getFormalCharge();
		radicalType = argAtom.getRadicalType();

	}

	/** returns string containing atom descriptor for debugging purposes */
	public final String toString() {
		return "VAtom " + bondCounts[1] + " " + bondCounts[2] + " " + bondCounts[3] + "h" + implicitHydrogens + "q" + formalCharge + "r" + radicalType;	
	}


}
