/*
 * Builds an ordered cycle of atoms from an unordered ring atom set, starting at the atom with the
 * highest id, then its highest-id ring neighbour, then walking through bonded ring atoms. Two
 * rings are linked by fuseWith, which gives each side a RingEnergyComparator holding the other
 * ring and their shared atoms; computeScore and isConnected read those links. computeScore must
 * run before sorting, because compareTo orders by the stored score, highest first. center and
 * recenter store the centroid of the ring atoms taken from a coordinate map that must hold a
 * Point2 for every ring atom.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Ring2 implements java.lang.Comparable{
    /**
     * Ring order matters: consecutive entries, and the last and first entry, are bonded atoms.
     */
    public List atoms=new ArrayList();
    int ringSize;
    boolean centered=false;
    List fusedLinks=new ArrayList();
    Point2 centerPoint=null;
    double score;

    /**
     * Example: ring atoms 9,3,7,5 with bonds 9-3, 3-7, 7-5, 5-9 gives 9, then 5 (the higher of 3
     * and 5), then 7 and 3. Only atoms with a positive atomId can be picked as the start or second
     * atom.
     */
    Ring2(Collection aAtoms){
        // find atom with highest id
        Atom maxatom=null;
        long maxatomid=0;
        for(Iterator it=aAtoms.iterator();it.hasNext();) {Atom at=(Atom)it.next();if(at.atomId>maxatomid){maxatom=at;maxatomid=maxatom.atomId;}};
        atoms.add(maxatom);

        // highest-id ring neighbour of max atom
        Atom maxatom2=null;
        long maxatomid2=0;
        for(Iterator it=maxatom.atomIterator();it.hasNext();) {Atom at=(Atom)it.next();if(aAtoms.contains(at) && at.atomId>maxatomid2){maxatom2=at;maxatomid2=maxatom2.atomId;}};
        atoms.add(maxatom2);

        // walk around the ring, always taking the first unvisited ring neighbour
        Atom front=maxatom2;

        // Each pass adds at most one atom, so the loop runs size-2 times; if the walk meets no
        // unvisited ring neighbour, fewer atoms are added and ringSize records the shorter count.
        for(int i=2;i<aAtoms.size();i++) {
            for(Iterator it=front.atomIterator();it.hasNext();) {
                Atom nextatom=(Atom)it.next();
                 if(aAtoms.contains(nextatom) && !atoms.contains(nextatom)) {
                    atoms.add(nextatom);
                    front=nextatom;
                    break;
                }
            }
        }

        ringSize=atoms.size();
    }

    public int size(){return atoms.size();}

    final void fuseWith(Ring2 other){
        if(sharedAtomCount(other) != 0){
            List atomlist=sharedAtoms(other);
            fusedLinks.add(new RingEnergyComparator(other,atomlist));
            other.fusedLinks.add(new RingEnergyComparator(this,atomlist));
        }
    }

    private int sharedAtomCount(Ring2 other){
	HashSet set=new HashSet(atoms);
	set.retainAll(other.atoms);
	return set.size();
    }

    /**
     * Returns the first contiguous run of atoms also in other, in ring order. A run starting at
     * index 0 may continue from the end of the list, so tail atoms are prepended. Example: atoms
     * [a,b,c,d,e] and shared e,a,b: the forward pass gives [a,b], stops at c, then prepends e and
     * stops at d, giving [e,a,b].
     */
    final List sharedAtoms(Ring2 other){
        List list=new ArrayList();
        boolean encountered=false;
        for(int i=0;i< atoms.size();i++) {
            Atom a=(Atom) atoms.get(i);
            if (other.atoms.contains(a)) {list.add(a);if(i == 0) encountered=true;}else{if(list.size()>0)break;}
        }
        if(encountered && list.size() < ringSize){
            for(int i=atoms.size()-1;i>= 0;i--){
                Atom a=(Atom) atoms.get(i);
                if(!other.atoms.contains(a)) return list; else list.add(0,a);
            }
        }
        return list;
    }

    public boolean hasBond(Bond bond){
	if(atoms.contains(bond.atom1()) && atoms.contains(bond.atom2())) return true;
	return false;
    }

    /**
     * Walks from path's first atom in the direction away from the path and collects the size minus
     * path-size atoms not on it. Example: atoms [a,b,c,d,e] and path [a,b]: b follows a and is on
     * the path, so direction is -1, giving [e,d,c].
     */
    final List complementPath(List path){
        List result=new ArrayList();
        Atom lastPath=(Atom)path.get(0);
        int indexOf=atoms.indexOf(lastPath);
        int direction=1;
        
        int index=indexOf+1;
        if(index > atoms.size()-1) index=0;
        Atom next=(Atom)atoms.get(index);
        if(path.contains(next)) direction=-1;
        
        for(int i=1;i<=atoms.size()-path.size();i++){
            indexOf+=direction;
            if(indexOf > atoms.size()-1) indexOf=0;
            if(indexOf < 0) indexOf=atoms.size()-1;            
            result.add(atoms.get(indexOf));
        }
        return result;
    }

    /**
     * Same run-finding rule as sharedAtoms, but an atom counts when its Point2 in coordinateMap
     * has a nonzero serial.
     */
    final List flaggedPath(Map coordinateMap){
	List list=new ArrayList();
        boolean encountered=false;
        for(int i=0;i< atoms.size();i++) {
            Atom a=(Atom) atoms.get(i);
	    if(((Point2)coordinateMap.get(a)).serial != 0) {list.add(a);if(i == 0) encountered=true;}else{if(list.size()>0)break;}
        }
        if(encountered && list.size() < ringSize){
            for(int i=atoms.size()-1;i>= 0;i--){
                Atom a=(Atom) atoms.get(i);
                if(!(((Point2)coordinateMap.get(a)).serial != 0)) return list; else list.add(0,a);
            }
        }
        return list;
    }

    /**
     * Collects the points of atoms outside the ring bonded to a ring atom, keeping only those with
     * a positive serial; the set removes duplicates from atoms bonded to several ring atoms.
     */
    final Set neighborPoints(Map coordinateMap){
	Set set=new HashSet();
	for(Iterator it=atoms.iterator();it.hasNext();){
	    Atom atom=(Atom)it.next();
            for(Iterator it2=atom.atomIterator();it2.hasNext();){
                Atom atom2=(Atom)it2.next();
                if(atoms.contains(atom2))continue;
                Point2 p=(Point2)coordinateMap.get(atom2);
		if(p.serial > 0)set.add(p);
	    }
	}
	return set;
    }

    final boolean isLarge(){
        return ringSize >= 9;
    }

    final boolean isAromatic(){
	for(Iterator it=atoms.iterator();it.hasNext();){
            if(!((Atom)it.next()).isAromatic()) return false;
        }
	return true;
    }

    final boolean isConnected(){
	for(Iterator it=fusedLinks.iterator();it.hasNext();)
	    if(((RingEnergyComparator)it.next()).ring.centered)return true;
	return false;
    }

    /**
     * Example: a 6-ring not large scores 600+600; each fused ring adds 1000, or 10000 if that ring
     * is large; each atom adds 20 per connection beyond two.
     */
    final double computeScore(){
        double result=0;
        if(isLarge()) result+=10000*ringSize; else { result+=100*ringSize; if(ringSize==6)result+=600; else if(ringSize==5)result+=500;}
        for(Iterator it=fusedLinks.iterator();it.hasNext();) {
            Ring2 remote=((RingEnergyComparator)it.next()).ring;
            if(remote.isLarge())result+=10000;else result+=1000;
        }
        long primeId=1;
	for(Iterator it=atoms.iterator();it.hasNext();){
            Atom atom=(Atom)it.next();
            result+=20*(atom.connections.size()-2);
            // The index is the atomId, so every ring atomId must lie inside the Canonizer.prime
            // array.
            primeId*=Canonizer.prime[(int)atom.atomId];
        }
        // A product that has wrapped to a negative long is negated so the logarithm below gets a
        // positive argument.
        if(primeId<0)primeId=-primeId;
        // Adds a small id-dependent term: primeId=30 gives ln 30 about 3.4, truncated to 3, and
        // 30/e^3 is about 1.49.
        result+=primeId/Math.pow(Math.E,(int)Math.log(primeId));
        score=result;
        return result;
    }

    final void center(Map coordinateMap){
        centered=true;
        recenter(coordinateMap);
    }

    /**
     * Unlike center, leaves the centered flag unchanged.
     */
    public void recenter(Map coordinateMap){
        double x=0,y=0;
	for(Iterator it=atoms.iterator();it.hasNext();){
            Atom atom=(Atom)it.next();
            x+=((Point2)coordinateMap.get(atom)).x;
            y+=((Point2)coordinateMap.get(atom)).y;
        }
        centerPoint= new Point2(x/(double)ringSize,y/(double)ringSize);
    }

    public void print(){System.out.println(toString());}

    public String toString(){
        String s="Ring size "+ringSize+", "+fusedLinks.size()+" connected "+ score + " atoms:";
        for(Iterator it=atoms.iterator();it.hasNext();){
            s+=" "+((Atom)it.next()).atomId;
        }
        return s;
    }

    /**
     * Higher score sorts first.
     */
    public int compareTo(Object o1){
        double thatScore=((Ring2) o1).score;
        if(score > thatScore) return -1;
        if(score < thatScore) return 1;
        return 0;
    }

    public boolean isTrueAromatic(){
        if(!isAromatic())return false;
        if((atoms.size() != 5) && (atoms.size() != 6)) return false;
        int electrons=0;
        for(Iterator it=atoms.iterator();it.hasNext();){
            Atom atom=(Atom)it.next();
            // Any non-nitrogen atom with a double bond rejects the ring.
            if(atom.hasDoubleBond() && !atom.isNitrogen())return false;
            electrons=electrons+atom.getHueckelElectronCount();
        }
        // Keeps totals of the form 4n+2: 6 and 10 pass, 4 and 8 fail.
        if(((electrons-2)%4) != 0) return false;
        return true;
    }

    /**
     * Calls center, so it also marks this ring centered. Each atom's distance to the centroid is
     * compared only with the previous atom's distance, within 0.25; the first atom is skipped by
     * the positive-length check.
     */
    public boolean isRegular(Map coordinateMap){
        double bondLength=0;
        center(coordinateMap);
        for(Iterator it=atoms.iterator();it.hasNext();){
            Point2 p1=(Point2)coordinateMap.get((Atom)it.next());
            double bondLength1=LayoutEngine.pointDistance(p1,centerPoint);
            if((bondLength > 0) && (Math.abs(bondLength-bondLength1)> 0.25))return false;
            bondLength=bondLength1;
        }
        return true;
    }

    /**
     * Wraps from the last atom to the first; returns null for an atom not in the ring.
     */
    final Atom nextAtom(Atom atom){
        int indexOfAtom=atoms.indexOf(atom);
        if(indexOfAtom==-1)return null;
        if(indexOfAtom==atoms.size()-1)return (Atom)atoms.get(0)		;	
        return (Atom)atoms.get(indexOfAtom+1	)		;	    
    }

    /**
     * Wraps from the first atom to the last.
     */
    final Atom previousAtom(Atom atom){
        int indexOfAtom=atoms.indexOf(atom);
        if(indexOfAtom==-1)return null;
        if(indexOfAtom==0)return (Atom)atoms.get(atoms.size()-1);	
        return (Atom)atoms.get(indexOfAtom-1);	    
    }

    public boolean containsBond(Bond b){
        return atoms.contains(b.atom1) && atoms.contains(b.atom2);
    }

    public Point2 getCenterPoint(){return centerPoint;}
}
