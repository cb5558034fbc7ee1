package dortafen.mdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoleculeTest {

	@Test
	public void smilesRoundTrip() {
		Molecule m = new Molecule("CCO");
		assertTrue(m.isOK());
		assertEquals("CCO", m.getSmiles());
	}

	@Test
	public void ringClosureSlashOnOpeningDigitKeepsEZ() {
		assertEquals("F/C=C\\Br", new Molecule("F/C=C\\1.Br1").getSmiles());
		// cis-cyclodecene
		assertEquals("C1CCCC/C=C\\CCC1", new Molecule("C/1=C/CCCCCCCC1").getSmiles());
	}

	@Test
	public void bracketAtomChiralityClassAndTypeName() {
		assertEquals(new Molecule("[C@@H](F)(Cl)Br").getSmiles(), new Molecule("[C@TH2H](F)(Cl)Br").getSmiles());
		assertEquals("C[Cal1]", new Molecule("[Cal1]C").getSmiles());
	}
}
