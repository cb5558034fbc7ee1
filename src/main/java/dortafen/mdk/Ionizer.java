package dortafen.mdk;

import java.util.Set;

/** Valence rules of one element (placeholder until its issue lands). */
final class Ionizer {
	Ionizer() {}
	void addRule(int single, int dbl, int triple, int charge) {}
	void addRule(int single, int dbl, int triple, int charge, Set extra) {}
	void addRule(int n) {}
	boolean checkValid(ValenceAtom atm) { return true; }
	boolean checkNeutral(Atom atom, ValenceAtom atm) { return false; }
	boolean fixValence(Atom atom, ValenceAtom atm) { return false; }
	boolean checkCharged(Atom atom, ValenceAtom atm) { return false; }
	static void ionize(Connectivity conn) {}
}
