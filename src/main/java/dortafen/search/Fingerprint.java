package dortafen.search;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.BitSet;
import java.util.Set;
import java.util.StringTokenizer;

import dortafen.mdk.Fragmentizer;
import dortafen.mdk.Molecule;
import dortafen.util.AC;

// =====================================================================================================================

/** Fingerprint which is based on molecular fragments. It's 600-bit long and contains all hashed
 * linear fragments and branches up to size 6. It can be processed as a string with 100 characters
 * (see toString()). It is used for fast tanimoto coefficient search of molecular similarity.
 */

public class Fingerprint { 

private BitSet bits;                               // all bits of fingerprint
private int bitCount;                              // count of bit set to 1 in fingerprint
private static int fingerprintSize = 600;          // fingerprint size - 600 bits
static private AC checker = new AC();
 
private static int hashCounts[] = new int[fingerprintSize];   // statistics collected in-memory

// ---------------------------------------------------------------------------------------------------------------------

/** Generates fingerprint for a given molecule.
 */

public Fingerprint(Molecule mol) {
 build(mol);
}

// ---------------------------------------------------------------------------------------------------------------------

/** Generates fingerprint for a given fingerprint string.
 */

Fingerprint(String fp) {
 // Each character encodes 6 bits, so a valid string has exactly 100 characters.
 int len = fp.length() * 6;   
 if (len != fingerprintSize) 
   throw new RuntimeException("Error in fingerprint code length "+fp.length());
 bits = new BitSet(fingerprintSize);
 char c[] = fp.toCharArray();     
 bitCount = 0;
 for (int i=0; i<fp.length(); i++) {
  // Bit j of character i maps to fingerprint bit 6*i + j, the same layout that toString(false)
  // writes.
  int base = i * 6;                             // each character = 6 bits of fingerprint
  boolean b[] = StructureCode.decodeBits(c[i]);   
  for (int j=0; j<6; j++) {
   if (b[j]) {
    bits.set(base + j);
    // Counted while decoding so tanimoto() can use bitCount without rescanning.
    bitCount++;
   }
  }
 }
}

// ---------------------------------------------------------------------------------------------------------------------

/** Returns count of bits set to 1.
 */

public int getBitCount() { return bitCount; }

// ---------------------------------------------------------------------------------------------------------------------

/** Builds fingerprint for a given molecule.
 */

private void build(Molecule mol) {
 
 // Runs before the null check, so it is called for every build attempt.
 checker.checkLevel();
 
 if ((mol != null) && mol.isOK()) {

  // collect fragments -----   
  
  bits = new BitSet(fingerprintSize);
  
  Fragmentizer m = new Fragmentizer(mol);
  m.setFingerprintMode(true);
  // These Fragmentizer settings define which fragments exist. Changing them changes every bit, and
  // stored fingerprint strings would no longer match new ones.
  m.keepExocyclicMultipleBonds(false);
  m.setMaximumSize(6);
  // Linear fragments and branches share the same 600 bits, so a bit may come from either kind or
  // from both.
  addHashes(m.getLinearFragments());  // generates all 1-bits
  addHashes(m.getBranches());
   
  // count bits set to one
  bitCount = 0;
  // bitCount must match the set bits; tanimoto() relies on it.
  for (int i=0; i<fingerprintSize; i++)
   if (bits.get(i)) bitCount++; 
 
 } else throw new RuntimeException("Fingerprinting failed - no molecule");
}

// ---------------------------------------------------------------------------------------------------------------------

/** Hashes given set of strings (fragments) into 0..599 interval (= bit number set to one).
 */

private void addHashes(Set<String> set) {
 for(String s:set) { 
  // The remainder of a negative hashCode lies in -599..0, and abs maps it into 0..599. Different
  // fragments can collide on one bit.
  int hash = Math.abs(s.hashCode()%fingerprintSize);    
  bits.set(hash);
  // Static tally shared by all Fingerprint instances; it only grows and is never read.
  hashCounts[hash]++;  
  if ((hash<0) || (hash>=fingerprintSize)) System.err.println(hash); 
 } 
}

// ---------------------------------------------------------------------------------------------------------------------

/** Returns tanimoto coefficient between two fingerprints.
 */

public double tanimoto(Fingerprint fp1) {
         
 // and() modifies its receiver, so working on a copy leaves this fingerprint unchanged.
 BitSet bit1 = (BitSet)bits.clone();             // needed to avoid destroying original fingerprints
 bit1.and(fp1.bits);                             // correct AND operation over bit set
 int commonBitCount = 0;                         // how many bits are set in both         
 for (int i=0; i<fingerprintSize; i++) if (bit1.get(i)) commonBitCount++; 

 // Example: 30 and 40 bits with 20 in common give 20/(30+40-20) = 0.4. When both fingerprints have
 // no bits set this is 0/0, giving NaN.
 return (double)commonBitCount/(double)(bitCount+fp1.bitCount-commonBitCount);    
}

// ---------------------------------------------------------------------------------------------------------------------

/** Returns true when this structure can be found as substructure of a given structure (no graph matching here).
 */

public boolean substructureScreen(Fingerprint fp1) {    
 // Every bit of this fingerprint must also be set in fp1. Passing this test is necessary for a
 // substructure match but does not prove one.
 for (int i=0;i<fingerprintSize;i++) if (bits.get(i) && !fp1.bits.get(i)) return false;  
 return true;
}

// ---------------------------------------------------------------------------------------------------------------------

/** Returns true when this structure is identical to a given structure (no graph matching here).
 */

public boolean fullScreen(Fingerprint fp1) {    
 // Equal bits only mean the structures may be identical; distinct structures can share a
 // fingerprint.
 for (int i=0;i<fingerprintSize;i++) if (bits.get(i) != fp1.bits.get(i)) return false;
 return true;
}

// ---------------------------------------------------------------------------------------------------------------------

/** Returns fingerprint as 100-byte long string.
 */

public String toString() { return toString(false); }

// ---------------------------------------------------------------------------------------------------------------------

/** Returns fingerprint as 100-byte long string.
 *  @param bitString if true, fingerprint is converted to a string of 0 and 1's.
 */

public String toString(boolean bitString) {
 String s = "";
 if (bitString) {                                        
  for (int i=0;i<fingerprintSize;i++) {
   if (bits.get(i)) s += "1"; else s += "0";
  }
 } else {
  boolean b[] = new boolean[6];  
  // 600 is a multiple of 6, so every group is complete and the string has exactly 100 characters.
  for (int i=0;i<fingerprintSize;i+=6) {
   // All six entries are overwritten in each group, so reusing b carries nothing over between
   // groups.
   for (int j=0;j<6;j++)
    if (bits.get(i+j)) b[j] = true; else b[j] = false;
   s += StructureCode.encodeBits(b);
  }
 }
 return s;
}

// ---------------------------------------------------------------------------------------------------------------------

/** Prints fingerprint to stdout.
 */

public void print() { print(false); }

// ---------------------------------------------------------------------------------------------------------------------

/** Prints fingperprint to stdout.
 */

public void print(boolean bitString) { System.out.println(toString(bitString)); }

// ---------------------------------------------------------------------------------------------------------------------

public static double similarity(String smiles1, String smiles2) {
 // Parsed as Molecule.SMILES, as the one-argument constructor in main() does.
 Molecule mol1 = new Molecule(smiles1, Molecule.SMILES);
 Molecule mol2 = new Molecule(smiles2, Molecule.SMILES);
 // NaN signals unparsable input instead of throwing, and callers test it with Double.isNaN.
 if (!mol1.isOK() || !mol2.isOK()) return Double.NaN;
 return new Fingerprint(mol1).tanimoto(new Fingerprint(mol2));
}

// ---------------------------------------------------------------------------------------------------------------------

/** Testing class.
 */

static public void main(String[] argv) {
 
 AC licensecheck = new AC();
 
 if (argv.length == 0) {
  System.err.println("Fingerprint v2007.06, (c) Example Labs");
  System.err.println("Usage: java -jar Fingerprint -smi 'smiles' | -f file");
  System.err.println("or     java -jar Fingerprint -similarity 'smiles1' 'smiles2'");
  licensecheck.print();
  System.exit(0);
 }
 
 // Runs only after the usage branch, so calling with no arguments prints usage without this check.
 licensecheck.check();
 
 Molecule mol;
 
 for (int i=0; i<argv.length; i++) {
  if (argv[i].startsWith("-smi")) {
   // ++i consumes the following argument as the SMILES, so the loop resumes after it.
   String smiles = argv[++i];
   mol = new Molecule(smiles);                        
   if (!mol.isOK()) {
    System.err.println("Error in SMILES "+smiles); 
    continue;
   }
   Fingerprint fp = new Fingerprint(mol);
   System.out.println(smiles+"\t"+fp.toString(true)); 
  } else if (argv[i].startsWith("-f")) {
   String fileName = argv[++i];
   try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
    String s;
    while ((s=br.readLine()) != null) {
     StringTokenizer st = new StringTokenizer(s, "\t");
     if (!st.hasMoreTokens()) continue;               // empty line
     // Only the first tab-separated column is parsed, but the whole input line is echoed before
     // the bits.
     String smiles = st.nextToken();                  
     mol = new Molecule(smiles);                        
     if (!mol.isOK()) {                               
      System.err.println("Error in SMILES "+smiles); 
      continue;
     }
     Fingerprint fp = new Fingerprint(mol);
     System.out.println(s+"\t"+fp.toString(true)); 
    }
   } catch(IOException e) { System.err.println("Error when reading file "+e); }
  } else if (argv[i].startsWith("-simi")) {
   // Two following arguments are consumed as the pair to compare.
   String smiles1 = argv[++i];          
   String smiles2 = argv[++i];
   double similValue = similarity(smiles1, smiles2);
   if (Double.isNaN(similValue)) System.err.println("Error in SMILES");
   else System.out.println(similValue);
  } else if (argv[i].startsWith("-t")) {             // test
   mol = new Molecule(argv[++i]);   
   Fingerprint fp = new Fingerprint(mol);
   fp.print();
   fp.print(true);
  } else System.err.println("Unrecognised argument :"+argv[i]);
 } // for all args
}

// =====================================================================================================================
}  // end of Fingerprint
