/*
 * Runs one fixed pipeline over a Connectivity in clean(): aromatic flags are cleared, valences and
 * hydrogens are sanitized, optional chemical fixes are applied, and the molecule is aromatized,
 * stereo-processed and canonized. At the end its aromatic bonds are handed back to the same
 * Aromatizer. Control flags choose which steps run, and findings go to the connectivity's Report,
 * either as info items or as its prefix. Each fix returns whether it changed anything; any change
 * triggers a second valence pass before aromatization. The private helpers use the fields that
 * clean() sets, so they work only after clean() has started.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// class for:
// (1) setting valences
// (2) removing H atoms (if requested)
// (3) cleaning chemistry (e.g., salt bonds, polar bonds, nitro groups)
// (4) aromatizing
// (5) canonizing

public class ChemCleaner {

    /**
     * These are assigned at the start of each clean() call and read by every helper.
     */
    private Connectivity connectivity;
    private Report report;
    private Control control;

    public void clean(Connectivity conn, Map atomMap) {

        connectivity = conn;
        control = conn.control; 
        report = conn.report;     
    
	if (control.rawMode)
	    return;

	// Fragments skip every cleaning and aromatization step and are only canonized.
	if (conn.isFragment()) {
	    new Canonizer(conn);
	    return;
	}

	for (Iterator it=conn.bondIterator(); it.hasNext();) {  
	    Bond bond = (Bond)it.next();
	    // Aromaticity is cleared and the order set to 0 so that valence fixing and cleaning start
	    // from plain bonds; the Aromatizer decides aromaticity again later. fixPolarBonds treats
	    // order 0 as aromatic.
	    if (bond.isAromatic()) { // remove aromaticity information
		bond.setOrder(0);
		bond.setAromatic(false);
	    }
	}

	// set valences, report issues and remove hydrogens
	sanitizeAtoms();

	// Set by any step that alters charges, bonds or isotopes, so that valences and hydrogens are
	// recomputed once afterwards.
	boolean changed = false;
	// chemical cleaning
	if (control.doCleaning()) {
	    if (control.normalizeIsotopes())
		if (normalizeIsotopes())
		    changed = true;
	    boolean changedBondFlag=false;
            boolean changedRingFlag=false;
            // Only single bonds are considered. A bond from a cation atom to an anion atom is
            // removed; the cation's charge goes up by 1 and the anion's down by 1. It is removed
            // through the iterator so the loop can continue, and then from both atoms' connection
            // lists so those stay consistent.
            for (Iterator ii=connectivity.bondIterator();ii.hasNext();) {
                Bond bd1=(Bond)ii.next();
                if (bd1.order()!=1) 
		    continue;
                if (bd1.atom1.isCationAtom() && bd1.atom2.isAnionAtom()){
                    bd1.atom1.incrementFormalCharge(+1);
                    bd1.atom2.incrementFormalCharge(-1);
                    ii.remove();                    
                    bd1.atom1.removeConnection(bd1.atom2);
                    bd1.atom2.removeConnection(bd1.atom1);
                    report.addInfoItem("bond "+bd1.atom1.getSymbol()+"-"+bd1.atom2.getSymbol()+" changed to salt bond");
		    if (bd1.isInRing()) {
			changedRingFlag = true;
		    }
                    changedBondFlag = true;
                } 
                else if (bd1.atom2.isCationAtom() &&  bd1.atom1.isAnionAtom()){
                    bd1.atom2.incrementFormalCharge(+1);
                    bd1.atom1.incrementFormalCharge(-1);
                    ii.remove();
                    bd1.atom1.removeConnection(bd1.atom2);
                    bd1.atom2.removeConnection(bd1.atom1);
                    report.addInfoItem("bond "+bd1.atom1.getSymbol()+"-"+bd1.atom2.getSymbol()+" changed to salt bond");
		    if (bd1.isInRing()) {
			changedRingFlag = true;
		    }
                    changedBondFlag = true;                               
                }
            }
	    // a removed ring bond changes ring membership
	    if (changedRingFlag) {
		connectivity.markRingBonds();
	    }
            if (changedBondFlag) {
                changed = true;
	    }
            if (fixPolarBonds())
		changed = true;
            if (fixNitroGroups())
		changed = true;
            if (control.normalizeCharges())
		if (normalizeCharges())
		    changed = true;
            // Atom-number cleaning always counts as a change, even when nothing was renumbered.
            if (control.cleanAtomNumbers()) {
                conn.cleanAtomNumbers();
		changed = true;
	    }			
        }

	// chemical cleaning which makes polar nitro groups standard
	if (control.polarNitro())
	    if (fixPolarNitro())
		changed = true;

	// set valence again (if something was changed above)
	if (changed) 
	    sanitizeAtoms();

	// aromatization
	Aromatizer aromatizer = new Aromatizer();
	// The same Aromatizer instance is kept so that restore() at the end can receive the aromatic
	// bonds.
	aromatizer.process(conn);

	// protonate acids and bases (if requested)
	if (control.ionize() == true)
	    Ionizer.ionize(conn);

	// stereo processing
	if (control.doStereo()) {
	    // E/Z stereo is assigned only when an atom map is given, but ring E/Z stereo is removed
	    // whenever stereo processing is on.
	    if (atomMap != null) {
		Stereo.assignEZStereo(conn, atomMap);
	    }
	    Stereo.removeRingEZStereo(conn);
	}

	// set aromatic bonds to order 0
	for (Iterator it=conn.bondIterator(); it.hasNext();) {
	    Bond bond = (Bond)it.next();
	    if (bond.isAromatic())
		bond.setOrder(0);
	}
		
	// canonize (create unique signatures for each atom)
	new Canonizer(conn);

	if (conn.isFragment()) return;

	// collect aromatic bonds and hand them back to the aromatizer
	List aromaticBonds = new ArrayList();
	// Aromatic bonds are collected after canonization, so they reach restore() in the canonical
	// bond order.
	for (Iterator it=conn.bondIterator(); it.hasNext();) {
	    Bond bond = (Bond)it.next();
	    if (bond.isAromatic()) {
		aromaticBonds.add(bond);
	    }
	}
	aromatizer.restore(aromaticBonds);    
    }

                
    /**
     * Fixes valences and reports special atoms on every call. Hydrogen removal and addition happen
     * only when cleaning is enabled. A later match overwrites the report prefix.
     */
    private void sanitizeAtoms() {

	Valence valence = new Valence(connectivity);
	valence.fixValences();

	// check atoms and report special cases
	for (Iterator it = connectivity.atomIterator(); it.hasNext();) {      
	    Atom atom = (Atom)it.next();
	    if (control.fixCharges() == true && atom.isCationAtom())
		Valence.fixCationCharge(atom, report);
	    if (atom.isMetal())
		report.addInfoItem("This is organometallic structure");
	    if (atom.isNobleGas())
		report.addInfoItem("Contains noble gas");
	    if (atom.getIsotopeMass() > 0)
		report.addInfoItem("Contains isotope");
	    if (atom.getImplicitHydrogenCount() > 6 && !control.keepMoleculesWithNonstandardValence())
		report.prefix = "Strange valence - too many Hs";
        }

	if (!control.doCleaning())
	    return;

	int removeHydrogens = control.removeHydrogensOption();

	// remove standard hydrogens (depending on the option)
	for (Iterator it = connectivity.atomIterator(); it.hasNext();) {      
	    Atom atom = (Atom)it.next();
	    // H_NONE keeps every hydrogen, H_NODEPICT keeps hydrogens on ring stereo centers, and
	    // H_NOSTEREO keeps hydrogens on stereo centers. Any other option removes every standard
	    // hydrogen.
	    if (atom.isStandardHydrogen() && removeHydrogens != Control.H_NONE
		    && (removeHydrogens != Control.H_NODEPICT || !atom.isHydrogenOnRingStereoCenter())
		    && (removeHydrogens != Control.H_NOSTEREO || !atom.isHydrogenOnStereoCenter())) {     
		// The atom leaves the iterated list first; a failure while clearing its references only
		// sets the report prefix and the loop goes on.
		it.remove();
		try {
		    removeAtomReferences(atom);
		} catch (ParsingException ex) {
		    report.prefix = ex.getMessage();
		}
	    }
        }
	// add explicit Hs (if requested)
	if (control.addHydrogensOption() > 0)
	    connectivity.addExplicitHydrogens(control.addHydrogensOption());
    }

    /**
     * Removes the atom from the connectivity, then clears it from every tetrahedral stereo list
     * and E/Z reference. A stereo center left with more than one empty slot loses its stereo. For
     * example, a center that already had one empty slot and now loses an explicit H is dropped.
     */
    private void removeAtomReferences(Atom atom) throws ParsingException {
	
	// update connectivity
	connectivity.removeAtom(atom);

	// update stereo centers
	for (Iterator it = connectivity.atomIterator(); it.hasNext();) {      
	    Atom theatom = (Atom)it.next();
	    if (theatom.isStereo()) {
		AtomStereo astereo = theatom.getStereo();
		int count = 0;
		for (int i = 0; i < 4; i++) {
		    if (astereo.getAtom(i) == null)
			count++;
		    else if (astereo.getAtom(i) == atom) {
			astereo.setAtom(null, i);
			count++;
		    }
		}
		if (count > 1) {
		    theatom.setStereo(null);
		    report.addInfoItem("C4 stereo ignored");
		}
	    }
        }
	
	// update E/Z bonds
	for (Iterator it  = connectivity.bondIterator(); it.hasNext();) {
	    Bond bond = (Bond)it.next();
	    if (bond.isEZStereo()) {
		EZStereo ezstereo = bond.getEZStereo();
		for (int i = 0; i < 4; i++) {
		    // E/Z references are only set to null; the bond keeps its E/Z stereo object.
		    if (ezstereo.getRefAtom(i) == atom) {
			ezstereo.setRefAtom(null, i);
		    }
		}
	    }
	}
    }

    // allow polar bonds to "relax" by detecting polarity and
    // losing charges
    private boolean fixPolarBonds() {

	boolean result = false;

	// A bond qualifies only between two organic atoms with charges +1 and -1. Between two
	// nitrogens it must already be double, and boron is excluded. Orders 1 and 2 go up by one,
	// order 0 becomes 2, and both charges become 0. For example, a single N+-O- becomes a neutral
	// N=O. Order 3 is left unchanged.
	for (Iterator it = connectivity.bondIterator(); it.hasNext();) {
	    Bond bd1 = (Bond)it.next();
	    Atom a1 = bd1.atom1;
	    Atom a2 = bd1.atom2;
	    // check if we have a polar bond
	    if (!((a1.getFormalCharge() == 1  && a2.getFormalCharge() == -1) ||
		(a1.getFormalCharge() == -1 && a2.getFormalCharge() == 1)))
		continue;
	    // only between organic atoms
	    if (!(a1.isOrganic() && a2.isOrganic()))
		continue;
	    // N+-N- only when double bonded
	    if (a1.isNitrogen() && a2.isNitrogen() && bd1.order() != 2)
		continue;
	    if (a1.isBoron() || a2.isBoron())
		continue;
	    // raise the bond order
	    if (bd1.order() > 0 && bd1.order() < 3) {
		a1.setFormalCharge(0);
		a2.setFormalCharge(0);
		bd1.setOrder(bd1.order()+1);
		report.addInfoItem("Cleaned polar bond");
		result = true;
	    }
	    if (bd1.order() == 0) {// aromatic 
		a1.setFormalCharge(0);
		a2.setFormalCharge(0);
		bd1.setOrder(2);
		report.addInfoItem("Cleaned polar (aromatic) bond");
		result = true;
	    }   
	}

	return result;
    }

    // normalise nitro groups
    private boolean fixNitroGroups() {
	
	boolean result = false;

	// Each atom is passed to Valence.normalizeNitroOxide, and every atom it changes adds one
	// report item.
	for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
	    Atom atom = (Atom)it.next();
	    if (Valence.normalizeNitroOxide(atom)) {
		report.addInfoItem("Fixed error in nitro group");
		result = true;
	    }
        }

	return result;
    }

    // convert double/triple bonded nitrogens into the charge-separated
    // form (N+ with a negatively charged neighbor)
    private boolean fixPolarNitro() {

	boolean result = false;

	// Only nitrogens with a double bond are considered; double bonds count only toward neighbors
	// outside rings. With one triple and one counted double, the triple drops to double and its
	// neighbor gets -1. With two counted doubles, or one on an aromatic nitrogen, the last counted
	// double becomes single and its neighbor gets -1. In each case the nitrogen gets +1; for
	// example O=N=O becomes O=[N+]-[O-].
	for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
	    Atom theAtom = (Atom)it.next();
	    if (!theAtom.isNitrogen())
		continue;
	    if (!theAtom.hasDoubleBond())
		continue;
	    int dCount = 0;
	    int tCount = 0;
	    Atom a1 = null, a2 = null;
	    Bond b1 = null, b2 = null;
	    for (Iterator i2 = theAtom.atomIterator(); i2.hasNext();) {
		Atom ngbAtom = (Atom)i2.next();
		Bond bond = theAtom.getBond(ngbAtom);
		if (bond.isDouble() && !ngbAtom.isInRing()) {
		    dCount++; a1 = ngbAtom; b1 = bond;
		}
		if (bond.isTriple()) {
		    tCount++; a2 = ngbAtom; b2 = bond;
		}
	    }
	    if (tCount == 1 && dCount == 1) {
		theAtom.setFormalCharge(1);
		b2.setOrder(2);
		a2.setFormalCharge(-1);
		result = true;
		continue;
	    }
	    if (dCount == 2) {
		theAtom.setFormalCharge(1);
		b1.setOrder(1);
		a1.setFormalCharge(-1);
		result = true;
		continue;
	    }

            if (theAtom.isAromatic() && dCount == 1) {
		theAtom.setFormalCharge(1);
		b1.setOrder(1); 
		a1.setFormalCharge(-1);
		result = true;
		continue;
	    }
	}
	    
	return result;
    }

    /**
     * Returns true if Valence.normalizeCharge changed any atom.
     */
    private boolean normalizeCharges() {

	boolean result = false;

	// for all atoms: normalize charge
	for (Iterator it=connectivity.atomIterator(); it.hasNext();) {
	    Atom atom = (Atom)it.next();
	    if (Valence.normalizeCharge(atom)) {
		result = true;
	    }
        }

	return result;
    }

    /**
     * Clears every isotope mass and adds one report item per changed atom. Although public, it
     * needs clean() to have set connectivity and report first.
     */
    public boolean normalizeIsotopes() {

	boolean result = false;

	// for all atoms: should not contain any isotope
	for (Iterator it=connectivity.atomIterator(); it.hasNext();) {
	    Atom atom = (Atom)it.next();
	    if (atom.getIsotopeMass() != 0) {
		atom.setIsotopeMass(0);
		result = true;
		report.addInfoItem("Normalizing isotope");
	    }
        }

	return result;
    }

}
