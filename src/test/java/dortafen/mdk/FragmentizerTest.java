/*
 * Exercises Fragmentizer on small molecules: ring systems, building blocks, scaffolds, three-cut
 * groups, HOSE pairs, bond counts, core and R-atom scaffolds. Each test builds a Molecule from
 * SMILES, sometimes with a Control or an extra constructor argument. It configures the
 * Fragmentizer with doBBs, setSplit or setMaximumSize where needed and compares the returned sets,
 * maps or strings. Two tests also check the input molecule's SMILES afterwards, showing
 * fragmentation leaves it as it was.
 */
package dortafen.mdk;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.Test;

public class FragmentizerTest {

	@Test
	public void ringSystemsAsTheMainRunsThem() {
		Fragmentizer f = new Fragmentizer(new Molecule("c1ccc2ccccc2c1CC1CC1", 2));
		// Naphthalene and cyclopropane are two separate ring systems, joined by one CH2 that
		// belongs to neither.
		assertEquals(new HashSet(Arrays.asList("C1CC1", "c2ccc1ccccc1c2")), f.getRingSystems());
		assertEquals(2, f.getFragments().size());
	}

	@Test
	public void buildingBlocksLeaveTheAmideNitrogen() {
		Molecule m = new Molecule("CNC(=O)c1ccccc1");
		Fragmentizer f = new Fragmentizer(m);
		f.doBBs(true);
		// With building blocks the amide is cut at the nitrogen and the acyl side comes back as
		// the acid.
		assertEquals(new HashSet(Arrays.asList("OC(=O)c1ccccc1")), f.getRingSystems());
		// Fragmentation must not alter the molecule it was given.
		assertEquals("CNC(=O)c1ccccc1", m.getSmiles());

		m = new Molecule("CNC(=O)c1ccc(Cc2ccccc2)cc1");
		f = new Fragmentizer(m);
		f.doBBs(true);
		f.setMaximumSize(8); // the amide ring is too large, the benzyl ring fits
		assertEquals(new HashSet(Arrays.asList("c1ccccc1")), f.getAllScaffolds());
		assertEquals("CNC(=O)c2ccc(Cc1ccccc1)cc2", m.getSmiles());
	}

	@Test
	public void scaffoldSplitHasASubstituentPerStar() {
		// the cyclohexane carbon bonds to both phenylene rings of the outer biphenyls
		Fragmentizer f = new Fragmentizer(new Molecule("OS(=O)(=O)c1ccc(cc1)-c1ccc(cc1)C1(CCCCC1)c1ccc(cc1)-c1ccccc1"));
		f.setSplit(true);
		for (Iterator i = f.getAllScaffolds().iterator(); i.hasNext(); ) {
			String record = i.next().toString();
			// A "null" in a record means a star got no substituent.
			assertFalse(record, record.contains("null"));
		}
	}

	@Test
	public void threeCutFragmentCountedOnce() {
		Fragmentizer f = new Fragmentizer(new Molecule("CN(C)c1ccccc1"));
		// The dimethylamino nitrogen has three cut bonds, giving one group with three R atoms.
		assertEquals(new HashSet(Arrays.asList("[R]N([R])[R]")), f.getR3Groups());
		// Although three cuts lead to the same group, it is counted once.
		assertEquals(Integer.valueOf(1), f.getSmilesMap().get("[R]N([R])[R]"));
	}

	@Test
	public void hosePairsOfSalts() {
		// Acetate plus sodium yields six HOSE pairs.
		assertEquals(6, new Fragmentizer(new Molecule("CC(=O)[O-].[Na+]")).getHosePairs().size());
		Fragmentizer f = new Fragmentizer(new Molecule("C[NH3+].CC(=O)[O-]"));
		for (Iterator i = f.getHosePairs().iterator(); i.hasNext(); ) {
			String pair = (String) i.next();
			// No pair from the ammonium acetate salt may carry the "~-1~" pattern.
			assertFalse(pair, pair.contains("~-1~"));
		}
	}

	@Test
	public void bondCountsOfANitrile() {
		Fragmentizer f = new Fragmentizer(new Molecule("CC#N"));
		// Acetonitrile has one single and one triple bond, and neither is in a ring, hence "!@".
		assertEquals(new HashSet(Arrays.asList("-", "#", "!@")), f.getBondCounts());
		assertEquals(Integer.valueOf(1), f.getSmilesMap().get("#"));
	}

	@Test
	public void rSystemWithoutRAtom() {
		Fragmentizer f = new Fragmentizer(new Molecule("CCc1ccccc1"));
		// Asking for the R system of a molecule with no R atom throws.
		assertThrows(RuntimeException.class, () -> f.getRSystem());
	}

	@Test
	public void coreIsTheOneLargeRingSystem() {
		// The pyrene system is the core; the benzyl ring is too small to be chosen.
		assertEquals("c1cc2ccc3cccc4ccc(c1)c2c34",
				new Fragmentizer(new Molecule("c1ccc(Cc2ccc3ccc4cccc5ccc2c3c45)cc1")).getCore());
	}

	@Test
	public void acyclicScaffoldFromTheRAtom() {
		Control control = new Control();
		control.allowRAtoms(true);
		Fragmentizer f = new Fragmentizer(new Molecule("OCC[*:0]", 2, control));
		// The R atom written as [*:0] needs allowRAtoms and becomes the [R] that starts the
		// scaffold.
		assertEquals("[R]CCO", f.getScaffold(true, true));
	}
}
