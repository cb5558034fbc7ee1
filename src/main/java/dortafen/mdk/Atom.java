package dortafen.mdk;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import dortafen.util.Colors;

/**
 * Atom class keeps data for a single atom in a molecule
 *
 * @see Bond
 */

public class Atom implements Comparable {
    private int atomicNumber;
    private int implicitHydrogens = -1;
    private int formalCharge = 0;
    private int isotopeMass = 0;
    private int radicalType = 0;
    private boolean aromatic = false;
    private boolean inRing = false;
    private Map properties = null;
    /**
     * R-group index for R atoms: 0 means plain "R", 1 to 9 mean "R1" to "R9", and -1 means the
     * atom is not an R atom.
     */
    int number = -1;
    int rGroup = -1; // R atom type
    private Color bgColor = null;
    private String tag = null;
    boolean flag = false;
    int variable = 0; // temporary variable used by the algorithms
    long atomId = 0;

    /**
     * Neighbours are keyed and ordered by compareTo, so ordering depends on atomId and, on ties,
     * on bond count at the time of insertion; changing atomId or the bond count of an atom already
     * used as a key can make lookups in other atoms' maps fail.
     */
    TreeMap<Atom, Bond> connections = new TreeMap<Atom, Bond>();
    AtomQuery attachment = null;   // attachment point data
    private AtomStereo stereo = null;

    public static final int NOT_KNOWN = -1;


    /**
     * Two or three parameter Atom contructor.
     *
     * @param int     atom atomic number
     * @param int     crg formal charge
     * @param int     H implicit H atoms number (-1 = unknown)
     */


    public Atom(int atomicNumber, int crg, int implicitHydrogens) {
        this.atomicNumber = atomicNumber;
        formalCharge = crg;
        this.implicitHydrogens = implicitHydrogens;
    }


    public Atom(int atomicNumber, int crg) {
        this.atomicNumber = atomicNumber;
        formalCharge = crg;
    }

    public Atom(int atomicNumber) {
        this.atomicNumber = atomicNumber;
    }

    /**
     * Atom constructor with atomic symbol
     */
    public Atom(String symbol) {

        // The table lookup runs first and is overwritten below only for R symbols, so "R" and
        // "R1".."R9" end up as atomic number 121 whatever the table returns.
        int an = AtomicData.getAtomicNumber(symbol); // atomic number
        if (symbol.equals("R")) {
            an = AtomicData.STAR; // R or R1
            number = 0;
        } else if (symbol.startsWith("R")) {
            // Only the second character is read, so "R12" is taken as R1; "R0" or a non-digit
            // second character keeps the table result and leaves number at -1.
            char z = symbol.charAt(1);
            if (z > '0' && z <= '9') {
                an = AtomicData.STAR;
                number = z - '0';
            }
        }

        atomicNumber = an;
    }

    /**
     * default empty Atom constructor
     */
    public Atom() {
    }

    /**
     * copy constructor
     */
    public Atom(Atom atom) {
        // Only the element data is copied; connections, ring flag, stereo, properties, radical
        // type, tag, colour and the algorithm flag and variable start fresh, so the copy has no
        // bonds.
        this.atomicNumber = atom.atomicNumber;
        this.formalCharge = atom.formalCharge;
        this.implicitHydrogens = atom.implicitHydrogens;
        this.isotopeMass = atom.isotopeMass;
        this.aromatic = atom.aromatic;
        this.number = atom.number;
        atomId = atom.atomId;
        this.rGroup = atom.rGroup;
    }


    /**
     * Returns String with atomic symbol
     *
     * @return atomic symbol
     */
    public String getSymbol() {
        String symbol;
        // rGroup takes precedence over number; the number branch is reached only when rGroup is
        // negative, and an R atom with both negative falls through to the table symbol.
        if (atomicNumber == AtomicData.STAR) {  // R atom
            if (rGroup == 0)
                return "R";
            else if (rGroup > 0)
                return "R" + rGroup;


            if (number == 0)
                return "R";
            else if (number > 0)
                return "R" + number;
        }

        // other atom

        symbol = AtomicData.getSymbol(atomicNumber);


        return symbol;
    }

    /**
     * Returns number of explicitly attached atoms.
     *
     * @return number of attached atoms
     */
    public int bondCount() {
        return connections.size();
    }

    public int nonhydrogenBondCount() {
        int r = 0;
        Iterator ai = atomIterator();
        while (ai.hasNext()) {
            Atom a = (Atom) ai.next();
            if (!a.isHydrogen())
                r++;
        }
        return r;
    }


    /**
     * Returns number of bonds to ring atoms
     *
     * @return number of bonds to ring atoms , 0 for non-ring atom
     */
    public int ringBondCount() {

        int r = 0;
        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond bond = (Bond) bi.next();
            if (bond.isInRing())
                r++;
        }

        return r;
    }


    /**
     * Not implemented: always returns false
     *
     * @param int size number of atoms in the ring
     * @return false
     */
    public boolean isInRingSize(int size) {
        return false;
    }


    /**
     * Tests whether the atom is in a ring
     *
     * @return true if the atom is in a ring
     * @see setInRing method
     */
    public boolean isInRing() {
        return inRing;
    }


    /**
     * Sets inRing flag
     *
     * @param boolean inRing
     * @see isInRing method
     */
    final void setInRing(boolean inRing) {
        this.inRing = inRing;
    }


    /**
     * Returns smallest ring size to which the atom belongs (or 0 for nonring atoms)
     *
     * @return smallest ring size for ring atoms (0 for nonring atoms)
     */
    public int getSmallestRingSize() {

        // 9999 is a sentinel larger than any real ring; sizes below 3 are ignored, and if no bond
        // reports a ring of 3 or more the result is 0.
        int smallest = 9999;

        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond bond = (Bond) bi.next();
            int ss = bond.getSmallestRingSize();
            if (ss >= 3 && ss < smallest)
                smallest = ss;
        }
        if (smallest == 9999)
            smallest = 0;

        return smallest;
    }


    /**
     * Sets atomic number. The number of implicit hydrogen is reset
     * to "-1" (i.e. unknown)
     *
     * @param an atomic number
     */
    public void setAtomicNumber(int an) {
        atomicNumber = an;
        // Changing the element invalidates the old hydrogen count, so it is reset to unknown; use
        // setAtomicNumberAndHCount to keep a known count.
        implicitHydrogens = -1;
    }

    /**
     * Sets atomic number and H count in a single call
     *
     * @param atomicNumber atomic number
     * @param H            hydrogen count
     * @see setAtomicNumber
     */
    public void setAtomicNumberAndHCount(int atomicNumber, int H) {
        this.atomicNumber = atomicNumber;
        implicitHydrogens = H;
    }

    /**
     * Sets aromatic flag for this atom
     *
     * @param b true sets aromatic flag
     */
    public void setAromatic(boolean b) {
        aromatic = b;
    }

    /**
     * Test aromatic flag
     *
     * @return true if atom is aromatic
     */
    public boolean isAromatic() {
        return aromatic;
    }


    /**
     * Set atom isotopic mass. Passing zero value means natural isotopic abundance
     *
     * @param i atom's isotopic mass
     */
    public void setIsotopeMass(int i) {
        isotopeMass = i;
    }

    /**
     * Returns atom's isotopic mass. A zero value means natural
     * isotopic abundance
     *
     * @return atom's isotopic mass
     */
    public int getIsotopeMass() {
        return isotopeMass;
    }

    /**
     * Tests whether a non-zero isotopic mass has been set
     */
    public boolean isIsotope() {
        if (isotopeMass != 0)
            return true;
        else
            return false;
    }


    /**
     * Sets free radical type for the atom
     *
     * @param r free radical type (0 = none)
     */
    public void setRadicalType(int r) {
        radicalType = r;
    }

    /**
     * Returns radical type for the atom
     *
     * @return free radical type (0 = none)
     */
    public int getRadicalType() {
        return radicalType;
    }


    /**
     * Returns atom id
     */
    public int id() {
        return (int) atomId;
    }


    /**
     * Sets atomic formal charge
     *
     * @param i formal charge
     */
    public void setFormalCharge(int i) {
        formalCharge = i;
    }

    /**
     * Gets atomic formal charge
     *
     * @return atomic formal charge
     */
    public int getFormalCharge() {
        return formalCharge;
    }


    /**
     * Sets atom-related property
     *
     * @param key property name
     * @param v   property value
     */
    public void setProperty(String key, double v) {

        if (properties == null)
            properties = new HashMap();
        properties.put(key, new Double(v));
    }


    /**
     * Returns atom-related property
     * Returns Double.NaN if such a property has not been defined
     */
    public double getProperty(String name) {

        Object oo;

        // A missing properties map shows up here as a NullPointerException and is reported as NaN,
        // the same as an absent key.
        try {
            oo = properties.get(name);
        } catch (NullPointerException ex) {
            return Double.NaN;
        }
        if (oo == null)
            return Double.NaN;

        return ((Double) oo).doubleValue();
    }

    /**
     * Returns map holding all atom-related properties.
     * The map will be null if no properties have been specified
     *
     * @return map with atom properties
     */
    public Map getProperties() {
        return properties;
    }


    /**
     * Increments formal charge
     *
     * @param int charge charge increment
     */
    public void incrementFormalCharge(int charge) {
        formalCharge += charge;
    }


    /**
     * Sets number of hydrogen atoms attached to the atom.
     * Passing -1 means that the number of H is not known.
     *
     * @param int H number of implicit hydrogen atoms
     */
    public void setImplicitHydrogenCount(int H) {
        implicitHydrogens = H;
    }


    /**
     * Gets number of implicit hydrogen atoms attached to the atom.
     * A return value of -1 means that the number of H is not known.
     *
     * @return number of hydrogen atoms attached to the atom
     * @see   setImplicitHydrogenCount
     */
    public int getImplicitHydrogenCount() {
        return implicitHydrogens;
    }

    /**
     * Change number of hydrogen atoms attached to the atom
     */
    public void incrementImplicitHydrogenCount(int H) {
        // Clamped at zero, so a decrement larger than the count leaves 0 rather than a negative
        // value; this also turns an unknown count (-1) into a known count as soon as it is
        // incremented.
        implicitHydrogens += H;
        if (implicitHydrogens < 0)
            implicitHydrogens = 0;
    }


    /**
     * Returns number of hydrogen atoms (both explicit and implicit) attached to the atoms
     */
    public int getHydrogenCount() {
        // Starts from the implicit count, so if that is unknown (-1) the result is one less than
        // the number of explicit hydrogens.
        int count = implicitHydrogens;

        // count the attached explicit hydrogens
        Iterator ai = atomIterator();
        while (ai.hasNext()) {
            Atom at = (Atom) ai.next();
            if (at.isHydrogen())
                count++; // explicit hydrogen
        }

        return count;

    }


    public void remove1Hydrogen() {
        if (implicitHydrogens > 0)
            implicitHydrogens--;
    }


    /**
     * Hydrogenates atom by adding enough H atoms to get neutral valence
     */

    public void hydrogenate() {
        // assuming default valence of carbon and nitrogen; aromatic bonds count as the single
        // bonds they become below
        int valence = 0;
        Iterator oi = bondIterator();
        while (oi.hasNext()) {
            Bond bond = (Bond) oi.next();
            valence += bond.isAromatic() ? 1 : bond.order();
        }
        if (atomicNumber == 6)
            implicitHydrogens = 4 - valence;

        if (atomicNumber == 7)
            implicitHydrogens = 3 - valence;

        // Also turns an unknown (-1) count on any other element into 0.
        if (implicitHydrogens < 0)
            implicitHydrogens = 0;

        // fix bond order
        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond bond = (Bond) bi.next();
            // Aromatic bonds become single before the aromatic flag and charge are cleared, so the
            // atom ends up as a neutral, saturated non-aromatic centre.
            if (bond.isAromatic())
                bond.setOrder(1);
        }

        setAromatic(false);
        setFormalCharge(0);

    }

    /**
     * Returns total number of atoms connected to this atoms
     * (including implicit hydrogens)
     */
    public int getTotalConnectionCount() {
        // Implicit hydrogens are added as they stand, so an unknown count (-1) lowers the total by
        // one; requireTotalConnectionCount throws in that case instead.
        return connections.size() + implicitHydrogens;
    }


    public int getExplicitConnectionCount() {
        return connections.size();
    }


    /**
     * Returns sum of all bond orders
     *
     * @return sum of all bond orders
     */
    public int getSumOfBondOrders() {

        // Each implicit hydrogen counts as one bond order. For example, a carbon with one double
        // bond, one single bond and 1 H gives 2 + 1 + 1 = 4.
        int sum = implicitHydrogens;

        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond bond = (Bond) bi.next();
            sum += bond.order();
        }

        return sum;
    }

    /**
     * Returns true if the atom holds attachment point data
     */
    final boolean hasAttachment() {
        if (attachment != null)
            return true;
        else
            return false;
    }


    final int getRGroup() {
        return rGroup;
    }


    public void setTag(String s) {
        tag = s;
    }

    public String getTag() {
        return tag;
    }


    /**
     * Sets color for rendering the atom's background
     */
    public void setBgColor(Object o) {
        bgColor = Colors.parseColor(o);
    }

    /**
     * Returns rendering color for the atom's background
     */
    public Color getBgColor() {
        return bgColor;
    }


    /**
     * Sets / clear internal flag for the atom
     */
    public void setFlag(boolean b) {
        flag = b;
    }


    /**
     * Returns true if atom-related flag has been set
     *
     * @return true if atom has been flagged
     */
    public boolean hasFlag() {
        return flag;
    }


    /**
     * Set variable related to the atom - used as a temporary variable
     * by the algorithms
     *
     * @param v int
     */
    public void setVar(int v) {
        variable = v;
    }

    /**
     * Returns variable related to the atom - used as a temporary variable
     * by the algorithms
     *
     * @return var int
     */
    public int getVar() {
        return variable;
    }

    public int getAtomicNumber() {
        return atomicNumber;
    }

    public int getSpecialType() {

        // Total connection count, implicit hydrogens included, decides the subtype below; 122
        // marks a C, N, O or S with an unexpected count, and 121 marks an element needing no
        // special treatment.
        int tcc = getTotalConnectionCount();


        switch (atomicNumber) {
            case 9:   // F
            case 17:  // Cl
            case 35:  // Br
            case 53:  // I
                return 150;
            case 6:   // C
            {
                if (isAromatic())
                    return 134;


                if (tcc == 1)
                    return 130;
                if (tcc == 2)
                    return 131;
                if (tcc == 3)
                    return 132;
                if (tcc == 4)
                    return 133;

                return 122;  // other connection count
            }
            case 7:   // N
            {
                // For aromatic nitrogen the connection count is checked before the charge, so a
                // charged aromatic N with 2 or 3 connections gets 139 or 140, not 141; with any
                // other count it falls through to the non-aromatic rules.
                if (isAromatic()) {
                    if (tcc == 2)
                        return 139;
                    if (tcc == 3)
                        return 140;
                    if (formalCharge > 0)
                        return 141;
                }

                if (tcc == 1)
                    return 135;
                if (tcc == 2)
                    return 136;
                if (tcc == 3)
                    return 137;
                if (tcc == 4 && formalCharge > 0)
                    return 138;


                return 122;

            }
            case 8: // O
            {
                if (isAromatic())
                    return 144;

                if (tcc == 1)
                    return 142;
                if (tcc == 2)
                    return 143;

                return 122;  // other connection count

            }
            case 16:  // S
            {
                if (isAromatic())
                    return 149;

                if (tcc == 1)
                    return 145;
                if (tcc == 2)
                    return 146;
                if (tcc == 3)
                    return 147;
                if (tcc == 4)
                    return 148;

                return 122;  // other connection count
            }
            case 15:  // P
                return 151;

        }

        return 121;  // other atom ==> no special treatment is required
    }


    /**
     * Very low-level method that just adds a connection to atom 'a'
     * through the bond 'bond'. It does not do any check (e.g. it does not check
     * whether this connection is already in the list)
     *
     * @param a   atom
     * @param bond bond
     */
    public void addConnection(Atom a, Bond bond) {
        // The map key is the neighbour, so adding a second bond to the same atom replaces the
        // first one; the neighbour's own map has to be updated separately to keep both sides
        // consistent.
        connections.put(a, bond);
    }

    /**
     * Very low-level method that just removes a connection to Atom a
     * It does not do any checks.
     *
     * @param a atom
     */
    public void removeConnection(Atom a) {
        connections.remove(a);
    }


    /**
     * Associates stereo data with the atom object
     *
     * @param ad stereo data
     */
    final void setStereo(AtomStereo ad) {
        stereo = ad;
    }

    public AtomStereo getStereo() {
        return stereo;
    }


    /**
     * Creates the stereo data object if needed and sets its type to undefined
     *
     * @param numC1 not used
     */
    final void initStereo(int numC1) {
        if (stereo == null)
            stereo = new AtomStereo();
        // Type -1 marks the stereo data as undefined; existing stereo data is reused and only its
        // type is reset.
        stereo.setType(-1);
    }


    /**
     * Fixes the stereo atoms on hydrogen atoms to ensure
     * that one stereo neighbour always is the hydrogen.
     */
    final void fixStereoHydrogens() {
        if (!isStereo())
            return;

        int hc = 0; // number of H atoms
        Atom hatom = null;


        Iterator ai = atomIterator();
        while (ai.hasNext()) {
            Atom a = (Atom) ai.next();
            if (a.isHydrogen()) {
                hc++;
                hatom = a;
            }
        }


        // A stereo centre may carry at most one explicit hydrogen; with more than one the hydrogen
        // to use cannot be chosen, so processing stops.
        if (hc > 1) {
            throw new RuntimeException("Stereo error 1539");
        }


        // if in allene
        if (isInAllene()) {
            // search for the allene end atoms
            // their H atoms have to be included as one of 4 atoms
            Atom[] frp = stereo.getAtoms(); // 4 stereoatoms
            // getAlleneEnds returns null when the two chain arms differ in length, and then the
            // get calls below throw.
            List list = getAlleneEnds(); // end atoms of the allene chain
            Atom fa = (Atom) list.get(0);
            Atom la = (Atom) list.get(1);

            // now for the first neighbour add H to the stereoatoms
            ai = fa.atomIterator();
            while (ai.hasNext()) {
                Atom a = (Atom) ai.next();
                if (a.isHydrogen())
                    frp[1] = a;
            }

            // now for the second neighbour add H
            ai = la.atomIterator();
            while (ai.hasNext()) {
                Atom a = (Atom) ai.next();
                if (a.isHydrogen())
                    frp[3] = a;
            }


            return;

        }

        // for central atom
        if (hc <= 0)
            return;

        Atom[] frp;
        frp = stereo.getAtoms();
        // The hydrogen takes the empty slot that stood for the implicit one; where that slot is
        // depends on the input (0 or 1 from SMILES, any from a molfile).
        for (int i = 0; i < 4; i++)
            if (frp[i] == null) {
                frp[i] = hatom;
                break;
            }

    }


    final int requireTotalConnectionCount() {
        if (implicitHydrogens < 0) {
            // Callers that need a definite count go through here, so an unknown hydrogen count
            // fails loudly instead of silently lowering the total by one.
            throw new RuntimeException(this + " number of H not known !");
        }
        return implicitHydrogens + bondCount();

    }


    /**
     * Gets bond that connects two atoms (null if such a bond does not exist)
     */
    public Bond getBond(Atom a) {
        return connections.get(a);
    }

    /**
     * Returns true if the atom is connected with atom a,
     * or false otherwise.
     */
    public boolean isConnectedWith(Atom a) {
        if (connections.keySet().contains(a))
            return true;
        else
            return false;
    }


    public boolean isCarbon() {
        if (atomicNumber == 6)
            return true;
        else
            return false;
    }

    public boolean isNitrogen() {
        if (atomicNumber == 7)
            return true;
        else
            return false;
    }

    public boolean isOxygen() {
        if (atomicNumber == 8)
            return true;
        else
            return false;
    }

    public boolean isNorO() {
        if (atomicNumber == 7 || atomicNumber == 8)
            return true;
        else
            return false;
    }

    public boolean isNorOorS() {
        if (isNorO() || isSulphur())
            return true;
        else
            return false;
    }

    public boolean isOorS() {
        if (isOxygen() || isSulphur())
            return true;
        else
            return false;
    }


    public boolean isSorSeorTe() {
        if (atomicNumber == 16 || atomicNumber == 34 || atomicNumber == 52)
            return true;
        else
            return false;
    }

    public boolean isSulphur() {
        if (atomicNumber == 16)
            return true;
        else
            return false;
    }

    public boolean isPhosphorus() {
        if (atomicNumber == 15)
            return true;
        else
            return false;
    }

    /**
     * Tests whether this atom is halogene (F, Cl, Br, I)
     */
    public boolean isHalogene() {
        if (atomicNumber == 9 || atomicNumber == 17 || atomicNumber == 35 || atomicNumber == 53)
            return true;
        else
            return false;
    }

    public boolean isBoron() {
        if (atomicNumber == 5)
            return true;
        else
            return false;
    }

    /**
     * Tests whether the atom is hydrogen
     */
    public boolean isHydrogen() {
        if (atomicNumber == 1)
            return true;
        else
            return false;
    }

    /**
     * Tests whether an atom is 'standard hydrogen'  -  e.g. H
     * bonded to exactly one non-hydrogen atom, no isotope, no charge
     *
     * @return if the atom appears to be standard hydrogen atom
     */
    public boolean isStandardHydrogen() {
        // not hydrogen
        if (!isHydrogen())
            return false;

        // charged
        if (formalCharge != 0)
            return false;

        // not terminal
        if (bondCount() != 1)
            return false;

        // isotope
        if (isotopeMass != 0)
            return false;

        // parent is hydrogen
        Atom p = getParent();
        if (p != null) {
            if (p.isHydrogen())
                return false;
        }

        return true;
    }


    /**
     * Tests whether the H atom is connected with a stereo atom
     * that has at least 3 ring bonds
     */
    final boolean isHydrogenOnRingStereoCenter() {
        if (!isHydrogen())
            return false;
        Atom p = getParent();
        if (p == null)
            return false;

        if (p.isRingStereoCenter())
            return true;
        else
            return false;
    }


    /**
     * Tests whether the atom is a stereo atom
     * with at least 3 bonds in ring
     */
    final boolean isRingStereoCenter() {

        if (!isStereo())
            return false;

        if (ringBondCount() >= 3)
            return true;
        else
            return false;

    }


    /**
     * Tests whether the atom is hydrogen connected to
     * a stereo atom
     */
    final boolean isHydrogenOnStereoCenter() {
        if (!isHydrogen())
            return false;
        Atom p = getParent();
        if (p == null)
            return false;

        if (p.isStereo())
            return true;
        else
            return false;
    }

    /**
     * Tests whether the atom is an uspecified atom (*)
     */
    public boolean isStar() {
        if (atomicNumber == AtomicData.STAR)
            return true;
        else
            return false;
    }


    /**
     * Tests whether the atom is an R atom
     * checks the atomic number and the query R group
     */
    public boolean isRatom() {
        // Unlike isStar, which accepts any atomic number 121, this also needs an R-group number of
        // 0 or more.
        if (atomicNumber == AtomicData.STAR && number >= 0)
            return true;
        else
            return false;
    }


    /**
     * Tests whether the atom is a typical atom found in organic compounds
     * (e.g. C,N,O,halogenes,)
     */
    public boolean isOrganic() {
        if (isCarbon())
            return true;

        if (isNorOorS())
            return true;

        if (isHalogene())
            return true;

        if (isHydrogen())
            return true;

        if (atomicNumber == 15)  // P
            return true;

        return false;
    }

    /**
     * Tests whether the atom is a noble gas atom
     */
    public boolean isNobleGas() {
        return AtomicData.nobleGasSymbols.contains(AtomicData.getSymbol(atomicNumber));
    }


    /**
     * Tests whether the atom is a metal (or metalloid)
     */
    public boolean isMetal() {
        // Anything that is not organic, hydrogen, a noble gas, As, R or * counts as a metal, so an
        // unknown element number is also reported as a metal.
        if (isOrganic())
            return false;
        if (isHydrogen())
            return false;

        if (isNobleGas())
            return false;

        if (atomicNumber == 33) // As is not metal
            return false;


        if (isRatom() || isStar())
            return false;

        return true;
    }


    /**
     * Checks whether hydrogen is acidic
     * (i.e. connected to N, O, S or P)
     */
    public boolean isAcidicHydrogen() {
        if (!isHydrogen())
            return false;

        Atom p = getParent();
        if (p == null)
            return false;

        if (!p.isNorOorS() && !p.isPhosphorus())
            return false;


        return true;
    }


    /**
     * Tests whether the atom is aromatic pyrrole-like nitrogen
     */
    public boolean isPyrroleNitrogen() {
        if (atomicNumber != 7)
            return false;

        if (aromatic == false)
            return false;

        // A pyrrole-type N has three single-bonded connections after the charge is taken off. For
        // example, aromatic N-H with 2 ring bonds and charge 0 gives 2 + 1 - 0 = 3; any non-single
        // bond rejects it.
        if (bondCount() + implicitHydrogens - formalCharge == 3) {
            Iterator bi = bondIterator();
            while (bi.hasNext()) {
                Bond b = (Bond) bi.next();
                if (b.order() != 1)
                    return false;

            }
            return true;
        } else
            return false;
    }


    public boolean isHBDonor() {
        if (isNorO() && getHydrogenCount() > 0)
            return true;
        else
            return false;
    }


    public boolean isHBAcceptor() {
        if (!isNorO())
            return false;

        // e.g. N+ cannot be H-bond acceptor
        if (getFormalCharge() > 0)
            return false;

        if (isNitrogen()) {
            // N=O is not acceptor e.g. for nitro

            Iterator ai = atomIterator();
            while (ai.hasNext()) {
                Atom a = (Atom) ai.next();
                if (a.isOxygen()) {
                    // Nitrogen double-bonded to any oxygen is rejected, which covers nitro and
                    // nitroso groups.
                    Bond bond = connections.get(a);
                    if (bond.isDouble())
                        return false;
                }
            }
            if (isPyrroleNitrogen())
                return false;

        }

        if (isOxygen()) {
            // e.g. Oxygen in  N+(=O)(O-)  nitro group is not H-bond acceptor
            // an ether, ester or water oxygen has no single parent and is no nitro oxygen
            Atom p = getParent();
            if (p == null)
                return true;

            if (isInNitro())
                return false;
        }


        return true;
    }


    public boolean isHydrophobe() {
        if (!isCarbon() && !isSulphur() && !isHalogene())
            return false;

        Iterator ai = atomIterator();
        while (ai.hasNext()) {
            Atom a = (Atom) ai.next();

            if (!a.isCarbon() && !a.isHalogene() && !a.isHydrogen())
                return false;
        }

        return true;
    }


    final void convertToPseudoAtom() {
        // N, O and S become pseudo atom 157, halogens 159, and other non-carbon atoms 156; carbon
        // keeps its element. The hydrogen count reset done by setAtomicNumber is then overridden
        // with 0.
        if (isNorOorS())
            setAtomicNumber(AtomicData.ACCEPTOR);
        else if (isHalogene())
            setAtomicNumber(AtomicData.HALOGENE);
        else if (!isCarbon())
            setAtomicNumber(AtomicData.POLAR);

        setImplicitHydrogenCount(0);
        setAromatic(false);
        setFormalCharge(0);

        stereo = null;
    }


    public boolean isCationAtom() {
        return AtomicData.metalSymbols.contains(AtomicData.getSymbol(atomicNumber));
    }

    public boolean isAnionAtom() {
        return AtomicData.electronegativeSymbols.contains(AtomicData.getSymbol(atomicNumber));
    }


    /**
     * Tests whether there is a single bond to the atom
     */
    public boolean hasSingleBond() {
        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond bond = (Bond) bi.next();
            if (bond.isSingle())
                return true;
        }
        return false;
    }

    /**
     * Tests whether there is a double bond
     */
    public boolean hasDoubleBond() {
        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond bond = (Bond) bi.next();
            if (bond.isDouble())
                return true;
        }
        return false;
    }

    /**
     * Tests whether there is a triple bond
     */
    public boolean hasTripleBond() {
        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond bond = (Bond) bi.next();
            if (bond.isTriple())
                return true;
        }
        return false;
    }


    /**
     * Returns true if the atom has exactly two bonds, both double
     * (allene-like structure)
     *
     * @return true if the atom is in allene
     */
    public boolean isInAllene() {
        if (bondCount() != 2)
            return false;
        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond bond = (Bond) bi.next();
            if (!bond.isDouble())
                return false;
        }
        return true;
    }

    public List getAlleneEnds() {
        if (!isInAllene())
            return null;

        List list0 = atomList();

        // The centre is marked as visited first so that each walk leaves through the bond pointing
        // away from it and never turns back along the chain.
        Set prev = new HashSet(); // keep those atoms to prevent back-tracking
        // it is filled with the center atom and then add the neigh atom in each step

        prev.add(this);

        Atom a0 = (Atom) list0.get(0);
        prev.add(a0);
        int c0 = 0;
        while (a0.isInAllene()) {
            c0++;
            List l0 = a0.atomList();
            a0 = (Atom) l0.get(0);
            // An allene atom has exactly two neighbours, so if the first one has already been
            // visited the walk takes the other one.
            if (prev.contains(a0))
                a0 = (Atom) l0.get(1);   // if already discovered go through the other bond
            prev.add(a0);
        }


        Atom a1 = (Atom) list0.get(1);
        prev.add(a1);
        int c1 = 0;
        while (a1.isInAllene()) {
            c1++;
            List l0 = a1.atomList();
            a1 = (Atom) l0.get(0);
            if (prev.contains(a1))
                a1 = (Atom) l0.get(1);   // if already discovered go through the other bond
            prev.add(a1);
        }

        // Chains of different length on the two sides give null, which callers have to handle.
        if (c0 != c1)
            return null;

        List result = new ArrayList();
        result.add(a0);
        result.add(a1);

        return result;
    }

    /**
     * Check if the atom is a part of the nitro group
     */
    public boolean isInNitro() {
        if (isOxygen()) {
            Atom p = getParent();
            if (p == null)
                return false;

            if (p.isNitrogen()) {
                Bond bond = connections.get(p);
                // The bond is looked up from this oxygen's own map, with the nitrogen parent as
                // the key.
                if (bond.isDouble())
                    if (p.isNitroNitrogen())
                        return true;
            }
        } else if (isNitrogen()) {
            if (isNitroNitrogen())
                return true;
        }

        return false;
    }

    public boolean isNitroNitrogen() {
        if (!isNitrogen())
            return false;


        int dc = 0;

        Iterator ai = atomIterator();
        while (ai.hasNext()) {
            Atom a = (Atom) ai.next();
            if (a.isOxygen()) {
                Bond bond = connections.get(a);
                if (bond.isDouble())
                    dc++;
            }
        }

        // Exactly two double-bonded oxygens are needed, which fits the charge-free N(=O)=O form;
        // the charged N+(=O)O- form has only one and is not matched.
        if (dc == 2)
            return true;
        else
            return false;

    }


    /**
     * Tests whether the atom is carbon of >C=O or O=C< type of fragment
     */
    public boolean isCarbonylCarbon() {
        if (!isCarbon())
            return false;

        // A carbonyl carbon must have exactly three connections counting implicit hydrogens, so an
        // unknown count (-1) makes this fail for neutral carbons.
        if (connections.size() + implicitHydrogens != 3)  // 3 connection
            return false;

        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond b = (Bond) bi.next();
            if (b.isDouble()) {
                Atom ba = b.getOtherAtom(this);
                if (ba.isOxygen())
                    return true;
            }
        }
        return false;
    }


    /**
     * Tests if the atom is multiple (double , triple, quadrupole etc) bonded to other atoms
     * and at least one of the atoms is not carbon
     *
     * @return true if the atom is multiple bonded to a heteroatom
     */
    public boolean isMultipleBondedToHeteroatom() {
        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond b = (Bond) bi.next();
            if (!b.isSingle()) {
                Atom a = b.getOtherAtom(this);
                if (!a.isCarbon())
                    return true;
            }
        }
        return false;
    }

    public boolean isDoubleBondedToNorOorS() {
        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond b = (Bond) bi.next();
            if (!b.isDouble())
                continue;

            Atom a = b.getOtherAtom(this);
            if (!a.isNorOorS())
                continue;

            return true;
        }
        return false;
    }


    public boolean isSp3Carbon() {

        if (!isCarbon())
            return false;

        if (connections.size() + implicitHydrogens != 4)  // 4 connection
            return false;

        return true;
    }


    /**
     * Tests whether certain heteroatom may be aromatic
     * (independent on Hueckel's criteria)
     */
    public boolean mayBeAromatic() {
        if (!AtomicData.heteroSymbols.contains(AtomicData.getSymbol(atomicNumber)))
            return false;

        // sulphur requirements
        if (isSulphur()) {
            if (bondCount() == 3 && formalCharge == 0)
                return false;
        }

        // phosphorus requirements
        if (isPhosphorus()) {
            // Phosphorus is accepted only when its bond orders plus implicit hydrogens add up to
            // exactly 3.
            if (getSumOfBondOrders() != 3)
                return false;
        }


        return true;
    }


    public int getHueckelElectronCount() {
        if (!isAromatic())
            return 0;
        if (isOxygen())
            return 2;
        if (isSorSeorTe())
            return 2;


        // check for exocyclic double bond
        Atom exocd = null; // exocyclic double bond
        Iterator bi = bondIterator();
        while (bi.hasNext()) {
            Bond b = (Bond) bi.next();
            if (b.isInRing())
                continue;
            // If there are several exocyclic double bonds, the last one visited decides the
            // result.
            if (b.isDouble())
                exocd = b.getOtherAtom(this);
        }


        if (isNitrogen()) {
            if (exocd != null)
                return 1;

            // Counted after the exocyclic check. A two-connection N such as the one in pyridine
            // gives 1 electron, as do charged N+ and N with an exocyclic double bond; otherwise N
            // gives its lone pair, 2.
            if (getTotalConnectionCount() == 2) {// pyridine like nitrogen
                return 1;
            }

            if (getFormalCharge() == 1) // e.g. N+ cation
                return 1;


            return 2;
        }

        if (isCarbon()) {
            if (exocd != null) {
                if (!exocd.isCarbon())
                    return 0;  // e.g. =N-
                else
                    return 1; // C,sp2
            } else
                return 1; // aromatic sp2 carbon
        }


        return 0;

    }

    /////////////////// TRAVERSING THE TREE ATOM-BY-ATOM ////////////////////


    /**
     * Returns iterator to iterate over all the connected atoms
     */
    public Iterator atomIterator() {
        return connections.keySet().iterator();
    }

    public ArrayList atomList() {
        // Returns a new copy, so changing the list does not change the connections, and the order
        // follows compareTo.
        return new ArrayList(connections.keySet());
    }

    public ArrayList bondList() {
        return new ArrayList(connections.values());
    }


    /**
     * Returns iterator to iterate over all the bonds that
     * belong to the atom
     */
    public Iterator bondIterator() {
        return connections.values().iterator();
    }


    /**
     * Return pointer to parent atom - returns null
     * unless the atom has exactly one connection
     */
    public Atom getParent() {
        // A parent exists only for terminal atoms; atoms with no connections or with more than one
        // get null.
        if (bondCount() == 1) {
            ArrayList l = new ArrayList(connections.keySet());
            return (Atom) l.get(0);
        }

        return null;
    }

    /**
     * Returns the atom number (e.g. R group number of R atoms)
     */
    public int getNumber() {
        return number;
    }

    public void setNumber(int n) {
        number = n;
    }


    public boolean isStereo() {
        if (stereo == null)
            return false;
        else
            return true;
    }


    /**
     * Returns String representation of the atom
     */
    public String toString() {

        StringBuffer buff = new StringBuffer();

        buff.append("Atom " + getSymbol() + " id=" + atomId + "\tnb=" + bondCount() + " nh=" + implicitHydrogens + " q=" + formalCharge);

        if (hasAttachment()) {
            buff.append(" " + attachment.toString());
            return buff.toString();
        }


        if (aromatic)
            buff.append(" a");
        else if (inRing)
            buff.append(" r");
        else
            buff.append(" -");

        if (isotopeMass > 0)
            buff.append(" i=" + isotopeMass);
        if (radicalType > 0)
            buff.append(" r=" + radicalType);
        if (number >= 0)
            buff.append(" :" + number);

        if (isStereo()) {
            buff.append(" " + stereo);
        }

        return buff.toString();
    }

    /**
     * Prints atom to stdout
     */
    public void print() {
        System.out.println(toString());
    }

    /**
     * Prints atom to stdout adding preamble string
     */
    public void print(String pre) {
        System.out.println(pre + " " + toString());
    }

    /**
     * Orders by atomId first; atoms with equal ids fall back to bond count, so two atoms with the
     * same id and the same bond count compare as equal and one would replace the other as a map
     * key.
     */
    public int compareTo(Object o) {
        Atom a = (Atom) o;
        if (atomId > a.atomId)
            return 1;
        else if (atomId < a.atomId)
            return -1;
        else {
            // to avoid atoms with same ID
            return this.bondCount() - a.bondCount();
        }
    }


}
