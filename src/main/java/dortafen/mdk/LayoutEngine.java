/*
 * Computes 2D depiction coordinates for every atom of a connectivity table and keeps them as
 * Point2 values in the coords map. layout finds ring fragments and wraps them as scored,
 * fused-linked Ring2 objects. It can pin the first matching template, then hands over to
 * placeRings. placeRings lays out fused ring clusters one by one and joins them with chain paths,
 * then places the remaining chain atoms and runs overlap cleanup, optimisation, orientation, wedge
 * assignment and centring, in that order. Placement state lives in each point's serial and each
 * ring's centered flag. Several breadth-first searches reuse Atom.variable as a level counter, so
 * positionPath must directly follow the search that set those levels.
 */
package dortafen.mdk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import dortafen.util.Format;

/**
 * 2D coordinate generation facility
 */
public class LayoutEngine {
   /**
    * Set by layout; the placement, overlap and orientation methods all iterate its atoms and
    * bonds, so they only make sense after layout has stored it.
    */
   private Connectivity connectivity; // the molecule being worked on
   /**
    * Filled in layout from the fragmenter's rings and kept in Ring2's sort order. A ring's
    * centered flag marks it as laid out, which selectRing, findUnfinishedRing and
    * findSmallestFusedRing read.
    */
   List rings = new ArrayList(); // all rings which will be laid out
   /**
    * Created in layout with one fresh point per atom. Many steps store a new Point2 for an atom
    * instead of editing the old one, so a point fetched earlier can be stale; placeRings relies on
    * this by saving two points, moving a cluster and putting the saved ones back.
    */
   Map coords; // hash map associating atoms with their coordinates
   /**
    * The cluster built last in placeRings stays here, and orientMolecule uses it when exactly one
    * cluster was laid out.
    */
   private List cluster; // cluster of fused rings currently laid out
   /**
    * Counted up once per cluster in placeRings; orientMolecule only tries its ring-based
    * orientation when the count is 1.
    */
   private int clusterCount = 0; // number of clusters
   /**
    * Written by centerMolecule: width is the x span plus twice the side margin, height the y span
    * plus RBOND.
    */
   double totalWidth, totalHeight; // bounding dimensions of laid out molecule
   /**
    * Keys are SubstructureSearch queries, values map query atoms to Point2. layout takes the first
    * key, in the map's iteration order, whose match succeeds, so with several matching templates
    * the map type decides which one wins.
    */
   private Map templates = null; // template set (keys = substructure searches)
   private boolean debug = false; // print layout info
   private boolean debugJme = false; //print intermediate molecules in JME format
   private boolean debugEZ = false; // print EZ-bond processing
   /**
    * While true, placeAtom returns right after placing instead of resolving overlaps; placeRings
    * sets it only around re-placing the link atom of a new cluster, whose coordinates are
    * temporary at that point.
    */
   private boolean placingBond = false;
   /**
    * Number of atoms still overlapping after all stages of cleanFinalOverlaps; only written there.
    */
   private int overlapCount = 0;
   /**
    * Set by applyTemplate. When true, flipToReduce refuses to move atoms carrying the template
    * serial, placeAllClusters does not seed an acyclic layout at the origin, and orientMolecule
    * keeps the template's orientation.
    */
   private boolean templateUsed = false;
   public static final double RBOND = 1.4; // standard bond length
   private static byte STATE_NONE = 0;
   private static byte STATE_ONE = 1;
   private static byte STATE_TWO = 2;
   private static byte STATE_THREE = 3;
   private static byte STATE_NINE = 9;
   private static byte STATE_FLAG = 1;
   private boolean useFlag = false;

   /**
    * Taken at the start of layout. placeAtom, placeRings and cleanFinalOverlaps stop overlap
    * repair once 200 ms (with fastImage), 2000 ms or 3000 ms have passed since then, so the
    * drawing can depend on machine speed.
    */
   private long startTime;
   private long lastTime;
   public static boolean fastImage = false; // skip expensive overlap handling after a short time
   /**
    * Static like fastImage, so the setting applies to every engine. Any value above zero replaces
    * the normal orientation in orientMolecule; if the R atoms needed by the mode are missing, a
    * warning is printed and the molecule keeps its layout orientation without the hexagon
    * alignment.
    */
   public static int doRLayout = 0; //controls layout of R groups
   // 1 = first R atom and its parent aligned
   // 2 = R1-R2 aligned
   // 3 = R1-R2 aligned, R1 not above R3

   /**
    * Set a template map for the layout engine. This allows a method to
    * fit the depiction to a predefined shape. The structures are held
    * as MDK substructure search templates, with each
    * template entry associated with a Map object containing the coordinates
    * of the atoms of the substructure query. The coordinate Map is keyed
    * by the query atoms.
    * @param templates the hash map containing MDK substructure queries with associated Maps which contain query atom keys and associated coordinates (Point2)
    */
   public void setTemplates(Map templates) {
      // Stored by reference and read only by layout, so it has to be set before layout is called
      // to take effect.
      this.templates = templates;
   }

   /**
    * Generate 2D coordinates for a molecule represented by a MDK connectivity table.
    * @param connectivity connectivity table for which the layout is computed.
    */
   final void layout(Connectivity connectivity) {
      SubstructureSearch dsearch;
      Map match;
      // A null or atom-less table returns before any field is touched, so coords keeps its old
      // value and no coordinates are produced.
      if (connectivity == null || connectivity.atomCount() == 0) return;
      this.connectivity = connectivity;

      // All wedge markings are cleared first because assignStereoBonds only picks bonds whose
      // up/down value is zero; markings left from an earlier layout would block candidates.
      for (Iterator i = connectivity.bondIterator(); i.hasNext();) ((Bond) i.next()).setUpDown(0);
      if (debug) {
         System.out.println("<script src='jsme/jsme.nocache.js'></script>");
         System.out.println("<pre>");
      }
      // Both timers restart for every layout call, so each molecule gets its own time budget for
      // overlap repair.
      startTime = System.currentTimeMillis();
      lastTime = startTime;

      // The fragmenter is configured and asked for simple rings; each fragment it returns becomes
      // one Ring2 built from its atom list, in the set's iteration order.
      Fragmentizer f = new Fragmentizer(connectivity); // fragmentize
      f.keepExocyclicMultipleBonds(false);
      f.skipSmilesSet(true);
      f.getSimpleRings();
      // create Ring2 objects for the fragments
      Set s = f.getFragments();
      for (Iterator i = s.iterator(); i.hasNext();) {
         Fragment fr = (Fragment) i.next();
         Ring2 ring = new Ring2(fr.getAtoms());
         rings.add(ring);
      }

      // Fused links must exist before computeScore runs. The sort that follows orders rings by
      // Ring2's comparison, and later loops and the tie-breaking in selectRing follow this order.
      linkRings(); // fuse rings together (get neighbor arrays)
      for (Iterator i = rings.iterator(); i.hasNext();) {
         Ring2 ring = (Ring2) i.next();
         ring.computeScore();
      }
      Collections.sort(rings);
      if (debug) {
         for (Iterator i = rings.iterator(); i.hasNext();) System.out.println(i.next());
      }
      for (Iterator i = rings.iterator(); i.hasNext();) {
         Ring2 r = (Ring2) i.next();
         // Each ring's fusedLinks are sorted as well, which fixes the order in which placeRings
         // grows clusters and in which inlineRing and findReferencePoint visit neighbours.
         Collections.sort(r.fusedLinks);
      }

      /*
       * Remove large rings whose atoms are all covered by another large ring
       * of the same size together with the smaller rings.
       */
      if (rings.size() >= 3) {
         // Walks from the end of the sorted list; index 0 is never the outer ring because nothing
         // precedes it. For each large ring, every earlier large ring of equal size is tested. The
         // atoms of the later ring that are in neither the earlier ring nor any ring smaller than
         // it are collected, and if none remain the earlier ring is dropped. Example: two
         // 10-membered rings whose differing atoms all lie in 6-membered rings make the earlier
         // one a dummy.
         Set dummyRings = new HashSet();
         for (int i = rings.size() - 1; i > 0; i--) {
            Ring2 ring = (Ring2) rings.get(i);
            if (!ring.isLarge()) continue;
            // A ring already marked as dummy is not used as the outer ring, so it cannot remove
            // further rings.
            if (dummyRings.contains(ring)) continue; // already removed
            for (int ii = i - 1; ii >= 0; ii--) {
               Ring2 ring2 = (Ring2) rings.get(ii);
               if (!ring2.isLarge()) continue;
               if (ring.size() != ring2.size()) continue; // not same size
               Set shared = new HashSet(ring.atoms);
               shared.removeAll(ring2.atoms);
               for (Iterator ri = rings.iterator(); ri.hasNext();) {
                  Ring2 ring3 = (Ring2) ri.next();
                  if (ring3.size() < ring2.size()) shared.removeAll(ring3.atoms);
               }
               if (shared.size() == 0) dummyRings.add(ring2);
            }
         }
         // After removal the links and scores are rebuilt, because remaining rings may still hold
         // links to dropped rings. The rings list itself is not sorted again and keeps the order
         // from the first sort.
         if (dummyRings.size() > 0) {
            if (debug) System.out.println("Removing " + dummyRings.size() + " dummy rings");
            rings.removeAll(dummyRings);
            linkRings();
            for (Iterator i = rings.iterator(); i.hasNext();) {
               Ring2 ring = (Ring2) i.next();
               ring.computeScore();
               if (debug) {
                  System.out.println(ring);
               }
            }
            for (Iterator i = rings.iterator(); i.hasNext();) {
               Ring2 ring = (Ring2) i.next();
               Collections.sort(ring.fusedLinks);
            }
         }
      }

      // first of all place coordinates as a hash map
      coords = new HashMap(connectivity.atomCount());
      Atom a;
      Point2 p;
      // Every atom gets its own Point2 before any placement, so coordinates() finds a point for
      // each atom of the table; whether the atom is placed is read from the point's serial, not
      // from map presence.
      for (Iterator i = connectivity.atomIterator(); i.hasNext();) {
         a = (Atom) i.next();
         p = new Point2();
         coords.put(a, p);
      }
      // Only the first matching template is applied: its atoms are pinned, rings it covers
      // completely are centred, and placeRings(true) grows the rest of the molecule from them.
      if (templates != null) {
         dsearch = null;
         match = null;
         for (Iterator i = templates.keySet().iterator(); i.hasNext();) {
            SubstructureSearch ss = (SubstructureSearch) i.next();
            if (ss.match(connectivity)) {
               // The match map is keyed by query atoms and holds the matched molecule atoms, which
               // is how applyTemplate pairs template points with atoms.
               match = ss.getAtomMatchMap();
               dsearch = ss;
               break;
            }
         }
         if (dsearch != null) {
            applyTemplate(match, (Map) templates.get(dsearch));
            placeRings(true);
            return;
         }
      }
      // Without a usable template, placement starts from the best-scoring ring of the whole
      // molecule, isolated or not.
      placeRings(false);
   }

   /**
    * Iterate over the rings, and place them cluster by cluster
    */
   private void placeRings(boolean templateApplied) {
      long startingTime = System.currentTimeMillis();
      Ring2 ring = null;
      boolean newClusterLink = false;
      List path;

      /*
       * First we choose the most complex ring as a starting point. If we have
       * a template, we rather chain subsequent rings on the template placed atoms.
       */
      if (!templateApplied) ring = selectRing(true, rings);
      else {
         // With a template, a connected unfinished ring is preferred; otherwise the ring holding
         // most template-placed atoms is taken, ties going to the higher score. Example: two rings
         // with 3 placed atoms and scores 5 and 7 give the score-7 ring. Rings with no placed atom
         // are never chosen by this fallback.
         ring = selectRing(false, rings);
         if (ring == null) { // choose the ring with the most placed atoms
            int max = 0;
            for (Iterator ir = rings.iterator(); ir.hasNext();) {
               Ring2 candidate = (Ring2) ir.next();
               int score = 0;
               for (Iterator ia = candidate.atoms.iterator(); ia.hasNext();) {
                  Atom a = (Atom) ia.next();
                  if (isPlaced(a)) {
                     score++;
                  }
               }
               if (score != 0) {
                  if (score > max) {
                     max = score;
                     ring = candidate;
                  }
                  else if (score == max && candidate.score > ring.score) ring = candidate;
               }
            }
         }
         if (ring != null) {
            // The ring's already placed atoms, as returned by flaggedPath, make placeRingAt choose
            // between a free, a spiro and a fused placement.
            List neighborPath = ring.flaggedPath(coords);
            placeRingAt(ring, neighborPath, 0.0);
         }
         // A template ring was placed, so the first cluster below is started with isolated rings
         // excluded; later clusters reset this flag.
         if (ring != null) newClusterLink = true;
         // With no ring touching the template, findConnectedRing places the chain from the
         // template to the nearest ring and returns that ring, or null when none is reachable.
         if (ring == null) ring = findConnectedRing(); // any new ring to work on
      }
      // Each pass lays out one cluster of fused rings and, if the cluster hangs off earlier atoms
      // by a single atom, moves it into place. The loop ends when neither selectRing nor
      // findConnectedRing yields a ring.
      while (ring != null) {
         boolean asRoot = newClusterLink;
         clusterCount++;
         cluster = new ArrayList();
         cluster.add(ring);
         boolean isBigGuy = false;
         if (ring.isLarge()) {
            isBigGuy = true;
         }
         // expand cluster by adding fused rings
         while (true) {
            // Grows the cluster to all rings reachable through fusedLinks: each pass adds the not
            // yet collected neighbours of all cluster rings, and the loop stops on a pass that
            // adds nothing. Already centred rings are collected too.
            List rl = new ArrayList(); // ring links
            for (Iterator ir = cluster.iterator(); ir.hasNext();) {
               Ring2 r = (Ring2) ir.next();
               for (Iterator l = r.fusedLinks.iterator(); l.hasNext();) {
                  RingEnergyComparator link = (RingEnergyComparator) l.next();
                  Ring2 f = link.ring;
                  if (cluster.contains(f)) continue; // to avoid double assignments
                  if (rl.contains(f)) continue;
                  rl.add(f);
               }
            }
            if (rl.size() == 0) break;
            cluster.addAll(rl);
         }

         if (debug) System.out.println("Doing cluster with " + cluster.size() + " rings");
         Atom ctop = null;
         Atom cbot = null;
         Point2 cpbot = null;
         Point2 cptop = null;
         double exocAngle = 0.0;
         path = ring.flaggedPath(coords);
         // A single placed ring atom means the cluster is attached through a chain atom that
         // findConnectedRing placed.
         if (path.size() == 1) { // the single atom touching the already placed atoms
            // The link atom ctop and its placed neighbour cbot keep their current Point2 objects.
            // Setting their serial to 0 makes them count as unplaced, so the cluster is laid out
            // on its own and later moved onto these saved positions.
            ctop = (Atom) path.remove(0);
            cptop = coordinates(ctop);
            cptop.serial = 0;
            cbot = (Atom) getPlacedNeighbors(ctop).get(0);
            cpbot = coordinates(cbot);
            cpbot.serial = 0;
            // Passed down as placeSimpleRing's outAngle, so a free first ring of this cluster is
            // built from the point (15, 0) instead of the origin.
            exocAngle = 15.0;
         }
         // The cluster's starting ring may be isolated unless the cluster continues a template
         // ring; its placed atoms decide how placeRingAt attaches it.
         ring = selectRing(!asRoot, cluster); // find starting ring of cluster
         if (ring != null) {
            path = ring.flaggedPath(coords);
         }
         if (debug) System.out.println("starting cluster with " + ring);
         // Rings of the cluster are placed one at a time in score order. placeRingAt ends by
         // centring each ring, and the loop moves on to the next uncentred connected ring until
         // none is left.
         while (ring != null) {
            placeRingAt(ring, path, exocAngle);
            ring = selectRing(false, cluster);
            if (ring == null) break;
            path = ring.flaggedPath(coords);
         }

         if (isBigGuy) {
            placeMacroRings(cluster);
         }
         // Refines atoms that belong only to rings of eight or more atoms in this cluster; with no
         // such atoms nothing moves.
         placeMacroRings(cluster);
         if (ctop != null) { // rotate the new cluster onto its link atom
            // placingBond keeps placeAtom from resolving overlaps while cbot is placed as a
            // substituent of ctop in the cluster's new frame, which gives the bond direction the
            // cluster would need.
            placingBond = true;
            placeAtom(cbot, ctop);
            placingBond = false;
            path = getPlacedNeighbors(ctop);
            // Angles come from atan2(dx, dy), so they are measured from the y axis toward x. theta
            // is the turn from the bond direction in the new frame (a1) to the saved one (a2), and
            // the rotation below uses the same convention. Example: a1 = 90 degrees and a2 = 0
            // give theta = -90 degrees, which maps (1, 0) to (0, 1).
            double a2 = Math.atan2(cptop.x - cpbot.x, cptop.y - cpbot.y);
            double a1 = Math.atan2(getX(ctop) - getX(cbot), getY(ctop) - getY(cbot));
            double theta = a2 - a1;
            double s = Math.sin(theta);
            double com = Math.cos(theta);
            // origin is the offset from ctop's saved point to its new one; subtracting it after
            // the rotation lands ctop's group on the saved position.
            double originX = getX(ctop) - cptop.x;
            double originY = getY(ctop) - cptop.y;
            // The moved atoms are the cluster's ring atoms plus everything already placed next to
            // ctop. ctop and cbot are skipped because their saved points are put back below.
            Set rotationList = new HashSet();
            rotationList.addAll(path);
            for (Iterator it = cluster.iterator(); it.hasNext();) {
               Ring2 r = (Ring2) it.next();
               rotationList.addAll(r.atoms);
            }
            for (Iterator it = rotationList.iterator(); it.hasNext();) {
               Atom a = (Atom) it.next();
               if (a == cbot || a == ctop) continue;
               Point2 ap = coordinates(a);
               // translation to 0,0
               ap.x -= getX(ctop);
               ap.y -= getY(ctop);
               // rotation - uses sin/cos values from above
               double xd = ap.x * com + ap.y * s;
               double yd = -ap.x * s + ap.y * com;
               // retranslation, taking off the recentering of coordinate system
               ap.x = xd + getX(ctop) - originX;
               ap.y = yd + getY(ctop) - originY;
            }
            // The saved points go back into the map with serial 1, replacing the temporary ones
            // placeAtom created, so both atoms count as placed again at their original positions.
            cptop.serial = 1;
            coords.put(ctop, cptop);
            cpbot.serial = 1;
            coords.put(cbot, cpbot);
            Bond t = (Bond) cbot.connections.get(ctop);
            // For a double link bond, the first placed neighbour on each side is compared. If the
            // drawn geometry disagrees with the stored E/Z configuration, the whole moved group is
            // mirrored across the ctop-cbot line. Without both neighbours only an error line is
            // printed and nothing is flipped.
            if (t.order() == 2) { // link is a double bond
               Atom adi = null;
               Atom adl = null;
               Atom a;
               for (Iterator it = cbot.atomIterator(); it.hasNext();) {
                  a = (Atom) it.next();
                  if (a == ctop) continue;
                  if (isPlaced(a)) {
                     adi = a;
                     break;
                  }
               }
               for (Iterator it = ctop.atomIterator(); it.hasNext();) {
                  a = (Atom) it.next();
                  if (a == cbot) continue;
                  if (isPlaced(a)) {
                     adl = a;
                     break;
                  }
               }
               if (adi == null || adl == null) System.err.println("EZ error R (2011.4)");
               else {
                  boolean t1 = isTransConfig(adi, cbot, ctop, adl);
                  boolean t2 = isOnSameSide(coordinates(adi), coordinates(cbot), coordinates(ctop), coordinates(adl));
                  if (debugEZ) System.out.println("EZ RING " + t1 + " " + t2);
                  if (t1 != t2) flipGroup(rotationList, ctop, cbot);
               }
            }
            // Ring centre points are recomputed because the rotation moved ring atoms, and later
            // fusion and overlap scoring read the centres.
            for (Iterator i = rings.iterator(); i.hasNext();) { // recenter previous rings
               Ring2 r = (Ring2) i.next();
               if (r.centered) {
                  r.center(coords);
               }
            }
            rotationList.remove(cbot);
            // Overlap repair is skipped once 200 ms have passed in fastImage mode, and in any mode
            // after 2000 ms.
            Map overlaps = findOverlaps();
            boolean doOver = true;
            if (overlaps.size() > 0) {
               if (fastImage) {
                  long now = System.currentTimeMillis();
                  if (now - startTime > 200) doOver = false;
               }
               if (doOver && System.currentTimeMillis() - startTime < 2000) resolveOverlap(rotationList);
            }
            if (debug) testJME("Positioning new cluster");
         }

         newClusterLink = false;
         // The next cluster starts from the best remaining connected ring, or from the ring
         // reached by placing a chain path; null from both ends the loop.
         ring = selectRing(false, rings);
         if (ring == null) {
            ring = findConnectedRing();
         }
      }
      // The order matters. Chain atoms are placed first, then overlaps and extreme bond lengths
      // are repaired. Wedges are assigned only after orientMolecule, which may mirror the drawing
      // and would otherwise invert them. centerMolecule only translates, so it comes last.
      placeAllClusters();
      cleanFinalOverlaps();
      optimiseUglyDepiction();
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         nudgeAwayFromBonds((Atom) it.next());
      }
      orientMolecule();
      assignStereoBonds(); // up/down bonds at stereo centers
      centerMolecule();
   }

   /**
    * Select the not yet centered ring with the highest score. Unless
    * isolated rings are allowed, only connected rings are considered.
    */
   private Ring2 selectRing(boolean allowIsolated, List ringList) {
      // bestScore starts at 0 and only a strictly higher score replaces the best, so rings scoring
      // 0 or less are never returned and on ties the earliest ring in the list wins. null means no
      // candidate.
      Ring2 best = null;
      double bestScore = 0.0;
      for (Iterator i = ringList.iterator(); i.hasNext();) {
         Ring2 ring = (Ring2) i.next();
         if (ring.centered) continue;
         if (!allowIsolated && !ring.isConnected()) continue;
         if (ring.score > bestScore) {
            best = ring;
            bestScore = ring.score;
         }
      }
      if (debug) System.out.println("Most complex ring todo - " + best);
      return best;
   }

   /**
    * Recenter all rings which are already centered.
    */
   private void centerRings() {
      // Recomputes the centre of every laid-out ring after atoms were moved, keeping the centre
      // points read by findReferencePoint, overlapScore and cleanFinalOverlaps in step with the
      // atoms.
      for (Iterator i = rings.iterator(); i.hasNext();) {
         Ring2 ring = (Ring2) i.next();
         if (ring.centered) {
            ring.center(coords);
         }
      }
   }

   /**
    * Main entry for ring placement.
    */
   private void placeRingAt(Ring2 ring, List neighborPath, double exocAngle) {
      // No placed atom: the ring is laid out freely, offset by exocAngle along x.
      if (neighborPath.size() == 0) {
         placeSimpleRing(ring, null, exocAngle);
      }
      else if (neighborPath.size() == 1) { // spiro
         Atom spiroAtom = (Atom) neighborPath.get(0);
         // A spiro atom with exactly three connections has one bond besides its two ring bonds, so
         // the ring is built like a simple ring hung on that atom; other connection counts go
         // through placeSpiro.
         if (spiroAtom.connections.size() == 3) {
            placeSimpleRing(ring, spiroAtom, 0.0);
         }
         else {
            placeSpiro(ring, spiroAtom);
         }
      }
      else {
         // Two or more placed atoms: if a laid-out large ring is fused to this one, the ring is
         // inlined against it; otherwise it is fused onto the placed path.
         Ring2 firstRing = findSmallestFusedRing(ring);
         if (firstRing != null) {
            inlineRing(ring, firstRing);
         }
         else {
            fuseRing(ring, neighborPath);
         }
      }
      // E/Z repair runs before centring, so the centre reflects any atom it moves.
      fixEZBonds(ring);
      ring.center(coords);
   }

   /**
    * Place a simple, unfused monocyclic ring.
    * @param spiroAtom if not null, the already placed atom the ring is attached to
    * @param outAngle x offset of the ring when no atom is given
    */
   private void placeSimpleRing(Ring2 ring, Atom spiroAtom, double outAngle) {
      Point2 corePoint = null;
      Point2 p0;
      Point2 p1;

      // Without an anchor the ring is built from the point (outAngle, 0) with a far reference at
      // (-100, 0), so free rings all get the same orientation.
      if (spiroAtom == null) {
         p0 = new Point2(outAngle, 0.0);
         p1 = new Point2(-100.0, 0.0);
      }
      else {
         p0 = coordinates(spiroAtom);
         List refAtoms = getPlacedNeighbors(spiroAtom);
         p1 = coordinates(refAtoms.get(0));
         // The atom list is rotated so the spiro atom comes first and gets the anchor position;
         // e.g. [a, b, c, d, e, f] with c as spiro atom becomes [c, d, e, f, a, b].
         int startId = ring.atoms.indexOf(spiroAtom);
         if (startId != 0) { // shift ring so that it starts with the spiro atom
            List erl = ring.atoms;
            List nerl = new ArrayList(erl.subList(startId, erl.size()));
            nerl.addAll(nerl.size(), ring.atoms.subList(0, startId));
            ring.atoms = nerl;
         }
         // The dihedral reference is the highest-id placed atom next to the spiro atom's placed
         // neighbours; it sets the side on which the ring is built.
         corePoint = coordinates(findDihedralRef(spiroAtom, refAtoms));
      }

      double angle = Math.PI * 2.0 / ring.ringSize;
      // From chord length RBOND = 2r sin(angle/2) follows r^2 = RBOND^2 / (2(1 - cos angle)). For
      // a hexagon the angle is 60 degrees and cos is 0.5, so r^2 = 1.96 and r = 1.4.
      double radius = Math.sqrt((RBOND * RBOND * 0.5) / (1.0 - Math.cos(angle))); // radius giving standard bond length
      Point2 point = new Point2(radius, Math.PI, p0, p1, null);
      // The walk direction is fixed by atom ids. When the third atom's id is below the last one's,
      // the list is reversed and its old first atom moved back to the front, so [a0, a1, ..., a5]
      // becomes [a0, a5, a4, ..., a1] and a spiro atom placed first stays first. The ring needs at
      // least three atoms here.
      if (((Atom) ring.atoms.get(2)).atomId < ((Atom) ring.atoms.get(ring.ringSize - 1)).atomId) {
         if (debug) System.out.println("switch ring orientation");
         Collections.reverse(ring.atoms);
         Object o = ring.atoms.remove(ring.ringSize - 1);
         ring.atoms.add(0, o);
      }
      Set pmarks = null;
      Set mmarks = null;
      // Large rings get zig-zag marks; marked atoms are moved 0.4667 outwards or inwards from the
      // plain radius below, so the ring is not drawn as a plain circle.
      if (ring.isLarge()) {
         pmarks = new HashSet();
         mmarks = new HashSet();
         assignZigZag(ring, pmarks, mmarks);
      }
      if (debug) {
         System.out.println("zig-zag plus/mines");
         System.out.println(pmarks);
         System.out.println(mmarks);
      }
      int atCount = 0;
      double delta;
      double radius2;
      for (Iterator it = ring.atoms.iterator(); it.hasNext();) {
         Atom ringAtom = (Atom) it.next();
         // Atom k sits k ring angles around the ring from the anchor.
         delta = (angle * atCount++);
         radius2 = radius;
         if (ring.isLarge()) {
            if (pmarks.contains(ringAtom)) {
               radius2 += 0.4666666666666666;
            }
            else if (mmarks.contains(ringAtom)) radius2 -= 0.4666666666666666;
         }
         Point2 nextPoint = new Point2(radius2, delta, point, p0, corePoint);
         coords.put(ringAtom, nextPoint);
      }
      if (debug) System.out.println("Simple ring " + ring + " to root " + spiroAtom);
      if (debugJme) testJME();
   }

   /**
    * Compute the zig-zag offsets for a large ring.
    * @param plus  the set which will contain the atoms to be offset outwards
    * @param mines the set which will contain the atoms to be offset inwards
    */
   private void assignZigZag(Ring2 ring, Set plus, Set mines) {
      // Marks are assigned in stages, each working only on atoms not marked yet: carbonyl
      // patterns, substituted atoms, atoms between equal marks, atoms next to a mark, and finally
      // the lowest-id leftover, which goes inward. Each stage returns early once no free atom is
      // left.
      if (!ring.isLarge()) return; // no zigzag for small ring
      Set smallneighbors = new HashSet();
      for (Iterator it = ring.atoms.iterator(); it.hasNext();) {
         Atom a = (Atom) it.next();
         // Atoms in rings of fewer than nine atoms, allene or alkyne centres and atoms carrying an
         // E/Z stereo bond are excluded from marking and keep the plain radius.
         if (isInSmallRing(a)) {
            smallneighbors.add(a);
            continue;
         }
         // weeding out unsaturation
         if (isAlleneOrAlkyne(a)) {
            smallneighbors.add(a);
            continue;
         }
         for (Iterator it2 = a.bondIterator(); it2.hasNext();) {
            Bond b = (Bond) it2.next();
            if (b.isEZStereo()) {
               smallneighbors.add(a);
               break;
            }
         }
      }
      Set exocarbonyls = new HashSet();
      // The ring neighbours of every excluded atom are excluded as well, so the atoms next to a
      // fixed segment also keep the plain radius.
      for (Iterator it = smallneighbors.iterator(); it.hasNext();) {
         Atom a = (Atom) it.next();
         for (Iterator it2 = a.atomIterator(); it2.hasNext();) {
            Atom nn = (Atom) it2.next();
            if (ring.atoms.contains(nn)) exocarbonyls.add(nn);
         }
      }
      smallneighbors.addAll(exocarbonyls); // add direct ring neighbors
      // Carbonyl
      for (Iterator it = ring.atoms.iterator(); it.hasNext();) {
         // A free carbonyl carbon goes outward. A neighbouring N or O goes inward, with the sp3
         // carbon beyond it outward, while an sp3 carbon directly next to the carbonyl goes
         // outward. Example: ring segment CH2-NH-C(=O)-CH2 gives CH2 out, N in, C=O out, CH2 out.
         Atom a = (Atom) it.next();
         if (smallneighbors.contains(a)) continue;
         if (!a.isCarbonylCarbon()) continue;
         plus.add(a);

         Atom p = ring.previousAtom(a);
         if (p.isNorO()) {
            mines.add(p);
            Atom pp = ring.previousAtom(p);
            if (pp.isSp3Carbon()) if (!smallneighbors.contains(pp)) plus.add(pp);
         }
         else if (p.isSp3Carbon()) if (!smallneighbors.contains(p)) plus.add(p);

         p = ring.nextAtom(a);
         if (p.isNorO()) {
            mines.add(p);
            Atom pn = ring.nextAtom(p);
            if (pn.isSp3Carbon()) if (!smallneighbors.contains(pn)) plus.add(pn);
         }
         else if (p.isSp3Carbon()) if (!smallneighbors.contains(p)) plus.add(p);
      }
      // keep track of the other free positions
      Set others = new HashSet(ring.atoms);
      // others holds the ring atoms that are still free; every later stage takes atoms only from
      // it.
      others.removeAll(smallneighbors);
      others.removeAll(plus);
      others.removeAll(mines);
      if (others.size() == 0) return;

      // atoms with substituents
      for (Iterator it = others.iterator(); it.hasNext();) {
         // An atom with a non-terminal substituent goes outward. Otherwise more than three bonds
         // send it outward and a non-carbon goes inward, while plain carbons with only terminal
         // substituents stay free.
         Atom a = (Atom) it.next();
         boolean canMiss = true;
         for (Iterator it2 = a.atomIterator(); it2.hasNext();) {
            Atom na = (Atom) it2.next();
            if (!(ring.atoms.contains(na))) {
               if (na.bondCount() != 1) {
                  canMiss = false;
                  break;
               }
            }
         }
         if (!canMiss) {
            plus.add(a);
            continue;
         }
         if (a.bondCount() > 3) {
            plus.add(a);
         }
         else if (!a.isCarbon()) mines.add(a);
      }
      others.removeAll(plus);
      others.removeAll(mines);
      if (others.size() == 0) return;

      // atoms between two atoms with the same mark
      Atom p;
      boolean loop = true;
      // Alternation: a free atom between two outward atoms goes inward and one between two inward
      // atoms goes outward. Passes repeat while anything changed.
      while (loop) {
         loop = false;
         for (Iterator i = others.iterator(); i.hasNext();) {
            Atom a = (Atom) i.next();
            p = ring.previousAtom(a);
            Atom n = ring.nextAtom(a);
            if (plus.contains(p) && plus.contains(n)) {
               mines.add(a);
               loop = true;
            }
            if (mines.contains(p) && mines.contains(n)) {
               plus.add(a);
               loop = true;
            }
         }
         others.removeAll(plus);
         others.removeAll(mines);
         if (others.size() == 0) return;
      }
      loop = true;
      // Looser pass: any outward neighbour sends an atom inward and any inward neighbour sends it
      // outward. When a pass changes nothing but free atoms remain, the one with the lowest id is
      // marked inward to seed the next pass, so every pass removes at least one atom and the loop
      // ends.
      while (loop) {
         loop = false;
         for (Iterator i = others.iterator(); i.hasNext();) {
            Atom a = (Atom) i.next();
            p = ring.previousAtom(a);
            Atom n = ring.nextAtom(a);
            if (plus.contains(p) || plus.contains(n)) {
               mines.add(a);
               loop = true;
            }
            if (mines.contains(p) || mines.contains(n)) {
               plus.add(a);
               loop = true;
            }
         }
         others.removeAll(plus);
         others.removeAll(mines);
         if (others.size() == 0) return;
         if (loop == false) { // still atoms to be marked: mark the one with the lowest id
            int min = Integer.MAX_VALUE;
            Atom first = null;
            for (Iterator i = others.iterator(); i.hasNext();) {
               Atom a = (Atom) i.next();
               if (a.id() < min) {
                  min = a.id();
                  first = a;
               }
            }
            mines.add(first);
            others.remove(first);
            loop = true;
         }
      }
   }

   /**
    * Fuse the ring with inlining (one atom or more in common)
    */
   private void inlineRing(Ring2 ring, Ring2 originalRing2D) {
      // The shared atoms with the large parent ring define the arc. completeness, the ring count
      // minus that shared count, later decides whether the shared atoms are straightened.
      List common = ring.sharedAtoms(originalRing2D);
      int nc = common.size();
      int completeness = rings.size() - nc;
      if (debug) System.out.println("Inline ring " + nc + " common " + ring + " parent = " + originalRing2D);

      // A laid-out neighbour ring of five or six atoms (any size when at most one atom is shared
      // with the parent) that shares at least two atoms takes precedence: the ring is fused onto
      // that neighbour instead, and the method returns.
      for (Iterator i = ring.fusedLinks.iterator(); i.hasNext();) {
         RingEnergyComparator link = (RingEnergyComparator) i.next();
         Ring2 r = link.ring;
         if (!r.centered) continue;
         if (!(r.ringSize == 5 || r.ringSize == 6 || nc <= 1)) continue;
         List sharedList = ring.sharedAtoms(r);
         if (sharedList.size() == 1) continue;
         if (debugJme) System.out.println("fused inlined ring");
         fuseRing(ring, sharedList);
         ring.center(coords);
         return;
      }

      // The shared atoms span nc - 1 ring angles, and h is the distance from the new ring's centre
      // to the chord of that arc. Example: a 12-ring has an angle of 30 degrees and r = 2.705;
      // with 4 shared atoms the arc is 90 degrees and h = 2.705 * cos 45 = 1.913.
      double angle = Math.PI * 2.0 / ring.ringSize;
      double radius = Math.sqrt((RBOND * RBOND * 0.5) / (1.0 - Math.cos(angle)));
      Atom refAtom0 = (Atom) common.get(0);
      Atom refAtom1 = (Atom) common.get(nc - 1);
      Point2 p0 = new Point2(coordinates(refAtom0), coordinates(refAtom1));
      double atomAngle = angle * (nc - 1);
      Point2 plink;
      boolean yx = false;
      double h = radius * Math.cos(atomAngle * 0.5);
      // When the arc is nearly a half circle, h is about 0 and the parent's centre cannot pick the
      // side; e.g. 5 shared atoms of an 8-ring span 180 degrees. The second shared atom is then
      // used as side reference instead, and yx records this case.
      if (Math.abs(h) > 0.01) {
         if (ring.isLarge()) {
            Point2 origin = originalRing2D.centerPoint;
            plink = new Point2(h, Math.PI / 2.0, p0, coordinates(refAtom0), origin);
         }
         else plink = new Point2(h, Math.PI / 2.0, p0, coordinates(refAtom0), originalRing2D.centerPoint);
      }
      else {
         Atom refAtom2 = (Atom) common.get(1);
         Point2 refPoint2 = coordinates(refAtom2);
         plink = new Point2(0.01, -Math.PI / 2.0, p0, coordinates(refAtom0), refPoint2);
         yx = true;
      }
      List newRing = new ArrayList();
      int idx = ring.atoms.indexOf(refAtom0);

      // The ring is walked from the first shared atom in the direction in which its neighbour is
      // also shared, wrapping at both ends, so shared atoms come first. Example: a 6-ring with the
      // first shared atom at index 4 and index 5 shared gives order 4, 5, 0, 1, 2, 3.
      int inc = 1;
      int nxt = idx + 1;
      if (nxt > ring.ringSize - 1) nxt = 0;
      if (!common.contains(ring.atoms.get(nxt))) inc = -1;
      for (int k = 0; k < ring.ringSize; k++) {
         if (idx > ring.ringSize - 1) idx = 0;
         if (idx < 0) idx = ring.ringSize - 1;
         newRing.add(ring.atoms.get(idx));
         idx = idx + inc;
      }
      double sum0 = 0.0;
      double sum1 = 0.0;
      if (yx) { //  check sides
         for (Iterator it = ring.atoms.iterator(); it.hasNext();) {
            Atom a = (Atom) it.next();
            if (a == refAtom0 || a == refAtom1) continue;
            if (newRing.contains(a)) sum0 += a.atomId;
            else sum1 = a.atomId;
         }
         if (sum1 > sum0) {
            List l = new ArrayList();
            l.add(refAtom0);
            for (int k = newRing.size() - 1; k > 0; k--) {
               l.add(newRing.get(k));
            }
            newRing = l;
            if (debug) System.out.println("revert inlining direction, complex side out");
         }
      }
      Set pmarks = null;
      Set mmarks = null;
      if (ring.isLarge()) {
         pmarks = new HashSet();
         mmarks = new HashSet();
         assignZigZag(ring, pmarks, mmarks);
      }
      // All atoms, shared ones included, are set at angles starting from half the shared arc and
      // decreasing by one ring angle each, with zig-zag offsets for large rings.
      double startAngle = atomAngle * 0.5;
      double radius2;
      for (Iterator it = newRing.iterator(); it.hasNext();) {
         Atom a = (Atom) it.next();
         // coordinate offset for large rings
         radius2 = radius;
         if (ring.isLarge()) {
            if (pmarks.contains(a)) {
               radius2 = radius + 0.4666666666666666;
            }
            else if (mmarks.contains(a)) radius2 = radius - 0.4666666666666666;
         }
         Point2 point = new Point2(radius2, startAngle, plink, p0, coordinates(refAtom1));
         coords.put(a, point);
         startAngle -= angle;
      }
      if (debug) testJME("inline ring done " + newRing.size() + " atoms added");
      // The shared segment is straightened only when completeness exceeds 4 and both rings are
      // large with sizes differing by less than 4; e.g. 6 rings with 2 shared atoms give 4 and
      // skip it.
      if (completeness > 4) {
         if (ring.isLarge() && (Math.abs(ring.ringSize - originalRing2D.ringSize) < 4)) adjustIntersection(ring, originalRing2D);
      }
      ring.center(coords);
      if (debugJme) testJME();
   }

   /**
    * Fuse the ring with connectivity (terminal fusion)
    */
   private void fuseRing(Ring2 ring, List common) {
      // The ring's unplaced atoms, from complementPath, are laid on an arc between the two ends of
      // the shared path, so common must start and end with those ends.
      List newAtoms = ring.complementPath(common);
      int size = common.size();
      if (debug) System.out.println("Fused ring - " + size + " common " + ring);
      // Nothing is added when all ring atoms are already shared.
      if (size == ring.size()) {
         if (debug) System.out.println("all atoms in ring already done");
         return;
      }

      Atom refAtom0 = (Atom) common.get(0);
      Atom refAtom1 = (Atom) common.get(size - 1);
      // The reference point selects the side of the shared chord on which the new arc is built.
      Point2 origin = findReferencePoint(ring, common);
      double angle = Math.PI * 2.0 / ring.ringSize;
      if (newAtoms.size() == 1) {
         // One new atom: the starting angle is 45 degrees, and it is recomputed below unless the
         // long-bond branch ran.
         angle = Math.PI / 4.0;
      }

      // deltaMax is the current distance between the ends; optimiseRadius gets it together with
      // the shared count and the number of new bonds, which is the new atom count plus one.
      double deltaMax = distance(refAtom0, refAtom1);
      double radius = optimiseRadius(deltaMax, angle, size, newAtoms.size() + 1);
      boolean longAdid = false;
      // If a straight chain of the new bonds could not span the ends, a larger circle is used:
      // radius (d^2/4 + 0.5929)/1.54, and the chord's arc acos(1 - d^2/(2r^2)) split into equal
      // steps. Example: 2 new atoms and d = 4.5 give r = 3.672, an arc of 1.319 rad and steps of
      // 0.440.
      if (deltaMax > (RBOND * (newAtoms.size() + 1))) { // bonds get too long
         if (debug) System.out.println("long addin'");
         radius = (deltaMax * deltaMax * 0.25 + 0.5929) / 1.54;
         double a = 1.0 - (deltaMax * deltaMax / (radius * 2.0 * radius));
         angle = Math.acos(a) / (newAtoms.size() + 1);
         longAdid = true;
      }

      // offset is the distance from the circle centre to the chord, sqrt(r^2 - d^2/4). It is
      // negated when the shared interior atoms outnumber the new atoms, or in the long case, which
      // puts the centre on the other side; e.g. a 6-ring with 5 shared atoms has 3 > 1 and flips.
      // A near-zero offset is set to 0.002 so the centre point stays off the chord.
      double offset = Math.sqrt(radius * radius - deltaMax * deltaMax * 0.25);
      if ((size - 2) > (ring.ringSize - size) || longAdid) offset = -offset;
      if (Math.abs(offset) < 0.001) offset = 0.002;
      Point2 p0 = new Point2(coordinates(refAtom0), coordinates(refAtom1));
      Point2 plink = new Point2(offset, Math.PI / 2.0, p0, (Point2) coords.get(refAtom0), origin);
      // Otherwise the step is the arc not covered by the chord, 2pi - 2 asin(d/2r), split over the
      // new bonds. Example: a hexagon fused on one bond has d = r = 1.4, giving (2pi - pi/3)/5 =
      // 60 degrees.
      if (longAdid == false) angle = (Math.PI * 2.0 - Math.asin(deltaMax / 2.0 / radius) * 2.0) / (newAtoms.size() + 1);
      Point2 newPoint;
      double shiftX = 0.0;
      double shiftY = 0.0;
      boolean done = false;
      // Up to three attempts. Atoms are placed and counted when they land on an existing atom. On
      // collisions an aromatic ring is rebuilt from a centre at a different angle parameter (about
      // 67.5, then 108 degrees instead of 90). Any other ring is shifted by a displacement built
      // from two test points 0.7 away, enlarged by 1.45 on the second retry. The third attempt is
      // kept whatever it collides with.
      for (int i = 1; i <= 3; i++) { // do multiple shots
         int step = 1;
         int collision = 0;
         for (Iterator it = newAtoms.iterator(); it.hasNext();) {
            newPoint = new Point2(radius, angle * step++, plink, coordinates(refAtom0), origin);
            newPoint.x += shiftX;
            newPoint.y += shiftY;
            Atom atom = (Atom) it.next();
            coords.put(atom, newPoint);
            if (findOverlap(atom) != null) collision++;
         }
         if (debug) System.out.println(collision + " collisions");
         if (collision == 0) break;
         if (debugJme) testJME("special collisions, run " + i);
         if (ring.isAromatic()) {
            done = true;
         }
         if (i == 1) {
            if (done == false) {
               Point2 testPoint0 = new Point2(0.7, 0.0, plink, p0, origin);
               Point2 testPoint1 = new Point2(0.7, Math.PI / 2.0, plink, p0, origin);
               shiftX = testPoint0.x - plink.x + (testPoint1.x - plink.x);
               shiftY = testPoint1.y - plink.y + (testPoint0.y - plink.y);
               if (debug) System.out.println("avoiding collisions by up" + shiftX + " " + shiftY);
            }
            else {
               plink = new Point2(offset, 1.1780972450961724, p0, (Point2) coords.get(refAtom0), origin);
               if (debug) System.out.println("avoiding collisions by shifting");
            }
         }
         else if (i == 2) {
            if (done == false) {
               if (debug) System.out.println("2nd avoiding collisions by up");
               shiftX *= 1.45;
               shiftY *= 1.45;
            }
            else {
               plink = new Point2(offset, 1.8849555921538759, p0, (Point2) coords.get(refAtom0), origin);
               if (debug) System.out.println("2nd avoiding collision by shifting");
            }
         }
      }
      if (debugJme) testJME("end position fused ring");
   }

   /**
    * Small-scale optimization of the ring radius, knowing the distance
    * between the ends of the fused part and the number of new atoms.
    */
   private double optimiseRadius(double deltaMax, double angle, int ringSize, int newAtoms) {
      // geometric initialization of the radius
      double radius = Math.sqrt((deltaMax * deltaMax) / (1.0 - Math.cos(angle * (ringSize - 1))) / 2.0);
      // The starting radius comes from the chord deltaMax spanning ringSize - 1 steps of angle;
      // fuseRing passes the shared atom count as ringSize. When the new bonds could not span the
      // chord even straight, that radius is returned unchanged.
      if (deltaMax > (RBOND * newAtoms)) return radius;
      double bestRadius = radius;
      int i = 0;
      int dir = 1;
      double step = 0.2;
      double atomAngle;
      double dist;
      // Search on the radius: the arm length for the current radius is compared with RBOND, the
      // step starts at 0.2 and moves toward the target, and it is halved at each reversal. It
      // returns once the arm is within 0.01 of RBOND. Otherwise it returns the starting radius
      // after 21 steps, or when the half chord reaches the radius unless ringSize is 3 or newAtoms
      // is 2.
      while (true) {
         if ((deltaMax / 2.0 / radius) < 1.0 || ringSize == 3 || newAtoms == 2) {
            atomAngle = (Math.PI * 2.0 - Math.asin(deltaMax / 2.0 / radius) * 2.0) / newAtoms;
         }
         else {
            return bestRadius;
         }
         // The arm is the chord of one step, sqrt(2 r^2 (1 - cos atomAngle)); e.g. r = 1.4 and 60
         // degrees give exactly 1.4, ending the search at once.
         dist = Math.sqrt(radius * 2.0 * radius * (1.0 - Math.cos(atomAngle))); // first arm length
         double sc = Math.abs(RBOND - dist);
         if (sc < 0.01) return radius;
         if (dist > RBOND) {
            if (dir == 1) step /= 2.0;
            dir = -1;
         }
         else {
            if (dir == -1) step /= 2.0;
            dir = 1;
         }
         radius += step * dir;
         if (debug) System.out.println("optimise Rc " + radius + " " + dist);
         i++;
         if (i > 20) break;
      }
      if (debug) System.out.println("Unsuccessfull optimisation");
      return bestRadius;
   }

   /**
    * Find or compute a reference point for a ring addition. The reference point must be
    * "outside" the ring in the general sense.
    * @param common atoms of the ring already placed
    */
   private Point2 findReferencePoint(Ring2 ring, List common) {
      Point2 referencePoint;
      int clength = common.size();
      Atom refAtom0 = (Atom) common.get(0);
      Atom refAtom1 = (Atom) common.get(clength - 1);
      boolean condition = false;
      // For a large ring sharing fewer than five atoms, the neighbour rings' own neighbour points
      // are pooled with their centres, and this pooled set is then always used below.
      if (ring.isLarge() && clength < 5) {
         condition = true;
         if (debug) System.out.println("inverse inlining");
      }
      Set neighborPoints = new HashSet();
      // Centres of laid-out fused rings are collected; with exactly one, or in the pooled case,
      // the reference is built from that set.
      for (Iterator i = ring.fusedLinks.iterator(); i.hasNext();) {
         RingEnergyComparator link = (RingEnergyComparator) i.next();
         Ring2 r = link.ring;
         if (!r.centered) continue;
         neighborPoints.add(r.centerPoint);
         if (condition) {
            neighborPoints.addAll(r.neighborPoints(coords));
         }
      }
      if (debug && neighborPoints.size() == 0) System.out.println("WARNING NOP");

      if (neighborPoints.size() == 1 || condition) {
         if (debug) System.out.println("single parent ref");
         referencePoint = new Point2(neighborPoints);
      }
      else {
         // Otherwise an end atom with exactly two placed neighbours gives the reference from its
         // own point and its neighbours' points, the first end being tried first. Failing both,
         // the highest-id placed neighbour of either end, other than the other end, is used.
         List neighbors0 = new ArrayList();
         Atom a;
         for (Iterator i = refAtom0.atomIterator(); i.hasNext();) {
            Object o = i.next();
            if (isPlaced(o)) neighbors0.add(o);
         }
         if (neighbors0.size() == 2) {
            referencePoint = new Point2(-10.0, coordinates(refAtom0), coordinates(neighbors0.get(0)), coordinates(neighbors0.get(1)));
            if (debug) System.out.println("ref a1");
         }
         else {
            neighbors0.clear();
            for (Iterator i = refAtom1.atomIterator(); i.hasNext();) {
               Object o = i.next();
               if (isPlaced(o)) neighbors0.add(o);
            }
            if (neighbors0.size() == 2) {
               referencePoint = new Point2(-10.0, coordinates(refAtom1), coordinates(neighbors0.get(0)), coordinates(neighbors0.get(1)));
               if (debug) System.out.println("ref a2");
            }
            else { // look at 2nd atom level ref points
               if (debug) System.out.println("2nd level ref");
               a = null;
               Atom next;
               for (Iterator i = refAtom0.atomIterator(); i.hasNext();) {
                  next = (Atom) i.next();
                  if (isPlaced(next) == false) continue;
                  if (next == refAtom1) continue;
                  if (a == null) a = next;
                  else if (next.atomId > a.atomId) a = next;
               }
               for (Iterator i = refAtom1.atomIterator(); i.hasNext();) {
                  next = (Atom) i.next();
                  if (isPlaced(next) == false) continue;
                  if (next == refAtom0) continue;
                  if (a == null) a = next;
                  else if (next.atomId > a.atomId) a = next;
               }
               referencePoint = coordinates(a);
            }
         }
      }
      // The chosen reference is not returned directly; a new point is computed from it and the two
      // chord ends, and fuseRing uses that as its side reference.
      referencePoint = new Point2(10.0, -Math.PI / 2.0, coordinates(refAtom0), coordinates(refAtom1), referencePoint);
      return referencePoint;
   }

   /**
    * Place a spiro ring on an already placed atom.
    */
   private void placeSpiro(Ring2 ring, Atom spiroAtom) {
      // The ring's unplaced atoms follow the spiro atom, which is put first so it is the atom at
      // angle 0 in the loop below.
      List newAtoms = ring.complementPath(new ArrayList(Collections.singleton(spiroAtom)));
      newAtoms.add(0, spiroAtom);
      int vCount = spiroAtom.connections.size();
      double angle = Math.PI * 2.0 / ring.ringSize;
      double radius = Math.sqrt((RBOND * RBOND * 0.5) / (1.0 - Math.cos(angle)));
      List origins = getPlacedNeighbors(spiroAtom);
      if (debug) System.out.println("Spiro ring, " + origins.size() + " refs, " + vCount + " nbonds");
      Point2 referenceP;

      // easy spiro rings
      if ((origins.size() == 1) && (vCount == 4)) {
         // With one placed neighbour and four bonds, the remaining non-ring substituent is placed
         // first at one bond length, and the ring is oriented against both placed directions so it
         // does not land on that substituent.
         Atom aNew = null;
         for (Iterator i = spiroAtom.atomIterator(); i.hasNext();) {
            Atom a = (Atom) i.next();
            if (newAtoms.contains(a)) continue;
            // aNew ends up as the last neighbour that is neither in the ring nor the placed
            // neighbour.
            if ((origins.get(0) != a)) aNew = a;
         }
         List l = new ArrayList();
         l.add(spiroAtom);
         Point2 referenceP2 = coordinates(findDihedralRef(aNew, l));

         Point2 njoin = new Point2(RBOND, Math.PI / 2.0, coordinates(spiroAtom), coordinates(origins.get(0)), referenceP2);
         coords.put(aNew, njoin);
         referenceP = new Point2(radius, coordinates(spiroAtom), coordinates(origins.get(0)), njoin);
      }

      // do usual spiro
      else if (origins.size() == 2) {
         // Two placed neighbours give the reference from the spiro atom and both neighbours.
         referenceP = new Point2(radius, coordinates(spiroAtom), coordinates(origins.get(0)), coordinates(origins.get(1)));
      }

      // complex spiro center
      else if (origins.size() == 1) {
         // One placed neighbour without four bonds, or three or more placed neighbours, fall back
         // to a reference built only from the first placed neighbour.
         if (debug) System.out.println("Complex spiro adding with 1 ref");
         referenceP = new Point2(radius, Math.PI, coordinates(spiroAtom), coordinates(origins.get(0)), null);
      }
      else {
         if (debug) System.out.println("Complex spiro adding with more refs");
         referenceP = new Point2(radius, Math.PI, coordinates(spiroAtom), coordinates(origins.get(0)), null);
      }

      // Atoms are set at successive multiples of the ring angle, and each of them, the spiro atom
      // included, gets a new point.
      double startAngle = 0.0;
      for (Iterator it = newAtoms.iterator(); it.hasNext();) {
         Point2 p = new Point2(radius, startAngle, referenceP, coordinates(spiroAtom), coordinates(origins.get(0)));
         Atom np = (Atom) it.next();
         coords.put(np, p);
         startAngle += angle;
      }
      if (debugJme) testJME();
   }

   /**
    * Readjust the shared atoms of two fused large rings so that they lie
    * in a zig-zag line between the first and the last shared atom.
    */
   private void adjustIntersection(Ring2 ring, Ring2 parentRing2D) {
      // Shared atoms are taken in sharedAtoms order; the first and the last keep their positions.
      List intersection = ring.sharedAtoms(parentRing2D);
      Atom startAtom = (Atom) intersection.get(0);
      Atom endAtom = (Atom) intersection.get(intersection.size() - 1);
      double xSpan = getX(endAtom) - getX(startAtom);
      double ySpan = getY(endAtom) - getY(startAtom);
      double distance = Math.sqrt(xSpan * xSpan + ySpan * ySpan);
      double distanceMax = RBOND / distance;
      // Interior shared atoms are first spaced evenly on the line from start to end, then those
      // not in a ring below nine atoms are pushed sideways alternately. The offset (-yInc, xInc) *
      // RBOND/distance has length RBOND/(n - 1): 5 shared atoms spanning 4.2 give steps of 1.05
      // and side offsets of 0.35.
      double xInc = xSpan / (intersection.size() - 1);
      double yInc = ySpan / (intersection.size() - 1);
      Atom a;
      Point2 p;
      int m = 0;
      for (int i = 1; i < intersection.size() - 1; i++) {
         a = (Atom) intersection.get(i);
         p = coordinates(a);
         p.x = getX(startAtom) + xInc * i;
         p.y = getY(startAtom) + yInc * i;
         // Atoms in small rings stay on the line and do not advance the alternation counter m.
         if (isInSmallRing(a)) continue;
         m++;
         if (m % 2 == 0) {
            p.x -= yInc * distanceMax;
            p.y += xInc * distanceMax;
         }
         else {
            p.x += yInc * distanceMax;
            p.y -= xInc * distanceMax;
         }
      }
      if (debugJme) testJME("Adjusting intersection");
   }

   /**
    * Find a new ring connected to the placed atoms. An unfinished ring
    * containing a placed atom is taken first, otherwise the highest scoring
    * ring at the nearest distance; the path to it is placed.
    */
   private Ring2 findConnectedRing() {
      if (debug) System.out.println("Looking for connected ring");
      Atom a;
      Ring2 bestRing;
      // first loop collect the placed atoms
      for (Iterator i = connectivity.atomIterator(); i.hasNext();) {
         // The first pass marks placed atoms with level 1 and unplaced ones with 0, but returns at
         // once if a placed atom lies in an unfinished ring; in that case no path is placed.
         a = (Atom) i.next();
         if (isPlaced(a)) {
            a.variable = 1;
            bestRing = findUnfinishedRing(a);
            if (bestRing != null) return bestRing;
         }
         else a.variable = 0;
      }
      Atom bestPath = null;
      bestRing = null;
      Ring2 test;
      int level = 1;
      boolean more = true;
      // Breadth-first search from all placed atoms, level by level. At the first level that
      // reaches any ring atom, the ring atom whose best ring (findRingOf) scores highest is kept,
      // ties going to the first one found, and the search stops.
      while (more) {
         more = false;
         for (Iterator i = connectivity.atomIterator(); i.hasNext();) {
            a = (Atom) i.next();
            if (a.variable != level) continue;
            for (Iterator it = a.atomIterator(); it.hasNext();) {
               Atom neighbor = (Atom) it.next();
               if (neighbor.variable != 0) continue;
               neighbor.variable = level + 1;
               more = true;
               if (neighbor.isInRing()) {
                  test = findRingOf(neighbor);
                  if (bestRing == null) {
                     bestPath = neighbor;
                     bestRing = test;
                  }
                  else {
                     if (test.score > bestRing.score) {
                        bestPath = neighbor;
                        bestRing = test;
                     }
                  }
               }
            }
         }
         level++;
         if (bestRing != null) break;
      }
      if (debug) {
         System.out.println("Connected ring " + bestRing);
      }
      // positionPath places the chain from the placed atoms up to that ring atom, using the levels
      // just stored in Atom.variable, so the ring then has exactly one placed atom for placeRings.
      if (bestRing != null) positionPath(bestPath);
      return bestRing;
   }

   /**
    * Neighbours in atomIterator order whose points are marked placed; callers that take element 0
    * get the first such neighbour.
    */
   private List getPlacedNeighbors(Atom a) {
      List l = new ArrayList();
      Atom na;
      for (Iterator i = a.atomIterator(); i.hasNext();) {
         na = (Atom) (i.next());
         if (isPlaced(na)) l.add(na);
      }
      return l;
   }

   /**
    * Unplaced neighbours of a, leaving out ref; with ref null no extra atom is left out.
    */
   private List getUnplacedNeighbors(Atom a, Atom ref) {
      List l = new ArrayList();
      Atom na;
      for (Iterator i = a.atomIterator(); i.hasNext();) {
         na = (Atom) (i.next());
         if (isPlaced(na)) continue;
         if (na == ref) continue;
         l.add(na);
      }
      return l;
   }

   /**
    * Get the ring the atom is member of. The highest ring score is retained.
    */
   private Ring2 findRingOf(Atom a) {
      // Only a strictly higher score replaces the first ring found, so ties keep the earlier ring
      // in the sorted list; null if the atom is in no ring.
      Ring2 best = null;
      for (Iterator i = rings.iterator(); i.hasNext();) {
         Ring2 ring = (Ring2) i.next();
         if (ring.atoms.contains(a)) {
            if (best == null) best = ring;
            else {
               if (ring.score > best.score) best = ring;
            }
         }
      }
      return best;
   }

   /**
    * Get an unfinished ring that contains the given atom
    */
   private Ring2 findUnfinishedRing(Atom a) {
      // Returns the first uncentred ring in the sorted list that contains a, or null.
      Ring2 ring;
      for (Iterator i = rings.iterator(); i.hasNext();) {
         ring = (Ring2) i.next();
         if (ring.centered) continue;
         if (ring.atoms.contains(a)) {
            return ring;
         }
      }
      return null;
   }

   /**
    * Returns the first ring in the sorted list containing a, centred or not, so an atom shared by
    * fused rings is always reported with the same ring.
    */
   private Ring2 findAnyRing(Atom a) {
      Ring2 ring;
      for (Iterator i = rings.iterator(); i.hasNext();) {
         ring = (Ring2) i.next();
         if (ring.atoms.contains(a)) {
            return ring;
         }
      }
      return null;
   }

   /**
    * Get the lowest scoring centered large ring fused to the ring
    */
   private static Ring2 findSmallestFusedRing(Ring2 ring) {
      // Only laid-out large rings count, and a lower score replaces the best, so ties keep the
      // earlier link in the sorted fusedLinks; null means inlineRing is not used.
      Ring2 best = null;
      for (Iterator i = ring.fusedLinks.iterator(); i.hasNext();) {
         RingEnergyComparator link = (RingEnergyComparator) i.next();
         Ring2 ring2 = link.ring;
         if (ring2 == ring) continue; // self-link
         if (!ring2.centered) continue;
         if (!ring2.isLarge()) continue;
         if (best == null) best = ring2;
         else {
            if (ring2.score < best.score) best = ring2;
         }
      }
      return best;
   }

   /**
    * Treat the known EZ-bonds in a ring
    */
   private void fixEZBonds(Ring2 ring) {
      Atom a1, a2, na1, na2;
      Bond bond;

      // Every E/Z bond with both ends in the ring is checked: the first placed neighbour of each
      // end, other than the bond partner, goes through isTransConfig and isOnSameSide. On a
      // mismatch only a2 gets a new point, computed from a2, a1 and na2 with a bond length of
      // -RBOND; the rest of the ring stays. Missing neighbours only print an error.
      for (Iterator it = connectivity.bondIterator(); it.hasNext();) {
         bond = (Bond) it.next();
         a1 = bond.atom1;
         a2 = bond.atom2;
         if (ring.atoms.contains(a1) && ring.atoms.contains(a2)) {
            if (bond.isEZStereo()) {
               if (debug) System.out.println("checking EZ in ring = " + bond);
               na1 = null;
               for (Iterator i = a1.atomIterator(); i.hasNext();) {
                  Atom na = (Atom) i.next();
                  if (isPlaced(na) && na != a2) {
                     na1 = na;
                     break;
                  }
               }
               na2 = null;
               for (Iterator i = a2.atomIterator(); i.hasNext();) {
                  Atom na = (Atom) i.next();
                  if (isPlaced(na) && na != a1) {
                     na2 = na;
                     break;
                  }
               }
               if (na1 == null || na2 == null) System.err.println("EZ error 1222");
               else {
                  boolean t1 = isTransConfig(na1, a1, a2, na2);
                  boolean t2 = isOnSameSide(coordinates(na1), coordinates(a1), coordinates(a2), coordinates(na2));
                  if (debugEZ) System.out.println("EZ reference used " + na1 + " " + na2);
                  if (debugEZ) System.out.println("EZ should/is trans " + t1 + "/" + t2);
                  if (t1 != t2) { // flip EZ
                     Point2 newPoint = new Point2(-RBOND, coordinates(a2), coordinates(a1), coordinates(na2));
                     if (debug) System.out.println("Moving " + a2);
                     coords.put(a2, newPoint);
                  }
               }
            }
         }
      }
   }

   private void placeAllClusters() {
      Atom a;
      Atom newAtom;
      boolean more;
      int dist;
      int level;
      // A molecule without rings or template gets its highest-id atom at the origin as the seed
      // for the chain layout below.
      if (rings.size() == 0 && templateUsed == false) { // acyclic molecules without template
         newAtom = null;
         dist = 0;
         for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
            a = (Atom) it.next();
            if (a.atomId > dist) {
               newAtom = a;
               dist = (int) a.atomId;
            }
         }
         placeAtom(newAtom, null);
      }

      // Each round marks placed atoms as level 1, runs a breadth-first search and picks the
      // deepest newly reached atom, ties going to the highest atom id; positionPath then places
      // the whole path to it. Example: placed P with chain P-A-B-C and branch A-D places A, B and
      // C first and D in the next round. Rounds end when no unplaced atom is reachable from placed
      // ones.
      while (true) {
         newAtom = null;
         for (Iterator i = connectivity.atomIterator(); i.hasNext();) {
            a = (Atom) i.next();
            if (isPlaced(a)) a.variable = 1;
            else a.variable = 0;
         }
         level = 1;
         while (true) {
            more = false;
            for (Iterator i = connectivity.atomIterator(); i.hasNext();) {
               a = (Atom) i.next();
               if (a.variable != level) continue;
               for (Iterator it = a.atomIterator(); it.hasNext();) {
                  Atom neighbor = (Atom) it.next();
                  if (neighbor.variable != 0) continue;
                  neighbor.variable = level + 1;
                  more = true;
                  if (newAtom == null) {
                     newAtom = neighbor;
                     continue;
                  }
                  if (newAtom.variable < level + 1) {
                     newAtom = neighbor;
                     continue;
                  }
                  if (neighbor.atomId > newAtom.atomId) newAtom = neighbor;
               }
            }
            if (more == false) break;
            level++;
         }
         if (newAtom == null) break;
         positionPath(newAtom);
      }
   }

   /**
    * Place the path of atoms leading from the placed atoms to the given atom.
    * The variable of the atoms holds the path level.
    */
   private void positionPath(Atom currentAtom) {
      // Rebuilds the path backwards from the target by taking, at each lower level, the first
      // neighbour holding that level, so the levels from the last breadth-first search must still
      // be in Atom.variable. Example: a target at level 4 yields four atoms, the first already
      // placed; the other three are placed in order, each next to its predecessor.
      List w = new ArrayList(currentAtom.variable);
      w.add(0, currentAtom);
      Atom na;
      for (int i = currentAtom.variable - 1; i > 0; i--) {
         for (Iterator it = currentAtom.atomIterator(); it.hasNext();) {
            na = (Atom) it.next();
            if (na.variable != i) continue;
            currentAtom = na;
            w.add(0, na);
            break;
         }
      }
      if (debug) System.out.println("Positioning path " + w);
      for (int i = 1; i < w.size(); i++) {
         currentAtom = (Atom) w.get(i);
         // Each newly placed atom is set to level 1 so it counts as a placed root if the levels
         // are read again.
         currentAtom.variable = 1;
         placeAtom(currentAtom, (Atom) w.get(i - 1));
      }
   }

   /**
    * Place an atom next to an already placed root atom.
    * <li>no root = first atom at origin
    * <li>0 placed neighbors of root = second atom
    * <li>1 placed neighbor = substituents placed around the root
    * <li>2 placed neighbors = substituents placed between them
    * <li>3 and more placed neighbors = complex placement
    */
   private void placeAtom(Atom newAtom, Atom rootAtom) {
      List placedNeighbors = new ArrayList();
      Atom dihAtom = null;
      Point2 pRef = null;
      Set rotationGroup = null;
      // The root's placed neighbours decide the case, and the dihedral reference (highest-id
      // placed atom next to them, root excluded) sets which side new atoms go to.
      if (rootAtom != null) {
         placedNeighbors = getPlacedNeighbors(rootAtom);
         dihAtom = findDihedralRef(rootAtom, placedNeighbors);
         pRef = coordinates(dihAtom);
      }
      int vCount = placedNeighbors.size();
      if (debug) System.out.println("Adding " + newAtom + " to root " + rootAtom + " with " + vCount + " refs");
      if (rootAtom == null) {
         if (debug) System.out.println("1st atom in non-ring system");
         coords.put(newAtom, new Point2(0.0, 0.0));
      }
      else if (vCount == 0) {
         if (debug) System.out.println("2nd atom in non-ring system");
         // The second atom goes to the fixed point (RBOND, 0), one bond length along x from the
         // origin where the first atom is put.
         coords.put(newAtom, new Point2(RBOND, 0.0));
      }
      else if (vCount == 1) {
         rotationGroup = placeSubstituents3(newAtom, rootAtom, placedNeighbors, dihAtom);
      }
      else if (vCount == 2) {
         rotationGroup = placeSubstituentsRef(newAtom, rootAtom, placedNeighbors, pRef);
      }
      else {
         rotationGroup = placeComplexSubstituents(newAtom, rootAtom, placedNeighbors);
      }
      // First and second atoms skip overlap handling; for the others, repair stops on the time
      // budgets or while placingBond is set.
      if (rotationGroup == null) return;
      if (fastImage) {
         long now = System.currentTimeMillis();
         if (now - startTime > 200) return;
      }
      if (System.currentTimeMillis() - startTime > 2000) return;

      if (placingBond == false) {
         // resolveOverlap runs only when some atom overlaps; the returned group is passed along.
         Map overlaps = findOverlaps();
         if (overlaps.size() == 0) return;
         if (resolveOverlap(rotationGroup)) return;
      }
   }

   /**
    * Takes one overlapping pair from findOverlaps, the first in hash order, finds the shortest
    * bond path between them and tries mirroring at the flippable bonds on it. True means no atom
    * overlaps any more after the flips.
    */
   private boolean resolveOverlap(Set rotationGroup) {
      Map overlaps = findOverlaps();
      int noverlap = overlaps.size();
      int coverlap = countOverlaps();
      if (noverlap == 0 && coverlap == 0) return true;
      Map.Entry entry = (Map.Entry) overlaps.entrySet().iterator().next();
      Atom a1 = (Atom) entry.getKey();
      Atom a2 = (Atom) entry.getValue();
      List path = findPath(a1, a2);
      List flippableBonds = findFlippableBonds(path);
      int ret = flipToReduce(flippableBonds, rotationGroup, noverlap, coverlap);
      centerRings();
      if (ret == 0) return true;
      return false;
   }

   /**
    * Greedy pass over the bonds. Each flip mirrors the group on the first atom's side, and the
    * flip is kept if it lowers the overlap count, or keeps it equal and lowers the close-contact
    * count; otherwise it is undone. Returns 0 as soon as both counts reach 0, else the best
    * overlap count.
    */
   private int flipToReduce(List flippableBonds, Set rotationGroup, int noverlap, int coverlap) {
      int bestNover = noverlap;
      int bestCover = coverlap;
      FlipBond f;
      if (debugJme) testJME("avoid by flipping - 1");

      for (Iterator it = flippableBonds.iterator(); it.hasNext();) {
         f = (FlipBond) it.next();
         Set rotationList = getGroup(f.first, f.second);
         // With a template, groups holding template atoms (serial == templateSerial) must not move.
         // The other side of the bond is tried, and the bond is skipped when both sides contain
         // template atoms.
         if (templateUsed) { // do not move template atoms
            boolean ok = true;
            for (Iterator it2 = rotationList.iterator(); it2.hasNext();) {
               Atom a = (Atom) it2.next();
               if (coordinates(a).serial == Point2.templateSerial) {
                  ok = false;
                  break;
               }
            }
            if (ok == false) {
               f.flip();
               ok = true;
               rotationList = getGroup(f.first, f.second);
               for (Iterator it2 = rotationList.iterator(); it2.hasNext();) {
                  Atom a = (Atom) it2.next();
                  if (coordinates(a).serial == Point2.templateSerial) {
                     ok = false;
                     break;
                  }
               }
            }
            if (ok == false) continue;
         }
         flipGroup(rotationList, f.first, f.second);
         Map overlaps = findOverlaps();
         int nover = overlaps.size();
         int cover = countOverlaps();
         if (nover == 0 && cover == 0) return 0;
         if (nover < bestNover) {
            bestNover = nover;
            bestCover = cover;
         }
         else if (nover == bestNover && cover < bestCover) {
            bestNover = nover;
            bestCover = cover;
         }
         else { // reflip
            // Mirroring twice across the same line restores the old positions.
            flipGroup(rotationList, f.first, f.second);
         }
      }
      if (debugJme) testJME("avoid by flipping - 2  - noverlap= " + bestNover);
      return bestNover;
   }

   /**
    * Find the shortest path of atoms from a1 to a2.
    */
   private List findPath(Atom a1, Atom a2) {
      // Breadth-first levels from a1 over all atoms, placed or not, stop when a2 is reached; the
      // path is read back from a2 through the first neighbour of each lower level. Example:
      // a1-x-y-a2 gives [a1, x, y, a2]. Atom.variable of every atom is reset here.
      Atom a;
      List path = new ArrayList();
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) ((Atom) it.next()).variable = 0;
      a1.variable = 1;
      int level = 1;
      boolean more;
      boolean found = false;
      while (true) {
         more = false;
         search: for (Iterator i = connectivity.atomIterator(); i.hasNext();) {
            a = (Atom) i.next();
            if (a.variable != level) continue;
            for (Iterator it = a.atomIterator(); it.hasNext();) {
               Atom neighbor = (Atom) it.next();
               if (neighbor.variable != 0) continue;
               neighbor.variable = level + 1;
               if (neighbor == a2) {
                  found = true;
                  break search;
               }
               more = true;
            }
         }
         if (found || more == false) break;
         level++;
      }
      Atom currentAtom = a2;
      path.add(0, a2);
      for (int i = level; i > 0; i--) {
         for (Iterator it = currentAtom.atomIterator(); it.hasNext();) {
            a = (Atom) it.next();
            if (a.variable != i) continue;
            currentAtom = a;
            path.add(0, a);
            break;
         }
      }
      return path;
   }

   /**
    * Bonds are taken from path position 1 onward, so the bond at the first atom of the path is
    * never tried; e.g. [a1, x, y, a2] offers x-y and y-a2.
    */
   private List findFlippableBonds(List path) {
      List l = new ArrayList();
      Atom a1;
      Atom a2;
      Bond b;
      for (int j = 1; j < path.size() - 1; j++) {
         a1 = (Atom) path.get(j);
         a2 = (Atom) path.get(j + 1);
         b = (Bond) a1.connections.get(a2);
         if (isFlippable(b)) {
            l.add(new FlipBond(this, a1, a2));
         }
      }
      return l;
   }

   /**
    * Only acyclic single bonds between two non-terminal atoms qualify, which keeps ring bonds away
    * from getGroup, where they throw; null is rejected.
    */
   private static boolean isFlippable(Bond b) {
      if (b == null || b.isInRing()) return false;
      if (b.atom1.connections.size() == 1 || b.atom2.connections.size() == 1) return false;
      if (b.order() != 1) return false;
      return true;
   }

   /**
    * Get all placed atoms linked to atom a1 but not through atom a2
    */
   private Set getGroup(Atom a1, Atom a2) {
      // A bond in a ring makes this throw a RuntimeException, since both ends of a ring bond stay
      // connected around the ring and there is no separate side.
      Bond b = (Bond) a1.connections.get(a2);
      if (b == null || b.isInRing()) {
         b.print();
         throw new RuntimeException("getGroup ERROR");
      }
      Set set = new HashSet();
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) ((Atom) it.next()).variable = 0;
      a1.variable = 1;
      Atom a;
      int level = 1;
      boolean more;
      // Breadth-first walk from a1 through placed atoms only, never entering a2, and a1 itself is
      // not in the result. Unplaced atoms stop the walk, so only drawn parts move. Atom.variable
      // of every atom is reset here.
      while (true) {
         more = false;
         for (Iterator i = connectivity.atomIterator(); i.hasNext();) {
            a = (Atom) i.next();
            if (a.variable != level) continue;
            for (Iterator it = a.atomIterator(); it.hasNext();) {
               Atom neighbor = (Atom) it.next();
               if (isPlaced(neighbor)) {
                  if (neighbor.variable != 0) continue;
                  if (neighbor == a2) continue;
                  neighbor.variable = level + 1;
                  set.add(neighbor);
                  more = true;
               }
            }
         }
         if (more == false) break;
         level++;
      }
      return set;
   }

   /**
    * Mirror the atoms of the group at the line through A1 and A2.
    */
   private void flipGroup(Set rotationList, Atom A1, Atom A2) {
      if (debugEZ) {
         System.out.println("flipping group");
      }
      // Each atom is shifted so A2 is the origin, turned into the bond frame, mirrored by negating
      // y and turned back; applying it twice restores the positions. Every moved atom gets a new
      // Point2.
      Angle2 a = new Angle2(coordinates(A1), coordinates(A2));
      for (Iterator it = rotationList.iterator(); it.hasNext();) {
         Atom atom = (Atom) it.next();
         double x = getX(atom) - getX(A2);
         double y = getY(atom) - getY(A2);

         double x2 = x * a.getCos() + y * a.getSin();
         double y2 = -x * a.getSin() + y * a.getCos();

         x = x2;
         y = -y2; // mirror

         double x3 = x * a.getCos() - y * a.getSin();
         double y3 = x * a.getSin() + y * a.getCos();

         double x4 = x3 + getX(A2);
         double y4 = y3 + getY(A2);

         Point2 point2 = new Point2(x4, y4);
         coords.put(atom, point2);
      }
   }

   /**
    * Rotate the group by 18 degrees around next, away from prevPrev, then
    * try flipping to reduce remaining overlaps.
    */
   private void rotateGroup(Set rotationList, Atom prevPrev, Atom prev, Atom next) {
      Angle2 a = new Angle2(coordinates(prev), coordinates(next));
      // dt is the angle from next to prevPrev as seen from prev, taken into [0, 2pi); above pi the
      // sine is negated, so the turn direction depends on which side of the bond prevPrev lies.
      double a1 = Math.atan2(getX(prevPrev) - getX(prev), getY(prevPrev) - getY(prev)) + 2 * Math.PI;
      double a2 = Math.atan2(getX(next) - getX(prev), getY(next) - getY(prev)) + 2 * Math.PI;
      double dt = a1 - a2;
      if (dt < 0.0) dt += 2 * Math.PI;
      int mul = 1;
      if (dt > Math.PI) {
         mul = -1;
      }
      double distance = distance(next, prev);
      // The turn is 18 degrees (pi/10) in the bond frame about the frame point (distance, 0)
      // relative to next; the points are then taken back to world coordinates.
      double s = Math.sin(0.3141592653589793) * mul;
      double com = Math.cos(0.3141592653589793);

      for (Iterator it = rotationList.iterator(); it.hasNext();) {
         Atom atom = (Atom) it.next();
         double x = getX(atom) - getX(next);
         double y = getY(atom) - getY(next);

         double x2 = x * a.getCos() + y * a.getSin();
         double y2 = -x * a.getSin() + y * a.getCos();

         x = x2 - distance;
         y = y2;

         double x2a = x * com + y * s;
         double y2a = -x * s + y * com;

         x = x2a + distance;
         y = y2a;

         double x3 = x * a.getCos() - y * a.getSin();
         double y3 = x * a.getSin() + y * a.getCos();

         double x4 = x3 + getX(next);
         double y4 = y3 + getY(next);

         Point2 point2 = new Point2(x4, y4);
         coords.put(atom, point2);
      }
      // A single moved atom ends here. Otherwise, if anything still overlaps, the bond
      // prevPrev-prev and the flippable bonds inside the group are offered to flipToReduce.
      if (rotationList.size() < 2) return;
      Map overlaps = findOverlaps();
      int noverlap = overlaps.size();
      int coverlap = countOverlaps();
      if (noverlap == 0 && coverlap == 0) return;
      List flippableBonds = new ArrayList();
      Bond bond = (Bond) prevPrev.connections.get(prev);
      if (isFlippable(bond)) flippableBonds.add(new FlipBond(this, prevPrev, prev));
      for (Iterator it = connectivity.bondIterator(); it.hasNext();) {
         Bond bond1 = (Bond) it.next();
         if (rotationList.contains(bond1.atom1) && rotationList.contains(bond1.atom2) && isFlippable(bond1)) {
            flippableBonds.add(new FlipBond(this, bond1.atom1, bond1.atom2));
         }
      }
      flipToReduce(flippableBonds, rotationList, noverlap, coverlap);
   }

   /**
    * Move the new atom closer to the reference atom, unless the reference
    * atom itself overlaps.
    */
   private void placeTowards(Atom newAtom, Atom refAtom) {
      // Pulls newAtom to 70% of its distance from refAtom along the same direction, e.g. a 1.4
      // bond becomes 0.98; nothing moves if refAtom itself overlaps another atom.
      if (findOverlap(refAtom) != null) return;
      double dx = getX(newAtom) - getX(refAtom);
      double dy = getY(newAtom) - getY(refAtom);
      Point2 pc = (Point2) coords.get(refAtom);
      Point2 point = new Point2(pc.x + dx * 0.7, pc.y + dy * 0.7);
      coords.put(newAtom, point);
   }

   /**
    * Find the reference atom for computing a dihedral with the origin. It is the
    * placed neighbor of the given neighbor atoms with the highest atom id.
    */
   private Atom findDihedralRef(Atom origin, List neighborAtoms) {
      Atom a;
      // Returns null for a null origin or an empty neighbour list.
      if (origin == null || neighborAtoms.size() == 0) {
         if (debug) System.out.println("WARNING - cannot make dihRef");
         return null;
      }
      Atom bestAtom = null;
      int bestScore = 0;
      // Highest atomId among placed neighbours of the given atoms, origin excluded. bestScore
      // starts at 0, so an atom with id 0 never qualifies, and ids are cast to int for the
      // comparison.
      for (Iterator i = neighborAtoms.iterator(); i.hasNext();) {
         Atom neighbor = (Atom) i.next();
         for (Iterator it = neighbor.atomIterator(); it.hasNext();) {
            a = (Atom) it.next();
            if (isPlaced(a) && a != origin && a.atomId > bestScore) {
               bestScore = (int) a.atomId;
               bestAtom = a;
            }
         }
      }
      return bestAtom;
   }

   /**
    * Place substituent atoms for a root atom with 1 placed neighbor
    */
   private Set placeSubstituents3(Atom newAtom, Atom rootAtom, List placedNeighbors, Atom dihAtom) {
      // nTodo counts every connection of the root except its one placed neighbour.
      int nTodo = rootAtom.connections.size() - 1; // number of atoms to add
      Point2 rPoint = coordinates(dihAtom);

      Atom subAtom = (Atom) placedNeighbors.get(0);
      Atom refAtom = subAtom;

      Atom dihRoot = rootAtom;
      Bond newBond = dihRoot.getBond(newAtom);
      Bond refBond = dihRoot.getBond(refAtom);

      double angle;
      // A triple bond at the root, or two double bonds there, makes the new bond straight;
      // otherwise the angle is 120 degrees.
      if (newBond.isTriple() || refBond.isTriple()) angle = Math.PI; // linear for triple bonds
      else if (newBond.isDouble() && refBond.isDouble()) angle = Math.PI;
      else angle = Math.PI * 2.0 / 3.0;

      List todo = getUnplacedNeighbors(rootAtom, newAtom);
      Set rotationList = new HashSet();
      Point2 rootPoint = coordinates(rootAtom);
      if (debug) System.out.println("Atom1 adding " + nTodo + " todo");

      // With one atom to add, the sign of the angle picks the side so that the new atom is trans
      // to the dihedral reference, which gives a zig-zag chain.
      if (nTodo == 1) {
         boolean trans = isTransConfig(newAtom, rootAtom, ((Atom) placedNeighbors.get(0)), dihAtom);
         if (trans == false) angle = -angle;
         Point2 point = new Point2(RBOND, angle, rootPoint, coordinates(subAtom), rPoint);
         coords.put(newAtom, point);
         rotationList.add(newAtom);
         return rotationList;
      }

      if (debug) System.out.println("adding more " + todo);
      // put the new atom between two halogens
      if (todo.size() == 2 && ((Atom) todo.get(0)).isHalogene() && ((Atom) todo.get(1)).isHalogene()) todo.add(1, newAtom);
      else todo.add(0, newAtom);
      // All unplaced neighbours are spread evenly at steps of 2pi/(nTodo + 1) from the placed
      // neighbour, and with two halogens the new atom goes between them. Example: three atoms to
      // add give steps of 90 degrees, at 90, 180 and 270.
      angle = Math.PI * 2.0 / (nTodo + 1);
      // With exactly two atoms to place, they are swapped when the first is not trans to the
      // dihedral reference.
      if (todo.size() == 2) {
         boolean trans = isTransConfig((Atom) todo.get(0), rootAtom, (Atom) placedNeighbors.get(0), dihAtom);
         if (trans == false) todo.add(0, todo.remove(1));
      }
      int i = 0;
      for (Iterator it = todo.iterator(); it.hasNext();) {
         Atom subA = (Atom) it.next();
         i++;
         Point2 point = new Point2(RBOND, angle * i, rootPoint, coordinates(subAtom), rPoint);
         coords.put(subA, point);
         rotationList.add(subA);
      }
      return rotationList;
   }

   /**
    * Test whether refAtom0 and dihAtom are trans at the bond rootAtom-refAtom1.
    * True if a reference atom is missing.
    */
   private static boolean isTransConfig(Atom refAtom0, Atom rootAtom, Atom refAtom1, Atom dihAtom) {
      // Delegates to Stereo.isTrans for the bond rootAtom-refAtom1.
      if (refAtom0 == null || dihAtom == null) return true;
      return Stereo.isTrans(rootAtom.getBond(refAtom1), refAtom0, dihAtom);
   }

   /**
    * Test whether p3 and p2 lie on different sides of the line p0-p1.
    */
   private static boolean isOnSameSide(Point2 p3, Point2 p0, Point2 p1, Point2 p2) {
      // x2 and x3 are the signed distances of p3 and p2 from the line p0-p1. The result is false
      // when both lie strictly on the same side and true when they lie on opposite sides or one is
      // on the line, which is why callers compare it with isTransConfig.
      Angle2 a = new Angle2(p0, p1);
      double x2 = -(p3.x - p0.x) * a.getSin() + (p3.y - p0.y) * a.getCos();
      double x3 = -(p2.x - p0.x) * a.getSin() + (p2.y - p0.y) * a.getCos();
      if ((x2 > 0.0) && (x3 > 0.0)) return false;
      if ((x2 < 0.0) && (x3 < 0.0)) return false;
      return true;
   }

   /**
    * Place substituent atoms for a root atom with 2 placed neighbors
    */
   private Set placeSubstituentsRef(Atom newAtom, Atom rootAtom, List placedNeighbors, Point2 dihPoint) {
      int nTodo = rootAtom.connections.size() - 2;
      List navList = getUnplacedNeighbors(rootAtom, newAtom);
      Set rotationList = new HashSet();

      if (debug) System.out.println("Atom2 adding " + nTodo + " todo");
      Atom newAtomB;
      Point2 rootPoint = coordinates(rootAtom);
      // One atom to add goes to the point built from the root and both placed neighbours.
      if (nTodo == 1) {
         Point2 point = new Point2(RBOND, rootPoint, coordinates(placedNeighbors.get(0)), coordinates(placedNeighbors.get(1)));
         coords.put(newAtom, point);
         rotationList.add(newAtom);
      }
      else if (nTodo == 2) {
         // Two atoms go 45 degrees to either side of that point's direction, the second being the
         // first other unplaced neighbour.
         Point2 point = new Point2(RBOND, rootPoint, coordinates(placedNeighbors.get(0)), coordinates(placedNeighbors.get(1)));
         Point2 point2 = new Point2(RBOND, Math.PI / 4.0, rootPoint, point, dihPoint);
         coords.put(newAtom, point2);
         rotationList.add(newAtom);
         Point2 point3 = new Point2(RBOND, -Math.PI / 4.0, rootPoint, point, dihPoint);
         newAtomB = (Atom) navList.get(0);
         coords.put(newAtomB, point3);
         rotationList.add(newAtomB);
      }
      else {
         // Three or more atoms are spread over the larger gap between the two placed neighbours:
         // the raw angle difference is turned into the gap of pi or more. Example: neighbours 120
         // degrees apart leave 240 degrees, and three atoms then sit 60 degrees apart.
         navList.add(0, newAtom);
         Point2 pb = coordinates((Atom) placedNeighbors.get(0));
         Point2 pc = coordinates((Atom) placedNeighbors.get(1));
         double shiftAngle = Math.atan2(pb.x - rootPoint.x, pb.y - rootPoint.y) - Math.atan2(pc.x - rootPoint.x, pc.y - rootPoint.y);
         if (Math.abs(shiftAngle) < Math.PI) shiftAngle = 2.0 * Math.PI - Math.abs(shiftAngle);
         else shiftAngle = Math.abs(shiftAngle);
         double angle = shiftAngle / (nTodo + 1);
         int i = 0;
         for (Iterator it = navList.iterator(); it.hasNext();) {
            i++;
            double delta = angle * i;
            Atom targetAtom = (Atom) it.next();
            Point2 point = new Point2(RBOND, delta, rootPoint, pb, pc);
            coords.put(targetAtom, point);
            rotationList.add(targetAtom);
         }
      }
      return rotationList;
   }

   /**
    * Place substituent atoms for a root atom with more than 2 placed neighbors
    */
   private Set placeComplexSubstituents(Atom newAtom, Atom rootAtom, List placedNeighbors) {
      Point2 rootPoint = coordinates(rootAtom);
      int vCount = placedNeighbors.size();
      int nTodo = rootAtom.connections.size() - vCount;
      List todo = getUnplacedNeighbors(rootAtom, null);
      Set rotationList = new HashSet();

      if (debug) System.out.println("Complex adding to root with " + vCount + " refs, ntodo " + nTodo);
      // neighbors sorted by direction
      Map pn = new TreeMap();
      // Placed neighbour directions (atan2(dx, dy), moved into [0, 2pi)) are kept sorted in a
      // TreeMap; an exact duplicate is nudged by 0.0001 so it is not lost.
      Point2 p;
      double dangle;
      for (Iterator it = placedNeighbors.iterator(); it.hasNext();) {
         Atom neighbor = (Atom) it.next();
         p = (Point2) coords.get(neighbor);
         dangle = Math.atan2(p.x - rootPoint.x, p.y - rootPoint.y);
         if (dangle < 0.0) dangle += 2 * Math.PI;
         if (pn.containsKey(new Double(dangle))) dangle += 0.0001;
         pn.put(new Double(dangle), neighbor);
      }
      double[] d = new double[vCount];
      int j = 0;
      for (Iterator i = pn.keySet().iterator(); i.hasNext();) {
         Double dd = (Double) i.next();
         d[j++] = dd.doubleValue();
      }
      // Gaps between consecutive directions, plus the wrap-around gap, are keyed by size, so the
      // largest gap is the last key; equal gaps share a key and the later index wins.
      TreeMap std = new TreeMap();
      double[] ad = new double[vCount];
      for (int i = 0; i < vCount - 1; i++) {
         ad[i] = d[i + 1] - d[i];
         std.put(new Double(ad[i]), new Integer(i));
      }
      ad[vCount - 1] = 2 * Math.PI + d[0] - d[vCount - 1];
      std.put(new Double(ad[vCount - 1]), new Integer(vCount - 1));
      double biggestMin = ((Double) std.lastKey()).doubleValue();
      // A gap above 150 degrees (2.618 rad) takes every unplaced neighbour, spread evenly from the
      // neighbour at the gap's start. Example: neighbours at 0, 90 and 180 degrees leave gaps of
      // 90, 90 and 180; a single atom then goes 90 degrees into the 180-degree gap, at 270.
      if (biggestMin > 2.6179938779914944) {
         if (debug) System.out.println("large span " + biggestMin);
         int shortCutId = ((Integer) std.get(std.lastKey())).intValue();
         List srla = new ArrayList(pn.values());
         Atom shortCutAtom = (Atom) srla.get(shortCutId);
         Set sca = new HashSet();
         for (Iterator it = placedNeighbors.iterator(); it.hasNext();) {
            Atom ssca = (Atom) it.next();
            if (ssca == shortCutAtom) continue;
            sca.add(coordinates(ssca));
         }
         Point2 dihPoint = new Point2(sca);
         double angle = biggestMin / (nTodo + 1);
         int i = 0;
         for (Iterator it = todo.iterator(); it.hasNext();) {
            i++;
            double delta = angle * i;
            Atom targetAtom = (Atom) it.next();
            Point2 point0 = new Point2(RBOND, delta, rootPoint, coordinates(shortCutAtom), dihPoint);
            coords.put(targetAtom, point0);
            rotationList.add(targetAtom);
         }
      }
      else { // score the positions between the neighbors
         // Otherwise only newAtom is placed: one candidate per pair of adjacent neighbours is
         // scored with overlapScore, and the lowest score wins.
         if (debug) System.out.println("score adding");
         Point2 bestPoint = null;
         double bestScore = Double.MAX_VALUE;
         List plist = new ArrayList(pn.values());
         for (int i = 0; i < placedNeighbors.size(); i++) {
            j = i + 1;
            if (j == placedNeighbors.size()) j = 0;
            Point2 point3 = new Point2(-RBOND, rootPoint, coordinates(plist.get(i)), coordinates(plist.get(j)));
            double score = overlapScore(point3);

            if (score < bestScore) {
               bestScore = score;
               bestPoint = point3;
            }
         }
         coords.put(newAtom, bestPoint);
         rotationList.add(newAtom);
      }

      return rotationList;
   }

   /**
    * True for an atom with exactly two bonds when one is triple or both are double.
    */
   private static boolean isAlleneOrAlkyne(Atom a) {
      if (a.connections.size() != 2) return false;
      Collection connections = a.connections.values();
      int dcount = 0;
      int oo;
      for (Iterator iter = connections.iterator(); iter.hasNext();) {
         oo = ((Bond) iter.next()).order();
         if (oo == 3) return true;
         if (oo == 2) dcount++;
      }
      if (dcount == 2) return true;
      return false;
   }

   /**
    * Penalty for a candidate point: 10 for each laid-out ring centre closer than 0.7778, plus 100
    * times the shortfall for each placed atom closer than 0.4667. Example: an atom 0.2 away adds
    * 26.7.
    */
   private double overlapScore(Point2 p0) {
      double ret = 0.0;
      Ring2 r;
      double d;
      for (Iterator i = rings.iterator(); i.hasNext();) {
         r = (Ring2) i.next();
         if (!r.centered) continue;
         d = pointDistance(r.centerPoint, p0);
         if (d < 0.7777777777777777) ret += 10.0;
      }
      Atom a;
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         a = (Atom) it.next();
         if (!isPlaced(a)) continue;
         d = pointDistance(p0, coordinates(a));
         if (d < 0.4666666666666666) ret += (0.4666666666666666 - d) * 100.0;
      }
      return ret;
   }

   /**
    * Find overlapping atoms: maps each atom to its overlapping partner.
    */
   private Map findOverlaps() {
      // Maps every atom that has a placed atom closer than 0.28 to its nearest such atom. Two
      // coincident placed atoms add two entries, so the size counts atoms, not pairs.
      Map result = new HashMap();
      Atom a;
      Atom other;
      for (Iterator i = connectivity.atomIterator(); i.hasNext();) {
         a = (Atom) i.next();
         other = findOverlap(a);
         if (other != null) result.put(a, other);
      }
      return result;
   }

   /**
    * Find the nearest placed atom closer than 0.2 bond lengths to the given atom.
    */
   private Atom findOverlap(Atom a0) {
      // The nearest qualifying placed atom wins; null when none is close enough.
      double minDistance = Double.MAX_VALUE;
      Atom bestAtom = null;
      double dist;
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         Atom a = (Atom) it.next();
         if (!isPlaced(a)) continue;
         if (a == a0) continue;
         dist = distance(a0, a);
         if (dist < 0.27999999999999997) {
            if (dist < minDistance) {
               minDistance = dist;
               bestAtom = a;
            }
         }
      }
      return bestAtom;
   }

   /**
    * Move an atom lying on a bond it does not belong to sideways.
    */
   private void nudgeAwayFromBonds(Atom a) {
      // Each bond the atom is not part of is tested: a bounding-box check with 0.01 slack rules
      // out far bonds, then the perpendicular distance, |cross product| divided by bond length,
      // decides. Under 0.1 the atom is moved by 0.2 times the bond vector turned by 90 degrees,
      // e.g. 0.28 for a 1.4 bond. The point changes in place, so later bonds see the moved
      // position.
      Point2 p0 = (Point2) coords.get(a);
      for (Iterator it = connectivity.bondIterator(); it.hasNext();) {
         Bond b = (Bond) it.next();
         Atom a1 = b.atom1();
         Atom a2 = b.atom2();
         if (a == a1 || a == a2) continue;
         Point2 pa1 = (Point2) coords.get(a1);
         Point2 pa2 = (Point2) coords.get(a2);
         if (p0.x - Math.max(pa1.x, pa2.x) > 0.01) continue; // clearly outside bond box
         if (Math.min(pa1.x, pa2.x) - p0.x > 0.01) continue;
         if (p0.y - Math.max(pa1.y, pa2.y) > 0.01) continue;
         if (Math.min(pa1.y, pa2.y) - p0.y > 0.01) continue;
         double d = distance(a1, a2);

         double perp = (p0.x - pa1.x) * (pa2.y - pa1.y) - (p0.y - pa1.y) * (pa2.x - pa1.x); // height of triangle
         perp = Math.abs(perp) / d;
         if (perp < 0.1) {
            double dx = pa2.x - pa1.x;
            double dy = pa2.y - pa1.y;
            p0.x -= dy * 0.2;
            p0.y += dx * 0.2;
            coords.put(a, p0);
         }
      }
   }

   /**
    * Count pairs of non-bonded atoms closer than 0.9 bond lengths.
    */
   private int countOverlaps() {
      // Counts unbonded pairs closer than 1.26 over all atoms; the work grows with the square of
      // the atom count.
      int cover = 0;
      Atom a, b;
      for (int i = 0; i < connectivity.atomCount() - 1; i++) {
         a = (Atom) connectivity.getAtoms().get(i);
         for (int j = i + 1; j < connectivity.atomCount(); j++) {
            b = (Atom) connectivity.getAtoms().get(j);
            if (a.connections.keySet().contains(b)) continue;
            double dist = distance(a, b);
            if (dist < 1.26) cover++;
         }
      }
      return cover;
   }

   private void cleanFinalOverlaps() {
      // Stages run in order, and each returns once no atom overlaps: flips at every flippable
      // bond, ring drift, pulling non-carbon atoms toward their parents, then rotating chain
      // groups. The first check needs the close-contact count at zero too; later checks only look
      // at findOverlaps.
      HashSet rotationGroup = new HashSet(connectivity.getAtoms());
      Map overlaps = findOverlaps();
      int noverlap = overlaps.size();
      int coverlap = countOverlaps();
      if (noverlap == 0 && coverlap == 0) return;
      if (debugJme) testJME("final overlap cleaning " + noverlap);
      Bond b;
      List flippableBonds = new ArrayList();
      for (Iterator it = connectivity.bondIterator(); it.hasNext();) {
         b = (Bond) it.next();
         if (isFlippable(b)) flippableBonds.add(new FlipBond(this, b.atom1, b.atom2));
      }
      coverlap = countOverlaps();
      int ret = flipToReduce(flippableBonds, rotationGroup, noverlap, coverlap);
      if (ret == 0) return;
      centerRings();
      // After the flips, the further stages are skipped beyond 200 ms in fastImage mode and beyond
      // 3000 ms in any mode.
      if (fastImage) {
         long now = System.currentTimeMillis();
         if (now - startTime > 200) return;
      }

      if (System.currentTimeMillis() - startTime > 3000) return; // CPU resource
      Atom na;
      Atom origin;

      // ring drift: move overlapping atoms of different rings apart
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         // Ring drift: an overlapping pair lying in two different rings (as findAnyRing reports
         // them) is pushed apart along the line between the ring centres, each atom by 0.2333.
         // Centres closer than 0.1 use 0.1 as length, so the division stays finite.
         origin = (Atom) it.next();
         na = findOverlap(origin);
         if (na == null) continue;
         if (origin.isInRing() == false || na.isInRing() == false) continue;
         Ring2 r = findAnyRing(origin);
         Ring2 r2 = findAnyRing(na);
         if (r == r2) continue;
         double dx = r.centerPoint.x - r2.centerPoint.x;
         double dy = r.centerPoint.y - r2.centerPoint.y;

         double dist = Math.sqrt(dx * dx + dy * dy);
         if (dist < 0.1) dist = 0.1;
         double factor = 0.2333333333333333 / dist;
         Point2 point = new Point2(getX(origin) + dx * factor, getY(origin) + dy * factor);
         coords.put(origin, point);
         Point2 pe = new Point2(getX(na) - dx * factor, getY(na) - dy * factor);
         coords.put(na, pe);
      }

      centerRings();

      overlaps = findOverlaps();
      if (overlaps.size() == 0) {
         if (debugJme) testJME("final overlap cleaning, ringshift");
         return;
      }

      boolean move;
      // Non-carbon atoms of each overlapping pair are pulled toward their parent atom by
      // placeTowards.
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         origin = (Atom) it.next();
         na = findOverlap(origin);
         if (na != null) {
            Atom parent = origin.getParent();
            Atom parent2 = na.getParent();
            move = false;
            if (parent != null && !origin.isCarbon()) {
               placeTowards(origin, parent);
               move = true;
            }
            if (parent2 != null && !na.isCarbon()) {
               placeTowards(na, parent2);
               move = true;
            }
         }
      }

      centerRings();
      overlaps = findOverlaps();
      if (overlaps.size() == 0) {
         return;
      }
      // For pairs not both in rings, the path is oriented to start at the non-ring atom, or, when
      // neither is in a ring, at the end with the smaller group. The first flippable bond along it
      // whose inner atom does not overlap is used to turn the starting side by 18 degrees, at most
      // once per overlapping atom.
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         origin = (Atom) it.next();
         na = findOverlap(origin);
         if (na == null) continue;
         if (origin.isInRing() && na.isInRing()) continue;
         List path = findPath(origin, na);
         // rotate away from the ring atom or the smaller group
         if (origin.isInRing()) Collections.reverse(path);
         else if (!na.isInRing()) {
            Set rotationList1 = getGroup(origin, (Atom) path.get(1));
            Set rotationList2 = getGroup(na, (Atom) path.get(path.size() - 2));
            if (rotationList2.size() < rotationList1.size()) {
               Collections.reverse(path);
            }
         }

         for (int j = 1; j < path.size() - 2; j++) {
            Atom a2 = (Atom) path.get(j - 1);
            Atom a1 = (Atom) path.get(j);
            b = (Bond) a1.connections.get(a2);
            if (isFlippable(b) && findOverlap(a1) == null) {
               Set rotationList = getGroup(a2, a1);
               rotationList.add(a2);
               Atom a3 = (Atom) path.get(j + 1);
               path.get(j + 2);
               rotateGroup(rotationList, a2, a1, a3);
               break;
            }
         }
      }
      // Number of atoms still overlapping after all stages.
      overlapCount = findOverlaps().size();
      if (debugJme) testJME("final overlap cleaning, noverlap = " + overlapCount);
   }

   /**
    * Look for unreasonably extended depictions and optimise bond lengths,
    * angles and nonbonded contacts.
    */
   private void optimiseUglyDepiction() {
      // Runs only when the longest bond is at least 2.8. Every atom is then optimised with one
      // distance term per bond and one angle term for each atom for which AngleTerm finds two
      // ends.
      double min = Double.MAX_VALUE;
      double max = 0.0;
      for (Iterator it = connectivity.bondIterator(); it.hasNext();) {
         Bond bond = (Bond) it.next();
         double dist = distance(bond.atom1(), bond.atom2());
         if (dist < min) min = dist;
         if (dist > max) max = dist;
      }
      if (max < 2.8) return;
      if (debug) System.out.println("Extreme ugly depiction " + min + " " + max + " - optimizing");

      List distanceTerms = new ArrayList();
      List angleTerms = new ArrayList();
      AngleTerm t;
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         Atom a = (Atom) it.next();
         t = new AngleTerm(this, a);
         if (t.end1 != null && t.end2 != null) angleTerms.add(t);
      }
      Bond bond;
      for (Iterator it = connectivity.bondIterator(); it.hasNext();) {
         bond = (Bond) it.next();
         distanceTerms.add(new DistanceTerm(this, bond.atom1(), bond.atom2()));
      }
      optimiseCoordinates(connectivity.atoms, distanceTerms, angleTerms);
   }

   /**
    * Print the placed part of the molecule as a JME applet tag.
    */
   public void testJME() {
      testJME(null);
   }

   /**
    * Numbers atoms with a non-zero serial from 1 and prints them with the bonds between such
    * atoms: counts first, then 'symbol:id x y' per atom and 'i j order' per bond, wrapped in an
    * HTML applet tag; used for debug output.
    */
   public void testJME(String message) {
      Atom a;
      Atom b;
      int count = 0;
      Atom[] catoms = new Atom[connectivity.atomCount() + 1];
      Set current = new HashSet();
      Map map = new HashMap();
      Point2 p;
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         a = (Atom) it.next();
         p = coordinates(a);
         if (p.serial != 0) {
            count++;
            catoms[count] = a;
            current.add(a);
            map.put(a, new Integer(count));
         }
      }
      Bond bond;
      int bondCount = 0;
      for (Iterator it = connectivity.bondIterator(); it.hasNext();) {
         bond = (Bond) it.next();
         a = bond.atom1;
         b = bond.atom2;
         if (current.contains(a) && current.contains(b)) bondCount++;
      }

      String scrim = count + " " + bondCount;
      for (int j = 1; j <= count; j++) {
         a = catoms[j];
         p = coordinates(a);
         scrim += " " + a.getSymbol() + ":" + a.atomId;
         scrim += " " + Format.f(p.x, 0, 3) + " " + Format.f(p.y, 0, 3);
      }
      for (Iterator it = connectivity.bondIterator(); it.hasNext();) {
         bond = (Bond) it.next();
         a = bond.atom1;
         b = bond.atom2;
         if (current.contains(a) && current.contains(b)) scrim += " " + map.get(a) + " " + map.get(b) + " " + bond.order();
      }
      if (message != null) System.out.println(message);
      System.out.println("<div code='JME.class' archive='JME.jar' width=300 height=200>");
      System.out.println("<param name='options' value='depict'>");
      System.out.println("<param name='jme' value=\"" + scrim + "\">");
      System.out.println("</div>");
   }

   /**
    * All links are cleared, then fuseWith is called once for each unordered pair of rings, the
    * earlier ring in the list first.
    */
   private void linkRings() {
      Ring2 ringOne;
      for (Iterator i = rings.iterator(); i.hasNext();) {
         ringOne = (Ring2) i.next();
         ringOne.fusedLinks.clear();
      }
      for (int i = 0; i < rings.size() - 1; i++) {
         ringOne = (Ring2) rings.get(i);
         for (int j = i + 1; j < rings.size(); j++) {
            ringOne.fuseWith((Ring2) rings.get(j));
         }
      }
   }

   private void assignStereoBonds() {
      Atom a0;
      Bond stereoBond;
      NeighbourGeometry geometry;
      Atom[] stereoAtoms;
      // For each stereo atom one single bond is chosen for a wedge. The tiers, tried in turn, are
      // an unmarked acyclic bond, a bond in several rings whose far atom has at most two ring
      // bonds, a bond in one ring that already carries a wedge, a bond in at most one ring, and
      // any unmarked single bond. Bonds toward the geometry's large gaps are never taken, and
      // within a tier the lowest neighbour atomId wins.
      for (Iterator i = connectivity.atomIterator(); i.hasNext();) {
         a0 = (Atom) i.next();
         if (a0.isStereo() == false) continue;
         AtomStereo ms = a0.getStereo();
         // Allene centres are skipped without a wedge.
         if (ms.isAllene()) {
            Atom a1 = ms.getAlleneEnd(1);
            Atom na1 = ms.getAtom(0);
            Atom na2 = ms.getAtom(1);
            Bond b1 = a1.getBond(na1);
            Bond b2 = null;
            if (na2 != null) b2 = a1.getBond(na2);
            continue;
         }
         geometry = Stereo.getNeighbourGeometry(a0, coords);
         // Atoms whose neighbour geometry cannot be evaluated lose their stereo description.
         if (geometry == null) {
            a0.setStereo(null);
            continue;
         }
         stereoAtoms = geometry.atoms;
         Set geomBondSet = new HashSet();
         for (Iterator it = geometry.largeGapAtoms.iterator(); it.hasNext();) {
            Atom a1 = (Atom) it.next();
            Bond b = a0.getBond(a1);
            geomBondSet.add(b);
         }

         boolean parity = checkStereoParity(a0, stereoAtoms);
         Atom[] matomAtoms = a0.getStereo().getAtoms();
         stereoBond = null;
         long minId = Long.MAX_VALUE;
         Bond b;
         for (Iterator it = a0.atomIterator(); it.hasNext();) {
            Atom a = (Atom) it.next();
            b = (Bond) a0.connections.get(a);
            // Bonds already wedged by an earlier centre are skipped in every tier, so one bond
            // never serves two centres.
            if (b.getUpDown() != 0) continue;
            if (b.isInRing()) continue;
            if (b.order() != 1) continue;
            if (geomBondSet.contains(b)) continue;

            if (a.atomId < minId) {
               minId = a.atomId;
               stereoBond = b;
            }
         }
         if (stereoBond == null) { // ring bond shared by several rings
            minId = Long.MAX_VALUE;
            Bond b2;
            for (Iterator it = a0.atomIterator(); it.hasNext();) {
               Atom a = (Atom) it.next();
               b2 = (Bond) a0.connections.get(a);
               if (b2.order() != 1) continue;
               if (b2.getUpDown() != 0) continue;
               if (geomBondSet.contains(b2)) continue;
               int ringCount = 0;
               for (Iterator r = rings.iterator(); r.hasNext();) {
                  Ring2 rr = (Ring2) r.next();
                  if (rr.containsBond(b2)) ringCount++;
               }
               if (ringCount > 1) {
                  if (a.atomId < minId) {
                     int terminals = 0;
                     for (Iterator bi = a.bondIterator(); bi.hasNext();) {
                        Bond bt = (Bond) bi.next();
                        if (bt.isInRing()) terminals++;
                     }
                     if (terminals > 2) continue;
                     minId = a.atomId;
                     stereoBond = b2;
                  }
               }
            }
         }
         if (stereoBond == null) { // bond of a ring which already has a stereo bond
            minId = Long.MAX_VALUE;
            Bond b2;
            for (Iterator it = a0.atomIterator(); it.hasNext();) {
               Atom a = (Atom) it.next();
               b2 = (Bond) a0.connections.get(a);
               if (b2.getUpDown() != 0) continue;
               if (b2.order() != 1) continue;
               if (geomBondSet.contains(b2)) continue;
               int ringCount = 0;
               Ring2 lastRing = null;
               for (Iterator r = rings.iterator(); r.hasNext();) {
                  Ring2 rr = (Ring2) r.next();
                  if (rr.containsBond(b2)) {
                     ringCount++;
                     lastRing = rr;
                  }
               }
               if (ringCount == 1) {
                  boolean flag = false;
                  b = null;
                  for (Iterator it2 = connectivity.bondIterator(); it2.hasNext();) {
                     b = (Bond) it2.next();
                     if (lastRing.containsBond(b)) {
                        if (b.getUpDown() != 0) {
                           flag = true;
                           break;
                        }
                     }
                  }
                  if (flag) {
                     if (a.atomId < minId) {
                        minId = a.atomId;
                        stereoBond = b2;
                     }
                  }
               }
            }
         }
         if (stereoBond == null) { // bond in at most one ring
            minId = Long.MAX_VALUE;
            Bond b2;
            for (Iterator it = a0.atomIterator(); it.hasNext();) {
               Atom a = (Atom) it.next();
               b2 = (Bond) a0.connections.get(a);
               if (b2.getUpDown() != 0) continue;
               if (b2.order() != 1) continue;
               if (geomBondSet.contains(b2)) continue;
               int ringCount = 0;
               for (Iterator r = rings.iterator(); r.hasNext();) {
                  Ring2 rr = (Ring2) r.next();
                  if (rr.containsBond(b2)) ringCount++;
               }
               if (ringCount < 2) {
                  if (a.atomId < minId) {
                     minId = a.atomId;
                     stereoBond = b2;
                  }
               }
            }
         }
         if (stereoBond == null) { // any free single bond
            minId = Long.MAX_VALUE;
            Bond b2;
            for (Iterator it = a0.atomIterator(); it.hasNext();) {
               Atom a = (Atom) it.next();
               b2 = (Bond) a0.connections.get(a);
               if (b2.getUpDown() != 0) continue;
               if (b2.order() != 1) continue;
               if (geomBondSet.contains(b2)) continue;

               if (a.atomId < minId) {
                  minId = a.atomId;
                  stereoBond = b2;
               }
            }
         }
         if (stereoBond == null) {
            System.err.println("ERROR stereo2142");
            continue;
         }
         // The parity is inverted when the geometry reports that the chosen bond needs reversal.
         boolean reverse = geometry.needsReversal(stereoBond, matomAtoms[0]);
         if (reverse) {
            parity = !parity;
            if (debugEZ) System.out.println("reversing c4g");
         }
         // With a0 as atom1, parity true gives UP when atom2 is the first stereo neighbour and
         // DOWN otherwise, false the reverse. With a0 as atom2, parity true gives XUP when atom1
         // is the first stereo neighbour and XDOWN otherwise, false the reverse.
         if (stereoBond.atom1 == a0) {
            if (stereoBond.atom2 == matomAtoms[0]) {
               if (parity) stereoBond.setUpDown(Bond.UP);
               else stereoBond.setUpDown(Bond.DOWN);
            }
            else {
               if (parity) stereoBond.setUpDown(Bond.DOWN);
               else stereoBond.setUpDown(Bond.UP);
            }
         }
         else if (stereoBond.atom1 == matomAtoms[0]) {
            if (parity == false) stereoBond.setUpDown(Bond.XDOWN);
            else stereoBond.setUpDown(Bond.XUP);
         }
         else {
            if (parity) stereoBond.setUpDown(Bond.XDOWN);
            else stereoBond.setUpDown(Bond.XUP);
         }
         if (debugEZ) System.out.println("final stereo bond " + stereoBond);
      }
   }

   /**
    * Checks the parity of the neighbor order of a stereo atom against its
    * stereo description.
    * @return the parity to be used for the up/down bond
    */
   private static boolean checkStereoParity(Atom a, Atom[] neighbors) {
      // CIP0 holds the first stereo neighbour in slot 0 and the drawn neighbours in slots 1 to 3.
      // With four neighbours that atom is skipped; with three its slot is set to null.
      Atom[] matomAtoms = a.getStereo().getAtoms();
      Atom[] CIP0 = new Atom[4];
      CIP0[0] = matomAtoms[0];
      if (neighbors.length == 3) {
         for (int k = 0; k < neighbors.length; k++) {
            CIP0[k + 1] = neighbors[k];
            if (CIP0[k + 1] == matomAtoms[0]) CIP0[k + 1] = null;
         }
      }
      else if (neighbors.length == 4) {
         int m = 1;
         for (int j = 0; j < neighbors.length; j++) {
            if (neighbors[j] != matomAtoms[0]) CIP0[m++] = neighbors[j];
         }
      }
      // The start parity is false for stereo type -1 and true otherwise. The second stereo
      // neighbour is looked up in slots 1 to 3; if the third sits in the next slot (slot 3 wraps
      // to 1) the start parity is returned, else its inverse. Example: CIP0 [m0, x, y, z] with
      // stereo atoms m0, y, z finds y in slot 2 and z in slot 3, so the start parity is returned.
      boolean parity = true;
      if (a.getStereo().getType() == -1) parity = false;
      int s4 = 1;
      if (matomAtoms[1] == CIP0[s4]) {
         if (s4 < 3) {
            if (matomAtoms[2] == CIP0[s4 + 1]) return parity;
            if (parity) return false;
            return true;
         }
         if (matomAtoms[2] == CIP0[1]) return parity;
         if (parity) return false;
         return true;
      }
      s4 = 2;
      if (matomAtoms[1] == CIP0[s4]) {
         if (s4 < 3) {
            if (matomAtoms[2] == CIP0[s4 + 1]) return parity;
            if (parity) return false;
            return true;
         }
         if (matomAtoms[2] == CIP0[1]) return parity;
         if (parity) return false;
         return true;
      }
      s4 = 3;
      if (matomAtoms[1] == CIP0[s4]) {
         if (s4 < 3) {
            if (matomAtoms[2] == CIP0[s4 + 1]) return parity;
            if (parity) return false;
            return true;
         }
         if (matomAtoms[2] == CIP0[1]) return parity;
         if (parity) return false;
         return true;
      }
      // If the second stereo neighbour is not among the drawn ones, a warning is printed and true
      // is returned.
      System.err.println("Stereo warning -2 ");
      return true;
   }

   /**
    * Test entry: lays out a SMILES given with -smi or read from a file given with -f.
    */
   public static void main(String args[]) throws IOException {
      // Benzene SMILES by default. -smi takes the next argument as SMILES, any argument starting
      // with -f reads the first line of the named file, and anything else prints the usage and
      // exits with -1. All debug output is switched on.
      String input = "c1ccccc1";
      if (args.length > 0) {
         if (args[0].equals("-smi")) input = args[1];
         else if (args[0].startsWith("-f")) {
            BufferedReader inReader = new BufferedReader(new FileReader(args[1]));
            input = inReader.readLine();
         }
         else {
            System.err.println("Test with -smi pr -f parameters");
            System.exit(-1);
         }
      }

      Molecule ml = new Molecule(input);
      LayoutEngine engine = new LayoutEngine();
      engine.debug = true;
      engine.debugJme = true;
      engine.debugEZ = true;
      engine.layout(ml);
   }

   /**
    * An atom counts as placed only when its point's serial is positive; template points depend on
    * Point2.templateSerial for this.
    */
   private boolean isPlaced(Object obj) {
      return (coordinates(obj).serial > 0);
   }

   /**
    * Returns the atom's current point, or null for an atom not in the map; the argument must be an
    * Atom.
    */
   public Point2 coordinates(Object o) {
      Atom a = (Atom) o;
      return (Point2) coords.get(a);
   }

   private double getX(Object o) {Atom a = (Atom) o;Point2 p = (Point2) coords.get(a);return p.x;}
   private double getY(Object o) {Atom a = (Atom) o;Point2 p = (Point2) coords.get(a);return p.y;}

   /**
    * Distance between the current points of two atoms; scoreLayout also reaches it through each
    * DistanceTerm's engine reference.
    */
   final double distance(Object a1, Object a2) {
      Point2 p1 = coordinates(a1);
      Point2 p2 = coordinates(a2);
      return (pointDistance(p1, p2));
   }

   static double pointDistance(Point2 p1, Point2 p2) {
      double x = p1.x - p2.x;
      double y = p1.y - p2.y;
      return Math.sqrt(x * x + y * y);
   }

   /**
    * Template points get serial templateSerial, which marks them as placed and protects them from
    * flips. Rings whose atoms are all placed are centred so later rings can fuse on them.
    */
   private void applyTemplate(Map match, Map template) {
      templateUsed = true;
      Set templateSet = match.keySet();
      Atom next;
      Atom templateAtom;
      Point2 tpoint;
      Point2 aPoint;
      // Each matched atom gets a new Point2 copied from the template point, so the template's own
      // points are never modified.
      for (Iterator it = templateSet.iterator(); it.hasNext();) {
         templateAtom = (Atom) it.next();
         tpoint = (Point2) template.get(templateAtom);
         next = (Atom) match.get(templateAtom);
         aPoint = new Point2(tpoint.x, tpoint.y);
         aPoint.serial = Point2.templateSerial;
         coords.put(next, aPoint);
      }
      Ring2 ring;
      // A ring is centred only when every one of its atoms was placed by the template; a partly
      // covered ring is left for placeRings.
      mainLoop: for (Iterator i = rings.iterator(); i.hasNext();) {
         ring = (Ring2) i.next();
         for (Iterator ait = ring.atoms.iterator(); ait.hasNext();) {
            if (!isPlaced(ait.next())) continue mainLoop;
         }
         ring.center(coords);
      }
      if (debug) {
         testJME("template positioned");
      }
   }

   private void orientMolecule() {
      // A template fixes the orientation, and fewer than two atoms have none to set.
      if (templateUsed) {
         return;
      }
      if (connectivity.atomCount() < 2) return;
      if (doRLayout > 0) {
         int i = doRLayout;
         Atom r1 = null;
         Atom r2 = null;
         Atom r3 = null;
         Atom r0 = null;
         Atom a;

         // R atoms are found by their numbers 1, 2 and 3; r0 is the last R atom in atom order,
         // whatever its number.
         for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
            a = (Atom) it.next();
            if (a.isRatom()) {
               r0 = a;
               if (a.number == 1) r1 = a;
               if (a.number == 2) r2 = a;
               if (a.number == 3) r3 = a;
            }
         }
         // Mode 2 needs R1 and R2, mode 3 also needs R3, and mode 1 only needs some R atom.
         if (r0 != null && (i != 2 || r1 != null && r2 != null)
               && (i != 3 || r1 != null && r2 != null && r3 != null)) {
            Atom root = null;
            Atom ref = null;
            Atom top = null;
            if (i == 1) {
               root = r0;
               ref = r0.getParent();
            }
            else if (i == 2) {
               root = r1;
               ref = r2;
            }
            else if (i == 3) {
               root = r1;
               ref = r2;
               top = r3;
            }
            // The molecule is rotated by the angle of the ref-root line, putting that line on a
            // fixed axis.
            rotateByAngle(new Angle2(coordinates(ref), coordinates(root)));
            // do Y mirror
            if (i < 3) {
               // Modes 1 and 2 mirror y when r0 lies above the middle of the y range, so r0 ends
               // at or below the middle.
               double miny = Double.MAX_VALUE;
               double maxy = -Double.MAX_VALUE;
               for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
                  a = (Atom) it.next();
                  if (coordinates(a).y < miny) miny = coordinates(a).y;
                  if (coordinates(a).y > maxy) maxy = coordinates(a).y;
               }
               if (coordinates(r0).y > miny + (maxy - miny) / 2.0) {
                  for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
                     Point2 p = coordinates((Atom) it.next());
                     p.y = -p.y;
                  }
               }
               return;
            }
            // Mode 3 mirrors y when R1 is higher in y than R3, so R3 ends at or above R1.
            double dy = coordinates(root).y - coordinates(top).y;
            if (dy > 0.0) {
               for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
                  Point2 p = coordinates((Atom) it.next());
                  p.y = -p.y;
               }
            }
            return;
         }
         System.err.println("R atoms not defined - no layoot");
         return;
      }

      // With a single cluster, the ring system itself sets the orientation, unless the molecule
      // has more non-ring than ring atoms, consists only of carbon ring atoms, or the cluster has
      // more than four rings.
      if (clusterCount == 1) {
         int ringAtomCount = 0;
         int heteroCount = 0;
         for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
            Atom a = (Atom) it.next();
            if (a.isCarbon() == false) heteroCount++;
            if (a.isInRing()) ringAtomCount++;
         }
         boolean orientCluster = true;
         if (connectivity.atomCount() - ringAtomCount > ringAtomCount) orientCluster = false;
         else if (connectivity.atomCount() == ringAtomCount && heteroCount == 0) orientCluster = false;
         else if (cluster.size() > 4) orientCluster = false;
         else if (cluster.size() == 1) {
            // Single ring: a heteroatom is preferred over carbon (among carbons the highest
            // atomId), O or S over N, and an N carrying hydrogen over one without; once O or S is
            // chosen it stays. The molecule is turned toward that atom and then by a quarter turn
            // whose sign depends on ring size and atom type.
            Ring2 r = (Ring2) cluster.get(0);
            Atom chosen = null;
            for (Iterator it2 = r.atoms.iterator(); it2.hasNext();) {
               Atom a = (Atom) it2.next();
               if (chosen == null) chosen = a;
               else {
                  if (chosen.isCarbon()) {
                     if (a.isCarbon()) {
                        if (a.atomId > chosen.atomId) chosen = a;
                        continue;
                     }
                     chosen = a;
                     continue;
                  }
                  if (chosen.isNitrogen()) {
                     if (a.isOorS()) {
                        chosen = a;
                        continue;
                     }
                     if (a.isNitrogen()) {
                        int hc = a.getHydrogenCount();
                        if (hc > 0) {
                           chosen = a;
                           continue;
                        }
                     }
                  }
               }
            }
            // rotate us
            Point2 p0 = r.getCenterPoint();
            Angle2 angle = new Angle2(p0, coordinates(chosen));
            rotateByAngle(angle);
            if (r.size() != 5) {
               if (chosen.isCarbon() == false) rotate(Math.PI / 2.0);
               else if (r.size() == 6 && connectivity.atomCount() == 6) rotate(Math.PI / 2.0);
               else rotate(-Math.PI / 2.0);
            }
            else rotate(-Math.PI / 2.0);
         }
         else { // several rings: align two of them
            // Several rings: any large ring cancels. Terminal rings with one fused link are
            // preferred, five-membered ones first and then ones with a heteroatom, and missing
            // picks are filled with other cluster rings. The line through the two ring centres
            // sets the rotation; if two rings cannot be found, the general method below is used.
            Ring2 one = null;
            Ring2 two = null;
            for (Iterator it2 = cluster.iterator(); it2.hasNext();) {
               Ring2 r = (Ring2) it2.next();
               if (r.isLarge()) {
                  orientCluster = false;
                  break;
               }
               if (r.fusedLinks.size() == 1) {
                  if (r.size() == 5) {
                     if (one == null) one = r;
                     else {
                        if (one.size() != 5) {
                           two = one;
                           one = r;
                        }
                     }
                     continue;
                  }
                  boolean ado = false;
                  for (Iterator it3 = r.atoms.iterator(); it3.hasNext();) {
                     Atom at = (Atom) it3.next();
                     if (at.isCarbon() == false) {
                        ado = true;
                        break;
                     }
                  }
                  if (ado) {
                     if (one == null) one = r;
                  }
               }
            }
            if (orientCluster) {
               if (one == null || two == null) { // take any 2
                  for (Iterator it2 = cluster.iterator(); it2.hasNext();) {
                     Ring2 r = (Ring2) it2.next();
                     if (r == one || r == two) continue;
                     if (one == null) one = r;
                     else if (two == null) two = r;
                  }
               }
               if (one == null || two == null) {
                  orientCluster = false;
               }
               else {
                  Angle2 angle = new Angle2(one.getCenterPoint(), two.getCenterPoint());
                  rotateByAngle(angle);
               }
            }
         }
         if (orientCluster) {
            if (debug) testJME("Positioned as cluster");
            return;
         }
      }

      // find most distant atoms
      double max = 0.0;
      // General case: the two most distant atoms set the axis, later pairs winning ties because >=
      // is used, and a1 is made the one with the higher atomId.
      Atom a1 = null;
      Atom a2 = null;
      double dist;
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         Atom a = (Atom) it.next();
         for (Iterator it2 = connectivity.atomIterator(); it2.hasNext();) {
            Atom b = (Atom) it2.next();
            if (a == b) continue;
            dist = distance(a, b);
            if (dist >= max) {
               max = dist;
               a1 = a;
               a2 = b;
            }
         }
      }
      if (a2.atomId > a1.atomId) {
         Atom aa = a2;
         a2 = a1;
         a1 = aa;
      }
      Point2 p1 = coordinates(a1);
      Point2 p2 = coordinates(a2);
      boolean ok = false;
      // When an end atom has symmetry-equivalent atoms, that end is replaced by a point built from
      // all their positions, and ok enables the final width check.
      Set up = connectivity.getSymmetrySet(a1);
      if (up != null) {
         ok = true;
         Set sp = new HashSet();
         for (Iterator j = up.iterator(); j.hasNext();) {
            sp.add(coordinates((Atom) j.next()));
         }
         p1 = new Point2(sp);
      }
      Set down = connectivity.getSymmetrySet(a2);
      if (down != null) {
         ok = true;
         Set sp = new HashSet();
         for (Iterator j = down.iterator(); j.hasNext();) {
            sp.add(coordinates((Atom) j.next()));
         }
         p2 = new Point2(sp);
      }
      // If the two ends nearly coincide, symmetry classes are tried: a two-atom class gives its
      // two atoms, and a class of more than three atoms gives one point from an atom and its
      // neighbour in the class and another from two further members. If the ends still coincide,
      // the raw distant atoms are used.
      if (pointDistance(p1, p2) < 0.1) { // too close: use symmetry classes instead
         if (debug) System.out.println("high symmetry");
         for (Iterator i = connectivity.getSymmetry().iterator(); i.hasNext();) {
            Set set2 = ((Set) i.next());
            if (set2.size() == 2) {
               ArrayList l = new ArrayList(set2);
               p1 = coordinates(l.get(0));
               p2 = coordinates(l.get(1));
               break;
            }
            if (set2.size() <= 3) continue;
            ArrayList l = new ArrayList(set2);
            Atom node = (Atom) l.get(0);
            Atom branch = null;
            for (Iterator it = node.atomIterator(); it.hasNext();) {
               Atom next = (Atom) it.next();
               if (set2.contains(next)) {
                  branch = next;
                  break;
               }
            }
            if (branch == null) continue;
            HashSet sa = new HashSet();
            sa.add(coordinates(branch));
            sa.add(coordinates(node));
            p1 = new Point2(sa);
            l.remove(branch);
            l.remove(node);
            HashSet sb = new HashSet();
            sb.add(coordinates(l.get(0)));
            sb.add(coordinates(l.get(1)));
            p2 = new Point2(sb);
            break;
         }
         if (pointDistance(p1, p2) < 0.1) {
            p1 = coordinates(a1);
            p2 = coordinates(a2);
         }
      }
      // Every atom is moved so p1 becomes the origin and turned so that p2 lies on the axis; each
      // atom gets a new point.
      Angle2 angle = new Angle2(p1, p2);
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         Atom atom = (Atom) it.next();
         double x = getX(atom) - p1.x;
         double y = getY(atom) - p1.y;
         double x2 = x * angle.getCos() + y * angle.getSin();
         double y2 = -x * (angle.getSin()) + y * angle.getCos();
         coords.put(atom, new Point2(x2, y2));
      }
      if (debugJme) {
         testJME("x-axis orientation");
      }
      if (ok) {
         double xmin = Double.MAX_VALUE;
         double xmax = -Double.MAX_VALUE;
         double ymin = Double.MAX_VALUE;
         double ymax = -Double.MAX_VALUE;
         for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
            Atom atom = (Atom) it.next();
            Point2 p = coordinates(atom);

            if (p.x < xmin) xmin = p.x;
            if (p.x > xmax) xmax = p.x;
            if (p.y < ymin) ymin = p.y;
            if (p.y > ymax) ymax = p.y;
         }
         // With symmetry used, x and y are swapped when the drawing is taller than wide, which
         // mirrors it across the diagonal.
         if ((xmax - xmin) < (ymax - ymin)) {
            for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
               Atom atom = (Atom) it.next();
               Point2 p = coordinates(atom);
               double aux = p.x;
               p.x = p.y;
               p.y = aux;
            }
         }
         if (debugJme) testJME("symmetry orientation");
      }

      // Finally the bonds are turned toward hexagon directions.
      alignBondAngles();
      if (debugJme) testJME("hexagon reoriented molecule");
   }

   /**
    * Rotate the molecule so that bonds (outside of non-six-membered rings)
    * get close to the hexagon directions.
    */
   private void alignBondAngles() {
      double angle0Sum = 0.0;
      double rings30Sum = 0.0;
      int nbonds = 0;
      double[] as0 = new double[this.connectivity.bondCount()];
      double[] as1 = new double[this.connectivity.bondCount()];
      Bond bond;
      // Acyclic bonds and bonds of six-membered rings are collected; bonds that lie only in other
      // rings are ignored.
      for (Iterator it = connectivity.bondIterator(); it.hasNext();) {
         bond = (Bond) it.next();
         if (bond.isInRing()) {
            Atom a = bond.atom1;
            Atom b = bond.atom2;
            boolean six = false;
            for (Iterator it2 = this.rings.iterator(); it2.hasNext();) {
               Ring2 r = (Ring2) it2.next();
               if (r.ringSize != 6) continue;
               if (!r.atoms.contains(a)) continue;
               if (!r.atoms.contains(b)) continue;
               six = true;
               break;
            }
            if (six == false) continue;
         }

         Point2 p1 = coordinates(bond.atom1);
         Point2 p2 = coordinates(bond.atom2);
         // The direction from atan2(dx, dy) is folded into (0, pi]. innermin is the signed turn to
         // the nearest multiple of 60 degrees and outermin the turn to the nearest of 30, 90, 150
         // and 210 degrees, both folded into plus or minus 30 degrees. Example: a bond at 50
         // degrees gives innermin 10 and outermin -20 degrees.
         double angle = Math.atan2(p1.x - p2.x, p1.y - p2.y);
         if (angle <= 0.0) angle += Math.PI;
         double innermin;
         if (angle <= Math.PI / 3.0) innermin = Math.PI / 3.0 - angle;
         else if (angle <= 2 * Math.PI / 3.0) innermin = 2 * Math.PI / 3.0 - angle;
         else innermin = Math.PI - angle;
         if (innermin > Math.PI / 6.0) innermin -= Math.PI / 3.0;
         as1[nbonds] = innermin;
         angle0Sum += innermin;
         double outermin;
         if (angle <= Math.PI / 6.0) outermin = Math.PI / 6.0 - angle;
         else if (angle <= Math.PI / 2.0) outermin = Math.PI / 2.0 - angle;
         else if (angle <= 5.0 * Math.PI / 6.0) outermin = 5 * Math.PI / 6.0 - angle;
         else outermin = 7 * Math.PI / 6.0 - angle;
         if (outermin > Math.PI / 6.0) outermin -= Math.PI / 3.0;
         as0[nbonds++] = outermin;
         rings30Sum += outermin;
      }

      // No usable bond means no rotation.
      if (nbonds == 0) return;

      double left = angle0Sum / nbonds;
      double right = rings30Sum / nbonds;
      double s0 = 0.0;
      double s0b = 0.0;
      int n0 = 0;
      int n0b = 0;

      // Each mean is refined by averaging only the values within 0.25 rad of it, and the smaller
      // correction in magnitude is applied. A set with no value near its mean contributes pi,
      // which loses to the other correction unless both are pi.
      for (int i = 0; i < nbonds; i++) {
         if (Math.abs(as1[i] - left) < 0.25) {
            s0 += as1[i];
            n0++;
         }
         if (Math.abs(as0[i] - right) < 0.25) {
            s0b += as0[i];
            n0b++;
         }
      }

      double angle0 = Math.PI;
      double angle60 = Math.PI;

      if (n0 > 0) angle0 = s0 / n0;
      if (n0b > 0) angle60 = s0b / n0b;
      double angle;
      angle = angle0;
      if (Math.abs(angle60) < Math.abs(angle0)) angle = angle60;
      rotate(angle);
   }

   /**
    * Translates so the smallest x becomes bufferX (0.84, or 1.0 for a single atom) and the
    * smallest y becomes half of RBOND, 0.7. Example: a single atom gives totalWidth 2.0 and
    * totalHeight 1.4.
    */
   private void centerMolecule() {
      double bufferX = 0.84;
      if (connectivity.atomCount() == 1) bufferX = 1.0;
      double xmin = Double.MAX_VALUE;
      double ymin = Double.MAX_VALUE;
      double xmax = -Double.MAX_VALUE;
      double ymax = -Double.MAX_VALUE;
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         Object o = it.next();
         Point2 p = coordinates(o);
         if (p.x < xmin) xmin = p.x;
         if (p.x > xmax) xmax = p.x;
         if (p.y < ymin) ymin = p.y;
         if (p.y > ymax) ymax = p.y;
      }
      totalWidth = xmax - xmin + (bufferX * 2.0);
      totalHeight = (ymax - ymin) + RBOND;
      double buffer = 0.5 * RBOND;
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         Point2 p = coordinates(it.next());
         p.x -= (xmin - bufferX);
         p.y -= (ymin - buffer);
      }
   }

   /**
    * Turns every atom about the origin; this matrix turns clockwise in standard axes, which
    * matches the atan2(dx, dy) convention used for directions.
    */
   private void rotate(double angle) {
      double sa = Math.sin(angle);
      double ca = Math.cos(angle);
      Point2 p;
      double x, y;
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         Atom a = (Atom) it.next();
         p = (Point2) coords.get(a);
         x = p.x * ca + p.y * sa;
         y = -p.x * sa + p.y * ca;
         p.x = x;
         p.y = y;
      }
   }

   /**
    * Same turn as rotate, with sine and cosine taken from the Angle2.
    */
   private void rotateByAngle(Angle2 a) {
      double x;
      double y;
      Point2 p;
      for (Iterator it = connectivity.atomIterator(); it.hasNext();) {
         Atom atom = (Atom) it.next();
         p = (Point2) coords.get(atom);
         x = p.x * a.getCos() + p.y * a.getSin();
         y = -p.x * (a.getSin()) + p.y * a.getCos();
         p.x = x;
         p.y = y;
      }
   }

   /**
    * Small here means fewer than nine atoms.
    */
   private boolean isInSmallRing(Atom a) {
      for (Iterator i = rings.iterator(); i.hasNext();) {
         Ring2 ring = (Ring2) i.next();
         if (ring.atoms.contains(a)) {
            if (ring.ringSize < 9) return true;
         }
      }
      return false;
   }

   /**
    * Optimise the coordinates of the atoms which are only in macro rings
    * (8 or more atoms) of the given rings.
    */
   private void placeMacroRings(List rings) {
      // Only atoms in rings of eight or more atoms of the given list are moved, leaving out any
      // atom that is also in a smaller ring.
      Set macroRingAtoms = new HashSet();
      Set smallRingAtoms = new HashSet();
      Ring2 r;
      for (Iterator it = rings.iterator(); it.hasNext();) {
         r = (Ring2) it.next();
         if (r.size() < 8) smallRingAtoms.addAll(r.atoms);
         else macroRingAtoms.addAll(r.atoms);
      }
      macroRingAtoms.removeAll(smallRingAtoms);
      List atoms = new ArrayList(macroRingAtoms);

      List shellLinks = new ArrayList();
      List distances = new ArrayList();
      List optAngles = new ArrayList();

      Atom a;
      Atom b;
      Atom c;
      NeighbourGeometry eneigh;
      Atom refh;
      Atom c1;
      // One distance term for each bonded pair of moved atoms.
      for (int i = 0; i < atoms.size() - 1; i++) {
         a = (Atom) atoms.get(i);
         for (int j = i + 1; j < atoms.size(); j++) {
            b = (Atom) atoms.get(j);
            if (a.isConnectedWith(b)) distances.add(new DistanceTerm(this, a, b));
         }
      }
      // Each bond from a moved atom a to a small-ring atom b gets a distance term and an angle
      // term a-b-c1, with c1 a neighbour of b next to a in the geometry's order, picked by rank
      // and avoiding hydrogen where possible. The target comes from b's smallest ring: 150 degrees
      // for 3, 135 for 4, 108 for 5, 180 with a triple bond, else 120.
      for (Iterator it = macroRingAtoms.iterator(); it.hasNext();) { // links to small ring atoms
         a = (Atom) it.next();
         for (Iterator it2 = smallRingAtoms.iterator(); it2.hasNext();) {
            b = (Atom) it2.next();
            if (a.isConnectedWith(b)) {
               distances.add(new DistanceTerm(this, a, b));
               eneigh = Stereo.getNeighbourGeometry(b, coords);
               if (eneigh == null) continue;
               refh = a;
               c1 = null;
               int def = 3;
               if (eneigh.atoms.length == 3) def = 0;
               if (refh == eneigh.atoms[0]) {
                  if (eneigh.ranks[0] < eneigh.ranks[eneigh.atoms.length - 1] && eneigh.atoms[1].isHydrogen() == false) {
                     c1 = eneigh.atoms[1];
                  }
                  else c1 = eneigh.atoms[eneigh.atoms.length - 1];
               }
               else if (refh == eneigh.atoms[1]) {
                  if (eneigh.ranks[0] < eneigh.ranks[1] && eneigh.atoms[0].isHydrogen() == false) {
                     c1 = eneigh.atoms[0];
                  }
                  else c1 = eneigh.atoms[2];
               }
               else if (refh == eneigh.atoms[2]) {
                  if (eneigh.ranks[1] < eneigh.ranks[2] && eneigh.atoms[1].isHydrogen() == false) {
                     c1 = eneigh.atoms[1];
                  }
                  else c1 = eneigh.atoms[def];
               }
               else if ((eneigh.atoms.length == 4) && (refh == eneigh.atoms[3])) {
                  if (eneigh.ranks[2] < eneigh.ranks[3] && eneigh.atoms[2].isHydrogen() == false) {
                     c1 = eneigh.atoms[2];
                  }
                  else c1 = eneigh.atoms[0];
               }
               else {
                  System.err.println("warning1936");
                  c1 = eneigh.atoms[0];
               }
               double optAngle = Math.PI * 2.0 / 3.0;
               int ringSize = b.getSmallestRingSize();
               if (ringSize == 3) optAngle = 2.6179938779914944;
               if (ringSize == 4) optAngle = 2.356194490192345;
               if (ringSize == 5) optAngle = 1.8849555921538759;
               if (b.hasTripleBond()) optAngle = Math.PI;
               optAngles.add(new AngleTerm(this, a, b, c1, optAngle));
               shellLinks.add(new AngleTerm(this, a, b, c1, optAngle));
            }
         }
      }
      // Interior angles: the first two ring neighbours of each moved atom form an angle term,
      // whose target uses the first neighbour's smallest ring size and the moved atom's own
      // triple-bond test.
      for (int i = 0; i < atoms.size(); i++) { // interior angles
         a = (Atom) atoms.get(i);
         c = null;
         b = null;
         for (Iterator it = a.atomIterator(); it.hasNext();) {
            c1 = (Atom) it.next();
            if (macroRingAtoms.contains(c1) || smallRingAtoms.contains(c1)) {
               if (b == null) b = c1;
               else c = c1;
            }
         }
         double optAngle = Math.PI * 2.0 / 3.0;
         int ringSize = b.getSmallestRingSize();
         if (ringSize == 3) optAngle = 2.6179938779914944;
         if (ringSize == 4) optAngle = 2.356194490192345;
         if (ringSize == 5) optAngle = 1.8849555921538759;
         if (a.hasTripleBond()) optAngle = Math.PI;
         optAngles.add(new AngleTerm(this, b, a, c, optAngle));
      }
      // The link angles are optimised alone first, then all terms together.
      if (shellLinks.size() > 0) optimiseCoordinates(atoms, new ArrayList(), shellLinks);

      optimiseCoordinates(atoms, distances, optAngles);
   }

   /**
    * Move the pivot atoms in small steps as long as the layout score improves.
    */
   private void optimiseCoordinates(List pivotAtoms, List distanceTerms, List angleTerms) {
      if (debug) {
         testJME("before optimization " + distanceTerms.size() + " " + angleTerms.size());
      }
      double maxScore;
      // Coordinate descent. In each sweep every pivot atom tries moves of 0.1 in +x, -x, +y and
      // -y, scoring the full layout each time, and keeps the best one below the current minimum
      // before the next atom is tried; maxScore holds that minimum. Sweeps stop after 200 or when
      // one improves the score by less than 0.01.
      double score0 = scoreLayout(distanceTerms, angleTerms);
      maxScore = score0;
      double score;
      double lastScore = maxScore;
      int runs = 200;
      for (int i = 1; i <= runs; i++) {
         Atom atom;
         for (Iterator it = pivotAtoms.iterator(); it.hasNext();) {
            atom = (Atom) it.next();
            Point2 p = coordinates(atom);
            Point2 mp = null;
            // The point object is moved in place and brought back to its start after the four
            // trials; an improving position is then stored as a copy.
            p.x += 0.1;
            coords.put(atom, p);
            score = scoreLayout(distanceTerms, angleTerms);
            if (score < maxScore) {
               maxScore = score;
               mp = new Point2(p);
            }
            p.x -= 0.2;
            coords.put(atom, p);
            score = scoreLayout(distanceTerms, angleTerms);
            if (score < maxScore) {
               maxScore = score;
               mp = new Point2(p);
            }
            p.x += 0.1;
            p.y += 0.1;
            coords.put(atom, p);
            score = scoreLayout(distanceTerms, angleTerms);
            if (score < maxScore) {
               maxScore = score;
               mp = new Point2(p);
            }
            p.y -= 0.2;
            coords.put(atom, p);
            score = scoreLayout(distanceTerms, angleTerms);
            if (score < maxScore) {
               maxScore = score;
               mp = new Point2(p);
            }
            p.y += 0.1;
            coords.put(atom, p);
            if (mp != null) {
               coords.put(atom, mp);
            }
         }
         if (debug) System.out.println("optim " + maxScore + " " + i);
         if (Math.abs(lastScore - maxScore) < 0.01) break;
         lastScore = maxScore;
      }
      if (debug) testJME("after optimization");
   }

   private double scoreLayout(List distanceTerms, List angleTerms) {
      double score = 0.0;
      DistanceTerm dt;
      double d;
      // keep bond distances correct, assume 1.4 for all
      for (Iterator it = distanceTerms.iterator(); it.hasNext();) {
         dt = (DistanceTerm) it.next();
         d = RBOND - dt.engine.distance(dt.first, dt.second);
         // Each bond's deviation from RBOND costs 5 times its square, e.g. a bond of 1.6 adds 0.2.
         score += d * d * 5.0;
      }
      double t;
      for (Iterator it = angleTerms.iterator(); it.hasNext();) {
         AngleTerm at = (AngleTerm) it.next();
         Point2 p1 = at.engine.coordinates(at.end1);
         Point2 p2 = at.engine.coordinates(at.center);
         Point2 p3 = at.engine.coordinates(at.end2);
         // The angle at the centre comes from the law of cosines, cos t = (a^2 - c^2 - b^2) /
         // (-2bc), with a the end-to-end distance. Arms near zero give pi/2, and values within
         // 0.01 of plus or minus 1 are snapped, so acos never gets an argument outside its domain.
         // The result is also stored in the term's torsion field.
         double a = pointDistance(p1, p3);
         double c = pointDistance(p2, p1);
         double b = pointDistance(p2, p3);
         double denominator = c * -2.0 * b;
         if (Math.abs(denominator) < 0.01) t = Math.PI / 2;
         else {
            double s = (a * a - c * c - b * b) / denominator;
            if (Math.abs(s - 1.0) < 0.01) t = 0.0;
            else if (Math.abs(s + 1.0) < 0.01) t = Math.PI;
            else t = Math.acos(s);
         }
         at.torsion = t;
         double ang = t - at.angle;
         double aa = ang * ang;
         // Aromatic centres square the squared deviation again, so deviations below 1 rad count
         // less and larger ones more.
         if (at.center.isAromatic()) aa *= aa;
         score += aa;
      }
      // penalize close atom contacts
      List atoms = connectivity.getAtoms();
      // Every atom pair closer than 0.8, bonded or not, adds the square of its distance.
      for (int i = 0; i < atoms.size() - 1; i++) {
         for (int j = i + 1; j < atoms.size(); j++) {
            double dist = distance(atoms.get(i), atoms.get(j));
            if (dist < 0.8) {
               score += dist * dist;
            }
         }
      }

      return score;
   }

}
