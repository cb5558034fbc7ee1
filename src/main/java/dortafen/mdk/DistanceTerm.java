/*
 * Pairs two atoms under a layout engine and writes the pair as an OB record of their two atom ids.
 */
package dortafen.mdk;

final class DistanceTerm {

    Atom first;
    Atom second;
    final LayoutEngine engine;
    
    DistanceTerm(LayoutEngine engine, Atom a1, Atom a2){
        this.engine = engine;
        first = a1;
        second = a2;
    }
    
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("OB");
        sb.append(" ");
        sb.append(first.atomId);
        sb.append(" ");
        sb.append(second.atomId);
        return sb.toString();
    }
}
