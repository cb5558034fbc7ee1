/*
 * Exercises the descriptor calculator on small molecules, reading each property both through its
 * getter and as a string from getMap. It also requires the tab-separated header and the toString
 * line to agree with that map. Salts are reduced to their main part with notes in the report, a
 * Control option makes logP use the neutral form, and a star atom raises a RuntimeException.
 */
package dortafen.mdk;

import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class MolPropertiesTest {

	private static MolProperties props(String smiles) {
		return new MolProperties(new Molecule(smiles));
	}

	/**
	 * Map values are strings, so numeric properties are parsed before a tolerance compare.
	 */
	private static double value(MolProperties p, String name) {
		return Double.parseDouble((String) p.getMap().get(name));
	}

	@Test
	public void ethanolProperties() {
		MolProperties p = props("CCO");
		assertEquals(20.23, value(p, "TPSA"), 0.01);
		assertEquals(46.069, value(p, "MW"), 0.001);
		assertEquals("C2H6O", p.getFormula());
		assertEquals("3", p.getMap().get("natoms"));
		assertEquals("1", p.getMap().get("nON"));
		assertEquals("1", p.getMap().get("nOHNH"));
		assertEquals("0", p.getMap().get("nviolations"));
		assertEquals("0", p.getMap().get("nrotb"));
		// An empty report means no note was raised for a plain neutral molecule.
		assertEquals("", p.getReport());
	}

	@Test
	public void polarAreaAndSp3FractionFromTheTables() {
		assertEquals(37.30, props("CC(=O)O").getTPSA(), 0.01);
		MolProperties benzene = props("c1ccccc1");
		assertEquals(6, benzene.getHeavyAtomCount());
		assertEquals(0.0, benzene.getTPSA(), 0.0);
		assertEquals(0.0, benzene.getFCsp3(), 0.0);
		assertEquals(1.0, props("C1CCCCC1").getFCsp3(), 0.0);
	}

	@Test
	public void aspirinCountsAndLogPFromAtomContributions() {
		MolProperties p = props("CC(=O)Oc1ccccc1C(=O)O");
		assertEquals(3, p.getRotbCount());
		assertEquals(4, p.getRo5AcceptorCount());
		assertEquals(1, p.getRo5DonorCount());
		assertEquals("13\t4\t0\t0\t0\t4\t6\t6", p.getAtomCountString());
		assertEquals("13\t6\t7\t0\t4\t6\t0\t0\t0\t0\t1\t0\t0\t0\tfalse\tfalse\tfalse", p.getFpProperties());
		MolProperties chloro = props("Clc1ccccc1");     // the halogen outside the ring is no ring atom less
		assertEquals("6\t0\t0\t0\t1\t0\t6\t6", chloro.getAtomCountString());
		assertEquals("0.000\t0.000\t0.000\t0.167\t0.000\t1.000\t1.000", chloro.getScaledAtomCountString());
		double logP = p.getLogP(true);
		double sum = 0.174; // the table's intercept
		for (Iterator i = p.getAtomContributionMap().values().iterator(); i.hasNext(); )
			sum += ((Double) i.next()).doubleValue();
		assertEquals(13, p.getAtomContributionMap().size());
		// logP must equal the intercept plus one contribution per heavy atom, thirteen for
		// aspirin.
		assertEquals(logP, sum, 0.001);
		assertEquals(logP, value(p, "logP"), 0.0);
	}

	@Test
	public void saltGivesMainPartAndSaysSo() {
		// The sodium is dropped: four heavy atoms and the acetate anion's weight, 60.052 for
		// acetic acid minus one hydrogen of 1.008.
		MolProperties p = props("CC(=O)[O-].[Na+]");
		assertEquals(4, p.getHeavyAtomCount());
		assertEquals(59.044, p.getMolecularWeight(), 0.001);
		assertEquals(40.13, p.getTPSA(), 0.01);
		// Both notes must appear: one that only the main part was used and one about the charged
		// form.
		assertTrue(p.getReport().contains("main part"));
		assertTrue(p.getReport().contains("charged form"));
	}

	@Test
	public void neutralLogPOfSaltIsThatOfTheAcid() {
		Control control = new Control();
		control.doNeutralLogP(true);
		// The Control goes in at parse time, so the neutral-logP choice travels with the molecule
		// into MolProperties.
		MolProperties p = new MolProperties(new Molecule("CC(=O)[O-].[Na+]", Molecule.SMILES, control));
		assertEquals(props("CC(=O)O").getLogP(), p.getLogP(), 0.0);
		// Without the option the charged acetate scores more than two units lower than the neutral
		// form.
		assertTrue(props("CC(=O)[O-].[Na+]").getLogP() < p.getLogP() - 2);
	}

	@Test(expected = RuntimeException.class)
	public void starAtomsAreRefused() {
		props("C*");
	}

	@Test
	public void headerAndValuesLineUp() {
		MolProperties p = props("CCN");
		String[] names = p.getHeader().split("\t");
		String[] values = p.toString().split("\t");
		// Header columns follow getNames, and each tab-separated value must equal the map entry
		// under its header name.
		assertEquals(MolProperties.getNames().size(), names.length);
		assertEquals(names.length, values.length);
		Map map = p.getMap();
		for (int i = 0; i < names.length; i++)
			assertEquals(map.get(names[i]), values[i]);
		// Building with the extra true argument must print the same line for this molecule.
		assertEquals(p.toString(), new MolProperties(new Molecule("CCN"), true).toString());
	}
}
