/*
 * Splits a connectivity whose flagged atoms form a scaffold into a scaffold smiles plus one smiles
 * per attached substituent. Each unflagged atom bonded to a flagged atom is recorded once,
 * flagged, and included in the scaffold subconnectivity, whose star atoms are then numbered. The
 * star numbers are mapped back to the original atoms, and on a new Connectivity built from the
 * original each substituent's smiles and atom count are stored in the slot given by its star
 * number.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Class representing the parent structure with attached substituents
 */
public class Scsplit {
    
    private String name;
    private String smiles;
    private String[] substituents;
    private int[] atomCounts;
    /**
     * Number of distinct outside atoms bonded to the scaffold, and length of both arrays.
     */
    private int count;
    private int scaffoldAtomCount;
    
    /** creates stripped molecule and substituent smiles for the
     *  flagged part of the given connectivity
     */
    public Scsplit(Connectivity connectivity,String label, int scaffoldAtomCount){

        this.name=label;
        this.scaffoldAtomCount=scaffoldAtomCount;

        /*
         * key...unflagged atom bonded to a flagged atom
         * value...-1
         */
        Map starmap=new HashMap();
        
        List connectedWith=new ArrayList();
        List starList=new ArrayList();
        Iterator it;
        for(it=connectivity.bondIterator();it.hasNext();){
            Bond b=(Bond)it.next();
            // One list entry per outside atom, taken from its first crossing bond, so the lists
            // hold count entries.
            if(b.atom1().flag && !b.atom2().flag && !starmap.containsKey(b.atom2())) {
                starmap.put(b.atom2(),-1); connectedWith.add(b.atom2());starList.add(b.atom1());};
            if(b.atom2().flag && !b.atom1().flag && !starmap.containsKey(b.atom1())) {
                starmap.put(b.atom1(),-1); connectedWith.add(b.atom1());starList.add(b.atom2());};
        }
        
        // An outside atom bonded to several scaffold atoms counts once.
        count=starmap.size();
        substituents=new String[count];
        atomCounts=new int[count];

        // 1. compute parent scaffold
        for(Iterator skit=starmap.keySet().iterator();skit.hasNext();){
            Atom atom=(Atom)skit.next();
            atom.setFlag(true);
        }

        Map starNumbers=new HashMap();
        Map oldNewAtomMap=new HashMap();
        Connectivity subconn=connectivity.subconnectivity(starmap,false,oldNewAtomMap);

        int starCounter=0;
        // number the star atoms
        for(it=subconn.atomIterator();it.hasNext();){
            Atom atom=(Atom)it.next();
            if(atom.isStar()){
                starCounter++;
                atom.setNumber(starCounter);
                starNumbers.put(atom,starCounter);
                if(count==1){
                    atom.setNumber(0);
                    starNumbers.put(atom,0);
                }
            };
        }

        smiles=subconn.getSmiles();

        // carry star numbers over to the original atoms
        for(it=connectivity.atomIterator();it.hasNext();){
            Atom atom=(Atom)it.next();
            Object starInt=starNumbers.get((Atom)oldNewAtomMap.get(atom));
            if(starInt != null)starNumbers.put(atom,starInt);
        }

        // 2. compute one substituent per star on a copy of the connectivity
        Map newAtomMap=new HashMap();
        Map newBondMap=new HashMap();

        Connectivity conn1=new Connectivity(connectivity,newAtomMap,newBondMap);
        for(int i=0;i<count;i++){
            Atom atom1=(Atom)newAtomMap.get(connectedWith.get(i));
            Atom atom2=(Atom)newAtomMap.get(starList.get(i));
            // The returned set is flagged together with the scaffold atom, which gets level 0 in
            // the map passed to subconnectivity; clearing all flags first keeps earlier
            // substituents out.
            Set set=conn1.getGroupAtoms(atom2,atom1);
            conn1.cleanAtomFlags();
            Iterator it2;
            for(it2=set.iterator();it2.hasNext();)
                ((Atom)it2.next()).setFlag(true);
            atom2.setFlag(true);

            HashMap nam2=new HashMap();
            nam2.put(atom2,0);
            Connectivity subconnectivity=conn1.subconnectivity(nam2,false,null);
            String fragSmiles=subconnectivity.getSmiles();
            // One is subtracted so the scaffold atom is not counted in the substituent.
            int curratomCount=subconnectivity.atomCount()-1;

            // get star number
            int starnum=((Integer)starNumbers.get(connectedWith.get(i))).intValue();
            int starnum2=starnum;
            // Stars 1 to count fill slots 0 to count-1, and a lone star numbered 0 fills slot 0.
            if(starnum >0) starnum2--;
            substituents[starnum2]=fragSmiles;
            atomCounts[starnum2]=curratomCount;

        }

    }

    /**
     * Example: name;scaffoldSmiles;12;sub1;3;sub2;1, with substituents in star-number order.
     */
    public String toString(){
        String string=name+";"+smiles+";"+scaffoldAtomCount;
        for(int i=0; i< count ; i++){
            string+=";"+substituents[i]+";"+atomCounts[i];
        }
        return string;
    }
    
}
