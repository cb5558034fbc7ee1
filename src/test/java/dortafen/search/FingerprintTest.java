/*
 * Runs the Fingerprint command-line entry with its output streams captured and checks the text.
 * -smi gives one 600-character bit string per SMILES and -f one per file record, parse errors go
 * to stderr, and -similarity prints a Tanimoto value.
 */
package dortafen.search;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FingerprintTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Fingerprint.main; returns {stdout, stderr}. */
	static String[] run(String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		// The streams are swapped for buffers and restored in finally, so a failing main cannot
		// leave later tests printing into a buffer.
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try { Fingerprint.main(args); } finally { System.setOut(out); System.setErr(err); }
		return new String[] {o.toString(), e.toString()};
	}

	@Test public void bitsOfOneMolecule() {
		String[] r = run("-smi", "c1ccccc1O");
		assertTrue(r[0].matches("c1ccccc1O\t[01]{600}\n"));
		// The Kekulé and aromatic forms of phenol must give the same bits.
		assertEquals(r[0].split("\t")[1], run("-smi", "OC1=CC=CC=C1")[0].split("\t")[1]);
		assertArrayEquals(new String[] {"", "Error in SMILES C1CC\n"}, run("-smi", "C1CC"));
	}

	@Test public void bitsOfFileRecords() throws Exception {
		File f = tmp.newFile("m.smi");
		// The blank line produces nothing and the broken ring goes to stderr, which leaves two
		// output lines.
		Files.writeString(f.toPath(), "CCO\tethanol\n\nC1CC\tbroken\nCCCO\tpropanol\n");
		String[] r = run("-f", f.getPath());
		String[] lines = r[0].split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].matches("CCO\tethanol\t[01]{600}"));
		assertTrue(lines[1].matches("CCCO\tpropanol\t[01]{600}"));
		assertEquals("Error in SMILES C1CC\n", r[1]);
	}

	@Test public void tanimoto() {
		assertEquals("1.0\n", run("-similarity", "CCO", "OCC")[0]);
		double t = Double.parseDouble(run("-similarity", "CCO", "CCCO")[0]);
		// Propanol shares only part of ethanol's bits, so the score falls strictly between 0.5 and
		// 1.
		assertTrue(t > 0.5 && t < 1.);
		assertEquals("Error in SMILES\n", run("-similarity", "CCO", "C1CC")[1]);
	}
}
