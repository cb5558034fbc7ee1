/*
 * Keeps a three-atom angle constraint, end1 to center to end2, with a target angle and torsion in
 * radians. The angle is either given directly or derived from the centre atom's neighbours and
 * ring size, and toString writes it as an OA record in whole degrees.
 */
package dortafen.mdk;

import java.util.Iterator;

final class AngleTerm {

    Atom end1;
    Atom center;
    Atom end2;
    double angle;
    double torsion;
    final LayoutEngine engine;

    AngleTerm(LayoutEngine engine ,Atom a1, Atom a2, Atom a3, double a){
        this.engine = engine;
        end1 = a1;
        center = a2;
        end2 = a3;
        angle = a;
        // Torsion starts at negative zero, which toString rounds and prints as 0.
        torsion = -0.0;
    }

    
    AngleTerm(LayoutEngine engine ,Atom a1) {// angle term around a center atom, ends taken from its neighbours
        this.engine = engine;
        center = a1;
        end1 = null;
        end2 = null;
        Iterator iter = center.atomIterator();
        while (iter.hasNext()) {
            Atom a2 = (Atom) iter.next();
            // An aromatic centre only takes aromatic neighbours as its ends.
            if (center.isAromatic() && !a2.isAromatic()) continue;
            if (end1 == null) {
                end1 = a2;
            } else {
                // Every later qualifying neighbour overwrites end2, so end2 is the last one the
                // iterator yields; with fewer than two qualifying neighbours it stays null.
                end2 = a2;
            }
        }
        angle = 2*Math.PI/3;
        int n = center.getSmallestRingSize();
        if (n == 5) angle = 1.8849555921538759; // 108 degrees
        if (n == 4) angle = Math.PI/2;
        // A triple bond on the centre gives a straight angle, overriding any ring angle set above.
        if (center.hasTripleBond()) {
            angle = Math.PI;
        }
    }
    
    @Override
    public final String toString() {
        // Radians are rounded to whole degrees, so the default 2*PI/3 prints as 120.
        int a = (int) Math.round(angle*180.0/Math.PI);
        int t = (int) Math.round(torsion*180.0/Math.PI);       
        StringBuilder sb = new StringBuilder();
        sb.append("OA");
        sb.append(" ");
        sb.append(end1.atomId);
        sb.append(" ");
        sb.append(center.atomId);
        sb.append(" ");
        sb.append(end2.atomId);
        sb.append(" ");
        sb.append(a);
        sb.append(" ");
        sb.append(t);       
        return sb.toString();
    }
}
