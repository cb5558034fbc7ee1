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
}
