/*
 * Holds an ordered pair of atoms whose order flip() swaps in place; toString prints both atoms in
 * their current order.
 */
package dortafen.mdk;

final class FlipBond {

    Atom first;
    Atom second;

    FlipBond(LayoutEngine engine, Atom a1, Atom a2){
        this.first = a1;
        this.second = a2;
    }
    
    final void flip(){
        Atom t = first;
        first = second;
        second = t;
    }
    
    @Override
    public final String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("FlipBond ");
        sb.append(first);
        sb.append(" ");
        sb.append(second);
        return sb.toString();
    }
}
