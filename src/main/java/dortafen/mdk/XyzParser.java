/*
 * Reads an XYZ coordinate file into a Molecule and infers its bonds from interatomic distances.
 * readFile loads all lines and hands them to buildFromLines. That method reads one atom per line
 * into a list and a shared point map, then adds bonds in two distance passes, fills connections
 * and runs prepareMolecule.
 */
package dortafen.mdk;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/** Read Xyz 3D molecule files
*/

final class XyzParser extends ChemParser {

	private Map atom2pointMap;

	XyzParser() {
		atom2pointMap = new HashMap();
	}

	private void buildFromLines( List lines, Molecule argMolecule ) throws ParsingException {

		molecule = argMolecule;
		report = molecule.report;
		control = molecule.control;

		connectivity = new Connectivity();
		connectivity.control = control;

		ArrayList atoms = new ArrayList();

		int numAtoms = Integer.parseInt( ( (String)lines.get( 0 ) ).trim() );
		String nameLine = (String) lines.get( 1 );

		for ( int i = 2; i < numAtoms + 2; i++ ) {

			String line = (String) lines.get( i );

			// Only single spaces separate fields: the label comes first, then x, y, z; y is stored
			// negated and every atom gets zero implicit hydrogens.
			StringTokenizer t = new StringTokenizer( line, " " );

			String atomLabel = t.nextToken();
			Atom atom;
			( atom = new Atom( atomLabel ) ).setImplicitHydrogenCount( 0 );

			atoms.add( atom );
			connectivity.addAtom( atom );

			double x = Double.parseDouble( t.nextToken() );
			double y = - Double.parseDouble( t.nextToken() );
			double z = Double.parseDouble( t.nextToken() );

			Point3 point = new Point3( x, y, z );
			atom2pointMap.put( atom, point );
		}

		// hydrogens

		for ( Iterator i = atoms.iterator(); i.hasNext(); ) {
			Atom atom;
			// Each non-hydrogen gets a single bond to every hydrogen closer than 1.7, so a
			// hydrogen near two heavy atoms gets two bonds; hydrogens are never bonded to each
			// other.
			if ( !( atom = (Atom) i.next() ).isHydrogen() ) {
				Point3 point = (Point3) atom2pointMap.get( atom );
				for ( Iterator j = atoms.iterator(); j.hasNext(); ) {
					Atom h;
					if ( ( h = ( (Atom) j.next() ) ).isHydrogen() ) {
						Point3 hPoint = (Point3) atom2pointMap.get( h );
						double dist = Point3.distance( point, hPoint );
						if ( dist < 1.7 ) {
							Bond bond = new Bond( atom, h, Bond.SINGLE );
							connectivity.addBond( bond );
						}
					}
				}
			}
		}

		// bonds

		for ( int i = 0; i < atoms.size() - 1; i++ ) {
			Atom a1;
			// Each heavy-atom pair is checked once (j > i) against a cutoff of 1.7, or 2.2 when
			// either atomic number exceeds 13; e.g. numbers 6 and 16 at distance 1.9 bond, 6 and 8
			// do not. These bonds get order 0.
			if ( !( a1 = (Atom) atoms.get( i ) ).isHydrogen() ) {
				Point3 p1 = (Point3) atom2pointMap.get( a1 );
				for ( int j = i + 1; j < atoms.size(); j++ ) {
					Atom a2;
					if ( ( a2 = (Atom) atoms.get( j ) ).isHydrogen() ) {
						continue;
					}
					Point3 p2 = (Point3) atom2pointMap.get( a2 );
					double dist = Point3.distance( p1, p2 );
					double bondLimit = 1.7;
					if ( a1.getAtomicNumber() > 13 || a2.getAtomicNumber() > 13 ) {
						bondLimit = 2.2;
					}
					if ( dist < bondLimit ) {
						Bond bond = new Bond( a1, a2 );
						bond.setOrder( 0 );
						connectivity.addBond( bond );
					}
				}
			}
		}

		connectivity.fillConnections( true );

		prepareMolecule();

	}


	final void readFile( String filename, Molecule molecule ) throws ParsingException {
		List lines = new ArrayList();
		try ( FileInputStream inputStream = new FileInputStream( filename ) ) {
			BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );
			String line = null;
			while ( ( line = reader.readLine() ) != null ) {
				lines.add( line );
			}
		} catch ( IOException e ) {
			// On a read error the message is printed and buildFromLines is skipped, so the
			// molecule is not filled.
			System.err.println( "Problem with input/output file." );
			System.err.println( e );
			return;
		}
		buildFromLines( lines, molecule );
	}

}
