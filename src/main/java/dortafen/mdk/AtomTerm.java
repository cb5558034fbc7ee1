package dortafen.mdk;

import java.util.Iterator;
import java.util.List;

/**
 * One SMARTS atom primitive or a logical node (list joined by AND or OR, or terms all required).
 * Types: 0 element, 1 aromatic, 2 in ring, 5 ring count, 6 smallest ring, 7 degree D,
 * 8 connections X, 10 valence v, 11 total H, 12 implicit H, 13 charge, 14 isotope, 17 R group,
 * 18 atomic number (value 0: any atom when flag), 19 at least value H, 20 recursive SMARTS.
 */
final class AtomTerm {
	int type = 0;
	int value = 0;
	// As the parser stores it: true when the term is NOT negated.
	boolean positive = true;
	private boolean flag = false;	// aromatic, in ring or any atom, as the type says
	private int charge = 0, isotope = 0;	// of an element term built from an Atom
	List list = null;	// terms joined by and (true) or or (false)
	boolean and = false;
	List terms = null;	// terms that must all match
	String recursiveSmarts = null;
	private SubstructureSearch search = null;	// matches the recursive molecule

	AtomTerm() {}

	AtomTerm(int type, boolean flag) {
		this.type = type;
		this.flag = flag;
	}

	AtomTerm(int type, int value) {
		this.type = type;
		this.value = value;
	}

	AtomTerm(int type, int value, boolean positive) {
		this(type, value);
		this.positive = positive;
	}

	/**
	 * Element term: atomic number and aromaticity; charge and isotope only when not zero.
	 * An R atom gives an R group term.
	 */
	AtomTerm(Atom a) {
		value = a.getAtomicNumber();
		flag = a.isAromatic();
		charge = a.getFormalCharge();
		isotope = a.getIsotopeMass();
		if (value == AtomicData.STAR && a.getRGroup() >= 0) {
			type = 17;
			value = a.getRGroup();
		}
	}

	/**
	 * Sets the molecule of a recursive SMARTS; its first atom is matched on the target atom.
	 */
	void setMolecule(Molecule m) {
		if (!m.isOK()) throw new IllegalArgumentException("Error in recursive SMARTS: " + m.getError());
		search = new SubstructureSearch();
		search.setQuery(m);
	}

	boolean match(Atom t, SubstructureSearch s) {
		// Negation wraps the whole test, so it applies to list and recursive nodes too.
		return positive == test(t, s);
	}

	private boolean test(Atom t, SubstructureSearch s) {
		if (type == 20) return search.matchFrom(s.target, t);
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext();)
				if (((AtomTerm)it.next()).match(t, s) != and) return !and;
			return and;
		}
		if (terms != null) {
			for (Iterator it = terms.iterator(); it.hasNext();)
				if (!((AtomTerm)it.next()).match(t, s)) return false;
			return true;
		}
		switch (type) {
			case 0:
				// The star matches regardless of aromaticity, charge and isotope.
				if (value == AtomicData.STAR) return true;
				return t.getAtomicNumber() == value && t.isAromatic() == flag
					&& (charge == 0 || t.getFormalCharge() == charge)
					&& (isotope == 0 || t.getIsotopeMass() == isotope);
			case 1: return t.isAromatic() == flag;
			case 2: return t.isInRing() == flag;
			// Value 0 means not in a ring. Otherwise an atom with 3 ring bonds matches value 2.
			case 5: return value == 0 ? !t.isInRing() : t.ringBondCount() - 1 == value;
			case 6: return t.getSmallestRingSize() == value;
			case 7: return t.bondCount() == value;
			case 8: return t.getTotalConnectionCount() == value;
			case 10: return t.getSumOfBondOrders() == value;
			case 11: return t.getHydrogenCount() == value;
			case 12: return t.getImplicitHydrogenCount() == value;
			case 13: return t.getFormalCharge() == value;
			case 14: return t.getIsotopeMass() == value;
			case 17: return true;
			case 18: return value == 0 ? flag : t.getAtomicNumber() == value;
			case 19: return t.getHydrogenCount() >= value;
		}
		// Types without a case (3, 4, 9, 15, 16) fail here at match time, not when parsed.
		throw new RuntimeException("Unknown SMARTS term type " + type);
	}
}
