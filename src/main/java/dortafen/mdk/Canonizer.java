/*
 * Gives every atom of a Connectivity a canonical rank held in atomId, then rebuilds each atom's
 * connection list in sorted-bond order. The constructor does all the work. It seeds atomId with a
 * weighted per-atom invariant and turns the values into dense ranks. It then repeats
 * neighbor-prime refinement until the number of tied atoms stops changing, breaks one tie and
 * ranks again, until no ties remain. Symmetry classes are recorded once, after the first
 * refinement settles and before any tie is broken. Most helpers read and rewrite atomId on the
 * atoms list, which sortAndRank keeps sorted, so they must run in the order the constructor sets.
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

// Canonizer does two separate things:
// (1) generates signature/canonical atom ordering
// (2) recreates the connections of each atom from the sorted bonds
public class Canonizer {
    /**
     * The constructor sorts these lists and rewrites each atom's atomId in place.
     */
    private List atoms; 
    private List bonds; 
    private Connectivity connectivity;

    private boolean changedFlag=false;
    private boolean stereoFlag=false;
    /**
     * Entry k holds the k-th prime counting from k=1 (2, 3, 5, ...), and entry 0 is 0. refineRanks
     * indexes it by rank, so it needs more entries than there are atoms; the constructor replaces
     * this shared table when it is too short.
     */
    public static long[] prime=Canonizer.generatePrimes(30);

    public Canonizer(Connectivity conn) {
	atoms=conn.getAtoms();
	bonds=conn.getBonds();
	connectivity=conn;
	
	// In raw mode atoms, bonds and connections are all left exactly as given.
	if (connectivity.control.rawMode)
	    return;

	// generatePrimes(n) returns n+2 entries, so asking for atoms.size()+2 covers every rank from 1
	// to atoms.size().
	if (prime.length < atoms.size()+2) {
	    prime = new long[atoms.size()+2];
	    prime = Canonizer.generatePrimes(atoms.size()+2);
	}

	computeInvariants();
	// sortAndRank returns the number of tied atoms, not the number of ranks; lastRank keeps the
	// previous count so a round that gains nothing can be detected.
	int ranks=sortAndRank(); 
	int lastRank=ranks; 
	int count=0;
	boolean first=true;
	
	// Each pass refines until the tie count stops changing, stops when it is zero, and otherwise
	// breaks exactly one tie and ranks again.
	while(true) {
	    int count2=0; 
	    while (true) {
		refineRanks(); // extended-connectivity step        
		ranks=sortAndRank();
		// An unchanged tie count means neighbor products no longer split any group, so a tie must
		// be broken to make progress.
		if (ranks==lastRank) 
		    break;
		if (ranks==0) 
		    break;
		lastRank=ranks;               
		// Both counters stop after about 5000 rounds and print a message, so the constructor
		// always ends even if ranks keep shifting.
		if ((count2++)>5000) {
		    System.err.println("Canonizing issue TMNT2");
		    break;
		}
	    }
	    if (ranks==0)
		break;
	    // Symmetry classes are taken from ranks that only the structure produced, before any
	    // arbitrary tie breaking makes equivalent atoms differ.
	    if (first) { 
		// save initial symmetry information (before tie breaking)
		recordSymmetryClasses();
		first=false; 
	    }
	    breakTies();
	    ranks=sortAndRank(); 
	    if ((count++)>5000) {
		System.err.println("Canonizing issue TMNT1");
		break;
	    }
	}
	    
	// Bonds are sorted once more after the final ranks, and connections are rebuilt from that
	// order.
	Collections.sort(bonds); 

	// recreate atom connections from the sorted bonds
	for (Iterator it = atoms.iterator(); it.hasNext();) {
	    Atom atom = (Atom)it.next();
	    atom.connections.clear();
        }
        for (Iterator it = bonds.iterator();it.hasNext();) {    
	    Bond bond = (Bond)it.next();
	    Atom atom1 = bond.atom1;
	    Atom atom2 = bond.atom2;
	    atom1.addConnection(atom2,bond);
	    atom2.addConnection(atom1,bond);
	}	
    }
    

    /**
     * Packs several atom properties into one number in atomId, giving the starting order before
     * any neighbor refinement.
     */
    private void computeInvariants() {
	
	for (Iterator i = atoms.iterator(); i.hasNext();) {
	    Atom atom = (Atom)i.next();
	    int bondSum=0;
	    for (Iterator bondIterator = atom.bondIterator(); bondIterator.hasNext();) {
		Bond bond = (Bond)bondIterator.next();
                              
		// An aromatic bond counts 25 whatever its order; order 7 counts like a single bond, and
		// any order not listed adds nothing.
		if (bond.isAromatic())
		    bondSum+=25;	                
		else if (bond.order()==1)		    
		    bondSum+=1;
		else if (bond.order()==2)
		    bondSum+=8;
		else if (bond.order()==3)
		    bondSum+=20;
		else if (bond.order()==4)
		    bondSum+=21;
		else if (bond.order()==7)                    
		    bondSum+=1;
            }
	    int aNo = atom.getAtomicNumber();
	    // Numbered R-atoms add their number to the atomic number so that differently numbered R
	    // groups start with different invariants.
	    if (atom.isRatom() && atom.getNumber()>0) {
		aNo+=atom.getNumber(); // distinguish numbered R-atoms
	    }
	    int aro=0; 
            if (atom.isAromatic()) 
		aro=1;
	    int chg=0; 
            int ch=atom.getFormalCharge();
	    // Charges map to 1..6 from most negative to most positive; anything at or below -3 shares
	    // code 1 and anything at or above +3 shares code 6.
	    if (ch!=0) {                
		if (ch<-2) 
		    chg=1;
		else if (ch==-2)
		    chg=2;
		else if (ch==-1) 
		    chg=3;
		else if (ch==1) 
		    chg=4;
		else if (ch==2)
		    chg=5;
		else if (ch>2) 
		    chg=6;
	    }

            // stereoFlag is 2 for a tetrahedral stereo center or an atom on any E/Z bond; the
            // isotope flag adds 1, so stereoIso ranges from 1 to 3.
            long stereoFlag=1;
	    if (atom.getStereo()!=null) {
		stereoFlag=2;
	    } else if (getEZStereoType(atom) != 0) {
		stereoFlag=2;
	    }
		
	    int iso=0;
	    if (atom.getIsotopeMass()!=0)
		iso=1;
	    long stereoIso=stereoFlag+iso;

	    // Bond count carries the largest weight, then bond sum and atomic number. For example, a
	    // neutral, non-aromatic carbon with 3 implicit H and one single bond gives 1 + 42 + 0 + 0
	    // + 4704 + 101920 + 8153600 = 8260267.
	    atom.atomId=stereoIso+14*atom.getImplicitHydrogenCount()+
		56*chg+392*aro+784*aNo+101920*bondSum+
		8153600*atom.bondCount();
	}
    }
          
    /**
     * Combines each atom's current rank with the product of the primes of its neighbors' ranks, so
     * atoms with equal rank but different neighborhoods separate.
     */
    private void refineRanks() {
	Map id2map = new HashMap(atoms.size());        
        long maxId=0;
	for (Iterator it = atoms.iterator(); it.hasNext();) {      
	    Atom atom = (Atom)it.next();
	    // Starts at 1, so an atom with no neighbors gets Id 1.
	    long Id=1;//Identifier of the atom	    
            for (Iterator i2 = atom.atomIterator(); i2.hasNext();) {
	        Atom atom2 = (Atom)i2.next();	     
	        Id=Id*prime[(int)atom2.atomId];
	    }
	    if (Id>maxId){ 
		maxId=Id; 
	    }
	    // Every product is stored before any atomId changes, so each product is built from the old
	    // ranks, not from values already rewritten in this pass.
	    id2map.put(atom, new Long(Id));
        }
	Object[] mapKeys = id2map.keySet().toArray();
	for (int i = 0; i < mapKeys.length; i++) {
	    Atom atom = (Atom)mapKeys[i];	    
	    long Id = ((Long)id2map.get(atom)).longValue();
	    // Because 1 <= Id <= maxId, old rank r lands in r*maxId+1 .. r*maxId+maxId, so the old
	    // order is kept. For example, rank 3 with neighbors of rank 1 and 2 gives Id 2*3=6, and
	    // with maxId 15 the new value is 3*15+6=51.
	    atom.atomId = atom.atomId*maxId+Id;
	}    
        
    }
    
    /**
     * Tries tie breakers in a fixed order: neighbor bond types, a lone E/Z atom, a stereo atom,
     * tied stereo neighbors, and finally the first tied atom. Each call changes exactly one group
     * and returns. It is reached only while ties remain, so start is always set.
     */
    private void breakTies() {
	int start = -1;    
	int i,j;	    

	Atom tieBreakAtom1 = null;
	for (i=0;i<(atoms.size()-1);i++) {
	    Atom atom = (Atom)atoms.get(i);	    
	    long Id=atom.atomId;
	    Atom nextAtom=(Atom)atoms.get(i+1);
            // Equal neighbors in the sorted list start a tied group; i=j-1 lets the loop's i++
            // land on the first atom after the group.
            if (nextAtom.atomId==Id) {                          
	        if (start==-1) { 
		    start=i;
		}
                List tiedAtoms = new ArrayList();
	        for (j=i;j<atoms.size();j++) {
	            Atom atom2 = (Atom)atoms.get(j);
	            if (atom2.atomId==Id) {
		        tiedAtoms.add(atom2);
                    } else { 
			i=j-1; 
			break;		    		    
		    } 
                }
		// The first group whose members differ in their bonded neighbors is split, and nothing
		// else is changed in this call.
		if(adjustTiedGroup(tiedAtoms)) { 
		    // tie broken, stop here
		    return;
		}
		// Only the first group with a unique E/Z candidate is used; it is applied after the whole
		// scan.
		if (tieBreakAtom1 == null) {
		    tieBreakAtom1 = pickTieAtom(tiedAtoms);
		}
            }
        }
	if (tieBreakAtom1 != null) {
	    breakTieAtom(tieBreakAtom1);
	    return;
	}
	
	// This second scan runs only when no E/Z candidate was found, and looks for a tetrahedral
	// stereo candidate instead.
	for (i=0;i<(atoms.size()-1);i++) {
	    Atom atom = (Atom)atoms.get(i);	    
	    long Id=atom.atomId;
	    Atom nextAtom=(Atom)atoms.get(i+1);
            if (nextAtom.atomId==Id) {                          
                List tiedAtoms = new ArrayList();
	        for (j=i;j<atoms.size();j++) {
	            Atom atom2 = (Atom)atoms.get(j);
	            if (atom2.atomId==Id) {
		        tiedAtoms.add(atom2);
                    } else { 
			i=j-1; 
			break;		    		    
		    } 
                }
		if (tieBreakAtom1 == null) {
		    tieBreakAtom1 = pickStereoAtom(tiedAtoms);
		}
            }
        }
	if (tieBreakAtom1 != null) {
	    breakTieAtom(tieBreakAtom1);
	    return;
	}

	if (adjustStereoAtoms()) {
	    return;
	}
	// Default split of the first tied group, for example ranks 4,4 at index 3 followed by rank 5:
	// they become 5, 6 and 7. The first atom ends up alone, directly below its peers.
	Atom tieBreakAtom = (Atom)atoms.get(start); tieBreakAtom.atomId-=1;        
		    
        for (i=start;i<atoms.size();i++) {  
	    Atom atom = (Atom)atoms.get(i);  
	    atom.atomId+=2;            
        }
    }    

    /**
     * Returns false when no member has a uniquely largest neighbor rank. Otherwise it raises one
     * member by 1 and returns true. Aromatic bonds are ignored; neighbors via single bonds and via
     * all other bonds are tracked separately.
     */
    private boolean adjustTiedGroup(List tiedAtoms) {
	long doubleOrTripleBondAtomId=0, singleBondAtomId=0;
	Atom doubleOrTripleBondAtom=null, singleBondAtom=null;
	for(Iterator it = tiedAtoms.iterator();it.hasNext();) {
	    Atom tieAtom = (Atom)it.next();	    
	    long max1, max2, id;
	    max1 = 0;
	    max2 = 0;
	    for (Iterator i2 = tieAtom.bondIterator();i2.hasNext();) {
	        Bond bond = (Bond)i2.next();
		if (bond.isAromatic())
		    continue;//aromatic bonds are skipped
		else {
		    Atom atom = bond.getOtherAtom(tieAtom);
		    if (bond.order()==1) {
			id = atom.atomId;
			if (id > max2)
			    max2 = id;
		    } else {
			//could be triple or dbl or whatever
			id = atom.atomId;
			if (id > max1)
			    max1 = id;
		    }			
		}
	    }                   
	    // A member that equals the current best clears the candidate, so only a strictly unique
	    // maximum can win. For example, maxima 5, 5, 3 leave no candidate, while 5, 5, 7 pick the
	    // third member.
	    if (max1 == doubleOrTripleBondAtomId)
		doubleOrTripleBondAtom = null;
	    if (max2 == singleBondAtomId)
		singleBondAtom = null;
	    if (max1 > doubleOrTripleBondAtomId) { 
		doubleOrTripleBondAtomId = max1; 
		doubleOrTripleBondAtom = tieAtom; 
	    }
	    if (max2 > singleBondAtomId) { 
		singleBondAtomId = max2; 
		singleBondAtom = tieAtom; 
	    }
	}
	Atom tieBreakAtom = null;
	if (doubleOrTripleBondAtom == null && singleBondAtom == null) 
	    return false;
	// The double/triple-bond criterion takes precedence; the single-bond winner is used only when
	// it has no candidate.
	tieBreakAtom = doubleOrTripleBondAtom;
	if (tieBreakAtom == null) 
	    tieBreakAtom = singleBondAtom;
	tieBreakAtom.atomId+=1;
	
	//shift all atoms after the tied group
	boolean pushAtomsDown = false;
        // Adding one to every atom after the group, together with the earlier +1, lifts the
        // chosen atom one above its peers and keeps it below the next rank.
        for (int i=0;i<atoms.size();i++) {
	    Atom atom = (Atom)atoms.get(i);
	    if (tiedAtoms.contains(atom))
		pushAtomsDown = true;
	    if (pushAtomsDown && !tiedAtoms.contains(atom))
		atom.atomId+=1;
	}	
	
	return true;
    }	


	    
    /**
     * Returns the only tied atom whose first E/Z bond has type 1, and null when there are none or
     * more than one.
     */
    private Atom pickTieAtom(List tiedAtoms) {
	int typeOneCount = 0;
	Atom tieAtom = null;

	for(Iterator it = tiedAtoms.iterator();it.hasNext();) {
            Atom theAtom = (Atom)it.next();
            if (getEZStereoType(theAtom)==1) {
		typeOneCount++;
		if (typeOneCount==1) {
                    tieAtom=theAtom;
                } else {
                    tieAtom=null;               
                }
            }
        }

	if (tieAtom != null) { 
	    return tieAtom;
	}

	return null;
    }

    /**
     * Returns null when no tied atom has type -1 or exactly one does. Otherwise it returns the
     * single type-1 atom if there is one, else the last type-1 atom seen. For example, two of each
     * gives the second type-1 atom.
     */
    private static Atom pickStereoAtom(List tiedAtoms) {
        Atom tieAtom = null;
	int pos_count = 0;
	int neg_count = 0;
        for(Iterator it = tiedAtoms.iterator();it.hasNext();) {
            Atom theAtom = (Atom)it.next();
            if (theAtom.getStereo()==null) 
		continue; 
	    int type = theAtom.getStereo().getType();
            if (type == 1) {
		pos_count++;
		tieAtom = theAtom;
	    }
	    else if (type == -1) {
		neg_count++;
	    }	
        }
	//no negative stereo centers
	if (neg_count == 0) {
	    return null;	
	}
	else if (pos_count == 1) {
	    return tieAtom;	
	}
	else if (neg_count == 1) {
	    return null;
	}
	
	if (tieAtom != null) { 
	    return tieAtom;
	}
	return null;
    }

    /**
     * Lifts the chosen atom and everything ranked at or above it by 2, then lowers the chosen one
     * by 1. Ranks 4,4,5 with the first chosen become 5, 6 and 7, so the chosen atom sits just
     * below its former peers.
     */
    private void breakTieAtom(Atom tieBreakAtom) {
	long tieBreakId = tieBreakAtom.atomId;
	for (int i=0;i<atoms.size();i++) {
	    Atom atom = (Atom)atoms.get(i);
	    if (atom.atomId >= tieBreakId)
		atom.atomId+=2;
	}
	tieBreakAtom.atomId-=1;
    }

    // adjust ranks of tied neighbors of stereo centers
    // (used when breaking ties)
    private boolean adjustStereoAtoms() {
	// Uses the first stereo center not of type -1 whose stereo neighbors hold equal ranks in
	// adjacent slots (0-1, 1-2 or 2-3), and takes the earlier slot of the pair.
	Atom refAtom=null;
	for (int i=0;i<atoms.size();i++) {
	    Atom atom = (Atom)atoms.get(i);
            if (atom.getStereo()==null) 
		continue;
            AtomStereo stereo0=atom.getStereo();
            if (stereo0.getType()==-1) 
		continue;
            Atom[] Atoms=stereo0.getAtoms();
            // An allene keeps the empty entries of its hydrogens in place, so any entry can be null.
            if (Atoms[0]!=null && Atoms[1]!=null && Atoms[0].atomId==Atoms[1].atomId) {
                refAtom=Atoms[0];
                break;
            }
            else if (Atoms[1]!=null && Atoms[2]!=null && Atoms[1].atomId==Atoms[2].atomId) {
                refAtom=Atoms[1];
                break;
            } 
            else if (Atoms[2]!=null && Atoms[3]!=null && Atoms[2].atomId==Atoms[3].atomId) {
                refAtom=Atoms[2];
                break;
            }                
        }

	if (refAtom==null) 
	    return false;
    
        // Raises every rank at or above the reference by 1 and then lowers the reference back. The
        // reference keeps its value, and its peer and everything above move up one.
        long refAtomId=refAtom.atomId;
        for (int i=0;i<atoms.size();i++) {
	    Atom atom = (Atom)atoms.get(i);
            if (atom.atomId>=refAtomId)
		atom.atomId+=1;
        }    
        refAtom.atomId-=1;
        return true;
    }

    // E/Z stereo type of the first stereo bond of the atom, 0 if none
    private static int getEZStereoType(Atom atom) {
	for (Iterator i = atom.bondIterator();i.hasNext();) {
	    Bond bond = (Bond)i.next();
	    EZStereo ezstereo=bond.getEZStereo();
            if (ezstereo!=null){
		return ezstereo.getType();
	    }
	}
	return 0;
    }
                          
    /**
     * Replaces atomId with dense ranks from 1 and returns how many atoms equal their predecessor.
     * The loop relies on the sorted list being ascending. For example, 10, 10, 15, 20, 20 become
     * 1, 1, 2, 3, 3 with 2 ties. An empty atom list throws at get(0).
     */
    private int sortAndRank() {
	int ties = 0;
	Collections.sort(atoms);
	Atom atom0=(Atom)atoms.get(0);
	long Id=atom0.atomId;
	int rank=1;
	atom0.atomId=rank;
	for (int i=1;i<atoms.size();i++) {
	    Atom atom=(Atom)atoms.get(i);
	    if (atom.atomId>Id) { 
		Id=atom.atomId;rank+=1;atom.atomId=rank; 
	    } else { 
		atom.atomId=rank;ties+=1; 
	    }
        }
	//normalize E/Z stereo of the bonds and re-sort them
	
	for(Iterator it = bonds.iterator();it.hasNext();) {  
	    Bond bond = (Bond)it.next();
	    bond.normalizeEZ();
	}
	Collections.sort(bonds);

	for (Iterator it = atoms.iterator();it.hasNext();) { 
	    Atom atom = (Atom)it.next();
	    if (atom.isStereo())
		atom.getStereo().normalize();
	}

	return ties;
    }
                
    
    /**
     * Returns numberOfPrimes+2 entries, filled from index 1 up to numberOfPrimes. For example, 5
     * gives 0, 2, 3, 5, 7, 11, 0. Requests below 3 return only 2 and 3.
     */
    private static long [] generatePrimes(int numberOfPrimes) {

	long primes[] = new long[numberOfPrimes+2];
	int rootPrimes[] = new int[100];
	rootPrimes[0] = 3;
	primes[1] = 2;
	primes[2] = 3;
	int primeIndex = 2;

	// for small requests only 2 and 3 are filled in
	if (numberOfPrimes < 3)
	    return primes;

	int currentNumber = 5;
	int rootIndex = 0;

	// go across odd numbers only
	while(currentNumber < rootPrimes[rootIndex] * rootPrimes[rootIndex]) {

	    int rootIndex2 = 0;
	    boolean notDivisible = true;
	    // Trial division by odd primes found so far, only while the divisor's square does not
	    // exceed the candidate; even numbers are never tried.
	    while (notDivisible==true && rootIndex2 <= rootIndex && currentNumber >= rootPrimes[rootIndex2] * rootPrimes[rootIndex2]) {
	    if (currentNumber % rootPrimes[rootIndex2] == 0) {
		notDivisible = false;
	    } else
		rootIndex2++;
	    }

	    if (notDivisible == true) {
		// found next prime
		primeIndex++;
		primes[primeIndex] = currentNumber;
		if (primeIndex >= numberOfPrimes)
		    return primes;
		if (rootIndex < 99) {
		    rootIndex++;
		    rootPrimes[rootIndex] = currentNumber;
		}
	    }
	    currentNumber+=2;
	}
	// The loop ends without filling the table only when the candidate reaches the square of the
	// last stored root prime, which stops growing once 100 root primes are kept.
	System.err.println("ERROR 1914 - canonizer problem");
	return primes;
    }
    


    /**
     * Groups atoms that share a rank into sets of two or more; since the list is sorted, equal
     * ranks are adjacent.
     */
    private void recordSymmetryClasses() {
	long lastSorted=-1;

	Set symmetrySets = new HashSet();
	for (int i=0;i<(atoms.size()-1);i++) {
            Atom atom=(Atom)atoms.get(i);
            // A rank already handled by its first atom is skipped, so each class is collected
            // once.
            if(atom.atomId==lastSorted) 
		continue;
            lastSorted=atom.atomId;
            Set tieAtoms = new HashSet();
            tieAtoms.add(atom);
            for(int j=i+1;j<(atoms.size());j++) {
                Atom atom2=(Atom)atoms.get(j);
                if (atom2.atomId==atom.atomId) {
                    tieAtoms.add(atom2);
		}
	    }
	    if(tieAtoms.size() > 1) {
		symmetrySets.add(tieAtoms);
	    }
        }
	
	// With no symmetric atoms the connectivity's existing symmetrySets value is left as it was.
	if (symmetrySets.size() > 0) {
	    connectivity.symmetrySets = symmetrySets;
        }  
    } 

	
}
