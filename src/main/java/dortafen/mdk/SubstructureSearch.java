package dortafen.mdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class implementing examination whether a molecule contains a specified substructure.
 */

public class SubstructureSearch
{
private Connectivity query;
Connectivity target = null;
private Map atomMap;
private Map bondMap;
private Atom[] atomStack;
private Bond[] queryBondStack;
private Set ringBonds;
private Set matches = null;
private Map rGroups = null;
boolean multiMatch = false;
boolean doubleMatchAromatic = false;
boolean ringMatch = false;
boolean chiralMatch = false;

private int stackDepth;
private int matchType = SubstructureSearch.SINGLE;

public static int SINGLE = 1;
public static int UNIQUE = 2;
public static int ALL = 3;

private static boolean debug = false;

/**
 * Sets matches search limit.
 * @param t Match type: SubstructureSearch.SINGLE, SubstructureSearch.UNIQUE or SubstructureSearch.ALL
 */
public void setMatchType(int t) {
	if ((t == SINGLE) || (t == UNIQUE) || (t == ALL))
		matchType = t;
	else throw new RuntimeException("Bad match type");
}

public void setDoubleMatchAromatic(boolean a){
	doubleMatchAromatic = a;
}

/**
 * Defines query for substructure search
 * @param mol Molecule used as the query.
 */
public void defineQuery(Molecule mol) {
	Connectivity query = mol;
	// Without the stereo flag, explicit standard hydrogens are folded into a hydrogen count term
	// on their parent atom, so the query matches targets with implicit hydrogens.
	if (!mol.getStereoFlag())
	{
		Connectivity conn = mol;

		// replace explicit hydrogens with hydrogen count query terms
		query = new Connectivity(); 

		Map atomMap = new HashMap();
		Map hydroAtns = new HashMap();

		for (Iterator<Atom> ait = conn.atomIterator(); ait.hasNext();)
		{
			Atom a = ait.next();
			if (a.isStandardHydrogen())
			{
				// Removed through the iterator as well as from the connectivity, so the loop goes
				// on without a concurrent modification.
				ait.remove();
				conn.removeAtom(a);

				Atom parent = a.getParent();
				Object hCountO = hydroAtns.get(parent);
				// Counts the hydrogens per parent; three hydrogens on one atom give a count of 3.
				int hCount = (hCountO == null) ? 1 : ((Integer)hCountO).intValue()+1;
				hydroAtns.put(parent, hCount);
			} else {
				if (!a.hasAttachment())
				{ // fill attachment apropriate for the match.
					a.attachment = new AtomQuery(a);
				}
				// An atom that already has a query attachment keeps it and is taken into the query too.
				atomMap.put(a, a);
				query.addAtom(a);
			}
		}

		// add bonds if any
		for (Iterator bit = conn.bondIterator(); bit.hasNext();)
		{
			Bond b = (Bond)bit.next();
			// Every kept atom maps to itself.
			Atom a1 = (Atom)atomMap.get(b.atom1);
			Atom a2 = (Atom)atomMap.get(b.atom2);
			query.addBond(new QueryBond(a1, a2, b));
		}

		for (Iterator it = hydroAtns.keySet().iterator();it.hasNext();)
		{
			Atom a = (Atom)it.next();
			int hc = ((Integer)hydroAtns.get(a)).intValue();
			AtomQuery query1 = a.attachment;

			AtomTerm hydTerm = new AtomTerm(19, hc, true);

			List<AtomTerm> t = new ArrayList<AtomTerm>();
			t.add(query1.term);
			t.add(hydTerm);
			// Combines the atom's existing term and the hydrogen count term into one term holding
			// both.
			AtomTerm and = new AtomTerm();
			and.terms = t;
			query1.term = and;
		}
	} else
	{
		query = mol;
	}
	
	defineQuery(query, false);
}

/**
 * Defines query for substructure search
 * @param smiles SMILES of the query.
 */
public void defineQuery(String smiles) {
	defineQuery(smiles, Molecule.SMARTS);
}

/**
 * Defines query for substructure search
 * @param smiles SMILES of the query.
 */
public void defineQuery(String smiles, int format) {
	query = new Molecule(smiles, format);
	defineQuery(query, false);
}

/**
 * Set query for substructure search
 * @param q Query connectivity of the query.
 */
final void setQuery(Connectivity q) {
	defineQuery(q, true);
}

/*
 * Sets query for substructure search
 */
private void defineQuery(Connectivity q, boolean keepFirstAtom) {
	query = q;
	
	collectRGroups();
	
	List bondOrder = new ArrayList();
	Atom first = (Atom)q.getAtoms().get(0);
	
	// find some non-carbon atom as a first
	if (!keepFirstAtom) {
		// Unless the caller fixes the first atom, the first non-carbon atom is used as the start;
		// it stays the first listed atom when all atoms are carbon.
		for (Iterator<Atom> ait = q.atomIterator(); ait.hasNext();) {
			Atom a = ait.next();
			if (!a.isCarbon()) {
				first = a;
				break;
			}
		}
	}
	
	ringBonds = new HashSet();
	
	Set boundAtoms = new HashSet();
	boundAtoms.add(first);
	
	
	boolean hit = true;
	while (hit) {
		hit = false;
		Iterator it = q.bondIterator();
		while (it.hasNext()) {
			Bond b = (Bond)it.next();
			if (bondOrder.contains(b))
				continue;
					
			Atom a1 = b.atom1, a2 = b.atom2;

			// Bonds not yet touching the reached atoms are left for a later pass of the outer
			// loop, which repeats until a pass adds nothing.
			if (!boundAtoms.contains(a1) && !boundAtoms.contains(a2))
				continue;
			
			if (boundAtoms.contains(a1) && !boundAtoms.contains(a2)) {
				// do nothing
			} else if (boundAtoms.contains(a2) && !boundAtoms.contains(a1)) {
				// Keeps atom1 as the already reached end, so extendMatch can look it up in atomMap
				// and search outward from it.
				b.swapAtoms();
				Atom t = a1;
				a1 = a2;
				a2 = t;
			} else {
				// Both ends are already reached, so this bond closes a ring; at match time it must
				// join the two target atoms already mapped to its ends.
				ringBonds.add(b);
			}
			
			bondOrder.add(b);
			boundAtoms.add(a2);
			hit = true;
		}
	}
	
	// The bonds are reordered so every bond after the first starts at an atom already reached;
	// extendMatch walks them in this order and relies on atom1 being mapped before the bond is
	// tried.
	q.bonds = bondOrder; // set the bond order.
}

/**
 * R-group atoms are taken out of the query and their parent is stored per index, so matching
 * ignores them and getRgroups can cut the substituent at the parent.
 */
private void collectRGroups() {
	Iterator<Atom> ait = query.atomIterator();
	// The R groups of an earlier query on this object are dropped.
	rGroups = new TreeMap();
	
	while (ait.hasNext()) {
		Atom a = ait.next();
		if (a.attachment == null)
			continue;
		
		if (a.attachment.rGroupIndex >= 0) {
			Atom parent = a.getParent();
		 	if (parent == null)
		 		throw new RuntimeException("Rgroup atom & doesn't have parent.");
		 	
		 	int id = a.attachment.rGroupIndex;
		 	// Each R-group index may appear only once in a query.
		 	if (rGroups.get(id) != null)
		 		throw new RuntimeException("More Rgroups ot he same type, use R1, R2 ...");
		 	rGroups.put(id, parent);
		 	ait.remove();
		 	query.removeAtom(a);
		}
	}
}

/**
 * Finds whether specified molecule contains specified substructure.
 * First call #defineQuery(Molecule) or #defineQuery(String smiles). 
 */
public boolean match(Connectivity target) {
	if (query == null)
		throw new RuntimeException("No query defined");
	
	return matchFrom(target, null);
}

final boolean matchFrom(Connectivity target, Atom startAtom) {
	matches = new HashSet();
	this.target = target;
	atomMap = new HashMap();
	bondMap = new HashMap();
	
	// A query with more atoms or bonds than the target can never match, so the search is skipped.
	if ((query.atomCount() > target.atomCount()) || (query.bondCount() > target.bondCount()))
		return false;
	
	// Stacks are indexed by matched bond count, which never exceeds the bond count; the larger of
	// both counts keeps the size at least one when the query has atoms but no bonds.
	int size = Math.max(query.atomCount(), query.bondCount());
	atomStack = new Atom[size];
	queryBondStack = new Bond[size];
	
	Atom firstAtom = (Atom)query.getAtoms().get(0);
	QueryBond first = null;
	
	if (query.bondCount() > 0) {
		first = (QueryBond)query.bonds.get(0);
		// The search starts at atom1 of the first ordered bond, which defineQuery placed at the
		// chosen first atom.
		firstAtom = first.atom1;
	}
	
	stackDepth = 0; // number of query bonds matched so far
	
	if (startAtom != null) {
		// With a given start atom only that one placement of the first atom is tried, and no match
		// is recorded.
		if (firstAtom.attachment.matchAtom(startAtom, this)) {
			atomMap.put(firstAtom, startAtom);
			
			if (query.bonds.size() == 0)
				return true;
			
			if (extendMatch(first, target))
				return true;
			
		}
		return false;
	} else {
		for (Iterator it = target.atomIterator(); it.hasNext();) {
			Atom atom = (Atom)it.next();
			if (firstAtom.attachment.matchAtom(atom, this)) {
				atomMap.put(firstAtom, atom);
				if (query.bonds.size() == 0) {
					recordMatch();
					if (matchType == SINGLE)
						return true;
				} else if (extendMatch(first, target))
					if (matchType == SINGLE){
						recordMatch();
						return true;
					}
			}
		}
	}

	// Under UNIQUE and ALL the scan goes on after a hit, so success is judged by whether any match
	// was recorded.
	if (matches.size() > 0)
		return true;
	
	// A failed search leaves atomMap null, which buildMatch checks for.
	atomMap = null;
	return false;
}

private boolean extendMatch(QueryBond lastBond, Connectivity target) {
	Atom atom1 = lastBond.atom1;
	
	atom1 = (Atom)atomMap.get(atom1);

	Iterator bit = atom1.bondIterator();
	
	while (bit.hasNext()) {
		Bond bondIt = (Bond)bit.next();
		
		// skip bonds already matched
		if (bondMap.values().contains(bondIt)) 
			continue;

		Atom atomIt = bondIt.getOtherAtom(atom1);
		
		boolean okOldAtom = true;
		boolean addedAtom = false; 

		boolean matched = true;
		// Snapshot of the depth before this candidate; the stacks at this slot record what to undo
		// when the candidate is backed out.
		int stackPointer = stackDepth;

		Atom atom2 = lastBond.atom2;

		Object mapped = atomMap.get(atom2);
		if (mapped != null) {
			okOldAtom = ((Atom)mapped) == atomIt;
		} else { // new atom in substructure, check atom fit
			addedAtom = true;
			// a target atom already mapped to another query atom cannot be taken again
			okOldAtom = !atomMap.containsValue(atomIt) && atom2.attachment.matchAtom(atomIt, this);
		}
		if  ((!okOldAtom) || 
			(!lastBond.queryType.matchBond(bondIt, this)))
		{
			matched = false;
		}
		else 
		{
			// For a ring closure both ends are already mapped, so the target bond must join
			// exactly those two target atoms, in either direction.
			if (ringBonds.contains(lastBond)) {
				Atom prevAtom = (Atom)atomMap.get(lastBond.atom1);
				Atom nextAtom = (Atom)atomMap.get(lastBond.atom2);
				
				// old ring bond, check whether that its the same ring bond as before
				if (((prevAtom == null) || (nextAtom == null)) ||
						!(((prevAtom == bondIt.atom1) && (nextAtom == bondIt.atom2)) ||
							((prevAtom == bondIt.atom2) && (nextAtom == bondIt.atom1))))
					matched = false;
			}
			if (matched) {
				// if that all atom types match,
				// store recent progress
				int appropiatePoint = atomMap.size();
				
				atomMap.put(atom2, atomIt);
				bondMap.put(lastBond, bondIt);
				if (addedAtom) {
					// Only atoms first mapped by this bond are stored, so backing out removes just
					// them; a null slot leaves an earlier mapping in place.
					atomStack[stackPointer] = atom2;
				} else
					atomStack[stackPointer] = null;
				queryBondStack[stackPointer] = lastBond;
			}
		}
		
		if (matched) {
			// successful
			stackDepth++;
			// All query bonds are matched once the depth equals the bond count; with SINGLE the
			// search stops, otherwise it backtracks to find more.
			if (stackDepth == query.bonds.size()) {
				recordMatch();
				if (matchType == SINGLE)
					return true;
			} else if (extendMatch((QueryBond)query.bonds.get(stackDepth), target))
				return true;
			// revert match
			stackDepth--;
			// Undoes the mappings of this candidate before the next target bond is tried; removing
			// a null key from a HashMap does nothing.
			atomMap.remove(this.atomStack[stackDepth]);
			bondMap.remove(this.queryBondStack[stackDepth]);
		}
	}
	return false;
}

private void recordMatch() {
	Match theMatch = buildMatch();
	
	if (matches.size() == 0) {
		matches.add(new Match(theMatch));
		return;
	}
	
	// A stored match whose atoms are all inside the new one makes the new one redundant under
	// UNIQUE; under ALL it is dropped only when it covers the same atoms.
	for (Iterator it = matches.iterator(); it.hasNext();) {
		Match match = (Match)it.next();
		Set atoms = new HashSet(match.getAtoms());
		
		if (!theMatch.getAtoms().containsAll(atoms))
			continue;
		
		if (matchType == UNIQUE)
			return;
		
		if (theMatch.sameAtoms(match)) {
			return;
		}
	}
	
	matches.add(new Match(theMatch));
}

private Match buildMatch() {
	if (atomMap == null)
		return null;
	
	Atom firstAtom = (Atom)atomMap.get(query.firstAtom);

	return new Match(atomMap, bondMap, firstAtom);
}

/**
 * Counts number of matches.
 */
public int getMatchCount() {
	return matches.size();
}

/**
 * List all matches
 * @return Set of all Match objects found
 */
public Set getMatches() {
	return matches;
}

/**
 * Returns connection point(bonds) of the match in provided molecule to the rest of that molecule.
 * @param match Match object describing the matched subgraph.
 */
public ArrayList getMatchConnectionBonds(Match match) {
	ArrayList conBonds = new ArrayList();
	
	Set match_atoms = new HashSet(match.getAtoms());

	Iterator it = target.bondIterator();
	while (it.hasNext()) {
		Bond bond = (Bond)it.next();
		int count = 0;
		
		if(match_atoms.contains(bond.atom1()))
			count++;
		if(match_atoms.contains(bond.atom2()))
			count++;
		
		// A bond with exactly one end in the match links it to the rest of the target.
		if(count == 1)
			conBonds.add(bond);
	}
	return conBonds;
}

/**
 * Get maps of the match. Allowed for matchType SINGLE only.
 */
public Map getAtomMatchMap() {
	// Under UNIQUE and ALL the maps hold only the state of the last search step, so they are
	// refused.
	if (matchType != SINGLE)
		throw new RuntimeException("call to getAtomMatchMap() allowed only for substructure search type SINGLE");
	
	return atomMap;
}

public Map getBondMatchMap() {
	if (matchType != SINGLE)
		throw new RuntimeException("call to getBondMatchMap() allowed only for substructure search type SINGLE");
	
	return bondMap;
}

public Set getCores() {
	Set set = new HashSet();
	Set matches = getMatches();
	for (Iterator it = matches.iterator(); it.hasNext();) {
		Match m = (Match)it.next();
		Set rgroups = getRgroups(m, true);
		if (rgroups != null)
			set.add(rgroups);
	}	
	return set;
}

/**
 * Returns set of substituents
 * @param numbered whether to put Rx to the separator
 */
public Set getRgroups(Match match, boolean numbered) {
	if (match.atomMap == null)
		return null;
	
	List keys = new ArrayList(rGroups.keySet());
	Set rgroups = new HashSet();
	
	for (Iterator it = keys.iterator(); it.hasNext();) {
		Integer key = (Integer)it.next();
		
		Atom separatedAtom = (Atom)rGroups.get(key);
		Atom atom = (Atom)match.atomMap.get(separatedAtom);
		
		Atom parent = null;
		// The neighbour outside the match is the substituent atom; with none, parent stays null
		// and a hydrogen substituent is reported.
		for (Iterator ait = atom.atomIterator(); ait.hasNext();) {
			Atom a = (Atom)ait.next();
			if (match.atomMap.containsValue(a))
				continue;

			if (parent == null)
				parent = a;
			else System.out.println("ambiguous Rgroup");
		}
		
		String substituent;
		if (numbered)
			substituent =  buildRGroupString(parent, atom, key.intValue());
		else
			substituent =  buildRGroupString(atom, parent, 0);
			
		if (substituent == null)
			return null;
		
		rgroups.add(substituent);
	}
	
	return rgroups;
}

private String buildRGroupString(Atom atom, Atom parent, int key) {

	// A null atom means the R-group position holds no heavy atom; it counts as hydrogen only when
	// the parent has implicit hydrogens.
	if (atom == null) {
		if (parent.getImplicitHydrogenCount() > 0)
			return "[R" + key + "][H]";
		else
			System.err.println("parent has no Hs");
			return null;
	}
	
	
	// if the parent is null take the whole target with a pseudo atom attached to the atom
	if (parent == null) {
		// Copies the whole target and bonds a new atom to the copied root so the SMILES shows the
		// attachment point.
		HashMap atomMap = new HashMap(), bondMap = new HashMap();
		
		Connectivity sub = new Connectivity(target, atomMap, bondMap);
		
		Atom matchingRootAtom = (Atom)atomMap.get(atom);
		
		Atom virtual = new Atom(AtomicData.STAR, 0, 0);
		virtual.setNumber(0);
		Bond b = new Bond(matchingRootAtom, virtual);
		sub.addAtom(virtual);
		sub.addBond(b);
		
		sub.fillConnections(true);
		new Canonizer(sub);

		return sub.getSmiles();
	}
	
	Bond connection = atom.getBond(parent);
	
	// parent to atom bond must exist
	if (connection == null)
		return null;
	
	// only single bond connection allowed
	if (connection.order() != Bond.SINGLE)
		return null;
	
	// cannot allow ring fractions
	if (connection.isInRing())
		return null;
	
	// get whole group of atoms bound to the atom
	Set groupAtoms = target.getGroupAtoms(parent, atom);

	// Flags are cleared first so only the group and its parent are taken into the subconnectivity.
	target.cleanAtomFlags();
	
	// set appropriate flags atoms in the group
	for(Iterator it = groupAtoms.iterator(); it.hasNext();)
		((Atom)it.next()).flag = true;
	
	HashMap map = new HashMap();
	
	// The parent is passed with the R-group index so the resulting SMILES marks it.
	map.put(parent, key);
	
	parent.flag = true;
	
	Connectivity sub = target.subconnectivity(map, false);
	
	return sub.getSmiles();
	}

/**
 * Returns set of substituents. Allowed only for substructures with just one target part(match).
 */
public Set getSubstituents() {
	Set matches = getMatches();
	if (matches == null)
		return null;
	
	// if more then one match found return.
	if (matches.size() != 1)
		return null;
	
	Match m = (Match)(new ArrayList(matches).get(0));
	
	return getRgroups(m, true);
}

/**
 * Group modification is not supported.
 * 
 * @return always <code>false</code>
 */
public boolean modifyGroup(Molecule substructure, Molecule replacement) {
	return false;
}

/**
 * Test method
 */
public static void main(String[] args) {
	Molecule m = new Molecule(args[0]);
	Molecule q = new Molecule(args[1], Molecule.SMARTS);
	
	SubstructureSearch ssearch = new SubstructureSearch();
	
	ssearch.setMatchType(SubstructureSearch.ALL);
	ssearch.defineQuery(q);
	
	m = new Molecule(m);
	
	String res = null;
	
	if (ssearch.match(m)) {
		ArrayList sl = new ArrayList(ssearch.getMatches());

		if (sl.size() > 1)
		;
		else {
			Match match = (Match)sl.get(0);
			
			Atom a = q.getFirstAtom();
			
			Atom oa = (Atom)match.atomMap.get(a);
			
			if(oa.getHydrogenCount() <= 0)
				;
			else {
				Connectivity oc = null;
				
				Iterator it = m.partIterator();
				if (it.hasNext()) {
					oc = (Connectivity)it.next();
				}
				
				
				Atom X = new Atom(AtomicData.STAR, 0, 0);
				X.setNumber(0);
				Bond bb = new Bond(oa, X, Bond.SINGLE);
				oc.addAtom(X);
				oc.addBond(bb);
				
				oc.fillConnections(false);
				new Canonizer(oc);

				String smi = oc.getSmiles();
				
				Control mt = new Control();
				mt.allowRAtoms(true);
				
				Molecule rm = new Molecule(smi, Molecule.SMILES, mt);

				res = rm.getSmiles();
			}
		}
	}

	System.out.println(res);
}
}
