/*
 * Checks substructure search with SMILES and SMARTS queries. count runs a SubstructureSearch in
 * ALL mode and returns zero on a miss, so each assertion compares a match count; smarts first
 * fails the test if the query did not parse. The tests cover atom and bond primitives, operator
 * precedence, recursive $() patterns, error reports, writing a query back as SMARTS, reuse of one
 * search object for new queries, and R-group substituents.
 */
package dortafen.mdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class SmartsTest {

	/** Number of unique-atom matches (SubstructureSearch.ALL) of the query in the target SMILES. */
	private static int count(Molecule query, String target) {
		SubstructureSearch ss = new SubstructureSearch();
		ss.setMatchType(SubstructureSearch.ALL);
		ss.defineQuery(query);
		// getMatchCount is read only after a successful match; a miss counts as zero.
		return ss.match(new Molecule(target)) ? ss.getMatchCount() : 0;
	}

	private static int smarts(String smarts, String target) {
		Molecule q = new Molecule(smarts, Molecule.SMARTS);
		assertTrue(smarts, q.isOK());
		return count(q, target);
	}

	@Test
	public void smilesQuery() {
		SubstructureSearch ss = new SubstructureSearch();
		ss.defineQuery(new Molecule("c1ccccc1"));
		assertTrue(ss.match(new Molecule("Cc1ccccc1")));
		assertFalse(ss.match(new Molecule("C1CCCCC1")));
	}

	@Test
	public void explicitHydrogensInSmilesQuery() {
		// explicit hydrogens are kept in the query as the misearch substructure search does
		Control c = new Control();
		// With H_NONE the [H] atoms stay in the query, so each must find a hydrogen in the target;
		// the ether oxygen and the secondary amine nitrogen have too few.
		c.setRemoveHydrogensOption(Control.H_NONE);
		assertEquals(1, count(new Molecule("[H]OC", Molecule.SMILES, c), "CCO"));
		assertEquals(0, count(new Molecule("[H]OC", Molecule.SMILES, c), "COC"));
		assertEquals(1, count(new Molecule("[H]N([H])C", Molecule.SMILES, c), "CN"));
		assertEquals(0, count(new Molecule("[H]N([H])C", Molecule.SMILES, c), "CNC"));
	}

	@Test
	public void smartsQueries() {
		assertEquals(1, smarts("[#6][OX2H]", "CCO"));
		assertEquals(0, smarts("[#6][OX2H]", "COC"));
		assertEquals(1, smarts("c1ccccc1", "Cc1ccccc1"));
		assertEquals(0, smarts("c1ccccc1", "C1CCCCC1"));
		assertEquals(6, smarts("[a;r6]", "Cc1ccccc1"));
		// Pyrrole's ring has five atoms, so r6 finds nothing.
		assertEquals(0, smarts("[a;r6]", "c1cc[nH]c1"));
		assertEquals(1, smarts("[N;!R]", "CCN"));
		assertEquals(0, smarts("[N;!R]", "C1CCNC1"));
		assertEquals(1, smarts("[C;D3]", "CC(C)C"));
		assertEquals(0, smarts("[C;D3]", "CCCC"));
		assertEquals(1, smarts("C=,#C", "C=C"));
		assertEquals(1, smarts("C=,#C", "C#C"));
		assertEquals(0, smarts("C=,#C", "CC"));
		// Each of propane's three carbons is either CH2 or CH3.
		assertEquals(3, smarts("[CH2,CH3]", "CCC"));
		assertEquals(1, smarts("C~O", "CC=O"));
		assertEquals(1, smarts("C~O", "CCO"));
		assertEquals(1, smarts("[$(C=O)]O", "CC(=O)O"));
		assertEquals(0, smarts("[$(C=O)]O", "CCO"));
		assertEquals(1, smarts("[!#6;!#1]", "CCO"));
		assertEquals(0, smarts("[!#6;!#1]", "CC"));
	}

	@Test
	public void badSmartsIsReported() {
		assertFalse(new Molecule("[C;]", Molecule.SMARTS).isOK());
		assertFalse(new Molecule("C(", Molecule.SMARTS).isOK());
		assertFalse(new Molecule("C=!C", Molecule.SMARTS).isOK());
		assertFalse(new Molecule("[$()]C", Molecule.SMARTS).isOK());
	}

	@Test
	public void queryWrittenAsSmarts() {
		String s = new Molecule("C=,#C", Molecule.SMARTS).getSmiles();
		assertEquals("C=,#C", s);
		assertEquals(1, smarts(s, "C#C"));
		assertEquals("CC", new Molecule("CC", Molecule.SMARTS).getSmiles());
	}

	@Test
	public void operatorPrecedenceAndNegation() {
		// '&' binds before ',' and ',' before ';'
		assertEquals(5, smarts("[C,N&+]", "C[N+](C)(C)C"));
		assertEquals(1, smarts("[C,N;+]", "C[N+](C)(C)C"));
		// -;!@ is a single bond outside any ring, found only between the methyl and the ring.
		assertEquals(1, smarts("C-;!@C", "CC1CCCCC1"));
		// Every one of the six ring bonds matches C@C once.
		assertEquals(6, smarts("C@C", "CC1CCCCC1"));
		assertEquals(1, smarts("[C;!$(C=O)]O", "CCO"));
		assertEquals(0, smarts("[C;!$(C=O)]O", "CC(=O)O"));
	}

	@Test
	public void ringAndCountPrimitives() {
		// Only decalin's two fusion carbons lie in two rings.
		assertEquals(2, smarts("[C;R2]", "C1CCC2CCCCC2C1"));
		assertEquals(1, smarts("[C;R0]", "CC1CCCCC1"));
		assertEquals(3, smarts("[C;r3]", "CC1CC1"));
		// Only the methyl carbon has valence 4, four connections and three hydrogens; the ring CH2
		// and CH carbons have fewer hydrogens.
		assertEquals(1, smarts("[C;v4;X4;h3]", "CC1CC1"));
	}

	@Test
	public void chainQueryTakesNoTargetAtomTwice() {
		// cyclopentanol has five carbons, so a walk around the ring must not pass for a chain of six
		assertEquals(0, count(new Molecule("CCCCCC"), "OC1CCCC1"));
		// Methylcyclopentane does hold a six-carbon chain: the methyl, then all five ring atoms.
		assertEquals(1, count(new Molecule("CCCCCC"), "CC1CCCC1"));
	}

	@Test
	public void queryMoleculeDefinedTwice() {
		Molecule q = new Molecule("CO");
		// The same query molecule is defined again on each call, and repeated searches must give
		// the same count.
		assertEquals(1, count(q, "CCO"));
		assertEquals(1, count(q, "CCO"));
		assertEquals(0, count(q, "CCC"));
	}

	private static Molecule rsmarts(String smarts) {
		Control c = new Control();
		// Both switches are set so that [R1] is read as an R group, which the test then expects
		// among the substituents.
		c.setRsmarts(true);
		c.allowRAtoms(true);
		return new Molecule(smarts, Molecule.SMARTS, c);
	}

	@Test
	public void rGroupsOfEachQuery() {
		SubstructureSearch ss = new SubstructureSearch();
		ss.defineQuery(rsmarts("c1ccccc1[R1]"));
		assertTrue(ss.match(new Molecule("c1ccccc1")));
		// The target has only a hydrogen where R1 sits, so the substituent is reported as [H].
		assertEquals("[[R1][H]]", ss.getSubstituents().toString());
		// A new defineQuery on the same search replaces the previous query and its R groups.
		ss.defineQuery(rsmarts("C1CCCCC1[R1]"));
		assertTrue(ss.match(new Molecule("C1CCCCC1")));
		assertEquals("[[R1][H]]", ss.getSubstituents().toString());
		// a query with no R group has no substituents
		ss.defineQuery(new Molecule("C1CCCCC1", Molecule.SMARTS));
		assertTrue(ss.match(new Molecule("C1CCCCC1")));
		assertTrue(ss.getSubstituents().isEmpty());
	}
}
