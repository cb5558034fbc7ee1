package dortafen.mdk;

/**
 * An object of type RingClosure denotes a ring bond, kept as two atoms
 * ordered by atom id.
 * <br><br>
 * <p>
 * Closures are compared lexicographically by the ids of their atoms.
 *
 *
 */

final class RingClosure implements Comparable {

	Atom firstAtom, secondAtom;	/** two atoms in closure bond */
	
	// temporary marks
	private int mark = 0;	/** algorithm mark */

	/** Closure constructor with input atoms */
	RingClosure( SmilesWriter smilesWriter, Atom atom1, Atom atom2 ) {

		// Atoms are stored with the lower atom id first, so the closure of atoms 7 and 3 holds 3
		// then 7 whichever order they are passed in.
		if ( atom1.atomId > atom2.atomId ) {
			// With equal ids the atoms keep the order they were passed in.
			firstAtom = atom2;
			secondAtom = atom1;
		} else {
			firstAtom = atom1;
			secondAtom = atom2;
		}
		
	}
	

	/** Returns mark assigned to a closure. */
	final int getClosureMark() {
		return mark;
	}

	/** Sets mark for a closure. */
	final void setClosureMark( int argMark ) {
		mark = argMark;
	}

	/**
	 * This method does a lexicographical comparison of two Closures.
	 *
	 * @param obj Closure to be compared
	 * @return negative, zero or positive value as this closure sorts before, equal to or after obj
	 */

	public final int compareTo( Object obj ) {

		long temp;
		long atomId1 = firstAtom.atomId;
		long atomId2 = secondAtom.atomId;

		// The swap keeps the comparison correct even when the ids are in the wrong order, not only
		// when the constructor ordered them.
		if ( atomId1 > atomId2 ) {
			temp = atomId1;
			atomId1 = atomId2;
			atomId2 = temp;
		}

		// An object that is not a RingClosure throws ClassCastException here.
		long atomId3 = ( (RingClosure) obj ).firstAtom.atomId;
		long atomId4 = ( (RingClosure) obj ).secondAtom.atomId;

		if ( atomId3 > atomId4 ) {
			temp = atomId3;
			atomId3 = atomId4;
			atomId4 = temp;
		}

		// The ids are compared as longs and the difference is cast to int, so ids that differ by
		// more than the int range change sign.
		if ( ( temp = atomId1 - atomId3 ) != 0 ) {
			return (int) temp;
		} else {
			// With equal first ids the second ids decide, so (3,7) sorts before (3,9), and (3,7)
			// compared with (7,3) gives zero.
			return (int) ( atomId2 - atomId4 );
		}

	}

	/** Return string showing atom ids in closure bond.  */
	public final String toString() {
		return( "Closure " + firstAtom.atomId + " " + secondAtom.atomId );
	}

}
