package dortafen.mdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoleculeTest {

	@Test
	public void smilesRoundTrip() {
		Molecule m = new Molecule("CCO");
		assertTrue(m.isOK());
		assertEquals("CCO", m.getSmiles());
		assertTrue(new Molecule("CC=[C@]=CC").isOK());      // an allene centre whose ends carry hydrogens
	}
}
