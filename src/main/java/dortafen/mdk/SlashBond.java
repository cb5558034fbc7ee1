/*
 * Keeps a bond with a sign, returned as is for its first atom, negated for its second; any other
 * atom exits the process.
 */
package dortafen.mdk;

final class SlashBond{
  private Bond bond;
  private int sign;
  
  SlashBond(SmilesParser par, Bond b, int sign){
    bond=b;
    this.sign=sign;
  }
  
  final int signFor(Atom a){
    if(a==bond.atom1){
      return sign;
    }else if(a==bond.atom2){
      return -sign;
    }
    System.err.println("Error in SlashBond processing");
    System.exit(-1);
    return 0;
  }
}
