/*
 * Builds a query bond whose match rule comes either from a given query or from a source bond. With
 * no query, a bond between non-aromatic atoms without attachments matches single bonds; otherwise
 * it gets two sub-queries, single and aromatic, with matchAll off. The second constructor maps an
 * aromatic source to an aromatic query and order 0 to single, or to that pair when either atom is
 * aromatic. Any other order is matched as is.
 */
package dortafen.mdk;

import java.util.ArrayList;

final class QueryBond extends Bond {
  BondQuery queryType;
  
  QueryBond(Bond b, BondQuery query){
    super();
    atom1=b.atom1;
    atom2=b.atom2;
    queryType=query;
    if(queryType==null){
      if(!atom1.isAromatic() && !atom2.isAromatic() && !atom1.hasAttachment() && !atom2.hasAttachment()){
        queryType=new BondQuery(Bond.SINGLE,true);
      }else{
        BondQuery at=new BondQuery(Bond.SINGLE,true);
        BondQuery at2=new BondQuery(Bond.AROMATIC,true);
        queryType=new BondQuery();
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
      queryType=new BondQuery(Bond.AROMATIC,true);
    }else if(b.order()==0){
      if(!atom1.isAromatic() && !atom2.isAromatic()){
        queryType=new BondQuery(Bond.SINGLE,true);
      }else{
        BondQuery at=new BondQuery(Bond.SINGLE,true);
        BondQuery at2=new BondQuery(Bond.AROMATIC,true);
        queryType=new BondQuery();
        queryType.subQueries=new ArrayList();
        queryType.subQueries.add(at);
        queryType.subQueries.add(at2);
        queryType.matchAll=false;
      }
    }else{
      queryType=new BondQuery(b.order(),true);
    }
  }
  
  @Override
  public final String toString(){
    return "QueryBond "+atom1.atomId+" "+atom2.atomId+" "+queryType.toString();
  }
  
  @Override
  public final void print(){ System.out.println(toString()); }
}
