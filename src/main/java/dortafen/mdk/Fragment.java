/*
 * Represents part of a connectivity as its own lists of atoms and bonds, with an optional central
 * atom and a link to the parent connectivity. The constructors copy the given collections into new
 * lists, or take every atom and bond of the parent. compareTo puts larger fragments first, and
 * getSmiles builds a subconnectivity of the parent restricted to these lists.
 * refreshAtomConnections rewrites the atoms' connection lists from this fragment's bonds.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Cast connectivity dana zoznamom atomov a bondov.
 */
public class Fragment implements Comparable
{
   private List atoms;
   private List bonds;
   private Atom centralAtom = null;
   public static final int SINGLEPART = 1;
   public static final int GROUP = 2;
   public static final int FRAGMENT = 3;
   private Connectivity connectivity = null;


   public Fragment(Collection atoms, Collection bonds, Connectivity parent)
   {
      this.atoms = new ArrayList(atoms);
      this.bonds = new ArrayList(bonds);
      this.connectivity = parent;
   }


   public Fragment(Connectivity parent)
   {
      atoms = new ArrayList(parent.getAtoms());
      bonds = new ArrayList(parent.getBonds());
      this.connectivity = parent;
   }


   /**
    * Counts are compared first as a quick exit; containsAll then checks membership, so list order
    * does not matter.
    */
   final boolean sameContents(Collection atoms, Collection bonds)
   {
      if (this.atoms.size() != atoms.size())
         return false;
      if (this.bonds.size() != bonds.size())
         return false;

      if (this.atoms.containsAll(atoms) == false)
         return false;
      if (this.bonds.containsAll(bonds) == false)
         return false;
      return true;
   }


   public int atomCount()
   {
      return atoms.size();
   }


   /**
    * The internal list is returned, not a copy, so changes made by the caller alter the fragment.
    */
   public List getAtoms()
   {
      return atoms;
   }


   public List getBonds()
   {
      return bonds;
   }


   public void setCentralAtom(Atom atom)
   {
      centralAtom = atom;
   }


   public Atom getCentralAtom()
   {
      return centralAtom;
   }


   final Connectivity getConnectivity()
   {
      return this.connectivity;
   }


   /**
    * Every fragment atom's connections are cleared first, and then each bond is registered on both
    * of its end atoms. A bond left out of this fragment's list therefore disappears from those
    * atoms' connections.
    */
   public void refreshAtomConnections()
   {
      Iterator iter;
      Atom atom;
      Bond bond;

      iter = atoms.iterator();
      while (iter.hasNext())
      {
         atom = (Atom)iter.next();
         atom.connections.clear();
      }
      iter = bonds.iterator();
      while (iter.hasNext())
      {
         bond = (Bond)iter.next();
         Atom atom1 = bond.atom1;
         Atom atom2 = bond.atom2;
         atom1.addConnection(atom2, bond);
         atom2.addConnection(atom1, bond);
      }
   }


   /**
    * Vacsie fragmenty su skor, pri rovnakej velkosti rozhoduje najvacsie id atomu.
    */
   public int compareTo(Object o)
   {
      // A larger atom count sorts first. At equal size, the fragment with the larger highest atom
      // id comes first: with two 5-atom fragments whose top ids are 9 and 7, the one with 9 goes
      // first. Returns 0 only when both the size and the highest id are equal; because the maxima
      // start at 0, ids at or below 0 count as 0.
      Fragment fragment2 = (Fragment)o;
      if (fragment2.atoms.size() < atoms.size()) return -1;
      if (fragment2.atoms.size() > atoms.size()) return 1;

      int maxId = 0, fragment2MaxId = 0;
      Iterator iter = atoms.iterator();
      while (iter.hasNext())
      {
         Atom atom = (Atom)iter.next();
         if (atom.id() > maxId) maxId = atom.id();
      }
      iter = fragment2.atoms.iterator();
      while (iter.hasNext())
      {
         Atom atom = (Atom)iter.next();
         if (atom.id() > fragment2MaxId) fragment2MaxId = atom.id();
      }
      if (fragment2MaxId > maxId) return 1;
      if (fragment2MaxId < maxId) return -1;

      return 0;
   }


   /**
    * Without a parent connectivity there is nothing to extract from, so the result is null;
    * otherwise the SMILES comes from the parent restricted to these atoms and bonds.
    */
   public String getSmiles()
   {
      if (connectivity == null)
      {
         return null;
      }
      Connectivity subConnection = connectivity.subconnectivity(atoms, bonds, null, true);
      return subConnection.getSmiles();
   }


   public String toString()
   {
      // getSmiles runs here, so a fragment without a parent prints as "Fragment: null".
      String text = "Fragment: " + getSmiles() + "\n";
      if (centralAtom != null)
         text += ("central atom:" + centralAtom + "\n");

      Iterator iter = atoms.iterator();
      while (iter.hasNext())
         text += ((Atom)iter.next()) + "\n";

      iter = bonds.iterator();
      while (iter.hasNext())
         text += ((Bond)iter.next()) + "\n";
      return text;
   }


   public void print()
   {
      System.out.println(toString());
   }
}
