/*
 * Builds the atoms and bonds of a Molecule from a SMILES or SMARTS string in one left-to-right
 * scan over a char array, using a cursor that starts at -1 so the first nextChar reads index 0.
 * parse checks the input, buildConnectivity hands each character to the atom, bond-symbol,
 * ring-closure and branch handlers, and parse then sets implicit hydrogens and calls
 * prepareMolecule. The handlers share pending state: currentAtom is the source of the next bond,
 * and bondOrder, stereoMark and pendingQuery are used by the next atom or ring closure and then
 * reset. Slash-marked bonds are collected in stereoBonds and turned into EZ stereo only after
 * every bond exists. In SMARTS mode, bracket contents become a list of AtomTerm objects and
 * operator strings, which combineQuery folds into one query term.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * parses SMILES/SMARTS notation into MDK classes
 */
final class SmilesParser extends ChemParser {

	/**
	 * The next parsed atom is bonded to this one. It is null at the start and after '.', so the
	 * first atom of each part gets no incoming bond.
	 */
	private Atom currentAtom = null;	// last parsed atom in current branch
	/**
	 * ')' returns here when the atom saved by '(' was null, that is, when '(' came before any atom
	 * of the part.
	 */
	private Atom firstAtom = null;		// first atom in current part
	/**
	 * Used as a stack: '(' pushes currentAtom and ')' pops it. Entries may be null.
	 */
	private List branchStack = new ArrayList();		// stored current atoms when
										// parser encounters a left bracket
	private Map ringClosures = new HashMap();	// store info about ring closures
	/**
	 * Maps each Bond written with '/' or '\' to its SlashBond. Only applyStereo reads it.
	 */
	private Map stereoBonds = new HashMap(); // bonds with / or \ marks

	/**
	 * Order from an explicit bond symbol that is waiting for the next atom. 0 means no symbol was
	 * written.
	 */
	private int bondOrder = 0;
	/**
	 * +1 for '/' and -1 for '\' (upBondValue and downBondValue), or 0 when there is no slash.
	 */
	private int stereoMark = 0;
	private int upBondValue = 1;
	private int downBondValue = -1;
	/**
	 * SMARTS bond expression used by the next bond that is created.
	 */
	private BondQuery pendingQuery = null;
	char[] smilesChars;	// chars of processed SMILES
	/**
	 * Index of the char being processed, or -1 before the first read.
	 */
	int position;		// position of current char

	private static boolean warnedOnce = false;

	/**
	 * Parses SMILES/SMARTS string into a Molecular Graph. When this method finishes successfully
	 * the graph is filled.
	 * @param smiles String with SMILES/SMARTS characters
	 * @param molecule Molecule instance to be filled
	 * @throws ParsingException If the SMILES/SMARTS is not correct an exception is thrown describing
	 * the error
	 */
	final void parse(String smiles, Molecule molecule) throws ParsingException {
		// Stores molecule, report and control in inherited fields, which every later step reads.
		this.molecule = molecule;
		report  = molecule.report;
		control = molecule.control;
		// Cleaning is switched off for SMARTS before any atom is read.
		if (control.isSmarts()) control.doCleaning(false);

		if (smiles == null) throw new ParsingException("No SMILES");
		// trim removes only leading and trailing whitespace, so an inner space still reaches the
		// check two lines below and is rejected.
		smiles = smiles.trim();	// remove whitechars
		if (smiles.length() <= 0) throw new ParsingException("Empty SMILES");
		if (smiles.indexOf(' ') >= 0) throw new ParsingException("Space not allowed in SMILES");

		smilesChars = smiles.toCharArray();
		position = -1;		// position of current char
		// buildConnectivity also assigns the connectivity field itself before it returns.
		connectivity = buildConnectivity();	// throws ParsingException
		connectivity.setStereoFlag(control.isSmarts());
		connectivity.setFragment(control.isFragment());

		// each bond is single bond if not different specified
		if (control.isFragment()) {
			// In fragment mode, bonds left at order 0 (no symbol written) become single bonds.
			Iterator iterator = connectivity.bondIterator(); Bond bond;
			while (iterator.hasNext()) {
				bond = (Bond)iterator.next();
				if (bond.order() == 0) bond.setOrder(Bond.SINGLE);
			}
		}
		// add implicit hydrogens, if not explicitly defined
		Iterator iterator = connectivity.atomIterator(); Atom atom;
		// Non-hydrogen atoms in non-fragment mode get their implicit hydrogens from Valence.
		// Hydrogens, and every atom in fragment mode, only have an unset count of -1 replaced by
		// 0.
		while (iterator.hasNext()) {
			atom = (Atom)iterator.next();
			if (!atom.isHydrogen() && !control.isFragment())
				Valence.addImplicitSmilesHydrogens(atom, control, report);
			else if (atom.getImplicitHydrogenCount() == -1)
				atom.setImplicitHydrogenCount(0);
		}

		// Runs only after every atom has a hydrogen count.
		prepareMolecule();
	}


	private Connectivity buildConnectivity() throws ParsingException {
		connectivity = new Connectivity();
		connectivity.control = control;

		// A RuntimeException raised anywhere in the scan, such as reading past the end of the
		// array, is printed and rethrown as a generic ParsingException.
		try { 	// catch everything
			char curCh;
			while (hasNextChar()) {
				curCh = nextChar();

				// Letters and '*' start an unbracketed atom. A bare digit is a ring closure
				// number.
				if (Character.isLetter(curCh) || curCh == '*') {
					parseAtom(false);
					continue;
				}
				if (Character.isDigit(curCh)) {	// number
					parseRingBond();
					continue;
				}
				switch (curCh) {
					case '%':
						parseRingBond();
						break;
					case ']':
						throw new ParsingException("SMILES ERROR - The ] bracket has no left counterpart");
					case '/':
					case '\\':
					case '-':
					case '=':
					case '#':
					case ':':
						parseBondSymbol(curCh);
						break;
					case '~':
					case '!':
					case '@':
						if (!control.isSmarts()) {
							throw new ParsingException("SMILES ERROR '" + curCh + "' bond allowed only in SMARTS");
						}
						parseBondSymbol(curCh);
						break;
					// The branch starts from the saved atom. For CC(O)N, ')' after O restores the
					// second C, so N bonds to it.
					case '(': // save current atom
						branchStack.add(currentAtom);
						break;
					case ')': // branch ended; return to saved atom
						if (branchStack.size() == 0) {
							throw new ParsingException(report.prefix = "SMILES ERROR - Right bracket ) without (");
						}
						currentAtom = (Atom)branchStack.remove(branchStack.size() - 1);
						if (currentAtom == null) currentAtom = firstAtom;
						break;
					// Clearing every pending value here makes the next atom start an unconnected
					// part.
					case '.':	// Disconnected part
						bondOrder = 0;
						pendingQuery = null;
						stereoMark = 0;
						currentAtom = null;
						firstAtom = null;
						break;
					case '[':
						parseAtom(true); // is bracketed = true
						break;
					case '>':
						throw new ParsingException("SMILES ERROR - > is allowed only in reactions");
					default:
						throw new ParsingException("Strange character in SMILES - '" + curCh + "'");
				}
			}	// end of main while cycle
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new ParsingException("Cannot process SMILES");
		}

		// Unclosed '(' or ring numbers only set report.prefix. The graph is still returned.
		if (branchStack.size() > 0) {	// this is an error, but try to continue
			report.prefix = "SMILES ERROR - Not all ( are closed";
		}
		if (ringClosures.size() > 0)
			report.prefix = "SMILES ERROR - Not all rings are closed";
		// Stereo is resolved only after all bonds exist, because applyStereo inspects the
		// neighbours of each double bond and each stereo atom.
		connectivity.fillConnections(true);
		if (control.doStereo()) applyStereo();
		else clearStereo();

		return connectivity;
	}

	/**
	 * Reads one ring number: a single digit, or '%' followed by exactly two digits. So "%12" is
	 * ring 12, while "12" opens or closes rings 1 and 2. The first occurrence of a number opens
	 * the ring and the second closes it. Pending bond state is cleared afterwards because it
	 * belonged to this ring bond. For C=1CCCC1, the '=' is stored with the opening and becomes the
	 * order at the closing.
	 */
	private void parseRingBond() throws ParsingException {
		char curCh = currentChar();
		int ringNumber;
		if (curCh == '%') {
			if (!hasNextChar()) throw new ParsingException("SMILES ERROR - Number after % missing");
			curCh = nextChar();
			ringNumber = 10 * digitValue(curCh);
			if (!hasNextChar()) throw new ParsingException("SMILES ERROR - Second number after % missing");
			curCh = nextChar();
			ringNumber += digitValue(curCh);
		}
		else ringNumber = digitValue(curCh);

		Integer key = Integer.valueOf(ringNumber);
		AtomNode info;
		if ((info = (AtomNode)ringClosures.get(key)) == null) {	// no info stored
			info = createRingClosure();
			ringClosures.put(key,info);
		}
		else {	// ring found, connect
			closeRing(info);
			ringClosures.remove(key);
		}
		bondOrder = 0;
		pendingQuery = null;
		stereoMark = 0;
	}

	/**
	 * Stores the current atom, bond order and stereo mark of an opened ring closure.
	 */
	private AtomNode createRingClosure() throws ParsingException {
		// A ring digit must follow an atom.
		if (currentAtom == null) throw new ParsingException("Error in SMILES");
		AtomNode node = new AtomNode(this, currentAtom, bondOrder);
		// The slash sign of the opening end is carried in node.visits.
		if (stereoMark != 0) node.visits = stereoMark;
		// For a chiral opening atom, a null neighbour is appended where the ring bond was written,
		// and its index is saved in node.parent. closeRing later fills it with the partner, so the
		// neighbour order follows the written order.
		if (currentAtom.isStereo()) {
			currentAtom.getStereo().addAtom(null);	// placeholder for the ring closure partner
			node.parent = currentAtom.getStereo().getBondCount() - 1;
		}
		return node;
	}

	/**
	 * Closes a ring opened earlier, connecting the current atom with the stored one.
	 */
	private void closeRing(AtomNode info) throws ParsingException {
		Atom atom = info.atom;
		int atomOrder = info.index;
		int order;
		// Orders must agree, or one side may be 0 and the other side is used. An opening '=' with
		// a plain closing gives a double bond, while '=' against '#' throws.
		if (atomOrder == bondOrder) order = bondOrder;
		else if (atomOrder == 0) order = bondOrder;
		else if (bondOrder == 0) order = atomOrder;
		else throw new ParsingException("SMILES ERROR - Ring closure bond type mismatch");
		// A slash on one end together with a non-single order on the other end is rejected.
		if ((info.visits != 0 && bondOrder != 1 && bondOrder != 0) ||
				(stereoMark != 0 && atomOrder != 1 && atomOrder != 0))
			throw new ParsingException("SMILES ERROR - Ring closure stereo-multiple bond type mismatch");

		Bond bond = new Bond(currentAtom, atom, order);
		if (control.isSmarts()) {
			bond = new QueryBond(bond, pendingQuery);
			pendingQuery = null;
		}
		// Rejects a ring bond between atoms that are already bonded, for example C1C1, where the
		// chain bond already joins the two atoms.
		if (connectivity.areBonded(currentAtom, atom))
			throw new ParsingException("SMILES ERROR - Bond multiply defined");
		connectivity.addBond(bond);	// add bond and insert into atom vectors

		if (stereoMark != 0) stereoBonds.put(bond, new SlashBond(this, bond, stereoMark));
		else if (info.visits != 0) {
			// The stored slash came from the opening end, which is the bond's second atom, so
			// its sign is negated.
			stereoBonds.put(bond, new SlashBond(this, bond, -info.visits));
		}
		// Fills the placeholder that createRingClosure reserved on the opening atom.
		if (atom.isStereo()) {
			atom.getStereo().setAtom(currentAtom, info.parent);
		}
		// The closing atom gets its partner at the end of its neighbour list, matching the reading
		// order.
		if (currentAtom.isStereo())
				currentAtom.getStereo().addAtom(atom);
	}

	/**
	 * Only one bond symbol may precede an atom, so C=-C throws. '~', '!' and '@' leave the order
	 * at 0.
	 */
	private void parseBondSymbol(char bondSymb) throws ParsingException {
		if (bondOrder != 0)
			throw new ParsingException("SMILES ERROR - bond multiply defined!");
		switch (bondSymb) {
			case '=': bondOrder = Bond.DOUBLE; break;
			case '#': bondOrder = Bond.TRIPLE; break;
			case '$': bondOrder = Bond.QUADRUPLE; break;
			case ':': bondOrder = Bond.AROMATIC; break;
			case '\\': bondOrder = 0; stereoMark = downBondValue; break;
			case '/': bondOrder = 0; stereoMark = upBondValue; break;
			case '-': bondOrder = Bond.SINGLE; break;
		}
		// In SMILES the bond is the single symbol.
		if (!control.isSmarts()) return;

		// collect the whole bond expression up to the next atom
		String bs = bondSymb + "";
		char curCh;
		// In SMARTS, chars are gathered up to the next atom start, and the cursor steps back so
		// the main loop reads that char again. For C=,#N the expression is "=,#".
		while (hasNextChar()) {
			curCh = nextChar();
			if (Character.isLetter(curCh) || Character.isDigit(curCh) ||
					curCh == '%' || curCh == '*' || curCh == '[') { stepBack(); break; }
			bs += curCh;
		}
		pendingQuery = new BondQuery(bs, 0);
	}

	/**
	 * Parses an atom (bracketed or not) and bonds it to the current atom.
	 * @param isBracketed true, if the atom is inside []
	 */
	private void parseAtom(boolean isBracketed) throws ParsingException {
		currentChar();
		Atom atom;
		if (isBracketed) {
			atom = parseBracketAtom();
		} else {
			Object obj = parseAtomSymbol(false);
			if (obj instanceof Atom) {
				atom = (Atom)obj;
				// In SMARTS even a plain element is wrapped in an AtomQuery.
				if (control.isSmarts()) atom.attachment = new AtomQuery(atom);
			} else {
				// A non-Atom result is an AtomTerm, or null for an unknown SMARTS symbol.
				if (!control.isSmarts())
					throw new ParsingException("SMILES ERROR - Unexpected query atom " + obj);
				atom = new Atom(AtomicData.QUERY_ATOM);
				atom.attachment = new AtomQuery((AtomTerm)obj);
			}
		}
		if (firstAtom == null) firstAtom = atom;
		// startAtom is inherited and set only once, to the first atom of the whole string.
		if (startAtom == null) startAtom = atom;
		connectivity.addAtom(atom);
		if (currentAtom != null) {
			// bondOrder may be 0 here when no bond symbol was written.
			Bond bond = new Bond(currentAtom, atom, bondOrder);
			if (control.isSmarts()) {
				bond = new QueryBond(bond, pendingQuery);
				pendingQuery = null;
			}
			if (stereoMark != 0) stereoBonds.put(bond, new SlashBond(this, bond, stereoMark));
			connectivity.addBond(bond);
			// The new atom is appended as the next neighbour of a chiral previous atom.
			if (currentAtom.isStereo()) currentAtom.getStereo().addAtom(atom);
		}
		// Pending bond state is consumed by this atom. pendingQuery is reset only in the SMARTS
		// branch above.
		bondOrder = 0;
		stereoMark = 0;
		currentAtom = atom;
	}

	/**
	 * Parses the atom symbol at the current position.
	 * @param isBracketed true, if read inside brackets
	 * @return parsed Atom, or AtomTerm for SMARTS primitives (null for an unknown SMARTS symbol)
	 */
	private Object parseAtomSymbol(boolean isBracketed) throws ParsingException {
		// Reads a one- or two-letter symbol. A second lowercase letter is taken only inside
		// brackets, except for Br and Cl, which are read anywhere. Lowercase c, n, o, p and s mark
		// the atom aromatic. SMARTS primitives return an AtomTerm instead of an Atom. The cursor
		// is left on the last char of the symbol or number, and the caller advances past it.
		Atom atom = new Atom();
		char curCh = currentChar();
		// peekChar returns ' ' at the end of input, which makes lowerCase false.
		char nextCh = peekChar();	// if exists
		boolean lowerCase = nextCh >= 'a' && nextCh <= 'z';
		String symbol;
		atom.setAromatic(false);

		switch(curCh) {
			case '*':
				symbol = "*";
				if (control.isSmarts()) return new AtomTerm(18, true);
				break;
			case 'A':
				symbol = "A";
				// The second letter gives an element such as [Al]. Otherwise 'A' is a SMARTS
				// primitive, a pharmacophore symbol, or an error.
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }	// read next char also
				else if (control.isSmarts()) return new AtomTerm(1, false);
				else if (control.isPharmacophore()) symbol = "A";
				else throw new ParsingException("Character 'A' not allowed in SMILES");
				break;
			case 'B':
				symbol = "B";
				// Br is read even outside brackets.
				if (nextCh=='r') { symbol = "Br"; nextChar(); }
				else if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			case 'C':
				symbol = "C";
				if (nextCh=='l') { symbol = "Cl"; nextChar(); }
				else if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			case 'c':
				symbol = "C";
				atom.setAromatic(true);
				break;
			case 'D':
				symbol = "D";
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				else if (control.isSmarts()) {
					// SMARTS 'D' needs a number. For D3, readOptionalNumber returns 3, and
					// stepBack leaves the cursor on the '3'.
					int number = readOptionalNumber();
					if (number >= 0) stepBack();
					if (number >= 0) return new AtomTerm(7, number);
					throw new ParsingException("Error in SMARTS '" + curCh + "' tag");
				} else if (control.isPharmacophore()) symbol = "D";
				else throw new ParsingException("Character 'D' not allowed in SMILES");
				break;
			case 'F':
				symbol = "F";
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			case 'H':
				symbol = "H";
				// A bare H is allowed only inside brackets. Hydrogen counts such as [CH3] are
				// handled in parseBracketAtom before this method is reached.
				if (!isBracketed) throw new ParsingException("SMILES ERROR - Hydrogen outside []");
				else if (lowerCase) { symbol += nextCh; nextChar(); }
				break;
			case 'I':
				symbol = "I";
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			case 'J':
				// J is replaced by iodine only when cleaning is enabled.
				if (control.isCleaningEnabled()) {
					symbol = "I";
					report.addInfoItem("Atom 'J' changed into 'I'");
					break;
				}
				throw new ParsingException("SMILES ERROR - Not recognized atom 'J'");
			case 'L':
				symbol = "L";
				// A lone uppercase L in pharmacophore mode keeps the symbol "L".
				if (control.isPharmacophore() && !lowerCase) ;
				else if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			case 'N':
				symbol = "N";
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			case 'n':
				symbol = "N";
				atom.setAromatic(true);
				break;
			case 'O':
				symbol = "O";
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			case 'o':
				symbol = "O";
				atom.setAromatic(true);
				break;
			case 'P':
				symbol = "P";
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			case 'p':
				symbol = "P";
				atom.setAromatic(true);
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			case 'R':
				symbol = "R";
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				else if (control.isSmarts() && !isBracketedRing()) {
					int rNumber = readOptionalNumber();
					if (rNumber >= 0) { stepBack(); return new AtomTerm(5, rNumber); }
					return new AtomTerm(2, true);
				}
				else {
					atom.rGroup = 0;
					if (Character.isDigit(nextCh)) {
						atom.rGroup = nextCh - '0';
						nextChar();
					}
					symbol = "*";
				}
				break;
			case 'r':
				if (!control.isSmarts()) throw new ParsingException("r not allowed in SMILES");
				int rNumber = readOptionalNumber();
				if (rNumber >= 0) stepBack();
				if (rNumber >= 0) return new AtomTerm(6, rNumber);
				return new AtomTerm(2, true);
			case 'S':
				symbol = "S";
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			case 's':
				symbol = "S";
				atom.setAromatic(true);
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			case 'v':
				if (!control.isSmarts()) throw new ParsingException("v not allowed in SMILES");
				int vNumber = readOptionalNumber();
				if (vNumber >= 0) stepBack();
				if (vNumber >= 0) return new AtomTerm(10, vNumber);
				throw new ParsingException("Error in SMARTS '" + curCh + "' tag");
			case 'h':
				if (!control.isSmarts()) throw new ParsingException("h not allowed in SMILES");
				int vhs = readOptionalNumber();
				// Without a number, 'h' counts as 1 and the cursor stays on the 'h'.
				if (vhs >= 0) stepBack();
				else vhs = 1;
				return new AtomTerm(12, vhs);
			case 'a':
				if (!control.isSmarts()) throw new ParsingException("a not allowed in SMILES");
				return new AtomTerm(1, true);
			case 'X':
				symbol = "X";
				// The second letter gives an element symbol. Otherwise X is a SMARTS primitive and
				// must be followed by a number.
				if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				else {
					if (!control.isSmarts()) throw new ParsingException("SMARTS character 'X' not allowed in SMILES");
					int xNumber = readOptionalNumber();
					if (xNumber >= 0) stepBack();
					if (xNumber < 0) throw new ParsingException("Error in SMARTS '" + curCh + "' tag");
					return new AtomTerm(8, xNumber);
				}
				break;
			case 'Z':	// Pharmacophore
				symbol = "Z";
				if (control.isPharmacophore() && !lowerCase) ;
				else if (lowerCase && isBracketed) { symbol += nextCh; nextChar(); }
				break;
			default:
				// Other symbols are accepted only inside brackets. A lowercase first letter marks
				// aromaticity, so [se] gives Se, aromatic.
				if (!isBracketed)
					throw new ParsingException("SMILES ERROR unrecognised atom " + curCh);
				if (curCh >= 'a' && curCh <= 'z') atom.setAromatic(true);
				symbol = String.valueOf(curCh).toUpperCase();
				// parse up to two characters : Symbol, upper case followed by lower
			  	if (lowerCase) { symbol += nextCh; nextChar(); }
		}	// end of atom switch

		if (atom.getAtomicNumber() != AtomicData.QUERY_ATOM)	// not a query atom
			atom.setAtomicNumber(AtomicData.getAtomicNumber(symbol));

		int protons = atom.getAtomicNumber();
		// Symbols with no known element are handled here: D becomes 2H and T becomes 3H when
		// cleaning, * becomes STAR, pharmacophore letters get their codes, and an unknown SMARTS
		// symbol returns null. Other unknown symbols only set report.prefix, and the atom is still
		// returned.
		if (protons <= 0 || protons == AtomicData.STAR) {
			if (symbol.equals("D") && !control.isPharmacophore()) {
				if (control.isCleaningEnabled()) {
					atom.setAtomicNumber(AtomicData.H);	// Hydrogen
					atom.setIsotopeMass(2);
					report.addInfoItem("Atom 'D' changed into 2H");
				} else throw new ParsingException("SMILES ERROR - Not recognized atom '" + symbol + "'");
			} else if (symbol.equals("T")) {
				if (control.isCleaningEnabled()) {
					atom.setAtomicNumber(AtomicData.H);	// Hydrogen
					atom.setIsotopeMass(3);
					report.addInfoItem("Atom 'T' changed into 3H");
				}
				else report.prefix = "SMILES ERROR - Not recognized atom '" + symbol + "'";
			} else if (symbol.equals("*")) {
				if (!control.allowRAtoms())
					report.prefix = "SMILES ERROR - R and * atoms not allowed (use -allowr)";
				else report.addInfoItem("molecule contains general atom *");
				atom.setAtomicNumber(AtomicData.STAR);
			} else if (symbol.equals("A") && control.isPharmacophore()) atom.setAtomicNumber(AtomicData.ACCEPTOR);
			else if (symbol.equals("D") && control.isPharmacophore()) atom.setAtomicNumber(AtomicData.DONOR);
			else if (symbol.equals("Z") && control.isPharmacophore()) atom.setAtomicNumber(AtomicData.POLAR);
			else if (symbol.equals("L") && control.isPharmacophore()) atom.setAtomicNumber(AtomicData.HALOGENE);
			else if (control.isSmarts()) return null;
			else report.prefix = "SMILES ERROR - Not recognized atom '" + symbol + "'";
		} // end of unknown atom

		return atom;
	}

	/**
	 * SMARTS recursive tag ($)
	 * @return A string representation of the SMARTS tag
	 * @throws ParsingException 
	 */
	private String readRecursiveSmarts() throws ParsingException {
		// Called with the cursor on '$'. Nested parentheses are counted, and the text between the
		// outer pair is returned with the cursor on the matching ')'. $(C(=O)O) yields "C(=O)O".
		nextChar();		// skip the opening (
		String rec = "";
		char c;
		int open = 1;
		while (hasNextChar()) {
			c = nextChar();
			if (c == ')') {
				open--;
				if (open == 0) break;
			}
			else if (c == '(') open++;
			rec += c;
		}
		if (open != 0) throw new ParsingException("Syntax error in recursive SMARTS");
		return rec;
	}

	/**
	 * Reads stuff within '[' and ']' brace. Stuff can include isotope, symbol,
	 * hydrogen count, charge, chirality, atom number and SMARTS primitives.
	 * @return Atom with all read information about the atom
	 * @throws ParsingException if the bracket atom is not correct
	 */
	final Atom parseBracketAtom() throws ParsingException {
		// Entered with the cursor on '['. Each loop pass handles one token and leaves the cursor
		// on the next unread char, until ']'. In SMILES the tokens set fields of one Atom. In
		// SMARTS they build termAtom, a list of AtomTerms and operator strings.
		Atom atom = new Atom();
		List termAtom = null;
		if (control.isSmarts()) termAtom = new ArrayList();
		int i = position;	// start of the bracket atom, for error messages
		nextChar();

		boolean symbolParsed = false;
		int isotope = 0;
		char curCh;
		char nextCh;
		boolean neg;
		while (hasNextChar() && (curCh = currentChar()) != ']') {
			nextCh = peekChar();
			neg = true;
			// neg starts true and each '!' flips it. It is stored as the term's positive flag, so
			// "!!" cancels out.
			while (curCh == '!') {
				if (!control.isSmarts()) throw new ParsingException("! not allowed in SMILES");
				neg = !neg;
				curCh = nextChar();
				if (curCh == ']' && !neg) throw new ParsingException("SMARTS ERROR - ! at bad position");
			}
			// Operators are stored as the strings "OR", "AND" and "&" for combineQuery.
			if (curCh == ',') {	// OR in SMARTS
				if (!control.isSmarts()) throw new ParsingException(", not allowed in SMILES");
				termAtom.add("OR");	// separator
				nextChar();
			}
			else if (curCh == ';') {	// AND in SMARTS
				if (!control.isSmarts()) throw new ParsingException("; not allowed in SMILES");
				termAtom.add("AND");	// separator
				nextChar();
			}
			else if (curCh == '&') {	// high AND in SMARTS
				if (!control.isSmarts()) throw new ParsingException("& not allowed in SMILES");
				termAtom.add("&");	// separator
				nextChar();
			}
			else if (Character.isDigit(curCh)) {	// isotope
				// readNumber leaves the cursor on the char after the digits. In SMILES the isotope
				// waits until the symbol is read, and an isotope after the symbol throws.
				isotope = readNumber();
				if (control.isSmarts()) termAtom.add(new AtomTerm(14, isotope, neg));
				else if (symbolParsed)
					throw new ParsingException("SMILES ERROR - Strange isotope in " + extractSmiles(i));
			}
			else if (curCh == 'H' && (nextCh < 'a' || nextCh > 'z')) {	// hydrogen count or hydrogen atom
				int hcount = readOptionalNumber();
				if (hcount < 0) {
					hcount = 1;
					nextChar();
				}
				if (control.isSmarts()) {
					if (!symbolParsed) {
						AtomTerm term = new AtomTerm(18, 1, true);
						term.positive = neg;
						termAtom.add(term);
						System.err.println("WARNING = use hydrogens in SMARTS with parent atoms - not O[H], but [OH] !!!");
					}
					else termAtom.add(new AtomTerm(11, hcount, neg));
				}
				else {
					if (symbolParsed) atom.setImplicitHydrogenCount(hcount);
					else {
						atom.setAtomicNumber(AtomicData.H);	// hydrogen
						if (isotope > 0) { atom.setIsotopeMass(isotope); isotope = 0; }
					}
				}
				// For [C@H], the implicit hydrogen takes a null neighbour slot right after the
				// parent atom, keeping its place in the neighbour order.
				if (!control.isSmarts() && atom.isStereo() && hcount == 1) {
					atom.getStereo().addAtom(null);
				}
			}
			// special atom type symbols
			else if (matchAtomName("Cal1", curCh, nextCh, atom, 130));
			else if (matchAtomName("Cal2", curCh, nextCh, atom, 131));
			else if (matchAtomName("Cal3", curCh, nextCh, atom, 132));
			else if (matchAtomName("Cal4", curCh, nextCh, atom, 133));
			else if (matchAtomName("Cal", curCh, nextCh, atom, AtomicData.Cal));
			else if (matchAtomName("Car", curCh, nextCh, atom, AtomicData.Car));
			else if (matchAtomName("Nal1", curCh, nextCh, atom, 135));
			else if (matchAtomName("Nal2", curCh, nextCh, atom, 136));
			else if (matchAtomName("Nal3", curCh, nextCh, atom, 137));
			else if (matchAtomName("Nal+", curCh, nextCh, atom, 138));
			else if (matchAtomName("Nar2", curCh, nextCh, atom, 139));
			else if (matchAtomName("Nar3", curCh, nextCh, atom, 140));
			else if (matchAtomName("Nar+", curCh, nextCh, atom, 141));
			else if (matchAtomName("O1", curCh, nextCh, atom, 142));
			else if (matchAtomName("O2", curCh, nextCh, atom, 143));
			else if (matchAtomName("Oar", curCh, nextCh, atom, AtomicData.Oar));
			else if (matchAtomName("S1", curCh, nextCh, atom, 145));
			else if (matchAtomName("S2", curCh, nextCh, atom, 146));
			else if (matchAtomName("S3", curCh, nextCh, atom, 147));
			else if (matchAtomName("S4", curCh, nextCh, atom, 148));
			else if (matchAtomName("Sar", curCh, nextCh, atom, AtomicData.Sar));
			else if (matchAtomName("Xx", curCh, nextCh, atom, AtomicData.Xx));
			else if (matchAtomName("Px", curCh, nextCh, atom, 151));
			else if (matchAtomName("Nar", curCh, nextCh, atom, AtomicData.Nar));
			else if (matchAtomName("Crg", curCh, nextCh, atom, AtomicData.Crg));
			else if (Character.isLetter(curCh) || curCh == '*') {	// element symbol
				// In SMILES the parsed Atom replaces the one being built, and only the isotope
				// read earlier is carried over. parseAtomSymbol stops on the symbol's last char,
				// so nextChar moves past it.
				Object obj = parseAtomSymbol(true);
				if (control.isSmarts()) {
					AtomTerm term;
					if (obj instanceof Atom) {
						term = new AtomTerm((Atom)obj);
						symbolParsed = true;
					} else {
						term = (AtomTerm)obj;
						if (curCh == '*') symbolParsed = true;
					}
					term.positive = neg;
					termAtom.add(term);
				}
				else {
					atom = (Atom)obj;
					symbolParsed = true;
					if (isotope > 0) { atom.setIsotopeMass(isotope); isotope = 0; }
					// A bracket atom gets no hydrogens unless an H token follows.
					atom.setImplicitHydrogenCount(0);
				}
				nextChar();
			}
			else if (curCh == '#') {	// Atomic number query for SMARTS
				if (!control.isSmarts()) throw new ParsingException("# not allowed in SMILES");
				int atomNumber = readOptionalNumber();
				if (atomNumber < 0) throw new ParsingException("SMILES ERROR - Error in # atomic number");
				// [#6] gives a term for atomic number 6. [#0] gives a term with no number.
				if (atomNumber == 0) termAtom.add(new AtomTerm(18, neg));
				else termAtom.add(new AtomTerm(18, atomNumber, neg));
			}
			else if (curCh=='@') {
				parseChirality(atom);
				nextCh = currentChar();
				// After parseChirality, a following '?' is skipped.
				if (nextCh == '?') nextChar();
			}
			else if (curCh=='+' || curCh=='-') { // reads charge
				int charge = parseCharge();
				if (!control.isSmarts()) atom.setFormalCharge(charge);
				else termAtom.add(new AtomTerm(13, charge, neg));
			}
			else if (curCh == '$') {
				if (!control.isSmarts()) throw new ParsingException("$ not allowed in SMILES");
				String rec = readRecursiveSmarts();
				// The recursive text is parsed as its own SMARTS molecule and must form a single
				// connected part.
				Molecule mol = new Molecule(rec, Molecule.SMARTS);
				if (mol.partCount() > 1) throw new ParsingException("Recursive SMARTS cannot be disconnected");
				AtomTerm term = new AtomTerm();
				term.type = 20;
				term.setMolecule(mol);
				term.recursiveSmarts = rec;
				term.positive = neg;
				termAtom.add(term);
				nextChar(); continue;
			}
			else if (curCh == '[') {
				if (!control.isSmarts()) throw new ParsingException("embeded [ not allowed in SMILES");
				if (!neg) throw new ParsingException("SMARTS ERROR - ! cannot be before [");
				// A nested bracket atom is parsed recursively, and only its query term is kept.
				// nextChar steps past the inner ']'.
				Atom brackAtom = parseBracketAtom();
				termAtom.add(brackAtom.attachment.term);
				nextChar(); continue;
			}
			else if (curCh == ':') {	// reaction mapping, atom number in smiles
				nextChar();
				// Mapping number, so [CH3:5] gets number 5.
				int number = readNumber();
				if (number < 0) throw new ParsingException("SMILES ERROR - Error in '" + curCh + "'tag");
				atom.setNumber(number);
			}
			else throw new ParsingException("SMILES ERROR - [] atom error " + extractSmiles(i));
		} // end of while cycle according to curCh != ']'

		if (control.isSmarts()) {
			// The mapping number is read from the atom being built, where -1 means none, because
			// combineQuery returns a new query atom.
			int num = atom.getNumber();	// just read for smarts mapping
			atom = combineQuery(termAtom);	// throws Exception
			if (num != -1) atom.setNumber(num);
		}

		// An atomic number of 0 means no element was set, for example [+] in SMILES.
		if (atom.getAtomicNumber() == 0) throw new ParsingException("SMILES ERROR - error in [] atom0: " + extractSmiles(i));

		return atom;
	}

	/**
	 * Returns the text from index i up to and including the next ']', or up to the end of the
	 * string.
	 */
	private String extractSmiles(int i) {
		String s = "";
		int j = i;
		while (j < smilesChars.length) {
			s += smilesChars[j];
			if (smilesChars[j] == ']') break;
			j++;
		}
		return s;
	}

	private boolean matchAtomName(String atStr, char curCh, char nextCh, Atom atom, int atomicNumber)
		throws ParsingException {

		// The first two chars are compared with the given chars, and the rest with smilesChars
		// after the cursor. On a match, every char of the name is consumed.
		if (curCh != atStr.charAt(0) || nextCh != atStr.charAt(1)) return false;
		for (int i = 2; i < atStr.length(); i++)
			if (smilesChars[position + i] != atStr.charAt(i)) return false;
		for (int i = 0; i < atStr.length(); i++) nextChar();
		atom.setAtomicNumber(atomicNumber);
		return true;
	}

	private Atom combineQuery(List list) throws ParsingException {
		Atom atom = new Atom(AtomicData.QUERY_ATOM);
		AtomTerm term = null;
		Object left, right;

		// For reaction SMARTS, a single term of type 17 is used directly as the query value.
		if (control.isRsmarts() && list.size() == 1 && ((AtomTerm)list.get(0)).type == 17) {
			atom.attachment = new AtomQuery(((AtomTerm)list.get(0)).value);
			return atom;
		}

		// Rejects an operator at the start or end of the list and two adjacent operators.
		left = list.get(0);
		if (left instanceof String) // OR or AND first
			throw new ParsingException("Error in SMARTS logic (no left argument) " + left);
		right = list.get(list.size()-1);
		if (right instanceof String) // OR or AND last
			throw new ParsingException("Error in SMARTS logic (no right argument) " + right);

		for (int i = 0; i < list.size()-1; i++) {
			if (list.get(i) instanceof String && list.get(i+1) instanceof String)
				throw new ParsingException("Error in SMARTS logic (2 adjacent operators) " + list.get(i) + " and " + list.get(i+1));
		}

		// Precedence goes from tightest to loosest: '&', then ',', then ';'. Adjacent terms
		// without an operator, as in [CH3], are joined in the first pass. For [C,N;+], the list
		// [C, OR, N, AND, +] becomes [or(C,N), AND, +] and then and(or(C,N), +).
		groupOperator(list, "&", true);
		groupOperator(list, "OR", false);
		groupOperator(list, "AND", true);

		if (list.size() == 1) {
			term = (AtomTerm)list.get(0);
		}
		else throw new RuntimeException("Error when processing SMARTS");

		atom.attachment = new AtomQuery(term);
		return atom;
	}

	/**
	 * Removes the given operator from the list and merges neighbouring terms into
	 * combined AND/OR terms.
	 */
	private static void groupOperator(List list, String sep, boolean and) {
		// Every copy of sep is removed, so the terms around it become neighbours. Each run of two
		// or more consecutive non-string items is then replaced by one AtomTerm with the given and
		// flag. Other operators remain as boundaries.
		for (Iterator iterator = list.iterator();iterator.hasNext(); ) {
			Object it = iterator.next();
			if (it instanceof String && ((String)it).equals(sep)) iterator.remove();
		}

		int i = -1;
		while (true) {
			i++;
			if (i == list.size()) return;
			Object obj = list.get(i);
			if (obj instanceof String);
			else if (i == list.size() - 1 || list.get(i+1) instanceof String);
			else {
				AtomTerm term = new AtomTerm();
				term.list = new ArrayList();
				term.and = and;
				term.list.add(obj);
				while (i <= list.size() - 2 && !((obj = list.get(i+1)) instanceof String)) {
					term.list.add(obj);
					list.remove(i+1);
				}
				list.set(i, term);
			}
		}
	}

	/**
	 * Starts on the sign. "+" gives 1, "+2" gives 2, "++" gives 2 and "---" gives -3. The cursor
	 * is left on the first char after the charge.
	 */
	private int parseCharge() throws ParsingException {
		char curCh = currentChar();
		int charge = 0;
		if (curCh=='+') charge = 1;
		else if (curCh=='-') charge = -1;

		curCh = nextChar();
		if (Character.isDigit(curCh)) {	// + or - followed by number
			charge *= readNumber();
		}
		else if (curCh == '+') {
			while (curCh == '+') {
				charge = charge + 1;
				curCh = nextChar();
			}
		}
		else if (curCh == '-') {
			while (curCh == '-') {
				charge = charge - 1;
				curCh = nextChar();
			}
		}

		return charge;
	}

	private void parseChirality(Atom atom) throws ParsingException {
		// Called on the first '@', which means type 1. currentAtom, the atom before this bracket,
		// becomes the first neighbour.
		setAtomStereo(atom, currentAtom, 1);

		char curCh = nextChar();
		// "@@" gives the opposite type -1. "@1" and "@2" select the type by digit.
		if(curCh=='@') { 	// ccw
			atom.initStereo(-1);
			nextChar();
		}
		else if (Character.isDigit(curCh)) {
			nextChar();
			int chirality = curCh - '0';
			if (chirality == 2) setAtomStereo(atom, currentAtom, -1);
			else if (chirality != 1) report.prefix = "SMILES ERROR - Non recognised chirality";
			}
		else if (curCh == 'H' || curCh == ']' ||
				 curCh == '+' || curCh == '-' || curCh == ':' || curCh == ' ') { }
			// ignore charge or mapping number (e.g. [CH:8] and [C:8])
		else { // two char stereo chirality
			// A two-letter class with a number, such as @TH2. TH and AL 2 give type -1.
			String stereoSymb = "" + curCh + nextChar();
			nextChar();
			int chirality = readNumber();
			if (stereoSymb.equals("TH") || stereoSymb.equals("AL")) { // Tetrahedral and Allene stereo chirality
				if (chirality == 2) setAtomStereo(atom, currentAtom, -1);
				if (chirality > 2) report.prefix = "SMILES ERROR - Non recognised chirality number " + chirality;
			}
			else report.prefix = "SMILES ERROR - Non recognised chirality " + stereoSymb;
		}

		// Chirality is kept only on C, S, P and N.
		if (!atom.isCarbon() && !atom.isSulphur() && !atom.isPhosphorus() && !atom.isNitrogen()) {
			atom.setStereo(null);
			report.addInfoItem("Chirality on " + atom.getSymbol() + " ignored");
		}
		return;
	}


	/**
	 * Handles each double bond whose two ends both have at least two bonds. getAdjacentBonds gives
	 * the bonds at atom1 (indices 0 and 1) and at atom2 (indices 2 and 3). Each end needs at least
	 * one slash-marked bond.
	 */
	private void applyStereo() {
		// first calculate EZ stereo

		if (stereoBonds.size() > 0) {
			Iterator bi = connectivity.bondIterator();
			while (bi.hasNext()) {
				Bond doubleBond = (Bond)bi.next();

				if (doubleBond.order() != Bond.DOUBLE) continue;
				if (doubleBond.atom1.bondCount() < 2 || doubleBond.atom2.bondCount() < 2) continue;
				Bond[] bonds = Stereo.getAdjacentBonds(doubleBond);
				if (bonds[0] == null || bonds[2] == null) throw new RuntimeException("EZ error 1529");
				SlashBond[] slashes = new SlashBond[4];
				for (int i = 0; i < 4; i++) slashes[i] = (SlashBond)stereoBonds.get(bonds[i]);
				if ((slashes[0] == null && slashes[1] == null) || (slashes[2] == null && slashes[3] == null))
					continue;	// nothing to do here
				Atom[] atoms = new Atom[4];
				atoms[0] = Stereo.getOtherEnd(bonds[0], doubleBond.atom1);
				atoms[1] = Stereo.getOtherEnd(bonds[1], doubleBond.atom1);
				atoms[2] = Stereo.getOtherEnd(bonds[2], doubleBond.atom2);
				atoms[3] = Stereo.getOtherEnd(bonds[3], doubleBond.atom2);
				int s1, s2;
				// s1 is the slash sign seen from atom1. If only the second neighbour bond carries
				// a slash, its sign is negated. Two slashes with the same sign at one end are
				// contradictory, and the bond is skipped.
				if (slashes[0] != null) {
					s1 = slashes[0].signFor(doubleBond.atom1);
					if (slashes[1] != null && s1 == slashes[1].signFor(doubleBond.atom1)) {
						report.addInfoItem("SMILES WARNING - Inconsistent EZ stereo information - stereo ignored");
						continue;
					}
				}
				else {	// slashes[0] == null && slashes[1]!= null
					s1 = -slashes[1].signFor(doubleBond.atom1);
				}
				if (slashes[2] != null) {
					s2 = slashes[2].signFor(doubleBond.atom2);
					if (slashes[3] != null && s2 == slashes[3].signFor(doubleBond.atom2)) {
						report.addInfoItem("SMILES WARNING - Inconsistent EZ stereo information - stereo ignored");
						continue;
					}
				}
				else { // slashes[2] == null && slashes[3]!= null
					s2 = -slashes[3].signFor(doubleBond.atom2);
				}
				// sign is 1 when both ends give the same sign, otherwise -1.
				int sign = (s1 == s2) ? 1 : -1;
				EZStereo ezstereo = new EZStereo(doubleBond.atom1, doubleBond.atom2, atoms, sign);
				doubleBond.ezStereo = ezstereo;
			}
		} // end EZ stereo

		Iterator atomIterator = connectivity.atomIterator(); Atom atom;
		while (atomIterator.hasNext()) {
			atom = (Atom)atomIterator.next();
			AtomStereo stereo = atom.getStereo();
			if (stereo == null) continue;
			// An atom with fewer than 3 bonds keeps stereo only if setAlleneStereo accepts it.
			// That check runs only in this case because of the &&.
			if (atom.bondCount() < 3 && !Stereo.setAlleneStereo(atom)) {
				report.addInfoItem("Not enough bonds on stereo atom - stereo ignored");
				atom.setStereo(null);
			}
			// Bonds plus implicit hydrogens above 4 also drop the stereo.
			if (atom.bondCount() + atom.getImplicitHydrogenCount() > 4) {
				report.addInfoItem("Too much bonds on stereo atom - stereo ignored");
				atom.setStereo(null);
			}
		}	// end Tetrahedral atom stereo

	}

	/**
	 * Used when stereo is off. No EZ stereo is built then, because applyStereo is not called.
	 */
	private void clearStereo() {
		Iterator atomIterator = connectivity.atomIterator(); Atom atom;
		while (atomIterator.hasNext()) {
			atom = (Atom)atomIterator.next();
			atom.setStereo(null);
		}
	}

	private static void setAtomStereo(Atom atom, Atom parent, int type) throws ParsingException {
		// The parent, when present, becomes the first neighbour of the new stereo descriptor.
		AtomStereo stereo = new AtomStereo();
		stereo.setType(type);
		if (parent != null) stereo.addAtom(parent);
		atom.setStereo(stereo);
	}


	//////---- basic parser functions
	// next/current char into the limits of the smiles code
	private char nextChar() throws ParsingException {
		// Moves the cursor forward. Reading past the end throws "SMILES truncated".
		if (hasNextChar()) return smilesChars[++position];
		else throw new ParsingException("SMILES truncated");
	}
	// returns current symbol
	private char currentChar() {
		// Does no bounds check. The cursor must already be on a char.
		return smilesChars[position];
	}
	// next character (used typically for 2-atom symbols Br, He, Na, ...)
	private char peekChar() {
		// A space cannot occur in the checked input, so ' ' here stands for the end of input.
		if (hasNextChar()) return smilesChars[position + 1];
		else return ' ';
	}
	private boolean hasNextChar() {
		return position < smilesChars.length - 1 ? true : false;
	}
	/**
	 * Used after readOptionalNumber and in parseBondSymbol, so the next nextChar reads that char
	 * again.
	 */
	private void stepBack() { position--; }

	/**
	 * Returns integer value of a given digit (char)
	 * @param c Char to be converted to digit
	 * @return An integer value of the given character
	 * @throws ParsingException If the char is not a digit
	 */
	private static int digitValue(char c) throws ParsingException {
		if (c >= '0' && c <= '9') return c - '0';
		throw new ParsingException("SMILES ERROR - " + c + " is not a number");
	}
	/**
	 * Reads number starting on next position and moves to the first non-number character
	 * @return Number starting on next position or -1 if next position is not a number
	 * @throws ParsingException If error when trying to read the number occurs
	 */
	private int readOptionalNumber() throws ParsingException {
		// Looks one char ahead without moving and returns -1 if it is not a digit. Otherwise it
		// returns the number with the cursor on the char after it. At 'X' in "X2]" it returns 2
		// with the cursor on ']'.
		char nextCh = peekChar();
		int number = -1;	// not read (exists)
		if (nextCh >= '0' && nextCh <= '9') {
			nextChar();
			number = readNumber();
		}
		return number;
	}

	// reads number at current position, -1 if current char is not a digit
	private int readNumber() throws ParsingException {
		// Starts on the current digit. "13C" gives 13 with the cursor on 'C'. Digits running to
		// the end of input make nextChar throw.
		char curCh = currentChar();
		if (!Character.isDigit(curCh)) return -1;
		int number = 0;
		do {
			number = 10 * number + (curCh - '0');
			curCh = nextChar();
		} while (Character.isDigit(curCh));
		return number;
	}

	private boolean isBracketedRing() {
		// True only when the R comes right after '[' and is followed by ']' or by one digit and
		// ']'. So [R] and [R1] match, but [R12] and [CR2] do not.
		if (position == 0 || smilesChars[position - 1] != '[') return false;
		char nextCh;
		if (position < smilesChars.length - 1) {
			nextCh = smilesChars[position + 1];
			if (nextCh == ']') return true;
			else if (!Character.isDigit(nextCh)) return false;
			if (position < smilesChars.length - 2) {
				nextCh = smilesChars[position + 2];
				if (nextCh == ']') return true;
			}
		}
		return false;
	}

}
