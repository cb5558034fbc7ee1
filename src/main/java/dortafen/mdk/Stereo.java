package dortafen.mdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Static class with methods for C2 EZ and C4 stereo perception
 */

public class Stereo {
    private static boolean debugEnabled = false;

    //gets the bonds adjacent to a double bond: positions 0 and 1 hold the
    //bonds on the first atom, positions 2 and 3 those on the second atom;
    //the order within a pair may vary, but not between the pairs

    static Bond[] getAdjacentBonds(Bond b) {
        if (b.order() != 2) throw new RuntimeException("EZ Error 2029");
        Bond[] neighbours = new Bond[4];

        //bonds adjacent to the first atom
        Iterator biter = b.atom1.bondIterator();
        while (biter.hasNext()) {
            Bond n;
            if ((n = (Bond) biter.next()) != b) {//exclude the bond itself
                if (neighbours[0] == null) {
                    neighbours[0] = n;
                } else {
                    neighbours[1] = n;
                }
            }
        }

        //bonds adjacent to the second atom
        biter = b.atom2.bondIterator();
        while (biter.hasNext()) {
            Bond n;
            if ((n = (Bond) biter.next()) != b) {
                if (neighbours[2] == null) {
                    neighbours[2] = n;
                } else {
                    neighbours[3] = n;
                }
            }
        }
        return neighbours;
    }

    static void assignEZStereo(Connectivity conn, Map atom2point) {

        //find all stereo double bonds and add EZStereo to them
        //if stereo can be deduced from 2D coordinates; a double bond end
        //with a single neighbour has the second neighbour set to null
        Iterator biter = conn.bondIterator();
        while (biter.hasNext()) {
            Bond b;
            b = (Bond) biter.next();
            Map m = atom2point;

            if (b.order() != 2) continue;//it's not a double bond
            if (b.isAromatic()) continue;//skip aromatic double bond
            if (b.isMarked()) continue;
            Atom a1, a2;
            a1 = b.atom1;
            a2 = b.atom2;
            //skip ring double bonds smaller than 9-membered
            if (b.isInRing() && b.getSmallestRingSize() < 9) continue;

            //each end of the double bond must have 2 or 3 bonds
            int nb1 = a1.bondCount();
            int nb2 = a2.bondCount();
            // Only ends with two or three bonds (the double bond included) can hold one or two
            // substituents, so other bonds are skipped.
            if (nb1 < 2 || nb2 < 2 || nb1 > 3 || nb2 > 3) continue;
            //each end needs a single bond or at least 3 bonds
            boolean hasSingleBond = false;
            Iterator ai = a1.bondIterator();
            while (ai.hasNext()) {
                Bond bi = (Bond) ai.next();
                if (bi.isSingle()) {
                    hasSingleBond = true;
                    break;
                }
            }
            // An end with two bonds and no single bond, such as one with a further double bond,
            // gives no usable reference and is skipped.
            if (!hasSingleBond && a1.bondCount() < 3) continue;
            //same for second atom
            hasSingleBond = false;
            ai = a2.bondIterator();
            while (ai.hasNext()) {
                Bond bi = (Bond) ai.next();
                if (bi.isSingle()) {
                    hasSingleBond = true;
                    break;
                }
            }
            if (!hasSingleBond && a2.bondCount() < 3) continue;
            Atom[] n = new Atom[4];//store neighbours of the atoms on the double bond

            //get neighbours of the first atom
            Iterator atoms;
            atoms = a1.atomIterator();
            while (atoms.hasNext()) {
                Atom a3;
                if ((a3 = (Atom) atoms.next()) != a2) //this is not the atom on the other end of double bond
                    if (n[0] == null) n[0] = a3;
                    else n[1] = a3;
            }

            //put a neighbour bound by a single bond first
            if (n[1] != null && !a1.getBond(n[0]).isSingleOrSingleAromatic()) {
                Atom a3 = n[0];
                n[0] = n[1];
                n[1] = a3;
            }
            atoms = a2.atomIterator();
            while (atoms.hasNext()) {
                Atom a3;
                if ((a3 = (Atom) atoms.next()) != a1) //this is not the atom on the other end of double bond
                    if (n[2] == null) n[2] = a3;
                    else n[3] = a3;
            }
            //same for the neighbours of the second atom
            if (n[3] != null && !a2.getBond(n[2]).isSingleOrSingleAromatic()) {
                Atom a3 = n[2];
                n[2] = n[3];
                n[3] = a3;
            }
            //now determine the stereo type from the geometry
            int result;//the stereo type of the stereo bond
            Point2 p1a = (Point2) m.get(a1);
            Point2 p1b = (Point2) m.get(a2);

            //side of the first neighbour relative to the bond
            Point2 p2aa = (Point2) m.get(n[0]);
            // getLocalY gives the signed distance of the neighbour from the bond axis; its sign
            // tells which side of the double bond the neighbour lies on.
            double ang = new Angle2(p2aa, p1a, p1b).getLocalY();
            //neighbours lying almost on the bond axis give no stereo
            check_angle:
            {
                // A value below 0.1 means the neighbour lies almost on the axis, so the side is
                // undefined and no stereo is assigned.
                if (Math.abs(ang) < 0.1) {
                    result = 0;
                    break check_angle;
                } else if (n[1] != null) {
                    p2aa = (Point2) m.get(n[1]);
                    double ang2 = new Angle2(p2aa, p1a, p1b).getLocalY();//the other (2.) atom
                    if (Math.abs(ang2) < 0.1) {
                        result = 0;
                        break check_angle;
                    }
                    // Two neighbours on one end lying on the same side leave the geometry
                    // undefined, so no stereo is set.
                    if ((ang > 0.0 && ang2 > 0.0) || (ang < 0.0 && ang2 < 0.0)) {
                        result = 0;
                        break check_angle;//both neighbours on the same side
                    }
                }

                //now read the side of the neighbour on the second atom
                p2aa = (Point2) m.get(n[2]);
                // The second end uses the reversed axis (p1b to p1a), so equal signs of ang and
                // ang3 mean the two first neighbours lie on opposite sides, giving TRANS; opposite
                // signs give CIS.
                double ang3 = new Angle2(p2aa, p1b, p1a).getLocalY();

                if (Math.abs(ang3) < 0.1) result = 0;
                else if (n[3] != null) {
                    p2aa = (Point2) m.get(n[3]);
                    double ang4 = new Angle2(p2aa, p1b, p1a).getLocalY();//second atom
                    if (Math.abs(ang4) < 0.1) result = 0;
                    else if ((ang3 > 0.0 && ang4 > 0.0) || (ang3 < 0.0 && ang4 < 0.0))
                        result = 0;//both neighbours on the same side
                    else result = ((ang > 0.0 && ang3 > 0.0) || (ang < 0.0 && ang3 < 0.0)) ? EZStereo.TRANS : EZStereo.CIS;
                } else //only one neighbour on the second atom
                    result = ((ang > 0.0 && ang3 > 0.0) || (ang < 0.0 && ang3 < 0.0)) ? EZStereo.TRANS : EZStereo.CIS;
            }
            // A result of 0 leaves any stored EZStereo on the bond untouched.
            if (result != 0) {//save the result to bond
                b.ezStereo = new EZStereo(a1, a2, n, result);
            }
        }
    }

    static void removeRingEZStereo(Connectivity conn) {
        //remove EZ info from double bonds belonging to small
        //rings (<9 atoms) where it does not fit the ring bonds
        Iterator biter = conn.bondIterator();
        while (biter.hasNext()) {
            Bond b;
            if ((b = (Bond) biter.next()).isEZStereo()) {
                if (!b.isInRing() || b.getSmallestRingSize() >= 9) continue;
                EZStereo ez = b.getEZStereo();
                Bond ref0 = ez.getRingBond(0);
                Bond ref1 = ez.getRingBond(1);
                if (ref0 == null || ref1 == null) {
                    //don't let stereo on double bonds belonging to <9
                    //membered rings
                    b.ezStereo = null;
                    continue;
                }
                //arrangement of the two ring bonds on the double bond
                int type = 1;
                boolean side = false;//true when the first ring bond is at the first atom
                Atom ra0 = ez.getOtherAtom(ref0);
                Atom ra1 = ez.getOtherAtom(ref1);
                if (ra0 == ez.refAtoms[0]) side = true;
                else if (ra0 == ez.refAtoms[1]) {
                    side = true;
                    type = -type;
                } else if (ra0 == ez.refAtoms[2]) side = false;
                else if (ra0 == ez.refAtoms[3]) {
                    side = false;
                    type = -type;
                } else throw new RuntimeException("EZ error 2043a " + ra0);

                // The second ring bond must sit on the end opposite the first; otherwise the
                // stored references do not match the bond and an exception is thrown.
                if (side == false) {
                    if (ra1 == ez.refAtoms[0]) ;
                    else if (ra1 == ez.refAtoms[1]) type = -type;
                    else throw new RuntimeException("EZ error 2043b " + ra1);
                } else {//side=true
                    if (ra1 == ez.refAtoms[2]) ;
                    else if (ra1 == ez.refAtoms[3]) type = -type;
                    else throw new RuntimeException("EZ error 2043b " + ra1);
                }
                //stereo matching the arrangement of the ring bonds is removed
                if (ez.type * type == 1) {//the same directions
                    b.ezStereo = null;
                }
            }
        }
    }

    //look for double bond with local symmetry of substituents-remove geometry
    // specification in this case
    static boolean removeSymmetricEZStereo(Connectivity conn) {
        if (conn.getSymmetry() == null) return false;//symmetry not known
        boolean modified = false;
        Iterator biter = conn.bondIterator();
        while (biter.hasNext()) {
            Bond b;
            EZStereo ez;
            if ((ez = (b = (Bond) biter.next()).getEZStereo()) == null) continue;
            Connectivity c = conn;
            int count1 = 0, count2 = 0;
            Iterator it;
            b.getEZStereo();
            it = c.bondIterator();
            while (it.hasNext()) {
                Bond b2;
                EZStereo ez1;
                if ((b2 = (Bond) it.next()) == b || (ez1 = b2.getEZStereo()) == null)
                    continue;
                if (bondContainsAtom(b.atom1, b2)) count1++;
                if (bondContainsAtom(b.atom2, b2)) count2++;

            }
            //remove EZ specif only if the EZ bond is
            // isolated (cannot have attached EZ bond on either end)
            boolean isolated = !((count1 > 0) && (count2 > 0));
            if (!isolated) continue;
            // Symmetrical substituents on either end make the E/Z specification meaningless, so
            // one symmetrical pair is enough to drop it.
            if (ez.refAtoms[1] != null
                    && conn.areSymmetrical(ez.refAtoms[0], ez.refAtoms[1])) {
                b.ezStereo = null;
                modified = true;
            }
            //now test and possibly modify the other pair of atoms
            if (ez.refAtoms[3] == null) continue;
            if (conn.areSymmetrical(ez.refAtoms[2], ez.refAtoms[3])) {
                b.ezStereo = null;
                modified = true;
                continue;
            }
        }
        return modified;
    }

    //test if the atom is a neighbour of either end of the bond
    private static boolean bondContainsAtom(Atom a, Bond b) {
        Iterator biter = b.atom1.atomIterator();
        while (biter.hasNext())
            if ((Atom) biter.next() == a) return true;
        biter = b.atom2.atomIterator();
        while (biter.hasNext())
            if ((Atom) biter.next() == a) return true;
        return false;
    }

    //search for symmetrical atoms stereo and remove parity where the case
    static boolean removeSymmetricAtomStereo(Connectivity conn) {
        if (conn.getSymmetry() == null) return false;//not know identical atoms

        Iterator ai = conn.atomIterator();
        while (ai.hasNext()) {
            Atom a = (Atom) ai.next();
            AtomStereo ats = a.getStereo();
        }
        //remove all atom stereo specification from symmetrical atoms
        boolean modified = false;
        ai = conn.atomIterator();
        while (ai.hasNext()) {
            Atom a = (Atom) ai.next();
            AtomStereo ats = a.getStereo();
            if (ats != null && conn.hasSymmetricAtoms(ats.getAtoms())) {
                a.setStereo(null);//remove the parity
                modified = true;
            }
        }
        return modified;
    }

    //replaces the implicit hydrogen of a stereo atom by an explicit one
    static void addExplicitHydrogen(Atom a, Connectivity conn) throws ParsingException {
        Atom a2 = new Atom(1);
        Bond b = new Bond(a, a2, 1);
        b.setRingSize(0);
        conn.addAtom(a2);
        conn.addBond(b);
        a.setImplicitHydrogenCount(0);

        //put the new hydrogen into the stereo references
        AtomStereo ats = a.getStereo();
        // The new hydrogen takes position 0 when that reference is empty, otherwise position 1;
        // the stereo must already exist on the atom, or this throws.
        int lastNullPos = (ats.getAtom(0) == null) ? 0 : 1;
        ats.setAtom(a2, lastNullPos);
    }

    static boolean removeAromaticEZStereo(Connectivity conn) {
        boolean modified = false;
        //remove EZ info from aromatic bonds
        Iterator biter = conn.bondIterator();
        while (biter.hasNext()) {
            Bond b;
            if ((b = (Bond) biter.next()).isEZStereo() && b.isAromatic()) {
                b.ezStereo = null;
                modified = true;
            }
        }
        return modified;
    }

    //remove atom stereo that cannot be valid, e.g. for more than 4
    //connected atoms
    static boolean validateStereoAtoms(Connectivity conn) {
        boolean modified = false;
        Iterator ai = conn.atomIterator();
        while (ai.hasNext()) {
            Atom a;
            if (!(a = (Atom) ai.next()).isStereo()) continue;

            AtomStereo sparity = a.getStereo();
            // Implicit hydrogens count as connections, so more than four references in total
            // cannot form a tetrahedral center.
            if (a.getImplicitHydrogenCount() + a.bondCount() > 4) {
                a.setStereo(null);
                conn.report.addInfoItem("Too much bonds on stereo atom - ignored");
                modified = true;
                continue;
            }
            //remove parity from 2 H on stereo atom
            if (a.getImplicitHydrogenCount() > 1) {
                a.setStereo(null);
                conn.report.addInfoItem("Stereo atom with more thann 1 hydrogen - ignored");
                modified = true;
                continue;
            }
            //without implicit hydrogen the references must be complete
            //unless the atom is an allene center
            if (a.getImplicitHydrogenCount() == 0) {
                // Allene centers keep an incomplete reference set because their references come
                // from the allene ends and may be null.
                if (!sparity.isComplete() && !sparity.isAllene()) {
                    a.setStereo(null);
                    conn.report.addInfoItem("Not four references on stereo atom - stereo ignored");
                    modified = true;
                }
            }

        }//end loop over atoms
        return modified;
    }


    //generates all possible stereo-variants of an input molecule
    //the current stereo specification in the molecule is ignored
    public static Set getC4StereoSmilesSet(Molecule mol) {
        //use only the main part of the molecule
        mol = mol.getMainPart();
        Set set = new HashSet();
        // This first call only checks for candidates before the Connectivity is built; the list
        // actually used comes from the second call on that Connectivity.
        List al = getPossibleStereoAtoms(mol, true);//ignore atoms with stereo spec
        if (al.size() == 0) return set;
        //enumerate all stereo isomers by setting parities either +1 and -1
        //starting from the first atom to the last
        Connectivity c = new Connectivity(mol);
        al = getPossibleStereoAtoms(c, true);//ignore atoms with stereo spec
        Iterator it = al.iterator();
        while (it.hasNext()) {
            Atom a = (Atom) it.next();
            Atom[] atoms = new Atom[4];
            int index = 0;
            Iterator it2 = a.atomIterator();
            while (it2.hasNext()) atoms[index++] = (Atom) it2.next();
            // Each candidate gets its neighbours in iteration order and parity 1; the enumeration
            // then flips only the parity.
            a.setStereo(new AtomStereo(atoms, 1));
        }
        // Every candidate doubles the work: n stereo atoms give 2^n SMILES, of which the set keeps
        // the distinct ones.
        enumerateStereoSmiles(c, al, 0, set);
        return set;
    }

    private static void enumerateStereoSmiles(Connectivity c, List al, int index, Set set) {
        //enumerate the AtomStereo object parity setting parity +1 or -1 consecutively
        //from index up
        //adds all found stereoisomers
        if (index == al.size()) {
            // Rebuilding a Molecule from the SMILES and taking its SMILES again gives one form for
            // equal isomers, so the set collapses duplicates.
            String smi1 = c.getSmiles();
            Molecule m0 = new Molecule(smi1);
            set.add(m0.getSmiles());
            return;
        }
        Atom a = (Atom) al.get(index);
        AtomStereo as = a.getStereo();
        as.setType(1);
        enumerateStereoSmiles(c, al, index + 1, set);
        as.setType(-1);
        enumerateStereoSmiles(c, al, index + 1, set);
    }

    //some atoms in structure cannot be stereocenters (e.g. halide)
    public static java.util.List getPossibleStereoAtoms(Connectivity c, boolean ign) {
        java.util.List al = new ArrayList();
        Iterator ati = c.atomIterator();
        while (ati.hasNext()) {
            Atom a = (Atom) ati.next();

            if (ign && a.getStereo() != null) continue;
            if (!(a.isCarbon() || a.isSulphur() || a.isPhosphorus() || a.isNitrogen())) continue;
            // An atom with two or more hydrogens has two identical references and cannot be a
            // stereocenter.
            if (a.getHydrogenCount() > 1) continue;
            if (a.getTotalConnectionCount() != 4)
                continue;//not 4 connections

            List ll = a.atomList();
            // Atoms with any symmetrical pair of neighbours are excluded, because swapping those
            // neighbours gives the same molecule.
            if (!c.hasSymmetricAtoms((Atom[]) ll.toArray(new Atom[0]))) al.add(a);

        }
        return al;
    }

    //what atom is their other end
    static Atom getOtherEnd(Bond b, Atom a) {
        if (b == null) return null;
        // Returns atom1 whenever a is not atom1, including when a is on neither end of the bond.
        return b.atom1 != a ? b.atom1 : b.atom2;
    }//end method

    //assigns tetrahedral stereo to an atom from its up/down bonds
    //and the 2D coordinates of its neighbours
    static boolean assignAtomStereo(Atom a, Map atocord, Report rep) {

        int nup = 0, ndown = 0;
        Atom aup = null, adown = null, anull = null;//special atoms
        boolean abr = false;//has the atom a multiple bond?
        Iterator ai = a.bondIterator();
        while (ai.hasNext()) {
            Bond b;
            Atom aa = (b = (Bond) ai.next()).getOtherAtom(a);
            if (b.order() != 1) abr = true;
            if (b.isUpFrom(a)) {
                nup++;
                aup = aa;
            } else if (b.isDownFrom(a)) {
                ndown++;
                adown = aa;
            } else anull = aa;
        }
        //all connected atoms are processed
        int nUpDown = nup + ndown;
        // Without wedge bonds no stereo is set and the call still counts as success.
        if (nUpDown == 0) return true;//stereo is not used
        if (!(a.isCarbon() || a.isSulphur() || a.isPhosphorus())) {
            rep.addInfoItem("Stereo marking on non-C,S,P - ignored");
            return false;
        }

        if (a.bondCount() < 3) {
            rep.addInfoItem("Too little bonds on stereo atom - stereo ignored");
            return false;
        }

        //multiple bonds
        if (abr && a.isCarbon()) {
            rep.addInfoItem("Stereo center with multiple bond on C - stereo ignored");
            return false;
        }
        if (a.getImplicitHydrogenCount() > 1) {
            rep.addInfoItem("Stereo center with more than 1 H - stereo ignored");
            return false;
        }
        if (a.bondCount() > 4) {
            rep.addInfoItem("More than 4 bonds on stereo atom - stereo ignored");
            return false;
        }
        NeighbourGeometry geom = getNeighbourGeometry(a, atocord);
        if (geom == null) {
            rep.addInfoItem("Cannot determine stereo - no coordinates?");
            return false;
        }
        Atom[] neib = geom.atoms;
        if (a.bondCount() == 3) {
            // On a three-bond atom one up plus one down, or three wedges mixing both directions,
            // is contradictory.
            if ((nup == 1 && ndown == 1) || (nUpDown == 3 && nup > 0 && ndown > 0)) {
                rep.addInfoItem("Error in C3H stereo specification - stereo ignored");
                return false;
            } else if (nUpDown == 1 && nup == 1) {
            }//single up bond is handled below
            else if (nUpDown == 1 && ndown == 1) {//down: adown is "third" atom->set ref
                setStereoReference(a, geom, adown, false);
                return true;
            } else if (nUpDown == 2 && nup == 2) {//both up, anull is "third" atom
                setStereoReference(a, geom, anull, false);
                return true;
            } else if (nUpDown == 2 && ndown == 2) {//anull is "third" atom
                setStereoReference(a, geom, anull, true);
                return true;
            } else if (nUpDown == 3 && nup == 3) {//all three atoms are bonded in up bonds
                setStereoReference(a, geom, null, false);
                return true;
            } else if (nUpDown == 3 && ndown == 3) {//interchange two references of up case
                setStereoReference(a, geom, null, true);
                return true;
            } else {//odd strange stereo....
                rep.addInfoItem("Strange stereo - ignored");
                return false;
            }
        }

        //now the atom with 4 references or a single up bond on 3 bonds
        if (nUpDown == 1) {//a single up or down bond
            if (nup == 1) setStereoReference(a, geom, aup, true);
            if (ndown == 1) setStereoReference(a, geom, adown, false);
            return true;
        } else if (nUpDown == 2) {//two up/down bonds
            // neib[0] and neib[2] are opposite in angular order; with one up and one down, the two
            // wedges must sit on adjacent neighbours, exactly one of these two being a wedge.
            int t1 = ((Bond) a.connections.get(neib[0])).getUpDown();
            int t2 = ((Bond) a.connections.get(neib[2])).getUpDown();
            if ((nup == 1 && ndown == 1)) {
                if ((t1 != 0 && t2 != 0) || (t1 == 0 && t2 == 0)) {
                    rep.addInfoItem("Ambiguous stereo specification - ignored");
                    return false;
                }
                //only one bond up and one down from the stereo atom
                else setStereoReference(a, geom, aup, true);
                return true;
            }//nUpDown==2
            else if (t1 != t2) {//opposite neighbours must have the same direction
                rep.addInfoItem("Ambiguous stereo specification - ignored");
                return false;
            } else {
                //up case
                if (nup == 2) setStereoReference(a, geom, aup, true);
                else setStereoReference(a, geom, adown, false);//both going down
                return true;
            }//else
        }
        //now 3 up/down bonds on a

        else if (nUpDown == 3) {//3 up/down bonds which are they?
            int t1 = ((Bond) a.connections.get(neib[0])).getUpDown();
            int t2 = ((Bond) a.connections.get(neib[1])).getUpDown();
            int t3 = ((Bond) a.connections.get(neib[2])).getUpDown();
            int t4 = ((Bond) a.connections.get(neib[3])).getUpDown();
            // Opposite neighbours may not carry wedges in different directions; a plain bond
            // opposite a wedge is allowed.
            if ((t1 != 0 && t3 != 0 && t1 != t3) || (t2 != 0 && t4 != 0 && t2 != t4)) {//opposite neighbours with conflicting directions
                rep.addInfoItem("Ambiguous stereo specification with 3 stereo bonds - ignored");
                return false;
            } else {
                // With three wedges the odd one out becomes the reference: one up means aup,
                // one down adown, and with three alike the plain bond anull.
                if (nup == 1) setStereoReference(a, geom, aup, true);
                else if (ndown == 1) setStereoReference(a, geom, adown, false);
                else setStereoReference(a, geom, anull, nup == 0);
            }
            return true;
        } else {
            //all four bonds are up/down
            //two up and two down from the stereo atom or an error?
            if (nup == 0 || ndown == 0) {
                rep.addInfoItem("Error in C4 stereo specification - stereo ignored");
                return false;
            } else if (nup == 1) setStereoReference(a, geom, aup, true);
            else {
                if (ndown == 1) setStereoReference(a, geom, adown, false);
                else {
                    int u1 = ((Bond) a.connections.get(neib[0])).getUpDown();
                    int u2 = ((Bond) a.connections.get(neib[2])).getUpDown();
                    // With two up and two down the up pair must be opposite each other; aup is
                    // then the last up neighbour found.
                    if (u1 != u2) {
                        rep.addInfoItem("Ambiguous stereo specification - ignored");
                        return false;
                    } else setStereoReference(a, geom, aup, true);
                }
            }

        }//else nUpDown==4
        return true;
    }//end assignAtomStereo

    static void clearUpDown(Atom a) {
        Iterator ai = a.atomIterator();
        while (ai.hasNext()) {
            Atom aa = (Atom) ai.next();
            Bond b;
            // Both wedge directions from this atom are cleared; wedges pointing toward this atom
            // from the neighbour are kept.
            if ((b = (Bond) a.connections.get(aa)).isUpFrom(a)) b.setUpDown(0);
            else if (b.isDownFrom(a)) b.setUpDown(0);
        }
    }

    /**
     * sorts the neighbours of an atom by their angle in the 2D plane,
     * computes the gaps between consecutive neighbours and collects the
     * neighbours whose two adjacent gaps together exceed PI;
     * returns null if a neighbour coincides with the atom
     */
    static NeighbourGeometry getNeighbourGeometry(Atom a, Map atocord) {
        Point2 stereo_atom = (Point2) atocord.get(a);
        //calculate angles in range <0-2PI) for all neighbours connected
        // with bonds wrt the Y axis in 2D screen plane
        TreeMap angleSet = new TreeMap();

        Iterator ait = a.atomIterator();
        while (ait.hasNext()) {
            Atom aa = (Atom) ait.next();
            Point2 neib_atom = (Point2) atocord.get(aa);
            // A neighbour without coordinates in the map makes this throw.
            double dx = neib_atom.x - stereo_atom.x;
            double dy = neib_atom.y - stereo_atom.y;

            //when using atan2, X and Y-axis are interchanged, i.e.
            //atan2(y,x)=angle against the X-axis and
            //angle against the Y-axis=atan2(x,y)
            if (Math.abs(dx) < .0001 && Math.abs(dy) < .0001) {
                //neighbour at the same position
                return null;
            }
            // Angles are measured clockwise from the Y axis, which fixes the angular order used in
            // the reference setting.
            double ang = Math.atan2(neib_atom.x - stereo_atom.x, neib_atom.y - stereo_atom.y);
            //now assign ang to range <0-2PI)
            if (ang < 0) ang += 2 * Math.PI;
            // Up to four shifts of 0.0001 keep the keys distinct when neighbours share a
            // direction, so no neighbour is dropped from the map.
            for (int i = 1; i <= 4; ++i) {
                //shift equal angles to keep the map keys distinct
                if (angleSet.containsKey(ang)) ang += .0001;
            }
            angleSet.put(ang, aa);//associate angle with the atom
        }
        //angles are now sorted in increasing order
        Atom[] ats = (Atom[]) angleSet.values().toArray(new Atom[0]);
        //convert treemap keyset into object array of doubles convertible
        //to array of primitive double values
        Double[] doubleangles = (Double[]) angleSet.keySet().toArray(new Double[0]);
        //conversion from Object array to array of primitive doubles
        double[] angles = new double[doubleangles.length];
        for (int i = 0; i < doubleangles.length; ++i)
            angles[i] = doubleangles[i].doubleValue();

        double[] gap = new double[angles.length];//array of gaps in radians
        // This assumes three or four neighbours; with fewer the array access fails, with more the
        // later gaps stay zero.
        gap[0] = angles[1] - angles[0];
        gap[1] = angles[2] - angles[1];
        if (gap.length == 3) {
            // The closing gap wraps through 2PI; e.g. angles 0, 2 and 4 give gaps 2, 2 and about
            // 2.28.
            gap[2] = 2 * Math.PI - gap[0] - gap[1];
        } else {//4
            gap[2] = angles[3] - angles[2];
            gap[3] = 2 * Math.PI - gap[0] - gap[1] - gap[2];
        }
        //collect the neighbours whose two adjacent gaps exceed PI
        Set banned_set = new HashSet();
        // Large-gap atoms are collected only for four neighbours; with three the set stays empty.
        if (ats.length == 4) {
            if (gap[3] + gap[0] > Math.PI) banned_set.add(ats[0]);
            if (gap[0] + gap[1] > Math.PI) banned_set.add(ats[1]);
            if (gap[1] + gap[2] > Math.PI) banned_set.add(ats[2]);
            if (gap[2] + gap[3] > Math.PI) banned_set.add(ats[3]);
        }
        NeighbourGeometry nei_geom = new NeighbourGeometry();
        nei_geom.atoms = ats;
        nei_geom.largeGapAtoms = banned_set;
        nei_geom.angles = angles;
        nei_geom.gaps = gap;
        nei_geom.ranks = new int[ats.length];
        for (int i = 0; i < ats.length; ++i) nei_geom.ranks[i] = ats[i].id();

        return nei_geom;
    }//end method

    //sets the atom stereo with newref as the first reference, the other
    //neighbours follow in their angular order; up selects the orientation
    private static void setStereoReference(Atom atom, NeighbourGeometry ni, Atom newref, boolean up) {
        Atom[] atoms = ni.atoms;
        Atom[] atoms2 = new Atom[4];
        if (atom.bondCount() == 3) {
            // 3.241592653589793 is PI plus 0.1, so a gap counts as larger than PI only beyond a
            // 0.1 rad tolerance; the test looks at the gap lying opposite newref among the three
            // sorted neighbours.
            if ((ni.gaps[0] > 3.241592653589793 && newref == atoms[2]) || (ni.gaps[1] > 3.241592653589793 && newref == atoms[0]) || (ni.gaps[2] > 3.241592653589793 && newref == atoms[1]))
                //a gap larger than PI (with 0.1 rad tolerance) before newref
                up = !up;//one interchange
            // A gap within 0.1 rad of PI is treated as a straight line and flips the orientation
            // again, so a gap just above PI + 0.1 flips once while one of exactly PI also flips
            // once through this second test.
            if (
                    (Math.abs(ni.gaps[0] - Math.PI) < 0.1 && newref == atoms[2]) ||
                            (Math.abs(ni.gaps[1] - Math.PI) < 0.1 && newref == atoms[0]) ||
                            (Math.abs(ni.gaps[2] - Math.PI) < 0.1 && newref == atoms[1]
                            )) {//now interchange the references lying by PI but assume +-0.1rad error
                up = !up;//one interchange
            }


            //now we have the changed order of references and boolean for up/down
            for (int i = 0; i < 3; ++i) {//copy the neighbours without newref
                if (atoms[i] == newref) {
                    atoms[i] = null;//delete it from the neighbourlist
                }
                atoms2[i + 1] = atoms[i];
            }


        }//3 bonds
        else {//4 neighbours on the chiral atom
            boolean state = false;//false for neighbours preceding the newref
            // Walking from the end, every neighbour from newref downward is shifted one place
            // right, which removes newref and leaves atoms2[1..3] holding the other three in
            // angular order; e.g. with newref at atoms[2], atoms2 becomes {?, a0, a1, a3}.
            for (int i = 2; i >= 0; --i) {
                if (atoms[i + 1] == newref) state = true;//from now on shift right &set
                if (state) atoms[i + 1] = atoms[i];
                atoms2[i + 1] = atoms[i + 1];
            }
        }
        //interchange 2. and 4. atoms if necessary and put newref on the
        //first position
        if (!up) {//wrong orientation, swap the second and fourth atoms
            Atom aa = atoms2[1];
            atoms2[1] = atoms2[3];
            atoms2[3] = aa;
        }
        // newref may be null here, which leaves the first reference empty for a three-bond atom.
        atoms2[0] = newref;//move the reference at the first position

        AtomStereo bparity = new AtomStereo(atoms2, 1);
        atom.setStereo(bparity);
    }

    /**
     * builds the allene stereo from the neighbours of the allene ends
     */
    static boolean setAlleneStereo(Atom a) {
        if (!a.isInAllene()) return false;
        a.atomList();
        Atom a2[] = new Atom[4];

        List ab = a.getAlleneEnds();
        if (ab == null) return false;
        Atom a10 = (Atom) ab.get(0), a11 = (Atom) ab.get(1);
        // An allene end with a single bond has no substituent to refer to.
        if (a10.bondCount() == 1 || a11.bondCount() == 1) return false;
        int pos = 0;
        Iterator ai = a10.atomIterator();
        while (ai.hasNext()) {
            Atom aa;
            if ((aa = (Atom) ai.next()) != a) {
                a2[pos++] = aa;
            }
        }
        // An end with one substituent gets a null at position 1, so positions 0-1 always belong to
        // the first end and 2-3 to the second.
        if (pos == 1) a2[pos++] = null;//in cumulene, the neighbour doesn't exist
        Iterator ai2 = a11.atomIterator();
        while (ai2.hasNext()) {
            Atom aa;
            if ((aa = (Atom) ai2.next()) != a) {
                a2[pos++] = aa;
            }
        }
        if (pos == 3) a2[pos] = null;//in cumulene, the neighbour doesn't exist
        //now reset the newly generated AtomStereo object
        AtomStereo as = new AtomStereo(a2, a.getStereo().getType());
        as.setAlleneEnds(a10, a11);
        a.setStereo(as);
        return true;
    }

    //return true for trans spec. or no spec ie. default
    public static boolean isTrans(Bond b, Atom a1, Atom a2) {
        EZStereo ez;
        if ((ez = b.getEZStereo()) != null) {
            // Type -1 pairs reference 0 with 2 and 1 with 3 as trans; type 1 pairs 0 with 3 and 1
            // with 2.
            if (ez.getType() == EZStereo.TRANS) {
                if (ez.getRefAtom(0) == a1 && ez.getRefAtom(2) == a2) return true;
                if (ez.getRefAtom(1) == a1 && ez.getRefAtom(3) == a2) return true;
                if (ez.getRefAtom(0) == a2 && ez.getRefAtom(2) == a1) return true;
                if (ez.getRefAtom(1) == a2 && ez.getRefAtom(3) == a1) return true;
                return false;
            } else if (ez.getType() == EZStereo.CIS) {
                if (ez.getRefAtom(0) == a1 && ez.getRefAtom(3) == a2) return true;
                if (ez.getRefAtom(1) == a1 && ez.getRefAtom(2) == a2) return true;
                if (ez.getRefAtom(0) == a2 && ez.getRefAtom(3) == a1) return true;
                if (ez.getRefAtom(1) == a2 && ez.getRefAtom(2) == a1) return true;
                return false;
            }
            return false;
        }
        // A bond without EZ stereo is reported as trans by default.
        return true;//no stereo=trans
    }//end method

    /**
     * sets the atom stereo from the priority order of the neighbours;
     * returns false if it cannot be determined
     */
    public static boolean setRSStereoType(Atom a) {
        if (a.getTotalConnectionCount() != 4) return false;//not determinable
        if (a.getHydrogenCount() > 1) return false;//more than 1 H
        List l = a.atomList();
        Set s = new HashSet();
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Atom aa;
            List sl = new ArrayList();
            sl.add(aa = (Atom) it.next());
            s.add(new AtomChoice(a, aa));
        }
        //now build up the ordered list from these atoms
        List sl = new ArrayList();
        AtomChoice.buildChoices(s, sl, 0);
        int h_count = a.getImplicitHydrogenCount();
        // The ranked neighbours plus implicit hydrogens must come to four, otherwise the ranking
        // left ties or gaps.
        if (h_count + sl.size() != 4)
            return false;
        Atom[] array = new Atom[4];

        for (int i = 0; i < sl.size(); ++i) {
            AtomChoice aa = (AtomChoice) sl.get(i);
            // The list is stored in reverse, so the first choice lands at position 3; implicit
            // hydrogens leave the low positions null.
            array[3 - i] = aa.atom;
        }
        AtomStereo as = new AtomStereo(array, 1);
        a.setStereo(as);
        return true;
    }

    public static void main(String[] argv) {
        Molecule m = new Molecule(argv[0]);
        Iterator it = m.atomIterator();
        while (it.hasNext()) {
            Atom a;
            if ((a = (Atom) it.next()).isCarbon()) setRSStereoType(a);
        }

    }
}
