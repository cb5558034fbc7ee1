/*
 * Pairs an atom with its index, a visit count and a parent index, -1 until set.
 */
package dortafen.mdk;

final class AtomNode{
  Atom atom=null;
  int index;
  int visits=0;
  int parent=-1;
  
  AtomNode(SmilesParser parser, Atom a, int x){
    atom=a;
    index=x;
  }
}
