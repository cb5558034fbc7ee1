package dortafen.mdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* This class represents the connectivity of a molecule, or a chemical fragment.
*/

public class Connectivity implements Comparable
{
	List atoms;                    //list of atoms
	List bonds;                    //list of bonds
	Set symmetrySets = null;       //symmetry classes (sets of atoms)
	Control control = null;        //control parameters
	Report report = new Report();  //errors/warnings
	private boolean fragment = false;
	private boolean stereoFlag = false;
	private Atom centralHose = null;
	private boolean centralHydrogensFixed = false;
	private boolean queryMode = false;
	Atom firstAtom = null;

	private String cachedSmiles = null; //cached value of generated Smiles
	private int atomIdCounter = 0;      //counter for new atomIds


    Connectivity()
	{
		atoms = new ArrayList();
		bonds = new ArrayList();
	}


    public Connectivity(Connectivity c)
	{
		this();
        copyFrom(c, new HashMap(), new HashMap());
    }

    Connectivity(Connectivity c, Map aMap, Map bMap)
	{
		this();
        copyFrom(c, aMap, bMap);

		//a fragment is not checked and cleaned
		if (fragment) return;

		ChemCleaner cleaner = new ChemCleaner();
		cleaner.clean(this, null);
	}


    public Connectivity(Fragment f)
	{
        // The lists are copied, but the atoms and bonds inside them are shared with the fragment.
        atoms = new ArrayList(f.getAtoms());
        bonds = new ArrayList(f.getBonds());

		//take over control parameters
		Connectivity parent = f.getConnectivity();
		if (parent != null)
			control = parent.control;
		else
			control = new Control();

		fillConnections(true);
		new Canonizer(this);
    }


	/**
	* Returns <code>true</code> if the molecule or fragment has not errors
	* @return	<code>true</code> if the molecule or fragment has not errors
	*/
	public boolean isOK()
	{
		// A null prefix means no error has been recorded.
		if (report.prefix == null) return true;
		return false;
	}
	

	/**
	* Returns the last error which may occur during creating this
	* molecule or fragment
	* @return	last error
	*/
	public String getError()
	{
		return report.prefix;
	}


    /**
    * Returns the report object. Function is used from inside of MDK
    */
    public Report getReport()
	{
		return report;
	}
	

	/**
	* Returns an iterator over all atoms in the molecule or fragment.
	* @return	iterator over atoms
	*/
	public Iterator atomIterator()
	{
		return atoms.iterator();
	}


	public List getAtoms()
	{
		return atoms;
	}

	
	/**
	* Returns an iterator over all bonds in the molecule or fragment.
	* @return	iterator over bonds
	*/
	public Iterator bondIterator()
	{
		return bonds.iterator();
	}

	public List getBonds()
	{
        return bonds;
    }


	final void copyFrom(Connectivity c, Map aMap, Map bMap)
	{
		control = c.control;

		// All atoms are copied before stereo, because remap needs every old atom already in aMap.
		for (Iterator it = c.atomIterator(); it.hasNext();)
		{
            Atom a = (Atom) it.next();
            Atom newA = new Atom(a);
            atoms.add(newA);
			aMap.put(a, newA);
        }

		
		//process stereocenters
		for (Iterator it = c.atomIterator(); it.hasNext();)
		{
            Atom a = (Atom) it.next();
			if (!a.isStereo()) continue;
			
			AtomStereo stereo = a.getStereo();
			Atom newA = (Atom) aMap.get(a);
			newA.setStereo(stereo.remap(aMap));
        }

		for (Iterator it = c.bondIterator(); it.hasNext();)
		{
            Bond b = (Bond) it.next();
			Bond newB = new Bond((Atom) aMap.get(b.atom1),
                		(Atom) aMap.get(b.atom2), b.order());
			newB.setAromatic(b.isAromatic());
			newB.setInRing(b.isInRing());
            bonds.add(newB);
			bMap.put(b, newB);
        }

		//process stereobonds
		for (Iterator it = c.bondIterator(); it.hasNext();)
		{
            Bond b = (Bond) it.next();
			EZStereo ez = b.getEZStereo();
			if (ez == null) continue;
			
            Bond newB = (Bond) bMap.get(b);
			newB.ezStereo = ez.mapAtoms(aMap);
        }

		fragment = c.fragment;

        //process symmetry classes
        if (c.symmetrySets != null)
		{
            symmetrySets = new HashSet();
            for (Iterator it = c.symmetrySets.iterator(); it.hasNext();)
			{
                Set set = (Set) it.next();
                Set newSet = new HashSet();
                for (Iterator it2 = set.iterator(); it2.hasNext();)
				{
                    Atom a = (Atom) it2.next();
                    newSet.add(aMap.get(a));
                }
                symmetrySets.add(newSet);
            }
        }

		fillConnections(true);
    }


	/**
	* Returns a fragment of the current molecule in the form of Connectivity.
	* The atoms to be included are marked by their flag; bonds between two
	* flagged atoms are included too.
	* @param	aMap levels for generated atoms (may be empty)
	* @param	fragment	<code>true</code> if the fragment is a true fragment or
	* 						<code>false</code> if it is a molecule. For explicitly defined
	*						fragments conversions are not performed
	* @return	the newly constructed connectivity
	*/
	public Connectivity subconnectivity(Map aMap, boolean fragment)
	{
		return subconnectivity(aMap, fragment, null);
	}


	public Connectivity subconnectivity(Map levels, boolean fragment,
									Map mapping)
	{
		Set atomsIn = new HashSet();
		Set bondsIn = new HashSet();

		for (Iterator it = atomIterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
			if (a.flag) atomsIn.add(a);
		}
		for (Iterator it = bondIterator(); it.hasNext();)
		{
			Bond b = (Bond) it.next();
			if (!b.atom1.flag) continue;
			if (!b.atom2.flag) continue;
			bondsIn.add(b);
		}

		return subconnectivity(atomsIn, bondsIn, levels, fragment, mapping);
	}


	/**
	* Returns a subconnectivity. The subconnectivity is specified
	* by set of atoms and bonds
	* @param	atomsIn set of atoms to be included in the subconnectivity
	* @param	bondsIn set of bonds to be included in the subconnectivity
	* @param	levels levels for generated atoms
	* @param	fragment is the subconnectivity a fragment
	* @return	the newly constructed connectivity
	*/
	public Connectivity subconnectivity(Collection atomsIn, Collection bondsIn,
		Map levels, boolean fragment)
	{
		return subconnectivity(atomsIn, bondsIn, levels, fragment, null);
	}


	public Connectivity subconnectivity(Collection atomsIn, Collection bondsIn,
		Map levels, boolean fragment, Map mapping)
	{
		Connectivity submol = new Connectivity();
		submol.control = control;
		Map aMap = new HashMap();
		submol.fragment = fragment;
		
		for (Iterator it = atomsIn.iterator(); it.hasNext();)
		{
			Atom a1 = (Atom) it.next();
			Atom a2 = new Atom(a1);
			
			if (a1 == centralHose)
				submol.centralHose = a2;

			// A level below 10 turns the atom into a pseudo atom 121, with the level as its number
			// when 0 or more; level 0 makes the R connection point and negative levels leave it
			// unnumbered. A level of 10 or more is taken as an atomic number.
			if (levels != null && levels.get(a1) != null)
			{
				int level = ((Integer) levels.get(a1)).intValue();
				if (level < 10)
				{
					a2 = new Atom(AtomicData.STAR);
					if (level >= 0)
						a2.setNumber(level);
				}
				else
					a2 = new Atom(level);
			}

            if (mapping != null)
				mapping.put(a1, a2);

			if (queryMode)
			{
				a2.convertToPseudoAtom();
			}

			//adjust the number of implicit hydrogens
			if (fragment || a2.isStar())
			{
				if (a1 != centralHose || !centralHydrogensFixed) 
					a2.setImplicitHydrogenCount(0);
			}
			else
			{
				// Each bond cut by the subset is capped with hydrogens equal to its order, e.g. a
				// dropped double bond adds 2. Orders outside 1 to 4, such as aromatic codes,
				// throw.
				int hCount = 0;
				for (Iterator it2 = a1.bondIterator(); it2.hasNext();)
				{
					Bond b = (Bond) it2.next();
					// Bonds kept in the subconnectivity need no hydrogen cap.
					if (bondsIn.contains(b)) continue;
					switch (b.order())
					{
						case 1: hCount++; break;
						case 2: hCount += 2; break;
						case 3: hCount += 3; break;
						case 4: hCount += 4; break;
						default:
							throw new RuntimeException("Fragmentizer ERROR 1857:"+ b.order());
					}
				}
				a2.setImplicitHydrogenCount(a1.getImplicitHydrogenCount() + hCount);
            }
			
            submol.addAtom(a2);
            aMap.put(a1, a2);
        }
        
        for (Iterator it = bondsIn.iterator(); it.hasNext();)
		{
            Bond b1 = (Bond) it.next();
            Atom a1 = b1.atom1;
            Atom a2 = b1.atom2;
            Bond b2 = new Bond((Atom) aMap.get(a1),
                (Atom) aMap.get(a2), b1.order());
			b2.setAromatic(b1.isAromatic());
			// In query mode every bond becomes order 7 and non-aromatic.
			if (queryMode)
			{
				b2.setAromatic(false);
				b2.setOrder(7);			
			}
			submol.addBond(b2);
        }
	
		submol.fillConnections(true);

		// Only molecules are cleaned; fragments are kept as built.
		if (!fragment)
		{
			ChemCleaner cleaner = new ChemCleaner();
			cleaner.clean(submol, null);
		}		

        // The Canonizer is built only for its effect on submol; the instance itself is not used.
        new Canonizer(submol);

        return submol;
    }


	/**
	* Replaces the group of atoms by a single superatom
	* @param	set group of atoms to be replaced
	* @param	superatom can be an atom to be inserted or
	* <code>String</code> "*" or "R" to create "R" connection point
	*/
	public void superatom(Set set, Object superatom)
	{
		Atom newAtom = null;

		if (superatom instanceof Atom)
		{
			newAtom = (Atom) superatom;
		}
		else
		{
			String s = (String) superatom;
			if (s.equals("*"))
			{
				newAtom = new Atom(AtomicData.STAR);
				newAtom.setImplicitHydrogenCount(0);
			}
			else
			if (s.equals("R"))
			{
				newAtom = new Atom(AtomicData.STAR);
				newAtom.setNumber(0);
				newAtom.setImplicitHydrogenCount(0);
			}
		}

		//remember atoms that will be connected to newAtom
		Map map = new HashMap();
		for (Iterator it = set.iterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
			for (Iterator it1 = a.atomIterator(); it1.hasNext();)
			{
				Atom a1 = (Atom) it1.next();
				if (set.contains(a1)) continue;

				Bond b = a.getBond(a1);
				int order = b.order();
				// Order 6 records an aromatic bond, so it later costs the neighbour one hydrogen
				// instead of a bond order.
				if (b.isAromatic()) order = Bond.AROMATIC;
				map.put(a1, order);
			}
		}

		//remove old atoms
		removeAtoms(set);

		//add new atom
		addAtom(newAtom);

		//connect atoms to newAtom
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
			int order = ((Integer) map.get(a)).intValue();
			addBond(new Bond(newAtom, a, order));
			// A negative hydrogen count is left as it is; otherwise the hydrogens given back on
			// removal are taken away again for the new bond.
			if (a.getImplicitHydrogenCount() >= 0)
			{
				if (order == Bond.AROMATIC)
					a.incrementImplicitHydrogenCount(-1);
				else
					a.incrementImplicitHydrogenCount(-order);
			}
		}

		fillConnections(true);
	}


	/**
	* Generates the canonical rootstring
	* @param atom1 first atom
	* @param atom2 second atom
	* @param levels maximum number of levels to build the rootstring
	*/
	public String getRootString(Atom atom1, Atom atom2, int levels)
	{
		//atoms to be taken in a count
		Set set = getGroupAtoms(atom1, atom2);
		if (set == null) return null;

		//mark the group
		cleanAtomFlags();
		for (Iterator it = set.iterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
			a.flag = true;
		}

		//atom1 becomes the R connection point
		Map map = new HashMap();
		// This first call's result is discarded; the map is still empty at that point.
		subconnectivity(map, false);
		// atom1 lies outside the group and is flagged only so it can be included as level 0, which
		// becomes the R connection point.
		map.put(atom1, new Integer(0));

		atom1.flag = true;

		Connectivity subConn = subconnectivity(map, false);
		subConn.cleanAtomFlags();

		Atom parent = null;
		for (Iterator it = subConn.atomIterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
			// The last R atom found wins; a missing R atom is treated as an internal error.
			if (a.isRatom())
				parent = a.getParent();
		}
		if (parent == null)
			throw new RuntimeException("Error 2001");
		parent.flag = true;

		//build one Smiles per level, widening the marked region by one shell each time
		String s = "";
				
		subConn.cleanAtomVars();
		subConn.setCentralHose(parent);
		subConn.setCentralHydrogensFixed(false);
		parent.variable = 1;
		// Each level adds one Smiles separated by ';', e.g. levels 3 gives "s1;s2;s3". Every round
		// extends the flagged set by one shell of neighbours.
		for (int level = 1; level <= levels; level++)
		{
			Connectivity utilityConn = subConn.subconnectivity(new HashMap(), true);
			String rootString = utilityConn.getSmiles();
			if (s.length() > 0)
				s += ";";
			s += rootString;			
			
			//mark all neighbours of current level
			for (Iterator it = subConn.atomIterator(); it.hasNext();)
			{
				Atom atom = (Atom) it.next();
				if (atom.variable != level) continue;
				
				//last runtime can be stopped after creating rootstring
				if (level == levels) break;

				for (Iterator it2 = atom.atomIterator(); it2.hasNext();)
				{
					Atom a = (Atom) it2.next();

					// The R atom is never added, so the rootstring never grows back through the
					// connection point.
					if (a.isRatom()) continue;
					a.flag = true;					
					if (a.variable == 0)
						a.variable = level + 1;
				}
			}
		}

		return s;
    }

	
	public int atomCount()
	{
        return atoms.size();
    }


	public int bondCount()
	{
        return bonds.size();
    }


	public void setCentralHose(Atom atom)
	{
		centralHose = atom;
	}


	public Atom getCentralHose()
	{
		return centralHose;
	}

		
	public Atom getFirstAtom()
	{
		return firstAtom;
	}


	final void setCentralHydrogensFixed(boolean flag)
	{
		this.centralHydrogensFixed = flag;
	}


	public boolean isFragment()
	{
		return fragment;
	}


	final void setFragment(boolean flag)
	{
		this.fragment = flag;
	}


	final void setQueryMode(boolean flag)
	{
		this.queryMode = flag;
	}


	final void setStereoFlag(boolean flag)
	{
		this.stereoFlag = flag;
	}


	final boolean getStereoFlag()
	{
		return stereoFlag;
	}

	
	public void addAtom(Atom a)
	{
		if (atoms.contains(a))
			throw new RuntimeException("Adding existing atom " + a);
		// Ids grow by one per added atom and are not reused after removal.
		a.atomId = ++atomIdCounter;
        atoms.add(a);
    }


	public void addBond(Bond b)
	{
		if (bonds.contains(b))
			throw new RuntimeException("Adding existing bond " + b);
		bonds.add(b);
	}


	public void removeAtom(Atom a)
	{
	    for (Iterator it = a.atomIterator(); it.hasNext();)
		{
			Atom a1 = (Atom) it.next();
			// Both sides of the connection are looked up through a.connections, so the neighbour
			// link is removed but a's own map is still read for the bond.
			a1.connections.remove(a);
			Bond b = a.connections.get(a1);
			bonds.remove(b);
			// Negative hydrogen counts and R atoms are left unchanged; otherwise the lost bond's
			// order comes back as hydrogens, with aromatic bonds giving back 1.
			if (a1.getImplicitHydrogenCount() >=0 && !a1.isRatom())
			{
				if (b.isAromatic())
					a1.incrementImplicitHydrogenCount(1);
				else
					a1.incrementImplicitHydrogenCount(b.order());
			}
		}
        atoms.remove(a);
	}


	/**
	* Removes a set of atoms
	* @param	set atoms to be deleted
	*/
	public void removeAtoms(Set set)
	{
		for (Iterator it = set.iterator(); it.hasNext();)
		{
	        Atom a = (Atom) it.next();
	        removeAtom(a);
		}
	}


	public void removeBond(Bond b)
	{
		bonds.remove(b);
		b.atom1.connections.remove(b.atom2);
		b.atom2.connections.remove(b.atom1);
	}


	/**
	* Removes the group of atoms starting at the specified atom and
	* not containing the second atom. The two atoms must be connected
	* and the bond between them must not be in a ring.
	* @param a1 the left atom
	* @param a2 the right atom
	* @return <code>true</code> if the group is removed,
	* <code>false</code> if the specification is wrong
	*/
	boolean removeGroup(Atom a1, Atom a2)
	{
		Set set = getGroupAtoms(a1, a2);
		if (set == null) return false;		

		removeAtoms(set);

		// Connections and ring flags are rebuilt because removeAtom updates them only partly.
		fillConnections(true);

		ChemCleaner cleaner = new ChemCleaner();
		cleaner.clean(this, null);

		return true;
	}


	public Set getGroupAtoms(Atom a1, Atom a2)
	{
		//check whether a1 and a2 are connected
		Bond b = a1.getBond(a2);
		// Null also signals a ring bond, since cutting it would not split off a separate group.
		if (b == null) return null;
		if (b.isInRing()) return null;

		//mark a2 with 1 and its neighbours except a1 with 2
		cleanAtomVars();
		// a2 is the root of the group; only its neighbours other than a1 seed the search, so a1
		// starts out excluded.
		a2.variable = 1;
		for (Iterator it = a2.atomIterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
			if (a == a1) continue;
			a.variable = 2;
		}

		int level = 1;
		search:
		do
		{
			level++;
			boolean newAtomMarked = false;
			for (Iterator it = atomIterator(); it.hasNext();)
			{
				Atom a = (Atom) it.next();
				if (a.variable != level) continue;

				for (Iterator it2 = a.atomIterator(); it2.hasNext();)
				{
					Atom a2x = (Atom) it2.next();

					//reached a1 again: stop the search
					if (a2x == a1) break search;
					
					if (a2x.variable == 0)
					{
						a2x.variable = level + 1;
						newAtomMarked = true;
					}
				}
			}
			if (!newAtomMarked) break;
		}
		while (true);

		Set set = new HashSet();
		for (Iterator it = atomIterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
			// Every atom with a positive level belongs to the group, including a2 itself.
			if (a.variable > 0)
				set.add(a);
		}
		return set;
	}


	public String getGroupSmiles(Atom a1, Atom a2)
	{
		Set atoms = getGroupAtoms(a1, a2);
		if (atoms == null) return null;

		cleanAtomFlags();
		for (Iterator it = atoms.iterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
			a.flag = true;
		}

		Map map = new HashMap();
		map.put(a1, new Integer(0));
		a1.flag = true;

		Connectivity subconn = subconnectivity(map, false);
		return subconn.getSmiles();
	}


	public void addGroup(Atom a1, Atom a2, Connectivity conn)
	{
		for (Iterator it = conn.atomIterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
			addAtom(a);
		}
		for (Iterator it = conn.bondIterator(); it.hasNext();)
		{
			Bond b = (Bond) it.next();
			addBond(b);
		}

		// a2 loses its number and one hydrogen to the new single bond; a1 also gives up one
		// hydrogen.
		a2.incrementImplicitHydrogenCount(-1);
		a2.setNumber(-1);
		a1.incrementImplicitHydrogenCount(-1);

		Bond b = new Bond(a1, a2, 1);
		addBond(b);

		fillConnections(true);

		//clean
		ChemCleaner cleaner = new ChemCleaner();
		cleaner.clean(this, null);
	}


	public int topoDistance(Atom a1, Atom a2)
	{
		// Returns 0 for the same atom, the bond count along the shortest path otherwise, and -1
		// when the atoms are in different components.
		if (a1 == a2) return 0;

		int level = 0;

		//mark all neighbours of a1 with vars
		cleanAtomVars();
		a1.variable = 1;
		do
		{
			level++;
			boolean newAtomMarked = false;
			for (Iterator it = atomIterator(); it.hasNext();)
			{
				Atom a = (Atom) it.next();
				if (a.variable != level) continue;

				for (Iterator it2 = a.atomIterator(); it2.hasNext();)
				{
					Atom a2x = (Atom) it2.next();
					// An atom at level L reaching a2 means a2 is L bonds from a1, since a1 itself
					// is at level 1.
					if (a2x == a2) return level;
					if (a2x.variable == 0)
					{
						a2x.variable = level + 1;
						newAtomMarked = true;
					}
				}
			}
			if (!newAtomMarked)
				return -1;
		}
		while (true);
	}


	/**
	* Returns the average value of all topological distances in the molecule
	* @return	average of topo distances
	*/
	public double getAverageTopoDistance()
	{
		double sum = 0;
		int n = 0;

		//for all pairs of atoms
		for (int i = 0; i < atoms.size() - 1; i++)
		{
			Atom a1 = (Atom) atoms.get(i);
			for (int j = i + 1; j < atoms.size(); j++)
			{
				Atom a2 = (Atom) atoms.get(j);
				sum += topoDistance(a1, a2);
				n++;
			}
        }
		// With fewer than 2 atoms n is 0, so the result is NaN. Disconnected pairs add -1 each,
		// which lowers the average.
		return sum / n;
	}


	/**
	* Returns the largest value of all topological distances in the molecule
	* @return	largest topo distance
	*/
	public int getLargestTopoDistance()
	{
		int value = 0;

		//for all pairs of atoms
		for (int i = 0; i < atoms.size() - 1; i++)
		{
			Atom a1 = (Atom) atoms.get(i);
			for (int j = i + 1; j < atoms.size(); j++)
			{
				Atom a2 = (Atom) atoms.get(j);
				int n = topoDistance(a1, a2);
				if (n > value) value = n;
			}
        }
		return value;
	}


	/**
	* Marks atoms by their topological level, starting from the given atom.
	* @param atom the first atom
	* @param level the maximum level
	* @param restrict if <code>true</code>, only atoms that may be aromatic
	* and are not sp3 carbons are marked
	* @return the last level reached in topological mapping
	*/
	public int markLevels(Atom atom, int level, boolean restrict)
	{
		if (!atoms.contains(atom))
			throw new RuntimeException("Internal error 1327 " + atom);
		cleanAtomVars();
		atom.setVar(1);

		boolean newAtomMarked = false;
		// Each pass marks neighbours of the atoms at level lev with lev + 1; the return value is
		// the last level that marked nothing new, or level when the limit is reached.
		for (int lev = 1; lev < level; lev++)
		{
			newAtomMarked = false;
			for (Iterator it = atomIterator(); it.hasNext();)
			{
				Atom a = (Atom) it.next();
				if (a.getVar() != lev) continue;

				for (Iterator it2 = a.atomIterator(); it2.hasNext();)
				{
					Atom a2 = (Atom) it2.next();

					if (restrict)
					{
						// In restricted mode the walk passes only through atoms that may be
						// aromatic and are not sp3 carbons.
						if (!a2.mayBeAromatic() || a2.isSp3Carbon())
							continue;
					}

					if (a2.getVar() == 0)
					{
						a2.setVar(lev+1);
						newAtomMarked = true;
                    }
                }
            }
			if (!newAtomMarked)
				return lev;
		}
		return level;
	}


	/**
	* Returns Smiles string representing the connectivity
	* @return Smiles
	*/
	public String getSmiles()
	{
		SmilesWriter sw = new SmilesWriter(this);
		if (centralHose != null)
			sw.setStartAtom(centralHose);

		if (fragment)
			sw.setExplicitBonds(true);

		// Kekule output follows the control setting, so control must be set before Smiles are
		// written.
		sw.setKekule(control.alternateAromaticBonds());
		cachedSmiles = sw.write();
		return cachedSmiles;
	}


	/**
	* Function returns the formal charge
	*/
	public int getFormalCharge()
	{
		int charge = 0;
		for (Iterator it = atomIterator(); it.hasNext();)
			charge += ((Atom) it.next()).getFormalCharge();
		return charge;
	}


	public void resetSmiles()
	{
		cachedSmiles = null;
	}


	public boolean areBonded(Atom a1, Atom a2)
	{
		for (Iterator it = bondIterator(); it.hasNext();)
		{
			Bond b = (Bond) it.next();
			if (a1 == b.atom1 && a2 == b.atom2) return true;
			if (a1 == b.atom2 && a2 == b.atom1) return true;
		}
		return false;
	}


	public void fillConnections(boolean markRings)
	{
		for (Iterator it = atomIterator(); it.hasNext();)
		{
            Atom a = (Atom) it.next();
            a.connections.clear();
		}

		for (Iterator it = bondIterator(); it.hasNext();)
		{
		    Bond b = (Bond) it.next();
		    Atom a1 = b.atom1;
	        Atom a2 = b.atom2;
	        a1.addConnection(a2, b);
	        a2.addConnection(a1, b);
        }

		// Ring marking depends on connections, so it must run after they are rebuilt.
		if (markRings)
			markRingBonds();
	}


	public Bond getBond(Atom a1, Atom a2)
	{
		for (Iterator it = a1.bondIterator(); it.hasNext();)
		{
			Bond b = (Bond) it.next();
			if (b.contains(a2)) return b;
		}
		return null;
    }


	/**
	* Detects all bonds that belong to some ring
	*/
	final void markRingBonds()
	{
		//clean flags at all atoms
		for (Iterator it = atomIterator(); it.hasNext();)
		{
			((Atom) it.next()).setInRing(false);
		}

		for (Iterator it = bondIterator(); it.hasNext();)
		{
			Bond b = (Bond) it.next();
			if (isBondInRing(b))
			{
				b.setInRing(true);
				b.atom1.setInRing(true);
				b.atom2.setInRing(true);
			}
			else b.setInRing(false);
		}
	}


	/**
	* Returns <code>true</code> if the bond belongs to some ring
	*/
	private boolean isBondInRing(Bond b)
	{
		// A bond with a terminal atom can never close a ring, so the search is skipped and ring
		// size is reset to 0.
		if (b.atom1.bondCount() == 1 || b.atom2.bondCount() == 1)
		{
			b.setRingSize(0);
			return false;
		}

		//mark atom1 by var = 1 and its neighbours except atom2 by var = 2
		cleanAtomVars();
		b.atom1.variable = 1;
		for (Iterator it = b.atom1.atomIterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
			if (a != b.atom2)
				a.variable = 2;
		}

		int level = 1;
		do
		{
			level++;
			boolean newAtomMarked = false;
			for (Iterator it = atomIterator(); it.hasNext();)
			{
				Atom atom = (Atom) it.next();
				if (atom.variable != level) continue;
				for (Iterator it2 = atom.atomIterator(); it2.hasNext();)
				{
					Atom a2 = (Atom) it2.next();
					if (a2 == b.atom2)
					{
						// atom2 is reached from an atom of this level, so the ring is level + 1
						// atoms, e.g. level 2 gives a 3-membered ring.
						b.setRingSize(level + 1);
						return true;
					}
					if (a2.variable == 0)
					{
						a2.variable = level+1;
						newAtomMarked = true;
					}
				}
			}
			// When no new atom was marked, atom2 is unreachable except through this bond, so the
			// bond is not in a ring.
			if (!newAtomMarked)
			{
				b.setRingSize(0);
				return false;
			}
		}
		while (true);
	}


	/**
	* Returns a set of symmetry classes in the molecule
	* Atoms in one class are considered as symmetrical
	*/
	public Set getSymmetry()
	{
	    return symmetrySets;
	}


	/**
	* Function checks whether two atoms are symmetrical
	* @param atom1 first atom
	* @param atom2 second atom
	*/
	public boolean areSymmetrical(Atom atom1, Atom atom2)
	{
		if (symmetrySets == null) return false;
		for (Iterator it = symmetrySets.iterator(); it.hasNext();)
		{
			Set set = (Set) it.next();
			if (set.contains(atom1) && set.contains(atom2))
				return true;
		}
		return false;
	}


	final boolean hasSymmetricAtoms(Atom[] atoms)
	{
		if (symmetrySets == null) return false;
		for (Iterator it = symmetrySets.iterator(); it.hasNext();)
		{
			Set set = (Set) it.next();
			// A copy is taken so that retainAll does not change the stored symmetry class.
			Set newSet = new HashSet(set);
			newSet.retainAll(Arrays.asList(atoms));
			if (newSet.size() > 1) return true;
		}
		return false;
	}


	/**
	* Function gets the set of symmetric atoms
	* @param atom 	atom in question
	*/
	public Set getSymmetrySet(Atom atom)
	{
		if (symmetrySets == null) return null;
		for (Iterator it = symmetrySets.iterator(); it.hasNext();)
		{
			Set set = (Set) it.next();
			if (set.contains(atom)) return set;
		}
		return null;
	}

	
	/**
	* Function returns atom with specific atom number
	* @param number atom number
	*/
	public Atom getAtomWithNumber(int number)
	{
		for (Iterator it = atomIterator(); it.hasNext();)
		{
            Atom a = (Atom) it.next();
            if (a.getNumber() == number)
                return a;
        }
        return null;
    }


	public void cleanAtomFlags()
	{
		for (Iterator it = atomIterator(); it.hasNext();)
		{
            Atom a = (Atom) it.next();
            a.flag = false;
        }
	}

	
	public void cleanAtomVars()
	{
		for (Iterator it = atomIterator(); it.hasNext();)
		{
            Atom a = (Atom) it.next();
            a.variable = 0;
        }
	}


	public void cleanAtomNumbers()
	{
		for (Iterator it = atomIterator(); it.hasNext();)
		{
            Atom a = (Atom) it.next();
			// Only positive numbers are reset, so an R point with number 0 keeps its number.
			if (a.getNumber() > 0)
				a.setNumber(-1);
        }
	}


	public void print(String title)
	{
		System.out.println("=== " + title);
		print();
	}


	public void print()
	{
		System.out.println("Connectivity");
		
		if (fragment)
			System.out.println("this is fragment");

		System.out.println(atoms.size() + " atoms, " + bonds.size() + " bonds");
        for (Iterator it = atomIterator(); it.hasNext();)
		{
            Atom a =(Atom) it.next();
            a.print();
        }

		for (Iterator it = bondIterator(); it.hasNext();)
		{
			Bond b = (Bond) it.next();
			b.print();
        }

		if (symmetrySets != null)
		{
			System.out.println("Symmetry");
			for (Iterator it = symmetrySets.iterator(); it.hasNext();)
			{
				Set set = (Set) it.next();
				System.out.println(set);
            }
        }
	}


	/**
	* Returns a set of control parameters which can be used to configure
	* generator of output files
	*/
	public Control getControl()
	{
		return control;
    }


	public void setControl(Control control)
	{
		this.control = control;
    }


	public void addExplicitHydrogens(int level)
	{
		// The size is taken before the loop so hydrogens added here are not processed again.
		int x = atoms.size();
		Set stereoSet = new HashSet();

		for (int i = 0; i < x; i++)
		{
			Atom a = (Atom) atoms.get(i);

			//level 2: skip atoms that are not stereo
			if (level == Control.H_STEREO && !a.isStereo()) continue;

			boolean process = false;

			//get information about hydrogens at stereocenters
			if (level == Control.H_DEPICT)
			{
				if (a.getImplicitHydrogenCount() == 1 && a.isRingStereoCenter())
				{
					try
					{
						Stereo.addExplicitHydrogen(a, this);
					}
					catch (ParsingException ex)
					{
						//keep the message as the error
						report.prefix = ex.getMessage();
					}
				}

				if (a.isPhosphorus())
				{
					if (a.getSumOfBondOrders() > 3 && a.getImplicitHydrogenCount() > 1)
						process = true;
				}
				else
				if (a.isSulphur())
				{
					if (a.getSumOfBondOrders() > 2 && a.getImplicitHydrogenCount() > 1)
						process = true;
				}
				else
				if (!AtomicData.valenceSymbols.contains(AtomicData.getSymbol(a.getAtomicNumber())))
					process = true;
			}

			else
			if (level == Control.H_ALL || level == Control.H_STEREO)
				process = true;

			if (!process) continue;
			
			for (int j = 0; j < a.getImplicitHydrogenCount(); j++)
			{
				Atom h = new Atom(1);
				h.setImplicitHydrogenCount(0);
				addAtom(h);
				Bond b = new Bond(a, h, 1);
				// Added straight to the list, since fillConnections below rebuilds connections for
				// all new bonds.
				bonds.add(b);
			}
			a.setImplicitHydrogenCount(0);
			if (a.isStereo())
				stereoSet.add(a);
		}

		fillConnections(true);

		// Stereo hydrogens are fixed only after connections are rebuilt, so the new hydrogens are
		// visible.
		for (Iterator it = stereoSet.iterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
			a.fixStereoHydrogens();
		}
	}


	/**
	* Function returns <code>true</code> if the molecule
	* is disconnected by 2 and more fragments
	*/
	public boolean isDisconnected()
	{
		int component = 0;
		boolean endReached = false;

		//reset variables
		for (Iterator it = atomIterator(); it.hasNext();)
		{
			Atom a = (Atom) it.next();
            a.variable = 0;
		}

		do
		{
			endReached = true;

			for (Iterator it = atomIterator(); it.hasNext();)
			{
				Atom a = (Atom) it.next();
				if (a.variable == 0)
				{
					component++;
					a.variable = component;
					endReached = false;
					break;
				}
			}

			if (endReached) break;

			// Bonds are swept repeatedly until one full pass labels nothing new, so each component
			// is fully labeled before the next seed is chosen.
			for (boolean process = true; process; )
			{
				process = false;
				for (Iterator it = bondIterator(); it.hasNext();)
				{
					Bond b = (Bond) it.next();
					// Tests for any positive label, not for the current component; earlier
					// components are complete by then, so only atoms of the current one can match.
					if (b.atom1.variable > 0 && b.atom2.variable == 0)
					{
						b.atom2.variable = component;
						process = true;
					}
					else
					if (b.atom2.variable > 0 && b.atom1.variable == 0)
					{
						b.atom1.variable = component;
						process = true;
					}
				}
			}
		}
		while (true);
		
		// Zero atoms gives 0 components and one atom gives 1, so both count as connected.
		if (component < 2)
			return false;
		
		return true;
	}


    public void guessBondOrders()
    {
		//perform cleaning
		control.setRemoveHydrogensOption(Control.H_NONE);
		ChemCleaner cleaner = new ChemCleaner();
		cleaner.clean(this, null);
    }


	@Override
	public int compareTo(Object o)
	{
		// Orders by more atoms first, then more bonds, then Smiles. Each call to getSmiles
		// regenerates the string.
		Connectivity conn = (Connectivity) o;

		//larger number of atoms comes first
		if (atoms.size() > conn.atoms.size())
			return -1;
		if (atoms.size() < conn.atoms.size())
			return 1;

		//larger number of bonds comes first
		if (bonds.size() > conn.bonds.size())
			return -1;
		if (bonds.size() < conn.bonds.size())
			return 1;

		//otherwise compare Smiles
        return getSmiles().compareTo(conn.getSmiles());
    }
}
