/*
 * Records one stereo centre as up to four neighbour atoms plus a parity sign: 1 for @, -1 for @@,
 * and 0 while unset. Neighbours arrive in input order through addAtom, or by slot through setAtom.
 * An allene centre also records its two end atoms. normalize then puts the neighbours into a fixed
 * id order, flipping the sign on every swap through swapAtoms so the handedness is kept. This lets
 * two centres be compared slot by slot.
 */
package dortafen.mdk;

import java.util.Map;

public class AtomStereo {
 
 
 private Atom[] atoms;
 private int type; // @=1  @@=-1
 /**
  * Advanced only by addAtom; setAtom fills slots without moving this cursor.
  */
 private int bondCount;
 private Atom alleneEnd1,alleneEnd2;

 
 
 
 
 

 AtomStereo(){
   atoms=new Atom[4];
   type=0;
   bondCount=0;
   alleneEnd1=null;
   alleneEnd2=null;
 }
 
 
 /**
  * The passed array replaces the four-slot array made just before it, so caller and instance share
  * the same slots.
  */
 AtomStereo(Atom[] origAtoms,int type){
   atoms=new Atom[4];
   this.type=type;
   bondCount=0;
   alleneEnd1=null;
   alleneEnd2=null;
   this.atoms=origAtoms;
 }

 /**
  * Keeps the parity and looks each neighbour up in the map; an atom absent from the map leaves an
  * empty slot. Allene ends and bondCount are not carried over.
  */
 final AtomStereo remap(Map mapping){
   AtomStereo newone=new AtomStereo();
   for(int i=0;i<4;++i){
     if(atoms[i]!=null){
       newone.atoms[i]=(Atom)mapping.get(atoms[i]);
     }
   }
   newone.type=type;
   return newone;
 }
 
 


 /**
  * The check runs before the increment, so the first four calls fill slots 0 to 3 and a fifth
  * throws.
  */
 final void addAtom(Atom atom) throws ParsingException{
   if(bondCount>3){
	   throw new ParsingException("More than 4 bonds on stereo atom !");
   }
   atoms[bondCount++]=atom;    
 }
 
 final void setAtom(Atom atom,int pos) throws ParsingException{
   if(pos<0 || pos>3 || (atoms[pos]!=null && atom!=null)){
     System.err.println("Error in setting stereo atom ! "+pos+" "+atoms[pos]);
     throw new ParsingException("StereoError");
   }
   atoms[pos]=atom;    
 }
 
 final void setAlleneEnds(Atom end1,Atom end2){
   alleneEnd1=end1;
   alleneEnd2=end2;
   if(alleneEnd1==null || alleneEnd2==null){
     throw new RuntimeException("Allene error 1046");
   }
 }
 
 public Atom getAlleneEnd(int i){
   if(i==1){
     return alleneEnd1;
   }
   else if(i==2){
     return alleneEnd2;
   }
   else{
     throw new RuntimeException("Allene error 1048");
   }
 }
 
 final void setType(int type){
	 if(type!=1 && type!=-1){
		 System.err.println("Bad stereo type "+type);
	 }
   this.type=type;
 }
 

 public int getType(){
   return type;
 }

 final boolean isAllene(){
   if(alleneEnd1!=null && alleneEnd2!=null) return true;
   else return false;
 }

 // Only an allene centre, which holds the substituents of both ends, can have two preceding atoms.
 final boolean allowsMultiplePrecedingAtoms(){
   return isAllene();
 }
 
 public void invertType(){
   type=-type;
 }
 
 final int getBondCount(){
   return bondCount;
 }
 
 public Atom[] getAtoms(){
   return atoms;
 }




 final Atom getAtom(int pos){
   return atoms[pos];
 }
 
 
 /**
  * Without an allene, an empty slot goes to slot 0 and the rest are selection-sorted by ascending
  * atomId. For example, ids [7,-,3,5] with type 1 become [-,7,3,5] type -1, then [-,3,7,5] type 1,
  * then [-,3,5,7] type -1.
  */
 final void normalize(){
   int i,j;
   Atom tmp;
   if(isAllene()){
     // The end with the larger id becomes end 1, and its neighbour pair moves with it; two swaps
     // leave the parity unchanged.
     if(alleneEnd1.id()<alleneEnd2.id()){
       tmp=alleneEnd1;
       alleneEnd1=alleneEnd2;
       alleneEnd2=tmp;
       tmp=atoms[0];
       atoms[0]=atoms[2];
       atoms[2]=tmp;
       tmp=atoms[1];
       atoms[1]=atoms[3];
       atoms[3]=tmp;
     }
     if(atoms[1]!=null){
       if(atoms[0].id()<atoms[1].id()){
         swapAtoms(0,1);
       }
     }
     if(atoms[3]!=null){
       if(atoms[2].id()<atoms[3].id()){
         swapAtoms(2,3);
       }
     }
     return;
   }
   int emptyPos=-1;
   int startAt=0;
   for(i=0;i<4;++i){
     if(atoms[i]==null){
        emptyPos=i;
        startAt=1;
        break;
     }   
   }
   if(emptyPos>0){
     swapAtoms(0,emptyPos);
     startAt=1;
   }
   for(i=startAt;i<3;++i){
     long lowestId=atoms[i].atomId;
     int lowestPos=-1;
     for(j=i+1;j<4;++j){
       if(atoms[j].atomId<lowestId){
         lowestId=atoms[j].atomId;
         lowestPos=j;
       }
     }
     if(lowestPos>=0){
       swapAtoms(i,lowestPos);
     }
   }
 }
 
 /**
  * Exchanging two neighbours reverses handedness, hence the sign flip.
  */
 private void swapAtoms(int pos1,int pos2){
     Atom tmp=atoms[pos1];
     atoms[pos1]=atoms[pos2];
     atoms[pos2]=tmp;
     type=-type;    
 }


 /**
  * Slot 0 is skipped because normalize moves an empty slot there, so a centre with three
  * neighbours still counts as complete.
  */
 final boolean isComplete(){
   for(int i=1;i<=3;++i){
     if(atoms[i]==null) return false;
   }
   return true;
 }
 
 
 
 @Override
 public String toString(){
   StringBuffer buffer=new StringBuffer("AtomStereo ");
   if(type==1){
	   buffer.append(" @ ");
   }
   else if(type==-1){
	   buffer.append(" @@ ");
   }
   else{
	   buffer.append(" ? ");
   }
   long id;
   for(int i=0;i<4;++i){
     id=0;
     if(atoms[i]!=null){
       id=atoms[i].atomId;
     }
     buffer.append(id+" ");
   }
   return buffer.toString();
 }
 
 public void print(){
   System.out.println(this.toString());
 }
 
}
