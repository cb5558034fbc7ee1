package dortafen.mdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Reads a JME string as JMEWriter writes it: the atom and bond counts, then symbol, x and y for
 * each atom, then atom1, atom2 and type for each bond, all separated by spaces. The points, with y
 * negated back, are kept as the molecule's original coordinates.
 */
final class JmeParser extends ChemParser {

	void parse(String input, Molecule molecule) throws ParsingException {
		this.molecule = molecule;
		report = molecule.report;
		control = molecule.control;
		connectivity = new Connectivity();
		connectivity.control = control;
		if (input == null || input.trim().length() == 0) throw new ParsingException("Empty JME");
		Map coordinates = new HashMap();
		StringTokenizer st = new StringTokenizer(input);
		try {
			int n = Integer.parseInt(st.nextToken());
			int m = Integer.parseInt(st.nextToken());
			// Each atom and each bond takes exactly three tokens, so 2 atoms and 1 bond must be
			// followed by 9 tokens; any surplus or shortage is rejected before anything is read.
			if (n < 0 || m < 0 || st.countTokens() != 3 * (n + m))
				throw new ParsingException("JME ERROR - " + n + " atoms and " + m + " bonds do not fit the "
						+ st.countTokens() + " items that follow");
			// JME atom numbers start at 1, so slot 0 stays empty.
			Atom[] atoms = new Atom[n + 1];
			for (int i = 1; i <= n; i++) {
				atoms[i] = parseAtom(st.nextToken());
				double x = Double.parseDouble(st.nextToken());
				double y = -Double.parseDouble(st.nextToken());
				coordinates.put(atoms[i], new Point2(x, y));
				connectivity.addAtom(atoms[i]);
			}
			for (int i = 1; i <= m; i++) {
				String s1 = st.nextToken(), s2 = st.nextToken();
				// Atom number 0 finds the empty slot and is reported as a bad bond; a number above
				// n or below 0 throws an index error, which the catch below reports.
				Atom a1 = atoms[Integer.parseInt(s1)], a2 = atoms[Integer.parseInt(s2)];
				if (a1 == null || a2 == null || a1 == a2) throw new ParsingException("JME ERROR - bad bond " + s1 + " " + s2);
				int type = Integer.parseInt(st.nextToken());
				Bond b;
				// Type 4 is aromatic, -1 and -2 are single bonds wedged up or down from the first
				// atom; other types are reported and get order 0.
				if (type >= 1 && type <= 3) b = new Bond(a1, a2, type);
				else {
					// Order 0 in the constructor would give a single bond, so it is set afterwards.
					b = new Bond(a1, a2, Bond.SINGLE);
					if (type == -1) b.markUp();
					else if (type == -2) b.markDown();
					else {
						b.setOrder(0);
						if (type == 4) { b.setAromatic(true); a1.setAromatic(true); a2.setAromatic(true); }
						else report.addInfoItem("Strange bond " + type);
					}
				}
				connectivity.addBond(b);
			}
		} catch (RuntimeException e) {
			// Number format, index and missing-token errors from the atom and bond loops,
			// including those thrown in parseAtom, all end here as one JME error.
			throw new ParsingException("JME ERROR - cannot read '" + input + "'");
		}
		// Connections are filled before implicit hydrogens are assigned, and aromatic atoms get
		// their SMILES hydrogens only after that.
		connectivity.fillConnections(true);
		Valence.assignImplicitHydrogens(connectivity);
		for (Iterator ai = connectivity.atomIterator(); ai.hasNext(); ) {
			Atom a;
			if ((a = (Atom) ai.next()).isAromatic()) Valence.addImplicitSmilesHydrogens(a, control, report);
		}
		if (control.doStereo()) {
			Set badStereoAtoms = new HashSet();
			for (Iterator ai = connectivity.atomIterator(); ai.hasNext(); ) {
				Atom a = (Atom) ai.next();
				// Bad atoms are only collected here and cleared afterwards, so every atom is
				// judged on the wedges as they were read.
				if (!Stereo.assignAtomStereo(a, coordinates, report)) badStereoAtoms.add(a);
			}
			if (control.cleanBadStereoAtoms())
				for (Iterator ai = badStereoAtoms.iterator(); ai.hasNext(); ) Stereo.clearUpDown((Atom) ai.next());
		}
		// The cleaner reads E/Z from these coordinates. molecule.data already holds the JME line.
		molecule.data.setOriginalCoordinates(coordinates);
		prepareMolecule();
		// Only bonds with a nonzero up/down flag are kept, and they are read after
		// prepareMolecule.
		Map upDown = new HashMap();
		for (Iterator bi = molecule.bondIterator(); bi.hasNext(); ) {
			Bond b;
			if ((b = (Bond) bi.next()).getUpDown() != 0) upDown.put(b, new Integer(b.getUpDown()));
		}
		molecule.data.setOriginalUpDown(upDown);
	}

	/**
	 * Reads a symbol with an optional charge suffix ("N+", "O-", "Fe+2") and an optional ":n" map
	 * number, as LayoutEngine.testJME writes it.
	 */
	private Atom parseAtom(String s) throws ParsingException {
		// The ":n" map number is dropped; a colon at position 0 leaves the string whole.
		String symbol = s.indexOf(':') > 0 ? s.substring(0, s.indexOf(':')) : s;
		int charge = 0;
		// The exact symbol is tried first, since pseudo-atom symbols such as Nal+ end in a sign.
		if (AtomicData.getAtomicNumber(symbol) <= 0 && !isRSymbol(symbol)) {
			// Whichever sign is present wins, since the absent one gives -1: "Fe+2" gives p 2 and
			// charge +2, "O-" gives charge -1. A sign at position 0 is not taken as a charge.
			int p = Math.max(symbol.indexOf('+'), symbol.indexOf('-'));
			if (p > 0) {
				String digits = symbol.substring(p + 1);
				// A suffix that is not a number, as in "N++", throws here and is reported by parse
				// as a JME error.
				charge = digits.length() == 0 ? 1 : Integer.parseInt(digits);
				if (symbol.charAt(p) == '-') charge = -charge;
				symbol = symbol.substring(0, p);
			}
		}
		if (isRSymbol(symbol) || symbol.equals("*")) {
			// With R atoms not allowed, only the report prefix is set and parsing goes on.
			if (!control.allowRAtoms()) report.prefix = "ERROR - R and * atoms not allowed (use -allowr)";
			else report.addInfoItem("molecule contains general atom *");
		}
		else if (AtomicData.getAtomicNumber(symbol) <= 0)
			throw new ParsingException("Not recognized atom '" + s + "'");
		Atom atom = new Atom(symbol);
		atom.setFormalCharge(charge);
		return atom;
	}

	private static boolean isRSymbol(String s) {
		// Only "R" and "R1" to "R9" match; "R0" and "R10" do not.
		return s.equals("R") || (s.length() == 2 && s.charAt(0) == 'R' && s.charAt(1) > '0' && s.charAt(1) <= '9');
	}
}
