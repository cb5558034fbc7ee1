/*
 * Holds what was read for one molecule besides its connectivity: the raw record text, 2D and 3D
 * coordinate maps, bond up/down values, per-atom value maps, a copy of the connectivity as first
 * read, and named data columns. Column values live in dataMap as lists of strings keyed by name.
 * The column names and their order come from globalDataNames, a static list shared by every
 * MolData instance that this class only appends to. setFromLine and setDataMap fill the map, and
 * getData, getDataAsString and getDataNames read it back in global name order.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains molecule original formula as read from file.
 * Method printOriginalStructure() will print it.
 */

public class MolData {

    private String name = "";
    /**
     * printOriginalStructure prefers this single string over originalListStructure.
     */
    private String originalLineStructure = null;
    private List originalListStructure = null;
    /**
     * Keyed by Atom: MiWriter reads Point2 values from it, and MolLayout shifts those points in
     * place.
     */
    private Map originalCoordinates = null;
    private Map coordinates3D = null;
    /**
     * Keyed by Bond with Integer values, which MolLayout copies onto the bonds.
     */
    private Map originalUpDown = null;
    private Fragment originalFragment = null;
    private static List globalDataNames = new ArrayList();
    /**
     * Maps a column name to a List of String values.
     */
    private Map dataMap = new HashMap();
    /**
     * Keyed by Atom with Double values, which MiWriter writes as lp= attributes.
     */
    private Map atomicHydrophobicityMap = null;
    private Map atomicChargeMap = null;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOriginalLineStructure(String s) {
        originalLineStructure = s;
    }

    public String getOriginalLineStructure() {
        return originalLineStructure;
    }

    public void setOriginalListStructure(List l) {
        originalListStructure = l;
    }

    public List getOriginalListStructure() {
        return originalListStructure;
    }

    public void printOriginalStructure() {
        if (getOriginalLineStructure() != null) {
            System.err.println(getOriginalLineStructure());
        }
        else {
            List list = getOriginalListStructure();
            if (list != null) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    System.err.println(it.next());
                }
            }
        }
    }

    /**
     * Each column becomes a one-element list named by the matching global name, and surplus
     * columns are named data plus their 1-based position. With globals [id, mw], a three-column
     * line stores id, mw and data3, but data3 is not made global.
     */
    public void setFromLine(List line) {
        int nColumns = line.size(), nGlobals = globalDataNames.size();
        for (int i = 0; i < nColumns; i++) {
            List entry = new ArrayList();
            entry.add(line.get(i));
            String name = "data" + (i+1);
            if (i < nGlobals) {
                name = (String)globalDataNames.get(i);
            }
            dataMap.put(name, entry);
        }
    }

    /**
     * Returns one entry per global name, with null where this molecule lacks that column.
     */
    public List getData() {
        if (dataMap != null) {
            List data = new ArrayList();
            Iterator it = globalDataNames.iterator();
            while (it.hasNext()) {
                data.add(dataMap.get(it.next()));
            }
            return data;
        }
        return null;
    }

    /**
     * Joins each column's values with ; and separates columns with a space or tab, writing missing
     * columns as null. With globals [id, tags], where id holds 7 and tags is missing, this gives 7
     * null, and trim removes the trailing separator.
     */
    public String getDataAsString(boolean spaces) {
        String dataString = "";
        if (dataMap != null) {
            Iterator it = globalDataNames.iterator();
            while (it.hasNext()) {
                String itemString = "";
                Object item = dataMap.get(it.next());
                if (item == null) {
                    itemString = "null";
                }
                else {
                    List itemList = (List)item;
                    Iterator itt = itemList.iterator();
                    while (itt.hasNext()) {
                        if (itemString.length() > 0) itemString += ";";
                        itemString += (String)itt.next();
                    }
                }
                dataString += itemString;
                // No separator is added while dataString is still empty, for example after leading
                // empty values.
                if (dataString.length() > 0) {
                    if (spaces) {
                        dataString += " ";
                    }
                    else {
                        dataString += "\t";
                    }
                }
            }
        }
        return dataString.trim();
    }

    /* Keeps original connectivity as a fragment */
    final void setOriginalConnectivity(Connectivity con) {
        originalFragment = new Fragment(con);
    }

    /* Returns copy of original connectivity */
    public Molecule getOriginalConnectivity() {
        // Returns a new Molecule on each call, or null when nothing was stored or the fragment has
        // no atoms.
        if (originalFragment != null && originalFragment.atomCount() != 0) {
            return new Molecule(originalFragment);
        }
        else {
            return null;
        }
    }

    /* Returns list of read atoms */
    public ArrayList getOriginalAtomList() {
        if (originalFragment != null && originalFragment.atomCount() != 0) {
            return (ArrayList)originalFragment.getAtoms();
        }
        else {
            return null;
        }
    }

    public void setOriginalCoordinates(Map map) {
        originalCoordinates = map;
    }

    public Map getOriginalCoordinates() {
        return originalCoordinates;
    }

    public void set3DCoordinates(Map map) {
        coordinates3D = map;
    }

    public Map get3DCoordinates() {
        return coordinates3D;
    }

    public void setAtomicHydrophobicityMap(Map map) {
        atomicHydrophobicityMap = map;
    }

    public Map getAtomicHydrophobicityMap() {
        return atomicHydrophobicityMap;
    }

    public void setAtomicChargeMap(Map map) {
        atomicChargeMap = map;
    }

    public Map getAtomicChargeMap() {
        return atomicChargeMap;
    }

    final void setOriginalUpDown(Map map) {
        originalUpDown = map;
    }

    public Map getOriginalUpDown() {
        return originalUpDown;
    }

    public void setDataMap(Map map) {
        dataMap = map;
        // The new keys are registered as global names, so every MolData afterwards reports them in
        // getData.
        addGlobalDataNames(map.keySet());
    }

    public Map getDataMap() {
        return dataMap;
    }

    /* Returns global data names if defined, or local data names otherwise */
    public List getDataNames() {
        // Returns the shared list itself once any global name exists; otherwise it returns a new
        // list of this map's keys.
        if (globalDataNames.size() > 0) {
            return globalDataNames;
        }
        else {
            return new ArrayList(dataMap.keySet());
        }
    }

    public String getItem(String name) {
        if (dataMap == null) {
            return null;
        }

        List list = (List)dataMap.get(name);
        if (list == null) {
            return null;
        }
        // A single value is returned as it is, several are joined with ; so [a, b] gives a;b, and
        // an empty list gives an empty string.
        if (list.size() == 1) {
            return (String)list.get(0);
        }
        String nameString = "", separator = ";";
        Iterator it = list.iterator();
        while (it.hasNext()) {
            if (nameString.length() > 0) nameString += separator;
            nameString += it.next();
        }
        return nameString;
    }

    public static void addGlobalDataNames(Collection names) {
        // Appends only names not yet present, keeping first-seen order.
        if (names.size() == 0) {
            return;
        }
        Iterator it = names.iterator();
        while (it.hasNext()) {
            Object name = it.next();
            if (!globalDataNames.contains(name)) {
                globalDataNames.add(name);
            }
        }
    }

    public static List getGlobalDataNames() {
        // Returns the shared list itself, so changes made through it affect all instances.
        return globalDataNames;
    }

    public String getCommand() {
        // Always null in this class.
        return null;
    }

    @Override
    public String toString() {
        String str = "MolData\n";
        str += originalLineStructure + "\n";
        str += dataMap + "\n";
        return str;
    }

    public void print() {
        System.out.println(toString());
    }

}
