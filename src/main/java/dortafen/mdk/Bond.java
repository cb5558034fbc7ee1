package dortafen.mdk;

/** 
<p>This class is used to hold bond data.</p>
*/
public class Bond implements Comparable{
	
	/**
	 * Package-private so that package code can read and reassign the ends directly. The ends are
	 * compared by reference everywhere in this class.
	 */
	Atom atom1;
	Atom atom2;
	private int bondOrder;
	/**
	 * Stays -1 until setRingSize is called. getSmallestRingSize throws while it is still -1.
	 */
	private int ringSize=-1;
	private boolean aromatic=false;
	private boolean inRing=false;
	/**
	 * Uses the UP/DOWN/XUP/XDOWN codes. A positive code is read from atom1, and a negated code is
	 * the same direction read from atom2.
	 */
	private int upDown=0;
	private boolean marked=false;
	EZStereo ezStereo=null;
	private String tag=null;


	/** 
	 *  Tells that this bond is a SINGLE bond (normal or aromatic).
	 */
	public final static int SINGLE=1;

	/** 
	 *  Tells that this bond is a DOUBLE bond (normal - the bond order value does not include aromaticity).
	 */
	public final static int DOUBLE=2;

	/** 
	 *  Tells that this bond is a TRIPLE bond.
	 */
	public final static int TRIPLE=3;

	/** 
	 *  Tells that this bond is a QUADRUPLE bond.
	 */
	public final static int QUADRUPLE=4;

	/** 
	 *  Tells that the type of bond (bond order) is not known.
	 */
	public final static int DEFAULT=0;

	/** 
	 *  Tells that this bond is an aromatic bond (single or double).
	 */
	public final static int AROMATIC=6;

	/** 
	 *  Tells that the bond order is not restricted.
	 */
	public final static int ANY=7;

	/** 
	 *  Tells that this bond is a ring bond.
	 */
	public final static int RING=8;

	/** 
	 *  Tells that this bond is up - used in 2D structures.
	 */
	public final static int SBUP=11;

	/** 
	 *  Tells that this bond is unspecified up - used in 2D structures.
	 */
	public final static int SBUPU=12;

	/** 
	 *  Tells that this bond is down - used in 2D structures.
	 */
	public final static int SBDOWN=13;

	/** 
	 *  Tells that this bond is unspecified down - used in 2D structures.
	 */
	public final static int SBDOWNU=14;



	/** 
	 *  Tells that this bond is up - used in 2D structures.
	 *  Use this parameter with the method setUpDown.
	 */
	public final static int UP=1;


	/** 
	 *  Tells that this bond is down - used in 2D structures.
	 *  Use this parameter with the method setUpDown.
	 */
	public final static int DOWN=6;


	/** 
	 *  Tells that this bond is up - used in 2D structures, refers to the bond inverted direction
	 *  (as compared to the corresponding UP bond in this molecule).
	 *  Use this parameter with the method setUpDown.
	 */
	public final static int XUP=-1;

	/** 
	 *  Tells that this bond is down - used in 2D structures, refers to the bond inverted direction
	 *  (as compared to the corresponding DOWN bond in this molecule).
	 *  Use this parameter with the method setUpDown.
	 */
	public final static int XDOWN=-6;


	Bond(){

	}


	/** 
	 *  Constructs a bond between two atoms, setting its order to 1 (single),
	 *  or to 0 if both atoms are aromatic.
	 *  Atoms of the Bond instance are references to the given atoms.
	 *
	 *  @see Atom
	 */
	public Bond(Atom atom1,Atom atom2){
		this.atom1=atom1;
		this.atom2=atom2;
		// When both atoms are aromatic the order is left at 0 (unknown) instead of SINGLE. The
		// aromatic flag is not set here.
		if(this.atom1.isAromatic() && this.atom2.isAromatic()){
			bondOrder=0;
		}
		else bondOrder=SINGLE;
	}


	/** 
	 *  Constructs a bond between two atoms, setting its order as defined by parameter specifying the bond order.
	 *  Atoms of the Bond instance are references to the given atoms.
	 *
	 *  @see Atom
	 *  @param atom1 The first atom of the bond.
	 *  @param atom2 The second atom of the bond.
	 *  @param order The bond order.
	 */
	public Bond(Atom atom1,Atom atom2,int order){
		this.atom1=atom1;
		this.atom2=atom2;

		// DEFAULT follows the same rule as the two-atom constructor.
		if(order==DEFAULT){
			if(this.atom1.isAromatic() && this.atom2.isAromatic()){
				bondOrder=0;
			}
			else bondOrder=SINGLE;
		}
		else if(order==AROMATIC){
			// Only AROMATIC sets the aromatic flag. ANY also gives order 0 but leaves the flag
			// clear.
			bondOrder=0;	
			aromatic=true;
		}
		else if(order==Bond.ANY){
			bondOrder=0;	
		}
		else if(order==SINGLE){
			bondOrder=1;
		}
		else if(order==DOUBLE){
			bondOrder=2;
		}
		else if(order==TRIPLE){
			bondOrder=3;
		}
		else if(order==QUADRUPLE){
			bondOrder=4;
		}
		else if(order==Bond.RING){
			// RING is stored as order 7, which is the same number as the ANY constant, not as 8.
			bondOrder=7;
		}
		else{
			// An unknown order is only logged, and bondOrder stays at its default of 0.
			System.err.println("Not known bond type "+order);
		}
	}




	final void mark(){
		marked=true;
	}

	final boolean isMarked(){
		return marked;
	}


	/**
	 * Only 0, UP, DOWN, XUP and XDOWN are accepted. Anything else throws, and the current value is
	 * left unchanged.
	 */
	public void setUpDown(int upDownParam){
		if(upDownParam!=0 && upDownParam!=UP && upDownParam!=DOWN && upDownParam!=XUP && upDownParam!=XDOWN){
			throw new RuntimeException("Bad up/down parameter:"+upDownParam);
		}
		upDown=upDownParam;
	}
       
        final void markUp(){
            upDown=UP;
        }
        
        final void markDown(){
            upDown=DOWN;
        }

        
        public void setTag(String tagParam){
            this.tag=tagParam;
        }
        
        public String getTag(){
            return this.tag;
        }
        
	/** 
	 *  Returns the atom on the other side of the bond and connected to the given atom.
	 *
	 *  @param atom An atom contained in this bond (i.e. atom1 or atom2).
	 *  @return    The other atom being in the bond (atom2 or atom1).
	 *  @throws RuntimeException if the given atom is not in this bond.
	 */
	public Atom getOtherAtom(Atom atom){
		// Comparison is by reference, so an equal but distinct Atom object is not matched and
		// causes the throw.
		if(atom==atom1){
			return atom2;
		}
		else if(atom==atom2){
			return atom1;
		}
		else{
			throw new RuntimeException("Mismatch in bond 0818");
		}
	}




	/** 
	 *  Gets the first atom of the bond.
	 *  The atom "belongs" to a Molecule instance, it can be changed/freed from the Bond instance by calling setAtom1(null).
	 *
	 *  @see #setAtom1
	 *  @return The first atom of the bond, or null if it was not defined.
	 */
	public Atom getAtom1(){
		return atom1;
	}

	/** 
	 *  Gets the first atom of the bond.
	 *  The atom "belongs" to a Molecule instance, it can be changed/freed from the Bond instance by calling setAtom1(null).
	 *
	 *  @see #setAtom1
	 *  @return The first atom of the bond, or null if it was not defined.
	 */
	public Atom atom1(){
		return atom1;
	}


	/** 
	 *  Gets the second atom of the bond.
	 *  The atom "belongs" to a Molecule instance, it can be changed/freed from the Bond instance by calling setAtom2(null).
	 *
	 *  @see #setAtom2
	 *  @return The second atom of the bond, or null if it was not defined.
	 */
	public Atom getAtom2(){
		return atom2;
	}


	/** 
	 *  Gets the second atom of the bond.
	 *  The atom "belongs" to a Molecule instance, it can be changed/freed from the Bond instance by calling setAtom2(null).
	 *
	 *  @see #setAtom2
	 *  @return The second atom of the bond, or null if it was not defined.
	 */
	public Atom atom2(){
		return atom2;
	}




	/** 
	 *  Sets a reference to the first atom of this bond, it can be changed or set to null
	 *  if the atom is not to be associated with this bond any more.
	 *
	 *  @param atom The atom, or null if there is to be no atom1 for this bond (any more).
	 */
	public void setAtom1(Atom atom){
		atom1=atom;
	}


	/** 
	 *  Sets a reference to the second atom of this bond, it can be changed or set to null
	 *  if the atom is not to be associated with this bond any more.
	 *
	 *  @param atom The atom, or null if there is to be no atom2 for this bond (any more).
	 */
	public void setAtom2(Atom atom){
		atom2=atom;
	}



        /** 
	 *  Returns the bond order (bond type).
	 *
	 *  @return an integer describing the bond order (Bond.SINGLE, Bond.DOUBLE etc.).
	 */
	public int order(){
		return bondOrder;
	}
	
	



	/** 
	 *  Sets the bond order (bond type).
	 *
	 *  @param bondOrder The bond order as one of following constant: Bond.SINGLE, Bond.DOUBLE, Bond.TRIPLE, Bond.QUADRUPLE
	 *  @see #SINGLE
	 *  @see #DOUBLE
	 *  @see #TRIPLE
	 *  @see #QUADRUPLE
	 */
	public void setOrder(int bondOrder){
		this.bondOrder=bondOrder;
	}



	/** 
	 *  Tells whether this bond is a normal single bond (as opposed to a double bond or aromatic bond).
	 *
	 *  @return true if this bond is a normal single bond, false otherwise.
	 */
	public boolean isSingle(){
		// Aromatic bonds return false here even when their order is 1. isSingleOrSingleAromatic
		// checks only the order.
		if(bondOrder==SINGLE && !aromatic) return true;
		return false;
	}


	/** 
	 *  Tells whether this bond is of a single type either as a normal or aromatic bond.
	 *
	 *  @return true if this bond is a single bond, false otherwise.
	 */
	public boolean isSingleOrSingleAromatic(){
		if(bondOrder==SINGLE) return true;
		return false;
	}


	/** 
	 *  Tells whether this bond is a normal double bond (as opposed to an aromatic bond).
	 *
	 *  @return true if this bond is a normal double bond, false otherwise.
	 */
	public boolean isDouble(){
		// Because of the !aromatic test, isMultiple and isCarbonyl also ignore aromatic double
		// bonds.
		if(bondOrder==DOUBLE && !aromatic) return true;
		return false;
	}

	/** 
	 *  Tells whether this bond is a triple bond.
	 *
	 *  @return true if this bond is a triple bond, false otherwise.
	 */
	public boolean isTriple(){
		if(bondOrder==TRIPLE) return true;
		return false;
	}

	public boolean isQuadruple(){
		if(bondOrder==QUADRUPLE) return true;
		return false;
	}


	public boolean isMultiple(){
		if(isDouble() || isTriple() || isQuadruple()) return true;
		return false;
	}


	/** 
	 *  Tells whether this bond is an aromatic bond.
	 *
	 *  @return Returns true if this bond is of an aromatic type, false otherwise.
	 */
	public boolean isAromatic(){
		if(aromatic) return true;
		return false;
	}

	/** 
	 *  Sets whether this bond is an aromatic bond.
	 *
	 *  @param isAromatic true if this bond is of an aromatic type, false otherwise.
	 */
	public void setAromatic(boolean isAromatic){
		this.aromatic=isAromatic;
	}



	/** 
	 *  Tells whether this bond is in a ring system.
	 *
	 *  @return Returns true if this bond is in a ring, false otherwise.
	 */
	public boolean isInRing(){
		if(inRing) return true;
		return false;
	}


	final void setInRing(boolean val){
		inRing=val;
	}


	/**
	 * An upDown value only counts as up from the atom it is stored relative to. From the other
	 * end, the same value reads as neither up nor down.
	 */
	final boolean isUpFrom(Atom atom){
		if(atom==atom1 && upDown==UP){
			return true;
		}
		else if(atom==atom2 && upDown==XUP){  //  up as seen from atom2
			return true;
		}
		else{
			return false;
		}
	}
	
	final boolean isDownFrom(Atom atom){
            if(atom==atom1 && upDown==DOWN){
                    return true;
            }
            else if(atom==atom2 && upDown==XDOWN){
                    return true;
            }
            return false;
	}

	public int getUpDown(){
            return upDown;
	}
	   
	public boolean isUpDown(){
            if(upDown!=0){
                return true;
            }
            return false;
	}
	
	
	public boolean isEZStereo(){
	  if(ezStereo!=null) return true;
	  return false;
	}
	
	public EZStereo getEZStereo(){
	  return ezStereo;
	}


	public boolean contains(Atom atom){
		if(atom==atom1 || atom==atom2){
			return true;
		}
		else{
			return false;
		}
	}


	final void setRingSize(int size){
		ringSize=size;
	}


	public int getSmallestRingSize(){
		if(ringSize==-1){
			throw new RuntimeException("RP error 0842");
		}
		return ringSize;
	}
	

	/**
	 * Ring bonds and aromatic bonds never count, even when they are C=O.
	 */
	public boolean isCarbonyl(){
		if(isInRing()) return false;
		if(!isDouble()) return false;
		if(atom1.isCarbon() && atom2.isOxygen()) return true;
		else if(atom2.isCarbon() && atom1.isOxygen()) return true;
		else return false;
	}
	

	/**
	 * After this, atom1 has the lower atomId. Each E/Z reference side has its single reference in
	 * the first slot (0 or 2), and a side with two references has them in ascending id order.
	 * Every move in a reference slot negates sb.type, so the stored geometry stays the same.
	 */
	final void normalizeEZ(){
		if(atom1.atomId>atom2.atomId){
			// This also flips upDown and swaps the E/Z sides, so it has to run before the
			// reference slots are normalised below.
			swapAtoms();
		}
		if(ezStereo!=null){
			EZStereo sb=ezStereo;
			Atom tmp;
			if(sb.refAtoms[0]==null && sb.refAtoms[1]!=null){
				sb.refAtoms[0]=sb.refAtoms[1];
				sb.refAtoms[1]=null;
				sb.type=-sb.type;
			}
			if(sb.refAtoms[2]==null && sb.refAtoms[3]!=null){
				sb.refAtoms[2]=sb.refAtoms[3];
				sb.refAtoms[3]=null;
				sb.type=-sb.type;
			}
			// The null check is needed because slot 1 may still be empty after the step above.
			// Slot 0 is non-null whenever slot 1 is non-null.
			if(sb.refAtoms[1]!=null && sb.refAtoms[1].atomId<sb.refAtoms[0].atomId){
				tmp=sb.refAtoms[1];
				sb.refAtoms[1]=sb.refAtoms[0];
				sb.refAtoms[0]=tmp;
				sb.type=-sb.type;
			}			
			if(sb.refAtoms[3]!=null && sb.refAtoms[3].atomId<sb.refAtoms[2].atomId){
				tmp=sb.refAtoms[3];
				sb.refAtoms[3]=sb.refAtoms[2];
				sb.refAtoms[2]=tmp;
				sb.type=-sb.type;
			}			
		}
	}


	/**
	 * Reversing the bond negates upDown (UP to XUP, DOWN to XDOWN), so isUpFrom and isDownFrom
	 * give the same answers for each atom.
	 */
	final void swapAtoms(){
		Atom tmp=atom1;
		atom1=atom2;
		atom2=tmp;
		if(upDown!=0){
			if(upDown==UP){
				upDown=XUP;
			}
			else if(upDown==XUP){
				upDown=UP;
			}
			else if(upDown==DOWN){
				upDown=XDOWN;
			}
			else if(upDown==XDOWN){
				upDown=DOWN;
			}
		}
	  if(ezStereo!=null){
	    ezStereo.swapSides();
	  } 
	}


        public void print(){
            System.out.println(this.toString());
        }



	@Override
	public String toString(){
	  String ringInfo="ring "+ringSize;
	  String aroma="n";
	  if(aromatic) aroma="a";
		String bn="Bond "+atom1.atomId+" "+atom2.atomId+"\torder "+bondOrder+" "+aroma+" "+ringInfo;
		if(upDown!=0){
			bn+=" updown "+upDown;
		}
		if(ezStereo!=null){
			bn+=" "+ezStereo;
		}
		return bn;
	}




	/**
	 * Bonds are compared by their lower end atomId, then their higher end atomId, so the atom
	 * direction does not matter. For bonds 5-2 and 2-9, (2,5) sorts before (2,9).
	 */
	@Override
	public int compareTo(Object ob){
		long firstAtomId=atom1.atomId;
		long secAtomId=atom2.atomId;
		long tmp;
		if(firstAtomId>secAtomId){
			tmp=secAtomId;
			secAtomId=firstAtomId;
			firstAtomId=tmp;
		}
		Bond other=(Bond)ob;

		long firstAtomId2=other.atom1.atomId;
		long secAtomId2=other.atom2.atomId;
		if(firstAtomId2>secAtomId2){
			tmp=secAtomId2;
			secAtomId2=firstAtomId2;
			firstAtomId2=tmp;
		}

		if(firstAtomId>firstAtomId2){
			return 1;
		}
		else if(firstAtomId<firstAtomId2){
			return -1;
		}
		if(secAtomId>secAtomId2){
			return 1;
		}
		else if(secAtomId<secAtomId2){
			return -1;
		}
		// Tie-breaks between bonds with the same atoms: two aromatic bonds are compared by
		// ringSize, then by order. Two double bonds place the one without E/Z stereo first, then
		// compare by stereo type, then by ringSize. All other pairs are compared by order.
		if(this.isAromatic() && other.isAromatic()){
			if(this.ringSize>other.ringSize){
				return 1;
			}
			else if(this.ringSize<other.ringSize){
				return -1;
			}
			else{
				return this.bondOrder-other.bondOrder;
			}
		}
		else if(this.bondOrder==DOUBLE && other.bondOrder==DOUBLE){
			EZStereo s1=this.getEZStereo();
			EZStereo s2=other.getEZStereo();
			if(s1==null && s2==null){
				return this.ringSize-other.ringSize;
			}
			else if(s1!=null && s2==null){
				return 1;
			}
			else if(s1==null && s2!=null){
				return -1;
			}
			else if(s1.getType()>s2.getType()){
				return 1;
			}
			else if(s1.getType()<s2.getType()){
				return -1;
			}
			else{
				return this.ringSize-other.ringSize;
			}		
		}
		else{
			return this.bondOrder-other.bondOrder;
		}
	}			



}
