package dortafen.mdk;

/** Reads InChI strings (placeholder until its issue lands). */
final class InchiParser extends ChemParser {
	void parse(String input, Molecule molecule) throws ParsingException {
		throw new ParsingException("InChI input not supported yet");
	}
}
