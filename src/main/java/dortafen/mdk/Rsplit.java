package dortafen.mdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** helper class for the RSPLIT command:
 *  splits a connectivity into the parts on both sides of a bond
 */


public class Rsplit {
    
    private String smilesAlt;
    private String smiles;
    private int atomCount;
    private String label;
    private int labelSize;
    private boolean hasRoots;
    private String rootIn;
    private String rootOut;
    
    /** inverts the atom flags, stores the smiles of the flagged part,
     *  then adds atom1 and stores the smiles of that part as well;
     *  optionally computes the root strings around the bond
     */
    
    public Rsplit(Connectivity connectivity,Atom atom1, Atom atom2,String label, int labelAtomCount, boolean  hasRoots, int rootDepth, boolean canonical){
        this.label=label;
        // The R atom of the label is not counted.
        this.labelSize=labelAtomCount-1;
        this.hasRoots=hasRoots;

        Iterator it;
        // Flags are inverted in place on the caller's connectivity, so the flagged side becomes
        // the part that is taken out.
        for(it=connectivity.atomIterator();it.hasNext();){
            Atom atom=(Atom)it.next();
            atom.flag=!atom.flag;
        }
        Map levels=new HashMap();
        Connectivity subconn=connectivity.subconnectivity(levels,false);
        smiles=subconn.getSmiles();
        if(canonical)smiles=Tautomer.tautocan(smiles);
        atomCount=subconn.atomCount();

        // now do another pass with atom1 included
        levels.put(atom1, 0);
        atom1.flag=true;
        subconn=connectivity.subconnectivity(levels,false);
        smilesAlt=subconn.getSmiles();
        if(canonical)smilesAlt=Tautomer.tautocan(smilesAlt);

        if(hasRoots){
            rootIn=connectivity.getRootString(atom2,atom1,rootDepth);
            rootOut=connectivity.getRootString(atom1,atom2,rootDepth);
        }
    }

    public String getRootin(){return rootIn;}
    public String getRootout(){return rootOut;}

    /**
     * Field order depends on hasRoots; consumers parse these by position.
     */
    public String toString(){
        String s;
        if(!hasRoots)
            s=smilesAlt+";"+smiles+";"+atomCount+";"+label+";"+labelSize;
        else
            s=label+";"+labelSize+";"+rootOut+";"+rootIn+";"+smilesAlt+";"+atomCount;
        return s;
    }
}
