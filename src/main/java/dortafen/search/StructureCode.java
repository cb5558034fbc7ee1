package dortafen.search;

import dortafen.mdk.Molecule;

// =====================================================================================================================

/** Structure code of a molecule: count code (3 characters), shape code (15) and fingerprint (100),
 *  118 characters in all, each character carrying 6 bits.
 */

public class StructureCode {

/**
 * The 64 code characters are '0' (value 0) to 'o' (value 63): all printable, none a tab, so a code
 * can stand in a tab-separated database line.
 */
private static final char firstChar = '0';

CountCode countCode;                               // count code
ShapeCode shapeCode;                               // shape code
Fingerprint fingerprint;                           // fingerprint

private String code;                               // resulting code as string

// ---------------------------------------------------------------------------------------------------------------------

/** Generates structure code for a given molecule.
 */

public StructureCode(Molecule mol) {
 this(mol, false);
}

// ---------------------------------------------------------------------------------------------------------------------

/** Generates structure code for a given molecule; keepNonstandardValence is the flag the molecule was
 *  read with. The molecule is coded as given, so a molecule that was read is coded whatever its valences.
 */

public StructureCode(Molecule mol, boolean keepNonstandardValence) {
 countCode = new CountCode(mol);
 shapeCode = new ShapeCode(mol);
 fingerprint = new Fingerprint(mol);
 // The order count, shape, fingerprint must match the offsets 0, 3 and 18 used by the string
 // constructor.
 code = countCode.toString() + shapeCode.toString() + fingerprint.toString();
}

// ---------------------------------------------------------------------------------------------------------------------

/** Reads a structure code string (the second field of a database line).
 */

public StructureCode(String s) {
 // A null string throws before the length check can report anything.
 if (s.length() != 118)
   throw new RuntimeException("Error in structure code length "+s.length());
 countCode = new CountCode(s.substring(0, 3));
 shapeCode = new ShapeCode(s.substring(3, 18));
 // After the length check the rest is exactly the 100 fingerprint characters.
 fingerprint = new Fingerprint(s.substring(18));
 code = s;
}

// ---------------------------------------------------------------------------------------------------------------------

/** Returns {combined, count, shape, fingerprint} similarity; each part is kept within 0..1 (an undefined
 *  value counts as 0) and the combined value is 0.2*count + 0.2*shape + 0.6*fingerprint.
 */

public double[] similarity(StructureCode sc) {
 double count = clip(countCode.similarity(sc.countCode));
 double shape = clip(shapeCode.similarity(sc.shapeCode));
 double fingerprint = clip(this.fingerprint.tanimoto(sc.fingerprint));
 // With count 1, shape 0.5 and fingerprint 0.5 the combined value is 0.2 + 0.1 + 0.3 = 0.6.
 return new double[] {0.2*count + 0.2*shape + 0.6*fingerprint, count, shape, fingerprint};
}

private static double clip(double d) {
 // NaN is tested first because every comparison with NaN is false, so it would otherwise be
 // returned unchanged.
 if (Double.isNaN(d) || d < 0.) return 0.;
 return (d > 1.) ? 1. : d;
}

// ---------------------------------------------------------------------------------------------------------------------

public String toString() { return code; }

public void print() { System.out.println(toString()); }

// ---------------------------------------------------------------------------------------------------------------------

/** Encodes a value 0..63 as one code character.
 */

public static char encode(int value) {
 if (value < 0 || value > 63) throw new RuntimeException("Value out of code range "+value);
 // For example, 10 encodes as ':' and 63 as 'o'.
 return (char)(firstChar + value);
}

/** Decodes one code character into its value 0..63.
 */

public static int decode(char c) {
 int value = c - firstChar;
 if (value < 0 || value > 63) throw new RuntimeException("Bad code character "+c);
 return value;
}

/** Encodes 6 bits (bit j has value 2^j) as one code character.
 */

public static char encodeBits(boolean[] bits) {
 int value = 0;
 // bits[0] is the lowest bit, so true, false, true, false, false, false gives 5 and '5'. The array
 // needs at least 6 entries, and entries after the sixth are ignored.
 for (int j=0; j<6; j++) if (bits[j]) value |= 1 << j;
 return encode(value);
}

/** Decodes one code character into its 6 bits.
 */

public static boolean[] decodeBits(char c) {
 int value = decode(c);
 boolean[] bits = new boolean[6];
 for (int j=0; j<6; j++) bits[j] = (value & (1 << j)) != 0;
 return bits;
}

}
