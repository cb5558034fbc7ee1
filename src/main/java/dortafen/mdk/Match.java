package dortafen.mdk;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * kontajner pre substrukturne matche
 */
public class Match
{
   Map atomMap;
   private Map bondMap;
   private Atom firstAtom;


   /**
    * The maps are copied so later changes by the caller do not affect the match.
    */
   public Match(Map atomMap, Map bondMap, Atom firstAtom)
   {
      this.atomMap = new HashMap(atomMap);
      this.bondMap = new HashMap(bondMap);
      this.firstAtom = firstAtom;
   }


   /**
    * Copy constructor - the atom and bond maps are copied, so the copy can be modified
    */
   Match(Match m)
   {
      this.atomMap = new HashMap(m.atomMap);
      this.bondMap = new HashMap(m.bondMap);
      this.firstAtom = m.firstAtom;
   }


   /**
    * Get list of matched atoms of target.
    * Order of the atoms has no special meaning.
    */
   public Collection getAtoms()
   {
      return atomMap.values();
   }


   /**
    * Get list of matched bonds of target.
    * Order of the bonds has no special meaning.
    */
   public Collection getBonds()
   {
      return bondMap.values();
   }


   /**
    * Get atom map of the match.
    */
   public Map getAtomMap()
   {
      // Returns the internal map, not a copy; changes to it change this match.
      return atomMap;
   }


   /**
    * Returns the first atom of the match.
    */
   public Atom getFirstAtom()
   {
      return firstAtom;
   }


   /**
    * Compares the sets of matched target atoms only, ignoring which query atom maps to each, so
    * two matches differing only by symmetry compare as equal.
    */
   final boolean sameAtoms(Match m)
   {
      Collection c1, c2;
      Set s1, s2;
      c1 = this.getAtoms();
      c2 = m.getAtoms();

      s1 = new HashSet(c1);
      s2 = new HashSet(c2);

      if (s1.size() != s2.size())
         return false;
      if (s1.containsAll(s2) == false)
         return false;
      return true;
   } //sameAtoms


   public void print()
   {
      System.out.println("Substructure match");

      System.out.println("Atom map");
      System.out.println(atomMap);

      System.out.println("First atom " + firstAtom);
   } //print
} //Match
