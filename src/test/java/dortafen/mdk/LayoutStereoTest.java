package dortafen.mdk;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LayoutStereoTest {

	private static List lines(String smiles) {
		return Arrays.asList(new MolfileWriter(new Molecule(smiles)).getMolfile().split("\\r?\\n"));
	}

	// atom lines as {x, y}, bond lines as {atom1, atom2, order, stereo}; checks equal bonds and no overlap
	private static double[][] checkGeometry(List mol) {
		String counts = (String) mol.get(3);
		assertTrue(counts.endsWith("V2000"));
		int na = Integer.parseInt(counts.substring(0, 3).trim()), nb = Integer.parseInt(counts.substring(3, 6).trim());
		double[][] p = new double[na][];
		for (int i = 0; i < na; ++i) {
			String l = (String) mol.get(4 + i);
			p[i] = new double[] { Double.parseDouble(l.substring(0, 10)), Double.parseDouble(l.substring(10, 20)) };
		}
		boolean[][] bonded = new boolean[na][na];
		double[][] bonds = new double[nb][];
		for (int i = 0; i < nb; ++i) {
			String l = (String) mol.get(4 + na + i);
			int a1 = Integer.parseInt(l.substring(0, 3).trim()) - 1, a2 = Integer.parseInt(l.substring(3, 6).trim()) - 1;
			bonded[a1][a2] = bonded[a2][a1] = true;
			double len = Math.hypot(p[a1][0] - p[a2][0], p[a1][1] - p[a2][1]);
			assertTrue(mol.get(0) + " bond length " + len, len > 0.75 && len < 0.9);
			bonds[i] = new double[] { a1, a2, Integer.parseInt(l.substring(6, 9).trim()), Integer.parseInt(l.substring(9, 12).trim()) };
		}
		for (int i = 0; i < na; ++i)
			for (int j = i + 1; j < na; ++j)
				if (!bonded[i][j]) assertTrue(mol.get(0) + " atoms " + i + "," + j, Math.hypot(p[i][0] - p[j][0], p[i][1] - p[j][1]) > 0.8);
		return bonds;
	}

	@Test
	public void molfileStereoRoundTrip() {
		String[] smiles = { "C[C@H](N)C(=O)O", "C[C@@H](N)C(=O)O", "C[C@@H]1CCCC[C@H]1O", "C/C=C/C", "C/C=C\\C",
				// the wedge goes on the neighbour opposite the reference
				"C[C@]1(F)C[C@H]1Cl" };
		int[] centres = { 1, 1, 2, 0, 0, 2 };
		for (int k = 0; k < smiles.length; ++k) {
			List mol = lines(smiles[k]);
			double[][] bonds = checkGeometry(mol);
			int wedges = 0;
			for (int i = 0; i < bonds.length; ++i) if (bonds[i][3] == 1 || bonds[i][3] == 6) wedges++;
			assertEquals(smiles[k], centres[k], wedges);
			assertEquals(new Molecule(smiles[k]).getSmiles(), new Molecule(mol, Molecule.MOLFILE).getSmiles());
		}
	}

	@Test
	public void ringSystemsAndPartsWithoutOverlap() {
		String[] smiles = { "c1ccc2ccccc2c1", "C1CCC2(CC1)CCCC2", "C1CCCCCCCCCCC1" };
		for (int k = 0; k < smiles.length; ++k) checkGeometry(lines(smiles[k]));
		List salt = lines("CC(=O)[O-].[Na+]");
		checkGeometry(salt);
		// sodium is written first and placed right of the acetate
		double na = Double.parseDouble(((String) salt.get(4)).substring(0, 10));
		for (int i = 5; i < 9; ++i) assertTrue(na > Double.parseDouble(((String) salt.get(i)).substring(0, 10)) + 0.8);
	}

	@Test
	public void writerMainsPrintStrings() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			JMEWriter.main(new String[] { "C[C@H](N)C(=O)O" });
			System.out.println();
			MiWriter.main(new String[] { "C[C@H](N)C(=O)O" });
		} finally {
			System.setOut(out);
		}
		String[] s = buf.toString().split("\\r?\\n");
		assertTrue(s[0], s[0].startsWith("6 5 C "));
		assertTrue(s[1], s[1].startsWith("mi|6|5|") && s[1].contains("stereo="));
	}

	@Test
	public void wedgeOppositeLargeGapIsReversed() {
		// same angular order around the centre; in the T shape the gap opposite O is PI
		Molecule m = new Molecule("C[C@H](N)O");
		Atom c = null;
		for (Iterator it = m.atomIterator(); it.hasNext();) {
			Atom a = (Atom) it.next();
			if (a.bondCount() == 3) c = a;
		}
		Bond wedge = null;
		boolean[] read = new boolean[2];
		double[][] shapes = { { -0.87, -0.5, 0.87, -0.5 }, { -1, 0, 1, 0 } };
		for (int k = 0; k < 2; ++k) {
			Map coords = new HashMap();
			coords.put(c, new Point2(0, 0));
			for (Iterator it = c.atomIterator(); it.hasNext();) {
				Atom a = (Atom) it.next();
				int n = a.isCarbon() ? 0 : 2;
				coords.put(a, a.isOxygen() ? new Point2(0, 1) : new Point2(shapes[k][n], shapes[k][n + 1]));
				if (a.isOxygen()) wedge = c.getBond(a);
			}
			NeighbourGeometry g = Stereo.getNeighbourGeometry(c, coords);
			assertEquals(k == 1, g.needsReversal(wedge, null));
			wedge.setUpDown(wedge.atom1 == c ? 1 : -1);
			assertTrue(Stereo.assignAtomStereo(c, coords, new Report()));
			c.getStereo().normalize();
			read[k] = c.getStereo().getType() == 1;
		}
		// the reader turns the orientation for the T shape, as needsReversal said
		assertTrue(read[0] != read[1]);
	}

	// as Stereo.main does, for the carbon with three neighbours and one H; null where it fails
	private static Atom[] rsStereo(String smiles) {
		Molecule m = new Molecule(smiles);
		for (Iterator it = m.atomIterator(); it.hasNext();) {
			Atom a = (Atom) it.next();
			if (a.isCarbon() && a.bondCount() == 3 && a.getHydrogenCount() == 1)
				return Stereo.setRSStereoType(a) ? a.getStereo().getAtoms() : null;
		}
		return null;
	}

	@Test
	public void rsStereoRanksNeighbours() {
		// ascending priority: implicit H, CH3, COOH, NH2
		Atom[] s = rsStereo("CC(N)C(=O)O");
		assertNull(s[0]);
		assertTrue(s[1].isCarbon() && s[1].getHydrogenCount() == 3);
		assertTrue(s[2].isCarbon() && s[2].getHydrogenCount() == 0);
		assertTrue(s[3].isNitrogen());
		// the two methyls never differ
		assertNull(rsStereo("CC(C)O"));
		// the double bond counts twice: vinyl over ethyl over methyl
		s = rsStereo("C=CC(C)CC");
		assertTrue(s[3].getHydrogenCount() == 1 && s[2].getHydrogenCount() == 2 && s[1].getHydrogenCount() == 3);
		// only the mass in the first sphere tells the ethyls apart
		s = rsStereo("C[13CH2]C(O)CC");
		assertEquals(13, s[2].getIsotopeMass());
	}
}
