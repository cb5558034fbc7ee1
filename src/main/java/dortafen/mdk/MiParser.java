/*
 * Reads one line of the bar-separated mi format into a Molecule. parseMolecule checks the m prefix
 * and trailing bar, reads the atom and bond counts, and builds atoms with parseAtom. It then adds
 * bonds either from explicit a1,a2,type tokens or, for a negative bond count, from 3D distances.
 * parseAtom fills the coordinate and hydrophobicity maps and may set the smarts flag, which turns
 * later bonds into query bonds and switches the control to SMARTS mode. After the connections are
 * filled and the molecule prepared, the maps, the original line, the bonds' up/down marks and the
 * map from parseDataMap are stored on the molecule's data.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

final class MiParser extends ChemParser {

    // coordinate and atom property data
    private Map originalCoordinates = null;
    /**
     * Filled by parseAtom only for atoms that carry an x3 key, and read by the distance-based bond
     * search.
     */
    private Map coordinates3D = null;
    private Map hydrophobicityMap = null;
    //
    private String bondSeparator = "|";
    /**
     * Separates the element from its key=value properties inside one atom token.
     */
    private String atomSeparator = ",";
    /**
     * Set true by a star atom in parseAtom or by a ~ bond; once true, each later bond is wrapped
     * as a query bond and the control is switched to SMARTS.
     */
    private boolean smarts = false;
    /**
     * Filled from the optional last token by parseDataMap.
     */
    private Map dataMap = null;

    final void parseMolecule(String line, Molecule mol)
            throws ParsingException {
        this.molecule = mol;
        report = molecule.report;
        control = molecule.control;
        connectivity = new Connectivity();
        connectivity.control = control;
        try {
            // StringTokenizer skips empty tokens, so the trailing bar required below adds no
            // token; for example m|2|1|C|O|1,2,2| yields m, 2, 1, C, O and 1,2,2.
            StringTokenizer st = new StringTokenizer(line, bondSeparator);
            if (!line.startsWith("m")) {
                // These RuntimeExceptions are caught below and reported as a ParsingException.
                throw new RuntimeException("Error in mi format");
            }
            if (!line.endsWith(bondSeparator)) {
                throw new RuntimeException("Error in mi format");
            }
            st.nextToken(); // skip the leading "m" token
            // parse atoms
            int na = Integer.valueOf(st.nextToken()).intValue(); // parse atom count
            int nb = Integer.valueOf(st.nextToken()).intValue(); // parse bond count
            // Bond tokens use 1-based atom indices, so slot 0 is left empty and x[i] holds the
            // i-th atom token.
            Atom[] x = new Atom[na + 1];
            for (int i = 1; i <= na; i++) {
                x[i] = parseAtom(st.nextToken());
                // Only a bond count of exactly -1 sets each atom's implicit hydrogen count to
                // zero, overriding any nh key; other negative counts still take the distance
                // branch but keep their counts.
                if (nb == -1) {
                    // atoms only
                    x[i].setImplicitHydrogenCount(0);
                }
                connectivity.addAtom(x[i]);
            }
            // Only star atoms have an attachment at this point; every other atom gets an AtomQuery
            // built from its own atomic number.
            if (smarts) {
                // init Null attachments
                for (int i = 1; i <= na; i++) {
                    Atom at = x[i];
                    if (at.attachment != null) {
                        continue;
                    }
                    AtomTerm key = new AtomTerm(18, x[i].getAtomicNumber(), true);
                    at.attachment = new AtomQuery(key);
                }
            }
            if (nb >= 0) {
                for (int i = 1; i <= nb; i++) {
                    // Each bond token is a1,a2,type: 1 to 4 give the order, u and d give a single
                    // bond marked up or down, a and ~ give a query bond, and any other type gives
                    // a plain bond of order 0.
                    StringTokenizer bt = new StringTokenizer(st.nextToken(), ",");
                    int a1 = Integer.valueOf(bt.nextToken()).intValue();
                    int a2 = Integer.valueOf(bt.nextToken()).intValue();
                    String s2 = bt.nextToken();
                    int order = 0;
                    boolean isUp = false;
                    boolean isDown = false;
                    Bond b = null;
                    if (s2.equals("1")) {
                        order = Bond.SINGLE;
                    } else if (s2.equals("2")) {
                        order = Bond.DOUBLE;
                    } else if (s2.equals("3")) {
                        order = Bond.TRIPLE;
                    } else if (s2.equals("4")) {
                        order = Bond.QUADRUPLE;
                    } else if (s2.equals("u")) {
                        order = Bond.SINGLE;
                        isUp = true;
                    } else if (s2.equals("d")) {
                        order = Bond.SINGLE;
                        isDown = true;
                    } else if (s2.equals("a")) {
                        b = new QueryBond(new Bond(x[a1], x[a2], 0),
                                new BondQuery(s2, 0));
                    } else if (s2.equals("~")) {
                        // A ~ bond turns SMARTS mode on, which also affects every bond parsed
                        // after it.
                        smarts = true;
                        b = new QueryBond(new Bond(x[a1], x[a2], 0),
                                new BondQuery("~", 0));
                    }

                    if (b == null) {
                        b = new Bond(x[a1], x[a2], order);
                        if (isUp) {
                            b.markUp();
                        }
                        if (isDown) {
                            b.markDown();
                        }
                    }
                    // Once smarts is set, the bond just built, even one that is already a query
                    // bond, is wrapped again in a QueryBond with an any-bond query.
                    if (smarts) {
                        b = new QueryBond(b, new BondQuery(Bond.ANY, true));
                    }
                    connectivity.addBond(b);
                }
            } else {
                // negative bond count, find bonds using atom spatial positions
                Atom a2, a1;
                // For a negative bond count, each hydrogen is bonded to its nearest non-hydrogen
                // atom closer than 1.7, using coordinates3D; a hydrogen with none in range stays
                // unbonded.
                for (int i = 1; i <= na; i++) {
                    a1 = x[i];
                    if (a1.isHydrogen()) {
                        Point3 p1 = (Point3) coordinates3D.get(a1);
                        double minDist = 999;
                        Atom closestAtom = null;
                        for (int j = 1; j <= na; j++) {
                            a2 = x[j];
                            if (a2.isHydrogen()) {
                                continue;
                            }
                            Point3 p2 = (Point3) coordinates3D.get(a2);
                            double d =  Point3.distance(p1, p2);
                            // Both tests are needed: 999 only seeds the minimum, and 1.7 is the
                            // real cutoff.
                            if (d < minDist && d < 1.7) {
                                minDist = d;
                                closestAtom = a2;
                            }
                        }
                        if (closestAtom != null) {
                            Bond b = new Bond(a1, closestAtom, Bond.SINGLE);
                            connectivity.addBond(b);
                        }
                    }
                }

                // find all bonds in molecule
                for (int i = 1; i < na; i++) {
                    a1 = x[i];
                    if (a1.isHydrogen()) {
                        continue;
                    }
                    Point3 p1 = (Point3) coordinates3D.get(a1);
                    for (int j = i + 1; j <= na; j++) {
                        a2 = x[j];
                        if (a2.isHydrogen()) {
                            continue;
                        }
                        Point3 p2 = (Point3) coordinates3D.get(a2);
                        double d = Point3.distance(p1, p2);
                        double d2 = 1.7;
                        // longer cutoff for heavier atoms
                        if (a1.getAtomicNumber() > 13 || a2.getAtomicNumber() > 13) {
                            d2 = 2.2;
                        }
                        if (d < d2) {
                            Bond b = new Bond(a1, a2);
                            b.setOrder(0);
                            connectivity.addBond(b);
                        }
                    }
                }
                connectivity.fillConnections(true);
                // detect unassigned hydrogens
                Iterator iter = connectivity.atomIterator();
                while (iter.hasNext()) {
                    a1 = (Atom) iter.next();
                    if (a1.isHydrogen()) {
                        continue;
                    }
                    Iterator neighbours = a1.atomIterator();
                    while (neighbours.hasNext()) {
                        a2 = (Atom) neighbours.next();
                        if (a2.isHydrogen()) {
                        }
                    }
                    
                }

            }
            // parse data
            if (st.hasMoreTokens()) {
                String token = st.nextToken();
                parseDataMap(token);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ParsingException("mi format error");
        }
        connectivity.fillConnections(true);
        // The control is only ever switched on here, so query mode follows both the parsed content
        // and any earlier control setting.
        if (smarts) {
            control.setSmarts();
        }
        connectivity.setQueryMode(control.isSmarts());
        connectivity.setFragment(control.isFragment());
        prepareMolecule();
        // add original line structure
        molecule.data.setOriginalLineStructure(line);
        if (originalCoordinates != null) {
            molecule.data.setOriginalCoordinates(originalCoordinates);
        }
        if (coordinates3D != null) {
            molecule.data.set3DCoordinates(coordinates3D);
        }
        if (hydrophobicityMap != null) {
            molecule.data.setAtomicHydrophobicityMap(hydrophobicityMap);
        }
        // up-down map
        HashMap map = new HashMap();
        // Built after prepareMolecule, so it records the up/down marks on the molecule's bonds as
        // they stand then, keyed by bond; bonds with 0 are left out.
        Iterator iter = molecule.bondIterator();
        while (iter.hasNext()) {
            Bond bond = (Bond) iter.next();
            if (bond.getUpDown() != 0) {
                    map.put(bond, new Integer(bond.getUpDown()));
            }
        }
        molecule.data.setOriginalUpDown(map);

        // data map
        if (dataMap != null) {
            molecule.data.setDataMap(dataMap);
        }
    }

    /**
     * Builds one atom from an element token followed by comma-separated key=value properties, for
     * example C,nh=3,x=1.5,y=2; y and y3 values are stored negated, so y=2 becomes -2.
     */
    private Atom parseAtom(String s) {
        StringTokenizer st = new StringTokenizer(s, atomSeparator);
        // check whether atom string contains extra data props
        String el = st.nextToken();
        Atom e = new Atom(el);
        // A star atom gets an attachment query and sets smarts for the whole parse.
        if (el.equals("*")) {
            // star atom attachment found
            smarts = true;
            AtomTerm key = new AtomTerm(18, true);
            e.attachment = new AtomQuery(key);
        }
        // read extra tokens data properties
        double x1 = Double.NaN;
        double y1 = Double.NaN;
        double x3 = Double.NaN;
        double y3 = Double.NaN;
        double z3 = Double.NaN;
        while (st.hasMoreTokens()) {
            String s2 = st.nextToken();
            // A property without = leaves x with one element, so x[1] throws and parseMolecule
            // reports it as a format error.
            String[] x = s2.split("=");
            String key = x[0];
            String value = x[1];
            if (key.equals("nh")){
                e.setImplicitHydrogenCount(Integer.parseInt(value));
            } else if (key.equals("fq")){
                e.setFormalCharge(Integer.parseInt(value));
            } else if (key.equals("iso")){
                e.setIsotopeMass(Integer.parseInt(value));
            } else if(key.equals("tag")){
                 e.setTag(value);
            } else if(key.equals("bg")){
                 e.setBgColor(value);
            } else if(key.equals("x")){
                 x1 = Double.parseDouble(value);
            } else if(key.equals("y")){
                 y1 = -Double.parseDouble(value);
            } else if(key.equals("x3")){
                 x3 = Double.parseDouble(value);
            } else if(key.equals("y3")){
                 y3 = -Double.parseDouble(value);
            } else if(key.equals("z3")){
                 z3 = Double.parseDouble(value);
            } else if(key.equals("lp")){
                 double hyd = Double.parseDouble(value);
                 if (hydrophobicityMap == null){
                     hydrophobicityMap = new HashMap();
                 }
                 hydrophobicityMap.put(e, hyd);
            } else {
                // any other key is stored as a numeric atom property
                double d = Double.parseDouble(value);
                e.setProperty(key, d);
            }
        }
        // 2D coordinates are kept only when x is present; a missing y is passed to the point as
        // NaN.
        if (!Double.isNaN(x1)){
            // construct originalCoordinates map
            if (originalCoordinates == null){
                originalCoordinates = new HashMap();
            }
            originalCoordinates.put(e, new Point2(x1, y1));
        }

        // 3D coordinates are kept whenever x3 is present, with y3 or z3 passed as NaN if absent.
        if (!Double.isNaN(x3)){
            // construct 3D coordinates map
            if (coordinates3D == null){
                coordinates3D = new HashMap();
            }
            coordinates3D.put(e, new Point3(x3, y3, z3));
        }
        return e;
    }

    /**
     * Splits the data token on commas outside single quotes, then each piece on =, storing each
     * key with a one-element list; a later duplicate key replaces an earlier one. Example:
     * name='a,b',n=3 gives name -> [a,b] and n -> [3].
     */
    private void parseDataMap(String line){
        this.dataMap = new HashMap();
        boolean wasQuote = false;
        List tokens = new ArrayList();
        String s = "";
        for (int p=0; p < line.length(); p++){
            char c = line.charAt(p);
            // Quote characters toggle the in-quote state and are also kept in the token, since
            // only commas are handled apart.
            if (c == '\''){
                // toggle
                wasQuote = !wasQuote;
            }
            if (c == ','){
                if (wasQuote){
                    // comma within quotes is part of the data
                    s += c;
                } else {
                    tokens.add(s);
                    // flush
                    s = "";
                }
            } else {
                s += c;
            }
        }
        // Flushes the text after the last unquoted comma as the final token.
        tokens.add(s);
        for (Iterator keyValue = tokens.iterator(); keyValue.hasNext();){
            String token = (String)keyValue.next();
            // Limit -1 keeps an empty value, so k= yields a value instead of failing on x[1]; only
            // the text between the first and second = becomes the value.
            String[] x = token.split("=", -1);
            String key = x[0];
            String v = x[1];
            // Surrounding quotes are stripped, leaving any quoted commas inside the value.
            if (v.startsWith("'") && v.endsWith("'")){
                v = v.substring(1, v.length()-1);
            }
            ArrayList values = new ArrayList();
            values.add(v);
            dataMap.put(key, values);
        }

    }
}
