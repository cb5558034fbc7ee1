/*
 * Reads a V3000 molfile block, given as a list of lines, into a Molecule. The constructor runs
 * parseV3000, which walks the lines once and switches atom and bond modes on the BEGIN/END
 * markers. Along the way it builds Atom and Bond objects into a Connectivity and records a 2D and
 * a 3D point for each atom. After the walk, assignStereoBonds turns CFG parities into wedge marks.
 * The constructor then packs coordinates, connectivity and kept properties into a MolData, hands
 * it to the molecule, runs prepareMolecule and records which bonds carry up/down marks.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converter from V3000 to internal format
 */
final class V3000Parser extends ChemParser {

	private MolData	molData = null;
	private Map dataMap = null;
	/**
	 * Both point maps are keyed by Atom and filled once per atom record; the 2D map also feeds
	 * stereo perception and assignStereoBonds.
	 */
	private Map point2Map = null;
	private Map point3Map = null;
	/**
	 * Set when any atom has a nonzero z, which makes the constructor store the 3D points instead
	 * of the 2D ones.
	 */
	private boolean	has3D = false;

	V3000Parser( List lines, Molecule argMolecule, Control argControl ) throws ParsingException {
		
		molecule = argMolecule;
		report = argMolecule.report;
		control = argControl;
		dataMap = new HashMap();
		point2Map = new HashMap();
		point3Map = new HashMap();

		connectivity = parseV3000( lines );

		molData = new MolData();

		if ( has3D ) {
			molData.set3DCoordinates( point3Map );
		} else {
			molData.setOriginalCoordinates( point2Map );
		}

		molData.setOriginalConnectivity( connectivity );
		molData.setDataMap( dataMap );

		molecule.setData( molData );
		
		// Runs after setData, so preparation sees the parsed coordinates, connectivity and data
		// map.
		prepareMolecule();

		// Collects, after preparation, every bond with a nonzero up/down value so the wedge marks
		// as parsed are kept in MolData.
		Map upDownMap = new HashMap();
		Iterator iterator = molecule.bondIterator();
		while ( iterator.hasNext() ) {
			Bond bond;
			if ( ( bond = ( (Bond) iterator.next() ) ).getUpDown() != 0 ) {
				upDownMap.put( bond, new Integer( bond.getUpDown() ) );
			}
		}
		molData.setOriginalUpDown( upDownMap );

	}

	private Connectivity parseV3000( List lines ) throws ParsingException  {

		connectivity = new Connectivity();
		connectivity.control = control;

		Iterator iterator = lines.iterator();

		try {
		
			// An empty list throws NoSuchElementException here, which the catch below turns into a
			// ParsingException.
			String nameLine = ( (String) iterator.next() ).trim();

			if ( control.getKeepProperties() != null && control.getKeepProperties().contains( "nameline" ) ) {
				ArrayList array;
				( array = new ArrayList() ).add( nameLine.trim() );
				dataMap.put( "nameline", array );
			}

			Atom[] atoms = null;

			boolean atomMode = false;
			boolean bondMode = false;
			Map configurations = new HashMap();
			int atomCount = 0;


			// Scans from index 0, name line included; END checks run before record handling and
			// BEGIN checks after it, so the marker lines are never parsed as records.
			for ( int i = 0; i < lines.size(); i++ ) {

				String line = (String) lines.get( i );

				// Fields come from splitting on whitespace runs, e.g. 'M  V30 COUNTS 5 4 0 0 0'
				// gives the atom count 5 at index 3 and the bond count 4 at index 4.
				String tokens[] = line.split( "\\s+" );

				if ( line.contains( "COUNTS" ) ) {
					int numAtoms = Integer.parseInt( tokens[ 3 ] );
					Integer.parseInt( tokens[ 4 ] ); // bond count must be numeric
					// The array is 1-based: slot 0 stays null and the k-th atom read goes to slot
					// k, so 5 atoms need length 6. Without an earlier COUNTS line, atoms stays
					// null and the first atom record fails into the catch.
					atoms = new Atom[ numAtoms + 1 ];
				}

				if ( line.contains( "END ATOM" ) ) {
					atomMode = false;
				}

				if ( line.contains( "END BOND" ) ) {
					bondMode = false;
				}

				if ( atomMode ) {

					String s;
					// In an atom record, token 3 is the symbol, tokens 4 to 6 are x, y, z, and
					// keyword fields start at 8.
					int element = AtomicData.getAtomicNumber( (s = tokens[ 3 ]) );
					int isotopeMass = 0;

					// Symbols without a valid number are remapped: '*' and any label starting with
					// R become STAR, D and T become hydrogen of mass 2 or 3, J becomes iodine;
					// anything else is reported and the atom is still created.
					if ( element == AtomicData.STAR || element <= 0 ) {

						if ( s.equals( "*" ) ) {

							if ( !control.allowRAtoms() ) {
								report.prefix = "ERROR - R and * atoms not allowed (use -allowr)";
							} else {
								report.addInfoItem( "molecule contains general atom *" );
							}

							element = AtomicData.STAR;

						} else {

							if ( s.startsWith( "R" ) ) {

								if ( !control.allowRAtoms() ) {
									report.prefix = "ERROR - R and * atoms not allowed (use -allowr)";
								} else {
									report.addInfoItem( "molecule contains general atom *" );
								}

								int code = 0;
								if ( s.length() > 1 ) {
									code = s.charAt( 1 );
								}
							
								element = AtomicData.STAR;

							} else {


								if ( s.equals( "D" ) ) {
									element = AtomicData.H;
									isotopeMass = 2;
									report.addInfoItem( "Atom 'D' changed into '2H'" );
								} else if ( s.equals( "T" ) ) {
									element = AtomicData.H;
									isotopeMass = 3;
									report.addInfoItem( "Atom 'T' changed into '3H'" );
								} else if ( s.equals( "J" ) ) {
									element = AtomicData.I;
									report.addInfoItem( "Atom 'J' changed into 'I'" );
								} else {
									report.prefix = "Not recognized atom '" + s + "'";
									report.addInfoItem( "ERROR - not recognized atom '" + s + "'" );
								}

							}

						}

					}

					int chg = 0;
					int cfg = 0;

					double x = Double.parseDouble( tokens[ 4 ] );
					// y is stored negated, so both point maps and the stereo angle checks use the
					// flipped frame.
					double y = - Double.parseDouble( tokens[ 5 ] );
					double z = Double.parseDouble( tokens[ 6 ] );

					if ( z != 0.0 ) {
						has3D = true;
					}

					int val = 0;

					if ( tokens.length > 8 ) {
						for ( int j = 8; j < tokens.length; j++ ) {
							if ( tokens[ j ].startsWith( "CHG=" ) ) {
								chg = Integer.parseInt( tokens[ j ].substring( 4 ) );
							} else if ( tokens[ j ].startsWith( "CFG=" ) ) {
								cfg = Integer.parseInt( tokens[ j ].substring( 4 ) );
							} else if ( tokens[ j ].startsWith( "VAL=" ) ) {
								val = Integer.parseInt( tokens[ j ].substring( 4 ) );
							} else if ( tokens[ j ].startsWith( "ISO=" ) ) {
								// An ISO= or MASS= field overrides the mass 2 or 3 set above for D or T.
								isotopeMass = Integer.parseInt( tokens[ j ].substring( 4 ) );
							} else if ( tokens[ j ].startsWith( "MASS=" ) ) {
								isotopeMass = Integer.parseInt( tokens[ j ].substring( 5 ) );
							} else {
								System.err.println( "XXX " + tokens[ j ] );
							}
						}
					}

					// Atoms are numbered by arrival order, not by the index written in the record,
					// and bond records are resolved against that order.
					atoms[ ++atomCount ] = new Atom( element, chg );

					if ( isotopeMass > 0 ) {
						atoms[ atomCount ].setIsotopeMass( isotopeMass );
					}

					// Only parities 1 and 2 are kept, keyed by arrival number; other CFG values
					// leave the atom without a configuration.
					if ( cfg == 1 || cfg == 2 ) {
						configurations.put( atomCount, cfg );
					}

					point2Map.put( atoms[ atomCount ], new Point2( x, y ) );
					point3Map.put( atoms[ atomCount ], new Point3( x, y, z ) );

					connectivity.addAtom( atoms[ atomCount ] );

				}

				if ( bondMode ) {

					// In a bond record, tokens 3, 4 and 5 are the order and the two atom numbers;
					// a number past the array end fails into the catch.
					int a = Integer.parseInt( tokens[ 4 ] );
					int b = Integer.parseInt( tokens[ 5 ] );
					int order = Integer.parseInt( tokens[ 3 ] );

					// An order outside 1 to 4 is reported and becomes 0, and order 4 is also set
					// to 0 once the bond is built and marked aromatic, as in the V2000 reader.
					if ( order < 1 || order > 4 ) {
						report.addInfoItem( "Strange bond " + order );
						order = 0;
					}

					Bond bond = new Bond( atoms[ a ], atoms[ b ], order );

					if ( order == 4 ) {
						bond.setOrder( 0 );
						bond.setAromatic( true ); atoms[ a ].setAromatic( true ); atoms[ b ].setAromatic( true );
					}

					connectivity.addBond( bond );

				}

				if ( line.contains( "BEGIN ATOM" ) ) {
					atomMode = true;
				}

				if ( line.contains( "BEGIN BOND" ) ) {
					bondMode = true;
				}

			}

			// Runs only after every bond is added, because the neighbour search scans the full
			// bond list.
			if ( configurations.size() > 0 ) {
				assignStereoBonds( atoms, configurations );
			}

			connectivity.fillConnections( true );
			Valence.assignImplicitHydrogens( connectivity );
			for ( Iterator it = connectivity.atomIterator(); it.hasNext(); ) {
				Atom atom = (Atom) it.next();
				if ( atom.isAromatic() ) Valence.addImplicitSmilesHydrogens( atom, control, report );
			}

			if ( control.doStereo() ) {
				Set wrongAtoms = new HashSet();
				Iterator atomIterator = connectivity.atomIterator();
				while ( atomIterator.hasNext() ) {
					Atom atom;
					// Atoms whose stereo cannot be assigned from the 2D points are collected, and
					// their up/down marks are cleared when cleanBadStereoAtoms is on.
					if ( !Stereo.assignAtomStereo( atom = (Atom) atomIterator.next(), point2Map, report ) ) {
						wrongAtoms.add( atom );
					}
				}
				if ( control.cleanBadStereoAtoms() ) {
					for ( Iterator iter = wrongAtoms.iterator(); iter.hasNext(); ) {
						Stereo.clearUpDown( (Atom) iter.next() );
					}
				}
			}

		} catch ( RuntimeException e ) {
			e.printStackTrace();
			// Any runtime failure while parsing, such as a bad number, a short token array or too
			// few stereo neighbours, is rethrown as this ParsingException.
			throw new ParsingException( "Corrupted V3000" );
		}


		return connectivity;
	}


	/**
	 * Marks up/down stereo bonds from the CFG configurations of atoms
	 * and their 2D layout.
	 */

	private void assignStereoBonds( Atom[] atoms, Map cfgMap ) {

		// map from neighbour atom to bond
		Map map = new HashMap();

		// For each centre, neighbour ids are gathered from all bonds and sorted ascending. The
		// map, shared across centres, links each neighbour to its bond with the current centre.
		for ( Iterator iterator = ( cfgMap.keySet() ).iterator(); iterator.hasNext(); ) {

			int id = ( (Integer) iterator.next() ).intValue();
			List ngh = new ArrayList();

			Iterator it = connectivity.bondIterator();
			while ( it.hasNext() ) {
				Bond bond = (Bond) it.next();
				Atom a1 = bond.atom1();
				Atom a2 = bond.atom2();
				// The CFG key is an arrival number compared with atomId, so neighbours are found
				// only when the two agree.
				if ( a1.atomId == id ) {
					ngh.add( Integer.valueOf( (int) a2.atomId ) );
					map.put( a2, bond );
				}
				if ( a2.atomId == id ) {
					ngh.add( Integer.valueOf( (int) a1.atomId ) );
					map.put( a1, bond );
				}
			}

			Collections.sort( ngh );

			// Only the first three neighbours in id order are used; fewer than three throws
			// IndexOutOfBoundsException, which becomes a ParsingException.
			Point2	a0 = (Point2) point2Map.get( atoms[ id ] );
			Point2 a1 = (Point2) point2Map.get( atoms[ ( (Integer) ngh.get( 0 ) ).intValue() ] );
			Point2 a2 = (Point2) point2Map.get( atoms[ ( (Integer) ngh.get( 1 ) ).intValue() ] );
			Point2 a3 = (Point2) point2Map.get( atoms[ ( (Integer) ngh.get( 2 ) ).intValue() ] );

			// oppositeGeometry stays true unless the angle at the centre from neighbour 1 to
			// neighbour 2 exceeds that from neighbour 1 to neighbour 3.
			double d01 = Point2.angle( a1, a0, a2 );
			double d02 = Point2.angle( a1, a0, a3 );

			boolean oppositeGeometry = true;

			if ( d01 > d02 ) {
				oppositeGeometry = false;
			}

			Atom ringAtom = null;
			Bond stereoBond = null;


			// Choice of the wedge bond in id order: a hydrogen neighbour wins at once; the first
			// ring neighbour with an unmarked bond is held as a fallback; the first non-ring
			// neighbour with an unmarked bond replaces it and ends the scan.
			for ( int i = 0; i < ngh.size(); i++ ) {

				Atom a = atoms[ ( (Integer) ngh.get( i ) ).intValue() ];
				Bond b = (Bond) map.get( a );

				if ( a.isHydrogen() )  {
					stereoBond = b;
					break;
				}

				if ( a.isInRing() ) {
					if ( ringAtom == null && !b.isUpDown() ) {
						ringAtom = a;
						stereoBond = b;
					}
					continue;
				}

				if ( b.isUpDown() ) {
					continue;
				} else {
					stereoBond = b;
					break;
				}
			}

			// A bond is marked only when the centre is its first atom: CFG 1 gives up with
			// opposite geometry, otherwise down, and CFG 2 the reverse, e.g. CFG 2 with d01 > d02
			// marks up. The 3- and 4-neighbour rules match; more than four neighbours only prints
			// a message.
			if ( ngh.size() == 4 ) {
				if ( stereoBond.atom1() == atoms[ id ] ) {
					if ( ( (Integer)cfgMap.get( new Integer( id ) ) ).intValue() == 1 ) {
						if ( oppositeGeometry ) {
							stereoBond.markUp();
						} else {
							stereoBond.markDown();
						}
					} else {
						if ( oppositeGeometry ) {
							stereoBond.markDown();
						} else {
							stereoBond.markUp();
						}
					}
				}
			} else if ( ngh.size() == 3 ) {
				if ( stereoBond.atom1() == atoms[ id ] ) {
					if ( ( (Integer)cfgMap.get( new Integer( id ) ) ).intValue() == 1 ) {
						if ( oppositeGeometry ) {
							stereoBond.markUp();
						} else {
							stereoBond.markDown();
						}
					} else {
						if ( oppositeGeometry ) {
							stereoBond.markDown();
						} else {
							stereoBond.markUp();
						}
					}
				}
			} else {
				System.err.println( "bad stereo definition!" );
			}
		}
	}

}
