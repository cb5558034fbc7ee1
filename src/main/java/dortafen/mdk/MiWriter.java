/*
 * Serializes a Molecule into a pipe-separated mi string: the atom and bond counts, one field per
 * atom with its symbol and comma-separated key=value attributes, then one field per bond with the
 * 1-based numbers of its atoms and a bond code. getMiString first picks the 2D coordinates to
 * write. These are the stored original coordinates normalized through MolLayout, or a freshly
 * computed layout, or none when only 3D coordinates exist. Atoms are written before bonds because
 * the atom loop assigns the numbers that the bond loop looks up.
 */
package dortafen.mdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import dortafen.util.Colors;
import dortafen.util.Format;

/**
 * Writes a molecule as an mi string
 */
public class MiWriter {

    private Molecule molecule;

    public MiWriter(Molecule molecule) {
        this.molecule = molecule;
    }

    public String getMiString() {
        Map coordinates3D = molecule.getData().get3DCoordinates();
        Map atomicHydrophobicityMap = molecule.getData().getAtomicHydrophobicityMap();

        // Stays null when the molecule has 3D but no original coordinates, so no x= or y=
        // attributes are written then.
        Map coordinates = null;
        if (molecule.getData().getOriginalCoordinates() != null) {
            // structure with coordinates
            coordinates = molecule.getData().getOriginalCoordinates();
            Map upDown = molecule.getData().getOriginalUpDown();
            if (coordinates != null && upDown != null) {
                // The MolLayout object is discarded and only its side effects matter: it shifts
                // the shared Point2 objects so the minimum x and y become 0, rescales them to a
                // 1.4 average bond length, and resets each bond's up/down value from upDown.
                new MolLayout(molecule, coordinates, upDown);
            }
        }
        else if (coordinates3D == null) {
            // calculate coordinates
            molecule.getSmiles();
            (new Control()).setAddHydrogensOption(Control.H_DEPICT);
            // Reached only when neither original nor 3D coordinates exist, so the layout supplies
            // the 2D positions.
            MolLayout mlay = new MolLayout(molecule);
            coordinates = mlay.getCoordinates();
        }
        // A molecule of two atoms joined by a double bond gives the shape
        // mi|2|1|C,...|O,...|1,2,2||, where the final extra colsep closes the bond list.
        String colsep = "|", datasep = ",";
        String miString = "mi" + colsep;
        miString += molecule.atomCount() + colsep;
        miString += molecule.bondCount() + colsep;
        Atom atom;
        Map atomCode = new HashMap();
        Iterator atomIt = molecule.atomIterator();
        // Atoms are numbered from 1 in atomIterator order, and atomCode keeps each number for the
        // bond loop.
        int i = 0;
        while (atomIt.hasNext()) {
            atomCode.put(atom = (Atom)atomIt.next(), new Integer(++i));
            // The symbol keeps its comma, so an atom without attributes is written as C, for
            // example, because trimming applies only to atomDataStr.
            String atomAtomStr = atom.getSymbol() + datasep;
            String atomDataStr = "";
            // Written only when all hydrogens are implicit and there is at least one: 3 of 3 gives
            // nh=3, while 2 of 3 writes nothing.
            if (atom.getHydrogenCount() == atom.getImplicitHydrogenCount() && atom.getImplicitHydrogenCount() > 0) {
                atomDataStr += "nh=" + atom.getHydrogenCount() + datasep;
            }
            if (atom.getFormalCharge() != 0) {
                atomDataStr += "fq=" + atom.getFormalCharge() + datasep;
            }
            if (atom.getIsotopeMass() != 0) {
                atomDataStr += "iso=" + atom.getIsotopeMass() + datasep;
            }
            if (atom.getTag() != null) {
                atomDataStr += "tag=" + atom.getTag() + datasep;
            }
            if (atom.getBgColor() != null) {
                atomDataStr += "bg=" + Colors.color2string(atom.getBgColor()) + datasep;
            }
            if (atom.isStereo()) {
                atomDataStr += "stereo=" + atom.getStereo().getType() + datasep;
            }
            if (coordinates != null) {
                Point2 point = (Point2)coordinates.get(atom);
                // y is negated, which flips the vertical axis.
                atomDataStr += "x=" + Format.f(point.x, 0, 4) + datasep +
                               "y=" + Format.f(-point.y, 0, 4) + datasep;
            }
            if (coordinates3D != null) {
                Point3 point = (Point3)coordinates3D.get(atom);
                double x = 0, y = 0, z = 0;
                // An atom missing from the 3D map is written at 0,0,0 rather than skipped.
                if (point != null) {
                    x = point.x;
                    y = -point.y;
                    z = point.z;
                }
                atomDataStr += "x3=" + Format.f(x, 0, 4) + datasep +
                               "y3=" + Format.f(y, 0, 4) + datasep +
                               "z3=" + Format.f(z, 0, 4) + datasep;
            }
            Map properties = atom.getProperties();
            if (properties != null) {
                Iterator it = properties.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    String key = (String)entry.getKey();
                    // Property values must be Double, and each one becomes its own key=value pair.
                    double value = ((Double)entry.getValue()).doubleValue();
                    atomDataStr += key + "=" + Format.f(value, 0, 3) + datasep;
                }
            }
            if (atomicHydrophobicityMap != null) {
                Object value = atomicHydrophobicityMap.get(atom);
                if (value != null) {
                    atomDataStr += "lp=" + Format.f(((Double)value).doubleValue(), 0, 3) + datasep;
                }
            }
            if (atomDataStr.endsWith(datasep)) {
                atomDataStr = atomDataStr.substring(0, atomDataStr.length() - 1);
            }
            miString += (atomAtomStr + atomDataStr) + colsep;
        }
        // bonds
        Bond bond;
        Iterator bondIt = molecule.bondIterator();
        while (bondIt.hasNext()) {
            bond = (Bond)bondIt.next();
            int first = ((Integer)atomCode.get(bond.atom1())).intValue();
            int second = ((Integer)atomCode.get(bond.atom2())).intValue();
            String bondStr = first + datasep + second + datasep;
            // A negative up/down value reverses the written atom order and is then compared by its
            // absolute value.
            int stereobond = bond.getUpDown();
            if (stereobond < 0) {
                stereobond = -stereobond;
                bondStr = second + datasep + first + datasep;
            }
            int order = bond.order();
            // The wedge codes u and d apply only to single bonds, and stereo values on other
            // orders are not written.
            if (order == Bond.SINGLE) {
                if (stereobond == Bond.UP) {  // wedge - u
                    bondStr += "u";
                }
                else if (stereobond == Bond.DOWN) {
                    bondStr += "d";
                }
                else {
                    bondStr += "1";
                }
            }
            else if (order == Bond.DOUBLE) {  // double
                bondStr += "2";
            }
            else if (order == Bond.TRIPLE) {  // triple
                bondStr += "3";
            }
            else if (order == Bond.QUADRUPLE) {  // quadruple
                bondStr += "4";
            }
            else if (order == 0) {  // aromatic
                bondStr += "a";
            }
            else {
                bondStr += "x";
            }
            miString += bondStr + colsep;
        }
        miString += colsep;

        return miString;
    }

    /**
     * Builds a Molecule from the first argument and prints its mi string, throwing when no
     * argument is given.
     */
    public static void main(String[] args) {
        Molecule m = new Molecule(args[0]);
        MiWriter mi = new MiWriter(m);
        System.out.println(mi.getMiString());
    }


}
