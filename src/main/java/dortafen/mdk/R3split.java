/*
 * Splits a molecule at three atoms that map onto the three R atoms of a fragment. It records the
 * fragment SMILES and size, the topological distance and a symmetry flag for each pair of R atoms,
 * and each substituent's SMILES, size and optional root strings. Arrays are indexed 1 to 3 by the
 * R number given in fragment iteration order, and slot 0 is unused.
 */
package dortafen.mdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class R3split
{
	private String fragmentSmiles,smiles[],roots[],rootsRev[];
	private int    fragmentSize,distances[],sizes[],symmetric[];
	private boolean withRootStrings;

	public R3split(Connectivity mol, Connectivity fragment, Atom a1, Atom a2, Atom a3, Map atomMap, Set group1, Set group2, Set group3, boolean printRootStrings, boolean canonicalSmiles)
	{
		withRootStrings=printRootStrings;
		Atom mapped1=(Atom)atomMap.get(a1);
		Atom mapped2=(Atom)atomMap.get(a2);
		Atom mapped3=(Atom)atomMap.get(a3);
		Atom base[]=new Atom[4];
		Atom atom[]=new Atom[4];
		Set set[]=new HashSet[4];
		distances=new int[4];
		smiles=new String[4];
		roots=new String[4];
		rootsRev=new String[4];
		sizes=new int[4];
		symmetric=new int[4];

		int x=0;
		for (Iterator xi=fragment.atomIterator(); xi.hasNext();)
		{
			Atom current=(Atom)xi.next();
			if (!current.isRatom()) continue;

			current.setNumber(++x);

			if (current==mapped1)
			{
				base[x]=a1;
				atom[x]=current;
				set[x]=group1;
				continue;
			}

			if (current==mapped2)
			{
				base[x]=a2;
				atom[x]=current;
				set[x]=group2;
				continue;
			}

			if (current==mapped3)
			{
				base[x]=a3;
				atom[x]=current;
				set[x]=group3;
				continue;
			}

			// An R atom that is not the image of a1, a2 or a3 prints an error and ends the whole
			// JVM with status -1.
			System.err.println("R3ERROR 1051\n");
			System.exit(-1);
		}

		// Slots 1, 2 and 3 hold the R-atom pairs (1,2), (1,3) and (2,3).
		distances[1]=fragment.topoDistance(atom[1],atom[2]);
		distances[2]=fragment.topoDistance(atom[1],atom[3]);
		distances[3]=fragment.topoDistance(atom[2],atom[3]);

		if (fragment.areSymmetrical(atom[1],atom[2])) symmetric[1]=1;
		if (fragment.areSymmetrical(atom[1],atom[3])) symmetric[2]=1;
		if (fragment.areSymmetrical(atom[2],atom[3])) symmetric[3]=1;

		fragmentSmiles=fragment.getSmiles();
		if (canonicalSmiles) fragmentSmiles=Tautomer.tautocan(fragmentSmiles);
		fragmentSize=fragment.atomCount()-3;

		for (int k=1; k<=3; k++)
		{
			// Every atom outside the k-th group is flagged, and only the first unflagged neighbour
			// of the base atom goes into excl, unlike R2split, which takes all of them.
			HashSet others=new HashSet(mol.getAtoms());
			others.removeAll(set[k]);
			mol.cleanAtomFlags();

			for (Iterator i=others.iterator(); i.hasNext(); ((Atom)i.next()).flag=true);
			Atom neighbor=null;
			Map excl=new HashMap();

			for (Iterator i=base[k].atomIterator(); i.hasNext();)
			{
				Atom next=(Atom)i.next();
				if (next.flag) continue;

				next.flag=true;
				excl.put(next,0);
				neighbor=next;
				break;
			}

			Connectivity subconn=mol.subconnectivity(excl,false);
			smiles[k]=subconn.getSmiles();
			if (canonicalSmiles) smiles[k]=Tautomer.tautocan(smiles[k]);
			sizes[k]=subconn.atomCount()-1;

			if (!withRootStrings) continue;
			roots[k]=mol.getRootString(neighbor,base[k],3);
			rootsRev[k]=mol.getRootString(base[k],neighbor,3);
        	}
    	}

	public String toString()
	{
		// Fields come in a fixed order. When root strings are kept, they are appended at the end,
		// with the reversed string before the forward one for each R.
		String r=fragmentSmiles+";"+fragmentSize+";"+smiles[1]+";"+sizes[1]+";"+smiles[2]+";"+sizes[2]+";"+smiles[3]+";"+sizes[3]+";"+distances[1]+";"+distances[2]+";"+distances[3]+";"+symmetric[1]+";"+symmetric[2]+";"+symmetric[3];

		if (withRootStrings) r=r+";"+rootsRev[1]+";"+roots[1]+";"+rootsRev[2]+";"+roots[2]+";"+rootsRev[3]+";"+roots[3];
		return r;
	}
}
