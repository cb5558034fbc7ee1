package dortafen.search;

import java.util.Iterator;

import dortafen.mdk.Atom;
import dortafen.mdk.Molecule;

// =====================================================================================================================

/** Count code of a molecule.
 */

public class CountCode { 

/**
 * Each character carries a value 0..63, so every count stored here is capped at 63 before
 * encoding.
 */
private static int codeLength = 3;                 // 3 characters ^ 64 = 18 bits [0..262143]

private String code = null;                        // resulting code as string

private int atomCount;                             // number of atoms
private int norOsCount;                            // number of N, O or S atoms
private boolean hasInorganic;                      // =bit0=any non-organic atom
private boolean hasCharge;                         // =bit1=any charges
private boolean hasIsotope;                        // =bit2=any isotopes

// ---------------------------------------------------------------------------------------------------------------------

CountCode(String code) {
 // Only codes produced by the Molecule constructor are accepted: exactly one character per count
 // plus one for the flags.
 if (code.length() != codeLength) throw new RuntimeException("Error in count code length "+code.length());
 char c[] = code.toCharArray();      
 atomCount                   = StructureCode.decode(c[0]);
 norOsCount                  = StructureCode.decode(c[1]);                        
 // Only the first three flags are read; the remaining bits of the third character are ignored.
 boolean bit[] = StructureCode.decodeBits(c[2]);                 
  
 hasInorganic                = bit[0];                         
 hasCharge                   = bit[1];      
 hasIsotope                  = bit[2];    
} 

// ---------------------------------------------------------------------------------------------------------------------

/** Generates count code for given molecule.
 */

public CountCode(Molecule mol) {
       
 code = "";

 atomCount = mol.atomCount();                // total count of atoms
 // Capped so the count fits one code character; every molecule with 63 or more atoms gets the same
 // code.
 if (atomCount > 63) atomCount = 63;
 code += StructureCode.encode(atomCount);
  
 norOsCount = 0;                             // count of N, O and S atoms
 // Sized to one full code character; bits 3..5 stay false, so the third character depends only on
 // the three flags.
 boolean bit[] = new boolean[6];             // only bits 0,1,2 used
    
 Iterator it = mol.atomIterator();                 
 while(it.hasNext()) {                    
  Atom a = (Atom)it.next();               
  if (a.isNorOorS()) norOsCount++;     
  if (!a.isOrganic()) bit[0] = true;    
  if (a.getFormalCharge() != 0) bit[1] = true;  
  if (a.getIsotopeMass() != 0) bit[2] = true;  
 }     

 hasInorganic = bit[0];                  
 hasCharge = bit[1];      
 hasIsotope = bit[2];    
    
 // Capped after the loop, so the raw count may exceed 63 while counting; the stored and encoded
 // value never does.
 if (norOsCount > 63) norOsCount = 63;
 code += StructureCode.encode(norOsCount);
  
 // Character order (atom count, N/O/S count, flags) must match the String constructor.
 code += StructureCode.encodeBits(bit);      // 3rd character
}

// ---------------------------------------------------------------------------------------------------------------------

final double similarity(CountCode c) {
      
 double d1 = 0.0;                         // total count difference
 d1 = Math.abs(atomCount - c.atomCount);
 // Relative difference in 0..1. Example: 20 and 15 atoms give 5/20 = 0.25, and sqrt gives 0.5.
 d1 /= Math.max(atomCount, c.atomCount);    

 // The square root makes small relative differences count more. The atom term weighs 9 times the
 // N/O/S term below.
 d1 = Math.sqrt(d1);

 double d2 = 0.0;                            // N/O/S count difference
 double maxNorOsCount = Math.max(norOsCount,c.norOsCount);     
 // Zero when neither molecule has N, O or S, so the term never divides by zero.
 if (maxNorOsCount > 0) d2 = Math.abs(norOsCount - c.norOsCount) / maxNorOsCount;
    
 double sim = 1.0;                           // must be 1.0
 // This is an assignment, not a subtraction, so it must come before the two subtractions below. On
 // its own it costs 0.011.
 if (hasInorganic!=c.hasInorganic) sim = 0.989;  // mismatch in 'inorganic' identity
 if (hasCharge!=c.hasCharge) sim -= 0.081;   // mismatch in charges 
 if (hasIsotope!=c.hasIsotope) sim -= 0.005; // mismatch in isotopes 

 // Example: d1 = 0.5 and d2 = 0.5 (4 vs 2 N/O/S) with matching flags give 1 - (4.5 + 0.5)/10 =
 // 0.5.
 sim -= (9*d1+d2)/10;                        // aggr function
       
 if (misearch.tautomerMode) System.out.println("CC: "+d1+" "+d2+" "+sim);

 // Large differences plus flag penalties can drive the value below zero, so the result is kept in
 // 0..1.
 if (sim < 0.0) sim = 0.0;                   // min value = 0.0
    
 return sim;
}

// ---------------------------------------------------------------------------------------------------------------------

/** Returns count code as string.
 */

public String toString() { return code; }

// ---------------------------------------------------------------------------------------------------------------------

/** Returns count code with extended info as string.
 */

public String toString(boolean fullOutput) {
 String s;
 s = "CountCode ";
 s += atomCount+" ";
 s += norOsCount+" ";
 s += hasInorganic+" ";
 s += hasCharge+" ";
 s += hasIsotope;
 return s;
}

// ---------------------------------------------------------------------------------------------------------------------

/** Prints count code to stdout.
 */

public void print() { System.out.println(toString()); }

// ---------------------------------------------------------------------------------------------------------------------

/** Prints count code with extended info to stdout.
 */

public void print(boolean fullOutput) { System.out.println(toString(fullOutput)); }

// =====================================================================================================================
}  // end of CountCode
