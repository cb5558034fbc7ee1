/*
 * Reads InChI strings with Molecule.INCHI and checks that they give the same canonical SMILES as
 * the equivalent SMILES input, and that bad strings are reported. inchiSmiles fails with the
 * report text whenever the molecule is not OK.
 */
package dortafen.mdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class InchiParserTest {

	private static String inchiSmiles(String inchi) {
		Molecule m = new Molecule(inchi, Molecule.INCHI);
		assertTrue(inchi + ": " + m.getReport(), m.isOK());
		return m.getSmiles();
	}

	@Test
	public void ethanol() {
		assertEquals("CCO", inchiSmiles("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3"));
	}

	@Test
	public void sameMoleculesAsFromSmiles() {
		// The cases cover the mobile H group (H,3,4), the /p proton layer, /i isotopes including
		// D, /t /m /s tetrahedral stereo and /b double-bond stereo.
		String[][] cases = {
			{"InChI=1S/C6H6/c1-2-4-6-5-3-1/h1-6H", "c1ccccc1"},
			{"InChI=1S/C2H4O2/c1-2(3)4/h1H3,(H,3,4)", "CC(=O)O"},
			{"InChI=1S/H3N/h1H3/p+1", "[NH4+]"},
			{"InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3/i1+1", "[13CH3]CO"},
			{"InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3/i1D", "[2H]CCO"},
			{"InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1", "C[C@H](N)C(=O)O"},
			{"InChI=1S/C4H8/c1-3-4-2/h3-4H,1-2H3/b4-3+", "C/C=C/C"},
			{"InChI=1S/C4H8/c1-3-4-2/h3-4H,1-2H3/b4-3-", "C/C=C\\C"}};
		for (String[] c : cases)
			assertEquals(c[0], new Molecule(c[1]).getSmiles(), inchiSmiles(c[0]));
	}

	@Test
	public void invalidInchiIsReported() {
		// The last string bonds atom 4 in a formula with only three heavy atoms.
		for (String bad : new String[] {"garbage", "", "InChI=1S/C2H6O/c1-2-4"}) {
			Molecule m = new Molecule(bad, Molecule.INCHI);
			assertFalse(bad, m.isOK());
			assertTrue(bad, m.getReport().toString().length() > 0);
		}
		assertTrue(new Molecule("InChI=1S/C2H6O/c1-2-4", Molecule.INCHI).getReport().toString().contains("Syntax error"));
	}
}
