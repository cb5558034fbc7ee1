package dortafen.search;

import java.util.List;

import dortafen.mdk.Atom;
import dortafen.mdk.Molecule;

// =====================================================================================================================

/** Shape code of a molecule.
 */

public class ShapeCode { 

/**
 * Bin index equals topological distance. Bin 0 holds the atom count, because each atom is at
 * distance 0 from itself.
 */
private static int binCount = 15;                  // bins for atom distances 0,1,2,3,...14 topo units

private int bins[];                                // counts of distances 0,1,2,3,...14 topological units
private String code = null;                        // resulting code as string

// ---------------------------------------------------------------------------------------------------------------------

ShapeCode(String code) {
 // One character per bin, 15 in total, matching toString().
 if (code.length() != binCount) throw new RuntimeException("Error in shape code length "+code.length());
 bins = new int[binCount];
 char c[] = code.toCharArray();      
 for (int i=0; i<binCount; i++) {
  bins[i] = StructureCode.decode(c[i]);      
 }
}

// ---------------------------------------------------------------------------------------------------------------------

/** Generates shape code for given molecule.
 */

public ShapeCode(Molecule mol) {
       
 bins = new int[binCount];
 bins[0] = mol.atomCount();
 // Every bin is capped at 63 so it fits one code character.
 if (bins[0] > 63) bins[0] = 63;
  
 List<Atom> atoms = mol.getAtoms();
 // Each unordered pair is visited once (j > i), so a distance is counted once per pair.
 for (int i=0; i<atoms.size()-1; i++) {
  Atom a1 = atoms.get(i);
  for (int j=i+1; j<atoms.size(); j++) {
   int dist = mol.topoDistance(a1, atoms.get(j));
   // Distances that are negative or 15 and above fall outside the bins and are ignored.
   if ((dist >= 0) && (dist < binCount)) {
    bins[dist]++;
    if (bins[dist] > 63) bins[dist] = 63;    
   }
  } // for atoms j
 } // for atoms i
        
}

// ---------------------------------------------------------------------------------------------------------------------

final double similarity(ShapeCode c) {
      
 int sum1 = 0;
 int sum2 = 0;
 int d = 0;
 for (int i=0; i<binCount; i++) {
  int a = bins[i];
  int b = c.bins[i];
  d += Math.abs(a-b);
  sum1 += a;
  sum2 += b;
 }
 // Two all-zero codes count as completely different, giving similarity 0.
 double dist = 1.0;                          // relative difference, 1.0 when both codes are empty
 int sum12 = Math.max(sum1, sum2);
 // Example: sums 40 and 50 with a total bin difference of 10 give 10/50 = 0.2, so similarity is
 // 0.8.
 if (sum12 > 0) dist = (double)d/(double)sum12;
        
 return 1.0 - dist;
}

// ---------------------------------------------------------------------------------------------------------------------

/** Returns shape code as string.
 */

public String toString() { 
 // Cached after the first call; bins are not changed after construction.
 if (code != null) return code;
 code = "";
 for (int i=0; i<binCount; i++) code += StructureCode.encode(bins[i]); 
 return code;
}

// ---------------------------------------------------------------------------------------------------------------------

/** Returns shape code with extended info as string.
 */

public String toString(boolean fullOutput) {
 String s = "";
 if (!fullOutput) { s = toString(); }
 else for (int i=0; i<binCount; i++) {
  // The full form lists the decimal bin values joined by "-", e.g. "12-11-14-...".
  if (s.length() > 0) s += "-";
  s += bins[i];
 }
 return s;
}

// ---------------------------------------------------------------------------------------------------------------------

/** Prints shape code to stdout.
 */

public void print() { System.out.println(toString()); }

// ---------------------------------------------------------------------------------------------------------------------

/** Prints shape code with extended info to stdout.
 */

public void print(boolean fullOutput) { System.out.println(toString(fullOutput)); }

// =====================================================================================================================
}  // end of ShapeCode
