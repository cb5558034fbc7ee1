/*
 * Turns a Molfile/SD record, given as a list of lines, into the molecule's connectivity: a title
 * and two skipped header lines, a counts line, fixed-column atom and bond blocks, "M  "-style
 * property lines, then "> <name>" data items up to "$$$$". The constructor runs parseConnectivity,
 * which also fills the property, 2D and 3D coordinate maps. It then stores them in a MolData,
 * using 3D coordinates only when some z was nonzero, calls prepareMolecule and records bond
 * up/down marks. Most problems go to report.prefix or info items; any RuntimeException while
 * parsing becomes a ParsingException that names the last line read.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import dortafen.util.Format;

final class MolfileParser extends ChemParser{
  private MolData data=null;
  /**
   * Maps a property name to the list of its value lines, plus "nameline" for the title when kept.
   */
  private Map properties=null;
 /**
  * Atom to Point2 with the file's y negated; stereo assignment reads this map.
  */
 private Map originalCoordinates=null;
 private Map coordinates3D=null;
 private boolean reformatExponents=true;
 /**
  * Set when any atom has a nonzero z coordinate.
  */
 private boolean has3DCoordinates=false;
  
 MolfileParser(List lines, Molecule xmolecule, Control xcontrol) throws ParsingException {
   molecule=xmolecule;
   report=xmolecule.report;
   control=xcontrol;
   properties=new HashMap();
   originalCoordinates=new HashMap();
   coordinates3D=new HashMap();
   // Must run before MolData is built, since it sets has3DCoordinates and fills all three maps.
   connectivity=parseConnectivity(lines);
   data=new MolData();
   if(has3DCoordinates) data.set3DCoordinates(coordinates3D);
   else data.setOriginalCoordinates(originalCoordinates);
   data.setOriginalConnectivity(connectivity);
   data.setDataMap(properties);
   molecule.setData(data);
   prepareMolecule();
   Map map=new HashMap();
   // Collects each bond with a nonzero up/down mark, keyed by the Bond object itself.
   Iterator ii=molecule.bondIterator();
   Bond b;
   while(ii.hasNext()){
     if((b=(Bond)ii.next()).getUpDown()!=0)
       map.put(b,new Integer(b.getUpDown()));
   }
   data.setOriginalUpDown(map);
 }

 private Connectivity parseConnectivity(List lines) throws ParsingException{
   connectivity=new Connectivity();
   connectivity.control=control;
   String line= null;
   Iterator ii=lines.iterator();
   try{
     // The title is kept only when the "nameline" property is requested.
     String title=((String)ii.next()).trim();
     if(control.getKeepProperties()!=null && control.getKeepProperties().contains("nameline")){
       List list1=new ArrayList(); list1.add(title.trim());
       properties.put("nameline", list1);
     }
     ii.next();
     ii.next();
     int apoAtom=-1;
     // The counts line holds the atom count in columns 0-3 and the bond count in 3-6.
     String counts=(String)ii.next();
     int n=parseIntField(counts,0,3);
     int m=parseIntField(counts,3,6);
     // One-based, with slot 0 unused, so the 1-based atom numbers in bond and "M" lines index it
     // directly.
     Atom[] atoms=new Atom[n+1];
     int charge;
     String alia;
     boolean isRadical;
     int tmpisotope;
     Bond b;
     int bondtype;
     double tmpx,tmpy,tmpz;
     for(int i=1;i<=n;i++){
       line=(String)ii.next();
       tmpx=parseDoubleField(line,0,10);
       tmpy=-parseDoubleField(line,10,20);
       tmpz=parseDoubleField(line,20,30);
       if(tmpz!=0) has3DCoordinates=true;
       // The element symbol sits in columns 31-34.
       alia=line.substring(31,34).trim();
       int Ai=AtomicData.getAtomicNumber(alia);
       int rnumber=-1;
       tmpisotope=0;
       if(Ai==AtomicData.STAR||Ai<=0){
         // A disallowed R or * atom only sets report.prefix; the atom is still built and parsing
         // goes on.
         if(alia.equals("*")){
           if(!control.allowRAtoms())  report.prefix="ERROR - R and * atoms not allowed (use -allowr)";
           else report.addInfoItem("molecule contains general atom *");
           Ai=AtomicData.STAR;
           rnumber=AtomicData.STAR;
         }
         else if(alia.startsWith("R")){
           rnumber=0;
           if(!control.allowRAtoms())  report.prefix="ERROR - R and * atoms not allowed (use -allowr)";
           else report.addInfoItem("molecule contains general atom *");
           if(alia.length()>1){
             // Only the one character after R is used, so "R2" gives 2 and "R12" gives 1; a
             // non-digit such as '#' gives a negative number, and setNumber is then skipped.
             rnumber=alia.charAt(1)-48;
           }
           Ai=AtomicData.STAR;
         }
         else if(alia.equals("D")){
           Ai=AtomicData.H; tmpisotope=2;
           report.addInfoItem("Atom 'D' changed into '2H'");
         }
         else if(alia.equals("T")){
           Ai=AtomicData.H;
           tmpisotope=3;
           report.addInfoItem("Atom 'T' changed into '3H'");
         }
         else if(alia.equals("J")){
           Ai=AtomicData.I;
           report.addInfoItem("Atom 'J' changed into 'I'");
         }
         else{
           report.prefix="Not recognized atom '"+alia+"'";
           report.addInfoItem("ERROR - not recognized atom '"+alia+"'");
         }
       }
       // The charge code c means charge 4-c: 1 is +3, 3 is +1, 5 is -1 and 7 is -3, while code 4
       // gives charge 0 and marks a doublet radical.
       charge=parseIntField(line,36,39);
       isRadical=false;
       if(charge!=0){
         // charge code 4 denotes a doublet radical
         if(charge==4) isRadical=true;
         charge=4-charge;
       }
       atoms[i]=new Atom(Ai, charge);
       if(isRadical) atoms[i].setRadicalType(2);
       if(tmpisotope>0) atoms[i].setIsotopeMass(tmpisotope);
       else{
         // Columns 33-36 hold a mass difference added to the rounded element mass; for example, if
         // getMass gives 12.011, (int)(12.511) is 12 and a difference of 1 gives 13.
         tmpisotope=parseIntField(line,33,36);
         if(tmpisotope!=0){
           int tmpi=(int)(AtomicData.getMass(Ai)+0.5);
           atoms[i].setIsotopeMass(tmpi+tmpisotope);
         }
       }
       if(rnumber>=0){
         if(rnumber==AtomicData.STAR){
           atoms[i].setAtomicNumber(AtomicData.STAR);
         }
         else{
           atoms[i].setNumber(rnumber);
         }
       }
       // The hydrogen-count field stores count+1, so 1 means no hydrogens and 0 leaves the count
       // unset.
       tmpisotope=parseIntField(line,42,45);
       if(tmpisotope>0)
         atoms[i].setImplicitHydrogenCount(tmpisotope-1);
       tmpisotope=parseIntField(line,48,51);  //valence
       if(tmpisotope==15)
         atoms[i].setImplicitHydrogenCount(0);
       // Both coordinate maps are always filled; the constructor picks one of them.
       originalCoordinates.put(atoms[i],new Point2(tmpx,tmpy));
       coordinates3D.put(atoms[i],new Point3(tmpx,tmpy,tmpz));
       connectivity.addAtom(atoms[i]);
     } //i
     
     for(int i=1;i<=m;i++){
       line=(String)ii.next();
       int elefrom=parseIntField(line,0,3);
       int eleto=parseIntField(line,3,6);
       bondtype=parseIntField(line,6,9);
       // Bond types outside 1-4 are logged and become 0.
       if(bondtype<=0||bondtype>4){
         report.addInfoItem("Strange bond "+bondtype);
         bondtype=0;
       }
       // Bad atom numbers throw here and surface as a ParsingException.
       b=new Bond(atoms[elefrom],atoms[eleto],bondtype);
       // Type 4 is aromatic: order 0, and both end atoms are flagged aromatic.
       if(bondtype==4){ b.setOrder(0); b.setAromatic(true); atoms[elefrom].setAromatic(true); atoms[eleto].setAromatic(true);}
       // Stereo field in columns 9-12: 1 is up, 6 is down, and 3 or 4 gives a plain mark.
       bondtype=parseIntField(line,9,12);
       if(bondtype==1) b.markUp();
       else if(bondtype==6) b.markDown();
       else if(bondtype==3||bondtype==4) b.mark();
                                                              connectivity.addBond(b);
}//m
String dataHeader;
dataHeader=null;
// Reads property lines until "M  END" or a data header.
while(ii.hasNext()){
  line=(String)ii.next();
  // A data header before M  END is kept in dataHeader so the data loop below reads it first.
  if(line.startsWith("M  END")) break;
  else if(line.startsWith(">")){
    dataHeader=line;
    break;
  }
  else if(line.startsWith("M  CHG")){
		 StringTokenizer st2=new StringTokenizer(line);
		 st2.nextToken(); st2.nextToken();
   // Count, then pairs of atom number and charge; this overrides the charge from the atom block.
   int ncharges=(Integer.valueOf(st2.nextToken())).intValue();
   int atnu,newcharge;
   for(int k=1;k<=ncharges;k++){
     atnu=(Integer.valueOf(st2.nextToken())).intValue();
     newcharge=(Integer.valueOf(st2.nextToken())).intValue();
     atoms[atnu].setFormalCharge(newcharge);
   }
 }
 else if(line.startsWith("M  APO")){
		 StringTokenizer st2=new StringTokenizer(line);
		 st2.nextToken(); st2.nextToken();
   // Only one attachment point is expected; the last atom number read wins.
   int nentries=(Integer.valueOf(st2.nextToken())).intValue();
   if(nentries!=1){
     report.prefix="ERROR - more APO points";
     report.addInfoItem("ERROR - more APO points");
   }
   int atnu;
   double value;
   for(int k=1;k<=nentries;k++){
     atnu=(Integer.valueOf(st2.nextToken())).intValue();
     apoAtom=atnu;
     value=(Integer.valueOf(st2.nextToken())).intValue();
   }
 }
 else if(line.startsWith("M  RAD")){
		 StringTokenizer st2=new StringTokenizer(line);
		 st2.nextToken(); st2.nextToken();              //M  RAD
   int nentries=(Integer.valueOf(st2.nextToken())).intValue();   // number of atoms
   int atnu,rtype;
   for(int k=1;k<=nentries;k++){
     atnu=(Integer.valueOf(st2.nextToken())).intValue();
     rtype=(Integer.valueOf(st2.nextToken())).intValue();
     // Only radical types 1-3 are applied.
     if(rtype<=0||rtype>=4){
       report.addInfoItem("ERROR - strange radical "+line);
     }
     else{
       atoms[atnu].setRadicalType(rtype);
     }
   }
 }
 else if(line.startsWith("M  ISO")){
		 StringTokenizer st2=new StringTokenizer(line);
		 st2.nextToken(); st2.nextToken(); //M  ISO
   int nentries=(Integer.valueOf(st2.nextToken())).intValue();
   int atnu,isot;
   for(int k=1;k<=nentries;k++){
     atnu=(Integer.valueOf(st2.nextToken())).intValue();
     isot=(Integer.valueOf(st2.nextToken())).intValue();
     // Sets the absolute mass, overriding any mass difference from the atom block.
     atoms[atnu].setIsotopeMass(isot);
   }
 }
 else if(line.startsWith("A  ")){
   StringTokenizer st2=new StringTokenizer(line);
   st2.nextToken();
   Atom a1=null;
   int atnu=(Integer.valueOf(st2.nextToken())).intValue();
   // The label is on the following line; atom numbers are 1-based while getAtoms() is 0-based.
   String label=((String)ii.next()).trim();
   a1=(Atom)connectivity.getAtoms().get(atnu-1);
   if(a1.isStar() && label.length()==2 && label.startsWith("R")){
     // A star atom labelled R plus one character takes that digit as its number.
     int iR=label.charAt(1)-'0';
     if(iR>=0) a1.setNumber(iR);
     else report.prefix="Rgroup labelled '"+label+"'";
   }
   else{
     if(!control.ignoreSDFAtomLabels()){
       report.prefix="Inconsistent atom label: atom '"+a1.getSymbol()+"' labelled '"+label+"'";
       report.addInfoItem("ERROR - inconsistent atom label: atom '"+a1.getSymbol()+"' labelled '"+label+"'");
       a1.setAtomicNumber(AtomicData.ERROR_ATOM);  //unknown
     }
   }
 }
 else if(line.startsWith("M  SPA") || line.startsWith("M  SDI")){
   report.prefix="Unprocessable structure - has SPA/SDI keys";
 }
 else if(line.startsWith("G   ")){
   // A "G" line is followed by one more line, which is skipped.
   ii.next();
 }
 else if(line.startsWith("M  STY") || line.startsWith("M  SLB") ||
                                         line.startsWith("M  SAL") || line.startsWith("M  SBL") ||
                                         line.startsWith("M  SMT") || line.startsWith("M  SCN") ||
                                         line.startsWith("M  SBV") || line.startsWith("M  SDS")){
   // Sgroup lines are only logged when polymers are processed; otherwise the record is flagged.
   if(control.processPolymers()){
     report.addInfoItem("ignored_data "+line);
   }
   else{
     report.prefix="Polymer or complex formula - not processed";
     report.addInfoItem("Polymer or complex formula - not processed");
   }
 }
 else{
   report.addInfoItem("ignored_data "+line);
 }
}
// The attachment point becomes an extra star atom numbered 0, added after all file atoms and
// bonded single to the APO atom.
if(apoAtom>0){
  Atom a=new Atom(AtomicData.STAR);
  a.setNumber(0);
  connectivity.addAtom(a);
  Bond b1=new Bond(atoms[apoAtom],a,Bond.SINGLE);
  connectivity.addBond(b1);
}
// Neighbour lists are built only after all bonds, including the attachment bond, exist, and before
// the hydrogen and stereo steps that read them.
connectivity.fillConnections(true);
Valence.assignImplicitHydrogens(connectivity);
for(Iterator ai=connectivity.atomIterator(); ai.hasNext(); ){
  Atom a;
  if((a=(Atom)ai.next()).isAromatic()) Valence.addImplicitSmilesHydrogens(a,control,report);
}
if(control.doStereo()){
  Set StereoCorrectionSet=new HashSet();
  Atom sa;
  for(Iterator ai=connectivity.atomIterator(); ai.hasNext(); ){
    // Stereo comes from the 2D map; atoms whose assignment fails are collected and cleared only
    // after every atom has been tried.
    if(!Stereo.assignAtomStereo(sa=(Atom)ai.next(),originalCoordinates,report)){
      StereoCorrectionSet.add(sa);
    }
  }
  if(control.cleanBadStereoAtoms()){
    for(Iterator iz=StereoCorrectionSet.iterator();iz.hasNext();){
      Stereo.clearUpDown((Atom)iz.next());
    }
  }
}
// The data-item loop first takes any header line held back in dataHeader.
while(ii.hasNext()){
  if(dataHeader!=null){
    line=dataHeader;
    dataHeader=null;
  }
  else line=(String)ii.next();
  if(line.startsWith(">  <") || line.startsWith("> <")){
    // The name lies between the first '<' and the first '>' after position 1: "> <MW>" gives
    // substring(3,5), which is "MW".
    String s=line.substring(line.indexOf("<")+1,line.indexOf(">",1));
    if(control.keepAllProperties()||(control.getKeepProperties()!=null && control.getKeepProperties().contains(s))){
      boolean badfile=false;
      List proplist=null;
      // Values are the non-empty trimmed lines up to a blank line; a '>' line ends the block
      // early, and "$$$$" ends the whole record.
      while(ii.hasNext()){
        line=((String)ii.next()).trim();
        if(line.length()>0){
          if(line.startsWith(">")){
                                   report.addInfoItem("properties block seems to be corrupted");
                                   break;
                                 }
          else if(line.startsWith("$$$$")){
            report.addInfoItem("properties block seems to be incomplete");
            badfile=true;
            break;
          }
          // The list is created on first use, so items with a repeated name append to it.
          if((proplist=(List)properties.get(s))==null){
            proplist=new ArrayList();
            properties.put(s,proplist);
          }
          // Numbers in exponent form are rewritten via Format.f; text that does not
          // parse is kept unchanged.
          if(reformatExponents && (line.indexOf("e+")>0 || line.indexOf("e-")>0)){
            try{
              double e=Double.parseDouble(line);
              line=Format.f(e,0,3);
            }catch(Exception ex){}
          }
          proplist.add(line);
        }
        else break;
      }
      if(badfile) break;
    }
  }
  else if(line.startsWith("$$$$")) break;
}
}catch(RuntimeException e){
  // line is still null if the failure comes before the first atom line.
  throw new ParsingException("Corrupted Molfile:"+line);
 }
 
 return connectivity;
}

private static int parseIntField(String line, int from, int to){
  // A line too short for the field, or a blank field, gives 0; non-numeric text throws
  // NumberFormatException.
  if(line.length()<to) return 0;
  String s=line.substring(from,to);
  s=s.trim();
  if(s.length()==0)
    return 0;
  return Integer.valueOf(s).intValue();
}

private static double parseDoubleField(String line, int from, int to){
  if(line.length()<to) return 0;
  String s=line.substring(from,to);
  s=s.trim();
  if(s.length()==0)
    return 0;
  return Double.valueOf(s).doubleValue();
}

}
