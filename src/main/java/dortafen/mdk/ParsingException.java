/*
 * Checked exception carrying a parse error message; Molecule's constructors catch it and keep the
 * message in report.prefix.
 */
package dortafen.mdk;

public class ParsingException extends Exception {
    public ParsingException(String msg) {
        super(msg);
    }
}
