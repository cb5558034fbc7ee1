/*
 * Wraps a ring for sorting by descending score: a higher score compares as smaller, so it sorts
 * first.
 */
package dortafen.mdk;

import java.util.List;

final class RingEnergyComparator implements Comparable{
  Ring2 ring;
  RingEnergyComparator(Ring2 ring, List ringatoms){
    this.ring=ring;
  }

  @Override
  public final int compareTo(Object obj){
    double d1=ring.score;
    RingEnergyComparator re=(RingEnergyComparator)obj;
    double d2=re.ring.score;
    if(d1>d2) return -1;
    if(d1<d2) return 1;
    return 0;
  }
}
