package dortafen.mdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Query of one query bond: a primitive (Bond.SINGLE ... QUADRUPLE, AROMATIC, ANY, RING) or
 * subqueries of which all (matchAll) or one must match.
 */
final class BondQuery {
	List subQueries = null;
	boolean matchAll = false;
	private int code = 0;
	private boolean positive = true;
	private String symbol = null;	// the SMARTS text it was read from
	// codes of the bond symbols "-=#$:a~@/\\"; a slash marks a single bond
	private static final int[] CODES = {Bond.SINGLE, Bond.DOUBLE, Bond.TRIPLE, Bond.QUADRUPLE, Bond.AROMATIC, Bond.AROMATIC, Bond.ANY, Bond.RING, Bond.SINGLE, Bond.SINGLE};

	BondQuery() {}

	/**
	 * Reads a SMARTS bond expression from position x, such as "=,#" or "-;!@". Precedence as for
	 * atoms: '!' before '&' or adjacency, then ',', then ';'.
	 */
	BondQuery(String expression, int x) {
		symbol = expression.substring(x);
		read(symbol, 0);
	}

	BondQuery(int code, boolean positive) {
		this.code = code;
		this.positive = positive;
	}

	private void read(String s, int level) {
		if (level < 2) {
			// Limit -1 keeps empty parts, so "=," yields an empty part, which fails the need
			// check.
			String[] parts = s.split(level == 0 ? ";" : ",", -1);
			if (parts.length == 1) {
				read(s, level + 1);
				return;
			}
			subQueries = new ArrayList();
			// Parts split on ';' must all match; parts split on ',' need only one.
			matchAll = level == 0;
			for (int i = 0; i < parts.length; i++) {
				BondQuery q = new BondQuery();
				q.read(parts[i], level + 1);
				subQueries.add(q);
			}
			return;
		}
		List list = new ArrayList();
		boolean pos = true, need = true;	// need: a primitive must follow
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int k = "-=#$:a~@/\\".indexOf(c);
			// Each '!' toggles, so "!!-" is a plain single bond.
			if (c == '!') { pos = !pos; need = true; }
			else if (c == '&' && !need) need = true;
			else if (k >= 0) {
				list.add(new BondQuery(CODES[k], pos));
				// A negation covers only the next primitive.
				pos = true;
				need = false;
			}
			else throw new IllegalArgumentException("Error in SMARTS bond " + s);
		}
		if (need) throw new IllegalArgumentException("Error in SMARTS bond " + s);
		// Adjacent primitives such as "-@" are joined by AND.
		if (list.size() > 1) {
			subQueries = list;
			matchAll = true;
		} else {
			code = ((BondQuery)list.get(0)).code;
			positive = ((BondQuery)list.get(0)).positive;
		}
	}

	boolean matchBond(Bond b, SubstructureSearch search) {
		boolean r;
		if (subQueries != null) {
			r = matchAll;
			for (Iterator it = subQueries.iterator(); it.hasNext();)
				if (((BondQuery)it.next()).matchBond(b, search) != matchAll) { r = !matchAll; break; }
		}
		else if (code == Bond.SINGLE) r = b.isSingle();
		else if (code == Bond.DOUBLE) r = b.isDouble() || (search.doubleMatchAromatic && b.isAromatic());
		else if (code == Bond.TRIPLE) r = b.isTriple();
		else if (code == Bond.QUADRUPLE) r = b.isQuadruple();
		else if (code == Bond.AROMATIC) r = b.isAromatic();
		else if (code == Bond.ANY) r = true;
		else if (code == Bond.RING) r = b.isInRing();
		else throw new RuntimeException("Unknown bond query " + code);
		return r == positive;
	}

	/**
	 * SMARTS text of the query; empty for the implicit single-or-aromatic bond.
	 */
	String getSymbol() {
		// The symbol is the whole text from x to the end, with 'a' shown as ':'.
		if (symbol != null) return symbol.replace('a', ':');
		if (subQueries != null) return "";
		// The character is chosen by numeric code, so this string must follow the values of the
		// Bond constants.
		return (positive ? "" : "!") + "?-=#$?:~@".charAt(code);
	}

	public String toString() {
		return "query " + getSymbol();
	}
}
