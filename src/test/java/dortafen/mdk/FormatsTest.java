/*
 * Checks that each input format (V2000 and V3000 molfiles, MI strings, XYZ files, MOPAC output,
 * compressed text) reads into the expected canonical SMILES, error text or atom property. The
 * static mol helper builds V2000 text from compact atom and bond lists. lines turns text into the
 * line list that the list-taking Molecule constructors read. file writes text into the per-test
 * temporary folder so the path-taking constructors can open it. Every read names its format
 * constant explicitly.
 */
package dortafen.mdk;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dortafen.util.Compressor;

public class FormatsTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so files written by
	 * file never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** V2000 molfile text up to M  END: atoms "C N R1" on a line, bonds "1 2 1,2 3 1", props = M lines. */
	public static String mol(String title, String atoms, String bonds, String props) {
		// Atoms are split on spaces and bonds on commas, and each bond again on spaces into atom1,
		// atom2 and type, so "1 2 1,2 3 1" gives two single bonds.
		String[] a = atoms.split(" "), b = bonds.split(",");
		// Title and two empty header lines, then the counts line; with %3d, "C N R1" and two bonds
		// give "  3  2" in the first six columns.
		StringBuilder s = new StringBuilder(title + "\n\n\n"
				+ String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", a.length, b.length));
		// Atoms sit on a zigzag, x = 1.5*i and y alternating 0 and 0.3, so three atoms land at
		// (0,0), (1.5,0.3) and (3,0); Locale.ROOT keeps the decimal point a dot.
		for (int i = 0; i < a.length; i++)
			s.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
					1.5 * i, 0.3 * (i % 2), 0.0, a[i]));
		for (String x : b) {
			String[] p = x.split(" ");
			// The fields are copied as strings into three-column slots, so every bond needs
			// exactly three space-separated numbers.
			s.append(String.format("%3s%3s%3s  0  0  0  0\n", p[0], p[1], p[2]));
		}
		// props goes in verbatim before M  END, so each property line must end with its own
		// newline.
		return s + props + "M  END\n";
	}

	static List lines(String text) {
		return Arrays.asList(text.split("\n"));
	}

	File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	@Test
	public void molfileWithChargeIsotopeAndRGroup() {
		// Without allowRAtoms the R1 atom makes the molecule an error, as the second assertion
		// shows.
		Control c = new Control();
		c.allowRAtoms(true);
		// CHG puts +1 on atom 2 (N) and ISO puts mass 13 on atom 1 (C).
		Molecule m = new Molecule(lines(mol("x", "C N R1", "1 2 1,2 3 1", "M  CHG  1   2   1\nM  ISO  1   1  13\n")),
				Molecule.MOLFILE, c);
		assertEquals(null, m.getError());
		assertEquals("[R1][NH2+][13CH3]", m.getSmiles());
		// without -allowr the R atom is an error
		assertEquals("ERROR - R and * atoms not allowed (use -allowr)",
				new Molecule(lines(mol("x", "C N R1", "1 2 1,2 3 1", "")), Molecule.MOLFILE).getError());
	}

	@Test
	public void v3000ChargesAndAromaticBonds() {
		// Minimal V3000 block: the third atom carries CHG=-1 as a keyword after its coordinates.
		String v30 = "x\n\n\n  0  0  0     0  0            999 V3000\nM  V30 BEGIN CTAB\nM  V30 COUNTS 3 2 0 0 0\n"
				+ "M  V30 BEGIN ATOM\nM  V30 1 C 0 0 0 0\nM  V30 2 C 1.3 0.75 0 0\nM  V30 3 O 2.6 0 0 0 CHG=-1\n"
				+ "M  V30 END ATOM\nM  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 2 1 2 3\nM  V30 END BOND\n"
				+ "M  V30 END CTAB\nM  END\n";
		assertEquals("CC[O-]", new Molecule(lines(v30), Molecule.V3000).getSmiles());
		// Only the first atom line contains "1 C 0 0 0 0", so MASS=13 lands on that carbon alone.
		assertEquals("[13CH3]C[O-]", new Molecule(lines(v30.replace("1 C 0 0 0 0", "1 C 0 0 0 0 MASS=13")), Molecule.V3000).getSmiles());
		String ring = "x\n\n\n  0  0  0     0  0            999 V3000\nM  V30 BEGIN CTAB\nM  V30 COUNTS 6 6 0 0 0\nM  V30 BEGIN ATOM\n";
		// Six atoms at 60-degree steps on the unit circle, atom 1 nitrogen, so ring neighbours are
		// exactly 1.0 apart.
		for (int i = 0; i < 6; i++)
			ring += String.format(Locale.ROOT, "M  V30 %d %s %.4f %.4f 0 0\n", i + 1, i == 0 ? "N" : "C", Math.cos(i * Math.PI / 3), Math.sin(i * Math.PI / 3));
		ring += "M  V30 END ATOM\nM  V30 BEGIN BOND\n";
		// Bond type 4 joins i+1 to (i+1)%6+1; for i = 5 that is 6 to 1, which closes the ring.
		for (int i = 0; i < 6; i++)
			ring += String.format("M  V30 %d 4 %d %d\n", i + 1, i + 1, (i + 1) % 6 + 1);
		assertEquals("c1ccncc1", new Molecule(lines(ring + "M  V30 END BOND\nM  V30 END CTAB\nM  END\n"), Molecule.V3000).getSmiles());
	}

	@Test
	public void miStringRoundTrip() {
		for (String smi : new String[] {"CC([O-])=O", "[13CH3]N"}) {
			String mi = new MiWriter(new Molecule(smi)).getMiString();
			// Both inputs must come back unchanged after writing and rereading the MI string.
			assertEquals(smi, new Molecule(mi, Molecule.MI).getSmiles());
		}
		// a data entry with an empty value
		assertEquals("CCO", new Molecule("mi|3|2|C,nh=3|O,nh=1|C,nh=2|1,3,1|2,3,1|name=ethanol,note=|", Molecule.MI).getSmiles());
	}

	@Test
	public void xyzPerceivesBondsAndOrders() throws Exception {
		String ethanol = "9\nethanol\nC -0.0014 0.0038 0.0\nC 1.5124 -0.0011 0.0\nO 1.9892 1.3404 0.0\n"
				+ "H -0.3881 -1.0216 0.0\nH -0.3868 0.5199 0.8813\nH -0.3868 0.5199 -0.8813\n"
				+ "H 1.8849 -0.5205 0.8864\nH 1.8849 -0.5205 -0.8864\nH 2.9592 1.3331 0.0\n";
		assertEquals("CCO", new Molecule(file("e.xyz", ethanol).getPath(), Molecule.XYZ).getSmiles());
		// A leading space before the atom count must not stop the file from being read.
		assertEquals("CCO", new Molecule(file("s.xyz", " " + ethanol).getPath(), Molecule.XYZ).getSmiles());
		String benzene = "12\nbenzene\n";
		for (int i = 0; i < 12; i++) {
			// Carbons on radius 1.39 and hydrogens on 2.47 at the same angles give C-C 1.39 (a
			// hexagon's side equals its radius) and C-H 1.08.
			double r = i < 6 ? 1.39 : 2.47, t = Math.PI / 3 * i;
			benzene += (i < 6 ? "C " : "H ") + String.format(Locale.ROOT, "%.4f %.4f 0.0\n", r * Math.cos(t), r * Math.sin(t));
		}
		assertEquals("c1ccccc1", new Molecule(file("b.xyz", benzene).getPath(), Molecule.XYZ).getSmiles());
	}

	@Test
	public void mopacOutputFileAndLines() throws Exception {
		String out = "          FINAL HEAT OF FORMATION =        -51.88331 KCAL/MOL\n\n"
				+ "          NET ATOMIC CHARGES AND DIPOLE CONTRIBUTIONS\n\n  ATOM NO.   TYPE          CHARGE\n"
				+ "    1          C          -0.0500\n    2          O          -0.3100\n"
				+ "    3          H           0.0400\n    4          H           0.0400\n"
				+ "    5          H           0.0600\n    6          H           0.1800\n"
				+ " DIPOLE           X         Y         Z       TOTAL\n\n          CARTESIAN COORDINATES\n\n"
				+ "    NO.       ATOM               X         Y         Z\n\n"
				+ "     1         C          0.0000    0.0000    0.0000\n     2         O          1.4100    0.0000    0.0000\n"
				+ "     3         H         -0.3630    1.0270    0.0000\n     4         H         -0.3630   -0.5135    0.8894\n"
				+ "     5         H         -0.3630   -0.5135   -0.8894\n     6         H          1.7300    0.9050    0.0000\n\n";
		Molecule m = new Molecule(file("m.out", out).getPath(), Molecule.MOPAC_OUT);
		assertEquals("CO", m.getSmiles());
		for (Object a : m.getAtoms())
			if (((Atom) a).isOxygen()) assertEquals(-0.31, ((Atom) a).getProperty("MopacCharge"), 1e-9);
		// The same output text passed as lines instead of a file path must read the same.
		assertEquals("CO", new Molecule(lines(out), Molecule.MOPAC_OUT).getSmiles());
	}

	@Test
	public void compressedMolfileAndMiString() {
		Molecule m = new Molecule("CC(=O)[O-]");
		// The compressed molfile is read directly as MOLGZ64, while the MI string is decompressed
		// before being read as MI.
		assertEquals("CC([O-])=O", new Molecule(Compressor.compress(m.getMolfile()), Molecule.MOLGZ64).getSmiles());
		assertEquals("CC([O-])=O", new Molecule(Compressor.decompress(m.getMiString(true)), Molecule.MI).getSmiles());
	}
}
