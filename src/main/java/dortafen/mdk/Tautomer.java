/*
 * Enumerates tautomers of a molecule as SMILES strings and can also pick one preferred tautomer by
 * score. setMolecule normalizes the input into a work molecule, selects candidate mobile atoms and
 * bonds, moves one hydrogen from each donor heteroatom into a pool, and then calls
 * enumerateTautomers. That method recursively places the pooled hydrogens back on the site list
 * and keeps each placement that Aromatizer.kekulize can give bond orders and whose reparsed
 * charges match the input. Results gather in tautomerSmiles, limited by the static maxTautomers
 * shared by all instances and by a ten-second budget. In tautocan mode, getSiteSmiles records a
 * site list for each tautomer, and getTautomers scores these lists through scoreTable and keeps
 * one winner. Options must be set before setMolecule, because that call runs the whole
 * enumeration.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dortafen.util.AC;

/**
 * The Tautomer object for generation of tautomeric smiles. Set your molecule by
 * the setMolecule() method and get its tautomers. The tautomers are stored in
 * getTautomers() method.
 * 
 * Example of usage:
 * 
 * <pre>
 * Molecule moma = new Molecule(&quot;Oc1ccc2c(c1)ncc(n2)CCC&quot;);
 * Tautomer taut = new Tautomer();
 * taut.setMolecule(moma);
 * Set tautomers = taut.getTautomers();
 * 
 * for (String tautomer : tautomers) {
 * 	System.out.println(tautomer);
 * }
 * taut.doFragments(true); // record the site fragments of the tautomers
 * </pre>
 */

public class Tautomer {

    private boolean verboseMode = false;

    /**
     * Name of the input molecule, used only in the message printed when the tautomer limit is
     * reached.
     */
    private String molName = null;

    private Molecule workMolecule;

    /**
     * Sum of formal charges over all atoms of the normalized input; every accepted tautomer must
     * reproduce it.
     */
    private int chargeSum = 0;

    /**
     * Number of charged atoms in the input, which must also match. For example, a +1/-1 pair sums
     * to 0 but counts 2, so a fully neutral candidate is rejected.
     */
    private int chargedAtomCount = 0;

    /**
     * Atoms that are potentially mobile.
     */

    private Set tautomerAtoms;

    /**
     * Bonds that are potentially mobile.
     */

    private Set mobileBonds;

    /**
     * Positions into which the additional hydrogens can be placed.
     */

    private List hydrogenSites;

    /**
     * Number of mobile hydrogens.
     */

    private int mobileHydrogenCount;

    /**
     * SMILES of the generated tautomers.
     */

    private Set tautomerSmiles = new HashSet();

    /**
     * Static, so one setting applies to every instance; enumeration stops once the result set
     * reaches this size.
     */
    private static int maxTautomers = 50;

    /**
     * Set when the cap is hit; each recursion level checks it so that the whole search unwinds at
     * once.
     */
    private boolean limitReached = false;

    /**
     * When true, setMolecule skips atoms outside rings while collecting candidates.
     */
    private boolean onlyRingTautomers = false;

    private boolean strictMode = false;

    /**
     * When true, fragments made only of aromatic carbons are dropped from the candidate atoms.
     */
    private boolean removeAromaticFragments = true;

    /**
     * When false, acyclic single C-C bonds touching an aromatic atom are kept out of the mobile
     * bonds.
     */
    private boolean keepCarbonBonds = true;

    private boolean fragmentsEnabled = false;

    private boolean tautocanMode = false;

    /**
     * Maps each accepted SMILES to its sorted site list; it is created only if fragments were
     * enabled when setMolecule ran.
     */
    private Map tautomerFragments = null;

    // used in generator

    private int depth;

    /**
     * choiceIndices[d] is the site index chosen at recursion depth d, and the next depth starts
     * its loop there. Each set of sites is therefore produced once, in non-decreasing index order.
     * Index 0 holds the starting bound 0, and indices 1..mobileHydrogenCount hold the choices,
     * hence the array length.
     */
    private int[] choiceIndices;

    // end of generator

    public Tautomer() {
	// The list must exist before setMolecule, which clears it rather than creating it.
	addedHydrogenAtoms = new ArrayList();
	levelChecker.checkLevel();
    }

    public Tautomer(Molecule mol) {
	this();
	// The enumeration runs inside this constructor, so options changed afterwards do not alter the
	// set already produced.
	setMolecule(mol);
    }

    /**
     * Sets up the molecule.
     */

    public void setMolecule(Molecule mol0) {
	Molecule inMol = mol0;
	this.molName = inMol.getName();
	Control control = new Control();
	control.singlepart(true);
	control.normalizeCharges(true);
	control.allowRAtoms(true);
	// The work molecule is rebuilt with single-part, charge-normalizing and R-atom options; all
	// later hydrogen and bond-order edits are made on it.
	Molecule mol = new Molecule(inMol, control);
	workMolecule = mol;
	this.mobileHydrogenCount = 0;
	// Totals, results and the limit flag of an earlier molecule are dropped.
	chargeSum = 0;
	chargedAtomCount = 0;
	tautomerSmiles = new HashSet();
	limitReached = false;
	addedHydrogenAtoms.clear();
	tautomerAtoms = new HashSet();
	for (Iterator it = mol.atomIterator(); it.hasNext();) {
	    final Atom a = (Atom) it.next();

	    // count charge
	    int charge = a.getFormalCharge();
	    if (charge != 0) {
		chargeSum += charge;
		chargedAtomCount++;
	    }

	    final int bondCount = a.bondCount();
	    final int sumDegree = bondCount
		    + a.getImplicitHydrogenCount();

	    // take only atoms with at most three neighbours including hydrogens

	    if (sumDegree > 3) {
		continue;
	    }

	    if (!a.mayBeAromatic()) {
		continue;
	    }

	    // An O, S, Se or Te with two or more heavy neighbours, as in an ether, cannot carry a
	    // mobile hydrogen.
	    if ((a.isOxygen() || a.isSorSeorTe()) && bondCount > 1) {
		continue;
	    }

	    if (onlyRingTautomers && !a.isInRing()) {
		continue;
	    }
	    if (a.hasTripleBond()) {
		continue;
	    }
	    if (a.isInNitro()) {
		continue;
	    }
	    if (a.isInAllene()) {
		continue;
	    }

	    // Atoms whose getParent() is a non-carbon atom are excluded, while atoms with a null
	    // parent stay.
	    final Atom parent = a.getParent();
	    if (parent != null && !parent.isCarbon()) {
		continue;
	    }

	    tautomerAtoms.add(a);

	}

	// Acyclic C=O pairs leave the set here, before the neighbour pruning below, so atoms left
	// without partners are pruned too.
	removeCarbonylPairs(tautomerAtoms);

	if (removeAromaticFragments) {
	    removeAromaticFragments(tautomerAtoms);
	}

	// remove atoms with no allowed neighbours

	for (Iterator it = tautomerAtoms.iterator(); it.hasNext();) {
	    final Atom a = (Atom) it.next();
	    boolean ok = false;
	    for (Iterator nit = a.atomIterator(); nit.hasNext();) {
		final Atom b = (Atom) nit.next();
		if (tautomerAtoms.contains(b)) {
		    ok = true;
		    break;
		}
	    }
	    if (!ok) {
		it.remove();
	    }
	}

	// Sites are the atoms that may receive a hydrogen during enumeration. isCarbonWithOneSite
	// reads tautomerAtoms, so this loop must run after the pruning above.
	hydrogenSites = new ArrayList();

	for (Iterator it = tautomerAtoms.iterator(); it.hasNext();) {

	    final Atom a = (Atom) it.next();

	    if (!tautomerAtoms.contains(a)) {
		continue;
	    }

	    // N, O, S, Se and Te candidates are sites; a carbon is one only if exactly one of its
	    // neighbours is still a candidate.
	    if (!(a.isNorO() || a.isSorSeorTe() || isCarbonWithOneSite(a))) {
		continue;
	    }

	    hydrogenSites.add(a);

	    // A terminal nitrogen doubly bonded to its parent (=N) is a site but donates no hydrogen.
	    if (a.isNitrogen() && a.bondCount() == 1
		    && a.connections.get(a.getParent()).isDouble()) {
		continue;
	    }

	    // Carbon sites only receive hydrogens; they never give one to the pool.
	    if (a.isCarbon()) {
		continue;
	    }

	    // A heteroatom site that has implicit hydrogens gives exactly one to the pool. For
	    // example, a phenol OH goes from 1 to 0 and mobileHydrogenCount rises by 1.
	    final int n = a.getImplicitHydrogenCount();
	    if (n > 0) {
		a.incrementImplicitHydrogenCount(-1);
		mobileHydrogenCount += 1;
	    } else {
		continue;
	    }

	}

	// find allowed bonds

	mobileBonds = new HashSet();
	for (Iterator it = mol.bondIterator(); it.hasNext();) {
	    final Bond b = (Bond) it.next();
	    final Atom a = b.atom1;
	    final Atom c = b.atom2;

	    // Only bonds with both ends still candidates become mobile; their order is set to 0 so
	    // that kekulize can assign it later.
	    if (tautomerAtoms.contains(a) && tautomerAtoms.contains(c)) {

		if (!keepCarbonBonds && a.isCarbon() && c.isCarbon()
			&& b.isSingle() && !b.isInRing()
			&& (a.isAromatic() || c.isAromatic())) {
		    continue;
		}
		mobileBonds.add(b);
		b.setOrder(0);
	    }
	}

	// remove E-Z info from bonds

	for (Iterator it = mol.bondIterator(); it.hasNext();) {
	    final Bond b = (Bond) it.next();
	    if (!b.isEZStereo()) {
		continue;
	    }
	    b.ezStereo = null;
	}

	// The search starts at depth 0 with lower bound 0 for the first choice.
	choiceIndices = new int[this.mobileHydrogenCount + 1];
	choiceIndices[0] = 0;
	depth = 0;

	// The map is created only here, so doFragments or doTautocan must be called before setMolecule
	// for site lists to be recorded.
	if (fragmentsEnabled) {
	    tautomerFragments = new HashMap();
	}

	// enumerateTautomers compares the clock against this value to enforce its ten-second budget.
	startTime = System.currentTimeMillis();

	enumerateTautomers();

	// If no tautomer passed, for example because of the time budget, the SMILES of a fresh
	// normalized copy of the input is returned instead, so the set is never empty.
	if (tautomerSmiles.size() == 0) {
	    System.err.println("time exception tt");
	    tautomerSmiles.add(new Molecule(inMol, control).getSmiles());
	}

    }

    /**
     * Wall-clock milliseconds at the start of the current enumeration.
     */
    long startTime;

    private static AC levelChecker = new AC();

    /**
     * Restricts the tautomer generation to ring atoms.
     */

    public void setOnlyRingTautomers(boolean only) {
	onlyRingTautomers = only;
    }

    /**
     * Sets the maximal number of tautomers that can be enumerated.
     */

    public static void setMaxTautomers(int max) {
	// Non-positive limits are raised to 1, so a run always keeps at least its first accepted
	// tautomer.
	if (max <= 0) {
	    max = 1; // at least one tautomer
	}
	Tautomer.maxTautomers = max;
    }

    /**
     * If set to true, the site fragments involved in the tautomerization are
     * recorded for the individual tautomers.
     */

    public void doFragments(boolean enable) {
	// Takes effect only if called before setMolecule, which creates the map and fills it during
	// enumeration.
	fragmentsEnabled = enable;
    }

    /**
     * If set to true, enables the tautocanization of input structure.
     */

    public void doTautocan(boolean doCan) {
	tautocanMode = doCan;
	// Fragments are forced on because getTautomers scores each tautomer by its recorded site list.
	fragmentsEnabled = true;
    }

    /**
     * Removes O=C pairs from the potentially mobile atom set.
     */

    private static void removeCarbonylPairs(Set atoms) {

	// Matches are collected first and removed after the loop, so the set is not modified while
	// being iterated.
	Set s = new HashSet();

	for (Iterator it = atoms.iterator(); it.hasNext();) {
	    final Atom a = (Atom) it.next();
	    if (!a.isOxygen()) {
		continue;
	    }
	    Atom parent = a.getParent();
	    // Only an acyclic carbon parent qualifies. For example, acetone's O and its C=O carbon are
	    // removed, while a ring carbonyl carbon keeps both atoms as candidates.
	    if (parent == null || parent.isInRing()) {
		continue;
	    }

	    if (!parent.isCarbon()) {
		continue;
	    }

	    final Bond b = a.getBond(parent);

	    if (!b.isDouble()) {
		continue;
	    }
	    s.add(a);
	    s.add(parent);
	}

	atoms.removeAll(s);

    }

    /**
     * Removes fragments that consist only of aromatic carbon atoms from the
     * set of tautomerizable atoms.
     */

    private void removeAromaticFragments(Set tautomerAtoms0) {

	// Builds fragments of the work molecule; getRingSystems is called before getFragments is read.
	Fragmentizer fz = new Fragmentizer();
	fz.setMolecule(workMolecule);
	fz.getRingSystems();

	Set fragments = fz.getFragments();
	for (Iterator it = fragments.iterator(); it.hasNext();) {
	    final Fragment fragment = (Fragment) it.next();
	    final List atoms = fragment.getAtoms();

	    // A fragment is removable only if every atom in it is an aromatic carbon; the first other
	    // atom ends the check.
	    boolean removable = true;

	    for (Iterator ait = atoms.iterator(); ait.hasNext();) {
		final Atom at = (Atom) ait.next();
		if (!at.isCarbon()) {
		    removable = false;
		    break;
		}
		if (!at.isAromatic()) {
		    removable = false;
		    break;
		}
	    }
	    if (removable) {
		// All atoms of a removable fragment leave the candidate set together.
		tautomerAtoms0.removeAll(atoms);
	    }
	}
    }

    /**
     * Tests if there is only one acceptor site of H atom on carbon atom.
     */

    private boolean isCarbonWithOneSite(Atom a) {
	if (!a.isCarbon()) {
	    return false;
	}
	// Counts neighbours still in tautomerAtoms. Exactly one gives true, so a carbon with two or
	// more candidate neighbours is not a site.
	int sites = 0;
	for (Iterator it = a.atomIterator(); it.hasNext();) {
	    final Atom b = (Atom) it.next();
	    if (tautomerAtoms.contains(b)) {
		sites++;
	    }
	}

	if (sites == 1) {
	    return true;
	}
	return false;
    }

    // the generator

    private ArrayList addedHydrogenAtoms;

    private void enumerateTautomers() {

	// After ten seconds each call returns at once without setting limitReached, so the remaining
	// loop iterations also return quickly.
	if (System.currentTimeMillis() - startTime > 10 * 1000) {
	    return;
	}

	if (limitReached) {
	    return;
	}

	depth = depth + 1;

	// Leaf: every pooled hydrogen has been placed back on a distinct site.
	if (addedHydrogenAtoms.size() == mobileHydrogenCount) {
	    // check if the mobile bonds can get a valid order assignment
	    ArrayList aromBonds = new ArrayList(mobileBonds);
	    // A fresh copy of the mobile bonds is handed to kekulize; on success the bonds carry
	    // assigned orders and the molecule is written out.
	    if (Aromatizer.kekulize(aromBonds)) {

		String candidateSmiles = workMolecule.getSmiles();

		Control control = new Control();
		control.allowRAtoms(true);
		// validity check
		Molecule mol = new Molecule(candidateSmiles, Molecule.SMILES, control);

		int charge = 0;
		int chargedAtomCount = 0;
		// count charge
		for (Iterator it = mol.atomIterator(); it.hasNext();) {
		    final Atom a = (Atom) it.next();
		    int charge0 = a.getFormalCharge();
		    if (charge0 != 0) {
			charge += charge0;
			chargedAtomCount++;
		    }
		}

		// The charge sum and the count of charged atoms must both equal the input totals.
		if (this.chargeSum == charge
			&& this.chargedAtomCount == chargedAtomCount
			&& mol.isOK()) {
		    // The reparsed molecule's SMILES is the key, so placements that yield the same string
		    // collapse into one entry.
		    String candidateSmiles0 = mol.getSmiles();
		    // add returns true only for a new string, so site lists are recorded once per distinct
		    // SMILES, taken from the work molecule in its current state.
		    if (tautomerSmiles.add(candidateSmiles0) && fragmentsEnabled) {
			List atomSet = getSiteSmiles(workMolecule);
			tautomerFragments.put(candidateSmiles0, atomSet);
		    }
		    // Reaching the cap stops the search. This check runs only after an accepted candidate.
		    if (tautomerSmiles.size() >= maxTautomers) {
			System.err.println(molName + " - limit of "
				+ maxTautomers
				+ " tautomers reached, other tautomers skipped");
			limitReached = true;
			return;
		    }
		}
	    }
	    // reset the orders of the mobile bonds
	    for (Iterator it = mobileBonds.iterator(); it.hasNext();) {
		final Bond b = (Bond) it.next();
		b.setOrder(0);
	    }
	} else {
	    // Starting at the parent's chosen index with the contains() skip gives combinations
	    // without repeats. With 3 sites and 2 hydrogens, the leaves are (0,1), (0,2) and (1,2): at
	    // depth 2 the loop from index 1 skips site 1 and takes 2, and the loop from index 2 finds
	    // nothing.
	    for (int atomi = choiceIndices[depth - 1]; atomi < hydrogenSites
		    .size(); atomi++) {
		choiceIndices[depth] = atomi;
		final Atom at0 = (Atom) hydrogenSites.get(atomi);
		if (!addedHydrogenAtoms.contains(at0)) {
		    // Places one hydrogen, recurses, then undoes both the count and the list entry so
		    // sibling branches see the same state.
		    at0.incrementImplicitHydrogenCount(1);
		    addedHydrogenAtoms.add(at0);
		    enumerateTautomers();
		    // On the limit, the undo steps are skipped and control returns straight up the stack.
		    if (limitReached) {
			return;
		    }
		    at0.incrementImplicitHydrogenCount(-1);
		    addedHydrogenAtoms.remove(at0);
		}
	    }
	}
	depth = depth - 1;
    }

    /**
     * Returns the sorted SMILES of the environments of the hydrogen sites,
     * suffixed by the relevant ring size.
     */

    private List getSiteSmiles(Connectivity mol) {

	List result = new ArrayList();

	for (Iterator it0 = hydrogenSites.iterator(); it0.hasNext();) {
	    final Atom at0 = (Atom) it0.next();
	    Map matom2serial = new HashMap();
	    // Flags are cleared, then set on the site and on its candidate neighbours before the
	    // subconnectivity is taken.
	    mol.cleanAtomFlags();
	    at0.flag = true;

	    // A value of 0 means the site is in no ring; only then are aromatic neighbour ring sizes
	    // considered.
	    int smallestRingSize = at0.getSmallestRingSize();

	    int aromRingSize = 0;
	    int aromRingSize2 = 0;
	    for (Iterator it = at0.atomIterator(); it.hasNext();) {
		final Atom b = (Atom) it.next();

		if (!tautomerAtoms.contains(b)) {
		    continue;
		}

		b.flag = true;
		int ringSize;
		if (smallestRingSize == 0 && b.isAromatic()
			&& (ringSize = b.getSmallestRingSize()) > 0) {

		    final Bond c = at0.getBond(b);

		    // A neighbour joined by order 2 sets aromRingSize2, and the last such neighbour wins;
		    // other aromatic neighbours keep the smallest ring size seen.
		    if (c.order() == 2) {
			aromRingSize2 = ringSize;
			continue;
		    }

		    if (aromRingSize == 0) {
			aromRingSize = ringSize;
		    } else if (ringSize < aromRingSize) {
			aromRingSize = ringSize;
		    }
		}
	    }

	    // The central setting is cleared right after subconnectivity, so it applies only to this
	    // site's call.
	    mol.setCentralHose(at0);
	    mol.setCentralHydrogensFixed(true);

	    Connectivity sub = mol.subconnectivity(matom2serial, true);
	    mol.setCentralHose(null);
	    String sv = sub.getSmiles();

	    // Suffix priority: the site's own ring, then the double-bonded aromatic neighbour's ring,
	    // then the smallest other aromatic ring. Only sizes 1 to 7 are appended; for example, a
	    // site in a six-membered ring gives "...|6", and an eight-membered ring adds nothing.
	    int suffixRingSize = 0;
	    if (smallestRingSize > 0) {
		suffixRingSize = smallestRingSize;
	    } else if (aromRingSize2 > 0) {
		suffixRingSize = aromRingSize2;
	    } else if (aromRingSize > 0) {
		suffixRingSize = aromRingSize;
	    }
	    if (suffixRingSize > 0 && suffixRingSize < 8) {
		sv += "|" + suffixRingSize;
	    }
	    result.add(sv);
	}
	// Sorting makes the list independent of the iteration order of hydrogenSites.
	Collections.sort(result);
	return result;
    }

    /**
     * Returns a collection of tautomers of the input structure. It can be a set
     * even when the tautocanMode is enabled.
     */

    public Set getTautomers() {

	Set result = new HashSet();
	// Without tautocan mode the field itself is returned, holding every accepted SMILES.
	if (!tautocanMode) {
	    return tautomerSmiles;
	}

	// The starting floor is low enough that the first scored tautomer is elected.
	double maxScore = -9999;

	List elected = new ArrayList();

	// A single entry, including the fallback added by setMolecule, is returned as is.
	if (tautomerSmiles.size() == 1) {
	    return tautomerSmiles;
	}

	for (Iterator it = tautomerSmiles.iterator(); it.hasNext();) {
	    final String smiles = (String) it.next();
	    final List sites = (List) tautomerFragments.get(smiles);
	    double score = sumScores(sites);

	    Molecule candidate = new Molecule(smiles);
	    // The candidate is reparsed from its SMILES, and each acyclic non-single bond between two
	    // aromatic atoms lowers its score by 1.
	    for (Iterator it0 = candidate.bondIterator(); it0.hasNext();) {
		final Bond b = (Bond) it0.next();
		if (b.isInRing()) {
		    continue;
		}
		if (b.atom1().isAromatic() && b.atom2().isAromatic()
			&& !b.isSingle()) {
		    score -= 1;
		}
	    }

	    // A higher score restarts the elected list; an equal score joins it.
	    if (score > maxScore) {
		maxScore = score;
		elected = new ArrayList();
		elected.add(smiles);
	    } else if (score == maxScore) {
		elected.add(smiles);
	    }
	}
	// Ties go to the lexicographically greatest SMILES. For example, "Oc..." beats "O=c..."
	// because 'c' sorts above '='.
	Collections.sort(elected, Collections.reverseOrder());

	// The field is replaced by a one-element set, so a later call hits the size-1 branch and
	// returns the same winner.
	tautomerSmiles = new HashSet();

	String elect = (String) elected.get(0);
	List sites = (List) tautomerFragments.get(elect);
	String components = "";
	for (Iterator it = sites.iterator(); it.hasNext();) {
	    if (components.length() > 0) {
		components += ";";
	    }
	    components += (String) it.next();
	}
	tautomerSmiles.add(elect);

	return tautomerSmiles;

    }

    /**
     * Keys are site strings in the form built by getSiteSmiles; values are decimal strings that
     * are parsed on each lookup.
     */
    private static Map scoreTable;

    static {
	scoreTable = new HashMap();
	scoreTable.put("[n](:c):[n+]|5", "1.526");
	scoreTable.put("[n]:c|6", "0.0");
	scoreTable.put("[S]=C", "1.4254");
	scoreTable.put("[n]:c|5", "0.643");
	scoreTable.put("[C]=N|5", "2.072");
	scoreTable.put("[C]=N|4", "0.857");
	scoreTable.put("[C]=N|7", "0.595");
	scoreTable.put("[C]=N|6", "2.11");
	scoreTable.put("[N](C)=C|5", "1.06");
	scoreTable.put("[NH](N)N", "-1.778");
	scoreTable.put("[N](C)C|6", "0.0");
	scoreTable.put("[NH]=c|5", "-0.83");
	scoreTable.put("[C]=c|4", "1.0");
	scoreTable.put("[CH2]=C", "0.002");
	scoreTable.put("[n](:c):[n+]|6", "1.938");
	scoreTable.put("[N](N)=C|5", "0.289");
	scoreTable.put("[N](N)=C|7", "-0.333");
	scoreTable.put("[C]=c|5", "0.348");
	scoreTable.put("[N](C)=N|6", "0.588");
	scoreTable.put("[n](-c)(:c):c|5", "0.0");
	scoreTable.put("[n+](:c):c|6", "0.825");
	scoreTable.put("[N](C)=C|7", "-0.125");
	scoreTable.put("[nH](:n):n|6", "0.0");
	scoreTable.put("[nH](:n):n|5", "0.062");
	scoreTable.put("[n](:c):c|7", "-0.2");
	scoreTable.put("[N](c)=c|4", "-0.425");
	scoreTable.put("[nH](:c):n|5", "-0.063");
	scoreTable.put("[N](c)=N|6", "-1.998");
	scoreTable.put("[N](c)c|6", "0.0");
	scoreTable.put("[n+]:c|5", "0.5");
	scoreTable.put("[N]=c|5", "-0.308");
	scoreTable.put("[N](C)=[N+]|5", "-0.5");
	scoreTable.put("[NH]n|6", "0.0");
	scoreTable.put("[N](=C)=N|7", "-0.5");
	scoreTable.put("[nH](:c):n|6", "-0.73352");
	scoreTable.put("[N](c)=N|5", "-0.413");
	scoreTable.put("[nH](:c):c|5", "-0.808");
	scoreTable.put("[nH](:c):c|4", "1.0");
	scoreTable.put("[nH](:c):c|7", "0.2");
	scoreTable.put("[nH](:c):c|6", "-0.54884901888");
	scoreTable.put("[OH]c|5", "-0.850216");
	scoreTable.put("[OH]c|4", "-1.103");
	scoreTable.put("[OH]c|7", "-0.497");
	scoreTable.put("[OH]c|6", "-0.481");
	scoreTable.put("[NH](C)N|6", "-1.034");
	scoreTable.put("[NH](C)N|7", "1.0");
	scoreTable.put("[NH](C)N|5", "0.249");
	scoreTable.put("[N](=C)=c|5", "-0.438");
	scoreTable.put("[n+](N)(:c):n|6", "0.25");
	scoreTable.put("[n+](N)(:c):n|5", "0.0");
	scoreTable.put("[N]([n+])=C|6", "2.188");
	scoreTable.put("[N](C)c|6", "0.0");
	scoreTable.put("[N](C)c|7", "-1.929");
	scoreTable.put("[N](C)c|5", "0.103");
	scoreTable.put("[NH](c)c|7", "1.0");
	scoreTable.put("[NH](c)c|6", "0.492");
	scoreTable.put("[NH](c)c|5", "0.417");
	scoreTable.put("[NH](c)c|4", "0.25");
	scoreTable.put("[n+](:c):n|6", "0.0");
	scoreTable.put("[n](:c):c|5", "-0.128");
	scoreTable.put("[NH](c)N|6", "0.662");
	scoreTable.put("[NH](c)N|7", "-0.2");
	scoreTable.put("[NH](c)N|5", "-0.948");
	scoreTable.put("[N]([N+])=C|5", "2.417");
	scoreTable.put("[N](C)C|5", "0.0");
	scoreTable.put("[n+](C)(:c):c|6", "0.0");
	scoreTable.put("[n+](=c)(:c):c|5", "-0.5");
	scoreTable.put("[n]:1:c:n:1|3", "0.0");
	scoreTable.put("[CH]C|7", "-0.667");
	scoreTable.put("[CH]C|6", "-0.108216");
	scoreTable.put("[N](c)=C|7", "0.93");
	scoreTable.put("[n]:1(-c):c:n:1|3", "0.0");
	scoreTable.put("[CH]=[N+]", "0.5");
	scoreTable.put("[CH]C|5", "-2.087");
	scoreTable.put("[N](C)=N", "-2.397");
	scoreTable.put("[O]=c|4", "1.103");
	scoreTable.put("[O]=c|5", "0.447");
	scoreTable.put("[O]=c|6", "0.482");
	scoreTable.put("[O]=c|7", "0.497");
	scoreTable.put("[CH2][N+]|5", "1.0");
	scoreTable.put("[CH]N|4", "-0.857");
	scoreTable.put("[N]=N|5", "0.635");
	scoreTable.put("[n+](:c):n|5", "2.068");
	scoreTable.put("[O]=C", "1.709");
	scoreTable.put("[C]=O|5", "0.096");
	scoreTable.put("[CH2]N|5", "-0.833");
	scoreTable.put("[n+](=c)(:c):c|6", "-0.75");
	scoreTable.put("[C]=O|6", "0.048");
	scoreTable.put("[N](=N)=N|6", "1.0");
	scoreTable.put("[NH](N)[N+]", "-0.5");
	scoreTable.put("[N+](N)=C|5", "0.056");
	scoreTable.put("[n](:n):[n+]|5", "0.333");
	scoreTable.put("[N]c|3", "0.0");
	scoreTable.put("[N](N)=C|6", "0.249");
	scoreTable.put("[N]c|5", "0.0");
	scoreTable.put("[N]c|4", "0.0");
	scoreTable.put("[N]c|7", "0.0");
	scoreTable.put("[N]c|6", "0.0");
	scoreTable.put("[n+](N)(:c):c|6", "0.0");
	scoreTable.put("[n+](=N)(:c):n|6", "-0.25");
	scoreTable.put("[N](N)=N", "1.016");
	scoreTable.put("[CH2]N|6", "-2.0");
	scoreTable.put("[NH](C)C|7", "0.143");
	scoreTable.put("[NH](C)C|6", "-0.824");
	scoreTable.put("[NH](C)C|5", "-0.516");
	scoreTable.put("[N](N)=C", "0.199784");
	scoreTable.put("[NH](C)n|6", "-0.25");
	scoreTable.put("[NH](C)n|5", "-2.147");
	scoreTable.put("[NH+]C|5", "-1.0");
	scoreTable.put("[NH]c|6", "2.214");
	scoreTable.put("[NH]c|7", "0.728");
	scoreTable.put("[NH]c|4", "1.079");
	scoreTable.put("[NH]c|5", "1.265");
	scoreTable.put("[CH2]=c|5", "0.0");
	scoreTable.put("[CH2]C", "-0.746");
	scoreTable.put("[NH][n+]|6", "1.0");
	scoreTable.put("[CH]N|7", "-0.608");
	scoreTable.put("[N]N|5", "0.0");
	scoreTable.put("[N]N|6", "0.0");
	scoreTable.put("[N](n)=C|5", "0.105");
	scoreTable.put("[nH+](:c)(:c):n|5", "-0.533");
	scoreTable.put("[N](n)=C|6", "0.1");
	scoreTable.put("[N]=N|6", "-0.5");
	scoreTable.put("[N](c)=c|6", "-0.468");
	scoreTable.put("[NH](C)[n+]|6", "-0.75");
	scoreTable.put("[N](C)(=C)=N|6", "-0.833");
	scoreTable.put("[CH]N|5", "-0.784");
	scoreTable.put("[n]:[n+]|5", "1.0");
	scoreTable.put("[n](:c)(:c):n|6", "0.0");
	scoreTable.put("[NH+](C)c|5", "-1.0");
	scoreTable.put("[n+](:n):n|5", "0.333");
	scoreTable.put("[c]:c|5", "0.054");
	scoreTable.put("[n](:c)(:c):n|5", "0.0");
	scoreTable.put("[c]:c|6", "0.0");
	scoreTable.put("[N](N)=[N+]", "1.0");
	scoreTable.put("[C]=C|4", "0.0");
	scoreTable.put("[N]([N+])=N", "-0.5");
	scoreTable.put("[CH]=C|6", "1.137");
	scoreTable.put("[N](c)=C|6", "-0.476");
	scoreTable.put("[cH]:c|6", "0.0");
	scoreTable.put("[CH]=C|5", "-1.486");
	scoreTable.put("[n]:1:n:n:1|3", "0.0");
	scoreTable.put("[cH]:c|5", "-0.018");
	scoreTable.put("[NH]C", "0.306");
	scoreTable.put("[N](N)=c|6", "-0.266");
	scoreTable.put("[CH2][N+]", "-0.5");
	scoreTable.put("[cH2]:n|5", "-0.875");
	scoreTable.put("[N](c)=C|5", "1.249");
	scoreTable.put("[NH2]c|5", "0.804");
	scoreTable.put("[NH]N", "0.727");
	scoreTable.put("[NH2]c|7", "0.5");
	scoreTable.put("[NH2]c|6", "0.878");
	scoreTable.put("[N](C)N|7", "0.5");
	scoreTable.put("[NH](C)c|6", "0.557");
	scoreTable.put("[NH](C)c|5", "0.723");
	scoreTable.put("[SH]c|5", "-0.847");
	scoreTable.put("[NH]=C", "-2.074");
	scoreTable.put("[SH]c|7", "-1.0");
	scoreTable.put("[N+](c)=C|5", "1.0");
	scoreTable.put("[C]=c|6", "1.611");
	scoreTable.put("[nH](:c):[n+]|6", "-0.438");
	scoreTable.put("[cH]:n|5", "-0.08");
	scoreTable.put("[N](c)c|5", "0.0");
	scoreTable.put("[n](:c):c|4", "-1.0");
	scoreTable.put("[NH+](C)N|5", "-0.5");
	scoreTable.put("[CH3]C", "1.491");
	scoreTable.put("[N](=C)=N|6", "-0.833");
	scoreTable.put("[N](=C)=N|5", "-0.367");
	scoreTable.put("[N](C)(=C)=N|5", "-0.976");
	scoreTable.put("[n](N)(:c):c|6", "0.0");
	scoreTable.put("[N](C)=[n+]|6", "0.125");
	scoreTable.put("[CH]O|5", "-0.622");
	scoreTable.put("[n](N)(:c):c|5", "0.027");
	scoreTable.put("[CH]c|5", "-0.511");
	scoreTable.put("[C]=O|4", "0.0");
	scoreTable.put("[N](c)N|6", "0.553");
	scoreTable.put("[N](c)N|5", "0.286");
	scoreTable.put("[C]=O|7", "0.0");
	scoreTable.put("[CH]=c|6", "-0.191");
	scoreTable.put("[CH]=c|5", "1.774");
	scoreTable.put("[NH](C)c", "1.0");
	scoreTable.put("[n](:n):n|5", "-0.051");
	scoreTable.put("[N+]=C|5", "1.0");
	scoreTable.put("[nH+](:c):n|5", "-0.852");
	scoreTable.put("[N](C)=c|6", "-1.659");
	scoreTable.put("[N](C)(C)c|5", "0.0");
	scoreTable.put("[N](C)=c|5", "1.562");
	scoreTable.put("[S]=c|5", "0.831");
	scoreTable.put("[S]=c|6", "0.605");
	scoreTable.put("[S]=c|7", "1.0");
	scoreTable.put("[N](N)N|6", "-1.96");
	scoreTable.put("[nH]:[n+]|5", "-1.0");
	scoreTable.put("[CH]c|4", "-1.0");
	scoreTable.put("[n](:c)(:n):n|5", "0.0");
	scoreTable.put("[NH](C)N", "-0.954");
	scoreTable.put("[n](=N)(:c):c|5", "-1.0");
	scoreTable.put("[N](N)=c|5", "0.327");
	scoreTable.put("[N](N)=c|7", "0.867");
	scoreTable.put("[n](C)(:c):n|5", "0.0");
	scoreTable.put("[N](c)=c|5", "-0.009");
	scoreTable.put("[n](:n):n|6", "0.0");
	scoreTable.put("[NH](C)C", "-0.349");
	scoreTable.put("[CH2]C|7", "-0.5");
	scoreTable.put("[N]=c|6", "-2.247");
	scoreTable.put("[nH+](:c):c|5", "-0.87");
	scoreTable.put("[C]=C|3", "-1.0");
	scoreTable.put("[CH]=N|6", "0.333");
	scoreTable.put("[n+](:c)(:c):n|5", "0.533");
	scoreTable.put("[N+](C)=N|5", "0.0");
	scoreTable.put("[CH]=N|5", "0.511");
	scoreTable.put("[NH]C|6", "-1.414326592");
	scoreTable.put("[NH]C|7", "-0.217");
	scoreTable.put("[NH]C|4", "1.0");
	scoreTable.put("[NH]C|5", "0.485");
	scoreTable.put("[NH]=c|6", "-2.401");
	scoreTable.put("[CH]=N", "1.74");
	scoreTable.put("[N]=C|6", "-0.284");
	scoreTable.put("[N]=C|5", "-1.982");
	scoreTable.put("[N]=C|4", "-1.0");
	scoreTable.put("[N](C)=C", "0.257");
	scoreTable.put("[CH2]c|5", "-0.465");
	scoreTable.put("[CH2]c|6", "0.381");
	scoreTable.put("[n+](-c)(:c):c|5", "1.0");
	scoreTable.put("[n+](:c):c|5", "0.717");
	scoreTable.put("[n](:c):c|6", "0.386");
	scoreTable.put("[n+](-c)(:c):c|6", "0.188");
	scoreTable.put("[N][n+]|6", "0.0");
	scoreTable.put("[CH]=C", "0.294");
	scoreTable.put("[NH]n|5", "0.111");
	scoreTable.put("[N](C)=N|7", "-1.0");
	scoreTable.put("[C]=S", "0.091");
	scoreTable.put("[CH]S", "-1.0");
	scoreTable.put("[nH](:n):[n+]|5", "-0.333");
	scoreTable.put("[n](C)(:c):c|5", "0.0");
	scoreTable.put("[CH]O|6", "-1.0");
	scoreTable.put("[N](=c)=N|6", "-0.618");
	scoreTable.put("[N](=c)=N|5", "-1.0");
	scoreTable.put("[NH2]C", "0.577");
	scoreTable.put("[N](C)=N|5", "-0.935");
	scoreTable.put("[N]=C", "-0.305");
	scoreTable.put("[C]=C", "2.027");
	scoreTable.put("[CH]C", "-0.678");
	scoreTable.put("[N](c)=C", "-1.0");
	scoreTable.put("[CH]n|5", "0.0");
	scoreTable.put("[N]=n|5", "-1.0");
	scoreTable.put("[CH]=C|7", "0.115");
	scoreTable.put("[C]=C|5", "0.546");
	scoreTable.put("[C]=C|6", "1.32");
	scoreTable.put("[C]=C|7", "0.444");
	scoreTable.put("[N]=N", "-0.928");
	scoreTable.put("[NH]N|6", "0.4");
	scoreTable.put("[NH]N|5", "0.53");
	scoreTable.put("[C]=N", "0.816");
	scoreTable.put("[N](C)N", "0.333");
	scoreTable.put("[N](C)=c|7", "-0.733");
	scoreTable.put("[n](-c)(:n):n|5", "0.0");
	scoreTable.put("[N]C", "0.0");
	scoreTable.put("[nH+](:c):c|6", "-0.934");
	scoreTable.put("[N]C|5", "0.0");
	scoreTable.put("[N]N", "0.0");
	scoreTable.put("[N](=C)=c|7", "1.0");
	scoreTable.put("[NH2]c|4", "0.75");
	scoreTable.put("[cH]:c|7", "0.0");
	scoreTable.put("[N]C|4", "0.0");
	scoreTable.put("[N](n)=c|5", "1.0");
	scoreTable.put("[N]C|7", "0.0");
	scoreTable.put("[CH2]=c|6", "1.833");
	scoreTable.put("[N](n)=c|6", "0.667");
	scoreTable.put("[CH2]N", "-0.819");
	scoreTable.put("[cH2]:c|5", "-0.721");
	scoreTable.put("[N]C|6", "0.0");
	scoreTable.put("[CH]C|3", "1.0");
	scoreTable.put("[SH]C", "-0.813");
	scoreTable.put("[n](:c):n|5", "0.059");
	scoreTable.put("[CH]N|6", "-0.652");
	scoreTable.put("[n]:n|5", "0.44");
	scoreTable.put("[n](:c):n|6", "0.224");
	scoreTable.put("[NH](C)[N+]|5", "-0.5");
	scoreTable.put("[OH]C", "-0.791");
	scoreTable.put("[N](C)=C|6", "-0.639");
	scoreTable.put("[N]=c|7", "-0.917");
	scoreTable.put("[c]:n|5", "0.011");
	scoreTable.put("[c]:n|6", "0.0");
	scoreTable.put("[N]=c|4", "-1.079");
	scoreTable.put("[n](:c)(:c):c|6", "0.0");
	scoreTable.put("[CH2]C|5", "1.473");
	scoreTable.put("[CH2]C|6", "-0.288");
	scoreTable.put("[n](:c)(:c):c|5", "0.0");
	scoreTable.put("[N](C)(C)N|6", "0.833");
	scoreTable.put("[NH](C)c|7", "0.949");
	scoreTable.put("[N](C)(C)N|5", "0.82");
	scoreTable.put("[NH](c)n|5", "-0.778");
	scoreTable.put("[N](C)N|6", "0.625");
	scoreTable.put("[nH+](:n):n|5", "-0.333");
	scoreTable.put("[n](C)(:c):c|6", "0.0");
	scoreTable.put("[NH]=c|4", "-0.75");
	scoreTable.put("[CH]c|6", "-0.333");
	scoreTable.put("[N](C)N|5", "0.048");
	scoreTable.put("[N](=C)=N", "-1.0");
	scoreTable.put("[N]=[n+]|6", "-1.0");
	scoreTable.put("[nH+](:c)(:c):c|6", "-0.5");
	scoreTable.put("[CH]N", "-0.846");
	scoreTable.put("[nH+]:c|5", "-0.5");
	scoreTable.put("[NH]=c|7", "-0.5");
	scoreTable.put("[nH]:c|5", "-0.721");
	scoreTable.put("[c]:[n+]|5", "0.0");
	scoreTable.put("[nH](:c):[n+]|5", "-0.043");
	scoreTable.put("[cH]:[n+]|5", "0.0");
	scoreTable.put("[N]=C|7", "-0.549");
	scoreTable.put("[N](c)=c|7", "-1.0");
	scoreTable.put("[SH]c|6", "-0.615");
	scoreTable.put("[CH]=[N+]|5", "-1.0");
	scoreTable.put("[N](C)(C)C|5", "0.0");
	scoreTable.put("[n](-c)(:c):c|6", "0.0");
	scoreTable.put("[n](N)(:c):n|5", "0.0");
	scoreTable.put("[nH]:n|5", "-0.613");
	scoreTable.put("[n+](:c)(:c):c|6", "0.5");
	scoreTable.put("[CH3]c|6", "-0.333");
	scoreTable.put("[N](c)=N|7", "-0.733");
	scoreTable.put("[n](-c)(:c):n|5", "0.0");
	scoreTable.put("[N](C)C|4", "0.0");
	scoreTable.put("[nH+](-c)(:c):c|5", "-0.5");

    }

    /**
     * Sums table values over a site list, and keys missing from the table add 0. For example,
     * ["[OH]c|6", "[O]=c|6"] gives -0.481 + 0.482 = 0.001.
     */
    private static double sumScores(List sites) {
	double result = 0;
	for (Iterator it = sites.iterator(); it.hasNext();) {
	    final Object site = it.next();
	    final Object in = scoreTable.get(site);
	    if (in != null) {
		result += Double.parseDouble((String) in);
	    }
	}
	return result;
    }

    /**
     * Canons a molecule, ie finds the best tautomer.
     */

    public static Molecule tautocan(Molecule mol) {

	// The input's data is saved and attached to the molecule rebuilt from the chosen SMILES.
	final MolData md = mol.getData();

	Tautomer tt = new Tautomer();
	tt.doTautocan(true);
	tt.setMolecule(mol);

	// In tautocan mode the set holds exactly one SMILES, and setMolecule never leaves it empty, so
	// get(0) is the winner.
	ArrayList al = new ArrayList(tt.getTautomers());
	final String smiles = (String) al.get(0);

	Molecule result = new Molecule(smiles);
	result.setData(md);

	return result;

    }

    /**
     * Canons a molecule, ie finds the best tautomer.
     */

    public static String tautocan(String smiles) {

	Tautomer tt = new Tautomer();
	tt.doTautocan(true);
	Control control = new Control();
	control.allowRAtoms(true);
	Molecule mol = new Molecule(smiles, Molecule.SMILES, control);
	// Input that fails isOK() is returned unchanged, without any enumeration.
	if (!mol.isOK()) {
	    return smiles;
	}
	tt.setMolecule(mol);
	ArrayList al = new ArrayList(tt.getTautomers());
	return (String) al.get(0);
    }

    /**
     * Main for demo purposes.
     */

    public static void main(String[] args) {
	// args[0] is parsed as a molecule, and the constructor enumerates with default options.
	Molecule mol = new Molecule(args[0]);
	Tautomer tt = new Tautomer(mol);
	Set tautomers = tt.getTautomers();
	for (Iterator it = tautomers.iterator(); it.hasNext();) {
	    final String smiles = (String) it.next();
	    System.out.print(smiles);
	    // Each tautomer's site strings are printed tab-separated after its SMILES, when fragments
	    // were recorded.
	    if (tt.fragmentsEnabled) {
		List components = (List) tt.tautomerFragments.get(smiles);
		for (Iterator it0 = components.iterator(); it0.hasNext();) {
		    final String item = (String) it0.next();
		    System.out.print("\t" + item);
		}
	    }
	    System.out.println();
	}
    }

}
