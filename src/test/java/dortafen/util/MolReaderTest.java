/*
 * Tests MolReader on SD, V3000, mi and gzip- or zip-wrapped SMILES input by writing text to
 * temporary files and reading the molecules back as SMILES. It also checks that a failing record
 * gives an error entry without ending the read, and that Compressor's command line round-trips
 * text by capturing what it prints. The helpers file, read and run are shared by the tests.
 */
package dortafen.util;

import static dortafen.mdk.FormatsTest.mol;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dortafen.mdk.Control;
import dortafen.mdk.MiWriter;
import dortafen.mdk.Molecule;

public class MolReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text into the rule's temporary folder and returns the path. The name's ending
	 * picks the wrapping, so "a.smi.gz" is gzip-compressed and "a.zip" holds one entry named
	 * a.smi.
	 */
	String file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		OutputStream os = new FileOutputStream(f);
		if (name.endsWith(".gz")) os = new GZIPOutputStream(os);
		if (name.endsWith(".zip")) {
			os = new ZipOutputStream(os);
			((ZipOutputStream) os).putNextEntry(new ZipEntry("a.smi"));
		}
		os.write(text.getBytes());
		// Closing the outermost stream finishes the gzip trailer or zip entry; without it the
		// archive would be left incomplete.
		os.close();
		return f.getPath();
	}

	/**
	 * Drains the reader, mapping each molecule to its SMILES or to "error" when isOK is false, so
	 * a bad record keeps its place in the list instead of shifting later ones.
	 */
	static List<String> read(MolReader mr) {
		List<String> out = new ArrayList<String>();
		while (mr.hasNextMolecule()) {
			Molecule m = mr.nextMolecule();
			out.add(m.isOK() ? m.getSmiles() : "error");
		}
		return out;
	}

	@Test
	public void sdFileGivesOneMoleculePerRecordWithItsData() throws Exception {
		String sd = mol("ethanol", "C C O", "1 2 1,2 3 1", "") + "> <NAME>\nethanol\n\n$$$$\n"
				+ mol("acetate", "C C O O", "1 2 1,2 3 2,2 4 1", "M  CHG  1   4  -1\n") + "> <NAME>\nacetate\n\n$$$$\n"
				+ mol("13C", "C N", "1 2 1", "M  ISO  1   1  13\n") + "> <NAME>\nlabelled\n\n$$$$\n";
		Control c = new Control();
		c.setKeepAllProperties(true);
		MolReader mr = new MolReader(file("a.sdf", sd), c);
		String names = "";
		while (mr.hasNextMolecule()) {
			Molecule m = mr.nextMolecule();
			names += m.getName() + "=" + m.getDataItem("NAME") + ":" + m.getSmiles() + " ";
		}
		// getName gives the record ordinals 1, 2 and 3, while the NAME data field carries the
		// text, so the third shows "labelled" and its isotope line gives [13CH3].
		assertEquals("1=ethanol:CCO 2=acetate:CC([O-])=O 3=labelled:[13CH3]N ", names);
	}

	@Test
	public void v3000File() throws Exception {
		String v30 = "x\n\n\n  0  0  0     0  0            999 V3000\nM  V30 BEGIN CTAB\nM  V30 COUNTS 2 1 0 0 0\n"
				+ "M  V30 BEGIN ATOM\nM  V30 1 C 0 0 0 0\nM  V30 2 N 1.3 0.75 0 0 CHG=1\nM  V30 END ATOM\n"
				+ "M  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 END BOND\nM  V30 END CTAB\nM  END\n$$$$\n";
		// The same record is written twice, so the reader must find the second one after $$$$.
		assertEquals("[C[NH3+], C[NH3+]]", read(new MolReader(file("a.v30", v30 + v30))).toString());
	}

	@Test
	public void miFile() throws Exception {
		String mi = new MiWriter(new Molecule("CC(=O)[O-]")).getMiString() + "\n" + new MiWriter(new Molecule("CN")).getMiString();
		assertEquals("[CC([O-])=O, CN]", read(new MolReader(file("a.mi", mi))).toString());
		MolReader mr = new MolReader(file("b.mi", "mi|2|1|C|O|1,2,1|id=m1|\nmi|2|1|C|N|1,2,1|cas=74-89-5|\n"));
		mr.nextMolecule();
		assertTrue(mr.nextMolecule().getData().getDataAsString(false).endsWith("74-89-5"));   // a key new in the second record
	}

	@Test
	public void gzippedAndZippedSmilesFiles() throws Exception {
		String smi = "CCO\tethanol\nOC(=O)C\tacetic\n";
		assertEquals("[CCO, CC(O)=O]", read(new MolReader(file("a.smi.gz", smi))).toString());
		assertEquals("[CCO, CC(O)=O]", read(new MolReader(file("a.zip", smi))).toString());
	}

	@Test
	public void badRecordIsFlaggedAndTheNextOneRead() throws Exception {
		String sd = mol("", "C O", "1 2 1", "") + "$$$$\n" + mol("", "C Zz", "1 2 1", "") + "$$$$\n"
				+ mol("", "C N", "1 2 1", "") + "$$$$\n";
		assertEquals("[CO, error, CN]", read(new MolReader(file("a.sdf", sd))).toString());
		// In the SMILES file the ring bond opened in C1CC is never closed, so that line fails.
		assertEquals("[CCO, error, CN]", read(new MolReader(file("b.smi", "CCO\nC1CC\nCN\n"))).toString());
	}

	/**
	 * Swaps System.out for an in-memory stream around Compressor.main and returns what was
	 * printed; the finally restores the real stream even if main throws.
	 */
	static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			Compressor.main(args);
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	public void compressorRoundTrips() {
		String text = "CCO\tethanol";
		// The inner run's compressed output is fed straight back with -d, so the outer result must
		// equal the original text.
		assertEquals(text, run("-s", run("-s", text, "-c"), "-d"));
		assertEquals("Q0NPCWV0aGFub2w=", run("-s", text, "-c64"));
		assertEquals(text, run("-s", "Q0NPCWV0aGFub2w=", "-d64"));
	}
}
