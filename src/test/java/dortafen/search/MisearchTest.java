/*
 * Drives the misearch tool end to end over a small SMILES file of eight records, one of them with
 * an unclosed ring. Before each test, the file is written to a temporary folder and a database is
 * built from it with -create, whose stdout becomes the database file. Jobs that return run in this
 * JVM through run, which resets the shared static state first. Jobs that exit or set static
 * options go through proc, which starts a separate JVM on the same class path. The tests cover
 * database creation, substructure, similarity, exact and name searches, file searches, argument
 * errors and two-molecule jobs.
 */
package dortafen.search;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dortafen.mdk.MolData;
import dortafen.mdk.Molecule;

public class MisearchTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * C1CC leaves a ring open and is expected to be skipped, so the database built from these
	 * eight records holds seven.
	 */
	static final String SMI = "CCO\tethanol\nCCCCCC\thexane\nc1ccccc1\tbenzene\nOc1ccccc1\tphenol\nC1CC\tbroken\n"
			+ "CCCO\tpropanol\nCc1ccccc1\ttoluene\nCC(=O)O\tacetic acid\n";

	String smi, db;

	@Before public void files() throws Exception {
		smi = write("mol.smi", SMI);
		// The database is simply the stdout of -create saved to a file.
		db = write("db", run("-create", "-f", smi));
	}

	String write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	/** misearch.main in this JVM for jobs that return; stdout is returned. */
	static String run(String... args) {
		MolData.getGlobalDataNames().clear();     // as in a fresh process: column names are shared by every reader
		misearch.tautomerMode = false;            // and -t2 leaves its dump switched on
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// In-process stderr is discarded; tests that check error text use proc.
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try { misearch.main(args); } finally { System.setOut(out); System.setErr(err); }
		return buf.toString();
	}

	/** misearch as a user runs it, for jobs that end in System.exit or set its static options: {rc, stdout, stderr}. */
	static String[] proc(String... args) throws Exception {
		// The four slots ahead of the user arguments hold the java executable, -cp, the class path
		// and the main class.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "dortafen.search.misearch";
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).start();
		// Both streams are read fully before waitFor, and the result is the exit code, stdout and
		// stderr, in that order.
		String out = new String(p.getInputStream().readAllBytes()), err = new String(p.getErrorStream().readAllBytes());
		return new String[] {"" + p.waitFor(), out, err};
	}

	@Test public void createFromSmilesFile() {
		String[] lines = run("-create", "-f", smi).split("\n");
		assertEquals(7, lines.length);               // the bad record is skipped
		// Each database line is the SMILES, the molecule's structure code and the name.
		assertEquals("CCO\t" + new StructureCode(new Molecule("CCO")) + "\tethanol", lines[0]);
		assertEquals("propanol", lines[4].split("\t")[2]);
		// The structure code field is 118 characters long.
		assertEquals(118, lines[4].split("\t")[1].length());
	}

	@Test public void createFromSdFileWithKey() throws Exception {
		String mol = "\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
				+ "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
				+ "    1.5000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
				+ "    2.0000    1.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
				+ "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n>  <NAME>\nethanol\n\n$$$$\n";
		// Two copies of an ethanol molfile with a NAME data field, the second renamed, then a
		// truncated record that must be dropped.
		String sdf = write("mol.sdf", mol + mol.replace("ethanol", "alcohol") + "bad\n  x\n");
		// -key NAME takes that data field as the name column.
		String[] lines = run("-create", "-f", sdf, "-key", "NAME").split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].matches("CCO\t.{118}\tethanol"));
		assertTrue(lines[1].matches("CCO\t.{118}\talcohol"));
	}

	@Test public void dbSubstructureSearch() {
		assertEquals("c1ccccc1\tbenzene\nOc1ccccc1\tphenol\nCc1ccccc1\ttoluene\n", run("-db", db, "-smi", "c1ccccc1", "-sssearch"));
		assertEquals("CCO\tethanol\nOc1ccccc1\tphenol\nCCCO\tpropanol\nCC(=O)O\tacetic acid\n",
				run("-db", db, "-smarts", "[OH]", "-sssearch"));
		// -skip 1 drops ethanol, the first hit, and -nhits 2 stops after the next two.
		assertEquals("Oc1ccccc1\tphenol\nCCCO\tpropanol\n", run("-db", db, "-smarts", "[OH]", "-sssearch", "-skip", "1", "-nhits", "2"));
	}

	@Test public void dbSimilaritySearch() throws Exception {
		// -slimit keeps only hits scoring at least 0.5, and the query itself comes first at
		// 1.0000.
		String[] hits = run("-db", db, "-smi", "CCO", "-simisearch", "-slimit", "0.5").split("\n");
		assertEquals("CCO\tethanol\t1.0000", hits[0]);
		for (String h : hits) assertTrue(Double.parseDouble(h.split("\t")[2]) >= 0.5);
		// the best records stay whatever their order in the database
		String db2 = write("db2", run("-create", "-f", write("o.smi", "CCCCCC\thexane\nCCO\tethanol\nCCCO\tpropanol\n")));
		// Hexane scores lowest and is left out, even though it is the first record; scores print
		// with four decimals.
		assertEquals("CCO\tethanol\t1.0000\nCCCO\tpropanol\t0.6633\n", run("-db", db2, "-smi", "CCO", "-simisearch", "-nhits", "2"));
	}

	@Test public void dbExactAndNameSearch() {
		assertEquals("CCO\tethanol\n", run("-db", db, "-smi", "OCC", "-exactsearch"));
		assertEquals("CCCO\tpropanol\n", run("-db", db, "-name", "-text", "pro", "-skip", "1"));
	}

	@Test public void dbSearchAsJme() {
		// -jme prints the hit as a JME string, then a tab and the name.
		String[] hit = run("-db", db, "-smi", "OCC", "-exactsearch", "-jme").split("\t");
		assertEquals("ethanol\n", hit[1]);
		assertEquals("CCO", new Molecule(hit[0], Molecule.JME).getSmiles());
	}

	@Test public void argumentErrors() throws Exception {
		// A missing -db ends with exit code 255 and nothing on stdout.
		assertArrayEquals(new String[] {"255", "", "ERROR - no database name (-db parameter)!\n"}, proc("-smi", "CCO", "-simisearch"));
		assertEquals("ERROR - multiple job types!\n", proc("-db", db, "-smi", "CCO", "-simisearch", "-exactsearch")[2]);
		assertEquals("Use either -slimit or -nhits, not both!\n", proc("-db", db, "-smi", "CCO", "-simi", "-slimit", ".5", "-nhits", "2")[2]);
		String none = tmp.getRoot() + "/none";
		assertArrayEquals(new String[] {"255", "", "Cannot open database file " + none + "\n"}, proc("-db", none, "-smi", "CCO", "-simi"));
		assertArrayEquals(new String[] {"255", "", "ERROR - exact and name search need a database (-db parameter)!\n"},
				proc("-f", smi, "-smi", "OCC", "-exactsearch"));
	}

	@Test public void fileSubstructureSearch() throws Exception {
		assertEquals("Oc1ccccc1\tphenol\n", run("-f", smi, "-smi", "c1ccccc1O", "-sssearch"));
		// -revert lists the records that do not match, and the broken record is still left out.
		assertEquals("CCO\tethanol\nCCCCCC\thexane\nCCCO\tpropanol\nCC(=O)O\tacetic acid\n",
				run("-f", smi, "-smi", "c1ccccc1", "-sssearch", "-revert"));
		String semi = write("semi.smi", "ethanol;CCO\nphenol;Oc1ccccc1\n");
		// With ; as the delimiter and the SMILES in column 2, the output still puts the SMILES
		// first, then the name.
		assertEquals("Oc1ccccc1\tphenol\n", proc("-f", semi, "-delimit", ";", "-smipos", "2", "-smi", "c1ccccc1", "-ss")[1]);
		String r = write("r.smi", "CC[R]\talkyl\nCCO\tethanol\n");
		// -allowr lets the record with an R atom parse, and it contains CC.
		assertEquals("CC[R]\talkyl\nCCO\tethanol\n", run("-f", r, "-smi", "CC", "-sssearch", "-allowr"));
	}

	@Test public void fileSimilaritySearch() throws Exception {
		String[] hits = run("-f", smi, "-smi", "CCO", "-simisearch").split("\n");
		// File similarity hits show the SMILES, the record number, the score and the rest of the
		// record.
		assertEquals("CCO\t1\t1.0000\tethanol", hits[0]);
		assertEquals("CCCO", hits[1].split("\t")[0]);
		String o = write("o.smi", "CCCCCC\thexane\nCCO\tethanol\nCCCO\tpropanol\n");   // the best records stay whatever their order
		// Record numbers count from one, so ethanol and propanol are records 2 and 3.
		assertEquals("CCO\t2\t1.0000\tethanol\nCCCO\t3\t0.6633\tpropanol\n", run("-f", o, "-smi", "CCO", "-simisearch", "-nhits", "2"));
		String sdf = write("m.sdf", new Molecule("OCC").getMolfile() + "$$$$\n");   // a record with no structure text
		assertEquals("CCO", run("-f", sdf, "-smi", "CCO", "-simisearch").split("\t")[0]);
	}

	@Test public void twoMoleculesAndSingleMolecule() throws Exception {
		assertEquals("1.0\n", run("-simi2", "CCO", "OCC"));
		assertEquals("1.0\n", run("-simi2", "c1ccccc1", "C1=CC=CC=C1"));
		// An unparsable second SMILES makes -simi2 print -9. and exit with 255.
		assertArrayEquals(new String[] {"255", "-9.\n", ""}, proc("-simi2", "CCO", "C1CC"));
		String[] dump = run("-t2", "CCO", "CCCO").split("\n");
		// -t2 prints the structure code of the first molecule on the first line.
		assertEquals(new StructureCode(new Molecule("CCO")).toString(), dump[0]);
		// -singlesmi matches one SMILES against the query and prints match or nope.
		assertEquals("match\n", proc("-singlesmi", "CC(=O)O", "-smarts", "C(=O)[OH]", "-ss")[1]);
		assertEquals("nope\n", proc("-singlesmi", "CC(=O)OC", "-smarts", "C(=O)[OH]", "-ss")[1]);
	}
}
