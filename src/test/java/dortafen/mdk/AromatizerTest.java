package dortafen.mdk;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class AromatizerTest {

	private static String smiles(String input) {
		Molecule m = new Molecule(input);
		// The input is the message, so a failed parse names the molecule.
		assertTrue(input, m.isOK());
		return m.getSmiles();
	}

	@Test
	public void canonicalSmilesPerceivesAromaticity() {
		assertEquals("c1ccccc1", smiles("c1ccccc1"));
		assertEquals("c1ccccc1", smiles("C1=CC=CC=C1"));
		// Both sides go through smiles(), so the test does not rely on a particular canonical atom
		// order.
		assertEquals(smiles("c1ccncc1"), smiles("C1=CC=NC=C1"));
		assertEquals(smiles("c1cc[nH]c1"), smiles("C1=CNC=C1"));
		assertEquals(smiles("c1ccc2ccccc2c1"), smiles("C1=CC=C2C=CC=CC2=C1"));
		String[] aromatic = {"c1ccoc1", "c1ccsc1", "c1cc[se]c1", "c1ccc2[nH]ccc2c1", "Cn1cnc2c1c(=O)n(C)c(=O)n2C"};
		for (int i = 0; i < aromatic.length; i++)
			assertTrue(aromatic[i], smiles(aromatic[i]).indexOf('c') >= 0);
		// Rings without a full alternating system keep their explicit double bonds.
		assertEquals("C1CCC=CC1", smiles("C1=CCCCC1"));
		assertEquals("C1CC=CC=C1", smiles("C1=CCCC=C1"));
	}

	@Test
	public void hueckelRuleOnRingsAndFusedPairs() {
		// azulene is aromatic only as a 10-electron pair of rings
		assertEquals(smiles("c1ccc2cccc2cc1"), smiles("C1=CC=C2C=CC=C2C=C1"));
		// No uppercase C means every carbon was made aromatic.
		assertTrue(smiles("C1=CC=C2C=CC=C2C=C1").indexOf('C') < 0);
		// a carbonyl carbon gives no electron: pyridone has 6, quinone 4
		assertEquals("O=c1cccc[nH]1", smiles("O=C1C=CC=CN1"));
		assertEquals("O=C1C=CC(=O)C=C1", smiles("O=C1C=CC(=O)C=C1"));
		// the cleaned N-oxide keeps a pentavalent ring N
		assertEquals("O=n1ccccc1", smiles("[O-][n+]1ccccc1"));
		// every hexagon of C60 is found although each of its bonds lies in a smaller ring
		String c60 = smiles("c12c3c4c5c1c1c6c7c2c2c8c3c3c9c4c4c%10c5c5c1c1c6c6c%11c7c2c2c7c8c3c3c8c9c4c4c9c%10"
			+ "c5c5c1c1c6c6c%11c2c2c7c3c3c8c4c4c9c5c1c1c6c2c3c41");
		assertTrue(c60, c60.indexOf('C') < 0 && c60.indexOf('=') < 0);
	}

	@Test
	public void impossibleRingIsReported() {
		Molecule m = new Molecule("c1cccc1");
		assertFalse(m.isOK());
		// The SMILES written for the failed molecule has no '?' in it.
		assertEquals(-1, m.getSmiles().indexOf('?'));
	}

	@Test
	public void molfileHasAlternatingBondOrders() {
		String[] lines = new MolfileWriter(new Molecule("c1ccncc1")).getMolfile().split("\n");
		int singles = 0, doubles = 0;
		for (int i = 0; i < lines.length; i++) {
			String[] f = lines[i].trim().split("\\s+");
			// Bond lines have seven integer fields; atom lines carry coordinates with decimal
			// points and are skipped.
			if (f.length == 7 && !lines[i].contains(".")) {
				if (f[2].equals("1")) singles++;
				else if (f[2].equals("2")) doubles++;
				else fail(lines[i]);
			}
		}
		// The six ring bonds must alternate, three single and three double.
		assertEquals(3, singles);
		assertEquals(3, doubles);
	}

	@Test
	public void kekuleSmilesIsCanonical() {
		Control c1 = new Control();
		c1.setAlternateAromaticBonds(true);
		Control c2 = new Control();
		c2.setAlternateAromaticBonds(true);
		String k1 = new Molecule("c1ccc2[nH]ccc2c1", Molecule.SMILES, c1).getSmiles();
		String k2 = new Molecule("C1=CNC2=CC=CC=C12", Molecule.SMILES, c2).getSmiles();
		assertEquals(k1, k2);
		// A limit of -1 keeps trailing empty strings, so the number of '=' is the length minus 1;
		// the Kekulé indole has four.
		assertEquals(4, k1.split("=", -1).length - 1);
	}

	@Test
	public void kekulizeChainsAndFailures() {
		// amidine chain N~C~N: the double bond goes to the NH end
		Molecule m = new Molecule("NC(C)=N");
		List bonds = new ArrayList();
		Atom imine = null;
		for (Iterator it = m.bondIterator(); it.hasNext();) {
			Bond b = (Bond) it.next();
			Atom n = b.atom1.isNitrogen() ? b.atom1 : b.atom2.isNitrogen() ? b.atom2 : null;
			if (n == null)
				continue;
			if (b.order() == 2)
				imine = n;
			// Orders are reset to 0 so kekulize must assign all of them again.
			b.setOrder(0);
			bonds.add(b);
		}
		assertTrue(Aromatizer.kekulize(bonds));
		assertEquals(2, imine.getBond(imine.getParent()).order());
		// with one more H on the imine N no atom is left to share the carbon's double bond
		imine.incrementImplicitHydrogenCount(1);
		assertFalse(Aromatizer.kekulize(bonds));
		// After the failure both bonds are left single.
		assertEquals(1, ((Bond) bonds.get(0)).order());
		assertEquals(1, ((Bond) bonds.get(1)).order());
	}

	@Test
	public void tautomerListsHydroxyAndPyridone() {
		Set t = new Tautomer(new Molecule("Oc1ccccn1")).getTautomers();
		assertTrue(t.toString(), t.containsAll(Arrays.asList(new String[] {"Oc1ccccn1", "O=c1cccc[nH]1"})));
		// a second molecule on the same object gets its own tautomers, though the first was charged
		Tautomer tt = new Tautomer(new Molecule("C[N+](C)(C)CCc1ccccn1"));
		tt.setMolecule(new Molecule("Oc1ccccn1"));
		// The tautomers of the second molecule must equal those from a new object.
		assertEquals(t, tt.getTautomers());
	}
}
