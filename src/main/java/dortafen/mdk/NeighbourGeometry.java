package dortafen.mdk;

import java.util.Set;

/** Angular arrangement of the neighbours of a stereo centre (placeholder until its issue lands). */
final class NeighbourGeometry {
	Atom[] atoms;
	Set largeGapAtoms;
	Set neighbours;
	double[] angles;
	double[] gaps;
	int[] ranks;
	boolean needsReversal(Bond stereoBond, Atom reference) { return false; }
}
