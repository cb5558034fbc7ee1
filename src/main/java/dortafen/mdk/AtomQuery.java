package dortafen.mdk;

/** Query data of one query atom (placeholder until its issue lands). */
final class AtomQuery {
	AtomTerm term = null;
	int rGroupIndex = -1;
	AtomQuery(Atom a) { term = new AtomTerm(a); }
	AtomQuery(AtomTerm t) { term = t; }
	AtomQuery(int index) { rGroupIndex = index; }
	boolean matchAtom(Atom a, SubstructureSearch search) { return false; }
}
