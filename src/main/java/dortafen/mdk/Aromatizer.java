package dortafen.mdk;

import java.util.List;

/** Aromaticity perception (placeholder until its issue lands). */
final class Aromatizer {
	void process(Connectivity conn) {}
	void restore(List aromaticBonds) {}
	static boolean kekulize(List bonds) { return false; }
}
