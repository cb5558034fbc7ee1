/*
 * Writes a molecule as a single-line JME string: the atom and bond counts, then each atom's symbol
 * with its charge and 2D coordinates, then each bond as two atom numbers and a code. Coordinates
 * come from a MolLayout built over the molecule. Atoms are numbered during the atom pass, and the
 * bond pass reads those numbers back, so the atom pass must run first. main builds a molecule from
 * its first argument and prints the string.
 */
package dortafen.mdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import dortafen.util.Format;

/**
 * Class for getting molecule connectivity table written in JME format.
 */
public class JMEWriter
{
   private Molecule molecule;

   private static String separator = " ";

   public JMEWriter(Molecule mol)
   {
      this.molecule = mol;
   } //constructor


   public String getJMEString()
   {
      MolLayout mLayout = new MolLayout(molecule);
      Map coord = mLayout.getCoordinates();
      String out = "";
      int atomCount = molecule.atomCount();
      int bondCount = molecule.bondCount();

      out += atomCount + separator + bondCount;
      String atomSymbol;
      // Atoms are numbered from 1 in iterator order. A bond whose atom was not numbered here fails
      // at intValue with a NullPointerException.
      HashMap atNums = new HashMap(); //map atoms to JME atom number (running index)
      HashMap rLabel = null;
      int atNum = 0;
      for (Iterator iter = molecule.atomIterator(); iter.hasNext();)
      {
         Atom atom = (Atom)iter.next();
         atNums.put(atom, new Integer(++atNum));
         atomSymbol = atom.getSymbol();
         // For example, "R1" is written as "R", while "R" and "Rb" stay as they are because no
         // digit follows the R.
         if (atomSymbol.startsWith("R") && atomSymbol.length() > 1 && atomSymbol.charAt(1) >= '0' && atomSymbol.charAt(1) <= '9')
         { //numbered R atoms are written as plain R
            if (rLabel == null) rLabel = new HashMap();
            rLabel.put(atom, atomSymbol);
            atomSymbol = "R";
         }
         // Only the sign is added for a charge of ±1 and the magnitude for larger ones: +1 gives
         // "N+", -2 gives "O-2".
         int charge = atom.getFormalCharge();
         if (charge != 0)
         {
            if (charge > 0)
               atomSymbol += "+";
            else
               atomSymbol += "-";
            if (Math.abs(charge) > 1) atomSymbol += Math.abs(charge);
         }
         out += separator + atomSymbol;
         Point2 p = (Point2)coord.get(atom); //scaled coordinates with the y axis flipped
         out += separator + Format.f(p.x * 0.589, 0, 4) + separator + Format.f(-p.y * 0.589, 0, 4);
      }
      for (Iterator iter = molecule.bondIterator(); iter.hasNext();)
      {
         Bond bond = (Bond)iter.next();
         int atNum1 = ((Integer)atNums.get(bond.atom1())).intValue();
         int atNum2 = ((Integer)atNums.get(bond.atom2())).intValue();
         String bondText = separator + atNum1 + separator + atNum2;
         int ud = bond.getUpDown();

         int bondOrder = 0;
         // A negative wedge value reverses the atom order and is made positive, so the wedge is
         // written from the other end.
         if (ud < 0)
         { //produce downward bond
            ud = -ud;
            bondText = separator + atNum2 + separator + atNum1;
         }

         // An order of 0 is written as 4. Otherwise a non-zero wedge replaces the order: Bond.UP
         // becomes -1 and Bond.DOWN -2, and an unwedged bond keeps its order.
         if ((bondOrder = bond.order()) == 0)
            bondOrder = 4;
         else if (ud != 0)
         {
            if (ud == Bond.UP)
               ud = -1;
            if (ud == Bond.DOWN)
               ud = -2;
            bondOrder = ud;
         }

         out += bondText + separator + bondOrder;
      }

      return out;
   } //getJMEString


   public static void main(String[] args)
   {
      Molecule mol = new Molecule(args[0]);
      JMEWriter jmw = new JMEWriter(mol);
      System.out.print(jmw.getJMEString());
   } //main
} //class
