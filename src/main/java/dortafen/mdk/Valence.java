package dortafen.mdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Valence testing class
 */
public class Valence{

 /**
  * Pointer to the associated connectivity object.
  */
 private Connectivity connectivity=null;

/**
 * Link to the control object.
 */
 private Control control;

/**
 * Link to the report object.
 */
 private Report report;

/**
 * Set of atoms we have attempted to fix.
 */
 private Set fixedAtoms=new HashSet();

/**
 * Map of atomic numbers to valence model objects.
 */
 static Map valenceTable=new HashMap();

/**
 * Creates instance of <CODE>Valence</CODE>.
 */
 Valence(Connectivity conn){
  connectivity=conn;
  control=connectivity.control;
  report=connectivity.report;
 }

/**
 * Assigns implicit hydrogens to an atom, using a very simple heuristics.
 */
 public static void addImplicitSmilesHydrogens(Atom atom,Control mdlControl,Report mdlReport){
  // bo sums the known bond orders, amb counts order-0 (ambiguous) bonds and boCount counts all
  // bonds including ambiguous ones.
  int bo=0,hcount,boCount=0,amb=0;
  for(Iterator i=atom.bondIterator();i.hasNext();){
   int order=((Bond)i.next()).order();
   if(order==0) // ambiguous bond
    amb++;
   else
    bo+=order;
   boCount++;
  }
  // An implicit hydrogen count of -1 means "not yet set"; only a set count is added into the bond
  // order sum.
  if((hcount=atom.getImplicitHydrogenCount())!=-1)
   bo+=hcount;
  int valence=bo-atom.getFormalCharge();
  int imph=0;
  switch(atom.getAtomicNumber()){
   case 5://boron
    // Adds back twice the charge, so a charge of -1 lowers the boron valence. For example bo=4,
    // charge -1: valence=5, bValence=3, no hydrogens.
    int bValence=valence+2*atom.getFormalCharge();
    if(bValence<3)
     imph=3-bValence;
    break;
   case 6:// carbon
   case 14://silicon
    if(valence<4)
     if(amb==0)
      imph=4-valence;
     else
      imph=3-valence-amb;
    break;
   case 7:// nitrogen
   case 15: //phosphorus
    if(valence<5){
     if(amb==0){
      if(valence>3){
       imph=5-valence;
       // A nitrogen with valence 4 and no ambiguous bonds is made a cation instead of getting a
       // fifth hydrogen, and only when fixing errors is enabled.
       if(atom.getAtomicNumber()==7&&imph!=0&&mdlControl.fixErrors()){
        atom.incrementFormalCharge(imph);
        imph=0;
        mdlReport.addInfoItem("Fixed charge on "+atom.getSymbol());
       }
      }else
       imph=3-valence;
     }else{
      if(valence>3)
       imph=4-amb;
      else
       imph=2-amb;
     }
    }
    break;
   case 8: // oxygen
    if(valence<2)
     if(amb==0)
      imph=2-valence;
     else
      imph=2-amb;
    break;
   case 9: // fluorine
   case 17://chlorine
   case 35: //bromine
   case 53: //iodine
    if(atom.bondCount()>1)
      imph=0;
    else
      imph=1-valence;
    break;
   case 16: // sulphur
   case 34: // selenium
   case 52: // tellurium
    if(valence<6)
     if(amb==0){
      if(valence>4)
       imph=6-valence;
      else if(valence>2){
       // Tetravalent sulphur gets hydrogens only with fewer than three bonds; with three or more
       // it keeps none.
       if(boCount<3)
        imph=4-valence;
      }else
       imph=2-valence;
     }else{
      if(atom.bondCount()>2)
       imph=0;
      else
       imph=2-amb;
     }
    break;
   default:
    imph=0;
 }
 // Negative results from the formulas above are clamped, so no atom gets fewer than zero
 // hydrogens.
 if(imph<0)
   imph=0;
 // A count that was already set means missing valence is read as radicals: one missing gives type
 // 2, two missing give type 1. Charged atoms are left unchanged.
 if(hcount!=-1){      // radicals ?
   int charge=atom.getFormalCharge();
   if(charge!=0)
    return;
   if(imph==0)
    return;
   else if(imph==1)
    atom.setRadicalType(2);
   else if(imph==2)
    atom.setRadicalType(1);
   else
    mdlReport.addInfoItem("WARNING - strange radical "+atom);
 }else
   atom.setImplicitHydrogenCount(imph);
}

/**
 * Checks if the atom is in unmatched state, that can match the valence model within allowed ionic states.
 */
 static boolean isValenceSatisfied(Atom atom){
  ValenceAtom atm=new ValenceAtom(atom);
  Ionizer model=atm.model;
  if(model==null)
   return false;
  return model.checkCharged(atom,atm);
 }

/**
 * Checks if the atom in unmatched state can/could match the valence model within allowed ionic states.
 */
 static boolean isValenceAllowed(Atom atom){
  ValenceAtom atm=new ValenceAtom(atom);
  Ionizer model=atm.model;
  if(model==null){ // untabulated element
   // Elements with no valence model are accepted up to coordination 12.
   if(atom.requireTotalConnectionCount()>12) // the limit of valence is coordination 12
    return false;
   return true;
  }else{
   if((atm.otherBonds==0)&&atm.hasImplicitH)
    return model.checkValid(atm);
   // Atoms with charges or ambiguous bonds, or with no implicit hydrogen count yet, are passed
   // without checking.
   return true;  // cannot check
  }
 }

/*
 *  Normalizes nitrogen oxide.
 */
 static boolean normalizeNitroOxide(Atom atom){
  if(atom.isNitrogen()&&(atom.bondCount()==3)){
   int bo=0,n=0,otherOrder=0;
   for(Iterator a=atom.atomIterator();a.hasNext();){
    Atom at=(Atom)a.next();
    if((at.getAtomicNumber()==8)&&(at.bondCount()==1)){
     n++;
     bo+=atom.connections.get(at).order();
    }else
     otherOrder=atom.connections.get(at).order();
   }
   // This matches a nitro group written with charged or single N–O bonds: two terminal oxygens
   // with an N–O order sum other than 4, and a single bond to the third neighbour. The rewrite
   // gives two N=O bonds with no charge.
   if((n==2)&&(bo!=4)&&(otherOrder==1)){
    // Normalize
    for(Iterator a=atom.atomIterator();a.hasNext();){
     Atom at=(Atom)a.next();
     if(at.isOxygen()&&(at.bondCount()==1)){
      at.setImplicitHydrogenCount(0);
      at.setFormalCharge(0);
      at.setRadicalType(0);
      atom.connections.get(at).setOrder(2);
     }
    }
    atom.setImplicitHydrogenCount(0);
    atom.setFormalCharge(0);
    atom.setRadicalType(0);
    return true;
   }
  }
  return false;
 }

/**********************************************************************************************
 * Fixes the charge of a cationic atom with given connectivity.
 **********************************************************************************************/
 static void fixCationCharge(Atom atom,Report report){
 int n=atom.bondCount();
  switch(atom.getAtomicNumber()){
   case 3:  // lithium
   case 11: // sodium
   case 19: // potassium
    if(n==0 && atom.getFormalCharge()!=1){
     atom.setFormalCharge(1);
     atom.setRadicalType(0);
     report.addInfoItem("Fixed charge on "+atom.getSymbol());
    }else if(n>0 && atom.getFormalCharge()!=0){
     atom.setFormalCharge(0);
     atom.setRadicalType(0);
     report.addInfoItem("Fixed charge on "+atom.getSymbol());
    }
    break;
   case 12: // magnesium
   case 20: // calcium
    if(n==0 && atom.getFormalCharge()!=2){
     atom.setFormalCharge(2);
     atom.setRadicalType(0);
     report.addInfoItem("Fixed charge on "+atom.getSymbol());
    }else if(n>=2 && atom.getFormalCharge()!=0){
     atom.setFormalCharge(0);
     atom.setRadicalType(0);
     report.addInfoItem("Fixed charge on "+atom.getSymbol());
    }
    break;
   default:
    System.err.println("Undefined cationic atom type "+atom);
 }
 }

/**********************************************************************************************
 * Neutralizes a charged atom by adjusting its implicit hydrogen count.
 **********************************************************************************************/
 public static boolean normalizeCharge(Atom atom){
  // Fixing charge only if necessary
  int charge=atom.getFormalCharge();
  if(charge==0)
   return false;
  if(atom.isOrganic()==false)
   return false;
  if(atom.isBoron())
   return false;
  if(atom.isCarbon()){
   if(charge==-1)
    if(atom.hasTripleBond()){
     Atom parent=atom.getParent();
     if((parent!=null)&&(parent.getFormalCharge()!=1)){
      atom.setFormalCharge(0);
      atom.incrementImplicitHydrogenCount(-charge);
      return true;
     }
    }
   return false;
  }
  if(charge<0){ // negative charge
   // Hexacoordinated phosphorus keeps its charge
   boolean valence6=atom.isPhosphorus()&&(atom.getTotalConnectionCount()==6);
   if(valence6)
    return false;
   atom.incrementImplicitHydrogenCount(-charge);
   atom.setFormalCharge(0);
   return true;
  }
  if(charge>0){
   if(atom.getImplicitHydrogenCount()==0)
    return false;
   // Positive charge removes hydrogens. Any charge above the hydrogen count stays on the atom. For
   // example +2 with one hydrogen gives +1 with none.
   if(charge<=atom.getImplicitHydrogenCount()){
    atom.incrementImplicitHydrogenCount(-charge);
    atom.setFormalCharge(0);
   }else{
    atom.setFormalCharge(charge-atom.getImplicitHydrogenCount());
    atom.setImplicitHydrogenCount(0);
   }
   return true;
  }
  return false;
 }

/**
 * For all atoms calls function <CODE>fixAtomValence</CODE>, until the set of fixes
 * is stable.
 */
 final void fixValences(){
  fixedAtoms.clear();
  boolean modified;
  // Repeats full passes until no atom reports a change; a fix can alter neighbours, so one pass is
  // not enough. fixedAtoms keeps each atom to a single fix attempt per call, which stops the loop
  // from cycling on an atom that cannot be repaired.
  do{
   modified=false;
   for(Iterator a=connectivity.atomIterator();a.hasNext();)
    if(fixAtomValence((Atom)a.next()))
     modified=true;
  }while(modified);

  // Atoms with undefined implicit hydrogen count get zero and are checked again
  for(Iterator i=connectivity.atomIterator();i.hasNext();){
   Atom atm=(Atom)i.next();
   if(atm.getImplicitHydrogenCount()==-1){
    atm.setImplicitHydrogenCount(0);
    fixAtomValence(atm);
   }
  }
  // Ambiguous bonds outside rings without an alternative ring path become single
  modified=false;
  for(Iterator bi=connectivity.bondIterator();bi.hasNext();){
   Bond bond=(Bond)bi.next();
   if(bond.order()==0){
    // An ambiguous bond stays unresolved if it is in a ring, or if both ends reach a ring atom
    // carrying two or more ambiguous bonds; only the remaining ones become single.
    if((!bond.isInRing())&&!(hasAlternativeRingPath(bond.atom1(),bond.atom2())&&
                           hasAlternativeRingPath(bond.atom2(),bond.atom1()))){
     bond.setOrder(1);
     modified=true;
    }
   }
  }
  // Recursion restarts the whole procedure, clearing fixedAtoms, so atoms next to the newly single
  // bonds get a fresh fix attempt. Each round turns at least one order-0 bond into a single bond,
  // so the recursion ends.
  if(modified)
    fixValences();

  // Report atoms in a nonstandard valence state
  for(Iterator i=connectivity.atomIterator();i.hasNext();){
   Atom atm=(Atom)i.next();
   if(isValenceAllowed(atm)==false){
    boolean strange=false;         // Check for uncharged ring sulphur in the =S= state
    if(atm.isSulphur())
     if(atm.isInRing()){
      Atom atom=atm;
      if(atom.getTotalConnectionCount()==2){
       if(atom.getSumOfBondOrders()==4)
        if(atom.getFormalCharge()==0)
         strange=true;
       }
     }
    if(strange)
     report.addInfoItem("S in strange =S= state");
    else{
     report.addInfoItem("Structure in nonstandard valence state "+atm);
     if(control.keepMoleculesWithNonstandardValence()==false)
      report.prefix="Strange valence at "+atm.getSymbol();
    }
   }
  }
 }

/**
 * Function attempts to check, and fix valence of one atom.
 */
 private boolean fixAtomValence(Atom atom){
  Object model=valenceTable.get(new Integer(atom.getAtomicNumber()));
  if(model==null) // untabulated element
   return false;
  Ionizer ionizer=(Ionizer)model;
  ValenceAtom atm=new ValenceAtom(atom);
  // With no charged or ambiguous bond state and a known hydrogen count, the model is checked. Each
  // atom is repaired at most once per fixValences run. Without hydrogens the neutral check runs
  // instead.
  if(atm.otherBonds==0){
   if(atm.hasImplicitH){
    boolean isVa=ionizer.checkValid(atm);
    if((!isVa)&&control.fixErrors()&&(!fixedAtoms.contains(atom))){
     fixedAtoms.add(atom);
     boolean result=ionizer.fixValence(atom,atm);
     if(result)
      report.addInfoItem("Valence on "+atom+" fixed");
     return result;
    }
    return false;
   }
   return ionizer.checkNeutral(atom,atm);
  }else{
   if(atm.hasImplicitH)
    return ionizer.checkCharged(atom,atm);
  }
 return false;
 }

/**
 * Checks if the atom has an alternative path through the ring.
 */
 private static boolean hasAlternativeRingPath(Atom startingAtom,Atom excludedAtom){
  Set ringAtoms=new HashSet();
  ringAtoms.add(startingAtom);
  int currentSize;
  // Breadth-first flood fill from startingAtom that never steps onto excludedAtom. It stops when a
  // round adds no new atom, so the result on a finite graph is false only after the whole
  // reachable part has been seen.
  do{
   Set newAtoms=new HashSet();
   for(Iterator i=ringAtoms.iterator();i.hasNext();){
    Atom atom=(Atom)i.next();
    for(Iterator ni=atom.atomIterator();ni.hasNext();){
     Atom neighbour=(Atom)ni.next();
     if(neighbour!=excludedAtom){
      if(neighbour.isInRing()){
       int ambCount=0;
       for(Iterator bi=neighbour.bondIterator();bi.hasNext();)
        if(((Bond)bi.next()).order()==0)
         ambCount++;
       // A ring neighbour with more than one ambiguous bond counts as an alternative path, so the
       // search returns early.
       if(ambCount>1)
        return true;
      }
      newAtoms.add(neighbour);
     }
    }
   }
   currentSize=ringAtoms.size();
   ringAtoms.addAll(newAtoms);
  }while(currentSize!=ringAtoms.size());
  return false;
 }

/**
 * Assigns implicit hydrogen counts to As, Al, Ga, Sn and Pb atoms
 * that have no fixed hydrogen count.
 */
 static void assignImplicitHydrogens(Connectivity conn){
  for(Iterator i=conn.atomIterator();i.hasNext();){
   Atom atom=(Atom)i.next();
   if(atom.getHydrogenCount()>=0)
    continue; // atoms with fixed hydrogen count don't take participation
   int element=atom.getAtomicNumber();
   int impValue=atom.getImplicitHydrogenCount();
   if(impValue==-1){
    int charge=atom.getFormalCharge();
    // The +1 is part of otherBo; for example uncharged arsenic with bond order sum 1 gets 3-2+0 =
    // 1 hydrogen.
    int otherBo=atom.getSumOfBondOrders()+1;
    int radical=atom.getRadicalType();
    if(radical>0)
     radical=(radical==2)? 1 : 0;
    if(element==AtomicData.getAtomicNumber("As")){
     impValue=3-otherBo+charge;
    }else if(element==AtomicData.getAtomicNumber("Al")||
             element==AtomicData.getAtomicNumber("Ga")){
     impValue=3-otherBo-charge;
    }else if(element==AtomicData.getAtomicNumber("Sn")||
             element==AtomicData.getAtomicNumber("Pb")){
     impValue=2-otherBo+charge;
    }else
      continue;
    // No hydrogens for charges above one
    if(Math.abs(charge)>1)
     impValue=0;
    // The result is never below -1, which marks the count as not set.
    if((impValue-=radical)<-1)
     impValue=-1;
    atom.setImplicitHydrogenCount(impValue);
   }
  }
 }

/**
 * Checks if the atom is one of the non-organic elements As, Al, Ga, Sn or Pb.
 */
 static boolean isHeavyMainGroup(Atom atom){
  if(atom.isOrganic())
   return false;
  int atomicNumber=atom.getAtomicNumber();
  if((atomicNumber==AtomicData.getAtomicNumber("As"))||
     (atomicNumber==AtomicData.getAtomicNumber("Al"))||
     (atomicNumber==AtomicData.getAtomicNumber("Ga"))||
     (atomicNumber==AtomicData.getAtomicNumber("Sn"))||
     (atomicNumber==AtomicData.getAtomicNumber("Pb")))
   return true;
  return false;
 }

/**********************************************************************************************
 * Static block building the valence models of the tabulated elements.
 **********************************************************************************************/
 static{
  Ionizer ionizer;
  ionizer=new Ionizer();
  // Each rule is a tuple the Ionizer matches against a ValenceAtom. A shared Ionizer covers
  // S/Se/Te and the four halogens.
  ionizer.addRule(2,0,0,-1);
  ionizer.addRule(3,0,0,0);
  ionizer.addRule(4,0,0,-1);
  ionizer.addRule(1,1,0,0);
  ionizer.addRule(3,1,0,0);
  valenceTable.put(new Integer(5),ionizer); // Boron B

  ionizer=new Ionizer();
  ionizer.addRule(2,1,0,-1);
  ionizer.addRule(4,0,0,0);
  ionizer.addRule(3,0,0,1);
  ionizer.addRule(3,0,0,-1);
  ionizer.addRule(2,1,0,0);
  ionizer.addRule(0,2,0,0);
  ionizer.addRule(1,0,1,0);
  ionizer.addRule(0,0,1,-1);
  valenceTable.put(new Integer(6),ionizer); // Carbon C

  ionizer=new Ionizer();
  ionizer.addRule(4,0,0,0);
  ionizer.addRule(3,0,0,-1);
  ionizer.addRule(5,0,0,-1);
  ionizer.addRule(6,0,0,-2);
  ionizer.addRule(2,1,0,0);
  ionizer.addRule(0,2,0,0);
  valenceTable.put(new Integer(14),ionizer);         // Silicon Si


  ionizer=new Ionizer();
  ionizer.addRule(1,0,0,-2);
  ionizer.addRule(2,0,0,-1);
  ionizer.addRule(3,0,0,0);
  ionizer.addRule(4,0,0,1);
  ionizer.addRule(0,1,0,-1);
  ionizer.addRule(1,1,0,0);
  ionizer.addRule(2,1,0,1);
  ionizer.addRule(0,2,0,1,new HashSet(Arrays.asList(new Object[]{ValenceModel.TWO})));
  ionizer.addRule(0,0,1,0);
  ionizer.addRule(1,0,1,1);
  ionizer.addRule(0,1,1,0);
  ionizer.addRule(1,2,0,0,new HashSet(Arrays.asList(new Object[]{ValenceModel.THREE,ValenceModel.ONE})));
  ionizer.addRule(3,1,0,0,new HashSet(Arrays.asList(new Object[]{ValenceModel.ONE})));
  valenceTable.put(new Integer(7),ionizer);  // Nitrogen N

  ionizer=new Ionizer();
  ionizer.addRule(3,0,0,0);
  ionizer.addRule(4,0,0,1);
  ionizer.addRule(1,1,0,0);
  ionizer.addRule(0,0,1,0);
  ionizer.addRule(0,1,1,0);
  ionizer.addRule(1,2,0,0);
  Set phosphorusSet=new HashSet(Arrays.asList(new Object[]{ValenceModel.ONE})); // not passed to any rule
  ionizer.addRule(2,1,0,1);
  ionizer.addRule(3,1,0,0);
  ionizer.addRule(5,0,0,0);
  ionizer.addRule(6,0,0,-1);
  valenceTable.put(new Integer(15),ionizer); // Phosphorus P

  ionizer=new Ionizer();
  ionizer.addRule(0,0,0,-2);
  ionizer.addRule(1,0,0,-1);
  ionizer.addRule(2,0,0,0);
  ionizer.addRule(3,0,0,1);
  ionizer.addRule(0,1,0,0);
  ionizer.addRule(1,1,0,1);
  ionizer.addRule(0,0,1,1);
  valenceTable.put(new Integer(8),ionizer); // Oxygen O


  ionizer=new Ionizer();
  ionizer.addRule(0,0,0,-2);
  ionizer.addRule(1,0,0,-1);
  ionizer.addRule(2,0,0,0);
  ionizer.addRule(3,0,0,1);
  ionizer.addRule(0,1,0,0);
  ionizer.addRule(1,1,0,1);
  ionizer.addRule(2,1,0,0,new HashSet(Arrays.asList(new Object[]{ValenceModel.ONE})));
  ionizer.addRule(0,2,0,0,new HashSet(Arrays.asList(new Object[]{ValenceModel.TWO})));
  ionizer.addRule(0,3,0,0);
  ionizer.addRule(1,2,0,-1);
  ionizer.addRule(2,2,0,0);
  ionizer.addRule(3,1,0,1);
  ionizer.addRule(4,0,0,0);
  ionizer.addRule(6,0,0,0);
  valenceTable.put(new Integer(16),ionizer);
  valenceTable.put(new Integer(34),ionizer);
  valenceTable.put(new Integer(52),ionizer);

  ionizer=new Ionizer();
  ionizer.addRule(0,0,0,-1);
  ionizer.addRule(1,0,0,0);
  ionizer.addRule(2,0,0,1);
  ionizer.addRule(3);
  valenceTable.put(new Integer(9),ionizer); // fluorine
  valenceTable.put(new Integer(17),ionizer);
  valenceTable.put(new Integer(35),ionizer);
  valenceTable.put(new Integer(53),ionizer); // iodine
 }

 }
