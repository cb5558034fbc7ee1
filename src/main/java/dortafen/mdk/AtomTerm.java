package dortafen.mdk;

import java.util.List;

/** One SMARTS atom primitive or logical node (placeholder until its issue lands). */
final class AtomTerm {
	int type = 0;
	int value = 0;
	boolean negated = true;
	List list = null;
	boolean and = false;
	List terms = null;
	String recursiveSmarts = null;
	AtomTerm() {}
	AtomTerm(int type, boolean flag) { this.type = type; }
	AtomTerm(int type, int value) { this.type = type; this.value = value; }
	AtomTerm(int type, int value, boolean positive) { this.type = type; this.value = value; negated = positive; }
	AtomTerm(Atom a) {}
	void setMolecule(Molecule m) {}
}
