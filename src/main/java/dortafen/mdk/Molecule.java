/*
 * Represents a molecule as a Connectivity whose atoms and bonds are also split into connected
 * parts, with a MolData record attached. The string and list constructors choose a parser from a
 * format constant and let it fill this object. A ParsingException is caught, and its message is
 * kept in report.prefix rather than thrown. fillParts labels every atom with a part number through
 * the atoms' variable field and builds one Connectivity per part. The copy, clone, edit and
 * removeGroup paths call fillParts so the parts list keeps up with changed atoms and bonds.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dortafen.util.Compressor;
import dortafen.util.AC;

public class Molecule extends Connectivity {

    /**
     * Holds Connectivity objects, one per connected component; it is replaced wholesale each time
     * fillParts runs.
     */
    private List parts = new ArrayList();
    MolData data = new MolData();

    public static final int SMILES = 2;
    public static final int MOLFILE = 1;
    /**
     * Shares the value 1 with MOLFILE, so passing SDFILE takes exactly the MOLFILE branches.
     */
    public static final int SDFILE = 1;
    public static final int V3000 = 3;
    public static final int INCHI = 5;
    public static final int JME = 7;
	public static final int MI = 8;
    public static final int XYZ = 9;
    public static final int SMARTS = 10;
    public static final int MOPAC_OUT = 11;
    public static final int MOLGZ64 = 12;

//----------------Usage of License--------------------------------------------

	private static AC accessChecker
		= new AC();

//----------------ctors------------------------------------------------------

    public Molecule() {
        // A Molecule always needs a Control, since fillParts and getMainPart read it without a
        // null check.
        control = new Control();
    }

    public Molecule(Control control) {
        this.control = control;
    }

    public Molecule(String input) {
        this(input, SMILES, new Control());
    }

    public Molecule(String input, int format) {
        this(input, format, new Control());
    }

    public Molecule(String input, int format, Control control) {
		// The access check runs before any input is stored or parsed.
		accessChecker.check();
        data.setOriginalLineStructure(input);
        this.control = control;
        // The requested format is recorded on the control before parsing; the MOLGZ64 branch
        // overwrites it with MOLFILE.
        control.setInputType(format);
        // SMARTS input goes through the SMILES parser below, so query mode and the SMARTS flag
        // must be set before parsing begins.
        if (format == SMARTS) {
			control.setSmarts();
			setQueryMode(true);
		}
        try {
            if (format == SMILES || format == SMARTS) {
                SmilesParser smilesParser = new SmilesParser();
                smilesParser.parse(input, this);
            }
            else if (format == JME) {
                JmeParser jmeParser = new JmeParser();
                jmeParser.parse(input, this);
            }
			else if (format == MI) {
				MiParser miParser = new MiParser();
                miParser.parseMolecule(input, this);
            }
            else if (format == INCHI) {
                InchiParser inchiParser = new InchiParser();
                inchiParser.parse(input, this);
            }
            else if (format == MOPAC_OUT) {
                MopacParser mopacParser = new MopacParser();
                mopacParser.parseFile(input, this);
            }
			else if (format == XYZ) {
				XyzParser xyzParser = new XyzParser();
				xyzParser.readFile(input, this);
			}
			else if (format == MOLGZ64) {
				// A compressed molfile has no usable line form, so it is cleared and the
				// decompressed text is kept as a list of lines split on "\n".
				data.setOriginalLineStructure(null);
				control.setInputType(MOLFILE);
				String decodedInput = Compressor.decompress(input);
				List inputList = Arrays.asList(decodedInput.split("\n"));
				data.setOriginalListStructure(inputList);
				// The parser does its work inside its constructor, so the instance is not kept.
				MolfileParser molfileParser = new MolfileParser(inputList, this, control);
			}
            else {
                // This RuntimeException matches neither catch clause below, so an unknown format
                // escapes to the caller instead of landing in report.prefix.
                throw new RuntimeException("Unknown molecule format " + format);
            }
        }
        catch (ParsingException ex) {
			report.prefix = ex.getMessage();
        }
		catch (IllegalArgumentException ex) {
			report.prefix = ex.getMessage();
        }
    }

    public Molecule(List list) {
        this(list, MOLFILE, new Control());
    }

    public Molecule(List list, int format) {
        this(list, format, new Control());
    }

    /**
     * Unlike the string constructor, this one catches only ParsingException and never calls
     * setInputType on the control.
     */
    public Molecule(List list, int format, Control control) {
		accessChecker.check();
        data.setOriginalListStructure(list);
        this.control = control;
        try {
            if (format == MOLFILE) {
                MolfileParser molfileParser = new MolfileParser(list, this, control);
            }
            else if (format == V3000) {
				V3000Parser v3000Parser = new V3000Parser(list, this, control);
            }
			else if (format == MOPAC_OUT) {
				MopacParser mopacParser = new MopacParser();
				mopacParser.parseLines(list, this);
            }
            else {
                throw new RuntimeException("Unknown molecule format " + format);
            }
        }
        catch (ParsingException ex) {
			report.prefix = ex.getMessage();
        }
    }

    public Molecule(Molecule molecule) {
        this(molecule, molecule.control);
    }

    /**
     * Copies the structure through the superclass, then cleans it and rebuilds its parts. setData
     * assigns the source's MolData object itself, so both molecules share one data record.
     */
    public Molecule(Molecule molecule, Control control) {
        super(molecule);
        MolData molData = molecule.getData();
        this.control = control;
        new ChemCleaner().clean(this, null);
        fillParts();
        setData(molData);
    }

	public Molecule(Fragment fragment) {
		super(fragment);
        control = new Control();
        fillParts();
	}

    /**
     * The fragment flag comes from the supplied control, so fillParts will mark every part as a
     * fragment.
     */
    public Molecule(Fragment fragment, Control control) {
        super(fragment);
		this.control = control;
		if (control.isFragment()) {
			setFragment(true);
        }
        fillParts();
    }

	/**
	 * Builds exactly one part from the fragment without calling fillParts, so even a disconnected
	 * fragment gives partCount() == 1. This molecule's atoms and bonds are the very lists held by
	 * that single part.
	 */
	public Molecule(Fragment fragment, boolean fragmentFlag) {
		Connectivity connectivity = new Connectivity();
		connectivity.atoms = new ArrayList(fragment.getAtoms());
		connectivity.bonds = new ArrayList(fragment.getBonds());
		connectivity.fillConnections(true);
		parts = new ArrayList();
		parts.add(connectivity);
		atoms = connectivity.atoms;
		bonds = connectivity.bonds;
		fillConnections(true);
		control = new Control();
	}

//-----------------------------------------------------------------------
// create a paired copy of this molecule (pair = copied atoms linked to the original)
//
	public Molecule getClone(Map aPairs, Map bPairs) {
		Molecule clone = new Molecule();
        clone.copyFrom(this, aPairs, bPairs);
        new ChemCleaner().clean(clone, null);
        clone.fillParts();
		return clone;
	}

//-----------------------------------------------------------------
// make a clone of this molecule with a specified set of atoms
//
	public Molecule getClone(Set atomset) {
		// Flags on every atom are cleared first, so only atoms in the given set are marked when
		// the subconnectivity is taken.
		cleanAtomFlags();
		Iterator atIter = atomset.iterator();
		while (atIter.hasNext()) {
			Atom atom = (Atom) atIter.next();
			atom.setFlag(true);
		}
		Connectivity subcon = subconnectivity(null, false);
		Molecule clone = new Molecule();
		clone.copyFrom(subcon, new HashMap(), new HashMap());
		clone.fillParts();
        new ChemCleaner().clean(clone, null);
		return clone;
	}

	/**
	 * Call after direct edits to atoms or bonds: connections are rebuilt first, because fillParts
	 * walks bonds to find the parts.
	 */
	public void endedit() {
		fillConnections(true);
		fillParts();
        new ChemCleaner().clean(this, null);
	}

    @Override
    public boolean removeGroup(Atom atom, Atom pivotAtom) {
        // Removing a group can split or shrink components, so the parts are recomputed whatever ok
        // is.
        boolean ok = super.removeGroup(atom, pivotAtom);
        fillParts();
        return ok;
	}

    public Iterator partIterator() {
        return parts.iterator();
    }

    public int partCount() {
        return parts.size();
    }

	@Override
	public String getSmiles() {

		String smiles = "";
		Iterator partIter = partIterator();
		while (partIter.hasNext()) {
            if (smiles.length() > 0) {
				smiles += ".";
            }
			Connectivity part = (Connectivity)partIter.next();
			if (isFragment()) {
				part.setFragment(true);
            }
            smiles += part.getSmiles();
        }

        return smiles;
    }

    public String getJMEString() {
        JMEWriter jMEWriter = new JMEWriter(this);
        return jMEWriter.getJMEString();
    }

	public String getMolfile() {
        MolfileWriter molfileWriter = new MolfileWriter(this);
        return molfileWriter.getMolfile();
    }

	public String getMiString() {
		return getMiString(false);
	}

	public String getMiString(boolean compressFlag) {
        MiWriter miWriter = new MiWriter(this);
        String miString = miWriter.getMiString();
		if (compressFlag) {
			miString = Compressor.compress(miString);
		}
        return miString;
	}

	/**
	 * Temporarily turns on singlepart on this molecule's control. The copy constructor reuses that
	 * same control, so its fillParts keeps only the first sorted part. The previous setting is
	 * then restored.
	 */
	public Molecule getMainPart() {
		boolean singlepart = control.singlepart();
		control.singlepart(true);
		Molecule mol = new Molecule(this);
		control.singlepart(singlepart);
		return mol;
	}

    public String getName() {
        return data.getName();
    }

    public void setName(String name) {
        data.setName(name);
    }

    public String getDataItem(String identifier) {
        return data.getItem(identifier);
    }

    public void setData(MolData molData) {
        this.data = molData;
    }

    public MolData getData() {
        return this.data;
    }

    public void clearData() {
        data = null;
    }

    public Collection getDataNames() {
        return data.getDataNames();
    }

    /**
     * The loops below treat variable 0 as unassigned, so cleanAtomVars must run first to clear
     * leftover labels.
     */
    public void fillParts() {

    	cleanAtomVars();
        int partCount = 0;
        parts = new ArrayList();
		boolean unassignedFound = false;

		// number the connected components: each unassigned atom starts a new part
		for ( ; ; ) {

			// Each outer pass picks the first still-unlabeled atom in atom order and gives it the
			// next part number; when none is left, all parts are numbered.
			unassignedFound = false;

            Iterator atIter = atomIterator();

			while (atIter.hasNext()) {
                Atom at = (Atom)atIter.next();

				if (at.variable == 0) {
					partCount++;
					at.variable = partCount;
					unassignedFound = true;
					break;
				}
			}

			if (!unassignedFound) {
				break;
            }

			// Flood fill over bonds: each pass labels any unlabeled atom bonded to a labeled one,
			// until a pass adds nothing. With chain A-B-C, A labeled and bonds listed C-B then
			// B-A, pass 1 labels B, pass 2 labels C, and pass 3 stops. Earlier parts are already
			// closed, so every new label belongs to the current part.
			while (unassignedFound) {

				unassignedFound = false;

                Iterator boIter = bondIterator();
                while (boIter.hasNext()) {
                    Bond bond = (Bond) boIter.next();
                    if (bond.atom1.variable > 0 && bond.atom2.variable == 0) {
                        bond.atom2.variable = partCount;
                        unassignedFound = true;
                    }
					else if (bond.atom2.variable > 0 && bond.atom1.variable == 0) {
                        bond.atom1.variable = partCount;
                        unassignedFound = true;
                    }
                }
            }
		}

		// Part numbers run from 1 to partCount; a molecule with no atoms gives an empty parts
		// list.
		for (int partNumber = 1; partNumber <= partCount; partNumber++) {
        	Connectivity part = new Connectivity();
            part.control = this.control;
			if (isFragment()) {
				part.setFragment(true);
			}
            Iterator atIter = atomIterator();
            while (atIter.hasNext()) {
                Atom at = (Atom)atIter.next();
                if (at.variable == partNumber) {
                    part.addAtom(at);
                }
            }
            Iterator boIter = bondIterator();
            while (boIter.hasNext()) {
				Bond bo = (Bond)boIter.next();
				// Both ends of a bond share a part number, so testing atom1 alone assigns each
				// bond to exactly one part.
				if (bo.atom1.variable == partNumber) {
					part.addBond(bo);
				}
            }

			// Each symmetry set is cut down to this part's atoms, and sets with no atom here are
			// dropped; a part with no overlap keeps its default symmetrySets.
			if (symmetrySets != null) {
				Set groups = null;
				Iterator groIter = symmetrySets.iterator();
				while (groIter.hasNext()) {
					Set group = (Set) groIter.next();
					Set gSet = new HashSet(group);
					gSet.retainAll(part.getAtoms());
					if (gSet.size() > 0) {
						if (groups == null)
							groups = new HashSet();
						groups.add(gSet);
					}
				}
				if (groups != null) {
					part.symmetrySets = groups;
				}
			}

			parts.add(part);
		}

		// Sorting uses Connectivity's natural order, so parts.get(0) is the first part in that
		// order.
		Collections.sort(parts);

        // Keeps only the first part, logs the SMILES of the discarded ones joined by ".", and
        // replaces this molecule's atoms, bonds and symmetry with the kept part's before
        // canonizing again.
        if (control.singlepart()) {
            if (partCount > 1) {
                String partString = "";
                Iterator partIter = parts.iterator();
                partIter.next();
                while (partIter.hasNext()) {
                    Connectivity part = (Connectivity)partIter.next();
                    if (partString.length() > 0) {
                        partString += ".";
                    }
                    partString += part.getSmiles();
                }
                report.addInfoItem("Removed smaller parts - " + partString);
                parts = new ArrayList(Collections.singleton(parts.get(0)));
				Connectivity mainPart = (Connectivity)parts.get(0);
				atoms = mainPart.getAtoms();
				bonds = mainPart.getBonds();
				symmetrySets = mainPart.getSymmetry();
				new Canonizer(this);
            }
        }
    }

    //****************PRINT************************
    @Override
    public void print(String title) {
        System.out.println("MOLECULE ======== " + title);
        print();
    }

    @Override
    public void print() {
		// A non-null prefix holds the message from a failed parse in a constructor.
		if (report.prefix != null) {
			System.out.println("Molecule - ERROR");
			System.out.println(report.prefix);
		}
        System.out.println("Molecule with " + parts.size() + " part(s)");
		if (isFragment())
			System.out.println("this is fragment");
        Iterator partIter = partIterator();
        while (partIter.hasNext()) {
			Connectivity part = (Connectivity)partIter.next();
            part.print();
		}
    }

}  // end Molecule
