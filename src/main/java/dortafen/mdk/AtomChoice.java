package dortafen.mdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One neighbour of a stereo centre with the branch behind it, explored sphere by sphere
 * to rank the neighbours by priority (atomic number, then mass, then the next spheres).
 */
final class AtomChoice {

	/** the neighbour of the centre this branch starts from */
	Atom atom;
	//sort keys of the spheres explored so far, each sorted from the highest
	private List keys = new ArrayList();
	//atoms of the last explored sphere and all atoms met on this branch
	private Set sphere = new HashSet();
	private Set visited = new HashSet();

	AtomChoice(Atom center, Atom neighbour) {
		atom = neighbour;
		visited.add(center);
		visited.add(neighbour);
		sphere.add(neighbour);
		// Level 0 holds only the neighbour itself.
		keys.add(new double[] { key(neighbour.getAtomicNumber(), neighbour.getIsotopeMass()) });
	}

	//atomic number first, the mass (isotope or natural) breaks the rest
	private static double key(int z, int isotope) {
		// The factor 1000 keeps the atomic number dominant while masses stay below 1000. 13C gives
		// 6013, which ranks below N at 7014.
		return z * 1000.0 + (isotope != 0 ? isotope : AtomicData.getMass(z));
	}

	//sort key of the sphere at the given level; multiple bonds count the atom once per
	//bond order, implicit hydrogens count as hydrogen atoms
	private double[] getKey(int level) {
		while (keys.size() <= level) {
			List next = new ArrayList();
			Set nextSphere = new HashSet();
			for (Iterator it = sphere.iterator(); it.hasNext();) {
				Atom a = (Atom) it.next();
				for (int i = 0; i < a.getImplicitHydrogenCount(); ++i) next.add(key(1, 0));
				for (Iterator ai = a.atomIterator(); ai.hasNext();) {
					Atom aa = (Atom) ai.next();
					// Visited atoms include the centre and the earlier spheres, so the search
					// never goes back, and ring closures are not counted again.
					if (visited.contains(aa)) continue;
					nextSphere.add(aa);
					// A double bond lists its atom twice; order 0 still lists it once.
					for (int i = 0; i < Math.max(1, a.getBond(aa).order()); ++i)
						next.add(key(aa.getAtomicNumber(), aa.getIsotopeMass()));
				}
			}
			// An atom reached from two sphere atoms gets a key from each of them but is explored
			// only once.
			visited.addAll(nextSphere);
			sphere = nextSphere;
			Collections.sort(next, Collections.reverseOrder());
			double[] k = new double[next.size()];
			for (int i = 0; i < k.length; ++i) k[i] = ((Double) next.get(i)).doubleValue();
			keys.add(k);
		}
		return (double[]) keys.get(level);
	}

	//compares the spheres of two branches at the level, the higher priority first
	private static int compare(AtomChoice c1, AtomChoice c2, int level) {
		double[] k1 = c1.getKey(level), k2 = c2.getKey(level);
		for (int i = 0; i < k1.length && i < k2.length; ++i) {
			if (k1[i] != k2[i]) return k1[i] > k2[i] ? -1 : 1;
		}
		// With an equal prefix, the longer key ranks first.
		return k2.length - k1.length;
	}

	/**
	 * Appends the choices to out by descending priority; choices that stay tied until
	 * their branches are exhausted are left out.
	 */
	static void buildChoices(Set choices, List out, int level) {
		List sorted = new ArrayList(choices);
		final int lv = level;
		Collections.sort(sorted, new Comparator() {
			public int compare(Object o1, Object o2) {
				return AtomChoice.compare((AtomChoice) o1, (AtomChoice) o2, lv);
			}
		});
		for (int i = 0; i < sorted.size();) {
			AtomChoice c = (AtomChoice) sorted.get(i);
			Set tied = new HashSet();
			tied.add(c);
			// If no tied branch has a next sphere, the tie can never be broken and the choices are
			// dropped.
			boolean more = c.getKey(level + 1).length > 0;
			int j = i + 1;
			for (; j < sorted.size() && compare(c, (AtomChoice) sorted.get(j), level) == 0; ++j) {
				tied.add(sorted.get(j));
				more |= ((AtomChoice) sorted.get(j)).getKey(level + 1).length > 0;
			}
			if (tied.size() == 1) out.add(c);
			else if (more) buildChoices(tied, out, level + 1);
			i = j;
		}
	}
}
