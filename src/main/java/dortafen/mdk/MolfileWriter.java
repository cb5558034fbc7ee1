/*
 * Produces a V2000 molfile as a single string: title, program/date and comment lines, a counts
 * line, one line per atom and per bond, then charge, radical, R-group and isotope lines and M
 * END. Coordinates come from stored 3D data, from the original 2D layout when asked for and
 * available, or else from a fresh 2D layout of a molecule rebuilt from SMILES. The other public
 * methods format SD data items and the $$$$ record terminator, which callers can append after the
 * molfile.
 */
package dortafen.mdk;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dortafen.util.Format;

public class MolfileWriter {

    private Molecule molecule;
	/**
	 * Every line, including the data items and terminator, ends with the platform line separator.
	 */
	private static String lineSeparator = System.getProperties().getProperty("line.separator");
	private static boolean strictMode = false;

//-----------------------------------------
    public MolfileWriter(Molecule molecule) {
        this.molecule = molecule;
    }

    public String getMolfile() {
        return getMolfile(false);
    }

    public String getMolfile(boolean useOriginalLayout) {

		MolLayout molLayout = null;
		boolean molfileContains3DCoords = false;
		Map coords = null;
		Map coords3D;
        // When 3D coordinates are present they take priority, and the original layout is only used
        // for 2D.
        if ((coords3D = molecule.getData().get3DCoordinates()) != null) {
			molfileContains3DCoords = true;
        }

		if (useOriginalLayout) {
			coords = molecule.getData().getOriginalCoordinates();
            Map upDownMap = molecule.getData().getOriginalUpDown();
			if (coords != null && upDownMap != null) {
				molLayout = new MolLayout(molecule, coords, upDownMap);
			}
		}

		// With no usable coordinates, the molecule field is replaced by one re-parsed from its
		// SMILES with depiction hydrogens, so every atom written below comes from the rebuilt
		// molecule, not the one passed in.
		if (!molfileContains3DCoords && molLayout == null) {
			String smiles = molecule.getSmiles();
			Control control = new Control();
			control.setAddHydrogensOption(Control.H_DEPICT);
			molecule = new Molecule(smiles, Molecule.SMILES, control);
			MolLayout layout = new MolLayout(molecule);
			coords = layout.getCoordinates();
		}

		String buffer = "";

		MolData molData = molecule.getData();
		String title = "";
		String origString;
		// An original line structure is used as the title unless it starts with "m"; in that case
		// the data record rendered as a string is used instead. With no line structure, the name
		// is used.
		if ((origString = molData.getOriginalLineStructure()) != null) {
			if (!origString.startsWith("m")) {
				title = origString;
            }
			else {
				title = molData.getDataAsString(true);
			}
		}
		else {
			title = molData.getName();
		}
		if (title == null || title.length() == 0) {
			title = molecule.getSmiles();
		}
		int SDF_LINE_LENGTH = 79;
		int NCHAR = 3;
		// Titles over 79 characters are cut to 76 and given "...", giving exactly 79.
		if (title.length() > SDF_LINE_LENGTH) {
			title = title.substring(0, SDF_LINE_LENGTH - NCHAR) + "...";
		}
        buffer += (title + " " + lineSeparator);
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String mfString = df.format(new Date());
        buffer += ("www.vendor.example " + mfString + lineSeparator + " " + lineSeparator);
        int atomCount = molecule.atomCount();
        int bondCount = molecule.bondCount();
        // Counts are written right-aligned, three wide: 6 atoms and 6 bonds give "  6  6".
        buffer += (Format.i(atomCount, 3) + Format.i(bondCount, 3));
        buffer += ("  0  0  0  0  0  0  0  0999 V2000" + lineSeparator);

        Map atomMap = new HashMap();
		Map rSymbols = null;

        int serial = 0;
        Iterator atIter = molecule.atomIterator();
        while (atIter.hasNext()) {
            Atom at = (Atom)atIter.next();
            serial++;
            // Serials start at 1 in iteration order; the bond block and property lines refer to
            // atoms by these numbers.
            atomMap.put(at, new Integer(serial));
			String molfileLine = "";
			if (!molfileContains3DCoords) {
				Point2 p = (Point2)coords.get(at);
                // 2D layout units are scaled by 0.589 and y is negated, so a point at (10, 5) is
                // written as 5.8900, -2.9450, 0.0000.
                double factor = 0.589;
                molfileLine += Format.f(factor * p.x, 10, 4);
                molfileLine += Format.f(- factor * p.y, 10, 4);
                molfileLine += Format.f(0.0, 10, 4);
				}
			else {
				Point3 p3 = (Point3)coords3D.get(at);
                molfileLine += Format.f(p3.x, 10, 4);
                molfileLine += Format.f(- p3.y, 10, 4);
                molfileLine += Format.f(p3.z, 10, 4);
				}
			String symbol = at.getSymbol();

			// store R symbols for later output
			if (symbol.startsWith("R") && symbol.length() > 1
			      && symbol.charAt(1) >= '0' && symbol.charAt(1) <= '9') {
				if (rSymbols == null)
					rSymbols = new HashMap();
				rSymbols.put(at, symbol);
				symbol = "R";
				}

			// The symbol field is three wide: one- and two-letter symbols are padded, three-letter
			// ones fit as is.
			if (symbol.length() == 1) {
				symbol += "  ";
            }
            else if (symbol.length() == 2) {
                symbol += " ";
            }
            // symbols longer than 3 characters do not fit the field,
			// so we create dummy "Q"
			else if (symbol.length() > 3) {
				symbol = "Q  ";
            }
            molfileLine += " " + symbol;

			int charge = 0;
			int atFCharge = at.getFormalCharge();
			// The charge field uses 4 minus the charge: +1 gives 3, +3 gives 1, -1 gives 5, -3
			// gives 7. Charges beyond ±3 leave 0 here and appear only in the M  CHG lines.
			if (atFCharge > 0 && atFCharge < 4) {
				charge = 4 - atFCharge;
			}
            else if (atFCharge < 0 && atFCharge > -4) {
                charge = 4 - atFCharge;
            }

			int hydrogens = 0;
			// A heavy main-group atom with no implicit hydrogens gets 15 in the hydrogen field;
			// every other atom gets 0.
			if (at.getImplicitHydrogenCount() == 0 && Valence.isHeavyMainGroup(at)) {
				hydrogens = 15;
			}

			molfileLine += " 0" + Format.i(charge, 3) + "  0  0  0"
               + Format.i(hydrogens, 3) + "  0  0  0  0  0  0";
            buffer += (molfileLine + lineSeparator);
        }

        Iterator boIter = molecule.bondIterator();
        while (boIter.hasNext()) {
            Bond bond = (Bond)boIter.next();
            int serial1 = (Integer)atomMap.get(bond.atom1());
            int serial2 = (Integer)atomMap.get(bond.atom2());
            String bondString = Format.i(serial1, 3)
                               + Format.i(serial2, 3);
            
            int boUpDown = bond.getUpDown();
            
            // negative stereo value: write the bond in reverse direction
            if (boUpDown < 0)
            {
                boUpDown = - boUpDown;
                bondString = Format.i(serial2, 3)
                                   + Format.i(serial1, 3);
            }
            
            int boType = bond.order();
            
			// A non-aromatic double bond with no E/Z stereo that is acyclic, or whose smallest
			// ring is larger than 8, gets stereo value 3.
			if (boType == Bond.DOUBLE && !bond.isEZStereo()) {
				if (!bond.isAromatic()) {
					if (!bond.isInRing() || bond.getSmallestRingSize() > 8) {
						boUpDown = 3;
					}
				}
			}
		
			// Bonds of order 0 are written with type 4.
			if (boType == 0) {
				boType = 4;  // aromatic
			}
            bondString += Format.i(boType, 3);
            bondString += Format.i(boUpDown, 3)
                          + "  0  0  0";
            buffer += (bondString + lineSeparator);
        }

        atIter = molecule.atomIterator();
        while (atIter.hasNext()) {
            Atom at = (Atom)atIter.next();
            int charge = at.getFormalCharge();
            // Each charged atom gets its own one-entry M  CHG line; because of the else-if, an
            // atom that is both charged and radical gets no M  RAD line.
            if (charge != 0) {
				int serial1 = (Integer)atomMap.get(at);
                buffer += ("M  CHG  1" + Format.i(serial1, 4)
                           + Format.i(at.getFormalCharge(), 4) + lineSeparator);
            }
			else if (at.getRadicalType() != 0)
            {
				int serial1 = (Integer)atomMap.get(at);
			    buffer += ("M  RAD  1" + Format.i(serial1, 4)
			                + Format.i(at.getRadicalType(), 4) + lineSeparator);
            }
        }

		// Each R-group atom gets an A line with its serial and then its full symbol; they come out
		// in HashMap key order, not atom order.
		if (rSymbols != null) {
			Iterator iter = rSymbols.keySet().iterator();
			while (iter.hasNext()) {
				Atom at = (Atom) iter.next();
				int serial1 = (Integer)atomMap.get(at);
				buffer += "A" + Format.i(serial1, 4) + lineSeparator;
				String rGroup = (String)rSymbols.get(at);
				buffer += rGroup + lineSeparator;
			}
		}

        atIter = molecule.atomIterator();
        while (atIter.hasNext()) {
            Atom at = (Atom)atIter.next();
            int isotopeMass = at.getIsotopeMass();
            if (isotopeMass != 0) {
 				int serial1 = (Integer)atomMap.get(at);
                buffer += ("M  ISO  1" + Format.i(serial1, 4)
                + Format.i(at.getIsotopeMass(), 4) + lineSeparator);
            }
        }

        buffer += ("M  END" + lineSeparator);
        return buffer;
    }

	/**
	 * Keys are written in the order of the given list; keys with no value are skipped. A List
	 * value is written one item per line after the header, and a String goes through getDataItem.
	 * Both end with a blank line.
	 */
	public String getDataBlock(List ordered, Map map) {
        String buffer = "";
		Iterator iter = ordered.iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			Object obj = map.get(key);
			if (obj!= null) {
				if (obj instanceof List) {
					List list = (List)obj;
					buffer += ">  <" + key + ">" + lineSeparator;
					Iterator lineIter = list.iterator();
					while (lineIter.hasNext()) {
						Object item = lineIter.next();
						buffer += item  + lineSeparator;
					}
					buffer += lineSeparator;
				}
				else if (obj instanceof String) {
					String item = (String)obj;
					buffer += getDataItem(key, item);
				}
				else {
					System.err.println("Error 0120");
				}
			}
		}
		return buffer;
	}


	/**
	 * The value is formatted with four decimals, in the same header, value and blank-line layout
	 * as getDataItem.
	 */
	public String addProperty(String key, double d) {
		String buffer = "";
		buffer += ">  <" + key + ">" + lineSeparator;
		String dataString = Format.f(d, 0, 4);
		buffer += dataString + lineSeparator;
		buffer += lineSeparator;
		return buffer;
	}

	public String getDataItem(String item, String dataString) {
        String buffer = "";
        buffer += ">  <" + item + ">" + lineSeparator;
        buffer += dataString + lineSeparator;
        buffer += lineSeparator;
        return buffer;
    }


//---------------------------------------------
	public String getEnd() {
		// This line ends one SD record, so it follows the molfile and any data items of each
		// molecule.
		return "$$$$" + lineSeparator;
	}

//---------------------------------------------
	public static void main(String[] args) {

		// The first argument is parsed as SMILES, the default format of the one-string
		// constructor.
		Molecule molecule = new Molecule(args[0]);
		MolfileWriter molfileWriter = new MolfileWriter(molecule);
		System.out.print(molfileWriter.getMolfile());
	}


}
