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
		// The split takes either line end, so output with "\r\n" still gives one entry per line.
		return Arrays.asList(new MolfileWriter(new Molecule(smiles)).getMolfile().split("\\r?\\n"));
	}

	// atom lines as {x, y}, bond lines as {atom1, atom2, order, stereo}; checks equal bonds and no overlap
	private static double[][] checkGeometry(List mol) {
		// Index 3 is the counts line after the three header lines. Atom lines start at index 4,
		// and the bond lines follow the atoms.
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
			// Bonds must be between 0.75 and 0.9 long, and unbonded atoms must be more than 0.8
			// apart. This catches stretched bonds and overlapping atoms.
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
		// One wedge is expected per tetrahedral centre, and none for a double bond, whose E/Z
		// comes from the coordinates.
		int[] centres = { 1, 1, 2, 0, 0, 2 };
		for (int k = 0; k < smiles.length; ++k) {
			List mol = lines(smiles[k]);
			double[][] bonds = checkGeometry(mol);
			int wedges = 0;
			// Stereo codes 1 and 6 are the molfile's up and down wedges.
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
		// System.out is swapped so the output of both mains can be captured. The finally block
		// puts it back even if a main throws.
		System.setOut(new PrintStream(buf));
		try {
			JMEWriter.main(new String[] { "C[C@H](N)C(=O)O" });
			// This line end keeps the JME output and the Mi output on separate lines.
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
		// Each row holds x,y of the carbon neighbour, then of the nitrogen. Row 0 is a Y with O at
		// the top; row 1 is a T with C and N on opposite sides.
		double[][] shapes = { { -0.87, -0.5, 0.87, -0.5 }, { -1, 0, 1, 0 } };
		for (int k = 0; k < 2; ++k) {
			Map coords = new HashMap();
			coords.put(c, new Point2(0, 0));
			for (Iterator it = c.atomIterator(); it.hasNext();) {
				Atom a = (Atom) it.next();
				// n = 0 picks the carbon pair of the row and n = 2 the nitrogen pair.
				int n = a.isCarbon() ? 0 : 2;
				coords.put(a, a.isOxygen() ? new Point2(0, 1) : new Point2(shapes[k][n], shapes[k][n + 1]));
				if (a.isOxygen()) wedge = c.getBond(a);
			}
			NeighbourGeometry g = Stereo.getNeighbourGeometry(c, coords);
			assertEquals(k == 1, g.needsReversal(wedge, null));
			// The wedge sign depends on whether the centre is atom1 of the bond, so that the
			// narrow end is at c in both shapes.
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
		// A null first entry stands for the implicit hydrogen, which has the lowest priority.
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

	@Test
	public void stretchedCageTakesCentreRingSize() {
		// the CH2 of dicyclobutylmethane is in no ring, though its neighbours are in four-membered rings
		Molecule m = new Molecule("C1CCC1CC1CCC1");
		for (Iterator it = m.atomIterator(); it.hasNext();) {
			Atom a = (Atom) it.next();
			// 2 * PI / 3 is 120 degrees, the angle for a centre in no ring.
			if (!a.isInRing() && a.bondCount() == 2) assertEquals(2 * Math.PI / 3, new AngleTerm(null, a).angle, 1e-9);
		}
		// the cubane is optimised as too stretched, and the sodium ion has no neighbour
		LayoutEngine engine = new LayoutEngine();
		// No result is checked; the layout only has to finish without throwing.
		engine.layout(new Molecule("[O-]C(=O)C12C3C4C1C5C2C3C45.[Na+]"));
	}

	@Test
	public void anglesAndV3000Configuration() {
		assertEquals(0.0, Point2.getAngle(new Point2(0, 0), new Point2(1, 0)), 1e-9);
		assertEquals(Math.PI / 2, Point2.angle(new Point2(1, 0), new Point2(0, 0), new Point2(0, 1)), 1e-9);
		// L-alanine (CFG=1) drawn as a Y of 80, 120 and 160 degrees, then with an explicit H
		String[] xy = { "-1.5 0,-0.26 1.477,1.41 -0.513,2.603 0.396,1.739 -1.976", "-1.3 0.75,0 -1.5,1.3 0.75,1.3 2.25,2.6 0,0 1" };
		for (int k = 0; k < 2; ++k) {
			String[] p = xy[k].split(",");
			// The counts are p.length + 1 atoms, the stereo carbon included, and p.length bonds.
			// With k == 1 the extra H is atom 7 and bond 6.
			String v = "x\n\n\n  0  0  0     0  0            999 V3000\nM  V30 BEGIN CTAB\nM  V30 COUNTS " + (p.length + 1) + " " + p.length
					+ " 0 0 0\nM  V30 BEGIN ATOM\nM  V30 1 C 0 0 0 0 CFG=1\n";
			// "NCCOOH" gives the element of atom i + 2. The H is only reached in the second
			// layout, which has six neighbour points.
			for (int i = 0; i < p.length; ++i) v += "M  V30 " + (i + 2) + " " + "NCCOOH".charAt(i) + " " + p[i] + " 0 0\n";
			v += "M  V30 END ATOM\nM  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 2 1 1 3\nM  V30 3 1 1 4\nM  V30 4 2 4 5\nM  V30 5 1 4 6\n"
					+ (k == 1 ? "M  V30 6 1 1 7\n" : "") + "M  V30 END BOND\nM  V30 END CTAB\nM  END\n";
			assertEquals(new Molecule("N[C@@H](C)C(=O)O").getSmiles(), new Molecule(Arrays.asList(v.split("\n")), Molecule.V3000).getSmiles());
		}
	}

	@Test
	public void stereoIsomersSkipFiveBondPhosphorus() {
		// Only the carbon centre gives two isomers; the five-bond phosphorus adds none.
		assertEquals(2, Stereo.getC4StereoSmilesSet(new Molecule("CC(N)P(C)(O)(F)Cl")).size());
	}
}
