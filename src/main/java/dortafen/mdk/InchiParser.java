package dortafen.mdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import io.github.dan2097.jnainchi.InchiAtom;
import io.github.dan2097.jnainchi.InchiBond;
import io.github.dan2097.jnainchi.InchiBondType;
import io.github.dan2097.jnainchi.InchiInput;
import io.github.dan2097.jnainchi.InchiInputFromInchiOutput;
import io.github.dan2097.jnainchi.InchiStatus;
import io.github.dan2097.jnainchi.InchiStereo;
import io.github.dan2097.jnainchi.InchiStereoParity;
import io.github.dan2097.jnainchi.InchiStereoType;
import io.github.dan2097.jnainchi.JnaInchi;

/**
 * Reads an InChI through the InChI library (jna-inchi), which rebuilds the atoms with charge,
 * isotope and hydrogen count, the bonds and the stereo parities. Where hydrogens are mobile the
 * structure is the one tautomer the library picks.
 */
final class InchiParser extends ChemParser {

	void parse(String input, Molecule molecule) throws ParsingException {
		this.molecule = molecule;
		report = molecule.report;
		control = molecule.control;
		connectivity = new Connectivity();
		connectivity.control = control;
		// Checked before the library is called.
		if (input == null || input.trim().length() == 0) throw new ParsingException("Empty InChI");
		InchiInputFromInchiOutput output = JnaInchi.getInchiInputFromInchi(input.trim());
		InchiInput inchi = output.getInchiInput();
		// Text that is no InChI at all comes back as a warning with no atoms and no message; the
		// reason for an error is often only in the last line of the log.
		if (output.getStatus() == InchiStatus.ERROR || inchi == null || inchi.getAtoms().isEmpty())
			throw new ParsingException("InChI ERROR - " + libraryMessage(output, input));
		if (output.getStatus() == InchiStatus.WARNING) report.addInfoItem("InChI WARNING - " + libraryMessage(output, input));

		Map atoms = new HashMap();
		for (Iterator ii = inchi.getAtoms().iterator(); ii.hasNext(); ) {
			InchiAtom ia = (InchiAtom) ii.next();
			if (AtomicData.getAtomicNumber(ia.getElName()) <= 0) throw new ParsingException("Not recognized atom '" + ia.getElName() + "'");
			Atom a = new Atom(AtomicData.getAtomicNumber(ia.getElName()), ia.getCharge(),
					Math.max(ia.getImplicitHydrogen(), 0) + ia.getImplicitProtium());
			if (ia.getIsotopicMass() > 0) a.setIsotopeMass(ia.getIsotopicMass());
			if (ia.getRadical() != null) a.setRadicalType(ia.getRadical().ordinal());	// NONE, SINGLET, DOUBLET, TRIPLET as 0-3
			atoms.put(ia, a);
			connectivity.addAtom(a);
			// Implicit deuterium and tritium become explicit [2H] and [3H] atoms.
			for (int i = 0; i < ia.getImplicitDeuterium() + ia.getImplicitTritium(); i++) {
				Atom h = new Atom(AtomicData.H, 0, 0);
				h.setIsotopeMass(i < ia.getImplicitDeuterium() ? 2 : 3);
				connectivity.addAtom(h);
				connectivity.addBond(new Bond(a, h, Bond.SINGLE));
			}
		}
		for (Iterator ii = inchi.getBonds().iterator(); ii.hasNext(); ) {
			InchiBond ib = (InchiBond) ii.next();
			Atom a1 = (Atom) atoms.get(ib.getStart()), a2 = (Atom) atoms.get(ib.getEnd());
			InchiBondType type = ib.getType();
			Bond b = new Bond(a1, a2, type == InchiBondType.DOUBLE ? Bond.DOUBLE : type == InchiBondType.TRIPLE ? Bond.TRIPLE : Bond.SINGLE);
			// Order 0 in the constructor would give a single bond, so it is set afterwards.
			if (type == InchiBondType.ALTERN) { b.setOrder(0); b.setAromatic(true); a1.setAromatic(true); a2.setAromatic(true); }
			else if (type != InchiBondType.SINGLE && type != InchiBondType.DOUBLE && type != InchiBondType.TRIPLE) {
				b.setOrder(0);
				report.addInfoItem("Strange bond " + type);
			}
			connectivity.addBond(b);
		}
		// Runs before the stereo step, which looks up neighbours and bonds of these atoms.
		connectivity.fillConnections(true);
		if (control.doStereo()) {
			for (Iterator ii = inchi.getStereos().iterator(); ii.hasNext(); ) {
				InchiStereo is = (InchiStereo) ii.next();
				// Parities other than odd or even carry no configuration and are skipped.
				if (is.getParity() != InchiStereoParity.ODD && is.getParity() != InchiStereoParity.EVEN) continue;
				InchiAtom[] n = is.getAtoms();
				if (is.getType() == InchiStereoType.Tetrahedral) {
					// Odd parity: the last three neighbours run anticlockwise seen from the first,
					// which is SMILES '@' (type 1). The implicit H, or the centre itself standing
					// for it, takes an empty slot.
					AtomStereo stereo = new AtomStereo();
					for (int i = 0; i < 4; i++) stereo.addAtom((Atom) atoms.get(n[i] == is.getCentralAtom() ? null : n[i]));
					stereo.setType(is.getParity() == InchiStereoParity.ODD ? 1 : -1);
					((Atom) atoms.get(is.getCentralAtom())).setStereo(stereo);
				}
				else if (is.getType() == InchiStereoType.DoubleBond) {
					// Neighbours come as X, A, B, Y for X-A=B-Y; even parity means X and Y are trans.
					Atom left = (Atom) atoms.get(n[1]), right = (Atom) atoms.get(n[2]);
					Atom[] ref = {(Atom) atoms.get(n[0]), null, (Atom) atoms.get(n[3]), null};
					// If an atom of the double bond has no third neighbour, its slot stays null.
					ref[1] = otherNeighbour(left, right, ref[0]);
					ref[3] = otherNeighbour(right, left, ref[2]);
					left.getBond(right).ezStereo = new EZStereo(left, right, ref,
							is.getParity() == InchiStereoParity.EVEN ? EZStereo.TRANS : EZStereo.CIS);
				}
				else report.addInfoItem("InChI " + is.getType() + " stereo ignored");
			}
		}
		prepareMolecule();
	}

	private static Atom otherNeighbour(Atom atom, Atom partner, Atom ref) {
		for (Iterator ai = atom.atomIterator(); ai.hasNext(); ) {
			Atom a = (Atom) ai.next();
			if (a != partner && a != ref) return a;
		}
		return null;
	}

	private static String libraryMessage(InchiInputFromInchiOutput output, String input) {
		if (output.getMessage() != null && output.getMessage().trim().length() > 0) return output.getMessage().trim();
		String log = output.getLog() == null ? "" : output.getLog().trim();
		// lastIndexOf gives -1 for a log of one line, so the whole log is used.
		if (log.length() > 0) return log.substring(log.lastIndexOf('\n') + 1).trim();
		return "not an InChI: '" + input + "'";
	}
}
