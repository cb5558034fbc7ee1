package dortafen.mdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dortafen.util.AC;

/**
 * Creates molecule 2D layout. The molecule may consist of several parts, which
 * are arranged to a 4/3 rectangle. The area occupied by the molecule is kept in
 * {@link #width} and {@link #height} of the {@link MolLayout} object.
 *
 * @see PartLayout
 */

public class MolLayout {

    private double width = 0;
    private double height = 0;
    private Map coordinates;
    private List parts = new ArrayList();
    private Set rings = new HashSet();

    private static AC levelChecker = new AC();

    /**
     * Creates new MolLayout from a molecule and map of original coordinates.
     *
     * @param molecule molecule - may contain several parts
     * @param mmap map of original 2D coordinates
     */
    public MolLayout(Molecule molecule, Map mmap) {
        // Parts are laid out one by one, and their origins are set afterwards by arrangeParts.
        levelChecker.checkLevel();
        PartLayout part;
        Iterator it = molecule.partIterator();
        while (it.hasNext()) {
            part = new PartLayout((Connectivity)it.next(), mmap);
            parts.add(part);
            rings.addAll(part.rings);
        }
        // The first part gives the starting size; a molecule without parts throws here.
        PartLayout mark = (PartLayout)parts.get(0);
        width = mark.width;
        height = mark.height;
        // set block dimensions
        if (molecule.partCount() > 1) {
            arrangeParts();
        }
        // move atom coordinates to absolute positions
        coordinates = new HashMap();
        it = parts.iterator();
        while (it.hasNext()) {
            part = (PartLayout)it.next();
            Point2 point;
            Iterator atomIt = part.coordinates.keySet().iterator();
            while (atomIt.hasNext()) {
                Atom atom = (Atom)atomIt.next();
                point = (Point2)part.coordinates.get(atom);
                // Part-local points are shifted in place to their part origin, so the part layouts
                // are changed as well.
                point.move(part.origin.x, part.origin.y);
                coordinates.put(atom, point);
            }
        }
        // After the shift the smallest x and y are 0 and width and height are recomputed from the
        // atoms.
        normalize(molecule);
    }

    /**
     * Creates MolLayout automatically without original coordinates.
     *
     * @param molecule molecule
     */
    public MolLayout(Molecule molecule) {
        this(molecule, null);
    }

    /**
     * Creates MolLayout object from predefined structure coordinates. This constructor
     * does not check coordinates and fills rings automatically.
     */
    public MolLayout(Molecule molecule, Map coords, Map updown) {
        // The same Point2 objects as in the caller's map are scaled and shifted here, so the
        // caller's coordinates change too.
        levelChecker.checkLevel();
        // copy the map; the points themselves are scaled and shifted in place
        coordinates = new HashMap(coords);
        scaleToBondLength(molecule);
        normalize(molecule);   // set width and height
        Bond bond;
        Iterator bit = molecule.bondIterator();
        while (bit.hasNext()) {
            bond = (Bond)bit.next();
            // Each bond is reset first so bonds missing from updown lose any old stereo flag.
            bond.setUpDown(0);
            Object stereo = updown.get(bond);
            if (stereo != null) {
                bond.setUpDown(((Integer)stereo).intValue());
            }
        }
        // map rings
        Fragmentizer frag = new Fragmentizer(molecule);
        // Only simple rings are kept as Ring2 objects.
        frag.keepExocyclicMultipleBonds(false);
        frag.getSimpleRings();
        Fragment fragment;
        Iterator it = frag.getFragments().iterator();
        while (it.hasNext()) {
            fragment = (Fragment)it.next();
            rings.add(new Ring2(fragment.getAtoms()));
        }
    }

    /* Shifts coordinates to 0,0 */
    private void normalize(Molecule molecule) {
        // Every atom of the molecule must have a point in the coordinates map or this throws.
        double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE;
        double maxx = - Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        Atom atom;
        Point2 coord;
        Iterator it = molecule.atomIterator();
        while (it.hasNext()) {
            coord = (Point2)coordinates.get(atom = (Atom) it.next());
            if (coord.x < minx) {
                minx = coord.x;
            }
            if (coord.y < miny) {
                miny = coord.y;
            }
            if (coord.x > maxx) {
                maxx = coord.x;
            }
            if (coord.y > maxy) {
                maxy = coord.y;
            }
        }
        width = maxx - minx;
        height = maxy - miny;
        it = molecule.atomIterator();
        while (it.hasNext()) {
            coord = (Point2)coordinates.get(atom = (Atom) it.next());
            coord.x -= minx;
            coord.y -= miny;
            coordinates.put(atom, coord);
        }
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public Map getCoordinates() {
        return coordinates;
    }

    public Set getRings() {
        return rings;
    }

    private void arrangeParts() {
        // Parts go to the right while the layout is wider than 4:3 and downward otherwise; the
        // direction is chosen again each time a block closes.
        final double ARR_DEN = 4 /3.0;
        Set block = new HashSet();  // keeps actually arranged parts
        int dir = 0;        // 0 = none, 1 = right, 2 = down
        PartLayout part;
        double blockWidth = 0, blockHeight = 0;
        // Part 0 is the anchor at the origin and is not placed here.
        for (int i = 1; i < parts.size(); i++) {
            // when a block is full, close it and try the actual part again
            part = (PartLayout)parts.get(i);
            boolean doAgain = true;
            while (doAgain) {
                if (dir == 0) {
                    dir = ((width / height) > ARR_DEN) ? 1 : 2; // 1: right, 2: down
                }
                if (dir == 2) {     // down
                    // A block is closed only if it already holds a part, so a part taller than the
                    // current height still goes in alone and raises the height.
                    if (blockHeight + part.height > height && blockHeight > 0) {
                        // add block as row
                        closeRow(blockWidth, blockHeight, block);
                        dir = 0;
                        blockWidth = blockHeight = 0;
                    }
                    else {
                        // add actual part to row
                        part.origin = new Point2(width,blockHeight);
                        blockHeight += part.height;
                        if (blockHeight > height) height = blockHeight;
                        if (part.width > blockWidth) blockWidth = part.width;
                        block.add(part);
                        doAgain = false;
                    }
                }
                else if (dir == 1) {    // right
                    // Same rule across: an oversized part alone in a block widens the layout
                    // rather than looping.
                    if (blockWidth + part.width > width && blockWidth > 0) {
                        // add block as column
                        closeColumn(blockWidth, blockHeight, block);
                        dir = 0;
                        blockWidth = blockHeight = 0;
                    }
                    else {
                        // add actual part to column
                        part.origin = new Point2(blockWidth, height);
                        blockWidth += part.width;
                        if (blockWidth > width) width = blockWidth;
                        if (part.height > blockHeight) blockHeight = part.height;
                        block.add(part);
                        doAgain = false;
                    }
                }
            }
        }
        if (dir == 2) {     // down
            closeRow(blockWidth, blockHeight, block);
        }
        else if (dir == 1) {    // right
            closeColumn(blockWidth, blockHeight, block);
        }
    }

    private void closeColumn(double blockWidth, double blockHeight, Set block) {
        if (blockWidth > width) {
            width = blockWidth;
        }
        // A column block is stacked below everything placed so far, and its parts are centered
        // across the full width and within the block height.
        height += blockHeight;   // add block to column
        // center to block
        double xadd = (width - blockWidth) / 2;
        Iterator it = block.iterator();
        PartLayout part;
        while (it.hasNext()) {
            part = (PartLayout)it.next();
            part.origin = new Point2(part.origin.x + xadd, part.origin.y + (blockHeight - part.height) / 2);
        }
        block.clear();
    }

    private void closeRow(double blockWidth, double blockHeight, Set block) {
        if (blockHeight > height) {
            height = blockHeight;
        }
        // A row block sits to the right of everything placed so far, and its parts are centered in
        // the full height and within the block width.
        width += blockWidth;   // add block to row
        // center to block
        double yadd = (height - blockHeight) / 2;
        Iterator it = block.iterator();
        PartLayout part;
        while (it.hasNext()) {
            part = (PartLayout)it.next();
            part.origin = new Point2(part.origin.x + (blockWidth - part.width) / 2, part.origin.y + yadd);
        }
        block.clear();
    }

    private void scaleToBondLength(Molecule m) {
        double toScale = 0;
        int count = 0;
        Bond bond;
        Iterator it = m.bondIterator();
        while (it.hasNext()) {
            bond = (Bond)it.next();
            // Bonds to hydrogen are left out of the mean bond length.
            if (!bond.atom1.isHydrogen() && !bond.atom2.isHydrogen()) {
                toScale += LayoutEngine.pointDistance((Point2)coordinates.get(bond.atom1), (Point2)coordinates.get(bond.atom2));
                count++;
            }
        }
        final double ML_BOND = 1.4;
        if (count > 0) {
            toScale /= count;
        }
        else {
            toScale = ML_BOND;
        }
        // The mean is kept at 0.1 or more so that coincident atoms cannot give a zero divisor;
        // e.g. a mean of 2.8 scales all points by 0.5 to a mean of 1.4.
        if (toScale < 0.1) toScale = 0.1;
        toScale = ML_BOND / toScale;
        Atom atom;
        it = m.atomIterator();
        while (it.hasNext()) {
            atom = (Atom) it.next();
            Point2 point = (Point2)coordinates.get(atom);
            point.scale(toScale);
        }
    }

    public void print() {
        System.out.println("MolLayout - " + parts.size() + " molecule(s)");
        System.out.println("width " + width + ", height " + height);
        PartLayout part;
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            part = (PartLayout)it.next();
            part.print();
        }
    }

}
