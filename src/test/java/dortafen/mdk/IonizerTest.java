/*
 * Covers hydrogen assignment, valence reporting, error fixing, XYZ bond-order perception and
 * ionization, all through the Molecule constructors and getSmiles. readMolfile builds a V2000
 * molfile from compact atom and bond strings and reads it as MOLFILE. The other tests use SMILES,
 * sometimes with a Control flag, or a temporary XYZ file. Expected values are often produced by
 * parsing reference SMILES, so they come from the same canonical writer.
 */
package dortafen.mdk;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class IonizerTest {

	private static Molecule readMolfile(String atoms, String bonds) {
		String[] a = atoms.split(" ");
		// Bonds are written as "atom1-atom2-type", separated by spaces, as in "1-2-1 2-3-1".
		String[] b = bonds.split(" ");
		// Empty title and two empty header lines, so the counts line is the fourth line.
		StringBuilder s = new StringBuilder("\n\n\n");
		s.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", a.length, b.length));
		for (int i = 0; i < a.length; i++)
			s.append(String.format("%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n", 1.5 * i, 0.3 * (i % 2), 0.0, a[i]));
		for (String bond : b) {
			String[] f = bond.split("-");
			s.append(String.format("%3d%3d%3d  0  0  0  0\n", Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2])));
		}
		// No trailing newline is needed, because the text is split into lines before reading.
		s.append("M  END");
		return new Molecule(Arrays.asList(s.toString().split("\n")), Molecule.MOLFILE);
	}

	@Test
	public void molfileAtomsGetTheirHydrogens() {
		assertEquals("CCO", readMolfile("C C O", "1-2-1 2-3-1").getSmiles());
		assertEquals(new Molecule("CC(=O)O").getSmiles(), readMolfile("C C O O", "1-2-1 2-3-2 2-4-1").getSmiles());
		// The nitro group is drawn with two N=O double bonds and must be read as the
		// charge-separated form.
		Molecule nitro = readMolfile("C N O O", "1-2-1 2-3-2 2-4-2");
		assertTrue(nitro.isOK());
		assertEquals(new Molecule("C[N+](=O)[O-]").getSmiles(), nitro.getSmiles());
	}

	@Test
	public void nonstandardValenceIsReportedUnlessKept() {
		// A carbon with five carbon neighbours is over its standard valence.
		Molecule m = new Molecule("C(C)(C)(C)(C)C");
		assertFalse(m.isOK());
		assertTrue(m.getReport().toString().contains("nonstandard valence"));
		Control c = new Control();
		c.keepMoleculesWithNonstandardValence(true);
		assertTrue(new Molecule("C(C)(C)(C)(C)C", Molecule.SMILES, c).isOK());
		// a ring =S= matches no rule of sulphur and gets its own report
		assertTrue(new Molecule("C1C=S=C1").getReport().toString().contains("S in strange =S= state"));
	}

	@Test
	public void fixErrorsRepairsHydrogensThenCharge() {
		Control c = new Control();
		c.fixErrors(true);
		// With fixErrors, the five hydrogens on carbon are cut back to methane.
		assertEquals("C", new Molecule("[CH5]", Molecule.SMILES, c).getSmiles());
		// Neutral tetravalent nitrogen gets a +1 charge.
		assertEquals("C[N+](C)(C)C", new Molecule("C[N](C)(C)C", Molecule.SMILES, c).getSmiles());
	}

	@Test
	public void xyzBondOrdersAreSetFromTheRules() throws Exception {
		File f = File.createTempFile("acid", ".xyz");
		f.deleteOnExit();
		// The C=O distance (0.586, 1.053) is about 1.21 and the C-O distance (0.654, -1.181) about
		// 1.35, which decides which oxygen gets the double bond.
		Files.write(f.toPath(), ("8\nacetic acid\nC -1.391 -0.105 0.0\nC 0.096 0.089 0.0\nO 0.682 1.142 0.0\n"
			+ "O 0.750 -1.092 0.0\nH -1.855 0.883 0.0\nH -1.689 -0.662 0.89\nH -1.689 -0.662 -0.89\nH 1.700 -0.900 0.0\n").getBytes());
		assertEquals(new Molecule("CC(=O)O").getSmiles(), new Molecule(f.getPath(), Molecule.XYZ).getSmiles());
		// The C-C distance of 1.334 must give a double bond.
		Files.write(f.toPath(), "6\nethene\nC 0 0 0.667\nC 0 0 -0.667\nH 0 0.923 1.238\nH 0 -0.923 1.238\nH 0 0.923 -1.238\nH 0 -0.923 -1.238\n".getBytes());
		assertEquals("C=C", new Molecule(f.getPath(), Molecule.XYZ).getSmiles());
	}

	@Test
	public void ionizeProtonatesAcidsAndBases() {
		Control c = new Control();
		c.ionize(true);
		// With ionize the acid loses its proton and the amine gains one.
		assertEquals("CC([O-])=O", new Molecule("CC(=O)O", Molecule.SMILES, c).getSmiles());
		assertEquals("CC[NH3+]", new Molecule("CCN", Molecule.SMILES, c).getSmiles());
		// an amide nitrogen is no base
		assertEquals("CC(N)=O", new Molecule("CC(=O)N", Molecule.SMILES, c).getSmiles());
	}
}
