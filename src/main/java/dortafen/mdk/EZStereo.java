/*
 * Describes cis/trans stereo across the bond between leftAtom and rightAtom, using four
 * reference-atom slots whose first pair sits on the left and second pair on the right. The type is
 * CIS (1), TRANS (-1), or 0 when unset. The methods derive reference bonds and single ring bonds
 * from those slots, copy the description onto another atom set through a map, and flip its sides.
 */
package dortafen.mdk;

import java.util.Map;

public class EZStereo
{
   private Atom leftAtom;     //atomy z C=C alebo C:C
   private Atom rightAtom;

   // refAtoms[0] a [1] su napojene na leftAtom, refAtoms[2] a [3] na rightAtom
   Atom[] refAtoms;
   /**
    * A type of 0 means no cis/trans value; toString prints "null" for it and for any value other
    * than CIS or TRANS.
    */
   int type = 0;
   public static final int CIS = 1;
   public static final int TRANS = -1;


   EZStereo(Atom leftAtom, Atom rightAtom, Atom[] refAtoms, int type)
   {
      this.leftAtom = leftAtom;
      this.rightAtom = rightAtom;
      this.refAtoms = refAtoms;
      this.type = type;
   }


   public Atom getRefAtom(int index)
   {
      return refAtoms[index];
   }


   public void setRefAtom(Atom atom, int index)
   {
      refAtoms[index] = atom;
   }


   /**
    * Indexes 0 and 1 look up the bond from leftAtom and indexes 2 and 3 from rightAtom; an empty
    * slot gives null.
    */
   final Bond getRefBond(int atomIndex)
   {
      if (refAtoms[atomIndex] == null) return null;
      return atomIndex < 2 ? leftAtom.getBond(refAtoms[atomIndex]) : rightAtom.getBond(refAtoms[atomIndex]);
   }


   public int getType()
   {
      return type;
   }


   /**
    * Every atom is looked up in the map, and a missing key yields null in the copy. Empty slots
    * stay null, the type is kept, and the copy gets a new reference array.
    */
   final EZStereo mapAtoms(Map map)
   {
      Atom[] refAtomsCopy = new Atom[4];
      Atom leftAtomCopy = (Atom)map.get(leftAtom);
      Atom rightAtomCopy = (Atom)map.get(rightAtom);

      for (int i = 0; i < 4; i++)
      {
         if (refAtoms[i] != null) refAtomsCopy[i] = (Atom)map.get(refAtoms[i]);
      }

      return new EZStereo(leftAtomCopy, rightAtomCopy, refAtomsCopy, type);
   }


   /**
    * Returns a side's reference bond only when exactly one of the two is in a ring. If both or
    * neither are ring bonds it returns null, and any side other than 0 or 1 throws.
    */
   final Bond getRingBond(int side)
   {
      Bond bond1;
      Bond bond2;

      if (side == 0)
      {
         bond1 = getRefBond(0);
         bond2 = getRefBond(1);
      }
      else if (side == 1)
      {
         bond1 = getRefBond(2);
         bond2 = getRefBond(3);
      }
      else
         throw new RuntimeException("Stereo error 2022");

      Bond returnBond = null;
      if (bond1 != null && bond1.isInRing())
         returnBond = bond1;
      if (bond2 != null && bond2.isInRing())
      {
         if (returnBond == null)
            returnBond = bond2;
         else
            returnBond = null;
      }
      return returnBond;
   }


   /**
    * Returns the far end of a bond attached to leftAtom or rightAtom. The central bond between the
    * two, and bonds touching neither atom, give null.
    */
   final Atom getOtherAtom(Bond bond)
   {
      if (bond.atom1 == leftAtom && bond.atom2 != rightAtom) return bond.atom2;
      if (bond.atom2 == leftAtom && bond.atom1 != rightAtom) return bond.atom1;
      if (bond.atom1 == rightAtom && bond.atom2 != leftAtom) return bond.atom2;
      if (bond.atom2 == rightAtom && bond.atom1 != leftAtom) return bond.atom1;
      return null;
   }


   /**
    * Swapping the end atoms together with slots 0↔2 and 1↔3 keeps each reference pair attached to
    * its own end atom; the type is left unchanged.
    */
   final void swapSides()
   {
      Atom sw;
      sw = leftAtom;
      leftAtom = rightAtom;
      rightAtom = sw;
      sw = refAtoms[0];
      refAtoms[0] = refAtoms[2];
      refAtoms[2] = sw;
      sw = refAtoms[1];
      refAtoms[1] = refAtoms[3];
      refAtoms[3] = sw;
   }


   public void print()
   {
      System.out.println(toString());
   }


   /**
    * For example, a trans bond with slot 1 empty prints as "EZ trans 3 null 5 6"; "cis  " is
    * padded to the width of "trans".
    */
   public String toString()
   {
      String text;
      String sign = "null";

      if (type == CIS)
         sign = "cis  ";
      else if (type == TRANS)
         sign = "trans";

      text = "EZ " + sign;

      for (int i = 0; i < 4; i++)
         if (refAtoms[i] != null)
            text += " " + refAtoms[i].atomId;
         else
            text += " null";

      return text;
   }
}
