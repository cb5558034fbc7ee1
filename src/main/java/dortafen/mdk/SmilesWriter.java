package dortafen.mdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 *
 *  SmilesWriter.java
 *
 *
 *  Description:
 *
 *  Class containing the actual SMILES generation code
 *
 */

final class SmilesWriter
{



private List atoms;
private Connectivity connectivity;
private Control control;
private boolean explicitBonds = false;
private boolean kekule = false;
private Atom startAtom = null;
private boolean scaffoldFlag = false;

// ***** instance fields for E/Z and chirality *****

private boolean ezEnabled = true;
private boolean chiralEnabled = true;

private int ringCounter = 0;
private boolean unusedFlag = false;
private Map ezValues;
private Map chiralValues;
private boolean unusedOption = false;


// ********************************************************************************************


SmilesWriter(Connectivity connectivity) {
  atoms = connectivity.getAtoms();
  connectivity.getBonds();
  this.connectivity = connectivity;
  this.control = connectivity.control;
}

/**
 *
 *  To force output of explicit bonds (O=CCC=O rather than OCCCO)
 */

final void setExplicitBonds(boolean e)
{
  this.explicitBonds = e;
}

/**
 *
 *  Force starting atom for SMILES generation
 *
 */

final void setStartAtom(Atom startAtom)
{
  this.startAtom = startAtom;
  this.explicitBonds = true;
}


/**
 *
 *  Kekule
 */


final void setKekule(boolean kek)
{
  this.kekule = kek;
}


/**
 *
 * Create a SMILES string for the structure and return it
 */

public final String write()
{
  int ring2;
  Atom pathat1,pathat2;
  Bond bnd;

  Atom firstAtom;
  Atom atom1,atom2;
  ArrayList pivotStack = new ArrayList();
  ArrayList path = new ArrayList();

  Map parentAtoms = new HashMap(); // (key=atom, value=parent)

  List pivotAtoms;
  int atomNum;
  Atom at;

  int numAtoms = atoms.size();
  short[] ringsClosed = new short[100]; // closed classes 1 and 2

  List closables = new ArrayList();
  int atomPos1,atomPos2;

  // - prenastavenie defaultneho zaciatku -
  int startAtomNum = 0; // default start atom 

  StringBuffer smiles = new StringBuffer("");

  if(numAtoms==0)
    {
      return "";
    }



  if (startAtom != null)
    {
      firstAtom = startAtom;
    }
  else
    {
      firstAtom = null;

      for(Iterator itr = atoms.iterator();itr.hasNext();)
	{
	  at = (Atom) itr.next();
	  // An atom with atomic number 121, if present, becomes the default start. Otherwise a
	  // terminal atom is used, and failing that, the first atom.
	  if(at.getAtomicNumber()==AtomicData.STAR)
	    {
	      firstAtom = at;
	      break;
            }
        }
    }

  if(firstAtom==null)
    {
      // prefer a terminal atom
      for(Iterator itr = atoms.iterator();itr.hasNext();)
	{
	  at = (Atom) itr.next();
	  if(at.bondCount()==1)
	    {
	      firstAtom = at;
	      break;
            }
        }
    }

  if(firstAtom==null)
    firstAtom = (Atom) atoms.get(startAtomNum);
  path.add(firstAtom);
  pathat2 = firstAtom;


  do
    {

      // ************ pivotsection ************************   
      // pivot section
      pivotAtoms = new ArrayList();

      Atom a;
      int backIndex;

      backIndex = path.indexOf(pathat2);


      for(Iterator itr=pathat2.atomIterator();itr.hasNext();)
	{
	  a = (Atom) itr.next();

	  if (path.contains(a))
	    {
	      atomPos1 = path.indexOf(a);
	      // A neighbour that is already on the path is skipped if it lies further along the path,
	      // is the atom we came from, or already has a closure with this atom. Otherwise it closes
	      // a ring, and each closure gets the next number from ringCounter.
	      if(atomPos1>backIndex||a==(Atom)parentAtoms.get(pathat2)||hasRingBond(closables,pathat2,a))
		{
		  // ignore in case this is an atom forward
		  // or the same atom we came from
		  // or there is a bond between this 2 atoms already
		}
	      else
		{
		  // it must be ring atom
		  // we'll add this one as ring closure


		  RingClosure rc = new RingClosure(this,pathat2,a);
		  rc.setClosureMark(++this.ringCounter);
		  closables.add(rc);
                }
            }
	  else pivotAtoms.add(a);
        }

      // With no unvisited neighbour left, the walk returns to the most recent pivot. Only when the
      // pivot stack is empty is the traversal finished and the text written.
      if(pivotAtoms.size()==0)
	{
	  // last atom -> backward in the path
	  if(pivotStack.size()>0)
	    {
	      // return to last pivot
	      pathat1 = (Atom) pivotStack.get(pivotStack.size()-1); 
	      pivotStack.remove(pivotStack.size()-1);
	      pathat2 = pathat1;
            }
	  else
	    {
	      // end of algorithm

	      if(pivotStack.size()>0)
		throw new RuntimeException("ERROR 1409 "+pivotStack.size());

	      // begin text generating
	      // sort ring closures

	      Collections.sort(closables); // order in moleculary writing order

	      Map orderedClosures = orderRingBonds(closables);

	      // Chirality must be computed while path still holds every atom, because it relies on
	      // path positions. The writing loop below removes atoms from path.
	      assignChirality(path,orderedClosures);
 
	      pathat1 = null;
	      pathat2 = (Atom) path.get(0);
	      do{

	      if(pathat1!=null) // write bond symbol to next atom
		{
		  // The bond is looked up in the connections map, which is keyed by the neighbouring atom.
		  smiles.append(bondSymbol((Bond) pathat2.connections.get(pathat1),pathat1));
                }


	      smiles.append(atomText(pathat2));

	      // Once an atom is written it leaves path, so in the loop below "indexOf >= 0" means the
	      // atom is not yet written.
	      path.remove(pathat2);

	      // ring closures

	      for (Iterator itr = ((List) orderedClosures.get(pathat2)).iterator();itr.hasNext();)
		{
		  RingClosure nextRing = (RingClosure) itr.next();
		  ring2 = nextRing.getClosureMark();


		  smiles.append(bondSymbol((Bond) nextRing.firstAtom.connections.get(nextRing.secondAtom), pathat2));

		  // Ring marks above 99 cannot be written, so one of marks 1 to 98 whose count is already
		  // 2 (opened and closed) is reset and reused. For example, the 100th closure takes the
		  // lowest finished mark, say 3; its count goes back to 0 and then to 1 below.
		  if(ring2>99){
		    for(int i2=1;i2<99;i2++) // reuse ring closures
		      {
			if(ringsClosed[i2]==2)
			  {
			    ringsClosed[i2] = 0;
			    ring2 = i2;
			    nextRing.setClosureMark(ring2);
			    break;
                          }
                      }

		    if(ring2>99) // not found
		      throw new RuntimeException("Too many ring closures");
                  }

		  // Each mark is counted once where the ring opens and once where it closes. A count of 2
		  // is what allows the mark to be reused.
		  ringsClosed[ring2]++;

		  // Marks 1 to 9 are written as a single digit, and 10 to 99 take a "%" prefix; for
		  // example, 12 is written as "%12".
		  if(ring2<10)
		    smiles.append(""+ring2);
		  else
		    smiles.append("%"+ring2);


                }

	      if (pathat2.getRGroup() >= 0)
		smiles.append("&"+pathat2.getRGroup());


	      // find the next unwritten neighbour, going back through the pivots if there is none
	      do
		{
		  atom1 = null;
		  atomPos1 = Integer.MAX_VALUE;
		  atomNum = 0;

		  for(Iterator itr = pathat2.atomIterator();itr.hasNext();)
		    {
		      atom2 = (Atom) itr.next();
		      // Ring-closure partners are never written as branches, because their bond is written
		      // as a closure digit.
		      if (hasRingBond(closables, pathat2, atom2))
			continue;
		      // The next atom is the unwritten neighbour that comes earliest in traversal order.
		      // atomNum counts all unwritten neighbours.
		      if((atomPos2=path.indexOf(atom2))>=0)
			{
			  atomNum++;
			  if(atomPos2<atomPos1)
			    {
			      atom1 = atom2;
			      atomPos1 = atomPos2;
                            }
                        }
                    }

		  if(atom1!=null)
		    break;

		  // When the stack is empty and nothing is left to write, every atom has been emitted.
		  if(pivotStack.size()==0)
		    return smiles.toString();

		  // The current branch is exhausted, so it is closed and writing resumes at the atom that
		  // opened it.
		  smiles.append(")");

		  pathat2 = (Atom) pivotStack.get(pivotStack.size()-1);

		  pivotStack.remove(pivotStack.size()-1);
                }
	      while(true);

	      pathat1 = pathat2;
	      pathat2 = atom1;

	      // With more than one neighbour still to write, this atom becomes a pivot and the
	      // remaining neighbours go in parentheses.
	      if(atomNum>1)
		{
		  pivotStack.add(pathat1);

		  smiles.append("(");
                }
            }
	      while(true);
            }
        }


            else if (pivotAtoms.size()==1) {
        
          // only one new atom found
          // add new atom to path and move forward
          pathat1 = pathat2;
          pathat2 = (Atom) pivotAtoms.get(0);
          path.add(pathat2);

          parentAtoms.put(pathat2,pathat1);

        }

            else {
				
	// With two or more unvisited neighbours the current atom becomes a pivot. A non-ring bond is
	// preferred, then a non-aromatic multiple bond, and otherwise the first atom in sorted order.
	Collections.sort(pivotAtoms);

				pivotStack.add(pathat2);

				// select next pivot - prefer non-ring bonds, then
				// non-aromatic multiple bonds
	Atom nextAtom = null;

				// look for non ring bond
	for(Iterator itr=pivotAtoms.iterator();itr.hasNext();)
	  {
	    atom1 = (Atom) itr.next();

	    bnd =(Bond) atom1.connections.get(pathat2);

	    if(bnd.isInRing()==false)
	      {
		nextAtom = atom1;
		break;
	      }
	  }

				if(nextAtom==null)
				{
	   for(Iterator itr=pivotAtoms.iterator();itr.hasNext();)
	  {
	    atom1 = (Atom) itr.next();

	    bnd = (Bond) atom1.connections.get(pathat2);

	    if(!bnd.isAromatic()&&bnd.order()!=Bond.SINGLE)
	      {
				    nextAtom = atom1;
				    break;
				  }
				}

			}

				if(nextAtom==null) // still not found ->pick first pivot atom
				  nextAtom = (Atom) pivotAtoms.get(0);

				pathat1 = pathat2;
				pathat2 = nextAtom;
				// add first pivot atom to path
				path.add(pathat2);
        // add information to parent atoms map

				parentAtoms.put(pathat2,pathat1);


			}

		}
		while(true);




}


 private static boolean hasRingBond(List ringClosures, Atom a, Atom b) {
		for (Iterator itr = ringClosures.iterator();itr.hasNext();)
		{
			RingClosure r = (RingClosure) itr.next();					
			if ((r.firstAtom == a && r.secondAtom == b ) || (r.firstAtom == b && r.secondAtom == a))
				return true;			
		}
		return false;
	}

 private String atomText(Atom atom)
 {
   int chiralValue;

   StringBuffer at = new StringBuffer();

   boolean bracket = false;

   // Symbols outside the valence set go in brackets, except star atoms that are not R atoms.
   if (!AtomicData.valenceSymbols.contains(AtomicData.getSymbol(atom.getAtomicNumber()))
		&& !(atom.isStar() && !atom.isRatom()))
		{
			bracket = true;
		}

		if (atom == startAtom)
			bracket = true;

		if (control.doFullH())
			bracket = true;

		String scaffoldFlag = null;

		if (control.doScaffoldSmarts())
		{
			int ringCount = 0;
			boolean hasDouble = false;
			for(Iterator itr = atom.bondIterator();itr.hasNext();)
			{
				Bond b = (Bond) itr.next();

				if (b.isInRing())
					ringCount++;
				else
				{
					if (b.isDouble())
						hasDouble = true;
				}
			}

			if (ringCount > 0)
			{
				scaffoldFlag = ";R"+ringCount;

				if (!hasDouble)
					scaffoldFlag += ";!$(*=!@*)";

				bracket = true;
			}
		}

		// Aromatic N or P with H needs brackets, but with explicit bonds or Kekule output (and no
		// full H) the brackets are dropped, unless the atom is the start atom or is charged.
		if((atom.isNitrogen()||atom.isPhosphorus())&&atom.isAromatic())
		{
			if (atom.getImplicitHydrogenCount() > 0)
			bracket = true;
			if ((explicitBonds)&&(atom!=startAtom)&&(atom.getFormalCharge()==0)&&!control.doFullH())
				bracket = false;
			if ((kekule)&&(!control.doFullH()))
				bracket = false;
		}

		if (atom.getFormalCharge() != 0)
			bracket = true;

		if (hasChirality(atom))
			bracket = true;

		if (atom.getIsotopeMass() != 0)
			bracket = true;

		if (atom.number >= 0)
			bracket = true;

		if (atom.getRadicalType() != 0)
			bracket = true;

		if (atom.isPhosphorus() && (atom.getSumOfBondOrders() > 3) && (atom.getImplicitHydrogenCount() > 1))
			bracket = true;
		if (atom.isSulphur() && (atom.getSumOfBondOrders() > 2) && (atom.getImplicitHydrogenCount() > 0))
			bracket = true;

		if (bracket)
			at.append("[");

		if (atom.getIsotopeMass() > 0)
			at.append(atom.getIsotopeMass());

		if (atom.isAromatic() && !kekule && atom.getAtomicNumber() < AtomicData.QUERY_ATOM)
			at.append(AtomicData.getSymbol(atom.getAtomicNumber()).toLowerCase());
		else if (atom.isRatom())
		{
			at.append("R");
			if (atom.getNumber() > 0)
				at.append(atom.getNumber());
		}
		else
			at.append(AtomicData.getSymbol(atom.getAtomicNumber()));

		if (hasChirality(atom))
		{

			chiralValue = ((Integer) chiralValues.get(atom)).intValue();

			at.append(chiralValue ==  1 ? "@" : chiralValue == -1 ? "@@" : "?");
		}

		// Hydrogens are written only inside brackets and never with a scaffold flag; for example,
		// 2 H gives "H2".
		if(bracket&&scaffoldFlag==null)
		{
			if(atom.getImplicitHydrogenCount()>0)
				at.append("H");
			if(atom.getImplicitHydrogenCount()>1)
				at.append(atom.getImplicitHydrogenCount());
		}

		// The charge goes after the hydrogens; for example, -2 is written "-2" and +1 as "+".
		if(atom.getFormalCharge()!=0)
		{
			if(atom.getFormalCharge()>0)
				at.append("+");
			else
				at.append("-");
			if(Math.abs(atom.getFormalCharge())>1)
				at.append(Math.abs(atom.getFormalCharge()));
		}

		if(scaffoldFlag!=null)
		{
			at.append(scaffoldFlag);
		}


		// A non-negative map number is written as ":n", except on R atoms, where it already
		// follows "R".
		if(atom.number>=0&&!atom.isRatom())
			at.append(":"+atom.number);

		if(bracket)
			at.append("]");

		return at.toString();

	}

	// ******************************** private methods - SMILES generation ********************


private String bondSymbol(Bond b, Atom a)
{
  // returns appropriate bond symbol for bond b (bond b is bond from the atom a)
  // if bond has a E/Z value set, this value is oriented in respect with this atom
  String s;

  s = "";

  // In explicit mode aromatic bonds are written as ":", and "-" appears only for a single bond
  // between two aromatic atoms.
  if(explicitBonds)
    {
      // explicit bonds (returns also bond symbols between aromatic atoms)

      if(b.isAromatic())
	{
	  s = ":";
        }
      else if(b.order()==Bond.SINGLE)
	{
	  if((b.atom1.isAromatic())&&(b.atom2.isAromatic()))
            {
	      s = "-";
            }
        }
      else if (b.order()==Bond.DOUBLE)
	s = "=";
      else if(b.order()==Bond.TRIPLE)
	{
	  s="#";
        }

      else if(b.order()==Bond.QUADRUPLE)
	{
	  s="$";
        }
      else
	{
	  s="~";
        }
    }
  else
    {
      if (kekule)
	{
	  if(b.order()==Bond.SINGLE)
            {

	      if(hasEZValue(b))
		{
		  s = ezSymbol(b,a);

                }

            }
	  else if (b.order()==Bond.DOUBLE)
	    s = "=";
	  else if(b.order()==Bond.TRIPLE)
	    {
	      s="#";
            }
	  else if(b.order()==Bond.QUADRUPLE)
	    {
	      s="$";
            }
	  else
	    {
	      s="~";
            }
        }
      else
	{
	  if (b.isAromatic())
	    {
	      if(hasEZValue(b))
		{
		  s = ezSymbol(b,a);

                }
            }
	  else if (b.order()==Bond.SINGLE)
            {
	      if(hasEZValue(b))
		{
		  s = ezSymbol(b,a);

                }
            }
	  else if(b.order()==Bond.DOUBLE)
	    {
	      s="=";
            }
	  else if(b.order()==Bond.TRIPLE)
	    {
	      s="#";
            }
	  else if(b.order()==Bond.QUADRUPLE)
	    {
	      s="$";
            }
	  else if (b instanceof QueryBond)
	    {
	      QueryBond q = (QueryBond)b;
	      s = q.queryType.getSymbol();
            }
	  else
	    {
	      s = "?";
            }
        }
    }


  return s;
}

private void assignChirality(List path,Map orderedClosures) {
		// assigns chirality to all defined chirals in molecule (including E/Z)
		// determines canonical chirality value(for both E/Z and C) regarding the order of atoms in SMILES

		// chirality

		if (chiralEnabled) {

			for (Iterator itr = atoms.iterator();itr.hasNext();) {
				Atom a = (Atom) itr.next();

				// The neighbours are put in written order: earlier path atoms first, then implicit
				// H (null), then ring-closure partners in mark order, then later atoms sorted by
				// path position through the TreeMap.
				if (a.isStereo()) {
					// make sure we have currect sequence of stereo atoms
					Atom[] store = new Atom[4];
					Atom[] atArray = a.getStereo().getAtoms();

					int i2 = path.indexOf(a);

					List opposites = new ArrayList();

					for(Iterator itr2 = ((List) orderedClosures.get(a)).iterator();itr2.hasNext();)
					{
						RingClosure r = (RingClosure) itr2.next();
						Atom closAtom;
						if (r.firstAtom == a)
							closAtom = r.secondAtom;
						else if (r.secondAtom == a)
							closAtom = r.firstAtom;
						else  throw new RuntimeException("SmilesWriter error 1508");

						opposites.add(closAtom);
					}

					int backIndex = -1;

					Map substituents = new TreeMap();

					for (int i = 0;i<atArray.length;i++)
					{
						Atom b = atArray[i];
						int indexBuff;
						if ((!opposites.contains(b))&&(indexBuff = path.indexOf(b))>=0)
						{
							if(indexBuff<i2)
							{
								backIndex++;
								store[backIndex] = b;
							}
							else
							{
								substituents.put(indexBuff,b);
							}
						}
					}

					// More than one preceding atom is accepted only when the stereo type allows
					// it.
					if (backIndex > 0 && !a.getStereo().allowsMultiplePrecedingAtoms())
					{
						throw new RuntimeException("STEREO 2?");
					}

					if (a.getImplicitHydrogenCount() > 0)
					{
						backIndex++;
						store[backIndex] = null;
					}

					for(Iterator itr3 = opposites.iterator();itr3.hasNext();)
					{
						backIndex++;
						store[backIndex] = (Atom) itr3.next();
					}

					for(Iterator itr4 = substituents.values().iterator();itr4.hasNext();)
					{
						backIndex++;
						store[backIndex] = (Atom) itr4.next();
					}

					if (chiralValues == null)
						chiralValues = new HashMap();


					Atom[] at = store;
					Atom atMolecule = a;


					int molValue,fromValue;


					Atom bufAt;

					// The written order is permuted until its first two entries match the first
					// two stored stereo atoms. The third entry then shows whether the written
					// order keeps or reverses the stored sense.
					if((atArray = a.getStereo().getAtoms())[0]==at[1])
						{
							// swap sequence
							bufAt = at[0];
							at[0]=at[1];
							at[1]=bufAt;
							bufAt = at[2];
							at[2]=at[3];
							at[3]=bufAt;
			}
					else if(atArray[0]==at[2])
						{
							// swap sequence
							bufAt = at[2];
							at[2]=at[0];
							at[0]=bufAt;
							bufAt = at[1];
							at[1]=at[3];
							at[3]=bufAt;
			}
					else if(atArray[0]==at[3])
						{
							// swap sequence
							bufAt = at[3];
							at[3]=at[0];
							at[0]=bufAt;
							bufAt = at[1];
							at[1]=at[2];
							at[2]=bufAt;
						}


					if(atArray[1]==at[2])
						{
							// swap sequence
							bufAt = at[1];
							at[1]=at[2];
							at[2]=bufAt;
							bufAt = at[2];
							at[2]=at[3];
							at[3]=bufAt;
						}
					else if(atArray[1]==at[3])
						{
							// swap sequence
							bufAt = at[1];
							at[1]=at[3];
							at[3]=bufAt;
							bufAt = at[2];
							at[2]=at[3];
							at[3]=bufAt;
						}


					//now we finally can determine the right value!

					molValue = atMolecule.getStereo().getType();


					// If the third entry matches stored atom 2, the stored type is kept; if it
					// matches atom 3, the sign is flipped.
					if (at[2]==atArray[2])
						fromValue = molValue;
					else if (at[2]==atArray[3])

						fromValue = -molValue;
					else
					{
						System.err.println("Error in stereoprocessing");
						throw new RuntimeException("stereoprocessing");
					}


					// For an allene centre the sign is inverted once more.
					if (atMolecule.isInAllene())
						fromValue = -fromValue;

					chiralValues.put(a,new Integer(fromValue));
					}
				} // chiral
			} // enabled

	if (ezEnabled)
		processEZStereo();
	}

		// maps ring bond to atoms according to ring bond order
private Map orderRingBonds(List rings) {
	// Every atom gets a list, even an empty one, so lookups in write() and assignChirality never
	// return null.
	Map map = new HashMap();

	for (Iterator itr = atoms.iterator();itr.hasNext();)
	{
		Atom atom = (Atom) itr.next();
		List rings2 = new ArrayList();
		for(Iterator itr2 = rings.iterator();itr2.hasNext();)
		{
			RingClosure r = (RingClosure) itr2.next();
			if (r.firstAtom != atom && r.secondAtom != atom)
				continue;

			rings2.add(r);
		}

		boolean goal;
		// This is a bubble sort by closure mark, so closures on an atom are written in increasing
		// mark order.
		do
		{
			goal = true;
			for (int j = 0;j<rings2.size()-1;j++)
			{
				RingClosure r1 = (RingClosure) rings2.get(j);
				RingClosure r2 = (RingClosure) rings2.get(j+1);
				if (r1.getClosureMark() > r2.getClosureMark())
				{
					RingClosure r3 = r1;
					rings2.set(j,r2);
					rings2.set(j+1,r3);
					goal = false;
				}
			}
		} while(!goal);

		map.put(atom,new ArrayList(rings2));
	}

	return map;
}



	// **************** E/Z stereo helper methods ********************


  private void processEZStereo()
  {
    // may lead to problems if the E/Z markers aren't defined properly
    Integer zerovalue = new Integer(0);
    Bond ezb;
    EZStereo ezs;
    boolean goal;

    // Both end atoms of each stereo double bond are collected. A single bond joining two such
    // atoms (as in conjugated systems) receives an unset sign of 0 so it can carry a direction.
    Set stereoAtoms = new HashSet();
    Atom at;
    Bond b;

    List stereoBonds = new ArrayList();
    Bond bond;

    for(Iterator itr = connectivity.bondIterator();itr.hasNext();)
      {
	bond = (Bond) itr.next();
	if(bond.isEZStereo())
	  {
	    stereoBonds.add(bond);

            at = bond.atom1;

	    stereoAtoms.add(at);

	    at = bond.atom2;

	    stereoAtoms.add(at);
          }
      }

    if(stereoBonds.size()==0)
      return; // nothing to do


    ezValues = new HashMap();

    for(Iterator it2 = connectivity.bondIterator();it2.hasNext();)
      {
	bond = (Bond) it2.next();

	if(bond.isSingle())
	  {
	    // test if the bond is OK

	    Set s = stereoAtoms;

	    if(s.contains(bond.atom1)&&s.contains(bond.atom2))
	      {
		ezValues.put(bond, zerovalue);
            }
        }
      }

    //searching only double bonds with E/Z defined values!

    for(Iterator it3 = stereoBonds.iterator();it3.hasNext();)
      {
	bond = (Bond) it3.next();

	ezs = bond.getEZStereo();

	// create proper references
	if((!ezValues.containsKey(ezs.getRefBond(0)))&&(!ezValues.containsKey(ezs.getRefBond(1))))
	  {
	    b = ezs.getRefBond(0);

	    if(b==null)
	      {
		// ignore this bond (don't perform any calculations)

		it3.remove();

		continue;
              }

	    if(!b.isSingleOrSingleAromatic())
	      b = ezs.getRefBond(1);

	    if(b==null)
	      {
		it3.remove();
		continue;
              }
	    ezValues.put(b,zerovalue);
          }

	if((ezValues.containsKey(ezs.getRefBond(2)))||(ezValues.containsKey(ezs.getRefBond(3))))
	  continue;

	b = ezs.getRefBond(2);
	if(b==null||!b.isSingleOrSingleAromatic())
	  b = ezs.getRefBond(3);
	if(b==null)
	  {
	    it3.remove();
	    continue;
          }
	ezValues.put(b,zerovalue);
      }

    // searching loop
    do{

      goal = true;

      for(Iterator it3 = stereoBonds.iterator();it3.hasNext();)
	{
	  ezb = (Bond) it3.next();

	  if(resolveEZ(ezb)==true)
	    {
	      it3.remove();
	      goal = false;
            }
        }
      if(stereoBonds.size()==0)
	break;

      if(goal)
	{
	  // unfortunately we need to put a  value to one of the bonds

	  ezb = (Bond) stereoBonds.get(0);

	  ezs = ezb.getEZStereo();

	  // we shouldn't be here!   it is ambiguous situation

	  // try to fix (set 1 and let the algorithm continue)

	  b = ezs.getRefBond(0);

	  ezValues.put(b,new Integer(1));

	  // (the algorithm shouldn't be stopped now)

        }
    }
    while(true);

  }

  /**
   * Returns true once this double bond's reference signs are set or checked, and false when
   * neither side has a known sign yet.
   */
  private boolean resolveEZ(Bond bnd)
  {
    int i;
    Bond b;
    EZStereo ezs = bnd.getEZStereo();


    Bond[][] bonds = new Bond[2][2];
    int[][] bondDirection = new int[2][2]; 	// directions of refernece bonds (from at[0] or at[1])

    int[] bondsPerSide = new int[2]; 			// number of reference bonds found on each side
    int bondCount = 0;

    int bndValue;

    // relocate the ref bonds to the corresponding sides

    for(i=0;i<4;i++)
      {
	if((b =  ezs.getRefBond(i))==null) // bond not defined
	  continue;

	if(ezValues.containsKey(b)==false)
	  {
	    continue; // bond reference in not defined correctly
        }
	if(i<2)
	  {
	    // first side bonds
	    bondsPerSide[0]++;
	    bonds[0][bondsPerSide[0]-1] = b;

	    bondDirection[0][bondsPerSide[0]-1] = ezSign(bonds[0][bondsPerSide[0]-1],bnd.atom1);

	    if(bondDirection[0][bondsPerSide[0]-1]!=0)
	      {
		bondCount++;
              }
          }
	else
	  {
	    bondsPerSide[1]++;
	    bonds[1][bondsPerSide[1]-1] = b;

	    bondDirection[1][bondsPerSide[1]-1] = ezSign(bonds[1][bondsPerSide[1]-1],bnd.atom2);

	    if(bondDirection[1][bondsPerSide[1]-1]!=0)
	      {
		bondCount++;
              }
          }
      }

    if(bondCount==0) // no value can be set
      {
	return false;
      }

    bndValue = ezs.type;

    // The stored type refers to reference bonds 0 and 2. Each side that resolved to the other
    // reference bond flips the value.
    if(bonds[0][0]!=ezs.getRefBond(0))
      bndValue = -bndValue; // inverse value

    if(bonds[1][0]!=ezs.getRefBond(2))
      bndValue = -bndValue; // inverse value

    // first set (in case it has more reference atoms, propagate the EZ value

    if(bondsPerSide[0]>1)
      {
	// more bonds per atom (propagate to other bonds of the current atom)

	propagateEZ(bnd,bnd.atom1,bonds[0][0],bonds[0][1]);
      }

    if(bondsPerSide[1]>1)
      {
	propagateEZ(bnd,bnd.atom2,bonds[1][0],bonds[1][1]);
      }

    // try to reconstruct

    if((ezSign(bonds[0][0],bnd.atom1)==0)&&(ezSign(bonds[1][0],bnd.atom2)!=0))
      {
	// (transport the information about the signum to the opposite side)

	setEZValue(bonds[0][0], bonds[1][0], bnd.atom1, bnd.atom2, bndValue);

	// propagate the value

	if(bondsPerSide[0]>1)
	  {
	    // more bonds per atom (propagate to other bonds of the current atom)

	    propagateEZ(bnd,bnd.atom1,bonds[0][0],bonds[0][1]);
          }

      }

    else if((ezSign(bonds[1][0],bnd.atom2)==0)&&(ezSign(bonds[0][0],bnd.atom1)!=0))
      {
	// the same for the other side

	setEZValue(bonds[1][0], bonds[0][0], bnd.atom2, bnd.atom1, bndValue);

	// propagate the value

	if(bondsPerSide[1]>1)
	  {
	    // more bonds per atom (propagate to other bonds of the current atom)

	    propagateEZ(bnd,bnd.atom2,bonds[1][0],bonds[1][1]);
          }
      }

    else
      {
	//checck phases

	if(!checkEZConsistent(bonds[0][0],bonds[1][0],bnd.atom1,bnd.atom2,bndValue))
	  {
	    // problem!

	    throw new RuntimeException("EZ Error 1751");
          }

      }


    //OK
    return true;
  }


  /**
   * Two reference bonds on the same atom must have opposite signs, so the value passed is -1. A
   * conflict removes the stereo from abnd instead of throwing.
   */
  private void propagateEZ(Bond abnd,Atom at,Bond bnd1,Bond bnd2)
  {
    // check and propagate sign of bnd1 to bnd2
    int azSgn = ezSign(bnd1,at);
    int zsgn = ezSign(bnd2,at);

    // bnd2 is bond connected to atom at

    if(azSgn!=0)
      {
	if(zsgn==0)
	  {
	    //rely on bond1
	    setEZValue(bnd2,bnd1,at,at,-1);
	  }
	else
	  {
	    // check

	    if(!checkEZConsistent(bnd1,bnd2,at,at,-1))
	      {
		abnd.ezStereo = null;
              }
          }
      }
    else
      {
	if(zsgn!=0)
	  {
	    setEZValue(bnd1,bnd2,at,at,-1);
          }
      }
  }


  /**
   * The sign of dest is the sign of source, seen from atSource, times value. It is negated when
   * atDest is atom2 of dest, because signs are stored relative to atom1.
   */
  private void setEZValue(Bond dest,Bond source,Atom atDest,Atom atSource,int value)
  {
    // sets value of bond "dest" in respect to value of bond "source"
    // atSource & atDest are reference atoms for both bonds (connected to bnd1,bnd2 respectively)

    int refSgn = ezSign(source,atSource);

    refSgn = refSgn*value;

    if(refSgn==0)
      {
	System.err.println("Bad EZ reference");
      }

    if(dest.atom1!=atDest)
      {
	if(dest.atom2!=atDest)
	  {
	    throw new RuntimeException("EZ error 1456");
          }
	refSgn = -refSgn; // value correctly assigned
      }

    // set new value

    ezValues.put(dest, new Integer(refSgn));


  }

  /**
   * The bonds are consistent only when r1*r2*value is 1. An unset sign on either bond is an error
   * here.
   */
  private boolean checkEZConsistent(Bond bnd1,Bond bnd2,Atom at1,Atom at2,int value)
  {
    int r1,r2,val;


    r1 = ezSign(bnd1,at1);
    r2 = ezSign(bnd2,at2);

    if((r1==0)||(r2==0)) // signum of ref bonds not set properly
      {
	throw new RuntimeException("EZ error 0952");
      }

    // confirm the current product and value

    val = r1*r2*value;

    if(val==1)
      return true;

    return false;

  }

    // returns the signum of E/Z value of the bond, returns 0 if bond has no E/Z defined value
  private int ezSign(Bond b, Atom a) {
		// get signum
		Object zres = ezValues.get(b);

		// Every bond passed in must already be in ezValues, or an exception is thrown.
		if (zres == null)
			throw new RuntimeException("EZ0922");

		int sgn = ((Integer) zres).intValue();

		if (sgn == 0)		
			return 0; // not set

		if (a == b.atom1)
			return sgn;
		else if (a == b.atom2)
			return -sgn;
		else
			throw new RuntimeException("EZ0932");
	}

    // returns true, if bond b has ezvalue
  private boolean hasEZValue(Bond b)
  {
    // ezValues stays null until processEZStereo finds a stereo bond.
    if(ezValues==null)
      return false;

    if(ezValues.containsKey(b))
      return true;

    return false;
  }

    // returns appropriate symbol "\" or "/" for b = bond from a
  private String ezSymbol(Bond b, Atom a) {
		int signum = ((Integer) ezValues.get(b)).intValue(); // signum of bond
		int ia2;

		if (b.atom1 == a)
	ia2 = 1;
		else if (b.atom2 == a)
	ia2 = -1;
		else
	throw new RuntimeException("EZ error 1611");

		// A product of sign and direction of 1 gives "/", and -1 gives "\".
		if (signum == 1 && ia2 == 1)
	return "/";
		else if (signum == 1 && ia2 == -1)
	return "\\";
		else if (signum == -1 && ia2 == 1)
	return "\\";
		else if (signum == -1 && ia2 == -1)
	return "/";

				System.err.println("incorrectly defined EZ stereo "+signum+" "+ia2);

		return "?";
	}

	// returns true, if atom has chirality
  private boolean hasChirality(Atom a) {
		if (chiralValues == null)
			return false;

		if (chiralValues.containsKey(a))
			return true;

		return false;
	}


}
