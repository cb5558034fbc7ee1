package dortafen.mdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Fragmentizer 
{
   /**
    * The structure being split. getRSystem replaces it with a molecule parsed from a scaffold
    * SMILES, so any later call on the same instance works on that scaffold rather than on the
    * input.
    */
   private Connectivity molecule;
   /**
    * Maps each emitted string to how often countSmiles saw it; values are Integer counts, which
    * getFragmentCount and getSmilesMapCount add up. Methods that never call countSmiles leave it
    * empty, and getRingLinkers, getAllScaffolds, getFBSChunks and getJSFragments keep the map left
    * by an earlier call.
    */
   private Map smilesMap;
   /**
    * Distinct results of the last get method. These are usually SMILES strings, but in split mode
    * getSubstituents stores Rsplit objects and getRingSystems and enumerateSubgraphs store Scsplit
    * objects. getJSFragments replaces the strings by two-character hash codes.
    */
   private Set smilesSet;
   /**
    * Fragment objects for the parts found. getSimpleRings and getRingSystems add to it only while
    * countSmiles is set, and collectRingPaths also uses it to drop rings already emitted from
    * another start atom.
    */
   private Set fragments;

   /**
    * Zero means unset: each get method then falls back to its own default, 1 for the minimum and
    * 3, 8, 15 or Integer.MAX_VALUE for the maximum. The setters reject values below 1, so a limit
    * once set cannot be put back to its default.
    */
   private int minimumSize = 0;
   private int maximumSize = 0;
   /**
    * Sphere number from which getHoseFragments puts atoms into the group map with value -1; the
    * default Integer.MAX_VALUE is never reached, so by default no sphere is mapped.
    */
   private int hoseStarLevel = Integer.MAX_VALUE;

   /**
    * Limits in force for the current call, copied from the size fields or from the calling
    * method's defaults; the private helpers read these fields rather than minimumSize and
    * maximumSize.
    */
   private int maxAtomCount;
   private int minAtomCount;
   /**
    * When set, results are also counted in smilesMap, and getRingSystems, getSimpleRings and
    * getScaffold store Fragment objects. getRingLinkers and getSubrings switch it on and
    * getFBSChunks switches it off, and each leaves it that way for later calls on this instance.
    */
   private boolean countSmiles = true;

   /**
    * Keeps atoms joined to a ring by a non-single bond, such as a ring carbonyl oxygen, with the
    * ring in getRingSystems and collectRingPaths.
    */
   private boolean keepExocyclicMultiple = true;
   /**
    * Adds the atoms bonded directly to a ring system or scaffold as group-map atoms; in
    * collectMarkedAtoms it takes precedence over doBBs.
    */
   private boolean keepAlphaAtoms = false;
   /**
    * Lets collectMarkedAtoms grow a ring system by small attached groups. These are O, F, an
    * all-single-bond nitrogen, a carbonyl carbon with two N or O neighbours, or an sp3 carbon that
    * carries such a nitrogen or carbonyl carbon.
    */
   private boolean doBBs = false;
   /**
    * In getSubstituents this tests atom1 of the bond for the first side and atom2 of the bond for
    * the second side.
    */
   private boolean rootRing = false;      // only start at ring atoms
   /**
    * In getSubstituents a side is rejected when any of its atoms lies in a ring.
    */
   private boolean onlyNonringAtoms = false;
   /**
    * Makes getLinearFragments switch on linearFingerprint for the duration of that call, so
    * query-mode SMILES are stored as well.
    */
   private boolean fingerprintMode = false;
   private boolean linearFingerprint = false;
   /**
    * In getSubstituents outside split mode, stores the SMILES followed by a semicolon and a root
    * string from molecule.getRootString instead of the plain counted SMILES; the flag is also
    * passed to the split objects.
    */
   private boolean root = false;
   private boolean deco = false;
   /**
    * Depth passed to getRootString and to the split objects in root mode.
    */
   private int rootLength = 3;
   
   /**
    * Makes isCandidateBond accept every acyclic single bond, skipping its test that drops bonds
    * between two carbons with fewer than three neighbours each.
    */
   private boolean breakAll = false;
   /**
    * Maps an Atom to the list of strings recorded for it by addHoseEntry. It is created by
    * getHoseFragments in hoseMapMode, by getHosePairs, and by getLinearFragments when
    * linearFragments is set.
    */
   private Map hoseMap = null;
   private boolean hoseMapMode = false;

   /**
    * Makes getSubstituents cut only bonds matching its own list of acyclic single-bond types
    * instead of the bonds isCandidateBond accepts.
    */
   private boolean recap = false;
   private Set atomSet = null;
   private boolean unusedFlag = false;
   /**
    * Makes getLinearFragments centre each path on its end atoms through buildLinearPath and record
    * the results per atom in hoseMap.
    */
   private boolean linearFragments = false;  

   private boolean fragmentAtomMapping = false;
   /**
    * Maps each emitted SMILES to a set of atom sets, one per distinct group of flagged atoms it
    * was built from; it exists only after doFragmentAtomMap(true).
    */
   private Map fragmentAtomMap = null;
   
   /**
    * Makes getSubstituents, the two- and three-cut helpers and the ring-system methods store
    * Rsplit or Scsplit objects, or the toString of R2split and R3split, instead of plain SMILES.
    */
   private boolean split = false;
   
   /**
    * When set, SMILES from the substituent, multi-cut, simple-ring and scaffold methods are passed
    * through Tautomer.tautocan before they are stored.
    */
   private boolean tautocan = false;
   
   /**
    * Read only by collectRingPaths, which then stores and counts null in place of each ring
    * SMILES.
    */
   private boolean skipSmiles = false;

   /**
    * Start of the current call. getSubstituents, getR3Groups, getR4Groups, enumerateSubgraphs and
    * getSubrings stop after 10 seconds and collectRingPaths after 5 seconds, returning what was
    * found so far.
    */
   private long startTime;


   public Fragmentizer() {}

   public Fragmentizer(final Connectivity connectivity) {
      molecule = connectivity;
   }

   public void setMolecule(final Molecule molecule) {
      this.molecule = molecule;      
   }

   public Set getSmilesSet() { return smilesSet; }

   public Map getSmilesMap() { return smilesMap; }

   /**
    * Adds up the counts in smilesMap, so the result is the number of results including repeats;
    * for a map holding C with 3 and O with 1 it returns 4.
    */
   public int getFragmentCount()
   {
      int count = 0;

      final Iterator iterator = smilesMap.keySet().iterator();
      while (iterator.hasNext())
         count +=((Integer)smilesMap.get(iterator.next())).intValue();
      return count;
   }
   
   public int getSmilesMapCount()
   {
	   // Same sum as getFragmentCount, but returns -1 instead of failing when no get method has
	   // created smilesMap yet. getCore uses it to learn how many rings getSimpleRings counted for
	   // a ring system.
	   int count = 0;
	   if (smilesMap==null)
		   return -1;
	   for (Object key:smilesMap.keySet())
	   {
		   count +=((Integer)smilesMap.get(key)).intValue();
		      
	   }
	   return count;
   }
   
   public Set getFragments() { return fragments; }

   //===========================================================================

   public void setMinimumSize(final int size) { 
      // Zero is the internal marker for using the method's default, so it cannot be chosen here.
      if (size <= 0)
         throw new RuntimeException("Minimum fragment size cannot be < 1");

      minimumSize = size; 
   }

   public void setMaximumSize(final int size)
   { 
      if (size <= 0)
         throw new RuntimeException("Maximum fragment size cannot be < 1");

      maximumSize = size; 
   }

   public void setHoseStarLevel(final int level) {
      // No range check; level 2 maps the first shell of neighbours and every shell beyond it.
      hoseStarLevel = level;
   }

   public void setFingerprintMode(final boolean mode) {
      fingerprintMode = mode;
   }

   public void keepExocyclicMultipleBonds(final boolean keep) {
      keepExocyclicMultiple = keep;
   }

   public void keepAlphaAtoms(final boolean keep) {
      keepAlphaAtoms = keep;
   }
   
   public void doBBs(boolean doBBs) {
	   this.doBBs = doBBs;
   }

   public void rootRing(boolean rootRing) {
      this.rootRing = rootRing; 
   }

   public void onlyNonringAtoms(boolean onlyNonringAtoms) {
      this.onlyNonringAtoms = onlyNonringAtoms; 
   }
   
   public void setRoot(boolean root) {
	   this.root = root;
   }
   
   public void setDeco(boolean deco) {
	   this.deco = deco;
   }
   
   public void setRootLength(int rootLength) {
	   this.rootLength = rootLength;
   }
   
   public void setTautocan(boolean tautocan) {
	   this.tautocan = tautocan;
   }
   
   //===========================================================================

   public void setBreakAll(final boolean breakAll) {
      this.breakAll = breakAll;
   }
   
   //===========================================================================

   public void doFragmentAtomMap(final boolean mode)  {
      // Each call with true replaces the map, discarding entries from earlier runs; with false the
      // old map stays readable through getFragmentAtomMap.
      this.fragmentAtomMapping = mode;
      if (this.fragmentAtomMapping)
         this.fragmentAtomMap = new HashMap();
   }

   //===========================================================================

   public Map getFragmentAtomMap() { return this.fragmentAtomMap; }
   
   public void skipSmilesSet(boolean skipSmiles) {
	   this.skipSmiles = skipSmiles;
   }
   
   //===========================================================================
   // RECAP mode
   public void doRecap(final boolean recap)  {
      this.recap = recap;
   }
   
   // Cuts every candidate bond and collects the groups on both sides of it
   public Set getSubstituents() {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      // Defaults are at least 1 and at most 15 atoms per side of a cut.
      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : 15;

      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();
      
      startTime = System.currentTimeMillis();
      
      // Reused for every subconnectivity call here; the single bond atom put in with value 0 marks
      // where the extracted group was attached.
      Map atomBsMap=new HashMap();
      

      for (int i = 0; i < molecule.bondCount(); i++) {
         final Bond bond = (Bond)molecule.getBonds().get(i);
         // In RECAP mode only acyclic single bonds are tested, and isCandidateBond is bypassed, so
         // bonds to terminal atoms can be cut too. A bond qualifies when it joins C and N, C and
         // O, S and N, or two aromatic carbons. It also qualifies when it joins an aromatic and a
         // non-aromatic carbon and the aromatic one has more than one non-carbon neighbour.
         if (recap)
         {
        	 boolean isRecapCenter=false;
        	 if (!bond.isInRing() && bond.isSingle()) 
        	 {
        		 Atom a1=bond.atom1;
                 Atom a2=bond.atom2;
                 // 1 N-C
                 if (a1.isCarbon() && a2.isNitrogen())
            		 isRecapCenter=true;
                 else if (a2.isCarbon() && a1.isNitrogen() ) 
                	 isRecapCenter=true;
                 //2 O-C
                 else if (a1.isCarbon() && a2.isOxygen())
                	 isRecapCenter=true;
                 else if (a2.isCarbon() && a1.isOxygen() ) 
                	 isRecapCenter=true;
                 //3 S-N
                 else if (a1.isSulphur() && a2.isNitrogen())
                	 isRecapCenter=true;
                 else if (a2.isSulphur() && a1.isNitrogen() ) 
                	 isRecapCenter=true;
                 //4 C(ar)-C(ar)
                 else if (a1.isCarbon() && a1.isAromatic() && a2.isCarbon() && a2.isAromatic())
                	 isRecapCenter=true;
                 else if (a1.isCarbon() &&  a2.isCarbon()) 
                 {
                	 // one is aromatic
                	 Atom aRing=null;
                	 // Exactly one of the two carbons must be aromatic for aRing to be set; a pair
                	 // of aromatic carbons was accepted above and two non-aromatic ones leave
                	 // aRing null.
                	 if (a1.isAromatic()==false && a2.isAromatic()==true)
                		 aRing=a2;
                	 if (a2.isAromatic()==false && a1.isAromatic()==true)
                		 aRing=a1;
                	 if ( aRing!=null && hasMultipleHeteroNeighbors(aRing))
                		 isRecapCenter=true;
                 }
             }
        	 if (isRecapCenter==false)
        		 continue;
         }
         else if ( !isCandidateBond(bond) )
        	  continue;
         
         // One side of the cut; the other side is every remaining atom of the molecule, which is
         // how restCount is computed for the second half of the loop body.
         final Set groupAtoms = molecule.getGroupAtoms(bond.atom1, bond.atom2);
         
         // Example with the defaults 1 and 15: a 4-atom group in a 25-atom molecule passes here,
         // but the other side has 21 atoms and is skipped below.
         boolean ok = (groupAtoms.size()>=minAtomCount && groupAtoms.size()<=maxAtomCount);
         if (ok) {
        	 if (rootRing && !bond.atom1.isInRing())
        		 ok=false;
        	 else if (onlyNonringAtoms) {
        		 for (Iterator j=groupAtoms.iterator();j.hasNext();) {
        			 Atom atom=(Atom)j.next();
        			 if (atom.isInRing()) {
        				 ok=false;
        				 break;
        			 }
        		 }
        	 }
         }
         
         // group on the side of atom1
         if (ok) {
	         // Earlier marks are cleared so only the group atoms and bond.atom1 are flagged for
	         // subconnectivity, with atom1 also the value-0 key of the map.
	         molecule.cleanAtomFlags();
	         for (Iterator j=groupAtoms.iterator();j.hasNext() ;)
	         {
	        	 Atom a1=(Atom) j.next();
	        	 a1.flag=true;
	         }
	             
	         atomBsMap.clear();
	         atomBsMap.put(bond.atom1, 0);
	         bond.atom1.flag=true;
	        
	         Connectivity substituent=molecule.subconnectivity(atomBsMap,false );
	         String smiles=substituent.getSmiles();
	         if (tautocan)
	        	 smiles=Tautomer.tautocan(smiles);
	         // In split mode atom1 is unflagged again, and the Rsplit object rather than the
	         // string goes into smilesSet, without counting.
	         if (split) {
	        	 bond.atom1.flag=false; // becomes the attachment point
	        	 
	        	 if (this.root) {
	        		 
	        		Set oldSet= new HashSet();
	        		Iterator iterator=molecule.atomIterator(); 
	          		while (iterator.hasNext()) { 
	         			Atom atom=(Atom) iterator.next();
	         			if (atom.flag) 
	         				oldSet.add(atom);
	         			atom.flag=!atom.flag; // flip flag
	         		}
	          		iterator=molecule.atomIterator(); 
	          		while (iterator.hasNext()) { 
	         			Atom a1=(Atom) iterator.next();
	         			a1.flag=false;
	         			if (oldSet.contains(a1)==true)
	         				a1.flag=true;
	         		}			
	        	 }
	        	 
	        	 Rsplit rspl=new Rsplit(molecule, bond.atom2,bond.atom1, smiles,substituent.atomCount(), this.root, this.rootLength,this.tautocan);
	        	 smilesSet.add(rspl);
	         }
	         else {
		         // Root-mode items combine the SMILES with a root string computed after atom1 is
		         // unflagged; like split items they are not counted in smilesMap.
		         if (this.root) {
		        	 bond.atom1.flag=false; // becomes the attachment point
		        	 smilesSet.add(smiles+";"+ molecule.getRootString(bond.atom2, bond.atom1, this.rootLength))  ;   
		         }	 
		         else 
		         {
		        	 smilesSet.add(smiles);
		        	 if (countSmiles) 
		                countSmiles(smiles);
		        	 // also add the carbonyl complement
		        	 if (recap && hasMultipleHeteroNeighbors(bond.atom1)) {
		        		 // Built only when the attachment atom has more than one non-carbon
		        		 // neighbour. It replaces the first three characters of the SMILES with
		        		 // [R]C(=O), so substring(3) needs a SMILES of at least three characters.
		        		 String recapComplement="[R]C(=O)"+smiles.substring(3);
		        		 smilesSet.add(recapComplement); 
		        		 if (countSmiles)
		        			 countSmiles(recapComplement);
		        	 }
		         }
	         }
         }
         
         // group on the side of atom2
         ok = true;
         // The second side is the complement of groupAtoms. Its size is checked against the same
         // limits, and with onlyNonringAtoms every atom outside groupAtoms is tested for ring
         // membership.
         int restCount;
         if ((restCount=molecule.atomCount()-groupAtoms.size()) < minAtomCount || restCount >maxAtomCount)
           ok=false;  
         if (ok)  {
        	 if (rootRing && !bond.atom2.isInRing())
        		  ok=false;
        	  else if (onlyNonringAtoms) {
        		  Iterator j=molecule.atomIterator();
	        	  while (j.hasNext()) {
	        		  Atom atom=(Atom)j.next();
	        		  if (!groupAtoms.contains(atom) && atom.isInRing()) {
	        			  ok=false;
	        			  break;
	        		  }
	        	  }
        	  }
         }
         if (ok) {
	         // Mirrors the first side: every atom outside groupAtoms is flagged together with both
	         // bond atoms, and atom2 becomes the value-0 map key.
	         molecule.cleanAtomFlags();
	         
	         for (Iterator j=molecule.atomIterator();j.hasNext() ;)
	         {
	        	 Atom a1=(Atom) j.next();
	        	 if (groupAtoms.contains(a1)==false)
	        		 a1.flag=true;
	         }
	             
	         atomBsMap.clear();
	         bond.atom1.flag=true;
	         bond.atom2.flag=true;
	         atomBsMap.put(bond.atom2, 0);
	         Connectivity substituent=molecule.subconnectivity(atomBsMap,false );
	         String smiles=substituent.getSmiles();
	         if (tautocan)
	        	 smiles=Tautomer.tautocan(smiles);
	         if (split) {
	        	 bond.atom2.flag=false; // becomes the attachment point
	        
	        	 if (this.root) {
	        		 
	        		Set oldSet= new HashSet();
	        		Iterator iterator=molecule.atomIterator(); 
	          		while (iterator.hasNext()) { 
	         			Atom atom=(Atom) iterator.next();
	         			if (atom.flag) 
	         				oldSet.add(atom);
	         			atom.flag=!atom.flag; // flip flag
	         		}
	          		iterator=molecule.atomIterator(); 
	          		while (iterator.hasNext()) { 
	         			Atom a1=(Atom) iterator.next();
	         			a1.flag=false;
	         			if (oldSet.contains(a1)==true)
	         				a1.flag=true;
	         		}			
	        	 }
	        	 
	        	 Rsplit rspl=new Rsplit(molecule, bond.atom1,bond.atom2, smiles, substituent.atomCount(), this.root, this.rootLength, this.tautocan);
	        	 smilesSet.add(rspl);
	         }
	         else  {
	        	 if (this.root) {
	        		 bond.atom2.flag=false; // becomes the attachment point
	        		 smilesSet.add(smiles+";"+ molecule.getRootString(bond.atom1, bond.atom2, this.rootLength));
	        	 }
	        	else {  // normal , no split no root
	        		smilesSet.add(smiles); // one of the R groups
	        		if (countSmiles) 
	        			countSmiles(smiles);
	        		// also add the carbonyl complement
	        		if (this.recap && hasMultipleHeteroNeighbors(bond.atom2)) { 
	        			String recapComplement="[R]C(=O)"+smiles.substring(3);
	        			smilesSet.add(recapComplement); 
	        			if (countSmiles)
	        				countSmiles(recapComplement);
	        		}
	        	}
	         }
         }
         
         // Checked once per bond, so a single slow subconnectivity call can run past the limit; on
         // timeout the set built so far is returned.
         if(System.currentTimeMillis() - startTime > 10000) {
            System.err.println("time exception r3");
            break;
         }
      }

      return smilesSet;
   }
   
   

   //===========================================================================

   public Set getSpacers()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      // Defaults are 1 and 15 atoms. This method sets no start time, so unlike the R3 and R4
      // searches it has no time limit.
      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : 15;

      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();

      // Every unordered pair of candidate bonds is tried. g5 and g6 are the complements of the two
      // groups, so the four calls below test the four ways of taking one side of each cut, and the
      // first call that yields a fragment ends the pair.
      for (int i = 0; i < molecule.bondCount()-1; i++) {
         final Bond bond1 = (Bond)molecule.getBonds().get(i);
         if (isCandidateBond(bond1) == false) continue;
         final Set g1 = molecule.getGroupAtoms(bond1.atom1, bond1.atom2);
         final HashSet g5 = new HashSet(molecule.getAtoms());
         g5.removeAll(g1);

         for (int j = i + 1; j < molecule.bondCount(); j++) {
            final Bond bond2 = (Bond)molecule.getBonds().get(j);
            if (isCandidateBond(bond2) == false) continue;
            final Set g2 = molecule.getGroupAtoms(bond2.atom1, bond2.atom2);
            final HashSet g6 = new HashSet(molecule.getAtoms());
            g6.removeAll(g2);

            if (addTwoCutFragment(g1, g2, bond1.atom1, bond2.atom1, maxAtomCount)) continue;
            if (addTwoCutFragment(g5, g2, bond1.atom2, bond2.atom1, maxAtomCount)) continue;
            if (addTwoCutFragment(g1, g6, bond1.atom1, bond2.atom2, maxAtomCount)) continue;
            if (addTwoCutFragment(g5, g6, bond1.atom2, bond2.atom2, maxAtomCount)) continue;
         }
      }
      return smilesSet;
   }

   //===========================================================================

   private boolean addTwoCutFragment(final Set g1,
                                     final Set g2,
                                     final Atom atom1,
                                     final Atom atom2,
                                     final int maxAtomCount)
   {
      // if the intersection is empty (g1 and g2 do not intersect)
      // then no chance!
      final Set inter = new HashSet(g1);
      // The spacer is the set of atoms lying on the chosen side of both cuts. Example: g1 =
      // {3,4,5,6} and g2 = {1,2,3,4} give {3,4}, and both g1 minus g2 = {5,6} and g2 minus g1 =
      // {1,2} are non-empty, so the two-atom spacer is kept. With g2 = {3,4,5,6,7}, g1 minus g2 is
      // empty and the pair is rejected.
      inter.retainAll(g2);
      // The lower bound comes from the field minAtomCount and the upper bound from the parameter;
      // getSpacers passes the field value as that parameter.
      if (inter.size() == 0) return false;
      // if the intersection is smaller than the minimum fragment size
      if (inter.size() < minAtomCount) return false;

      // if the intersection exceeds the maximum fragment size
      // then no chance, too
      if (inter.size() > maxAtomCount) return false;

      // if g1 is completely contained in g2 or vice versa
      // then no spacer is possible.
      final Set diff1 = new HashSet(g1);
      diff1.removeAll(g2);
      if (diff1.size() == 0) return false;

      final Set diff2 = new HashSet(g2);
      diff2.removeAll(g1);
      if (diff2.size() == 0) return false;

      // now clean everybody's favourite temporary flags
      molecule.cleanAtomFlags();

      // and flag all the atoms in the intersection
      for (Iterator j = inter.iterator(); j.hasNext(); )
         ((Atom)j.next()).flag = true;

      // now flag the two atoms that want to be linked together
      atom1.flag = true;
      atom2.flag = true;

      // and tell subconnectivity what we're interested in
      final Map atomMap = new HashMap();
      // The two atoms chosen by the caller from the cut bonds are flagged and mapped to 0, so the
      // spacer is extracted together with both atoms where it was cut off.
      atomMap.put(atom1, 0);
      atomMap.put(atom2, 0);
      String smiles = null;
      
      Map groupMapTemp=new HashMap(); // needed in case of split
       
      // groupMapTemp goes to subconnectivity and is afterwards used only by R2split in split mode.
      final Connectivity substituent = molecule.subconnectivity(atomMap, false, groupMapTemp);
      // Only this plain branch counts the SMILES; in split mode the R2split string is stored but
      // not counted.
      if (!split) {
         smiles = substituent.getSmiles();
         if (tautocan) {
        	 smiles = Tautomer.tautocan(smiles);
         }
        
         if (countSmiles) countSmiles(smiles);
      }
      else
      {
    	  R2split r2split=new R2split(molecule,substituent,atom1, atom2, groupMapTemp, g1, g2, this.root, this.tautocan);
    	  smiles=r2split.toString();
      }

      // now we can count the result
      smilesSet.add(smiles);
      return true;
   }

   //===========================================================================

   public Set getRingLinkers()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : 15;

      // make sure everybody is in shape
      molecule.cleanAtomVars();

      // we absolutely need the ring fragments
      countSmiles = true;
      // getRingSystems fills fragments only while countSmiles is set, which is why it is switched
      // on here, and it stays on afterwards.
      getRingSystems();

      final Set ringFragments = getFragments();
      // With fewer than two ring systems nothing can be linked, so an empty set is returned
      // without any linker search.
      if (ringFragments.size() < 2)
      {
         smilesSet = new HashSet();
         fragments = new HashSet();
         return new HashSet();
      }
      // countRingSystems left ring-system numbers in the variable fields, and clearing them lets
      // variable mean the linker number from here on, with 0 for unassigned atoms. smilesMap is
      // not reset, so it still holds the ring-system counts.
      molecule.cleanAtomVars();
      smilesSet = new HashSet();
      fragments = new HashSet();


      int linkerN = 0;
      // Each acyclic atom not yet claimed starts a new linker. buildLinkerSmiles claims every
      // acyclic atom connected to it, so each acyclic region is visited once even when it yields
      // no SMILES.
      for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
         final Atom atom = (Atom)i.next();

         // either the atom is already marked as one of
         // the `parsed` linker atoms, or it is in a ring and doesn't count
         if (atom.isInRing() || atom.variable > 0) continue;
            ++linkerN;
            atom.variable = linkerN;
            final String smiles = buildLinkerSmiles(linkerN);
            if (smiles != null) smilesSet.add(smiles);
         
      }

      return smilesSet;
   }

   //===========================================================================

   private String buildLinkerSmiles(final int linkerNumber)
   {
      // Grows the linker by repeated sweeps over the whole molecule. Each sweep gives the linker
      // number to every unclaimed acyclic neighbour of a linker atom and collects ring neighbours
      // separately, until a sweep adds nothing.
      Set pseudoRingAtoms = new HashSet();

      while (true) {
         boolean gotSome = false;

         // scan the whole molecule
         for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
            final Atom atom = (Atom)i.next();

            // look for atoms already in the linker
            if (atom.variable == linkerNumber) {

               // walk through their neighbors and see
               // if we've got to the next step yet
               for (Iterator j = atom.atomIterator(); j.hasNext(); ){
                  final Atom atom2 = (Atom)j.next();
                  if (atom2.variable > 0) continue;

                  // if it is part of a ring system, then it doesn't
                  // become part of our linker, but it will be listed
                  // in a pair with the two corresponding linker atoms
                  if (atom2.isInRing())
                     pseudoRingAtoms.add(atom2);
                  else {
                     atom2.variable = linkerNumber;
                     gotSome = true;
                  }
               }
            }
         }

         if (gotSome == false) break;
      }

      // A chain touching fewer than two ring atoms, such as a side chain on one ring, is not a
      // linker and gives null; its atoms keep their linker number, so they are not started again.
      if (pseudoRingAtoms.size() < 2) return null;

      // The ring atoms at the ends are flagged and mapped to 0 so they appear as attachment
      // points, together with every atom carrying this linker number.
      molecule.cleanAtomFlags();
      final Map linkerMap = new HashMap();

      for (Iterator i = pseudoRingAtoms.iterator(); i.hasNext(); ) {
         final Atom atom = (Atom)i.next();
         atom.flag = true;
         linkerMap.put(atom, 0);
      }

      for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
         final Atom atom = (Atom)i.next();
         if (atom.variable == linkerNumber) atom.flag = true;
      }

      final Connectivity connectivity = molecule.subconnectivity(linkerMap, false, null);
      final Fragment fragment = new Fragment(connectivity);
      fragments.add(fragment);
      return connectivity.getSmiles();
   }

   //===========================================================================

   public Set getR3Groups()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      // Defaults are 1 and 15 atoms per fragment.
      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : 15;

      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();
      
      startTime = System.currentTimeMillis();
      // Candidate bonds are computed once into a set so the triple loop only does set lookups;
      // with fewer than three candidates no triple of cuts exists.
      Set candBs=new HashSet();
         // get candidate bonds
 		for(int i=0;i<molecule.bondCount();i++) {
			Bond bond=(Bond)molecule.getBonds().get(i);
			if (isCandidateBond(bond))
				candBs.add(bond);
		}

		if (candBs.size()<3)
			return smilesSet;
		
      // The loop bounds leave room for j and k after i, so each bond triple is visited once. With
      // complements g5, g6 and g7, the eight calls try every choice of side for the three cuts and
      // stop at the first that yields a fragment.
      for (int i = 0; i < molecule.bondCount()-2; i++) 
      {
         Bond bond1 = (Bond)molecule.getBonds().get(i);
         if (candBs.contains(bond1)==false)
        	continue;
         Set g1 = molecule.getGroupAtoms(bond1.atom1, bond1.atom2);
         HashSet g5 = new HashSet(molecule.getAtoms());
         g5.removeAll(g1);

         for (int j = i + 1; j < molecule.bondCount()-1; j++) {
            Bond bond2 = (Bond)molecule.getBonds().get(j);
            if (candBs.contains(bond2)==false)
               	continue;
            Set g2 = molecule.getGroupAtoms(bond2.atom1, bond2.atom2);
            HashSet g6 = new HashSet(molecule.getAtoms());
            g6.removeAll(g2);

            for (int k = j + 1; k < molecule.bondCount(); k++) {
               Bond bond3 = (Bond)molecule.getBonds().get(k);
                if (candBs.contains(bond3)==false)
                   continue;
               Set g3 = molecule.getGroupAtoms(bond3.atom1, bond3.atom2);
               HashSet g7 = new HashSet(molecule.getAtoms());
               g7.removeAll(g3);
               if (addThreeCutFragment(g1, g2, g3, bond1.atom1, bond2.atom1, bond3.atom1, minAtomCount,  maxAtomCount)) continue;
               if (addThreeCutFragment(g5, g2, g3, bond1.atom2, bond2.atom1, bond3.atom1,  minAtomCount, maxAtomCount)) continue;
               if (addThreeCutFragment(g1, g6, g3, bond1.atom1, bond2.atom2, bond3.atom1,  minAtomCount, maxAtomCount)) continue;
               if (addThreeCutFragment(g5, g6, g3, bond1.atom2, bond2.atom2, bond3.atom1, minAtomCount, maxAtomCount)) continue;
               if (addThreeCutFragment(g1, g2, g7, bond1.atom1, bond2.atom1, bond3.atom2,  minAtomCount, maxAtomCount)) continue;
               if (addThreeCutFragment(g5, g2, g7, bond1.atom2, bond2.atom1, bond3.atom2, minAtomCount, maxAtomCount)) continue;
               if (addThreeCutFragment(g1, g6, g7, bond1.atom1, bond2.atom2, bond3.atom2,  minAtomCount, maxAtomCount)) continue;
               if (addThreeCutFragment(g5, g6, g7, bond1.atom2, bond2.atom2, bond3.atom2,  minAtomCount, maxAtomCount)) continue;            
            }            
         }
         // The time check sits in the outermost loop only, so one value of i runs to completion
         // before the limit is noticed.
         if(System.currentTimeMillis() - startTime > 10000) {
            System.err.println("time exception R3");
            break;
         }
      }
      return smilesSet;
   }

   //===========================================================================

   private boolean addThreeCutFragment(final Set g1,
                                       final Set g2,
                                       final Set g3,
                                       final Atom atom1,
                                       final Atom atom2,
                                       final Atom atom3,
                                       final int minAtomCount0,
                                       final int maxAtomCount)
   {
      // if the intersection is empty then no chance!
      final Set inter = new HashSet(g1);
      // The intersection of three sides is the set of atoms enclosed by all three cuts. The six
      // difference checks below require each pair of groups to differ in both directions, so no
      // side contains another.
      inter.retainAll(g2);
      inter.retainAll(g3);
      if (inter.size() == 0) return false;
      // if the intersection is smaller than the minimum fragment size
      if (inter.size() < minAtomCount0 ) 
    	  return false;
      // if the intersection exceeds the maximum fragment size
      // then no chance, too
      if (inter.size() > maxAtomCount) return false;

      // if one group is completely contained in another one
      // then no fragment is possible.
      final Set diff1 = new HashSet(g1);
      diff1.removeAll(g2);
      if (diff1.size() == 0) return false;
      final Set diff2 = new HashSet(g2);
      diff2.removeAll(g1);
      if (diff2.size() == 0) return false;
      final Set diff3 = new HashSet(g1);
      diff3.removeAll(g3);
      if (diff3.size() == 0) return false;
      final Set diff4 = new HashSet(g3);
      diff4.removeAll(g1);
      if (diff4.size() == 0) return false;
      final Set diff5 = new HashSet(g2);
      diff5.removeAll(g3);
      if (diff5.size() == 0) return false;
      final Set diff6 = new HashSet(g3);
      diff6.removeAll(g2);
      if (diff6.size() == 0) return false;
      // now clean everybody's favourite temporary flags
      molecule.cleanAtomFlags();

      // and flag all the atoms in the intersection
      for (Iterator j = inter.iterator(); j.hasNext(); )
         ((Atom)j.next()).flag = true;

      // now flag the three attachment atoms
      atom1.flag = true;
      atom2.flag = true;
      atom3.flag = true;

      // and tell subconnectivity what we're interested in
      final Map atomMap = new HashMap();
      atomMap.put(atom1, 0);
      atomMap.put(atom2, 0);
      atomMap.put(atom3, 0);
      String smiles=null;
      
      Map groupMapTemp=new HashMap(); // needed in case of split
       
      final Connectivity  substituent= molecule.subconnectivity(atomMap, false, groupMapTemp);
      substituent.getSmiles();
      // Unlike addTwoCutFragment, the result is counted in both modes, so in split mode the
      // R3split string is what smilesMap counts.
      if (!split) {
         smiles = substituent.getSmiles();
         if (tautocan) {
        	 smiles = Tautomer.tautocan(smiles);  
         }
      }
     else
  {
	  R3split r3split=new R3split(molecule,substituent,atom1, atom2, atom3, groupMapTemp, g1, g2, g3, this.root, this.tautocan);
	  smiles=r3split.toString();
  }

      // now we can count the result
      smilesSet.add(smiles);
      if (countSmiles) countSmiles(smiles);

      return true;
   }
   
   
   //===========================================================================

   public Set getR4Groups()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : 15;

      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();
      
      startTime = System.currentTimeMillis();
      Set candBs=new HashSet();
         // get candidate bonds
 		for(int i=0;i<molecule.bondCount();i++) {
			Bond bond=(Bond)molecule.getBonds().get(i);
			if (isCandidateBond(bond))
				candBs.add(bond);
		}

		// With exactly three candidates the innermost loop finds no fourth bond and nothing is
		// emitted.
		if (candBs.size()<3)
			return smilesSet;
		
      for (int i = 0; i < molecule.bondCount()-3; i++) 
      {
         Bond bond1 = (Bond)molecule.getBonds().get(i);
         if (candBs.contains(bond1)==false)
        	continue;
         Set g1 = molecule.getGroupAtoms(bond1.atom1, bond1.atom2);
         HashSet g5 = new HashSet(molecule.getAtoms());
         g5.removeAll(g1);

         for (int j = i + 1; j < molecule.bondCount()-2; j++) {
            Bond bond2 = (Bond)molecule.getBonds().get(j);
            if (candBs.contains(bond2)==false)
               	continue;
            Set g2 = molecule.getGroupAtoms(bond2.atom1, bond2.atom2);
            HashSet g6 = new HashSet(molecule.getAtoms());
            g6.removeAll(g2);

            for (int k = j + 1; k < molecule.bondCount()-1; k++) {
                Bond bond3 = (Bond)molecule.getBonds().get(k);
                if (candBs.contains(bond3)==false)
                   continue;
                Set g3 = molecule.getGroupAtoms(bond3.atom1, bond3.atom2);
                HashSet g7 = new HashSet(molecule.getAtoms());
               g7.removeAll(g3);
               // Sixteen calls cover every choice of side for the four cuts, and the first
               // fragment found ends the quadruple.
               for (int l = k + 1; l < molecule.bondCount(); l++) {
                  Bond bond4 = (Bond)molecule.getBonds().get(l);
                   if (candBs.contains(bond4)==false)
                      continue;
                   Set g4 = molecule.getGroupAtoms(bond4.atom1, bond4.atom2);
                   HashSet g8 = new HashSet(molecule.getAtoms());
                   g8.removeAll(g4);
                   
                if (addFourCutFragment(g1, g2, g3, g4, bond1.atom1, bond2.atom1, bond3.atom1,bond4.atom1,   minAtomCount,maxAtomCount)) continue;
                if (addFourCutFragment(g5, g2, g3,g4,bond1.atom2, bond2.atom1, bond3.atom1,bond4.atom1,  minAtomCount,  maxAtomCount)) continue;
                if (addFourCutFragment(g1, g6, g3, g4, bond1.atom1, bond2.atom2, bond3.atom1,bond4.atom1,   minAtomCount, maxAtomCount)) continue;
                if (addFourCutFragment(g1, g2, g7,g4, bond1.atom1, bond2.atom1, bond3.atom2, bond4.atom1,  minAtomCount, maxAtomCount)) continue;
                if (addFourCutFragment(g1, g2, g3,g8, bond1.atom1, bond2.atom1, bond3.atom1, bond4.atom2,  minAtomCount, maxAtomCount)) continue;
                if (addFourCutFragment(g5, g6, g3, g4, bond1.atom2, bond2.atom2, bond3.atom1, bond4.atom1,  minAtomCount, maxAtomCount)) continue;
                if (addFourCutFragment(g5, g2, g7, g4, bond1.atom2, bond2.atom1, bond3.atom2, bond4.atom1,  minAtomCount, maxAtomCount)) continue;
                if (addFourCutFragment(g5, g2, g3, g8, bond1.atom2, bond2.atom1, bond3.atom1, bond4.atom2,  minAtomCount, maxAtomCount)) continue;
                if (addFourCutFragment(g1, g6, g7, g4, bond1.atom1, bond2.atom2, bond3.atom2, bond4.atom1,  minAtomCount, maxAtomCount)) continue;                
                if (addFourCutFragment(g1, g6,  g3, g8, bond1.atom1, bond2.atom2, bond3.atom1, bond4.atom2,  minAtomCount, maxAtomCount)) continue;                
                if (addFourCutFragment(g1, g2, g7, g8, bond1.atom1, bond2.atom1, bond3.atom2, bond4.atom2,  minAtomCount, maxAtomCount)) continue;                
                if (addFourCutFragment(g5, g6, g7, g4, bond1.atom2, bond2.atom2, bond3.atom2, bond4.atom1,  minAtomCount, maxAtomCount)) continue;                
                if (addFourCutFragment(g5, g6, g3, g8, bond1.atom2, bond2.atom2, bond3.atom1, bond4.atom2,  minAtomCount, maxAtomCount)) continue;                
                if (addFourCutFragment(g5, g2, g7, g8, bond1.atom2, bond2.atom1, bond3.atom2, bond4.atom2,  minAtomCount, maxAtomCount)) continue;                
                if (addFourCutFragment(g1, g6, g7, g8, bond1.atom1, bond2.atom2, bond3.atom2, bond4.atom2,  minAtomCount, maxAtomCount)) continue;                
                if (addFourCutFragment(g5, g6, g7, g8, bond1.atom2, bond2.atom2, bond3.atom2, bond4.atom2,  minAtomCount, maxAtomCount)) continue;                
                           
               } 
            }            
         }
         if(System.currentTimeMillis() - startTime > 10000) {
            System.err.println("time exception R4");
            break;
         }
      }
      return smilesSet;
   }

   //===========================================================================

   private boolean addFourCutFragment(final Set g1,
                                       final Set g2,
                                       final Set g3,
                                       final Set g4,
                                       final Atom atom1,
                                       final Atom atom2,
                                       final Atom atom3,
                                       final Atom atom4,
                                       final int minAtomCount0,
                                       final int maxAtomCount)
   {
      // if the intersection is empty then no chance!
      final Set inter = new HashSet(g1);
      // Twelve difference checks, in both directions for each of the six pairs, make sure no side
      // contains another. This helper has no split branch and always stores and counts the plain,
      // optionally tautomer-canonical, SMILES.
      inter.retainAll(g2);
      inter.retainAll(g3);
      inter.retainAll(g4);
      if (inter.size() == 0) return false;
      // if the intersection is smaller than the minimum fragment size
      if (inter.size() < minAtomCount0 ) 
    	  return false;
      // if the intersection exceeds the maximum fragment size
      // then no chance, too
      if (inter.size() > maxAtomCount) return false;

      // if one group is completely contained in another one
      // then no fragment is possible.
      final Set diff1 = new HashSet(g1);
      diff1.removeAll(g2);
      if (diff1.size() == 0) return false;
      final Set diff2 = new HashSet(g2);
      diff2.removeAll(g1);
      if (diff2.size() == 0) return false;
      final Set diff3 = new HashSet(g1);
      diff3.removeAll(g3);
      if (diff3.size() == 0) return false;
      final Set diff4 = new HashSet(g3);
      diff4.removeAll(g1);
      if (diff4.size() == 0) return false;
      final Set diff5 = new HashSet(g1);
      diff5.removeAll(g4);
      if (diff5.size() == 0) return false;
      final Set diff6 = new HashSet(g4);
      diff6.removeAll(g1);
      if (diff6.size() == 0) return false;
      final Set diff7 = new HashSet(g2);
      diff7.removeAll(g3);
      if (diff7.size() == 0) return false;
      final Set diff8 = new HashSet(g3);
      diff8.removeAll(g2);
      if (diff8.size() == 0) return false;
      final Set diff9 = new HashSet(g2);
      diff9.removeAll(g4);
      if (diff9.size() == 0) return false;
      final Set diff10 = new HashSet(g4);
      diff10.removeAll(g2);
      if (diff10.size() == 0) return false;
      final Set diff11 = new HashSet(g3);
      diff11.removeAll(g4);
      if (diff11.size() == 0) return false;
      final Set diff12 = new HashSet(g4);
      diff12.removeAll(g3);
      if (diff12.size() == 0) return false;
      // now clean everybody's favourite temporary flags
      molecule.cleanAtomFlags();

      // and flag all the atoms in the intersection
      for (Iterator j = inter.iterator(); j.hasNext(); )
         ((Atom)j.next()).flag = true;

      // now flag the four attachment atoms
      atom1.flag = true;
      atom2.flag = true;
      atom3.flag = true;
      atom4.flag = true;
      // and tell subconnectivity what we're interested in
      final Map atomMap = new HashMap();
      atomMap.put(atom1, 0);
      atomMap.put(atom2, 0);
      atomMap.put(atom3, 0);
      atomMap.put(atom4, 0);
      
      final Connectivity  substituent= molecule.subconnectivity(atomMap, false);
      String smiles = substituent.getSmiles();
   
      if (tautocan) {
    	  smiles = Tautomer.tautocan(smiles);
      }
       
         // now we can count the result
      smilesSet.add(smiles);
      if (countSmiles) countSmiles(smiles);

      return true;
   }

   //===========================================================================
   // a bond is a candidate if it 
   // 1. notring
   // 2. single
   // 3. not end bond (not H)
   private boolean isCandidateBond(final Bond bond)
   {
      if (bond.isInRing()) return false;

      if (!bond.isSingle()) return false;
      

      if (breakAll ) return true;
      
      // reject bonds that include a chain single end
      // like CH3-C or OH-C.
       Atom a1 =bond.atom1; 
	   Atom a2=bond.atom2;
	   // Only carbon–carbon bonds are tested further; a bond with a non-carbon end that got this
	   // far is accepted. Example with implicit hydrogens: in an ethyl group on a ring, CH2–CH3
	   // has neighbour counts 2 and 1 and is rejected. Ring C–CH2 has a ring carbon with three
	   // neighbours and is accepted.
	   if (a1.isCarbon() && a2.isCarbon())
	   {
		  int n1=0, n2=0;
		  for (Iterator i = a1.atomIterator(); i.hasNext(); i.next())
	            ++n1;
		  for (Iterator i = a2.atomIterator(); i.hasNext(); i.next())
	            ++n2;
		  if (n1<3 && n2<3)
			  return false;
	   }
	   return true;
   }
   
	 private static boolean hasMultipleHeteroNeighbors(Atom atom) {
		 
		 // Counts neighbours that are not carbon, and two or more make it true. A carbon bearing
		 // =O and –N counts 2 and qualifies; one bearing only =O counts 1 and does not.
		 int hetero=0;
		 for (Iterator i = atom.atomIterator(); i.hasNext(); ) 
		 {
			 Atom a1=(Atom)i.next();
			 if (a1.isCarbon()==false)
			   ++hetero;			   
		 }
		 if (hetero>1)
			 return true;
		 return false;
	 }

   //===========================================================================
   // root string of the single R atom of the molecule
	 public String getRHose() {
		 // Accepts exactly one R atom: a second R atom resets rStart and ends the scan, so both
		 // zero and several R atoms lead to the empty-string return.
		 Atom rStart=null;
		 
		 for (Iterator i = molecule.atomIterator(); i.hasNext();) {
			 Atom a1 = (Atom) i.next();
			 if (!a1.isRatom())
				 continue;
			 if (rStart!=null) // 2 atoms = not a set of substituents
			 {
				 rStart=null;
				break;
			 }
			 rStart=a1;
			 
		 }
		 if (rStart==null)
		 {
			 System.err.println("no R system");
			 return ""; 
		 }
		 
		 // The root string uses the R atom and the atom returned by its getParent with depth 6,
		 // and is also echoed to standard error.
		 Atom start=rStart.getParent();
		 String smi=null;
		 smi=molecule.getRootString(rStart, start, 6);
		 
		 System.err.println(smi);
		 return smi;
	 }
   //===========================================================================

   public Set getHoseFragments()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      // Sizes here are sphere counts, not atom counts. The default range 1 to 3 gives the centre
      // alone, the centre plus its neighbours, and the centre with two shells.
      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : 3;

      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();
      if (hoseMapMode)
         hoseMap = new HashMap();

      // loop over all sphere sizes
      for (int sphereSize = minAtomCount; sphereSize <= maxAtomCount; ++sphereSize) {

         // now scan the molecule for the next atom
         next_atom:
         for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
            final Atom atom = (Atom)i.next();

            // A fresh group map per centre atom, filled only once hoseStarLevel is reached.
            final Map groupMap = new HashMap();

            // Variables hold sphere numbers, 1 for the centre and 0 for unvisited atoms. Flags
            // mark every atom reached so far, and those are what subconnectivity copies.
            molecule.cleanAtomVars();
            molecule.cleanAtomFlags();

            atom.variable = 1;
            atom.flag = true;

            // assign the sphere numbers from 2 to maxSphere
            for (int currentSphere = 2; currentSphere <= sphereSize; ++currentSphere) {

               // iterate over the neighbors of the previous atoms
               boolean gotSome = false;
               // Breadth-first by full scans: atoms numbered currentSphere - 1 pass the next
               // number to their unvisited neighbours.
               for (Iterator j = molecule.atomIterator(); j.hasNext(); ) {
                  final Atom atom1 = (Atom)j.next();
                  if (atom1.variable != currentSphere - 1) continue;

                  // now scan the neighbors of the atoms of the previous
                  // sphere and assign them the next sphere number
                  for (Iterator k = atom1.atomIterator(); k.hasNext(); ) {
                     final Atom atom2 = (Atom)k.next();

                     // only unvisited neighbors
                     if (atom2.variable != 0) continue;

                     // new atom found -> add it to the sphere
                     atom2.variable = currentSphere;
                     atom2.flag = true;
                     gotSome = true;

                     // if the user wants a NonMap at this level
                     // then add the atom to the groupMap
                     if (currentSphere >= hoseStarLevel)
                        groupMap.put(atom2, -1);
                  }
               }

               // finish if we could not find anything
               if (gotSome == false) continue next_atom;
            }

            // Reached only when every requested sphere added at least one atom. A centre whose
            // molecule runs out earlier gets no HOSE of this size and no hoseMap entry for it; for
            // example either atom of a two-atom molecule at size 3.
            molecule.setCentralHose(atom);
            molecule.setCentralHydrogensFixed(true);
            final Connectivity substituent = molecule.subconnectivity(groupMap, true);
            // Reset at once so later subconnectivity calls are not centred on this atom;
            // setCentralHydrogensFixed, by contrast, stays on.
            molecule.setCentralHose(null);
            final String smiles = substituent.getSmiles();
            smilesSet.add(smiles);
            if (countSmiles) countSmiles(smiles);
            // Each centre gets one hoseMap entry per sphere size that produced a fragment, in
            // increasing size order.
            if (hoseMapMode) addHoseEntry(atom, smiles);
            if (fragmentAtomMapping) addFragmentAtomMap(smiles, molecule);
         }
      }

      return smilesSet;
   }


   //===========================================================================

   public void doHoseMap(final boolean mode) {
      hoseMapMode = mode;
   }

   //===========================================================================

   public Map getHoseMap() { return hoseMap; }

   public void doLinearHoses(boolean mode) {
      this.linearFragments = mode;
   }


   public void setSplit(final boolean split) {
      this.split = split;
   }
   //===========================================================================

   public Set getHosePairs() {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");


      // get the hoses first
      this.minimumSize = 2;  // 2 include atom and sphere 1
      this.maximumSize = 2;  
      // These settings are written into the fields and stay in force for later calls on this
      // instance.
      this.hoseMapMode = true;
      getHoseFragments();
     Map hoses = new HashMap(getHoseMap());
      
      
      // The hose map is replaced so that afterwards it maps each atom to the pair keys it takes
      // part in; fragments is set to null.
      hoseMap = new HashMap();
      smilesSet = new HashSet();
      smilesMap = new HashMap();
      fragments = null;
      
      
      List atoms=molecule.getAtoms();
      for (int i=0;i<atoms.size()-1;i++) { // last no pairs needed
    	  Atom at1 = (Atom) atoms.get(i);
    	  if (hoses.get(at1)==null) // isolated atom, no hose
    		  continue;
    	  // With a single sphere size each atom's list holds exactly one SMILES, so copying it
    	  // into a set and taking element [0] yields that string.
    	  Set setHose1= new HashSet((Collection) hoses.get(at1)) ; 
    	  String smi1=((String[])setHose1.toArray(new String[] {}))[0];
    	  for (int j=i+1;j<atoms.size();j++) {
        	  Atom at2 = (Atom) atoms.get(j);
        	  if (hoses.get(at2)==null)
        		  continue;
        	  Set setHose2= new HashSet((Collection) hoses.get(at2)) ; 
        	  String smi2=((String[])setHose2.toArray(new String[] {}))[0];
        	  // Pairs whose topoDistance is above 8 or negative are skipped.
        	  int dist=molecule.topoDistance(at1, at2);
        	  if (dist>8 || dist<0) // -1 for atoms of different parts
        		  continue;
        	  String smi = null;
        	  // The two HOSE strings are ordered so a pair gives the same key from either end:
        	  // with smi1 O, smi2 C and distance 3 the key is C~3~O. Pairs are counted whether or
        	  // not countSmiles is set.
        	  if (smi1.compareTo(smi2)<0)
        		  smi=smi1+"~"+dist+"~"+smi2;
        	  else
        		  smi=smi2+"~"+dist+"~"+smi1;
        	  
        	  smilesSet.add(smi);
        	  countSmiles(smi);
        	  addHoseEntry(at1,smi);
        	  addHoseEntry(at2,smi);
        	  
          }
      }
   
      return smilesSet;
   }
   
   // neighbourhood of every bond
   public Set getBondFragments()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();
     
      // loop over all bonds 
      for (   Iterator i=molecule.bondIterator();i.hasNext();) {
    	 
        Bond bond=(Bond)i.next();

         molecule.cleanAtomVars();
         molecule.cleanAtomFlags();

        
         // Each end atom's neighbours include the other end, so flagging both neighbour lists
         // marks the two bond atoms and every atom attached to either. For the C1–C2 bond of
         // propane that is all three carbons.
         for (Iterator j = bond.atom1().atomIterator(); j.hasNext();)
        	 ((Atom)j.next()).flag=true;
         for (Iterator j = bond.atom2().atomIterator(); j.hasNext();)
        	 ((Atom)j.next()).flag=true;
        
         final Connectivity substituent = molecule.subconnectivity(null, true);
         molecule.setCentralHose(null);
         final String smiles = substituent.getSmiles();
         smilesSet.add(smiles);
         if (countSmiles) countSmiles(smiles);
          
      }

      return smilesSet;
   }

   // atom symbols with hydrogen and heavy neighbour counts
   public Set getAtomicFragments()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();
     
      // loop over all atoms 
      for ( Iterator i=molecule.atomIterator();i.hasNext();)  {
    	 
    	Atom atom=(Atom)i.next();

        // count H
        int noHyd= atom.getImplicitHydrogenCount();
        // Hydrogens are counted both as implicit hydrogens and as explicit hydrogen neighbours,
        // and all other neighbours count as heavy. A carbon with three implicit hydrogens and an
        // oxygen neighbour gives CH3X, and a nitrogen with one hydrogen and two heavy neighbours
        // gives NHX2.
        int noHeavyAtom=0;
        for ( Iterator j=atom.atomIterator();j.hasNext();) {
        	Atom a1=(Atom) j.next();
        	if (a1.isHydrogen())
        		++noHyd;
        	else
        		++noHeavyAtom;
        }
        String smiles=atom.getSymbol();
        if (noHyd>0) smiles+="H";
        if (noHyd>1) smiles+=noHyd;
        if (noHeavyAtom>0) smiles+="X";
        if (noHeavyAtom>1) smiles+=noHeavyAtom;
        
        smilesSet.add(smiles);
        if (countSmiles) countSmiles(smiles);
      }

      return smilesSet;
   }

   // element, hydrogen and charge counts
   public Set getAtomCounts()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

  
      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();
    
      
      for ( Iterator i=molecule.atomIterator();i.hasNext();) {
    	 Atom atom=(Atom)i.next();
    	 
        // count H
        int noHyd= atom.getImplicitHydrogenCount();
        // smilesSet only records which symbols occur. smilesMap counts each atom's symbol once, H
        // once per implicit hydrogen and the charge sign once per charged atom; methanol with
        // implicit hydrogens gives C 1, O 1, H 4.
        String smiles=atom.getSymbol();
        smilesSet.add(smiles);
        if (noHyd>0) {
        	smilesSet.add("H");
        }
        if (atom.getFormalCharge()>0) {
        	smilesSet.add("(+)"); 
        }else if (atom.getFormalCharge()<0) {
        	smilesSet.add("(-)");
        	}

        if (countSmiles) {
        	countSmiles(smiles);
        	for (int ih=0;ih<noHyd;ih++) // needed if counting instead of isOccurs
        		countSmiles("H");
        	if (atom.getFormalCharge()>0)
          	  countSmiles("(+)");
          	else if (atom.getFormalCharge()<0)
          		countSmiles("(-)");
        }
        
     }

      return smilesSet;
   }

   
   // bond order and ring membership counts
   public Set getBondCounts()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();
     
      for (   Iterator i=molecule.bondIterator();i.hasNext();) {
       	 Bond bond=(Bond)i.next();
         String smiles=null;
         // Aromatic is tested first, so an aromatic bond is only counted as ":". A bond matching
         // none of the orders adds no order symbol but still gets a ring or chain symbol.
         if (bond.isAromatic()) smiles=":"; 
         else if (bond.isSingle()) smiles="-";
         else if (bond.isDouble()) smiles="=";
         else if (bond.isTriple()) smiles="#";
         else if (bond.isQuadruple()) smiles="$";
         
         if (smiles!=null) {
        	 smilesSet.add(smiles);
        	  if (countSmiles) countSmiles(smiles);
         }
         if (bond.isInRing()) 
        	 smiles="@";
         else
        	 smiles="!@";
         smilesSet.add(smiles);
         if (countSmiles) countSmiles(smiles);
         // Bonds whose smallest ring has more than 8 members are also counted as large-ring bonds.
         // Benzene gives six ":" and six "@" entries and no l@.
         if (bond.isInRing() && bond.getSmallestRingSize()>8) {
        	 smiles="l@";
        	 smilesSet.add(smiles);
        	 if (countSmiles) countSmiles(smiles);
         }
         
      }

      return smilesSet;
   }

   
   
   
   //===========================================================================

   public String getRSystem()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : Integer.MAX_VALUE;

      String smi=molecule.getSmiles();
      
      Atom rAtom=null;
      boolean isRing=false;
      // The loop records whether any atom is in a ring and keeps the last R atom found. Without an
      // R atom the method throws; without rings it returns the five-sphere neighbourhood of the R
      // atom from buildRingSmiles.
      for ( Iterator i=molecule.atomIterator();i.hasNext();)
      {
    	  Atom a1=(Atom)i.next();
    	  if (a1.isInRing())
    		  isRing=true;
    	  if (a1.isRatom())
    	  {
    		  rAtom=a1;
    	  }
      }
      if (rAtom==null)
      {
    	  throw new RuntimeException("No R atom in the molecule");
      }
      if (isRing==false)
      {
    	 smi=buildRingSmiles(5);
    	 return smi ;
      }
      
      // The scaffold keeps R atoms, and the molecule field is replaced by the parsed scaffold, so
      // everything below, and any later call on this instance, works on that molecule.
      Fragmentizer frag=new Fragmentizer(molecule);
      frag.setMaximumSize(Integer.MAX_VALUE);
   	   smi=frag.getScaffold(true,true);
      Control control = new Control();
      control.allowRAtoms(true);
      molecule= new Molecule(smi,Molecule.SMILES,control);
      
      // only the first atom of the scaffold is taken as R atom
      Atom rat=null;
      // The first atom of the scaffold must be an R atom; otherwise ERROR is returned.
      Iterator ri=molecule.atomIterator();
      if (ri.hasNext())
      {
          Atom a1=(Atom)ri.next();
          if (a1.isRatom())
          	rat=a1; 
      }
      if (rat==null)
      {
          System.err.println(smi+"\tERROR - RS no ratom"); 
          return "ERROR"; 
      }
   	 // getSimpleRings fills fragments only while countSmiles is set; with no ring fragments the
   	 // code below falls through to buildRingSmiles.
   	 getSimpleRings();
   	 Set rings=getFragments();
   	
   	 // distance of every ring to the R atom
   	 Map length=new HashMap();
   	 // Each ring's distance is the smallest topoDistance from the R atom to any of its atoms.
   	 for (Iterator i=rings.iterator();i.hasNext();)
   	 {
   		 Fragment fragment=(Fragment) i.next();
   		 int dist=Integer.MAX_VALUE; //closest ring atom
   		 
   		for (Iterator j=fragment.getAtoms().iterator();j.hasNext();) 
   		{
   			 Atom atom=(Atom)j.next();
   			 int l=molecule.topoDistance(rat, atom);
   			 if (l<dist) {
   				 dist=l;
   			 }
   			
   		 }
   		
   		length.put(fragment, dist);
   		
   	 }
   	 // closest rings within 5 bonds
   	 Set<Fragment> rings2Keep=new HashSet();
   	 int maxL=Integer.MAX_VALUE;
   	 // Keeps all rings at the smallest distance, ignoring rings more than 5 bonds away. When that
   	 // is a single ring, the rings at the next smallest distance are added too. Example: distances
   	 // A 1, B 3, C 3, D 7 keep A, then B and C, and never D.
   	 for (Iterator i=rings.iterator();i.hasNext();)
   	 {
   		 Fragment fragment=(Fragment) i.next();
   		 int l=(Integer)length.get(fragment);
   		 if (l>5)
   			 continue;
   		 if (l<maxL) {
   			 maxL=l;
   			 rings2Keep.clear();
   			 rings2Keep.add(fragment);
   		 } else if (l==maxL)
   			rings2Keep.add(fragment);
   		 
   	 }
   	 // if only one ring is closest, add the next closest ones
   	 Set<Fragment> rings2KeepPlus1=new HashSet();
   	 if (rings2Keep.size()<2) {
	   	 maxL=Integer.MAX_VALUE;
	   	 for (Iterator i=rings.iterator();i.hasNext();)
	   	 {
	   		 Fragment fragment=(Fragment) i.next();
	   		if (rings2Keep.contains(fragment))
	   			continue;
	   		 int l=(Integer)length.get(fragment);
	   		 if (l>5)
	   			 continue;
	   		 if (l<maxL) {
	   			 maxL=l;
	   			 rings2KeepPlus1.clear();
	   			 rings2KeepPlus1.add(fragment);
	   		 } else if (l==maxL)
	   			rings2KeepPlus1.add(fragment);
	   		 
	   	 }
   	 }
   	 rings2Keep.addAll(rings2KeepPlus1);
   	 if (rings2Keep.size()==0) {
   		 smi=buildRingSmiles(5);
   		 return smi; 
   	 }
   	
   	 // Flags the kept rings and the R atom, then spreads flags over acyclic atoms until nothing
   	 // changes. Chains joining them come along, but atoms of rings not kept are never reached by
   	 // the spread.
   	 molecule.cleanAtomFlags();
   	 for (Iterator i=rings2Keep.iterator();i.hasNext();)
   	 {
   		 Fragment fragment=(Fragment) i.next();
   		 for (Iterator j=fragment.getAtoms().iterator();j.hasNext();)
   			 ((Atom)j.next()).flag=true;
   	 }
   	 rat.flag=true;
   	 
   	 // extend the flags over the acyclic atoms
   	 while (true)
   	 {
   	    
   	   boolean gotSome=false;
   	   for (Iterator i=molecule.atomIterator();i.hasNext();) 
   	   {
   		   Atom atom=(Atom)i.next();
   		   if (atom.flag==false)
   			   continue;
   		   for (Iterator j=atom.atomIterator();j.hasNext();)
   		   {
   			   Atom atom2=(Atom)j.next();
   			   if (atom2.isInRing())
   				   continue;
   			   if (atom2.flag)
   				   continue;
   			  atom2.flag=true;
   			  gotSome=true;
   		   }
   	   }
   	   if (gotSome==false)
   		   break;
   	   
   	 }
   		 Connectivity subcon = molecule.subconnectivity(null, true);
   		 smi=subcon.getSmiles();
   		 // A second Fragmentizer reduces the flagged part to its own scaffold, keeping R atoms,
   		 // which strips the acyclic side chains picked up by the spread.
   		 Fragmentizer frag2=new Fragmentizer(subcon);
   		 frag2.setMaximumSize(Integer.MAX_VALUE) ;
   		smi=frag2.getScaffold(true,true);
   		Molecule scaffoldMolecule= new Molecule(smi,Molecule.SMILES,control) ;
   		// ring triple bonds are lowered to double bonds
   		int isTripleRing=0;
   		// Ring triple bonds in the parsed scaffold are set to double, and the SMILES is
   		// regenerated only if one was found.
   		for ( Iterator iB=scaffoldMolecule.bondIterator() ;iB.hasNext() ;)
   		{
   			Bond b2=(Bond)iB.next();
   			if (b2.isInRing()==false) 
  				   continue;
   			if (b2.isTriple()) {
   				b2.setOrder(Bond.DOUBLE);
   				isTripleRing=1;
   			}
   		}
   		if (isTripleRing==1)
   			smi=scaffoldMolecule.getSmiles();
   		
   		// If the parsed scaffold fails isOK, the scaffold is rebuilt from a subconnectivity taken
   		// with false as second argument, and that result is returned without the triple-bond step.
   		if (scaffoldMolecule.isOK()==false) {
   			subcon = molecule.subconnectivity(null, false);
   			frag2=new Fragmentizer(subcon);
   			frag2.setMaximumSize(Integer.MAX_VALUE) ;
   			smi=frag2.getScaffold(true,true);
   		}
   	return smi;
   }
   
   // atoms up to the given sphere around the R atom
   private String buildRingSmiles(final int maxSize)
   {
      molecule.cleanAtomVars();
      Atom rStart=null;
      
      // Uses the first R atom in atom order, so callers must make sure one exists.
      for ( Iterator i=molecule.atomIterator();i.hasNext();) {
    	  Atom atom=(Atom) i.next();
    	  if (atom.isRatom()) {
    		  rStart=atom;
    		  break;
    	  }
      }

      rStart.variable=1;
      // Sphere numbers as in getHoseFragments: the R atom is 1, and atoms up to maxSize - 1 bonds
      // away get 2 to maxSize.
      for (int s=1;s<maxSize;s++)
      {
       	 for ( Iterator i=molecule.atomIterator();i.hasNext();) {
       		 Atom atom=(Atom) i.next(); 
       		 if (atom.variable!=s)
       			 continue;
       		 for ( Iterator j=atom.atomIterator();j.hasNext();) {
       			 Atom atom1=(Atom)j.next();
       			 if (  atom1.variable!=0) 
       				 continue;
       			 atom1.variable=s+1;
       		 }
       	 }  
      }
      // keep multiple bonded neighbours of the last sphere
      	 for ( Iterator i=molecule.atomIterator();i.hasNext();) {
       		 // Atoms joined to the outermost sphere by a non-single bond get maxSize + 1, so a
       		 // double-bonded oxygen on a sphere-5 carbon is included rather than cut off.
       		 Atom atom=(Atom) i.next(); 
       		 if (atom.variable!=maxSize)
       			 continue;
       		 for ( Iterator j=atom.atomIterator();j.hasNext();) {
       			 Atom atom1=(Atom)j.next();
       			 if (atom1.variable!=0) 
       				 continue;
       			 Bond b1=atom.getBond(atom1);
       			 if (b1.isSingle())
       				 continue;
       			 atom1.variable=maxSize+1;
       		 }
       	 }
       molecule.cleanAtomFlags();
       for ( Iterator i=molecule.atomIterator();i.hasNext();)
       {
    	   Atom a1=(Atom) i.next();
    	   if (a1.variable<=0)
    		   continue;
    	   a1.flag=true;
       }
       Connectivity subconnectivity = molecule.subconnectivity(null, false);
       return subconnectivity.getSmiles();
   }

   //===========================================================================

   public Set getRingSystems()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : Integer.MAX_VALUE;
      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();

      // countRingSystems leaves the system number in each ring atom's variable, and 0 in other
      // atoms, so system i is every atom with variable i.
      final int numRings = countRingSystems();
      for (int i = 1; i <= numRings; ++i) {
         molecule.cleanAtomFlags();

         final Set atomSet = new HashSet();
         for (Iterator j = molecule.atomIterator(); j.hasNext(); ) {
            final Atom atom = (Atom)j.next();
            if (atom.variable == i) {
               atom.flag = true;
               atomSet.add(atom);
            }
         }

         // Non-single neighbours are collected in newSet and added after the loop, since adding to
         // atomSet while iterating it would break the iterator.
         if (keepExocyclicMultiple) {
            final Set newSet = new HashSet();
            for (Iterator j = atomSet.iterator(); j.hasNext(); ) {
               final Atom atom = (Atom)j.next();
               for (Iterator k = atom.atomIterator(); k.hasNext(); ) {
                  final Atom atom2 = (Atom)k.next();
                  if (atom2.flag) continue;
                  final Bond bond = atom.getBond(atom2);
                  if (bond.isSingle() == false) {
                     atom2.flag = true;
                     newSet.add(atom2);
                  }
               }
            }
            atomSet.addAll(newSet);
         }
         // The size test is made after exocyclic atoms are added but before alpha or
         // building-block atoms.
         if (atomSet.size() > maxAtomCount) continue;

         // collectMarkedAtoms returns the added atoms, the group map and the atoms turned into
         // oxygen, in that order.
         final List l1 = collectMarkedAtoms(atomSet);
         Set rootSet=(Set) l1.get(0);
         Map groupMap=(Map)l1.get(1);
         Set extraSet=(Set)l1.get(2);
         atomSet.addAll(rootSet);
         
         // now we hopefully can pick up the fragment
         // and feed it to the subconnectivity method
         final Connectivity ringSystem = molecule.subconnectivity(groupMap, false);

         if (ringSystem == null) 
         {
        	 System.err.println("Error in subconnectivity");
        	 continue;
         }
         ringSystem.setFragment(false);
         new Canonizer(ringSystem);
         final String smiles = ringSystem.getSmiles();
         // atoms turned into oxygen become nitrogen again
         if (extraSet.size()>0) {
        	 // The SMILES above was taken while these atoms were oxygen. Setting them back to
        	 // nitrogen and cleaning returns the molecule to its input elements before the next
        	 // system is processed.
        	 for (Iterator k = extraSet.iterator(); k.hasNext(); )
        		 ((Atom)k.next()).setAtomicNumber(AtomicData.N);
        	 new ChemCleaner().clean(molecule, null);
         }
         		
         if (split==false)
        	 	smilesSet.add(smiles);
         else
         {
        	 Scsplit scsplit=new Scsplit(molecule,smiles,ringSystem.atomCount());
         	smilesSet.add(scsplit);
         }
         if (countSmiles) {
        	 
        	 countSmiles(smiles);
        	 // The stored Fragment holds every flagged atom, the group-map atoms and all bonds
        	 // with both ends among them.
        	 Set atomSet2=new HashSet();
        	 for (Iterator k = molecule.atomIterator(); k.hasNext(); ) {
                 final Atom atom = (Atom)k.next();
                 if (atom.flag) atomSet2.add(atom);
              }
        	 if (groupMap!=null)
        		 atomSet2.addAll(groupMap.keySet());
        	 Set bondSet=new HashSet();
        	 for (Iterator k = molecule.bondIterator(); k.hasNext(); ) {
                 final Bond bond = (Bond)k.next();
                 if ( atomSet2.contains(bond.atom1) && atomSet2.contains(bond.atom2))	 
                	 bondSet.add(bond);
        	 }
        	 final Fragment tempFragment = new Fragment(atomSet2,bondSet, molecule);
             fragments.add(tempFragment);
             
         }
      }

      return smilesSet;
   }

   
   /**
    * Flags additional neighbours of the atom set (alpha atoms or building block groups).
    * 
    * @param atomSet
    * @return a list of the added atoms, the group map and the atoms turned into oxygen
    */
   
   private List collectMarkedAtoms(Set atomSet) {
      final Set rootSet = new HashSet();
      final Map groupMap = new HashMap();
      final Set extraSet=new HashSet();

      
      // Alpha mode flags every unflagged neighbour and maps it to -1. Collecting them in rootSet
      // and adding them to atomSet only after the loop avoids changing atomSet while it is being
      // iterated.
      if (keepAlphaAtoms) {
         groupMap.clear();
         rootSet.clear();
         for (Iterator j = atomSet.iterator(); j.hasNext(); ) {
            final Atom atom = (Atom)j.next();
            for (Iterator k = atom.atomIterator(); k.hasNext(); ) {
               final Atom atom2 = (Atom)k.next();
               if (atom2.flag) continue;
               atom2.flag = true;
               rootSet.add(atom2);
               groupMap.put(atom2, -1);
            }
         }
         atomSet.addAll(rootSet);
      } else
         if (doBBs) {
       	  // Building-block mode looks at each unflagged neighbour of the system and keeps only the
       	  // listed small groups, growing the system by at most a few atoms per attachment.
       	  rootSet.clear();
       	  for (Iterator j=atomSet.iterator();j.hasNext();) {
       		  Atom atom=(Atom)j.next();
       		  for (Iterator k=atom.atomIterator();k.hasNext();) {
       			  Atom atom2=(Atom)k.next();
       			 if (atom2.flag)
       				 continue; 
       			 // allow R-OH
       			 if (atom2.isOxygen()) {
       				atom2.flag=true;  
       				rootSet.add(atom2);
       			 }
       			 // allow F
       			if (atom2.getAtomicNumber()==AtomicData.F) {
      				atom2.flag=true;  
      				rootSet.add(atom2);
      			 	}
       			
       			 // allow N of amines without multiple bonds
       			 if (atom2.isNitrogen()) {
           			 boolean allows=true;
           			 for (Iterator l=atom2.bondIterator();l.hasNext();) {
           				 Bond b=(Bond)l.next();
           				 if (b.isSingle()==false) {
           					allows=false;
           				 
           				 }
           			 }
           			 if (allows) {
           				atom2.flag=true;  
           				rootSet.add(atom2);
           			 }
       			 }
       			 // Non-carbon neighbours go no further, so only carbons are tested against the two
       			 // group patterns below.
       			 if (atom2.isCarbon()==false)
       				 continue;
           		 // allow R-C(=Y)-X
       			if (atom2.isCarbonylCarbon() ) { 
       				// Unflagged N or O neighbours of the carbonyl carbon are collected, skipping
       				// the already flagged system atom. Exactly two are needed, such as the =O and
       				// –N of an amide. The carbon and both are then kept, with any nitrogen
       				// rewritten as oxygen and recorded in extraSet so callers can restore it.
       				Set allowedAtoms=new HashSet();
       				
       				 for (Iterator k2=atom2.atomIterator();k2.hasNext();) {
                  		  Atom atom3=(Atom)k2.next();
                  		  if (atom3.hasFlag()) continue;
                  		  if ( atom3.isNorO())
                  			allowedAtoms.add(atom3);
                  	  } 
				  
       				if (allowedAtoms.size()==2) { 
       					
       					atom2.flag=true;
       					rootSet.add(atom2);
       					for (Iterator i=allowedAtoms.iterator();i.hasNext();) {
       						
       						Atom atomX=(Atom)i.next();
       						// non-oxygen atoms become oxygen and are remembered
       						if (atomX.isOxygen()==false) {
       							atomX.setAtomicNumber(AtomicData.O);
                    			extraSet.add(atomX);
       						}
       						atomX.flag=true;
       	       				rootSet.add(atomX); 
       						
       					}
       				}
       				
       			} else 
           			// allow R-CR2-X
           			if (atom2.isSp3Carbon()) {
       				  // For an sp3 carbon, its acyclic neighbours are scanned for an
       				  // all-single-bond nitrogen or a carbonyl carbon with exactly two N or O
       				  // neighbours; a match keeps this carbon and that group.
       				  for (Iterator k2=atom2.atomIterator();k2.hasNext();) {
                  		  Atom atom3=(Atom)k2.next();
                  		  if (atom3.isInRing()) 
                  			  continue;
                  		  
                  		  		if (atom3.isNitrogen()) {
                  		 			boolean allows=true;
                  		 			for (Iterator li3=atom3.bondIterator();li3.hasNext();) {
                  		 				Bond bi3=(Bond)li3.next();
                  		 				if (bi3.isSingle()==false) {
                  		 					allows=false;
                  		 				}
                  		 			}
                  		 			if (allows) {
                  		 				atom2.flag=true;  
                  		 				rootSet.add(atom2);
                  		 				atom3.flag=true;
                  	       				rootSet.add(atom3); 
                  		 			}
                  		 						 
                  		  		} else if (atom3.isCarbonylCarbon()) {
                  					 Set allowedAtoms=new HashSet();
                  						
                  					 // Here every N or O neighbour is counted, flagged or not,
                  					 // unlike the direct carbonyl case above.
                  					 for (Iterator k2i3=atom3.atomIterator();k2i3.hasNext();) {
                  				  		  Atom atom2i3=(Atom)k2i3.next();
                  				  		  if (atom2i3.isNorO())
                  				  			allowedAtoms.add(atom2i3);
                  				  	  } 
                  				  
                  					if (allowedAtoms.size()==2) { 
                  						
                  						atom2.flag=true;
                  						rootSet.add(atom2);
                  						
                  						atom3.flag=true;
	                  	       			rootSet.add(atom3);  
                  						for (Iterator i=allowedAtoms.iterator();i.hasNext();) {
                  							
                  							Atom atomX=(Atom)i.next();
                  							// non-oxygen atoms become oxygen and are remembered
	                  						if (atomX.isOxygen()==false) {
	                  							atomX.setAtomicNumber(AtomicData.O);
	                    						extraSet.add(atomX);
	                  						}
	                  						atomX.flag=true;
	                  	       				rootSet.add(atomX); 
                  							
                  						}
                  					}
                  				} 
                  		  		// stop at the first accepted neighbour
                  		  		if (atom3.hasFlag())
                  		  			break;
                  	  }
       			  }
       		  }
       	  }
       	  
        }
      
      // Callers read this list by position: index 0 the added atoms, 1 the group map, which is
      // empty unless alpha atoms were added, and 2 the atoms turned into oxygen.
      List l1=new ArrayList();
      l1.add(rootSet);
      l1.add(groupMap);
      l1.add(extraSet);
      return l1;
   }
   //===========================================================================

    private int countRingSystems()
   {
      // Labels connected groups of ring bonds. Each round takes the first unlabelled ring atom,
      // gives it the next number and spreads that number over ring bonds until a full pass changes
      // nothing. Fused or spiro rings are reached through ring bonds and share one number, while
      // rings joined only by chains get different numbers. The labels stay in the variable fields
      // for the caller.
      int counter = 0;
      molecule.cleanAtomVars();

      while (true) {
         boolean foundNew = false;
        
         for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
            final Atom atom = (Atom)i.next();
            if (atom.isInRing() == false) continue;
            if (atom.variable != 0) continue;

            ++counter;
            atom.variable = counter;
            foundNew = true;
            break;
         }

         if (foundNew == false) return counter;

         boolean gotSome;
         do {
            gotSome = false;
            for (Iterator i = molecule.bondIterator(); i.hasNext(); ) {
               final Bond bond = (Bond)i.next();
               if (bond.isInRing() == false) continue;
               final Atom atom1 = bond.atom1;
               final Atom atom2 = bond.atom2;
               if (atom1.variable > 0 && atom2.variable == 0) {
                  atom2.variable = atom1.variable;
                  gotSome = true;
               }
               if (atom2.variable > 0 && atom1.variable == 0) {
                  atom1.variable = atom2.variable;
                  gotSome = true;
               }
            }
         } while (gotSome == true);
      }
   }

   //===========================================================================

   public Set getAllScaffolds() {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      startTime = System.currentTimeMillis();
      smilesSet = new HashSet();

      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : Integer.MAX_VALUE;

      // count the ring systems
      final int numRings = countRingSystems();
      // Molecules without rings give an empty set.
      if (numRings == 0) return smilesSet;

      // first add acyclic atoms bonded to a ring atom by a multiple bond
      // to that ring system
      for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
         final Atom atom1 = (Atom)i.next();
         if (atom1.variable == 0) continue;
         for (Iterator j = atom1.atomIterator(); j.hasNext(); ) {
            final Atom atom2 = (Atom)j.next();
            if (atom2.variable == 0 && atom2.getBond(atom1).isSingle() == false)
               atom2.variable = atom1.variable;
         }
      }

      // mark all remaining acyclic atoms
      // that are ends of the acyclic part
      for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
         final Atom atom = (Atom)i.next();
         if (atom.variable == 0 && atom.bondCount() == 1)
            atom.variable = -2;
      }

      // propagate the end marks along the acyclic chains
      boolean gotSome;
      do {
         gotSome = false;
         for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
            final Atom atom = (Atom)i.next();
            // An unlabelled atom becomes -2 when a neighbour is -2 and it has at most one other
            // neighbour, so dangling chains are peeled from the free end inward. Example: in
            // ring–CH2–CH2–CH3 the CH3 starts at -2, then the middle CH2, then the CH2 on the
            // ring. A chain between two rings has no free end and stays 0.
            if (atom.variable != 0) continue;
            int out = 0;
            boolean alcohol = false;
            for (Iterator j = atom.atomIterator(); j.hasNext(); ) {
               final Atom atom2 = (Atom)j.next();
               if (atom2.variable == -2)
                  alcohol = true;
               else
                  ++out;
            }
            if (alcohol && out < 2) {
               atom.variable = -2;
               gotSome = true;
            } 
         }
      } while (gotSome == true);

      // unmark end atoms that are double bonded to unmarked atoms
      for (Iterator i = molecule.bondIterator(); i.hasNext(); ) {
         final Bond bond = (Bond)i.next();
         if (! bond.isDouble()) continue;

         final Atom atom1 = bond.atom1();
         final Atom atom2 = bond.atom2();
         if (atom1.variable < 0 && atom2.variable == 0)
            atom1.variable = 0;
         if (atom2.variable < 0 && atom1.variable == 0)
            atom2.variable = 0;
      }

      // For each pair of ring systems a connection is stored in the parallel lists ringFrom,
      // ringTo and beads, the beads being the linker atoms between them. The connection is found
      // by a breadth-first search whose distances are kept in distMap, where 0 means not reached.
      final Map distMap = new HashMap();
      final List ringFrom = new ArrayList();
      final List ringTo = new ArrayList();
      final List beads = new ArrayList();

      for (int i = 1; i < numRings; ++i) {

         for (int j = i + 1; j <= numRings; ++j) {

            for (Iterator iterator = molecule.atomIterator(); iterator.hasNext(); )
               distMap.put(iterator.next(), 0);

            final Set connection = new HashSet();
            Atom atom2 = null;
            int sphere = 1;
            boolean adjacent = false;

            // put the acyclic neighbours of ring system i at distance 1
            // and stop if ring system j is bonded directly
            loop: for (Iterator iterator = molecule.atomIterator(); iterator.hasNext(); ) {
               final Atom atom1 = (Atom)iterator.next();
               if (atom1.variable != i) continue;

               for (Iterator i3 = atom1.atomIterator(); i3.hasNext(); ) {
                  final Atom atom3 = (Atom)i3.next();
                  if (atom3.variable == 0) distMap.put(atom3, 1);
                  if (atom3.variable == j) {
                     adjacent = true;
                     break loop;
                  }
               }
            }

            if (adjacent) {
               // directly bonded ring systems have no beads
               ringFrom.add(i);
               ringTo.add(j);
               beads.add(new HashSet(connection));
               continue;
            }

            // Each round expands atoms at the current distance. Reaching system j calls walkBack
            // from the system-j atom to collect the linker; a round that reaches no new atom ends
            // the search with no connection for the pair. Only atoms with variable 0 are expanded,
            // so pruned chain atoms and other ring systems are never entered.
            next_distance: while (true) {
               boolean success = false;

               // increment the distance
               for (Iterator iterator = molecule.atomIterator(); iterator.hasNext(); ) {
                  final Atom atom = (Atom)iterator.next();
                  if (((Integer)distMap.get(atom)).intValue() != sphere) continue;

                  for (Iterator i3 = atom.atomIterator(); i3.hasNext(); ) {
                     final Atom atom3 = (Atom)i3.next();
                     if (atom3.variable == j) {
                        atom2 = atom3;
                        walkBack(atom2, sphere, distMap, connection);
                        ringFrom.add(i);
                        ringTo.add(j);
                        beads.add(new HashSet(connection));
                        break next_distance;
                     }
                     if (atom3.variable == 0 && ((Integer)distMap.get(atom3)).intValue() == 0) {
                        distMap.put(atom3, new Integer(sphere + 1));
                        success = true;
                     }
                  }
               }
               if (success) ++sphere;
               else break;
            }
         }
      }

      final Set selectedRings = new HashSet();

      // enumerateSubgraphs throws a RuntimeException on timeout, and catching it here returns the
      // scaffolds found so far.
      try {
         for (int i = 1; i <= numRings; ++i) {
            enumerateSubgraphs(i, numRings, ringFrom, ringTo, beads, selectedRings);
         }
      } catch(final RuntimeException e) {
         System.err.println("time exception ssc");
      }

      return smilesSet;
   }

   //===========================================================================
   // recursively adds ring systems to the current selection and emits
   // every connected selection as scaffold
private void enumerateSubgraphs(final int i,
                                      final int numRings, 
                                      final List ringFrom, 
                                      final List ringTo, 
                                      final List beads,
                                      final Set   selectedRings) {
  // The limit is checked on every recursive call and measured from the start set in
  // getAllScaffolds.
  if ((System.currentTimeMillis() - startTime) > 10000)
     throw new RuntimeException("time exception gs");

  selectedRings.add(i);

  // The selection is accepted when each selected system has a stored connection to some other
  // selected system; a single system is always accepted.
  boolean connected = true;
  if (selectedRings.size() > 1) {
     for (Iterator ii = selectedRings.iterator(); ii.hasNext(); ) {
        final int aux = ((Integer)ii.next()).intValue();

        connected = false;
        for (int k = 0; k < ringFrom.size(); ++k) {
           final Integer valFrom = (Integer)ringFrom.get(k);
           final Integer valTo = (Integer)ringTo.get(k);
           if (valFrom.intValue() == aux && selectedRings.contains(valTo)) {
              connected = true;
              break;
           }
           if (valTo.intValue() == aux && selectedRings.contains(valFrom)) {
              connected = true;
              break;
           }
        }
        if (!connected) {
           break;
        }
     }
  }

  // Flags the selected systems and the beads of every stored connection whose two ends are both
  // selected, then lets collectMarkedAtoms add alpha or building-block atoms.
  if (connected) { 
     molecule.cleanAtomFlags();

     for (Iterator iterator2 = selectedRings.iterator(); iterator2.hasNext(); ) {
        final int val = ((Integer)iterator2.next()).intValue();

        for (Iterator iterator = molecule.atomIterator(); iterator.hasNext(); ) {
           final Atom atom1 = (Atom)iterator.next();
           if (atom1.variable == val) atom1.flag = true;
        }
     }

     // allow the beads to be part of the matter
     if (selectedRings.size() > 1) {
        for (Iterator ii = selectedRings.iterator(); ii.hasNext(); ) {
           final int aux = ((Integer)ii.next()).intValue();

           for (int k = 0; k < ringFrom.size(); ++k) {
              boolean setFlag = false;
              final Integer valFrom = (Integer)ringFrom.get(k);
              final Integer valTo = (Integer)ringTo.get(k);
              if (valFrom.intValue() == aux && selectedRings.contains(valTo)) 
                 setFlag = true;
              if (valTo.intValue() == aux && selectedRings.contains(valFrom)) 
                 setFlag = true;
              if (!setFlag) continue;

              final Set atomSet1 = (Set)beads.get(k);
              for (Iterator l = atomSet1.iterator(); l.hasNext(); ) {
                 final Atom atom1 = (Atom)l.next();
                 atom1.flag = true;
              }
           }
        }
     }

     final Set newsSet = new HashSet();
     for (Iterator iterator = molecule.atomIterator(); iterator.hasNext(); ) {
        final Atom atom = (Atom)iterator.next();
        if (atom.hasFlag()) newsSet.add(atom);
     }

    List l1=collectMarkedAtoms(newsSet) ;
    l1.get(0);
    l1.get(1);
    Set extraSet=(Set)l1.get(2);

    final Connectivity subcon = molecule.subconnectivity(null, false);

	 int subConSize=subcon.atomCount();

    // atoms turned into oxygen become nitrogen again, whether or not the scaffold fits
    for (Iterator k = extraSet.iterator(); k.hasNext(); ) {
       Atom atom1 = (Atom)k.next();
       atom1.setAtomicNumber(AtomicData.N);
    }
    ChemCleaner cleaner=new ChemCleaner();
    cleaner.clean(molecule, null);
        
        // The size limits apply to the extracted scaffold, including beads and any building-block
        // atoms.
        if (subConSize >= minAtomCount && subConSize <= maxAtomCount) {
        	final String smiles = subcon.getSmiles();
        	
		    if (split==false)
		        smilesSet.add(smiles);
		     else
		     {
		    	 Scsplit scsplit=new Scsplit(molecule,smiles,subcon.atomCount());
		     	smilesSet.add(scsplit);
		     }
       }
     
 }

  // Recursing on each higher-numbered system and removing i afterwards visits every subset whose
  // smallest member is the starting system exactly once. For three systems the calls from
  // getAllScaffolds produce {1}, {1,2}, {1,2,3}, {1,3}, {2}, {2,3} and {3}, so the work doubles
  // with each added system.
  if (i < numRings) {
     for (int j = i + 1; j <= numRings; ++j) {
        enumerateSubgraphs(j, numRings, ringFrom, ringTo, beads, selectedRings);
     }
  }

  selectedRings.remove(i);
}
   

   //===========================================================================

   private void walkBack(final Atom atom2,
                         int walker,
                         final Map distMap,
                         final Set connection)
   {
      // Steps from the system-j atom toward system i, one distance level per pass. Each neighbour
      // of the current atom at distance walker is added to connection, along with its
      // double-bonded neighbours outside ring systems. The walk continues from the last one found,
      // down to distance 1.
      Atom atom = atom2;
      while (walker > 0) {

         for (Iterator iterator = atom.atomIterator(); iterator.hasNext(); ) {
            final Atom atom1 = (Atom)iterator.next();
            if (((Integer)distMap.get(atom1)).intValue() == walker) {
               atom = atom1;
               connection.add(atom);

               // add all acyclic atoms that are double bonded to it
               for (Iterator i2 = atom.atomIterator(); i2.hasNext(); ) {
                  final Atom atom3 = (Atom)i2.next();
                  if (atom3.variable > 0) continue; // ring atoms already in!
                  if (molecule.getBond(atom, atom3).isDouble())
                     connection.add(atom3);
               }
            }
         }
         --walker;
      }
   }

   //===========================================================================

   public Set getSimpleRings()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : Integer.MAX_VALUE;

      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();

      startTime = System.currentTimeMillis();
      // Holds ring atoms that need not start another search; collectRingPaths adds each atom of an
      // emitted ring that has exactly two ring bonds.
      final Set pathSet = new HashSet();
      try {
         for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
            final Atom startAtom = (Atom)i.next();
            if (startAtom.isInRing() == false || pathSet.contains(startAtom))
            	continue;

            for (Iterator j = startAtom.bondIterator(); j.hasNext(); ) {
               final Bond firstBond = (Bond)j.next();
               if (firstBond.isInRing() == false) continue;
               final Atom secondAtom = firstBond.getOtherAtom(startAtom);

               // For each ring bond of the start atom, distances are spread over ring bonds from
               // the second atom, with the start at 1 and the second atom at 2. The loop stops at
               // the first distance above 2 whose atom is bonded to the start atom, which closes
               // the smallest ring through that bond.
               molecule.cleanAtomVars();
               startAtom.variable = 1;
               secondAtom.variable = 2;
               int distance = 1;

               while (true) {
                  ++distance;
                  boolean gotSome = false;
                  for (Iterator k = molecule.bondIterator(); k.hasNext(); ) {
                     final Bond bond2 = (Bond)k.next();
                     if (bond2.isInRing() == false) continue;
                     final Atom atom3 = bond2.atom1;
                     final Atom atom4 = bond2.atom2;
                     // Bonds with neither end reached, or with both ends past the start, carry
                     // nothing new; a bond touching the start atom, whose variable is 1, is kept
                     // so the closure can be seen.
                     if ((atom3.variable == 0 && atom4.variable == 0) ||
                         ((atom3.variable > 1) && (atom4.variable) > 1))
                        continue;

                     if (atom3.variable == distance) {
                        if (atom4.variable == 0)
                           atom4.variable = distance + 1;
                        if (distance > 2 && atom4 == startAtom) gotSome = true;
                     }
                     if (atom4.variable == distance) {
                        if (atom3.variable == 0)
                           atom3.variable = distance + 1;
                        if (distance > 2 && atom3 == startAtom) gotSome = true;
                     }
                  }
                  if (gotSome) break;
               }

               // Example, cyclohexane: the start is 1, the second atom 2, then 3, 4, 5 and 6. At
               // distance 6 that atom is bonded to the start, so paths are traced from it through
               // 5, 4, 3 and 2 back to the start, giving the six ring bonds.
               for (Iterator k = startAtom.bondIterator(); k.hasNext(); ) {
                  final Bond bond = (Bond)k.next();
                  final Atom atom = bond.getOtherAtom(startAtom);
                  if (atom.variable == distance) {
                     final List path = new ArrayList();
                     path.add(bond);
                     collectRingPaths(atom, path, distance - 1, pathSet,maxAtomCount);
                  }
               }
            }
         }
      } catch(final RuntimeException e) {
         System.err.println("time exception sr");
      }

      return smilesSet;
   }

   //===========================================================================

   private void collectRingPaths(final Atom atom,
                                 final List path,
                                 final int distance,
                                 final Set atomSet,
                                 final int maxAtomCount)
   {
	   // The exception thrown here is caught in getSimpleRings, which then returns what it has.
	   if(System.currentTimeMillis() - startTime > 5000) {
         throw new RuntimeException("time exception rl");
      }

      // While distance is positive, every neighbour one level lower extends the path, so all
      // equally short paths are emitted; at distance 0 the path is a closed ring of bonds.
      if (distance > 0) {
         for (Iterator i = atom.bondIterator(); i.hasNext(); ) {
            final Bond bond = (Bond)i.next();
            final Atom atom2 = bond.getOtherAtom(atom);
            if (atom2.variable != distance) continue;
            path.add(bond);  
            collectRingPaths(atom2, path, distance - 1, atomSet,maxAtomCount);
            path.remove(bond);
            
         }
         return;
      }

      Set itemAtoms= new HashSet();
      Set itemBonds= new HashSet(path);
      for (Iterator i = path.iterator(); i.hasNext();)
      {
    	  Bond bond=(Bond)i.next();
    	  itemAtoms.add(bond.atom1);
    	  itemAtoms.add(bond.atom2);
      }
      
      // keep exocyclic multiple bonds with the ring
      if (keepExocyclicMultiple) {
         final Set newAtoms = new HashSet();
         final Set newBonds = new HashSet();

         for (Iterator i = itemAtoms.iterator(); i.hasNext(); ) {
            final Atom atom2 = (Atom)i.next();
            for (Iterator i2 = atom2.bondIterator(); i2.hasNext(); ) {
               final Bond bond2 = (Bond)i2.next();
               // Aromatic bonds are skipped, and every other non-single bond of a ring atom is
               // added with both its atoms; ring double bonds already in the path are absorbed by
               // the sets.
               if (bond2.isAromatic()) continue;
               if (bond2.order() != Bond.SINGLE) {
                  newAtoms.add(bond2.atom1);
                  newAtoms.add(bond2.atom2);
                  newBonds.add(bond2);
               }
            }
         }
         itemAtoms.addAll(newAtoms);
         itemBonds.addAll(newBonds);
      }
         
      // atoms with exactly two ring bonds need no further start
         for (Iterator i = itemAtoms.iterator(); i.hasNext(); ) {
            final Atom atom2 = (Atom)i.next();
            if (atom2.ringBondCount() == 2)
               atomSet.add(atom2);
         }
      
      // The duplicate test uses fragments, which is only filled while countSmiles is set; the same
      // ring reached from another start atom is dropped here.
      for (Iterator i = fragments.iterator(); i.hasNext(); ) {
         final Fragment fragment = (Fragment)i.next();
         if (fragment.sameContents(itemAtoms, itemBonds)) return;
      }


      final Connectivity substituent = molecule.subconnectivity(itemAtoms, itemBonds, null, true);
      final int subConSize=substituent.atomCount();
      
      // The limits are checked on the extracted part, which includes any exocyclic atoms added
      // above.
      if (subConSize < minAtomCount)
    	  return;
      if (subConSize>maxAtomCount)
    	  return;
      
      String smiles=null;
      if (!this.skipSmiles) {
	      smiles = substituent.getSmiles();
	      if (this.tautocan) {
	    	  smiles = Tautomer.tautocan(smiles);
	      }
      }
    // With countSmiles off the ring is neither stored as a Fragment nor counted, and only the
    // string is stored.
    if (countSmiles) {
    
         final Fragment tempFragment = new Fragment(itemAtoms,itemBonds, molecule);
         fragments.add(tempFragment);
         countSmiles(smiles);

      }
      smilesSet.add(smiles);
   }
   
   //===========================================================================
   // ring atoms and the acyclic atoms connecting them
   public String getScaffold(final boolean returnSmiles,boolean keepRatoms) {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : Integer.MAX_VALUE;

      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();

      molecule.cleanAtomFlags();
      boolean hasRing = false;
      // take all atoms with at least 2 bonds
      for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
         final Atom atom = (Atom)i.next();
         if (atom.bondCount() > 1) atom.flag = true;
         if (keepRatoms && atom.isRatom())
        	 atom.flag=true;
         	
         if (atom.isInRing()) hasRing = true;
      }
      // Acyclic molecules get nonring, or the longest-path SMILES when returnSmiles is set; that
      // result is counted but not put into smilesSet.
      if (hasRing == false) {
         String smiles = "nonring";
         if (returnSmiles) smiles = longestPathSmiles(keepRatoms);
         if (countSmiles)
        	 countSmiles(smiles);
         
         return smiles;
      }

      // strip the acyclic ends step by step
      boolean changesWere = true;
      // Each pass examines bonds with exactly one flagged end. That flagged atom is unflagged when
      // at most one of its neighbours is still flagged, unless it is a kept R atom. Example: in
      // ring–CH2–CH2–OH the O starts unflagged, so the CH2 next to it goes, then the CH2 on the
      // ring. A chain between two rings keeps two flagged neighbours per atom and survives.
      while (changesWere) {
         changesWere = false;
         for (Iterator i = molecule.bondIterator(); i.hasNext(); ) {
            final Bond bond = (Bond)i.next();
            final Atom atom1 = bond.atom1;
            final Atom atom2 = bond.atom2;
            if (atom1.flag == atom2.flag) continue;

            // unflag the flagged atom if at most one of its neighbours is flagged
            Atom atom = (atom1.flag) ? atom1 : atom2;
            int cnt = 0;
            for (Iterator j = atom.atomIterator(); j.hasNext(); ) {
               final Atom atom3 = (Atom)j.next();
               if (atom3.flag == false) ++cnt;
            }
            if (cnt >= atom.bondCount() - 1 && !(keepRatoms && atom.isRatom())) {
               atom.flag = false;
               changesWere = true;
            }
         }
      }

      // keep multiple bonded neighbours of the scaffold atoms
      final Set fixAtoms = new HashSet();
      // The scaffold atoms are collected first so the flags set below stay one bond deep: each
      // non-single bond of a scaffold atom flags both its ends, so an exocyclic =O is kept.
      for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
         final Atom atom = (Atom)i.next();
         if (atom.flag == false) continue;
         fixAtoms.add(atom);
      }
      for (Iterator i = fixAtoms.iterator(); i.hasNext(); ) {
         final Atom atom1 = (Atom)i.next();
         for (Iterator j = atom1.bondIterator(); j.hasNext(); ) {
            final Bond bond = (Bond)j.next();
            if (bond.isSingle())
            	continue;
               atom1.flag = bond.atom1.flag = bond.atom2.flag = true;
           
         }
      }

      // corresponding atoms for alpha atoms
      Map groupMap = null;
      if (keepAlphaAtoms) {
         groupMap = new HashMap();

         // Every unflagged atom bonded to the scaffold goes into the group map with value 0 and is
         // then flagged, so the scaffold is extracted together with its directly attached atoms.
         for (Iterator i = molecule.bondIterator(); i.hasNext(); ) {
            final Bond b = (Bond)i.next();
            if (b.atom1().flag && b.atom2().flag == false)
               groupMap.put(b.atom2(), 0);
            if (b.atom2().flag && b.atom1().flag == false)
               groupMap.put(b.atom1(), 0);
         }
         for (Iterator i = groupMap.keySet().iterator(); i.hasNext(); ) {
            final Atom a = (Atom)i.next();
            a.setFlag(true);
         }
      }

      // now we hopefully can pick up the fragment
      // and feed it to the subconnectivity method
      final Connectivity subcon = molecule.subconnectivity(groupMap, false);
      final int subConSize=subcon.atomCount();
      

       // A size outside the limits returns toosmall or toolarge instead of a SMILES and stores
       // nothing.
       if (subConSize < minAtomCount)
     	  return "toosmall";
      if (subConSize>maxAtomCount)
    	  return "toolarge";
      String smiles = subcon.getSmiles();
      
      if (tautocan)
    	  smiles=Tautomer.tautocan(smiles);
     
		if (deco) { // comma separated notation
			
			// The result is the scaffold SMILES followed by one SMILES per bond leaving the
			// scaffold, as in scaffold,sub1,sub2. For each such bond the scaffold flags are saved
			// and the group beyond the bond, with the scaffold atom mapped to 0, is extracted. The
			// saved flags are then restored because the following bonds are tested by those flags.
			List smiles2 = new ArrayList();
			smiles2.add(smiles);
			// every bond between scaffold and substituent gives one substituent
			for (Iterator i= molecule.bondIterator(); i.hasNext();) {

				Bond b1=(Bond) i.next();
				Atom a1=b1.getAtom1();
				Atom a2=b1.getAtom2();
				
				if( a1.hasFlag())
					if (a2.hasFlag()==false){
						
						Set flaggedAtoms=new HashSet(); 
						for (Iterator iterator = molecule.atomIterator(); iterator.hasNext(); ) {
							Atom atom1 = (Atom) iterator.next();
							if (atom1.hasFlag())
								flaggedAtoms.add(atom1);
						}
						molecule.cleanAtomFlags(); 
						
						Set itemAtoms= molecule.getGroupAtoms(a1,a2);
						for (Iterator i2 = itemAtoms.iterator(); i2.hasNext(); ) {
					           ((Atom)i2.next()).flag=true;
					     }
						
						Map groupMap1=new HashMap();
						groupMap1.put(a1,0);
						a1.flag=true;
						Connectivity substituent = molecule.subconnectivity(groupMap1,false );
						smiles=substituent.getSmiles();
						
						smiles2.add(smiles);
						molecule.cleanAtomFlags();
						for (Iterator iterator = flaggedAtoms.iterator(); iterator.hasNext(); ) {
							Atom atom2=(Atom)iterator.next();
							atom2.setFlag(true);
						}
					}
				if( a2.hasFlag())
					if (a1.hasFlag()==false){
						
						Set flaggedAtoms=new HashSet(); 
						for (Iterator iterator = molecule.atomIterator(); iterator.hasNext(); ) {
							Atom atom1 = (Atom) iterator.next();
							if (atom1.hasFlag())
								flaggedAtoms.add(atom1);
						}
						molecule.cleanAtomFlags(); 
						
						Set itemAtoms= molecule.getGroupAtoms(a2,a1);
						for (Iterator i2 = itemAtoms.iterator(); i2.hasNext(); ) {
					           ((Atom)i2.next()).flag=true;
					     }
						
						Map groupMap1=new HashMap();
						groupMap1.put(a2,0);
						a2.flag=true;
						Connectivity substituent = molecule.subconnectivity(groupMap1,false );
						smiles=substituent.getSmiles();
						
						smiles2.add(smiles);
						molecule.cleanAtomFlags();
						for (Iterator iterator = flaggedAtoms.iterator(); iterator.hasNext(); ) {
							Atom atom2=(Atom)iterator.next();
							atom2.setFlag(true);
						}
				}
			}
			
			smiles="";
		
			for  (Iterator i=smiles2.iterator();i.hasNext();)
			{
				if (smiles.length()>0 )
						smiles+=",";
				smiles+=i.next();
			}
			// In deco mode smilesSet is replaced by the single joined string, and fragments and
			// smilesMap are not updated.
			smilesSet=new HashSet();
			smilesSet.add(smiles);
			return smiles;
		}
		
    // Outside deco mode the stored Fragment is built from the extracted part's own atoms and
    // bonds.
    Fragment fragment = new Fragment(subcon.getAtoms(),subcon.getBonds(), molecule);
      fragments.add(fragment);
      smilesSet.add(smiles);
      if (countSmiles) {
    	  countSmiles(smiles);
      }
     
      return smiles;
   }
   
 
   //===========================================================================

    public String getCore()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : Integer.MAX_VALUE;
      // ring systems with the most simple rings (at least 3)
      Set largestSet = getRingSystems();
      // One helper instance is reused, and each setMolecule and getSimpleRings pair resets its
      // results for the next candidate.
      Fragmentizer fragmentizer=new Fragmentizer();
      int max=0;
      Set largest=new HashSet();
      for (Iterator i = largestSet.iterator(); i.hasNext(); ) {
         String smiles=(String)i.next();
         Molecule m=new Molecule(smiles);
        if (m.isOK()==false)
        	continue;
        
         fragmentizer.setMolecule(m);
         fragmentizer.getSimpleRings();
         int smcount=fragmentizer.getSmilesMapCount();
         
         // Ring systems with at least three simple rings are preferred, and among them those with
         // the most; ties go to pickBestMolecule.
         if (smcount>=3){
		         if (smcount>max)
		         {
		        	 max=smcount;
		        	 largest=new HashSet();
		        	 largest.add(m);
		         }
		         else if (smcount==max)
		        	largest.add(m);
           }
		}
      if (largest.size()>0)
      {
    	  return pickBestMolecule(largest);
      }

		// otherwise scaffolds with up to 3 simple rings
		String smiles = null;
		// The fallback takes, among all scaffolds, those with the most rings but at most three, so
		// scaffolds joining several small ring systems can still qualify; null is returned when
		// nothing qualifies.
		Set largeMolecules = getAllScaffolds();
		max = 0;
		largest = new HashSet();
		for (Iterator i = largeMolecules.iterator(); i.hasNext();) {
			smiles = (String) i.next();
			Molecule m = new Molecule(smiles);
			if (m.isOK() == false)
				continue;

			fragmentizer.setMolecule(m);
			fragmentizer.getSimpleRings();
			int smcount = fragmentizer.getSmilesMapCount();

			if (smcount <= 3) {
			if (smcount > max) {
				max = smcount;
				largest = new HashSet();
				largest.add(m);
				}
			else if (smcount == max)
				largest.add(m);

			}
		}
		if (largest.size() > 0) {
			smiles = pickBestMolecule(largest);
		}
		else
			smiles=null;
		   return smiles;
      }

    /**
     * Picks the molecule with the best score from ring sizes,
     * ring heteroatoms and bond types.
     * 
     * @param largest
     * @return
     */
	private static String pickBestMolecule(Set largest) {
		Molecule bestM = null;
		double max = 0;
		boolean first = true;
		String smiles;
		// A single candidate is returned directly without scoring.
		if (largest.size() == 1) {
			return ((Molecule) largest.iterator().next()).getSmiles();
		}

		for (Iterator i2 = largest.iterator(); i2.hasNext();) {
			Molecule m = (Molecule) i2.next();
			Fragmentizer fragmentizer2 = new Fragmentizer(m);
			fragmentizer2.keepExocyclicMultipleBonds(false);
			fragmentizer2.getSimpleRings();
			Set fragments2 = fragmentizer2.getFragments();
			// maxRingSize rates ring sizes: six-rings are ignored, a first 5- or 3-ring sets 1,
			// and any other size sets its atom count if larger. Only six-rings give 0, one 5-ring
			// gives 1, and a 5-ring with a 7-ring gives 7 in either order.
			int maxRingSize = 0;
			for (Iterator i3 = fragments2.iterator(); i3.hasNext();) {
				Fragment frag = (Fragment) i3.next();
				int atomCount = frag.atomCount();
				if (atomCount == 6)
					continue;
				if (atomCount == 5 && maxRingSize == 0) {
					maxRingSize = 1;
					continue;
				}
				if (atomCount == 3 && maxRingSize == 0) {
					maxRingSize = 1;
					continue;
				}
				if (atomCount > maxRingSize)
					maxRingSize = atomCount;
			}
	
			// Ring heteroatoms add 4 for N, 3 for O, 2 for S and 1 for any other atom that is
			// neither carbon nor halogen.
			int hetero = 0;
			for (Iterator iA = m.atomIterator(); iA.hasNext();) {
				Atom a1 = (Atom) iA.next();
				if (a1.isInRing()) {
					if (a1.isNitrogen()) {
						hetero += 4;
						continue;
					} else if (a1.isOxygen()) {
						hetero += 3;
						continue;
					} else if (a1.isSulphur()) {
						hetero+=2;
						continue;
					} else if (a1.isHalogene()) {
						continue;
					} else if (a1.isCarbon()) {
						continue;
					} else {
						hetero += 1;
						continue;
					}
				}
			}
			// Each aromatic bond subtracts 1 and each non-ring bond 2. Example: pyridine scores
			// 0·15 + 4·10 − 6 = 34 and benzene 0 + 0 − 6 = −6.
			int arom_ring_ratio=0;
			for (Iterator i9=m.bondIterator();i9.hasNext();)
			{
				Bond b1=(Bond)i9.next();
				
				if (b1.isAromatic())
					arom_ring_ratio--;
				
				if (b1.isInRing()==false)
					arom_ring_ratio-=2;
			}
			
			double score = maxRingSize * 15 + hetero *10+arom_ring_ratio;
			
			// The first candidate seeds the best. Later ones win with a higher score, or on an
			// equal score with a SMILES that sorts later.
			if (first) {
				bestM = m;
				max = score;
				first = false;
			} else if (score > max) {
				bestM = m;
				max = score;
			}else if (score==max && m.getSmiles().compareTo(bestM.getSmiles())>0) 
					bestM=m;
		}
		smiles = bestM.getSmiles();
	
		return smiles;
	}
    
   /**
	 * SMILES of the longest path of an acyclic molecule; ties prefer more
	 * heteroatoms, more multiple bonds and the smaller SMILES.
	 */
	private String longestPathSmiles(boolean keepRatoms) {

		int bestLen = 0;
		int bestNor = 0;
		int bestNum = 0;
		Set bestSet = null;
		String bestSmiles = null;
		
		List atoms = molecule.getAtoms();
		for (int i = 0; i < atoms.size(); i++) {

			Atom at1 = (Atom) atoms.get(i);
			// Halogens never end a path. With keepRatoms only R atoms start paths, and the other
			// end may be any atom before or after them.
			if (at1.isHalogene())
				continue;
			if (keepRatoms && at1.isRatom()==false)
				continue;

			// paths from an R atom may end at any other atom
			for (int j = keepRatoms ? 0 : i + 1; j < atoms.size(); j++) {
				Atom at2 = (Atom) atoms.get(j);
				
				if (at2.isHalogene() || at2 == at1)
					continue;
				int len = molecule.topoDistance(at1, at2);
				if (at2.isRatom())// paths ending at an R atom are preferred
					len = 9999;
				// Shorter paths are skipped, and a longer one discards the current best so the tie
				// rules below start over.
				if (len < bestLen)
					continue;
				if (len > bestLen)
					bestSet = null;
				bestLen = len;
				List l = new ArrayList();
				Atom at = at2;
				l.add(at);
				// The path is rebuilt backwards from at2 by stepping to a neighbour whose variable
				// is one lower each time. Nothing in this method sets variable, so this reads the
				// values left by the preceding topoDistance call.
				for (int i2 = len; i2 > 0; i2--) {

					for (Iterator iA = at.atomIterator(); iA.hasNext();) {
						Atom at3 = (Atom) iA.next();
						if (at3.variable == i2) {
							at = at3;
							l.add(at);
							break;
						}
					}
				}
				if (bestSet == null) {
					bestSet = new HashSet(l);
					bestSmiles = smilesOfSet(bestSet);
					bestNum = 0;
					bestNor = 0;
					Atom prev = null;
					// nor counts atoms on the path that are neither carbon nor halogen, and num
					// counts its non-single bonds. They break ties between equally long paths,
					// followed by the SMILES that sorts first.
					for (int k = 0; k < l.size(); k++) {
						Atom a1 = (Atom) l.get(k);
						if (a1.isCarbon()==false && a1.isHalogene()==false)
							bestNor++;
						if (prev!=null && a1.getBond(prev).order()!=Bond.SINGLE)
							bestNum++;
						prev=a1;
					}
					continue;
				}

				int num = 0;
				int nor = 0;
				Atom prev = null;

				for (int k = 0; k < l.size(); k++) {
					Atom a1 = (Atom) l.get(k);
					if (a1.isCarbon()==false && a1.isHalogene()==false)
						nor++;
					if (prev!=null && a1.getBond(prev).order()!=Bond.SINGLE)
						num++;
					prev=a1;
				}
				if (nor > bestNor) {
					bestSet = new HashSet(l);
					bestSmiles = smilesOfSet(bestSet);
					bestNor = nor;
					bestNum=num;
					
				} else if (nor == bestNor && num>bestNum) {
					bestSet = new HashSet(l);
					bestSmiles = smilesOfSet(bestSet);
					bestNor = nor;
					bestNum=num;
					
				} else if (nor == bestNor && num==bestNum) {
					String smiles = smilesOfSet(new HashSet(l));
					if (smiles.compareTo(bestSmiles) < 0) {
						bestSet = new HashSet(l);
						bestSmiles = smiles;
					}
				}

			}

		}
		// If no pair was ever compared, as in a one-atom molecule or one of only halogens, the
		// SMILES of the whole molecule is returned.
		if (bestSet == null)
			bestSmiles = smilesOfSet(new HashSet(molecule.getAtoms()));

		return bestSmiles;
	}

	/**
	 * SMILES of the atom set together with its double bonded neighbours.
	 */
	private String smilesOfSet(Set set) {
		// Flags the set plus any double-bonded neighbours, so a C=O on the path keeps its oxygen.
		molecule.cleanAtomFlags();
		for (Iterator i = set.iterator(); i.hasNext();) {
			Atom a1 = (Atom) i.next();
			a1.flag = true;
			for (Iterator i2 = a1.atomIterator(); i2.hasNext();) {
				Atom a2 = (Atom) i2.next();
				Bond b = a1.getBond(a2);
				if (b.isDouble())
					a2.flag = true;
			}
		}

		String smiles;
		Connectivity substituent = molecule.subconnectivity(null, false);
		// On the extracted atoms, S with more than 2 connections and N or P with more than 3 get
		// zero implicit hydrogens before the SMILES is written.
		for (Iterator i = substituent.atomIterator(); i.hasNext();) {
			Atom atomN = (Atom) i.next();
			if (atomN.isSulphur() && atomN.getTotalConnectionCount() > 2)
				atomN.setImplicitHydrogenCount(0);
			if (atomN.isNitrogen() && atomN.getTotalConnectionCount() > 3)
				atomN.setImplicitHydrogenCount(0);
			if (atomN.isPhosphorus() && atomN.getTotalConnectionCount() > 3)
				atomN.setImplicitHydrogenCount(0);
		}
		smiles = substituent.getSmiles();

		return smiles;
	}

   //===========================================================================

    public String getMain()
   {
      if (molecule == null)
         throw new RuntimeException("No molecule to fragmentize");

      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : Integer.MAX_VALUE;
      // get all rings systems (no linkers) keep only the largest
      String smiles=null;
      // Picks the ring system with the most atoms. A unique winner is returned as getRingSystems
      // wrote it, while ties go to pickBestMolecule; null is returned when there is no ring system
      // or none parses.
      Set largestSet = getRingSystems();
    
      new Fragmentizer();
      int max=0;
      Set largest=new HashSet();
      for (Iterator i = largestSet.iterator(); i.hasNext(); ) 
      {
         String ringSmiles = (String)i.next();
       
         Molecule m=new Molecule(ringSmiles);
        if (m.isOK()==false)
         	continue;
         
          int smcount=m.atomCount();
         
          if ( smcount>max)
         {
        	 max=smcount;
        	 largest=new HashSet();
        	 largest.add(m);
        	 smiles=ringSmiles;
        	 continue;
         }
         else if (smcount==max)
        	largest.add(m);
      }
      

      if (largest.size()>1)
      {
     	  smiles=pickBestMolecule(largest);
     	  return smiles;
       }
      
     return smiles;
   }

   //===========================================================================

   public Set getSubrings()
   {
      
       startTime = System.currentTimeMillis();
       minAtomCount = (minimumSize != 0) ? minimumSize : 1;
       maxAtomCount = (maximumSize != 0) ? maximumSize : 15;
       // countSmiles is switched on, and stays on, because getSimpleRings only fills fragments
       // while counting.
       countSmiles = true;

       smilesSet = getSimpleRings();
    
       List newFrags = new ArrayList(getFragments());
     
       try {
          final Set tempSet = new HashSet();

          // Each round unites every pair of fragments that share at least one atom and keeps
          // unions not already present from earlier rounds or this one. Rounds repeat until
          // nothing is new or 10 seconds pass. Naphthalene: the two six-rings share two atoms and
          // give the ten-atom bicycle in round one, and round two finds nothing new.
          while (true) {
             tempSet.clear();
             for (int i = 0; i < newFrags.size() - 1; ++i) {
                final Fragment fragment1 = (Fragment)newFrags.get(i);
                next_item:
                for (int j = i + 1; j < newFrags.size(); ++j) {
                   final Fragment fragment2 = (Fragment)newFrags.get(j);
                   final List sectionList = new ArrayList(fragment1.getAtoms());
                   sectionList.retainAll(fragment2.getAtoms());
                   if (sectionList.size() <= 0) continue;

                   // do not accept if we had that one already
                   final Set uniqueAtoms = new HashSet();
                   uniqueAtoms.addAll(fragment1.getAtoms());
                   uniqueAtoms.addAll(fragment2.getAtoms());

                   final Set uniqueBonds = new HashSet();
                   uniqueBonds.addAll(fragment1.getBonds());
                   uniqueBonds.addAll(fragment2.getBonds());

                   for (Iterator k = newFrags.iterator(); k.hasNext(); ) {
                      final Fragment fragment3 = (Fragment)k.next();
                      if (fragment3.sameContents(uniqueAtoms, uniqueBonds))
                         continue next_item;
                   }
                   for (Iterator k = tempSet.iterator(); k.hasNext(); ) {
                      final Fragment fragment3 = (Fragment)k.next();
                      if (fragment3.sameContents(uniqueAtoms, uniqueBonds))
                         continue next_item;
                   }
                   final Fragment newFragment = new Fragment(uniqueAtoms, uniqueBonds, fragment1.getConnectivity());
                   smilesSet.add(newFragment.getSmiles());
                   tempSet.add(newFragment);
             }
          }
             if (tempSet.size() == 0) break;
             newFrags.addAll(tempSet);
             if (System.currentTimeMillis() - startTime > 10000) {
                System.err.println(molecule.getSmiles() + "\ttime exception subr");
                break;
             }
          }
       } catch (Exception e2) {
          System.err.println(molecule.getSmiles() + "\teq exception subr");
       }

       // fragments ends up holding the simple rings and every union found.
       fragments = new HashSet(newFrags);
       return smilesSet;
   
   }
   
   public Set getLinearFragments() {

      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      // The default maximum is 8 atoms per path.
      maxAtomCount = (maximumSize != 0) ? maximumSize : 8;
      
      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();
      
      // hose map
      if (this.linearFragments) {
         hoseMap = new HashMap();
         molecule.setCentralHydrogensFixed(true);
      }
      
      final List atomList=new ArrayList();
      final List bondList=new ArrayList();

      // linearFingerprint is on only for this call and reset at the end, so buildFragmentSmiles
      // reached from getBranches is not held to the linear-path rule.
      if(fingerprintMode) linearFingerprint = true;

      // Paths grow symmetrically. Each atom is a one-atom path and, for each unordered pair of its
      // bonds (used keeps each pair once), the centre of a three-atom path; each bond is the
      // centre of a two-atom path. buildLinear2 then adds one atom at each end at a time, so every
      // path is centred on an atom or a bond.
      for (Iterator j=molecule.atomIterator();j.hasNext();) {
    	  Atom atom=(Atom)j.next();
    	  atomList.clear();
    	  bondList.clear();
          atomList.add(atom);

          if(this.linearFragments) {
             buildLinearPath(atom, null, atomList, bondList);
          } else
             buildFragmentSmiles(atomList, bondList);

          final Set used = new HashSet();
          for (Iterator jv=atom.bondIterator();jv.hasNext();) {
        	  Bond b1=(Bond)jv.next();
              used.add(b1);
              Atom a1=b1.getOtherAtom(atom); 
              for (Iterator jv2=atom.bondIterator();jv2.hasNext();) {
            	  Bond b2=(Bond)jv2.next();
            	  if (used.contains(b2))
            		  continue;
            	  Atom a2=b2.getOtherAtom(atom);
                  atomList.clear(); bondList.clear();
                  atomList.add(atom);
                  atomList.add(a1);
                  atomList.add(a2);
                  bondList.add(b1);
                  bondList.add(b2);

                  if(this.linearFragments) {
                     buildLinearPath(a1, a2, atomList, bondList);
                  } else
                     buildFragmentSmiles(atomList, bondList);
                  buildLinear2(a1, a2, atomList, bondList);
      }
    }
      }
    for (Iterator j=molecule.bondIterator();j.hasNext();) {
  	  Bond b1=(Bond)j.next();
  	  atomList.clear();
	  bondList.clear();
	  atomList.add(b1.atom1);
	  atomList.add(b1.atom2);
      bondList.add(b1);

      if(this.linearFragments) {
         buildLinearPath(b1.atom1, b1.atom2, atomList, bondList);
      } else
         buildFragmentSmiles(atomList, bondList);
   
      buildLinear2(b1.atom1, b1.atom2 ,atomList, bondList);
    }

      linearFingerprint = false;

      return smilesSet;
   }
   
   
   private void buildLinear2(Atom a1, Atom a2, List atomList, List bondList){
	   // Tries every pair of new end atoms, a3 next to a1 and a4 next to a2, that are off the path
	   // and distinct. It builds that path, recurses while the path is shorter than maxAtomCount,
	   // then removes the two atoms and bonds again. With maxAtomCount 8, a 7-atom path recurses
	   // to 9 atoms, which buildFragmentSmiles rejects, and no deeper call follows.
	   for (Iterator k=a1.bondIterator();k.hasNext();) {
     	  Bond b3=(Bond) k.next();
     	  Atom a3=b3.getOtherAtom(a1);
     	  if (atomList.contains(a3))
     		  continue;
    	   for (Iterator l=a2.bondIterator();l.hasNext();) {
    		   Bond b4=(Bond) l.next();
    		   Atom a4=b4.getOtherAtom(a2); 
    		   if (atomList.contains(a4))
         		  continue;
    		   if (a3==a4)
    			   continue;
    		   
    		   atomList.add(a3); atomList.add(a4);
    		   bondList.add(b3); bondList.add(b4);
    		   if(this.linearFragments) {
    		          buildLinearPath(a3, a4, atomList, bondList);
    	     } else{
    	    	 buildFragmentSmiles(atomList, bondList);
    	     }
    		   if (atomList.size()<this.maxAtomCount)
    		          buildLinear2(a3, a4 ,atomList, bondList);
    		    	 
    		   atomList.remove(a3); atomList.remove(a4);
    		   bondList.remove(b3); bondList.remove(b4);
    	   }
       }
   }
   
   
   private void buildLinearPath(Atom atom1, Atom atom2, 
                                List atomList, List bondList) {

      String smi1, smi2;

      // Builds the same path twice, centred first on atom1 and then on atom2, and records each
      // SMILES under its centre atom, so hoseMap must already exist. A null result, from a size
      // outside the limits or a lone carbon in fingerprint mode, records nothing.
      molecule.setCentralHose(atom1);
      smi1 = buildFragmentSmiles(atomList, bondList);
      if (smi1 != null) addHoseEntry(atom1, smi1);
      
      if (atom2!=null) {
         molecule.setCentralHose(atom2);
         smi2 = buildFragmentSmiles(atomList, bondList);
         if (smi2 != null) addHoseEntry(atom2, smi2);
         
      }
     
      molecule.setCentralHose(null);
   }

   //===========================================================================

   public Set getJSFragments() {

     // Fixed limits of 1 to 6 atoms per path, whatever the size setters say; smilesMap and
     // fragments are not touched.
     minAtomCount = 1;
     maxAtomCount = 6;
     smilesSet = new HashSet();
     // Every simple path starting at each atom is enumerated, so a multi-atom path is met once
     // from each end, and the direction choice in enumerateChains gives both the same strings.
     final Iterator i = molecule.atomIterator();
     while (i.hasNext()){
         final Atom atom = (Atom)i.next();
         final ArrayList atomList = new ArrayList();
         atomList.add(atom);
         enumerateChains(atomList);
     }
     
     // Hash
     final Set sSet=new HashSet();
     // Each string is replaced by its two-character hash, so the returned set holds codes rather
     // than SMILES and different strings can share a code.
     for (String smiles : (Set<String>) smilesSet){
    
    	 sSet.add(hashSmiles(smiles));
     }
     smilesSet= sSet;
     
     return smilesSet;
    }
   
   private void enumerateChains(final ArrayList atomList) {
	   
	   // smiA and smiR read the path forward, while smiKA and smiKR read it backward by
	   // prepending. The A strings use element symbols, lower case for aromatic atoms, with bond
	   // symbols between atoms; the R strings map each atom to C, L for halogen or X, with no
	   // bonds.
	   String smiA = "";
	   String smiR = "";
	   String smiKA = "";
	   String smiKR = "";

	   for(int i = 0; i < atomList.size(); i++) {
		  final Atom a1 = (Atom)atomList.get(i);
		  Atom atom1=a1,atom2=a1; 
	      String c = a1.getSymbol();
	      if (atom2.isAromatic())
	            c= c.toLowerCase();
	      
	      String cKA=c, cKR;
	      String cA = c, cR;
	      
	      cR = atom1.isCarbon() ? "C" : atom1.isHalogene() ? "L" : "X";
	      cKR = cR;
	      
	      // append to arrays
          smiA += cA;  smiR += cR;
          
          // append bond without parenthesis to the right
          if(i < atomList.size() - 1){
          	final Atom atom3 = (Atom)atomList.get(i + 1);
             final Bond bond = molecule.getBond(atom1, atom3);
             smiA += bondSymbol(bond);
          }
          
          // append bond without parenthesis to the left
          if(i > 0) {
          	final Atom atom3 = (Atom)atomList.get(i - 1);
             final Bond bond = molecule.getBond(atom1, atom3);
             smiKA = bondSymbol(bond) +  smiKA;
          }

          // only atoms go to the left
          smiKA = cKA + smiKA;
          smiKR = cKR + smiKR;
      }
    
      // take the less one
      if(smiKA.compareTo(smiA) < 0) smiA = smiKA;
      if(smiKR.compareTo(smiR) < 0) smiR = smiKR;
            
      smilesSet.add(smiA);
      smilesSet.add(smiR);
	   
      // Extension stops at maxAtomCount atoms. Otherwise each neighbour of the last atom that is
      // not yet on the path extends it and is removed again after the recursive call.
      if(atomList.size() == maxAtomCount) { 
      	return;
      }
      
      // extend
      final int i0 = atomList.size() - 1;
      final Atom atom1 = (Atom)atomList.get(i0);
      final Iterator i2 = atom1.atomIterator();
      while(i2.hasNext()){
         final Atom atom2 = (Atom)i2.next();

         if(atomList.contains(atom2) == false){
            atomList.add(atom2);
            enumerateChains(atomList);
            atomList.remove(atomList.size() - 1);
         }
      }
}

 private static String bondSymbol(final Bond bond) {
    if (bond.isAromatic()) return ":";
    if (bond.isTriple()) return "#";
    if (bond.isDouble()) return "=";
    return "-";
 }

private static String hashSmiles(String smi) {
    // (hash << 5) - hash is 31 times hash, so the loop computes the same value as String.hashCode,
    // wrapping on int overflow.
    int hash = 0;
    for(int i = 0; i < smi.length(); i++){
         final int c = (int)smi.charAt(i);
         hash = ((hash << 5) - hash) + c;
         hash = hash & hash;
    }
    // The remainder keeps the sign of hash, and Math.abs brings it into 0 to 2047. That gives hi
    // from 0 to 31 and lo from 0 to 63 as indices into the character table; for example 100 gives
    // hi 1 and lo 36, the characters B and k.
    int hash2 =Math.abs(hash % 2048);
	final String array = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+?=";
	final char[] hasharray = array.toCharArray();
	Integer hi = hash2 / 64;
	Integer lo = hash2 % 64;
	return "" + hasharray[hi] + hasharray[lo];
 }
   
   //===========================================================================
   public Set getRingFragments() {

      minAtomCount = (minimumSize != 0) ? minimumSize : 1;
      maxAtomCount = (maximumSize != 0) ? maximumSize : Integer.MAX_VALUE;
      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();
      
      final Set atomList=new HashSet();
      final Set bondList=new HashSet();
      
      for (Iterator j=molecule.bondIterator();j.hasNext();) 
      {
    	  
    	  Bond b1=(Bond)j.next();
    	  if (b1.isInRing()==false)
    		  continue;
    	  atomList.clear();
    	  bondList.clear();
          atomList.add(b1.atom1);
          atomList.add(b1.atom2);
          
          bondList.add(b1);
          // The fragment is a ring bond plus every bond at either end that is in a ring or not
          // single, so neighbouring ring bonds and exocyclic multiple bonds come along. For a
          // benzene bond that is its two atoms and their two other ring neighbours: four atoms and
          // three bonds.
          for (Iterator i=b1.atom1.bondIterator();i.hasNext();) 
          {
        	  Bond b2=(Bond)i.next();
        	  if (b2.isInRing()==false && b2.isSingle())
        		  continue;
        	  bondList.add(b2);
        	  atomList.add(b2.getOtherAtom(b1.atom1));
        	  
          }
          for (Iterator i=b1.atom2.bondIterator();i.hasNext();) 
          {
        	  Bond b2=(Bond)i.next();
        	  if (b2.isInRing()==false && b2.isSingle())
        		  continue;
        	  bondList.add(b2);
        	  atomList.add(b2.getOtherAtom(b1.atom2));
        	  
          }
          
          if (atomList.size()<minAtomCount ||  atomList.size()>maxAtomCount)
        	  continue;
          	  
          this.buildFragmentSmiles(new ArrayList(atomList), new ArrayList(bondList));
          
       }
    return this.smilesSet;
    
   }
   

   private String buildFragmentSmiles(final List list, final List bondList) {

      // Returns null without storing anything when the atom count is outside the current limits.
      // Otherwise the SMILES is stored, counted, optionally mapped to the flagged atoms, and
      // returned.
      if (list.size() >= minAtomCount && list.size() <= maxAtomCount) {
         final Connectivity substituent = molecule.subconnectivity(list, bondList, null, true);
         String smiles = substituent.getSmiles();
         smilesSet.add(smiles);
         if (countSmiles) countSmiles(smiles);
         if (fragmentAtomMapping) addFragmentAtomMap(smiles, molecule);
         // In fingerprint mode a query-mode SMILES of the same atoms and bonds is also stored,
         // counted and returned, after two checks. A lone carbon returns null with only the plain
         // SMILES kept. A larger list must have exactly two atoms with one listed bond, or a
         // RuntimeException is thrown: a three-atom path has two such ends and passes, while a
         // centre with three listed neighbours has three and fails.
         if(linearFingerprint) {
            molecule.setQueryMode(true);
            final Connectivity queryCon = molecule.subconnectivity(list, bondList, null, true);
            molecule.setQueryMode(false);

            // we need to have a terminal group as not to confuse e.g.
            // the "C-C-C-C" center atom environment with the
            // "C=C" environment of another central atom.
            if (list.size() == 1) {
               final Atom atom = (Atom)list.get(0);
               if (atom.isCarbon()) return null;
            } else if (list.size() > 1) {
               int cntt = 0;
               for (Iterator i = list.iterator(); i.hasNext(); ) {
                  final Atom atom = (Atom)i.next();
                  int cnt = 0;
                  for (Iterator j = atom.bondIterator(); j.hasNext(); ) {
                     if (bondList.indexOf((Bond)j.next()) >= 0) ++cnt;
                  }
                  if (cnt == 1) ++cntt;
               }
               if (cntt != 2) throw new RuntimeException(smiles+" FP Error1632");
            }

          smiles = queryCon.getSmiles();
           smilesSet.add(smiles);
           if (countSmiles) countSmiles(smiles);
         }
         return smiles;
      }
      return null;
   }
  
   

   //===========================================================================
   
   public Set getBranches()
   {
      // Fixed limits of 1 and 5, so a branch fragment is the centre plus at most four neighbours.
      minAtomCount = 1;
      maxAtomCount = 5;

      smilesSet = new HashSet();
      fragments = new HashSet();
      smilesMap = new HashMap();

      final List atomList = new ArrayList();
      final List bondList = new ArrayList();

      for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
         final Atom atom = (Atom)i.next();

         molecule.setCentralHose(atom);

         // For each atom, every non-empty subset of its bonds becomes a star fragment of the
         // centre and those neighbours, built while the molecule is centred on that atom.
         final Bond bonds[] = new Bond[atom.bondCount()];
         int cnt = 0;
         for (Iterator j = atom.bondIterator(); j.hasNext(); )
            bonds[cnt++] = (Bond)j.next();
         atomList.clear();
         bondList.clear();

         atomList.add(atom);
         extendBranches(atom, 0, bonds, atomList, bondList);
         molecule.setCentralHose(null);
      }

      return smilesSet;
   }

   //===========================================================================

   public Set getFingerprintFragments() {
      if (molecule == null)
        throw new RuntimeException("No molecule to fragmentize");

      Set lin_fps=new HashSet();
      Map<Object,Integer> lin_freqs=new HashMap();
      
      // Fingerprint mode and a maximum of 6 are written into the fields and stay set after this
      // call.
      setFingerprintMode(true);
      setMaximumSize(6);
    	  
       // first get the linear fragments
       lin_fps.addAll(getLinearFragments());
       if (countSmiles) 
    	   	lin_freqs.putAll(smilesMap);
              
      // Every linear fragment's frequency is then set to 1, so linear fragments only mark
      // presence. The branch counts copied next keep their counts and overwrite any equal keys.
      for (Object lin_fp: lin_fps)
      {
    	  lin_freqs.put(lin_fp, 1);
      }
       
      // now branches
      lin_fps.addAll(getBranches());
      if (countSmiles) 
    	   	lin_freqs.putAll(smilesMap);
      // Atom classes [#6], [#9] for any halogen, and [X] for any other atom are counted in a fresh
      // map whether or not countSmiles is set, but merged only when it is. The merged map becomes
      // smilesMap.
      smilesMap=new HashMap();
      Iterator i=molecule.atomIterator();
      while (i.hasNext())
  	  {
  		  Atom atom=(Atom) i.next();
  		 if(atom.isCarbon())
  		 {
  			 String smiles="[#6]";
  			 lin_fps.add(smiles);
  			 countSmiles(smiles);
  		 } else 		
		  if(atom.isHalogene()) {
  			  String smiles="[#9]";
    		  lin_fps.add(smiles);
    		  countSmiles(smiles);
  		  } else 
  		  {
  			  String smiles="[X]";
   		        lin_fps.add(smiles);
   		        countSmiles(smiles);
  		  }
  	  }
      if (countSmiles)
    	  lin_freqs.putAll(smilesMap);
      smilesMap=lin_freqs;
    
      return lin_fps;
      
   }
   
   private static double tanimotoSimilarity(Map bfp1, Map bfp2) {
	
	// Treats the maps as count vectors: sp is the dot product over keys present in both, divided
	// at the end by the product of the two Euclidean lengths. Example: {a:1, b:1} and {a:1} give 1
	// / (√2 · 1) ≈ 0.707. An empty map has length 0, and the division then gives NaN.
	Set allKeys=new HashSet();
	allKeys.addAll(bfp1.keySet());
	allKeys.addAll(bfp2.keySet());
	double sp=0;
	for (Object key:allKeys)
	{
		Object value1=bfp1.get(key);
		Object value2=bfp2.get(key);
		if (value1==null || value2==null)
			continue;
		double value=toDouble(value1);
		double value3=toDouble(value2);
		sp+=value*value3;	
		
	}
	double sum=0;
	for (Object key:bfp1.keySet())
	{
		Object value=bfp1.get(key);
		double value2=toDouble(value);
		sum+=value2*value2;
	}
	sum=Math.sqrt(sum);
	double sum2=0;
	
	for (Object key:bfp2.keySet())
	{
		Object value=bfp2.get(key);
		double value2=toDouble(value);
		sum2+=value2*value2;
	}
	sum2=Math.sqrt(sum2);
	
	return sp/(sum*sum2);
}
   
   private static double toDouble(Object value)
   {
	   // Values must be Integer or Double; anything else is printed to standard error and rejected
	   // with a RuntimeException.
	   if (value instanceof Integer)
		   return ((Integer)value).intValue();
	   if (value instanceof Double)
		   return ((Double)value).doubleValue();
	   System.err.println(value); 
	   throw new RuntimeException("Bad element"); 
	
   }
   

   //===========================================================================

   private void extendBranches(final Atom atom0,
                               final int firstBond,
                               final Bond bonds[],
                               final List atomList,
                               final List bondList)
   {
      // Emits each non-empty subset of bonds[firstBond..] once, together with what the caller
      // already added. It adds bond i, recurses on the later bonds to emit all supersets first,
      // then emits the current list and removes bond i. For bonds a, b, c the order is abc, ab,
      // ac, a, bc, b, c.
      for (int i = firstBond; i < bonds.length; ++i) {
         final Bond bond = bonds[i];
         final Atom atom = bond.getOtherAtom(atom0);
         atomList.add(atom);
         bondList.add(bond);

         if (i < bonds.length - 1)
            extendBranches(atom0, i + 1, bonds, atomList, bondList);
         buildFragmentSmiles(atomList, bondList);
         atomList.remove(atom);
         bondList.remove(bond);
      }
   }

   //===========================================================================

   private void countSmiles(final String smiles) {
      // A new key starts at 1, otherwise the old count plus one is stored. A null string, which
      // collectRingPaths produces with skipSmiles, is counted like any other key because HashMap
      // accepts null.
      Object obj;
      if ((obj = smilesMap.get(smiles)) == null) {
         smilesMap.put(smiles, 1);
      } else {
         final int cnt = ((Integer)obj).intValue() + 1;
         smilesMap.put(smiles, cnt);
      }
   }

   //===========================================================================

   private void addHoseEntry(final Atom atom, final String smiles) {

      // Appends to the atom's list, creating it on first use; hoseMap must already exist, which
      // holds in the modes that reach this method.
      Object obj;
      List list;
      if ((obj = hoseMap.get(atom)) == null)
         list = new ArrayList();
      else
         list = (ArrayList)obj;
      list.add(smiles);
      hoseMap.put(atom, list);
   }
    
   //===========================================================================

   private void addFragmentAtomMap(final String smiles, final Connectivity molecule) {
      // The atom set is whatever is flagged in the given connectivity at this moment. Each SMILES
      // maps to a set of such atom sets, so the same atoms seen twice are kept once.
      final Set atomSet = new HashSet();

      for (final Iterator m = molecule.atomIterator(); m.hasNext(); ) {
         final Atom atom = (Atom)m.next();
         if(atom.flag) atomSet.add(atom);
      }

      Set s;
      if (fragmentAtomMap.containsKey(smiles))
         s = (Set)fragmentAtomMap.get(smiles);
      else
         s = new HashSet();
      s.add(atomSet);
      fragmentAtomMap.put(smiles, s);
   }

//===========================================================================

public Set getFunctionalGroups()
 {
    minAtomCount = (minimumSize != 0) ? minimumSize : 1;
    maxAtomCount = (maximumSize != 0) ? maximumSize : 8;

    smilesSet = new HashSet();
    fragments = new HashSet();
    smilesMap = new HashMap();

    new Connectivity(molecule);
    
    return smilesSet;
 }

 //===========================================================================

 public Set getChunks() {

    minAtomCount = (minimumSize != 0) ? minimumSize : 1;
    maxAtomCount = (maximumSize != 0) ? maximumSize : 15;

    smilesMap = new HashMap();
    smilesSet = new HashSet();
    final Set finalSet = new HashSet();

    final List atomList = new ArrayList();
    final List bondList = new ArrayList();

    // start level 1
    final List levels = new ArrayList();
    // Level k holds every connected set of k atoms, built by adding one neighbour to each set of
    // level k-1. The HashSet of HashSets keeps a set reached in different orders only once; in
    // propane C1–C2–C3, level 2 is {1,2} and {2,3}, and level 3 is {1,2,3}, reached from both.
    final Set level1 = new HashSet();

    // loop over all atoms
    for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
       final Atom atom1 = (Atom)i.next();
       final Set atset = new HashSet();
       atset.add(atom1);
       level1.add(atset);
    }
    levels.add(level1);

    // now loop over the other levels
    for (int level = 2; level <= maxAtomCount; ++level) {
       final Set levelN = new HashSet();
       Set levelNm1;

       // scan the atom sets of the previous level
       for (Iterator i1 = (levelNm1 = (Set)levels.get(level - 2)).iterator(); i1.hasNext(); ) {
          final Set atomSet = (Set)i1.next();

          //  scan the atoms of the previous atom set.
          for (Iterator i2 = atomSet.iterator(); i2.hasNext(); ) {
             final Atom atom = (Atom)i2.next();

             // scan their neighbors
             for (Iterator i3 = atom.atomIterator(); i3.hasNext(); ) {
                final Atom atom2 = (Atom)i3.next();

                // add them as a new set in the array to the next level
                if (!atomSet.contains(atom2)) {
                   final Set nset = new HashSet(atomSet);
                   nset.add(atom2);
                   levelN.add(nset);
                }
             }
          }
       }
       levels.add(levelN);

       // Each chunk is taken with all bonds between its atoms, so rings inside it stay closed;
       // level-1 single atoms are never built. The number of sets grows quickly with maxAtomCount,
       // and this method has no time limit.
       for (Iterator i = levelN.iterator(); i.hasNext(); ) {
          final Set atomSet = (Set)i.next();

          molecule.cleanAtomFlags();
          atomList.clear();
          bondList.clear();
          for (Iterator i2 = atomSet.iterator(); i2.hasNext(); ) {
             final Atom atom = (Atom)i2.next();
             atom.setFlag(true);
          }

          for (Iterator i2 = molecule.atomIterator(); i2.hasNext(); ) {
             final Atom atom = (Atom)i2.next();
             if (atom.hasFlag()) atomList.add(atom);
          }
          for (Iterator i2 = molecule.bondIterator(); i2.hasNext(); ) {
             final Bond bond = (Bond)i2.next();
             if (bond.atom1().hasFlag() && bond.atom2().hasFlag())
                bondList.add(bond);
          }
          buildFragmentSmiles(atomList, bondList);
       }
    }
    return smilesSet;
 }
 //===========================================================================
 // chunks that do not cut simple rings apart
 public Set getFBSChunks() {

    minAtomCount = (minimumSize != 0) ? minimumSize : 1;
    maxAtomCount = (maximumSize != 0) ? maximumSize : 15;
    
    // countSmiles must be on while getSimpleRings runs so the rings land in fragments. It is
    // switched off afterwards, so chunks are not counted, later calls on this instance do not
    // count either, and smilesMap keeps the ring counts.
    countSmiles=false;
	
    countSmiles=true;
    	this.getSimpleRings();
    	Set rings=this.getFragments();
    countSmiles=false;
    smilesSet = new HashSet();
    final Set finalSet = new HashSet();

    final List atomList = new ArrayList();
    final List bondList = new ArrayList();

    // start level 1
    final List levels = new ArrayList();
    final Set level1 = new HashSet();

    // loop over all atoms
    for (Iterator i = molecule.atomIterator(); i.hasNext(); ) {
       final Atom atom1 = (Atom)i.next();
       final Set atset = new HashSet();
       atset.add(atom1);
       level1.add(atset);
    }
    levels.add(level1);

    // now loop over the other levels
    for (int level = 2; level <= maxAtomCount; ++level) {
       final Set levelN = new HashSet();
       Set levelNm1;

       // scan the atom sets of the previous level
       for (Iterator i1 = (levelNm1 = (Set)levels.get(level - 2)).iterator(); i1.hasNext(); ) {
          final Set atomSet = (Set)i1.next();

          //  scan the atoms of the previous atom set.
          for (Iterator i2 = atomSet.iterator(); i2.hasNext(); ) {
             final Atom atom = (Atom)i2.next();

             // scan their neighbors
             for (Iterator i3 = atom.atomIterator(); i3.hasNext(); ) {
                final Atom atom2 = (Atom)i3.next();

                // add them as a new set in the array to the next level
                if (!atomSet.contains(atom2)) {
               final Set nset = new HashSet(atomSet);
                   nset.add(atom2);
                   levelN.add(nset);
                }
             }
          }
       }
       levels.add(levelN);

       for (Iterator i = levelN.iterator(); i.hasNext(); ) {
          final Set atomSet = (Set)i.next();

          molecule.cleanAtomFlags();
          atomList.clear();
          bondList.clear();
          for (Iterator i2 = atomSet.iterator(); i2.hasNext(); ) {
             final Atom atom = (Atom)i2.next();
             atom.setFlag(true);
          }

          for (Iterator i2 = molecule.atomIterator(); i2.hasNext(); ) {
             final Atom atom = (Atom)i2.next();
             if (atom.hasFlag()) atomList.add(atom);
          }
          for (Iterator i2 = molecule.bondIterator(); i2.hasNext(); ) {
             final Bond bond = (Bond)i2.next();
             if (bond.atom1().hasFlag() && bond.atom2().hasFlag())
                bondList.add(bond);
          }
          // Chunks grow exactly as in getChunks, but only those accepted by fragmentsCovered are
          // built.
          if (this.fragmentsCovered(atomList, rings))
        	  	this.buildFragmentSmiles(atomList, bondList);
       }
    }
    return smilesSet;
 }
 
 /**
  * Checks the atom combination against the ring fragments.
  * 
  * @param atComb
  * @param ringFrags
  * @return false if the atoms shared with a partly overlapped ring are
  *         not all covered by completely contained rings
  */
 private static boolean fragmentsCovered(List atComb,Set ringFrags) {
	 // Rings sharing fewer than two atoms with the chunk are ignored; a ring fully inside goes to
	 // ringList, and a partly overlapped ring contributes its shared atoms. Each shared atom of a
	 // partly overlapped ring must lie in some fully contained ring. Naphthalene: a chunk that is
	 // one whole six-ring shares the two fusion atoms with the other ring, both inside the
	 // contained ring, so it passes; three atoms of one ring alone fail.
	 List <ArrayList>  ringList=new ArrayList();
	 List <ArrayList> overlapRings=new ArrayList();
	 for (Iterator i=ringFrags.iterator();i.hasNext();)
	 {
		 Fragment rF=(Fragment) i.next();
		 List ringAtoms=rF.getAtoms();
		 List commonAtoms=new ArrayList();
		 
			 for (Iterator i2=ringAtoms.iterator();i2.hasNext();)
			 {
				 Atom ring = (Atom) i2.next();
				 if (atComb.contains(ring))
				 {
					 commonAtoms.add(ring);
				 }
			 }
		 if (commonAtoms.size()>1 )
		 {
			 if (commonAtoms.size()==ringAtoms.size())
			      ringList.add(new ArrayList(ringAtoms));
			  else
				  overlapRings.add(new ArrayList(commonAtoms));
		 }
	 }
	 for ( Iterator i3=overlapRings.iterator();i3.hasNext();) 
	 { // do the contained rings cover the common atoms
		 int covered=0;
		 List commonAtoms=(ArrayList) i3.next();
		 for (Iterator i4=commonAtoms.iterator();i4.hasNext();) 
		 {
			 Atom cAt=(Atom)i4.next();
			 for (Iterator i5=ringList.iterator();i5.hasNext();) 
			 {
				 List ring=(ArrayList) i5.next();
				 if (ring.contains(cAt)) {
					 covered++;
					 break;
				 }
				 
			 }
		 }
		if (covered < commonAtoms.size()) {
			return false;
		}
	 }
	 return true;
	 
 }
 public static void main(String[] args) {		
		
		// Reads a SMILES from the first argument, prints the ring-system fragments to standard
		// error and exits with status 0.
		String smiles=args[0];
				Molecule mm=new Molecule(smiles,Molecule.SMILES);
				Fragmentizer fragm=new Fragmentizer(mm);
				fragm.getRingSystems();
				ArrayList rings1=new ArrayList(fragm.getFragments());
				System.err.print(rings1);
				System.exit(0);
				
				if (args.length==2) {
					fragm.getFingerprintFragments();
					Map smHash1=fragm.getSmilesMap();
					String smiles2=args[1];
					Molecule mm2=new Molecule(smiles2,Molecule.SMILES);
					fragm=new Fragmentizer(mm2);
					fragm.getFingerprintFragments();
					Map smHash2=fragm.getSmilesMap();
					System.out.println(tanimotoSimilarity(smHash1, smHash2));
					System.exit(-1);
				}
				
				fragm.setMinimumSize(1);
				fragm.setMaximumSize(20);
				fragm.setFingerprintMode(false);
				fragm.doFragmentAtomMap(true);
				Set chunks=fragm.getChunks();
				System.err.println(chunks);
				Map fragmentAtomMap=fragm.getFragmentAtomMap();
				System.err.println(fragmentAtomMap);
	 }
}
