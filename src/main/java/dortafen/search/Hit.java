package dortafen.search;

import dortafen.mdk.Molecule;
import dortafen.util.Format;

// =====================================================================================================================

/** A simple representation of hits as used in similarity and substructure searching (can also be used in general
 * search tools). It contains SMILES, name and similarity (the sorting) value.
 */

public class Hit implements Comparable {

private String smiles = null;               // molecule SMILES
private String name = null;                 // short string, id, name etc.
private String data = null;                 // additional data
/**
 * -1.0 marks "no similarity"; toString() then omits the column.
 */
private double similarityValue = -1.0;      // similarity value (= sorting value)

// ---------------------------------------------------------------------------------------------------------------------

/** Generates a Hit.
 */

public Hit(String smiles,String name,String data,double similarityValue) {
 this.smiles = smiles;
 this.name = name;
 this.data = data;
 this.similarityValue = similarityValue;
}

// ---------------------------------------------------------------------------------------------------------------------

public String getSmiles() { return smiles; }

// ---------------------------------------------------------------------------------------------------------------------

/** Tries to convert current molecule to JME SMILES when possible.
 */

public void changeSmilesToJMEString() {
 Molecule mol = new Molecule(smiles);
 // The stored SMILES is replaced by a marker on failure, so the original string is lost.
 if (!mol.isOK()) smiles = "Error-in-SMILES";
 else smiles = mol.getJMEString();
}

// ---------------------------------------------------------------------------------------------------------------------

public String getName() { return name; }

// ---------------------------------------------------------------------------------------------------------------------

public String getData() { return data; }

// ---------------------------------------------------------------------------------------------------------------------

public void setData(String s) { data = s; }

// ---------------------------------------------------------------------------------------------------------------------

public double getSimilarityValue() { return similarityValue; }

// ---------------------------------------------------------------------------------------------------------------------

/** Returns Hit as a string.
 */

public String toString() {
 String s = smiles+"\t"+name;
 // Only non-negative values are printed, at 4 decimals. The column count therefore varies between
 // hits, which matters to anyone parsing this output.
 if (similarityValue >= 0.0) s += "\t"+Format.f(similarityValue,0,4);
 // A null data value adds no column.
 if (data != null) s += "\t"+data;
 return s;
}

// ---------------------------------------------------------------------------------------------------------------------

/** Prints Hit to stdout.
 */

public void print() { System.out.println(toString()); }

// ---------------------------------------------------------------------------------------------------------------------

/** Comparison function which sorts Hits in descending similarityValue order.
 */

public int compareTo(Object o) {
 Hit h = (Hit)o;                              // cast o as Hit object
 // Reversed order puts the highest similarity first when sorted. Comparisons involving NaN fall
 // through to 0 (equal).
 if (similarityValue < h.similarityValue) return 1;
 else if (similarityValue > h.similarityValue) return -1;
 else return 0;
}

// ---------------------------------------------------------------------------------------------------------------------
}  // end of Hit
