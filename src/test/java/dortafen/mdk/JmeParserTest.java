/*
 * Checks that JME strings, read by Molecule with the JME format flag, give the expected canonical
 * SMILES. The cases are round trips through the JME writer, files of one JME record per line,
 * wedge and E/Z stereo taken from coordinates, charge and map-number suffixes, aromatic bonds and
 * reports for malformed input. As written here, a string is the atom count, the bond count, then
 * symbol x y for each atom, then atom1 atom2 order for each bond.
 */
package dortafen.mdk;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import dortafen.util.MolReader;

public class JmeParserTest {

	/**
	 * Parses the string, fails with the parser's report as message when the molecule is not OK,
	 * and returns the SMILES for comparison.
	 */
	private static String jmeSmiles(String jme) {
		Molecule m = new Molecule(jme, Molecule.JME);
		assertTrue(jme + ": " + m.getReport(), m.isOK());
		return m.getSmiles();
	}

	@Test
	public void roundTripThroughJMEWriter() {
		// Each SMILES is canonicalised, written as JME, parsed back, and must give the same
		// SMILES; the set includes a charged atom and a tetrahedral centre.
		for (String smiles : new String[] {"CCO", "CC(=O)O", "c1ccccc1", "C[N+](C)(C)C", "C[C@H](N)C(=O)O"})
			assertEquals(smiles, new Molecule(smiles).getSmiles(), jmeSmiles(new Molecule(smiles).getJMEString()));
	}

	@Test
	public void molReaderReadsJmeLines() throws Exception {
		File f = File.createTempFile("mols", ".jme");
		f.deleteOnExit();
		// Two records: ethanol, then a two-atom ion whose charge is carried on the symbol as O-.
		Files.write(f.toPath(), Arrays.asList("3 2 C 0 0 C 1.4 0 O 2.1 1.2 1 2 1 2 3 1", "2 1 C 0 0 O- 1.4 0 1 2 1"));
		MolReader reader = new MolReader(f.getPath());
		assertEquals("CCO", reader.nextMolecule().getSmiles());
		assertEquals("C[O-]", reader.nextMolecule().getSmiles());
		assertFalse(reader.hasNextMolecule());
	}

	@Test
	public void wedgesAndDoubleBondsFollowTheCoordinates() {
		// %d fills the order of the C-N bond; -1 and -2 must give opposite alanine enantiomers.
		String alanine = "6 5 C 0 0 C -1.2 -0.7 N 0 1.4 C 1.2 -0.7 O 2.4 0 O 1.2 -2.1 1 2 1 1 3 %d 1 4 1 4 5 2 4 6 1";
		assertEquals(new Molecule("C[C@@H](N)C(=O)O").getSmiles(), jmeSmiles(String.format(alanine, -1)));
		assertEquals(new Molecule("C[C@H](N)C(=O)O").getSmiles(), jmeSmiles(String.format(alanine, -2)));
		// The end carbons sit on opposite sides of the double bond here, giving trans; in the next
		// string both lie below it, giving cis.
		assertEquals("C/C=C/C", jmeSmiles("4 3 C 0 0 C 0.7 -0.4 C 1.4 0 C 2.1 -0.4 1 2 1 2 3 2 3 4 1"));
		assertEquals("C/C=C\\C", jmeSmiles("4 3 C 0 -0.8 C 0.7 -0.4 C 1.4 -0.4 C 2.1 -0.8 1 2 1 2 3 2 3 4 1"));
	}

	@Test
	public void chargeSuffixesMapNumbersAndAromaticBonds() {
		// The :1 and :2 map numbers must not reach the SMILES.
		assertEquals("C[O-]", jmeSmiles("2 1 C:1 0 0 O-:2 1.4 0 1 2 1"));
		assertEquals("[Fe+3]", jmeSmiles("1 0 Fe+3 0 0"));
		assertEquals("c1ccccc1", jmeSmiles("6 6 C 1.2369 0 C 1.6492 -0.7141 C 0.4123 0 C 1.2369 -1.4282 C 0 -0.7141 C 0.4123 -1.4282"
				+ " 1 2 4 1 3 4 2 4 4 3 5 4 4 6 4 5 6 4"));
	}

	@Test
	public void malformedStringsAreReported() {
		// Cases: fewer atom fields than the counts promise, an unknown element, a bond to atom 3
		// of two, an empty string and a non-numeric bond order.
		for (String bad : new String[] {"3 2 C 0 0 O 1 1", "2 1 C 0 0 Zz 1 0 1 2 1", "2 1 C 0 0 O 1 0 1 3 1", "", "2 1 C 0 0 O 1 0 1 2 x"}) {
			Molecule m = new Molecule(bad, Molecule.JME);
			assertFalse(bad, m.isOK());
			assertTrue(bad, m.getReport().toString().length() > 0);
		}
		assertTrue(new Molecule("2 1 C 0 0 Zz 1 0 1 2 1", Molecule.JME).getReport().toString().contains("Zz"));
	}
}
