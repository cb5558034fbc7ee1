/*
 * Splits a molecule at two atoms a1 and a2 that map onto the R atoms of a fragment. It records the
 * fragment SMILES and size, whether the two mapped atoms are symmetrical, and the SMILES, size and
 * optional root strings of the substituent on each side. toString joins these values with
 * semicolons.
 */
package dortafen.mdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class R2split
{
	private String fragmentSmiles,smilesR1,smilesR2,rootR1,rootR2,rootRevR1,rootRevR2;
	private int    fragmentSize,sizeR1,sizeR2;
	private boolean symmetrical,withRootStrings;

	public R2split(Connectivity mol, Connectivity fragment,
		       Atom a1, Atom a2, Map atomMap,
		       Set group1, Set group2, boolean printRootStrings,
		       boolean canonicalSmiles)
	{
		withRootStrings=printRootStrings;
		boolean aswap=false;
		Atom mapped1=(Atom)atomMap.get(a1);
		Atom mapped2=(Atom)atomMap.get(a2);

		int y=0;
		Atom atom;

		for (Iterator yi=fragment.atomIterator(); yi.hasNext();)
		{
			atom=(Atom)yi.next();
			// The first R atom met gets number 1 and the second number 2, and aswap records
			// whether number 1 is a1's image.
			if (!atom.isRatom()) continue;

			if (y!=0)
			{
				atom.setNumber(2);
				break;
			}
			atom.setNumber(1);
			y++;

			if (atom==mapped1) aswap=true;
		}

		fragmentSmiles=fragment.getSmiles();
		if (canonicalSmiles) fragmentSmiles=Tautomer.tautocan(fragmentSmiles);
		// Sizes discount attachment atoms: two for the fragment and one for each substituent.
		fragmentSize=fragment.atomCount()-2;
		symmetrical=fragment.areSymmetrical(mapped1,mapped2);

		HashSet only1=new HashSet(group1);
		only1.removeAll(group2);
		// Atoms only in group1 are flagged so they are left out. Each unflagged neighbour of a2
		// goes into excl and is flagged, and atom keeps the last one for the root strings.
		mol.cleanAtomFlags();

		for (Iterator i=only1.iterator(); i.hasNext(); ((Atom)i.next()).flag=true);

		atom=null;
      
		Map excl=new HashMap();

		for (Iterator i=a2.atomIterator(); i.hasNext();)
		{
			Atom neighbor=(Atom)i.next();
			if (neighbor.flag) continue;

			neighbor.flag=true;
			excl.put(neighbor,0);
			atom=neighbor;
		}

		Connectivity subMol=mol.subconnectivity(excl,false);

		smilesR1=subMol.getSmiles();
		if (canonicalSmiles) smilesR1=Tautomer.tautocan(smilesR1);

		sizeR1=subMol.atomCount()-1;

		if (withRootStrings)
		{
			rootR1=mol.getRootString(atom,a2,3);
			rootRevR1=mol.getRootString(a2,atom,3);
		}
            
		HashSet group3=new HashSet(group2);
		group3.removeAll(group1);
		mol.cleanAtomFlags();

		for (Iterator i=group3.iterator(); i.hasNext(); ((Atom)i.next()).flag=true);

		excl.clear();
		for (Iterator i=a1.atomIterator(); i.hasNext();)
		{
			Atom neighbor=(Atom)i.next();
			if (neighbor.flag) continue;

			neighbor.flag=true;
			excl.put(neighbor,0);
			atom=neighbor;
		}
		subMol=mol.subconnectivity(excl,false);

		smilesR2=subMol.getSmiles();
		if (canonicalSmiles) smilesR2=Tautomer.tautocan(smilesR2);
		sizeR2=subMol.atomCount()-1;

		if (withRootStrings)
		{
			rootR2=mol.getRootString(atom,a1,3);
			rootRevR2=mol.getRootString(a1,atom,3);
		}

		// R1 values came from a2's neighbours and R2 values from a1's. When a1 maps to R atom 1,
		// they swap so each side matches its R number.
		if (!aswap) return;
		String tempString;
		tempString=rootR1;
		rootR1=rootR2;
		rootR2=tempString;
		tempString=rootRevR1;
		rootRevR1=rootRevR2;
		rootRevR2=tempString;
		tempString=smilesR1;
		smilesR1=smilesR2;
		smilesR2=tempString;
		int tempInt=sizeR1;
		sizeR1=sizeR2;
		sizeR2=tempInt;
	}

	public String toString()
	{
		String r;

		if (!withRootStrings) r=fragmentSmiles+";"+fragmentSize+";"+symmetrical+";"+smilesR1+";"+sizeR1+";"+smilesR2+";"+sizeR2;
		else r=fragmentSmiles+";"+fragmentSize+";"+symmetrical+";"+rootRevR1+";"+rootR1+";"+rootRevR2+";"+rootR2+";"+smilesR1+";"+sizeR1+";"+smilesR2+";"+sizeR2;

		return r;
	}
}
