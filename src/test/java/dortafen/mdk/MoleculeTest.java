/*
 * Tests Molecule parsing and SMILES output: round trips, finding atoms by element and bond count
 * to check acceptor roles and hydrogenation, Control options that add explicit hydrogens while
 * keeping stereo, ring-closure bond directions, and bracket chirality classes.
 */
package dortafen.mdk;

import static org.junit.Assert.*;

import java.util.Iterator;

import org.junit.Test;

public class MoleculeTest {

	@Test
	public void smilesRoundTrip() {
		Molecule m = new Molecule("CCO");
		assertTrue(m.isOK());
		assertEquals("CCO", m.getSmiles());
		assertTrue(new Molecule("CC=[C@]=CC").isOK());      // an allene centre whose ends carry hydrogens
	}

	/**
	 * Returns the first atom in iteration order with this atomic number and bond count, or null
	 * when none fits.
	 */
	private static Atom atom(Molecule m, int atomicNumber, int bonds) {
		for (Iterator i = m.atomIterator(); i.hasNext(); ) {
			Atom a = (Atom) i.next();
			if (a.getAtomicNumber() == atomicNumber && a.bondCount() == bonds)
				return a;
		}
		return null;
	}

	@Test
	public void atomRoles() {
		assertTrue(atom(new Molecule("COC"), 8, 2).isHBAcceptor());
		assertTrue(atom(new Molecule("CC(=O)OC"), 8, 2).isHBAcceptor());
		// Neither nitro oxygen counts as an acceptor, so whichever one-bond oxygen is found first,
		// the check holds.
		assertFalse(atom(new Molecule("C[N+](=O)[O-]"), 8, 1).isHBAcceptor());
		Atom carbonyl = atom(new Molecule("CC=O"), 6, 2);
		// The aldehyde carbon has two explicit bonds, one of them double, which leaves room for
		// one hydrogen.
		carbonyl.hydrogenate();
		assertEquals(1, carbonyl.getImplicitHydrogenCount());
	}

	@Test
	public void explicitHydrogensKeepTheStereo() {
		Control c = new Control();
		c.setAddHydrogensOption(Control.H_STEREO);
		Molecule m = new Molecule("C[C@H](N)C(=O)O", Molecule.SMILES, c);
		assertEquals(7, m.atomCount());          // the stereo centre's hydrogen only
		assertEquals("C[C@H](N)C(O)=O", new Molecule(m.getSmiles()).getSmiles());
		c = new Control();
		c.setAddHydrogensOption(Control.H_ALL);
		String ring = "C[C@@H]1CCCC[C@H]1O";
		// The SMILES written with all hydrogens, parsed again with default options, must give back
		// the canonical ring with both centres.
		assertEquals(ring, new Molecule(new Molecule(ring, Molecule.SMILES, c).getSmiles()).getSmiles());
	}

	@Test
	public void ringClosureSlashOnOpeningDigitKeepsEZ() {
		assertEquals("F/C=C\\Br", new Molecule("F/C=C\\1.Br1").getSmiles());
		// cis-cyclodecene
		assertEquals("C1CCCC/C=C\\CCC1", new Molecule("C/1=C/CCCCCCCC1").getSmiles());
	}

	@Test
	public void bracketAtomChiralityClassAndTypeName() {
		// @TH2 must give the same SMILES as @@.
		assertEquals(new Molecule("[C@@H](F)(Cl)Br").getSmiles(), new Molecule("[C@TH2H](F)(Cl)Br").getSmiles());
		assertEquals("C[Cal1]", new Molecule("[Cal1]C").getSmiles());
	}
}
