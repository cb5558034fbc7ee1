package dortafen.mdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Aromaticity perception. Ambiguous (order 0) bonds get Kekule orders 1 and 2, rings and fused
 * ring pairs of sp2 atoms whose Hueckel electron count is 4n+2 are flagged aromatic, and after
 * canonization the aromatic bonds get a Kekule pattern back.
 */
final class Aromatizer {

	// Kekule orders of the aromatic bonds as left by process; restore falls back to them.
	private Map kekuleOrders = new HashMap();

	/**
	 * Kekulizes the remaining order-0 bonds and sets the aromatic flags of atoms and bonds from
	 * scratch. An order-0 set that has no Kekule structure (e.g. c1cccc1) makes the molecule
	 * not OK and keeps its input flags, so no unflagged order-0 bond is left.
	 */
	void process(Connectivity conn) {

		List ambiguous = new ArrayList();
		for (Iterator it = conn.bondIterator(); it.hasNext();) {
			Bond bond = (Bond) it.next();
			bond.setAromatic(false);
			if (bond.order() == 0)
				ambiguous.add(bond);
		}
		// Kekulization runs before the candidate test, because a carbon in an order-0 ring only
		// shows a double bond once these bonds have orders 1 and 2.
		boolean kekulized = assign(ambiguous);
		// Checked on the orders assign just wrote, before any flag is set; reported only if the
		// kekulization itself succeeded.
		Atom invalid = invalidAtom(ambiguous);

		// Candidates are sp2 ring atoms of elements that may be aromatic; a carbon needs a double
		// bond. Flagging them first lets getHueckelElectronCount count them.
		Map electrons = new HashMap();
		for (Iterator it = conn.atomIterator(); it.hasNext();) {
			Atom atom = (Atom) it.next();
			atom.setAromatic(false);
			if (atom.isInRing() && atom.mayBeAromatic() && !atom.isSp3Carbon() && !atom.hasTripleBond()
					&& (atom.hasDoubleBond() || !atom.isCarbon())) {
				atom.setAromatic(true);
				electrons.put(atom, new Integer(atom.getHueckelElectronCount()));
				atom.setAromatic(false);
			}
		}

		// smallest ring of candidate atoms through each pair of candidate ring bonds at an atom;
		// unlike one ring per bond this also finds rings whose bonds all lie in smaller rings
		// (e.g. the hexagons of C60)
		List rings = new ArrayList();
		// The same ring is found once at each of its atoms; sets of bonds compare by content, so
		// this keeps one copy.
		Set seen = new HashSet();
		for (Iterator it = conn.atomIterator(); it.hasNext();) {
			Atom atom = (Atom) it.next();
			List bonds = new ArrayList();
			for (Iterator bi = atom.bondIterator(); bi.hasNext();) {
				Bond bond = (Bond) bi.next();
				if (isCandidateBond(bond, electrons))
					bonds.add(bond);
			}
			for (int i = 0; i < bonds.size(); i++) {
				for (int j = i + 1; j < bonds.size(); j++) {
					Set ring = smallestRing(atom, (Bond) bonds.get(i), (Bond) bonds.get(j), electrons);
					if (ring != null && seen.add(ring))
						rings.add(ring);
				}
			}
		}

		// aromatic rings, then fused pairs of rings that are only aromatic together (e.g. azulene)
		Set aromatic = new HashSet();
		for (Iterator it = rings.iterator(); it.hasNext();) {
			Set ring = (Set) it.next();
			if (isHueckel(ring, electrons))
				aromatic.addAll(ring);
		}
		for (int i = 0; i < rings.size(); i++) {
			for (int j = i + 1; j < rings.size(); j++) {
				Set ring1 = (Set) rings.get(i);
				Set ring2 = (Set) rings.get(j);
				// Both rings are already flagged, so their union adds nothing.
				if (aromatic.containsAll(ring1) && aromatic.containsAll(ring2))
					continue;
				Set union = new HashSet(ring1);
				union.addAll(ring2);
				// A union smaller than both sizes together means the rings share a bond. Azulene:
				// 5 + 7 ring bonds share one, union 11, and its 10 candidate atoms give 10
				// electrons, which is 4n+2 with n = 2.
				if (union.size() < ring1.size() + ring2.size() && isHueckel(union, electrons))
					aromatic.addAll(union);
			}
		}

		if (!kekulized) {
			// Every ambiguous bond is flagged as well, even one in no Hueckel ring.
			aromatic.addAll(ambiguous);
			conn.report.prefix = "Aromatic bonds cannot be kekulized";
		} else if (invalid != null) {
			conn.report.addInfoItem("Structure in nonstandard valence state " + invalid);
			if (!conn.control.keepMoleculesWithNonstandardValence())
				conn.report.prefix = "Strange valence at " + invalid.getSymbol();
		}

		// Only the bonds of the last processed molecule are kept for restore.
		kekuleOrders.clear();
		for (Iterator it = aromatic.iterator(); it.hasNext();) {
			Bond bond = (Bond) it.next();
			bond.setAromatic(true);
			bond.atom1.setAromatic(true);
			bond.atom2.setAromatic(true);
			// The order is recorded after kekulization, so restore gets back 1 or 2, not 0.
			kekuleOrders.put(bond, new Integer(bond.order()));
		}
	}

	/**
	 * Gives the aromatic bonds (all order 0, in canonical order) a Kekule pattern again; the
	 * result depends only on the list order. Flags are kept.
	 */
	void restore(List aromaticBonds) {
		// On failure the partial orders from assign stay on bonds that have no recorded order.
		if (kekulize(aromaticBonds))
			return;
		for (Iterator it = aromaticBonds.iterator(); it.hasNext();) {
			Bond bond = (Bond) it.next();
			Integer order = (Integer) kekuleOrders.get(bond);
			if (order != null)
				bond.setOrder(order.intValue());
		}
	}

	/**
	 * Assigns orders 1 and 2 to the listed bonds (rings or chains) so that every atom's valence
	 * fits its hydrogens, charge, radical and other bonds. Returns whether it could; if not, the
	 * bonds still get orders 1 and 2 from a partial assignment.
	 */
	static boolean kekulize(List bonds) {
		// The && skips the valence check when no perfect matching exists.
		return assign(bonds) && invalidAtom(bonds) == null;
	}

	/**
	 * Kekule assignment: atoms short of one bond order are paired by a perfect matching over the
	 * listed bonds; matched bonds get 2, the others 1.
	 */
	private static boolean assign(List bonds) {
		Set listed = new HashSet(bonds);
		boolean ok = true;
		List needy = new ArrayList();
		Set done = new HashSet();
		for (Iterator it = bonds.iterator(); it.hasNext();) {
			Bond bond = (Bond) it.next();
			Atom[] ends = {bond.atom1, bond.atom2};
			for (int i = 0; i < 2; i++) {
				// An atom ends several listed bonds but is judged and listed as needy only once.
				if (!done.add(ends[i]))
					continue;
				int deficit = deficit(ends[i], listed);
				// A deficit of 2 cannot be met by one double bond, and a negative one is
				// overvalent. Either makes the result not OK, but orders are still assigned.
				if (deficit < 0 || deficit > 1)
					ok = false;
				if (deficit > 0)
					needy.add(ends[i]);
			}
		}

		// bonds between two needy atoms, per atom in list order
		Map edges = new HashMap();
		for (Iterator it = needy.iterator(); it.hasNext();)
			edges.put(it.next(), new ArrayList());
		for (Iterator it = bonds.iterator(); it.hasNext();) {
			Bond bond = (Bond) it.next();
			// Only a bond whose two ends are both needy can become double.
			if (edges.containsKey(bond.atom1) && edges.containsKey(bond.atom2)) {
				((List) edges.get(bond.atom1)).add(bond);
				((List) edges.get(bond.atom2)).add(bond);
			}
		}

		Map partner = new HashMap();
		// The parity test is cheap and rules out an odd part before the exponential backtracking
		// starts.
		if (!evenComponents(needy, edges) || !match(needy, edges, partner)) {
			ok = false;
			// greedy partial matching, so that every bond still gets order 1 or 2
			partner.clear();
			for (Iterator it = bonds.iterator(); it.hasNext();) {
				Bond bond = (Bond) it.next();
				if (edges.containsKey(bond.atom1) && edges.containsKey(bond.atom2)
						&& !partner.containsKey(bond.atom1) && !partner.containsKey(bond.atom2)) {
					partner.put(bond.atom1, bond);
					partner.put(bond.atom2, bond);
				}
			}
		}
		// Each matched bond is stored under both its atoms, so the set removes the duplicate.
		Set doubles = new HashSet(partner.values());
		for (Iterator it = bonds.iterator(); it.hasNext();) {
			Bond bond = (Bond) it.next();
			bond.setOrder(doubles.contains(bond) ? 2 : 1);
		}
		return ok;
	}

	/**
	 * Missing bond orders of an atom whose listed bonds are all single: the lowest valence of its
	 * element and charge that is not below the bonds, hydrogens and radical electrons it has.
	 * Elements outside the valence table count 0.
	 */
	private static int deficit(Atom atom, Set listed) {
		int electrons;
		switch (atom.getAtomicNumber()) {
			case 5: electrons = 3; break;
			case 6: case 14: electrons = 4; break;
			case 7: case 15: electrons = 5; break;
			case 8: case 16: case 34: case 52: electrons = 6; break;
			case 9: case 17: case 35: case 53: electrons = 7; break;
			default: return 0;
		}
		electrons -= atom.getFormalCharge();
		int used = Math.max(atom.getImplicitHydrogenCount(), 0);
		int radical = atom.getRadicalType();
		// A doublet takes one valence, and a singlet or triplet takes two.
		used += radical == 2 ? 1 : (radical == 1 || radical == 3) ? 2 : 0;
		for (Iterator it = atom.bondIterator(); it.hasNext();) {
			Bond bond = (Bond) it.next();
			int order = bond.order();
			// Listed bonds count as single here; an unlisted bond of order 0 or above 3 counts as
			// 1.
			used += (listed.contains(bond) || order < 1 || order > 3) ? 1 : order;
		}
		// Up to 4 electrons the valence equals the electron count, above that 8 minus it. O gives
		// 6 and so 2, B gives 3, and N+ gives 5 - 1 = 4 and so 4.
		int valence = electrons <= 4 ? electrons : 8 - electrons;
		// N and the elements beyond the second row also take valences higher by 2 and 4 (N-oxide
		// O=n1ccccc1 and P 5, S 4 and 6), as the valence rules do
		int z = atom.getAtomicNumber();
		// N-oxide ring N: used = 2 listed + 2 for =O = 4, and valence 3 rises to 5 (5 <= 5), so
		// the deficit is 1. The loop stops once valence + 2 exceeds the electrons, so the deficit
		// can stay negative.
		while (valence < used && (z == 7 || z > 10) && valence + 2 <= electrons)
			valence += 2;
		return valence - used;
	}

	/** A perfect matching needs an even number of needy atoms in each connected part. */
	private static boolean evenComponents(List needy, Map edges) {
		Set visited = new HashSet();
		for (Iterator it = needy.iterator(); it.hasNext();) {
			Atom start = (Atom) it.next();
			if (!visited.add(start))
				continue;
			int count = 0;
			List stack = new ArrayList();
			stack.add(start);
			while (!stack.isEmpty()) {
				Atom atom = (Atom) stack.remove(stack.size() - 1);
				count++;
				for (Iterator bi = ((List) edges.get(atom)).iterator(); bi.hasNext();) {
					Atom other = ((Bond) bi.next()).getOtherAtom(atom);
					if (visited.add(other))
						stack.add(other);
				}
			}
			// The count includes the start atom.
			if (count % 2 != 0)
				return false;
		}
		return true;
	}

	/**
	 * Backtracking perfect matching: always pairs the first unmatched atom with the fewest free
	 * neighbours, trying its bonds in list order, so the result is deterministic.
	 */
	private static boolean match(List needy, Map edges, Map partner) {
		// Choosing the atom with the fewest free neighbours fails early. An atom with 0 of them
		// has no bond to try, so this branch returns false.
		Atom best = null;
		int bestCount = Integer.MAX_VALUE;
		for (Iterator it = needy.iterator(); it.hasNext();) {
			Atom atom = (Atom) it.next();
			if (partner.containsKey(atom))
				continue;
			int count = 0;
			for (Iterator bi = ((List) edges.get(atom)).iterator(); bi.hasNext();)
				if (!partner.containsKey(((Bond) bi.next()).getOtherAtom(atom)))
					count++;
			// Strict < keeps the first atom in list order among ties.
			if (count < bestCount) {
				best = atom;
				bestCount = count;
			}
		}
		// Every needy atom has a partner.
		if (best == null)
			return true;
		for (Iterator bi = ((List) edges.get(best)).iterator(); bi.hasNext();) {
			Bond bond = (Bond) bi.next();
			Atom other = bond.getOtherAtom(best);
			if (partner.containsKey(other))
				continue;
			partner.put(best, bond);
			partner.put(other, bond);
			if (match(needy, edges, partner))
				return true;
			partner.remove(best);
			partner.remove(other);
		}
		return false;
	}

	/** First atom of the listed bonds that its valence rules reject, or null. */
	private static Atom invalidAtom(List bonds) {
		for (Iterator it = bonds.iterator(); it.hasNext();) {
			Bond bond = (Bond) it.next();
			Atom[] ends = {bond.atom1, bond.atom2};
			for (int i = 0; i < 2; i++) {
				ValenceAtom atm = new ValenceAtom(ends[i]);
				// An atom is judged only when it has a model, otherBonds is 0 and hasImplicitH is
				// set; any other atom never counts as invalid.
				if (atm.model != null && atm.otherBonds == 0 && atm.hasImplicitH && !atm.model.checkValid(atm))
					return ends[i];
			}
		}
		return null;
	}

	private static boolean isCandidateBond(Bond bond, Map electrons) {
		return bond.isInRing() && (bond.order() == 1 || bond.order() == 2)
			&& electrons.containsKey(bond.atom1) && electrons.containsKey(bond.atom2);
	}

	/**
	 * Bonds of the smallest ring of candidate atoms through two bonds that meet at an atom
	 * (breadth-first from the far end of one to the far end of the other), or null.
	 */
	private static Set smallestRing(Atom atom, Bond first, Bond second, Map electrons) {
		Atom start = second.getOtherAtom(atom);
		Atom target = first.getOtherAtom(atom);
		Map reachedBy = new HashMap();
		// This entry only marks the centre as reached so the search cannot pass through it; the
		// walk back stops at the centre and never reads it.
		reachedBy.put(atom, first);
		reachedBy.put(start, second);
		List front = new ArrayList();
		front.add(start);
		// The search stops at the first level that reaches the target, so the path and the ring
		// are shortest.
		while (!front.isEmpty() && !reachedBy.containsKey(target)) {
			List next = new ArrayList();
			for (Iterator it = front.iterator(); it.hasNext();) {
				Atom a = (Atom) it.next();
				for (Iterator bi = a.bondIterator(); bi.hasNext();) {
					Bond b = (Bond) bi.next();
					Atom other = b.getOtherAtom(a);
					if (!isCandidateBond(b, electrons) || reachedBy.containsKey(other))
						continue;
					reachedBy.put(other, b);
					next.add(other);
				}
			}
			front = next;
		}
		if (!reachedBy.containsKey(target))
			return null;
		Set ring = new HashSet();
		ring.add(first);
		for (Atom a = target; a != atom;) {
			Bond b = (Bond) reachedBy.get(a);
			ring.add(b);
			a = b.getOtherAtom(a);
		}
		return ring;
	}

	/** Hueckel rule: the pi electrons of the ring atoms number 4n+2. */
	private static boolean isHueckel(Set ringBonds, Map electrons) {
		Set atoms = new HashSet();
		for (Iterator it = ringBonds.iterator(); it.hasNext();) {
			Bond bond = (Bond) it.next();
			atoms.add(bond.atom1);
			atoms.add(bond.atom2);
		}
		int sum = 0;
		for (Iterator it = atoms.iterator(); it.hasNext();)
			sum += ((Integer) electrons.get(it.next())).intValue();
		// Sums of 2, 6, 10 or 14 pass; 0, 4 and 8 fail.
		return sum >= 2 && (sum - 2) % 4 == 0;
	}
}
