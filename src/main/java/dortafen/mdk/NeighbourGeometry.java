package dortafen.mdk;

import java.util.Set;

/**
 * Angular arrangement of the neighbours of a stereo centre in the 2D plane,
 * as computed by Stereo.getNeighbourGeometry.
 */
final class NeighbourGeometry {
	/** neighbours sorted clockwise by their angle from the Y axis */
	Atom[] atoms;
	/** neighbours whose two adjacent gaps together exceed PI (four neighbours only); they must not carry the wedge */
	Set largeGapAtoms;
	double[] angles;
	/** gaps[i] is the angle from atoms[i] to the next neighbour */
	double[] gaps;
	/** canonical ids of the atoms, parallel to atoms */
	int[] ranks;

	/**
	 * Tells whether the wedge on stereoBond must be flipped against the rule
	 * "toward the reference up for parity, toward any other neighbour the opposite",
	 * so that Stereo.assignAtomStereo reads back the same configuration.
	 */
	boolean needsReversal(Bond stereoBond, Atom reference) {
		// x is the position of the wedge bond's atom among the neighbours and r that of the
		// reference; each stays -1 when it is not found.
		int x = -1, r = -1;
		for (int i = 0; i < atoms.length; ++i) {
			if (atoms[i] == stereoBond.atom1 || atoms[i] == stereoBond.atom2) x = i;
			if (atoms[i] == reference) r = i;
		}
		boolean other = reference != null && x != r;
		//four neighbours: a wedge opposite the reference points the same way as on the reference
		if (atoms.length == 4) return other && r >= 0 && (x - r + 4) % 4 == 2;
		//three neighbours: the reader turns the orientation when the gap opposite the wedge
		//is larger than PI or about PI (0.1 rad tolerance)
		double g = gaps[(x + 1) % 3];
		// The "!= other" turns the answer round for a wedge that does not point toward the
		// reference.
		return (g > Math.PI + 0.1 || Math.abs(g - Math.PI) < 0.1) != other;
	}
}
