package dortafen.mdk;

import java.util.List;

/** Query of one query bond (placeholder until its issue lands). */
final class AtomQuery2 {
	List subQueries = null;
	boolean matchAll = false;
	AtomQuery2() {}
	AtomQuery2(String expression, int x) {}
	AtomQuery2(int code, boolean positive) {}
	boolean matchBond(Bond b, SubstructureSearch search) { return false; }
	String getSymbol() { return "~"; }
}
