package dortafen.mdk;

/** Query data of one query atom: its term, or the index of an R group taken out of the query. */
final class AtomQuery {
	AtomTerm term = null;
	int rGroupIndex = -1;

	AtomQuery(Atom a) { term = new AtomTerm(a); }

	AtomQuery(AtomTerm t) { term = t; }

	AtomQuery(int index) {
		rGroupIndex = index;
		// The R group term is of type 17, which matches any atom.
		term = new AtomTerm(17, index);
	}

	boolean matchAtom(Atom a, SubstructureSearch search) {
		// A null term matches every atom.
		return term == null || term.match(a, search);
	}

	public String toString() {
		return rGroupIndex >= 0 ? "query R" + rGroupIndex : "query";
	}
}
