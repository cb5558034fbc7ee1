package dortafen.mdk;

import java.util.ArrayList;

final class QueryBond extends Bond {
  AtomQuery2 queryType;
  
  QueryBond(Bond b, AtomQuery2 query){
    super();
    atom1=b.atom1;
    atom2=b.atom2;
    queryType=query;
    // With no query given, a plain bond between non-aromatic, unattached atoms matches single
    // bonds only; otherwise it matches single or aromatic (either subquery).
    if(queryType==null){
      if(!atom1.isAromatic() && !atom2.isAromatic() && !atom1.hasAttachment() && !atom2.hasAttachment()){
        queryType=new AtomQuery2(1,true);
      }else{
        AtomQuery2 at=new AtomQuery2(1,true);
        AtomQuery2 at2=new AtomQuery2(6,true);
        queryType=new AtomQuery2();
        queryType.subQueries=new ArrayList();
        queryType.subQueries.add(at);
        queryType.subQueries.add(at2);
        queryType.matchAll=false;
      }
    }
  }
  QueryBond(Atom a1, Atom a2, Bond b){
    super();
    atom1=a1;
    atom2=a2;
    if(b.isAromatic()){
      queryType=new AtomQuery2(6,true);
    }else if(b.order()==0){
      if(!atom1.isAromatic() && !atom2.isAromatic()){
        queryType=new AtomQuery2(1,true);
      }else{
        AtomQuery2 at=new AtomQuery2(1,true);
        AtomQuery2 at2=new AtomQuery2(6,true);
        queryType=new AtomQuery2();
        queryType.subQueries=new ArrayList();
        queryType.subQueries.add(at);
        queryType.subQueries.add(at2);
        queryType.matchAll=false;
      }
    }else{
      queryType=new AtomQuery2(b.order(),true);
    }
  }
  
  @Override
  public final String toString(){
    return "QueryBond "+atom1.atomId+" "+atom2.atomId+" "+queryType.toString();
  }
  
  @Override
  public final void print(){ System.out.println(toString()); }
}
