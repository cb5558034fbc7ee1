/*
 * Builds a molecule from MOPAC output lines. Atoms come from the "NET ATOMIC CHARGES" table, each
 * with no implicit hydrogens and its charge stored as the "MopacCharge" property. Rows of the
 * following "CARTESIAN COORDINATES" table are matched to those atoms by order. Bonds are then
 * inferred only from distances, and each heavy atom gets the mean charge of its bonded hydrogens
 * before prepareMolecule runs. parseFile reads a file into lines and delegates to parseLines.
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

final class MopacParser extends ChemParser{
private Map atomPoints;
  MopacParser(){
    new HashMap();
    atomPoints=new HashMap();
}

final void parseLines(List lines, Molecule xmolecule) throws ParsingException{
  molecule=xmolecule;
  report=molecule.report;
  control=molecule.control;
  connectivity=new Connectivity();
  connectivity.control=control;
  
  ArrayList atoms=new ArrayList();
  String line;
  StringTokenizer st;
  int chargesRead=0;
  lines:
  for(Iterator ii=lines.iterator(); ii.hasNext(); ){
    line=(String)ii.next();
    if(line.indexOf("FINAL HEAT OF FORMATION")>=0){
      st=new StringTokenizer(line," ");
      for(int i=1;i<=5;i++) st.nextToken();
      Double.parseDouble(st.nextToken());
    }
    if(line.indexOf("NET ATOMIC CHARGES")>=0){
      // Skips the two header lines under the charges heading; the table ends at a line containing
      // "DIPOLE".
      ii.next(); ii.next();
      chargesRead=1;
      //12345678901234567890
      //          1  O       -0.337526
      while(ii.hasNext()){
        line=(String)ii.next();
        if(line.indexOf("DIPOLE")>=0) break;
        st=new StringTokenizer(line," ");
        st.nextToken();
        String token=st.nextToken();
        Atom a=new Atom(AtomicData.getAtomicNumber(token));
        a.setImplicitHydrogenCount(0);
        token=st.nextToken();
        Double d=Double.valueOf(token);
        a.setProperty("MopacCharge",d.doubleValue());
        atoms.add(a);
        connectivity.addAtom(a);
      }
    }
    // Coordinates are read only after the charges block, because row i is matched to atoms.get(i).
    if(chargesRead!=0 && line.indexOf("CARTESIAN COORDINATES")>=0){
      ii.next(); ii.next(); ii.next();
      int i=-1;
      while(ii.hasNext()){
        i++;
        line=(String)ii.next();
        // A blank line ends the coordinate table and the whole scan.
        if(line.trim().length()<=0) break lines;
        st=new StringTokenizer(line," ");
        st.nextToken();
        st.nextToken();
        double d1=Double.parseDouble(st.nextToken());
        // The y coordinate is negated, the same sign flip the Molfile parser applies.
        double d2=-Double.parseDouble(st.nextToken());
        double d3=Double.parseDouble(st.nextToken());
        Atom a_mopac=(Atom)atoms.get(i);
        Point3 point=new Point3(d1,d2,d3);
        atomPoints.put(a_mopac,point);
      }
    }
  }
  
  Atom at1,at2;
  // Each heavy atom gets a single bond to every hydrogen closer than 1.7; a hydrogen near two
  // heavy atoms gets two bonds.
  for(Iterator ii=atoms.iterator(); ii.hasNext(); ){
    at1=(Atom)ii.next();
    if(at1.isHydrogen()) continue;
    Point3 atom1_point=(Point3)atomPoints.get(at1);
    for(Iterator jj=atoms.iterator(); jj.hasNext(); ){
      at2=(Atom)jj.next();
      if(at2.isHydrogen()){
        double d=Point3.distance(atom1_point,(Point3)atomPoints.get(at2));
        if(d<1.7){
          Bond b=new Bond(at1,at2,Bond.SINGLE);
          connectivity.addBond(b);
        }
      }
    }
  }
  // Each heavy-atom pair is checked once (jo > izo). The limit rises to 2.2 if either atomic
  // number exceeds 13, so carbon and sulfur at 1.8 are bonded with order 0.
  for(int izo=0; izo<atoms.size()-1; izo++){
    at1=(Atom)atoms.get(izo);
    if(at1.isHydrogen()) continue;
    Point3 atom1_point=(Point3)atomPoints.get(at1);
    for(int jo=izo+1;jo<atoms.size(); jo++){
      at2=(Atom)atoms.get(jo);
      if(at2.isHydrogen()) continue;
      double d=Point3.distance(atom1_point,(Point3)atomPoints.get(at2));
      double limit=1.7;
      if(at1.getAtomicNumber()>13||at2.getAtomicNumber()>13) limit=2.2;
      if(d<limit){
        Bond b=new Bond(at1,at2);
        b.setOrder(0);
        connectivity.addBond(b);
      }
    }
  }
  connectivity.fillConnections(true);
  for(Iterator ii=connectivity.atomIterator(); ii.hasNext(); ){
    at1=(Atom)ii.next();
    if(at1.isHydrogen()) continue;
    double charge=0.0;
    int hydrogenCount=0;
    for(Iterator ii2a=at1.atomIterator(); ii2a.hasNext(); ){
      at2=(Atom)ii2a.next();
      if(!at2.isHydrogen()) continue;
      hydrogenCount++;
      charge+=at2.getProperty("MopacCharge");
    }
    // For example, hydrogen charges of 0.10 and 0.20 give 0.15.
    if(hydrogenCount>0) at1.setProperty("AttachedHydrogenCharge",charge/hydrogenCount);
  }
  prepareMolecule();
}
final void parseFile(String f, Molecule xmolecule) throws ParsingException{
  List v=new ArrayList();
  // The stream closes on exit; an I/O error only prints a message and returns, leaving the
  // molecule unparsed.
  try(FileInputStream fis=new FileInputStream(f)){
    BufferedReader br=new BufferedReader(new InputStreamReader(fis));
    String line;
    while((line=br.readLine())!=null) v.add(line);
  }catch(IOException ex){
   System.err.println("Problem with input/output file.");
    System.err.println(ex);
    return;
  }
  parseLines(v,xmolecule);
}
}
