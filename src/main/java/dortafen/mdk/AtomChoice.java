package dortafen.mdk;

import java.util.List;
import java.util.Set;

/** One neighbour of a stereo centre ranked by priority (placeholder until its issue lands). */
final class AtomChoice {
	Atom atom;
	AtomChoice(Atom center, Atom neighbour) { atom = neighbour; }
	static void buildChoices(Set choices, List out, int level) {}
}
