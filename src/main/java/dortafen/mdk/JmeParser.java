package dortafen.mdk;

/** Reads JME strings (placeholder until its issue lands). */
final class JmeParser extends ChemParser {
	void parse(String input, Molecule molecule) throws ParsingException {
		throw new ParsingException("JME input not supported yet");
	}
}
